/*
 * Wraps one SDK interstitial. initialize creates it for an ad unit, and its isReady state decides
 * whether loading is skipped, whether showing is allowed and what isAvailable returns. Load and
 * show run on the UI thread. SDK callbacks report load, show, hide and click results, retry a
 * failed load after five seconds and load the next ad one second after a dismissal.
 */
package com.beldavel.LLMoPubManager;

import android.os.Handler;
import android.util.Log;

import androidx.annotation.Nullable;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.Map;

class MoPubInterstitialProvider extends MoPubAdsProvider implements MoPubInterstitial.InterstitialAdListener
{
    private static final String TAG = MoPubInterstitialProvider.class.getSimpleName();
    private static final int DEFAULT_DELAY_AFTER_SHOW_COMPLETE = 1000; //ms
    private static final int DEFAULT_DELAY_AFTER_LOADING_FAILED = 5000; //ms

    /**
     * Null until initialize receives a non-empty ad unit id; assertProviderAvailable treats null
     * as unavailable.
     */
    private MoPubInterstitial _interstitial;
    /**
     * Keeps repeated load(int) calls from scheduling more than one pending delayed load.
     */
    private boolean _isLoadingDelayed = false;
    /**
     * Cleared at each show and set on click.
     */
    private boolean _isClicked = false;

    public MoPubInterstitialProvider()
    {
        super(INTERSTITIAL_AD_TYPE);
    }

    void initialize(@Nullable String adUnitId, @Nullable Map<String, Object> localExtras)
    {
        if (adUnitId == null || adUnitId.isEmpty())
        {
            Log.e(TAG, "adUnitId is null or empty.");
            return;
        }

        _interstitial = new MoPubInterstitial(MoPubUtils.getMainActivity(), adUnitId);
        _interstitial.setInterstitialAdListener(this);
        _interstitial.setLocalExtras(localExtras);
    }

    private boolean assertProviderAvailable()
    {
        if (_interstitial == null)
        {
            Log.d(TAG, "ads provider is not available for use.");
            return false;
        }

        return true;
    }

    @Override
    public boolean isAvailable()
    {
        if (!assertProviderAvailable())
        {
            return false;
        }

        return _interstitial.isReady();
    }

    @Override
    public void load()
    {
        MoPubUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!assertProviderAvailable())
                {
                    return;
                }

                if (_interstitial.isReady())
                {
                    return;
                }

                // The requested callback fires only when no ad is already ready.
                invokeAdRequestedCallback();
                _interstitial.load();
            }
        });
    }

    @Override
    public void load(int delay)
    {
        if (!assertProviderAvailable())
        {
            return;
        }

        // Checked on the caller's thread before scheduling, so a ready ad schedules nothing.
        if (_interstitial.isReady())
        {
            return;
        }

        if (delay <= 0)
        {
            load();
        }
        else
        {
            if (_isLoadingDelayed)
            {
                return;
            }

            _isLoadingDelayed = true;

            // new Handler() posts the delayed load to the calling thread's Looper; load then moves
            // to the UI thread.
            new Handler().postDelayed(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Cleared before load so that a failure of this load can schedule
                            // another retry.
                            _isLoadingDelayed = false;
                            load();
                        }
                    },
                    delay);
        }
    }

    @Override
    public void show()
    {
        MoPubUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!assertProviderAvailable())
                {
                    return;
                }

                // Showing without a ready ad does nothing and fires no callback.
                if (!_interstitial.isReady())
                {
                    return;
                }

                _isClicked = false;
                _interstitial.show();
            }
        });
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial)
    {
        Log.d(TAG, "onInterstitialLoaded: ");
        invokeAdLoadCallback(RESULT_SUCCEEDED);
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode)
    {
        Log.d(TAG, "onInterstitialFailed: error code = " + errorCode.toString());
        invokeAdLoadCallback(RESULT_FAILED, errorCode.toString());
        // Retries after 5000 ms; the pending flag prevents stacked retries.
        load(DEFAULT_DELAY_AFTER_LOADING_FAILED);
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial)
    {
        Log.d(TAG, "onInterstitialShown: ");
        invokeAdShowCallback(RESULT_SUCCEEDED);
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial)
    {
        Log.d(TAG, "onInterstitialDismissed: ");
        // The next ad is requested one second after dismissal, and the hide callback fires after
        // that request is scheduled.
        load(DEFAULT_DELAY_AFTER_SHOW_COMPLETE);
        invokeAdHideCallback(RESULT_SUCCEEDED);
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial)
    {
        Log.d(TAG, "onInterstitialClicked: ");
        _isClicked = true;
        invokeAdClickedCallback();
    }
}
