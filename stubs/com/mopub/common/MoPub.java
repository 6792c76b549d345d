// Stand-in for the MoPub SDK's MoPub class (the SDK's dependencies are not served here):
// initializeSdk starts the consent manager and reports on the main looper; lifecycle calls are logged.
package com.mopub.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mopub.common.privacy.PersonalInfoManager;

public class MoPub
{
    private static final String TAG = "MoPub";

    private static PersonalInfoManager personalInfoManager;

    public static void initializeSdk(Context context, SdkConfiguration sdkConfiguration, final SdkInitializationListener listener)
    {
        Log.d(TAG, "initializeSdk " + sdkConfiguration);
        personalInfoManager = new PersonalInfoManager(context);
        // Reports done at once; the real SDK first initializes its mediated networks.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onInitializationFinished();
            }
        });
    }

    /** Null until initializeSdk has been called. */
    public static PersonalInfoManager getPersonalInformationManager()
    {
        return personalInfoManager;
    }

    public static void onPause(Activity activity)
    {
        Log.d(TAG, "onPause " + activity);
    }

    public static void onResume(Activity activity)
    {
        Log.d(TAG, "onResume " + activity);
    }

    public static void onStop(Activity activity)
    {
        Log.d(TAG, "onStop " + activity);
    }

    public static void onDestroy(Activity activity)
    {
        Log.d(TAG, "onDestroy " + activity);
    }
}
