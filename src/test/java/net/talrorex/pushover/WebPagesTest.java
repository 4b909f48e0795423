/*
 * Opens WebBrowserActivity with a page name and checks the URL its WebView loads. Support and
 * quiet_hours go through the login page with the secret, the device id and the URL-encoded target;
 * licensing loads a raw resource; and an unknown or missing name finishes the activity. The second
 * test sends debug info from the page's menu and checks the toast and the report the server
 * received.
 */
package net.talrorex.pushover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.webkit.WebView;

import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The pages of WebBrowserActivity and "Send Debug Info". */
public class WebPagesTest extends AppTestCase {
	private Activity open(String page) {
		Intent i = new Intent(app, WebBrowserActivity.class);
		return launch(WebBrowserActivity.class, page == null ? i : i.putExtra("page", page));
	}

	private String loaded(String page) {
		Activity a = open(page);
		// A finishing activity gives null, which marks the unknown-name cases.
		return a.isFinishing() ? null : shadowOf((WebView) a.findViewById(R.id.browser_webview)).getLastLoadedUrl();
	}

	@Test
	public void pagesLoadByNameThroughTheLogin() throws Exception {
		// The space and slash show that the login query is form-encoded: se cret/1 becomes
		// se+cret%2F1.
		Prefs.get(app).edit().putString(Prefs.SECRET, "se cret/1").commit();
		String login = app.getString(R.string.app_login_page) + "?user=se+cret%2F1&device="
			+ Prefs.getDeviceUUID(app) + "&to=";
		assertEquals(login + URLEncoder.encode(app.getString(R.string.app_support_page), "UTF-8") + "&nochrome=1",
			loaded("support"));
		assertEquals(login + URLEncoder.encode(app.getString(R.string.app_quiet_hours_page), "UTF-8") + "&nochrome=1",
			loaded("quiet_hours"));
		assertEquals("file:///android_res/raw/licensing.html", loaded("licensing"));
		assertNull(loaded("elsewhere"));
		assertNull(loaded(null));
	}

	@Test
	public void sendDebugInfoSendsAReport() throws Exception {
		Menu menu = shadowOf(open("support")).getOptionsMenu();
		assertTrue(menu.performIdentifierAction(R.id.menu_debug, 0));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Send Debug Info", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Your debugging information has been sent.", ShadowToast.getTextOfLatestToast());
		CrashReportsTest.reportAt(server, "Report requested by developer");
	}
}
