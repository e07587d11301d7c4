/*
 * Checks the local notifications module through the alarms it sets, the notifications it posts and
 * the records it keeps in the private file pending.not. Each alarm carries the identifier extra,
 * so alarms() maps identifiers to trigger times. fireAll sends every scheduled alarm to
 * DMNotificationsAlarmReceiver. newProcess clears the core between launches while the shadow
 * managers and the files stay, which acts as a restart of the game's process.
 */
package com.elritia.phoenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.elritia.phoenix.engine.Engine;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystem;

import java.io.ObjectInputStream;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class NotificationsTest extends GameTest
{
	static final String IDENTIFIER = "com.elritia.phoenix.DMNotifications.identifier";
	static final String USERDATA = "com.elritia.phoenix.DMNotifications.userdata";
	
	final Context context = RuntimeEnvironment.getApplication();
	final ShadowAlarmManager alarms = shadowOf((AlarmManager)context.getSystemService(Context.ALARM_SERVICE));
	final ShadowNotificationManager shown = shadowOf((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE));
	
	// Trigger time of each scheduled alarm, by identifier; all are RTC_WAKEUP.
	Map<String, Long> alarms()
	{
		// A TreeMap keeps the identifiers sorted, and a repeated identifier keeps only its last
		// trigger time.
		final Map<String, Long> found = new TreeMap<String, Long>();
		
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
		{
			assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
			found.put(shadowOf(alarm.operation).getSavedIntent().getStringExtra(IDENTIFIER), alarm.triggerAtTime);
		}
		
		return found;
	}
	
	Set<?> records() throws Exception
	{
		// pending.not holds one serialized map whose keys are the identifiers still pending, and
		// only those keys are compared.
		try (ObjectInputStream in = new ObjectInputStream(context.openFileInput("pending.not")))
		{
			return ((Map<?, ?>)in.readObject()).keySet();
		}
	}
	
	void fireAll() throws Exception
	{
		// Sending the pending intent only queues the broadcast; idling the main looper then
		// delivers it to the receiver.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			alarm.operation.send();
		
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	static Intent opens(Notification notification)
	{
		// contentIntent is the pending intent that a tap on the notification fires, and its saved
		// intent is what the game gets started or resumed with.
		return shadowOf(notification.contentIntent).getSavedIntent();
	}
	
	static DMNotifications notifications()
	{
		return DCCore.getInstance().getNotifications();
	}
	
	@Test
	public void scheduleSetsOneAlarmEachAndStoresTheRecords() throws Exception
	{
		launch(launcherIntent());
		notifications().showNotificationAtTime("at", 100, "At", null);
		notifications().showNotificationAtUnixTime("unix", 4102444800000L, "Unix", null);
		notifications().showNotificationDelayed("delayed", 60, "Delayed", new byte[] { 1 });
		
		final Map<String, Long> scheduled = alarms();
		// The 100 passed in becomes 978307200000 + 100 * 1000 = 978307300000 ms.
		assertEquals(978307300000L, (long)scheduled.get("at"));
		// Milliseconds passed in are used unchanged.
		assertEquals(4102444800000L, (long)scheduled.get("unix"));
		// The delay is in seconds: 60 becomes 60000 ms after the shadow clock's current time.
		assertEquals(ShadowSystem.currentTimeMillis() + 60000, (long)scheduled.get("delayed"));
		assertEquals(Set.of("at", "unix", "delayed"), records());
	}
	
	@Test
	public void firedAlarmsPostTheirOwnNotificationsOrReachTheEngineInFront() throws Exception
	{
		final ActivityController<PhoenixActivity> game = launch(launcherIntent());
		notifications().showNotificationDelayed("a", 60, "Body A", new byte[] { 1 });
		notifications().showNotificationDelayed("b", 60, "Body B", null);
		// With the game paused, fired alarms post notifications instead of reaching the engine.
		game.pause();
		fireAll();
		
		// Each notification is posted with its identifier as the tag and 0 as the id.
		final Notification a = shown.getNotification("a", 0);
		assertEquals("Phoenix", shadowOf(a).getContentTitle());
		assertEquals("Body A", shadowOf(a).getContentText());
		assertEquals("Body A", a.tickerText);
		assertEquals(R.drawable.ic_notification, a.getSmallIcon().getResId());
		assertNotNull(a.getLargeIcon());
		// A tap opens PhoenixActivity with the local-notify action and the same identifier and
		// user data, which is how the game recognises the tap later.
		assertEquals(PhoenixActivity.class.getName(), opens(a).getComponent().getClassName());
		assertEquals("com.elritia.phoenix.DMNotifications.ACTION_LOCAL_NOTIFY", opens(a).getAction());
		assertEquals("a", opens(a).getStringExtra(IDENTIFIER));
		assertArrayEquals(new byte[] { 1 }, opens(a).getByteArrayExtra(USERDATA));
		
		final Notification b = shown.getNotification("b", 0);
		assertEquals("Body B", shadowOf(b).getContentText());
		assertEquals("b", opens(b).getStringExtra(IDENTIFIER));
		assertEquals(0, Engine.received("nativeReceiveLocalNotification").size());
		
		// While the game is in front the engine gets it, and nothing is posted.
		game.resume();
		// Cancelling a and b first makes c the only alarm that fireAll sends.
		notifications().cancelAllNotifications();
		notifications().showNotificationDelayed("c", 60, "Body C", null);
		fireAll();
		assertNull(shown.getNotification("c", 0));
		assertEquals("c", Engine.received("nativeReceiveLocalNotification").get(0)[0]);
		
		// With the game not running the receiver posts it itself, titled AppNameFull when the meta-data gives it.
		newProcess();
		// With no core after newProcess, the receiver builds its own module, and that module reads
		// AppNameFull for the title.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo("com.elritia.phoenix").applicationInfo.metaData.putString("com.elritia.phoenix.AppNameFull", "Phoenix Rising");
		// c's alarm is still scheduled, so firing again reaches the receiver, this time with no
		// core.
		fireAll();
		assertEquals("Phoenix Rising", shadowOf(shown.getNotification("c", 0)).getContentTitle());
	}
	
	@Test
	public void openingANotificationConsumesItAndHandsItToTheEngineOnce() throws Exception
	{
		final ActivityController<PhoenixActivity> game = launch(launcherIntent());
		notifications().showNotificationDelayed("a", 60, "Body A", new byte[] { 1 });
		notifications().showNotificationDelayed("b", 60, "Body B", new byte[] { 2 });
		game.pause();
		fireAll();
		final Intent openA = opens(shown.getNotification("a", 0));
		final Intent openB = opens(shown.getNotification("b", 0));
		
		// The running game gets the tap as a new intent.
		game.newIntent(openA).resume().pause().resume();
		// The tap reaches the engine only once, even though the game is resumed a second time.
		assertEquals(1, Engine.received("nativeReceiveLocalNotification").size());
		assertEquals("a", Engine.received("nativeReceiveLocalNotification").get(0)[0]);
		assertArrayEquals(new byte[] { 1 }, (byte[])Engine.received("nativeReceiveLocalNotification").get(0)[1]);
		// Consuming a also removes its posted notification, its record and its alarm, while b is
		// untouched.
		assertNull(shown.getNotification("a", 0));
		assertEquals(Set.of("b"), records());
		assertEquals(Set.of("b"), alarms().keySet());
		
		// A tap after the game ended starts it.
		game.pause().stop().destroy();
		newProcess();
		// b's tap intent is the launch intent here, so b is delivered on start, and the extra
		// pause and resume check that it is not delivered twice.
		launch(openB).pause().resume();
		assertEquals(1, Engine.received("nativeReceiveLocalNotification").size());
		assertEquals("b", Engine.received("nativeReceiveLocalNotification").get(0)[0]);
		assertNull(shown.getNotification("b", 0));
		assertEquals(Set.of(), records());
		assertEquals(Set.of(), alarms().keySet());
	}
	
	@Test
	public void cancelRemovesAlarmsRecordsAndShownNotifications() throws Exception
	{
		final ActivityController<PhoenixActivity> game = launch(launcherIntent());
		notifications().showNotificationDelayed("a", 60, "Body A", null);
		notifications().showNotificationDelayed("b", 60, "Body B", null);
		notifications().showNotificationDelayed("c", 60, "Body C", null);
		game.pause();
		fireAll();
		
		notifications().cancelNotification("a");
		assertNull(shown.getNotification("a", 0));
		assertEquals(Set.of("b", "c"), alarms().keySet());
		assertEquals(Set.of("b", "c"), records());
		
		notifications().cancelAllNotifications();
		assertEquals(0, shown.size());
		assertEquals(Set.of(), alarms().keySet());
		assertEquals(Set.of(), records());
	}
	
	@Test
	public void restartHandsPassedRecordsToTheEngineAndSchedulesTheRest() throws Exception
	{
		launch(launcherIntent());
		// A time of 1 ms is already past, so on the next launch this record goes to the engine
		// instead of being scheduled.
		notifications().showNotificationAtUnixTime("passed", 1, "Passed", new byte[] { 7 });
		notifications().showNotificationAtUnixTime("later", 4102444800000L, "Later", null);
		// After the alarm list is emptied, any alarm seen after relaunch must have been set again
		// from the stored records.
		alarms.getScheduledAlarms().clear();
		
		newProcess();
		launch(launcherIntent());
		assertEquals(1, Engine.received("nativeReceiveLocalNotification").size());
		assertEquals("passed", Engine.received("nativeReceiveLocalNotification").get(0)[0]);
		assertArrayEquals(new byte[] { 7 }, (byte[])Engine.received("nativeReceiveLocalNotification").get(0)[1]);
		assertEquals(Set.of("later"), records());
		// The record still pending is scheduled again at its original time.
		assertEquals(4102444800000L, (long)alarms().get("later"));
	}
	
	@Test
	public void launcherIntentAndUnknownIdentifiersChangeNothing() throws Exception
	{
		launch(launcherIntent());
		notifications().showNotificationDelayed("a", 60, "Body A", null);
		
		// Cancelling an identifier that was never scheduled leaves the existing record and alarm
		// as they were.
		notifications().cancelNotification("never scheduled");
		newProcess();
		// A plain launcher intent carries no notification, so nothing reaches the engine.
		launch(launcherIntent());
		
		assertEquals(Set.of("a"), records());
		assertEquals(Set.of("a"), alarms().keySet());
		assertTrue(Engine.received("nativeReceiveLocalNotification").isEmpty());
	}
}
