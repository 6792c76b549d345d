// Stand-in for the MoPub SDK's ImpressionListener: hears each impression, with the ad unit it was for.
package com.mopub.network;

public interface ImpressionListener
{
    void onImpression(String adUnitId, ImpressionData impressionData);
}
