// Stand-in for the Azure notification-hub library (not served here): the receiver for GCM pushes,
// which hands each push's extras to a new instance of the handler that NotificationsManager keeps.
package com.microsoft.windowsazure.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationsBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String handlerClass = context.getSharedPreferences(NotificationsManager.PREFERENCES, Context.MODE_PRIVATE)
				.getString(NotificationsManager.HANDLER_CLASS, null);
		if (handlerClass == null)
			return;
		try {
			NotificationsHandler handler = (NotificationsHandler) Class.forName(handlerClass).getDeclaredConstructor().newInstance();
			handler.onReceive(context, intent.getExtras());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
