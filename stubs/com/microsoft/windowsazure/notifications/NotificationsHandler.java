// Stand-in for the Azure notification-hub library (not served here): the handler that the app
// extends to receive each push's extras.
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.os.Bundle;

public class NotificationsHandler {
	public void onReceive(Context context, Bundle bundle) {
	}
}
