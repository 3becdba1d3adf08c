package melvatec.kz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Before
    public void resetSettings() {
        SettingsHelper.settings = null;
    }

    @Test
    public void firstStartShowsPrivacyDialogAndList() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        RecyclerView list = main.findViewById(R.id.main_list);
        assertEquals(114, list.getAdapter().getItemCount());
        View row = list.getChildAt(1);
        assertEquals("2", ((TextView) row.findViewById(R.id.num)).getText().toString());
        row.performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Sura.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("pos", -1));
        assertFalse(started.getBooleanExtra("bookmark", true));
    }
}
