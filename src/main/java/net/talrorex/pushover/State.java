/*
 * Decides from stored preferences which screen the app should show. If the calling activity is not
 * that screen, it finishes the caller and starts the right one. Signed up and registered leads to
 * message history, and signed up without a device leads to device registration. Otherwise the
 * login screen is shown, though the signup screen may remain. True means the caller may stay;
 * false means a switch was started.
 */
package net.talrorex.pushover;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class State {
	private static final String TAG = "Pushover/State";
	static final int STATE_MESSAGES = 1;
	static final int STATE_LOGIN_OR_SIGNUP = 2;
	static final int STATE_SIGNUP = 3;
	static final int STATE_ADD_DEVICE = 4;
	
	public static boolean check(Context context) {
		// The context must be an Activity, since it is cast here and below.
		String curClass = ((Activity)context).getClass().getName();
		
		int state;
		Class<?> intentClass;
		
		// determine state
		if (Prefs.areSignedUp(context) && Prefs.deviceRegistered(context)) {
			state = STATE_MESSAGES;
		} else if (Prefs.areSignedUp(context) && !Prefs.deviceRegistered(context)) {
			state = STATE_ADD_DEVICE;
		} else {
			state = STATE_LOGIN_OR_SIGNUP;
		}
		
		// determine next activity
		Boolean animation = true;
		switch (state) {
    		case STATE_MESSAGES:
    			intentClass = MessageHistoryActivity.class;
    			break;
    		case STATE_ADD_DEVICE:
    			intentClass = DeviceRegistrationActivity.class;
    			break;
    		case STATE_LOGIN_OR_SIGNUP: {
    			// Compares the simple class name, so the signup screen counts as valid for this
    			// state. Example: "net.talrorex.pushover.SignupActivity" becomes "SignupActivity".
    			if (curClass.substring(curClass.lastIndexOf(".") + 1).equals("SignupActivity")) {
    				intentClass = SignupActivity.class;
    			} else {
    				intentClass = LoginActivity.class;
    			}
    			// Switches between login and signup happen with no transition animation.
    			animation = false;
    			break;
    		}
    		default:
    			Log.e(TAG, "in unknown state " + state + " with current class " + curClass);
    			return false;
		}
		
		// do the state/activity switch, if necessary
		if (intentClass.getName().equals(curClass)) {
			return true;
		} else {
			Log.d(TAG, "in state " + state + " with current class " + curClass + ", switching to " + intentClass.getName());
			
			try {
				((Activity)context).finish();
			} catch (Exception e) {}
			
			if (!animation) {
				// this is cheating, sorta
				((Activity)context).overridePendingTransition(0, 0);
			} 
			
			Intent intent = new Intent(context, intentClass);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(intent);
			
			return false;
		}
	}
}
