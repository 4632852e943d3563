/*
 * Turns incoming cloud messages into status-bar notifications on the IntentService worker thread.
 * onHandleIntent acts only on non-empty extras of the plain message type: it sleeps about 25
 * seconds, parses the optional "priority" extra and calls sendNotification, then releases the wake
 * lock held for it by GcmBroadcastReceiver. sendNotification checks whether this app is in the
 * foreground and stores title, message and image URL in shared fields. It then either posts a
 * plain notification at once, or runs downloadImageInBackground, whose task decodes the picture
 * and calls sendImageNotification. Every notification uses NOTIFICATION_ID, and below Jelly Bean a
 * toast may follow through handler.
 */
package com.ixterio.iwtwo;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.IntentService;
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
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

public class GcmIntentService extends IntentService {
    /**
     * Shared by both notification paths, so each new message replaces the notification of the one
     * before instead of adding a second.
     */
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;
    private static final String TAG = "Unity";
	NotificationManager mNotificationManager;

    /**
     * Text and image URL of the current message, written by sendNotification and read later by
     * sendImageNotification and by the toast handler.
     */
    String 	strTitle="";
    String 	strMessage="";
    String 	strImageURL="";
    /**
     * Picture decoded by the download task; sendImageNotification posts only while it is non-null.
     */
    Bitmap  bitmapImage = null;
    /**
     * Priority for the picture path only, stored just before the download starts because
     * sendImageNotification takes no parameter for it; the plain path passes its local value
     * directly.
     */
    int 	Priority = 0;
    

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    	// Clears the picture left over from the previous message before this one is handled.
    	bitmapImage = null;
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type. Send errors, deleted
             * messages and unknown message types are ignored.
             **/
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                // ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // This loop represents the service doing some work.
                for (int i=0; i<5; i++) {
                    // Five 5-second sleeps delay each notification by about 25 seconds; an
                    // interrupt ends only the current sleep and the loop goes on.
                    Log.v(TAG, "Working... " + (i+1)
                            + "/5 @ " + SystemClock.elapsedRealtime());
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                    }
                }
                Log.v(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
                // Post notification of received message.
            	String strPriority = extras.getString("priority");
            	int iPriority = 0;
            	
            	// A missing or empty "priority" extra leaves 0; a non-numeric one makes parseInt
            	// throw NumberFormatException.
            	if(strPriority!=null && !strPriority.isEmpty())
            		iPriority = Integer.parseInt( strPriority );

            	// The payload keys are "message", "title" and optionally "imageurl"; getString
            	// returns null for any key that is absent.
            	sendNotification(extras.getString("message"), 
            					 extras.getString("title"),
            					 extras.getString("imageurl"), 
            					 iPriority);
                Log.v(TAG, "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }



    /**
     * Fetches strImageURL on AsyncTask's thread, posts the picture notification from there and
     * waits for it, so onHandleIntent releases the wake lock only afterwards and the next intent
     * cannot overwrite the fields mid-download. On IOException only a log line is written and no
     * notification appears.
     */
    private void downloadImageInBackground(){
		AsyncTask<Void, Void, String> download = new AsyncTask<Void, Void, String>() {
			protected String doInBackground(Void... param) {
				String msg = "";
				HttpURLConnection connection = null;
				try {
					// A malformed URL throws MalformedURLException, an IOException subclass, so it
					// ends in the same catch as a failed connection.
					URL url = new URL(strImageURL);
					connection = (HttpURLConnection) url
							.openConnection();
					connection.setDoInput(true);
					connection.connect();
					InputStream input = connection.getInputStream();
					// decodeStream returns null when the bytes are not a decodable image, in which
					// case sendImageNotification posts nothing.
					bitmapImage = BitmapFactory.decodeStream(input);
					
					// Posted from the task's thread while the connection is still open; the
					// finally block disconnects afterwards.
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
		};
		try {
			// get() blocks the service thread until doInBackground returns; an interrupt or an
			// exception escaping the task is only logged.
			download.execute(null, null, null).get();
		} catch (InterruptedException | ExecutionException e) {
			Log.v(TAG, e.toString());
		}
    }
    
    
    /**
     * Builds an expanded notification showing the downloaded picture under the title and message,
     * both parsed as HTML, with its priority taken from the Priority field; a null bitmap means no
     * notification.
     */
    private void sendImageNotification(){
    	if(bitmapImage!=null ){
            Intent intent = new Intent(this,UnityPlayerNativeActivity.class);
			// FLAG_UPDATE_CURRENT reuses the request-code-0 PendingIntent for the player activity,
			// the same slot the plain path creates with flags 0.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
					                                        intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Bitmap icon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.app_icon);
			
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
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
			// Default vibration here, while the plain path sets its own pattern of 0 ms delay then
			// 500 ms.
			builder.setDefaults(Notification.DEFAULT_VIBRATE);
			builder.setSound((RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)));
			
			NotificationManager notificationManager = (NotificationManager) 
					this.getSystemService(Context.NOTIFICATION_SERVICE);
			// Same ID as the plain path, so a picture notification replaces any earlier push
			// notification.
			notificationManager.notify(NOTIFICATION_ID, builder.build());
	    }
    }

    /**
     * Works out the foreground state and final priority, stores the text in fields, then branches
     * on whether an image URL is present; toasts are shown only on the plain branch.
     */
    @SuppressWarnings("deprecation")
	void sendNotification(String msg, String title, String imageurl, int iPriority) {
    	String strPackageName = "";
    	boolean bForegroundApps = false;

        Log.v(TAG, "iw2 my : "+msg+", "+title+", "+imageurl+", "+iPriority);

        // SDK_INT above LOLLIPOP means API 22 or later, which read the running processes; 21 and
        // below read the top running task.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
        	strPackageName = getActivePackage();
        else
        	strPackageName = getActivePackageCompat();
    	
    	// A substring match, so any active package name containing this app's package name counts
    	// as foreground; the empty string from getActivePackage never matches a non-empty package
    	// name.
    	if(strPackageName.contains(this.getPackageName()) == true)
    		bForegroundApps = true;

    	// Only priority 1 is lowered, and only while this app is in front; for example 2 stays 2
    	// in the foreground and 1 stays 1 in the background.
    	if(iPriority == 1 && bForegroundApps)
    		iPriority = 0;
    	
    	Log.v(TAG,msg+", "+title+", "+imageurl+", "+iPriority);
    	
    	strTitle   = title;
    	strMessage = msg;
    	strImageURL=imageurl;


    	// A null or empty URL takes the plain branch below.
    	if(strImageURL!=null && !strImageURL.isEmpty()){
    		Priority = iPriority;
    		downloadImageInBackground();
    	}
    	else {
    		mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

    		// Opens the player activity on tap, with request code 0 and no flags.
    		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
    				new Intent(this, UnityPlayerNativeActivity.class), 0);

    		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            Bitmap icon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.app_icon);

    		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
	    		.setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(icon)
				.setTicker(Html.fromHtml(strTitle))
	    		.setContentTitle(Html.fromHtml(strTitle))
    			.setContentText(Html.fromHtml(strMessage))
    			.setAutoCancel(true)
    			.setVibrate(new long[] {0, 500})
    			.setSound(alarmSound);

    		// NotificationCompat priorities run from -2 (min) to 2 (max); the parsed value is
    		// passed through unchecked.
    		mBuilder.setPriority(iPriority);
    		mBuilder.setContentIntent(contentIntent);
    		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

    		// Toasts only below API 16 (Jelly Bean). Worked cases: priority 2 always toasts; 1
    		// toasts in the background; 1 in the foreground was already lowered to 0 above, so it
    		// does not.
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
    	// Returns the package of the top activity of the most recent task; getRunningTasks(1)
    	// lists at most one task, and get(0) throws IndexOutOfBoundsException if it lists none.
    	final ActivityManager			am = (ActivityManager)this.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
    	final List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
    	final ComponentName				componentName = taskInfo.get( 0 ).topActivity;
    	
    	return componentName.getPackageName();
    }

    // above api level 21
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    String getActivePackage() {
      // Gathers the packages of every process at IMPORTANCE_FOREGROUND into a set and returns one
      // of them; HashSet order is unspecified, so with several foreground packages any one may
      // come back.
      final ActivityManager			am = (ActivityManager)this.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
      final Set<String>				activePackages = new HashSet<String>();
      final List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
      for( final ActivityManager.RunningAppProcessInfo processInfo : processInfos ) {
        if( processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ) {
          activePackages.addAll( Arrays.asList( processInfo.pkgList ));
        }
      }

      // Returns the first element in the set's iteration order, or the empty string when no
      // foreground process was found.
      return ( activePackages.size() > 0 ) ? ( activePackages.toArray( new String[activePackages.size()] )[0] ) : "";
    }
    
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this service, the
     * main thread where the platform creates services, so handleMessage runs there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {     
            Context context = getApplicationContext();
            Resources res = getResources();

            int duration = Toast.LENGTH_LONG;

            // Reads strMessage when the message is handled, not when it was sent; e.g. app name
            // "Game" and message "Hello" give "[Game]Hello", with no HTML parsing.
            Toast toast = Toast.makeText(context, "["+res.getString(R.string.app_name)+"]" + strMessage, duration);
            toast.show();

            return;
        }
    };    

    /**
     * Starts a short-lived thread whose only job is to send an empty message; its what value 0 is
     * not examined by handleMessage.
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
