/*
 * Shows the settings screen for one account, on top of the framework PreferenceActivity, with an
 * AppCompatDelegate that takes over content, menu and lifecycle calls so the screen gets a support
 * action bar. onCreate picks the account from the "account_id" extra or the default account, and
 * finishes at once if there is none. It then inflates the preference XML, fills the account rows
 * through refreshAccountPrefs and wires click listeners that open other activities, copy values or
 * show dialogs. A shared-preference listener flags changes to notification-related keys, and
 * onDestroy turns that flag into a single channel-revision bump. Logging out runs through two
 * dialogs, a progress spinner and ApiClient, while two in-app broadcasts finish or recreate the
 * screen.
 */
package net.talrorex.pushover.ui;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.ClipboardManager;
import android.text.format.DateFormat;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import core.AppLog;
import core.ApiClient;

import data.Account;
import data.AppSettings;
import data.AppUtils;

import java.util.Date;

import compat.PermissionHelper;

import androidx.core.content.ContextCompat;

import androidx.core.graphics.Insets;

import net.talrorex.pushover.R;

public class PreferencesActivity extends PreferenceActivity {
    /**
     * Set once in onCreate. Every click listener and refreshAccountPrefs dereference it without a
     * check, so they depend on onCreate having returned early when no account was found.
     */
    private Account account = null;
    /**
     * Set by prefsListener and read only in onDestroy. It starts as false rather than null, so
     * unboxing it in onDestroy cannot throw.
     */
    private Boolean chanRevisionPending = false;
    /**
     * Created lazily by getDelegate; do not read this field directly.
     */
    private AppCompatDelegate delegate;
    /**
     * Kept in a field so onDestroy can unregister the same instance. A null value means onCreate
     * ended before registering it.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = null;
    /**
     * Holds only the logout progress dialog, so onDestroy can cancel it if it is still on screen
     * when the activity goes away.
     */
    private Dialog activeDialog = null;
    /**
     * Once the user has acknowledged the permission rationale, later requestPermission calls on
     * this instance skip the dialog and request at once.
     */
    private Boolean rationaleShown = false;

    /**
     * Second step of logout. Both buttons call logout, and the button pressed decides the
     * unsubscribe argument: negative passes false, positive passes true. Backing out of the
     * cancelable dialog calls neither, so nothing is logged out.
     */
    private void confirmLogout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.confirm_revoke_content)
                .setCancelable(true)
                .setTitle(R.string.confirm_revoke_title)
                .setNegativeButton(2131820697,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Closes the confirmation first so it does not stay on screen
                                // under the progress dialog that logout shows.
                                dialog.cancel();
                                logout(false);
                            }
                        }
                )
                .setPositiveButton(2131820679,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                logout(true);
                            }
                        }
                )
        ;

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * First step of logout: a warning dialog whose positive button leads to confirmLogout, while
     * cancel just closes it. Returning true marks the click as handled.
     */
    private final Preference.OnPreferenceClickListener logoutClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            AlertDialog.Builder builder = new AlertDialog.Builder(PreferencesActivity.this);

            builder.setMessage(R.string.prefs_menu_info_logout_warning_content)
                    .setCancelable(true)
                    .setTitle(R.string.prefs_menu_info_logout_warning)
                    .setNegativeButton(R.string.action_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }
                    )
                    .setPositiveButton(R.string.prefs_menu_info_logout_warning_button,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    confirmLogout();
                                }
                            }
                    )
            ;

            AlertDialog alert = builder.create();
            alert.show();

            return true;
        }
    };

    /**
     * Copies the account uuid through the legacy text ClipboardManager. A null or empty uuid does
     * nothing and shows no toast, but the click still counts as handled.
     */
    private final Preference.OnPreferenceClickListener copyUuidListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            String uuid = account.uuid;

            if (uuid != null && !uuid.equals("")) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(uuid);
                Toast toast = Toast.makeText(getApplicationContext(), R.string.prefs_userid_copied, Toast.LENGTH_SHORT);
                toast.show();
            }

            return true;
        }
    };

    /**
     * Same flow as copyUuidListener, applied to the account's email alias.
     */
    private final Preference.OnPreferenceClickListener copyEmailListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            String email = account.emailAlias;

            if (email != null && !email.equals("")) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(email);
                Toast toast = Toast.makeText(getApplicationContext(), R.string.prefs_email_copied, Toast.LENGTH_SHORT);
                toast.show();
            }

            return true;
        }
    };

    /**
     * Sends a VIEW intent for the custom license URI. If no activity handles it, startActivity
     * throws, and the catch logs the error so the settings screen stays open instead of crashing.
     */
    private final Preference.OnPreferenceClickListener licenseClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("pushover://license"));
                startActivity(browserIntent);
            } catch (Exception ex) {
                AppLog.e("Pushover/PreferencesActivity", "failed launching license handler", ex);
            }
            return true;
        }
    };

    /**
     * Every forwarding override and lifecycle hook goes through this method, so the delegate is
     * created by whichever call comes first. In practice that is installViewFactory in onCreate.
     * The null argument means no AppCompatCallback is supplied.
     */
    private AppCompatDelegate getDelegate()
    {
        if (delegate == null)
            delegate = AppCompatDelegate.create(this, null);

        return delegate;
    }

    /**
     * Shows a non-cancelable spinner and then starts the logout through ApiClient, passing on the
     * unsubscribe choice. This method never dismisses the spinner; within this class, only
     * onDestroy cancels it, for example after logoutReceiver finishes the activity.
     */
    private void logout(boolean unsubscribe) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.prefs_logging_out_displaymsg));
        activeDialog = progressDialog;
        progressDialog.show();

        ApiClient client = new ApiClient(this, account);
        client.logout(unsubscribe);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void setContentView(int resId)
    {
        // The setContentView and addContentView overrides route through the delegate, so the
        // AppCompat decor, including the support action bar, wraps the content.
        getDelegate().setContentView(resId);
    }

    @Override
    public void setContentView(View view)
    {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params)
    {
        getDelegate().addContentView(view, params);
    }

    @Override
    public MenuInflater getMenuInflater()
    {
        // Uses the delegate's inflater so menus inflated here match the AppCompat action bar.
        return getDelegate().getMenuInflater();
    }

    /**
     * Returns false when it shows the rationale dialog instead of asking. That happens only when
     * the permission is not granted, PermissionHelper says a rationale should be shown and none
     * has been shown yet. In every other case, including when the permission is already granted,
     * it calls requestPermissions with request code 0 and returns true.
     */
    protected boolean requestPermission(final String permission) {
        // Captured because inside the anonymous OnClickListener, "this" refers to the listener,
        // while PermissionHelper needs the activity.
        final PreferencesActivity self = this;

        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
                && PermissionHelper.shouldShowRationale(this, permission) && !rationaleShown) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.permission_needed_rationale)
                    .setCancelable(false)
                    .setTitle(R.string.permission_needed)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    // Set before requesting, so a later click skips the rationale
                                    // even if the user denies this request.
                                    rationaleShown = true;

                                    try {
                                        // Closes the ringtone list dialog left open by the click
                                        // that led here, before the system prompt appears. Any
                                        // error while doing so is logged and swallowed, so the
                                        // permission request still goes ahead.
                                        if (RingtoneListPreference.getActivePreference() != null) {
                                            Dialog preferenceDialog = RingtoneListPreference.getActivePreference().getDialog();
                                            if (preferenceDialog != null) {
                                                preferenceDialog.dismiss();
                                            }
                                        }
                                    } catch (Exception ex) {
                                        AppLog.e("Pushover/PreferencesActivity", "error dismissing ringtone list", ex);
                                    }

                                    // Request code 1000 marks requests made after the rationale,
                                    // while 0 marks direct ones. This class does not override a
                                    // permission-result handler.
                                    PermissionHelper.requestPermissions(self, new String[]{permission}, 1000);
                                }
                            }
                    )
            ;

            AlertDialog alert = builder.create();
            alert.show();
            return false;
        }

        // Nonblocking: this returns before the user answers the system prompt.
        PermissionHelper.requestPermissions(this, new String[]{permission}, 0);
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void invalidateOptionsMenu()
    {
        // Forwarded so the delegate rebuilds the support action bar's menu.
        getDelegate().invalidateOptionsMenu();
    }

    /**
     * Returns the {@link androidx.appcompat.app.ActionBar} of the {@link androidx.appcompat.app.AppCompatDelegate}.
     */
    public androidx.appcompat.app.ActionBar getSupportActionBar()
    {
        return getDelegate().getSupportActionBar();
    }

    // finish activity when a user is logged out
    private final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        // The broadcast is registered in onCreate as not exported. Finishing leads to onDestroy,
        // which also cancels the logout spinner.
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    // recreate the activity when the theme changes
    private final BroadcastReceiver themeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sets the theme from the current setting before recreate, though the new instance's
            // onCreate chooses the theme again anyway.
            setTheme(AppSettings.useDarkActionBar(context) ?
                    R.style.Pushover_DayNight_DarkActionBar :
                    R.style.Pushover_DayNight_DarkActionBar_Light
            );
            recreate();
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the slide animation applies to the finish started by the back
        // press.
        overridePendingTransition(R.anim.push_in_left, R.anim.push_out_right);
    }

    @Override
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);
        // The delegate needs configuration changes so it can update the action bar and night-mode
        // resources.
        getDelegate().onConfigurationChanged(config);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme must be set before the delegate and super.onCreate inflate anything, otherwise
        // views would be styled with the manifest theme.
        setTheme(AppSettings.useDarkActionBar(this) ?
                R.style.Pushover_DayNight_DarkActionBar :
                R.style.Pushover_DayNight_DarkActionBar_Light
        );

        // AppCompat requires installViewFactory before super.onCreate so that layout inflation
        // produces its compat widgets.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);

        // A missing extra or a null intent leaves 0, and any value of 0 or below falls back to the
        // default account.
        long accountId = 0;
        if (getIntent() != null)
            accountId = getIntent().getLongExtra("account_id", 0);

        if (accountId > 0)
            account = Account.findById(this, accountId);
        else
            account = Account.getDefault(this);

        // Returning here skips inflation, listener wiring and registration. onDestroy still runs:
        // its unregisterReceiver calls throw and are swallowed, and the null prefsListener and
        // false chanRevisionPending skip the other steps.
        if (account == null) {
            AppLog.d("Pushover/PreferencesActivity", "PreferencesActivity opened with no account; finishing");
            finish();
            return;
        }

        addPreferencesFromResource(R.xml.preferences);

        // show back button on the action bar
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Pads the list top and bottom by the system bars and the display cutout, keeping its own
        // left and right padding. For example, a 24 px status bar and a 48 px navigation bar give
        // a top of 24 and a bottom of 48. The insets are returned unconsumed.
        View list = findViewById(android.R.id.list);
        if (list != null) {
            ViewCompat.setOnApplyWindowInsetsListener(list, (v, insets) -> {
                Insets bars = insets.getInsets(
                        WindowInsetsCompat.Type.systemBars() |
                                WindowInsetsCompat.Type.displayCutout()
                );
                v.setPadding(v.getPaddingLeft(), bars.top, v.getPaddingRight(), bars.bottom);
                return insets;
            });
        }

        // Must run before the listeners are wired: it may remove add_account, tipjar, the teams
        // rows and the license category. That is why findPreference is null-checked for those
        // keys. The unchecked keys, such as logout, uuid and about, must exist in the XML or this
        // method throws.
        refreshAccountPrefs();

        // set pref click listeners
        findPreference("logout").setOnPreferenceClickListener(logoutClickListener);

        Preference addAccountPreference = findPreference("add_account");
        if (addAccountPreference != null) {
            // Opens the login screen to add another account without finishing this one.
            addAccountPreference.setOnPreferenceClickListener(preference -> {
                startActivity(new Intent(PreferencesActivity.this, LoginActivity.class));
                return true;
            });
        }

        Preference licensePreference = findPreference("top_device_license_status");
        if (licensePreference != null) {
            licensePreference.setOnPreferenceClickListener(licenseClickListener);
        }

        findPreference("uuid").setOnPreferenceClickListener(copyUuidListener);
        findPreference("email_alias").setOnPreferenceClickListener(copyEmailListener);

        // The manage_account, support, quiet_hours and manage_sounds rows open the web browser
        // activity with a page name and this account's id. The about and teams rows send only the
        // page.
        findPreference("manage_account").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(PreferencesActivity.this, WebBrowserActivity.class);
                intent.putExtra("page", "manage_account");
                intent.putExtra("account_id", account.id);
                PreferencesActivity.this.startActivity(intent);
                return true;
            }
        });

        findPreference("support").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(PreferencesActivity.this, WebBrowserActivity.class);
                intent.putExtra("page", "support");
                intent.putExtra("account_id", account.id);
                PreferencesActivity.this.startActivity(intent);
                return true;
            }
        });

        // Rating is delegated entirely to AppUtils.rateApp.
        findPreference("rate").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppUtils.rateApp(PreferencesActivity.this);
                return true;
            }
        });

        Preference tipjarPref = findPreference("tipjar");
        if (tipjarPref != null)
            tipjarPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(PreferencesActivity.this, TipJarActivity.class);
                    PreferencesActivity.this.startActivity(intent);
                    return true;
                }
            });

        findPreference("about").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(PreferencesActivity.this, WebBrowserActivity.class);
                intent.putExtra("page", "about");
                PreferencesActivity.this.startActivity(intent);
                return true;
            }
        });

        findPreference("quiet_hours").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(PreferencesActivity.this, WebBrowserActivity.class);
                intent.putExtra("page", "quiet_hours");
                intent.putExtra("account_id", account.id);
                PreferencesActivity.this.startActivity(intent);
                return true;
            }
        });

        findPreference("manage_sounds").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(PreferencesActivity.this, WebBrowserActivity.class);
                intent.putExtra("page", "manage_sounds");
                intent.putExtra("account_id", account.id);
                PreferencesActivity.this.startActivity(intent);
                return true;
            }
        });

        Preference teamsAdPref = findPreference("teams_ad");
        if (teamsAdPref != null) {
            teamsAdPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(PreferencesActivity.this, WebBrowserActivity.class);
                    intent.putExtra("page", "teams");
                    PreferencesActivity.this.startActivity(intent);
                    return true;
                }
            });
        }

        findPreference("more_menu").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Passes the account id so the secondary settings screen opens for the same
                // account.
                Intent intent = new Intent(PreferencesActivity.this, MorePreferencesActivity.class);
                intent.putExtra("account_id", account.id);
                PreferencesActivity.this.startActivity(intent);
                return true;
            }
        });

        // Shared by both tone rows. Each click asks for the audio media permission; the boolean
        // result of requestPermission is ignored, and the click always counts as handled.
        Preference.OnPreferenceClickListener ringtoneListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                requestPermission("android.permission.READ_MEDIA_AUDIO");
                return true;
            }
        };

        Preference normalTonePref = findPreference("alerts_tone_url");
        if (normalTonePref != null)
            normalTonePref.setOnPreferenceClickListener(ringtoneListener);

        Preference hiTonePref = findPreference("alerts_high_priority_tone_url");
        if (hiTonePref != null)
            hiTonePref.setOnPreferenceClickListener(ringtoneListener);

        // Registered as not exported, so only broadcasts sent from within this app reach these
        // receivers. Both are unregistered in onDestroy.
        registerReceiver(logoutReceiver, new IntentFilter("net.talrorex.pushover.LOGGED_OUT"), Context.RECEIVER_NOT_EXPORTED);
        registerReceiver(themeReceiver, new IntentFilter("net.talrorex.pushover.UPDATE_THEME"), Context.RECEIVER_NOT_EXPORTED);

        // Any of the listed keys sets the flag, so several changes in one visit still lead to a
        // single revision bump in onDestroy. Other keys are ignored.
        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                switch (key) {
                    case "alerts_tone_url":
                    case "alerts_high_priority_tone_url":
                    case "alerts_tone_always_default":
                    case "alerts_high_priority_tone_always_default":
                    case "alerts_tone_default":
                    case "alerts_tone_alarm":
                    case "alerts_tone_alarm_volume":
                    case "alerts_vibration":
                    case "alerts_vibration_iterations":
                        // notification channel preferences have changed
                        AppLog.info("Pushover/PreferencesActivity", "preference " + key + " changed, bumping chan revision");
                        chanRevisionPending = true;
                        break;
                }
            }
        };
        // Registered on the default shared preferences, the store that the preference XML rows
        // write to, so edits made on this screen reach the listener.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .registerOnSharedPreferenceChangeListener(prefsListener);
    }

    /**
     * Fills the uuid, email alias, device name, account info line and team rows from the account,
     * then removes the optional rows that should not show. It expects the uuid, email_alias,
     * device_name, manage_account, team, account_category, main_prefs and other keys it reads to
     * be present; a missing one throws.
     */
    public void refreshAccountPrefs()
    {
        Preference uuidPref = findPreference("uuid");
        uuidPref.setTitle(account.uuid);

        Preference emailPref = findPreference("email_alias");
        emailPref.setTitle(account.emailAlias);

        Preference devicePref = findPreference("device_name");
        String deviceSummary = account.deviceName;
        devicePref.setSummary(deviceSummary);

        Preference managePref = findPreference("manage_account");
        long accountCreatedAt = account.createdAt;
        String createdAtStr = "(unknown)";
        // createdAt is in seconds, while Date takes milliseconds: 1500 becomes 1500000. A value of
        // 0 or below keeps "(unknown)".
        if (accountCreatedAt > 0) {
            createdAtStr = DateFormat.getMediumDateFormat(this).format(new Date(accountCreatedAt * 1000));
        }
        // The info-line format string receives the email first and the date text second.
        String managePrefSummary = String.format(getResources().getString(R.string.prefs_account_infoline), account.email, createdAtStr);
        managePref.setSummary(managePrefSummary);

        String teamSummary = account.teamName;
        // A null or empty team name removes the team row instead of showing a blank summary.
        if (teamSummary == null || teamSummary.equals("")) {
            PreferenceCategory acctScreen = (PreferenceCategory) findPreference("account_category");
            acctScreen.removePreference(findPreference("team"));
        } else {
            Preference teamPref = findPreference("team");
            teamPref.setSummary(teamSummary);
        }

        // retitle the "add account" preference by the number of accounts, or hide it
        int acctCount = Account.count(this);

        // With 1 account the row offers a second account, and with 2 a third. Any other count,
        // including 0 or 3 or more, removes the row, which makes the null check in onCreate
        // necessary.
        Preference addAcctPref = findPreference("add_account");

        if (addAcctPref != null) {
            if (acctCount == 1)
                addAcctPref.setTitle(R.string.prefs_add_second_account);
            else if (acctCount == 2)
                addAcctPref.setTitle(R.string.prefs_add_third_account);
            else {
                PreferenceCategory acctScreen = (PreferenceCategory) findPreference("account_category");
                acctScreen.removePreference(addAcctPref);
            }
        }

        // hide Teams ad unless it should be shown
        if (!AppSettings.showTeamsAd(this)) {
            PreferenceCategory teamsCategory = (PreferenceCategory) findPreference("teams_category");
            // Empties the teams category but leaves the category itself in place.
            teamsCategory.removeAll();
        }

        // hide tip jar unless it should be shown
        if (!AppSettings.showTipJar(this)) {
            PreferenceCategory feedbackCategory = (PreferenceCategory) findPreference("feedback_category");
            Preference tipjarPref = findPreference("tipjar");
            feedbackCategory.removePreference(tipjarPref);
        }

        // license category (removed when there is no license status)
        String licenseStatus = AppUtils.getLicenseStatus(this, account);

        PreferenceScreen rootPref = (PreferenceScreen) findPreference("main_prefs");
        PreferenceCategory licenseCategory = (PreferenceCategory) findPreference("license_category");
        // A null status removes the whole license category from the root screen, which also takes
        // away the license-status row that onCreate null-checks. A non-null status is shown as
        // that row's summary.
        if (licenseStatus == null) {
            if (licenseCategory != null)
                rootPref.removePreference(licenseCategory);
        } else {
            Preference licenseSummaryPref = findPreference("top_device_license_status");
            licenseSummaryPref.setSummary(licenseStatus);
        }
    }

    @Override
    public void onDestroy()
    {
        // unregisterReceiver throws for a receiver that was never registered, for example after
        // the early finish in onCreate. The try blocks keep cleanup going.
        try { unregisterReceiver(logoutReceiver); } catch (Exception e) {}
        try { unregisterReceiver(themeReceiver); } catch (Exception e) {}

        // Cancels the logout spinner if it is still showing, so it does not outlive the window it
        // was shown in.
        if (activeDialog != null) {
            if (activeDialog.isShowing())
                activeDialog.cancel();
        }

        // bump the notification channel revision if channel preferences changed
        if (chanRevisionPending) {
            // Increments the stored revision once, for example from 4 to 5, logs the re-read value
            // and then applies it through AppUtils.applyChanRevision.
            AppSettings.setChanRevision(this, AppSettings.getChanRevision(this) + 1);
            AppLog.info("Pushover/PreferencesActivity", "bumping chan revision to " + AppSettings.getChanRevision(this));
            AppUtils.applyChanRevision(this);
        }

        // unregister preference change listener
        if (prefsListener != null)
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .unregisterOnSharedPreferenceChangeListener(prefsListener);

        // The delegate is told of the destruction after the framework activity.
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The action-bar up arrow takes the same path as the back key, including its slide
        // animation.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // The delegate completes its setup, such as the action bar, after the framework's
        // post-create step.
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        // Forwarded so the delegate can refresh the action bar once the activity has resumed.
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Forwarded so the delegate can stop action-bar work while the activity is not visible.
        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color)
    {
        super.onTitleChanged(title, color);
        // Copies the title into the delegate so the support action bar shows it.
        getDelegate().setTitle(title);
    }
}
