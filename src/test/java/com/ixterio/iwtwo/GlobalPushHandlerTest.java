package com.ixterio.iwtwo;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class GlobalPushHandlerTest {

	@Before
	public void startTheGame() {
		Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
	}

	/** Delivers a push the way GCM does; the hub library's receiver hands it on. */
	private void receive(String... extras) {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		for (int i = 0; i < extras.length; i += 2)
			push.putExtra(extras[i], extras[i + 1]);
		RuntimeEnvironment.getApplication().sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void textPushPostsNotification() {
		receive("message", "<b>Hello</b> hub", "title", "<i>Hub</i>", "priority", "2");
		PushTestSupport.assertPushPosted("Hub", "Hello hub", 2);
	}

	@Test
	public void picturePushPostsBigPictureNotification() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		HttpServer server = PushTestSupport.startPictureServer();
		try {
			receive("message", "Look", "title", "Picture", "priority", "2",
					"imageurl", PushTestSupport.url(server, "/picture.png"));
		} finally {
			server.stop(0);
		}
		Notification n = PushTestSupport.assertPushPosted("Picture", "Look", 2);
		assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
	}

	@Test
	public void emptyPriorityPostsWithPriorityZero() {
		receive("message", "m", "title", "t", "priority", "");
		PushTestSupport.assertPushPosted("t", "m", 0);
	}
}
