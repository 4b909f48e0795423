/*
 * A WorkManager worker that calls AppUtils.expireDoNotDisturb with this.a() and returns
 * Result.a(); PushoverWidgetProvider builds a request for it under the name "dnd_canceler" while
 * do-not-disturb is active.
 */
package net.talrorex.pushover.widget;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import core.AppUtils;

public class PushoverWidgetDNDCanceler extends Worker {

    public PushoverWidgetDNDCanceler(Context context,
            WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @Override
    public ListenableWorker.Result doWork() {
        AppUtils.expireDoNotDisturb(this.a());
        return ListenableWorker.Result.a();
    }
}
