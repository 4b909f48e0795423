/*
 * Login screen that trades an e-mail address and password for an account secret. doLogin reads
 * both fields into instance fields, shows a spinner and starts LoginClient, which posts them with
 * the device UUID off the UI thread; onPostExecute hands the response to handleLoginResponse back
 * on the UI thread. A successful reply is stored in Prefs and the activity finishes once
 * State.check no longer holds, while failures show a dialog or a field error. curAlert is the
 * single dialog slot shared by all these paths.
 */
package net.talrorex.pushover;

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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginActivity extends SherlockActivity {
    private String email;
    private String password;
    private static final String TAG = "Pushover/LoginActivity";
    /**
     * At most one dialog is tracked here; each new dialog replaces the reference, and onPause and
     * showProgressDialog cancel whatever it holds.
     */
    private Dialog curAlert;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The form is shown only while State.check passes; otherwise the activity closes at once.
        if (State.check(this)) {
            setContentView(R.layout.login);
            FontUtils.setRobotoFont(this, (ViewGroup)getWindow().getDecorView());
            if (!DeviceRegistrar.checkPlayServices(this)) {
            	Toast.makeText(this, "No Google Play Services installed, exiting.", Toast.LENGTH_SHORT).show();
            	finish();
            }
        } else {
            finish();
        }
    }

    public void onPause() {
        super.onPause();
        // Cancelling on pause keeps a dialog from staying up once the activity is no longer in
        // front.
        if (curAlert != null && curAlert.isShowing()) {
            curAlert.cancel();
        }
    }

    public void onResume() {
        super.onResume();
        String e = Prefs.getEmail(this);
        // Prefills the e-mail box with a previously saved address; an empty or absent one leaves
        // the field as it is.
        if (e != null && !e.equals("")) {
            EditText email = (EditText) findViewById(R.id.email);
            email.setText(Prefs.getEmail(this));
        }
    }

    public void doForgotPassword(View view) {
        String url = getString(R.string.app_homepage)+"login/forgot_password";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri u = Uri.parse(url);
        intent.setData(u);
        startActivity(intent);
    }

    public void doLogin(View view) {
        // The spinner is not cancelable, so it stays until handleLoginResponse replaces it.
        showProgressDialog("Logging in...");
        this.email = ((EditText) findViewById(R.id.email)).getText()
                                                          .toString();
        this.password = ((EditText) findViewById(R.id.password)).getText()
                                                                .toString();
        // LoginClient reads the email and password fields of this activity, so they must be set
        // before execute.
        new LoginClient().execute(this);
    }

    public void doSignup(View view) {
        Intent intent = new Intent(this, SignupActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void handleLoginResponse(PushoverRestResponse res) {
        // A null text only cancels the spinner without showing a new dialog.
        showProgressDialog(null);
        try {
            if (res.status == 1) {
                String secret = res.json.getString("secret");
                // The literal text null is rejected along with empty and missing values; throwing
                // lands in the catch below, which shows the generic server error.
                if (secret == null || secret.equals("") || secret.equals("null")) {
                    Log.w(TAG, "Account login got empty secret");
                    throw new Exception();
                }
                String uuid = res.json.getString("id");
                if (uuid == null || uuid.equals("") || uuid.equals("null")) {
                    Log.w(TAG, "Account login got empty uuid");
                    throw new Exception();
                }
                // Secret, user id and e-mail go into one editor and are committed together below.
                SharedPreferences prefs = Prefs.get(this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(Prefs.SECRET, secret);
                editor.putString(Prefs.USER_UUID, uuid);
                editor.putString(Prefs.EMAIL, email);

                try {
	                // device_name is optional: a missing key throws inside this inner try and is
	                // ignored, leaving any stored name untouched.
	                String name = res.json.getString("device_name");
	                if (name != null && !name.equals("") && !name.equals("null")) {
	                	editor.putString(Prefs.DEVICE_NAME, name);
	                }
                } catch (Exception e) {
                	// no device name returned from server
                }
                editor.commit();

                // Leaving the screen depends on State.check now failing; if it still passes, the
                // activity stays and the error is only logged.
                if (State.check(this)) {
                	Log.e(TAG, "finished logging in but still in login state");
                } else {
	                finish();
	                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            } else if (res.connectionError) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("An error occurred while trying to connect to the Pushover servers.  Please verify your Internet connection or try again later.")
                       .setCancelable(true)
                       .setTitle("Oops!")
                       .setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                curAlert = builder.create();
                curAlert.show();
            } else if (res.error) {
                EditText p = (EditText) findViewById(R.id.password);
                p.setError("E-mail address and/or password are incorrect.");
                // The listener removes itself and the error on the first key press, and returning
                // false lets that key still reach the field.
                p.setOnKeyListener(new View.OnKeyListener() {
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            EditText et = (EditText) v;
                            et.setError(null);
                            et.setOnKeyListener(null);
                            return false;
                        }
                    });
                p.requestFocus();
            } else {
                // Any other reply is handled as a server error by the catch below.
                throw new Exception();
            }
        } catch (Exception e) {
            Log.e(TAG, "error storing login", e);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("An error occurred on the server while trying to login.  Please try again later.")
                   .setCancelable(true)
                   .setTitle("Oops!")
                   .setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
            curAlert = builder.create();
            curAlert.show();
        }
    }

    private class LoginClient
        extends AsyncTask<Context, Void, PushoverRestResponse> {
        protected PushoverRestResponse doInBackground(Context... ctx) {
            Context context = ctx[0];

            //fetch data
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("email", email));
            params.add(new BasicNameValuePair("password", password));
            // The device UUID from Prefs goes with the credentials on every login request.
            params.add(new BasicNameValuePair("device_uuid", Prefs.getDeviceUUID(LoginActivity.this)));
            PushoverRestResponse res = new PushoverRestClient(context).post(PushoverRestClient.LOGIN_URL,
                    params);

            return res;
        }

        protected void onPostExecute(PushoverRestResponse res) {
            // Runs on the UI thread, so the dialogs and field errors in handleLoginResponse can
            // touch views.
            handleLoginResponse(res);
        }
    }

    /**
     * Cancels any dialog in curAlert, then, for non-null text, shows an uncancelable indeterminate
     * spinner and keeps it in curAlert so the next call or onPause can dismiss it.
     */
    public void showProgressDialog(String text) {
        if (curAlert != null && curAlert.isShowing()) {
            curAlert.cancel();
        }
        if (text != null) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage(text);
            curAlert = dialog;
            curAlert.show();
        }
    }


}
