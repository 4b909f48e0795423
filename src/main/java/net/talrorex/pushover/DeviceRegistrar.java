/*
 * Manages the device's Google Cloud Messaging registration and its server login state, and reports
 * outcomes to the rest of the app through broadcasts. register fetches a registration ID on a
 * background task, saves it through Prefs and broadcasts NOW_REGISTERED, or broadcasts
 * ERROR_REGISTERING on failure. checkRegistration re-broadcasts a saved ID or registers anew.
 * unregister drops the GCM registration, and both it and unregisterWithServer post a logout to the
 * server. After that post, the saved secret, device, user and registration IDs are removed and
 * LOGGED_OUT is broadcast.
 */
package net.talrorex.pushover;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DeviceRegistrar {
	private final static String TAG = "Pushover/DeviceRegistrar";
	static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Request code passed to the Play services error dialog for its result callback.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Returns true only when Play services report SUCCESS. For an error the user can resolve, it
	 * also shows the resolution dialog on the given activity.
	 */
	public static boolean checkPlayServices(Activity can_prompt) {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(can_prompt);

		boolean ok = true;

		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, can_prompt, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "device is not supported according to gcm");
            }

			ok = false;
		}

		return ok;
	}

	public static void register(final Context context, final Boolean updateServer) {
		new AsyncTask<Void, Void, String>() {
			protected String doInBackground(Void... params) {
				String regid = null;

				try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    regid = gcm.register(SENDER_ID);

                    // A null or empty ID is treated as an error, so it takes the error-broadcast
                    // path.
                    if (regid == null || regid.isEmpty()) {
                        throw new Exception("empty registration ID returned from Google");
                    }

					Log.d(TAG, "got new GCM id: " + regid);

					Prefs.putDeviceProviderId(context, regid, updateServer);

					Intent i = new Intent("net.talrorex.pushover.NOW_REGISTERED");
					i.putExtra("id", regid);
					context.sendBroadcast(i);
				} catch (Exception ex) {
					// SERVICE_NOT_AVAILABLE pauses this background thread for 1.5 s and then
					// starts a fresh register task. This task returns null, and there is no retry
					// count.
					if ("SERVICE_NOT_AVAILABLE".equals(ex.getMessage())) {
						Log.e(TAG, "GCM service not available, retrying");

						try {
							Thread.sleep(1500);
						} catch (Exception esleep) { }

						DeviceRegistrar.register(context, updateServer);
						regid = null;
					} else {
						Log.e(TAG, "error during GCM registration", ex);

						Intent i = new Intent("net.talrorex.pushover.ERROR_REGISTERING");
						i.putExtra("error", ex.getMessage());
						context.sendBroadcast(i);
					}
				}

				return regid;
			}
		}.execute();
	}

	public static void unregister(final Context context) {
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
					gcm.unregister();

				} catch (Exception ex) {
					Log.e(TAG, "error during GCM unregistration", ex);
				}

				return null;
			}
		}.execute();
		
		// The server logout starts at once and runs alongside the GCM unregister task, not after
		// it.
		DeviceRegistrar dr = new DeviceRegistrar();
		dr.runLogoutClient(context);
	}

	public static void checkRegistration(Context context) {
		String regid = Prefs.getDeviceProviderId(context);

		// A null or empty saved ID counts as unregistered, so register is called with updateServer
		// true.
		if (regid == null || regid.equals("")) {
			Log.d(TAG, "no device_provider_id, re-registering");
			register(context, true);
		} else {
			Intent i = new Intent("net.talrorex.pushover.NOW_REGISTERED");
			i.putExtra("id", regid);
			context.sendBroadcast(i);
		}
	}

	public static void unregisterWithServer(Context context) {
		DeviceRegistrar dr = new DeviceRegistrar();
		dr.runLogoutClient(context);
	}

	public void runLogoutClient(Context context) {
		LogoutClient lc = new LogoutClient();
		Context[] params = new Context[] { context };
		
		lc.execute(params); 
	}

	private class LogoutClient extends AsyncTask<Context, Void, PushoverRestResponse> {
		Context context;
		
		protected PushoverRestResponse doInBackground(Context... ctx) {
			// Kept in a field so that onPostExecute, which runs on the main thread after the post,
			// can use it.
			context = ctx[0];
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("secret", Prefs.getSecret(context)));

			PushoverRestClient client = new PushoverRestClient(context);
			// The logout URL comes from filling the device UUID into the URL template.
			return client.post(String.format(PushoverRestClient.DEVICE_LOGOUT_URL, Prefs.getDeviceUUID(context)), params);
		}
		
		/**
		 * Local credentials are cleared whatever the response, including a failed one, so the
		 * device counts as logged out either way.
		 */
		protected void onPostExecute(PushoverRestResponse res) {
			SharedPreferences.Editor editor = Prefs.get(context).edit();

			editor.remove(Prefs.SECRET);
			editor.remove(Prefs.DEVICE_UUID);
			editor.remove(Prefs.USER_UUID);
			editor.remove(Prefs.getDeviceProviderIdKey(context));
			editor.commit();

			context.sendBroadcast(new Intent("net.talrorex.pushover.LOGGED_OUT"));										
		}
	}
}
