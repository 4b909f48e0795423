/*
 * Keeps the app's account and device state in one private SharedPreferences file, with static
 * getters and setters over it. The getters for secret, email, user UUID, device name and provider
 * ID fold a missing, empty or literal "null" value into null, so callers test only for null.
 * getDeviceUUID derives a device identifier by HMAC-SHA1 hashing the Android ID, or a stored
 * random UUID when that ID is unusable. deviceRegistered compares that result with the stored
 * DEVICE_UUID and clears the stored value on mismatch. The push-provider ID is stored under a key
 * that includes the app version code and Android release, and saving a new one can also send it to
 * the server through PushoverRestClient.
 */
package net.talrorex.pushover;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Prefs {
	private static final String TAG = "Pushover/Prefs";
	/**
	 * Preference key names used by the accessors below; saved values live under these exact
	 * strings, so changing one leaves data already saved under the old key unread.
	 */
	public static String SECRET = "user_secret";
	public static String USER_UUID = "user_uuid";
	public static String DEVICE_UUID = "device_uuid";
	public static String DEVICE_RANDOM_ID = "device_random_id";
	public static String DEVICE_NAME = "device_name";
	public static String EMAIL = "user_email";
	public static String LAST_SYNC_TIME = "last_sync_time";
	public static String DEVICE_PROVIDER_ID = "device_provider_id";
	public static String GCM = "gcm_new";
	public static String CUR_APP = "cur_app_id";
	public static String SERVER_LICENSE_STATE= "sls";
	
	/**
	 * Every accessor goes through this one private-mode file, so all keys share a single namespace
	 * for the app.
	 */
	public static SharedPreferences get( Context c ) {
		return c.getSharedPreferences("net.talrorex.pushover",Context.MODE_PRIVATE);
	}
	
	public static String getSecret( Context c ) {
		SharedPreferences sp = get(c);
		String secret = sp.getString(SECRET, null);
		// Missing, empty and the literal text "null" all read as no secret; areSignedUp treats any
		// non-null result as signed up.
		if ( secret == null || secret.equals("") || secret.equals("null") ) {
			secret = null;
		}
		return secret;
	}

	public static String getEmail( Context c ) {
		SharedPreferences sp = get(c);
		String email = sp.getString(EMAIL, null);
		if ( email == null || email.equals("") || email.equals("null") ) {
			email = null;
		}
		return email;
	}

	public static String getUUID( Context c ) {
		SharedPreferences sp = get(c);
		String uuid = sp.getString(USER_UUID, null);
		if ( uuid == null || uuid.equals("") || uuid.equals("null") ) {
			uuid = null;
		}
		return uuid;
	}

	public static String getDeviceName( Context c ) {
		SharedPreferences sp = get(c);
		String name = sp.getString(DEVICE_NAME, null);
		if ( name == null || name.equals("") || name.equals("null") ) {
			name = null;
		}
		return name;
	}
	
	/**
	 * Defaults to 0 when never written; lastSyncTimeWasRecent treats the value as epoch seconds.
	 */
	public static long getLastSyncTime( Context c ) {
		SharedPreferences sp = get(c);
		return sp.getLong(LAST_SYNC_TIME, 0);
	}
	
	public static boolean lastSyncTimeWasRecent( Context c ) {
		long t = getLastSyncTime(c);
		// Recent means less than 300 seconds old: with now at 1000 s and t at 800 s the gap is
		// 200, so true; a never-set value of 0 gives a huge gap and false, and a t in the future
		// gives a negative gap and true.
		return (System.currentTimeMillis() / 1000) - t < (60*5);
	}
	
	public static String getDeviceUUID( Context c ) {
		SharedPreferences sp = get(c);
		String hardware_id = Settings.Secure.getString( c.getContentResolver(), Settings.Secure.ANDROID_ID );
		// The Android ID is replaced when it is null, empty, the text "null", or the one fixed
		// value matched here case-insensitively.
		if ( hardware_id == null || hardware_id.equals("") || hardware_id.equals("null") || hardware_id.toUpperCase().equals("9774D56D682E549C") ) {
			Log.d(TAG,"running on device with bogus hardware id (" + hardware_id + ")" );
			// we have a bogus device id. get device UUID out of settings instead
			hardware_id = sp.getString(DEVICE_RANDOM_ID, null);
			// The random fallback is generated once and committed, so later calls reuse it and the
			// derived hash stays stable on this install.
			if ( hardware_id == null || hardware_id.equals("") || hardware_id.equals("null") ) {
				hardware_id = UUID.randomUUID().toString();
				Log.d(TAG,"generated new random hardware id of " + hardware_id );
				SharedPreferences.Editor ed = sp.edit();
				ed.putString(DEVICE_RANDOM_ID, hardware_id);
				ed.commit();
			}
		}
		String hash = new String();
		try {
			// The id is HMAC-SHA1 keyed with itself, giving a 20-byte digest written out as 40
			// lowercase hex characters.
			SecretKeySpec key = new SecretKeySpec(hardware_id.getBytes("UTF-8"), "HmacSHA1");
			Mac m = Mac.getInstance("HmacSHA1");
			m.init(key);
			byte[] bytes = m.doFinal(hardware_id.getBytes("UTF-8"));
			StringBuffer hexString = new StringBuffer();
		    for ( int i=0; i<bytes.length; i++ ) {
		    	String hex=Integer.toHexString(0xFF & bytes[i]);
		    	// Integer.toHexString drops leading zeros, so byte 0x0a becomes "a" and is padded
		    	// to "0a" to keep every byte two characters wide.
		    	if(hex.length()==1){
		    		// could use a for loop, but we're only dealing with a single byte
		    		hexString.append('0');
		    	}
		    	hexString.append(hex);
		    }
		    hash = new String(hexString);
		}
		catch ( Exception e ) {
			// If hashing fails, the raw id stands in as the hash.
			hash = hardware_id;
		}
		
		String uuid = sp.getString(DEVICE_UUID,null);
		// When the stored DEVICE_UUID equals this plain hash it is returned unchanged; otherwise
		// the result becomes a second HMAC over the id joined with the user secret, and a missing
		// secret concatenates as the text "null".
		if ( uuid == null || !uuid.equals(hash) ) {
			// if no uuid is stored or it doesn't match the hash of the
			// hardware id, hash the hardware id together with the user secret
			String hardware_hash = "" + hardware_id + getSecret(c);
			try {
				SecretKeySpec key = new SecretKeySpec(hardware_hash.getBytes("UTF-8"), "HmacSHA1");
				Mac m = Mac.getInstance("HmacSHA1");
				m.init(key);
				byte[] bytes = m.doFinal(hardware_hash.getBytes("UTF-8"));
				StringBuffer hexString = new StringBuffer();
			    for ( int i=0; i<bytes.length; i++ ) {
			    	String hex=Integer.toHexString(0xFF & bytes[i]);
			    	if(hex.length()==1){
			    		// could use a for loop, but we're only dealing with a single byte
			    		hexString.append('0');
			    	}
			    	hexString.append(hex);
			    }
			    hash = new String(hexString);
			}
			catch ( Exception e ) {
				// On failure the unhashed id plus secret is returned.
				hash = hardware_hash;
			}
		}
		
		return hash;
	}
	
	public static boolean areSignedUp( Context c ) {
		String secret = getSecret(c);
		return secret != null;
	}
	
	/**
	 * Returns true only when a stored DEVICE_UUID exists and equals getDeviceUUID; a mismatch
	 * removes the stored value, so later calls return false until it is written again.
	 */
	public static boolean deviceRegistered( Context c ) {
		boolean result = false;
		SharedPreferences sp = get(c);
		String stored_device_id = sp.getString(DEVICE_UUID, null);
		String actual_device_id = getDeviceUUID(c);
		if ( stored_device_id != null ) {
			if ( actual_device_id == null ) {
				Log.e(TAG,"have no device id");
			} else if ( !stored_device_id.equals(actual_device_id) ) {
				Log.w(TAG,"stored device id (" + stored_device_id + ") is different than actual (" + actual_device_id + ")");
				SharedPreferences.Editor ed = sp.edit();
				ed.remove(DEVICE_UUID);
				ed.commit();
			} else {
				result = true;
			}
		}
		return result;
	}
	
	public static String getDeviceProviderId( Context c ) {
		SharedPreferences sp = get(c);
		String gcm_id = sp.getString( getDeviceProviderIdKey(c), null );
		if ( gcm_id == null || gcm_id.equals("") || gcm_id.equals("null") ) {
			gcm_id = null;
		}
		return gcm_id;
	}
	
	/**
	 * Example: version code 42 on Android 4.4 gives device_provider_id_42_4.4, so an app update or
	 * OS upgrade makes getDeviceProviderId return null until a new ID is saved.
	 */
	public static String getDeviceProviderIdKey( Context c ) {
		String k = DEVICE_PROVIDER_ID;
		try {
			PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(),PackageManager.GET_META_DATA);
			k += "_" + pInfo.versionCode + "_" + Build.VERSION.RELEASE;
		} 
		catch ( PackageManager.NameNotFoundException e ) {
			k += "_0_unknown";
		} 
		return k;
	}
	
	public static void putDeviceProviderId( Context c, String gcm_id ) {
		putDeviceProviderId(c,gcm_id,true);
	}
	
	/**
	 * The ID is committed locally whatever doUpdate is; the server is contacted only when doUpdate
	 * is true and a secret is stored.
	 */
	public static void putDeviceProviderId( Context c, String gcm_id, Boolean doUpdate ) {
		String saved_id = getDeviceProviderId(c);
		Log.d(TAG,"writing GCM id of " + gcm_id + ", have saved id of " + saved_id );
		SharedPreferences sp = get(c);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString( getDeviceProviderIdKey(c), gcm_id );
		ed.commit();
		if ( !doUpdate ) {
			Log.d(TAG,"not updating server with GCM id");
		} else if ( Prefs.areSignedUp(c) ) {
			Log.d(TAG,"sending new GCM id to server");
			PushoverRestClient prc = new PushoverRestClient(c);
			prc.updateDeviceProviderId( gcm_id );
		}
	}
	
	/**
	 * Returns 0 when no app id has been stored.
	 */
	public static long getCurAppId( Context c ) {
		SharedPreferences sp = get(c);
		return sp.getLong(CUR_APP, 0);
	}
	
	public static void putCurAppId( Context c, long app ) {
		SharedPreferences sp = get(c);
		SharedPreferences.Editor ed = sp.edit();
		ed.putLong(CUR_APP, app);
		ed.commit();
	}
	
	public static int getServerLicenseState( Context c ) {
		SharedPreferences sp = get(c);
		int sls = sp.getInt(SERVER_LICENSE_STATE, 0);
		return sls;
	}
	
	public static void putServerLicenseState( Context c, int sls ) {
		// Writes only when the value changes; since the default is 0, storing 0 on a fresh install
		// writes nothing.
		if( sls != getServerLicenseState(c) ) {
			SharedPreferences sp = get(c);
			SharedPreferences.Editor ed = sp.edit();
			ed.putInt(SERVER_LICENSE_STATE, sls);
			ed.commit();
		}
	}
}
