/*
 * Lets the user name this device and registers it for the account that AccountStore reports as
 * needing registration, closing the screen once the login state moves on. onCreate loads that
 * account and fills the name field, either with the account's stored name (which also turns on
 * forced registration) or with a default guess. doDeviceRegistration checks the provider device id
 * and the name, shows a spinner, and starts RegisterDeviceTask on the thread pool. The task posts
 * to /devices.json off the main thread and hands the reply to handleRegistrationResponse on the
 * main thread, which saves the new ids or shows an error dialog, sometimes with a forced retry.
 * The one alertDialog field holds whichever dialog is up, so the spinner, a new dialog or onPause
 * can cancel it.
 */
package net.talrorex.pushover.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import e3.ApiClient;
import e3.ApiResponse;
import e3.AppLog;

import h3.Account;
import h3.AccountStore;
import h3.AppSettings;
import h3.AppUtils;
import h3.LoginStateHelper;

import java.util.HashMap;

import net.talrorex.pushover.PushoverApplication;
import net.talrorex.pushover.R;

// If we get the LOGGED_OUT broadcast intent, we have to finish().

public class DeviceRegistrationActivity extends AppCompatActivity {
	private static final String TAG = "Pushover/DeviceRegistration";
	/**
	 * Holds whichever dialog is up (an error, a confirmation or the spinner) and is replaced each
	 * time one is shown, so later code can cancel it.
	 */
	private AlertDialog alertDialog;
	/**
	 * When true, the request carries force=1. It is set when the account already has a device name
	 * or when the user accepts the retry after a server error, and the retry dialog's negative
	 * button clears it.
	 */
	private Boolean forceRegister = Boolean.FALSE;
	/**
	 * Loaded in onCreate; the background task reads its uuid and rowId, and the success path
	 * writes the new ids back into it.
	 */
	private Account account;
	/**
	 * Taken from the text field when registration starts and read later by the background task and
	 * the conflict message, so it must be set before the task runs.
	 */
	private String deviceName;
	
	/**
	 * Reached from the back key, from the Up button through onOptionsItemSelected, and from the
	 * neutral button of the missing-provider-id dialog.
	 */
	public void onBackPressed() {
		// Depending on keepRowDormant, the row is either kept with setDormant(true) or deleted.
		// The field is then cleared, so a second call leaves the row alone.
		if(account != null) {
			if(account.keepRowDormant(this)) {
				AppLog.d(TAG, "user cancelled device registration, keeping account row "+account.rowId+" dormant");
				account.setDormant(this, true);
			} else {
				AppLog.d(TAG, "user cancelled device registration, deleting account row "+account.rowId);
				account.delete(this);
			}
			
			account = null;
		}
		LoginStateHelper.isRegistrationState(this);
		finish();
		overridePendingTransition(2130771993, 2130771996);
	}
	
	public void onCreate(Bundle bundle) {
		// The theme is set before super.onCreate so that it applies to the views inflated
		// afterwards.
		setTheme(AppSettings.getThemeId(this));
		super.onCreate(bundle);
		
		// In any other login state this screen does not apply, so it finishes before inflating its
		// layout.
		if(!LoginStateHelper.isRegistrationState(this)) {
			AppLog.d(TAG, "not our state, finishing");
			finish();
			return;
		}
		
		setContentView(2131492892);
	    
		if(getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	    
		AppSettings.recordVisit(this, "DeviceRegistrationActivity_onStart");
	    
		account = AccountStore.getAccountNeedingRegistration(this);
		if(account == null) {
			AppLog.e(TAG, "DeviceRegistrationActivity launched with no account needing registration");
			finish();
			return;
		}
	    
		deviceName = account.deviceName;
		EditText deviceNameEditText = (EditText) findViewById(R.id.device_name_edittext);
	    
		// A name already stored on the account is reused, and the request is then sent with
		// force=1.
		if(deviceName != null) {
			forceRegister = Boolean.TRUE;
			deviceNameEditText.setText(deviceName);
		} else {
			String deviceNameGuess = AppUtils.getDefaultDeviceName();
	    	
			deviceNameEditText.setText(deviceNameGuess);
			AppLog.d(TAG, "created device name: "+AppUtils.getDefaultDeviceName());
		}
	    
		// Registered only after both early returns. The try in onDestroy absorbs the exception
		// that unregisterReceiver throws when onCreate returned early and never registered it.
		registerReceiver(loggedOutReceiver, new IntentFilter("net.talrorex.pushover.LOGGED_OUT"), Context.RECEIVER_NOT_EXPORTED);
	}
	
	@Override
	public void onDestroy() {
		try {
			unregisterReceiver(loggedOutReceiver);
		} catch(Exception exception) {}
		
		super.onDestroy();
	}
	
	/**
	 * Makes two checks before any network work, and each failure returns without starting the
	 * task.
	 */
	public void doDeviceRegistration(View view) {
		EditText deviceNameEditText = (EditText) findViewById(R.id.device_name_edittext);
		deviceName = deviceNameEditText.getText().toString();
		
		String deviceProviderId = AppSettings.getProviderDeviceId(this);
		// A null or empty provider id stops here. The neutral button sends a log report and then
		// cancels the whole registration through onBackPressed; the positive button only closes
		// the dialog.
		if(deviceProviderId == null || deviceProviderId.equals("")) {
			AppLog.d(TAG, "null device provider id");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(2131820629)
				.setCancelable(true).setTitle(2131820705)
				.setNeutralButton(2131820630, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						AppLog.report();
						dialog.cancel();
						DeviceRegistrationActivity.this.onBackPressed();
					}
				})
				.setPositiveButton(2131820704, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			alertDialog = builder.create();
			alertDialog.show();
			return;
		}
		
		// Accepts one or more ASCII letters, digits, underscores or hyphens. For example
		// "my-phone_2" passes, "my phone" fails on the space, and an empty name fails because +
		// needs at least one character.
		if(!deviceName.matches("^[a-zA-Z0-9_-]+$")) {
			AppLog.w(TAG, "bad device name: "+deviceName);
			deviceNameEditText.setError(getString(2131820628));
			// The error mark is cleared on the next key press, and the listener then removes
			// itself. Returning false lets the key still reach the field.
			deviceNameEditText.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					((EditText)v).setError(null);
					v.setOnKeyListener(null);
					return false;
				}
			});
			return;
		}
		
		// The spinner cannot be cancelled, so the user waits until handleRegistrationResponse
		// calls showProgressDialog(null).
		showProgressDialog(getString(2131820822));
		
        new RegisterDeviceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Context[] {this});
	}
	
	/**
	 * First cancels any dialog that is showing. A null message stops there, which is how callers
	 * dismiss the spinner without opening a new dialog.
	 */
	public void showProgressDialog(String message) {
		if(alertDialog != null && alertDialog.isShowing()) {
			alertDialog.cancel();
		}
		
		if(message == null) {
			return;
		}
		
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(message);
		
		alertDialog = progressDialog;
		
		progressDialog.show();
	}
	
	private Boolean registering = forceRegister;
	
	/**
	 * Cancels any showing dialog, the spinner included, when the screen pauses. A running task
	 * still delivers its result to handleRegistrationResponse.
	 */
	public void onPause() {
		super.onPause();
		
		if(alertDialog != null && alertDialog.isShowing()) {
			alertDialog.cancel();
		}
	}
	
	private final BroadcastReceiver loggedOutReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			AppLog.d(TAG, "got LOGGED_OUT intent");
			finish();
		}
	};
	
	/**
	 * A raw AsyncTask: doInBackground runs registerDevice on a pool thread, and onPostExecute
	 * passes the response to handleRegistrationResponse on the main thread.
	 */
	private class RegisterDeviceTask extends AsyncTask {
		/**
		 * Builds the form fields name, os, uuid and provider_device_id, adds force and
		 * highest_message_id only when they apply, and posts them with an ApiClient bound to the
		 * account.
		 */
		protected ApiResponse registerDevice(Context... contexts) {
			Context context = contexts[0];
	        
	        HashMap<String, String> parameters = new HashMap<String, String>();
	        
	        parameters.put("name", DeviceRegistrationActivity.this.deviceName);
	        parameters.put("os", "A");
	        parameters.put("uuid", DeviceRegistrationActivity.this.account.getUuid(context));
	        parameters.put("provider_device_id", AppSettings.getProviderDeviceId(context));
	        
	        if(DeviceRegistrationActivity.this.forceRegister) {
	        	parameters.put("force", "1");
	        }
	        
	        ApiClient apiClient;
	        Long highestMessageId = PushoverApplication.database.getHighestMessageId(DeviceRegistrationActivity.this.account.rowId);
	        // highest_message_id is sent only when the database returns a value above zero for
	        // this account row. For example, 0 sends nothing and 57 sends "57".
	        if(highestMessageId <= 0L) {
	        	apiClient = new ApiClient(context, DeviceRegistrationActivity.this.account);
	        } else {
	        	AppLog.d(DeviceRegistrationActivity.TAG, "registering with highest message id "+highestMessageId);
	        	
	        	parameters.put("highest_message_id", highestMessageId.toString());
	        	
	        	apiClient = new ApiClient(context, DeviceRegistrationActivity.this.account);
	        }
			
			return apiClient.post("/devices.json", parameters);
	    }
	    
	    protected void deliverResult(ApiResponse response) {
	    	DeviceRegistrationActivity.this.handleRegistrationResponse(response);
	    }
		
		@Override
		protected Object doInBackground(Object[] params) {
			return registerDevice((Context[]) params);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			deliverResult((ApiResponse) result);
		}
	}
	
	/**
	 * Dismisses the spinner, then branches on the response: status 1 is success, then a connection
	 * error, then a server error. Any other case is thrown into the catch, which shows the generic
	 * failure dialog.
	 */
	private void handleRegistrationResponse(ApiResponse response) {
		showProgressDialog(null);
		
		try {
			AppLog.d(TAG, "device registration response status: "+response.status);
			
			if(response.status == 1) {
				String uuid = response.body.getString("id");
                // An id that is null, empty or the literal text "null" counts as a failure and
                // goes to the catch.
                if(uuid == null || uuid.equals("") || uuid.equals("null")) {
                	AppLog.w(TAG, "device registration got empty UUID");
                    throw new Exception();
                }
				
                account.deviceUuid = uuid;
                account.deviceName = deviceName;
                if(response.body.has("eid") && !response.body.isNull("eid")) {
                    account.encryptionId = response.body.getString("eid");
                }
                
	    		account.save(this);
	    		// Both timestamps are reset to 0 once the new device id is saved, and the provider
	    		// id just used is recorded as the registered one.
	    		AppSettings.setLastSyncTime(this, 0L);
	    		AppSettings.setLastRefreshTime(this, 0L);
	    		
	    		AppSettings.setRegisteredProviderDeviceId(this, AppSettings.getProviderDeviceId(this));
	    		
	    		// Saving the account is expected to move the login state past registration; if it
	    		// has not moved, the screen stays open instead of finishing.
	    		if(LoginStateHelper.isRegistrationState(this)) {
	    			AppLog.e(TAG, "finished registering device but still in registration state");
	    			return;
	    		}
	    		
	    		finish();
	    		overridePendingTransition(2130771994, 2130771995);
	    		
			} else if(response.connectionError) {
				AppLog.e(TAG, "got connection error");
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				String errorMsg = response.errorMessage;
				if(errorMsg != null) {
					builder.setMessage(getString(2131820644, errorMsg));
				} else {
					builder.setMessage(getString(2131820643));
				}
				
				builder.setCancelable(true).setTitle(2131820705)
					.setPositiveButton(2131820704, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
				alertDialog = builder.create();
				alertDialog.show();
			} else if(response.hasError) {
				AppLog.e(TAG, "reached server, but error registering: "+response.hasError);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// A 409 that carries a message shows the server's text. Any other server error
				// offers a retry that sets forceRegister and starts a new task directly, without
				// the spinner or the name check.
				if(response.httpCode == 409 && response.body.getString("message") != null) {
					builder.setMessage(response.body.getString("message"))
						.setCancelable(true).setTitle(2131820648)
						.setPositiveButton(2131820704, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				} else {
					builder.setMessage(getString(2131820819, deviceName))
						.setCancelable(true).setTitle(2131820820)
						.setPositiveButton(2131820876, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								
								DeviceRegistrationActivity.this.forceRegister = Boolean.TRUE;
								new RegisterDeviceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Context[] {DeviceRegistrationActivity.this});
							}
						});
					builder.setNegativeButton(2131820697, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							
							DeviceRegistrationActivity.this.forceRegister = Boolean.FALSE;
						}
					});
				}
				alertDialog = builder.create();
				alertDialog.show();
			} else {
				throw new Exception();
			}
		} catch(Exception exception) {
			// Reached by the thrown markers for an empty id and an unknown status, and by any
			// failure while reading the response body or saving, all of which show one generic
			// dialog.
			AppLog.e(TAG, "error storing device uuid", exception);
			
			registering = Boolean.FALSE;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(2131820646)
				.setCancelable(true).setTitle(2131820705)
				.setPositiveButton(2131820704, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			alertDialog = builder.create();
			alertDialog.show();
		}
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up arrow takes the same path as back, so cancelling either way handles the account
		// row the same way.
		if(item.getItemId() == android.R.id.home) {
	    	onBackPressed();
	    	return true;
	    }
	    
	    return super.onOptionsItemSelected(item);
	}
}
