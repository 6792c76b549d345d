// Stand-in for the MoPub SDK's MoPubLog: the log levels a configuration can name.
package com.mopub.common.logging;

public class MoPubLog
{
    /**
     * Only DEBUG and NONE here; the real enum also has INFO.
     */
    public enum LogLevel
    {
        DEBUG,
        NONE
    }
}
