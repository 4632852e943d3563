// Stand-in for the Partytrack ad-tracking SDK (not rebuilt here): it keeps the install referrer it
// is handed in its own preferences.
package it.partytrack.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.getSharedPreferences("it.partytrack.sdk", Context.MODE_PRIVATE).edit()
				.putString("referrer", intent.getStringExtra("referrer")).apply();
	}
}
