package com.beldavel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;

import org.galvivo.foundation.apphost.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The start: launches the game's activity as the system would, starts AppHost from a Unity
 * thread, then makes a few of the game's calls to each manager and prints every callback.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample
{
    private ActivityController<LLActivity> controller;
    private LLActivity activity;
    private HandlerThread unityThread;

    @Test
    public void run() throws Exception
    {
        controller = Robolectric.buildActivity(LLActivity.class).setup();
        activity = controller.get();
        unityThread = new HandlerThread("Unity");
        unityThread.start();
        onUnityThread(AppHost::run);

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
        return args -> print(name + " " + Arrays.deepToString(args));
    }

    /** Runs what is queued on the main looper, as the device's main thread would. */
    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work (AsyncTasks, servers) finish, running the main looper meanwhile. */
    static void idleFor(long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    /** Runs r on the Unity thread and waits for it, then for what it posted there. */
    void onUnityThread(Runnable r) throws InterruptedException
    {
        CountDownLatch done = new CountDownLatch(1);
        new Handler(unityThread.getLooper()).post(() -> {
            r.run();
            done.countDown();
        });
        done.await(5, TimeUnit.SECONDS);
        CountDownLatch drained = new CountDownLatch(1);
        new Handler(unityThread.getLooper()).post(drained::countDown);
        drained.await(5, TimeUnit.SECONDS);
    }

    // ---- sections: one per part, each as the game would call it ----

    private void appHost() throws Exception
    {
    }

    private void store() throws Exception
    {
        // The host's part: the device's Play Store, registered as its billing service, selling the game's products.
        com.android.vending.billing.InAppBillingStandIn playStore = new com.android.vending.billing.InAppBillingStandIn(activity);
        playStore.addProduct("{\"productId\":\"coins_100\",\"type\":\"inapp\",\"price\":\"$0.99\",\"price_amount_micros\":990000,"
                + "\"price_currency_code\":\"USD\",\"title\":\"100 Coins\",\"description\":\"A pouch of coins\"}");
        playStore.addProduct("{\"productId\":\"gems_500\",\"type\":\"inapp\",\"price\":\"$4.99\",\"price_amount_micros\":4990000,"
                + "\"price_currency_code\":\"USD\",\"title\":\"500 Gems\",\"description\":\"A chest of gems\"}");
        playStore.addProduct("{\"productId\":\"vip_monthly\",\"type\":\"subs\",\"price\":\"$2.99\",\"price_amount_micros\":2990000,"
                + "\"price_currency_code\":\"USD\",\"title\":\"VIP\",\"description\":\"Monthly VIP pass\","
                + "\"subscriptionPeriod\":\"P1M\",\"freeTrialPeriod\":\"P3D\"}");
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new android.content.Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new android.content.ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), playStore);

        // The game. Its licence key stands here as a real RSA public key whose private half no one here holds
        // (DigiCert Global Root CA's), so no purchase signature can pass the check.
        String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA4jvhEXLeqKTTo1eqUKKPC3eQyaKl7hLOllsBCSDMAZOnTjC3U/dDxGkAV53ijSLdhwZAAIEJzs4bg7/fzTtxRuLWZscFs3YnFo97nh6Vfe63SKMI2tavegw5BmV/Sl0fvBf4q77uKNd0f3p4mVmFaG5cIzJLv07A6Fpt43C/dxC//AH2hdmoRBBYMql1GNXRor5H4idq9Joz+EkIYIvUX7Q6hL+hqkpMfT7PT19sdl6gSzeRntwi5m3OFBqOasv+zbMUZBfHWymeMr/y7vrTC0LUq7dBMtoM1O/4gdW7jVg/tRvoSSiicNoxBN33shbyTApOB6jtSj1etX+jkMOvJwIDAQAB";
        com.beldavel.LLStoreManager.LLStoreManager.LLStoreManagerRegisterCallbacks(callback("store productRequest"), callback("store purchaseSuccess"),
                callback("store purchaseFailed"), callback("store restoreComplete"), callback("store historyLoaded"));
        com.beldavel.LLStoreManager.LLStoreManager.LLStoreManagerSetPublicKey(publicKey);
        com.beldavel.LLStoreManager.LLStoreManager.LLStoreManagerSetConsumableProducts(new String[]{"coins_100", "gems_500"}, 2);
        com.beldavel.LLStoreManager.LLStoreManager.LLStoreManagerSetSubscriptions(new String[]{"vip_monthly"}, 1);
        com.beldavel.LLStoreManager.LLStoreManager.LLStoreManagerRequestProducts(new String[]{"coins_100", "gems_500", "unknown_pack"}, 3);
        idleFor(1000);
        for (String id : new String[]{"coins_100", "vip_monthly"})
        {
            print("store " + id + ": " + com.beldavel.LLStoreManager.LLStoreManager.LLStoreManagerLocalizedPriceProduct(id)
                    + " " + com.beldavel.LLStoreManager.LLStoreManager.LLStoreManagerPriceCurrencyCodeProduct(id)
                    + ", \"" + com.beldavel.LLStoreManager.LLStoreManager.LLStoreManagerLocalizedTitleProduct(id)
                    + "\", \"" + com.beldavel.LLStoreManager.LLStoreManager.LLStoreManagerLocalizedDescriptionProduct(id)
                    + "\", real price " + com.beldavel.LLStoreManager.LLStoreManager.LLStoreManagerRealPriceProduct(id));
        }

        // A purchase: the store's buy screen opens for request code 5000, and the player cancels it.
        com.beldavel.LLStoreManager.LLStoreManager.LLStoreManagerPurchaseProduct("coins_100", "reward_coins");
        org.robolectric.shadows.ShadowActivity.IntentSenderRequest buyScreen = shadowOf(activity).getLastIntentSenderRequest();
        print("store buy screen opened, request code " + buyScreen.requestCode + "; the player cancels it");
        shadowOf(activity).callOnActivityResult(buyScreen.requestCode, android.app.Activity.RESULT_CANCELED, null);
        idle();
        com.beldavel.LLStoreManager.LLStoreManager.LLStoreManagerPurchaseProduct("unknown_pack", "reward_unknown");
        idle();

        // Restore: nothing is owned, so the restore ends when its wait for purchases runs out (5 s).
        com.beldavel.LLStoreManager.LLStoreManager.LLStoreManagerRestorePurchases();
        idleFor(500);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));

        com.beldavel.LLStoreManager.LLStoreManager.LLStoreManagerLoadOwnedSubs();
        idleFor(500);
        print("store last subscription: \"" + com.beldavel.LLStoreManager.LLStoreManager.LLStoreManagerLastSubscription()
                + "\", for order GPA.1234: \"" + com.beldavel.LLStoreManager.LLStoreManager.LLStoreManagerSubscriptionForID("GPA.1234")
                + "\", for now: \"" + com.beldavel.LLStoreManager.LLStoreManager.LLStoreManagerSubscriptionForDate(System.currentTimeMillis() / 1000.0) + "\"");
        print("store vip_monthly is trial: " + com.beldavel.LLStoreManager.LLStoreManager.LLStoreManagerIsSubscriptionTrial("vip_monthly")
                + ", purchase history supported: " + com.beldavel.LLStoreManager.LLStoreManager.LLStoreManagerIsPurchaseHistorySupported());
    }

    private void moPub() throws Exception
    {
    }

    private void ironSource() throws Exception
    {
    }

    private void firebase() throws Exception
    {
    }

    private void facebook() throws Exception
    {
    }

    private void appsFlyerAndEea() throws Exception
    {
    }

    private void promo() throws Exception
    {
    }

    private void notifications() throws Exception
    {
    }
}
