/*
 * Shows notifications for push payloads delivered through the Azure notifications library's
 * NotificationsHandler callback. onReceive stores the context in ctx, which every other method
 * uses, parses the optional "priority" and calls sendNotification. sendNotification lowers
 * priority 1 to 0 when this app is in the foreground and keeps title, message and URL in fields.
 * It then posts a plain notification, or starts an image download whose task posts a big-picture
 * one. Unlike GcmIntentService there is no message-type filter or delay, and the download is not
 * awaited, so onReceive returns before the picture notification appears.
 */
package com.ixterio.iwtwo;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.microsoft.windowsazure.notifications.NotificationsHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GlobalPushHandler extends NotificationsHandler {
    /**
     * Same value as in GcmIntentService, so a notification from either source replaces the current
     * one from the other.
     */
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;
    private static final String TAG = "Unity";
	private NotificationManager 		mNotificationManager;
	/**
	 * Set on every onReceive; sendNotification and all helpers read it, so they rely on onReceive
	 * having run first.
	 */
	Context ctx;
	
    /**
     * Shared with the download task and the toast handler, which read them after sendNotification
     * has returned.
     */
    String 	strTitle="";
    String 	strMessage="";
    String 	strImageURL="";
    Bitmap  bitmapImage = null;
    /**
     * Used only by the picture path and set just before the download starts.
     */
    int 	Priority = 0;
    

	@Override
    public void onReceive(Context context, Bundle bundle) {
        ctx = context;
        
        // An empty bundle posts nothing; a missing or empty priority stays 0, and a non-numeric
        // one makes parseInt throw.
        if (!bundle.isEmpty()) {  

        	String strPriority = bundle.getString("priority");
        	int iPriority = 0;
        	
        	if(strPriority!=null && !strPriority.isEmpty())
        		iPriority = Integer.parseInt( strPriority );
        	
            sendNotification(bundle.getString("message"), 
            		         bundle.getString("title"), 
            		         bundle.getString("imageurl"), 
            		         iPriority);
            Log.v(TAG, "GlobalPushHandler Received: " + bundle.toString());
        }
    }


    /**
     * Starts the download and returns at once; the task's thread decodes the picture into
     * bitmapImage and posts through sendImageNotification, reading strImageURL, strTitle,
     * strMessage and Priority as they are when it runs. An IOException, including a malformed URL,
     * is only logged and no notification appears.
     */
    private void downloadImageInBackground(){
		new AsyncTask<Void, Void, String>() {
			protected String doInBackground(Void... param) {
				String msg = "";
				HttpURLConnection connection = null;
				try {
					// download image
					URL url = new URL(strImageURL);
					connection = (HttpURLConnection) url
							.openConnection();
					connection.setDoInput(true);
					connection.connect();
					InputStream input = connection.getInputStream();
					// null for undecodable data, which sendImageNotification then skips.
					bitmapImage = BitmapFactory.decodeStream(input);
					
					sendImageNotification();
					input.close();
				} catch (IOException e) {
					Log.v(TAG, e.getMessage());
					msg = "Error :" + e.getMessage();
				} finally {
					if (connection != null)
						connection.disconnect();
				}

				return msg;
			}
			protected void onPostExecute(String msg) {
			}
		}.execute(null, null, null);
    }
    

    // once image downloaded, show notification
    private void sendImageNotification(){
    	// A null picture posts nothing; title and message are parsed as HTML.
    	if(bitmapImage!=null ){
            Intent intent = new Intent(ctx, UnityPlayerNativeActivity.class);
			// Request code 0 with FLAG_UPDATE_CURRENT, the same slot the plain path creates with
			// no flags.
			PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0,
					                                        intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Bitmap icon = BitmapFactory.decodeResource(ctx.getResources(),
                    R.drawable.app_icon);
			
	    	NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
                                                        .setSmallIcon(R.drawable.ic_launcher)
                                                        .setLargeIcon(icon)
                                                        .setTicker(Html.fromHtml(strTitle)) 
                                                        .setContentTitle(Html.fromHtml(strTitle))
                                                        .setContentText(Html.fromHtml(strMessage))
                                                        .setAutoCancel(true);

	    	NotificationCompat.BigPictureStyle style= new NotificationCompat.BigPictureStyle();
			style.setBigContentTitle(Html.fromHtml(strTitle));
			style.setSummaryText(Html.fromHtml(strMessage));
			style.bigPicture(bitmapImage);

			builder.setPriority(Priority);
			builder.setStyle(style);
			builder.setContentIntent(pendingIntent);
			builder.setDefaults(Notification.DEFAULT_VIBRATE);
			builder.setSound((RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)));
			
			NotificationManager notificationManager = (NotificationManager) 
					ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(NOTIFICATION_ID, builder.build());
	    }
    }
    

    /**
     * Branches on the image URL after computing the foreground flag and final priority; only the
     * plain branch can toast. Example: priority "1" with this app in front becomes 0, so the
     * notification goes out at default priority and no toast follows.
     */
    @SuppressWarnings("deprecation")
	void sendNotification(String msg, String title, String imageurl, int iPriority) {
    	String strPackageName = "";
    	boolean bForegroundApps = false;

        Log.v(TAG, "iw2 azure : "+msg+", "+title+", "+imageurl+", "+iPriority);

        // API 22 and later read running processes; 21 and below read the top running task.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
        	strPackageName = getActivePackage();
        else
        	strPackageName = getActivePackageCompat();
    	
    	// Substring match against ctx's package name; the empty string from getActivePackage never
    	// matches.
    	if(strPackageName.contains(ctx.getPackageName()) == true)
    		bForegroundApps = true;

    	if(iPriority == 1 && bForegroundApps)
    		iPriority = 0;

    	Log.v(TAG,msg+", "+title+", "+imageurl+", "+iPriority);    	
    	
    	
    	strTitle   = title;
    	strMessage = msg;
    	strImageURL=imageurl;

    	// A null or empty URL takes the plain branch.
    	if(strImageURL!=null && !strImageURL.isEmpty()){
    		Priority = iPriority;
    		downloadImageInBackground();
    	}
    	else {
            
    		mNotificationManager = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);

    		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
    				new Intent(ctx, UnityPlayerNativeActivity.class), 0);

    		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            Bitmap icon = BitmapFactory.decodeResource(ctx.getResources(),
                    R.drawable.app_icon);

    		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx)
	    		.setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(icon)
				.setTicker(Html.fromHtml(strTitle))
	    		.setContentTitle(Html.fromHtml(strTitle))
    			.setContentText(Html.fromHtml(strMessage))
    			.setAutoCancel(true)
    			.setVibrate(new long[] {0, 500})
    			.setSound(alarmSound);

    		// Raw parsed value; NotificationCompat priorities span -2 to 2.
    		mBuilder.setPriority(iPriority);
    		mBuilder.setContentIntent(contentIntent);
    		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    		
    		// Below API 16 only: priority 2 or more toasts always, priority 1 only in the
    		// background.
    		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
    			if(iPriority > 1) // happen always, regardless of run state of this app.
    				GCM_Toast();
    			else if(iPriority > 0 && bForegroundApps == false) // happen only when this app is not in the foreground
    				GCM_Toast();
    		}
    	}


    }

    // api level 21 or below
    String getActivePackageCompat() {
    	// Top activity of the single most recent task; get(0) throws IndexOutOfBoundsException if
    	// none is listed.
    	final ActivityManager			am = (ActivityManager)ctx.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
    	final List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
    	final ComponentName				componentName = taskInfo.get( 0 ).topActivity;
    	
    	return componentName.getPackageName();
    }

    // above api level 21
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    String getActivePackage() {
      // Returns one of the foreground processes' packages, any one since HashSet order is
      // unspecified, or the empty string if none.
      final ActivityManager			am = (ActivityManager)ctx.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
      final Set<String>				activePackages = new HashSet<String>();
      final List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
      for( final ActivityManager.RunningAppProcessInfo processInfo : processInfos ) {
        if( processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ) {
          activePackages.addAll( Arrays.asList( processInfo.pkgList ));
        }
      }

      return ( activePackages.size() > 0 ) ? ( activePackages.toArray( new String[activePackages.size()] )[0] ) : "";
    }
    
    /**
     * Created with the instance and bound to the looper of the constructing thread; shows the app
     * name in brackets followed by strMessage as read at handling time.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {     
            Context context = ctx.getApplicationContext();
            Resources res = ctx.getResources();

            int duration = Toast.LENGTH_LONG;

            Toast toast = Toast.makeText(context, "["+res.getString(R.string.app_name)+"]" + strMessage, duration);
            toast.show();

            return;
        }
    };  

    /**
     * Spawns a thread only to post empty message 0 to handler, so the toast is shown on the
     * handler's thread.
     */
    private void GCM_Toast(){
        final int TOAST_DEFAULT = 0;
            
        Thread thread = new Thread(new Runnable()
            {                 
                @Override
                public void run() {
                    handler.sendEmptyMessage(TOAST_DEFAULT);                 
                }
            });
        thread.start();         
    }
}
