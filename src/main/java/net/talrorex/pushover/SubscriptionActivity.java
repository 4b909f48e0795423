package net.talrorex.pushover;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * SubscriptionActivity shows the subscription screen and lets the user
 * move on to the subscription browser.
 */
public class SubscriptionActivity extends SherlockActivity {
    private static final String TAG = "Pushover/SubscriptionActivity";

    /**
     * Whether this activity is currently visible.
     */
    static boolean areVisible = false;

    /**
     * onCreate for activity Post initialization
     */
    @Override
    public void onCreate(Bundle bundle) {
        // super.onCreate must run even when State.check fails, because onCreate returns early and
        // the layout and action bar are then never set up.
        super.onCreate(bundle);
        //
        // Check the users state before proceeding.
        // (First run and registration; State.check would send a registered user to the history)
        //
        if (!(Prefs.areSignedUp(this) && Prefs.deviceRegistered(this)) && !State.check(this))
            return;

        //
        // Draw up the instance.
        //
        this.setContentView(R.layout.subscription);
        ViewGroup decor = (ViewGroup) this.getWindow().getDecorView();
        FontUtils.setRobotoFont(this, decor);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onResume() {
        // The flag is cleared in onPause, onStop and onDestroy, so it is only true between
        // onResume and the next onPause.
        areVisible = true;
        super.onResume();
    }

    @Override
    public void onPause() {
        areVisible = false;
        super.onPause();
    }

    @Override
    public void onStop() {
        areVisible = false;
        super.onStop();
    }

    @Override
    public void onDestroy() {
        areVisible = false;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // If subscription, return to the message history (default)
        // submenu (that we just left)
        finish();

        // start the MessageHistoryActivity in a new task, reusing it if it is on top
        Intent i = new Intent(this, MessageHistoryActivity.class);
        // SINGLE_TOP reuses a MessageHistoryActivity already on top of its task instead of
        // stacking a second one.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        // Called after startActivity so the slide animation applies to this switch.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Takes a View so it can serve as a layout onClick handler.
     */
    public void onBackPressed(View view) {
        onBackPressed();
    }

    /**
     * onOptionsItemSelected Event-Handler Switch based on ID of resource item-clicked
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            // Returning true marks the Up click as handled.
            case android.R.id.home:
                // app icon in action bar clicked; go home
                onBackPressed();
                ret = true;
                break;
            default:
                // If not handled, receive the click via the system
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
    /**
     * This screen finishes after starting the browser, so it is not in the back stack beneath it.
     */
    public void doBrowseSubscriptions(View v) {
        Intent i = new Intent(this, SubscriptionBrowserActivity.class);
        this.startActivity(i);
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        this.finish();
    }
}
