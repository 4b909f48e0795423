/*
 * Turns either a finished HTTP response or a thrown exception into one flat object whose public
 * fields callers inspect. Only the 200 branch and the non-404 4xx branch read and parse the body
 * into body_bytes, body, json and status. Every other status sets flags only.
 */
package net.talrorex.pushover;

import android.util.Log;

import java.io.ByteArrayOutputStream;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class PushoverRestResponse {
	private static final String TAG = "Pushover/PushoverRestResponse";
	public int httpStatus;
	public int status = 0;
	public boolean error = false;
	public boolean serverError = false;
	public boolean connectionError = false;
	public String displayableError = null;
	public String body;
	public ByteArrayOutputStream body_bytes;
	public JSONObject json;

	/**
	 * On this path both serverError and connectionError are set. displayableError gets fixed text
	 * only when the entire message matches the pattern: "Connection to host refused" matches, but
	 * "connection timed out" does not.
	 */
	public PushoverRestResponse(Throwable e) {
		Log.w(TAG, "REST response error: " + e.getMessage());
		serverError = true;
		connectionError = true;
		displayableError = null;
		if (e.getMessage() != null &&
			e.getMessage().matches("[Cc]onnection.*refused")) {
			displayableError = "Connection refused";
		}
	}

	public PushoverRestResponse(HttpResponse res) {
		httpStatus = res.getStatusLine().getStatusCode();

		try {
			if (httpStatus == 200) {
				body_bytes = new ByteArrayOutputStream();
				res.getEntity().writeTo(body_bytes);
				body = body_bytes.toString();
				json = new JSONObject(body);
				status = json.getInt("status");
			} else if (httpStatus == 404) {
			} else if (httpStatus >= 400 && httpStatus < 500) {
				// A 404 falls through with every flag false and status 0. Other 4xx codes set
				// error and try to parse the body, leaving json null when that fails.
				error = true;
				try {
					body_bytes = new ByteArrayOutputStream();
					res.getEntity().writeTo(body_bytes);
					body = body_bytes.toString();
					json = new JSONObject(body);
					status = json.getInt("status");
				} catch(Exception e) { /* probably blank body */ }
			} else {
				serverError = true;
			}
		} catch(Exception e) {
			// A 200 whose body is not JSON or lacks status ends up here marked as serverError. If
			// only getInt failed, json may already be set.
			Log.e(TAG, e.getMessage()+" while reading body/parsing JSON");
			serverError = true;
		}
	}
}
