/*
 * Drives the IronSource manager's static entry points under Robolectric and checks which game
 * callbacks it fires and with what arguments. Each test registers callbacks that append to its own
 * list, calls init with an app key, and then idles the main looper so that callbacks posted by the
 * manager have run before the assertions. The manager keeps its callbacks and state across tests,
 * so every test registers its callbacks again, binding them to that test instance's list.
 */
package com.beldavel.LLIronSourceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.vungle.warren.Vungle;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The manager is one per process: it hooks the activity alive when it is first used and builds its
 * banner container once. So the banner test, which ends by destroying that activity, runs first (name
 * order) and is the only one that loads a banner.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LLIronSourceManagerTest
{
    /**
     * A fresh LLActivity, created and brought to the resumed state before each test; the banner
     * test destroys it through this controller.
     */
    private ActivityController<LLActivity> controller;
    private final List<String> calls = new ArrayList<String>();

    @Before
    public void setUp()
    {
        controller = Robolectric.buildActivity(LLActivity.class).setup();
    }

    private ILLLibSetCallback record(final String name)
    {
        // Arrays.toString makes each entry look like "name[a, b]", so a callback fired with no
        // arguments is recorded as "name[]".
        return args -> calls.add(name + Arrays.toString(args));
    }

    private static void idle()
    {
        // Runs everything queued on the main looper; without this, callbacks the manager posts
        // would not be in the list yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void interstitialLoadsShowsOnceAndReloadsAfterClose()
    {
        LLIronSourceManager.LLIronSourceSetInterstitialCallbacks(record("present"), record("dismiss"), record("click"), record("loaded"));
        LLIronSourceManager.LLIronSourceInit("app-key");
        idle();
        LLIronSourceManager.LLIronSourceShowInterstitial();
        // The second show comes before any idling and adds no second "present" to the list.
        LLIronSourceManager.LLIronSourceShowInterstitial();
        idle();
        // Init gives the first "loaded", the first show gives "present", closing the ad gives
        // "dismiss", and the reload after the close gives the last "loaded".
        assertEquals(Arrays.asList("loaded[]", "present[true]", "dismiss[]", "loaded[]"), calls);
        assertTrue(LLIronSourceManager.LLIronSourceIsInterstitialAvailable());
    }

    @Test
    public void videoPresentsThenDismissesRewarded()
    {
        LLIronSourceManager.LLIronSourceSetVideoCallbacks(record("present"), record("click"), record("dismiss"));
        LLIronSourceManager.LLIronSourceInit("app-key");
        idle();
        assertTrue(LLIronSourceManager.LLIronSourceIsVideoAvailable());
        LLIronSourceManager.LLIronSourceShowVideoAd();
        idle();
        assertEquals(Arrays.asList("present[true]", "dismiss[true]"), calls);
    }

    @Test
    public void bannerLoadsOnlyWithAKeySizedAndPlacedAsAskedShowsHidesAndGoesWithTheActivity()
    {
        LLIronSourceManager.LLIronSourceSetBannerCallbacks(record("loaded"), record("click"));
        // With an empty key, the load below must add no view to the activity's content.
        LLIronSourceManager.LLIronSourceInit("");
        LLIronSourceManager.LLIronSourceLoadBanner(4, 90, 728, 4);
        idle();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        assertEquals(0, content.getChildCount());

        LLIronSourceManager.LLIronSourceInit("app-key");
        // CustomBannerType, height, width, AdPositionBottomLeft
        LLIronSourceManager.LLIronSourceLoadBanner(4, 90, 728, 4);
        idle();
        assertEquals(Arrays.asList("loaded[true]"), calls);
        // The banner sits inside a container view, which is the first child of the activity's
        // content view.
        IronSourceBannerLayout first = (IronSourceBannerLayout) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(728, first.size.width);
        assertEquals(90, first.size.height);

        // A second load, here at another size, replaces the first banner and its container.
        LLIronSourceManager.LLIronSourceLoadBanner(4, 50, 320, 4);
        idle();
        // The second load destroyed the first banner, and the content still holds only one
        // container.
        assertTrue(first.destroyed);
        assertEquals(1, content.getChildCount());
        ViewGroup container = (ViewGroup) content.getChildAt(0);
        IronSourceBannerLayout banner = (IronSourceBannerLayout) container.getChildAt(0);
        assertEquals(320, banner.size.width);
        // A newly loaded banner stays GONE until ShowBanner is called.
        assertEquals(View.GONE, banner.getVisibility());

        LLIronSourceManager.LLIronSourceShowBanner();
        // Position 4 from the load call becomes BOTTOM|LEFT gravity on the container, not on the
        // banner.
        assertEquals(Gravity.BOTTOM | Gravity.LEFT, ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity);
        assertEquals(View.VISIBLE, banner.getVisibility());
        LLIronSourceManager.LLIronSourceHideBanner();
        assertEquals(View.GONE, banner.getVisibility());

        // Destroying the activity removes the container from the content, detaches the banner and
        // destroys it.
        controller.pause().stop().destroy();
        assertEquals(0, content.getChildCount());
        assertNull(banner.getParent());
        assertTrue(banner.destroyed);
    }

    @Test
    public void offerwallInitializesPresentsAndReportsTheCreditsHeld()
    {
        LLIronSourceManager.LLIronSourceSetOfferwallCallbacks(record("initialized"), record("credits"), record("present"));
        LLIronSourceManager.LLIronSourceInit("app-key");
        idle();
        LLIronSourceManager.LLIronSourceShowOfferwall();
        // Sets the credit count the library reports; it must be set before ReceiveCredits so that
        // the callback carries 25.
        IronSource.offerwallCredits = 25;
        LLIronSourceManager.LLIronSourceReceiveCredits();
        idle();
        // The credits callback passes the amount first and then a true flag.
        assertEquals(Arrays.asList("initialized[true]", "present[true]", "credits[25, true]"), calls);
    }

    @Test
    public void consentReachesIronSourceAndVungle()
    {
        // Consent needs no init. False reaches IronSource as false under "consent" and reaches
        // Vungle as OPTED_OUT.
        LLIronSourceManager.LLIronSourceSetUserConsent(false);
        assertEquals(false, IronSource.given.get("consent"));
        assertEquals(Vungle.Consent.OPTED_OUT, Vungle.consentStatus);
        LLIronSourceManager.LLIronSourceSetUserConsent(true);
        assertEquals(true, IronSource.given.get("consent"));
        assertEquals(Vungle.Consent.OPTED_IN, Vungle.consentStatus);
    }
}
