package net.talrorex.pushover;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * Base of a Locale/Tasker plug-in edit screen. Back or Up saves the condition; the Cancel item
 * leaves without changing it, and isCanceled() is then true.
 */
public abstract class AbstractPluginActivity extends SherlockActivity {
	private static final int MENU_CANCEL = 1;
	private boolean mIsCancelled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_CANCEL, Menu.NONE, "Cancel");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_CANCEL) {
			mIsCancelled = true;
			finish();
			return true;
		} else if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected boolean isCanceled() {
		return mIsCancelled;
	}
}
