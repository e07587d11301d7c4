/*
 * Turns a fired alarm into a notification from the identifier, body and user data that the alarm's
 * intent carries. It uses the running game's module when a core exists, and otherwise a standalone
 * module built from the receiver's context.
 */
package com.elritia.phoenix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Receives the alarms of DMNotifications and shows their notifications.
public class DMNotificationsAlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// An intent with any other action passes through with no effect.
		if ("com.elritia.phoenix.DMNotifications.ACTION_ALARM_NOTIFY".equals(intent.getAction()))
		{
			// The running game's module hands the notification to the engine while it is in front.
			final DMNotifications notifications = DCCore.getInstance() != null ? DCCore.getInstance().getNotifications() : new DMNotifications(context);
			
			notifications.showNotificationNow(intent.getStringExtra("com.elritia.phoenix.DMNotifications.identifier"), intent.getStringExtra("com.elritia.phoenix.DMNotifications.body"), intent.getByteArrayExtra("com.elritia.phoenix.DMNotifications.userdata"), false);
		}
	}
}
