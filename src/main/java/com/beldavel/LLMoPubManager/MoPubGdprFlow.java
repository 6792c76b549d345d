/*
 * Sets the SDK's GDPR consent and reports the resulting status to IMoPubGdprFlowListener as an int
 * from MoPubUtils.ConvertConsentStatusToInt, along with a flow error flag and extra text.
 * CheckGdprFlow either loads and shows the SDK consent dialog or, when no popup is wanted, grants
 * or revokes consent directly from the constructor flag. When the dialog is shown, the flow
 * registers itself as an activity listener, reports from onResume and then unregisters.
 */
package com.beldavel.LLMoPubManager;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLInterfaces;
import com.mopub.common.MoPub;
import com.mopub.common.privacy.ConsentDialogListener;
import com.mopub.common.privacy.ConsentStatus;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;

public class MoPubGdprFlow implements LLInterfaces.ILLActivityListener
{
    /**
     * When true, CheckGdprFlow defers to the SDK's consent dialog; when false, isConsentGranted
     * decides consent directly.
     */
    private boolean isNeedShowGdprPopup;
    private boolean isConsentGranted;
    private ILLLibSetCallback gdprWindowShowCallback;
    private IMoPubGdprFlowListener listener;


    public MoPubGdprFlow(boolean isNeedShowGdprPopup,
                         boolean isConsentGranted,
                         ILLLibSetCallback gdprWindowShowCallback,
                         IMoPubGdprFlowListener listener)
    {
        this.isNeedShowGdprPopup = isNeedShowGdprPopup;
        this.isConsentGranted = isConsentGranted;
        this.listener = listener;
        this.gdprWindowShowCallback = gdprWindowShowCallback;
    }

    /**
     * Each path reports at once except a successfully shown dialog, whose report waits for
     * onResume. The flag is 0 with a reason when there is no PersonalInfoManager, when the dialog
     * fails to load or when showConsentDialog returns false. It is 1 otherwise, including when the
     * SDK says no dialog is needed.
     */
    public void CheckGdprFlow()
    {
        final PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();

        if (personalInfoManager != null)
        {
            if (isNeedShowGdprPopup)
            {
                if (personalInfoManager.shouldShowConsentDialog())
                {
                    // Saved so the anonymous listener can register this flow, since this inside it
                    // refers to the listener.
                    final MoPubGdprFlow currentFlow = this;
                    personalInfoManager.loadConsentDialog(new ConsentDialogListener()
                    {
                        @Override
                        public void onConsentDialogLoaded()
                        {
                            boolean showResult = personalInfoManager.showConsentDialog();

                            if (showResult)
                            {
                                if (gdprWindowShowCallback != null)
                                {
                                    gdprWindowShowCallback.OnCallback();
                                }

                                // Registering routes the activity's lifecycle calls here, so
                                // onResume sends the report for the shown dialog.
                                if (LLActivity.selfInstance != null)
                                {
                                    LLActivity.selfInstance.AddHandler(currentFlow);
                                }
                            }
                            else
                            {
                                TriggerListener(personalInfoManager.getPersonalInfoConsentStatus(),
                                        0,
                                        "Can't show Consent Dialog");
                            }
                        }

                        @Override
                        public void onConsentDialogLoadFailed(@NonNull MoPubErrorCode moPubErrorCode)
                        {
                            TriggerListener(personalInfoManager.getPersonalInfoConsentStatus(),
                                    0,
                                    moPubErrorCode.toString());
                        }
                    });
                }
                else
                {
                    TriggerListener(personalInfoManager.getPersonalInfoConsentStatus(),
                            1);
                }
            }
            else
            {
                if (isConsentGranted)
                {
                    personalInfoManager.grantConsent();
                }
                else
                {
                    personalInfoManager.revokeConsent();
                }

                TriggerListener(personalInfoManager.getPersonalInfoConsentStatus(),
                        1);
            }
        }
        else
        {
            TriggerListener(ConsentStatus.UNKNOWN, 0, "Can't find PersonalInfoManager instance");
        }
    }

    /**
     * Successful reports carry an empty extra text.
     */
    private void TriggerListener(ConsentStatus status, int flowError)
    {
        TriggerListener(status, flowError, "");
    }

    /**
     * Nothing is reported when no listener was given.
     */
    private void TriggerListener(ConsentStatus status, int flowError, String additionalInfo)
    {
        if (listener != null)
        {
            listener.OnFlowFinished(MoPubUtils.ConvertConsentStatusToInt(status), flowError, additionalInfo);
        }
    }

    /**
     * Activity results are not used; it returns false for every request.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        return false;
    }

    @Override
    public void onResume()
    {
        // Unregisters first so a later resume does not report again, then reads the consent status
        // fresh from the SDK.
        LLActivity.selfInstance.RemoveHandler(this);

        TriggerListener(MoPub.getPersonalInformationManager().getPersonalInfoConsentStatus(),
                1);
    }

    @Override
    public void onPause()
    {

    }

    @Override
    public void onDestroy()
    {

    }

    @Override
    public void onStop()
    {

    }
}
