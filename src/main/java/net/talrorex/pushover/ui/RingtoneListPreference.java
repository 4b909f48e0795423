/*
 * Lets the user pick a notification sound from custom, bundled and system tones, and persists the
 * chosen item's value string. The first showDialog call has no entries yet, so it starts
 * RingtoneLoadTask in the background behind a progress dialog. When the task finishes or is
 * cancelled, the gathered RingtoneItem list and its titles become the dialog's entries, and the
 * dialog is opened again through the superclass. Tapping a row records selectedIndex and asks
 * MediaPlayerThread to demo the sound. The positive button sets confirmed, and onDialogClosed then
 * stops playback and commits the selected item's value. The static activePreference points at this
 * instance from builder preparation until the dialog closes.
 */
package net.talrorex.pushover.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;

import e3.AppLog;
import e3.StyleAttributes;

import h3.MediaPlayerThread;
import h3.RingtoneItem;

import java.util.ArrayList;
import java.util.List;

import net.talrorex.pushover.R;

public class RingtoneListPreference
    extends DialogPreference
{
    private static final String TAG = "Pushover/RingtoneListPreference";

    /**
     * Set in onPrepareDialogBuilder and cleared in onDialogClosed and in every constructor, so
     * building any new instance also clears it.
     */
    public static RingtoneListPreference activePreference;

    /**
     * Titles in the same order as ringtones, so a dialog row index is also a ringtones index. Null
     * until a load finishes.
     */
    private CharSequence[] entries;
    private String         value;
    /**
     * Index into ringtones of the row last tapped, or -1 when nothing is tapped and the stored
     * value matches no item. onDialogClosed reads it to pick the value to save.
     */
    private int            selectedIndex;
    /**
     * Format string with one placeholder that getSummary fills with the selected title. It comes
     * from styled attribute 0 and is replaced by setSummary.
     */
    private String         summaryFormat;
    private MediaPlayer    player;
    /**
     * Holds RingtoneItem objects and is empty until a load completes, so indexOfValue returns -1
     * and getSummary falls back to the plain summary before then.
     */
    private List           ringtones = new ArrayList();

    /**
     * Rows of system notification sounds. Null if getCursor threw or after a full, uncancelled
     * load has closed it. A cancelled load leaves it open, and the next load rereads it from its
     * first row.
     */
    private Cursor           cursor;
    private RingtoneManager  ringtoneManager;
    private AlertDialog.Builder dialogBuilder;

    /**
     * Kept to check whether the activity is gone, to build dialogs, to read resources and to reach
     * MediaPlayerThread.
     */
    private Context context;

    private ProgressDialog progressDialog;
    private RingtoneLoadTask loadTask;

    /**
     * Set only by the positive button. onDialogClosed reads and clears it instead of reading
     * positiveResult because that button dismisses the dialog itself.
     */
    private boolean confirmed = false;

    public RingtoneListPreference(final Context context) {
        this(context, null);
    }

    public RingtoneListPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        final TypedArray styledAttrs = context.obtainStyledAttributes(
            attrs, StyleAttributes.RINGTONE_LIST_PREFERENCE, 0, 0
        );

        // Null when the attribute is absent, in which case getSummary uses the superclass summary.
        this.summaryFormat = styledAttrs.getString(0);

        styledAttrs.recycle();

        this.player = new MediaPlayer();

        this.ringtoneManager = new RingtoneManager(context);
        // The type must be set before getCursor so the cursor lists only notification sounds.
        this.ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
        // If this fails, cursor stays null and a load returns only custom and bundled tones.
        try {
            this.cursor = ringtoneManager.getCursor();
        } catch (final Exception e) {
            AppLog.error(TAG, "can't get ringtone cursor", e);
        }

        activePreference = null;
    }

    /**
     * The dialog may be dismissed from load callbacks and from onDialogClosed. dismiss can throw
     * IllegalArgumentException when the dialog's window is no longer attached, so that exception
     * is ignored.
     */
    private void dismissProgressDialog() {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            try {
                this.progressDialog.dismiss();
            }
            catch (final IllegalArgumentException e) {
                // this is okay
            }
        }
    }

    public static RingtoneListPreference getActivePreference() {
        return activePreference;
    }

    /**
     * Position of the stored value in the current list, or -1 before a load or when no item
     * matches.
     */
    private int getValueIndex() {
        return indexOfValue(value);
    }

    /**
     * Returns false for non-Activity contexts, so load callbacks still go ahead in that case.
     */
    private boolean isActivityGone() {
        if (!(this.context instanceof Activity)) {
            return false;
        }
        final Activity activity = (Activity) this.context;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return true;
        }
        return false;
    }

    /**
     * Recomputes the selection against the freshly loaded list. Entries are set by then, so
     * showDialog reaches the superclass.
     */
    private void showRingtoneDialog() {
        this.selectedIndex = getValueIndex();
        showDialog(null);
    }

    @Override
    public CharSequence getSummary() {
        // Example: summaryFormat "Sound: %s" and selected title "Chime" give "Sound: Chime". If
        // either is null, the superclass summary is returned.
        final CharSequence selectedTitle = getSelectedTitle();

        if (this.summaryFormat != null && selectedTitle != null) {
            return String.format(this.summaryFormat, selectedTitle);
        }

        return super.getSummary();
    }

    /**
     * Compares each item's getValue text with value. The first match wins, so duplicates resolve
     * to the earliest item: custom tones come before bundled ones, which come before system ones.
     */
    public int indexOfValue(final String value) {
        if (value == null || this.ringtones == null) {
            return -1;
        }

        RingtoneItem ringtone;
        for(int i = 0; i < this.ringtones.size(); ++i) {
            ringtone = (RingtoneItem)this.ringtones.get(i);
            if (ringtone != null && ringtone.getValue(getContext()).toString().equals(value)) {
                return i;
            }
        }

        return -1;
    }

    @Override
    protected void onDialogClosed(final boolean positiveResult) {
        // Stops any load still running, removes the spinner, stops the demo and only then commits.
        // callChangeListener can veto the new value.
        super.onDialogClosed(positiveResult);

        if (this.loadTask != null && !this.loadTask.isCancelled()) {
            this.loadTask.cancel(true);
        }

        dismissProgressDialog();

        // Read and reset together so the next dialog starts unconfirmed whatever happened this
        // time.
        final boolean result = this.confirmed;
        this.confirmed = false;

        if (this.player != null) {
            final Message message = new Message();
            // stop playback
            message.what = 0;
            try {
                MediaPlayerThread.getInstance(this.context).sendMessage(message);
            }
            catch (final Exception e) {
                AppLog.error(TAG, "failed telling MediaPlayerThread to stop", e);
            }
            // Reset after the stop message is sent, even if sending it threw.
            this.player.reset();
        }

        // selectedIndex is -1 when no row was tapped and the old value matched nothing, so in that
        // case nothing is saved.
        if (result && this.selectedIndex >= 0 && this.ringtones != null) {
            final String newValue = ((RingtoneItem) this.ringtones.get(this.selectedIndex)).getValue(getContext()).toString();
            if (callChangeListener(newValue)) {
                setValue(newValue);
            }
        }

        // Clears the static pointer that onPrepareDialogBuilder set.
        activePreference = null;
        this.dialogBuilder = null;
    }

    @Override
    protected Object onGetDefaultValue(final TypedArray typedArray, final int index) {
        // The XML default is read as a string, which onSetInitialValue casts back.
        return typedArray.getString(index);
    }

    @Override
    protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // A checked index of -1 shows the list with no row checked.
        final int valueIndex = getValueIndex();
        this.selectedIndex = valueIndex;

        builder.setSingleChoiceItems(this.entries, valueIndex,
            new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int index) {
                    // A tap only moves the selection. Nothing is saved until the positive button
                    // sets confirmed.
                    RingtoneListPreference.this.selectedIndex = index;

                    final RingtoneItem ringtone = (RingtoneItem) RingtoneListPreference.this.ringtones.get(index);
                    if (ringtone != null && ringtone.canDemo) {
                        final Uri soundUri = ringtone.getUri(RingtoneListPreference.this.context);
                        // With no URI the demo is skipped silently, but the tapped row stays
                        // selected.
                        if (soundUri == null) {
                            return;
                        }

                        AppLog.info(TAG, "demoing " + ringtone.title + " (" + soundUri + ")");

                        final Message message = new Message();
                        // play the given sound
                        message.what = 2;
                        message.obj  = soundUri;

                        try {
                            MediaPlayerThread.getInstance(RingtoneListPreference.this.context).sendMessage(message);
                        }
                        catch (final Exception e) {
                            AppLog.error(TAG, "failed starting MediaPlayerThread to demo " + ringtone.title + " (" + soundUri + ")", e);
                        }
                    }
                }
            }
        );

        // Any other way of closing leaves confirmed false, so the stored value is unchanged.
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                RingtoneListPreference.this.confirmed = true;
                dialog.dismiss();
            }
        });

        activePreference = this;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        // The exact class check means only states built by onSaveInstanceState here are unwrapped.
        // Anything else goes to the superclass as is.
        if(state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        final SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // setValue also persists, so a restored value is written back to preferences.
        setValue(savedState.savedValue);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();

        // A persistent preference gets its value back from preferences through onSetInitialValue,
        // so only non-persistent ones wrap it in SavedState.
        if (isPersistent()) {
            // No need to save instance state since it's persistent
            return superState;
        }

        final SavedState savedState = new SavedState(superState);
        savedState.savedValue = getValue();
        return savedState;
    }

    @Override
    protected void onSetInitialValue(final boolean restoreValue, final Object defaultValue) {
        // When restoring, the current value is the fallback if nothing is stored. Otherwise the
        // XML default from onGetDefaultValue is used.
        setValue(restoreValue ? getPersistedString(this.value) : (String) defaultValue);
    }

    public CharSequence getSelectedTitle() {
        // Returns null until a load has filled ringtones, or when the value matches no item.
        final int index = getValueIndex();

        if (index >= 0 && this.ringtones.get(index) != null) {
            return ((RingtoneItem) this.ringtones.get(index)).title;
        }

        return null;
    }

    public String getValue() {
        return this.value;
    }

    @Override
    public void setSummary(final CharSequence summary) {
        super.setSummary(summary);
        // Keeps summaryFormat in step with the summary. After setSummary("Tone: %s"), getSummary
        // shows "Tone: Chime" for the title "Chime". A null summary drops the format.
        if (summary == null && this.summaryFormat != null) {
            this.summaryFormat = null;
        }
        else if (summary != null && !summary.equals(this.summaryFormat)) {
            this.summaryFormat = summary.toString();
        }
    }

    @Override
    public void showDialog(final Bundle state) {
        // On this path the passed state is not used. The loaded list reopens the dialog later
        // through showRingtoneDialog.
        if (this.entries == null || this.entries.length <= 0) {
            this.loadTask = new RingtoneLoadTask();
            this.loadTask.execute();
        }
        else {
            super.showDialog(state);
        }
    }

    public void setValue(final String value) {
        this.value = value;
        // Writes through to preferences on every call, including restores and initial values.
        persistString(value);
    }

    /**
     * The background thread runs loadTones. The main thread handles progress in onLoadProgress and
     * the result in onLoadFinished, or in onLoadCancelled after cancel.
     */
    private class RingtoneLoadTask extends AsyncTask<Void, Integer, List>
    {
        // fill this.ringtones
        protected List loadTones(final Void... params) {
            // Order of adding is custom, then bundled, then system, and that order fixes both row
            // order and the tie rule in indexOfValue.
            final List tones = new ArrayList();

            int total = 0;
            // load user-stored sounds
            try {
                final ArrayList customTones = RingtoneItem.loadCustomTones(RingtoneListPreference.this.getContext());
                tones.addAll(customTones);
                total += customTones.size();
                // The first value is the running count that onLoadProgress shows. The second is
                // the cursor position, which is only nonzero for system tones.
                publishProgress(total, 0);
            }
            catch (final Exception e) {
                AppLog.error(TAG, "failed adding custom tones", e);
            }

            // load bundled sounds
            try {
                final ArrayList bundledTones = RingtoneItem.loadBundledTones(RingtoneListPreference.this.getContext());
                tones.addAll(bundledTones);
                total += bundledTones.size();
                publishProgress(total, 0);
            }
            catch (final Exception e) {
                AppLog.error(TAG, "failed adding bundled tones", e);
            }

            // load system sounds
            int systemCount = 0;
            try {
                if (RingtoneListPreference.this.cursor != null && RingtoneListPreference.this.cursor.moveToFirst()) {
                    AppLog.info(TAG, "loading " + RingtoneListPreference.this.cursor.getCount() + " system ringtones");
                    do {
                        // Checked before each row, so a cancel stops between rows and the partial
                        // list is still returned.
                        if (isCancelled()) {
                            AppLog.info(TAG, "ringtone loading cancelled by user at " + systemCount + " sounds");
                            break;
                        }
                        try {
                            final int position = RingtoneListPreference.this.cursor.getPosition();
                            // RingtoneManager looks the sound up by the cursor's current position.
                            final Uri uri = RingtoneListPreference.this.ringtoneManager.getRingtoneUri(position);
                            if (uri != null) {
                                final Ringtone ringtone = RingtoneListPreference.this.ringtoneManager.getRingtone(position);
                                if (ringtone != null) {
                                    // The " (System)" suffix sets system sounds apart from custom
                                    // and bundled ones in the list.
                                    tones.add(new RingtoneItem(
                                        false,
                                        uri.toString(),
                                        uri.toString(),
                                        ringtone.getTitle(RingtoneListPreference.this.getContext()) + " (System)"
                                    ));

                                    ++systemCount;
                                    ++total;

                                    // update periodically
                                    if (systemCount % 5 == 0 || systemCount == RingtoneListPreference.this.cursor.getCount()) {
                                        publishProgress(total, position+1);
                                    }
                                }
                            }
                        }
                        catch (final Exception e) {
                            AppLog.error(TAG, "error adding system tone", e);
                        }
                    } while (RingtoneListPreference.this.cursor.moveToNext());
                }
                // A full pass is cached as the list, so the cursor is not read again.
                if (RingtoneListPreference.this.cursor != null && !isCancelled()) {
                    RingtoneListPreference.this.cursor.close();
                    RingtoneListPreference.this.cursor = null;
                }

                AppLog.info(TAG, "finished adding " + systemCount + " system ringtones");
            }
            catch (final Exception e) {
                AppLog.error(TAG, "failed adding system tones", e);
            }

            return tones;
        }

        /**
         * AsyncTask calls this on the main thread with whatever the background work returned, so a
         * cancelled load still shows the partial list.
         */
        protected void onLoadCancelled(final List tones) {
            // Returns before touching any dialog so nothing is shown on a finishing or destroyed
            // activity.
            if (isActivityGone()) {
                return;
            }

            dismissProgressDialog();

            if (tones == null) {
                return;
            }

            RingtoneListPreference.this.ringtones = tones;
            final ArrayList titles = new ArrayList();

            for (int i = 0; i < RingtoneListPreference.this.ringtones.size(); ++i) {
                titles.add(((RingtoneItem) RingtoneListPreference.this.ringtones.get(i)).title);
            }

            // Built from the same list in the same order, which keeps row indexes aligned with
            // ringtones.
            RingtoneListPreference.this.entries = (CharSequence[]) titles.toArray(new CharSequence[titles.size()]);
            AppLog.info(TAG, "loading cancelled, showing " + RingtoneListPreference.this.ringtones.size() + " sounds");

            RingtoneListPreference.this.showRingtoneDialog();
        }

        protected void onLoadFinished(final List tones) {
            if (isActivityGone()) {
                return;
            }

            dismissProgressDialog();

            // Replaces the list and entries wholesale, and then showRingtoneDialog selects against
            // the new list.
            RingtoneListPreference.this.ringtones = tones;
            final ArrayList titles = new ArrayList();

            for (int i = 0; i < RingtoneListPreference.this.ringtones.size(); ++i) {
                titles.add(((RingtoneItem) RingtoneListPreference.this.ringtones.get(i)).title);
            }

            RingtoneListPreference.this.entries = (CharSequence[]) titles.toArray(new CharSequence[titles.size()]);
            AppLog.info(TAG, "total sounds loaded: " + RingtoneListPreference.this.ringtones.size());

            RingtoneListPreference.this.showRingtoneDialog();
        }

        protected void onLoadProgress(final Integer... progress) {
            if (RingtoneListPreference.this.progressDialog != null && RingtoneListPreference.this.progressDialog.isShowing()) {
                // Only the running count is shown. For example, a count of 1 picks the singular
                // form of the plural resource.
                final int count = progress[0];

                RingtoneListPreference.this.progressDialog.setMessage(RingtoneListPreference.this.context.getResources().getQuantityString(R.plurals.loaded_sounds, count, count));
            }
        }

        @Override
        protected List doInBackground(final Void... params) {
            return loadTones(params);
        }

        @Override
        protected void onCancelled(final List tones) {
            onLoadCancelled(tones);
        }

        @Override
        protected void onPostExecute(final List tones) {
            onLoadFinished(tones);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work. The negative button cancels the
            // task, which leads to onLoadCancelled.
            RingtoneListPreference.this.progressDialog = new ProgressDialog(RingtoneListPreference.this.context);

            RingtoneListPreference.this.progressDialog.setTitle(R.string.loading_sounds);
            RingtoneListPreference.this.progressDialog.setMessage(RingtoneListPreference.this.context.getResources().getQuantityString(R.plurals.loaded_sounds, 0, 0));
            RingtoneListPreference.this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            RingtoneListPreference.this.progressDialog.setIndeterminate(true);
            RingtoneListPreference.this.progressDialog.setCancelable(true);
            RingtoneListPreference.this.progressDialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                RingtoneListPreference.this.context.getString(2131820824),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        RingtoneLoadTask.this.cancel(true);
                    }
                }
            );

            if (RingtoneListPreference.this.cursor != null) {
                RingtoneListPreference.this.progressDialog.setMax(RingtoneListPreference.this.cursor.getCount());
            }

            RingtoneListPreference.this.progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(final Integer... progress) {
            onLoadProgress(progress);
        }
    }

    /**
     * Carries the value across recreation for non-persistent preferences. writeToParcel writes the
     * superclass state then the string, and the Parcel constructor reads them back in the same
     * order.
     */
    private static class SavedState extends Preference.BaseSavedState
    {
        /**
         * Parcelable needs this static creator to rebuild instances from a Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(final Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };

        String savedValue;

        public SavedState(final Parcel source) {
            super(source);
            this.savedValue = source.readString();
        }

        public SavedState(final Parcelable superState) {
            super(superState);
        }

        public void writeToParcel(final Parcel out, final int flags) {
            super.writeToParcel(out, flags);
            out.writeString(this.savedValue);
        }
    }
}
