// Stand-in for the MoPub SDK's MoPubRewardedVideos: a load for a non-empty ad unit succeeds and keeps a
// video for it; a show plays through at once (started, impression, completed with a reward, closed).
// Callbacks arrive on the main looper.
package com.mopub.mobileads;

import android.os.Handler;
import android.os.Looper;

import com.mopub.common.MoPubReward;
import com.mopub.network.ImpressionsEmitter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MoPubRewardedVideos
{
    private static MoPubRewardedVideoListener listener;
    private static final Set<String> loadedAdUnitIds = new HashSet<String>();

    public static void setRewardedVideoListener(MoPubRewardedVideoListener rewardedVideoListener)
    {
        listener = rewardedVideoListener;
    }

    public static boolean hasRewardedVideo(String adUnitId)
    {
        return loadedAdUnitIds.contains(adUnitId);
    }

    public static void loadRewardedVideo(final String adUnitId)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (adUnitId == null || adUnitId.isEmpty())
                {
                    listener.onRewardedVideoLoadFailure(adUnitId, MoPubErrorCode.MISSING_AD_UNIT_ID);
                    return;
                }
                loadedAdUnitIds.add(adUnitId);
                listener.onRewardedVideoLoadSuccess(adUnitId);
            }
        });
    }

    public static void showRewardedVideo(final String adUnitId)
    {
        if (!loadedAdUnitIds.remove(adUnitId))
        {
            return;
        }
        // Started, completed and closed back to back; the real video reports completion only after
        // it is watched.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onRewardedVideoStarted(adUnitId);
                ImpressionsEmitter.send(adUnitId, "Rewarded Video");
                listener.onRewardedVideoCompleted(Collections.singleton(adUnitId), new MoPubReward());
                listener.onRewardedVideoClosed(adUnitId);
            }
        });
    }
}
