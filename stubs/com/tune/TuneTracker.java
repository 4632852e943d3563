// Stand-in for the Tune ad-tracking SDK (not rebuilt here): it keeps the install referrer it is
// handed in its own preferences.
package com.tune;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TuneTracker extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.getSharedPreferences("com.tune", Context.MODE_PRIVATE).edit()
				.putString("referrer", intent.getStringExtra("referrer")).apply();
	}
}
