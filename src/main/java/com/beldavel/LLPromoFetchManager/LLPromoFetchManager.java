/*
 * Keeps, for each placement, a queue of promo units from the server config, and answers questions
 * about the unit at the head of the queue. There are two separate sets of queues, one per promo
 * kind, and activePromoUnits points at whichever kind the last entry point chose. A links request
 * fetches the config asynchronously. When it completes, the manager re-selects the kind and
 * rebuilds that kind's queues, skipping units already marked as opened in preferences. An
 * active-unit query turns the head unit into JSON holding a URL and a type. An Opened visit
 * removes the head unit and marks it in preferences, and for the dynamic kind it also posts the
 * unit's promoId to the given server.
 */
package com.beldavel.LLPromoFetchManager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;

import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.HttpRequest;
import com.beldavel.LLActivity.util.HttpTask;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.LLCustomPreferences;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

// Promo Fetch Manager is responsible for the next things:
// - requests links from the LLPromoConfigRequestTask class
// - after obtaining them, keeps the active promo units per placement

public class LLPromoFetchManager {
    public static final String TAG;

    static {
        TAG = "LLPromoFetchManager";
    }

    /**
     * Returns LLActivity.selfInstance, which every preference read or write and the package query
     * in choosePromoURL go through.
     */
    public Activity getCurrentActivity() {
        return (LLActivity.selfInstance);
    }
    private static final boolean TEST = false; // Change to true to test
    private static LLPromoFetchManager testInstance;
    private Object testActivity;
    private static final String HEADER_AUTH = "authorization";

    /**
     * Every preference key gets TAG and a dot in front, so the version key becomes
     * LLPromoFetchManager.CURRENT_VERSION.
     */
    public String getBundlePreferencesKey(String mKey) {
        return LLPromoFetchManager.TAG + "." + mKey;
    }

    private static final String CURRENT_VERSION_PROMO_KEY = "CURRENT_VERSION";

    /**
     * Priority config version, 0 until one is saved; it is sent with each priority request and
     * only ever raised in handleServerPromoConfig.
     */
    private int getCurrentVersionPromo() {
        return LLCustomPreferences.getInt(getCurrentActivity(), getBundlePreferencesKey(CURRENT_VERSION_PROMO_KEY), 0);
    }

    private void setCurrentVersionPromo(int mCurrentVersion) {
        LLCustomPreferences.putInt(getCurrentActivity(), getBundlePreferencesKey(CURRENT_VERSION_PROMO_KEY), mCurrentVersion);
    }


    // field names of the JSON record returned for the active unit
    private class LLPromoFetcherUnit {
        static final String FIELD_PROMO_TYPE = "promoType";
        static final String FIELD_PROMO_URL = "promoURL";
    }

    /**
     * Only the ordinals leave the class: choosePromoType returns 0, 1 or 2 as the JSON promoType
     * value.
     */
    private enum LLPromoType {
        Like,
        Comment,
        Subscription
    }

    /**
     * Callers pass an ordinal; only Opened (0) consumes a unit, and any other value leaves the
     * queue as it is.
     */
    private enum LLPromoVisitType {
        Opened,
        Skipped;
    }

    private static final String PART_URL_INSTAGRAM = "instagram";

    /**
     * Callers pass the ordinal as promoIndex: 0 selects PriorityPromo and 1 selects DynamicPromo;
     * values()[promoIndex] throws for any other index.
     */
    public enum LLPromo {
        PriorityPromo,
        DynamicPromo;
    }

    /**
     * Holder idiom: the instance is created when Singleton is first used, under the JVM's
     * class-initialization lock.
     */
    private static class Singleton {
        private static final LLPromoFetchManager instance = new LLPromoFetchManager();
        private static LLPromoFetchManager getInstance() {
            return (instance);
        }
    }

    /**
     * Set by chooseActivePromoUnits. visitActiveUnit reads it to decide whether to post a click,
     * and handleServerPromoConfig reads it to decide whether to store the version.
     */
    private LLPromo currentPromo;
    private Map<String, Queue<LLServerPromoUnit>> priorityPromoUnits; // key - placement; value - queued promo units
    private Map<String, Queue<LLServerPromoUnit>> dynamicPromoUnits; // Active links for dynamic type of window
    /**
     * Starts as its own empty map; after any chooseActivePromoUnits call it refers to one of the
     * two maps above, so clearing or filling it changes that map.
     */
    private Map<String, Queue<LLServerPromoUnit>> activePromoUnits;

    public LLPromoFetchManager(Activity mActivity) {
        this();
    }

    public static LLPromoFetchManager getInstance() {
        return (Singleton.getInstance());
    }

    public LLPromoFetchManager() {
        LLCustomDebug.logDebug(TAG, "Create LLPromoFetchManager");
        this.activePromoUnits = new HashMap<String, Queue<LLServerPromoUnit>>();
        this.dynamicPromoUnits = new HashMap<String, Queue<LLServerPromoUnit>>();
        this.priorityPromoUnits = new HashMap<String, Queue<LLServerPromoUnit>>();
    }

    /**
     * The listener runs later, so it re-selects the kind from promo before handling, because other
     * entry points may have switched activePromoUnits in between; a null config leaves every queue
     * unchanged.
     */
    private void fetcherLinksRequest(String mURL, String mPlacement, final int promo) {
        // start task -> server request
        LLPromoConfigRequestTask lLPromoConfigRequestTask = new LLPromoConfigRequestTask().setCompleteListener(new LLPromoConfigRequestTask.ICompleteListener() {
            @Override
            public void onComplete(LLServerPromoConfig serverPromoConfig) {
                LLCustomDebug.logDebug(LLPromoFetchManager.TAG, "ServerPromoConfig received: " + serverPromoConfig);
                if (serverPromoConfig != null) {
                    chooseActivePromoUnits(promo);
                    handleServerPromoConfig(serverPromoConfig);
                }
            };
        });
        // Priority requests send the stored version, for example "3" once version 3 was saved;
        // dynamic requests send "0".
        lLPromoConfigRequestTask.execute(mURL, mPlacement, (promo == LLPromo.PriorityPromo.ordinal()) ? String.valueOf(getCurrentVersionPromo()) : "0");
    }

    /**
     * Peeks without removing, so repeated calls return the same unit until an Opened visit
     * consumes it; an unknown placement or an empty queue gives "".
     */
    private String activeUnit(String mPlacement) {
        if (!activePromoUnits.containsKey(mPlacement))
            return "";
        LLServerPromoUnit lLServerPromoUnit = activePromoUnits.get(mPlacement).peek();
        if (lLServerPromoUnit != null) {
            JSONObject jObj = new JSONObject();
            try {
                jObj.put(LLPromoFetcherUnit.FIELD_PROMO_URL, choosePromoURL(lLServerPromoUnit));
                jObj.put(LLPromoFetcherUnit.FIELD_PROMO_TYPE, choosePromoType(lLServerPromoUnit));
            } catch (Exception e) {
                // If a put fails, the object built so far is still serialized, so the result can
                // lack a field instead of being empty.
                LLCustomDebug.logDebug(LLPromoFetchManager.TAG, "Error: " + e);
            }
            String response = jObj.toString();
            return(response != null ? response : "");
        }
        return("");
    }

    private void visitActiveUnit(String serverURL, String tkn, int mLLPromoVisitType, String mPlacement) {
        if (!activePromoUnits.containsKey(mPlacement))
            return;
        if (activePromoUnits.get(mPlacement).isEmpty())
            return;

        if (mLLPromoVisitType == LLPromoVisitType.Opened.ordinal()) {
            // Removing the head and storing its key as true means handleServerPromoConfig skips
            // this unit in every later config.
            LLServerPromoUnit promoUnit = activePromoUnits.get(mPlacement).poll();
            if (promoUnit != null) {
                LLCustomPreferences.putBoolean(getCurrentActivity(), collectPreferencesKeyForPromoUnit(promoUnit), true);
                LLCustomDebug.logDebug(TAG, "Visit PromoUnit - " + promoUnit);

                // Priority visits are recorded only locally; sendVisitToServer also returns early
                // when serverURL or tkn is null.
                if (currentPromo == LLPromo.DynamicPromo) {
                    // if dynamic window, then send click to the server
                    LLPromoFetchManager.this.sendVisitToServer(promoUnit, serverURL, tkn);
                }
            }
        }
    }

    // Server config to data conversion part
    private void handleServerPromoConfig(LLServerPromoConfig cfg) {
        // сохранить версию/версионность
        // разложить по очередям
        if (this.currentPromo == LLPromo.PriorityPromo
                && getCurrentVersionPromo() < cfg.version) {
            // Raised only for priority configs with a higher version: stored 2 and cfg 3 saves 3,
            // while cfg 1 keeps 2.
            setCurrentVersionPromo(cfg.version);
        }
        // Rebuilds only the selected kind's map, since activePromoUnits aliases it; a null unit
        // list leaves that map empty.
        activePromoUnits.clear();
        if (cfg.promoUnit == null) return;

        for (LLServerPromoUnit promoUnit : cfg.promoUnit) {
            // A null unit, a null placement, or a unit already opened is dropped, so an opened
            // link stays hidden even if the server keeps sending it.
            if (promoUnit == null
                    || promoUnit.placement == null
                    || LLCustomPreferences.getBoolean(getCurrentActivity(), collectPreferencesKeyForPromoUnit(promoUnit), false)) {
                continue;
            }
            // Each placement's queue keeps the order of cfg.promoUnit.
            if (!activePromoUnits.containsKey(promoUnit.placement)) {
                activePromoUnits.put(promoUnit.placement, new LinkedList<LLServerPromoUnit>());
            }
            activePromoUnits.get(promoUnit.placement).add(promoUnit);
            LLCustomDebug.logDebug(TAG, "Add PromoUnit for " + promoUnit.placement + " to active - " + promoUnit);
        }
        if (activePromoUnits.isEmpty()) {
            LLCustomDebug.logDebug(TAG, "No active PromoUnits.");
        }
    }

    /**
     * What url should be displayed to the user
     */
    private String choosePromoURL(LLServerPromoUnit unit) {
        String resultURL = "";
        // The app link is used only when some activity resolves it and it does not start with
        // "instagram"; otherwise urlBrowser is used, or "" when that is null as well.
        if (unit.urlApp != null && !unit.urlApp.isEmpty()) {
            Intent appLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(unit.urlApp));
            boolean isInstalled = (getCurrentActivity().getPackageManager().queryIntentActivities(appLinkIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0);

            if (isInstalled && !unit.urlApp.startsWith(PART_URL_INSTAGRAM)) {
                resultURL = unit.urlApp;
            }
        }
        if (resultURL.isEmpty() && unit.urlBrowser != null)
            resultURL = unit.urlBrowser;

        return(resultURL);
    }

    // What type of action should be shown to the user
    private int choosePromoType(LLServerPromoUnit unit) {
        // A missing promoType is read as unknown; unknown types map to 0, the same value as Like.
        switch(unit.promoType != null ? unit.promoType : "") {
            case LLServerPromoUnit.PROMO_TYPE_LIKE:
                return(LLPromoType.Like.ordinal());
            case LLServerPromoUnit.PROMO_TYPE_COMMENT:
                return(LLPromoType.Comment.ordinal());
            case LLServerPromoUnit.PROMO_TYPE_SUBSCRIPTION:
                return(LLPromoType.Subscription.ordinal());
            default:
                return(0);
        }
    }

    private String collectPreferencesKeyForPromoUnit(LLServerPromoUnit mPromoUnit) {
        // Java string concatenation turns a null field into "null": urlApp null with urlBrowser
        // "b" gives LLPromoFetchManager.nullb, so two units with the same pair share one opened
        // mark.
        return getBundlePreferencesKey(mPromoUnit.urlApp + mPromoUnit.urlBrowser);
    }

    private void chooseActivePromoUnits(int promoIndex) {
        // A promoIndex outside 0..1 throws ArrayIndexOutOfBoundsException here before
        // activePromoUnits is changed.
        currentPromo = LLPromo.values()[promoIndex];

        switch(this.currentPromo) {
            case DynamicPromo:
                activePromoUnits = dynamicPromoUnits;
                break;
            case PriorityPromo:
                activePromoUnits = priorityPromoUnits;
                break;

            default:
                activePromoUnits = priorityPromoUnits;
                break;
        }
    }

    private void sendVisitToServer(LLServerPromoUnit unit, String serverURL, String tkn) {
        if (unit == null || serverURL == null || tkn == null) return;

        // If put throws, the body stays {}.
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("promoId", unit.promoId);
        } catch (JSONException e) {}

        HashMap<String, String> auth = new HashMap<>();
        auth.put(HEADER_AUTH, tkn);
        HttpRequest requestInfo = new HttpRequest(serverURL);
        requestInfo.setHeaders(auth);
        requestInfo.setPostBody(jObj.toString().getBytes());
        requestInfo.setContentType("application/json");
        requestInfo.setConnectTimeout(5000);
        requestInfo.setReadTimeout(4000);

        // The response is only logged; the visit is already recorded locally whatever the server
        // returns.
        HttpTask requestTask = new HttpTask().setCompleteListener(new HttpTask.OnCompleteListener() {
            @Override
            public void onComplete(int responseCode, String body) {
                LLCustomDebug.logDebug(TAG, "Visit sended. Response code: " + responseCode);
            }
        });

        LLCustomDebug.logDebug(TAG, "Send visit to server");
        // Runs on the shared thread pool, so the post does not queue behind serial AsyncTasks such
        // as the config request.
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestInfo);
    }

    ///
    /// Static entry points for external callers
    ///

    public static void LLPromoFetcherLinksRequest(String mURL, String mPlacement, int promoIndex) {
        getInstance().fetcherLinksRequest(mURL, mPlacement, promoIndex);
    }
    /**
     * Selects the map for promoIndex first, so the answer comes from that kind's queues whichever
     * kind the previous call used.
     */
    public static String LLPromoFetcherActiveUnit(String mPlacement, int promoIndex) {
        getInstance().chooseActivePromoUnits(promoIndex);
        return (getInstance().activeUnit(mPlacement));
    }
    public static void LLPromoFetcherVisitActiveUnit(String serverURL, String tkn, int mLLPromoVisitType, String mPlacement, int promoIndex) {
        // Kind selection comes first, because visitActiveUnit checks currentPromo to decide
        // whether to post the click.
        getInstance().chooseActivePromoUnits(promoIndex);
        getInstance().visitActiveUnit(serverURL, tkn, mLLPromoVisitType, mPlacement);
    }
}
