/*
 * Collects an e-mail and password, checks them locally, posts them to the signup endpoint off the
 * UI thread and acts on the reply. doSignup copies the field texts into instance fields, which the
 * background SignupClient reads, and disables the button. handleSignupResponse then runs on the UI
 * thread and re-enables the button. On success it stores the secret, user id and e-mail in
 * preferences and relies on State.check to see the new signed-up state and move on. A connection
 * failure shows a dialog, an error reply marks the e-mail field, and any other failure shows a
 * server-error dialog.
 */
package net.talrorex.pushover;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SignupActivity extends SherlockActivity {
	private static final String TAG = "Pushover/SignupActivity";
	/**
	 * Most recent dialog, kept so onPause can cancel it when the screen is left.
	 */
	private AlertDialog curAlert;
	/**
	 * Written by doSignup, then read by the background task and, for email, stored in preferences
	 * on success.
	 */
	private String email;
	private String password;
	private String password_conf;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// True only when this activity is the right one for the current state; otherwise
		// State.check has already started the matching activity.
		if (State.check(this)) {
			setContentView(R.layout.signup);
			FontUtils.setRobotoFont(SignupActivity.this, (ViewGroup)getWindow().getDecorView());
			
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} else {
			this.finish();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if (curAlert != null && curAlert.isShowing()) {
			curAlert.cancel();
		}
	}
	
	public void onBackPressed() {
		super.onBackPressed();
		// Slide transition in the opposite direction when leaving the screen.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * All three fields are checked before any request, so each invalid field shows its own error
	 * at once; the request starts only when none failed.
	 */
	public void doSignup(View view) {
    	EditText email_o = (EditText) findViewById(R.id.email);
    	EditText password_o = (EditText) findViewById(R.id.password);
    	EditText password_conf_o = (EditText) findViewById(R.id.password_confirmation);
    	
    	email = email_o.getText().toString();
    	password = password_o.getText().toString();
    	password_conf = password_conf_o.getText().toString();
    	
    	Boolean errs = false;
    	
    	if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
    		email_o.setError("Must be a valid e-mail address.");
    		// Clears the error on the next key press and removes itself; returning false lets the
    		// key be handled normally.
    		email_o.setOnKeyListener(new View.OnKeyListener() {
    			public boolean onKey(View v, int keyCode, KeyEvent event) {
    				EditText et = (EditText) v;
    				et.setError(null);
    				et.setOnKeyListener(null);
    				return false;
    			}
    		});
    		
    		errs = true;
    	}
		
		// A blank password is reported on the password field; the match check runs only for a
		// non-blank password. Example: "a" and "b" puts the error on the confirmation field and
		// clears the one on the password field.
		if (password.equals("")) {
			password_o.setError("Password cannot be blank.");
			password_conf_o.setError(null);
			password_o.setOnKeyListener(new View.OnKeyListener() {
    			public boolean onKey(View v, int keyCode, KeyEvent event) {
    				EditText et = (EditText) v;
    				et.setError(null);
    				et.setOnKeyListener(null);
    				return false;
    			}
    		});
			
			errs = true;
		} else if (!password.equals(password_conf)) {
			password_o.setError(null);
    		password_conf_o.setError("Password confirmation does not match.");
    		password_conf_o.setOnKeyListener(new View.OnKeyListener() {
    			public boolean onKey(View v, int keyCode, KeyEvent event) {
    				EditText et = (EditText) v;
    				et.setError(null);
    				et.setOnKeyListener(null);
    				return false;
    			}
    		});
    		
    		errs = true;
		}
		
		if (!errs) {
			// Disabled while the request is in flight, so a second tap can't start another signup.
			setSignupButtonState(false);
			new SignupClient().execute(this);
		}
    }
	
	public void doShowTerms(View view) {
		String url = getString(R.string.app_homepage) + "terms";
		
		Intent i = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(url);
		
		i.setData(uri);
		startActivity(i);
	}
	
	private void handleSignupResponse(PushoverRestResponse res) {
		// Re-enabled first, so every outcome, exceptions included, leaves the button usable.
		setSignupButtonState(true);
		
		try {
			if (res.status == 1) {
				String secret = res.json.getString("secret");
    			// Also rejects the text "null", which is what a JSON null reads as through
    			// getString.
    			if (secret == null || secret.equals("") || secret.equals("null")) {
    				Log.w(TAG, "Account creation got empty secret");
    				// Throwing sends control to the shared server-error dialog in the catch below.
    				throw new Exception();
    			}

    			String uuid = res.json.getString("id");
    			if (uuid == null || uuid.equals("") || uuid.equals("null")) {
    				Log.w(TAG, "Account creation got empty uuid");
    				throw new Exception();
    			}
    			
    			// store the result in prefs
        		SharedPreferences prefs = Prefs.get(this);
    			SharedPreferences.Editor editor = prefs.edit();
    			editor.putString(Prefs.SECRET, secret);
    			editor.putString(Prefs.USER_UUID, uuid);
    			editor.putString(Prefs.EMAIL, email);
    			// commit() writes synchronously, so State.check below reads the new values.
    			editor.commit();
				
    			// proceed to login
    			if (State.check(SignupActivity.this)) {
    				Log.e(TAG, "finished signing up but still in signup state");
    			} else {
    				finish();
    				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    			}
	        } else if (res.connectionError) {
	        	AlertDialog.Builder builder = new AlertDialog.Builder(SignupActivity.this);
				builder.setMessage("An error occured while trying to connect to the Pushover servers.  Please verify your Internet connection or try again later.")
					   .setCancelable(true)
					   .setTitle("Oops!")
					   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					                dialog.cancel();
					           }
					   });
				curAlert = builder.create();
				curAlert.show();
	        } else {
	        	// A reply that is neither success, connection error nor flagged error is treated
	        	// as unexpected and falls to the catch.
	        	if (!res.error) {
	        		throw new Exception();
	        	}
	        	
	        	EditText email_o = (EditText) findViewById(R.id.email);
	        	// Every flagged error reply is shown as the e-mail already being in use.
	        	email_o.setError("E-mail address is already in use on an account. Please enter another address or login to your existing account by pressing the back button.");
	        	email_o.setOnKeyListener(new View.OnKeyListener() {
	    			public boolean onKey(View v, int keyCode, KeyEvent event) {
	    				EditText et = (EditText) v;
	    				et.setError(null);
	    				et.setOnKeyListener(null);
	    				return false;
	    			}
	    		});
	    		
	    		email_o.requestFocus();
	        }
		} catch (Exception e) {
    		Log.e(TAG, "error storing signup", e);
    		
    		AlertDialog.Builder builder = new AlertDialog.Builder(SignupActivity.this);
			builder.setMessage("An error occured on the server while trying to create your account.  Please try again later.")
				   .setCancelable(true)
				   .setTitle("Oops!")
				   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				   });
			curAlert = builder.create();
			curAlert.show();
    	}
	}
	
	private void setSignupButtonState(Boolean what) {
        Button signupButton = (Button) findViewById(R.id.signup_button);
        signupButton.setEnabled(what);
	}
	
	private class SignupClient extends AsyncTask<Context, Void, PushoverRestResponse> {
		@Override
	    protected PushoverRestResponse doInBackground(Context... ctx) {
	    	// The activity passed to execute() in doSignup.
	    	Context context = ctx[0];
	    	
	    	// build the request
	    	List<NameValuePair> params = new ArrayList<NameValuePair>();
	    	params.add(new BasicNameValuePair("email", email));
	    	params.add(new BasicNameValuePair("password", password));
	        
	        PushoverRestClient client = new PushoverRestClient(context);
	        
	        // Runs on the background thread; the response reaches the UI thread through
	        // onPostExecute.
	        PushoverRestResponse res = client.post(PushoverRestClient.SIGNUP_URL, params);
	        
	        return res;
	    }
		
	    @Override
	    protected void onPostExecute(PushoverRestResponse res) {
	    	handleSignupResponse(res);
		}
	}
}
