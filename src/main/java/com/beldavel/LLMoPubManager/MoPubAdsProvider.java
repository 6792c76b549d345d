/*
 * Base class for an ad-type provider: it holds the type code and six callback proxies and turns ad
 * events into callback calls stamped with timing data. Subclasses override availability, load,
 * show and hide, and call the protected invoke methods. invokeAdRequestedCallback must run first
 * for each ad, since it sets the timestamp that load, show and expire intervals are measured from.
 * invokeAdLoadCallback records the load interval, which the show and expire callbacks subtract.
 */
package com.beldavel.LLMoPubManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;

import java.util.Calendar;

public class MoPubAdsProvider {
    /**
     * Result codes passed as resultCode to the load, show and hide callbacks.
     */
    public static final int RESULT_FAILED = 0;
    public static final int RESULT_SUCCEEDED = 1;
    public static final int RESULT_SKIP = 2;

    /**
     * Type codes are passed as the first argument of every callback and matched by the manager's
     * initializeModules.
     */
    public static final int INTERSTITIAL_AD_TYPE = 2;
    public static final int REWARDED_VIDEO_AD_TYPE = 1;
    public static final int BANNER_AD_TYPE = 4;

    /**
     * Request time in epoch milliseconds; it stays 0 until the first request, so the identifier
     * reads "0" before then.
     */
    private long _currentAdTimeStamp = 0;
    /**
     * Milliseconds from request to load; the next load callback overwrites it.
     */
    private long _currentAdLoadTimeInterval = 0;
    private int _adType;
    private BeldaVelCallbackProxy _adRequestedCallback;
    private BeldaVelCallbackProxy _adLoadCallback;
    private BeldaVelCallbackProxy _adShowCallback;
    private BeldaVelCallbackProxy _adHideCallback;
    private BeldaVelCallbackProxy _adClickedCallback;
    private BeldaVelCallbackProxy _adExpireCallback;


    /**
     * All proxies are created up front, so the invoke methods can run even if no setter was ever
     * called.
     */
    public MoPubAdsProvider(int adType) {
        _adType = adType;
        _adRequestedCallback = new BeldaVelCallbackProxy();
        _adLoadCallback = new BeldaVelCallbackProxy();
        _adShowCallback = new BeldaVelCallbackProxy();
        _adHideCallback = new BeldaVelCallbackProxy();
        _adClickedCallback = new BeldaVelCallbackProxy();
        _adExpireCallback = new BeldaVelCallbackProxy();
    }

    /**
     * Each setter wires a receiver into its proxy in SaveThread mode.
     */
    public void setAdRequestedCallback(@Nullable ILLLibSetCallback callback) {
        _adRequestedCallback.setCallback(callback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
    }

    public void setAdLoadCallback(@Nullable ILLLibSetCallback callback) {
        _adLoadCallback.setCallback(callback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
    }

    public void setAdShowCallback(@Nullable ILLLibSetCallback callback) {
        _adShowCallback.setCallback(callback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
    }

    public void setAdHideCallback(@Nullable ILLLibSetCallback callback) {
        _adHideCallback.setCallback(callback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
    }

    public void setAdClickedCallback(@Nullable ILLLibSetCallback callback) {
        _adClickedCallback.setCallback(callback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
    }

    public void setAdExpireCallback(@Nullable ILLLibSetCallback callback) {
        _adExpireCallback.setCallback(callback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
    }

    public int getAdType() {
        return _adType;
    }

    /**
     * Each ad type overrides these; the base class serves no ad.
     */
    public boolean isAvailable() {
        return false;
    }

    public void load() {
    }

    public void load(int delay) {
    }

    public void show() {
    }

    public void hide() {
    }

    /**
     * The identifier is the request timestamp as a decimal string, so all callbacks for one ad
     * share it until the next request.
     */
    @NonNull
    public String getCurrentAdIdentifier() {
        return Long.toString(_currentAdTimeStamp);
    }

    /**
     * Milliseconds since the last request; before any request it measures from 0.
     */
    @NonNull
    protected long getTimeInterval() {
        return Calendar.getInstance().getTimeInMillis() - _currentAdTimeStamp;
    }

    protected void assignNewAdIdentifier() {
        _currentAdTimeStamp = Calendar.getInstance().getTimeInMillis();
    }

    protected void invokeAdRequestedCallback() {
        assignNewAdIdentifier();

        _adRequestedCallback.OnCallback(_adType, getCurrentAdIdentifier());
    }

    /**
     * Overloads without extras pass an empty string.
     */
    protected void invokeAdLoadCallback(int resultCode) {
        invokeAdLoadCallback(resultCode, "");
    }

    /**
     * For example, a request at 1000 ms and a load at 1300 ms give 300, which is stored and sent.
     * Arguments go in the order type, interval, result, extras, identifier. The int cast wraps for
     * intervals above Integer.MAX_VALUE milliseconds.
     */
    protected void invokeAdLoadCallback(int resultCode, String extras) {
        _currentAdLoadTimeInterval = getTimeInterval();

        _adLoadCallback.OnCallback(_adType,
                (int)_currentAdLoadTimeInterval,
                resultCode,
                extras,
                getCurrentAdIdentifier());
    }

    protected void invokeAdShowCallback(int resultCode) {
        invokeAdShowCallback(resultCode, "");
    }

    /**
     * Reports time since load, not since request: with a request at 1000, a load interval of 300
     * and a show at 2000, it sends 2000 - 1000 - 300 = 700. Here the result comes before the
     * interval, unlike in the load callback.
     */
    protected void invokeAdShowCallback(int resultCode, String extras) {
        long adShowInterval = getTimeInterval() - _currentAdLoadTimeInterval;

        _adShowCallback.OnCallback(_adType,
                resultCode,
                (int)adShowInterval,
                extras,
                getCurrentAdIdentifier());
    }

    protected void invokeAdHideCallback(int resultCode) {
        invokeAdHideCallback(resultCode, "");
    }

    protected void invokeAdHideCallback(int resultCode, String extras) {
        _adHideCallback.OnCallback(_adType,
                resultCode,
                extras,
                getCurrentAdIdentifier());
    }

    protected void invokeAdClickedCallback() {
        _adClickedCallback.OnCallback(_adType,
                getCurrentAdIdentifier());
    }

    /**
     * Uses the same subtraction as the show callback, giving the milliseconds between load and
     * expiry.
     */
    protected void invokeAdExpireCallback() {
        long adExpireInterval = getTimeInterval() - _currentAdLoadTimeInterval;

        _adExpireCallback.OnCallback(_adType,
                (int)adExpireInterval,
                getCurrentAdIdentifier());
    }

}
