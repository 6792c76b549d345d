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
        // The AppsFlyer SDK reads how the game was installed, which a device's package manager knows.
        shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), null, null);
        com.beldavel.LLAppsFlyerManager.LLAppsFlyerManager.LLAppsFlyerInit("example-dev-key", "player-42", true,
                callback("AppsFlyer init status"), callback("AppsFlyer conversion data callback"));
        idle();
        com.beldavel.LLAppsFlyerManager.LLAppsFlyerManager.LLAppsFlyerLogRichEvent("level_complete", 2,
                new String[] {"level", "score"}, new String[] {"3", "1200"});
        print("AppsFlyer rich event level_complete logged");
        com.beldavel.LLAppsFlyerManager.LLAppsFlyerManager.LLAppsFlyerLogPurchase("examplePublicKey", "exampleSignature",
                "{\"orderId\":\"GPA.1\"}", "0.99", "USD");
        print("AppsFlyer purchase 0.99 USD logged");
        com.beldavel.LLAppsFlyerManager.LLAppsFlyerManager.LLApp("com.other.game", "spring");
        com.beldavel.LLAppsFlyerManager.LLAppsFlyerManager.LLAppsFlyerTrackCrossPromoClick("com.other.game", "spring",
                new String[] {"source"}, new String[] {"menu"});
        print("AppsFlyer cross-promo impression and click logged");
        print("AppsFlyer user id " + com.beldavel.LLAppsFlyerManager.LLAppsFlyerManager.LLAppsFlyerGetUserID());
        // No network here: the SDK's launch fails and conversion data comes as its failure.
        for (int i = 0; i < 200 && com.beldavel.LLAppsFlyerManager.LLAppsFlyerManager.LLAppsFlyerGetConversionData().isEmpty(); i++) {
            idleFor(100);
        }
        idle();
        print("AppsFlyer conversion data " + com.beldavel.LLAppsFlyerManager.LLAppsFlyerManager.LLAppsFlyerGetConversionData());

        java.util.Locale deviceLocale = java.util.Locale.getDefault();
        for (java.util.Locale locale : new java.util.Locale[] {java.util.Locale.GERMANY, java.util.Locale.US}) {
            java.util.Locale.setDefault(locale);
            com.beldavel.LLEeaLocationManager.LLEeaLocationManager.LLEEALocationManagerRequestLocation("pub-1234567890123456", 2f,
                    callback("EEA location for " + locale.getCountry() + ", in EEA or unknown"));
            idle();
            appsFlyerAndEeaPrintLocation();
        }
        com.beldavel.LLEeaLocationManager.LLEeaLocationManager.LLEEALocationManagerRequestLocation("", 2f,
                callback("EEA location for an empty publisher id, in EEA or unknown"));
        idle();
        appsFlyerAndEeaPrintLocation();
        // The 2 s timeouts find every callback answered already and answer nothing again.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        java.util.Locale.setDefault(deviceLocale);
    }

    private void appsFlyerAndEeaPrintLocation()
    {
        print("EEA in EEA or unknown " + com.beldavel.LLEeaLocationManager.LLEeaLocationManager.LLEEALocationManagerIsLocationInEEAOrUknown()
                + ", received " + com.beldavel.LLEeaLocationManager.LLEeaLocationManager.LLEEALocationManagerIsLocationReceived());
    }

    private void promo() throws Exception
    {
    }

    private void notifications() throws Exception
    {
    }
}
