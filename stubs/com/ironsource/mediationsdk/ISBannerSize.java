// Stand-in for the ironSource mediation SDK's banner size (the SDK is not served here): the named sizes
// and a custom width and height, in dp.
package com.ironsource.mediationsdk;

public class ISBannerSize
{
    public static final ISBannerSize BANNER = new ISBannerSize(320, 50);
    public static final ISBannerSize LARGE = new ISBannerSize(320, 90);
    public static final ISBannerSize RECTANGLE = new ISBannerSize(300, 250);
    /** Fits the screen's width; 0 stands for "as wide as the screen". */
    public static final ISBannerSize SMART = new ISBannerSize(0, 50);

    public final int width;
    public final int height;

    public ISBannerSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString()
    {
        return width + "x" + height;
    }
}
