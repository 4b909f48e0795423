/*
 * Drives the account screens under Robolectric against the local API server. Each test seeds
 * server state through the app's own REST client with account(), launches an activity, fills
 * fields with type(), and presses buttons by their visible text with click(). It then checks field
 * errors, saved preferences, the server's device records and which activity the app starts next.
 * click() and idle() run the main looper so AsyncTask results arrive before the assertions.
 */
package net.talrorex.pushover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ApiServer;

/** Sign up, log in, device registration, new GCM id, log out. */
public class AccountTest extends AppTestCase {
	@Test
	public void signUp() throws Exception {
		// The address is taken beforehand, so the third sign-up attempt draws the in-use error.
		account("taken@example.com", "other-device");
		launch(MessageHistoryActivity.class, null);
		click(next(), "Sign up");
		SignupActivity s = next();
		// With no password typed, one click shows both the e-mail error and the password error.
		type(s, R.id.email, "not-an-address");
		click(s, "Sign up");
		assertEquals("Must be a valid e-mail address.", error(s, R.id.email));
		assertEquals("Password cannot be blank.", error(s, R.id.password));

		type(s, R.id.email, "taken@example.com");
		type(s, R.id.password, "pw1");
		type(s, R.id.password_confirmation, "pw2");
		click(s, "Sign up");
		// Once the password is filled its error clears, and only the confirmation mismatch
		// remains.
		assertNull(error(s, R.id.password));
		assertEquals("Password confirmation does not match.", error(s, R.id.password_confirmation));

		type(s, R.id.password_confirmation, "pw1");
		click(s, "Sign up");
		assertTrue(error(s, R.id.email).startsWith("E-mail address is already in use"));
		// A refused sign-up saves no secret.
		assertNull(Prefs.getSecret(app));

		type(s, R.id.email, "new@example.com");
		click(s, "Sign up");
		// The saved user key is the one the server assigned to the new address.
		assertEquals(server.userKey("new@example.com"), Prefs.getUUID(app));
		assertTrue(Prefs.areSignedUp(app));
		assertTrue(s.isFinishing());
		assertEquals(DeviceRegistrationActivity.class, next().getClass());
	}

	@Test
	public void logIn() throws Exception {
		LoginActivity l = launch(LoginActivity.class, null);
		type(l, R.id.email, "me@example.com");
		type(l, R.id.password, "secret1");
		// With the server stopped, the login request cannot connect, and the app reports this in a
		// dialog.
		server.stop();
		click(l, "Log in");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals("Oops!", shadowOf(d).getTitle());
		assertTrue(shadowOf(d).getMessage().toString().contains("trying to connect"));
		// The server restarts on the same port, because the app keeps the address it read first.
		server = new ApiServer(server.port(), trialSeconds());
		server.start();

		// this device is already a device of the account; an earlier account's device id is left
		String secret = account("me@example.com", Prefs.getDeviceUUID(app));
		Prefs.get(app).edit().putString(Prefs.DEVICE_UUID, "earlier-account").commit();
		type(l, R.id.password, "wrong");
		click(l, "Log in");
		// A wrong password puts its error on the password field.
		assertEquals("E-mail address and/or password are incorrect.", error(l, R.id.password));

		type(l, R.id.password, "secret1");
		click(l, "Log in");
		assertEquals(secret, Prefs.getSecret(app));
		assertEquals(server.userKey("me@example.com"), Prefs.getUUID(app));
		assertEquals("me@example.com", Prefs.getEmail(app));
		// The name is taken from the account's existing device, which account() named "phone".
		assertEquals("phone", Prefs.getDeviceName(app));
		assertTrue(l.isFinishing());
		DeviceRegistrationActivity r = next();
		assertEquals("phone", ((EditText) r.findViewById(R.id.device_name)).getText().toString());
		// The device id left from the earlier account is gone after login.
		assertNull(Prefs.get(app).getString(Prefs.DEVICE_UUID, null));
	}

	@Test
	public void forgotPasswordOpensWebPage() throws Exception {
		click(launch(LoginActivity.class, null), "Forgot password?");
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(app.getString(R.string.app_homepage) + "login/forgot_password", i.getDataString());
	}

	@Test
	public void registerDevice() throws Exception {
		String secret = account("me@example.com", "other-device");
		// A saved secret with no device registered for this install makes the history screen open
		// device registration.
		Prefs.get(app).edit().putString(Prefs.SECRET, secret).commit();
		launch(MessageHistoryActivity.class, null);
		DeviceRegistrationActivity r = next();
		type(r, R.id.device_name, "my phone");
		click(r, "Register device");
		// This name is refused, with the error on the name field.
		assertTrue(error(r, R.id.device_name).startsWith("Must contain at least one character"));
		// Backing out of registration drops the secret and returns to login.
		r.onBackPressed();
		assertNull(Prefs.getSecret(app));
		assertTrue(r.isFinishing());
		assertEquals(LoginActivity.class, next().getClass());

		Prefs.get(app).edit().putString(Prefs.SECRET, secret).commit();
		launch(MessageHistoryActivity.class, null);
		r = next();
		type(r, R.id.device_name, "phone");
		click(r, "Register device");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The account already has a device named "phone", so using that name asks to delete the
		// old device, and confirming disables it.
		assertEquals("Delete Old Device?", shadowOf(d).getTitle());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the registration result be delivered before the saved ids are read.
		idle();
		String uuid = Prefs.getDeviceUUID(app);
		assertTrue(server.isDeviceEnabled(uuid));
		assertFalse(server.isDeviceEnabled("other-device"));
		assertTrue(Prefs.getDeviceProviderId(app).startsWith("standin-"));
		// The saved provider id is the same one the server stores for the new device.
		assertEquals(Prefs.getDeviceProviderId(app), server.providerId(uuid));
		assertEquals("phone", Prefs.getDeviceName(app));
		assertTrue(r.isFinishing());
		assertEquals(MessageHistoryActivity.class, next().getClass());
	}

	@Test
	public void newGcmIdIsSavedAndSent() throws Exception {
		signUpAndRegister("me@example.com", "phone");
		// onHandleIntent is called directly on the created service, so each intent is handled
		// synchronously on the test thread.
		GcmIntentService s = Robolectric.buildService(GcmIntentService.class).create().get();
		// after an upgrade no id is kept under this version's key, so the app registers anew
		s.onHandleIntent(new Intent(Intent.ACTION_PACKAGE_REPLACED));
		idle();
		String id = Prefs.getDeviceProviderId(app);
		assertTrue(id.startsWith("standin-"));
		assertEquals(id, server.providerId(Prefs.getDeviceUUID(app)));

		// a registration arriving by itself is passed on to the app
		s.onHandleIntent(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "stray"));
		// Only the newest broadcast is checked.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent last = sent.get(sent.size() - 1);
		assertEquals("net.talrorex.pushover.NOW_REGISTERED", last.getAction());
		assertEquals("stray", last.getStringExtra("id"));
	}

	@Test
	public void logOut() throws Exception {
		signUpAndRegister("me@example.com", "phone");
		// A provider id is set so the test can see that log out clears it.
		Prefs.putDeviceProviderId(app, "gcm-id", false);
		String uuid = Prefs.getDeviceUUID(app);
		MessageHistoryActivity h = launch(MessageHistoryActivity.class, null);
		assertTrue(shadowOf(h).clickMenuItem(R.id.menu_settings));
		PreferencesActivity p = next();
		ListView list = p.getListView();
		ListAdapter a = list.getAdapter();
		Preference logout = p.findPreference("logout");
		// Preferences react to list item clicks, so the logout row is found by identity in the
		// adapter and clicked, which reaches onPreferenceTreeClick.
		for (int i = 0; i < a.getCount(); i++) {
			if (a.getItem(i) == logout) {
				list.performItemClick(a.getView(i, null, list), i, a.getItemId(i));
			}
		}
		// Delivers the unregistration result before the checks.
		idle();
		assertFalse(server.isDeviceEnabled(uuid));
		assertNull(Prefs.getSecret(app));
		assertNull(Prefs.getUUID(app));
		assertNull(Prefs.get(app).getString(Prefs.DEVICE_UUID, null));
		assertNull(Prefs.getDeviceProviderId(app));
		assertTrue(p.isFinishing());
		// Both open screens finish, and login is the next activity started.
		assertTrue(h.isFinishing());
		assertEquals(LoginActivity.class, next().getClass());
	}

	/** Makes an account at the server with a device named "phone"; returns its secret. */
	private String account(String email, String deviceUuid) throws Exception {
		PushoverRestClient c = new PushoverRestClient(app);
		// The secret comes from the JSON reply to user creation; the reply to the device post is
		// not used.
		String secret = c.post("/users.json", pairs("email", email, "password", "secret1")).json.getString("secret");
		c.post("/devices.json", pairs("secret", secret, "name", "phone", "os", "A", "uuid", deviceUuid));
		return secret;
	}

	/**
	 * Takes keys and values alternately; an odd count throws at kv[i + 1].
	 */
	private static List<NameValuePair> pairs(String... kv) {
		List<NameValuePair> p = new ArrayList<NameValuePair>();
		for (int i = 0; i < kv.length; i += 2) {
			p.add(new BasicNameValuePair(kv[i], kv[i + 1]));
		}
		return p;
	}

	private static void click(Activity a, String text) {
		ArrayList<View> found = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Clicks the first view carrying the text; with none found, get(0) throws and the test
		// fails.
		found.get(0).performClick();
		// Runs the main looper so the handlers and posted results of the click finish before the
		// test reads state.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String error(Activity a, int id) {
		CharSequence e = ((EditText) a.findViewById(id)).getError();
		// Returns null when the field shows no error, which the tests check with assertNull.
		return e == null ? null : e.toString();
	}
}
