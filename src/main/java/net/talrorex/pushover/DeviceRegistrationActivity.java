/*
 * Lets the user name this device and register it with the Pushover servers. onCreate fills in a
 * suggested or stored name, checks Play Services and starts listening for logout and
 * registration-error broadcasts. doDeviceRegistration validates the name, shows a spinner, starts
 * listening for NOW_REGISTERED and calls DeviceRegistrar.register. The first NOW_REGISTERED
 * broadcast stores the provider id and starts DeviceRegistrationClient, which posts the
 * registration in the background and passes the response to handleRegistrationResponse on the main
 * thread. The receivers, dialogs and background task share the name, provider_device_id,
 * delete_old_device and done_registration fields, and curAlert holds the one dialog on screen.
 */
package net.talrorex.pushover;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DeviceRegistrationActivity extends SherlockActivity {
	private final static String TAG = "Pushover/DeviceRegistrationActivity";

	/**
	 * The single dialog currently on screen, either the progress spinner or an alert, so onPause
	 * and showProgressDialog can cancel whichever one is showing.
	 */
	private AlertDialog curAlert;
	private String name;
	private String provider_device_id;
	/**
	 * When true, the background request adds force=1. It is set for a device that already has a
	 * stored name, or after the user agrees to replace the other device.
	 */
	private Boolean delete_old_device = false;
	/**
	 * Guards mNowRegistered so only one request is sent per attempt. Every failure path resets it
	 * to false so the user can try again.
	 */
	private Boolean done_registration = false;
	
    private final BroadcastReceiver mLoggedOut = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	finish();
        }
    };

    private final BroadcastReceiver mErrorRegistering = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Passing null only dismisses the spinner and opens no new dialog.
        	showProgressDialog(null);
        	done_registration = false;
            Bundle extras = intent.getExtras();
            String err = null;
            if(extras != null) {
            	err = (String)extras.get("error");
            } 
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
        	// The error extra is appended after a colon when it is present and non-empty.
        	// Otherwise the message ends with a generic retry hint.
        	builder.setMessage("An error occurred while trying to setup this device for Android push notifications" +
        			(err != null && !err.isEmpty() ? ": " + err : ".  Please try again."))
        			.setCancelable(true)
        			.setTitle("Error")
        			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int id) {
        					dialog.cancel();
        					// This error closes the screen, unlike the server errors in
        					// handleRegistrationResponse.
        					finish();
        				}
        			});
        	curAlert = builder.create();
        	curAlert.show();
        }
    };

    private final BroadcastReceiver mNowRegistered = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if(done_registration == true)
        	{
        		// only handle the first registration broadcast
        		return;
        	}
        	done_registration = true;
        	// unregisterReceiver throws IllegalArgumentException for a receiver that is not
        	// registered, hence the empty catch. The flag above still covers a broadcast that was
        	// already queued.
        	try { unregisterReceiver(mNowRegistered); } catch(Exception e) { } // just in case
        	
            Bundle extras = intent.getExtras();
            // Cleared before reading, so a broadcast without extras sends a null id rather than
            // one from an earlier attempt.
            provider_device_id = null;
            if(extras != null) {
            	provider_device_id = (String)extras.get("id");
            } 
            
            new DeviceRegistrationClient().execute(context);
        }
    };
        
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		if(!State.check(this))
			finish();
		else {
	    	setContentView(R.layout.add_device);
	    	FontUtils.setRobotoFont(this, (ViewGroup) getWindow().getDecorView());
	        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	        name = Prefs.getDeviceName(this);
	        EditText name_o = (EditText)findViewById(R.id.device_name);
	        // A stored name means this is a re-registration, so the request forces replacement of
	        // the old device record.
	        if(name != null) {
	        	// re-registering a device that already has a name
	        	delete_old_device = true;
	        	name_o.setText(name);
	        } else {
	        	name_o.setText(Superutil.getPracticalDeviceName());
	        }
	        
			if(!DeviceRegistrar.checkPlayServices(this)) {
				Toast.makeText(this, "No Google Play Services installed, exiting.", Toast.LENGTH_SHORT).show();
				finish();
			} else {
		        // These receivers are registered only when Play Services are present. The guarded
		        // unregister calls in onDestroy cover the other path.
		        registerReceiver(mLoggedOut, new IntentFilter("net.talrorex.pushover.LOGGED_OUT"));
		        registerReceiver(mErrorRegistering, new IntentFilter("net.talrorex.pushover.ERROR_REGISTERING"));
			}
		}
    }
    
	@Override
	public void onPause() {
		super.onPause();
		if(curAlert != null && curAlert.isShowing())
			curAlert.cancel();
	}
	
	@Override
	public void onDestroy() {
		try { unregisterReceiver(mErrorRegistering); } catch(Exception e) { } // possibly never registered if Play Services were missing
		try { unregisterReceiver(mNowRegistered); } catch(Exception e) { } // possibly never registered if we didn't register
		try { unregisterReceiver(mLoggedOut); } catch(Exception e) { }
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Clear this so we go through the authentication loop again
		SharedPreferences prefs = Prefs.get(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(Prefs.SECRET);
		editor.commit();
		// Runs after the commit, so the check sees the cleared secret.
		State.check(this);
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right); 
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	if(item.getItemId() == android.R.id.home) {
			// The Up button takes the same path as Back, so it also clears the secret.
			onBackPressed();
    		return true;
    	} else
    		return super.onOptionsItemSelected(item);
	}

	
	public void doDeviceRegistration(View view) {
		EditText name_o = (EditText)findViewById(R.id.device_name);
		name = name_o.getText().toString();
		// The name needs one or more letters, digits, underscores or dashes. For example
		// "my-phone_2" passes, while "my phone" (space) and an empty field fail.
		if(!name.matches("^[a-zA-Z0-9_-]+$")) {
			name_o.setError("Must contain at least one character, and may only contain letters, numbers, dashes, and underscores.");
			// A one-shot listener clears the error on the next key press and then removes itself.
			// It returns false so the key still reaches the field.
			name_o.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					EditText et = (EditText)v;
					et.setError(null);
					et.setOnKeyListener(null);
					return false;
				}
			});
		} else {
			showProgressDialog("Registering with Pushover...");
        	// Drops any registration left over from an earlier tap before registering again.
        	try { unregisterReceiver(mNowRegistered); } catch(Exception e) { } // just in case it's still registered
	        registerReceiver(mNowRegistered, new IntentFilter("net.talrorex.pushover.NOW_REGISTERED"));
            // The activity now waits for the NOW_REGISTERED or ERROR_REGISTERING broadcast it
            // listens for. The spinner stays up until one of them arrives.
            DeviceRegistrar.register(this, false);
		}
	}

	/**
	 * Handles four outcomes in order: success (status 1), connection failure, name conflict, and
	 * anything else. The last throws into the catch, which shows a generic server error.
	 */
	private void handleRegistrationResponse(PushoverRestResponse res) {
		String uuid;
		showProgressDialog(null);
		try {
			if(res.status == 1) {
				uuid = res.json.getString("id");
				// The literal text "null" is also rejected, because a JSON null can read back as
				// that text.
				if(uuid == null || uuid.equals("") || uuid.equals("null")) {
					Log.w(TAG, "Device registration got empty UUID");
					throw new Exception();
				}
				SharedPreferences prefs = Prefs.get(this);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(Prefs.DEVICE_UUID, uuid);
				editor.putString(Prefs.DEVICE_NAME, name);
				editor.commit();
				// A successful save should move the app out of the registration state. If it does
				// not, the screen stays open and the problem is only logged.
				if(!State.check(this)) {
					finish();
				} else {
					Log.e(TAG, "finished registering device but still in registration state");
				}
			} else if(res.connectionError == true) {
				// The screen stays open, so the flag is reset to let the user tap register again.
				done_registration = false;
		        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	builder.setMessage("An error occurred while trying to connect to the Pushover servers.  Please verify your Internet connection or try again later.")
		    			.setCancelable(true)
		    			.setTitle("Oops!")
		    			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int id) {
		    					dialog.cancel();
		    				}
		    			});
		    	curAlert = builder.create();
		    	curAlert.show();
			} else if(res.error == true) {
				// the name is taken by another device; ask whether to replace it
        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        		final DeviceRegistrationActivity activity = this;
        		builder.setMessage("The name \"" + name + "\" is already in use on your account, but is associated with a different device.  Do you want to delete the old device and use the name for this one?")
        			   .setCancelable(true)
        			   .setTitle("Delete Old Device?")
        			   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
        				       public void onClick(DialogInterface dialog, int id) {
        					   dialog.cancel();
        					   delete_old_device = true;
        					   // Retries the same name with force=1, reusing the
        					   // provider_device_id already captured, with no new DeviceRegistrar
        					   // round.
        					   new DeviceRegistrationClient().execute(activity);
        				       }
        			   })
        			   .setNegativeButton("No", new DialogInterface.OnClickListener() {
        	                       public void onClick(DialogInterface dialog, int id) {
        	                   	   dialog.cancel();
        	                   	   delete_old_device = false;
        	                   	   // Declining leaves the screen open so the user can choose a
        	                   	   // different name.
        	                   	   done_registration = false;
        	                       }
        	               });
        		curAlert = builder.create();
        		curAlert.show();
			} else {
				throw new Exception();
			}
		} catch(Exception e) {
			// Also catches JSON errors from getString and a null response, since reading
			// res.status on null throws NullPointerException.
			Log.e(TAG, "error storing device uuid", e);
			done_registration = false;
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage("An error occurred on the server while trying to register your device.  Please try again later.")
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

    /**
     * Runs the network post off the main thread. It reads name, provider_device_id and
     * delete_old_device when it runs, not when it is created.
     */
    private class DeviceRegistrationClient extends AsyncTask<Context,Void,PushoverRestResponse> {

		@Override
		protected PushoverRestResponse doInBackground(Context... ctx) {
			Context context = ctx[0];
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("secret", Prefs.getSecret(context)));
			params.add(new BasicNameValuePair("name", name));
			params.add(new BasicNameValuePair("os", "A"));
			params.add(new BasicNameValuePair("uuid", Prefs.getDeviceUUID(context)));
			params.add(new BasicNameValuePair("provider_device_id", provider_device_id));
			params.add(new BasicNameValuePair("on_gcm", "1"));
			if(delete_old_device == true)
			{
				params.add(new BasicNameValuePair("force", "1"));
			}
			PushoverRestClient client = new PushoverRestClient(context);
			PushoverRestResponse res = client.post(PushoverRestClient.DEVICE_REGISTER_URL, params);
			return res;
		}
		
		@Override
		protected void onPostExecute(PushoverRestResponse res) {
			// onPostExecute runs on the main thread, so the handler can show dialogs.
			handleRegistrationResponse(res);
		}
		
    }

	/**
	 * Cancels any visible dialog first, so at most one is on screen. Null text only dismisses. The
	 * spinner cannot be cancelled, so the user waits for a result.
	 */
	public void showProgressDialog(String text) {
		if(curAlert != null && curAlert.isShowing()) {
			curAlert.cancel();
		}
		if(text != null) {
			ProgressDialog d = new ProgressDialog(this);
			d.setIndeterminate(true);
			d.setCancelable(false);
			d.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			d.setMessage(text);
			curAlert = d;
			curAlert.show();
		}
	}

}
