package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * Stand-in for Amazon Device Messaging's client library, which is not served: the called members
 * only. Registering makes an ID, keeps it, and hands it to the app's ADM service as a registration
 * intent, as the real service does.
 */
public class ADM {

	private static String registrationId = null;

	private final Context context;

	public ADM(Context context) {
		this.context = context;
	}

	public String getRegistrationId() {
		return registrationId;
	}

	public void startRegister() {
		// Made locally and at once; real ADM gets it asynchronously from its servers.
		registrationId = UUID.randomUUID().toString();
		Intent registration = new Intent("com.amazon.device.messaging.intent.REGISTRATION");
		registration.setPackage(context.getPackageName());
		registration.putExtra("registration_id", registrationId);
		context.startService(registration);
	}
}
