package es.antonborri.home_widget;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the home_widget Flutter plugin: only its companion's getData, the
 * SharedPreferences that the Flutter side writes the widget's data to.
 */
public final class HomeWidgetPlugin {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public final SharedPreferences getData(Context context) {
            return context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);
        }
    }
}
