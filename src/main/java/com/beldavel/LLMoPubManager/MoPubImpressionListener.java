/*
 * Forwards SDK impression events to a registered callback. For each impression that carries data
 * on an ad unit known to LLMoPubManager, it sends the provider's ad type, the impression's JSON
 * text and the provider's current ad identifier through a BeldaVelCallbackProxy.
 */
package com.beldavel.LLMoPubManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;
import com.mopub.network.ImpressionData;
import com.mopub.network.ImpressionListener;

class MoPubImpressionListener implements ImpressionListener
{
    private BeldaVelCallbackProxy _impressionDataReceivedCallback = new BeldaVelCallbackProxy();

    public void setImpressionDataReceivedCallback(@Nullable ILLLibSetCallback callback)
    {
        // SaveThread mode is passed to the proxy. How that mode dispatches is defined by
        // BeldaVelCallbackProxy.
        _impressionDataReceivedCallback.setCallback(callback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
    }

    @Override
    public void onImpression(@NonNull String adUnitId, @Nullable ImpressionData impressionData)
    {
        // Impressions without data, or for ad units with no provider, are dropped without a
        // callback.
        if (impressionData == null)
        {
            return;
        }

        MoPubAdsProvider provider = LLMoPubManager.getInstance().getAdProvider(adUnitId);

        if (provider == null)
        {
            return;
        }

        _impressionDataReceivedCallback.OnCallback(provider.getAdType(), impressionData.getJsonRepresentation().toString(), provider.getCurrentAdIdentifier());
    }
}
