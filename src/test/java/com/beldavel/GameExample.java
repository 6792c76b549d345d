package com.beldavel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLMoPubManager.LLMoPubManager;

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
        onUnityThread(() -> {
            LLMoPubManager.LLMoPubSetAdCallbacks(callback("MoPub ad shown"), callback("MoPub ad hidden"),
                    callback("MoPub ad clicked"), callback("MoPub ad expired"));
            LLMoPubManager.LLMoPubSetCoreCallbacks(callback("MoPub impression"), callback("MoPub ad requested"),
                    callback("MoPub ad loaded"));
            LLMoPubManager.LLMoPubSetUserConsent(true);
            LLMoPubManager.LLMoPubManagerInit(new int[] {2, 1, 4},
                    new String[] {"example-interstitial", "example-rewarded", "example-banner"},
                    null, null, 0, 1, 0, 0, 0, 1, 0,
                    callback("MoPub GDPR status"), callback("MoPub GDPR window shown"));
        });
        moPubSettle();
        print("MoPub interstitial available " + LLMoPubManager.LLMoPubManagerIsInterstitialAvailable()
                + ", video available " + LLMoPubManager.LLMoPubManagerIsVideoAvailable()
                + ", banner available " + LLMoPubManager.LLMoPubBannerAvailable());
        onUnityThread(LLMoPubManager::LLMoPubManagerShowInterstitial);
        moPubSettle();
        onUnityThread(LLMoPubManager::LLMoPubManagerShowVideo);
        moPubSettle();
        onUnityThread(LLMoPubManager::LLMoPubShowBanner);
        moPubSettle();
        onUnityThread(LLMoPubManager::LLMoPubHideBanner);
        moPubSettle();
        print("MoPub init with an empty ad unit id (no callback follows)");
        onUnityThread(() -> LLMoPubManager.LLMoPubManagerInit(new int[] {2}, new String[] {""}, null, null,
                0, 1, 0, 0, 0, 1, 0, callback("MoPub GDPR status"), callback("MoPub GDPR window shown")));
        moPubSettle();
        print("MoPub version " + LLMoPubManager.LLMoPubManagerVersion());
    }

    /** Runs the main looper, where MoPub works, then what it posted back to the Unity thread. */
    private void moPubSettle() throws Exception
    {
        idle();
        onUnityThread(() -> { });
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
