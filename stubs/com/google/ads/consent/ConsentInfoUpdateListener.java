// Stand-in for the Google consent library's ConsentInfoUpdateListener (com.google.ads.consent is not
// served): told on the main looper how a consent info update ended.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener
{
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
