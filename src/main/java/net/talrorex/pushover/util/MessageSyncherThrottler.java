/*
 * A WorkManager worker that, when run, launches a MessageSyncTask on AsyncTask's shared thread
 * pool and returns Result.a() at once, without waiting for the sync to finish.
 */
package net.talrorex.pushover.util;

import android.content.Context;
import android.os.AsyncTask;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import core.MessageSyncTask;

public class MessageSyncherThrottler extends Worker {
    public MessageSyncherThrottler(Context context,
            WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @Override
    public ListenableWorker.Result doWork() {
        new MessageSyncTask(this.a()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return ListenableWorker.Result.a();
    }
}
