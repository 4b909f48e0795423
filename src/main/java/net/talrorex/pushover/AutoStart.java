/*
 * Reacts to boot and app-upgrade broadcasts by initializing startup and requesting a settings
 * sync, tagged AutoStart_reboot or AutoStart_upgrade. Any other action, including a missing one,
 * is logged and ignored.
 */
package net.talrorex.pushover;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import startup.StartupHelper;

import common.AppLog;

import core.Account;
import core.AppSettings;
import core.PendingRegistration;

public class AutoStart extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) action = "";
        AppLog.info("Pushover/AutoStart", "Received broadcast " + action);
        String reason = "";
        if (action.equals(Intent.ACTION_BOOT_COMPLETED))
            reason = "reboot";
        else if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED))
            reason = "upgrade";
        if (!reason.equals("")) {
            // Skips when there is no account or a registration is still unfinished, so nothing
            // syncs before sign-up completes.
            if (
                Account.countAccounts(context) <= 0 ||
                PendingRegistration.findUnfinished(context) != null
            ) {
                // not fully registered account yet
                AppLog.info("Pushover/AutoStart", "no fully-registered accounts, ignoring");
                return;
            }
            StartupHelper.initialize(context);
            AppSettings.requestSync(context, "AutoStart_" + reason);
        }
    }
}
