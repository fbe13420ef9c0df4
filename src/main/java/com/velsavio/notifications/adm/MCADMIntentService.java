/*
 * Runs each intent on the IntentService worker thread. A registration intent stores its
 * registration_id extra in a static field that getRegistrationID reads. A receive intent passes
 * its extras to receivePushMessage, and other actions are ignored.
 */
package com.velsavio.notifications.adm;

import android.app.IntentService;
import android.content.Intent;

import com.velsavio.notifications.local.LocalNotificationBootReceiver;

/**
 * Receives Amazon Device Messaging's intents: the registration ID and push messages.
 */
public class MCADMIntentService extends IntentService {

	public static final String REGISTRATION_ACTION = "com.amazon.device.messaging.intent.REGISTRATION";
	public static final String RECEIVE_ACTION = "com.amazon.device.messaging.intent.RECEIVE";
	public static final String REGISTRATION_ID = "registration_id";

	/**
	 * Starts empty; a registration intent without the extra sets it to null, because
	 * getStringExtra returns null in that case.
	 */
	private static String registrationID = "";

	public MCADMIntentService() {
		super(MCADMIntentService.class.getSimpleName());
	}

	public static void setRegistrationID(String registrationID) {
		MCADMIntentService.registrationID = registrationID;
	}

	public static String getRegistrationID() {
		return registrationID;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (REGISTRATION_ACTION.equals(intent.getAction())) {
			setRegistrationID(intent.getStringExtra(REGISTRATION_ID));
		} else if (RECEIVE_ACTION.equals(intent.getAction())) {
			LocalNotificationBootReceiver.receivePushMessage(this, intent.getExtras());
		}
	}
}
