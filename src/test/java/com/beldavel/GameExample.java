/*
 * Drives the game's native layer under Robolectric the way a device would. It sets up LLActivity,
 * starts a HandlerThread named Unity and runs AppHost::run on it, then calls each section in a
 * fixed order, printing every answer with an [example] prefix. Work is split across two threads:
 * game calls go to the Unity thread through onUnityThread, and SDK work queued on the main looper
 * runs only when idle or idleFor drains it. Callbacks posted back to Unity are seen only after a
 * further empty onUnityThread call. Every section shares the activity, its controller and the
 * Unity thread, so each one relies on the state the earlier sections leave behind.
 */
package com.beldavel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.vending.billing.InAppBillingStandIn;
import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomPreferences;
import com.beldavel.LLAppsFlyerManager.LLAppsFlyerManager;
import com.beldavel.LLEeaLocationManager.LLEeaLocationManager;
import com.beldavel.LLFacebookManager.LLFacebookManager;
import com.beldavel.LLFirebaseManager.LLFirebaseManager;
import com.beldavel.LLIronSourceManager.LLIronSourceManager;
import com.beldavel.LLMoPubManager.LLMoPubManager;
import com.beldavel.LLNotificationManager.LLNotificationManager;
import com.beldavel.LLPromoFetchManager.LLPromoFetchManager;
import com.beldavel.LLStoreManager.LLStoreManager;
import com.beldavel.promoserver.PromoServer;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.unity3d.player.UnityPlayer;

import org.galvivo.foundation.apphost.AppHost;
import org.galvivo.foundation.apphost.ProxyActivity;
import org.galvivo.foundation.callbacks.UnityStringCallback;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The start: launches the game's activity as the system would, starts AppHost from a Unity
 * thread, then makes a few of the game's calls to each manager and prints every callback.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample
{
    /**
     * The controller pauses and resumes the game's activity around each proxy; the Unity thread
     * receives every game call made through onUnityThread.
     */
    private ActivityController<LLActivity> controller;
    private LLActivity activity;
    private HandlerThread unityThread;

    @Test
    public void run() throws Exception
    {
        // setup() runs create, start, postCreate and resume and makes the activity visible, as a
        // launch on a device would.
        controller = Robolectric.buildActivity(LLActivity.class).setup();
        activity = controller.get();
        unityThread = new HandlerThread("Unity");
        // The thread must be started before its looper exists. AppHost::run is then invoked on it,
        // and the callbacks printed in appHost report the thread they ran on.
        unityThread.start();
        onUnityThread(AppHost::run);

        // Later sections expect the game's activity to be resumed, which endProxy restores after
        // each proxy the appHost section opens.
        appHost();
        store();
        moPub();
        ironSource();
        firebase();
        facebook();
        appsFlyerAndEea();
        promo();
        notifications();
    }

    // ---- helpers shared by the sections ----

    static void print(String line)
    {
        System.out.println("[example] " + line);
    }

    static ILLLibSetCallback callback(final String name)
    {
        // deepToString also prints arrays nested in args. A callback named "x" given ("a", 1)
        // prints "x [a, 1]".
        return args -> print(name + " " + Arrays.deepToString(args));
    }

    /** Runs what is queued on the main looper, as the device's main thread would. */
    static void idle()
    {
        // Runs every message that is due on the main looper now, without advancing its clock, so
        // delayed posts stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work (AsyncTasks, servers) finish, running the main looper meanwhile. */
    static void idleFor(long millis) throws InterruptedException
    {
        // This uses wall-clock time because background threads run in real time while the main
        // looper is drained every 20 ms. idleFor(1000) drains it at most about 50 times, plus once
        // at the end.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        // The final drain catches whatever background work posted after the last pass.
        idle();
    }

    /** Runs r on the Unity thread and waits for it, then for what it posted there. */
    void onUnityThread(Runnable r) throws InterruptedException
    {
        CountDownLatch done = new CountDownLatch(1);
        // r runs on the Unity thread, and the latch lets the calling thread wait for it.
        new Handler(unityThread.getLooper()).post(() -> {
            r.run();
            done.countDown();
        });
        // After 5 s the await returns false rather than throwing, so a call that never finishes
        // does not hang the example.
        done.await(5, TimeUnit.SECONDS);
        CountDownLatch drained = new CountDownLatch(1);
        // A looper runs messages in order, so this empty post runs only after everything r posted
        // there without delay. When it counts down, those messages have run.
        new Handler(unityThread.getLooper()).post(drained::countDown);
        drained.await(5, TimeUnit.SECONDS);
    }

    // ---- sections: one per part, each as the game would call it ----

    private void appHost() throws Exception
    {
        print("-- AppHost --");
        // After the send, the messages UnityPlayer has recorded in sentMessages are printed.
        AppHost.unitySendMessage("GameManager", "OnNativeReady", "hello");
        for (String[] message : UnityPlayer.sentMessages) {
            print("Unity received " + Arrays.toString(message));
        }

        AppHost.invokeUnityCallback(() -> print("void callback on " + Thread.currentThread().getName()));
        AppHost.invokeUnityCallback(value -> print("bool callback " + value + " on " + Thread.currentThread().getName()), true);
        AppHost.invokeUnityCallback(value -> print("int callback " + value + " on " + Thread.currentThread().getName()), 42);
        // The cast selects the string overload, which the lambda's shape alone would not settle,
        // since UnityJsonCallback also takes a single String.
        AppHost.invokeUnityCallback((UnityStringCallback) value -> print("string callback '" + value + "' on " + Thread.currentThread().getName()), "text");
        JsonObject json = new JsonObject();
        json.addProperty("score", 10);
        AppHost.invokeUnityCallback(value -> print("json callback " + value + " on " + Thread.currentThread().getName()), json);
        // The empty Unity-thread call lets callbacks delivered on the Unity thread print before
        // the section goes on.
        onUnityThread(() -> {});

        // A permission request: the proxy asks the system, and the example plays the user's answer.
        String[] permissions = {Manifest.permission.CAMERA};
        // The proxy's intent is taken from the game's activity by startProxy. The example then
        // answers for the user, granting CAMERA.
        AppHost.requestPermissions(permissions, (requestCode, names, grantResults) ->
                print("permissions result " + requestCode + " " + Arrays.toString(names) + " " + Arrays.toString(grantResults)));
        ActivityController<ProxyActivity> proxy = startProxy();
        // The proxy's own requestCode is passed back, because the listener is held under that code
        // until its answer comes.
        proxy.get().onRequestPermissionsResult(proxy.get().requestCode, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        endProxy(proxy);

        // An activity for a result: the proxy starts it, and the example plays that activity's answer.
        AppHost.startActivityForResult(new Intent(Intent.ACTION_PICK), (requestCode, resultCode, data) ->
                print("activity result " + requestCode + " " + resultCode + " " + data.getDataString()));
        proxy = startProxy();
        // The proxy launched ACTION_PICK for a result; receiveResult returns RESULT_OK and a
        // content URI to that proxy, as a picker would.
        Intent picked = shadowOf(proxy.get()).getNextStartedActivityForResult().intent;
        shadowOf(proxy.get()).receiveResult(picked, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/1")));
        endProxy(proxy);

        // The settings intent is read from the game's activity itself, not from a proxy.
        AppHost.openApplicationSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        print("settings started " + settings.getAction() + " " + settings.getDataString());

        // The key goes in encoded form; the print shows what getApplicationPublicKey gives back
        // after decoding.
        AppHost.setEncodedApplicationPublicKey("02" + "0103" + "0002" + "abcxy");
        print("public key " + AppHost.getApplicationPublicKey());
    }

    /** The system's part: the proxy the game's activity started comes up over it. */
    private ActivityController<ProxyActivity> startProxy()
    {
        // The game's activity pauses first, then the proxy is built from the very intent the game
        // started and is set up, as the system brings a new activity over a pausing one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        controller.pause();
        return Robolectric.buildActivity(ProxyActivity.class, intent).setup();
    }

    private void endProxy(ActivityController<ProxyActivity> proxy)
    {
        // Shows whether the proxy finished itself after handing on its answer.
        print("proxy finished " + proxy.get().isFinishing());
        // Device order: the proxy pauses, the game resumes, then the proxy stops and is destroyed,
        // which leaves the game's activity resumed.
        proxy.pause();
        controller.resume();
        proxy.stop().destroy();
    }

    private void store() throws Exception
    {
        // The host's part: the device's Play Store, registered as its billing service, selling the game's products.
        InAppBillingStandIn playStore = new InAppBillingStandIn(activity);
        // Each product is the JSON a details query returns for its sku. vip_monthly is a
        // subscription with a P1M period and a P3D trial, which LLSkuDetails counts as 30 and 3
        // days.
        playStore.addProduct("{\"productId\":\"coins_100\",\"type\":\"inapp\",\"price\":\"$0.99\",\"price_amount_micros\":990000,"
                + "\"price_currency_code\":\"USD\",\"title\":\"100 Coins\",\"description\":\"A pouch of coins\"}");
        playStore.addProduct("{\"productId\":\"gems_500\",\"type\":\"inapp\",\"price\":\"$4.99\",\"price_amount_micros\":4990000,"
                + "\"price_currency_code\":\"USD\",\"title\":\"500 Gems\",\"description\":\"A chest of gems\"}");
        playStore.addProduct("{\"productId\":\"vip_monthly\",\"type\":\"subs\",\"price\":\"$2.99\",\"price_amount_micros\":2990000,"
                + "\"price_currency_code\":\"USD\",\"title\":\"VIP\",\"description\":\"Monthly VIP pass\","
                + "\"subscriptionPeriod\":\"P1M\",\"freeTrialPeriod\":\"P3D\"}");
        // Binding with the billing action and the com.android.vending package now connects to
        // playStore, so a billing service can be found as on a device.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), playStore);

        // The game. Its licence key stands here as a real RSA public key whose private half no one here holds
        // (DigiCert Global Root CA's), so no purchase signature can pass the check.
        String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA4jvhEXLeqKTTo1eqUKKPC3eQyaKl7hLOllsBCSDMAZOnTjC3U/dDxGkAV53ijSLdhwZAAIEJzs4bg7/fzTtxRuLWZscFs3YnFo97nh6Vfe63SKMI2tavegw5BmV/Sl0fvBf4q77uKNd0f3p4mVmFaG5cIzJLv07A6Fpt43C/dxC//AH2hdmoRBBYMql1GNXRor5H4idq9Joz+EkIYIvUX7Q6hL+hqkpMfT7PT19sdl6gSzeRntwi5m3OFBqOasv+zbMUZBfHWymeMr/y7vrTC0LUq7dBMtoM1O/4gdW7jVg/tRvoSSiicNoxBN33shbyTApOB6jtSj1etX+jkMOvJwIDAQAB";
        // Callbacks are registered before any request, so every answer below prints under its own
        // name.
        LLStoreManager.LLStoreManagerRegisterCallbacks(callback("store productRequest"), callback("store purchaseSuccess"),
                callback("store purchaseFailed"), callback("store restoreComplete"), callback("store historyLoaded"));
        LLStoreManager.LLStoreManagerSetPublicKey(publicKey);
        // Each sku array is passed with its count (2, 1 and 3 here), and each count matches the
        // array's length.
        LLStoreManager.LLStoreManagerSetConsumableProducts(new String[]{"coins_100", "gems_500"}, 2);
        LLStoreManager.LLStoreManagerSetSubscriptions(new String[]{"vip_monthly"}, 1);
        // unknown_pack is not among playStore's products, so the request includes a sku the store
        // cannot describe.
        LLStoreManager.LLStoreManagerRequestProducts(new String[]{"coins_100", "gems_500", "unknown_pack"}, 3);
        // Waits one second of real time for the product request's answer while the main looper is
        // drained.
        idleFor(1000);
        // coins_100 was in the request. vip_monthly was only declared as a subscription, so its
        // line shows what the manager holds for a sku outside the request.
        for (String id : new String[]{"coins_100", "vip_monthly"})
        {
            print("store " + id + ": " + LLStoreManager.LLStoreManagerLocalizedPriceProduct(id)
                    + " " + LLStoreManager.LLStoreManagerPriceCurrencyCodeProduct(id)
                    + ", \"" + LLStoreManager.LLStoreManagerLocalizedTitleProduct(id)
                    + "\", \"" + LLStoreManager.LLStoreManagerLocalizedDescriptionProduct(id)
                    + "\", real price " + LLStoreManager.LLStoreManagerRealPriceProduct(id));
        }

        // A purchase: the store's buy screen opens for request code 5000, and the player cancels it.
        LLStoreManager.LLStoreManagerPurchaseProduct("coins_100", "reward_coins");
        // The buy screen's request code is read back from the last IntentSender request instead of
        // being assumed.
        org.robolectric.shadows.ShadowActivity.IntentSenderRequest buyScreen = shadowOf(activity).getLastIntentSenderRequest();
        print("store buy screen opened, request code " + buyScreen.requestCode + "; the player cancels it");
        // The cancel reaches the game's activity's onActivityResult with null data, as a closed
        // buy screen returns it; idle then runs the callbacks it posted.
        shadowOf(activity).callOnActivityResult(buyScreen.requestCode, Activity.RESULT_CANCELED, null);
        idle();
        // A purchase of a sku the store does not sell; idle runs whatever the manager posted in
        // answer.
        LLStoreManager.LLStoreManagerPurchaseProduct("unknown_pack", "reward_unknown");
        idle();

        // Restore: nothing is owned, so the restore ends when its wait for purchases runs out (5 s).
        LLStoreManager.LLStoreManagerRestorePurchases();
        // idleFor(500) lets the restore's query run in real time. Advancing the main looper's
        // clock 6 s then passes the 5 s wait, so its delayed message runs without a real wait.
        idleFor(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        // The queries after this ask for the last subscription, the one for an order id the store
        // never issued, and the one active now. Now is in seconds, so 1,700,000,000,000 ms becomes
        // 1.7e9.
        LLStoreManager.LLStoreManagerLoadOwnedSubs();
        idleFor(500);
        print("store last subscription: \"" + LLStoreManager.LLStoreManagerLastSubscription()
                + "\", for order GPA.1234: \"" + LLStoreManager.LLStoreManagerSubscriptionForID("GPA.1234")
                + "\", for now: \"" + LLStoreManager.LLStoreManagerSubscriptionForDate(System.currentTimeMillis() / 1000.0) + "\"");
        print("store vip_monthly is trial: " + LLStoreManager.LLStoreManagerIsSubscriptionTrial("vip_monthly")
                + ", purchase history supported: " + LLStoreManager.LLStoreManagerIsPurchaseHistorySupported());
    }

    private void moPub() throws Exception
    {
        // Callbacks and consent are set in the same Unity-thread call as init, before it, so they
        // are in place when init's answers arrive.
        onUnityThread(() -> {
            LLMoPubManager.LLMoPubSetAdCallbacks(callback("MoPub ad shown"), callback("MoPub ad hidden"),
                    callback("MoPub ad clicked"), callback("MoPub ad expired"));
            LLMoPubManager.LLMoPubSetCoreCallbacks(callback("MoPub impression"), callback("MoPub ad requested"),
                    callback("MoPub ad loaded"));
            LLMoPubManager.LLMoPubSetUserConsent(true);
            // The int array and the ad unit id array are paired by position, three entries each.
            LLMoPubManager.LLMoPubManagerInit(new int[] {2, 1, 4},
                    new String[] {"example-interstitial", "example-rewarded", "example-banner"},
                    null, null, 0, 1, 0, 0, 0, 1, 0,
                    callback("MoPub GDPR status"), callback("MoPub GDPR window shown"));
        });
        moPubSettle();
        print("MoPub interstitial available " + LLMoPubManager.LLMoPubManagerIsInterstitialAvailable()
                + ", video available " + LLMoPubManager.LLMoPubManagerIsVideoAvailable()
                + ", banner available " + LLMoPubManager.LLMoPubBannerAvailable());
        // Each show or hide is a separate Unity-thread call followed by a settle, so its callbacks
        // print before the next call.
        onUnityThread(LLMoPubManager::LLMoPubManagerShowInterstitial);
        moPubSettle();
        onUnityThread(LLMoPubManager::LLMoPubManagerShowVideo);
        moPubSettle();
        onUnityThread(LLMoPubManager::LLMoPubShowBanner);
        moPubSettle();
        onUnityThread(LLMoPubManager::LLMoPubHideBanner);
        moPubSettle();
        print("MoPub init with an empty ad unit id (no callback follows)");
        // A single unit with an empty id. The line printed before it says no callback follows, so
        // any callback line after it would stand out.
        onUnityThread(() -> LLMoPubManager.LLMoPubManagerInit(new int[] {2}, new String[] {""}, null, null,
                0, 1, 0, 0, 0, 1, 0, callback("MoPub GDPR status"), callback("MoPub GDPR window shown")));
        moPubSettle();
        print("MoPub version " + LLMoPubManager.LLMoPubManagerVersion());
    }

    /** Runs the main looper, where MoPub works, then what it posted back to the Unity thread. */
    private void moPubSettle() throws Exception
    {
        // The main looper runs first, then an empty Unity call runs whatever it posted back to the
        // Unity thread.
        idle();
        onUnityThread(() -> { });
    }

    private void ironSource() throws Exception
    {
        // Callbacks and consent are set before any load or init.
        ironSourceCall(() -> {
            LLIronSourceManager.LLIronSourceSetInterstitialCallbacks(callback("ironSource interstitial presented"),
                    callback("ironSource interstitial dismissed"), callback("ironSource interstitial clicked"), callback("ironSource interstitial loaded"));
            LLIronSourceManager.LLIronSourceSetVideoCallbacks(callback("ironSource video presented"),
                    callback("ironSource video clicked"), callback("ironSource video dismissed, rewarded"));
            LLIronSourceManager.LLIronSourceSetOfferwallCallbacks(callback("ironSource offerwall initialized"),
                    callback("ironSource offerwall credits"), callback("ironSource offerwall presented"));
            LLIronSourceManager.LLIronSourceSetBannerCallbacks(callback("ironSource banner loaded"),
                    callback("ironSource banner clicked"));
            LLIronSourceManager.LLIronSourceSetUserConsent(true);
        });
        // A banner load before init; the print that follows shows whether the manager reports a
        // banner at that point.
        ironSourceCall(() -> LLIronSourceManager.LLIronSourceLoadBanner(0, 0, 0, 1));
        print("ironSource banner load before init: banner available "
                + LLIronSourceManager.LLIronSourceIsBannerAvailable());
        // Each step is its own ironSourceCall, so the answers to one step print before the next
        // step is made.
        ironSourceCall(() -> LLIronSourceManager.LLIronSourceInit("example-app-key"));
        ironSourceCall(LLIronSourceManager::LLIronSourceFetchInterstitial);
        ironSourceCall(LLIronSourceManager::LLIronSourceShowInterstitial);
        ironSourceCall(LLIronSourceManager::LLIronSourceShowVideoAd);
        ironSourceCall(LLIronSourceManager::LLIronSourceShowOfferwall);
        ironSourceCall(LLIronSourceManager::LLIronSourceReceiveCredits);
        // BannerType (0) at AdPositionBottom (1)
        ironSourceCall(() -> LLIronSourceManager.LLIronSourceLoadBanner(0, 0, 0, 1));
        // Show and hide are each followed by a walk of the content view that prints the banner's
        // size, side and visibility.
        ironSourceCall(LLIronSourceManager::LLIronSourceShowBanner);
        ironSourcePrintBanner();
        ironSourceCall(LLIronSourceManager::LLIronSourceHideBanner);
        ironSourcePrintBanner();
        ironSourceCall(LLIronSourceManager::LLIronSourceValidateIntegration);
        print("ironSource version \"" + LLIronSourceManager.LLIronSourceGetVersion() + "\"");
    }

    /** Makes the game's ironSource calls on the Unity thread, then lets the SDK's answers come back there. */
    private void ironSourceCall(Runnable call) throws InterruptedException
    {
        onUnityThread(call);
        idle();
        onUnityThread(() -> { });
    }

    private void ironSourcePrintBanner()
    {
        // A banner is recognised as the first child of a container in the activity's content view;
        // the container's own layout params give its side.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++)
        {
            View container = content.getChildAt(i);
            if (container instanceof ViewGroup
                    && ((ViewGroup) container).getChildAt(0) instanceof IronSourceBannerLayout)
            {
                IronSourceBannerLayout banner =
                        (IronSourceBannerLayout) ((ViewGroup) container).getChildAt(0);
                // Only the vertical bits of gravity are compared with BOTTOM, so
                // BOTTOM|CENTER_HORIZONTAL prints bottom and any other vertical gravity prints
                // top.
                int gravity = ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity;
                print("ironSource banner " + banner.size + ", its container in the content view at the "
                        + ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? "bottom" : "top")
                        + ", " + (banner.getVisibility() == View.VISIBLE ? "visible" : "gone"));
            }
        }
    }

    private void firebase() throws Exception
    {
        // keys and values are paired by position and passed with keys.length (4) as their count.
        // level_cap holds 2.9 yet is read with the int getter, so its line shows how the manager
        // turns a decimal value into an int.
        final String[] keys = {"level_cap", "speed", "double_xp", "greeting"};
        final String[] values = {"2.9", "1.5", "true", "hello"};
        firebaseCall(() -> LLFirebaseManager.LLFirebaseInit(3600, false, callback("firebase fetch status"), keys.length, keys, values));
        // All reads and logs happen in one Unity-thread call; idle afterwards runs what the SDK
        // queued on the main looper before loggedEvents is printed.
        onUnityThread(() -> {
            print("firebase remote int level_cap " + LLFirebaseManager.LLFirebaseGetRemoteConfigInt("level_cap"));
            print("firebase remote float speed " + LLFirebaseManager.LLFirebaseGetRemoteConfigFloat("speed"));
            print("firebase remote bool double_xp " + LLFirebaseManager.LLFirebaseFetchRemoteConfigBool("double_xp"));
            print("firebase remote string greeting " + LLFirebaseManager.LLFirebaseFetchRemoteConfigString("greeting"));
            LLFirebaseManager.LLFirebaseSetUserConsent(true);
            LLFirebaseManager.LLFirebaseSetUserProperty("player_type", "explorer");
            LLFirebaseManager.LLFirebaseSetCurrentScreen("main_menu", "MainMenu");
            LLFirebaseManager.LLFirebaseLogEvent("game_start");
            LLFirebaseManager.LLFirebaseLogEventInt("level_done", 3);
            LLFirebaseManager.LLFirebaseLogEventParams("level_up", "{\"level\":4,\"hero\":\"mage\"}");
            LLFirebaseManager.LLFirebaseLogPurchase("gems_100", 0.99, "USD");
        });
        idle();
        print("firebase analytics kept " + FirebaseAnalytics.getInstance(activity).loggedEvents);
        firebaseCall(() -> LLFirebaseManager.LLFirebaseFetchInstanceId(callback("firebase instance id")));
        // User data is requested before any sign in, then sign in is tried with an empty token
        // before a non-empty one, so the failing answers print first.
        firebaseCall(() -> LLFirebaseManager.LLFirebaseGetUserData(callback("firebase get user data (signed out)")));
        firebaseCall(() -> LLFirebaseManager.LLFirebaseSignIn("", callback("firebase sign in (no token)")));
        firebaseCall(() -> LLFirebaseManager.LLFirebaseSignIn("example-facebook-token", callback("firebase sign in")));
        // The logged-in state is read on the Unity thread after the answer to the second sign in
        // has come back.
        onUnityThread(() -> print("firebase logged in " + LLFirebaseManager.LLFirebaseIsLoggedIn()));
        // Set, then get, so the get's answer can show the coins value just written.
        firebaseCall(() -> LLFirebaseManager.LLFirebaseSetUserData("{\"coins\":120}", callback("firebase set user data")));
        firebaseCall(() -> LLFirebaseManager.LLFirebaseGetUserData(callback("firebase get user data")));
    }

    /** One game call on the Unity thread; the SDK's answer on the main looper; the callback back on the Unity thread. */
    private void firebaseCall(Runnable call) throws InterruptedException
    {
        onUnityThread(call);
        idle();
        onUnityThread(() -> { });
    }

    private void facebook() throws Exception
    {
        onUnityThread(() -> {
            LLFacebookManager.LLFacebookInit("example-app-id", "", "");
            // Event parameters are name and value arrays paired by position, with their count (2).
            // The empty-value event passes a count of 0 with null arrays, and the purchase passes
            // one pair.
            LLFacebookManager.LLFacebookLogEvent("level_done", 3, 2, new String[] {"level", "hero"}, new String[] {"3", "mage"});
            LLFacebookManager.LLFacebookLogEventWithEmptyValue("tutorial_done", 0, null, null);
            LLFacebookManager.LLFacebookLogPurchase(0.99, "USD", 1, new String[] {"sku"}, new String[] {"gems_100"});
            // Login opens a screen from the game's activity for a result, which
            // facebookAnswerLoginScreen then answers with RESULT_OK.
            LLFacebookManager.LLFacebookLoginWithGetData(callback("facebook login"), null, null, null, callback("facebook token"));
        });
        facebookAnswerLoginScreen(Activity.RESULT_OK);
        onUnityThread(() -> {
            print("facebook is login " + LLFacebookManager.LLFacebookIsLogin());
            LLFacebookManager.LLFacebookGetCurrentUserToken(callback("facebook current token"));
            // Logout and a fresh login share one call. The new login screen is answered with
            // RESULT_CANCELED, and the empty Unity call after it lets the cancel's callback print.
            LLFacebookManager.LLFacebookLogout(callback("facebook logout"));
            LLFacebookManager.LLFacebookLogin(callback("facebook login (cancelled)"));
        });
        facebookAnswerLoginScreen(Activity.RESULT_CANCELED);
        onUnityThread(() -> { });
        print("facebook events kept " + AppEventsLogger.loggedEvents);
    }

    /** Plays the user's part on the login screen; the answer comes back to the game's activity. */
    private void facebookAnswerLoginScreen(int resultCode)
    {
        // Takes the next activity the game's activity started for a result, expected to be the
        // login screen, and returns resultCode to it with no data; idle runs what that answer
        // posted.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(login.intent, resultCode, null);
        idle();
    }

    private void appsFlyerAndEea() throws Exception
    {
        // The AppsFlyer SDK reads how the game was installed, which a device's package manager knows.
        shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), null, null);
        // Init takes the customer user id player-42 and its two callbacks; idle runs what the SDK
        // posted to the main looper.
        LLAppsFlyerManager.LLAppsFlyerInit("example-dev-key", "player-42", true,
                callback("AppsFlyer init status"), callback("AppsFlyer conversion data callback"));
        idle();
        // Event values go as name and value arrays paired by position, with their count (2).
        LLAppsFlyerManager.LLAppsFlyerLogRichEvent("level_complete", 2,
                new String[] {"level", "score"}, new String[] {"3", "1200"});
        print("AppsFlyer rich event level_complete logged");
        // Example key and signature strings, a receipt JSON, and the price and currency passed as
        // text.
        LLAppsFlyerManager.LLAppsFlyerLogPurchase("examplePublicKey", "exampleSignature",
                "{\"orderId\":\"GPA.1\"}", "0.99", "USD");
        print("AppsFlyer purchase 0.99 USD logged");
        LLAppsFlyerManager.LLApp("com.other.game", "spring");
        LLAppsFlyerManager.LLAppsFlyerTrackCrossPromoClick("com.other.game", "spring",
                new String[] {"source"}, new String[] {"menu"});
        print("AppsFlyer cross-promo impression and click logged");
        print("AppsFlyer user id " + LLAppsFlyerManager.LLAppsFlyerGetUserID());
        // No network here: the SDK's launch fails and conversion data comes as its failure.
        for (int i = 0; i < 200 && LLAppsFlyerManager.LLAppsFlyerGetConversionData().isEmpty(); i++) {
            idleFor(100);
        }
        idle();
        print("AppsFlyer conversion data " + LLAppsFlyerManager.LLAppsFlyerGetConversionData());

        // The device's locale is saved so it can be restored after the loop.
        Locale deviceLocale = Locale.getDefault();
        for (Locale locale : new Locale[] {Locale.GERMANY, Locale.US}) {
            // Each request runs under its own default locale, GERMANY and then US, so the callback
            // names carry DE and then US.
            Locale.setDefault(locale);
            LLEeaLocationManager.LLEEALocationManagerRequestLocation("pub-1234567890123456", 2f,
                    callback("EEA location for " + locale.getCountry() + ", in EEA or unknown"));
            idle();
            appsFlyerAndEeaPrintLocation();
        }
        // The same request with an empty publisher id, printed the same way.
        LLEeaLocationManager.LLEEALocationManagerRequestLocation("", 2f,
                callback("EEA location for an empty publisher id, in EEA or unknown"));
        idle();
        appsFlyerAndEeaPrintLocation();
        // The 2 s timeouts find every callback answered already and answer nothing again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Restoring the locale keeps later sections on the device's locale, including the
        // notification date format, which uses Locale.getDefault().
        Locale.setDefault(deviceLocale);
    }

    private void appsFlyerAndEeaPrintLocation()
    {
        // Printed after each request, so each line shows the two flags as that request left them.
        print("EEA in EEA or unknown " + LLEeaLocationManager.LLEEALocationManagerIsLocationInEEAOrUknown()
                + ", received " + LLEeaLocationManager.LLEEALocationManagerIsLocationReceived());
    }

    private void promo() throws Exception
    {
        // A local server holding three units across two placements, menu and shop; url() gives the
        // address every call below uses.
        PromoServer server = new PromoServer(3);
        server.addUnit("menu", "like", "https://promo.example/like", "", 1, "promo-like");
        server.addUnit("menu", "comment", "https://promo.example/comment", "instagram://media?id=1", 2, "promo-comment");
        server.addUnit("shop", "subscription", "https://promo.example/subscribe", "", 1, "promo-subscribe");
        String url = server.url();
        // Plain ints for visit kinds and promo modes, named only so the calls read clearly: opened
        // 0, skipped 1, priority 0, dynamic 1.
        int opened = 0, skipped = 1, priority = 0, dynamic = 1;
        // The same placement is requested in both modes, and promoRequest waits for each answer in
        // turn.
        promoRequest(url, "menu", priority);
        promoRequest(url, "menu", dynamic);
        print("promo priority active unit: " + LLPromoFetchManager.LLPromoFetcherActiveUnit("menu", priority));
        print("promo dynamic active unit: " + LLPromoFetchManager.LLPromoFetcherActiveUnit("menu", dynamic));
        LLPromoFetchManager.LLPromoFetcherVisitActiveUnit(url, "Bearer game-token", opened, "menu", dynamic);
        // Waits up to 250 × 20 ms, about 5 s, for the server to record the dynamic visit.
        for (int i = 0; i < 250 && server.visits.isEmpty(); i++)
        {
            idleFor(20);
        }
        print("promo dynamic after Opened: " + LLPromoFetchManager.LLPromoFetcherActiveUnit("menu", dynamic));
        print("promo server visits: " + Arrays.deepToString(server.visits.toArray()));
        promoRequest(url, "menu", dynamic);
        print("promo dynamic after a new request (opened unit not back): " + LLPromoFetchManager.LLPromoFetcherActiveUnit("menu", dynamic));
        // Priority visits run as skipped, then opened twice. The active unit is printed after
        // each, the last in quotes so an empty name can be seen.
        LLPromoFetchManager.LLPromoFetcherVisitActiveUnit(url, "Bearer game-token", skipped, "menu", priority);
        print("promo priority after Skipped: " + LLPromoFetchManager.LLPromoFetcherActiveUnit("menu", priority));
        LLPromoFetchManager.LLPromoFetcherVisitActiveUnit(url, "Bearer game-token", opened, "menu", priority);
        print("promo priority after Opened: " + LLPromoFetchManager.LLPromoFetcherActiveUnit("menu", priority));
        LLPromoFetchManager.LLPromoFetcherVisitActiveUnit(url, "Bearer game-token", opened, "menu", priority);
        print("promo priority after second Opened: \"" + LLPromoFetchManager.LLPromoFetcherActiveUnit("menu", priority) + "\"");
        print("promo server visits (priority visits not sent): " + Arrays.deepToString(server.visits.toArray()));
        // news has no units on the server.
        promoRequest(url, "news", priority);
        print("promo placement with no units: \"" + LLPromoFetchManager.LLPromoFetcherActiveUnit("news", priority) + "\"");
        print("promo config requests {placement, version}: " + Arrays.deepToString(server.configRequests.toArray()));
        server.stop();
    }

    /** Asks for a placement's promo config and waits until the manager has received the answer. */
    private static void promoRequest(String url, String placement, int promo) throws InterruptedException
    {
        // Counts the manager's "ServerPromoConfig received" log lines before the request, then
        // polls up to 250 × 20 ms until the count grows. A request that gets no answer just ends
        // the wait after about 5 s.
        long received = promoConfigsReceived();
        LLPromoFetchManager.LLPromoFetcherLinksRequest(url, placement, promo);
        for (int i = 0; i < 250 && promoConfigsReceived() == received; i++)
        {
            idleFor(20);
        }
    }

    private static long promoConfigsReceived()
    {
        // Counting matching lines rather than reading the last one detects a new answer even when
        // its contents repeat an earlier one.
        return ShadowLog.getLogsForTag(LLPromoFetchManager.TAG).stream().filter(log -> log.msg.startsWith("ServerPromoConfig received")).count();
    }

    private void notifications() throws Exception
    {
        LLNotificationManager.LLNotificationInit();
        NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
        // The channel is looked up by its id, default_channel, after init.
        print("notifications channel created: " + notificationManager.getNotificationChannel("default_channel").getName());
        // The schedule takes its date as text in MM/dd/yyyy HH:mm:ss, and 60000 ms puts it one
        // minute from now.
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
        String minuteAhead = format.format(new Date(System.currentTimeMillis() + 60000));
        LLNotificationManager.LLNotificationScheduleLocalNotification("daily", "reward", "notification_icon", "Daily reward", "Your reward is waiting", minuteAhead, 3);
        // Daily's alarms are picked out by the key in their saved intents and printed with their
        // request codes and trigger times.
        for (ShadowAlarmManager.ScheduledAlarm alarm : notificationsAlarms("daily"))
        {
            print("notifications alarm id " + shadowOf(alarm.operation).getRequestCode() + " at " + new Date(alarm.triggerAtTime));
        }
        // The ids stored for a key are read from preferences under LLNotificationManager.<key>;
        // the default null is printed when nothing is stored.
        print("notifications stored ids for daily: " + LLCustomPreferences.getStringSet(activity, "LLNotificationManager.daily", null));
        ShadowAlarmManager.ScheduledAlarm first = notificationsAlarms("daily").get(0);
        // The first firing happens while ActivityManager still reports its default process list.
        notificationsFire(first);
        print("notifications shown with the app in the foreground: " + shadowOf(notificationManager).size());
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(activity.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // The running process list is replaced with this package alone at IMPORTANCE_CACHED, so
        // the same alarm fires again with the app in the background.
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        notificationsFire(first);
        Notification shown = shadowOf(notificationManager).getAllNotifications().get(0);
        // The icon is printed by resource entry name, so notification_icon appears if the drawable
        // named in the schedule was used.
        print("notifications shown in the background: title \"" + shown.extras.getString(Notification.EXTRA_TITLE) + "\", text \"" + shown.extras.getString(Notification.EXTRA_TEXT)
                + "\", icon " + activity.getResources().getResourceEntryName(shown.getSmallIcon().getResId()));
        // The second of daily's alarms fires; the count shows whether a further notification was
        // added.
        notificationsFire(notificationsAlarms("daily").get(1));
        print("notifications shown after a second firing of daily: " + shadowOf(notificationManager).size());
        // An icon name with no resource behind it; the count and the manager's last log line show
        // how the firing was handled.
        LLNotificationManager.LLNotificationScheduleLocalNotification("bonus", "chest", "no_such_icon", "Bonus", "A chest is ready", minuteAhead, 1);
        notificationsFire(notificationsAlarms("bonus").get(0));
        print("notifications shown after an unknown icon: " + shadowOf(notificationManager).size() + " (" + notificationsLastLog() + ")");
        // Bonus's alarms and stored ids after the cancel are printed beside daily's alarm count,
        // so the reach of the cancel shows.
        LLNotificationManager.LLNotificationCancelAllLocalNotificationWithKey("bonus");
        print("notifications bonus after cancel: alarms " + notificationsAlarms("bonus").size() + ", stored ids " + LLCustomPreferences.getStringSet(activity, "LLNotificationManager.bonus", null)
                + "; daily alarms " + notificationsAlarms("daily").size());
        // "tomorrow" does not match the MM/dd/yyyy pattern; the alarm count for broken and the
        // last log line show the outcome.
        LLNotificationManager.LLNotificationScheduleLocalNotification("broken", "x", "notification_icon", "Broken", "Bad date", "tomorrow", 1);
        print("notifications alarms after a malformed date: " + notificationsAlarms("broken").size() + " (" + notificationsLastLog() + ")");
    }

    private List<ShadowAlarmManager.ScheduledAlarm> notificationsAlarms(String key)
    {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<>();
        // Keeps the alarms whose saved intent carries the key under EXTRA_KEY.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms())
        {
            if (key.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("com.beldavel.LLNotificationManager.EXTRA_KEY")))
            {
                alarms.add(alarm);
            }
        }
        // sort(null) uses the natural ordering, which for ScheduledAlarm is by trigger time, so
        // get(0) is the earliest alarm.
        alarms.sort(null);
        return alarms;
    }

    private static String notificationsLastLog()
    {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("LLNotificationManager");
        // ShadowLog lists entries in the order they were logged, so the last one is the newest.
        return logs.get(logs.size() - 1).msg;
    }

    /** The system's part: an alarm goes off and its broadcast reaches the receiver. */
    private void notificationsFire(ShadowAlarmManager.ScheduledAlarm alarm)
    {
        // A new receiver handles each firing and is handed the alarm's saved intent directly, as a
        // delivered broadcast would bring it.
        new LLNotificationManager().onReceive(activity.getApplication(), shadowOf(alarm.operation).getSavedIntent());
    }
}
