package net.talrorex.pushover;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * SubscriptionBrowser provides access to a WebView instance
 * to manage subscriptions.
 */
public class SubscriptionBrowserActivity extends SherlockActivity {
    private static final String TAG = "Pushover/SubscriptionBrowserActivity";

    /**
     * Whether this activity is currently visible.
     */
    static boolean areVisible = false;

    /**
     * onCreate for activity Post initialization
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        this.setContentView(R.layout.subscription_browser);
        ViewGroup decor = (ViewGroup) this.getWindow().getDecorView();
        FontUtils.setRobotoFont(this, decor);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Find the subscription-browser webview and load the subscriptions into place.
        final WebView engine = (WebView) findViewById(R.id.subscription_browser_webview);
        engine.setWebViewClient(new PWebViewClient());
        engine.setWebChromeClient(new WebChromeClient());
        engine.getSettings().setJavaScriptEnabled(true);

        // Check for sub_id format the subscriptions outbound URL appropriately.
        Bundle subInfo = null;
        // getLong returns 0 for a missing key, so 0 means no subscription was given and the
        // general subscriptions page is loaded.
        Long subId = 0L;
        Intent i = this.getIntent();
        if (i != null) {
            subInfo = i.getExtras();
            if (subInfo != null) subId = subInfo.getLong("sub_id");
        }

        if (subInfo != null && subId != null && subId != 0L) {
            this.setTitle(this.getResources().getText(R.string.subscribe_manage_title).toString());
            // The id is appended to the edit page string; id 42 gives that string followed by
            // "42".
            engine.loadUrl(Superutil.wrapOutURL(this.getString(R.string.app_subscription_edit_page) + subId, this).toString());
        } else {
            this.setTitle(this.getResources().getText(R.string.subscribe_browser_title).toString());
            engine.loadUrl(Superutil.wrapOutURL(this.getString(R.string.app_subscriptions_page), this).toString());
        }
    }

    /**
     * Web-client subclass that keeps all link loads inside the WebView
     */
    public class PWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false makes the WebView load the link itself rather than hand it to
            // another app.
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // Unlike SubscriptionActivity, no activity is started, so Back returns to whatever is
        // below this one in the stack.
        finish();
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Takes a View so it can serve as a layout onClick handler.
     */
    public void onBackPressed(View view) {
        onBackPressed();
    }

    /**
     * onOptionsItemSelected Event-Handler Switch based on ID of resource item-clicked
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go home
                onBackPressed();
                ret = true;
                break;
            default:
                // If not handled, receive the click via the system
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
}
