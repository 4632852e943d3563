/*
 * Passes each install referrer broadcast first to a new ReferrerReceiver and then to a new
 * TuneTracker, both given the same context and intent.
 */
package com.ixterio.iwtwo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tune.TuneTracker;

import it.partytrack.sdk.ReferrerReceiver;

public class InstallReferrerBroadcastReceiver extends BroadcastReceiver  {

	@Override
	public void onReceive(Context context, Intent intent) 
	{		
		ReferrerReceiver partyReceiver = new ReferrerReceiver ();
		partyReceiver.onReceive(context, intent);

		TuneTracker tuneTracker = new TuneTracker ();
		tuneTracker.onReceive(context, intent);

	}
}
