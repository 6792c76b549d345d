/*
 * Answers whether the device is in the EEA or its location is unknown, using the Google consent
 * SDK, through static entry points that share one singleton. Each request queues a callback proxy,
 * resets both flags, arms its own timeout on the calling thread's Looper and asks
 * ConsentInformation for an update. The consent reply, success or failure, drains the whole queue
 * with the latest flag. A timeout answers only its own caller with whatever flag is current at
 * that moment. The query methods read the flags left by the last reply and report true until a
 * successful update says otherwise.
 */
package com.beldavel.LLEeaLocationManager;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;

import java.util.LinkedList;
import java.util.Queue;

public class LLEeaLocationManager {
    private final static String TAG = LLEeaLocationManager.class.getSimpleName();

    /**
     * Set to true at each request and on failure, so any caller answered before a successful reply
     * receives true.
     */
    private boolean isLocationInEeaOrUnknown;
    /**
     * True only after a successful reply; each new request clears it, so
     * LLEEALocationManagerIsLocationReceived returns false until that request succeeds.
     */
    private boolean isConsentInfoUpdated;
    /**
     * Callers waiting for the next result; each one is answered once, by its own timeout or by a
     * consent reply, whichever comes first.
     */
    private Queue<BeldaVelCallbackProxy> receiveCallbacks;

    /**
     * Holder class: the instance is built on the first getInstance call, and class initialization
     * guarantees it is built once.
     */
    private static class Singleton
    {
        private static final LLEeaLocationManager instance = new LLEeaLocationManager();

        private static LLEeaLocationManager getInstance()
        {
            return instance;
        }
    }

    private static LLEeaLocationManager getInstance()
    {
        return Singleton.getInstance();
    }

    private LLEeaLocationManager()
    {
        LLCustomDebug.logDebug(TAG, "Create LLEeaLocationManager");
        // FIFO order, so invokeCallbacks answers waiting callers in the order they asked.
        receiveCallbacks = new LinkedList<BeldaVelCallbackProxy>();
    }

    private void requestLocation(String appId, float timeoutSec, ILLLibSetCallback callback) {
        LLCustomDebug.logDebug(TAG, "Location request start");
        // The same proxy object goes into the queue and into the timeout, which lets remove() find
        // this exact entry later.
        final BeldaVelCallbackProxy callbackProxy = new BeldaVelCallbackProxy(callback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        receiveCallbacks.add(callbackProxy);

        // A second request discards the previous result, even a successful one, until its own
        // reply arrives.
        isLocationInEeaOrUnknown = true;
        isConsentInfoUpdated = false;

        // Needs a Looper on the calling thread. A timeout of 1.5 s becomes 1500 ms; fractions
        // below a millisecond are truncated. The timeout answers only this request's caller, and
        // only if no result has answered it yet.
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        synchronized (LLEeaLocationManager.this) {
                            // remove returns false once invokeCallbacks has polled this proxy;
                            // both run under the same monitor, so each caller is answered at most
                            // once.
                            if (receiveCallbacks.remove(callbackProxy)) {
                                callbackProxy.OnCallback(isLocationInEeaOrUnknown);
                            }
                        }
                    }
                },
                (int)(timeoutSec * 1000));

        final ConsentInformation consentInformation = ConsentInformation.getInstance(getCurrentActivity());
        consentInformation.requestConsentInfoUpdate(new String[] {appId}, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                isConsentInfoUpdated = true;
                // The flags are written before invokeCallbacks takes the lock, so every drained
                // caller gets this reply's value.
                isLocationInEeaOrUnknown = consentInformation.isRequestLocationInEeaOrUnknown();
                LLCustomDebug.logDebug(TAG, "Location in EEA or unknown is " + isLocationInEeaOrUnknown);
                invokeCallbacks();
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                isConsentInfoUpdated = false;
                // Failure restores the values the request started with: not received, and in the
                // EEA or unknown.
                isLocationInEeaOrUnknown = true;
                LLCustomDebug.logDebug(TAG, "Update location failed: " + errorDescription);
                invokeCallbacks();
            }
        });
    }

    private boolean isLocationInEeaOrUnknown() {
        Log.d(TAG,"isLocationInEeaOrUnknown isConsentInfoUpdated : "+ this.isConsentInfoUpdated() + "");
        // After a failed or pending update this returns true whatever the stored flag holds; after
        // a success that reported outside the EEA it returns false.
        return isConsentInfoUpdated() ? isLocationInEeaOrUnknown : true;
    }

    private boolean isConsentInfoUpdated() {
        return isConsentInfoUpdated;
    }

    private synchronized void invokeCallbacks() {
        while (!receiveCallbacks.isEmpty()) {
            BeldaVelCallbackProxy callback = receiveCallbacks.poll();
            callback.OnCallback(isLocationInEeaOrUnknown);
        }
    }

    private Activity getCurrentActivity()
    {
        return LLActivity.getSelfInstance();
    }

    /**
     * appId is sent as the only publisher ID, and timeoutSec is in seconds.
     */
    public static void LLEEALocationManagerRequestLocation(final String appId, final float timeoutSec, final ILLLibSetCallback callback) {
        getInstance().requestLocation(appId, timeoutSec, callback);
    }

    public static boolean LLEEALocationManagerIsLocationInEEAOrUknown() {
        return getInstance().isLocationInEeaOrUnknown();
    }

    public static boolean LLEEALocationManagerIsLocationReceived() {
        return getInstance().isConsentInfoUpdated();
    }
}
