/*
 * Shows one sura as rows of ayats, with one text column per language loaded by resource name and
 * shown or hidden by the Settings choices, plus the bookmark and the reciter's audio. A tap on a
 * row either stops the recitation or starts it from that row, after a purchase dialog when the
 * sura is not free and the user is not pro. Playback makes one MediaPlayer per row, and its
 * completion listener chains to the next row. The player field is the state shared by the tap
 * handler, play, stopAudio and onStop. The adapter built in onCreate is updated again in onResume.
 */
package melvatec.kz;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.IOException;

/**
 * Shows the ayats of the sura given by the "pos" extra in the languages chosen in Settings, keeps
 * the bookmark and plays the recitation from a tapped ayat on.
 */
public class Sura extends AppCompatActivity {
    /**
     * Created in initializeList during onCreate, so it exists before onResume, play or stopAudio
     * touch it.
     */
    private SuraAdapter adapter;
    /**
     * Zero-based sura index; resource names and the audio address use sura + 1.
     */
    private int sura;
    /**
     * Shifts the row-to-ayat mapping used for the audio file number in play.
     */
    private boolean noBism;
    /**
     * Non-null only while a row's recitation is preparing or playing; the tap handler reads null
     * as idle.
     */
    private MediaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sura);
        // With no "pos" extra the first sura opens.
        sura = getIntent().getIntExtra("pos", 0);
        // R.array.kazakh needs one entry for each sura index.
        getSupportActionBar().setTitle(getResources().getStringArray(R.array.kazakh)[sura]);
        // Al-Fatiha counts its Bismillah as ayat 1 and At-Tawba has none; every other sura starts
        // with an unnumbered Bismillah row.
        noBism = sura == 0 || sura == 8;

        initializeList();
        if (SettingsHelper.showLanguageNotification(this)) {
            SettingsHelper.createDialog(this, getString(R.string.settings), getString(R.string.langs_notification), true).show();
        }
        if (!SettingsHelper.isPro(this) && SettingsHelper.shouldShowFullscreenAdToday(this)) {
            showFullscreenAd();
        }
    }

    private void initializeList() {
        String[] names = getResources().getStringArray(R.array.langs_names);
        String[][] columns = new String[names.length][];
        for (int i = 0; i < names.length; i++) {
            // The text of each language is a string array named after the language and the sura
            // number, e.g. "kazakh_112"; a sura whose text does not ship has no rows.
            int id = getResources().getIdentifier(names[i] + "_" + (sura + 1), "array", getPackageName());
            // getIdentifier returns 0 when no array has that name.
            columns[i] = id == 0 ? new String[0] : getResources().getStringArray(id);
        }

        RecyclerView list = findViewById(R.id.sura_list);
        list.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // -1 means this sura has no bookmark, as the scroll check below relies on.
        int bookmark = SettingsHelper.getBookmarkAyat(this, sura);
        // The adapter takes exactly five text columns, so langs_names must list at least five
        // languages; showLanguage(this, i) is the visibility flag for column i.
        adapter = new SuraAdapter(columns[0], columns[1], columns[2], columns[3], columns[4],
                SettingsHelper.showLanguage(this, 0), SettingsHelper.showLanguage(this, 1),
                SettingsHelper.showLanguage(this, 2), SettingsHelper.showLanguage(this, 3),
                SettingsHelper.showLanguage(this, 4),
                SettingsHelper.getFont(this), SettingsHelper.getFontSize(this),
                noBism, bookmark, new AyatClickListener() {
            @Override
            public void clicked(final int pos) {
                // While audio plays, a tap on any row stops it rather than jumping to that row.
                if (player != null) {
                    stopAudio();
                } else if (SettingsHelper.isPro(Sura.this) || SettingsHelper.isFreeSura(Sura.this, sura)) {
                    startAudio(pos);
                } else {
                    // The Runnable starts playback from the same tapped row once the dialog hands
                    // control back.
                    SettingsHelper.showPurchaseDialog(Sura.this, new Runnable() {
                        @Override
                        public void run() {
                            startAudio(pos);
                        }
                    });
                }
            }

            @Override
            public void longClick(int pos) {
                // The row index is saved first and the adapter then redraws the bookmark mark.
                SettingsHelper.updateBookmark(Sura.this, sura, pos);
                adapter.updateBookmark(pos);
            }
        });
        list.setAdapter(adapter);
        // The list jumps only when opened through the bookmark path and a bookmark exists.
        if (getIntent().getBooleanExtra("bookmark", false) && bookmark != -1) {
            list.scrollToPosition(bookmark);
        }
    }

    private void showFullscreenAd() {
        // Loading is asynchronous and the ad shows only from onAdLoaded; a failed load shows
        // nothing.
        InterstitialAd.load(this, getString(R.string.fullscreen_ad_unit_id), new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        interstitialAd.show(Sura.this);
                    }
                });
    }

    /**
     * Kept apart from play so the daily ad flag is set once per start, not again for each chained
     * row.
     */
    private void startAudio(int pos) {
        // No fullscreen ad interrupts listening later that day.
        SettingsHelper.dontShowFullscreenAdToday(this);
        play(pos);
    }

    /**
     * Plays the file of the ayat in row pos, then the next rows one by one to the end of the sura.
     */
    private void play(final int pos) {
        // Passing the last row ends the chain and clears the highlight.
        if (pos >= adapter.getItemCount()) {
            stopAudio();
            return;
        }
        player = new MediaPlayer();
        adapter.updatePlayingPosition(pos);
        try {
            // The file number is the ayat number: with Bismillah row 0, row 3 of sura index 1
            // plays ayat 3 and row 0 plays file 0; in sura index 0 row 0 plays ayat 1.
            player.setDataSource(getString(R.string.audio_url, SettingsHelper.getAuthor(this), sura + 1, noBism ? pos + 1 : pos));
        } catch (IOException e) {
            stopAudio();
            return;
        }
        // Playback starts only here, after prepareAsync has finished preparing.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The field is cleared before release so stopAudio cannot release this finished
                // player a second time.
                player = null;
                mp.release();
                play(pos + 1);
            }
        });
        // Prepares without blocking the main thread while the file is fetched.
        player.prepareAsync();
    }

    private void stopAudio() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Runs even with no player, so the row highlight is always cleared.
        adapter.updatePlayingPosition(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sura, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, Settings.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Settings may have changed the languages or the font.
        adapter.update(SettingsHelper.showLanguage(this, 0), SettingsHelper.showLanguage(this, 1),
                SettingsHelper.showLanguage(this, 2), SettingsHelper.showLanguage(this, 3),
                SettingsHelper.showLanguage(this, 4));
        adapter.updateFont(SettingsHelper.getFont(this), SettingsHelper.getFontSize(this));
    }

    @Override
    public void onStop() {
        // Leaving the screen ends the recitation and frees the player.
        stopAudio();
        super.onStop();
    }

    /**
     * Receives the row of the tapped or long-pressed ayat.
     */
    interface AyatClickListener {
        /**
         * pos is the adapter row, which counts the Bismillah row where one is shown.
         */
        void clicked(int pos);

        void longClick(int pos);
    }
}
