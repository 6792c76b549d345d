// Stand-in for the MoPub SDK's PersonalInfoManager (consent manager): the status is kept in the app's
// preferences and starts "unknown"; granting or revoking sets explicit yes/no; the dialog loads at once
// and "shows" (the user's answer would come back while the game's activity is paused).
package com.mopub.common.privacy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class PersonalInfoManager
{
    private static final String CONSENT_STATUS_KEY = "consent_status";

    private final SharedPreferences preferences;
    private boolean isConsentDialogLoaded = false;

    public PersonalInfoManager(Context context)
    {
        preferences = context.getSharedPreferences("mopub_personal_info", Context.MODE_PRIVATE);
    }

    public ConsentStatus getPersonalInfoConsentStatus()
    {
        return ConsentStatus.valueOf(preferences.getString(CONSENT_STATUS_KEY, ConsentStatus.UNKNOWN.name()));
    }

    public void grantConsent()
    {
        preferences.edit().putString(CONSENT_STATUS_KEY, ConsentStatus.EXPLICIT_YES.name()).apply();
    }

    public void revokeConsent()
    {
        preferences.edit().putString(CONSENT_STATUS_KEY, ConsentStatus.EXPLICIT_NO.name()).apply();
    }

    public boolean shouldShowConsentDialog()
    {
        // Only the stored status counts here; the real check also needs GDPR to apply.
        return getPersonalInfoConsentStatus() == ConsentStatus.UNKNOWN;
    }

    public void loadConsentDialog(final ConsentDialogListener listener)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                isConsentDialogLoaded = true;
                listener.onConsentDialogLoaded();
            }
        });
    }

    /** True when a loaded dialog is shown; each load serves one showing. */
    public boolean showConsentDialog()
    {
        boolean shown = isConsentDialogLoaded;
        isConsentDialogLoaded = false;
        Log.d("MoPub", "showConsentDialog " + shown);
        return shown;
    }
}
