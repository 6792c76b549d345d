// Stand-in for the MoPub SDK's MoPubView (banner): loadAd for a non-empty ad unit puts an ad into the
// view, as high as its ad size asks (MATCH_VIEW fills the view), and reports it loaded.
// Callbacks arrive on the main looper.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Map;

public class MoPubView extends FrameLayout
{
    public enum MoPubAdSize
    {
        MATCH_VIEW(-1),
        HEIGHT_50(50),
        HEIGHT_90(90),
        HEIGHT_250(250);

        private final int height;

        MoPubAdSize(int height)
        {
            this.height = height;
        }

        /** The size of that height in dp; any other height follows the view. */
        public static MoPubAdSize valueOf(int height)
        {
            for (MoPubAdSize adSize : values())
            {
                if (adSize.height == height)
                {
                    return adSize;
                }
            }
            return MATCH_VIEW;
        }
    }

    public interface BannerAdListener
    {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    private String adUnitId;
    private BannerAdListener listener;
    private MoPubAdSize adSize = MoPubAdSize.MATCH_VIEW;

    public MoPubView(Context context)
    {
        super(context);
    }

    public void setAdUnitId(String adUnitId)
    {
        this.adUnitId = adUnitId;
    }

    public void setBannerAdListener(BannerAdListener listener)
    {
        this.listener = listener;
    }

    /** Extras would go to mediated networks; there are none here. */
    public void setLocalExtras(Map<String, Object> localExtras)
    {
    }

    /** There is no refresh timer here: an ad stays until the next loadAd. */
    public void setAutorefreshEnabled(boolean autorefreshEnabled)
    {
    }

    public void setAdSize(MoPubAdSize adSize)
    {
        this.adSize = adSize;
    }

    public void loadAd()
    {
        final MoPubView banner = this;
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                // With no listener nothing loads here; the real view loads its ad whether or not a
                // listener is set.
                if (listener == null)
                {
                    return;
                }
                if (adUnitId == null || adUnitId.isEmpty())
                {
                    listener.onBannerFailed(banner, MoPubErrorCode.MISSING_AD_UNIT_ID);
                    return;
                }
                int height = adSize == MoPubAdSize.MATCH_VIEW
                        ? LayoutParams.MATCH_PARENT
                        : Math.round(adSize.height * getResources().getDisplayMetrics().density);
                removeAllViews();
                addView(new View(getContext()), new LayoutParams(LayoutParams.MATCH_PARENT, height));
                listener.onBannerLoaded(banner);
            }
        });
    }

    public void destroy()
    {
        removeAllViews();
        listener = null;
    }
}
