/*
 * Sends the Play Store install-referrer broadcast and checks that each tracker receiver declared
 * for it stored the same referrer string in its own preferences.
 */
package com.ixterio.iwtwo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerBroadcastReceiverTest {

	@Test
	public void bothTrackersGetTheReferrer() {
		Application app = RuntimeEnvironment.getApplication();
		String referrer = "utm_source=test&utm_medium=banner";
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
		// Idling the main looper delivers the broadcast; before it, neither receiver has run.
		shadowOf(Looper.getMainLooper()).idle();

		// Each name is both the tracker's package and the preferences file its receiver writes.
		for (String tracker : new String[] {"it.partytrack.sdk", "com.tune"})
			assertEquals(referrer, app.getSharedPreferences(tracker, Context.MODE_PRIVATE).getString("referrer", null));
	}
}
