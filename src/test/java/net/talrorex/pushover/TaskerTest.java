/*
 * Exercises the Locale/Tasker condition plugin through the intents a host sends. The edit tests
 * open PushoverTaskerPluginActivity with EDIT_CONDITION and an optional bundle from
 * PluginBundleManager.generateBundle, check the six fields, leave by Up or Cancel, and read the
 * result code, blurb and bundle. The query tests send an ordered QUERY_CONDITION broadcast to
 * PushoverTaskerQueryReceiver, with or without a message's pass-through data, and read the code
 * and variables that a final receiver gets.
 */
package net.talrorex.pushover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import net.dinglisch.android.tasker.TaskerPlugin;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

/** The Tasker/Locale condition's edit screen and its query receiver. */
public class TaskerTest extends AppTestCase {
	static final String LOCALE = "com.twofortyfouram.locale.intent.";
	/**
	 * Listed in generateBundle's argument order, so FIELDS[k] must show values[k].
	 */
	static final int[] FIELDS = { R.id.tasker_field_title, R.id.tasker_field_message, R.id.tasker_field_application,
		R.id.tasker_field_url, R.id.tasker_field_url_title, R.id.tasker_field_priority };

	private Activity edit(Bundle condition) {
		Intent i = new Intent(LOCALE + "action.EDIT_CONDITION").setClass(app, PushoverTaskerPluginActivity.class);
		// A null condition adds no bundle extra, as for a new condition.
		return launch(PushoverTaskerPluginActivity.class, condition == null ? i : i.putExtra(LOCALE + "extra.BUNDLE", condition));
	}

	/**
	 * Leaves by Up, which calls finish() as Back does on a device (Robolectric's Back finishes
	 * without calling an activity's own finish()).
	 */
	private static void up(Activity a) {
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
	}

	@Test
	public void editLoadsTheConditionAndUpReturnsIt() {
		String[] values = { "Alert", "disk", "Server", "http://h", "Link", "1" };
		Activity a = edit(PluginBundleManager.generateBundle(values[0], values[1], values[2], values[3], values[4], values[5]));
		for (int k = 0; k < FIELDS.length; k++) {
			assertEquals(values[k], ((TextView) a.findViewById(FIELDS[k])).getText().toString());
		}
		((TextView) a.findViewById(R.id.tasker_field_message)).setText("");
		up(a);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent result = shadowOf(a).getResultIntent();
		// The five non-empty fields appear in field order, the text ones as Name=~"value" and the
		// priority as a bare number.
		assertEquals("Title=~\"Alert\", Application Name=~\"Server\", URL=~\"http://h\", URL Title=~\"Link\", Priority=1",
			result.getStringExtra(LOCALE + "extra.BLURB"));
		Bundle saved = result.getBundleExtra(LOCALE + "extra.BUNDLE");
		assertEquals("", saved.getString(PluginBundleManager.MESSAGE));
		assertEquals("1", saved.getString(PluginBundleManager.PRIORITY));
	}

	@Test
	public void newConditionMatchesAnyAndCancelReturnsNothing() {
		Activity a = edit(null);
		up(a);
		Intent result = shadowOf(a).getResultIntent();
		assertEquals("Match any notification", result.getStringExtra(LOCALE + "extra.BLURB"));
		assertTrue(PluginBundleManager.isBundleValid(result.getBundleExtra(LOCALE + "extra.BUNDLE")));

		a = edit(PluginBundleManager.generateBundle("Alert", "", "", "", "", ""));
		RoboMenu menu = new RoboMenu(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// Cancel is found by position as item 0; the title assert guards that choice.
		MenuItem cancel = menu.getItem(0);
		assertEquals("Cancel", cancel.getTitle().toString());
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, cancel);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		assertNull(shadowOf(a).getResultIntent());
	}

	/** Sends the query as the host does; returns the result code, with the variables in vars[0]. */
	private int query(Bundle condition, Bundle message, final Bundle[] vars) {
		Intent i = new Intent(LOCALE + "action.QUERY_CONDITION").setClass(app, PushoverTaskerQueryReceiver.class)
			.putExtra(LOCALE + "extra.BUNDLE", condition);
		if (message != null) {
			TaskerPlugin.Event.addPassThroughData(i, message);
		}
		// One-element arrays let the anonymous receiver pass its results out; they are read only
		// after idle().
		final int[] code = { 0 };
		app.sendOrderedBroadcast(i, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent r) {
				code[0] = getResultCode();
				vars[0] = getResultExtras(true).getBundle("net.dinglisch.android.tasker.extras.VARIABLES");
			}
		}, null, 18, null, null);
		idle();
		return code[0];
	}

	/** A message's pass-through data as GcmIntentService puts it. */
	private static Bundle message(int priority) {
		Bundle m = new Bundle();
		m.putString("id", "7");
		m.putString("title", "");
		m.putString("message", "Disk full on web1");
		m.putString("application", "Server Watch");
		m.putString("url", "");
		m.putString("url_title", "");
		m.putInt("priority", priority);
		return m;
	}

	@Test
	public void queryAnswersByTheFieldsWithVariables() {
		// Title server meets the application name Server Watch, and DISK meets Disk full on web1,
		// so matching ignores case. Priority 1 then gives 16 and priority 2 gives 17.
		Bundle condition = PluginBundleManager.generateBundle("server", "DISK", "", "", "", "1");
		Bundle[] vars = new Bundle[1];
		assertEquals(16, query(condition, message(1), vars));
		// an empty title reads as the application's name
		assertEquals("Server Watch", vars[0].getString("%pushovertitle"));
		assertEquals("Disk full on web1", vars[0].getString("%pushovermessage"));
		assertEquals("1", vars[0].getString("%pushoverpriority"));

		assertEquals(17, query(condition, message(2), vars));
		assertEquals("2", vars[0].getString("%pushoverpriority"));
	}

	@Test
	public void queryWithoutMessageOrWithPartBundleIsUnsatisfied() {
		Bundle[] vars = new Bundle[1];
		assertEquals(17, query(PluginBundleManager.generateBundle("", "", "", "", "", ""), null, vars));
		// Without its URL key the bundle is answered 17 even for a matching message, as is a query
		// that carries no message.
		Bundle part = PluginBundleManager.generateBundle("", "", "", "", "", "1");
		part.remove(PluginBundleManager.URL);
		assertEquals(17, query(part, message(1), vars));
	}
}
