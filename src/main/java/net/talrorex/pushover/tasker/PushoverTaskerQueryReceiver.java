/*
 * Answers the plugin host's condition query for a received notification. It reads the
 * notification's fields from the event data attached to the intent and checks them against the
 * filters saved by the plugin activity. It reports 16 when every set filter passes and 17
 * otherwise. The notification's fields are also returned as host variables, whether or not the
 * condition matched. A null intent or null action gets no result code at all.
 */
package net.talrorex.pushover.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.util.Log;

import integration.TaskerBridge;

import plugin.BundleSanitizer;
import plugin.PluginBundle;

import text.TextMatcher;

public final class PushoverTaskerQueryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if ((null != intent) && (null != intent.getAction())) {
            if (!"com.twofortyfouram.locale.intent.action.QUERY_CONDITION"
                    .equals(intent.getAction())) {
                Log.e("PushoverTaskerQR", "unexpected intent action " + intent.getAction());
                return;
            }
            // The intent and bundle are sanitized before reading, as in the plugin activity.
            BundleSanitizer.sanitizeIntent(intent);
            final Bundle localeBundle = intent.getBundleExtra(
                    "com.twofortyfouram.locale.intent.extra.BUNDLE"
            );
            BundleSanitizer.sanitizeBundle(localeBundle);
            // A bad configuration bundle and missing event data both report 17, the same code as a
            // failed match.
            if (!PluginBundle.isValid(localeBundle)) {
                setResultCode(17);
                return;
            }
            final BaseBundle extras = TaskerBridge.EventData.fromIntent(intent);
            if (extras == null) {
                setResultCode(17);
                return;
            }
            // Absent fields become empty strings, priority 0 and quiet false, so the comparisons
            // below never see null.
            String title = extras.getString("title", "");
            String message = extras.getString("message", "");
            String application = extras.getString("application", "");
            String url = extras.getString("url", "");
            String urlTitle = extras.getString("url_title", "");
            Integer priority = extras.getInt("priority", 0);
            Boolean quiet = extras.getBoolean("quiet", false);

            // An empty title falls back to the application name. With title "" and application
            // "Backup", title filters are checked against "Backup" and the title variable carries
            // "Backup".
            if (title.equals(""))
                title = "" + application;

            // All filters must pass. Each one is still evaluated after a failure, so every
            // mismatch gets its own log line. A null or empty filter value places no constraint.
            boolean ok = true;
            String filterTitle = localeBundle.getString("net.talrorex.pushover.tasker.TITLE");
            if (filterTitle != null && !filterTitle.equals("") && !TextMatcher.matches(title, filterTitle)) {
                Log.d("PushoverTaskerQR",
                    "unmatching from title (" + title + " !~ " + filterTitle + ")");
                ok = false;
            }
            String filterMessage = localeBundle.getString("net.talrorex.pushover.tasker.MESSAGE");
            if (filterMessage != null && !filterMessage.equals("") && !TextMatcher.matches(message, filterMessage)) {
                Log.d("PushoverTaskerQR",
                    "unmatching from message (" + message + " !~ " + filterMessage + ")");
                ok = false;
            }
            String filterApp = localeBundle.getString("net.talrorex.pushover.tasker.APPLICATION");
            if (filterApp != null && !filterApp.equals("") && !TextMatcher.matches(application, filterApp)) {
                Log.d("PushoverTaskerQR",
                    "unmatching from app (" + application + " !~ " + filterApp + ")");
                ok = false;
            }
            String filterUrl = localeBundle.getString("net.talrorex.pushover.tasker.URL");
            if (filterUrl != null && !filterUrl.equals("") && !TextMatcher.matches(url, filterUrl)) {
                Log.d("PushoverTaskerQR",
                    "unmatching from url (" + url + " !~ " + filterUrl + ")");
                ok = false;
            }
            String filterUrlTitle = localeBundle.getString("net.talrorex.pushover.tasker.URL_TITLE");
            if (filterUrlTitle != null && !filterUrlTitle.equals("") &&
                !TextMatcher.matches(urlTitle, filterUrlTitle)
            ) {
                Log.d("PushoverTaskerQR",
                    "unmatching from url title (" + urlTitle + " !~ " + filterUrlTitle + ")");
                ok = false;
            }
            String filterPriority = localeBundle.getString("net.talrorex.pushover.tasker.PRIORITY");
            // Priority is compared as exact text, not through TextMatcher. Priority 1 becomes "1",
            // which matches a filter of "1" but not " 1" or "01".
            if (filterPriority != null && !filterPriority.equals("") &&
                    !("" + priority).equals(filterPriority)
            ) {
                Log.d("PushoverTaskerQR",
                    "unmatching from priority (" + priority + " != " + filterPriority + ")");
                ok = false;
            }
            Boolean filterQuiet = localeBundle.getBoolean("net.talrorex.pushover.tasker.QUIET", false);
            // A checked quiet filter requires a quiet notification; an unchecked one accepts both.
            if (filterQuiet && !quiet) {
                Log.d("PushoverTaskerQR",
                    "unmatching from quiet (" + quiet + " != " + filterQuiet + ")");
                ok = false;
            }

            // Variables are returned even when the condition fails. Priority is sent as decimal
            // text and quiet as "1" or "0".
            Bundle variables = new Bundle();
            variables.putString("%pushovertitle", title);
            variables.putString("%pushovermessage", message);
            variables.putString("%pushoverapplication", application);
            variables.putString("%pushoverurl", url);
            variables.putString("%pushoverurltitle", urlTitle);
            variables.putString("%pushoverpriority", "" + priority);
            variables.putString("%pushoverquiet", (quiet ? "1" : "0"));
            getResultExtras(true).putBundle("net.dinglisch.android.tasker.extras.VARIABLES", variables);

            if (ok)
                setResultCode(16);
            else
                setResultCode(17);
        }
    }
}
