/*
 * Hosts the main screen: a searchable list built by MainAdapter from the arabic and kazakh string
 * arrays, where tapping a row opens the Sura activity with that entry's index. On creation it
 * shows the privacy dialog until the user agrees, sets up ads and starts a subscription check
 * whose callback hides the ad for pro users. Ads pass through two asynchronous stages, a remote
 * config fetch and then ad SDK initialization, and only after both is adView assigned, so every ad
 * call checks it for null. The options menu connects the search field to the adapter's filter and
 * shows the stored bookmark in its icon.
 */
package melvatec.kz;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public class Main extends AppCompatActivity implements SearchView.OnQueryTextListener {
    /**
     * Created in initializeList during onCreate. onCreateOptionsMenu and the query callbacks use
     * it, so they depend on onCreate having run first.
     */
    private MainAdapter adapter;
    private MenuItem bookmarkMenu;
    /**
     * Null until the ad SDK finishes initializing in loadAd. It stays null for pro users and when
     * remote config turns ads off.
     */
    private AdView adView;
    /**
     * Assigned when the options menu is inflated and null before that, which is why onResume and
     * onBackPressed check it.
     */
    private SearchView searchView;
    private FirebaseRemoteConfig remoteConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        getSupportActionBar().setTitle(R.string.main_title);

        initializeList();
        setupAd();
        showPrivacy();
        // The first callback re-reads isPro and hides any ad already shown if the stored state now
        // says pro; the second callback does nothing.
        SettingsHelper.checkSubscriptionState(Main.this, new Runnable() {
            @Override
            public void run() {

                if (SettingsHelper.isPro(Main.this)) {
                    hideAd();
                }
            }

        }, new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    private void showPrivacy() {

        // Returns at once after agreement, so the dialog appears on every launch until the agree
        // button is pressed.
        if (SettingsHelper.isPrivacyAgreed(this))return;

        TextView input = new TextView(this);
        SpannableString s = new SpannableString(getText(R.string.privacy_policy_text));
        Linkify.addLinks(s, Linkify.WEB_URLS);
        input.setText(s);
        // LinkMovementMethod makes the spans added by Linkify respond to taps; without it the
        // links would be shown but inert.
        input.setMovementMethod(LinkMovementMethod.getInstance());
        input.setPadding(30, 30, 0, 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.privacy_policy));

        // With cancel disabled and only a positive button, the dialog closes only through
        // agreeing, and that handler is the only place the agreement is stored.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.agree), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SettingsHelper.setPrivacyAgreed(Main.this);
                dialog.dismiss();
            }
        });

        dialog.setView(input);
        dialog.show();
    }

    private void initializeList() {
        RecyclerView list = findViewById(R.id.main_list);
        list.setHasFixedSize(true);
        list.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        list.addItemDecoration(new DividerItemDecoration(list.getContext(), DividerItemDecoration.VERTICAL));
        // The adapter receives the stored bookmark index so the marker is right before the menu
        // calls updateBookmarkIcon. Clicks report the real entry index, not the filtered row
        // position.
        adapter = new MainAdapter(
                getResources().getStringArray(R.array.arabic),
                getResources().getStringArray(R.array.kazakh),
                SettingsHelper.getBookmarkSura(Main.this), new SuraClickedListener() {
            @Override
            public void clicked(int pos) {
                openSura(pos, false);
            }
        });

        list.setAdapter(adapter);
    }

    /**
     * Sura receives the zero-based index under "pos". "bookmark" is true only when the screen is
     * opened from the bookmark menu item.
     */
    private void openSura(int pos, boolean bookmark) {
        Intent i = new Intent(Main.this, Sura.class);
        i.putExtra("pos", pos);
        i.putExtra("bookmark", bookmark);
        startActivity(i);
    }

    private void hideAd() {
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * Pro users never fetch remote config, so adView stays null and every later ad call is
     * skipped.
     */
    private void setupAd() {
        if (SettingsHelper.isPro(this)) {
            hideAd();
            return;
        }
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // 12 * 60 * 60 = 43200 seconds, so the network is contacted at most twice a day; within
        // that window fetchAndActivate completes with cached values.
        final FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(12 * 60 * 60)
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        // The XML defaults apply when no fetched value is active, including when the fetch fails.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        fetchAdConfig();
    }

    private void fetchAdConfig() {
        // The listener runs whether the fetch succeeded or failed, so loadAd decides from
        // whichever values are active. Passing the activity ties the listener to its lifecycle.
        remoteConfig.fetchAndActivate().addOnCompleteListener(Main.this, new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(@NonNull Task<Boolean> task) {
                loadAd();
            }
        });
    }

    /*
    Ads are shown only when the `load_ad2` remote config value is "yes".
     */
    private void loadAd() {
        if("yes".equals(remoteConfig.getString("load_ad2"))) {
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    // The subscription check may have found a pro user meanwhile.
                    if (SettingsHelper.isPro(Main.this)) return;
                    // This is the only assignment of adView, made after the isPro check. Until an
                    // ad is actually requested, hideAd and the lifecycle methods therefore see
                    // null.
                    adView = findViewById(R.id.adView);
                    adView.setVisibility(View.VISIBLE);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                }
            });
        }
    }

    private void shareApp() {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_app));
        i.setType("text/plain");
        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // The search action view comes from the inflated menu, and this activity receives both its
        // change and its submit events.
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getResources().getString(R.string.search));
        bookmarkMenu = menu.findItem(R.id.bookmark);
        // Runs on every menu inflation. Because onResume invalidates the menu, a bookmark changed
        // on another screen shows up on return.
        updateBookmarkIcon(SettingsHelper.getBookmarkSura(this));
        // When shouldShowIntroIcon is false, the intro item is moved from the action bar into the
        // overflow menu.
        if (!SettingsHelper.shouldShowIntroIcon(this)) {
            menu.findItem(R.id.intro).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        return true;
    }

    private void updateBookmarkIcon(int pos) {
        adapter.updateBookmark(pos);
        // -1 means no bookmark: the empty icon is shown and the adapter marks no row, since row
        // indexes start at 0.
        bookmarkMenu.setIcon(pos == -1 ? R.drawable.bookmark_empty : R.drawable.bookmark);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filters on every keystroke; an empty query restores the full list.
        adapter.filter(newText);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        adapter.filter(query);
        searchView.clearFocus();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // isPro is checked again on every resume, so a purchase made in Settings hides the ad when
        // the user returns.
        if (SettingsHelper.isPro(this)) {
            hideAd();
        } else if (adView != null) {
            adView.resume();
        }
        // Collapses the search field whenever the screen comes back to the foreground.
        if (searchView != null) {
            searchView.setIconified(true);
            searchView.onActionViewCollapsed();
            searchView.clearFocus();
        }
        // Makes onCreateOptionsMenu run again, which refreshes the bookmark icon and the placement
        // of the intro item.
        invalidateOptionsMenu();
    }

    @Override
    public void onPause() {
        // The ad is paused before super.onPause, and in onDestroy it is destroyed before
        // super.onDestroy, so ad work stops before the activity is torn down.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an expanded search field; only the next press leaves the screen.
        if (searchView != null && !searchView.isIconified()) {
            searchView.setIconified(true);
            searchView.clearFocus();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.feedback:
                Intent feedbackIntent = new Intent(this, Feedback.class);
                startActivity(feedbackIntent);
                return true;
            case R.id.share:
                shareApp();
                return true;
            case R.id.intro:
                watchYoutubeVideo("K8NCdqmXWuY");
                return true;
            case R.id.bookmark:
                int bookmark = SettingsHelper.getBookmarkSura(this);
                // With a stored bookmark the Sura screen opens with the bookmark flag set;
                // otherwise a dialog shows the creata_bookmark text with a single OK button.
                if (bookmark != -1) {
                    openSura(bookmark, true);
                } else {
                    AlertDialog dialog = SettingsHelper.createDialog(this, getResources().getString(R.string.bookmark), getResources().getString(R.string.creata_bookmark), true);
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void watchYoutubeVideo(String id) {
        // The vnd.youtube URI targets the installed YouTube app. If no activity handles it,
        // startActivity throws ActivityNotFoundException and the web URL is opened instead.
        Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));
        Intent webIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.youtube.com/watch?v=" + id));
        try {
            startActivity(appIntent);
        } catch (ActivityNotFoundException ex) {
            startActivity(webIntent);
        }
        // Recorded after either intent starts. If the web intent also finds no handler, its
        // exception propagates and this line is skipped.
        SettingsHelper.introWatched(this);
    }

    /**
     * Receives the real zero-based entry index stored in the row's tag, not the filtered adapter
     * position.
     */
    interface SuraClickedListener {
        void clicked(int pos);
    }
}
