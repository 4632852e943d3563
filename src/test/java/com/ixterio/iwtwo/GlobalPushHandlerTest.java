/*
 * Checks the notification-hub path. Starting the activity registers GlobalPushHandler, after which
 * a broadcast push reaches it through NotificationsBroadcastReceiver and is expected to post
 * notification 1.
 */
package com.ixterio.iwtwo;

import static org.junit.Assert.assertNotNull;

import android.app.Notification;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class GlobalPushHandlerTest {

	@Before
	public void startTheGame() {
		// setup runs onCreate, whose handleNotifications call stores the handler class; without it
		// NotificationsBroadcastReceiver returns before any handler runs.
		Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
	}

	@Test
	public void textPushPostsNotification() {
		PushTestSupport.broadcastPush("message", "<b>Hello</b> hub", "title", "<i>Hub</i>", "priority", "2");
		PushTestSupport.assertPushPosted("Hub", "Hello hub", 2);
	}

	@Test
	public void picturePushPostsBigPictureNotification() throws Exception {
		// Runs AsyncTask work inline so the download and post finish inside broadcastPush, before
		// the server stops.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		HttpServer server = PushTestSupport.startPictureServer();
		try {
			PushTestSupport.broadcastPush("message", "Look", "title", "Picture", "priority", "2",
					"imageurl", PushTestSupport.url(server, "/picture.png"));
		} finally {
			server.stop(0);
		}
		Notification n = PushTestSupport.assertPushPosted("Picture", "Look", 2);
		assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
	}

	@Test
	public void emptyPriorityPostsWithPriorityZero() {
		// An empty priority string is expected to post with priority 0.
		PushTestSupport.broadcastPush("message", "m", "title", "t", "priority", "");
		PushTestSupport.assertPushPosted("t", "m", 0);
	}
}
