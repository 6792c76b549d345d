// Stand-in for the ironSource mediation SDK's IntegrationHelper (the SDK is not served here): instead of
// checking adapters, it logs what the stand-in SDK has been given.
package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

import com.ironsource.mediationsdk.IronSource;

import java.util.Map;

public class IntegrationHelper
{
    public static void validateIntegration(Activity activity)
    {
        for (Map.Entry<String, Object> entry : IronSource.given.entrySet())
        {
            Log.i("IntegrationHelper", entry.getKey() + ": " + entry.getValue());
        }
    }
}
