/*
 * Robolectric tests of the main sura list screen, its menu and the app-wide settings it reads.
 * Each test starts a fresh app, so @Before clears SettingsHelper's cached static state. Helpers
 * start Main and run its queued main-thread work, lay the list out so rows exist as child views,
 * and fetch the toolbar menu. The tests cover the list and bookmark mark, search, the bookmark,
 * share, intro and feedback items, the privacy dialog shown until agreed, and ads for unpaid and
 * pro users.
 */
package melvatec.kz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/**
 * Each test runs with a new Application from RobolectricTestRunner.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Before
    public void reset() throws Exception {
        resetSettingsHelper();
    }

    /** Each test has a new app; SettingsHelper keeps the preferences and billing client of the last one. */
    static void resetSettingsHelper() throws Exception {
        // The cached preferences belong to the previous app; nulling the field makes the next read
        // open the new app's preferences.
        SettingsHelper.settings = null;
        // billingClient is private, so reflection clears it.
        Field billingClient = SettingsHelper.class.getDeclaredField("billingClient");
        billingClient.setAccessible(true);
        billingClient.set(null, null);
    }

    private Main start() {
        // setup drives create, start, resume and visible; idling the looper then runs posted work
        // such as dialogs and billing callbacks.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private RecyclerView list(Main main) {
        RecyclerView list = main.findViewById(R.id.main_list);
        // Without a measure and layout pass the RecyclerView has no child rows; the tall size lays
        // out the rows the tests check.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 100000);
        return list;
    }

    private Menu menu(Main main) {
        // Main uses an appcompat Toolbar as its action bar, so the menu is read from that view.
        return ((Toolbar) main.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    @Test
    public void listShowsAllSurasWithBookmarkAndOpensTappedOne() {
        Main main = start();
        // Saves a bookmark in sura index 2; the rebuilt list below marks the third row only.
        SettingsHelper.updateBookmark(main, 2, 4);
        main.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = list(main);
        // One row for each of the 114 suras.
        assertEquals(114, list.getAdapter().getItemCount());
        View row = list.getChildAt(1);
        assertEquals("2", ((TextView) row.findViewById(R.id.num)).getText().toString());
        assertEquals("البقرة", ((TextView) row.findViewById(R.id.arabic)).getText().toString());
        assertEquals("Бақара", ((TextView) row.findViewById(R.id.kazakh)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.bookmark).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.bookmark).getVisibility());

        // Tapping row 1 opens sura index 1 without the bookmark flag.
        row.performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Sura.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("pos", -1));
        assertFalse(started.getBooleanExtra("bookmark", true));
    }

    @Test
    public void searchFiltersByExactNumberOrNameAndEmptyShowsAll() {
        Main main = start();
        SearchView search = (SearchView) menu(main).findItem(R.id.search).getActionView();
        RecyclerView list = list(main);
        // "2" keeps only sura 2, not the others whose numbers contain that digit.
        search.setQuery("2", false);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("2", ((TextView) list(main).getChildAt(0).findViewById(R.id.num)).getText().toString());
        // Part of a name is enough to leave one match.
        search.setQuery("фатих", false);
        assertEquals(1, list.getAdapter().getItemCount());
        search.setQuery("", false);
        assertEquals(114, list.getAdapter().getItemCount());
    }

    @Test
    public void bookmarkMenuOpensBookmarkOrExplainsHowToSetOne() {
        Main main = start();
        // With no bookmark saved, the item shows a dialog instead of opening a sura.
        shadowOf(main).clickMenuItem(R.id.bookmark);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.creata_bookmark),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // Once a bookmark exists, the same item opens that sura with the bookmark flag so it
        // scrolls there.
        SettingsHelper.updateBookmark(main, 5, 3);
        shadowOf(main).clickMenuItem(R.id.bookmark);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Sura.class.getName(), started.getComponent().getClassName());
        assertEquals(5, started.getIntExtra("pos", -1));
        assertTrue(started.getBooleanExtra("bookmark", false));
    }

    @Test
    public void shareSendsTheShareText() {
        Main main = start();
        // The share item sends an ACTION_SEND intent carrying the share text.
        shadowOf(main).clickMenuItem(R.id.share);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, started.getAction());
        assertEquals(main.getString(R.string.share_app), started.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void introOpensYoutubeOrWebAndLeavesTheBar() {
        Application app = RuntimeEnvironment.getApplication();
        Main main = start();
        // On the first menu build the intro item sits in the bar as an icon.
        assertTrue(((MenuItemImpl) menu(main).findItem(R.id.intro)).requiresActionButton());

        // No YouTube app: the web page opens.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=K8NCdqmXWuY"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web intent gets a resolver.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(main).clickMenuItem(R.id.intro);
        assertEquals(web.getData(), shadowOf(main).getNextStartedActivity().getData());

        // After intro has been opened, the next menu build no longer places the item in the bar.
        main.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((MenuItemImpl) menu(main).findItem(R.id.intro)).requiresActionButton());
    }

    @Test
    public void introIconLeavesTheBarAfterFiveMenuBuilds() {
        Main main = start();
        // The build in setup plus four rebuilds makes five builds that still show the icon; the
        // sixth build drops it.
        for (int i = 0; i < 4; i++) {
            main.invalidateOptionsMenu();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(((MenuItemImpl) menu(main).findItem(R.id.intro)).requiresActionButton());
        main.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((MenuItemImpl) menu(main).findItem(R.id.intro)).requiresActionButton());
    }

    @Test
    public void feedbackOpensAndAnyItemClosesIt() {
        Main main = start();
        shadowOf(main).clickMenuItem(R.id.feedback);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Feedback.class.getName(), started.getComponent().getClassName());

        // Started with the intent Main sent, as the system would do.
        Feedback feedback = Robolectric.buildActivity(Feedback.class, started).setup().get();
        // The feedback text is the only content view.
        TextView text = (TextView) ((ViewGroup) feedback.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(feedback.getString(R.string.feedback_text), text.getText().toString());
        // Up finishes the screen.
        shadowOf(feedback).clickMenuItem(android.R.id.home);
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void privacyDialogShowsUntilAgreed() {
        start();
        // The first start of a fresh app shows the privacy dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Agreeing closes it and is remembered.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // A second start in the same app must show no further dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        start();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void adShowsForUnpaidUser() {
        Main main = start();
        View ad = main.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // The ad view is visible and has a background drawn.
        assertNotNull(ad.getBackground());
    }

    @Test
    public void proUserSeesNoAdAndTheCheckAtStartStoresWhatBillingAnswers() {
        // Stores the pro flag before the first start, in the preferences file SettingsHelper
        // reads.
        RuntimeEnvironment.getApplication().getSharedPreferences("melvatec.kz", 0).edit()
                .putBoolean("audio_year", true).commit();
        Main main = start();
        // Main reads the stored pro flag when it starts, so the ad is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
        // No Play Store here: billing answers unpaid.
        assertFalse(SettingsHelper.isPro(main));
    }
}
