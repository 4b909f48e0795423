/*
 * A background worker that sends the stored dismissal ids to the server for each registered
 * account. Accounts with a null or empty device token are skipped. The same ids string goes to
 * every remaining account, and the worker returns the same result whether or not anything was
 * sent.
 */
package net.talrorex.pushover;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import common.ApiClient;
import common.AppLog;

import core.Account;
import core.AppSettings;

import java.util.List;

public class NotificationDeleterThrottler extends Worker {
    public NotificationDeleterThrottler(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        String ids = AppSettings.getDismissalIds(getApplicationContext());
        AppLog.info("Pushover/NotificationDeleterThrottler",
                "sending dismissal ids for " + ids);
        List<Account> accounts = Account.listAccounts(getApplicationContext());
        for (Account account : accounts)
            if (account.deviceToken != null && !account.deviceToken.isEmpty())
                new ApiClient(getApplicationContext(), account).dismissIds(ids);

        return ListenableWorker.Result.a();
    }
}
