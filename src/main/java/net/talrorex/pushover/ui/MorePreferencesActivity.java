/*
 * Shows an extra settings screen, built from an XML preference resource, inside a
 * PreferenceActivity. Content, menu and lifecycle calls are routed through a lazily created
 * AppCompatDelegate, which gives the screen an AppCompat action bar. onCreate picks the theme and
 * the account, then attaches change listeners that hand new values to each account's ApiClient or
 * to MessageListAdapter, or send them out as package-scoped broadcasts. Two flags set while the
 * screen is open are acted on only in onDestroy: one applies the track-seen setting and the other
 * bumps the notification channel revision.
 */
package net.talrorex.pushover.ui;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

import core.ApiClient;
import core.AppLog;
import core.MessageListAdapter;

import common.Account;
import common.AppSettings;
import common.AppUtils;

import androidx.core.graphics.Insets;

import java.util.Iterator;

public class MorePreferencesActivity extends PreferenceActivity {
   /**
    * Created on first use by getDelegate; every forwarding method reaches it through that getter
    * rather than reading the field directly.
    */
   private AppCompatDelegate delegate = null;

   private Account account;

   /**
    * Set when "alerts_light" changes; onDestroy then bumps the channel revision once, however many
    * times the value changed.
    */
   private Boolean chanRevisionPending = false;
   /**
    * Set by the messages_track_seen listener, so applyTrackSeen runs once at onDestroy rather than
    * on every toggle.
    */
   private Boolean messagesTrackSeen = false;

   private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = null;
   private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
         MorePreferencesActivity.this.finish();
      }
   };
   /**
    * Registered in onCreate for UPDATE_THEME, which this screen's own theme preferences send. The
    * screen therefore recreates itself with the style chosen from the current dark-theme setting,
    * mirroring the choice made in onCreate.
    */
   private final BroadcastReceiver themeReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
         int theme;
         if(AppSettings.isDarkTheme(context)) {
            theme = 2131886241;
         } else {
            theme = 2131886255;
         }

         MorePreferencesActivity.this.setTheme(theme);
         MorePreferencesActivity.this.recreate();
      }
   };

   /**
    * The home item is the up arrow enabled in onCreate; sending it to onBackPressed gives it the
    * same custom exit transition.
    */
   public boolean onOptionsItemSelected(MenuItem item) {
      if(item.getItemId() == android.R.id.home) {
         this.onBackPressed();
         return true;
      } else {
         return super.onOptionsItemSelected(item);
      }
   }

   public void addContentView(View view, ViewGroup.LayoutParams params) {
      this.getDelegate().addContentView(view, params);
   }

   private AppCompatDelegate getDelegate() {
      if(this.delegate == null) {
         this.delegate = AppCompatDelegate.create(this, null);
      }

      return this.delegate;
   }

   @Override
   public MenuInflater getMenuInflater() {
      return this.getDelegate().getMenuInflater();
   }

   public ActionBar getSupportActionBar() {
      return this.getDelegate().getSupportActionBar();
   }

   @Override
   public void invalidateOptionsMenu() {
      this.getDelegate().invalidateOptionsMenu();
   }

   /**
    * The transition override follows super, so it applies to the finish that super starts.
    */
   public void onBackPressed() {
      super.onBackPressed();
      this.overridePendingTransition(2130771993, 2130771996);
   }

   public void onConfigurationChanged(Configuration configuration) {
      super.onConfigurationChanged(configuration);
      this.getDelegate().onConfigurationChanged(configuration);
   }

   public void onCreate(Bundle bundle) {
      int theme;
      if(!AppSettings.isDarkTheme(this)) {
         theme = 2131886255;
      } else {
         theme = 2131886241;
      }

      // The theme is set before anything is inflated. installViewFactory must precede both the
      // delegate's and the framework's onCreate so AppCompat can substitute its widgets during
      // inflation.
      this.setTheme(theme);
      this.getDelegate().installViewFactory();
      this.getDelegate().onCreate(bundle);
      super.onCreate(bundle);
      Context context = this.getApplicationContext();
      long accountId ;
      // A missing intent and a missing extra both yield 0, and any id not above 0 falls back to
      // the default account. For example, account_id 7 loads account 7, while no extra loads the
      // default.
      if(this.getIntent() != null) {
         accountId = this.getIntent().getLongExtra("account_id", 0L);
      } else {
         accountId = 0L;
      }

      if(accountId > 0L) {
         this.account = Account.getById(this, accountId);
      } else {
         this.account = Account.getDefault(this);
      }

      this.addPreferencesFromResource(2132017155);
      if(this.getSupportActionBar() != null) {
         this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      }

      View list = this.findViewById(android.R.id.list);
      if(list != null) {
         // Keep the list clear of the system bars and display cutouts
         ViewCompat.setOnApplyWindowInsetsListener(list, (view, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // Only top and bottom padding follow the bars; left and right keep their values. The
            // insets are returned unconsumed, so other views still receive them.
            view.setPadding(view.getPaddingLeft(), insets.top, view.getPaddingRight(), insets.bottom);
            return windowInsets;
         });
      }

      // Applies the new value to every account whose token is neither null nor empty. It always
      // returns true, so the preference stores the value even when no account qualifies.
      this.findPreference("alerts_sync_dismissals").setOnPreferenceChangeListener((preference, newValue) -> {
         Iterator iterator = Account.getAll(context).iterator();

         while(true) {
            Account item;
            do {
               if(!iterator.hasNext()) {
                  return true;
               }

               item = (Account)iterator.next();
            } while(item.token == null);

            if(!item.token.isEmpty()) {
               (new ApiClient(context, item)).setSyncDismissals((Boolean)newValue);
            }
         }
      });
      this.findPreference("messages_track_seen").setOnPreferenceChangeListener((preference, newValue) -> {
         this.messagesTrackSeen = true;
         return true;
      });
      this.findPreference("messages_lines").setOnPreferenceChangeListener((preference, newValue) -> {
         // The list preference delivers its value as a String, so it is parsed; a non-numeric
         // value would throw NumberFormatException. The NEW_MESSAGE broadcast, limited to this
         // package by setPackage, tells receivers to redraw with the new line count.
         MessageListAdapter.setMessageLines(Integer.parseInt((String)newValue));
         Intent intent = (new Intent("net.talrorex.pushover.NEW_MESSAGE")).setPackage(this.getApplicationContext().getPackageName());
         context.sendBroadcast(intent);
         return true;
      });
      this.findPreference(AppSettings.KEY_MESSAGE_DISPLAY).setOnPreferenceChangeListener((preference, newValue) -> {
         MessageListAdapter.setMessageDisplayEnabled((Boolean)newValue);
         Intent intent = (new Intent("net.talrorex.pushover.NEW_MESSAGE")).setPackage(this.getApplicationContext().getPackageName());
         context.sendBroadcast(intent);
         return true;
      });
      // Because sendBroadcast is asynchronous, this screen's themeReceiver runs after the listener
      // returns true and the value is accepted. Widgets are refreshed directly.
      this.findPreference(AppSettings.KEY_THEME).setOnPreferenceChangeListener((preference, newValue) -> {
         Intent intent = (new Intent("net.talrorex.pushover.UPDATE_THEME")).setPackage(this.getApplicationContext().getPackageName());
         context.sendBroadcast(intent);
         AppUtils.updateWidgets(context);
         return true;
      });
      // Sends the same UPDATE_THEME action as the theme preference, so a widget transparency
      // change also recreates this screen and refreshes the widgets.
      this.findPreference("transparent_widget").setOnPreferenceChangeListener((preference, newValue) -> {
         Intent intent = (new Intent("net.talrorex.pushover.UPDATE_THEME")).setPackage(this.getApplicationContext().getPackageName());
         context.sendBroadcast(intent);
         AppUtils.updateWidgets(context);
         return true;
      });
      this.findPreference("phone_link_detect").setOnPreferenceChangeListener((preference, newValue) -> {
         Intent intent = (new Intent("net.talrorex.pushover.NEW_MESSAGE")).setPackage(this.getApplicationContext().getPackageName());
         context.sendBroadcast(intent);
         return true;
      });
      // Without an account there is no id to pass to EncryptionKeyActivity, so the entry is
      // disabled instead.
      Preference encryptionKey = this.findPreference("manage_encryption_key");
      if(encryptionKey != null) {
         if(this.account == null) {
            encryptionKey.setEnabled(false);
         } else {
            encryptionKey.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
               public boolean onPreferenceClick(Preference preference) {
                  Intent intent = new Intent(MorePreferencesActivity.this, EncryptionKeyActivity.class);
                  intent.putExtra("account_id", MorePreferencesActivity.this.account.id);
                  MorePreferencesActivity.this.startActivity(intent);
                  return true;
               }
            });
         }
      }

      // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
      this.registerReceiver(this.themeReceiver, new IntentFilter("net.talrorex.pushover.UPDATE_THEME"), Context.RECEIVER_NOT_EXPORTED);
      this.prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
         public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            // Only alerts_light marks a pending revision; every other key is ignored.
            switch (key) {
               case "alerts_light":
               AppLog.log("Pushover/MorePreferencesActivity"
                          , "preference " + key + " changed, bumping chan revision");
               MorePreferencesActivity.this.chanRevisionPending = true;
               break;
               default:
               break;
            }
         }
      };
      PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).registerOnSharedPreferenceChangeListener(this.prefsListener);
   }

   public void onDestroy() {
      // Each unregister is wrapped so that a failure in one does not skip the cleanup below it.
      try {
         this.unregisterReceiver(this.finishReceiver);
      } catch (Exception e) {
      }

      try {
         this.unregisterReceiver(this.themeReceiver);
      } catch (Exception e) {
      }

      if(this.messagesTrackSeen) {
         AppSettings.applyTrackSeen(this);
      }

      if(this.chanRevisionPending) {
         // For example, revision 4 becomes 5 and is logged as 5; the notification channels are
         // then recreated under the new revision.
         AppSettings.setChannelRevision(this, AppSettings.getChannelRevision(this) + 1L);
         AppLog.log("Pushover/MorePreferencesActivity", "bumping chan revision to " + AppSettings.getChannelRevision(this));
         AppUtils.recreateNotificationChannels(this);
      }

      // The default SharedPreferences outlive this activity and would keep calling the listener
      // unless it is removed here.
      if(this.prefsListener != null) {
         PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this.prefsListener);
      }

      // The framework's onDestroy runs before the delegate's, the reverse of the order used in
      // onCreate.
      super.onDestroy();
      this.getDelegate().onDestroy();
   }

   protected void onPostCreate(Bundle bundle) {
      super.onPostCreate(bundle);
      this.getDelegate().onPostCreate(bundle);
   }

   protected void onPostResume() {
      super.onPostResume();
      this.getDelegate().onPostResume();
   }

   protected void onStop() {
      super.onStop();
      this.getDelegate().onStop();
   }

   /**
    * Forwarded so the support action bar shows the same title.
    */
   protected void onTitleChanged(CharSequence title, int color) {
      super.onTitleChanged(title, color);
      this.getDelegate().setTitle(title);
   }

   /**
    * The setContentView overloads go to the delegate, so AppCompat's decor, including its action
    * bar, wraps the content.
    */
   public void setContentView(int layoutResId) {
      this.getDelegate().setContentView(layoutResId);
   }

   public void setContentView(View view) {
      this.getDelegate().setContentView(view);
   }

   public void setContentView(View view, ViewGroup.LayoutParams params) {
      this.getDelegate().setContentView(view, params);
   }

}
