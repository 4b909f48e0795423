/*
 * Wraps HTTP calls to a REST API rooted at API_BASE_URL. The public get, post and delete methods
 * all go through makeRequest, which prefixes the base URL, encodes parameters as a form body for
 * POST or as a query string otherwise, adds an app-version header, and turns any caught exception
 * into an error response instead of throwing. Each of the four AsyncTask subclasses builds a
 * parameter list holding the stored secret, posts it off the main thread through a new client, and
 * handles the result on the main thread in onPostExecute. fetchSynchronously is a separate
 * blocking GET on a full URL that returns raw bytes or null.
 */
package net.talrorex.pushover;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class PushoverRestClient {

	/**
	 * Read once at class load, and a pushover.api_base_url system property replaces the default.
	 * Every path below begins with a slash and is appended to this value, so a base ending in a
	 * slash would produce a double slash.
	 */
	static final String API_BASE_URL = System.getProperty("pushover.api_base_url", "https://api.pushover.net/1");
	/**
	 * Relative paths that makeRequest joins to API_BASE_URL. The ones containing %s are filled
	 * through String.format with the device UUID, or with the receipt id in the case of
	 * RECEIPT_ACK_URL.
	 */
	static final String SIGNUP_URL="/users.json";
	static final String LOGIN_URL ="/users/login.json";
	static final String DEVICE_REGISTER_URL = "/devices.json";
	static final String DEVICE_DISMISSED_URL = "/devices/%s/update_dismissed_messages.json";
	static final String DEVICE_LOGOUT_URL = "/devices/%s/disable.json";
	static final String DEVICE_PROVIDER_ID_URL = "/devices/%s/update_provider_device_id.json";
	static final String DELETE_OLD_MESSAGES_URL = "/devices/%s/update_highest_message.json";
	static final String SYNC_MESSAGES_URL = "/messages.json";
	static final String DEVICE_VERIFY_ANDROID_RECEIPT_URL = "/devices/%s/verify_android_receipt.json";
	static final String RECEIPT_ACK_URL = "/receipts/%s/acknowledge.json";

	
	private static final String TAG = "Pushover/PushoverRestClient";
	private Context context;
	/**
	 * Private selectors passed to makeRequest. Any value other than HTTP_POST or HTTP_DELETE falls
	 * into the GET branch.
	 */
	private static final int HTTP_GET = 1;
	private static final int HTTP_POST = 2;
	private static final int HTTP_DELETE = 3;

	/**
	 * The context is kept for the client's lifetime and is used for the HTTP client, the version
	 * header, stored preferences, and the toasts, intents and broadcasts sent by the tasks.
	 */
	public PushoverRestClient(Context ctx) {
		context = ctx;
	}
	
	public PushoverRestResponse post(String url, List<NameValuePair> params) {
		return makeRequest(HTTP_POST, url, params);
	}

	public PushoverRestResponse delete(String url, List<NameValuePair> params) {
		return makeRequest(HTTP_DELETE, url, params);
	}

	public PushoverRestResponse get(String url, List<NameValuePair> params) {
		return makeRequest(HTTP_GET, url, params);
	}

	/**
	 * Passes null params, so makeRequest adds no query string and sends the bare joined URL.
	 */
	public PushoverRestResponse get(String url) {
		return makeRequest(HTTP_GET, url, null);
	}

	/**
	 * Blocks the calling thread and uses url exactly as given, without joining it to API_BASE_URL.
	 * Any non-200 status or exception is logged and returns null. On success the whole entity is
	 * buffered in memory, so a 5 KB reply yields a 5 KB stream.
	 */
	static ByteArrayOutputStream fetchSynchronously(String url, Context context) {
		try {
			URI uri = new URI(url);
			DefaultHttpClient client = PushoverHttpClient.lockedClient(context);
			HttpGet request = new HttpGet(uri);
			HttpResponse res = client.execute(request);
			if (res.getStatusLine().getStatusCode() != 200) {
				// The connection manager is shut down before throwing, and the catch below then
				// turns the exception into a null return.
				client.getConnectionManager().shutdown();
				throw new Exception("got status "+res.getStatusLine().getStatusCode());
			}
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			res.getEntity().writeTo(bout);
			return bout;
		} catch (Exception e) {
			Log.w(TAG, "failed to fetch "+url+": "+e.getMessage());
			return null;
		}	
	}
	/**
	 * url arrives relative and is joined to the base here, so an absolute URL passed in would be
	 * appended after the host.
	 */
	private PushoverRestResponse makeRequest(int method, String url, List<NameValuePair> params) {
		PushoverRestResponse response;
		url = API_BASE_URL + url;
		try {
			URI uri = new URI(url);

			DefaultHttpClient client = PushoverHttpClient.lockedClient(context);
			HttpResponse res;

			if (method == HTTP_POST) {
				HttpPost request = new HttpPost(uri);
				if (params != null) {
					// Encodes the params as UTF-8 form data. For example, secret "a b" and
					// messages "1,2" become the body secret=a+b&messages=1%2C2.
					UrlEncodedFormEntity pre_entity = new UrlEncodedFormEntity(params, "UTF-8");
					request.setEntity(pre_entity);
				}
				// All three branches set the same X-Pushover-App header.
				request.setHeader("X-Pushover-App", Superutil.getAppVersion(context));
				res = client.execute(request);
			} else if (method == HTTP_DELETE) {
				// DELETE always carries its parameters in the query string because the request has
				// no entity.
				String encodedp = URLEncodedUtils.format(params, "UTF-8");
				URI uri1 = new URI(url +"?"+ encodedp);
				HttpDelete request = new HttpDelete(uri1);
				request.setHeader("X-Pushover-App", Superutil.getAppVersion(context));
				res = client.execute(request);
			} else {
				// For GET, a null list leaves uri as the bare joined URL, while a list gives
				// something like base/messages.json?secret=x.
				if (params != null) {
					String encodedp = URLEncodedUtils.format(params, "UTF-8");
					uri = new URI(url +"?"+ encodedp);
				}
				HttpGet request = new HttpGet(uri);
				request.setHeader("X-Pushover-App", Superutil.getAppVersion(context));
				res = client.execute(request);
			}

			// The PushoverRestResponse constructor classifies the status and parses the body. Only
			// serverError outcomes are logged here.
			response = new PushoverRestResponse(res);
			if (response.serverError) {
				Log.w(TAG, (method == HTTP_POST ? "POST" : "GET") +
					" request to "+url+" returned status "+response.httpStatus);
			}
		} catch(Exception e) {
			Log.w(TAG, (method == HTTP_POST ? "POST" : "GET") + " request "
				+"to "+url+" failed", e);
			// Any exception, such as a malformed URI or a refused connection, becomes a response
			// with its error flags set, so callers check fields rather than catch.
			response = new PushoverRestResponse(e);
		}

		return response;
	}

	/**
	 * Each launcher returns at once and gives the caller no result. The network work runs in the
	 * task's doInBackground, and the outcome is handled only in its onPostExecute.
	 */
	public void updateDeviceProviderId(String new_id) {
		new DeviceProviderIdUpdater().execute(new_id);
	}

	public void acknowledgeReceipt(String receipt) {
		new ReceiptAcknowledger().execute(receipt);
	}

	public void updateDeviceDismissed(String ids) {
		new DeviceDismissedUpdater().execute(ids);
	}

	public void verifyAndroidReceipt(String receipt_data, String sig) {
		new ReceiptVerifier().execute(receipt_data, sig);
	}

	/**
	 * Posts receipt data and its signature for this device. On a success status it stores a server
	 * license state of 1.
	 */
	private class ReceiptVerifier extends AsyncTask<String, Void, PushoverRestResponse> {
		@Override
		protected PushoverRestResponse doInBackground(String... strings) {
			PushoverRestResponse res;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("secret", Prefs.getSecret(context)));
			params.add(new BasicNameValuePair("receipt_data", strings[0]));
			params.add(new BasicNameValuePair("receipt_signature", strings[1]));
			// A new client with the same context does the post. The client holds no state beyond
			// that context.
			PushoverRestClient client = new PushoverRestClient(context);

			res = client.post(String.format(PushoverRestClient.DEVICE_VERIFY_ANDROID_RECEIPT_URL,
				Prefs.getDeviceUUID(context)), params);
			return res;
		}

		@Override
		protected void onPostExecute(PushoverRestResponse res) {
			// Success requires a parsed JSON body whose status field is 1. A 500 reply leaves json
			// null, so it is only logged and nothing is stored.
			if (res == null || res.json == null || res.status != 1) {
				Log.e(TAG, "license verification got bad response (" + (res == null ? "no res" : res.status) + ")");
				return;
			}

			Log.d(TAG, "server verified license");
			Prefs.putServerLicenseState(context, 1);
		}
	}

	/**
	 * Sends the dismissed message ids as one string. On success it starts NotificationSyncService
	 * with that same string as the sent_ids extra.
	 */
	private class DeviceDismissedUpdater extends AsyncTask<String, Void, PushoverRestResponse> {
		/**
		 * Set in doInBackground and read in onPostExecute. AsyncTask runs these in that order and
		 * makes the value visible on the main thread.
		 */
		private String sent_ids;

		@Override
		protected PushoverRestResponse doInBackground(String... ids) {
			PushoverRestResponse res;
			sent_ids = ids[0];
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("secret", Prefs.getSecret(context)));
			params.add(new BasicNameValuePair("messages", sent_ids));
			PushoverRestClient client = new PushoverRestClient(context);

			res = client.post(String.format(PushoverRestClient.DEVICE_DISMISSED_URL,
				Prefs.getDeviceUUID(context)), params);
			return res;
		}
	
		@Override
		protected void onPostExecute(PushoverRestResponse res) {
			if (res == null || res.json == null || res.status != 1) {
				Log.e(TAG, "dismissed updater got bad response (" + (res == null ? "no res" : res.status) + ")");
				return;
			}

			Intent i = new Intent(context, NotificationSyncService.class);
			i.putExtra("sent_ids", sent_ids);
			context.startService(i);
		}
	}

	/**
	 * Acknowledges a single receipt, whose id goes into the URL path, and shows a toast for either
	 * outcome. Only on success does it send the SYNC_MESSAGES broadcast.
	 */
	private class ReceiptAcknowledger extends AsyncTask<String, Void, PushoverRestResponse> {
		String receipt;

		@Override
		protected PushoverRestResponse doInBackground(String... receipts) {
			PushoverRestResponse res;
			receipt = receipts[0];
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("secret", Prefs.getSecret(context)));
			PushoverRestClient client = new PushoverRestClient(context);

			res = client.post(String.format(PushoverRestClient.RECEIPT_ACK_URL, receipt), params);
			return res;
		}

		@Override
		protected void onPostExecute(PushoverRestResponse res) {
			if (res == null || res.json == null || res.status != 1) {
				Log.e(TAG, "acker got bad response (" + (res == null ? "no res" : res.status) + ")");
				Toast.makeText(context, "Error acknowledging notification", Toast.LENGTH_SHORT).show();
				return;
			}

			Toast.makeText(context, "Notification successfully acknowledged", Toast.LENGTH_SHORT).show();
			context.sendBroadcast(new Intent("net.talrorex.pushover.SYNC_MESSAGES"));
		}
	}

	/**
	 * Registers a new push provider id for the device with on_gcm set to 1. The response is
	 * ignored.
	 */
	private class DeviceProviderIdUpdater extends AsyncTask<String, Void, PushoverRestResponse> {
		@Override
		protected PushoverRestResponse doInBackground(String... ids) {
			PushoverRestResponse res;
			String id = ids[0];
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("secret", Prefs.getSecret(context)));
			params.add(new BasicNameValuePair("provider_device_id", id));
			params.add(new BasicNameValuePair("on_gcm", "1"));
			PushoverRestClient client = new PushoverRestClient(context);

			res = client.post(String.format(PushoverRestClient.DEVICE_PROVIDER_ID_URL,
				Prefs.getDeviceUUID(context)), params);
			return res;
		}
		@Override
		protected void onPostExecute(PushoverRestResponse res) {
			/* no-op; just a fire and forget */
		}
	}
}
