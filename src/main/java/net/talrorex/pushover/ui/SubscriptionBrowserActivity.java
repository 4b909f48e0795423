/*
 * Shows a subscription page in a WebView with JavaScript and browser dialogs enabled. The request
 * carries the chosen account's secret as a bearer Authorization header, along with an app header.
 * The account comes from the "account_id" extra, or from the active account when that extra is
 * missing or not positive, and "sub_id" is appended to the subscription URL.
 * SubscriptionWebViewClient keeps links to the service's own host and its subdomains inside the
 * WebView and hands every other link to an external app.
 */
package net.talrorex.pushover.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import e3.AppLog;

import h3.Account;
import h3.AppSettings;
import h3.AppUtils;

import java.util.HashMap;
import java.util.Map;

import net.talrorex.pushover.R;

public class SubscriptionBrowserActivity
    extends AppCompatActivity
{
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
    }

    /**
     * Takes a View so a layout onClick attribute can use it, and behaves like the back key.
     */
    public void onBackPressed(View v) {
        onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState) {
        setTheme(AppSettings.getThemeResource(this));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_subscription_browser);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        WebView webView = (WebView) findViewById(R.id.subscription_webview);
        webView.setWebViewClient(new SubscriptionWebViewClient()); // open non-Pushover links externally
        webView.setWebChromeClient(new WebChromeClient()); // enables window.alert(), window.confirm(), etc
        webView.getSettings().setJavaScriptEnabled(true);

        // Both stay 0 when there are no extras. The account then falls back to the active one.
        Long sub_id = 0L;
        Long account_id = 0L;
        Intent intent = getIntent();

        Bundle extras = null;
        if (intent != null) {
            extras = intent.getExtras();
            if (extras != null) {
                sub_id = extras.getLong("sub_id");
            }
        }

        if (extras != null) {
            account_id = extras.getLong("account_id", 0);
        }

        Account account;
        if (account_id > 0) {
            account = Account.getById(this, account_id);
        } else {
            account = Account.getActive(this);
        }

        Map<String, String> headers = new HashMap<>();
        // With no account or no secret the page loads without an Authorization header.
        if (account != null && account.secret != null) {
            headers.put("Authorization", "Bearer " + account.secret);
        }
        headers.put("X-Pushover-App", AppUtils.getAppHeader(this));

        setTitle(getResources().getText(R.string.b_select).toString());

        // Example: sub_id 42 appends "42" to the subscription_url string before AppUtils.buildUrl
        // adds the account.
        String url = getString(R.string.subscription_url) + sub_id;
        String resultURL = AppUtils.buildUrl(url, this, account).toString();

        webView.loadUrl(resultURL, headers);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();

        if (itemID == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Both overloads are kept so that both the request-based callback and the older string-based
     * callback route through shouldOpenExternally.
     */
    public class SubscriptionWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return shouldOpenExternally(view, uri);
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            Uri uri = Uri.parse(urlString);
            return shouldOpenExternally(view, uri);
        }

        /**
         * Returns false for the service's host or any subdomain, so the WebView loads it. Anything
         * else, including a URI with no host, is sent to an ACTION_VIEW intent. NEW_TASK is added
         * because the view's context may not be an activity. It returns true even if the launch
         * fails, so the WebView never loads that link itself.
         */
        private boolean shouldOpenExternally(WebView view, Uri uri) {
            String host = uri.getHost();
            if (host != null && (host.equals("pushover.net") || host.endsWith(".pushover.net"))) {
                return false;
            }
            try {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            catch (Exception e) {
                AppLog.error("Pushover/SubscriptionBrowser", "failed launching external url " + uri, e);
            }
            return true;
        }
    }
}
