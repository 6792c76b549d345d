// Stand-in for the MoPub SDK's ImpressionsEmitter: every listener added hears each impression of the
// stand-in's ads (sent from the main looper, where the ads report).
package com.mopub.network;

import java.util.concurrent.CopyOnWriteArrayList;

public class ImpressionsEmitter
{
    private static final CopyOnWriteArrayList<ImpressionListener> listeners = new CopyOnWriteArrayList<ImpressionListener>();

    public static void addListener(ImpressionListener listener)
    {
        listeners.addIfAbsent(listener);
    }

    /** Called by the stand-in's ads when an ad of this unit and format is seen. */
    public static void send(String adUnitId, String adUnitFormat)
    {
        ImpressionData impressionData = new ImpressionData(adUnitId, adUnitFormat);
        for (ImpressionListener listener : listeners)
        {
            listener.onImpression(adUnitId, impressionData);
        }
    }
}
