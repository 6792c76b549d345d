// Stand-in for the ironSource mediation SDK's entry point IronSource (the SDK is not served here): a plain
// ad service that keeps its listeners and settings and plays each ad through at once. init with a non-empty
// app key readies the units it names; before that, or with an empty key, loads and shows fail with an
// IronSourceError. Every callback arrives on the main looper, as on a device.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class IronSource
{
    private static final String TAG = "IronSource";
    private static final int NOT_INITIALIZED = 508;
    private static final int NO_ADS_TO_SHOW = 509;

    public enum AD_UNIT
    {
        REWARDED_VIDEO,
        INTERSTITIAL,
        OFFERWALL,
        BANNER
    }

    /** What the SDK has been given (app key, units, consent, settings, activity state), by name. */
    public static final Map<String, Object> given = new LinkedHashMap<String, Object>();
    /** Offerwall credits the user holds; none unless a test gives some. */
    public static int offerwallCredits;

    private static final Set<AD_UNIT> readyUnits = EnumSet.noneOf(AD_UNIT.class);
    private static boolean interstitialLoaded;
    private static InterstitialListener interstitialListener;
    private static RewardedVideoListener rewardedVideoListener;
    private static OfferwallListener offerwallListener;

    private static void keep(String name, Object value)
    {
        given.put(name, value);
        Log.d(TAG, name + " = " + value);
    }

    private static void onMainLooper(Runnable callback)
    {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    private static IronSourceError notReady(AD_UNIT unit)
    {
        return new IronSourceError(NOT_INITIALIZED, unit + " is not initialized");
    }

    public static void setInterstitialListener(InterstitialListener listener)
    {
        interstitialListener = listener;
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener)
    {
        rewardedVideoListener = listener;
    }

    public static void setOfferwallListener(OfferwallListener listener)
    {
        offerwallListener = listener;
    }

    /**
     * This and the other setters that call keep only record their value in given and write the
     * debug log; none of them changes how the ads behave.
     */
    public static void setAdaptersDebug(boolean enabled)
    {
        keep("adaptersDebug", enabled);
    }

    public static void shouldTrackNetworkState(Context context, boolean track)
    {
        keep("trackNetworkState", track);
    }

    public static void setConsent(boolean consent)
    {
        keep("consent", consent);
    }

    public static void onPause(Activity activity)
    {
        keep("activity", "paused");
    }

    public static void onResume(Activity activity)
    {
        keep("activity", "resumed");
    }

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits)
    {
        keep("appKey", appKey);
        if (appKey == null || appKey.isEmpty())
        {
            Log.d(TAG, "init failed: empty app key");
            return;
        }
        readyUnits.addAll(Arrays.asList(adUnits));
        keep("adUnits", readyUnits);
        for (AD_UNIT unit : adUnits)
        {
            if (unit == AD_UNIT.REWARDED_VIDEO && rewardedVideoListener != null)
            {
                final RewardedVideoListener listener = rewardedVideoListener;
                // Availability is reported once, as true, and never turns false after a video is
                // shown, whereas the SDK reports false while no video is loaded.
                onMainLooper(() -> listener.onRewardedVideoAvailabilityChanged(true));
            }
            else if (unit == AD_UNIT.OFFERWALL && offerwallListener != null)
            {
                final OfferwallListener listener = offerwallListener;
                onMainLooper(() -> listener.onOfferwallAvailable(true));
            }
        }
    }

    public static void loadInterstitial()
    {
        final InterstitialListener listener = interstitialListener;
        if (!readyUnits.contains(AD_UNIT.INTERSTITIAL))
        {
            if (listener != null)
            {
                onMainLooper(() -> listener.onInterstitialAdLoadFailed(notReady(AD_UNIT.INTERSTITIAL)));
            }
            return;
        }
        interstitialLoaded = true;
        if (listener != null)
        {
            onMainLooper(listener::onInterstitialAdReady);
        }
    }

    public static void showInterstitial()
    {
        final InterstitialListener listener = interstitialListener;
        final boolean loaded = interstitialLoaded;
        interstitialLoaded = false;
        if (listener == null)
        {
            return;
        }
        onMainLooper(() -> {
            if (!loaded)
            {
                listener.onInterstitialAdShowFailed(new IronSourceError(NO_ADS_TO_SHOW, "No interstitial loaded"));
                return;
            }
            listener.onInterstitialAdOpened();
            listener.onInterstitialAdShowSucceeded();
            listener.onInterstitialAdClosed();
        });
    }

    public static void showRewardedVideo()
    {
        final RewardedVideoListener listener = rewardedVideoListener;
        final boolean ready = readyUnits.contains(AD_UNIT.REWARDED_VIDEO);
        if (listener == null)
        {
            return;
        }
        onMainLooper(() -> {
            if (!ready)
            {
                listener.onRewardedVideoAdShowFailed(notReady(AD_UNIT.REWARDED_VIDEO));
                return;
            }
            listener.onRewardedVideoAdOpened();
            // Every show rewards the same fixed placement, one Virtual Item, instead of the
            // placement and reward set up for the app in ironSource.
            listener.onRewardedVideoAdRewarded(new Placement("DefaultRewardedVideo", "Virtual Item", 1));
            listener.onRewardedVideoAdClosed();
        });
    }

    public static void showOfferwall()
    {
        final OfferwallListener listener = offerwallListener;
        if (listener == null)
        {
            return;
        }
        if (readyUnits.contains(AD_UNIT.OFFERWALL))
        {
            // Only the opening is reported. No onOfferwallClosed follows, whereas the SDK sends it
            // when the user leaves the offerwall.
            onMainLooper(listener::onOfferwallOpened);
        }
        else
        {
            onMainLooper(() -> listener.onOfferwallShowFailed(notReady(AD_UNIT.OFFERWALL)));
        }
    }

    public static void getOfferwallCredits()
    {
        final OfferwallListener listener = offerwallListener;
        final int credits = offerwallCredits;
        if (listener == null)
        {
            return;
        }
        if (readyUnits.contains(AD_UNIT.OFFERWALL))
        {
            onMainLooper(() -> listener.onOfferwallAdCredited(credits, credits, true));
        }
        else
        {
            onMainLooper(() -> listener.onGetOfferwallCreditsFailed(notReady(AD_UNIT.OFFERWALL)));
        }
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size)
    {
        return new IronSourceBannerLayout(activity, size);
    }

    public static void loadBanner(final IronSourceBannerLayout banner)
    {
        if (banner == null || banner.destroyed || banner.bannerListener == null)
        {
            Log.d(TAG, "loadBanner: no banner to load into");
            return;
        }
        if (readyUnits.contains(AD_UNIT.BANNER))
        {
            onMainLooper(() -> banner.bannerListener.onBannerAdLoaded());
        }
        else
        {
            onMainLooper(() -> banner.bannerListener.onBannerAdLoadFailed(notReady(AD_UNIT.BANNER)));
        }
    }

    public static void destroyBanner(IronSourceBannerLayout banner)
    {
        banner.destroyed = true;
        banner.bannerListener = null;
    }
}
