// Stand-in for the ironSource mediation SDK's banner view (the SDK is not served here): a FrameLayout of
// the size it was created with, holding the listener that IronSource.loadBanner reports to.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.sdk.BannerListener;

public class IronSourceBannerLayout extends FrameLayout
{
    public final ISBannerSize size;
    public boolean destroyed;
    BannerListener bannerListener;

    IronSourceBannerLayout(Activity activity, ISBannerSize size)
    {
        super(activity);
        this.size = size;
    }

    public void setBannerListener(BannerListener listener)
    {
        bannerListener = listener;
    }
}
