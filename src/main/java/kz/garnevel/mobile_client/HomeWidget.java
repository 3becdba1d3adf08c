/*
 * Draws a home-screen widget that shows the current prayer and a countdown to the next one. The
 * data is a JSON array of days kept in the home_widget plugin's SharedPreferences. updateWidget
 * reads the array, turns it into PrayerDay objects through parsePrayerDays, toMap and toList,
 * picks today's entry by day of month, and pushes a RemoteViews to AppWidgetManager. The provider
 * callbacks start WidgetUpdateService, which redraws every second. They also schedule a 15-minute
 * WidgetUpdateWorker that restarts the service, and cancel both when the last widget is removed.
 */
package kz.garnevel.mobile_client;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import kotlin.Pair;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import melvatec.kz.R;

import es.antonborri.home_widget.HomeWidgetPlugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

/**
 * Implementation of App Widget functionality.
 */
public final class HomeWidget extends AppWidgetProvider {

    /**
     * Builds one PrayerDay per array element, in array order. Every element must be a JSON object,
     * or getJSONObject throws JSONException.
     */
    public final List<PrayerDay> parsePrayerDays(final String prayerTimesJson) throws JSONException {
        JSONArray jsonArray = new JSONArray(prayerTimesJson);
        List<PrayerDay> prayers = new ArrayList<>();

        int len = jsonArray.length();
        for (int i = 0; i < len; ++i) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            prayers.add(PrayerDay.companion.fromJson(toMap(jsonObject)));
        }

        return prayers;

    }

    /**
     * Recursively turns a JSONArray into an ArrayList in the same order. Nested objects become
     * maps and nested arrays become lists. Other values, including JSONObject.NULL, are kept as
     * they are.
     */
    public final List<Object> toList(final JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();

        int size = array.length();
        for (int i = 0; i < size; ++i) {
            Object value = array.get(i);
            if (value instanceof JSONObject)
                value = toMap(((JSONObject) value));
            else if (value instanceof JSONArray)
                value = toList(((JSONArray) value));
            list.add(value);
        }
        return list;
    }

    /**
     * Recursively turns a JSONObject into a LinkedHashMap, keeping the order in which keys()
     * yields the keys. Nested values are converted the same way toList converts them.
     */
    public final Map<String, Object> toMap(final JSONObject object) throws JSONException {
        Map<String, Object> map = new LinkedHashMap<>();

        Iterator<String> keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            if (value instanceof JSONObject)
                value = toMap(((JSONObject) value));
            else if (value instanceof JSONArray)
                value = toList(((JSONArray) value));

            map.put(key, value);
        }
        return map;
    }

    /**
     * Redraws one widget instance. Every outcome ends in updateAppWidget: real data, a "No data
     * available" fallback for an empty array, or "Error parsing data" for any exception.
     */
    public final void updateWidget(Context context, AppWidgetManager appWidgetManager, final int appWidgetId) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(appWidgetManager, "appWidgetManager");

        // This preference store is the one the home_widget plugin writes to.
        SharedPreferences sharedPrefs = HomeWidgetPlugin.Companion.getData(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.home_widget);

        // Retrieve data from SharedPreferences
        String data = sharedPrefs.getString("home_widget_data", "[]");
        // These label defaults apply only when the key is absent.
        String until = sharedPrefs.getString("home_widget_until", "до");
        String current = sharedPrefs.getString("home_widget_current", "сейчас");

        // This uses the device's default time zone.
        var today = LocalDate.now(); // current day
        int currentDayOfMonth = today.getDayOfMonth();

        try {
            List<PrayerDay> prayerDays = parsePrayerDays(String.valueOf(data));

            if (!prayerDays.isEmpty()) {
                // Entries are assumed to be indexed by day of month, so day 5 reads index 4. A
                // list shorter than today's day throws IndexOutOfBoundsException, which the catch
                // below turns into the error texts.
                final PrayerDay currentDay = prayerDays.get(currentDayOfMonth - 1);
                final Pair<String, LocalDateTime> currentPrayer = currentDay.current();

                final Pair<String, LocalDateTime> untilPrayer = currentDay.until();

                final Duration countdown = currentDay.countdown();
                String dayDifference = null;
                if (countdown != null) {
                    long hours = countdown.toHours();
                    // Hours are not wrapped, so they can exceed 23. For example, 3725 seconds
                    // gives hours 1, minutes 62 % 60 = 2 and seconds 3725 % 60 = 5, which formats
                    // as "01:02:05".
                    long minutes = countdown.toMinutes() % 60;
                    long seconds = countdown.getSeconds() % 60;
                    dayDifference = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                } else {
                    // No countdown for today: use the next day's countdown
                    final PrayerDay nextDay = prayerDays.get(Math.min(currentDayOfMonth, prayerDays.size() - 1));
                    // If the list ends at today (the month's last day), today's entry stands in:
                    // its countdown is null too, and dayDifference stays null.
                    final Duration nextDayCountdown = nextDay.countdown();
                    // Only when both today's and the fallback day's countdowns are null does
                    // dayDifference stay null.
                    if (nextDayCountdown != null) {
                        long hours = nextDayCountdown.toHours();
                        long minutes = nextDayCountdown.toMinutes() % 60;
                        long seconds = nextDayCountdown.getSeconds() % 60;
                        dayDifference = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                    }
                }

                // Populate the views with data
                views.setTextViewText(R.id.current, current);
                // A null pair or a null name falls back to currentDay.currentName().
                String currentPrayerName = currentPrayer != null ? currentPrayer.getFirst() : null;
                if (currentPrayerName == null) currentPrayerName = currentDay.currentName();
                views.setTextViewText(R.id.current_prayer, currentPrayerName);

                LocalDateTime currentPrayerTime = currentPrayer == null ? null : currentPrayer.getSecond();
                String currentPrayerTimeText = currentPrayerTime == null ? null : currentPrayerTime.format(DateTimeFormatter.ofPattern("HH:mm"));
                // When the pair gives no time, currentDay.currentTime() is formatted with the same
                // HH:mm pattern.
                if (currentPrayerTimeText == null) currentPrayerTimeText = currentDay.currentTime().format(DateTimeFormatter.ofPattern("HH:mm"));
                views.setTextViewText(R.id.current_prayer_time, currentPrayerTimeText);

                views.setTextViewText(R.id.until, until);
                String untilPrayerName = untilPrayer != null ? untilPrayer.getFirst() : null;
                // The fallback name comes from the next day's entry, or today's if the list ends
                // at today.
                if (untilPrayerName == null) untilPrayerName = prayerDays.get(Math.min(currentDayOfMonth, prayerDays.size() - 1)).untilName();
                views.setTextViewText(R.id.until_prayer, untilPrayerName);

                // This shows the countdown text, or null when neither day had a countdown.
                views.setTextViewText(R.id.until_prayer_time, dayDifference);

            } else {
                // If the data is empty, show a fallback message
                views.setTextViewText(R.id.current, "No data available");
                // The same fallback text fills all six fields so no stale text remains.
                views.setTextViewText(R.id.current_prayer, "No data available");
                views.setTextViewText(R.id.current_prayer_time, "No data available");
                views.setTextViewText(R.id.until, "No data available");
                views.setTextViewText(R.id.until_prayer, "No data available");
                views.setTextViewText(R.id.until_prayer_time, "No data available");
            }
        } catch (Exception e) {
            // Handle errors during data parsing or widget update
            e.printStackTrace();
            // Any exception during parsing or view filling lands here, including a JSONException,
            // a bad day index or a null from PrayerDay.
            views.setTextViewText(R.id.current, "Error parsing data");
            views.setTextViewText(R.id.current_prayer, "Error parsing data");
            views.setTextViewText(R.id.current_prayer_time, "Error parsing data");
            views.setTextViewText(R.id.until, "Error parsing data");
            views.setTextViewText(R.id.until_prayer, "Error parsing data");
            views.setTextViewText(R.id.until_prayer_time, "Error parsing data");
        }

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onDisabled(Context context) {
        // Runs when the last instance is removed. Cancelling the work that restarts the service
        // and stopping the service end its once-per-second redraw loop.
        if (context != null) {
            // The unique work name must match the one used in onEnabled for the cancel to find it.
            WorkManager.getInstance(context).cancelUniqueWork("WidgetUpdateWork");
            Intent intent = new Intent(context, WidgetUpdateService.class);
            context.stopService(intent);
        }
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        super.onEnabled(context);
        // Fifteen minutes is the period of the worker that restarts WidgetUpdateService.
        PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(WidgetUpdateWorker.class, 15, TimeUnit.MINUTES)
                .build();
        // REPLACE swaps out any work already queued under this name, so repeated enables never
        // stack workers.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("WidgetUpdateWork", ExistingPeriodicWorkPolicy.REPLACE, work);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // The superclass dispatches the broadcast first; for an update carrying widget ids, that
        // reaches onUpdate. The loop below then redraws every instance of this provider, not only
        // the ids in the intent.
        super.onReceive(context, intent);
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // This looks up all live instances of this provider rather than reading ids from the
            // intent extras.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, HomeWidget.class));
            Intrinsics.checkNotNull(appWidgetIds);

            for (int i : appWidgetIds) {
                updateWidget(context, appWidgetManager, i);
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(appWidgetManager, "appWidgetManager");
        Intrinsics.checkNotNullParameter(appWidgetIds, "appWidgetIds");
        // Start the widget update service for dynamic updates
        Intent intent = new Intent(context, WidgetUpdateService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 the service must be started this way. WidgetUpdateService then calls
            // startForeground at the start of onStartCommand.
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        for (int appWidgetId : appWidgetIds) {
            // Update each widget with new data
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

}
