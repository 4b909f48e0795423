/*
 * Signs a user in on a login screen: it reads the email and password, sends them on a background
 * task to the users/login endpoint, and turns the reply into a stored account, a two-factor
 * hand-off or an error dialog. onCreate first checks that the device is still in the login state
 * and which kinds of account are already present, and with no accounts it may instead log in from
 * an instant-login link in the launching intent. The email and password fields are shared by
 * doLogin, the task and the response handler. The single dialog field holds whichever progress or
 * alert dialog is current, so later dialogs and onPause can dismiss it.
 */
package net.talrorex.pushover.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import core.AppLog;
import core.ApiClient;
import core.ApiResponse;

import data.Account;
import data.AppSettings;
import data.LoginStateHelper;
import data.AppUtils;

import net.talrorex.pushover.R;

import java.util.HashMap;

public class LoginActivity extends AppCompatActivity {

    /**
     * Filled by doLogin and read later by LoginTask on a worker thread, and again when the
     * credentials are passed on for two-factor login.
     */
    private String email;
    private String password;
    /**
     * Reset in onCreate; only the third tap does anything, because the check is for equality with
     * 3.
     */
    private int tapCount;

    /**
     * The dialog currently tracked; showProgress and each alert branch overwrite it, so at most
     * one is held at a time.
     */
    private Dialog dialog;

    public void doForgotPassword(View v) {
        // Builds the reset-password address by appending a path to a base URL kept as a string
        // resource, then hands it to whatever app handles VIEW intents.
        String url = getString(2131820581) + "login/forgot_password";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * The spinner goes up and both fields are stored before the task starts, because the task
     * reads them. THREAD_POOL_EXECUTOR runs it alongside other AsyncTasks instead of queuing it
     * behind them.
     */
    public void doLogin(View v) {
        showProgress(getString(2131820670));

        email = ((EditText) findViewById(R.id.email)).getText().toString();
        password = ((EditText) findViewById(R.id.password)).getText().toString();

        new LoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    public void doSignup(View v) {
        Intent i = new Intent(this, SignupActivity.class);
        startActivity(i);
        // The transition override has to follow startActivity to apply. Finishing keeps Back from
        // returning to this screen.
        overridePendingTransition(2130771994, 2130771995);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that the views inflated afterwards use
        // it.
        setTheme(AppSettings.getThemeResId(this));
        super.onCreate(savedInstanceState);

        if (LoginStateHelper.isInLoginState(this)) {
            setContentView(2131492900);

            int loginCase = Account.getLoginType(this);
            // Type 3 means both a personal and a teams account are present, so nothing more can be
            // added. The dialog cannot be dismissed except by its button, which closes the
            // activity, and the return skips the rest of setup.
            if (loginCase == 3) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("This device is already logged into a personal Pushover account and a Pushover for Teams account.")
                        .setCancelable(false)
                        .setTitle(2131820648)
                        .setPositiveButton(2131820704, (dialog, i) -> {
                            dialog.cancel();
                            finish();
                        });
                builder.create().show();
                return;
            }

            // Count taps on the logo.
            tapCount = 0;
            ImageView logo = findViewById(R.id.logo);
            if (logo != null) {
                logo.setOnClickListener(view -> {
                    // Pre-increment: taps 1 and 2 do nothing, tap 3 exports the log and shows a
                    // toast, and taps 4 onward do nothing until onCreate runs again.
                    if (++tapCount == 3) {
                        AppLog.debug("Pushover/LoginActivity", "tapped logo 3 times");
                        AppLog.exportLog();
                        Toast.makeText(LoginActivity.this, 2131820626, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // The link login and the AppUtils.setUp call are tried only when no account exists
            // yet.
            if (Account.getAccountCount(this) == 0) {
                // Attempt a web login if the intent has the proper data on it.
                Intent intent = getIntent();
                String intentAction = intent.getAction();

                if (intentAction != null && intentAction.equals(Intent.ACTION_VIEW)) {
                    Uri uri = intent.getData();
                    // Only data starting with this exact prefix is accepted; any other VIEW data
                    // is just logged. On a match, the whole link goes to ApiClient.loginWithUrl
                    // and the return skips AppUtils.setUp.
                    if (uri != null && uri.toString().startsWith("https://pushover.net/login/instant/")) {
                        ApiClient apiClient = new ApiClient(this);
                        Toast.makeText(this, 2131820821, Toast.LENGTH_SHORT).show();
                        apiClient.loginWithUrl(uri.toString());
                        return;
                    } else {
                        AppLog.info("Pushover/LoginActivity", "got android.intent.action.VIEW intent but bogus data: " + uri);
                    }
                }
                AppUtils.setUp(this);
            }
        } else {
            AppLog.info("Pushover/LoginActivity", "not our state, finishing");
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancelling here keeps a progress or alert dialog from outliving the paused activity's
        // window.
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Passing null only dismisses the current dialog. Any other message replaces it with a spinner
     * that cannot be cancelled, so the user cannot dismiss it while the request runs.
     */
    public void showProgress(String msg) {
        if (dialog != null && dialog.isShowing())
            dialog.cancel();
        if (msg == null)
            return;

        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(msg);
        this.dialog = dialog;
        this.dialog.show();
    }

    private void handleLoginResponse(ApiResponse response) {
        // The task result can arrive after the activity has closed, and showing a dialog then
        // would fail, so the result is dropped.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        // Clears the spinner before any outcome is shown.
        showProgress(null);

        try {
            AppLog.info("Pushover/LoginActivity", "login response status: " + response.status + " (" + response.httpCode + ")");

            // Status 1 is success, but the secret and id must still be non-empty and not the
            // literal text "null". Throwing sends both failures to the generic error dialog in the
            // catch block.
            if (response.status == 1) {
                String secret = response.json.getString("secret");
                if (secret == null || secret.equals("") || secret.equals("null")) {
                    AppLog.warn("Pushover/LoginActivity", "account login got empty secret");
                    throw new Exception();
                }
                String uuid = response.json.getString("id");
                if (uuid == null || uuid.equals("") || uuid.equals("null")) {
                    AppLog.error("Pushover/LoginActivity", "account login got empty uuid");
                    throw new Exception();
                }

                // User logged into Pushover for Teams if org is present
                String orgName = null;
                if (response.json.has("team") && !response.json.isNull("team")) {
                    orgName = response.json.getString("team");
                }
                // The login is a teams login only when the team key is present, not JSON null, and
                // non-empty.
                boolean isTeams = orgName != null && !orgName.isEmpty();

                // Determine login account type. Personal or Teams...if user tries to sign into a
                // different account than what is already in place, notify and exit.
                int loginCase = Account.getLoginType(this);
                // Type 1 (personal present) rejects another personal login, type 2 (teams present)
                // rejects another teams login, and type 3 rejects every login. Any other type goes
                // ahead. The dialog can be dismissed and the activity stays open for another try.
                if ((loginCase == 1 && !isTeams) || (loginCase == 2 && isTeams) || loginCase == 3) {
                    String msg;
                    switch (loginCase) {
                        case 1:
                            msg = "This device is already logged into a personal Pushover account.  Only a Pushover for Teams account may be added.";
                            break;
                        case 2:
                            msg = "This device is already logged into a Pushover for Teams account.  Only a personal account may be added.";
                            break;
                        case 3:
                        default:
                            msg = "This device is already logged into a personal Pushover account and a Pushover for Teams account.";
                            break;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(msg)
                            .setCancelable(true)
                            .setTitle(2131820648)
                            .setPositiveButton(2131820704, (dialog, i) -> {
                                dialog.cancel();
                            });
                    dialog = builder.create();
                    dialog.show();
                    return;
                }

                String myNickname = null;
                try {
                    // The device name is optional: a lookup error is ignored, and an empty string
                    // or the text "null" is stored as null.
                    myNickname = response.json.getString("device_name");
                    if (myNickname != null && (myNickname.equals("") || myNickname.equals("null")))
                        myNickname = null;
                } catch (Exception e) {
                    /* not critical */
                }
                Account.add(this, uuid, secret, email, orgName, myNickname);

                // Mark that the device has logged in at some point.
                SharedPreferences prefs = AppSettings.getPreferences(this);
                prefs.edit().putBoolean(AppSettings.KEY_HAS_LOGGED_IN, true).apply();

                // If adding the account has not taken the device out of the login state, the
                // activity stays open instead of finishing.
                if (LoginStateHelper.isInLoginState(this)) {
                    AppLog.warn("Pushover/LoginActivity", "finished logging in but still in login state");
                    return;
                }

                // Sets the exit animation, then control falls through to the finish call at the
                // end.
                overridePendingTransition(2130771994, 2130771995);
            } else if (response.connectionError) {
                AppLog.warn("Pushover/LoginActivity", "login got connection error");

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Includes the reported error text when there is one, and otherwise shows the
                // fixed connection message.
                builder.setMessage(response.errorMessage != null ? getString(2131820644, response.errorMessage) : getString(2131820643))
                        .setCancelable(true)
                        .setTitle(2131820705)
                        .setPositiveButton(2131820704, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                dialog = builder.create();
                dialog.show();
                return;
            } else if (response.connected) {
                AppLog.warn("Pushover/LoginActivity", "login connected but got error status " + response.httpCode);
                // 412 starts two-factor login with the same credentials and breaks, so the
                // activity then finishes. 409 shows the server's message if getString returns one;
                // if it returns null there is no break, and control falls into default.
                switch (response.httpCode) {
                    case 412:
                        Intent i = new Intent(this, TwoFactorActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        i.putExtra("email", email);
                        i.putExtra("password", password);
                        startActivity(i);
                        break;
                    case 409:
                        if (response.json.getString("message") != null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage(response.json.getString("message"))
                                    .setCancelable(true)
                                    .setTitle(2131820648)
                                    .setPositiveButton(2131820704, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            dialog = builder.create();
                            dialog.show();
                            return;
                        }
                    default:
                        // Puts an error on the password field. The first key event clears it and
                        // removes this listener; returning false lets the key be handled as usual,
                        // so typing is not swallowed.
                        EditText et = findViewById(R.id.password);
                        et.setError(getString(2131820669));
                        et.setOnKeyListener(new View.OnKeyListener() {
                            public boolean onKey(View v, int code, KeyEvent event) {
                                EditText et = (EditText) v;
                                et.setError(null);
                                et.setOnKeyListener(null);
                                return false;
                            }
                        });
                        et.requestFocus();
                        return;
                }
            } else {
                // Not successful, not a connection error and not connected: treated as a failure
                // by the catch block.
                throw new Exception();
            }
        } catch (Exception e) {
            // Any exception in the block lands here, including a failed JSON lookup. The user sees
            // a generic dialog and the activity stays open.
            AppLog.logException("Pushover/LoginActivity", "error storing login", e);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(2131820645)
                    .setCancelable(true)
                    .setTitle(2131820705)
                    .setPositiveButton(2131820704, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            dialog = builder.create();
            dialog.show();
            return;
        }

        // Reached only after a successful login that has left the login state, or after the
        // two-factor hand-off. An exception from finish is ignored.
        try {
            finish();
        } catch (Exception e) {
        }
    }

    /**
     * The Context comes in as the task's parameter. login runs on a worker thread, and its result
     * is passed to handleLoginResponse on the main thread.
     */
    private class LoginTask extends AsyncTask<Context, Void, ApiResponse> {
        protected ApiResponse login(Context... contexts) {
            Context ctx = contexts[0];
            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("email", email);
            parameters.put("password", password);
            // Sends the email and password captured by doLogin as the request parameters.
            return new ApiClient(ctx).request("/users/login.json", parameters);
        }

        protected void handleResult(ApiResponse r) {
            handleLoginResponse(r);
        }

        @Override
        protected ApiResponse doInBackground(Context... contexts) {
            return login(contexts);
        }

        /**
         * onPostExecute runs on the main thread, which is why the response handler can build
         * dialogs and change views.
         */
        protected void onPostExecute(ApiResponse r) {
            handleResult(r);
        }
    }
}
