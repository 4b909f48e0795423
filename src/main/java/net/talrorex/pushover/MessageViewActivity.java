/*
 * Shows one stored message with its title, sender, date, priority, icon and optional link, and
 * offers ack, share and delete actions. Static fields shared by all instances record whether a
 * view is raised, whether it is visible, and which instance owns that state. A new instance
 * finishes itself if a visible one exists, or finishes a hidden older one and takes over.
 * lockedByUs decides whether an instance's lifecycle callbacks may clear the shared state, so a
 * closing non-owner does not reset flags that belong to the current view. draw fills the layout
 * from a cursor and is reused when a new intent arrives.
 */
package net.talrorex.pushover;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.Date;

public class MessageViewActivity extends SherlockActivity
{

	private static final String TAG = "Pushover/MessageViewActivity";
	
	/**
	 * True from the owner's onResume until its onPause, onStop or onDestroy.
	 */
	static boolean areVisible = false;
	/**
	 * True while an instance has loaded a message and holds ownership of the shared state.
	 */
	static boolean areRaised = false; // used only by ourselves
	/**
	 * The owning instance, kept so that a newer instance can finish it.
	 */
	static MessageViewActivity raisedActivity = null;
	
	/**
	 * Set by draw and used by the ack, share and delete handlers to act on the shown message.
	 */
	long msgId = 0;
	String receipt = null;
	
	// for use by onPause and others, will only be false if we know the user didn't raise us,
	// otherwise we assume true by default
	public boolean lockedByUs = true;
	
	/**
	 * Ownership is decided and the message is loaded inside the class lock. Drawing happens after
	 * the lock is released.
	 */
	public void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
				
		Cursor c = null;
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		synchronized(MessageViewActivity.class) // guards the shared raised/visible state
		{
			// see if we're already raised but not visible, and if so close us
			if(areRaised)
			{
				// A visible view already exists, so this new instance closes itself and leaves
				// that view's state untouched.
				if(areVisible)
				{
					Log.d(TAG, "view activity already raised");
					
					// log that we didn't raise ourselves so that onDestroy doesn't take action as
					// well into account
					lockedByUs = false;
					
					finish();
					return;
				}
				else if(raisedActivity != null)
				{
					Log.d(TAG, "another ack activity already raised but not visible, closing");
					
					try
					{
						// The older hidden instance gives up ownership without clearing the flags
						// that this instance is about to set.
						raisedActivity.finishFromNewer();
					}
					catch(Exception ex)
					{
						Log.e(TAG, "error finishing previous ack activity", ex);
					}
				}
			}
			
			// take the message id from the intent data and try to load it
			Long id = 0L;
			
			Bundle extras = getIntent().getExtras();
			if(extras != null)
				id = extras.getLong("id");
			try
			{
				// A missing "id" extra yields 0, which selects the oldest message still needing an
				// ack.
				if(id == 0L)
				{
					c = PushoverApplication.dbh.getOldestMessageNeedingAck();
				}
				else
				{
					Log.d(TAG, "got id " +id);
					
					c = PushoverApplication.dbh.getMessage(id);	
				}
				// An empty result is turned into null so the block below finishes the activity.
				if(c.moveToFirst() == false)
				{
					c.close();
					c = null;
				}
			}
			catch(Exception e)
			{
				Log.e(TAG, "error fetching message to ack", e);
				if(c != null)
				{
					c.close();
					c = null;
				}
			}						
				
			if(c == null)
			{
				// nothing to view
				Log.d(TAG, "no message to view, closing");
				// Nothing was raised, so the lifecycle callbacks of this instance must not clear
				// another instance's state.
				lockedByUs = false;
				
				finish();
				return;
			}
			
			// mark ourselves as raised
			areRaised = true;
			raisedActivity = this;
					
			Log.d(TAG, "activity raised");
		}
				
		// now read all of the data out and present it		
		draw(c);
		c.close();
				
		Log.d(TAG, "raised view dialog for message " + msgId);
	}
		
	/**
	 * Marks the view visible so a newer instance closes itself instead of replacing this one.
	 */
	public void onResume()
	{
		Log.d(TAG, "ack dialog visible for " + msgId);
		areVisible = true;
		super.onResume();
	}
	/**
	 * Only the owner clears visibility, so a newer raised view then replaces this hidden one
	 * instead of closing itself.
	 */
	public void onPause()
	{
		if(lockedByUs)
		{
			areVisible = false;
			Log.d(TAG, "ack dialog no longer visible for " + msgId);
		}
		super.onPause();
	}
	public void onStop()
	{
		if(lockedByUs)
		{
			areVisible = false;
			Log.d(TAG, "ack dialog no longer visible (from stop) for " + msgId);
		}
		super.onStop();
	}
		
	@Override
	public void onDestroy()
	{		
		// A non-owner skips this so it does not reset the flags of the instance that replaced it.
		if(lockedByUs)
		{
			areRaised = false;
			raisedActivity = null;
			areVisible = false;
			Log.d(TAG, "ack dialog now not visible nor raised for " + msgId);
		}
		else
			Log.d(TAG, "we didn't lock, not making raised false for " + msgId);			
		
		super.onDestroy();
	}
	
	/**
	 * Redraws this same instance with the message named by the new intent. Without extras the view
	 * stays as it is.
	 */
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
		Cursor c;
		
		Bundle extras = intent.getExtras();
		if(extras != null)
		{
			long id = extras.getLong("id");
			Log.d(TAG, "got intent extras of " + id);
			
			c = PushoverApplication.dbh.getMessage(id);
			draw(c);
			c.close();
		}
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		
		// Plays a slide-out animation on leaving.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret;
	
	    switch(item.getItemId())
		{	    		    
		    // The action bar's up button behaves like back, including the animation.
		    case android.R.id.home:
		    	onBackPressed();			        
		        ret = true;
		        break;
		    default:
		    	ret = super.onOptionsItemSelected(item);
		        break;
	    }
	    
	    return (ret);
	}
	
	/**
	 * Called by a newer instance that takes ownership. Clearing lockedByUs keeps this instance's
	 * onDestroy from resetting the flags.
	 */
	public void finishFromNewer()
	{
		Log.d(TAG, "requested finish from a newer ack activity, for " + msgId);
		
		// log that we didn't raise ourselves so that onDestroy doesn't take action as well into account
		lockedByUs = false;					
	
		finish();
	}
	
	/**
	 * The cursor is rewound first. An empty cursor leaves the current content unchanged.
	 */
	public void draw(Cursor c)
	{
		if(c.moveToFirst() == false)
			c = null;		
		
		if(c != null)
		{
			setContentView(R.layout.message_view);
			FontUtils.setRobotoFont(this, (ViewGroup)(getWindow().getDecorView()));	
			
			// assign the receipt ID such that when the user acks we don't have to parse the data again
			msgId = c.getLong(c.getColumnIndex("_id"));
			receipt = c.getString(c.getColumnIndex("receipt"));
			
			// APP
			String app_name = c.getString(c.getColumnIndex("name"));
			setTitle(app_name);
			
			String title = c.getString(c.getColumnIndex("title"));
			// A null or empty title falls back to the app name.
			if(title == null || title.equals(""))
				title = app_name;
			TextView tv = (TextView)findViewById(R.id.msg_view_title);
			tv.setText(title);						
			
			// DATE			
			String from = "From " + c.getString(c.getColumnIndex("name"));
			String ts = c.getString(c.getColumnIndex("date"));
			long date = 0;
			if(ts != null && !ts.equals(""))
				date = Long.parseLong(ts);		
			// Stored dates are in seconds and Date expects milliseconds, so 60 becomes 60000. A
			// missing or empty date skips the date and time suffix.
			if(date != 0)
				from += " on " + android.text.format.DateFormat.getDateFormat(this).
					format(new java.util.Date(date * 1000)) + " at " +
					android.text.format.DateFormat.getTimeFormat(this).
					format(new java.util.Date(date * 1000));
			
			int priority = c.getInt(c.getColumnIndex("priority"));
			// Priority 1 and priority 2 or more get a label line above the sender.
			if(priority == 1)
				from = "High Priority\n" + from;
			else if(priority >= 2)
				from = "Emergency Priority\n" + from;
				
			tv = (TextView)findViewById(R.id.msg_view_app_name_and_date);
			tv.setText(from);
			
			// MESSAGE (NOT SETTING HTML, JUST TEXT)
			String message = c.getString(c.getColumnIndex("message"));			
			tv = (TextView)findViewById(R.id.msg_view_message);
			tv.setText(message);
			
			// ICON
			BitmapDrawable drawable = null;			
			String icon64 = c.getString(c.getColumnIndex("icon_data")); 
			if(icon64 != null && icon64.equals("") == false)
			{
				try
				{
					// turn it to a drawable
					byte [] imageBytes = Base64.decode(icon64, Base64.DEFAULT);
					Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
										
					if(image != null)
						drawable = new BitmapDrawable(image);
				}
				catch(Exception ex)
				{
					Log.w(TAG, "error presenting icon: " + ex.getMessage());
				}
			}
			ImageView iv = (ImageView)findViewById(R.id.msg_view_icon);
			if(drawable != null && drawable.equals("") == false)
				iv.setImageDrawable(drawable);
			else
				iv.setImageResource(R.drawable.notify_icon_big);	
			
			// no ack button unless this is an unacked emergency message
			if(priority != 2 || c.getInt(c.getColumnIndex("acked")) != 0)
			{
				findViewById(R.id.msg_view_ack_button).setVisibility(View.GONE);				
			}
			
			// URL LINK
			String url = c.getString(c.getColumnIndex("url"));
			if(url != null && url.equals("") == false)
			{
				String url_title = c.getString(c.getColumnIndex("url_title"));
				TextView urlv = (TextView)findViewById(R.id.msg_view_link);			
				// The link text is HTML-escaped before it is underlined, so markup in the title
				// shows as literal text. Without a title the link reads "Open " plus the URL.
				urlv.setText(Html.fromHtml("<u>" + TextUtils.htmlEncode((url_title == null || url_title.equals("")) ? "Open " + url : url_title) + "</u>"));
				// The tag carries the URL to onURLClick.
				urlv.setTag(url);
			}
			else
			{				
				findViewById(R.id.msg_view_link).setVisibility(View.GONE);
			}			
		}
	}
	
	/**
	 * If no installed app can open the tagged URL, or it cannot be parsed, an error dialog is
	 * shown instead.
	 */
	public void onURLClick(View v)
	{
		String url = (String)v.getTag();
		
		try
		{
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(i);
		}
		catch(Exception ex)
		{
			Log.e(TAG, "error opening supplementary URL \"" + url + "\": " + ex.toString());
			AlertDialog.Builder builder;
			
			builder = new AlertDialog.Builder(this);
			builder.setMessage("Failed to open URL \"" + url + "\".  Verify that this is a valid URL and " +
				"that you have an application installed that can handle these URLs.")
				       .setCancelable(true)
				       .setTitle("Error")
				       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				           public void onClick(final DialogInterface dialog, final int id) {
				                dialog.cancel();	               
				           }
				       });			
			builder.create().show();
		}
	}
	
	/**
	 * Marks the message acked locally before telling the server through its receipt. It releases
	 * the raised state directly because finish is called next.
	 */
	public void doAck(View v)
	{
		Log.d(TAG, "user acknowledged id " + msgId);
		
		PushoverApplication.dbh.markMessageAcked(msgId);
		
		Log.d(TAG, "ack dialog no longer raised");
		areRaised = false;
		raisedActivity = null;
		
		// Clears the message-history sync request so the local ack is not immediately followed by
		// a fresh sync.
		MessageHistoryActivity.needMessageSync = false;
		 
		PushoverRestClient client = new PushoverRestClient(this);
		client.acknowledgeReceipt(receipt);		
		
		finish();
	}
	
	/**
	 * Reloads the message by msgId. The subject falls back to the app name, and the URL is
	 * appended to the text after a blank line.
	 */
	public void doShare(View v)
	{
		try
		{
			// get the message data to share
			Cursor c = PushoverApplication.dbh.getMessage(msgId);
			c.moveToFirst();
			
			String title = c.getString(c.getColumnIndex("title"));
			if(title == null || title.equals(""))
				title = c.getString(c.getColumnIndex("name"));
			
			String m = c.getString(c.getColumnIndex("message"));
			if(m == null)
				m = "";
			
			String url = c.getString(c.getColumnIndex("url"));
			
			if(url != null && !url.equals(""))
				m += "\n\n" + url;
			c.close();
		
			Intent i = new Intent(android.content.Intent.ACTION_SEND);
			i.setType("text/plain");

			if(title == null)
				title = "Pushover notification";
			i.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
			i.putExtra(android.content.Intent.EXTRA_TEXT, m);
			
			startActivity(Intent.createChooser(i, "Share via"));
		}
		catch(Exception ex)
		{
			Log.e(TAG, "failed to share notification", ex);
		}		
	}
	
	/**
	 * Deletes the message and broadcasts NEW_MESSAGE so lists and the icon refresh, then releases
	 * the raised state and closes the view.
	 */
	public void doDelete(View v)
	{
		PushoverApplication.dbh.deleteMessage(msgId);
		
		// now send a broadcast to let the list of messages and icon know there's new data
    	Intent nmi = new Intent("net.talrorex.pushover.NEW_MESSAGE");
		sendBroadcast(nmi);
		
		areRaised = false;
		raisedActivity = null;
		
		finish();		
		
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
