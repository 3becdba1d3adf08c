/*
 * Runs as a foreground service that redraws every HomeWidget instance once per second.
 * onStartCommand posts the notification needed for the foreground state, then creates a Handler on
 * the main looper and a Runnable that calls updateWidgets and reposts itself with a 1000 ms delay.
 * The handler and runnable fields are shared between onStartCommand and onDestroy. onDestroy
 * removes the pending callback to end the loop, so it expects onStartCommand to have set both
 * fields.
 */
package kz.garnevel.mobile_client;

import androidx.core.app.NotificationCompat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import melvatec.kz.R;

import kotlin.jvm.internal.Intrinsics;

public final class WidgetUpdateService extends Service {

    /**
     * This is set in onStartCommand and bound to the main looper, so redraws run on the main
     * thread.
     */
    public Handler handler;
    /**
     * This self-reposting task is the redraw loop, and its removal in onDestroy is what stops it.
     */
    public Runnable updateRunnable;

    public final Notification createNotification() {
        // Notification channels exist only from API 26. Below that, the builder's channel id is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "widget_update_service";
            String channelName = "Widget Update Service";
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        return new NotificationCompat.Builder(this, "widget_update_service")
                .setContentTitle("Widget Update Service")
                .setContentText("Updating widget every second")
                .setSmallIcon(R.drawable.ic_notification).build();
    }

    /**
     * HomeWidget.updateWidget uses no instance state, so a fresh provider object per id is enough.
     */
    public final void updateWidgets() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, HomeWidget.class));
        Intrinsics.checkNotNull(appWidgetIds);

        for (int appWidgetId : appWidgetIds) {
            HomeWidget homeWidget = new HomeWidget();
            homeWidget.updateWidget(this, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // These checks throw if onDestroy runs before any onStartCommand has set the fields.
        if (this.handler == null) {
            Intrinsics.throwUninitializedPropertyAccessException("handler");
        }
        if (this.updateRunnable == null) {
            Intrinsics.throwUninitializedPropertyAccessException("runnable");
        }

        this.handler.removeCallbacks(this.updateRunnable);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This comes first, so the foreground promise of startForegroundService is kept before any
        // other work.
        this.startForeground(1, this.createNotification());
        // Stop the update loop of an earlier start before starting a new one
        if (this.handler != null && this.updateRunnable != null) {
            this.handler.removeCallbacks(this.updateRunnable);
        }
        this.handler = new Handler(Looper.getMainLooper());
        this.updateRunnable = new Runnable() {

            public void run() {
                updateWidgets();
                // Reposting with a 1000 ms delay makes the loop run once per second until
                // removeCallbacks is called.
                handler.postDelayed(this, 1000L);
            }
        };

        // The first redraw is posted without delay.
        this.handler.post(this.updateRunnable);
        // After killing the service, the system recreates it and calls onStartCommand again with
        // a null intent.
        return START_STICKY;
    }
}
