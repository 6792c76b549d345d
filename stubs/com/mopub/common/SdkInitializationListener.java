// Stand-in for the MoPub SDK's SdkInitializationListener: told on the main looper when initializeSdk is done.
package com.mopub.common;

public interface SdkInitializationListener
{
    void onInitializationFinished();
}
