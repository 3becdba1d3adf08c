/*
 * Robolectric tests of the ayat screen Sura, reached as a user would reach it. Each test first
 * resets stored settings. It then opens a sura through the Main list screen, by tapping a row or
 * using the bookmark menu, so Sura gets the intent that Main builds. Next it lays out the ayat
 * RecyclerView at a fixed size so that row holders exist. Settings written during a test, such as
 * a bookmark or a shown-once flag, persist across later opens in the same test, and some
 * assertions depend on that.
 */
package melvatec.kz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SuraTest {

    @Before
    public void reset() throws Exception {
        // Runs before each test because later assertions, such as the saved bookmark and the
        // dialogs shown only once, depend on settings stored by earlier opens.
        MainTest.resetSettingsHelper();
    }

    /** Opens the sura at pos from the list screen, as a tap or the bookmark menu does. */
    static ActivityController<Sura> open(int pos, boolean bookmark) {
        // setup() drives Main through create, start and resume, so its list and menu are ready for
        // clicking.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        if (bookmark) {
            shadowOf(main).clickMenuItem(R.id.bookmark);
        } else {
            RecyclerView list = main.findViewById(R.id.main_list);
            list.measure(0, 0);
            // An unmeasured, unlaid RecyclerView binds no holders, so
            // findViewHolderForAdapterPosition would return null; the 100000-px height lets deep
            // positions such as 111 be bound.
            list.layout(0, 0, 1000, 100000);
            list.findViewHolderForAdapterPosition(pos).itemView.performClick();
        }
        // Sura is started with the intent Main actually fired, so the extras are the app's own.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<Sura> sura = Robolectric.buildActivity(Sura.class, intent).setup();
        // Runs work posted during startup, such as scrolling to the bookmark or showing dialogs,
        // before the test inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return sura;
    }

    static RecyclerView list(Sura sura) {
        RecyclerView list = sura.findViewById(R.id.sura_list);
        // The exact 480x800 size decides which rows are bound; the visible-position checks in the
        // bookmark test rely on it.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    static View row(Sura sura, int pos) {
        // After scrolling, row calls list() again so a new layout binds the target row; otherwise
        // a far row such as row 6 may have no holder.
        list(sura).scrollToPosition(pos);
        return list(sura).findViewHolderForAdapterPosition(pos).itemView;
    }

    static TextView text(RecyclerView list, int row, int id) {
        // The row must already be bound by a layout, or this throws a NullPointerException.
        return list.findViewHolderForAdapterPosition(row).itemView.findViewById(id);
    }

    @Test
    public void showsTheSuraInTheChosenLanguagesWithFontAndNumbers() {
        Sura sura = open(0, false).get();
        assertEquals("Фатиха", sura.getSupportActionBar().getTitle());
        RecyclerView list = list(sura);
        assertEquals(7, list.getAdapter().getItemCount());
        // Al-Fatiha: its Bismillah is ayat 1.
        assertEquals("1", text(list, 0, R.id.num).getText().toString());
        TextView arabic = text(list, 0, R.id.arabic);
        assertEquals(View.VISIBLE, arabic.getVisibility());
        assertEquals(SettingsHelper.getFont(sura), arabic.getTypeface());
        // 28sp converted with the display metrics; the 0.01 delta absorbs float rounding.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 28, sura.getResources().getDisplayMetrics()),
                arabic.getTextSize(), 0.01);
        assertEquals(View.VISIBLE, text(list, 0, R.id.translit).getVisibility());
        assertEquals(View.VISIBLE, text(list, 0, R.id.kazakh).getVisibility());
        // With default settings only Arabic, transliteration and Kazakh are shown.
        assertEquals(View.GONE, text(list, 0, R.id.kokzh).getVisibility());
        assertEquals(View.GONE, text(list, 0, R.id.russian).getVisibility());
    }

    @Test
    public void otherSurasStartWithAnUnnumberedBismillahAndMissingTextHasNoRows() {
        // Position 111 plays files named 112xxx; its 5 rows are an unnumbered Bismillah (row 0)
        // followed by ayats 1–4 in rows 1–4.
        RecyclerView list = list(open(111, false).get());
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("", text(list, 0, R.id.num).getText().toString());
        assertEquals("1", text(list, 1, R.id.num).getText().toString());

        // The sura at position 1 has no text here, so its adapter is empty.
        assertEquals(0, list(open(1, false).get()).getAdapter().getItemCount());
    }

    @Test
    public void longPressSetsTheBookmarkThatTheListAndBookmarkMenuOpen() {
        Sura sura = open(0, false).get();
        // Row 6 is Al-Fatiha's seventh and last ayat.
        row(sura, 6).performLongClick();
        assertEquals(View.VISIBLE, row(sura, 6).findViewById(R.id.bookmark).getVisibility());
        assertEquals(View.INVISIBLE, row(sura, 0).findViewById(R.id.bookmark).getVisibility());

        // Opened from the bookmark menu, the sura scrolls to the bookmarked ayat.
        RecyclerView opened = list(open(0, true).get());
        LinearLayoutManager layout = (LinearLayoutManager) opened.getLayoutManager();
        assertTrue(layout.findFirstVisibleItemPosition() > 0);
        // With an 800-px list the bookmarked row 6 is the last visible one, so the list must have
        // scrolled away from row 0.
        assertEquals(6, layout.findLastVisibleItemPosition());
        assertEquals(0, ((LinearLayoutManager) list(open(0, false).get()).getLayoutManager()).findFirstVisibleItemPosition());
    }

    private static String url(String reciter, int ayat) {
        return String.format(Locale.ROOT, "http://localhost/quran/%s/112%03d.mp3", reciter, ayat);
    }

    private static boolean playing(RecyclerView list, int row) {
        // The row being played is marked by its item view's selected state.
        return list.findViewHolderForAdapterPosition(row).itemView.isSelected();
    }

    @Test
    public void tapPlaysTheRecitationFromThatAyatOn() {
        for (int ayat = 0; ayat <= 4; ayat++) {
            // Each source from row 0 to row 4 gets a 1000 ms duration and no preparation delay, so
            // ShadowMediaPlayer can prepare and complete it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url("husary", ayat)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        ActivityController<Sura> controller = open(111, false);
        Sura sura = controller.get();
        list(sura).findViewHolderForAdapterPosition(3).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(playing(list(sura), 3));
        assertFalse(playing(list(sura), 2));
        // Listening keeps the fullscreen ad away for the rest of the day.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        assertEquals(10, SettingsHelper.getSettings(sura).getInt(today + "_cnt", 0));

        // Idling past the 1000 ms duration completes row 3, and playback moves to the next row, 4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(playing(list(sura), 4));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Row 4 is the last row, so after it completes nothing plays.
        assertFalse(playing(list(sura), 4));

        // A tap while playing stops, and so does leaving the screen.
        list(sura).findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(playing(list(sura), 0));
        list(sura).findViewHolderForAdapterPosition(2).itemView.performClick();
        // Tapping a different row while playing stops playback instead of switching rows.
        assertFalse(playing(list(sura), 0));
        list(sura).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Playback is restarted first so that the stop can be attributed to the activity's pause
        // and stop.
        controller.pause().stop();
        assertFalse(playing(list(sura), 0));
    }

    @Test
    public void aReciterThatIsNotFreeAsksForPurchase() {
        Sura sura = open(111, false).get();
        // The reciter is changed after opening, so the tap below reads the new setting.
        SettingsHelper.saveAudio(sura, "sudais");
        list(sura).findViewHolderForAdapterPosition(1).itemView.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(sura.getString(R.string.pay), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(playing(list(sura), 1));
        // Billing answers unpaid here: buying does not start playback.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the purchase result be delivered before checking that playback still has not
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(playing(list(sura), 1));
    }

    @Test
    public void languageHintAndFullscreenAdShowOnce() {
        // The privacy flag is stored first; with it set, opening a sura leads to the fullscreen
        // ad.
        RuntimeEnvironment.getApplication().getSharedPreferences("melvatec.kz", 0).edit()
                .putBoolean("privacy_policy_agreed", true).commit();
        open(0, false);
        // Two dialogs appear: the language hint first, then the fullscreen ad's dialog.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.langs_notification),
                ((TextView) ShadowDialog.getShownDialogs().get(0).findViewById(android.R.id.message)).getText().toString());
        open(111, false);
        // The second open adds no dialog, so both are shown only once.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }
}
