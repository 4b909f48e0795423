/*
 * Fetches pending messages from the server on a background thread, stores them in the local
 * database and tells listeners that new data exists. doInBackground first takes a process-wide
 * flag under a class lock so that only one sync runs, unless the last start is over an hour old.
 * It then parses the response and inserts each message. Next it marks as acked any local emergency
 * messages the server no longer lists as needing an ack, and broadcasts NEW_MESSAGE. Toasts for
 * failures and user-visible states go through publishProgress, and onCancelled releases the flag
 * if the task is cancelled.
 */
package net.talrorex.pushover;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The result is true when the sync completed or was skipped because another one is running, and
 * false on any failure.
 */
class MessageSyncher extends AsyncTask<Void, String, Boolean>
{
	final static String TAG = "Pushover/MessageSyncher";
	
	// set while a sync is running
	static boolean syncRunning = false;
	
	Context context;
	
	/**
	 * When true, the "already running" and "complete" toasts are also shown. Failure toasts are
	 * shown either way.
	 */
	boolean from_user = false;
	
	public MessageSyncher(Context ctx)
	{
		context = ctx;
	}
	
    protected Boolean doInBackground(Void... v)
    {    	
    	SharedPreferences prefs = Prefs.get(context);
    	
    	// see if it's already running
    	synchronized(MessageSyncher.class)
    	{
    		// The check and set share one class lock so two tasks cannot both see the flag clear.
    		// Clearing it later happens outside this lock.
    		if(syncRunning == true)
    		{
    			long last_run = Prefs.getLastSyncTime(context);
    			// The time is in seconds, for example last_run 1000 and now 4700 give 3700 > 3600,
    			// so a sync stuck for over an hour is treated as stale and this run proceeds. A
    			// stored value below 1 never counts as stale.
    			if(last_run >= 1 && (System.currentTimeMillis() / 1000) - last_run > (60 * 60))
    			{
    				Log.d(TAG, "stale MessageSyncher, running");
    			}
    			else
    			{
    				Log.d(TAG, "MessageSyncher already running");
    				
    				if(from_user)
    					publishProgress("Message sync already running");
    				
    				return true;
    			}
    		}
    		else
    			syncRunning = true;
    		
    		// Stamps the start time in seconds, which the staleness check above reads on later
    		// runs.
    		SharedPreferences.Editor editor = prefs.edit();    		
    		editor.putLong(Prefs.LAST_SYNC_TIME, System.currentTimeMillis() / 1000);    		
    		editor.commit();
    	}
    	
    	List <NameValuePair> params = new ArrayList <NameValuePair>();
    	params.add(new BasicNameValuePair("secret", Prefs.getSecret(context)));
    	params.add(new BasicNameValuePair("device_id", Prefs.getDeviceUUID(context)));

		PushoverRestClient client = new PushoverRestClient(context);    	    	
    	PushoverRestResponse res = client.get(PushoverRestClient.SYNC_MESSAGES_URL, params);    	
    	
    	// Treats no response, a server error or an unparsed body as a connection failure,
    	// releasing the flag before returning.
    	if(res == null || res.serverError == true || (res != null && res.json == null))
    	{
    		Log.e(TAG, "syncher couldn't connect");
    		publishProgress("Message sync failed: " + ((res == null) ? "could not connect" : ((res.displayableError != null) ? res.displayableError: "could not connect")));
    		syncRunning = false;
    		Log.d(TAG, "unlocked MessageSyncher");
    		return false;
    	}
    	else if(res == null || res.json == null || res.status == 1)
    	{    	    	
    		try
        	{
    			// Stores license state as 1 or 0. A missing or malformed user block is only logged
    			// and the sync goes on.
    			JSONObject user = res.json.getJSONObject("user");
    			boolean lic;
					lic = user.getBoolean("is_android_licensed");
					
					if(lic)
						Prefs.putServerLicenseState(context, 1);									
					else
						Prefs.putServerLicenseState(context, 0);
        	}
        	catch(Exception e)
        	{
        		Log.e(TAG, "error parsing JSON device license from message sync", e);
        	}    		
    		
    		long highest_message_id = 0;
    		ArrayList <Long> needingAck = new ArrayList <Long>();
    		
    		// now process the messages        
            try
            {
            	JSONArray messages = res.json.getJSONArray("messages");
            	
            	// A cancel stops the loop early. Messages inserted before that stay in the
            	// database.
            	for(int i = 0; i < messages.length() && !isCancelled(); i++)
            	{
            		JSONObject m = (JSONObject)messages.get(i);
            		
            		long id = m.getLong("id");            		
            		String message = m.getString("message");
            		String app = m.getString("app");
            		long app_aid = m.getLong("aid");
            		long date = m.getLong("date");
            		
            		// Optional fields come back as null when absent or JSON null.
            		String title = (m.isNull("title") ? null : m.getString("title"));
            		String icon = (m.isNull("icon") ? null : m.getString("icon"));
            		String url = (m.isNull("url") ? null : m.getString("url"));
            		String url_title = (m.isNull("url_title") ? null : m.getString("url_title"));            			
            		String receipt = (m.isNull("receipt") ? null : m.getString("receipt"));
            		
            		int priority = m.getInt("priority");
            		int acked = (m.isNull("acked") ? 0 : m.getInt("acked"));
            		
            		// Unacked emergency messages (priority 2 or more) are collected so the update
            		// below leaves them unacked.
            		if(priority >= 2 && acked == 0)
            			needingAck.add(id);
            		            		
            		PushoverApplication.dbh.insertMessage(id, date, app, app_aid, icon, title, message, priority, url, url_title, receipt, acked);
            		            		
            		if(id > highest_message_id)
                		highest_message_id = id;
            	}            	            		
            }
            catch(Exception e)
        	{
        		// One bad field aborts the whole sync. Rows inserted before it are kept and no
        		// broadcast is sent.
        		Log.e(TAG, "error parsing JSON from message sync", e);
        		publishProgress("Message sync failed: error parsing response");
        		syncRunning = false;
        		return false;
        	}
        	
    		if(!isCancelled())
    		{
    			// mark emergency messages the server no longer lists as needing an ack as acked
	        	String w = "_id NOT IN (";
	        	for(int i = 0; i < needingAck.size(); i++)
	        		w += ((i == 0) ? "" : ",") + needingAck.get(i).toString();
	        	w += ")";
	        		        		        	
	        	// The ack update is capped at the highest synced id so newer local rows are
	        	// untouched. For example, needingAck [5, 9] and highest 12 give "... AND _id <= 12
	        	// AND _id NOT IN (5,9)". With an empty list, the NOT IN clause is left out.
	        	DatabaseHelper.db.execSQL("UPDATE messages SET acked = 1 WHERE priority >= 2 AND acked = 0 AND _id <= " + 
	        		highest_message_id + ((needingAck.size() > 0) ? (" AND " + w) : ""));
    		}
        	
        	if(from_user)
        		publishProgress("Message sync complete");
        	
        	// now send a broadcast to let listeners know there's new data
        	Intent nmi = new Intent("net.talrorex.pushover.NEW_MESSAGE");
        	context.sendBroadcast(nmi);
        
        	syncRunning = false;
        	Log.d(TAG, "unlocked MessageSyncher after complete");
        	
        	// report the highest message id we just saved locally
        	if(highest_message_id > 0)
        	{
        		// Only runs when at least one message with a positive id was received.
        		HighMessageUpdater hmu = new HighMessageUpdater(context);
        		hmu.execute(highest_message_id);
        	}
        	        	
        	return true;
    	}
    	else
    	{
    		Log.e(TAG, "syncher got bad response (" + ((res == null) ? "no res" : res.status) + ")");

    		try
    		{
	    		// The trial toast is shown whenever this key parses, true or false. Only true
	    		// changes the stored license state, to -1. A missing key falls to the catch.
	    		boolean dis = res.json.getBoolean("disabled_for_licensing");
	    		if(dis == true)
	    			Prefs.putServerLicenseState(context,  -1);
	    		
				publishProgress("Message sync failed: your trial has expired, please see Settings");
    		}
    		catch(Exception e)
    		{
    			Log.e(TAG, "error parsing JSON device status from message sync", e);
    			publishProgress("Message sync failed: bad server response");
    		}
    			
    		syncRunning = false;
    		Log.d(TAG, "unlocked MessageSyncher");
    	}
    	
    	return false;
    }
	
    /**
     * Runs on the UI thread and shows only the first string as a short toast.
     */
    protected void onProgressUpdate(String... text)
    {
    	if(text != null && text[0] != null)
    	{
    		Toast toast = Toast.makeText(context, text[0], Toast.LENGTH_SHORT);
        	toast.show();
    	}
    }
    
    /**
     * AsyncTask calls this instead of onPostExecute after a cancel. It releases the flag and still
     * broadcasts so listeners refresh any partially synced messages.
     */
    protected void onCancelled(Boolean result)
    {
    	syncRunning = false;
    	Log.d(TAG, "Unlocked MessageSyncher from cancel");
    	
    	// send a broadcast anyway so listeners refresh
    	Intent gbi = new Intent("net.talrorex.pushover.NEW_MESSAGE");
		context.sendBroadcast(gbi);
    }
}
