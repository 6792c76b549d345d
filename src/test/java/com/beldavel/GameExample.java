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
        ironSourceCall(() -> {
            com.beldavel.LLIronSourceManager.LLIronSourceManager.LLIronSourceSetInterstitialCallbacks(callback("ironSource interstitial presented"),
                    callback("ironSource interstitial dismissed"), callback("ironSource interstitial clicked"), callback("ironSource interstitial loaded"));
            com.beldavel.LLIronSourceManager.LLIronSourceManager.LLIronSourceSetVideoCallbacks(callback("ironSource video presented"),
                    callback("ironSource video clicked"), callback("ironSource video dismissed, rewarded"));
            com.beldavel.LLIronSourceManager.LLIronSourceManager.LLIronSourceSetOfferwallCallbacks(callback("ironSource offerwall initialized"),
                    callback("ironSource offerwall credits"), callback("ironSource offerwall presented"));
            com.beldavel.LLIronSourceManager.LLIronSourceManager.LLIronSourceSetBannerCallbacks(callback("ironSource banner loaded"),
                    callback("ironSource banner clicked"));
            com.beldavel.LLIronSourceManager.LLIronSourceManager.LLIronSourceSetUserConsent(true);
        });
        ironSourceCall(() -> com.beldavel.LLIronSourceManager.LLIronSourceManager.LLIronSourceLoadBanner(0, 0, 0, 1));
        print("ironSource banner load before init: banner available "
                + com.beldavel.LLIronSourceManager.LLIronSourceManager.LLIronSourceIsBannerAvailable());
        ironSourceCall(() -> com.beldavel.LLIronSourceManager.LLIronSourceManager.LLIronSourceInit("example-app-key"));
        ironSourceCall(com.beldavel.LLIronSourceManager.LLIronSourceManager::LLIronSourceFetchInterstitial);
        ironSourceCall(com.beldavel.LLIronSourceManager.LLIronSourceManager::LLIronSourceShowInterstitial);
        ironSourceCall(com.beldavel.LLIronSourceManager.LLIronSourceManager::LLIronSourceShowVideoAd);
        ironSourceCall(com.beldavel.LLIronSourceManager.LLIronSourceManager::LLIronSourceShowOfferwall);
        ironSourceCall(com.beldavel.LLIronSourceManager.LLIronSourceManager::LLIronSourceReceiveCredits);
        // BannerType (0) at AdPositionBottom (1)
        ironSourceCall(() -> com.beldavel.LLIronSourceManager.LLIronSourceManager.LLIronSourceLoadBanner(0, 0, 0, 1));
        ironSourceCall(com.beldavel.LLIronSourceManager.LLIronSourceManager::LLIronSourceShowBanner);
        ironSourcePrintBanner();
        ironSourceCall(com.beldavel.LLIronSourceManager.LLIronSourceManager::LLIronSourceHideBanner);
        ironSourcePrintBanner();
        ironSourceCall(com.beldavel.LLIronSourceManager.LLIronSourceManager::LLIronSourceValidateIntegration);
        print("ironSource version \"" + com.beldavel.LLIronSourceManager.LLIronSourceManager.LLIronSourceGetVersion() + "\"");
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
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++)
        {
            android.view.View container = content.getChildAt(i);
            if (container instanceof android.view.ViewGroup
                    && ((android.view.ViewGroup) container).getChildAt(0) instanceof com.ironsource.mediationsdk.IronSourceBannerLayout)
            {
                com.ironsource.mediationsdk.IronSourceBannerLayout banner =
                        (com.ironsource.mediationsdk.IronSourceBannerLayout) ((android.view.ViewGroup) container).getChildAt(0);
                int gravity = ((android.widget.FrameLayout.LayoutParams) container.getLayoutParams()).gravity;
                print("ironSource banner " + banner.size + ", its container in the content view at the "
                        + ((gravity & android.view.Gravity.VERTICAL_GRAVITY_MASK) == android.view.Gravity.BOTTOM ? "bottom" : "top")
                        + ", " + (banner.getVisibility() == android.view.View.VISIBLE ? "visible" : "gone"));
            }
        }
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
