package com.ixterio.iwtwo;

import android.app.Activity;
import android.os.Bundle;

import com.microsoft.windowsazure.notifications.NotificationsManager;
import com.unity3d.player.UnityPlayer;

/**
 * The game's activity: the launcher entry and the target of every notification. It creates the
 * Unity player and registers GlobalPushHandler for notification-hub pushes.
 */
public class UnityPlayerNativeActivity extends Activity {
	protected UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUnityPlayer = new UnityPlayer(this);
		NotificationsManager.handleNotifications(this, getString(R.string.gcm_sender_id), GlobalPushHandler.class);
	}
}
