package com.beldavel.LLStoreManager.util;

/**
 * The outcome of a billing operation: the billing service's response code (0 is success), or one of
 * LLIabHelper's own negative codes, with a message.
 */
public class LLIabResult
{
    /**
     * Zero means success; any other value, whether positive or negative, is a failure.
     */
    private final int _response;
    private final String _message;

    /**
     * The message is printed as given, so a null message shows as "null" in toString.
     */
    public LLIabResult(int response, String message)
    {
        _response = response;
        _message = message;
    }

    public int getResponse()
    {
        return _response;
    }

    public boolean isSuccess()
    {
        return _response == LLIabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString()
    {
        return "LLIabResult: " + _message + " (response: " + _response + ")";
    }
}
