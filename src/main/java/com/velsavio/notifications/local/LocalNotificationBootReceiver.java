/*
 * Keeps each pending local notification as a JSON string in the Local_Notifications preferences,
 * keyed by its id, and arms an RTC_WAKEUP alarm whose broadcast returns to this receiver. When the
 * alarm fires, the entry is removed and the notification is posted; after a boot, every kept entry
 * is armed again at its stored fire time. Push messages reach the same posting code through
 * receivePushMessage. The alarm PendingIntent uses the id as its request code, so rebuilding it
 * later for that id matches the armed alarm.
 */
package com.velsavio.notifications.local;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.velsavio.notifications.MCNotification;
import com.velsavio.notifications.MCNotificationCompatManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schedules local notifications as alarms and posts them when they fire. Pending ones are kept in
 * SharedPreferences, so they can be cancelled all at once and set again after a reboot.
 */
public class LocalNotificationBootReceiver extends BroadcastReceiver {

	private static final String TAG = LocalNotificationBootReceiver.class.getSimpleName();
	private static final String PENDING = "Local_Notifications";
	private static final String ALARM_ACTION = "velsavio.intent.action.LOCAL_NOTIFICATION";
	private static final String ID = "id";
	private static final String FIRE_TIME = "fireTime";

	public static void setupAlarm(Context context, int id, String title, String text, String ticker,
			int timeOut, String group, String bigTitle, String summary, String channelID,
			String pushData, int priority) {
		try {
			JSONObject notification = new JSONObject();
			notification.put(ID, id);
			notification.put("title", title);
			notification.put("text", text);
			notification.put("ticker", ticker);
			notification.put("group", group);
			notification.put("bigTitle", bigTitle);
			notification.put("summary", summary);
			notification.put("channelID", channelID);
			notification.put("pushData", pushData);
			notification.put("priority", priority);
			// Absolute wall-clock millis; timeOut is in seconds and is widened to long before
			// multiplying, so large values do not overflow int: 90 seconds set at time T fires at
			// T + 90000.
			notification.put(FIRE_TIME, System.currentTimeMillis() + timeOut * 1000L);
			// A later setupAlarm with the same id overwrites this entry, and setAlarm then
			// replaces the earlier alarm because its PendingIntent matches.
			pending(context).edit().putString(String.valueOf(id), notification.toString()).apply();
			setAlarm(context, notification);
		} catch (JSONException e) {
			Log.e(TAG, "setupAlarm failed for notification " + id, e);
		}
	}

	public static void removeAlarm(Context context, int id) {
		alarmManager(context).cancel(alarmIntent(context, id));
		pending(context).edit().remove(String.valueOf(id)).apply();
	}

	public static void removeAllAlarms(Context context) {
		// Keys are the ids setupAlarm stored as strings; parsing one back gives the request code
		// needed to rebuild and cancel that alarm.
		for (String id : pending(context).getAll().keySet()) {
			alarmManager(context).cancel(alarmIntent(context, Integer.parseInt(id)));
		}
		pending(context).edit().clear().apply();
	}

	/**
	 * Posts a notification whose fields are read under setupAlarm's parameter names. Its tap
	 * opens the game's launcher activity with the extra openExtra = openData.
	 */
	private static void showNotification(Context context, JSONObject notification, String openExtra,
			String openData) {
		// optInt gives 0 when there is no id field, as for a push whose extras carry none. The id
		// is also the request code and the notification id, so such posts replace one another.
		int id = notification.optInt(ID);
		Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		open.putExtra(openExtra, openData);
		// With FLAG_UPDATE_CURRENT, a later post under the same id rewrites the extras of an
		// earlier tap intent that is still waiting.
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, open,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification built = MCNotificationCompatManager.createNotification(context, id,
				notification.optString("group"), notification.optString("channelID"),
				notification.optString("title"), notification.optString("text"),
				context.getApplicationInfo().icon, notification.optString("bigTitle"),
				notification.optString("summary"), System.currentTimeMillis(), contentIntent, true,
				notification.optInt("priority"), null, true);
		// Set after building, because the ticker is not among the values passed to
		// createNotification.
		built.tickerText = notification.optString("ticker");
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, built);
	}

	/**
	 * Hands a push message's extras to the game as a JSON object and, while push notifications
	 * are on, posts it; its tap opens the game with the extra pushNotification.
	 */
	public static void receivePushMessage(Context context, Bundle extras) {
		JSONObject payload = new JSONObject();
		try {
			for (String key : extras.keySet()) {
				// wrap turns Bundle values into JSON values; a value it cannot convert becomes
				// null, and put then leaves that key out.
				payload.put(key, JSONObject.wrap(extras.get(key)));
			}
		} catch (JSONException e) {
			// A failure stops the loop, but the keys copied so far are still signalled and posted.
			Log.e(TAG, "Unreadable push message: " + extras, e);
		}
		// Signalled even when push notifications are off; only posting depends on that setting.
		MCNotification.signalReceivedPushNotification(payload.toString());
		if (MCNotification.isPushNotificationsEnabled(context)) {
			// Fields are read from the payload's own keys, such as title and text; missing ones
			// read as empty strings or 0.
			showNotification(context, payload, "pushNotification", payload.toString());
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			// Alarms do not survive a reboot: the kept ones are set again.
			for (Object kept : pending(context).getAll().values()) {
				try {
					// Fire times already past are set too, and an RTC alarm in the past fires at
					// once.
					setAlarm(context, new JSONObject((String) kept));
				} catch (JSONException e) {
					Log.e(TAG, "Unreadable pending notification: " + kept, e);
				}
			}
		} else if (ALARM_ACTION.equals(intent.getAction())) {
			// A missing id extra reads as 0, which finds an entry only if a notification was set
			// with id 0.
			String id = String.valueOf(intent.getIntExtra(ID, 0));
			String kept = pending(context).getString(id, null);
			if (kept == null) {
				return;
			}
			// Removed before posting, so an unreadable entry is dropped instead of being armed
			// again at the next boot.
			pending(context).edit().remove(id).apply();
			try {
				// The stored pushData becomes the tap intent's localNotification extra.
				JSONObject notification = new JSONObject(kept);
				showNotification(context, notification, "localNotification",
						notification.optString("pushData"));
			} catch (JSONException e) {
				Log.e(TAG, "Unreadable pending notification: " + kept, e);
			}
		}
	}

	private static void setAlarm(Context context, JSONObject notification) {
		alarmManager(context).set(AlarmManager.RTC_WAKEUP, notification.optLong(FIRE_TIME),
				alarmIntent(context, notification.optInt(ID)));
	}

	private static PendingIntent alarmIntent(Context context, int id) {
		Intent intent = new Intent(context, LocalNotificationBootReceiver.class);
		intent.setAction(ALARM_ACTION);
		intent.putExtra(ID, id);
		return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static AlarmManager alarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	private static SharedPreferences pending(Context context) {
		return context.getSharedPreferences(PENDING, Context.MODE_PRIVATE);
	}
}
