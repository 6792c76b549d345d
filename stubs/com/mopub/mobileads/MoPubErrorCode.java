// Stand-in for the MoPub SDK's MoPubErrorCode: why an ad failed to load.
package com.mopub.mobileads;

public enum MoPubErrorCode
{
    /**
     * Only one code here; the real enum has many more.
     */
    MISSING_AD_UNIT_ID
}
