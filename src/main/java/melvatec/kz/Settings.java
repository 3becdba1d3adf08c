/*
 * Presents the settings screen: three lists and a purchase button, with languages as multiple
 * choice and fonts and audio as single choice. Language and font choices live only in the lists'
 * check state and are saved through SettingsHelper when the user leaves by back or the up button.
 * Audio choices are saved as soon as a row is tapped. The audio list appears only after the remote
 * config fetch completes and its spinner is hidden; for non-pro users, picking a reciter other
 * than the two free ones starts a purchase.
 */
package melvatec.kz;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.ArrayList;

public class Settings extends AppCompatActivity {
    private final static String AUDIO_LIST_KEY = "audio_list";
    /**
     * Row i of langs is the language index i passed to SettingsHelper. The field ids holds the
     * language ids; displayAudioList declares a local list with the same name for audio ids.
     */
    ListView langs;
    ListView audio;
    ListView fonts;
    String[] ids;
    private FirebaseRemoteConfig remoteConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        setupNoAd();
        setupLangList();
        setupAudioList();
        setupFont();
    }

    private void setupNoAd() {
        ViewGroup noadContainer = findViewById(R.id.noad);
        Button purchase = noadContainer.findViewById(R.id.purchaseButton);
        purchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first callback shows a confirmation dialog; the second does nothing.
                SettingsHelper.purchase(Settings.this, new Runnable() {
                    @Override
                    public void run() {
                        SettingsHelper.createDialog(Settings.this, "Сатып алынды", "Енді сізге реклама көрсетілмейді", true).show();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        });
    }

    private void setupFont() {
        fonts = findViewById(R.id.fonts);
        fonts.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        ArrayAdapter<String> items = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, getResources().getStringArray(R.array.font_names));
        fonts.setAdapter(items);
        // Checks the row at the stored font position so the earlier choice is shown.
        fonts.setItemChecked(SettingsHelper.getFontPosition(Settings.this), true);
    }

    private void setupLangList() {
        langs = findViewById(R.id.langs);
        langs.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        ArrayAdapter<CharSequence> items = ArrayAdapter.createFromResource(
                this, R.array.langs_list, android.R.layout.simple_list_item_multiple_choice);
        langs.setAdapter(items);

        ids = getResources().getStringArray(R.array.langs_ids);
        // The loop is bounded by ids, so langs_list and langs_ids need the same length and order.
        for (int i = 0; i < ids.length; i++) {
            langs.setItemChecked(i, SettingsHelper.showLanguage(this, i));
        }
    }


    private void setupAudioList() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // Unlike the main screen, no minimum fetch interval is set here, so the library's default
        // applies.
        final FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        fetchAudioList();
    }

    private void fetchAudioList() {
        remoteConfig.fetchAndActivate().addOnCompleteListener(Settings.this, new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(@NonNull Task<Boolean> task) {

                // The spinner is hidden whether the fetch succeeded or failed, and the list is
                // then built from the active or default values.
                Settings.this.findViewById(R.id.spinner).setVisibility(View.GONE);

                displayAudioList();
            }
        });
    }

    /*
    Audio list is read from remote config as comma-separated id=name pairs.
    example:
    alafasy=Reciter One,husary=Reciter Two
     */
    private void displayAudioList() {

        final ArrayList<String> ids = new ArrayList<>();
        final ArrayList<String> names = new ArrayList<>();
        String[] items = remoteConfig.getString(AUDIO_LIST_KEY).split(",");

        for (String item : items) {
            int index = item.indexOf('=');
            // Items without '=' are dropped, so an empty config string gives no rows. Only the
            // first '=' splits an item, so a name may contain further '=' characters.
            if (index != -1) {
                ids.add(item.substring(0, index));
                names.add(item.substring(index + 1));
            }
        }

        audio = findViewById(R.id.audio);
        audio.setVisibility(View.VISIBLE);
        audio.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        audio.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
        // The stored id, which defaults to husary, is looked up among the parsed ids; if it is
        // absent, indexOf returns -1.
        audio.setItemChecked(ids.indexOf(SettingsHelper.getSettings(Settings.this).getString("audio", "husary")), true);
        audio.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, final int position, long id) {
                final String audioId = ids.get(position);
                // husary and alafasy are free, and any other id requires pro. Row 0 is checked
                // while the purchase runs; the tapped row is checked and its id saved only in the
                // success callback.
                if (!SettingsHelper.isPro(Settings.this) && !"husary".equals(audioId) && !"alafasy".equals(audioId)) {
                    audio.setItemChecked(position, false);
                    audio.setItemChecked(0, true);

                    final Runnable sucessRunnable = new Runnable() {
                        @Override
                        public void run() {
                            audio.setItemChecked(0, false);
                            audio.setItemChecked(position, true);
                            SettingsHelper.saveAudio(Settings.this, audioId);
                        }
                    };
                    SettingsHelper.purchase(Settings.this, sucessRunnable, new Runnable() {
                        @Override
                        public void run() {
                            // The second callback offers a purchase dialog that reuses the same
                            // success action.
                            SettingsHelper.showPurchaseDialog(Settings.this, sucessRunnable);
                        }
                    });
                } else {
                    // Pro users, and anyone picking one of the free reciters, have the choice
                    // saved immediately.
                    SettingsHelper.saveAudio(Settings.this, audioId);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Checked positions are read once; ch.get(i) is false for rows that were never checked.
        SparseBooleanArray ch = langs.getCheckedItemPositions();
        for (int i = 0; i < ids.length; i++) {
            SettingsHelper.updateLanguage(Settings.this, i, ch.get(i));
        }
        // Fonts and languages are saved only in this method, which the up button also calls
        // through onOptionsItemSelected.
        SettingsHelper.updateFont(Settings.this, fonts.getCheckedItemPosition());
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }

}
