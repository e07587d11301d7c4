/*
 * Schedules, persists and shows notifications, and passes fired or tapped ones to native code.
 * Timed calls build a broadcast PendingIntent for DMNotificationsAlarmReceiver, arm it with
 * AlarmManager and record it in a map keyed by identifier; the map is serialized to the private
 * file "pending.not" after each change. The constructor reloads that file, re-arms future alarms
 * and delivers overdue ones. showNotificationNow either calls native code directly while the
 * activity is active or posts a system notification that relaunches the manifest-named activity.
 * An identifier from a launching intent is held until processStartup, which resume calls, delivers
 * it.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DMNotifications {
	/**
	 * Records by notification identifier; the same identifier is the notification tag and the
	 * alarm intent's data, so one key ties all three together.
	 */
	private Map<String, NotificationRecord>		pendingNotifications = null;
	private Context 							context = null;
	private int                 				smallIconResId = 0;
	private int                 				largeIconResId = 0;
	private String 								launchActivityName = null;

	/**
	 * Identifier and payload taken from a launching or new intent, held until processStartup hands
	 * them to native code and clears them.
	 */
	private String                              pendingIdentifier = null;
	private byte[]                              pendingUserData   = null;
	/**
	 * True only when the last processed intent carried the remote-notify action.
	 */
	private boolean                             remoteNotification = false;
	private boolean                             active = false;

	/**
	 * Persisted form of a scheduled notification; triggerTime is wall-clock milliseconds since the
	 * Unix epoch, as passed to AlarmManager.RTC_WAKEUP.
	 */
	private static final class NotificationRecord implements Serializable {
		public long				triggerTime     = 0;
		public String 			body            = null;
		public byte[]			userData        = null;
		
		/**
		 * Not serialized, so every record read back from the file has a null intent until it is
		 * re-armed.
		 */
		public transient PendingIntent  pendingIntent = null;
	}
	
	public DMNotifications(Context context) {
		this.context = context;
		
		pendingNotifications = new HashMap<String, NotificationRecord>();
		
	    // Load launch activity and icon info from the manifest's meta-data
	    String packageName = this.context.getPackageName();
	    Resources resources = this.context.getResources();
	    
	    PackageManager packageManager = context.getPackageManager();
	    ApplicationInfo applicationInfo = null;
	    
        try {
            if (packageManager != null)
                applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        }
	    catch (Exception e) {
	        applicationInfo = null;
        }
	    
	    if (applicationInfo != null && applicationInfo.metaData != null) {
	        String name;

            // Missing key leaves launchActivityName null, which later makes createImmediateIntent
            // return null.
            launchActivityName = applicationInfo.metaData.getString("com.elritia.phoenix.DMNotifications.LaunchActivity");

	        name = applicationInfo.metaData.getString("com.elritia.phoenix.DMNotifications.SmallNotificationIcon");
	        if (name == null) name = "ic_notification";
	        // getIdentifier returns 0 when no drawable has that name; a zero large icon is skipped
	        // in showNotificationNow.
	        smallIconResId = resources.getIdentifier(name, "drawable", packageName);

            name = applicationInfo.metaData.getString("com.elritia.phoenix.DMNotifications.LargeNotificationIcon");
            if (name == null) name = "ic_notification_large";
            largeIconResId = resources.getIdentifier(name, "drawable", packageName);

            // Reached only when the manifest has a meta-data bundle; without one the map stays
            // empty and nothing is reloaded.
            loadPendingNotifications();
	    }
	}
	
	/**
	 * Used when an activity is created from an intent: the launching identifier is captured and
	 * its record cancelled before native init.
	 */
	public DMNotifications(Context context, String action, Bundle bundle) {
	    this(context);

        processBundle(bundle, action);
        
        nativeInit();
	}
	
	/**
	 * Builds the broadcast fired at trigger time, carrying identifier, body and payload as extras
	 * for the receiver.
	 */
	private PendingIntent createAlarmIntent(String identifier, String body, byte [] userData) {
	    PendingIntent pendingIntent = null;
	    Intent intent = null;
		
		intent = new Intent(context, DMNotificationsAlarmReceiver.class);
	    intent.setAction("com.elritia.phoenix.DMNotifications.ACTION_ALARM_NOTIFY");
	    
	    if (identifier != null)
	        intent.putExtra("com.elritia.phoenix.DMNotifications.identifier", identifier);
	    
        if (body != null)
            intent.putExtra("com.elritia.phoenix.DMNotifications.body", body);
	    
	    if (userData != null)
	        intent.putExtra("com.elritia.phoenix.DMNotifications.userdata", userData);
	    
	    // PendingIntent matching ignores extras: the identifier in the data keeps one alarm per
	    // notification, and FLAG_UPDATE_CURRENT replaces only that one's body and userdata.
	    intent.setData(Uri.fromParts("dmnotification", String.valueOf(identifier), null));
	    pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    
	    return pendingIntent;
	}
	
	private PendingIntent createImmediateIntent(String identifier, byte[] userData, boolean remote) {
	    PendingIntent pendingIntent = null;
	    
		try {
		    // If the name is null or names no loadable class, the exception is caught and null
		    // returned, so the notification gets no tap action.
		    Class<?> launchActivity = Class.forName(launchActivityName);
		    Intent   intent         = new Intent(context, launchActivity);

		    String action = remote ? "com.elritia.phoenix.DMNotifications.ACTION_REMOTE_NOTIFY" : "com.elritia.phoenix.DMNotifications.ACTION_LOCAL_NOTIFY";
		    intent.setAction(action);
		    
		    if (identifier != null)
		        intent.putExtra("com.elritia.phoenix.DMNotifications.identifier", identifier);
		    
		    if (userData != null)
		        intent.putExtra("com.elritia.phoenix.DMNotifications.userdata", userData);
		    
	        // The identifier in the data keeps one content intent per notification.
	        intent.setData(Uri.fromParts("dmnotification", String.valueOf(identifier), null));
	        pendingIntent = PendingIntent.getActivity(context, 194765, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
		catch (Exception e) {
	        pendingIntent = null;
        }
	    
	    return pendingIntent;
	}
	
	/**
	 * The cast cannot be checked at runtime; a file holding another type fails here and drops into
	 * the catch with an empty map.
	 */
	@SuppressWarnings("unchecked")
	private void loadPendingNotifications() {
		pendingNotifications = new HashMap<String, NotificationRecord>();
		FileInputStream fis = null;
		
		try {
	        fis = context.openFileInput("pending.not");
	        ObjectInputStream ois = new ObjectInputStream(fis);
	        pendingNotifications = (Map<String, NotificationRecord>)ois.readObject();
	        
	        long now = System.currentTimeMillis();

	        // Iterate over a copy, as cancelling removes entries from the map
	        for (String identifier : new ArrayList<String>(pendingNotifications.keySet())) {
	            NotificationRecord record = pendingNotifications.get(identifier);
	            
	            // Overdue alarms are delivered to native code at once and dropped; the rest are
	            // re-armed, which also stores a fresh intent and rewrites the file.
	            if (record.triggerTime < now) {
	                if (record.userData != null)
	                    nativeReceiveLocalNotification(identifier, record.userData, record.userData.length);
	                else
	                    nativeReceiveLocalNotification(identifier, null, 0);

	                cancelNotification(identifier);
	            }
	            else {
	                showNotificationAtUnixTime(identifier, record.triggerTime, record.body, record.userData);
	            }
	        }
	        
	        ois.close();
	
	        fis.close();
		}
		catch (Exception e) {
			closeQuietly(fis);
		}
	}
	
    /**
     * A null bundle changes nothing; otherwise the identifier and payload replace any still
     * undelivered.
     */
    private void processBundle(Bundle bundle, String action) {
        if (bundle != null) {
            pendingIdentifier  = bundle.getString("com.elritia.phoenix.DMNotifications.identifier");
            pendingUserData    = bundle.getByteArray("com.elritia.phoenix.DMNotifications.userdata");
            remoteNotification = "com.elritia.phoenix.DMNotifications.ACTION_REMOTE_NOTIFY".equals(action);

            // The notification was acted on, so its stored record, alarm and shown notification
            // are removed.
            cancelNotification(pendingIdentifier);
        }
    }
    
	/**
	 * Replaces any earlier record with the same identifier, then rewrites the whole file.
	 */
	private void storeNotification(String identifier, long triggerTime, String body, byte[] userData, PendingIntent pendingIntent) {
	    NotificationRecord record = new NotificationRecord();
		
	    record.triggerTime = triggerTime;
		record.body           = body;
		record.userData       = userData;
		record.pendingIntent  = pendingIntent;
		
		pendingNotifications.put(identifier, record);
		
		savePendingNotifications();
	}
	
	/**
	 * Overwrites the file with the whole map; a failed write is ignored and the in-memory map
	 * stays as it is.
	 */
	private void savePendingNotifications() {
		FileOutputStream fos = null;
		
		try {
            fos = context.openFileOutput("pending.not", Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(pendingNotifications);
            oos.close();
            
            fos.close();
		}
		catch (Exception e) {
			closeQuietly(fos);
		}
	}
	
	// Closes a stream that a failed read or write left open.
	private static void closeQuietly(Closeable stream) {
		try {
			if (stream != null)
				stream.close();
		}
		catch (Exception e) {
			;
		}
	}
	
	/**
	 * Prefers the AppNameFull meta-data over the package label; returns null if the package lookup
	 * fails.
	 */
	private String getAppName() {
        String appName = null;

        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

                appName = (String)packageManager.getApplicationLabel(applicationInfo);

                Bundle metaData = applicationInfo.metaData;
                if (metaData != null) {
                    String meta = metaData.getString("com.elritia.phoenix.AppNameFull");
                    if (meta != null)
                        appName = meta;
                }
            }
        }
        catch (Exception e) {
            ;
        }

        return appName;
	}
	
	private NotificationManager getNotificationManager() {
	    return (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	private AlarmManager getAlarmManager() {
	    return (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	}

	private native void nativeInit();

	private native void nativeReceiveLocalNotification(String identifier, byte[] userData, int nUserData);
	
	/**
	 * Alarm cancellation needs the stored intent, which reloaded records lack; the shown
	 * notification is cancelled by tag regardless, and the file is rewritten even when no record
	 * matched.
	 */
	public void cancelNotification(String identifier) {
        if (pendingNotifications.containsKey(identifier)) {
	        NotificationRecord record = pendingNotifications.get(identifier);
	        if (record.pendingIntent != null)
	            getAlarmManager().cancel(record.pendingIntent);
	        
	        pendingNotifications.remove(identifier);
	    }

        // Tag identifier with id 0 matches the notify call in showNotificationNow.
        getNotificationManager().cancel(identifier, 0);

        savePendingNotifications();
	}
	
	/**
	 * Cancels each alarm and shown notification, then empties the map and saves it empty.
	 */
	public void cancelAllNotifications() {
	    for (String identifier : pendingNotifications.keySet()) {
	        NotificationRecord record = pendingNotifications.get(identifier);
	        
	        getAlarmManager().cancel(record.pendingIntent);

	        getNotificationManager().cancel(identifier, 0);
	    }
	    
	    pendingNotifications.clear();
	    
	    savePendingNotifications();
	}
	
	public boolean isActive() { return active; }

    /**
     * Intents without extras are ignored, so a plain relaunch keeps any identifier already
     * pending.
     */
    public void newIntent(Activity activity, Intent intent) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null)
                processBundle(bundle, intent.getAction());
        }
    }

    public void pause(Activity activity) {
        active = false;
    }
    
    /**
     * Passes the held identifier to native code once; a null payload is sent as null with length
     * 0.
     */
    public void processStartup() {
        if (pendingIdentifier != null) {
            if (pendingUserData != null)
                nativeReceiveLocalNotification(pendingIdentifier, pendingUserData, pendingUserData.length);
            else
                nativeReceiveLocalNotification(pendingIdentifier, null, 0);
            
            pendingIdentifier = null;
            pendingUserData   = null;
        }
    }

	/**
	 * Setting active first makes later showNotificationNow calls skip the system notification.
	 */
	public void resume(Activity activity) {
        active = true;
        
	    processStartup();
	}
	
	public void showNotificationAtTime(String identifier, long serverTime, String body, byte[] userData) {
	    // serverTime is in seconds; for example serverTime 0 becomes (978307200 + 0) * 1000 =
	    // 978307200000 ms.
	    final long kAppleToUnixOffset = 978307200;
		
	    showNotificationAtUnixTime(identifier, (kAppleToUnixOffset+serverTime) * 1000, body, userData);
	}
	
	public void showNotificationAtUnixTime(String identifier, long unixServerTime, String body, byte[] userData) {
		PendingIntent pendingIntent = createAlarmIntent(identifier, body, userData);
		
		// RTC_WAKEUP fires at this wall-clock time even if the device is asleep; a time already
		// past fires promptly.
		getAlarmManager().set(AlarmManager.RTC_WAKEUP, unixServerTime, pendingIntent);
		
		storeNotification(identifier, unixServerTime, body, userData, pendingIntent);
	}
	
	// Delayed Notification in Seconds
	public void showNotificationDelayed(String identifier, long delay, String body, byte[] userData) {
	    // Delay is converted to milliseconds: 30 seconds from now gives currentTimeMillis() +
	    // 30000.
	    long unixServerTime = System.currentTimeMillis() + delay*1000;

	    PendingIntent pendingIntent = createAlarmIntent(identifier, body, userData);

	    getAlarmManager().set(AlarmManager.RTC_WAKEUP, unixServerTime, pendingIntent);
	    
	    storeNotification(identifier, unixServerTime, body, userData, pendingIntent);
	}

	/**
	 * Called for alarms and remote messages; what happens depends on whether the activity is
	 * between resume and pause.
	 */
	public void showNotificationNow(String identifier, String body, byte[] userData, boolean remote) {
		if (active) {
		    // Bypass notification usage and directly notify the game
            if (userData != null)
                nativeReceiveLocalNotification(identifier, userData, userData.length);
            else
                nativeReceiveLocalNotification(identifier, null, 0);
		}
		else {
            NotificationCompat.Builder	notificationBuilder = new NotificationCompat.Builder(context);
            
            // A small icon of 0 is passed as is when no drawable matched the configured name.
            notificationBuilder.setSmallIcon(smallIconResId);
            
            if (largeIconResId != 0)
                notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIconResId));

            notificationBuilder.setContentTitle(getAppName());

            notificationBuilder.setContentText(body);
            notificationBuilder.setTicker(body);

            PendingIntent pendingIntent = createImmediateIntent(identifier, userData, remote);
            notificationBuilder.setContentIntent(pendingIntent);
            
            // Posting with the same tag and id 0 replaces an existing notification for that
            // identifier.
            getNotificationManager().notify(identifier, 0, notificationBuilder.build());
		}
	}
}
