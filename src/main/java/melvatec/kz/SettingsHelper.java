/*
 * Keeps the app's preferences in one private SharedPreferences file and runs the Play Billing flow
 * for the audio subscription. Every accessor goes through getSettings, which caches the
 * preferences in a static field on first use. purchase and checkSubscriptionState each call
 * buildBillingClient to make sure the single static BillingClient exists, then start a connection
 * whose setup callback either launches the purchase flow or queries owned subscriptions. Either
 * path records its result through makePro, and isPro reads that result. The remaining methods
 * store the bookmark, which translation languages are shown, the chosen font, and counters that
 * limit how often ads, notices and the intro icon appear.
 */
package melvatec.kz;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class SettingsHelper {

    private final static String AUDIO_AUTHOR_KEY = "audio";
    private static final String AUDIO_SUBSCRIPTION_KEY = "audio_year";
    private static final String FONT_ID_KEY = "font_id";
    private static final String BOOKMARK_SURA_KEY = "bookmark_sura";
    private static final String BOOKMARK_AYAT_KEY = "bookmark_ayat";
    private static final String INTRO_ICON_SHOWN_COUNT_KEY = "intro_video";
    private static final String PRIVACY_AGREED_KEY = "privacy_policy_agreed";

    /**
     * Lazily set by getSettings and then shared by every caller; it stays null until the first
     * getSettings call.
     */
    static SharedPreferences settings;
    /**
     * Created only once, by buildBillingClient. Its purchase listener keeps the Activity and
     * runnables from that first call, and every later call reuses it.
     */
    private static BillingClient billingClient;

    /**
     * Cached from resource arrays on first use. langIds and langNames are indexed by the same
     * position.
     */
    private static String[] langIds;
    private static String[] langNames;
    private static String[] fontIds;

    /**
     * The first call opens the file "melvatec.kz" in private mode. Later calls return the cached
     * instance, whichever Activity they pass.
     */
    static SharedPreferences getSettings(Activity activity) {
        if (settings != null) return settings;
        settings = activity.getSharedPreferences("melvatec.kz", Context.MODE_PRIVATE);
        return settings;
    }

    /**
     * Reads only the stored flag written by makePro, so it reflects the last known billing result
     * without contacting the store.
     */
    static boolean isPro(Activity activity) {
        return getPro(activity);
    }

    private static boolean getPro(Activity activity) {
        return getSettings(activity).getBoolean(AUDIO_SUBSCRIPTION_KEY, false);
    }

    /**
     * Connects the client, asks for the details of the subscription product and launches the
     * purchase screen for the first result. The outcome arrives later in the
     * PurchasesUpdatedListener from buildBillingClient, so the success and fail passed here are
     * used only if this call created the client.
     */
    static void purchase(final Activity activity, final Runnable success, final Runnable fail) {
        buildBillingClient(activity, success, fail);


        BillingClientStateListener listener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    List<String> skuList = new ArrayList<>();
                    // The same string is both the product id sent to billing and the preference
                    // key that holds the pro flag.
                    skuList.add(AUDIO_SUBSCRIPTION_KEY);
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
                    billingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult,
                                                                 final List<SkuDetails> skuDetailsList) {
                                    // An empty detail list ends the flow here, and neither
                                    // callback runs.
                                    if (skuDetailsList.isEmpty()) return;

                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                                        // The launch is posted to the Activity's UI thread instead
                                        // of running inside the billing callback.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                                        .setSkuDetails(skuDetailsList.get(0))
                                                        .build();
                                                billingClient.launchBillingFlow(activity, billingFlowParams);
                                            }
                                        });
                                    }
                                }
                            });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Activity.isDestroyed exists only from API 17, so older devices show the toast
                // without that check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (!activity.isDestroyed()) {
                        Toast.makeText(activity.getApplicationContext(), R.string.billing_disconnected, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(activity.getApplicationContext(), R.string.billing_disconnected, Toast.LENGTH_LONG).show();
                }
            }
        };

        billingClient.startConnection(listener);
    }

    /**
     * Queries the current subscriptions and stores whether the audio subscription is purchased,
     * then posts success to the UI thread. fail is not called here. The setup result code is not
     * checked before the query.
     */
    static void checkSubscriptionState(final Activity activity, final Runnable success, final Runnable fail) {
        buildBillingClient(activity, success, fail);

        BillingClientStateListener listener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        Log.d("billing", "list size = " + list.size());
                        // For example, with a list [other product, audio_year PURCHASED] the flag
                        // ends true. An empty list leaves it false, and makePro then stores false.
                        // When several purchases contain the product, the last one in the list
                        // decides.
                        boolean isActive = false;
                        for (Purchase purchase : list) {
                            Log.d("billing", "skus size = " + purchase.getSkus().size());
                            for (String sku : purchase.getSkus()) {
                                Log.d("billing", "sku = " + sku);
                            }
                            if (purchase.getSkus().contains(AUDIO_SUBSCRIPTION_KEY)) {
                                isActive = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
                            }
                        }
                        makePro(activity, isActive);
                        activity.runOnUiThread(success);
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        };

        billingClient.startConnection(listener);
    }

    /**
     * Returns at once if a client already exists. The listener looks only at the first purchase in
     * the list.
     */
    private static void buildBillingClient(final Activity activity, final Runnable success, final Runnable fail) {
        if (billingClient != null) return;
        final PurchasesUpdatedListener listener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                // ITEM_ALREADY_OWNED is treated like OK, so buying an owned subscription still
                // grants pro. Any other code, or a null or empty list, runs fail.
                if ((billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        || billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
                        && purchases != null
                        && purchases.size() > 0) {
                    Purchase purchase = purchases.get(0);

                    // A purchase in PENDING state passes this check and runs neither callback.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        // Unacknowledged purchases are acknowledged first, and pro is granted
                        // inside the acknowledge callback. Already acknowledged ones grant pro at
                        // once.
                        if (!purchase.isAcknowledged()) {
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            if (billingClient != null) {
                                billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                        new AcknowledgePurchaseResponseListener() {
                                            @Override
                                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                                makePro(activity, true);
                                                activity.runOnUiThread(success);

                                            }
                                        });
                            }
                        } else {
                            makePro(activity, true);
                            activity.runOnUiThread(success);
                        }
                    }
                } else {
                    activity.runOnUiThread(fail);
                }
            }
        };

        // Pending purchases are enabled, which is why the state check above is needed.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(listener)
                .enablePendingPurchases()
                .build();
    }

    /**
     * Shows a dialog that cannot be cancelled by back or outside taps. Buy starts purchase with
     * onSuccess and closes the dialog straight away, and Close only dismisses it.
     */
    static void showPurchaseDialog(final Activity activity, final Runnable onSuccess) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.pay)
                .setTitle(R.string.audio);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getResources()
                .getString(R.string.buy), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dlg, final int which) {
                SettingsHelper.purchase(activity, onSuccess, new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                });
                dialog.dismiss();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getResources()
                .getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dlg, final int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Builds the dialog without showing it; the caller must call show.
     */
    static AlertDialog createDialog(Activity activity, String title, String message, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message)
                .setTitle(title);
        builder.setCancelable(cancelable);
        return builder.create();
    }

    /**
     * Apart from reads, this is the only writer of the pro flag. Both billing paths call it.
     */
    private static void makePro(Activity activity, boolean value) {
        Log.d("billing", "isActive=" + value);
        getSettings(activity).edit().putBoolean(AUDIO_SUBSCRIPTION_KEY, value).apply();
    }

    static void saveAudio(Activity activity, String audio) {
        getSettings(activity).edit().putString(AUDIO_AUTHOR_KEY, audio).apply();
    }

    /**
     * A sura is free only with the default author "husary" or with "alafasy", and only at index 0
     * or index 98 and above. For example, alafasy with sura 100 is free, but alafasy with sura 50
     * or any other author with sura 100 is not.
     */
    static boolean isFreeSura(Activity activity, int sura) {
        final String author = getAuthor(activity);
        final boolean isFree = author.equals("husary") || author.equals("alafasy");
        return isFree && (sura == 0 || sura >= 98);
    }

    /**
     * Counts calls per day under the key "<yyyy-MM-dd>_cnt" and returns true only when the count
     * was 0. The first call of a day reads 0, stores 1 and returns true. The second call reads 1,
     * stores 2 and returns false. Keys from earlier days remain stored.
     */
    static boolean shouldShowFullscreenAdToday(Activity activity) {
        final String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        final int times = getSettings(activity).getInt(date + "_cnt", 0);
        getSettings(activity).edit().putInt(date + "_cnt", times + 1).apply();
        return times == 0;
    }

    /**
     * A nonzero count makes the next shouldShowFullscreenAdToday call on the same date return
     * false.
     */
    static void dontShowFullscreenAdToday(Activity activity) {
        final String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        getSettings(activity).edit().putInt(date + "_cnt", 10).apply();
    }

    static String getAuthor(Activity activity) {
        return getSettings(activity).getString(AUDIO_AUTHOR_KEY, "husary");
    }

    /**
     * Returns -1 when no bookmark has been saved.
     */
    static int getBookmarkSura(Activity activity) {
        return getSettings(activity).getInt(BOOKMARK_SURA_KEY, -1);
    }

    /**
     * Only one bookmark exists. Its ayat is returned only when it belongs to the asked sura;
     * otherwise the result is -1.
     */
    static int getBookmarkAyat(Activity activity, int sura) {
        if (getBookmarkSura(activity) != sura) return -1;

        return getSettings(activity).getInt(BOOKMARK_AYAT_KEY, -1);
    }

    /**
     * Overwrites both parts of the single bookmark together.
     */
    static void updateBookmark(Activity activity, int sura, int ayat) {
        getSettings(activity).edit().
                putInt(BOOKMARK_SURA_KEY, sura).
                putInt(BOOKMARK_AYAT_KEY, ayat).apply();
    }

    /**
     * Each language's preference is keyed by its id. With nothing saved, every language is shown
     * except those whose name is "kokzh" or "russian". pos must be a valid index in both arrays.
     */
    static boolean showLanguage(Activity activity, int pos) {
        if (langIds == null) {
            langIds = activity.getResources().getStringArray(R.array.langs_ids);
        }
        if (langNames == null) {
            langNames = activity.getResources().getStringArray(R.array.langs_names);
        }

        final boolean defaultDisplay = !langNames[pos].equals("kokzh") && !langNames[pos].equals("russian");
        return getSettings(activity).getBoolean(langIds[pos], defaultDisplay);
    }

    /**
     * Writes under the same id key that showLanguage reads. Only langIds is needed here.
     */
    public static void updateLanguage(Activity activity, int pos, boolean show) {
        if (langIds == null) {
            langIds = activity.getResources().getStringArray(R.array.langs_ids);
        }
        getSettings(activity).edit().putBoolean(langIds[pos], show).apply();
    }

    /**
     * One-shot: returns true the first time and stores false, so every later call returns false.
     */
    static boolean showLanguageNotification(Activity activity) {
        final boolean show = getSettings(activity).getBoolean("langs_notification", true);
        if (show) {
            getSettings(activity).edit().putBoolean("langs_notification", false).apply();
        }
        return show;
    }

    /**
     * The saved id, "scheherazade" by default, is looked up by name as a font resource in the
     * app's package.
     */
    static Typeface getFont(Activity activity) {
        String fontId = getFontId(activity);
        return ResourcesCompat.getFont(activity,
                activity.getResources().getIdentifier(fontId, "font", activity.getPackageName()));
    }

    /**
     * Returns the index of the saved id in font_ids, or 0 when the id is not in the array.
     */
    static int getFontPosition(Activity activity) {
        if (fontIds == null) {
            fontIds = activity.getResources().getStringArray(R.array.font_ids);
        }

        final String fontId = getFontId(activity);
        for (int i = 0; i < fontIds.length; i++) {
            if (fontIds[i].equals(fontId)) return i;
        }
        return 0;
    }

    static void updateFont(Activity activity, int position) {
        if (fontIds == null) {
            fontIds = activity.getResources().getStringArray(R.array.font_ids);
        }
        getSettings(activity).edit().putString(FONT_ID_KEY, fontIds[position]).apply();
    }

    private static String getFontId(Activity activity) {
        return getSettings(activity).getString(FONT_ID_KEY, "scheherazade");
    }

    /**
     * The font id also names an integer resource, which supplies the text size for that font.
     */
    public static int getFontSize(Activity activity) {
        String fontId = getFontId(activity);
        int id = activity.getResources().getIdentifier(fontId, "integer", activity.getPackageName());
        return activity.getResources().getInteger(id);
    }

    /**
     * Returns true for the first five calls, with counts 0 through 4, and counts every call.
     */
    public static boolean shouldShowIntroIcon(Activity activity) {
        final int times = getSettings(activity).getInt(INTRO_ICON_SHOWN_COUNT_KEY, 0);
        getSettings(activity).edit().putInt(INTRO_ICON_SHOWN_COUNT_KEY, times + 1).apply();
        return times < 5;
    }

    /**
     * Setting the count to 5 makes every later shouldShowIntroIcon call return false.
     */
    public static void introWatched(Activity activity) {
        getSettings(activity).edit().putInt(INTRO_ICON_SHOWN_COUNT_KEY, 5).apply();

    }

    /**
     * Once set, the agreement flag is never reset by this class.
     */
    public static boolean isPrivacyAgreed(Activity activity) {
        return getSettings(activity).getBoolean(PRIVACY_AGREED_KEY, false);
    }

    public static void setPrivacyAgreed(Activity activity) {
        getSettings(activity).edit().putBoolean(PRIVACY_AGREED_KEY, true).apply();
    }

}
