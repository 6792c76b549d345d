/*
 * Exercises the MoPub manager through its static entry points under Robolectric: consent, ad
 * loading, showing, banner layout and impression forwarding. Before each test, setUp clears the
 * singleton, builds an activity and registers recording callbacks. Each test then runs init and
 * idles the main looper before checking the list. Every recorded entry holds the callback name
 * followed by the chosen argument values, and in these tests place 0 always holds the ad type: 2
 * for interstitial, 1 for rewarded video and 4 for banner.
 */
package com.beldavel.LLMoPubManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.mopub.common.privacy.ConsentStatus;
import com.mopub.network.ImpressionsEmitter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LLMoPubManagerTest
{
    private final List<String> calls = new ArrayList<String>();
    private ActivityController<LLActivity> controller;

    @Before
    public void setUp() throws Exception
    {
        // The manager is a process-wide singleton; each test starts it afresh, as a new game start would.
        Field instance = LLMoPubManager.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        // Clearing the static field means the calls below work on a new manager, not on the one
        // the previous test left behind.
        instance.set(null, null);
        controller = Robolectric.buildActivity(LLActivity.class).setup();
        // Impression records the ad type and the impression JSON, requested records the ad type,
        // and loaded records the ad type and the load result.
        LLMoPubManager.LLMoPubSetCoreCallbacks(record("impression", 0, 1), record("requested", 0), record("loaded", 0, 2));
        // The two nulls leave the remaining ad callbacks unset, so those events never show up in
        // the list.
        LLMoPubManager.LLMoPubSetAdCallbacks(record("show", 0, 1), record("hide", 0, 1, 2), null, null);
    }

    /** Records the callback's name with the arguments at the given places (times and identifiers vary). */
    private ILLLibSetCallback record(final String name, final int... places)
    {
        // For example, record("loaded", 0, 2) called with arguments (2, x, 1) records "loaded 2
        // 1". An empty string argument leaves a trailing space, as in "hide 2 1 ".
        return args -> {
            StringBuilder call = new StringBuilder(name);
            for (int place : places)
            {
                call.append(' ').append(args[place]);
            }
            calls.add(call.toString());
        };
    }

    private void init(int popup, int[] adTypes, String... adUnitIds)
    {
        // In the order used by bannerLayoutAfterInit, 2 and 4 are the banner size and position.
        // The gdpr callback records three arguments and the window callback records none.
        LLMoPubManager.LLMoPubManagerInit(adTypes, adUnitIds, null, null, 2, 4, 0, 0, 0, 0, popup,
                record("gdpr", 0, 1, 2), record("window"));
        idle();
    }

    private void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ViewGroup bannerLayout()
    {
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // The banner layout is the last child added to the activity's content view.
        return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void initWithoutPopupAppliesTheGameConsentThenLoadsTheAds()
    {
        // Consent is set before init. In the gdpr entry below, the first value 1 is the code that
        // EXPLICIT_NO converts to.
        LLMoPubManager.LLMoPubSetUserConsent(false);
        init(0, new int[] {2}, "interstitial-consent");

        assertEquals(Arrays.asList("gdpr 1 1 ", "requested 2", "loaded 2 1"), calls);
    }

    @Test
    public void initWithPopupShowsTheDialogAndReportsOnTheNextResumeOnly()
    {
        init(1, new int[] {2}, "interstitial-popup");
        // The consent window is reported at once, while the gdpr result and ad loading wait for
        // the activity to resume.
        assertEquals(Arrays.asList("window"), calls);

        controller.pause().resume();
        // A second pause and resume adds nothing: gdpr is reported only once, with 0, the code for
        // UNKNOWN.
        controller.pause().resume();
        idle();
        assertEquals(Arrays.asList("window", "gdpr 0 1 ", "requested 2", "loaded 2 1"), calls);
    }

    @Test
    public void initWithNoUsableAdUnitIdDoesNothing()
    {
        // Ad types 2 and 1 get a null id and an empty id, so no ad is even requested.
        init(0, new int[] {2, 1}, null, "");

        assertEquals(new ArrayList<String>(), calls);
    }

    @Test
    public void consentStatusesConvertToTheGameCodes()
    {
        assertEquals(Arrays.asList(4, 1, 0, 3, 2), Arrays.asList(
                MoPubUtils.ConvertConsentStatusToInt(ConsentStatus.EXPLICIT_YES),
                MoPubUtils.ConvertConsentStatusToInt(ConsentStatus.EXPLICIT_NO),
                MoPubUtils.ConvertConsentStatusToInt(ConsentStatus.UNKNOWN),
                MoPubUtils.ConvertConsentStatusToInt(ConsentStatus.POTENTIAL_WHITELIST),
                MoPubUtils.ConvertConsentStatusToInt(ConsentStatus.DNT)));
    }

    @Test
    public void interstitialShowsOnceThenLoadsTheNextAfterASecond()
    {
        init(0, new int[] {2}, "interstitial-show");
        assertTrue(LLMoPubManager.LLMoPubManagerIsInterstitialAvailable());
        // Drops the calls made during init so that only the calls caused by the show are compared.
        calls.clear();

        LLMoPubManager.LLMoPubManagerShowInterstitial();
        idle();
        assertFalse(LLMoPubManager.LLMoPubManagerIsInterstitialAvailable());
        // The next interstitial is requested one second after the hide, so plain idling would not
        // run it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(Arrays.asList("show 2 1",
                "impression 2 {\"adunit_id\":\"interstitial-show\",\"adunit_format\":\"Fullscreen\"}",
                "hide 2 1 ", "requested 2", "loaded 2 1"), calls);
    }

    @Test
    public void rewardedVideoWatchedToTheEndHidesWithResultOne()
    {
        init(0, new int[] {1}, "video-show");
        assertTrue(LLMoPubManager.LLMoPubManagerIsVideoAvailable());
        calls.clear();

        LLMoPubManager.LLMoPubManagerShowVideo();
        idle();

        assertFalse(LLMoPubManager.LLMoPubManagerIsVideoAvailable());
        // Unlike the interstitial test, no further request or load appears in the recorded calls
        // here.
        assertEquals(Arrays.asList("show 1 1",
                "impression 1 {\"adunit_id\":\"video-show\",\"adunit_format\":\"Rewarded Video\"}",
                "hide 1 1 "), calls);
    }

    @Test
    public void bannerShowsAndHidesItsLayoutWithOneCallbackEach()
    {
        init(0, new int[] {4}, "banner-show");
        assertTrue(LLMoPubManager.LLMoPubBannerAvailable());
        calls.clear();

        LLMoPubManager.LLMoPubShowBanner();
        // A second show or hide while already in that state adds no callback and no change in
        // visibility.
        LLMoPubManager.LLMoPubShowBanner();
        idle();
        assertEquals(View.VISIBLE, bannerLayout().getVisibility());
        LLMoPubManager.LLMoPubHideBanner();
        LLMoPubManager.LLMoPubHideBanner();
        idle();

        assertEquals(View.GONE, bannerLayout().getVisibility());
        assertEquals(Arrays.asList("show 4 1", "hide 4 1 "), calls);
    }

    @Test
    public void bannerShownBeforeAnyLoadLoadsThenShows()
    {
        // Initializes the banner provider directly, skipping LLMoPubManagerInit, so ShowBanner
        // runs before anything has loaded.
        LLMoPubManager.getInstance().getBannerProvider().initialize("banner-early", null, 0, 1, 0, 0);
        LLMoPubManager.LLMoPubShowBanner();
        idle();

        assertEquals(View.VISIBLE, bannerLayout().getVisibility());
        assertEquals(Arrays.asList("requested 4", "loaded 4 1", "show 4 1"), calls);
    }

    /** Starts a fresh manager with one banner; gives its layout's gravity and sizes in px, then the ad's height. */
    private List<Integer> bannerLayoutAfterInit(int bannerSize, int bannerPosition, int customWidth, int customHeight) throws Exception
    {
        // Calling setUp again gives each case a new manager and activity, even though all three
        // cases run inside one test.
        setUp();
        LLMoPubManager.LLMoPubManagerInit(new int[] {4}, new String[] {"banner-layout"}, null, null,
                bannerSize, bannerPosition, customWidth, customHeight, 0, 0, 0, null, null);
        idle();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bannerLayout().getLayoutParams();
        ViewGroup banner = (ViewGroup) bannerLayout().getChildAt(0);
        // Returns the container's gravity, width and height, then the banner's width and height,
        // then the height of the ad view inside the banner.
        return Arrays.asList(params.gravity, params.width, params.height, banner.getLayoutParams().width,
                banner.getLayoutParams().height, banner.getChildAt(0).getLayoutParams().height);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void bannerLayoutTakesItsSizeInPixelsAtItsPosition() throws Exception
    {
        // At xhdpi a dp is 2 px. Size 2 is 728x90 dp; 4 is custom; an unknown size is 320x50. -2 is WRAP_CONTENT.
        assertEquals(Arrays.asList(Gravity.BOTTOM | Gravity.LEFT, 1456, 180, 1456, 180, 180), bannerLayoutAfterInit(2, 4, 0, 0));
        // Custom size 4 at 300x250 dp becomes a 600x500 px banner inside a WRAP_CONTENT container,
        // and the ad view inside it is MATCH_PARENT (-1). Position 3 gives TOP|RIGHT.
        assertEquals(Arrays.asList(Gravity.TOP | Gravity.RIGHT, -2, -2, 600, 500, -1), bannerLayoutAfterInit(4, 3, 300, 250));
        // Size 9 falls back to 320x50 dp, which is 640x100 px, and position 7 gives
        // BOTTOM|CENTER_HORIZONTAL.
        assertEquals(Arrays.asList(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 640, 100, 640, 100, 100), bannerLayoutAfterInit(9, 7, 0, 0));
    }

    @Test
    public void impressionsOfAdUnitsTheManagerDoesNotServeAreDropped()
    {
        init(0, new int[] {2}, "interstitial-known");
        calls.clear();

        // Both impressions are emitted, but only the unit the manager was initialized with reaches
        // the impression callback.
        ImpressionsEmitter.send("another-unit", "Fullscreen");
        ImpressionsEmitter.send("interstitial-known", "Fullscreen");
        idle();

        assertEquals(Arrays.asList(
                "impression 2 {\"adunit_id\":\"interstitial-known\",\"adunit_format\":\"Fullscreen\"}"), calls);
    }
}
