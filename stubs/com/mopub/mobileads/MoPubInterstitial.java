// Stand-in for the MoPub SDK's MoPubInterstitial: a load for a non-empty ad unit succeeds; a show plays
// through at once (shown, impression, dismissed). Callbacks arrive on the main looper.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.mopub.network.ImpressionsEmitter;

import java.util.Map;

public class MoPubInterstitial
{
    public interface InterstitialAdListener
    {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);
    }

    private final String adUnitId;
    private InterstitialAdListener listener;
    private boolean isReady = false;

    /**
     * The activity is ignored in this stub, while MoPub's interstitial keeps it to show the ad.
     */
    public MoPubInterstitial(Activity activity, String adUnitId)
    {
        this.adUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener)
    {
        this.listener = listener;
    }

    /** Extras would go to mediated networks; there are none here. */
    public void setLocalExtras(Map<String, Object> localExtras)
    {
    }

    public boolean isReady()
    {
        return isReady;
    }

    public void load()
    {
        final MoPubInterstitial interstitial = this;
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (adUnitId == null || adUnitId.isEmpty())
                {
                    listener.onInterstitialFailed(interstitial, MoPubErrorCode.MISSING_AD_UNIT_ID);
                    return;
                }
                isReady = true;
                listener.onInterstitialLoaded(interstitial);
            }
        });
    }

    public void show()
    {
        if (!isReady)
        {
            return;
        }
        isReady = false;
        final MoPubInterstitial interstitial = this;
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                // Unlike MoPub, where an interstitial stays up until the user closes it, this stub
                // reports shown and dismissed in one main-looper task and never calls
                // onInterstitialClicked.
                listener.onInterstitialShown(interstitial);
                ImpressionsEmitter.send(adUnitId, "Fullscreen");
                listener.onInterstitialDismissed(interstitial);
            }
        });
    }
}
