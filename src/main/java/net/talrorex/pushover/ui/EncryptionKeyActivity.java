/*
 * A settings screen where the user enters, replaces or removes the end-to-end encryption key
 * stored for one account's user id. It is a PreferenceActivity that gets app-compat behaviour by
 * forwarding content, menu, title and lifecycle calls to an AppCompatDelegate created on first
 * use. onCreate picks the account from the account_id extra or the current account, loads the
 * preference XML, and attaches a change listener to the key field. The listener stores or deletes
 * the key through EncryptionKeyHelper itself and returns false on every path, so the preference
 * never saves the typed text. The field shows a placeholder when a key exists and stays empty when
 * none does.
 */
package net.talrorex.pushover.ui;

import A.O_2;
import A.d0_2;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

import e3.AppLog;

import h3.Account;
import h3.AppSettings;
import h3.EncryptionKeyHelper;

import java.util.Arrays;

public class EncryptionKeyActivity extends PreferenceActivity {
    private Account account;
    private AppCompatDelegate appCompatDelegate;

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        getDelegate().setContentView(view, layoutParams);
    }

    /**
     * Created lazily, so any forwarding method called before onCreate still gets a delegate.
     */
    private AppCompatDelegate getDelegate() {
        if(appCompatDelegate == null) {
            appCompatDelegate = AppCompatDelegate.create(this, null);
        }
        return appCompatDelegate;
    }

    /**
     * Picks one of two summary strings depending on whether a key is stored. It is called again
     * after each change so the summary matches what the helper holds.
     */
    private void updateKeySummary(EditTextPreference keyPreference) {
        keyPreference.setSummary(getString(EncryptionKeyHelper.hasKey(this, account.userId)
            ? 2131820761 : 2131820760));
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams layoutParams) {
        getDelegate().addContentView(view, layoutParams);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(2130771993, 2130771996);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(AppSettings.isDarkTheme(this) ? 2131886241 : 2131886255);

        // The view factory is installed and the delegate's onCreate is run before super.onCreate,
        // as AppCompatDelegate requires for a plain activity.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);

        super.onCreate(savedInstanceState);

        // A missing extra or a value of 0 or less falls back to the current account; for example,
        // account_id=5 looks up account 5.
        long accountId = 0L;
        if(getIntent() != null) {
            accountId = getIntent().getLongExtra("account_id", 0L);
        }
        account = accountId > 0L ? Account.findById(this, accountId) : Account.getCurrent(this);

        if(account == null) {
            AppLog.e("Pushover/EncryptionKeyActivity", "EncryptionKeyActivity opened with no account; finishing");
            finish();
            return;
        }

        addPreferencesFromResource(2132017153);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Keeps the list's left and right padding and replaces its top and bottom padding with
        // values taken from the window insets.
        View contentView = findViewById(android.R.id.list);
        if(contentView != null) {
            O_2.f0(contentView, (view, insets) -> {
                r.f_2 barInsets = insets.f(d0_2.n_2.c() | d0_2.n_2.a());
                view.setPadding(view.getPaddingLeft(), barInsets.b, view.getPaddingRight(), barInsets.d);
                return insets;
            });
        }

        final EditTextPreference keyPreference = (EditTextPreference) findPreference("encryption_key_input");
        // The field shows this placeholder instead of the key, so the stored key is never put back
        // into the text.
        final String placeholder = getString(2131820638);
        keyPreference.setText(EncryptionKeyHelper.hasKey(this, account.userId)
            ? placeholder : "");
        updateKeySummary(keyPreference);

        keyPreference.setOnPreferenceChangeListener((preference, value) -> {
            // Blank or whitespace-only input deletes the key. The confirmation dialog appears only
            // if a key existed before.
            String newValue = value == null ? "" : value.toString().trim();
            if(newValue.isEmpty()) {
                if(EncryptionKeyHelper.hasKey(this, account.userId)) {
                    EncryptionKeyHelper.deleteKey(this, account.userId);

                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(2131820642)
                        .setMessage(2131820641)
                        .setPositiveButton(2131820704, (dialog, which) -> dialog.cancel());
                    builder.create().show();
                }
                keyPreference.setText("");
                updateKeySummary(keyPreference);
                return false;
            }

            // Confirming the dialog with the placeholder unchanged does nothing, so the
            // placeholder is never parsed as a key.
            if(newValue.equals(placeholder)) {
                return false;
            }

            byte[] keyBytes = EncryptionKeyHelper.parseKey(newValue);
            // Input that cannot be parsed shows an error dialog, and the field keeps its previous
            // text.
            if(keyBytes == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(2131820640)
                    .setMessage(2131820639)
                    .setPositiveButton(2131820704, (dialog, which) -> dialog.cancel());
                builder.create().show();
                return false;
            }

            // A failed store is only logged; the field and summary keep their earlier state.
            try {
                EncryptionKeyHelper.storeKey(this, account.userId, keyBytes);
            } catch(Exception exception) {
                AppLog.e("Pushover/EncryptionKeyActivity", "failed storing E2EE key", exception);
                return false;
            }

            // After a successful store, the local array is zeroed so this copy no longer holds the
            // key.
            Arrays.fill(keyBytes, (byte) 0);
            keyPreference.setText(placeholder);
            updateKeySummary(keyPreference);
            return false;
        });
    }

    @Override
    public void onDestroy() {
        // Each lifecycle override below first calls super and then forwards the same event to the
        // delegate.
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }
}
