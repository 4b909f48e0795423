/*
 * Handles C2DM push traffic for the app: registration, unregistration and error callbacks are
 * passed to DeviceRegistrar, and each incoming message is either a control message that clears
 * notifications or a new message. A new message is stored through DatabaseHelper and may be
 * forwarded to a Pebble watch as a broadcast. It is then shown as a system notification with its
 * icon, vibration, sound, lights and tap, action and delete intents. Two static maps keyed by umid
 * hold state across messages and are read and changed by the static helpers that other classes
 * call. alertsShowing holds the panels currently shown. alertsToHide holds messages dismissed on
 * another device before they arrived here.
 */
package net.talrorex.pushover;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class C2DMReceiver extends C2DMBaseReceiver {
    private static final String TAG = "Pushover/C2DMReceiver";
    /**
     * Maps umid to the "title: message" line of each shown notification. Its size decides whether
     * grouped mode shows a summary, and alertSummary joins its values. It is static and concurrent
     * because the receiver callbacks and other classes' calls to the static helpers all reach it.
     */
    static ConcurrentHashMap<Long,String> alertsShowing = new ConcurrentHashMap<Long,String>();
    /**
     * Holds umids that a clear control message named. A later message with one of these umids is
     * still stored but gets no panel, unless its priority is 2 or more.
     */
    static ConcurrentHashMap<Long,Boolean> alertsToHide = new ConcurrentHashMap<Long,Boolean>();
    
    public C2DMReceiver() {
        super("YOUR_C2DM_SENDER_ID");
    }

    /**
     * The three registration callbacks only log or forward to DeviceRegistrar, which does the
     * server-side work.
     */
    @Override
    public void onRegistered(Context context, String registrationId) {
        DeviceRegistrar.registerWithServer(context, registrationId);
    }
    
    @Override
    public void onUnregistered(Context context) {
        DeviceRegistrar.unregisterWithServer(context);
    }
    
    @Override
    public void onError(Context context, String errorId) {
        Log.e(TAG, "C2DM registration error: " + errorId);
        DeviceRegistrar.handleError(context, errorId);
    }

    @Override
    public void onMessage(Context context, Intent intent) {
        // see if the message needs to be deleted from notifications
        Bundle bundle = intent.getExtras();
        // An intent with no extras is ignored entirely.
        if (bundle != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String clear = (String) bundle.get("clear");
            // A non-empty "clear" extra marks a control message. The method returns after handling
            // it, even when dismissal sync is off, so no message fields are parsed.
            if( clear != null && !clear.equals("") ) {
                Log.d(TAG, "control message to clear notifications: "+clear);
                if( prefs.getBoolean("alerts_sync_dismissals", false) ) {
                    if( clear.equals("*") ) {
                        // Passes false so that a clear which came from the server does not start
                        // NotificationSyncService and send the dismissal back out.
                        clearAllNotifications(context, false);
                    }
                    else {
                        // Each comma-separated id is handled on its own, so one bad entry does not
                        // stop the rest. For "12,abc,15", 12 and 15 are cleared and recorded, and
                        // "abc" only logs a parse error.
                        String[] clears = clear.split(",");
                        for( String tclear: clears ) {
                            try {
                                Long l = Long.parseLong(tclear,10);
                                clearNotification(context, l, false);
                                // Recorded even if no panel was showing, so a message that arrives
                                // after its dismissal is not shown.
                                alertsToHide.put(l, true);
                            } catch (Exception e) {
                                Log.d(TAG, "error clearing notification id "+tclear+": "+e);
                            }
                        }
                    }
                }
                else {
                    Log.d(TAG, "ignoring clear, preference off");
                }
                return;
            }
            
            // parse the message
            long id,umid;
            // A missing or non-numeric id or umid drops the whole message after logging. id keys
            // the database row and the open intent, while umid keys notification ids, request
            // codes and both maps.
            try {
                id = Long.parseLong((String) bundle.get("id"));
            } catch (Exception e) {
                Log.e(TAG, "error parsing c2dm message id", e);
                return;
            }
            try {
                umid = Long.parseLong((String) bundle.get("umid"));
            } catch (Exception e) {
                Log.e(TAG, "error parsing c2dm user message id", e);
                return;
            }
            String title = (String) bundle.get("title");
            String message = (String) bundle.get("message");
            // A "q" value of exactly "1" marks quiet delivery: vibration and sound are skipped,
            // and Pebble forwarding only happens when pebble_quiet_hours is on.
            boolean quiet = false;
            String q = (String) bundle.get("q");
            if( q != null && q.equals("1") ) {
                quiet = true;
            }
            int priority = Integer.parseInt((String) bundle.get("pri"));
            Log.d(TAG, "received " + (quiet?"quiet ":"") + "C2DM message with Pushover id "+id+" (umid "+umid+")"+(priority!=0?" (priority "+priority+")":""));
            // decode newline placeholder
            message = message.replace("\ue000", "\n");

            String app = (String) bundle.get("app");
            long aid = Long.parseLong((String) bundle.get("aid"));
            String icon = (String) bundle.get("icon");
            long date = Long.parseLong((String) bundle.get("date"));
            String url = (String) bundle.get("url");
            String url_title = (String) bundle.get("urlt");
            String receipt = (String) bundle.get("rec");
            String acked_s = (String) bundle.get("ack");
            int acked;
            // Only the string "1" counts as acknowledged; a missing or any other value stores 0.
            if( acked_s != null && acked_s.equals("1") ) {
                acked = 1;
            }
            else {
                acked = 0;
            }
            // attempt to save the message
            DatabaseHelper dbh = new DatabaseHelper(context);
            boolean inserted = dbh.insertMessage(id, date, app, aid, icon, title, message, priority, url, url_title, receipt, acked);
            // A false result from insertMessage is taken as an already-stored id. For priority
            // below 2 that only logs, so a repeated delivery shows nothing new.
            if( !inserted && priority < 2 ) { // emergency priority messages are shown even if already stored
                Log.d(TAG, "didn't insert for "+id+" (already did?)");
            }
            else {
                // Emergency messages (priority 2 or more) ignore alertsToHide and are always
                // shown.
                Boolean hide = priority < 2 && alertsToHide.containsKey(umid);
                
                // process for pebble if enabled
                Boolean sendPebble = prefs.getBoolean("pebble_send", false);
                Boolean sendPebbleQuiet = prefs.getBoolean("pebble_quiet_hours", false);
                // Pebble forwarding needs the pebble_send preference and a message not marked
                // hidden. Quiet messages also need pebble_quiet_hours.
                if( !hide && sendPebble && (!quiet || sendPebbleQuiet) ) {
                    try {
                        Intent pebbleInt = new Intent("com.getpebble.action.SEND_NOTIFICATION");
                        Map<String, Object> pData = new HashMap<String, Object>();
                        pData.put("title", app);
                        // The app name becomes the watch title, and the body prefixes a non-empty
                        // title. For title "Hi" and message "there" the body is "Hi: there". The
                        // map is wrapped as the single element of a JSON array for the
                        // notificationData extra.
                        pData.put("body", (title!=null && !title.equals("") ? title+": ":"")+message);
                        JSONObject pJson = new JSONObject(pData);
                        String pNot = new JSONArray().put(pJson).toString();
                        pebbleInt.putExtra("messageType", "PEBBLE_ALERT");
                        pebbleInt.putExtra("sender", "Pushover");
                        pebbleInt.putExtra("notificationData", pNot);
                        sendBroadcast(pebbleInt);
                    } catch (Exception e) {
                        Log.d(TAG, "failed sending message to pebble: "+e);
                    }
                }
                
                // pebble-only message: don't render a notification
                String pebbleOnly = (String) bundle.get("pb");
                if( pebbleOnly != null && pebbleOnly.equals("1") ) {
                    notifyOfNewMessage(id); // alert active activities even though showing no panel
                    return;
                }

                // if there is a message history or view screen open, don't try to render notification
                if( MessageHistoryActivity.areVisible || MessageViewActivity.areVisible ) {
                    notifyOfNewMessage(id); // alert active activities even though not showing panel
                    // Uses the two-argument form, so with dismissal sync on, the umid is also
                    // reported as dismissed.
                    clearNotification(context, umid);
                    return;
                }
                
                // handle notification
                if( hide ) { // hide pending notification if user previously dismissed from another device
                    // Dropping the umid here keeps a hidden message out of the grouped count and
                    // summary.
                    alertsShowing.remove(umid);
                    Log.d(TAG, "got previous notice to hide this notification");
                }
                else {
                    Boolean collapseAlerts = prefs.getBoolean("alerts_group", false);
                    // Only the posted panels go: the older entries stay in alertsShowing, so the
                    // grouped summary below counts them with this message, and none is synced as
                    // dismissed.
                    if( alertsShowingCount() > 0 && collapseAlerts ) {
                        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
                    }
                    // Added before the notification is built, so every later alertsShowingCount()
                    // call includes this message. With two earlier panels, the grouped title reads
                    // "3 new Pushover notifications".
                    C2DMReceiver.addShowingNotification(umid,(title!=null&&!title.equals("")?title:app)+": "+message);
                        
                    notifyOfNewMessage(id);
                    
                    // create the notification object
                    String ns = Context.NOTIFICATION_SERVICE;
                    NotificationManager manager = (NotificationManager) getSystemService(ns);
                    Bitmap appIcon = null;
                    // figure out if we need to attempt to use the app icon
                    if( icon != null && !icon.equals("") ) {
                        // fetch the icon from the database, retrying a few times in case it is still being fetched
                        try {
                            // The icon lookup runs up to three times with one-second sleeps
                            // between tries, so this thread can wait about two seconds before
                            // falling back. A lookup exception skips the remaining tries.
                            appIcon = dbh.getAppIconForAid(app,aid);
                            if( appIcon == null ) {
                                Log.d(TAG, "app icon for "+app+" ("+icon+") "+"still fetching, waiting");
                                SystemClock.sleep(1000);
                                appIcon = dbh.getAppIconForAid(app,aid);
                                if( appIcon == null ) {
                                    Log.d(TAG, "app icon for "+app+" still "+"fetching, waiting some more");
                                    SystemClock.sleep(1000);
                                    appIcon = dbh.getAppIconForAid(app,aid);
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "error fetching app icon:", e);
                        }
                        if( appIcon == null )
                            Log.d(TAG, "app icon for "+app+" never fetched, using "+"fallback icon");
                    }
                    // fall back to the default icon
                    if( appIcon == null )
                        appIcon = BitmapFactory.decodeResource(getResources(), R.drawable.notify_icon);
                    // build the notification
                    NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
                    nb.setAutoCancel(true);
                    // set the details for the notification
                    if( collapseAlerts && alertsShowingCount() > 1 ) {
                        nb.setContentText("Tap to view notifications");
                        nb.setContentTitle(alertsShowingCount()+" new Pushover notifications");
                        nb.setTicker((title!=null&&!title.equals("")?title:app)+": "+message);
                        if( priority >= 2 ) {
                            nb.setSmallIcon(R.drawable.notify_icon_emerg);
                        }
                        else {
                            nb.setSmallIcon(R.drawable.notify_icon);
                        }
                    }
                    else {
                        nb.setContentText(message);
                        nb.setTicker((title!=null&&!title.equals("")?title:app)+": "+message);
                        // Title, large icon, priority and action buttons are only set on Jelly
                        // Bean and later. Older versions fall to the combined app and title
                        // content title.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            nb.setContentTitle(title!=null && !title.equals("") ? title:app);
                            nb.setLargeIcon(appIcon);
                            // Priority 2 or more maps to PRIORITY_MAX and priority 1 to
                            // PRIORITY_HIGH. Lower values keep the builder default.
                            if( priority >= 2 )
                                nb.setPriority(Notification.PRIORITY_MAX);
                            else if( priority == 1 )
                                nb.setPriority(Notification.PRIORITY_HIGH);
                            
                            if( priority >= 2 ) {
                                // acknowledge action opens the message history
                                Intent i = new Intent(this, MessageHistoryActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                i.putExtra("ack_id", id);
                                i.putExtra("receipt", receipt);
                                // umid is the request code, so each notification keeps its own
                                // action; the action name keeps it apart from the open intent,
                                // which has the same request code.
                                i.setAction("net.talrorex.pushover.ACKNOWLEDGE");
                                PendingIntent pi = PendingIntent.getActivity(context, (int)umid, i, PendingIntent.FLAG_CANCEL_CURRENT);
                                nb.addAction(R.drawable.notify_icon, "Acknowledge Notification", pi);
                            }
                            else if( url != null && !url.equals("") ) {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // Uses umid as the request code with FLAG_CANCEL_CURRENT, so a
                                // newer intent with the same code replaces the older one instead
                                // of reusing its URL.
                                PendingIntent pi = PendingIntent.getActivity(context, (int)umid, i, PendingIntent.FLAG_CANCEL_CURRENT);
                                // An empty or missing URL title becomes "Open " followed by the
                                // URL.
                                if( url_title == null || url_title.equals("") )
                                    url_title = "Open "+url;
                                nb.addAction(R.drawable.notify_icon, url_title, pi);
                            }
                        }
                        else {
                            // older versions get app and title combined in the content title
                            nb.setContentTitle(app+(title!=null&&!title.equals("")?": "+title:""));
                        }
                        if( priority >= 2 ) {
                            nb.setSmallIcon(R.drawable.notify_icon_emerg);
                        }
                        else {
                            nb.setSmallIcon(R.drawable.notify_icon);
                        }
                        // The date arrives in seconds and setWhen takes milliseconds; a date of
                        // 1000 becomes 1000000. Zero or negative dates leave the builder's own
                        // time.
                        if( date > 0 )
                            nb.setWhen(date*1000);
                    }
                    // notification light for higher priorities
                    Boolean doLight = prefs.getBoolean("alerts_light", true);
                    // Emergency messages blink red 500 ms on and 500 ms off, and priority 1 blinks
                    // 300 ms on and 1000 ms off. Lower priorities use the default lights further
                    // down.
                    if (priority >= 2 && doLight) nb.setLights(Color.RED, 500, 500);
                    else if (priority == 1 && doLight) nb.setLights(Color.RED, 300, 1000);
                    // create Notification object from builder, with the big text view unless collapsed
                    Notification n;
                    // The expanded big-text view is used only for a single, non-summary panel on
                    // Jelly Bean or later, so a grouped summary never expands to one message's
                    // text.
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !(alertsShowingCount() > 1 && collapseAlerts) ) {
                        n = new NotificationCompat.BigTextStyle(nb).bigText(message).build();
                    }
                    else
                        n = nb.getNotification();
                    
                    // add the vibrate
                    Boolean doVibrate = prefs.getBoolean("alerts_vibration", true);
                    // The iteration count is stored as a string preference. The default "0"
                    // selects the system default vibration instead of a custom pattern.
                    int iterations = Integer.parseInt(prefs.getString("alerts_vibration_iterations", "0"));
                    if ( !quiet && doVibrate  && iterations == 0 ) {
                        n.defaults |= Notification.DEFAULT_VIBRATE;
                    } else if( !quiet && doVibrate ) {
                        // The pattern alternates off and on durations starting with a zero delay.
                        // For 3 iterations the array is [0,150,150,150,150,150], which gives three
                        // 150 ms pulses with 150 ms gaps.
                        long[] vPattern = new long[iterations * 2];
                        for( int i=0; i<iterations*2-1; i+=2 ) {
                            vPattern[i] = (i == 0) ? 0:150;
                            vPattern[i+1] = 150;
                        }
                        n.vibrate = vPattern;
                    }
                    
                    // handle ringtone url parsing
                    Boolean play_tone = prefs.getBoolean("alerts_tone_default", true);
                    // Sound is chosen in order. The "s" extra "no" gives silence, and any other
                    // non-empty "s" names a bundled raw resource. Otherwise the user's ringtone
                    // preference is used, and if that is empty the bundled "po" resource.
                    if( !quiet && play_tone ) {
                        String reqtone = (String) bundle.get("s");
                        try {
                            if( reqtone != null && reqtone.equals("no") ) {
                                n.sound = null;
                            }
                            else if( reqtone != null && !reqtone.equals("") ){
                                n.sound = Uri.parse("android.resource://net.talrorex.pushover/raw/"+reqtone);
                            }
                            else {
                                String ringtone = prefs.getString("alerts_tone_url", null);
                                if (ringtone != null && !ringtone.equals(""))
                                    n.sound = Uri.parse(ringtone);
                                else 
                                    n.sound = Uri.parse("android.resource://net.talrorex.pushover/raw/po");
                            }
                        } catch(Exception e) {
                            Log.e(TAG, "failed to set ringtone", e);
                        }
                    }
                    else {
                        n.sound = null;
                    }
                    
                    // play the sound on the alarm stream when priority >= 1
                    if( priority >= 1 && n.sound != null && prefs.getBoolean("alerts_tone_alarm", false) ) {
                        try {
                            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                            if( am.getStreamVolume(AudioManager.STREAM_ALARM) != 0 ) {
                                Message msg = new Message();
                                msg.obj = n.sound;
                                MediaPlayerThread.getInstance(this).sendMessage(msg);
                                n.sound = null;
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "couldn't play high-priority alarm sound", e);
                        }
                    }

                    // use light for on-start alert for low priority messages
                    if( priority <= 0 && doLight ) {
                        n.flags |= Notification.FLAG_SHOW_LIGHTS;
                        n.defaults |= Notification.DEFAULT_LIGHTS;
                    }
                    
                    // set open intent
                    Intent ni = new Intent(this, MessageHistoryActivity.class);
                    ni.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // With grouping on, this message is already counted, so the count is normally
                    // at least one and the open intent carries no message id. The history then
                    // opens without selecting a message.
                    if( alertsShowingCount() == 0 || !collapseAlerts )
                        ni.putExtra("id", id);
                    PendingIntent ci;
                    if( collapseAlerts ) {
                        // Grouped mode shares request code 0. FLAG_CANCEL_CURRENT is used only
                        // when the count is zero; otherwise the existing pending intent is reused.
                        // Separate mode keys each intent by umid.
                        ci = PendingIntent.getActivity(this, 0, ni, alertsShowingCount() > 0 ? 0:PendingIntent.FLAG_CANCEL_CURRENT);
                    }
                    else {
                        ci = PendingIntent.getActivity(this, (int)umid, ni, PendingIntent.FLAG_CANCEL_CURRENT);
                    }
                    n.contentIntent = ci;

                    // set deletion intent
                    Intent di = new Intent(context, NotificationDeleter.class);
                    di.putExtra("id", ""+umid);
                    // The delete intent carries the umid as a string, so NotificationDeleter can
                    // act on that entry. It is one-shot and keyed by umid, so each panel keeps its
                    // own delete intent.
                    n.deleteIntent = PendingIntent.getBroadcast(context, (int)umid, di, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_ONE_SHOT);
                    
                    if( collapseAlerts ) {
                        // Grouped mode always posts under id 1, so each new message replaces the
                        // single panel. Separate mode posts under the umid cast to int, which is
                        // the id clearNotification cancels.
                        manager.notify(1, n);
                    }
                    else {
                        manager.notify((int)umid, n);
                    }
                    
                    if( Superutil.okToRunWidget() ) {
                        PushoverWidgetProvider.notifyDatasetChanged(this);
                    }
                    
                }
            }
        }
    }

	/**
	 * Broadcasts NEW_MESSAGE with the message id to any listening screens. It also sets
	 * MessageHistoryActivity.needMessageSync so the history reloads when next shown, even when no
	 * panel is posted.
	 */
	private void notifyOfNewMessage(long id) {
		Intent nmi = new Intent("net.talrorex.pushover.NEW_MESSAGE");
		nmi.putExtra("id", id);
		sendBroadcast(nmi);
		MessageHistoryActivity.needMessageSync = true;
    }

    /**
     * Sends a DELETED_NOTIFICATION broadcast with no extras, so listeners learn that something was
     * cleared but not which id.
     */
    public static void notifyOfClearedMessage(Context context, long id) {
        Intent nmi = new Intent("net.talrorex.pushover.DELETED_NOTIFICATION");
        context.sendBroadcast(nmi);
    }
    
    /**
     * Clears one notification and reports the dismissal when the alerts_sync_dismissals preference
     * is on.
     */
    public static void clearNotification(Context context, Long id) {
        clearNotification(context, id, true);
    }

    /**
     * Cancels the panel whose id is the low 32 bits of the umid, matching the cast used when
     * posting. Any error from the notification service is ignored, so the map update and broadcast
     * still happen. Passing false skips starting NotificationSyncService.
     */
    public static void clearNotification(Context context, Long id, Boolean doDismissalSync) {
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(id.intValue());
        } catch (Exception e) { }
        if( doDismissalSync && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("alerts_sync_dismissals", false) ) {
            Intent i = new Intent(context, NotificationSyncService.class);
            i.putExtra("ids", ""+id);
            context.startService(i);
        }
        alertsShowing.remove(id);
        notifyOfClearedMessage(context, id);
    }
    
    /**
     * Cancels every panel of the app, including a grouped one under id 1.
     */
    public static void clearAllNotifications(Context context, Boolean doDismissalSync) {
        ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        if( doDismissalSync && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("alerts_sync_dismissals", false) ) {
            // Ids are collected before alertsShowing is cleared below; the other order would
            // always send nothing. Two shown umids 3 and 7 give "3,7" or "7,3", following the
            // map's iteration order, and an empty map starts no service.
            String ids = "";
            for( Long id: alertsShowing.keySet() ) {
                ids = (ids.equals("") ? "":ids+",")+String.valueOf(id);
            }
            if( !ids.equals("") ) {
                Intent i = new Intent(context, NotificationSyncService.class);
                i.putExtra("ids", ids);
                context.startService(i);
            }
        }
        alertsShowing.clear();
        // Passes 0 as the id; notifyOfClearedMessage sends the same broadcast whatever id it gets.
        notifyOfClearedMessage(context, 0);
    }
    
    public static int alertsShowingCount() {
        return alertsShowing.size();
    }
    
    /**
     * Joins the shown lines with newlines in the map's iteration order, for example "A: hi\nB:
     * yo". An empty map gives an empty string.
     */
    public static String alertSummary() {
        String summ="";
        for( String s: alertsShowing.values() ) {
            summ = (summ.equals("") ? "":summ+"\n")+s;
        }
        return summ;
    }

    /**
     * Replaces any earlier text stored under the same umid, so a repeated message is counted once.
     */
    public static void addShowingNotification(Long id, String s) {
        alertsShowing.put(id, s);
    }


}
