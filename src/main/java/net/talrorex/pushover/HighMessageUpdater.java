/*
 * Tells the server which message id is the highest one the device holds, in the background. It
 * posts the device secret and that id to the old-message deletion endpoint for this device's UUID,
 * adding a dismissal-sync flag when that preference is on.
 */
package net.talrorex.pushover;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class HighMessageUpdater extends AsyncTask<Long, Void, PushoverRestResponse> {
	Context context;
	static final String TAG = "Pushover/HighMessageUpdater";
	
	public HighMessageUpdater(Context ctx) {
		context = ctx;
	}
	
	@Override
	protected PushoverRestResponse doInBackground(Long... ids) {
		// Only the first id passed to execute is sent; any further arguments are ignored.
		Long highest = ids[0];
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("secret", Prefs.getSecret(context)));
		params.add(new BasicNameValuePair("message", highest.toString()));
		
		boolean syncDismissPref = PreferenceManager.getDefaultSharedPreferences(
				context)
				.getBoolean("alerts_sync_dismissals", false);
		if (syncDismissPref) {
			params.add(new BasicNameValuePair("dismissal_sync", "1"));
		}
		
		
		Log.d(TAG, "sending high message id " + highest);
		
		PushoverRestClient client = new PushoverRestClient(context);
		
		return client.post(String.format(PushoverRestClient.DELETE_OLD_MESSAGES_URL, Prefs.getDeviceUUID(context)), params);
	}
	
	/**
	 * The server response is not inspected, so a failed post has no effect on the app.
	 */
	@Override
	protected void onPostExecute(PushoverRestResponse res) {
	}
}
