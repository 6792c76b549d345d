/*
 * Receives the result code, error code and message when the GDPR flow finishes.
 */
package com.beldavel.LLMoPubManager;

public interface IMoPubGdprFlowListener {
    void OnFlowFinished(int resultCode, int errorCode, String errorMessage);
}
