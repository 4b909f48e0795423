/*
 * Shows one of three pages in an embedded WebView, chosen by the "page" extra. The support and
 * quiet-hours pages go through Superutil.wrapOutURL, so their links carry the stored secret and
 * device id. The licensing page loads a bundled raw HTML file. A missing or unknown value finishes
 * the activity straight away. The menu can send a debug report through ACRA after confirmation,
 * and the home button finishes the activity.
 */
package net.talrorex.pushover;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.acra.ACRA;

public class WebBrowserActivity extends Activity {
	private static final String TAG = "Pushover/WebBrowserActivity";
	
	public class PWebViewClient extends WebViewClient {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	// Returning false keeps every link inside this WebView instead of handing it to
	    	// another app.
	    	return false;
	    }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.web_browser);
		
		try {
			// The framework action bar exists only from Honeycomb on; the catch guards runtimes
			// without the method.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ActionBar actionbar = getActionBar();
				if (actionbar != null) {
					actionbar.setDisplayHomeAsUpEnabled(true);
				}
			}
		} catch (NoSuchMethodError e) {}
		
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			// Title format is "About <app name> <versionName> (<versionCode>)"; any failure leaves
			// the default title.
			setTitle("About " + getResources().getText(R.string.app_name).toString() + " " + info.versionName + " (" + info.versionCode + ")");
		} catch (Exception e) {}
		
		WebView engine = (WebView) findViewById(R.id.browser_webview);
		engine.setWebViewClient(new PWebViewClient());
		engine.setWebChromeClient(new WebChromeClient());
		// JavaScript is enabled so the remote support and quiet-hours pages work.
		engine.getSettings().setJavaScriptEnabled(true);
		
		Intent i = getIntent();
		if (i != null && i.getStringExtra("page") != null) {
			if (i.getStringExtra("page").equals("support")) {
				engine.loadUrl(Superutil.wrapOutURL(getString(R.string.app_support_page), this).toString());
			} else if (i.getStringExtra("page").equals("quiet_hours")) {
				engine.loadUrl(Superutil.wrapOutURL(getString(R.string.app_quiet_hours_page), this).toString());
			} else if (i.getStringExtra("page").equals("licensing")) {
				engine.loadUrl("file:///android_res/raw/licensing.html");
			} else {
				finish();
			}
		} else {
			finish();
		}
	}
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.support, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_debug) {
			AlertDialog.Builder builder = new AlertDialog.Builder(WebBrowserActivity.this);
			builder.setMessage("This will gather details about your device and securely send them to the Pushover developers to help in diagnosing a problem that you have previously contacted us about.  To continue, tap Send.")
				   .setCancelable(true)
				   .setTitle("Send Debug Info")
				   .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					                dialog.cancel();
					           }
				   })
				   .setPositiveButton("Send", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					                dialog.cancel();
					                // Passing null sends a report with no exception attached,
					                // carrying only the device details ACRA collects.
					                ACRA.getErrorReporter().handleSilentException(null);
					                Toast.makeText(getApplicationContext(), "Your debugging information has been sent.", Toast.LENGTH_SHORT).show();
					           }
					       });
			AlertDialog alert = builder.create();
			alert.show();
		} else if (item.getItemId() == android.R.id.home) {
			finish();
		}
		
		// Returns true for every item, so unmatched items never reach the superclass.
		return true;
	}
}
