/*
 * Edit screen for a plugin condition. onCreate shows any saved bundle values in six text fields,
 * and finish reads those fields back, packs them into a new bundle through PluginBundleManager,
 * and returns that bundle with a summary blurb as the activity result. Both steps use the same
 * view ids and bundle keys, so a field added on one side must also be added on the other. When
 * isCanceled reports true, finish sets no result.
 */
package net.talrorex.pushover;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

public final class PushoverTaskerPluginActivity extends AbstractPluginActivity
{
	private String TAG = "PushoverTaskerPluginActivity";

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		Log.d(TAG, "in PushoverTaskerPluginActivity");

        BundleScrubber.scrub(getIntent());

        final Bundle localeBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        BundleScrubber.scrub(localeBundle);
        // The layout is set before the validity check, so findViewById works in both onCreate and
        // finish even when no saved bundle exists.
        setContentView(R.layout.tasker_plugin);

        if (PluginBundleManager.isBundleValid(localeBundle) == false)
        {
			// With no valid bundle the fields keep their layout defaults, and finish will save
			// those values.
			Log.d(TAG, "invalid bundle");
        }
        else
        {
			// Here there was bundle data, let's populate our UI with it

			String val = localeBundle.getString(PluginBundleManager.TITLE);
			// getString returns null for a missing key, and setText(null) shows an empty field.
			TextView t = (TextView) findViewById(R.id.tasker_field_title);
			t.setText(val);
			val = localeBundle.getString(PluginBundleManager.MESSAGE);
			t = (TextView) findViewById(R.id.tasker_field_message);
			t.setText(val);
			val = localeBundle.getString(PluginBundleManager.APPLICATION);
			t = (TextView) findViewById(R.id.tasker_field_application);
			t.setText(val);
			val = localeBundle.getString(PluginBundleManager.URL);
			t = (TextView) findViewById(R.id.tasker_field_url);
			t.setText(val);
			val = localeBundle.getString(PluginBundleManager.URL_TITLE);
			t = (TextView) findViewById(R.id.tasker_field_url_title);
			t.setText(val);
			val = localeBundle.getString(PluginBundleManager.PRIORITY);
			t = (TextView) findViewById(R.id.tasker_field_priority);
			t.setText(val);
        }
    }
    
    
    @Override
    public void finish()
    {
        // isCanceled comes from AbstractPluginActivity. When it returns true, only super.finish
        // runs.
        if (!isCanceled())
        {
			/*
			 * if the dialog wasn't canceled, get all the form contents
			 * and put them into the intent as extras
			 */
			String title;
			String message;
			String application;
			String url;
			String url_title;
			String priority;

            final Intent returnIntent = new Intent();
			
			/* For the blurb, just include fields that have values */
			title = ((TextView) findViewById(R.id.tasker_field_title)).getText().toString();
			message = ((TextView) findViewById(R.id.tasker_field_message)).getText().toString();
			application = ((TextView) findViewById(R.id.tasker_field_application)).getText().toString();
			url = ((TextView) findViewById(R.id.tasker_field_url)).getText().toString();
			url_title = ((TextView) findViewById(R.id.tasker_field_url_title)).getText().toString();
			priority = ((TextView) findViewById(R.id.tasker_field_priority)).getText().toString();
            
			/*
			 * Populate the locale bundle based on the data in the form
			 */
			Bundle localeBundle = PluginBundleManager.generateBundle
				(title, message, application, url, url_title, priority);
    		// The bundle and the blurb are both built from the same six field values.
    		returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", localeBundle);
            returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", 
				generateBlurb(title, message, application, url, url_title, priority));
			
            // The result must be set before super.finish, or it would not reach the calling
            // activity.
            this.setResult(RESULT_OK, returnIntent);
        }
        super.finish();
    }

    /**
     * Each non-empty field adds a part of the form Key=~"value", with priority left unquoted, and
     * parts are joined by a comma and a space. For example, title "Alert" with priority "2" gives
     * Title=~"Alert", Priority=2. If every field is null or empty, the result is the fixed
     * match-any text.
     */
    static String generateBlurb(String title, String message, String application, String url, String url_title, String priority)
    {
        String ret = "";
		if (title != null && !title.equals("")) {
			ret += "Title=~\""+title+"\"";
		}
		if (message != null && !message.equals("")) {
			// The separator is added only when an earlier part exists, so the first non-empty
			// field never starts with a comma.
			ret += (ret.equals("") ? "" : ", ") + "Message=~\""+message+"\"";
		}
		if (application != null && !application.equals("")) {
			ret += (ret.equals("") ? "" : ", ") + "Application Name=~\""+application+"\"";
		}
		if (url != null && !url.equals("")) {
			ret += (ret.equals("") ? "" : ", ") + "URL=~\""+url+"\"";
		}
		if (url_title != null && !url_title.equals("")) {
			ret += (ret.equals("") ? "" : ", ") + "URL Title=~\""+url_title+"\"";
		}
		if (priority != null && !priority.equals("")) {
			ret += (ret.equals("") ? "" : ", ") + "Priority="+priority;
		}

		if (ret.equals("")) {
			ret = "Match any notification";
		}

        return ret;
    }
}
