package net.talrorex.pushover;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.ApiServer;

/**
 * Runs the app under Robolectric against the API stand-in on 127.0.0.1. The app reads the
 * stand-in's address from the system properties once per sandbox, so every test's server takes
 * the port of the first one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected ApiServer server;
	protected Application app;

	/** The trial the stand-in grants each new user. */
	protected long trialSeconds() {
		return 3600;
	}

	@Before
	public void startStandIn() {
		server = new ApiServer(Integer.getInteger("pushover.standin_port", 0), trialSeconds());
		server.start();
		System.setProperty("pushover.standin_port", String.valueOf(server.port()));
		System.setProperty("pushover.api_base_url", server.apiBase());
		System.setProperty("pushover.icon_root", server.iconRoot());
		System.setProperty("pushover.crash_report_uri", server.crashReportUri());
		// background work of the AsyncTasks runs at once; their results wait for idle()
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopStandIn() {
		server.stop();
		// the app's statics outlive a test in the sandbox
		DatabaseHelper.db = null;
		MessageSyncher.syncRunning = false;
		MessageHistoryActivity.areVisible = false;
		MessageHistoryActivity.needMessageSync = false;
		MessageViewActivity.areVisible = false;
		MessageViewActivity.areRaised = false;
		MessageViewActivity.raisedActivity = null;
		NotificationSyncService.alertsShowing.clear();
		NotificationSyncService.alertsToHide.clear();
		NotificationSyncService.dismissalsToSend.clear();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity the app asked for last, as the system would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next() throws Exception {
		idle();
		Intent i = shadowOf(app).getNextStartedActivity();
		return launch((Class<T>) Class.forName(i.getComponent().getClassName()), i);
	}

	/** Creates the activity and, unless it finished in onCreate (as on a device), shows it. */
	protected <T extends Activity> T launch(Class<T> c, Intent i) {
		ActivityController<T> ac = Robolectric.buildActivity(c, i).create();
		if (!ac.get().isFinishing()) {
			ac.start().postCreate(null).resume().visible();
		}
		return ac.get();
	}

	/** Signs up and registers this device through the app's own client, as the screens do. */
	protected void signUpAndRegister(String email, String deviceName) throws Exception {
		PushoverRestClient client = new PushoverRestClient(app);
		List<NameValuePair> p = new ArrayList<NameValuePair>();
		p.add(new BasicNameValuePair("email", email));
		p.add(new BasicNameValuePair("password", "secret1"));
		PushoverRestResponse res = client.post("/users.json", p);
		SharedPreferences.Editor ed = Prefs.get(app).edit();
		ed.putString(Prefs.SECRET, res.json.getString("secret"));
		ed.putString(Prefs.USER_UUID, res.json.getString("id"));
		ed.putString(Prefs.EMAIL, email).commit();

		p = new ArrayList<NameValuePair>();
		p.add(new BasicNameValuePair("secret", Prefs.getSecret(app)));
		p.add(new BasicNameValuePair("name", deviceName));
		p.add(new BasicNameValuePair("os", "A"));
		p.add(new BasicNameValuePair("uuid", Prefs.getDeviceUUID(app)));
		p.add(new BasicNameValuePair("provider_device_id", "gcm-id"));
		res = client.post("/devices.json", p);
		Prefs.get(app).edit().putString(Prefs.DEVICE_UUID, res.json.getString("id"))
			.putString(Prefs.DEVICE_NAME, deviceName).commit();
	}

	/** Queues a message at the stand-in as a sending app would; pairs are extra fields. */
	protected void send(String token, String message, String... pairs) throws Exception {
		StringBuilder body = new StringBuilder("token=" + token + "&user=" + Prefs.getUUID(app)
			+ "&message=" + URLEncoder.encode(message, "UTF-8"));
		for (int i = 0; i < pairs.length; i += 2) {
			body.append("&" + pairs[i] + "=" + URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(server.apiBase() + "/messages.json").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		if (c.getResponseCode() != 200) {
			throw new AssertionError("stand-in refused the message: " + c.getResponseCode());
		}
	}
}
