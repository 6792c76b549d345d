/*
 * Wraps the IronSource mediation SDK behind static entry points for interstitial, rewarded video,
 * offerwall and banner ads, holding all state in one lazily created instance. Most public static
 * methods forward to a private instance method. SDK listener objects update availability flags and
 * relay each event through its own BeldaVelCallbackProxy. initialize registers the interstitial,
 * rewarded and offerwall listeners and must run before loadBanner, which returns early while no
 * key is stored. Banners live in a FrameLayout added to the activity's content view, and loading,
 * showing and hiding them are posted to the UI thread. The host LLActivity's pause, resume and
 * destroy events are forwarded to the SDK and to banner teardown.
 */
package com.beldavel.LLIronSourceManager;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.ActivityListenerImpl;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;
import com.vungle.warren.Vungle;

import java.util.Timer;
import java.util.TimerTask;

public class LLIronSourceManager {
    private static final String TAG = LLIronSourceManager.class.getSimpleName();
    private static final String IRON_SOURCE_SDK_VERSION = "6.9.1";
    /**
     * Delay in milliseconds before a failed banner is loaded again; 5000 means one retry five
     * seconds after each failure.
     */
    private static final int BANNER_RELOAD_TIME = 5000;

    /**
     * Current banner view, null before the first loadBanner and after destroyBanner;
     * setBannerActive and destroyBanner do nothing while it is null.
     */
    private IronSourceBannerLayout banner;
    /**
     * Application key stored by initialize; loadBanner checks it to decide whether it may run at
     * all.
     */
    private String appId;
    /**
     * Mirrors the SDK's last rewarded-availability report; showVideoAd does nothing while it is
     * false.
     */
    private boolean isVideoAvailable;
    /**
     * Set only when an interstitial reports ready; cleared on load failure, show failure, close,
     * and just before showing.
     */
    private boolean isInterstitialAvailable;
    /**
     * True after the latest banner load succeeded and false after a failure;
     * LLIronSourceIsBannerAvailable returns it as is.
     */
    private boolean isBannerAvailable = false;
    /**
     * Requested visibility, kept apart from the banner so a load that completes later reapplies
     * it; it starts false, so a freshly loaded banner is hidden until LLIronSourceShowBanner.
     */
    private boolean isBannerActive = false;
    private boolean isOfferwallAvailable;
    private BannerSize bannerSize;
    private BannerPosition bannerPosition;
    /**
     * Holds the banner view; created during loadBanner and cleared together with banner in
     * destroyBanner, so it exists whenever banner does.
     */
    private FrameLayout bannerContainer = null;

    /**
     * Track one rewarded playback: set by the opened and rewarded events, then read and cleared
     * when the ad closes.
     */
    private boolean videoCompleted;
    private boolean videoStarted;

    /**
     * Needs LLActivity's instance to exist already, since it registers lifecycle hooks on it; it
     * runs once, on the first entry point that reaches getInstance. The proxies exist from here
     * on, so the callback setters may be called before or after initialize.
     */
    private LLIronSourceManager() {
        LLCustomDebug.logDebug(TAG, "Create LLIronSourceManager");

        // Forwards pause and resume to the SDK with the current activity and tears down the banner
        // when the activity is destroyed.
        LLActivity.getSelfInstance().AddHandler(new ActivityListenerImpl() {
            @Override
            public void onPause() {
                IronSource.onPause(getCurrentActivity());
            }

            @Override
            public void onResume() {
                IronSource.onResume(getCurrentActivity());
            }

            @Override
            public void onDestroy() {
                destroyBanner();
            }
        });

        callbackInterstitialDidPresent = new BeldaVelCallbackProxy();
        callbackInterstitialDidDismiss = new BeldaVelCallbackProxy();
        callbackInterstitialClicked = new BeldaVelCallbackProxy();
        callbackInterstitialLoaded = new BeldaVelCallbackProxy();

        callbackVideoDidPresent = new BeldaVelCallbackProxy();
        callbackVideoDidClicked = new BeldaVelCallbackProxy();
        callbackVideoDidDismiss = new BeldaVelCallbackProxy();

        callbackOfferwallIsInitialized = new BeldaVelCallbackProxy();
        callbackOfferwallCreditsReceived = new BeldaVelCallbackProxy();
        callbackOfferwallDidPresent = new BeldaVelCallbackProxy();

        callbackBannerDidLoad = new BeldaVelCallbackProxy();
        callbackBannerDidClick = new BeldaVelCallbackProxy();
    }

    /**
     * Holder class: the JVM creates the instance when this class is first initialized, which
     * happens on the first getInstance call and is thread-safe by the rules of class
     * initialization.
     */
    private static class Singleton {
        private final static LLIronSourceManager instance = new LLIronSourceManager();

        private static LLIronSourceManager getInstance() {
            return instance;
        }
    }

    private static LLIronSourceManager getInstance() {
        return Singleton.getInstance();
    }

    // Interstitial callbacks
    private BeldaVelCallbackProxy callbackInterstitialDidPresent;
    private BeldaVelCallbackProxy callbackInterstitialDidDismiss;
    private BeldaVelCallbackProxy callbackInterstitialClicked;
    private BeldaVelCallbackProxy callbackInterstitialLoaded;

    // Rewarded video callbacks
    private BeldaVelCallbackProxy callbackVideoDidPresent;
    private BeldaVelCallbackProxy callbackVideoDidClicked;
    private BeldaVelCallbackProxy callbackVideoDidDismiss;

    // Offerwall callbacks
    private BeldaVelCallbackProxy callbackOfferwallIsInitialized;
    private BeldaVelCallbackProxy callbackOfferwallCreditsReceived;
    private BeldaVelCallbackProxy callbackOfferwallDidPresent;

    // Banner callbacks
    private BeldaVelCallbackProxy callbackBannerDidLoad;
    private BeldaVelCallbackProxy callbackBannerDidClick;

    /**
     * Keeps isInterstitialAvailable in step with the SDK and requests a new ad after every close
     * or show failure, without the caller asking.
     */
    private InterstitialListener interstitialListener = new InterstitialListener() {

        @Override
        public void onInterstitialAdReady() {
            LLCustomDebug.logDebug(TAG, "onInterstitialAdReady");
            isInterstitialAvailable = true;
            callbackInterstitialLoaded.OnCallback();
        }

        @Override
        public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
            LLCustomDebug.logDebug(TAG, "onInterstitialAdLoadFailed " + ironSourceError);
            // No retry is scheduled here; the next isInterstitialAvailable or fetch call requests
            // a load again.
            isInterstitialAvailable = false;
        }

        @Override
        public void onInterstitialAdOpened() {
        }

        @Override
        public void onInterstitialAdShowSucceeded() {
            LLCustomDebug.logDebug(TAG, "onInterstitialAdShowSucceeded");
            // The present callback carries true on a successful show and false on a failed one.
            callbackInterstitialDidPresent.OnCallback(true);
        }

        @Override
        public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
            LLCustomDebug.logDebug(TAG, "onInterstitialAdShowFailed " + ironSourceError);
            // The flag is cleared before fetchInterstitial, because that method only loads when no
            // ad is marked ready.
            isInterstitialAvailable = false;
            fetchInterstitial();
            callbackInterstitialDidPresent.OnCallback(false);
        }

        @Override
        public void onInterstitialAdClicked() {
            LLCustomDebug.logDebug(TAG, "onInterstitialAdClicked");
            callbackInterstitialClicked.OnCallback();
        }

        @Override
        public void onInterstitialAdClosed() {
            LLCustomDebug.logDebug(TAG, "onInterstitialAdClosed");
            // Closing consumes the ad, so the flag drops first and a fresh load starts before the
            // dismiss callback runs.
            isInterstitialAvailable = false;
            fetchInterstitial();
            callbackInterstitialDidDismiss.OnCallback();
        }
    };

    private RewardedVideoListener rewardedVideoListener = new RewardedVideoListener() {

        @Override
        public void onRewardedVideoAdOpened() {
            LLCustomDebug.logDebug(TAG, "onRewardedVideoAdOpened");
            // Opening a new playback clears completed, so a reward from an earlier ad cannot carry
            // over to this one.
            videoStarted = true;
            videoCompleted = false;
            callbackVideoDidPresent.OnCallback(true);
        }

        @Override
        public void onRewardedVideoAdClosed() {
            LLCustomDebug.logDebug(TAG, "onRewardedVideoAdClosed");
            // True only when opened and then rewarded both arrived before close. Example: opened
            // sets started true and completed false, rewarded sets completed true, close yields
            // true; closing without the rewarded event yields false. Both flags then reset for the
            // next playback.
            boolean rewarded = videoCompleted && videoStarted;
            videoCompleted = false;
            videoStarted = false;
            callbackVideoDidDismiss.OnCallback(rewarded);

        }

        @Override
        public void onRewardedVideoAvailabilityChanged(boolean available) {
            LLCustomDebug.logDebug(TAG, "onRewardedVideoAvailabilityChanged = " + available);
            isVideoAvailable = available;
        }

        @Override
        public void onRewardedVideoAdStarted() {
        }

        @Override
        public void onRewardedVideoAdEnded() {
        }

        @Override
        public void onRewardedVideoAdRewarded(Placement placement) {
            LLCustomDebug.logDebug(TAG, "onRewardedVideoAdRewarded");
            videoCompleted = true;
        }

        @Override
        public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
            LLCustomDebug.logDebug(TAG, "onRewardedVideoAdShowFailed " + ironSourceError);
            // A failed show reports false through the same present callback that a successful open
            // uses for true.
            callbackVideoDidPresent.OnCallback(false);
        }

        @Override
        public void onRewardedVideoAdClicked(Placement placement) {
            LLCustomDebug.logDebug(TAG, "onRewardedVideoAdClicked");
            callbackVideoDidClicked.OnCallback();
        }
    };

    private BannerListener bannerListener = new BannerListener() {
        @Override
        public void onBannerAdLoaded() {
            LLCustomDebug.logDebug(TAG, "onBannerAdLoaded");
            isBannerAvailable = true;
            // Reapplies the last requested visibility to the new banner; while isBannerActive is
            // false the banner is set to GONE.
            setBannerActive(isBannerActive);
            callbackBannerDidLoad.OnCallback(isBannerAvailable);
        }

        @Override
        public void onBannerAdLoadFailed(IronSourceError error) {
            LLCustomDebug.logDebug(TAG, "onBannerAdLoadFailed " + "code " +
                    error.getErrorCode() + ", message: " + error.getErrorMessage());

            isBannerAvailable = false;

            // Retries on a new Timer thread after BANNER_RELOAD_TIME, hopping back to the UI
            // thread for the SDK call. The banner field is read when the retry runs, not when it
            // is scheduled, so whatever banner is current then gets loaded; a repeated failure
            // schedules another retry five seconds later.
            new Timer().schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            getCurrentActivity().runOnUiThread(
                                    new Runnable() {
                                        public void run() {
                                            IronSource.loadBanner(banner);
                                        }
                                    }
                            );
                        }
                    },
                    BANNER_RELOAD_TIME
            );

            // Failure is reported through the same load callback that reports true on success,
            // here with false.
            callbackBannerDidLoad.OnCallback(isBannerAvailable);
        }

        @Override
        public void onBannerAdClicked() {
            LLCustomDebug.logDebug(TAG, "onBannerAdClicked");
            callbackBannerDidClick.OnCallback();
        }

        @Override
        public void onBannerAdScreenPresented() {
            LLCustomDebug.logDebug(TAG, "onBannerAdScreenPresented");
        }

        @Override
        public void onBannerAdScreenDismissed() {
            LLCustomDebug.logDebug(TAG, "onBannerAdScreenDismissed");
        }

        @Override
        public void onBannerAdLeftApplication() {
        }
    };

    private OfferwallListener offerwallListener = new OfferwallListener() {

        @Override
        public void onOfferwallAvailable(boolean isAvailable) {
            LLCustomDebug.logDebug(TAG, "onOfferwallAvailable " + isAvailable);
            isOfferwallAvailable = isAvailable;
            // Every availability change is relayed through the initialized callback with the new
            // value, so it can fire more than once.
            callbackOfferwallIsInitialized.OnCallback(isOfferwallAvailable);
        }

        @Override
        public void onOfferwallOpened() {
            LLCustomDebug.logDebug(TAG, "onOfferwallOpened");
            sendOfferwallPresentCallback(true);
        }

        @Override
        public void onOfferwallShowFailed(IronSourceError error) {
            LLCustomDebug.logDebug(TAG, "onOfferwallShowFailed: " + error);
            sendOfferwallPresentCallback(false);
        }

        @Override
        public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
            // Forwards the running total and its flag, not the per-event credits; returning true
            // reports to the SDK that the credits were accepted.
            LLCustomDebug.logDebug(TAG, "onOfferwallAdCredited with credits " + credits +
                    ", totalCredits " + totalCredits + ", totalCreditsFlag " + totalCreditsFlag);
            callbackOfferwallCreditsReceived.OnCallback(totalCredits, totalCreditsFlag);
            return true;
        }

        @Override
        public void onGetOfferwallCreditsFailed(IronSourceError error) {
            LLCustomDebug.logDebug(TAG, "onGetOfferwallCreditsFailed: " + error);
        }

        @Override
        public void onOfferwallClosed() {
        }
    };

    /**
     * Listeners are set before init, so events from the start of the session reach them. Banners
     * are not among the units initialized here; loadBanner initializes that unit itself. The first
     * interstitial load starts right away, so later availability checks can find one ready.
     */
    private void initialize(String applicationKey) {
        LLCustomDebug.logDebug(TAG, "Initialize");

        this.appId = applicationKey;

        IronSource.setInterstitialListener(interstitialListener);
        IronSource.setRewardedVideoListener(rewardedVideoListener);
        IronSource.setOfferwallListener(offerwallListener);
        IronSource.setAdaptersDebug(false);
        IronSource.shouldTrackNetworkState(getCurrentActivity(), true);

        IronSource.init(
                getCurrentActivity(),
                appId,
                IronSource.AD_UNIT.INTERSTITIAL,
                IronSource.AD_UNIT.REWARDED_VIDEO,
                IronSource.AD_UNIT.OFFERWALL);

        IronSource.loadInterstitial();
    }

    /**
     * Sends the same consent to IronSource and, through reflection, to five mediated networks.
     * Each network has its own try block, so a missing SDK or changed signature only logs and the
     * remaining networks still get the value.
     */
    private void setConsent(boolean consent) {
        LLCustomDebug.logDebug(TAG, "setConsent " + consent);

        // Pass user consent directly to IronSource
        IronSource.setConsent(consent);

        // Pass user consent to AppLovin, if present
        try {
            Class<?> classOfApplovinPrivacySettings = Class.forName("com.applovin.sdk.AppLovinPrivacySettings");
            // Static method invoked by reflection; the receiver argument is ignored for static
            // methods.
            classOfApplovinPrivacySettings.getMethod("setHasUserConsent", new Class[]{boolean.class, Context.class}).invoke(classOfApplovinPrivacySettings, consent, getCurrentActivity());
            LLCustomDebug.logDebug(TAG, "Applovin. Consent has been set");
        } catch (Exception e) {
            LLCustomDebug.logDebug(TAG, "AppLovin. Consent no set. Cause: " + e);
        }

        // Restrict data collection in Chartboost when consent is not given
        try {
            Class<?> classOfChartboost = Class.forName("com.chartboost.sdk.Chartboost");
            // Chartboost takes a restrict flag, so the value is inverted: consent true passes
            // false.
            classOfChartboost.getMethod("restrictDataCollection", Context.class, boolean.class).invoke(classOfChartboost, getCurrentActivity(), !consent);
            LLCustomDebug.logDebug(TAG, "Chartboost. Consent has been set");
        } catch (Exception e) {
            LLCustomDebug.logDebug(TAG, "Chartboost. Consent no set. Cause: " + e);
        }

        // Pass user consent to Tapjoy, if present
        try {
            Class<?> classOfTapjoy = Class.forName("com.tapjoy.Tapjoy");
            // Tapjoy takes the consent as a string, "1" for true and "0" for false.
            classOfTapjoy.getMethod("setUserConsent", new Class[]{String.class}).invoke(classOfTapjoy, (consent ? "1" : "0"));
            LLCustomDebug.logDebug(TAG, "Tapjoy. Consent has been set");
        } catch (Exception e) {
            LLCustomDebug.logDebug(TAG, "Tapjoy. Consent no set. Cause: " + e);
        }

        // Pass user consent to UnityAds, if present
        try {
            Class<?> classOfUnityMetaData = Class.forName("com.unity3d.ads.metadata.MetaData");
            // Unity's metadata is an instance built with the activity; the consent is stored on it
            // under the key gdpr.consent.
            Object unityMetaData = classOfUnityMetaData.getConstructor(new Class[]{Context.class}).newInstance(getCurrentActivity());
            classOfUnityMetaData.getMethod("set", new Class[]{String.class, Object.class}).invoke(unityMetaData, "gdpr.consent", consent);
            LLCustomDebug.logDebug(TAG, "UnityAds. Consent has been set");
        } catch (Exception e) {
            LLCustomDebug.logDebug(TAG, "UnityAds. Consent no set. Cause: " + e);
        }

        // Pass user consent to Vungle, if present
        try {
            Class<?> classOfVungle = Class.forName("com.vungle.warren.Vungle");
            if (classOfVungle == null) {
                throw new ClassNotFoundException("com.vungle.warren.Vungle");
            }
            // Vungle's enum is referenced directly, with true mapped to OPTED_IN and false to
            // OPTED_OUT.
            classOfVungle.getMethod("updateConsentStatus", new Class[]{Vungle.Consent.class, String.class}).invoke(classOfVungle, consent ? Vungle.Consent.OPTED_IN : Vungle.Consent.OPTED_OUT, "");
            LLCustomDebug.logDebug(TAG, "Vungle. Consent has been set");
        } catch (Exception e) {
            LLCustomDebug.logDebug(TAG, "Vungle. Consent no set. Cause: " + e);
        }
    }

    /**
     * Each setter replaces the callback inside the existing proxies, all in SaveThread mode;
     * calling one again replaces the earlier callbacks.
     */
    private void setInterstitialCallbacks(ILLLibSetCallback interstitialDidPresent, ILLLibSetCallback interstitialDidDismiss, ILLLibSetCallback interstitialClicked, ILLLibSetCallback interstitialLoaded) {
        callbackInterstitialDidPresent.setCallback(interstitialDidPresent, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        callbackInterstitialDidDismiss.setCallback(interstitialDidDismiss, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        callbackInterstitialClicked.setCallback(interstitialClicked, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        callbackInterstitialLoaded.setCallback(interstitialLoaded, BeldaVelCallbackProxy.HandlerMode.SaveThread);
    }

    private void setVideoCallbacks(ILLLibSetCallback videoDidPresent, ILLLibSetCallback videoClicked, ILLLibSetCallback videoDidDismiss) {
        callbackVideoDidPresent.setCallback(videoDidPresent, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        callbackVideoDidClicked.setCallback(videoClicked, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        callbackVideoDidDismiss.setCallback(videoDidDismiss, BeldaVelCallbackProxy.HandlerMode.SaveThread);
    }

    private void setBannerCallbacks(ILLLibSetCallback bannerDidLoad, ILLLibSetCallback bannerClicked) {
        callbackBannerDidLoad.setCallback(bannerDidLoad, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        callbackBannerDidClick.setCallback(bannerClicked, BeldaVelCallbackProxy.HandlerMode.SaveThread);
    }

    private void setOfferwallCallbacks(ILLLibSetCallback offerwallIsInitialized, ILLLibSetCallback offerwallCreditsReceived, ILLLibSetCallback offerwallDidPresent) {
        callbackOfferwallIsInitialized.setCallback(offerwallIsInitialized, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        callbackOfferwallCreditsReceived.setCallback(offerwallCreditsReceived, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        callbackOfferwallDidPresent.setCallback(offerwallDidPresent, BeldaVelCallbackProxy.HandlerMode.SaveThread);
    }

    private void validateIntegration() {
        IntegrationHelper.validateIntegration(getCurrentActivity());
    }

    /**
     * Always LLActivity's instance, so every SDK and view call uses that one activity.
     */
    private Activity getCurrentActivity() {
        return LLActivity.getSelfInstance();
    }

    /**
     * A query with a side effect: when nothing is ready it starts a load and still returns false
     * for this call, so a caller that polls sees true once onInterstitialAdReady fires.
     */
    private boolean isInterstitialAvailable() {
        if (!isInterstitialAvailable) {
            fetchInterstitial();
        }

        return isInterstitialAvailable;
    }

    /**
     * Loads only when no ad is marked ready, so repeated calls while one is ready do nothing.
     */
    private void fetchInterstitial() {
        if (!isInterstitialAvailable) {
            IronSource.loadInterstitial();
        }
    }

    /**
     * Clears the flag before showing, so a second call before the next ready event is ignored;
     * with no ad ready it does nothing and sends no callback.
     */
    private void showInterstitial() {
        if (isInterstitialAvailable) {
            isInterstitialAvailable = false;
            IronSource.showInterstitial();
        }
    }

    private boolean isOfferwallAvailable() {
        return isOfferwallAvailable;
    }

    /**
     * Shows only when the last availability report was true; otherwise it logs and returns without
     * any callback.
     */
    private void showOfferwall() {
        LLCustomDebug.logDebug(TAG, "Show offerwall. Availability: " + isOfferwallAvailable());
        if (isOfferwallAvailable()) {
            IronSource.showOfferwall();
        }
    }

    /**
     * Shared by the opened event (true) and the show-failed event (false).
     */
    private void sendOfferwallPresentCallback(boolean wasReceived) {
        if (callbackOfferwallDidPresent != null) {
            callbackOfferwallDidPresent.OnCallback(wasReceived);
        }
    }

    /**
     * Records the request even while no banner exists, so it takes effect when a banner later
     * loads. Showing first sets the container gravity from the stored position, then makes the
     * banner visible.
     */
    private void setBannerActive(boolean isBannerActive) {
        this.isBannerActive = isBannerActive;

        if (banner != null) {
            if (isBannerActive) {
                LLCustomDebug.logDebug(TAG, "Show banner");
                this.showBannerContainer(bannerPosition);
                banner.setVisibility(View.VISIBLE);
            } else {
                LLCustomDebug.logDebug(TAG, "Hide banner");
                banner.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Size handed to createBanner, set by the switch in loadBanner on each call.
     */
    private ISBannerSize ironSourceBannerSize;

    /**
     * Does nothing until initialize has stored a non-empty key. Each call destroys the previous
     * banner and its container, then creates a new banner in a new container.
     */
    private void loadBanner(final BannerSize bannerSize, int width, int height, final BannerPosition bannerPosition) {
        if (appId == null || appId.isEmpty()) {
            return;
        }

        // Initializes the banner unit on every load, using the key stored by initialize.
        IronSource.init(getCurrentActivity(), appId, IronSource.AD_UNIT.BANNER);
        this.bannerSize = bannerSize;
        this.bannerPosition = bannerPosition;

        // Maps the enum to an SDK size; width and height matter only for CustomBannerType, where
        // width 320 and height 90 give a 320x90 size.
        switch (this.bannerSize) {
            case BannerType:
                ironSourceBannerSize = ISBannerSize.BANNER;
                break;
            case RectangleType:
                ironSourceBannerSize = ISBannerSize.RECTANGLE;
                break;
            case LargeBannerType:
                ironSourceBannerSize = ISBannerSize.LARGE;
                break;
            case SmartBannerType:
                ironSourceBannerSize = ISBannerSize.SMART;
                break;
            case CustomBannerType:
                ironSourceBannerSize = new ISBannerSize(width, height);
                break;
        }

        // The old banner and its container are removed before the new banner is created, so at
        // most one banner is attached at a time.
        destroyBanner();
        banner = IronSource.createBanner(getCurrentActivity(), ironSourceBannerSize);
        banner.setBannerListener(bannerListener);

        // The container and its child banner are attached to the current activity's content view;
        // it starts with no gravity until showBannerContainer sets one.
        if (bannerContainer == null) {
            createBannerContainer();
        }
        // The result arrives in bannerListener, which sets the availability flag and applies the
        // stored visibility.
        IronSource.loadBanner(banner);
    }

    /**
     * Builds a full-width, wrap-height FrameLayout holding the current banner as its only child
     * and appends it to android.R.id.content, where a later child draws above earlier ones; banner
     * must already be set.
     */
    private void createBannerContainer() {
        FrameLayout view = getCurrentActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        bannerContainer = new FrameLayout(getCurrentActivity());
        FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        bannerContainer.setLayoutParams(adParams);

        ViewGroup.LayoutParams adParamsToLay = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        this.bannerContainer.addView(banner, 0, adParamsToLay);

        view.addView(bannerContainer);
    }


    /**
     * Converts dp to pixels rounded to the nearest whole pixel; at a density of 2.0, 50 becomes
     * 100.
     */
    private int convertDpToPixels(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getCurrentActivity().getResources().getDisplayMetrics()));
    }

    /**
     * Replaces the container's layout params, keeping full width and wrap height and adding the
     * gravity for the position, which the content FrameLayout uses to pin the container to an
     * edge.
     */
    private void showBannerContainer(BannerPosition bannerPosition) {
        FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        adParams.gravity = getLayoutGravityForPositionCode(bannerPosition);
        this.bannerContainer.setLayoutParams(adParams);
    }

    /**
     * Each of the six positions maps to a vertical edge plus a horizontal alignment, so
     * AdPositionBottomRight gives BOTTOM|RIGHT. The return after the switch is the top-centre
     * default the compiler requires; a null position throws from the switch instead.
     */
    private static int getLayoutGravityForPositionCode(BannerPosition position) {
        switch (position) {
            case AdPositionTop:
                return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            case AdPositionTopLeft:
                return Gravity.TOP | Gravity.LEFT;
            case AdPositionTopRight:
                return Gravity.TOP | Gravity.RIGHT;
            case AdPositionBottom:
                return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            case AdPositionBottomLeft:
                return Gravity.BOTTOM | Gravity.LEFT;
            case AdPositionBottomRight:
                return Gravity.BOTTOM | Gravity.RIGHT;
        }
        return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    }

    /**
     * Detaches the container from the content view, then the banner from its own parent, before
     * the SDK destroys it; this runs from the activity's onDestroy and before each new banner. The
     * container goes with the banner, so the next load builds one in the current activity.
     */
    private void destroyBanner() {
        if (banner != null) {
            // Removes the container from the content view first, then removes the banner from its
            // own parent if it still has one.
            FrameLayout view = (FrameLayout) bannerContainer.getParent();
            view.removeView(bannerContainer);

            if (banner.getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) banner.getParent();
                parent.removeView(banner);
            }
            IronSource.destroyBanner(banner);
            banner = null;
            bannerContainer = null;
        }
    }

    private boolean isVideoAvailable() {
        return isVideoAvailable;
    }

    /**
     * Relies on the SDK's availability report; while no rewarded video is available it does
     * nothing and sends no callback.
     */
    private void showVideoAd() {
        if (isVideoAvailable) {
            IronSource.showRewardedVideo();
        }
    }

    /**
     * Returns the fixed string in IRON_SOURCE_SDK_VERSION rather than asking the SDK.
     */
    private String getVersion() {
        return IRON_SOURCE_SDK_VERSION;
    }

    /**
     * Entry points that load, show or hide a banner post their work to the UI thread; the others,
     * including this one, run on the caller's thread.
     */
    public static void LLIronSourceInit(final String applicationKey) {
        getInstance().initialize(applicationKey);
    }

    public static void LLIronSourceSetUserConsent(final boolean consent) {
        getInstance().setConsent(consent);
    }

    public static void LLIronSourceSetInterstitialCallbacks(final ILLLibSetCallback interstitialDidPresent, final ILLLibSetCallback interstitialDidDismiss, final ILLLibSetCallback interstitialClicked, final ILLLibSetCallback interstitialLoaded) {
        getInstance().setInterstitialCallbacks(interstitialDidPresent, interstitialDidDismiss, interstitialClicked, interstitialLoaded);
    }

    public static void LLIronSourceSetVideoCallbacks(final ILLLibSetCallback videoDidPresent, final ILLLibSetCallback videoClicked, final ILLLibSetCallback videoDidDismiss) {
        getInstance().setVideoCallbacks(videoDidPresent, videoClicked, videoDidDismiss);
    }

    public static void LLIronSourceSetBannerCallbacks(final ILLLibSetCallback bannerDidLoad, final ILLLibSetCallback bannerClicked) {
        getInstance().setBannerCallbacks(bannerDidLoad, bannerClicked);
    }

    public static void LLIronSourceSetOfferwallCallbacks(final ILLLibSetCallback offerwallIsInitialized, final ILLLibSetCallback offerwallCreditsReceived, final ILLLibSetCallback offerwallDidPresent) {
        getInstance().setOfferwallCallbacks(offerwallIsInitialized, offerwallCreditsReceived, offerwallDidPresent);
    }

    public static void LLIronSourceFetchInterstitial() {
        getInstance().fetchInterstitial();
    }

    public static void LLIronSourceShowInterstitial() {
        getInstance().showInterstitial();
    }

    public static boolean LLIronSourceIsInterstitialAvailable() {
        return getInstance().isInterstitialAvailable();
    }

    public static void LLIronSourceShowVideoAd() {
        getInstance().showVideoAd();
    }

    public static void LLIronSourceShowOfferwall() {
        getInstance().showOfferwall();
    }

    public static boolean LLIronSourceIsVideoAvailable() {
        return getInstance().isVideoAvailable();
    }

    /**
     * The ints are enum ordinals: bannerSizeType indexes BannerSize (0 to 4) and bannerPosition
     * indexes BannerPosition (0 to 5), and an index out of range throws on the UI thread. Height
     * comes before width here, while loadBanner takes width first. Example: (4, 90, 320, 1) loads
     * a 320x90 custom banner that shows at bottom centre.
     */
    public static void LLIronSourceLoadBanner(final int bannerSizeType, final int bannerHeight, final int bannerWidth, final int bannerPosition) {
        getInstance().getCurrentActivity().runOnUiThread(
                new Runnable() {
                    public void run() {
                        getInstance().loadBanner(BannerSize.values()[bannerSizeType], bannerWidth, bannerHeight, BannerPosition.values()[bannerPosition]);
                    }
                }
        );
    }

    /**
     * Reads the flag directly, without starting a load.
     */
    public static boolean LLIronSourceIsBannerAvailable() {
        return getInstance().isBannerAvailable;
    }

    /**
     * Posted to the UI thread because it changes view layout and visibility.
     */
    public static void LLIronSourceShowBanner() {
        getInstance().getCurrentActivity().runOnUiThread(
                new Runnable() {
                    public void run() {
                        getInstance().setBannerActive(true);
                    }
                }
        );
    }

    public static void LLIronSourceHideBanner() {
        getInstance().getCurrentActivity().runOnUiThread(
                new Runnable() {
                    public void run() {
                        getInstance().setBannerActive(false);
                    }
                }
        );
    }

    public static void LLIronSourceValidateIntegration() {
        getInstance().validateIntegration();
    }

    public static String LLIronSourceGetVersion() {
        return getInstance().getVersion();
    }

    /**
     * Asks the SDK for offerwall credits; results come back through offerwallListener.
     */
    public static void LLIronSourceReceiveCredits() {
        IronSource.getOfferwallCredits();
    }

    /**
     * Ordinal order is part of the interface, since LLIronSourceLoadBanner indexes values() with
     * the caller's int; reordering the constants changes what each int selects.
     */
    public enum BannerSize {
        BannerType,
        LargeBannerType,
        RectangleType,
        SmartBannerType,
        CustomBannerType;
    }

    /**
     * Ordinals are indexed the same way by LLIronSourceLoadBanner, so 1 selects AdPositionBottom.
     */
    public enum BannerPosition {
        AdPositionTop,
        AdPositionBottom,
        AdPositionTopLeft,
        AdPositionTopRight,
        AdPositionBottomLeft,
        AdPositionBottomRight,
    }
}
