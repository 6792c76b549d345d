// Stand-in for Firebase Analytics (no Firebase server here): events are kept and logged, and
// dropped while analytics collection is disabled; the app instance id is generated once.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

public class FirebaseAnalytics
{
    public static class Param
    {
        public static final String VALUE = "value";
        public static final String CURRENCY = "currency";
    }

    public static class Event
    {
        public static final String ECOMMERCE_PURCHASE = "ecommerce_purchase";
    }

    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    /** Each event logged, as "name {param=value, ...}". */
    public final List<String> loggedEvents = Collections.synchronizedList(new ArrayList<String>());

    /**
     * A new random id for each process, whereas Firebase keeps the app instance id across launches
     * until the app's data is cleared.
     */
    private final String appInstanceId = UUID.randomUUID().toString().replace("-", "");
    private volatile boolean collectionEnabled = true;

    public static FirebaseAnalytics getInstance(Context context)
    {
        return instance;
    }

    public void logEvent(String name, Bundle params)
    {
        TreeMap<String, Object> sorted = new TreeMap<String, Object>();
        // A null Bundle throws here, whereas Firebase Analytics takes null as an event with no
        // parameters.
        for (String key : params.keySet())
        {
            sorted.put(key, params.get(key));
        }
        String event = name + " " + sorted;
        if (!collectionEnabled)
        {
            Log.d(TAG, "collection disabled, dropped: " + event);
            return;
        }
        loggedEvents.add(event);
        Log.d(TAG, "logEvent " + event);
    }

    public void setAnalyticsCollectionEnabled(boolean enabled)
    {
        collectionEnabled = enabled;
    }

    /**
     * Only logged: no user property is stored.
     */
    public void setUserProperty(String name, String value)
    {
        Log.d(TAG, "setUserProperty " + name + " = " + value);
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride)
    {
        Log.d(TAG, "setCurrentScreen " + screenName + " (" + screenClassOverride + ")");
    }

    public Task<String> getAppInstanceId()
    {
        return Task.forResult(appInstanceId);
    }
}
