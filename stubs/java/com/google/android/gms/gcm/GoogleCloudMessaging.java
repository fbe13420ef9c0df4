package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging's client library, which is not served: the called members
 * only. Registering gives a new registration ID, and fails as GCM does when no sender ID is given.
 */
public class GoogleCloudMessaging {

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("MISSING_SENDER");
		}
		// Random offline ID; real GCM gets one from Google's servers.
		return UUID.randomUUID().toString();
	}
}
