/*
 * Schedules, cancels and shows local notifications for the Unity player. setPushAlarm registers a
 * wake-up alarm whose broadcast comes back to this receiver carrying title, message and alarm ID,
 * and canclePushAlarm rebuilds the matching PendingIntent to remove it. onReceive then posts a
 * notification whose ID is the alarm ID. Both static calls do nothing while
 * UnityPlayer.currentActivity is null.
 */
package com.ixterio.iwtwo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class LocalPushAlarm extends BroadcastReceiver {
    NotificationCompat.Builder builder;
    
    Context ctx;
	private NotificationManager 		mNotificationManager;
    String 	strMessage="";


    public static void setPushAlarm(int alarmID, String title, String message, int alarmTime){
    	Activity act = UnityPlayer.currentActivity;
    	
    		if(act != null){
    			Log.v("Unity","setPushAlarm...");
    			
        		// Adds alarmTime seconds to the current time; for example 3600 sets the alarm one
        		// hour ahead. RTC_WAKEUP uses this wall-clock time and wakes the device.
        		Calendar c = Calendar.getInstance(); 
            	c.add(Calendar.SECOND, alarmTime);
            	long miliTime =  c.getTimeInMillis();
            	Log.v("Unity", "alarm time ==="+alarmTime );
            	
            	AlarmManager alarmMgr = (AlarmManager)act.getSystemService( Context.ALARM_SERVICE );
            	Intent intent = new Intent(act, LocalPushAlarm.class);
            	intent.putExtra("title", title);
            	intent.putExtra("message", message);
            	intent.putExtra("notifyID", alarmID);
            	// alarmID is the request code, so reusing an ID replaces the earlier alarm, and
            	// FLAG_UPDATE_CURRENT gives its PendingIntent this call's extras.
            	alarmMgr.set(AlarmManager.RTC_WAKEUP, miliTime, PendingIntent.getBroadcast(act, alarmID, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    	}
    }

    public static void canclePushAlarm(int alarmID)
    {
    	Activity act = UnityPlayer.currentActivity;
    	
    		if(act != null){
    			Log.v("Unity","canclePushAlarm...");
    			AlarmManager alarmMgr = (AlarmManager)act.getSystemService( Context.ALARM_SERVICE );
    			// PendingIntents match on request code and intent component, not extras, so this
    			// bare intent finds the one setPushAlarm made for the same alarmID.
    			PendingIntent pIntent = PendingIntent.getBroadcast(act, alarmID, new Intent(act, LocalPushAlarm.class), PendingIntent.FLAG_UPDATE_CURRENT);
    		    	
    			alarmMgr.cancel(pIntent);
    		    // Also cancels the PendingIntent itself, so a later getBroadcast with this ID
    		    // builds a fresh one.
    		    pIntent.cancel();
    	}
    	
    }

	@Override
    public void onReceive(Context context, Intent intent) {
        Log.v("Unity","Alarm Recieved!!!" );
        ctx = context;
        Bundle bundle = intent.getExtras();
        			
        // An empty bundle posts nothing; a missing notifyID extra reads as 0.
        if (!bundle.isEmpty()) 
            sendLocalNotification(bundle.getString("message"), bundle.getString("title"), bundle.getInt("notifyID"));
    }

    private void sendLocalNotification(String msg, String title, int notifyID) {
		mNotificationManager = (NotificationManager)
		ctx.getSystemService(Context.NOTIFICATION_SERVICE);		

		// Tapping opens the player activity; request code 0 is the same one the push paths use.
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
				new Intent(ctx, UnityPlayerNativeActivity.class), 0);
		
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		
		strMessage = msg;

        Bitmap icon = BitmapFactory.decodeResource(ctx.getResources(),
                R.drawable.app_icon);
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx)
    		.setSmallIcon(R.drawable.ic_launcher)
            .setLargeIcon(icon)
    		.setContentTitle(title)
			.setContentText(strMessage)
			.setAutoCancel(true)
			.setVibrate(new long[] {0, 500})
			.setStyle(new NotificationCompat.BigTextStyle().bigText(strMessage))
			.setSound(alarmSound);
		
		mBuilder.setContentIntent(contentIntent);
		// The alarm ID is the notification ID, so each alarm ID keeps its own notification; ID 1
		// shares the slot of the push notifications' NOTIFICATION_ID.
		mNotificationManager.notify(notifyID, mBuilder.build());
    }

}
