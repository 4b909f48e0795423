/*
 * Static helpers for the other screens: they format message timestamps, describe the app build and
 * license state, and turn the device model into a name. They also open the store listing, build
 * signed-in web links and gate features by API level.
 */
package net.talrorex.pushover;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import java.net.URLEncoder;

class Superutil {
	private static final String TAG = "Pushover/Superutil";
	
	public static String formatTime(long timestamp, boolean expand, Context context) {
		Time date = new Time();
		// Timestamps are in seconds and are multiplied by 1000 for milliseconds, both here and in
		// the formatting call.
		date.set(timestamp * 1000);
		
		Time now = new Time();
		now.setToNow();
		
		int format_flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NO_MIDNIGHT | DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_CAP_AMPM;
		
		// Another year shows the date and year with no time, another day of the same year shows
		// date and time, and the same day shows only the time. expand always adds date and time.
		if (date.year != now.year) {
			format_flags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
		} else if (date.yearDay != now.yearDay) {
			format_flags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
		} else {
			format_flags |= DateUtils.FORMAT_SHOW_TIME;
		}
		
		if (expand) {
			format_flags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
		}
		
		return DateUtils.formatDateTime(context, timestamp * 1000, format_flags);
	}
	
	public static String getAppVersion(Context context) {
		String app_version;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// Pipe-separated: version name, SDK level, release, manufacturer, model.
			app_version = pInfo.versionName + "|" + Build.VERSION.SDK_INT + "|" + Build.VERSION.RELEASE + "|" + Build.MANUFACTURER + "|" + Build.MODEL;
		} catch (Exception e) {
			Log.e(TAG, "can't find app version?", e);
			app_version = "unknown";
		}
		
		return app_version;
	}
	
	public static String getLicenseStatus(Context context) {
		int state = Prefs.getServerLicenseState(context);
		
		String status;
		// 1 or more is licensed, -1 or less is unlicensed, and exactly 0 is the trial.
		if (state >= 1) {
			status = "Licensed";
		} else if (state <= -1) {
			status = "Unlicensed (tap to purchase and restore functionality)";
		} else {
			status = "Trial period (tap to purchase)";
		}
		
		return status;
	}
	
	public static Boolean isLicensed(Context context) {
		int state = Prefs.getServerLicenseState(context);
		return (state >= 1);
	}
	
	public static String getPracticalDeviceName() {
		// Drops characters outside the allowed class and lowercases. For example "Galaxy Tab"
		// becomes "galaxytab", and a model with nothing left falls back to "android".
		String new_device = Build.MODEL.replaceAll("[^A-Za-z-0-9_-]", "").toLowerCase();
		if (new_device.equals("")) {
			new_device = "android";
		}
		return new_device;
	}
	
	public static void openAppReview(Context ctx) {
		try {
			// Any failure, such as no app handling market links, is ignored.
			Uri marketUri = Uri.parse("market://details?id=" + ctx.getString(R.string.app_market_id));
			Intent i = new Intent(Intent.ACTION_VIEW, marketUri);
			
			ctx.startActivity(i);
		} catch (Exception e) {}
	}
	
	public static Uri wrapOutURL(String to, Context ctx) {
		Uri uri;
		
		try {
			// Each value is URL-encoded; any exception while building the link falls back to the
			// bare login page without parameters.
			uri = Uri.parse(ctx.getString(R.string.app_login_page) + 
					                "?user=" + URLEncoder.encode(Prefs.getSecret(ctx), "UTF-8") + 
					                "&device=" + URLEncoder.encode(Prefs.getDeviceUUID(ctx), "UTF-8") +
					                "&to=" + URLEncoder.encode(to, "UTF-8") +
					                "&nochrome=1");
		} catch (Exception e) {
			Log.w(TAG, e);
			uri = Uri.parse(ctx.getString(R.string.app_login_page));
		}
		
		return uri;
	}
	
	public static boolean okToRunWidget() {
		// Exact complement of needCustomFonts: the widget is offered only from Ice Cream Sandwich
		// on.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
	}
	
	public static boolean needCustomFonts() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH);
	}
}
