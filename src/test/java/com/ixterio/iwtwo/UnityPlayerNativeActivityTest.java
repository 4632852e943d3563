/*
 * Checks that the manifest makes UnityPlayerNativeActivity the launcher entry, and that starting
 * it from the launch intent leaves it as UnityPlayer.currentActivity.
 */
package com.ixterio.iwtwo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerNativeActivityTest {

	@Test
	public void launcherStartsTheGameAsCurrentActivity() {
		Application app = RuntimeEnvironment.getApplication();
		// getLaunchIntentForPackage resolves the launcher entry declared in the manifest.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(UnityPlayerNativeActivity.class.getName(), launch.getComponent().getClassName());

		Activity game = Robolectric.buildActivity(UnityPlayerNativeActivity.class, launch).setup().get();
		// The UnityPlayer built in onCreate stores its activity in the static field, so it must be
		// this same instance.
		assertSame(game, UnityPlayer.currentActivity);
	}
}
