/*
 * Wraps the MoPub rewarded-video SDK for one ad unit and turns its listener events into the base
 * provider's requested, load, show, click and hide callbacks. initialize must succeed with a
 * non-empty unit id first; until then isAvailable, load and show exit early. load and show hop to
 * the UI thread through MoPubUtils, and load(int) adds a delay, used to retry 5 seconds after a
 * failed load and to preload 1 second after a close. show resets per-show flags that the start,
 * completion and close callbacks then fill in to pick the hide result.
 */
package com.beldavel.LLMoPubManager;

import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;

import java.util.Map;
import java.util.Set;

class MoPubRewardedVideoProvider extends MoPubAdsProvider implements MoPubRewardedVideoListener
{
    private static final String TAG = MoPubRewardedVideoProvider.class.getSimpleName();

    /**
     * Milliseconds, handed to load(int) as the Handler posting delay.
     */
    private static final int DEFAULT_DELAY_AFTER_LOADING_FAILED = 5000;
    private static final int DEFAULT_DELAY_AFTER_SHOW_COMPLETE  = 1000;

    @NonNull
    private                    String  _adUnitId            = "";
    private                    boolean _isProviderAvailable = false;
    /**
     * True while a delayed load is pending, so repeated load(delay) calls during that window
     * schedule nothing extra.
     */
    private                    boolean _isLoadingDelayed    = false;
    private                    boolean _isWatched           = false;
    private                    boolean _isClicked           = false;
    private                    boolean _isShowing           = false;

    public MoPubRewardedVideoProvider()
    {
        super(REWARDED_VIDEO_AD_TYPE);
    }

    void initialize(@Nullable String adUnitId, @Nullable Map<String, Object> providerInfo)
    {
        // An empty or null id leaves the provider unavailable and never registers this listener,
        // so no MoPub callbacks arrive for it.
        if (adUnitId != null && !adUnitId.isEmpty())
        {
            _isProviderAvailable = true;
            _adUnitId            = adUnitId;

            // set ad listener
            MoPubRewardedVideos.setRewardedVideoListener(this);
        }
        else
        {
            Log.e(TAG, "adUnitId is null or empty.");
        }
    }

    private boolean assertProviderAvailable()
    {
        if (!_isProviderAvailable)
        {
            Log.d(TAG, "ads provider is not available for use.");
            return false;
        }
        return true;
    }

    public boolean isAvailable()
    {
        if (!assertProviderAvailable()) return false;

        return MoPubRewardedVideos.hasRewardedVideo(_adUnitId);
    }

    public void load()
    {
        // In case of call from unity main thread.
        MoPubUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!assertProviderAvailable()) return;

                // An already cached ad needs no request, so neither the requested callback nor a
                // new load fires.
                if (MoPubRewardedVideos.hasRewardedVideo(_adUnitId))
                {
                    return;
                }

                invokeAdRequestedCallback();

                MoPubRewardedVideos.loadRewardedVideo(_adUnitId);
            }
        });
    }

    /**
     * The checks run on the caller's thread; a zero or negative delay falls through to the
     * immediate load.
     */
    public void load(final int delay)
    {
        if (!assertProviderAvailable()) return;

        if (MoPubRewardedVideos.hasRewardedVideo(_adUnitId))
        {
            return;
        }

        if (delay <= 0)
        {
            load();
            return;
        }

        if (!_isLoadingDelayed)
        {
            _isLoadingDelayed = true;

            // Use a handler to load ad after a delay.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Cleared before loading so a later failure or close can schedule another
                    // delayed load.
                    _isLoadingDelayed = false;
                    load();
                }
            }, delay);
        }
    }

    public void show()
    {
        // In case of call from unity main thread.
        MoPubUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!assertProviderAvailable()) return;

                if (!MoPubRewardedVideos.hasRewardedVideo(_adUnitId)) return;

                // Cleared for every show so a completion or start from an earlier ad cannot affect
                // this one's hide result.
                _isWatched = false;
                _isClicked = false;
                _isShowing = false;

                // Show ad process
                MoPubRewardedVideos.showRewardedVideo(_adUnitId);
            }
        });
    }

    /******************** MoPub Ads callback(implements MoPubRewardedVideoListener) ********************/
    @Override
    public void onRewardedVideoLoadSuccess(@NonNull String adUnitId)
    {
        Log.d(TAG, "onRewardedVideoLoadSuccess: ");
        invokeAdLoadCallback(RESULT_SUCCEEDED);
    }

    @Override
    public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode)
    {
        Log.d(TAG, "onRewardedVideoLoadFailure: error code = " + errorCode.toString());
        invokeAdLoadCallback(RESULT_FAILED, errorCode.toString());

        // Retry automatically after the specific delay time.
        load(DEFAULT_DELAY_AFTER_LOADING_FAILED);
    }

    @Override
    public void onRewardedVideoStarted(@NonNull String adUnitId)
    {
        Log.d(TAG, "onRewardedVideoStarted: ");
        _isShowing = true;
        invokeAdShowCallback(RESULT_SUCCEEDED);
    }

    @Override
    public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode)
    {
        Log.d(TAG, "onRewardedVideoPlaybackError: error code = " + errorCode.toString());

        _isShowing = false;
        invokeAdShowCallback(RESULT_FAILED, errorCode.toString());
    }

    @Override
    public void onRewardedVideoClosed(@NonNull String adUnitId)
    {
        Log.d(TAG, "onRewardedVideoClosed: ");

        // Captured before clearing so the hide result reflects this ad; a video that hit a
        // playback error already has _isShowing false, so closing it fires no hide callback.
        boolean isVideoShowing = _isShowing;

        _isShowing = false;
        // If an ad is already cached, load(int) returns without scheduling anything.
        load(DEFAULT_DELAY_AFTER_SHOW_COMPLETE);// Preload the next ad after 1 second
        if (isVideoShowing)
        {
            // Completed playback yields success; closing early, e.g. started but never completed,
            // yields RESULT_SKIP with a reason.
            if (_isWatched)
            {
                invokeAdHideCallback(RESULT_SUCCEEDED, "");
            }
            else
            {
                invokeAdHideCallback(RESULT_SKIP, "Not fully watched");
            }
        }
    }

    @Override
    public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward)
    {
        Log.d(TAG, "onRewardedVideoCompleted: ");
        // Only recorded here; the reward outcome is reported later by onRewardedVideoClosed.
        _isWatched = true;
    }

    @Override
    public void onRewardedVideoClicked(@NonNull String adUnitId)
    {
        Log.d(TAG, "onRewardedVideoClicked: ");
        _isClicked = true;
        invokeAdClickedCallback();
    }
}
