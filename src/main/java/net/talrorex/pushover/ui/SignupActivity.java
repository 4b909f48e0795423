/*
 * Lets a new user create an account: input is checked on the main thread, then an email and
 * password POST goes to "/users.json" on a background thread. doSignup copies the fields into
 * email, password and confirmPassword, which SignupTask reads while it runs. handleSignupResponse
 * then branches on the response. Status 1 saves an Account and the logged-in flag, a connection
 * error or a 409 with a message shows a dialog, other connected errors mark the email field, and
 * anything else ends in a generic error dialog. onCreate closes the screen unless LoginStateHelper
 * reports signup state.
 */
package net.talrorex.pushover.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import e3.ApiClient;
import e3.ApiResponse;
import e3.AppLog;

import h3.Account;
import h3.AppSettings;
import h3.AppUtils;
import h3.LoginStateHelper;

import java.util.HashMap;

import net.talrorex.pushover.R;

public class SignupActivity extends AppCompatActivity {

    /**
     * Written by doSignup before the task starts, and read by SignupTask on its background thread.
     */
    private String email;
    private String password;
    private String confirmPassword;

    /**
     * The last error dialog shown, kept so onPause can cancel it.
     */
    private AlertDialog signupDialog;

    private void handleSignupResponse(ApiResponse apiResponse) {
        // A finished activity gets no dialog. For every other outcome the button is enabled again
        // before branching.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        setSignupButtonEnabled(true);

        try {
            AppLog.info("Pushover/SignupActivity", "in signup response with status " + apiResponse.status);

            if (apiResponse.status == 1) {
                // Store the new account's credentials
                String secret = apiResponse.json.getString("secret");
                // The text "null" also counts as missing. Throwing leads to the catch block and
                // the generic error dialog, and no account is saved.
                if (secret == null || secret.equals("") || secret.equals("null")) {
                    AppLog.warn("Pushover/SignupActivity", "account creation got empty secret");
                    throw new Exception();
                }

                String uuid = apiResponse.json.getString("id");
                if (uuid == null || uuid.equals("") || uuid.equals("null")) {
                    AppLog.warn("Pushover/SignupActivity", "account creation got empty uuid");
                    throw new Exception();
                }

                Account newAccount = new Account();
                newAccount.id     = uuid;
                newAccount.secret = secret;
                newAccount.email  = email;
                // The account is stored before the logged-in flag is set.
                newAccount.save(this);

                AppSettings.getPrefs(this).edit().putBoolean(AppSettings.KEY_LOGGED_IN, true).apply();

                // If signup state still holds, the screen stays as is. Otherwise it closes with the
                // back transition.
                if (LoginStateHelper.isInSignupState(this)) {
                    AppLog.debug("Pushover/SignupActivity", "finished signing up but still in signup state");
                }
                else {
                    finish();
                    overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
                }

                return;
            }

            // Checked before connected, so a failed connection never reaches the HTTP status
            // branch.
            if (apiResponse.connectionError) {
                int errorString = R.string.connection_error;
                AppLog.debug("Pushover/SignupActivity", "signup got connection error");

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(errorString)
                       .setCancelable(true)
                       .setTitle(R.string.error_title)
                       .setPositiveButton(R.string.error_dismiss_btn, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               dialog.cancel();
                           }
                       });
                signupDialog = builder.create();
                signupDialog.show();
                return;
            }

            if (apiResponse.connected) {
                AppLog.debug("Pushover/SignupActivity", "signup connected but got error with status " + apiResponse.httpCode);

                // A 409 with a message shows the server's own text under an "account already"
                // title.
                if (apiResponse.httpCode == 409 && apiResponse.json.getString("message") != null) {
                    String errorString = apiResponse.json.getString("message");

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(errorString)
                           .setCancelable(true)
                           .setTitle(R.string.account_already)
                           .setPositiveButton(R.string.error_dismiss_btn, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                    });
                    signupDialog = builder.create();
                    signupDialog.show();
                    return;
                }

                // Any other error from a reachable server is shown on the email field. The key
                // listener clears it on the next key press.
                EditText emailView = (EditText) findViewById(R.id.email);
                emailView.setError(getString(2131820831));
                emailView.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        EditText et = (EditText) v;
                        et.setError(null);
                        et.setOnKeyListener(null);
                        return false;
                    }
                });
                emailView.requestFocus();
                return;
            }

            // The response is neither success, nor connection error, nor connected, so it is
            // handled as the generic signup error.
            throw new Exception();
        } catch (Exception e) {
            AppLog.error("Pushover/SignupActivity", "error storing signup", e);

            int errorString = R.string.signup_error;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(errorString)
                   .setCancelable(true)
                   .setTitle(R.string.error_title)
                   .setPositiveButton(R.string.error_dismiss_btn, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           dialog.cancel();
                       }
                   });
            signupDialog = builder.create();
            signupDialog.show();
        }
    }

    private void setSignupButtonEnabled(Boolean enabled) {
        ((Button) this.findViewById(R.id.sign_in_button)).setEnabled(enabled);
    }

    /**
     * Finishes after starting the login screen, so back does not return here.
     */
    public void doLogin(View v) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setPackage(getApplicationContext().getPackageName());
        startActivity(intent);
        overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);

        finish();
    }

    public void doShowTerms(View v) {
        // The address is the site string resource followed by "terms".
        String url = getString(R.string.pushover_www) + "terms";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    public void doSignup(View v) {
        EditText emailView           = (EditText) findViewById(R.id.email);
        EditText passwordView        = (EditText) findViewById(R.id.password);
        EditText confirmPasswordView = (EditText) findViewById(R.id.password2);

        email           = emailView.getText().toString();
        password        = passwordView.getText().toString();
        confirmPassword = confirmPasswordView.getText().toString();

        // Every check runs before returning, so several fields can show errors at once.
        boolean errored = false;

        // valid email address?
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            errored = true;
            emailView.setError(getString(R.string.error_invalid_email));
            // On the first key press the listener clears the error and removes itself. Returning
            // false lets the key still reach the field.
            emailView.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    EditText et = (EditText) v;
                    et.setError(null);
                    et.setOnKeyListener(null);
                    return false;
                }
            });
        }

        // valid non-blank password?
        if (password.equals("")) {
            errored = true;
            passwordView.setError(getString(R.string.error_required_password));
            confirmPasswordView.setError(null);
            passwordView.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    EditText et = (EditText) v;
                    et.setError(null);
                    et.setOnKeyListener(null);
                    return false;
                }
            });
        } else if (!password.equals(confirmPassword)) {
            errored = true;
            passwordView.setError(null);
            confirmPasswordView.setError(getString(R.string.error_nonmatching_passwords));
            confirmPasswordView.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    EditText et = (EditText) v;
                    et.setError(null);
                    et.setOnKeyListener(null);
                    return false;
                }
            });
        }

        if (errored) {
            return;
        }

        // Stays disabled until handleSignupResponse re-enables it, which blocks a second submit
        // while the request is running.
        setSignupButtonEnabled(false);
        // The thread pool executor lets this run beside other AsyncTasks instead of waiting in the
        // serial queue.
        new SignupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
    }

    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate for it to apply to this screen's views.
        setTheme(AppSettings.getThemeResource(this));
        super.onCreate(savedInstanceState);

        if (LoginStateHelper.isInSignupState(this)) {
            setContentView(R.layout.activity_register);

            AppUtils.initView(this);
        } else {
            // Outside signup state the screen closes without setting a layout.
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancels an open error dialog so it does not outlive the paused screen.
        if (signupDialog != null && signupDialog.isShowing()) {
            signupDialog.cancel();
        }
    }

    private class SignupTask extends AsyncTask<Context, Void, ApiResponse> {
        /**
         * Reads email and password from the activity at the time the task runs. The result goes to
         * handleSignupResponse on the main thread through onPostExecute.
         */
        protected ApiResponse signupInBackground(Context... contexts) {
            Context context = contexts[0];

            HashMap<String, String> data = new HashMap<String, String>();
            data.put("email", email);
            data.put("password", password);

            ApiClient api = new ApiClient(context);

            return api.post("/users.json", data);
        }

        protected void onSignupFinished(ApiResponse apiResponse) {
            handleSignupResponse(apiResponse);
        }

        @Override
        protected ApiResponse doInBackground(Context... activities) {
            return signupInBackground(activities);
        }

        @Override
        protected void onPostExecute(ApiResponse apiResponse) {
            onSignupFinished(apiResponse);
        }
    }
}
