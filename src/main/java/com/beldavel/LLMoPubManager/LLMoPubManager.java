/*
 * Singleton that configures and starts the MoPub SDK and owns one provider per ad type
 * (interstitial, rewarded video, banner) plus an impression listener. Startup runs in a fixed
 * chain: the static init entry point parses the mediation JSON and wraps the GDPR callbacks,
 * initialize builds the SDK configuration, and the SDK is started on the UI thread. When the SDK
 * finishes starting, the GDPR flow runs, and only after that flow ends are the providers
 * initialized, loaded and registered by ad unit id. The remaining static methods are flat entry
 * points that forward to the singleton's providers.
 */
package com.beldavel.LLMoPubManager;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.network.ImpressionsEmitter;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class LLMoPubManager {

    public static final String TAG = LLMoPubManager.class.getSimpleName();

    private static LLMoPubManager _instance;

    /**
     * Read only when SDK initialization finishes, where it is handed to the GDPR flow; changes
     * after that point do not reach the flow.
     */
    private boolean _gdprConsent = false;

    /**
     * The same map object is passed to every provider's initialize call; nothing in this class
     * adds entries to it.
     */
    private Map<String, Object> _localExtras = new HashMap<>();

    private MoPubInterstitialProvider _interstitialProvider = null;

    private MoPubRewardedVideoProvider _rewardedVideoProvider = null;

    private MoPubBannerProvider _bannerProvider = null;

    private MoPubImpressionListener _impressionListener = null;

    /**
     * Maps ad unit id to provider and is filled by initializeModules; ids that share an ad type
     * map to the same provider object.
     */
    private Map<String, MoPubAdsProvider> _activeProviders = new HashMap<>();

    /**
     * Providers are created eagerly, so the NonNull getters return objects even before initialize
     * has run.
     */
    private LLMoPubManager() {
        _interstitialProvider = new MoPubInterstitialProvider();
        _rewardedVideoProvider = new MoPubRewardedVideoProvider();
        _bannerProvider = new MoPubBannerProvider();
        _impressionListener = new MoPubImpressionListener();
    }

    @NonNull
    public static LLMoPubManager getInstance() {
        if(_instance == null) {
            _instance = new LLMoPubManager();
        }

        return _instance;
    }

    /**
     * Preconditions: adUnitIds needs at least as many entries as adTypes, since initializeModules
     * indexes both by the same position. gdprStatusCallback must be non-null, because it is
     * invoked unconditionally when the GDPR flow ends. If no usable ad unit id exists, the method
     * returns without starting anything.
     */
    public void initialize(@NonNull final int[] adTypes,
                           @NonNull final String[] adUnitIds,
                           @Nullable final Map<String, Map<String, String>> mediatedNetworksConfig,
                           @Nullable final String[] additionalNetworks,
                           final int bannerSize,
                           final int bannerPosition,
                           final int bannerCustomWidth,
                           final int bannerCustomHeight,
                           final boolean flagA,
                           final boolean isLogEnabled,
                           final boolean isNeedShowGdprPopup,
                           final ILLLibSetCallback gdprStatusCallback,
                           final ILLLibSetCallback gdprWindowShowCallback) {

        // MoPub needs one ad unit id to build its configuration, and any non-empty id serves; for
        // example, {null, "", "x"} gives "x".
        final String anyAdUnitId = getAnyAdUnitId(adUnitIds);

        if(anyAdUnitId == null) {
            Log.e(TAG, "initialize: Unable to get AdUnitId to initialize MoPub SDK.");
            return;
        }

        final Context context = MoPubUtils.getMainActivity();

        final SdkConfiguration.Builder sdkConfigurationBuilder =
                new SdkConfiguration.Builder(anyAdUnitId)
                        .withLogLevel(isLogEnabled ? MoPubLog.LogLevel.DEBUG : MoPubLog.LogLevel.NONE);

        initializeAppLovin(context);

        initializeAdMob(context, mediatedNetworksConfig, sdkConfigurationBuilder, isLogEnabled);

        // Each name is added to the builder as an additional network, in array order.
        if(additionalNetworks != null) {
            for(String networkName: additionalNetworks) {
                sdkConfigurationBuilder.withAdditionalNetwork(networkName);
            }
        }

        addMediatedNetworkConfigurations(sdkConfigurationBuilder, mediatedNetworksConfig);

        // The lifecycle forwarder is registered only when an LLActivity instance exists; without
        // one, this class sends the SDK no pause or resume events.
        if(LLActivity.selfInstance != null) {
            LLActivity.selfInstance.AddHandler(new ActivityLifecycleListener());
        }

        // The SDK start and listener registration are posted to the UI thread, so initialize can
        // return before they run.
        MoPubUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The impression listener is attached before initializeSdk is called.
                ImpressionsEmitter.addListener(_impressionListener);

                MoPub.initializeSdk(context, sdkConfigurationBuilder.build(), new SdkInitializationListener() {
                    @Override
                    public void onInitializationFinished() {

                        // The consent value is read here, when the SDK finishes starting, not when
                        // initialize was called.
                        new MoPubGdprFlow(isNeedShowGdprPopup,
                                            getGdprConsent(),
                                            gdprWindowShowCallback,
                                            new IMoPubGdprFlowListener() {
                                                @Override
                                                public void OnFlowFinished(int resultCode, int errorCode, String errorMessage) {
                                                    // The status callback fires before any provider is
                                                    // initialized or loaded, and the providers are set
                                                    // up whatever resultCode the flow reports.
                                                    gdprStatusCallback.OnCallback(resultCode, errorCode, errorMessage);

                                                    initializeModules(adTypes,
                                                                                adUnitIds,
                                                                                bannerSize,
                                                                                bannerPosition,
                                                                                bannerCustomWidth,
                                                                                bannerCustomHeight);
                                                }
                                            }).CheckGdprFlow();
                    }
                });
            }
        });
    }

    /**
     * Walks adTypes and adUnitIds in parallel: entry i's type picks the provider, which is
     * initialized with id i and the shared extras, then loaded and registered under that id. For
     * example, adTypes {1, 2, 4} with ids {"a", "b", "c"} gives rewarded video on "a",
     * interstitial on "b" and banner on "c". If a type appears twice, the same provider is
     * initialized again with the later id, and both ids map to it.
     */
    private void initializeModules(@NonNull final int[] adTypes,
                                   @NonNull final String[] adUnitIds,
                                   final int bannerSize,
                                   final int bannerPosition,
                                   final int bannerCustomWidth,
                                   final int bannerCustomHeight) {

        int len = adTypes.length;

        for(int i = 0; i < len; i++) {

            final String adUnitId = adUnitIds[i];

            switch (adTypes[i]) {
                case MoPubAdsProvider.REWARDED_VIDEO_AD_TYPE:
                    _rewardedVideoProvider.initialize(adUnitId, _localExtras);
                    _rewardedVideoProvider.load();
                    _activeProviders.put(adUnitId, _rewardedVideoProvider);
                    break;
                case MoPubAdsProvider.INTERSTITIAL_AD_TYPE:
                    _interstitialProvider.initialize(adUnitId, _localExtras);
                    _interstitialProvider.load();
                    _activeProviders.put(adUnitId, _interstitialProvider);
                    break;
                case MoPubAdsProvider.BANNER_AD_TYPE:
                    _bannerProvider.initialize(adUnitId,
                                                         _localExtras,
                                                            bannerSize,
                                                            bannerPosition,
                                                            bannerCustomWidth,
                                                            bannerCustomHeight);
                    _bannerProvider.load();
                    _activeProviders.put(adUnitId, _bannerProvider);
                    break;
                default:
                    // Unknown type codes, such as 3, are logged and skipped, and their ids stay
                    // unregistered.
                    Log.w(TAG, String.format(Locale.getDefault(), "onInitializationFinished: adType == %d is not supported", adTypes[i]));
                    break;
            }
        }
    }

    @Nullable
    private String getAnyAdUnitId(@Nullable String[] adUnitIds) {

        if(adUnitIds == null) {
            return null;
        }

        for(String adUnitId: adUnitIds) {
            if(adUnitId != null && !adUnitId.isEmpty()) {
                return adUnitId;
            }
        }

        return null;
    }

    private void initializeAdMob(@NonNull Context context,
            @Nullable Map<String, Map<String, String>> mediatedNetworksConfig,
            @NonNull SdkConfiguration.Builder sdkConfigurationBuilder,
            boolean isLogEnabled) {
    }

    private void initializeChartboost(@NonNull Context context,
                                         @Nullable Map<String, Map<String, String>> mediatedNetworksConfig) {
    }

    private void initializeAppLovin(@NonNull Context context) {
    }

    /**
     * Copies each network's key/value map into the builder under its name. Entries with a null or
     * empty name are skipped, and values are passed through as given.
     */
    private void addMediatedNetworkConfigurations(@NonNull SdkConfiguration.Builder sdkConfigurationBuilder,
                                     @Nullable Map<String, Map<String, String>> mediatedNetworksConfig) {
        if(mediatedNetworksConfig == null) {
            return;
        }

        for(Map.Entry<String, Map<String, String>> networkConfig: mediatedNetworksConfig.entrySet()) {
            String networkName = networkConfig.getKey();

            if(networkName == null || networkName.isEmpty()) {
                continue;
            }

            sdkConfigurationBuilder.withMediatedNetworkConfiguration(networkName, networkConfig.getValue());
        }
    }

    @Nullable
    private Map<String, String> getMediatedNetworkConfiguration(@Nullable Map<String, Map<String, String>> mediatedNetworksConfig,
                                                               @NonNull String networkName,
                                                               boolean autoCreate) {
        if(mediatedNetworksConfig == null) {
            return null;
        }

        if(mediatedNetworksConfig.containsKey(networkName)) {
            return mediatedNetworksConfig.get(networkName);
        }

        if(!autoCreate) {
            return null;
        }

        Map<String, String> networkConfig = new HashMap<>();

        mediatedNetworksConfig.put(networkName, networkConfig);

        return networkConfig;
    }

    /**
     * Takes effect only if called before SDK initialization finishes, since that is when the flag
     * is read.
     */
    public void setGdprConsent(boolean gdprConsent) {
        _gdprConsent = gdprConsent;
    }

    public boolean getGdprConsent() {
        return _gdprConsent;
    }

    /**
     * Returns null for any id that initializeModules has not registered, which includes every id
     * until the GDPR flow has finished.
     */
    @Nullable
    public MoPubAdsProvider getAdProvider(@Nullable String adUnitId) {
        return _activeProviders.get(adUnitId);
    }

    // Interstitial methods {
    @NonNull
    public MoPubInterstitialProvider getInterstitialProvider() {
        return _interstitialProvider;
    }

    /**
     * Works before initialize, since the providers exist from construction; the answer then
     * depends only on the provider's own state.
     */
    public boolean isInterstitialAvailable() {
        return _interstitialProvider.isAvailable();
    }

    public void loadInterstitial() {
        _interstitialProvider.load();
    }

    public void showInterstitial() {
        _interstitialProvider.show();
    }
    // Interstitial methods }

    // RewardedVideo methods {
    @NonNull
    public MoPubRewardedVideoProvider getRewardedVideoProvider() {
        return _rewardedVideoProvider;
    }

    public boolean isRewardedVideoAvailable() {
        return _rewardedVideoProvider.isAvailable();
    }

    public void loadRewardedVideo() {
        _rewardedVideoProvider.load();
    }

    public void showRewardedVideo() {
        _rewardedVideoProvider.show();
    }
    // RewardedVideo methods }

    // Banner methods {
    @NonNull
    public MoPubBannerProvider getBannerProvider() {
        return _bannerProvider;
    }

    public boolean isBannerAvailable() {
        return _bannerProvider.isAvailable();
    }

    public void showBanner() {
        _bannerProvider.show();
    }

    public void hideBanner() {
        _bannerProvider.hide();
    }
    // Banner methods }

    @NonNull
    public MoPubImpressionListener getImpressionListener() {
        return _impressionListener;
    }

    /**
     * Flat entry point whose int flags treat any nonzero value as true; for example, isLogEnabled
     * = 2 turns on debug logging. A null or empty JSON string leaves the mediation config null, so
     * no mediated network configurations are added. Otherwise the string must be a JSON object of
     * objects with string values, such as {"NetA": {"key": "value"}}, or Gson throws while
     * parsing.
     */
    public static void LLMoPubManagerInit(@NonNull final int[] adTypes,
                   @NonNull final String[] adUnitIds,
                   @Nullable String[] additionalNetworks,
                   @Nullable String mediatedNetworksConfigJson,
                   int bannerSize,
                   int bannerPosition,
                   int bannerCustomWidth,
                   int bannerCustomHeight,
                   int flagA,
                   int isLogEnabled,
                   int isNeedShowGdprPopup,
                   ILLLibSetCallback gdprStatusCallback,
                   ILLLibSetCallback gdprWindowShowCallback) {

        Map<String, Map<String, String>> mediatedNetworksConfig = null;

        if(mediatedNetworksConfigJson != null && !mediatedNetworksConfigJson.isEmpty()) {
            Gson gson = new GsonBuilder().create();

            Type gsonType = new TypeToken<Map<String, Map<String, String>>>(){}.getType();

            mediatedNetworksConfig = gson.fromJson(mediatedNetworksConfigJson, gsonType);
        }

        // Both GDPR callbacks are wrapped in proxies in SaveThread mode, the same mode the
        // providers use, and initialize receives the proxies rather than the raw callbacks.
        BeldaVelCallbackProxy gdprStatusCallbackProxy = new BeldaVelCallbackProxy();
        gdprStatusCallbackProxy.setCallback(gdprStatusCallback, BeldaVelCallbackProxy.HandlerMode.SaveThread);

        BeldaVelCallbackProxy gdprWindowShowCallbackProxy = new BeldaVelCallbackProxy();
        gdprWindowShowCallbackProxy.setCallback(gdprWindowShowCallback, BeldaVelCallbackProxy.HandlerMode.SaveThread);

        getInstance().initialize(adTypes,
                                 adUnitIds,
                                 mediatedNetworksConfig,
                                 additionalNetworks,
                                bannerSize,
                                bannerPosition,
                                bannerCustomWidth,
                                bannerCustomHeight,
                                flagA != 0,
                                isLogEnabled != 0,
                                isNeedShowGdprPopup != 0,
                                gdprStatusCallbackProxy,
                                gdprWindowShowCallbackProxy);
    }

    /**
     * Installs the same request and load callbacks on all three providers, so receivers tell the
     * ad types apart by the first callback argument. Can be called before or after
     * LLMoPubManagerInit, because the providers exist from construction.
     */
    public static void LLMoPubSetCoreCallbacks(@Nullable ILLLibSetCallback impressionDataCallback,
                                       @Nullable ILLLibSetCallback adRequestedCallback,
                                       @Nullable ILLLibSetCallback adLoadCallback) {

        MoPubAdsProvider provider = null;

        provider = getInstance().getInterstitialProvider();

        provider.setAdRequestedCallback(adRequestedCallback);
        provider.setAdLoadCallback(adLoadCallback);

        provider = getInstance().getRewardedVideoProvider();

        provider.setAdRequestedCallback(adRequestedCallback);
        provider.setAdLoadCallback(adLoadCallback);

        provider = getInstance().getBannerProvider();

        provider.setAdRequestedCallback(adRequestedCallback);
        provider.setAdLoadCallback(adLoadCallback);

        getInstance().getImpressionListener().setImpressionDataReceivedCallback(impressionDataCallback);
    }

    /**
     * Follows the same pattern for show, hide, click and expire events; each call replaces these
     * callbacks on all three providers.
     */
    public static void LLMoPubSetAdCallbacks(@Nullable ILLLibSetCallback adShowCallback,
                                             @Nullable ILLLibSetCallback adHideCallback,
                                             @Nullable ILLLibSetCallback adClickedCallback,
                                             @Nullable ILLLibSetCallback adExpireCallback) {

        MoPubAdsProvider provider = null;

        provider = getInstance().getInterstitialProvider();

        provider.setAdShowCallback(adShowCallback);
        provider.setAdHideCallback(adHideCallback);
        provider.setAdClickedCallback(adClickedCallback);
        provider.setAdExpireCallback(adExpireCallback);

        provider = getInstance().getRewardedVideoProvider();

        provider.setAdShowCallback(adShowCallback);
        provider.setAdHideCallback(adHideCallback);
        provider.setAdClickedCallback(adClickedCallback);
        provider.setAdExpireCallback(adExpireCallback);

        provider = getInstance().getBannerProvider();

        provider.setAdShowCallback(adShowCallback);
        provider.setAdHideCallback(adHideCallback);
        provider.setAdClickedCallback(adClickedCallback);
        provider.setAdExpireCallback(adExpireCallback);
    }

    /**
     * Must run before SDK initialization finishes to affect the GDPR flow.
     */
    public static void LLMoPubSetUserConsent(boolean isConsentProvided) {
        getInstance().setGdprConsent(isConsentProvided);
    }

    // Interstitial methods {
    public static boolean LLMoPubManagerIsInterstitialAvailable() {
        return getInstance().getInterstitialProvider().isAvailable();
    }

    public static void LLMoPubManagerShowInterstitial() {
        getInstance().getInterstitialProvider().show();
    }
    // Interstitial methods }

    // RewardedVideo methods {
    public static boolean LLMoPubManagerIsVideoAvailable() {
        return getInstance().getRewardedVideoProvider().isAvailable();
    }

    public static void LLMoPubManagerShowVideo() {
        getInstance().getRewardedVideoProvider().show();
    }
    // RewardedVideo methods }

    // Banner methods {
    public static boolean LLMoPubBannerAvailable() {
        return getInstance().getBannerProvider().isAvailable();
    }

    public static void LLMoPubShowBanner() {
        getInstance().getBannerProvider().show();
    }

    public static void LLMoPubHideBanner() {
        getInstance().getBannerProvider().hide();
    }
    // Banner methods }

    @NonNull
    public static String LLMoPubManagerVersion() {
        return "5.13.1";
    }
}
