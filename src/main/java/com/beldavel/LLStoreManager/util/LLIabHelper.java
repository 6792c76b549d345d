/*
 * Wraps the Play in-app billing AIDL service. startSetup binds the service and probes which API
 * levels it supports; inventory and history queries, purchases and consumption then use the bound
 * _service. flagStartAsync and flagEndAsync allow one operation at a time: each public operation
 * claims the flag before it starts and releases it in the main-thread post that delivers its
 * result, so a second call made meanwhile throws IIabAsyncInProgressException. Queries and
 * consumption run on a new thread. A purchase opens the store's buy screen and finishes when the
 * activity result is passed to handleActivityResult.
 */
package com.beldavel.LLStoreManager.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.beldavel.LLActivity.util.LLCustomDebug;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play billing service (IInAppBillingService: API 3, purchase history API 6). One operation
 * runs at a time; every listener is called on the main thread. A purchase counts only if its signature
 * (SHA1withRSA over the purchase JSON) verifies against the public key the game sets.
 */
public class LLIabHelper
{
    /**
     * Thrown by any operation that starts while another has not yet delivered its result.
     */
    public static class IIabAsyncInProgressException extends Exception
    {
        IIabAsyncInProgressException(String message)
        {
            super(message);
        }
    }

    private static final String TAG = "LLIabHelper";

    /**
     * Non-negative codes come from the billing service. The negative ones are defined here for
     * failures detected on the device, so both kinds share the response field of LLIabResult.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_VERIFICATION_FAILED = -1003;
    private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    private static final int IABHELPER_USER_CANCELLED = -1005;
    private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    private static final int IABHELPER_MISSING_TOKEN = -1007;

    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    private final Context _context;
    /**
     * Results from worker threads and from handleActivityResult are posted through this handler,
     * so listeners and the flag release run on the main thread.
     */
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());
    private ServiceConnection _serviceConnection;
    private IInAppBillingService _service;
    private String _publicKey;
    /**
     * Both stay false until setup succeeds, so until then queries skip subscriptions and
     * isPurchaseHistorySupported reports false.
     */
    private boolean _subscriptionsSupported;
    private boolean _purchaseHistorySupported;

    /**
     * Read and written under the synchronized flag methods. _asyncOperation names the running
     * operation and is used only in the exception message.
     */
    private boolean _asyncInProgress;
    private String _asyncOperation = "";
    private boolean _disposeAfterAsync;

    /**
     * Remembered by launchPurchase so handleActivityResult can tell its result apart from other
     * activity results.
     */
    private int _requestCode;
    private String _purchasingItemType;
    private LLInterfaces.ILLIabPurchaseFinishedListener _purchaseListener;

    public LLIabHelper(Context context)
    {
        // Keeps the application context rather than the one passed in, so the binding is tied to
        // the application and not to an activity.
        _context = context.getApplicationContext();
    }

    public void setPublicKey(String publicKey)
    {
        _publicKey = publicKey;
    }

    public boolean isPurchaseHistorySupported()
    {
        return _purchaseHistorySupported;
    }

    /** Binds the billing service and checks in-app (required), subscription and history support. */
    public void startSetup(final LLInterfaces.ILLIabSetupFinishedListener listener)
    {
        _serviceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                _service = IInAppBillingService.Stub.asInterface(binder);
                String packageName = _context.getPackageName();
                try
                {
                    // API 3 in-app support is required. Any other answer ends setup with the
                    // service's own code and leaves the service bound.
                    int response = _service.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK)
                    {
                        listener.onIabSetupFinished(new LLIabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    // Subscription and history support are optional; a non-OK answer only turns
                    // the matching feature off.
                    _subscriptionsSupported = _service.isBillingSupported(3, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                    _purchaseHistorySupported = _service.isBillingSupported(6, packageName, ITEM_TYPE_INAPP) == BILLING_RESPONSE_RESULT_OK;
                    listener.onIabSetupFinished(new LLIabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                }
                catch (RemoteException e)
                {
                    listener.onIabSetupFinished(new LLIabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                _service = null;
            }
        };

        // Setting the package makes the bind intent explicit and limits it to the Play Store app.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        if (!_context.bindService(serviceIntent, _serviceConnection, Context.BIND_AUTO_CREATE))
        {
            _serviceConnection = null;
            // Posted rather than called directly, so the listener runs after startSetup has
            // returned, just as it does when the service connects later.
            _mainHandler.post(() -> listener.onIabSetupFinished(new LLIabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.")));
        }
    }

    /** Owned purchases of both types and, if asked, the details of the owned skus and of the more skus given. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus, final List<String> moreSubsSkus,
                                    final LLInterfaces.ILLIabQueryInventoryFinishedListener listener) throws IIabAsyncInProgressException
    {
        queryAsync("refresh inventory", false, querySkuDetails, moreItemSkus, moreSubsSkus, listener);
    }

    /** Everything this user has bought, of both types, consumed or not. */
    public void queryPurchaseHistoryAsync(final LLInterfaces.ILLIabQueryInventoryFinishedListener listener) throws IIabAsyncInProgressException
    {
        queryAsync("query purchase history", true, false, null, null, listener);
    }

    /**
     * Steps run in order: in-app purchases, in-app details, subscription purchases, subscription
     * details. Each step runs only while the previous one returned OK, so the first failure's code
     * is the one reported. For example, a signature failure on in-app purchases gives -1003 and
     * skips every subscription step, yet the listener still gets the partly filled inventory.
     */
    private void queryAsync(String operation, final boolean history, final boolean querySkuDetails, final List<String> moreItemSkus,
                            final List<String> moreSubsSkus, final LLInterfaces.ILLIabQueryInventoryFinishedListener listener) throws IIabAsyncInProgressException
    {
        flagStartAsync(operation);
        // A separate thread is used because the AIDL calls block. The flag is released only once
        // the result is back on the main thread.
        new Thread(() -> {
            LLInventory inventory = new LLInventory();
            LLIabResult result;
            try
            {
                int response = queryPurchases(inventory, ITEM_TYPE_INAPP, history);
                if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails)
                    response = querySkuDetails(inventory, ITEM_TYPE_INAPP, moreItemSkus);
                if (response == BILLING_RESPONSE_RESULT_OK && _subscriptionsSupported)
                    response = queryPurchases(inventory, ITEM_TYPE_SUBS, history);
                if (response == BILLING_RESPONSE_RESULT_OK && _subscriptionsSupported && querySkuDetails)
                    response = querySkuDetails(inventory, ITEM_TYPE_SUBS, moreSubsSkus);
                result = new LLIabResult(response, response == BILLING_RESPONSE_RESULT_OK ? operation + " successful" : "Error: " + operation);
            }
            catch (RemoteException e)
            {
                result = new LLIabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception: " + operation);
            }
            catch (JSONException e)
            {
                result = new LLIabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response: " + operation);
            }
            final LLIabResult finalResult = result;
            _mainHandler.post(() -> {
                flagEndAsync();
                listener.onIabQueryInventoryFinished(finalResult, inventory);
            });
        }).start();
    }

    // Puts the purchases (or history records) of one type whose signature verifies; any that fails fails the query.
    private int queryPurchases(LLInventory inventory, String itemType, boolean history) throws RemoteException, JSONException
    {
        boolean verificationFailed = false;
        String continuationToken = null;
        // Pages through the results: each response may carry a continuation token, and the loop
        // stops once the token is null or empty.
        do
        {
            // History records come from API 6 with an empty extras bundle; owned purchases come
            // from API 3.
            Bundle owned = history
                    ? _service.getPurchaseHistory(6, _context.getPackageName(), itemType, continuationToken, new Bundle())
                    : _service.getPurchases(3, _context.getPackageName(), itemType, continuationToken);
            int response = owned.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK)
            {
                return response;
            }
            ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (purchases == null || signatures == null)
            {
                return IABHELPER_BAD_RESPONSE;
            }
            // The two lists are read in parallel, so each purchase is paired with the signature at
            // the same index.
            for (int i = 0; i < purchases.size(); i++)
            {
                // A failed signature does not stop the loop. The remaining purchases are still
                // checked and added, and only the returned code reports the failure.
                if (verifyPurchase(purchases.get(i), signatures.get(i)))
                {
                    inventory.putPurchase(new LLPurchase(itemType, purchases.get(i), signatures.get(i)));
                }
                else
                {
                    LLCustomDebug.logDebug(TAG, "Purchase signature verification FAILED: " + purchases.get(i));
                    verificationFailed = true;
                }
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        }
        while (!TextUtils.isEmpty(continuationToken));
        return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(LLInventory inventory, String itemType, List<String> moreSkus) throws RemoteException, JSONException
    {
        // Asks for the owned skus first, then the extra skus in their given order, without
        // duplicates. For example, owned [a] plus extra [a, b] asks for [a, b].
        ArrayList<String> skus = new ArrayList<>(inventory.getAllOwnedSkus(itemType));
        if (moreSkus != null)
        {
            for (String sku : moreSkus)
            {
                if (!skus.contains(sku))
                    skus.add(sku);
            }
        }
        // With nothing to ask about, the service is not called and the step counts as a success.
        if (skus.isEmpty())
        {
            return BILLING_RESPONSE_RESULT_OK;
        }
        inventory.addRequestedSkus(skus);
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle skuDetails = _service.getSkuDetails(3, _context.getPackageName(), itemType, query);
        ArrayList<String> details = skuDetails.getStringArrayList("DETAILS_LIST");
        // A missing details list is reported with the service's own code when that code is an
        // error, otherwise as a bad response. An absent RESPONSE_CODE reads as 0.
        if (details == null)
        {
            int response = skuDetails.getInt("RESPONSE_CODE");
            return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
        }
        for (String json : details)
        {
            inventory.putSkuDetails(new LLSkuDetails(itemType, json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** Starts the store's buy screen; its result comes back through handleActivityResult with requestCode. */
    public void launchPurchase(Activity activity, String sku, String itemType, int requestCode,
                               final LLInterfaces.ILLIabPurchaseFinishedListener listener, String payload) throws IIabAsyncInProgressException
    {
        // The flag is taken before calling the service. On the success path it stays taken until
        // handleActivityResult posts the outcome.
        flagStartAsync("launchPurchase");
        LLIabResult failure;
        LLPurchase ownedPurchase = null;
        try
        {
            Bundle buyIntentBundle = _service.getBuyIntent(3, _context.getPackageName(), sku, itemType, payload);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK)
            {
                PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Stored before the buy screen starts so handleActivityResult can match the
                // result. If starting the screen throws, the catch below clears the listener
                // again.
                _requestCode = requestCode;
                _purchasingItemType = itemType;
                _purchaseListener = listener;
                activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = new LLIabResult(response, "Unable to buy item " + sku);
            if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
            {
                // Item already owned (code 7): the listener gets the failure together with a
                // purchase built from just the type and sku, so the caller learns which item is
                // owned.
                ownedPurchase = new LLPurchase(itemType, sku);
            }
        }
        catch (IntentSender.SendIntentException e)
        {
            _purchaseListener = null;
            failure = new LLIabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        }
        catch (RemoteException e)
        {
            failure = new LLIabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        final LLIabResult finalFailure = failure;
        final LLPurchase finalOwnedPurchase = ownedPurchase;
        // Every path that did not reach the buy screen reports here on the main thread and
        // releases the flag.
        _mainHandler.post(() -> {
            flagEndAsync();
            listener.onIabPurchaseFinished(finalFailure, finalOwnedPurchase);
        });
    }

    /** Takes the buy screen's result; returns false if it was not for the purchase in progress. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Ignores results for other request codes, and any result that arrives when no purchase is
        // waiting.
        if (requestCode != _requestCode || _purchaseListener == null)
        {
            return false;
        }
        final LLInterfaces.ILLIabPurchaseFinishedListener listener = _purchaseListener;
        // Cleared before the outcome is built, so a repeated result for the same request is
        // ignored.
        _purchaseListener = null;

        LLIabResult result;
        LLPurchase purchase = null;
        // Checked in order: cancel; then any other non-OK result or missing data; then the
        // service's RESPONSE_CODE extra, which counts as OK when absent.
        if (resultCode == Activity.RESULT_CANCELED)
        {
            result = new LLIabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        }
        else if (resultCode != Activity.RESULT_OK || data == null)
        {
            result = new LLIabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        }
        else if (data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK) != BILLING_RESPONSE_RESULT_OK)
        {
            // Reads the extra again with 0 as default. It must be present here, because an absent
            // extra would have passed the check above as OK.
            result = new LLIabResult(data.getIntExtra("RESPONSE_CODE", 0), "Problem purchasing item.");
        }
        else
        {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try
            {
                // verifyPurchase returns false for null or empty data, so a missing purchase extra
                // ends as a verification failure.
                if (!verifyPurchase(purchaseData, signature))
                {
                    result = new LLIabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
                }
                else
                {
                    // The item type is the one remembered by launchPurchase.
                    purchase = new LLPurchase(_purchasingItemType, purchaseData, signature);
                    result = new LLIabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                }
            }
            catch (JSONException e)
            {
                result = new LLIabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        final LLIabResult finalResult = result;
        final LLPurchase finalPurchase = purchase;
        _mainHandler.post(() -> {
            flagEndAsync();
            listener.onIabPurchaseFinished(finalResult, finalPurchase);
        });
        return true;
    }

    public void consumeAsync(final LLPurchase purchase, final LLInterfaces.ILLIabConsumeFinishedListener listener) throws IIabAsyncInProgressException
    {
        flagStartAsync("consume");
        new Thread(() -> {
            LLIabResult result;
            try
            {
                // A purchase without a token is not sent to the service; it fails with -1007.
                int response = TextUtils.isEmpty(purchase.getToken())
                        ? IABHELPER_MISSING_TOKEN
                        : _service.consumePurchase(3, _context.getPackageName(), purchase.getToken());
                result = new LLIabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ") + purchase.getSku());
            }
            catch (RemoteException e)
            {
                result = new LLIabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
            }
            final LLIabResult finalResult = result;
            _mainHandler.post(() -> {
                flagEndAsync();
                listener.onConsumeFinished(purchase, finalResult);
            });
        }).start();
    }

    /** Unbinds the billing service now, or when the operation in progress ends. */
    public synchronized void disposeWhenFinished()
    {
        // Synchronized with the flag methods, so flagEndAsync cannot run between this check and
        // setting the deferral.
        if (_asyncInProgress)
        {
            _disposeAfterAsync = true;
        }
        else
        {
            dispose();
        }
    }

    /**
     * Not synchronized itself; in this class it is called only from the synchronized
     * disposeWhenFinished and flagEndAsync.
     */
    private void dispose()
    {
        if (_serviceConnection != null)
        {
            _context.unbindService(_serviceConnection);
        }
        // Fields are cleared even when nothing was bound, and a second call finds no connection
        // and unbinds nothing.
        _serviceConnection = null;
        _service = null;
        _purchaseListener = null;
    }

    private synchronized void flagStartAsync(String operation) throws IIabAsyncInProgressException
    {
        if (_asyncInProgress)
        {
            throw new IIabAsyncInProgressException("Can't start async operation (" + operation + ") because another async operation ("
                    + _asyncOperation + ") is in progress.");
        }
        _asyncOperation = operation;
        _asyncInProgress = true;
    }

    private synchronized void flagEndAsync()
    {
        _asyncInProgress = false;
        // A deferred dispose runs as soon as the running operation ends, on the main thread where
        // the flag is released.
        if (_disposeAfterAsync)
        {
            dispose();
        }
    }

    private boolean verifyPurchase(String signedData, String signature)
    {
        // An unset public key rejects every purchase, so the key must be set before any query or
        // purchase.
        if (TextUtils.isEmpty(_publicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
        {
            return false;
        }
        try
        {
            // The key is the Base64 of an X.509 public key; it is decoded and parsed again on
            // every check.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(_publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            // Bad Base64 raises IllegalArgumentException, and a bad key or unsupported algorithm
            // raises GeneralSecurityException; either one counts as unverified.
            LLCustomDebug.logDebug(TAG, "Signature check failed: " + e);
            return false;
        }
    }
}
