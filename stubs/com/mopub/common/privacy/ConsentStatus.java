// Stand-in for the MoPub SDK's ConsentStatus: the consent states, each with its string value.
package com.mopub.common.privacy;

public enum ConsentStatus
{
    EXPLICIT_YES("explicit_yes"),
    EXPLICIT_NO("explicit_no"),
    UNKNOWN("unknown"),
    POTENTIAL_WHITELIST("potential_whitelist"),
    DNT("dnt");

    private final String value;

    ConsentStatus(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }
}
