// Stand-in for the Unity engine's player (the engine is not rebuilt here): it only records the
// activity that created it, as the engine does, for the scripts' Java calls.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;

	public UnityPlayer(Activity activity) {
		currentActivity = activity;
	}
}
