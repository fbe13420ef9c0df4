/*
 * Passes the extras of each receive intent to receivePushMessage on the IntentService worker
 * thread and ignores every other action.
 */
package com.velsavio.notifications.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.velsavio.notifications.local.LocalNotificationBootReceiver;

/**
 * Receives GCM's push messages. Keeps the sender IDs that the game registered with.
 */
public class MCGCMIntentService extends IntentService {

	public static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";

	/**
	 * Starts as an empty array; setSenderIds stores the caller's array itself, not a copy.
	 */
	private static String[] senderIds = new String[0];

	public MCGCMIntentService() {
		super(MCGCMIntentService.class.getSimpleName());
	}

	public static void setSenderIds(String[] senderIds) {
		MCGCMIntentService.senderIds = senderIds;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (RECEIVE_ACTION.equals(intent.getAction())) {
			LocalNotificationBootReceiver.receivePushMessage(this, intent.getExtras());
		}
	}
}
