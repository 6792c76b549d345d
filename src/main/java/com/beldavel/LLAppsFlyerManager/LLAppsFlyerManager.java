/*
 * Exposes AppsFlyer tracking through static entry points that forward to one lazily created
 * instance: setup, consent, rich events, purchase validation, cross-promotion clicks and
 * impressions, and user and conversion queries. Initialization applies the consent, customer ID
 * and installer settings, registers conversion and purchase-validation listeners, then initializes
 * and starts the SDK with the activity from LLActivity. Two static flags let the init-completion
 * and conversion-data callbacks fire at most once each. The map stored by the first conversion
 * event is what later conversion queries serialize. Consent must be set before initialization to
 * have any effect.
 */
package com.beldavel.LLAppsFlyerManager;

import android.app.Activity;
import android.content.Context;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.appsflyer.share.CrossPromotionHelper;
import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LLAppsFlyerManager {
    private final static String TAG = LLAppsFlyerManager.class.getSimpleName();
    /**
     * Read only inside initialize, so changing it afterwards does not alter the anonymization or
     * Android ID settings already passed to the SDK.
     */
    private static boolean userConsent = false;
    /**
     * Static and never reset in this class, so the init-completion callback is delivered at most
     * once for the life of the class, even if initialize runs again.
     */
    private static boolean isAppsFlyerInitCallbackSended = false;
    /**
     * Shared by all four conversion listener methods; whichever event arrives first sends the
     * callback and later events only log.
     */
    private static boolean isConversionDataCallbackSended = false;

    /**
     * Null until the first conversion listener event, then either the SDK's map or an empty map.
     */
    private Map<String, Object> conversionData;

    /**
     * The instance is created once, when this holder class is first initialized by the first
     * getInstance call.
     */
    private static class Singleton {
        private static final LLAppsFlyerManager instance = new LLAppsFlyerManager();

        private static LLAppsFlyerManager getInstance() {
            return Singleton.instance;
        }
    }

    private static LLAppsFlyerManager getInstance() {
        return LLAppsFlyerManager.Singleton.getInstance();
    }

    /**
     * Only the ordinal reaches the callback: None 0, Success 1, Failed 2, Warning 3.
     */
    private enum AppsFlyerInitializationStatus {
        None,
        Success,
        Failed,
        Warning
    }

    private LLAppsFlyerManager() {
        LLCustomDebug.logDebug(TAG, "Create LLAppsFlyerManager");
    }

    /**
     * Both callbacks are wrapped in proxies first because the anonymous listeners below capture
     * them. The SDK settings are then applied before init and start are called.
     */
    private void initialize(final String key,
                                   final String customerUserId,
                                   boolean debugMode,
                                   final ILLLibSetCallback initCompletionHandler,
                                   final ILLLibSetCallback conversionDataCallback) {
        LLCustomDebug.logDebug(TAG, "Initialize : Debug " + debugMode);

        final BeldaVelCallbackProxy proxyInitCompletionHandler = new BeldaVelCallbackProxy();
        proxyInitCompletionHandler.setCallback(initCompletionHandler, BeldaVelCallbackProxy.HandlerMode.SaveThread);

        final BeldaVelCallbackProxy conversionDataCallbackProxy = new BeldaVelCallbackProxy();
        conversionDataCallbackProxy.setCallback(conversionDataCallback, BeldaVelCallbackProxy.HandlerMode.SaveThread);

        // Anonymization is the inverse of consent: with consent false, anonymizeUser gets true and
        // Android ID collection is off.
        AppsFlyerLib.getInstance().setDebugLog(debugMode);
        AppsFlyerLib.getInstance().setCustomerUserId(customerUserId);
        AppsFlyerLib.getInstance().anonymizeUser(!userConsent);
        AppsFlyerLib.getInstance().setCollectAndroidID(userConsent);

        // PackageManager can return null for the installer, and that value is passed on unchanged.
        AppsFlyerLib.getInstance().setOutOfStore(getInstallerPackageName());

        // Only onConversionDataSuccess keeps the SDK's data. The other three outcomes store an
        // empty map, which later serializes to "{}".
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                LLCustomDebug.logDebug(TAG, "onConversionDataSuccess");
                for (String attrName : conversionData.keySet())
                    LLCustomDebug.logDebug(TAG, "attribute: " + attrName + " = " + conversionData.get(attrName));

                // The callback is sent before the flag is set, and the guard skips any later
                // conversion events.
                if (!isConversionDataCallbackSended) {
                    LLAppsFlyerManager.this.conversionData = conversionData;
                    conversionDataCallbackProxy.OnCallback(getConversionData());
                    isConversionDataCallbackSended = true;
                }
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                LLCustomDebug.logDebug(TAG, "onConversionDataFail");
                LLCustomDebug.logDebug(TAG, "error getting conversion data: " + errorMessage);

                if (!isConversionDataCallbackSended) {
                    LLAppsFlyerManager.this.conversionData = new HashMap<>();
                    conversionDataCallbackProxy.OnCallback(getConversionData());
                    isConversionDataCallbackSended = true;
                }
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                LLCustomDebug.logDebug(TAG, "onAppOpenAttribution");
                for (String attrName : attributionData.keySet())
                    LLCustomDebug.logDebug(TAG, "attribute: " + attrName + " = " + attributionData.get(attrName));

                if (!isConversionDataCallbackSended) {
                    LLAppsFlyerManager.this.conversionData = new HashMap<>();
                    conversionDataCallbackProxy.OnCallback(getConversionData());
                    isConversionDataCallbackSended = true;
                }
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                LLCustomDebug.logDebug(TAG, "error onAttributionFailure : " +  errorMessage);

                if (!isConversionDataCallbackSended) {
                    LLAppsFlyerManager.this.conversionData = new HashMap<>();
                    conversionDataCallbackProxy.OnCallback(getConversionData());
                    isConversionDataCallbackSended = true;
                }
            }
        };
        // init receives the same key as start below, and both get the activity from LLActivity.
        AppsFlyerLib.getInstance().init(key, conversionListener, getCurrentActivity());

        // Validation results from logPurchase arrive here, and both outcomes are only logged.
        AppsFlyerLib.getInstance().registerValidatorListener(getCurrentActivity().getApplicationContext(), new AppsFlyerInAppPurchaseValidatorListener() {
            @Override
            public void onValidateInApp() {
                LLCustomDebug.logDebug(TAG, "onValidateInApp");
            }

            @Override
            public void onValidateInAppFailure(String message) {
                LLCustomDebug.logDebug(TAG, "onValidateInAppFailure " + message);
            }
        });

        // A successful start goes through the same once-only guard as the immediate report below.
        // onError only logs, so no failure status is sent from here.
        AppsFlyerLib.getInstance().start(getCurrentActivity(), key, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                trySendInitializationCompletionCallback(proxyInitCompletionHandler, AppsFlyerInitializationStatus.Success, "");
                LLCustomDebug.logDebug(TAG, "onTrackingRequestSuccess");
            }

            @Override
            public void onError(int errorCode, String errorDesc) {
                LLCustomDebug.logDebug(TAG, "onTrackingRequestFailure, error code: " + errorCode + " error description: " + errorDesc);
            }
        });

        // Completion is reported right away; later reports are ignored once sent
        trySendInitializationCompletionCallback(proxyInitCompletionHandler, AppsFlyerInitializationStatus.Success, "");
    }

    /**
     * Sends the status ordinal and message, then sets the shared flag. Once the flag is set, the
     * call does nothing. For Success, the handler receives 1 and an empty string.
     */
    private void trySendInitializationCompletionCallback(final BeldaVelCallbackProxy proxyInitCompletionHandler,
                                                         AppsFlyerInitializationStatus status,
                                                         String message) {
        if (!isAppsFlyerInitCallbackSended) {
            proxyInitCompletionHandler.OnCallback(status.ordinal(), message);
            isAppsFlyerInitCallbackSended = true;
        }
    }

    /**
     * The map is built from keys.length, pairing keys[i] with values[i], and numParameters appears
     * only in the log line. If either array is null, the event is logged with an empty map. A
     * repeated key keeps its last value because HashMap.put replaces it.
     */
    private void logRichEvent(String eventName, int numParameters, String[] keys, String []values) {
        LLCustomDebug.logDebug(TAG, "logEvent " + eventName + ", numParameters " + numParameters);
        Map<String, Object> eventValue = new HashMap<String, Object>();
        if (null != keys && null != values) {
            for (int i = 0; i < keys.length; ++i) {
                eventValue.put(keys[i], values[i]);
                LLCustomDebug.logDebug(TAG, "Key: " + keys[i] + "; value: " + values[i]);
            }
        }

        AppsFlyerLib.getInstance().logEvent(getCurrentActivity(), eventName, eventValue);
    }

    /**
     * The key, signature, purchase data, price and currency go to the SDK unchanged. The outcome
     * comes back through the validator listener registered in initialize.
     */
    private void logPurchase(String key, String signature, String inAppData, String price, String currency) {
        LLCustomDebug.logDebug(TAG, "logPurchase " + currency + " " + price + "\npublicKey: " + key + "\ndataSignature: " + signature+ "\npurchaseData: " + inAppData);
        // The final null means no extra parameters are attached.
        AppsFlyerLib.getInstance().validateAndLogInAppPurchase(getCurrentActivity().getApplicationContext(), key, signature, inAppData, price, currency, null);
    }

    /**
     * The parameters follow the same pairing rule as logRichEvent but are held as strings. The SDK
     * call both logs the click and opens the store for appId.
     */
    private void trackCrossPromoClick(String appId, String campaign, String[] keys, String []values) {
        LLCustomDebug.logDebug(TAG, "CrossPromo clicked. BundleID: " + appId + ", campaignName: " + campaign);
        Map<String, String> eventValue = new HashMap<String, String>();
        if (null != keys && null != values) {
            for (int i = 0; i < keys.length; ++i) {
                eventValue.put(keys[i], values[i]);
                LLCustomDebug.logDebug(TAG, "Key: " + keys[i] + "; value: " + values[i]);
            }
        }
        CrossPromotionHelper.logAndOpenStore(getCurrentActivity(), appId, campaign, eventValue);
    }

    /**
     * An impression carries only the app ID and campaign, with no extra parameters.
     */
    private void trackCrossPromoShow(String appId, String campaign) {
        LLCustomDebug.logDebug(TAG, "CrossPromo showed. BundleID: " + appId + ", campaignName: " + campaign);
        CrossPromotionHelper.logCrossPromoteImpression(getCurrentActivity(), appId, campaign);
    }

    /**
     * Asks the SDK for its device-level user ID for the current activity.
     */
    private String getUserID() {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(getCurrentActivity());
    }

    /**
     * Serializes the stored map with JSONObject. A map with one entry a=b yields {"a":"b"}, and
     * the empty map stored on failure yields {}. Before any conversion event, or if conversion
     * throws, the result is the empty string.
     */
    private String getConversionData() {
        if (null != conversionData) {
            try {
                return new JSONObject(conversionData).toString();
            } catch (Exception e) {
                LLCustomDebug.logDebug(TAG, "Can't convert to JSONObject " + e);
            }
        }
        return "";
    }

    /**
     * Every SDK call in this class takes its activity or application context from here.
     */
    private Activity getCurrentActivity() {
        return LLActivity.getSelfInstance();
    }

    private String getInstallerPackageName() {
        Context context = getCurrentActivity().getApplicationContext();
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        LLCustomDebug.logDebug(TAG, "installerPackageName: " + installer);
        return installer;
    }

    /**
     * Only stores the flag. It is applied when initialize runs.
     */
    private void setConsent(boolean consent) {
        LLCustomDebug.logDebug(TAG, "Set user consent : " + consent);
        userConsent = consent;
    }

    /**
     * Forwards straight to the SDK with no init or consent check. It can be called after
     * initialize to replace the ID set there.
     */
    private void setCustomerUserId(String customer_user_id) {
        AppsFlyerLib.getInstance().setCustomerUserId(customer_user_id);
    }

    /**
     * The static entry points take plain arguments and forward them to the singleton, so callers
     * never hold an instance.
     */
    public static void LLAppsFlyerInit(final String key,
                                       final String customerUserId,
                                       boolean debugMode,
                                       final ILLLibSetCallback initCompletionHandler,
                                       final ILLLibSetCallback conversionDataCallback) {
        getInstance().initialize(key, customerUserId, debugMode, initCompletionHandler, conversionDataCallback);
    }

    public static void LLAppsFlyerSetUserConsent(boolean consent) {
        getInstance().setConsent(consent);
    }

    public static void LLAppsFlyerLogRichEvent(String name, int numParameters, String[] keys, String[] values) {
        getInstance().logRichEvent(name, numParameters, keys, values);
    }

    public static void LLAppsFlyerLogPurchase(String key, String signature, String inAppData, String price, String currency) {
        getInstance().logPurchase(key, signature, inAppData, price, currency);
    }

    public static void LLAppsFlyerTrackCrossPromoClick(String appId, String campaign, String[] keys, String [] values) {
        getInstance().trackCrossPromoClick(appId, campaign, keys, values);
    }

    /**
     * Despite its short name, this records a cross-promotion impression through
     * trackCrossPromoShow.
     */
    public static void LLApp(String appId, String campaign) {
        getInstance().trackCrossPromoShow(appId, campaign);
    }

    public static String LLAppsFlyerGetUserID() {
        return getInstance().getUserID();
    }

    /**
     * Returns the empty string until the first conversion listener event has stored a map.
     */
    public static String LLAppsFlyerGetConversionData() {
        return getInstance().getConversionData();
    }

    public static void LLAppsFlyerSetCustomerUserId(String customer_user_id) {
        getInstance().setCustomerUserId(customer_user_id);
    }
}
