/*
 * Answers a condition query from the plugin host. It checks the action, validates the saved filter
 * bundle, then compares the message fields from the pass-through data against the filters. Each
 * non-empty text filter must appear as a case-insensitive substring of its field, priority must
 * equal the number's text, and every filter must pass. When a message is present, its fields are
 * returned as variables whatever the outcome, and the answer is given as the result code.
 */
package net.talrorex.pushover;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import net.dinglisch.android.tasker.TaskerPlugin;

import org.apache.commons.lang3.StringUtils;

public final class PushoverTaskerQueryReceiver extends BroadcastReceiver
{
	final static String TAG = "PushoverTaskerQueryReceiver";

	/* Result codes for the condition query */
	private static final int RESULT_CONDITION_SATISFIED = 16;
	private static final int RESULT_CONDITION_UNSATISFIED = 17;
	
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		// A null intent or action returns without setting any result code.
		if (null == intent)
			return;
		if (null == intent.getAction())
			return;

		if (!"com.twofortyfouram.locale.intent.action.QUERY_CONDITION"
				.equals(intent.getAction()))
		{
			String msg = "unexpected intent action "+
			intent.getAction();
			Log.e(TAG, msg);
			return;
		}

		BundleScrubber.scrub(intent);

		final Bundle bundle = intent
				.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		BundleScrubber.scrub(bundle);
		if (PluginBundleManager.isBundleValid(bundle) == false) { 
			Log.d(TAG, "invalid query bundle from tasker");
			setResultCode(RESULT_CONDITION_UNSATISFIED);
			return;
		}

		// The message fields come from pass-through data in the query intent, not from the saved
		// bundle. Without that data there is nothing to test, so the condition is unsatisfied.
		Bundle mess = TaskerPlugin.Event.retrievePassThroughData(intent); 
		
		if (mess == null) {
			setResultCode(RESULT_CONDITION_UNSATISFIED);
			return;
		}

		// Missing or null string keys read as empty strings, and a missing priority reads as 0.
		String title = mess.getString("title", ""); 
		String message = mess.getString("message", "");
		String app = mess.getString("application", "");
		String url = mess.getString("url", "");
		String url_title = mess.getString("url_title", "");
		Integer prio = mess.getInt("priority", 0);

		// An empty title falls back to the application name, so title filters also test the app.
		// For example, title "" with app "Backup" lets a title filter of "back" match.
		if (title.equals("")) {
			title = (app != null ? app : "");
		}

		/* Now check the fields in the bundle to see if this was a
		 * match.  If there was no value specified to match against,
		 * count that as a match to everything. */
		boolean satisfied = true;
		// The checks keep running after a miss so every mismatch gets logged. satisfied only ever
		// changes from true to false.
		String field = bundle.getString(PluginBundleManager.TITLE);
		if (field != null && !field.equals("") && !StringUtils.containsIgnoreCase(title, field)) {
			Log.d(TAG, "unmatching from title ("+title+" !~ "+field+")");
			satisfied = false;
		}

		field = bundle.getString(PluginBundleManager.MESSAGE);
		if (field != null && !field.equals("") && !StringUtils.containsIgnoreCase(message, field)) {
			Log.d(TAG, "unmatching from message ("+message+" !~ "+field+")");
			satisfied = false;
		}

		field = bundle.getString(PluginBundleManager.APPLICATION);
		if (field != null && !field.equals("") && !StringUtils.containsIgnoreCase(app, field)) {
			Log.d(TAG, "unmatching from app ("+app+" !~ "+field+")");
			satisfied = false;
		}

		field = bundle.getString(PluginBundleManager.URL);
		if (field != null && !field.equals("") && !StringUtils.containsIgnoreCase(url, field)) {
			Log.d(TAG, "unmatching from url ("+url+" !~ "+field+")");
			satisfied = false;
		}

		field = bundle.getString(PluginBundleManager.URL_TITLE);
		if (field != null && !field.equals("") && !StringUtils.containsIgnoreCase(url_title, field)) {
			Log.d(TAG, "unmatching from url title ("+url_title+" !~ "+field+")");
			satisfied = false;
		}

		field = bundle.getString(PluginBundleManager.PRIORITY);
		// Priority is compared as exact text: filter "1" matches prio 1, but "01" and "+1" do not.
		if (field != null && !field.equals("") && !(""+prio).equals(field)) {
			Log.d(TAG, "unmatching from priority ("+prio+" != "+field+")");
			satisfied = false;
		}

		// The variables are attached for both outcomes. getResultExtras(true) creates the extras
		// bundle if none exists yet.
		Bundle vars = new Bundle();
		vars.putString("%pushovertitle", title);
		vars.putString("%pushovermessage", message);
		vars.putString("%pushoverapplication", app);
		vars.putString("%pushoverurl", url);
		vars.putString("%pushoverurltitle", url_title);
		vars.putString("%pushoverpriority", ""+prio);
		getResultExtras(true).putBundle("net.dinglisch.android.tasker.extras.VARIABLES", vars);

		if (satisfied) {
			setResultCode(RESULT_CONDITION_SATISFIED);
		} else {
			setResultCode(RESULT_CONDITION_UNSATISFIED);
		}
		
	}
}
