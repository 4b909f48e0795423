package net.talrorex.pushover;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * The main screen: the apps ("All notifications" first) and the messages of the chosen app. It
 * syncs when a push asked for it or the last sync is not recent, and raises the oldest emergency
 * message still needing an acknowledgement.
 */
public class MessageHistoryActivity extends SherlockActivity {
	private static final String TAG = "Pushover/MessageHistoryActivity";

	// true from onResume to onPause
	static boolean areVisible = false;
	// set by a push that arrived while no sync ran
	static boolean needMessageSync = false;

	private ListView appList;
	private ListView messageList;
	private MessageAdapter messageAdapter;

	private final BroadcastReceiver mNewMessage = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			reloadLists();
		}
	};

	private final BroadcastReceiver mSyncMessages = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			sync(false);
		}
	};

	private final BroadcastReceiver mLoggedOut = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			State.check(MessageHistoryActivity.this);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!State.check(this)) {
			finish();
			return;
		}
		setContentView(R.layout.message_history);
		FontUtils.setRobotoFont(this, (ViewGroup) getWindow().getDecorView());

		appList = (ListView) findViewById(R.id.app_list);
		messageList = (ListView) findViewById(R.id.message_list);

		// rows carry their id as a decimal string tag
		appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Prefs.putCurAppId(MessageHistoryActivity.this, Long.parseLong((String) view.getTag()));
				reloadLists();
				messageList.setSelection(0);
			}
		});
		appList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				long appId = Long.parseLong((String) view.getTag());
				// The "All notifications" row (0) has no app row and so no icon.
				if (appId > 0) {
					PushoverApplication.dbh.refreshIconForAppId(MessageHistoryActivity.this, appId);
				}
				return true;
			}
		});
		messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(MessageHistoryActivity.this, MessageViewActivity.class);
				i.putExtra("id", Long.parseLong((String) view.getTag()));
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});

		registerReceiver(mLoggedOut, new IntentFilter("net.talrorex.pushover.LOGGED_OUT"));
		reloadLists();
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		areVisible = true;
		registerReceiver(mNewMessage, new IntentFilter("net.talrorex.pushover.NEW_MESSAGE"));
		registerReceiver(mSyncMessages, new IntentFilter("net.talrorex.pushover.SYNC_MESSAGES"));
		reloadLists();

		if (needMessageSync || !Prefs.lastSyncTimeWasRecent(this)) {
			needMessageSync = false;
			sync(false);
		}
		if (PushoverApplication.dbh.anyMessagesNeedingAck()) {
			startActivity(new Intent(this, MessageViewActivity.class));
		}
	}

	@Override
	public void onPause() {
		areVisible = false;
		unregisterReceiver(mNewMessage);
		unregisterReceiver(mSyncMessages);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		try { unregisterReceiver(mLoggedOut); } catch (Exception e) { } // not registered when State.check moved on
		super.onDestroy();
	}

	/**
	 * "id" scrolls to that message; "ack_id" with "receipt" (a notification's Acknowledge action)
	 * marks the message acknowledged here and at the server.
	 */
	private void handleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras == null) {
			return;
		}
		long ackId = extras.getLong("ack_id");
		if (ackId != 0) {
			PushoverApplication.dbh.markMessageAcked(ackId);
			new PushoverRestClient(this).acknowledgeReceipt(extras.getString("receipt"));
		}
		long id = extras.getLong("id");
		if (id != 0) {
			int position = messageAdapter.getPositionOfMessageId(id);
			if (position >= 0) {
				messageList.setSelection(position);
			}
		}
	}

	private void reloadLists() {
		// AppAdapter reads the cursor it was made with, so each reload makes a new one; the
		// message adapter takes the new cursor, so the list keeps its place (and an "id" scroll)
		if (messageAdapter != null) {
			((AppAdapter) appList.getAdapter()).getCursor().close();
		}
		appList.setAdapter(new AppAdapter(this, PushoverApplication.dbh.getAppsCursor()));
		Cursor messages = PushoverApplication.dbh.getMessagesCursor(Prefs.getCurAppId(this));
		if (messageAdapter == null) {
			messageAdapter = new MessageAdapter(this, messages);
			messageList.setAdapter(messageAdapter);
		} else {
			MessageAdapter.iconCache.clear(); // an icon may have changed
			messageAdapter.changeCursor(messages);
		}
	}

	private void sync(boolean fromUser) {
		MessageSyncher ms = new MessageSyncher(this);
		ms.from_user = fromUser;
		ms.execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.history, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_refresh) {
			sync(true);
		} else if (id == R.id.menu_delete) {
			long app = Prefs.getCurAppId(this);
			if (app == 0) {
				PushoverApplication.dbh.deleteAllMessages();
			} else {
				PushoverApplication.dbh.deleteAllMessagesForAppId(app);
			}
			// the lists, the widget and DashClock refresh
			sendBroadcast(new Intent("net.talrorex.pushover.NEW_MESSAGE"));
		} else if (id == R.id.menu_subscriptions) {
			startActivity(new Intent(this, SubscriptionActivity.class));
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		} else if (id == R.id.menu_settings) {
			startActivity(new Intent(this, PreferencesActivity.class));
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
