/*
 * Bridges the app's notification features to native code through static state tied to one
 * activity. init captures the activity, hooks lifecycle callbacks and stores any
 * "localNotification" or "pushNotification" payload from the launch intent. signalNotifications
 * later hands each pending payload to the native callbacks on the Main threading context, once,
 * and then clears it. Push registration goes through ADM when its class is present and through GCM
 * on a background thread, and getGCMRegistrationID blocks on a shared lock until that thread
 * finishes. Scheduling and cancelling are passed to LocalNotificationBootReceiver and
 * MCNotificationCompatManager, and the enabled flag lives in the "Push_Notifications" preferences.
 */
package com.velsavio.notifications;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.velsavio.framework.AbstractActivityListener;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;
import com.velsavio.notifications.adm.MCADMIntentService;
import com.velsavio.notifications.gcm.MCGCMIntentService;
import com.velsavio.notifications.local.LocalNotificationBootReceiver;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MCNotification extends AbstractActivityListener {

	private static final String TAG = MCNotification.class.getSimpleName();
	
	/**
	 * Set only by init, so methods that dereference it, such as createChannel or
	 * redirectToSettings, need init to have run first.
	 */
	private static Activity activity = null;
	
	private static boolean supportsGCM = false;
	private static boolean supportsADM = false;
	
	/**
	 * True only between onStart and onStop; signalReceivedPushNotification drops live pushes while
	 * it is false.
	 */
	private static boolean isActive = false;

	/**
	 * Payloads taken from launch or new intents and held until signalNotifications delivers them;
	 * null means nothing is pending.
	 */
	private static String localNotificationData = null;
	private static String pushNotificationData = null;

	/**
	 * Stays empty until GCM registration succeeds, and is volatile so the lock-free read in
	 * getGCMRegistrationID sees the value the registration thread wrote. gcmRegistered turns true
	 * once registration has ended, whether it succeeded or failed, and registrationLock guards
	 * both for wait/notify.
	 */
	private static volatile String gcmId = "";
	private static volatile boolean gcmRegistered = false;
	private static final Object registrationLock = new Object();

	public static void cancelAllCustomNotifications() {
		LocalNotificationBootReceiver.removeAllAlarms(activity);
		MCNotificationCompatManager.reset();
	}

	public static void cancelCustomNotification(int notificationID) {
		LocalNotificationBootReceiver.removeAlarm(activity, notificationID);
		MCNotificationCompatManager.removeNotification(notificationID);
	}

	public static void createChannel(String channelID, String channelName, int importance) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int androidImportance;
			// Maps the caller's 0–4 scale onto the platform levels: for example 4 becomes
			// IMPORTANCE_HIGH, while 7 is logged and falls back to IMPORTANCE_DEFAULT. Below
			// Android O nothing is created, because notification channels start at that level.
			switch(importance) {
				case 0:
					androidImportance = NotificationManager.IMPORTANCE_NONE;
					break;
				case 1:
					androidImportance = NotificationManager.IMPORTANCE_MIN;
					break;
				case 2:
					androidImportance = NotificationManager.IMPORTANCE_LOW;
					break;
				case 3:
					androidImportance = NotificationManager.IMPORTANCE_DEFAULT;
					break;
				case 4:
					androidImportance = NotificationManager.IMPORTANCE_HIGH;
					break;
				default:
					Log.e(TAG, String.format("Invalid importance value: %d", importance));
					androidImportance = NotificationManager.IMPORTANCE_DEFAULT;
					break;
			}
			NotificationChannel notificationChannel = new NotificationChannel(channelID, channelName, androidImportance);
			NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(notificationChannel);
		}
	}

	public static void createCustomNotification(
			int notificationID,
			String title, 
			String text,
			String ticker,
			int timeOut,
			String group, 
			String bigTitle,
			String summary,
			String channelID,
			String pushData,
			int priority) {
		
		// Scheduling is handed over entirely; notificationID is the key that
		// cancelCustomNotification later passes to removeAlarm and removeNotification.
		LocalNotificationBootReceiver.setupAlarm(
				activity,
				notificationID,
				title,
				text,
				ticker,
				timeOut,
				group,
				bigTitle,
				summary,
				channelID,
				pushData,
				priority);
	}

	public static String getADMRegistrationID() {
		// Returns "" unless registerADM found ADM support.
		return supportsADM ? MCADMIntentService.getRegistrationID() : "";
	}

	public static String getGCMRegistrationID() {
		String registrationID = "";
		// Takes the lock-free fast path once registration has ended; otherwise the loop waits
		// until registerGCM's finally block sets gcmRegistered.
		if (gcmRegistered) {
			registrationID = gcmId;
		} else {
			synchronized (registrationLock) {
				try {
					// wait until registerGCM has finished, successfully or not
					while (!gcmRegistered) {
						registrationLock.wait();
					}
				} catch (InterruptedException e) {
					// An interrupt ends the wait early, and the method returns whatever gcmId
					// holds at that moment, possibly "".
					Log.e(TAG, "InterruptedException in getGCMRegistrationID");
				}
				registrationID = gcmId;
			}
		}
		return registrationID;
	}

	public static void init(Intent intent) {
		activity = Velsavio.getActivity();
		// Keeps state in step with the activity: new intents may bring fresh payloads, onStart and
		// onStop drive isActive, and each onResume flushes whatever is pending.
		Velsavio.addListener(new AbstractActivityListener() {
			@Override
			public void onNewIntent(Intent intent) {
				processNotification(intent);
			}

			@Override
			public void onStart() {
				isActive = true;
			}

			@Override
			public void onStop() {
				isActive = false;
			}

			@Override
			public void onResume() {
				signalNotifications();
			}
		});
		
		// Handles the launch intent here, because the listener only sees intents that arrive
		// later.
		processNotification(intent);	
		signalNotifications();
	}
	
	public static boolean isPushNotificationsEnabled(Context context) {
        SharedPreferences settings = context.getSharedPreferences("Push_Notifications", Activity.MODE_PRIVATE);
        // A missing key reads as 1, so push notifications count as enabled until
        // setPushNotifications(false) stores 0.
        int active = settings.getInt("Enabled", 1);
        
        return active != 0;
	}

	private static boolean appHasNotificationsEnabled() {
		/* check if not android KitKat Version or and above - then always true*/
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return true;
		} else {
			/* for kitkat and above we need to check */
			try {
				AppOpsManager appOpsMgr = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
				ApplicationInfo appInfo = activity.getApplicationInfo();
				String packageName = activity.getApplicationContext().getPackageName();
				int uid = appInfo.uid;
				// Reads the OP_POST_NOTIFICATION constant and calls checkOpNoThrow through
				// reflection; the app counts as enabled only when the result equals MODE_ALLOWED.
				Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
				Method checkOpNoThrowMethod = appOpsClass.getMethod( "checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
				Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
				int value = (int)opPostNotificationValue.get(Integer.class);
				return ((int) checkOpNoThrowMethod.invoke(appOpsMgr, value, uid, packageName) == AppOpsManager.MODE_ALLOWED);

			} catch (Exception e) {
				e.printStackTrace();
				// Any failure in the reflective lookup or call is treated as enabled.
				return true;
			}
		}
	}

	/**
	 * Only checks that the app-details settings screen resolves for this package, without opening
	 * it; redirectToSettings opens it and reports false when no activity handles it.
	 */
	private static boolean mayRedirectToSettings() {
		boolean may = false;
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.parse("package:"+activity.getPackageName());
		intent.setData(uri);
		ActivityInfo activityInfo = intent.resolveActivityInfo(activity.getPackageManager(), 0);
		if (activityInfo != null) {
			may = true;
		}
		return may;
	}

	/**
	 * Native entry points. wasOpenedByUser is true for payloads that came in an opening intent
	 * (signalNotifications) and false for pushes delivered while the activity is started.
	 */
	private static native void onReceivedLocalNotification(String message, boolean wasOpenedByUser);
	private static native void onReceivedPushNotification(String message, boolean wasOpenedByUser);

	public static void prepareNotificationStackingInfo(String value) {
		try {
			// Stored as "NOTIFICATION_STACKING_INFO" in the "GAME_INFO" preferences; apply writes
			// asynchronously, and a failure is only logged.
			SharedPreferences userDefaults = activity.getSharedPreferences("GAME_INFO", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = userDefaults.edit();
			editor.putString("NOTIFICATION_STACKING_INFO", value);
			editor.apply();
		} catch (Exception e) {
			Log.i(TAG, "prepareNotificationStackingInfo - Failed to set user defaults for value " + value);
		}
	}

	private static void processNotification(Intent intent) {
		if (intent != null && intent.getExtras() != null) {
			Bundle bundle = intent.getExtras();
			
			// Each key overwrites its pending payload only when present, so an intent carrying one
			// kind leaves the other pending value untouched.
			String localNotification = bundle.getString("localNotification");
			if (localNotification != null) {
				localNotificationData = localNotification;
			}
			
			String pushNotification = bundle.getString("pushNotification");
			if (pushNotification != null) {
				pushNotificationData = pushNotification;
			}
		}
	}

	private static boolean redirectToSettings() {
		boolean redirected = true;
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.parse("package:"+activity.getPackageName());
		intent.setData(uri);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.i(TAG, "Activity not found, could not redirect to settings.");
			e.printStackTrace();
			redirected = false;
		}
		return redirected;
	}

	public static void registerADM() {
		try {
			// Probes for the ADM library first; if it is absent, the exception is caught and
			// supportsADM stays false.
			Class.forName("com.amazon.device.messaging.ADM");
			final ADM adm = new ADM(activity);
			supportsADM = true;
			final String registrationId = adm.getRegistrationId();
			// A null ID means the device has no ADM registration yet, so one is started; otherwise
			// the known ID is stored for getADMRegistrationID.
			if (registrationId == null) {
				adm.startRegister();
			} else {
				MCADMIntentService.setRegistrationID(registrationId);
			}
			Log.i(TAG, "ADM Supported");
		} catch (Exception e) {
			Log.i(TAG, "ADM Exception");
		}
	}

	/**
	 * Registers the Android Device with GCM.
	 * 
	 * @param senderIds
	 *            The ones which identify the sender.
	 */
	public static void registerGCM(final String[] senderIds) {
		// Runs on the pool so the blocking register call stays off the caller's thread.
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				MCGCMIntentService.setSenderIds(senderIds);
				GoogleCloudMessaging gcm;
				try {
					synchronized (registrationLock) {
						// Holding the lock across register stops concurrent calls from registering
						// twice: a later call sees a non-empty gcmId and skips.
						if (gcmId.equals("")) {
							Log.i(TAG, "GCM SenderIds: " + senderIds);
							gcm = GoogleCloudMessaging.getInstance(activity);
							gcmId = gcm.register(senderIds);
							// Wakes waiters, but they keep waiting until the finally block marks
							// registration as ended.
							registrationLock.notifyAll();
						} else {
							Log.i(TAG, "GCM Already registered");
						}
					}
					Log.i(TAG, "GCM Registration ID: " + gcmId);
				} catch (Exception e) {
					Log.e(TAG, "GCM Exception: " + e.getMessage());
				} finally {
					// Runs on failure too, so waiters in getGCMRegistrationID wake and read "" if
					// register threw.
					synchronized (registrationLock) {
						gcmRegistered = true;
						registrationLock.notifyAll();
					}
				}
			}
		});
	}

	public static void setPushNotifications(boolean enabled) {
		if (!enabled) {
			// we should clear any previous notifications and probably store the fact that notifications are disabled, too
			NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancelAll();
		}
		
        SharedPreferences settings = Velsavio.getActivity().getSharedPreferences("Push_Notifications", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Stored as 1 or 0 and read back by isPushNotificationsEnabled.
        editor.putInt("Enabled", (enabled) ? 1 : 0);
        editor.apply();
	}

	private static void signalNotifications() {
		// Queued on the Main threading context so each check, delivery and clear happens there;
		// each pending payload reaches native code once, with wasOpenedByUser true.
		Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {

			@Override
			public void run() {
				if (localNotificationData != null) {
					onReceivedLocalNotification(localNotificationData, true);
					localNotificationData = null;
				}
				if (pushNotificationData != null) {
					onReceivedPushNotification(pushNotificationData, true);
					pushNotificationData = null;
				}
			}
		});
	}

	public static void signalReceivedPushNotification(final String notificationJSON) {
		// With no activity, or while it is stopped, the push is dropped here rather than queued.
		if (activity == null || !isActive) {
			return;
		}

		// Captured now so the queued task can tell whether the pending payload was replaced in
		// between; the comparison is by reference.
		final String pendingPushData = pushNotificationData;
		Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {

			@Override
			public void run() {
				onReceivedPushNotification(notificationJSON, false);
				// The live delivery replaces the launch payload pending when it arrived, so that
				// payload is not delivered again on resume; one stored since then still is.
				if (pushNotificationData == pendingPushData) {
					pushNotificationData = null;
				}
			}
		});
		// Clears scheduled local alarms and every tracked group entry once a live push has been
		// handed over.
		cancelAllCustomNotifications();
	}

}
