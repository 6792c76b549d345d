// Stand-in for the Vungle SDK's Vungle class (the SDK is not served here): keeps the consent status it is
// given, which the ironSource manager passes on by reflection.
package com.vungle.warren;

import android.util.Log;

public class Vungle
{
    public enum Consent
    {
        OPTED_IN,
        OPTED_OUT
    }

    public static Consent consentStatus;
    public static String consentMessageVersion;

    public static void updateConsentStatus(Consent status, String consentMessageVersion)
    {
        consentStatus = status;
        Vungle.consentMessageVersion = consentMessageVersion;
        Log.d("Vungle", "updateConsentStatus " + status + " (" + consentMessageVersion + ")");
    }
}
