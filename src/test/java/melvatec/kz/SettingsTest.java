/*
 * Robolectric tests of the Settings screen: language and font choices, the reciter list and the
 * purchase button. Each test clears SettingsHelper's cached state first, as MainTest does. Choices
 * are made by clicking list items, and their effect is checked through SettingsHelper or through a
 * Sura screen resumed after Settings closes. The reciter list comes from the remote config value
 * "audio_list" of "key=name" items, some of which need pro.
 */
package melvatec.kz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void reset() throws Exception {
        // Shares MainTest's reset of SettingsHelper's static state.
        MainTest.resetSettingsHelper();
    }

    private static Settings openSettings() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // Runs the posted work, such as loading the reciter list, before the test reads the views.
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    @Test
    public void languageAndFontChoicesAreSavedOnUpAndShownByTheSuraScreen() {
        // Opens the first sura, not from a bookmark.
        ActivityController<Sura> suraController = SuraTest.open(0, false);
        Sura sura = suraController.get();
        shadowOf(sura).clickMenuItem(R.id.settings);
        Intent intent = shadowOf(sura).getNextStartedActivity();
        assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
        // Stopping the Sura screen lets the later restart and resume run its onResume refresh.
        suraController.pause().stop();

        Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
        ListView langs = settings.findViewById(R.id.langs);
        // The first three languages are shown by default.
        boolean[] defaults = {true, true, true, false, false};
        for (int i = 0; i < defaults.length; i++) {
            assertEquals(defaults[i], langs.isItemChecked(i));
        }
        // Clicking a checked item unchecks it and an unchecked one checks it, so the translit
        // column goes and the kokzh column comes.
        langs.performItemClick(null, 1, 0);
        langs.performItemClick(null, 3, 0);
        ListView fonts = settings.findViewById(R.id.fonts);
        assertTrue(fonts.isItemChecked(0));
        // Choosing font 1 gives the Amiri typeface in the Arabic column.
        fonts.performItemClick(null, 1, 0);
        // Up saves the choices and finishes Settings.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());

        // onResume pushes the saved languages and font into the existing adapter.
        suraController.restart().resume();
        RecyclerView list = SuraTest.list(sura);
        assertEquals(View.GONE, SuraTest.text(list, 0, R.id.translit).getVisibility());
        assertEquals(View.VISIBLE, SuraTest.text(list, 0, R.id.kokzh).getVisibility());
        assertEquals(ResourcesCompat.getFont(sura, R.font.amiri), SuraTest.text(list, 0, R.id.arabic).getTypeface());
        assertEquals(24, SettingsHelper.getFontSize(sura));
    }

    @Test
    public void reciterListComesFromRemoteConfigAndPaidOnesNeedPro() {
        Settings settings = openSettings();
        // The spinner hides once the reciter list has loaded.
        assertEquals(View.GONE, settings.findViewById(R.id.spinner).getVisibility());
        ListView audio = settings.findViewById(R.id.audio);
        assertEquals(View.VISIBLE, audio.getVisibility());
        // The default "audio_list" has three reciters, and the first is selected.
        assertEquals(3, audio.getAdapter().getCount());
        assertTrue(audio.isItemChecked(0));

        // Item 1 is free and is saved at once.
        audio.performItemClick(null, 1, 0);
        assertEquals("alafasy", SettingsHelper.getAuthor(settings));
        // Item 2 needs pro; without it the saved author stays and the check returns to item 0.
        audio.performItemClick(null, 2, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("alafasy", SettingsHelper.getAuthor(settings));
        assertTrue(audio.isItemChecked(0));

        // Marks the user pro through the stored flag.
        SettingsHelper.getSettings(settings).edit().putBoolean("audio_year", true).commit();
        audio.performItemClick(null, 2, 0);
        assertEquals("sudais", SettingsHelper.getAuthor(settings));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void reciterItemsWithoutEqualsSignAreSkipped() throws Exception {
        // create alone leaves the list unloaded, so the default value can be changed before the
        // posted load runs.
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).create();
        Field defaults = FirebaseRemoteConfig.class.getDeclaredField("defaults");
        defaults.setAccessible(true);
        ((Map<String, String>) defaults.get(FirebaseRemoteConfig.getInstance())).put("audio_list", "husary=A,broken,alafasy=B");
        shadowOf(Looper.getMainLooper()).idle();
        ListView audio = controller.get().findViewById(R.id.audio);
        // "broken" has no '=' and is dropped; each remaining item shows the text after '='.
        assertEquals(2, audio.getAdapter().getCount());
        assertEquals("B", audio.getAdapter().getItem(1));
    }

    @Test
    public void purchaseButtonStartsBillingThatAnswersUnpaid() {
        // Play's billing service is listed but not there to bind: the library answers unpaid.
        ResolveInfo play = new ResolveInfo();
        play.serviceInfo = new ServiceInfo();
        play.serviceInfo.packageName = "com.android.vending";
        play.serviceInfo.name = "BillingService";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), play);
        Settings settings = openSettings();
        // Counted first so the check below sees that no new dialog appeared.
        int dialogs = ShadowDialog.getShownDialogs().size();

        // The click starts the billing connection; idling delivers its answer.
        settings.findViewById(R.id.purchaseButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The billing library tried to reach the Play Store service package.
        assertEquals("com.android.vending", shadowOf(settings.getApplication()).getNextStartedService().getPackage());
        assertFalse(SettingsHelper.isPro(settings));
        // An unpaid answer shows no dialog.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }
}
