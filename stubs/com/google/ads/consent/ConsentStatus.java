// Stand-in for the Google consent library's ConsentStatus (com.google.ads.consent is not served):
// the consent the user has given; with no consent form here it stays unknown.
package com.google.ads.consent;

public enum ConsentStatus
{
    /**
     * Only UNKNOWN here; the library also has PERSONALIZED and NON_PERSONALIZED.
     */
    UNKNOWN
}
