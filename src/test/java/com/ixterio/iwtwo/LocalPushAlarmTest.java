/*
 * Schedules local pushes through LocalPushAlarm and inspects them with the shadow alarm manager.
 * The alarms must be RTC wakeups about the given number of seconds ahead, firing them must post a
 * notification under each push id, and cancelling must remove the alarm. Nothing may be scheduled
 * without UnityPlayer.currentActivity, which the tests that schedule set by starting the activity.
 */
package com.ixterio.iwtwo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalPushAlarmTest {
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager)
			RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));

	private void startTheGame() {
		// Creating the activity builds a UnityPlayer, which sets UnityPlayer.currentActivity, the
		// activity LocalPushAlarm needs before it schedules anything.
		Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
	}

	@Test
	public void scheduledAlarmsPostTheirNotificationsWhenTheyFire() {
		startTheGame();
		// Sixty seconds matches the last argument to setPushAlarm; the 5000 ms tolerance below
		// absorbs the time between this line and scheduling.
		long inOneMinute = System.currentTimeMillis() + 60_000;
		LocalPushAlarm.setPushAlarm(7, "Seven", "Seventh message", 60);
		LocalPushAlarm.setPushAlarm(8, "Eight", "Eighth message", 60);

		// Copied before the loop because firing an alarm may change the scheduled list being
		// iterated.
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = new ArrayList<>(alarms.getScheduledAlarms());
		// Different ids give two separate alarms rather than one replacing the other.
		assertEquals(2, scheduled.size());
		for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
			assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
			assertEquals(inOneMinute, alarm.getTriggerAtMs(), 5_000);
			alarms.fireAlarm(alarm);
		}
		// Firing only sends each alarm's pending intent; idling delivers it so the notifications
		// get posted.
		shadowOf(Looper.getMainLooper()).idle();

		ShadowNotificationManager notifications = shadowOf(PushTestSupport.notificationManager());
		// Notification ids follow the push ids, 7 and 8 here.
		Notification seven = notifications.getNotification(7);
		assertEquals("Seven", seven.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Seventh message", seven.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The message is expected both as the short text and as the expanded big text.
		assertEquals("Seventh message", seven.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals("Eight", notifications.getNotification(8).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void cancelledAlarmIsNoLongerScheduled() {
		startTheGame();
		LocalPushAlarm.setPushAlarm(7, "Seven", "Seventh message", 60);
		LocalPushAlarm.canclePushAlarm(7);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void withoutCurrentActivityNothingIsScheduled() {
		// Clears the static field an earlier test's activity may have set, so the result does not
		// depend on test order.
		UnityPlayer.currentActivity = null;
		LocalPushAlarm.setPushAlarm(7, "Seven", "Seventh message", 60);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}
}
