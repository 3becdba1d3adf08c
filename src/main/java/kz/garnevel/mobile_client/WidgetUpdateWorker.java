/*
 * A WorkManager job scheduled every 15 minutes by HomeWidget.onEnabled. Each run starts
 * WidgetUpdateService again, which restarts the once-per-second redraw loop if the system had
 * stopped it.
 */
package kz.garnevel.mobile_client;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import kotlin.jvm.internal.Intrinsics;

public final class WidgetUpdateWorker extends Worker {

    public WidgetUpdateWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(workerParams, "workerParams");
    }

    @Override
    public ListenableWorker.Result doWork() {
        Intent intent = new Intent(getApplicationContext(), WidgetUpdateService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getApplicationContext().startForegroundService(intent);
        } else {
            getApplicationContext().startService(intent);
        }
        return ListenableWorker.Result.success();
    }
}
