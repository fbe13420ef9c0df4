package com.velsavio.notifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;

import com.velsavio.AppProcess;
import com.velsavio.engine.Engine;
import com.velsavio.engine.Launcher;
import com.velsavio.framework.R;
import com.velsavio.framework.VelsavioAndroidActivity;
import com.velsavio.notifications.adm.MCADMIntentService;
import com.velsavio.notifications.gcm.MCGCMIntentService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MCNotificationTest {

	/**
	 * Controller of the launched activity; bringToFront drives its pause, new intent and resume
	 * through this.
	 */
	private ActivityController<VelsavioAndroidActivity> app;
	/**
	 * Taken from the freshly launched activity in setUp, so each test sees only its own
	 * notifications and alarms.
	 */
	private NotificationManager notifications;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() throws Exception {
		// Process-wide state and the group bookkeeping are reset before the launch, so the new
		// activity starts clean and nothing an earlier test left behind leaks in.
		AppProcess.fresh();
		MCNotificationCompatManager.reset();
		app = Launcher.launch(Launcher.launchIntent());
		notifications = app.get().getSystemService(NotificationManager.class);
		alarms = shadowOf(app.get().getSystemService(AlarmManager.class));
	}

	/** A local notification due in id * 10 seconds. */
	private static void schedule(int id, String group, String text) {
		// The delay is id * 10 seconds, so id 1 is due 10 s from now and id 4 is due 40 s from
		// now; the extra data is "data" + id, e.g. "data1".
		MCNotification.createCustomNotification(id, "title" + id, text, "ticker", id * 10, group, "big", "summary",
				"channel", "data" + id, Notification.PRIORITY_HIGH);
	}

	private void fireAll() {
		// Fires every scheduled alarm at once, whatever its due time, so tests need not move the
		// clock.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			alarms.fireAlarm(alarm);
		}
		// Firing only queues the broadcasts; idling the main looper lets the receivers run and
		// post.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** As Android hands an intent to the running singleTop activity. */
	private void bringToFront(Intent intent) throws Exception {
		// Gives the activity onPause, onNewIntent, onResume in that order; the settle then lets
		// the engine's Main thread handle whatever the activity queued.
		app.pause().newIntent(intent).resume();
		Launcher.settle();
	}

	private CharSequence[] stackedLines(int id) {
		// Gives null when nothing is shown at all, and also when notification id has no inbox
		// lines, which is how an unstacked notification is told apart.
		return notifications.getActiveNotifications().length == 0 ? null
				: shadowOf(notifications).getNotification(id).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
	}

	@Test
	public void aNewIntentPayloadReachesTheEngineOnce() throws Exception {
		bringToFront(new Intent().putExtra("pushNotification", "push"));
		// A second pause and resume with no new intent must not hand the same payload to the
		// engine again, hence the count of exactly one.
		app.pause().resume();
		Launcher.settle();
		assertEquals(1, Collections.frequency(Engine.calls(), "onReceivedPushNotification(push, true)"));
	}

	@Test
	public void channelImportanceMapsToAndroidLevelsAndElseDefault() {
		int[] levels = {NotificationManager.IMPORTANCE_NONE, NotificationManager.IMPORTANCE_MIN,
				NotificationManager.IMPORTANCE_LOW, NotificationManager.IMPORTANCE_DEFAULT,
				NotificationManager.IMPORTANCE_HIGH, NotificationManager.IMPORTANCE_DEFAULT};
		// The loop index is the importance passed in: 0 to 4 map to NONE, MIN, LOW, DEFAULT and
		// HIGH, and 5, out of range, must fall back to DEFAULT.
		for (int importance = 0; importance < levels.length; importance++) {
			MCNotification.createChannel("c" + importance, "Game", importance);
			assertEquals(levels[importance], notifications.getNotificationChannel("c" + importance).getImportance());
		}
	}

	@Test
	public void aScheduledNotificationFiresWithItsFieldsAndItsTapOpensTheGame() throws Exception {
		// Importance 3 maps to DEFAULT (see the test above); the channel must exist for the posted
		// notification to carry its id.
		MCNotification.createChannel("channel", "Game", 3);
		long now = System.currentTimeMillis();
		// The doubled percent sign is expected to show as one ("50% off" below), so the text is
		// passed through format-style escaping.
		schedule(1, "group", "50%% off");
		// Id 1 is due at now + 10000 ms; the 1000 ms tolerance covers the time spent between
		// reading the clock and scheduling.
		assertEquals(now + 10000, alarms.peekNextScheduledAlarm().triggerAtTime, 1000);

		fireAll();
		Notification shown = shadowOf(notifications).getNotification(1);
		assertEquals("title1", shadowOf(shown).getContentTitle());
		assertEquals("50% off", shadowOf(shown).getContentText());
		assertEquals("ticker", shown.tickerText);
		assertEquals("channel", shown.getChannelId());
		assertEquals("group", shown.getGroup());
		assertEquals(Notification.PRIORITY_HIGH, shown.priority);
		assertEquals(R.drawable.app_icon, shown.getSmallIcon().getResId());

		// Delivers the tap's saved intent as Android would to the running activity; the engine
		// must then hear data1 with wasOpenedByUser true.
		bringToFront(shadowOf(shown.contentIntent).getSavedIntent());
		assertEquals(1, Collections.frequency(Engine.calls(), "onReceivedLocalNotification(data1, true)"));
	}

	@Test
	public void aGroupStacksNewestFirstUnlessUnstackableAndDeletingForgetsIt() throws Exception {
		// "solo" is made unstackable before anything is scheduled, so ids 3 and 4 must each show
		// alone while ids 1 and 2 in "group" stack.
		MCNotificationCompatManager.addUnstackableGroup("solo");
		schedule(1, "group", "one");
		schedule(2, "group", "two");
		schedule(3, "solo", "three");
		schedule(4, "solo", "four");
		fireAll();
		// The stack lives on the newest notification, id 2, with lines newest first and number
		// equal to the count of stacked entries, 2.
		assertArrayEquals(new CharSequence[] {"two", "one"}, stackedLines(2));
		assertEquals(2, shadowOf(notifications).getNotification(2).number);
		assertNull(stackedLines(4));

		// Sending the delete intent acts as the user swiping the stack away; the looper must idle
		// before the receiver has run and the group's entries are forgotten.
		shadowOf(notifications).getNotification(2).deleteIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(MCNotificationCompatManager.getNotificationsOfGroup("group").isEmpty());
	}

	@Test
	public void cancelledNotificationsNeverFireAndStackingStartsAnew() throws Exception {
		schedule(1, "group", "one");
		fireAll();
		// Cancelling the shown id 1 must also drop it from the group, so id 2 later shows without
		// stack lines.
		MCNotification.cancelCustomNotification(1);
		schedule(2, "group", "two");
		schedule(3, "group", "three");
		// Id 3 is cancelled before its alarm fires, so it must neither show nor stack onto id 2.
		MCNotification.cancelCustomNotification(3);
		fireAll();
		assertNull(stackedLines(2));
		assertEquals(2, notifications.getActiveNotifications().length);

		schedule(4, "group", "four");
		// Cancelling all must remove the pending alarm for id 4 and clear the group's entries.
		MCNotification.cancelAllCustomNotifications();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertTrue(MCNotificationCompatManager.getNotificationsOfGroup("group").isEmpty());
	}

	@Test
	public void bootSetsTheKeptAlarmsAgain() {
		schedule(1, "group", "one");
		// Unlike peek, getNextScheduledAlarm removes the alarm from the shadow, which stands for
		// alarms lost at reboot; the next line confirms none is left.
		long due = alarms.getNextScheduledAlarm().triggerAtTime;
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		// The boot broadcast must set the alarm again with the very same trigger time, so the
		// schedule has to outlive the lost alarm.
		app.get().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.get().getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(due, alarms.peekNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void gcmRegistrationGivesTheIdAndAFailureGivesEmpty() throws Exception {
		// With a sender ID the stub client returns a random non-empty ID.
		MCNotification.registerGCM(new String[] {"42"});
		assertFalse(MCNotification.getGCMRegistrationID().isEmpty());

		AppProcess.fresh();
		// After a fresh process state, an empty sender list makes the stub client throw
		// IOException; the bridge must turn that into "" rather than let it out or return null.
		MCNotification.registerGCM(new String[0]);
		assertEquals("", MCNotification.getGCMRegistrationID());
	}

	@Test
	public void admRegistrationReachesTheServiceAndGivesTheId() {
		MCNotification.registerADM();
		// Robolectric records started services without running them, so the registration intent
		// the ADM stub sent is run by hand on the app's ADM service.
		Intent registration = shadowOf(app.get()).getNextStartedService();
		Robolectric.buildIntentService(MCADMIntentService.class, registration).create().handleIntent();
		assertFalse(MCNotification.getADMRegistrationID().isEmpty());
		// The ID the app reports must be the one the registration intent carried.
		assertEquals(registration.getStringExtra("registration_id"), MCNotification.getADMRegistrationID());
	}

	@Test
	public void pushMessagesReachTheEngineAndPostOnlyWhilePushIsOn() throws Exception {
		assertTrue(MCNotification.isPushNotificationsEnabled(app.get()));
		Intent push = new Intent(MCGCMIntentService.RECEIVE_ACTION).putExtra("id", "7").putExtra("title", "Hi")
				.putExtra("text", "news");
		// Runs the push through the GCM service as a received message; id "7" becomes the
		// notification id and title and text its fields.
		Robolectric.buildIntentService(MCGCMIntentService.class, push).create().handleIntent();
		Launcher.settle();
		String heard = Engine.calls().get(0);
		// The engine must hear the payload as a JSON object with wasOpenedByUser false, as it
		// arrived without a tap.
		assertTrue(heard, heard.startsWith("onReceivedPushNotification({") && heard.endsWith("}, false)"));
		// Cuts the JSON out of the recorded call text, from the first '{' to the last '}'.
		JSONObject payload = new JSONObject(heard.substring(heard.indexOf('{'), heard.lastIndexOf('}') + 1));
		assertEquals("Hi", payload.getString("title"));
		Notification shown = shadowOf(notifications).getNotification(7);
		assertEquals("Hi", shadowOf(shown).getContentTitle());
		// The tap's intent carries the same JSON under "pushNotification", the extra the first
		// test delivers to the engine.
		assertEquals(payload.toString(), shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("pushNotification"));

		// Turning push off must also remove what is already shown.
		MCNotification.setPushNotifications(false);
		assertFalse(MCNotification.isPushNotificationsEnabled(app.get()));
		assertEquals(0, notifications.getActiveNotifications().length);
		// Clears the record so the count below covers only the ADM push.
		Engine.clear();
		push = new Intent(MCADMIntentService.RECEIVE_ACTION).putExtra("id", "8").putExtra("title", "Off");
		Robolectric.buildIntentService(MCADMIntentService.class, push).create().handleIntent();
		Launcher.settle();
		// With push off the message still reaches the engine once, but nothing is posted.
		assertEquals(1, Engine.calls().size());
		assertEquals(0, notifications.getActiveNotifications().length);
	}

	@Test
	public void permissionAndSettingsChecks() throws Exception {
		VelsavioAndroidActivity activity = app.get();
		assertEquals(true, AppProcess.call(MCNotification.class, "appHasNotificationsEnabled"));
		// Setting the post-notification app op to IGNORED for this app's uid and package must turn
		// the answer false.
		activity.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OP_POST_NOTIFICATION,
				activity.getApplicationInfo().uid, activity.getPackageName(), AppOpsManager.MODE_IGNORED);
		assertEquals(false, AppProcess.call(MCNotification.class, "appHasNotificationsEnabled"));

		// No activity resolves the app-details settings intent yet, so redirecting must be
		// refused.
		assertEquals(false, AppProcess.call(MCNotification.class, "mayRedirectToSettings"));
		ComponentName settings = new ComponentName("com.android.settings", "AppDetails");
		// The filter needs the action, the DEFAULT category and the package scheme for the
		// settings intent to resolve to it.
		IntentFilter details = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		details.addCategory(Intent.CATEGORY_DEFAULT);
		details.addDataScheme("package");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(settings);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(settings, details);
		assertEquals(true, AppProcess.call(MCNotification.class, "mayRedirectToSettings"));

		assertEquals(true, AppProcess.call(MCNotification.class, "redirectToSettings"));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
		// The data is "package:" followed by the app's package name.
		assertEquals("package:com.velsavio.framework", started.getDataString());
	}

	@Test
	public void stackingInfoIsStoredInGameInfo() {
		MCNotification.prepareNotificationStackingInfo("stacks");
		// Mode 0 is private; the value is kept under this key in the GAME_INFO preferences.
		assertEquals("stacks", app.get().getSharedPreferences("GAME_INFO", 0).getString("NOTIFICATION_STACKING_INFO", null));
	}
}
