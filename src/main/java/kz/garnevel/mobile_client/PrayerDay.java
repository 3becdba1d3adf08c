package kz.garnevel.mobile_client;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

/**
 * One day of the stored month: its date and its prayer times, in the order the JSON gives them.
 * The JSON element is {"date": "yyyy-MM-dd", "prayers": {"name": "HH:mm", ...}}.
 */
public final class PrayerDay {

    public static final Companion companion = new Companion();

    private final Map<String, LocalDateTime> prayers;

    public PrayerDay(Map<String, LocalDateTime> prayers) {
        Intrinsics.checkNotNullParameter(prayers, "prayers");
        this.prayers = prayers;
    }

    /**
     * The latest prayer whose time has come, or null before the day's first prayer.
     */
    public final Pair<String, LocalDateTime> current() {
        LocalDateTime now = LocalDateTime.now();
        Pair<String, LocalDateTime> current = null;
        for (Map.Entry<String, LocalDateTime> prayer : prayers.entrySet()) {
            if (!prayer.getValue().isAfter(now)) {
                current = new Pair<>(prayer.getKey(), prayer.getValue());
            }
        }
        return current;
    }

    /**
     * The next prayer still to come, or null after the day's last prayer.
     */
    public final Pair<String, LocalDateTime> until() {
        LocalDateTime now = LocalDateTime.now();
        for (Map.Entry<String, LocalDateTime> prayer : prayers.entrySet()) {
            if (prayer.getValue().isAfter(now)) {
                return new Pair<>(prayer.getKey(), prayer.getValue());
            }
        }
        return null;
    }

    public final Duration countdown() {
        Pair<String, LocalDateTime> until = until();
        return until == null ? null : Duration.between(LocalDateTime.now(), until.getSecond());
    }

    /**
     * Before the day's first prayer the last one, from the evening before, is still current.
     */
    public final String currentName() {
        String name = null;
        for (String key : prayers.keySet()) {
            name = key;
        }
        return name;
    }

    public final LocalDateTime currentTime() {
        return prayers.get(currentName());
    }

    /**
     * The day's first prayer: read from the next day's entry after today's last prayer.
     */
    public final String untilName() {
        return prayers.keySet().iterator().next();
    }

    public static final class Companion {
        public final PrayerDay fromJson(Map<String, Object> json) {
            Intrinsics.checkNotNullParameter(json, "json");
            LocalDate date = LocalDate.parse((String) json.get("date"));
            Map<String, LocalDateTime> prayers = new LinkedHashMap<>();
            for (Map.Entry<String, Object> prayer : ((Map<String, Object>) json.get("prayers")).entrySet()) {
                prayers.put(prayer.getKey(), date.atTime(LocalTime.parse((String) prayer.getValue())));
            }
            return new PrayerDay(prayers);
        }
    }
}
