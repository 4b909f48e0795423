// Stand-in for Google Play services' GoogleCloudMessaging client (only what the app calls).
// No Google servers: register() makes a random registration id and keeps it for the app.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.security.SecureRandom;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	static final String PREFS = "gcm_standin";
	static final String KEY = "registration_id";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** Returns the kept registration id, making and keeping a new random one when there is none. */
	public synchronized String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("INVALID_SENDER");
		}
		String id = prefs().getString(KEY, null);
		if (id == null || id.isEmpty()) {
			byte[] b = new byte[24];
			new SecureRandom().nextBytes(b);
			StringBuilder sb = new StringBuilder("standin-");
			for (byte x : b) {
				sb.append(String.format("%02x", x & 0xff));
			}
			id = sb.toString();
			if (!prefs().edit().putString(KEY, id).commit()) {
				throw new IOException("could not store registration id");
			}
		}
		return id;
	}

	public synchronized void unregister() throws IOException {
		prefs().edit().remove(KEY).commit();
	}

	public String getMessageType(Intent intent) {
		String type = intent == null ? null : intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
