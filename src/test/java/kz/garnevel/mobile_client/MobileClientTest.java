/*
 * Robolectric tests of the home screen widget and the parts that keep it updated. Each test stores
 * the widget's JSON month where the Flutter plugin keeps it, creates or updates the widget through
 * the shadow AppWidgetManager, and reads the texts back from the rendered views. The tests cover
 * current and next prayer names, countdowns, the empty and unreadable data cases, the periodic
 * WorkManager job that starts the update service, the service's once-a-second redraw and the
 * Flutter host activity. The @Before step rebuilds WorkManager for each test's fresh app.
 */
package kz.garnevel.mobile_client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import es.antonborri.home_widget.HomeWidgetPlugin;

import melvatec.kz.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class MobileClientTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(context);

    @Before
    public void startWorkManager() throws Exception {
        // Adding the first widget enables the provider, which schedules its work. Android creates
        // WorkManager's start-up provider with the app; Robolectric leaves that to the test and
        // keeps the start-up and WorkManager singletons of an earlier test's app.
        for (Field field : new Field[]{AppInitializer.class.getDeclaredField("sInstance"),
                WorkManagerImpl.class.getDeclaredField("sDefaultInstance"),
                WorkManagerImpl.class.getDeclaredField("sDelegatedInstance")}) {
            // The three fields are private statics, so reflection has to open them first.
            field.setAccessible(true);
            field.set(null, null);
        }
        // The authority is the application id plus ".androidx-startup", as androidx startup
        // registers it in the manifest.
        Robolectric.setupContentProvider(InitializationProvider.class, "melvatec.kz.androidx-startup");
    }

    /** Stores the widget's data as the Flutter side does. */
    private void store(String json) {
        // commit writes synchronously, so the next redraw reads the new JSON.
        HomeWidgetPlugin.Companion.getData(context).edit().putString("home_widget_data", json).commit();
    }

    /** Days of this month up to today with the prayers given, then tomorrow's if any. */
    private static String month(String today, String tomorrow) {
        // On the 10th with tomorrow given, days 1 to 11 are written; days 1 to 10 carry today's
        // prayers and the 11th carries tomorrow's. Earlier days only fill the list.
        LocalDate date = LocalDate.now();
        StringBuilder json = new StringBuilder("[");
        for (int day = 1; day <= date.getDayOfMonth() + (tomorrow == null ? 0 : 1); day++) {
            // The date is counted from the 1st, so on the month's last day the extra entry falls
            // on the 1st of the next month.
            json.append(day == 1 ? "" : ",").append("{\"date\":\"").append(date.withDayOfMonth(1).plusDays(day - 1))
                    .append("\",\"prayers\":").append(day > date.getDayOfMonth() ? tomorrow : today).append('}');
        }
        return json.append(']').toString();
    }

    private void broadcastUpdate() {
        // The explicit component sends the update to the widget's receiver only; idling the main
        // looper runs its onReceive before the checks.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(context, HomeWidget.class)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int widgetId, int viewId) {
        // Reads the view the shadow manager inflated from the widget's latest RemoteViews.
        return ((TextView) shadowOf(manager).getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    private void assertCountdown(int widgetId, LocalDateTime to) {
        String[] shown = text(widgetId, R.id.until_prayer_time).split(":");
        // "01:02:03" gives 3723 seconds, compared with the real time left within 2 seconds of
        // drift.
        long seconds = Long.parseLong(shown[0]) * 3600 + Long.parseLong(shown[1]) * 60 + Long.parseLong(shown[2]);
        assertEquals(Duration.between(LocalDateTime.now(), to).getSeconds(), seconds, 2);
    }

    @Test
    public void widgetShowsCurrentAndNextPrayerWithCountdown() {
        // At any time before 23:59 the first prayer has passed and the second is still ahead.
        store(month("{\"Таң\":\"00:00\",\"Құптан\":\"23:59\"}", null));
        // Creating the widget draws it once, which also starts the update service checked below.
        int id = shadowOf(manager).createWidget(HomeWidget.class, R.layout.home_widget);
        assertEquals("сейчас", text(id, R.id.current));
        assertEquals("Таң", text(id, R.id.current_prayer));
        assertEquals("00:00", text(id, R.id.current_prayer_time));
        assertEquals("до", text(id, R.id.until));
        assertEquals("Құптан", text(id, R.id.until_prayer));
        assertCountdown(id, LocalDate.now().atTime(23, 59));
        assertEquals(WidgetUpdateService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());

        // After the day's last prayer: tomorrow's first prayer.
        store(month("{\"Таң\":\"00:00\",\"Құптан\":\"00:00\"}", "{\"Таң\":\"00:00\",\"Құптан\":\"23:59\"}"));
        broadcastUpdate();
        assertEquals("Құптан", text(id, R.id.current_prayer));
        assertEquals("Таң", text(id, R.id.until_prayer));
        assertCountdown(id, LocalDate.now().plusDays(1).atStartOfDay());

        // On the month's last day the list ends at today: the first prayer is named, with no countdown.
        store(month("{\"Таң\":\"00:00\",\"Құптан\":\"00:00\"}", null));
        broadcastUpdate();
        assertEquals("Құптан", text(id, R.id.current_prayer));
        assertEquals("Таң", text(id, R.id.until_prayer));
        assertEquals("", text(id, R.id.until_prayer_time));

        // Before the day's first prayer: the last one, from the evening before, is current.
        store(month("{\"Таң\":\"23:58\",\"Құптан\":\"23:59\"}", null));
        broadcastUpdate();
        assertEquals("Құптан", text(id, R.id.current_prayer));
        assertEquals("23:59", text(id, R.id.current_prayer_time));
        assertEquals("Таң", text(id, R.id.until_prayer));
        assertCountdown(id, LocalDate.now().atTime(LocalTime.of(23, 58)));
    }

    @Test
    public void widgetSaysWhenThereIsNoDataOrItCannotBeRead() {
        // An empty array parses but holds no day.
        store("[]");
        int id = shadowOf(manager).createWidget(HomeWidget.class, R.layout.home_widget);
        assertEquals("No data available", text(id, R.id.current_prayer));
        assertEquals("No data available", text(id, R.id.until_prayer_time));

        // Truncated JSON exercises the parse error text.
        store("[{\"date\":");
        broadcastUpdate();
        assertEquals("Error parsing data", text(id, R.id.current_prayer));
    }

    @Test
    public void enablingSchedulesTheWorkerThatStartsTheServiceAndDisablingStopsBoth() throws Exception {
        // Calls the enable hook directly instead of adding a widget.
        new HomeWidget().onEnabled(context);
        // This is the instance the start-up provider created in @Before.
        WorkManagerImpl workManager = (WorkManagerImpl) WorkManager.getInstance(context);
        List<WorkInfo> work = workManager.getWorkInfosForUniqueWork("WidgetUpdateWork").get();
        assertEquals(1, work.size());
        // Room rejects queries on the main thread, which is the Robolectric test thread, so the
        // lookup runs on another thread.
        WorkSpec spec = Executors.newSingleThreadExecutor().submit(() ->
                workManager.getWorkDatabase().workSpecDao().getWorkSpec(work.get(0).getId().toString())).get();
        assertEquals(WidgetUpdateWorker.class.getName(), spec.workerClassName);
        // Fifteen minutes is WorkManager's minimum periodic interval.
        assertEquals(Duration.ofMinutes(15).toMillis(), spec.intervalDuration);

        // WorkManager runs the worker at once: it starts the service.
        Intent started = null;
        // Polls for up to 200 × 50 ms, ten seconds, for the worker's background run to start the
        // service.
        for (int i = 0; i < 200 && started == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(context).getNextStartedService();
        }
        assertEquals(WidgetUpdateService.class.getName(), started.getComponent().getClassName());

        new HomeWidget().onDisabled(context);
        assertEquals(WidgetUpdateService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        // Disabling cancels the unique work as well as stopping the service.
        assertEquals(WorkInfo.State.CANCELLED, workManager.getWorkInfosForUniqueWork("WidgetUpdateWork").get().get(0).getState());
    }

    @Test
    public void serviceGoesForegroundAndRedrawsEverySecondUntilDestroyed() {
        store("[]");
        int id = shadowOf(manager).createWidget(HomeWidget.class, R.layout.home_widget);
        // Creates the service and delivers a start with flags 0 and start id 1.
        ServiceController<WidgetUpdateService> controller = Robolectric.buildService(WidgetUpdateService.class).create().startCommand(0, 1);
        // Going foreground requires a notification on this channel.
        assertEquals("widget_update_service", shadowOf(controller.get()).getLastForegroundNotification().getChannelId());

        store("bad");
        // Moving the main looper clock one second runs the next scheduled redraw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Error parsing data", text(id, R.id.current_prayer));
        store("[]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("No data available", text(id, R.id.current_prayer));

        // After destroy, the bad data must stay unread: the old text shows the redraw loop has
        // stopped.
        controller.destroy();
        store("bad");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("No data available", text(id, R.id.current_prayer));
    }

    @Test
    public void flutterHostActivityStarts() {
        // setup runs the full create, start and resume cycle; the activity must not finish itself.
        assertFalse(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
    }
}
