/*
 * Drives the subscription screens as a user would: the history's menu opens SubscriptionActivity,
 * Back from it starts the history again, the form's second button finishes it and opens the
 * browser on the subscriptions page, and a sub_id extra makes the browser load the edit page for
 * that id. The expected URLs come from Superutil.wrapOutURL, so the test follows whatever wrapping
 * that method applies.
 */
package net.talrorex.pushover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

/** Subscriptions from the history's menu, the browser pages, Back to the history. */
public class SubscriptionsTest extends AppTestCase {
	/** Builds the options menu and picks an item, as the window does for a tap. */
	private static void clickMenu(Activity a, int id) {
		// The menu has to be built through onCreatePanelMenu before findItem can find the item;
		// the assert fails if the activity does not handle the selection.
		RoboMenu menu = new RoboMenu(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		assertTrue(a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id)));
	}

	private static String loaded(Activity a) {
		return shadowOf((WebView) a.findViewById(R.id.subscription_browser_webview)).getLastLoadedUrl();
	}

	@Test
	public void historyMenuOpensSubscriptionsAndTheirPages() throws Exception {
		signUpAndRegister("sub@example.com", "phone");
		MessageHistoryActivity history = launch(MessageHistoryActivity.class, null);
		idle();
		// Clears the activities started while launching, so the queue holds only what the menu
		// clicks start.
		shadowOf(app).clearNextStartedActivities();

		clickMenu(history, R.id.menu_subscriptions);
		Activity subs = next();
		assertEquals(SubscriptionActivity.class, subs.getClass());
		assertFalse(subs.isFinishing());
		subs.onBackPressed();
		assertTrue(subs.isFinishing());
		assertEquals(MessageHistoryActivity.class.getName(),
			shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		clickMenu(history, R.id.menu_subscriptions);
		subs = next();
		// Reaches the button by position, as the second child of the content's first view; the
		// text assert below catches a reordered layout.
		ViewGroup form = (ViewGroup) ((ViewGroup) subs.findViewById(android.R.id.content)).getChildAt(0);
		Button browse = (Button) form.getChildAt(1);
		assertEquals("Browse subscriptions", browse.getText().toString());
		browse.performClick();
		assertTrue(subs.isFinishing());
		Activity browser = next();
		assertEquals("Browse Subscriptions", browser.getTitle().toString());
		assertEquals(Superutil.wrapOutURL(app.getString(R.string.app_subscriptions_page), app).toString(), loaded(browser));

		browser = launch(SubscriptionBrowserActivity.class,
			new Intent(app, SubscriptionBrowserActivity.class).putExtra("sub_id", 42L));
		assertEquals("Manage Subscription", browser.getTitle().toString());
		assertEquals(Superutil.wrapOutURL(app.getString(R.string.app_subscription_edit_page) + "42", app).toString(),
			loaded(browser));
	}
}
