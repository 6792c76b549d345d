// Stand-in for the MoPub SDK's SdkConfiguration: keeps what the builder was given, for the log.
package com.mopub.common;

import com.mopub.common.logging.MoPubLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SdkConfiguration
{
    private String adUnitId;
    private MoPubLog.LogLevel logLevel = MoPubLog.LogLevel.NONE;
    private final List<String> additionalNetworks = new ArrayList<String>();
    private final Map<String, Map<String, String>> mediatedNetworkConfigurations = new HashMap<String, Map<String, String>>();

    @Override
    public String toString()
    {
        return "adUnitId=" + adUnitId + " logLevel=" + logLevel + " additionalNetworks=" + additionalNetworks
                + " mediatedNetworkConfigurations=" + mediatedNetworkConfigurations;
    }

    public static class Builder
    {
        private final SdkConfiguration configuration = new SdkConfiguration();

        public Builder(String adUnitId)
        {
            configuration.adUnitId = adUnitId;
        }

        public Builder withLogLevel(MoPubLog.LogLevel logLevel)
        {
            configuration.logLevel = logLevel;
            return this;
        }

        public Builder withAdditionalNetwork(String networkName)
        {
            configuration.additionalNetworks.add(networkName);
            return this;
        }

        public Builder withMediatedNetworkConfiguration(String networkName, Map<String, String> networkConfiguration)
        {
            configuration.mediatedNetworkConfigurations.put(networkName, networkConfiguration);
            return this;
        }

        /**
         * Unlike the MoPub SDK, whose build makes a new configuration, this stub returns the
         * builder's single object, so builder calls made after build still change it.
         */
        public SdkConfiguration build()
        {
            return configuration;
        }
    }
}
