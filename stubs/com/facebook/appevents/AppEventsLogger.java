// Stand-in for the Facebook SDK's AppEventsLogger (no Facebook server here): events and purchases
// are kept and logged with what they were given.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.TreeMap;

public class AppEventsLogger
{
    private static final String TAG = "AppEventsLogger";

    /** Each event logged, as "name [value] [{param=value, ...}]"; purchases as "purchase amount currency ...". */
    public static final List<String> loggedEvents = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Only writes a debug line, unlike the SDK's activateApp, which records an app activation
     * event; nothing goes into loggedEvents.
     */
    public static void activateApp(Application application)
    {
        Log.d(TAG, "activateApp " + application.getPackageName());
    }

    /**
     * The context is ignored here; the SDK's logger uses it to find the app's Facebook settings.
     */
    public static AppEventsLogger newLogger(Context context)
    {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName)
    {
        keep(eventName);
    }

    public void logEvent(String eventName, double valueToSum)
    {
        keep(eventName + " " + valueToSum);
    }

    public void logEvent(String eventName, Bundle parameters)
    {
        keep(eventName + " " + sorted(parameters));
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters)
    {
        keep(eventName + " " + valueToSum + " " + sorted(parameters));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency)
    {
        keep("purchase " + purchaseAmount + " " + currency.getCurrencyCode());
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters)
    {
        keep("purchase " + purchaseAmount + " " + currency.getCurrencyCode() + " " + sorted(parameters));
    }

    private static TreeMap<String, Object> sorted(Bundle parameters)
    {
        TreeMap<String, Object> map = new TreeMap<String, Object>();
        for (String key : parameters.keySet())
        {
            map.put(key, parameters.get(key));
        }
        return map;
    }

    private static void keep(String event)
    {
        loggedEvents.add(event);
        Log.d(TAG, "logEvent " + event);
    }
}
