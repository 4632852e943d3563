// Stand-in for the Azure notification-hub library (not served here): keeps the registered handler
// class, so that NotificationsBroadcastReceiver can hand pushes to it in any later process.
package com.microsoft.windowsazure.notifications;

import android.content.Context;

public class NotificationsManager {
	static final String PREFERENCES = "com.microsoft.windowsazure.notifications";
	static final String HANDLER_CLASS = "handlerClass";

	public static void handleNotifications(Context context, String senderId,
			Class<? extends NotificationsHandler> notificationsHandlerClass) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(HANDLER_CLASS, notificationsHandlerClass.getName()).apply();
	}
}
