package com.ixterio.iwtwo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/** What the push tests share: a picture server on 127.0.0.1 and the checks on a posted push. */
final class PushTestSupport {

	/** Serves the app's own icon as /picture.png; any other path answers 404. */
	static HttpServer startPictureServer() throws IOException {
		byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/app_icon.png"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/picture.png", exchange -> {
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		server.start();
		return server;
	}

	/** Delivers a push the way GCM does, to every receiver the manifest declares for it. */
	static void broadcastPush(String... extras) {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		for (int i = 0; i < extras.length; i += 2)
			push.putExtra(extras[i], extras[i + 1]);
		RuntimeEnvironment.getApplication().sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	static NotificationManager notificationManager() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Notification 1 as a push posts it: HTML rendered, both icons, a tap that opens the game. */
	static Notification assertPushPosted(String title, String text, int priority) {
		Notification n = shadowOf(notificationManager()).getNotification(1);
		assertNotNull("notification 1 posted", n);
		assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(priority, n.priority);
		assertEquals(R.drawable.ic_launcher, n.getSmallIcon().getResId());
		assertNotNull(n.getLargeIcon());
		assertEquals(UnityPlayerNativeActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		return n;
	}
}
