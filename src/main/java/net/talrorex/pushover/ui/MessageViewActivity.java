/*
 * Shows one stored message full screen (sender, dates, priority, body, icon, link and attachment)
 * and lets the user copy, share, delete or acknowledge it. onCreate picks the message from the
 * intent's "id" extra, or the first unseen one when that is zero or absent. It does this inside a
 * lock on the class, claims the static isActive/activeInstance slot so a single view owns the
 * screen, then passes a cursor to showMessage. showMessage rebuilds the layout from the row's
 * columns and marks the message seen. Receivers redraw after an attachment fetch, recreate on a
 * theme change, and close when the message is deleted elsewhere. keepState tells the lifecycle
 * callbacks whether this instance may reset the shared static fields.
 */
package net.talrorex.pushover.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import common.AppLog;
import common.ApiClient;
import common.MessageListAdapter;

import helpers.AppSettings;
import helpers.AppUtils;
import helpers.Account;
import helpers.Notifications;

import java.util.Date;
import java.util.Map;

import net.talrorex.pushover.PushoverApplication;
import net.talrorex.pushover.R;

import html.HtmlUtils;

public class MessageViewActivity extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Receipt of the shown message, set by showMessage and sent to the server by doAck.
     */
    String receipt = null;
    /**
     * When false, onPause, onStop and onDestroy leave the static fields alone. It is set false
     * when this instance finishes before claiming them, or when a newer instance closes it through
     * closeWithoutReset.
     */
    public boolean keepState = true;
    /**
     * True while drawing a row whose seen column is not 1; showMessage clears it once the row is
     * marked seen.
     */
    public boolean isNew = false;
    /**
     * Set from the shown row; onAttachmentClick needs it non-empty to do anything.
     */
    String attachmentUuid = null;
    String attachmentFilename = null;
    /**
     * Chooses between opening the viewer and requesting a download in onAttachmentClick.
     */
    boolean attachmentDownloaded = false;
    /**
     * Set in onResume and cleared on pause or stop. onCreate combines it with isActive to decide
     * whether a new instance gives way to the one already on screen.
     */
    public static boolean isVisible = false;
    /**
     * Claimed in onCreate under the class lock and released by delete, ack, the deleted receiver,
     * or onDestroy of the owning instance.
     */
    public static boolean isActive = false;
    /**
     * Lets a newer instance close an older hidden one through closeWithoutReset; onStop and
     * onDestroy compare it with this to tell who owns the static state.
     */
    static MessageViewActivity activeInstance = null;
    /**
     * Zero means no message is being shown. onDestroy resets it only while this instance still
     * owns the static state or no instance does.
     */
    public static long currentMessageId = 0;

    /**
     * Redraws everything from the cursor's first row and returns with the view untouched when the
     * cursor is empty. onCreate, onNewIntent and the attachment receiver all call it. The caller
     * owns the cursor and closes it afterwards.
     */
    public void showMessage(Cursor cursor) {
        if (!cursor.moveToFirst()) {
            return;
        }

        // Inflating the layout again on every call undoes views hidden for an earlier message, so
        // a redraw starts from a clean layout.
        setContentView(R.layout.activity_view_message);
        // Delete, copy, share, ack and the attachment receiver all read the message through this
        // id.
        currentMessageId = cursor.getLong(cursor.getColumnIndex("_id"));
        receipt = cursor.getString(cursor.getColumnIndex("receipt"));

        // Any value other than 1, including 0 or null, counts as new.
        isNew = cursor.getInt(cursor.getColumnIndex("seen")) != 1;
        AppLog.info("Pushover/MessageViewActivity", "viewing message " + currentMessageId + " "
            + (isNew ? "(new)" : "(seen)"));

        String title = cursor.getString(cursor.getColumnIndex("name"));
        setTitle(title);

        // The heading falls back to the sender name when the title is null or empty.
        String subject = cursor.getString(cursor.getColumnIndex("title"));
        if (subject == null || subject.equals("")) {
            subject = title;
        }
        ((TextView) findViewById(R.id.appTitle)).setText(subject);

        String appInfo = "From " + cursor.getString(cursor.getColumnIndex("name"));

        // The date columns hold Unix seconds as text, so each is multiplied by 1000 for Date. A
        // null or empty date leaves ts at 0 and drops the " on ... at ..." part.
        long ts = 0;
        String dateTS = cursor.getString(cursor.getColumnIndex("date"));
        if (dateTS != null && !dateTS.equals("")) {
            ts = Long.parseLong(dateTS);
        }
        if (ts != 0) {
            appInfo += " on " + android.text.format.DateFormat.getDateFormat(this).format(new Date(ts * 1000))
                    + " at " + android.text.format.DateFormat.getTimeFormat(this).format(new Date(ts * 1000));
        }
        // Example: ts 1000 and queued 1030 differ by 30, so the line is hidden; queued 1090
        // differs by 90 and is shown. With no send date (ts 0), any queued time above 60 is shown.
        dateTS = cursor.getString(cursor.getColumnIndex("queued_date"));
        if (dateTS != null && !dateTS.equals("")) {
            long tsQ = Long.parseLong(dateTS);
            if (Math.abs(tsQ - ts) > 60) { // only show Q date if at least 1 minute difference
                appInfo += "\n" + "Received by Pushover on "
                        + android.text.format.DateFormat.getDateFormat(this).format(new Date(tsQ * 1000))
                        + " at " + android.text.format.DateFormat.getTimeFormat(this).format(new Date(tsQ * 1000));
            }
        }

        // Unlike the queued date, the expiry line is added whenever the column is non-empty.
        dateTS = cursor.getString(cursor.getColumnIndex("expiration_date"));
        if (dateTS != null && !dateTS.equals("")) {
            long tsExp = Long.parseLong(dateTS);
            appInfo += "\n" + "Expires on "
                    + android.text.format.DateFormat.getDateFormat(this).format(new Date(tsExp * 1000))
                    + " at " + android.text.format.DateFormat.getTimeFormat(this).format(new Date(tsExp * 1000));
        }

        // Priority 1 prepends "High Priority" and 2 or more prepends "Emergency Priority", giving
        // e.g. "Emergency Priority\nFrom X on ..."; 0 and negatives add nothing.
        int priority = cursor.getInt(cursor.getColumnIndex("priority"));
        if (priority == 1) {
            appInfo = "High Priority\n" + appInfo;
        } else if (priority >= 2) {
            appInfo = "Emergency Priority\n" + appInfo;
        }

        ((TextView) findViewById(R.id.appInfo)).setText(appInfo);

        // SRC_ATOP tints the three action icons grey while keeping their shapes.
        PorterDuff.Mode cMode = PorterDuff.Mode.SRC_ATOP;
        ((ImageButton) findViewById(R.id.copyButton)).setColorFilter(Color.GRAY, cMode);
        ((ImageButton) findViewById(R.id.shareButton)).setColorFilter(Color.GRAY, cMode);
        ((ImageButton) findViewById(R.id.deleteButton)).setColorFilter(Color.GRAY, cMode);

        String msg = cursor.getString(cursor.getColumnIndex("message"));
        TextView tv = (TextView) findViewById(R.id.message);
        tv.setAutoLinkMask(0); // remove existing links as we create our own
        // HTML bodies get clickable links from LinkMovementMethod and skip Linkify. Plain bodies
        // are optionally reformatted as monospace and then linkified.
        if (cursor.getInt(cursor.getColumnIndex("is_html")) > 0) {
            tv.setText(MessageListAdapter.renderHtml(msg));
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            if (cursor.getInt(cursor.getColumnIndex("is_monospace")) > 0) {
                tv.setText(AppUtils.formatMonospace(msg));
                tv.setTypeface(Typeface.MONOSPACE);
            } else {
                tv.setText(msg);
            }

            // Phone numbers are linked only when the setting is on; otherwise web, email and map
            // addresses are linked.
            if (AppSettings.linkifyPhoneNumbers(this)) {
                Linkify.addLinks(tv, Linkify.ALL);
            } else {
                Linkify.addLinks(tv, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
            }
        }

        // icn stays null when the column is empty, decoding fails, or the bytes do not decode to a
        // bitmap, and any of these shows the default icon.
        BitmapDrawable icn = null;
        String b64 = cursor.getString(cursor.getColumnIndex("icon_data"));
        if (b64 != null && !b64.equals("")) {
            try {
                // A decode exception is logged and the default icon is shown instead, as it is for
                // data that is no image.
                byte[] imageBytes = Base64.decode(b64, Base64.DEFAULT);
                Bitmap bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                // noinspection deprecation
                icn = bmp != null ? new BitmapDrawable(bmp) : null;
            } catch (Exception e) {
                AppLog.warn("Pushover/MessageViewActivity", "error presenting icon: " + e.getMessage());
            }
        }
        ImageView icnView = (ImageView) findViewById(R.id.logo);
        if (icn != null && !icn.equals("")) {
            icnView.setImageDrawable(icn);
        } else {
            icnView.setImageResource(R.drawable.default_icon);
        }

        // Both ack buttons stay visible only for priority exactly 2 that is not yet acknowledged;
        // priority 3 is labelled Emergency but gets no ack buttons. Ack all is hidden unless at
        // least two unacknowledged receipts exist.
        if (priority == 2 && cursor.getInt(cursor.getColumnIndex("acked")) != 1) {
            if (PushoverApplication.database.getUnacknowledgedReceipts().size() < 2) {
                findViewById(R.id.ackAll).setVisibility(Button.GONE);
            }
        } else {
            findViewById(R.id.ack).setVisibility(Button.GONE);
            findViewById(R.id.ackAll).setVisibility(Button.GONE);
        }

        // The title is HTML-encoded before being underlined, so markup in it shows as text. With
        // no url_title the link reads "Open " plus the URL. The raw URL goes into the view's tag
        // for onURLClick.
        String url = cursor.getString(cursor.getColumnIndex("url"));
        if (url != null && !url.equals("")) {
            String url_title = cursor.getString(cursor.getColumnIndex("url_title"));
            if (url_title == null || url_title.equals("")) {
                url_title = "Open " + url;
            }
            TextView urlView = (TextView) findViewById(R.id.supplementary_url);
            // noinspection deprecation
            urlView.setText(Html.fromHtml("<u>" + TextUtils.htmlEncode(url_title) + "</u>"));
            urlView.setTag(url);
        } else {
            findViewById(R.id.supplementary_url).setVisibility(View.GONE);
        }

        // attachmentFilename is read only when a uuid is present; otherwise it keeps whatever
        // value an earlier message left in it.
        attachmentUuid = cursor.getString(cursor.getColumnIndex("attachment_uuid"));
        if (attachmentUuid != null && !attachmentUuid.equals("")) {
            ImageView attachmentView = (ImageView) findViewById(R.id.attachment);
            attachmentFilename = cursor.getString(cursor.getColumnIndex("attachment_filename"));
            // attachmentDownloaded is set only here, on each redraw. It decides whether a click opens
            // the viewer or requests a download. The override bounds the decoded image to 1000x1000.
            if (Notifications.isAttachmentDownloaded(this, attachmentUuid)) {
                // Glide loads the downloaded file from its local path into the attachment view.
                String path = Notifications.getAttachmentPath(this, attachmentUuid);
                Glide.with(this)
                        .load(path)
                        .X(R.drawable.attachment_not_downloaded)
                        .override(1000, 1000)
                        .into(attachmentView);
                attachmentDownloaded = true;
            } else {
                attachmentView.setImageResource(R.drawable.attachment_not_downloaded);
                attachmentDownloaded = false;
            }
        } else {
            findViewById(R.id.attachment).setVisibility(View.GONE);
        }

        // The row is marked seen only after it has been drawn, so the first view still reports it
        // as new in the log.
        if (isNew) {
            isNew = false;
            PushoverApplication.database.markSeen(currentMessageId);
        }
    }

    /**
     * Does nothing without an attachment. A downloaded attachment opens WebBrowserActivity with
     * page "attachment" and the uuid and filename. Otherwise the attachment is flagged pending and
     * fetching starts; the view changes only when attachmentFetchedReceiver triggers a redraw.
     */
    public void onAttachmentClick(View view) {
        if (attachmentUuid != null && !attachmentUuid.equals("")) {
            if (attachmentDownloaded) {
                Intent action = new Intent(this, WebBrowserActivity.class);
                action.putExtra("page", "attachment");
                action.putExtra("attachment", this.attachmentUuid);
                action.putExtra("attachment_filename", this.attachmentFilename);
                startActivity(action);
            } else {
                Toast.makeText(this, R.string.downloadingAttachment, Toast.LENGTH_SHORT).show();
                PushoverApplication.database.setAttachmentStatus(attachmentUuid, Notifications.STATUS_PENDING, true);
                Notifications.fetchPendingAttachments(this);
            }
        }
    }

    /**
     * Reads the URL stored in the tag by showMessage. If startActivity throws, for example because
     * no app handles the URI, the error is logged and a dialog shows the URL instead.
     */
    public void onURLClick(View view) {
        String url = (String)view.getTag();

        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        } catch (Exception e) {
            AppLog.debug("Pushover/MessageViewActivity", "error opening supplementary URL \"" + url + "\": " + e.toString());
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.openLinkDialogMessage, url))
                    .setCancelable(true)
                    .setTitle(R.string.openLinkDialogTitle)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Deletes the message and broadcasts NEW_MESSAGE limited to this package so other screens can
     * refresh. Ownership is released before finish, so onDestroy also resets currentMessageId and
     * isVisible.
     */
    public void doDelete(View view) {
        PushoverApplication.database.deleteMessage(currentMessageId);
        Intent deletedIntent = new Intent("net.talrorex.pushover.NEW_MESSAGE");
        deletedIntent.setPackage(this.getApplicationContext().getPackageName());
        sendBroadcast(deletedIntent);
        isActive = false;
        activeInstance = null;
        finish();
    }

    /**
     * Copies the message with its title and link to the clipboard. A rich clip is used only for
     * HTML messages; any failure is logged and no toast appears.
     */
    public void doCopy(View view) {
        try {
            Cursor cursor = PushoverApplication.database.getMessage(currentMessageId);
            cursor.moveToFirst();

            String plainTextPlainSep = "";
            String htmlTextPlainSep = "";
            // And the version which we'll write to the clipboard.
            String plainText = "";
            String htmlText = "";

            SharedPreferences shared_prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The title, or the sender name when the title is empty, is included by default; the
            // copy_message_titles preference defaults to true.
            if (shared_prefs.getBoolean("copy_message_titles", true)) {
                String title = cursor.getString(cursor.getColumnIndex("title"));
                if (title == null || title.equals("")) {
                    title = cursor.getString(cursor.getColumnIndex("name"));
                }
                plainTextPlainSep = title + "\n";
                htmlTextPlainSep = title + "<br>";

                plainText = plainTextPlainSep;
                htmlText = htmlTextPlainSep;
            }

            // A null body is treated as empty so the concatenations below never add the text
            // "null".
            String msg = cursor.getString(cursor.getColumnIndex("message"));
            if (msg == null) {
                msg = "";
            }

            plainText += plainTextPlainSep != "" ? ": " : "";

            // HTML bodies are turned into plain text for the plain version, while the HTML version
            // keeps the raw markup.
            if (cursor.getInt(cursor.getColumnIndex("is_html")) > 0) {
                plainText += AppUtils.htmlToPlainText(msg);
                htmlText += msg;
            } else {
                plainText += msg;
                htmlText += msg;
            }

            String url = cursor.getString(cursor.getColumnIndex("url"));
            if (url != null && !url.equals("")) {
                plainText += "\n\n" + url;

                String url_title = cursor.getString(cursor.getColumnIndex("url_title"));
                if (url_title == null || url_title.equals("")) {
                    url_title = url;
                }
                htmlText += "<a href=\"" + HtmlUtils.escape(url) + "\">"
                        + HtmlUtils.escape(url_title) + "</a>";
            }

            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip;
            if (cursor.getInt(cursor.getColumnIndex("is_html")) > 0) {
                clip = ClipData.newHtmlText("Pushover", plainText, htmlText);
            } else {
                clip = ClipData.newPlainText("Pushover", plainText);
            }
            cursor.close();
            clipboard.setPrimaryClip(clip);

            Toast.makeText(this, R.string.copiedMessageToClipboard, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            AppLog.error("Pushover/MessageViewActivity", "failed to copy message " + currentMessageId + " to clipboard", e);
        }
    }

    /**
     * Sends the message through the system chooser as text/plain. The subject is the title, then
     * the sender name, then "Pushover notification" when both are null. An HTML copy is attached
     * only for HTML messages. buildShareText queries the database again for each variant.
     */
    public void doShare(View view) {
        try {
            Cursor cursor = PushoverApplication.database.getMessage(currentMessageId);
            cursor.moveToFirst();

            String title = cursor.getString(cursor.getColumnIndex("title"));
            if (title == null || title.equals("")) {
                title = cursor.getString(cursor.getColumnIndex("name"));
            }

            Intent msg = new Intent(Intent.ACTION_SEND);
            msg.setType("text/plain");
            msg.putExtra(Intent.EXTRA_SUBJECT, title != null ? title : "Pushover notification");
            msg.putExtra(Intent.EXTRA_TEXT, buildShareText(false));

            if (cursor.getInt(cursor.getColumnIndex("is_html")) > 0) {
                msg.putExtra(Intent.EXTRA_HTML_TEXT, buildShareText(true));
            }
            cursor.close();

            startActivity(Intent.createChooser(msg, "Share via"));
        } catch (Exception e) {
            AppLog.error("Pushover/MessageViewActivity", "failed to share notification", e);
        }
    }

    /**
     * Builds the share body much like doCopy, but the title is followed by a newline instead of ":
     * ". Example: title "Alert" and body "Disk full" give plain "Alert\nDisk full". If any step
     * throws, it logs the error and returns "(error)" for either variant.
     */
    private String buildShareText(Boolean returnHtml) {
        String plainText = "";
        String htmlText = "";
        try {
            Cursor cursor = PushoverApplication.database.getMessage(currentMessageId);
            cursor.moveToFirst();

            String plainTextPlainSep = "";
            String htmlTextPlainSep = "";

            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("copy_message_titles", true)) {
                String title = cursor.getString(cursor.getColumnIndex("title"));
                if (title == null || title.equals("")) {
                    title = cursor.getString(cursor.getColumnIndex("name"));
                }
                plainTextPlainSep = "" + title;
                htmlTextPlainSep = title + "<br>";

                plainText = plainTextPlainSep;
                htmlText = htmlTextPlainSep;
            }

            String msg = cursor.getString(cursor.getColumnIndex("message"));
            if (msg == null) {
                msg = "";
            }

            // The newline is added only when a title part was produced, so with titles turned off
            // the text starts directly with the body.
            plainText += !plainTextPlainSep.isEmpty() ? "\n" : "";

            if (cursor.getInt(cursor.getColumnIndex("is_html")) > 0) {
                plainText += AppUtils.htmlToPlainText(msg);
                htmlText += msg;
            } else {
                plainText += msg;
                htmlText += msg;
            }

            String url = cursor.getString(cursor.getColumnIndex("url"));
            if (url != null && !url.equals("")) {
                plainText += "\n\n" + url;

                String url_title = cursor.getString(cursor.getColumnIndex("url_title"));
                if (url_title == null || url_title.equals("")) {
                    url_title = url;
                }
                htmlText += "<a href=\"" + HtmlUtils.escape(url) + "\">" + HtmlUtils.escape(url_title) + "</a>";
            }
            cursor.close();
        } catch (Exception e) {
            AppLog.error("Pushover/MessageViewActivity", "failed to build message for sharing " + currentMessageId, e);
            return "(error)";
        }

        return returnHtml ? htmlText : plainText;
    }

    /**
     * Stops the alert, marks the message acknowledged locally, releases ownership and stops
     * MessageHistoryActivity from syncing on start. It then sends this view's receipt with the
     * message's own account. Without an account only the local state changes.
     */
    public void doAck(View view) {
        AppUtils.cancelAlert(this);
        PushoverApplication.database.markAcknowledged(currentMessageId);
        isActive = false;
        activeInstance = null;
        MessageHistoryActivity.syncOnStart = false;
        Account account = PushoverApplication.database.getAccountForMessage(currentMessageId, this);
        if (account != null) {
            ApiClient client = new ApiClient(this, account);
            client.acknowledgeReceipt(this.receipt);
        }
        finish();
    }

    /**
     * The receipts map is keyed by message id. Each entry is marked acknowledged and sent with the
     * account of its own message, so receipts from different accounts are each acknowledged with
     * the matching account.
     */
    public void doAckAll(View view) {
        AppUtils.cancelAlert(this);
        for (Map.Entry<Long, String> receiptEntry : PushoverApplication.database.getUnacknowledgedReceipts().entrySet()) {
            long mid = receiptEntry.getKey();
            String r = receiptEntry.getValue();

            AppLog.info("Pushover/MessageViewActivity", "marking all acknowledged: " + mid + " (" + r + ")");

            PushoverApplication.database.markAcknowledged(mid);
            Account account = PushoverApplication.database.getAccountForMessage(mid, this);
            if (account != null) {
                ApiClient client = new ApiClient(this, account);
                client.acknowledgeReceipt(r);
            }
        }
        isActive = false;
        activeInstance = null;
        MessageHistoryActivity.syncOnStart = false;
        finish();
    }

    /**
     * Called by a newer instance from onCreate. Clearing keepState stops this instance's pause,
     * stop and destroy callbacks from wiping the static state the new instance has just claimed.
     */
    public void closeWithoutReset() {
        keepState = false;
        finish();
    }

    /**
     * Any ATTACHMENT_FETCHED broadcast redraws the current message, which also recomputes
     * attachmentDownloaded.
     */
    private final BroadcastReceiver attachmentFetchedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Cursor cursor = PushoverApplication.database.getMessage(currentMessageId);
            showMessage(cursor);
            cursor.close();
        }
    };

    /**
     * The theme is applied and the activity recreated so every view picks up the new colours.
     */
    private final BroadcastReceiver themeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setTheme(AppSettings.getThemeResId(context));
            recreate();
        }
    };

    /**
     * Ownership is released before finishing, so onDestroy resets the remaining static fields.
     */
    private final BroadcastReceiver deletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            isActive = false;
            activeInstance = null;
            finish();
        }
    };

    /**
     * setTheme must run before super.onCreate for the theme to apply. The claim on the static
     * fields happens under the class lock so two instances starting together cannot both take
     * ownership.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(AppSettings.getThemeResId(this));
        super.onCreate(savedInstanceState);

        if (Z() != null) {
            Z().s(true);
        }

        Cursor unseen;
        synchronized (MessageViewActivity.class) {
            // If the existing view is on screen, this new instance quietly finishes with keepState
            // false. If it is hidden, it is closed without reset and this instance takes over.
            if (isActive) { // there is another message view/ack somewhere
                if (isVisible) {
                    AppLog.info("Pushover/MessageViewActivity", "view activity already raised");
                    keepState = false;
                    finish();
                    return;
                }

                if (activeInstance != null) {
                    AppLog.info("Pushover/MessageViewActivity", "another ack activity already raised but not visible, closing");
                    try {
                        activeInstance.closeWithoutReset();
                    } catch (Exception e) {
                        AppLog.error("Pushover/MessageViewActivity", "error finishing previous ack activity", e);
                    }
                }
            }

            // determine which ack to show
            Bundle intentExtras = getIntent().getExtras();
            // getLong returns 0 when "id" is absent, and 0 selects the first unseen message.
            long mid = 0;
            if (intentExtras != null) {
                mid = intentExtras.getLong("id");
            }

            unseen = null;
            try {
                if (mid == 0) {
                    unseen = PushoverApplication.database.getFirstUnseenMessage();
                } else {
                    unseen = PushoverApplication.database.getMessage(mid);
                }
                // An empty result or a query exception both leave unseen null, which closes the
                // activity without claiming ownership.
                if (!unseen.moveToFirst()) {
                    unseen.close();
                    unseen = null;
                }
            } catch (Exception e) {
                AppLog.error("Pushover/MessageViewActivity", "error fetching message to ack", e);
                if (unseen != null) {
                    unseen.close();
                    unseen = null;
                }
            }
            if (unseen == null) {
                AppLog.info("Pushover/MessageViewActivity", "no message to view, closing");
                keepState = false;
                finish();
                return;
            }

            isActive = true;
            activeInstance = this;
        }

        // Drawing happens outside the lock; ownership is already recorded, so other instances see
        // this one as active.
        showMessage(unseen);
        unseen.close();

        // Scrolls back to the top so a long message starts at its beginning.
        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
        if (scrollView != null) {
            scrollView.smoothScrollTo(0, 0);
        }

        // The receivers are not exported, so only broadcasts from within the app reach them. They
        // are registered only after a message is shown; the early-finish paths return before this
        // point.
        registerReceiver(attachmentFetchedReceiver, new IntentFilter("net.talrorex.pushover.ATTACHMENT_FETCHED"), Context.RECEIVER_NOT_EXPORTED);
        registerReceiver(themeReceiver, new IntentFilter("net.talrorex.pushover.UPDATE_THEME"), Context.RECEIVER_NOT_EXPORTED);
        registerReceiver(deletedReceiver, new IntentFilter("net.talrorex.pushover.MESSAGE_VIEWING_WAS_DELETED"), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);

        Bundle intentExtras = newIntent.getExtras();
        if (intentExtras == null) {
            return;
        }
        long mid = intentExtras.getLong("id");
        Cursor cursor = PushoverApplication.database.getMessage(mid);
        showMessage(cursor);
        cursor.close();
    }

    @Override
    public void onResume() {
        isVisible = true;
        super.onResume();
    }

    @Override
    public void onPause() {
        // An instance closing without reset must not clear isVisible, which now belongs to the
        // newer view.
        if (keepState) {
            isVisible = false;
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        // A replaced instance that stops late would otherwise mark the newer, visible instance as
        // hidden.
        if (keepState && (activeInstance == null || activeInstance == this)) {
            isVisible = false;
        }
        AppSettings.onActivityStopped(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Each unregister is guarded because instances that finished early in onCreate never
        // registered their receivers.
        try { unregisterReceiver(attachmentFetchedReceiver); } catch (Exception ignored) {}
        try { unregisterReceiver(themeReceiver); } catch (Exception ignored) {}
        try { unregisterReceiver(deletedReceiver); } catch (Exception ignored) {}
        // Static state is reset only by the instance that still owns it, or by one that gave it up
        // (delete, ack) while no newer instance has claimed it.
        if (keepState && (activeInstance == null || activeInstance == this)) {
            currentMessageId = 0;
            isActive = false;
            activeInstance = null;
            isVisible = false;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The slide-down exit animation runs after the standard back handling finishes the
        // activity.
        super.onBackPressed();
        overridePendingTransition(R.anim.nothing, R.anim.slide_out_down);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button is routed through onBackPressed so it uses the same exit
        // animation.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
