/*
 * The edit screen for the plugin condition. onCreate fills the form from a previously saved
 * bundle, and finish turns the form back into a result bundle plus a readable blurb. The fields
 * are title, message, application, URL, URL title, priority and a quiet checkbox. They are stored
 * under the net.talrorex.pushover.tasker keys, which the query receiver reads when it matches
 * notifications.
 */
package net.talrorex.pushover.tasker;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.TextView;

import net.talrorex.pushover.R;

import plugin.BasePluginActivity;
import plugin.BundleSanitizer;
import plugin.PluginBundle;

public final class PushoverTaskerPluginActivity extends BasePluginActivity {
    private String logTag = "PushoverTaskerPluginActivity";

    @Override
    public void finish() {
        // A cancelled edit sets no result, so only a confirmed edit returns a bundle.
        if (!isCanceled()) {
            final Intent resultIntent = new Intent();
            String title = ((TextView)findViewById(R.id.value_title)).getText().toString();
            String message = ((TextView)findViewById(R.id.value_message)).getText().toString();
            String application = ((TextView)findViewById(R.id.value_application)).getText().toString();
            String url = ((TextView)findViewById(R.id.value_url)).getText().toString();
            String urlTitle = ((TextView)findViewById(R.id.value_urltitle)).getText().toString();
            String priority = ((TextView)findViewById(R.id.value_priority)).getText().toString();
            Boolean quiet = ((CheckBox)findViewById(R.id.value_quiet)).isChecked();
            final Bundle resultBundle = PluginBundle.create(
                    title, message, application, url, urlTitle, priority, quiet
            );
            // The query receiver later reads this bundle back from the same extra key; the blurb
            // is only a readable summary.
            resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);
            final String blurb = buildBlurb(
                    title, message, application, url, urlTitle, priority, quiet
            );
            resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);
            setResult(RESULT_OK, resultIntent);
        }
        super.finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The incoming intent and bundle are sanitized before any value is read from them.
        BundleSanitizer.sanitizeIntent(getIntent());
        final Bundle localeBundle = getIntent().getBundleExtra(
                "com.twofortyfouram.locale.intent.extra.BUNDLE"
        );
        BundleSanitizer.sanitizeBundle(localeBundle);
        // The layout is set before validation, so a new or invalid bundle leaves an empty form
        // rather than no form.
        setContentView(R.layout.main);
        if (!PluginBundle.isValid(localeBundle))
            return;
        String title = localeBundle.getString(
                "net.talrorex.pushover.tasker.TITLE"
        );
        ((TextView)findViewById(R.id.value_title)).setText(title);
        String message = localeBundle.getString(
                "net.talrorex.pushover.tasker.MESSAGE"
        );
        ((TextView)findViewById(R.id.value_message)).setText(message);
        String application = localeBundle.getString(
                "net.talrorex.pushover.tasker.APPLICATION"
        );
        ((TextView)findViewById(R.id.value_application)).setText(application);
        String url = localeBundle.getString(
                "net.talrorex.pushover.tasker.URL"
        );
        ((TextView)findViewById(R.id.value_url)).setText(url);
        String urlTitle = localeBundle.getString(
                "net.talrorex.pushover.tasker.URL_TITLE"
        );
        ((TextView)findViewById(R.id.value_urltitle)).setText(urlTitle);
        String priority = localeBundle.getString(
                "net.talrorex.pushover.tasker.PRIORITY"
        );
        ((TextView)findViewById(R.id.value_priority)).setText(priority);
        // The quiet box stays unchecked when the key is absent.
        Boolean quiet = localeBundle.getBoolean(
                "net.talrorex.pushover.tasker.QUIET",
                false
        );
        ((CheckBox)findViewById(R.id.value_quiet)).setChecked(quiet);
    }

    /**
     * Joins each non-empty field as Name=~"value", separated by commas. Priority uses = instead,
     * and Quiet appears only when true. For title "Alert", priority "2" and quiet false, the
     * result is Title=~"Alert", Priority=2. With every field empty, it is Match any notification.
     * The =~ versus = mirrors the receiver, which text-matches the string fields but compares
     * priority exactly.
     */
    static String buildBlurb(
        String title, String message, String application, String url, String urlTitle,
        String priority, Boolean quiet
    ) {
        String blurb = "";
        if (title != null && !title.equals(""))
            blurb = "Title=~\"" + title + "\"";
        if (message != null && !message.equals(""))
            blurb += (blurb.equals("")?"":", ") + "Message=~\"" + message + "\"";
        if (application != null && !application.equals(""))
            blurb += (blurb.equals("")?"":", ") + "Application Name=~\"" + application + "\"";
        if (url != null && !url.equals(""))
            blurb += (blurb.equals("")?"":", ") + "URL=~\"" + url + "\"";
        if (urlTitle != null && !urlTitle.equals(""))
            blurb += (blurb.equals("")?"":", ") + "URL Title=~\"" + urlTitle + "\"";
        if (priority != null && !priority.equals(""))
            blurb += (blurb.equals("")?"":", ") + "Priority=" + priority;
        if (quiet)
            blurb += (blurb.equals("")?"":", ") + "Quiet=true";
        if (blurb.equals(""))
            blurb = "Match any notification";
        return blurb;
    }
}
