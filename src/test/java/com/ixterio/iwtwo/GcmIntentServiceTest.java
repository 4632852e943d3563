/*
 * Drives the GCM path under Robolectric. A broadcast push reaches GcmBroadcastReceiver, which
 * starts GcmIntentService under a wake lock. Each test then runs onHandleIntent or
 * sendNotification itself and reads the result from the shadow notification manager, power manager
 * or toast. The shadow activity manager's process and task lists decide the priority and toast
 * cases. Picture downloads go to a local HttpServer, which each test stops in a finally block.
 */
package com.ixterio.iwtwo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowActivityManager activityManager =
			shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));

	/** Delivers a GCM push and returns the intent GcmBroadcastReceiver started the service with. */
	private Intent receive(String... extras) {
		// broadcastPush idles the main looper, so the receiver has already run and the service is
		// only recorded as started; callers pass the returned intent to onHandleIntent themselves.
		PushTestSupport.broadcastPush(extras);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		return started;
	}

	@Test
	public void textPushPostsNotificationAndReleasesWakeLock() {
		// Extras come in key, value pairs; the HTML tags in message and title are expected to be
		// stripped, and the string "2" read as priority 2.
		Intent started = receive("message", "<b>Hello</b> there", "title", "<i>News</i>", "priority", "2");
		// startWakefulService took the lock, so it stays held until the service completes the
		// intent.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		Robolectric.setupService(GcmIntentService.class).onHandleIntent(started);

		PushTestSupport.assertPushPosted("News", "Hello there", 2);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void picturePushIsPostedBeforeTheWakeLockIsReleased() throws Exception {
		HttpServer server = PushTestSupport.startPictureServer();
		try {
			Intent started = receive("message", "Look", "title", "Picture",
					"imageurl", PushTestSupport.url(server, "/picture.png"));
			// The download runs on AsyncTask's own thread; the intent is done only once it posted.
			Robolectric.setupService(GcmIntentService.class).onHandleIntent(started);
		} finally {
			server.stop(0);
		}
		// No priority extra was sent, so priority 0 is expected.
		Notification n = PushTestSupport.assertPushPosted("Picture", "Look", 0);
		// The served icon must come back as the notification's big picture.
		assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/** Makes pkg the one package of the one foreground process. */
	private void inFront(String pkg) {
		ActivityManager.RunningAppProcessInfo process =
				new ActivityManager.RunningAppProcessInfo(pkg, 1, new String[] {pkg});
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		// Replaces the whole process list, so each call changes which package is in front instead
		// of adding one.
		activityManager.setProcesses(Collections.singletonList(process));
	}

	@Test
	public void priorityOneDropsToZeroOnlyWhileTheAppIsInFront() {
		GcmIntentService service = Robolectric.setupService(GcmIntentService.class);
		ShadowNotificationManager notifications = shadowOf(PushTestSupport.notificationManager());
		inFront(app.getPackageName());
		service.sendNotification("m", "t", null, 1);
		// Each call here replaces notification 1, so reading it gets the latest post.
		assertEquals(0, notifications.getNotification(1).priority);
		service.sendNotification("m", "t", null, 2);
		// Priority 2 stays 2 while the app is in front; only 1 is lowered.
		assertEquals(2, notifications.getNotification(1).priority);

		inFront("com.example.other");
		service.sendNotification("m", "t", null, 1);
		assertEquals(1, notifications.getNotification(1).priority);
	}

	@Test
	public void sendErrorsDeletedMessagesAndFailedDownloadsPostNothing() throws Exception {
		GcmIntentService service = Robolectric.setupService(GcmIntentService.class);
		for (String type : new String[] {"send_error", "deleted_messages"})
			service.onHandleIntent(new Intent().putExtra("message_type", type).putExtra("message", "m"));

		// Runs AsyncTask work inline, so the failing download finishes before sendNotification
		// returns and the empty check below cannot race it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		HttpServer server = PushTestSupport.startPictureServer();
		try {
			// The server answers 404 for any path but /picture.png.
			service.sendNotification("m", "t", PushTestSupport.url(server, "/missing.png"), 0);
		} finally {
			server.stop(0);
		}
		assertTrue(shadowOf(PushTestSupport.notificationManager()).getAllNotifications().isEmpty());
	}

	@Test
	public void belowApi16PriorityTwoToastsTheMessage() throws Exception {
		GcmIntentService service = Robolectric.setupService(GcmIntentService.class);
		// The game activity tops the one running task and SDK_INT is forced to 15, the case where
		// priority 2 becomes a toast.
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(app, UnityPlayerNativeActivity.class);
		activityManager.setTasks(Collections.singletonList(top));
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 15);

		service.sendNotification("Hello", "t", null, 2);

		// The toast is requested from a helper thread and made on the main looper.
		for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
			// Up to 500 waits of 10 ms, about five seconds in all, give the helper thread time;
			// idling after each wait runs what it posted.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("[iwtwo]Hello", ShadowToast.getTextOfLatestToast());
	}
}
