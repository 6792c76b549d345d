// Stand-in for the Google consent library's ConsentInformation (com.google.ads.consent is not
// served): with no consent server here, "in the EEA or unknown" follows the device's country.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ConsentInformation
{
    // The European Economic Area: the EU countries, Iceland, Liechtenstein and Norway.
    private static final List<String> EEA_COUNTRIES = Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
            "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO");

    private static ConsentInformation instance;

    private volatile boolean requestLocationInEeaOrUnknown = true;

    public static synchronized ConsentInformation getInstance(Context context)
    {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    public void requestConsentInfoUpdate(final String[] publisherIds, final ConsentInfoUpdateListener listener)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                // An empty publisherIds array passes at once. The country comes from the device
                // locale, so "de_DE" gives "DE", which is in the list (true), and "en_US" gives
                // false.
                for (String publisherId : publisherIds) {
                    if (publisherId == null || publisherId.trim().isEmpty()) {
                        listener.onFailedToUpdateConsentInfo("Invalid publisher id: \"" + publisherId + "\"");
                        return;
                    }
                }
                String country = Locale.getDefault().getCountry();
                requestLocationInEeaOrUnknown = country.isEmpty() || EEA_COUNTRIES.contains(country.toUpperCase(Locale.ROOT));
                // Always reports UNKNOWN, since the enum here has no other value; the consent
                // library also has PERSONALIZED and NON_PERSONALIZED and reports the status stored
                // earlier.
                listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN);
            }
        });
    }

    public boolean isRequestLocationInEeaOrUnknown()
    {
        return requestLocationInEeaOrUnknown;
    }
}
