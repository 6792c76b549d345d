/*
 * Bridges a static, string-and-array API to an in-app billing helper through one lazily created
 * instance that caches product details, owned purchases, purchase history and one saved
 * subscription. Billing calls go through tryRunRequest, which runs a call at once only when the
 * queue is empty and otherwise queues it; each async finish listener then calls runNextRequest to
 * start the next one. When setup succeeds it starts deferred work in order: owned subscriptions,
 * purchase history, then products requested before the connection. Inventory results drive the
 * product callbacks, restores and consumption. Purchases and restores are checked by posting their
 * token to a validation endpoint before the success callback fires.
 */
package com.beldavel.LLStoreManager;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.ActivityListenerImpl;
import com.beldavel.LLActivity.util.HttpRequest;
import com.beldavel.LLActivity.util.HttpTask;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.LLCustomPreferences;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;
import com.beldavel.LLStoreManager.util.LLIabHelper;
import com.beldavel.LLStoreManager.util.LLIabResult;
import com.beldavel.LLStoreManager.util.LLInterfaces;
import com.beldavel.LLStoreManager.util.LLInventory;
import com.beldavel.LLStoreManager.util.LLPurchase;
import com.beldavel.LLStoreManager.util.LLSkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("HardCodedStringLiteral")
public class LLStoreManager
{
    private static LLStoreManager _instanceTest;

    private static final String TAG = "LLStoreManager";
    private static final boolean TEST = false;

    /**
     * Preference keys, each prefixed with TAG and a dot, under which one subscription purchase and
     * its details are stored as raw JSON; caching another subscription overwrites both.
     */
    private static final String CACHED_SUBS_KEY = "CACHED_SUBS";
    private static final String CACHED_SUBS_DETAILS_KEY = "CACHED_SUBS_DETAILS";
    /**
     * Caps how many times productsRefreshUpdate re-queries IDs that came back neither valid nor
     * invalid; makeProductsRequest resets the count to 0.
     */
    private static final int MAX_ATTEMTS_TO_PRODUCTS_REQUEST = 3;

    /**
     * Key names of the JSON object built by getJSONSubscriptionResult and returned by the
     * subscription queries.
     */
    private static final String SUBS_PRODUCT_ID = "productID";
    private static final String SUBS_ORDER_ID = "orderID";
    private static final String SUBS_PURCHASE_DATE = "purchaseDate";
    private static final String SUBS_EXPIRATION_DATE = "expirationDate";

    private Object _activity;
    private LLIabHelper _iabHelper;
    private boolean _isIabConnected;
    /**
     * Pending billing calls in FIFO order; a call returning false from tryRunRequest is appended
     * here, while runNextRequest removes the head and ignores its result.
     */
    private Queue<IBillingRequest> _requestQueue;
    /**
     * Accumulates every ID ever asked for; IDs minus _receivedIDs minus _invalidIDs is what
     * productsRefreshUpdate still queries.
     */
    private Set<String> _productsToRequest;
    private Set<String> _receivedIDs;
    private Set<String> _invalidIDs;
    /**
     * Working inventory that every price, title, purchase and subscription getter reads; filled by
     * inventory queries, purchases and the subscription cache.
     */
    private LLInventory _receivedProducts;
    private Set<String> _consumableProducts;
    /**
     * Replaced wholesale by each successful history query and extended by each successful
     * purchase; isSubscriptionTrial reads it.
     */
    private LLInventory _purchaseHistory;
    private Set<String> _subscriptions;
    /**
     * Attempts made so far for the current product request, compared against
     * MAX_ATTEMTS_TO_PRODUCTS_REQUEST.
     */
    private int _productsRequestNumber;
    private String _purchaseDeveloperPayload;


    /**
     * Guards the check-and-clear of the restore state, shared by the delayed timeout runnable and
     * the validation callback, so restore completion is reported by only one of them.
     */
    private final Object _restoreInProgressLock = new Object();
    private volatile int _countProductsToRestore;
    private volatile boolean _isRestoringProducts;

    /**
     * Set when work is asked for before setup succeeds; the setup listener clears each flag and
     * replays the work.
     */
    private boolean _isRequestProductsAwaiting;
    private boolean _isLoadingOwnedSubs;
    private boolean _isLoadOwnedSubsAwaiting;

    /**
     * Callback wrappers created by setCallbacks; the setup listener and all later results call
     * through them.
     */
    private BeldaVelCallbackProxy _callbackProductRequest;
    private BeldaVelCallbackProxy _callbackPurchaseSuccess;
    private BeldaVelCallbackProxy _callbackPurchaseFailed;
    private BeldaVelCallbackProxy _callbackRestoreComplete;
    private BeldaVelCallbackProxy _callbackHistoryLoaded;


    /**
     * Product and reward of the purchase flow in progress; set after launchPurchase starts and
     * cleared by the purchase listener.
     */
    private CurrentPurchaseInfo _currentPurchaseInfo;

    /**
     * Registers for activity results and destruction, then starts billing setup using the current
     * LLActivity as the context.
     */
    private LLStoreManager()
    {
        LLCustomDebug.logDebug(TAG, "Start LLStoreManager");
        LLActivity.getSelfInstance().AddHandler(new ActivityListenerImpl() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                // 5000 is the request code passed to launchPurchase, so only purchase-flow results
                // reach the helper, and only once setup has succeeded.
                if (canMakeRequest() && requestCode == 5000) {
                    return _iabHelper.handleActivityResult(requestCode, resultCode, data);
                }
                return false;
            }

            @Override
            public void onDestroy() {
                // After disposal canMakeRequest returns false, so every later entry point takes
                // its not-connected path.
                if (_iabHelper != null) {
                    _iabHelper.disposeWhenFinished();
                    _iabHelper = null;
                    _isIabConnected = false;
                }
            }
        });
        initialize(getCurrentActivity());
    }

    public LLStoreManager(Activity activity)
    {
    }

    private static LLStoreManager getInstance()
    {
        return Singleton.getInstance();
    }

    /**
     * Holder class: the instance is built on the first getInstance call, once, by class
     * initialisation, and its constructor needs LLActivity.getSelfInstance to be available at that
     * moment.
     */
    private static class Singleton
    {
        private static final LLStoreManager instance = new LLStoreManager();

        private static LLStoreManager getInstance()
        {
            return instance;
        }

    }

    /**
     * Creates all collections before startSetup, because the setup listener may read them as soon
     * as setup finishes.
     */
    private void initialize(Activity activity)
    {
        _productsToRequest = new HashSet<>();
        _receivedIDs = new HashSet<>();
        _invalidIDs = new HashSet<>();
        _receivedProducts = new LLInventory();
        _requestQueue = new LinkedList<>();
        _consumableProducts = new HashSet<>();
        _subscriptions = new HashSet<>();
        _purchaseHistory = new LLInventory();


        _iabHelper = new LLIabHelper(activity);
        _iabHelper.startSetup(_iabSetupFinishedListener);
    }

    /**
     * On success, replays deferred work in a fixed order; since tryRunRequest queues while another
     * call is pending, owned subscriptions, history and products then run one after another. On
     * failure the connected flag stays false and deferred flags stay set.
     */
    private LLInterfaces.ILLIabSetupFinishedListener _iabSetupFinishedListener = new LLInterfaces.ILLIabSetupFinishedListener()
    {
        public void onIabSetupFinished(LLIabResult result)
        {
            if (result.isSuccess())
            {
                LLCustomDebug.logDebug(TAG, "Success setup billing");
                _isIabConnected = true;
                if (_isLoadOwnedSubsAwaiting)
                {
                    _isLoadOwnedSubsAwaiting = false;
                    loadOwnedSubs();
                }

                requestPurchaseHistory();
                if (_isRequestProductsAwaiting)
                {
                    _isRequestProductsAwaiting = false;
                    productsRefreshUpdate();
                }
            }
            else
            {
                LLCustomDebug.logDebug(TAG, "Problem setting up In-app Billing: " + result);
            }
        }
    };

    /**
     * Wraps each native callback with SaveThread mode; must be called before setup finishes,
     * because the setup path already reports through _callbackHistoryLoaded.
     */
    private void setCallbacks(ILLLibSetCallback productRequest,
                              ILLLibSetCallback purchaseSuccess,
                              ILLLibSetCallback purchaseFailed,
                              ILLLibSetCallback restoreComplete,
                              ILLLibSetCallback historyLoaded)
    {
        _callbackProductRequest = new BeldaVelCallbackProxy(productRequest,BeldaVelCallbackProxy.HandlerMode.SaveThread);
        _callbackPurchaseSuccess = new BeldaVelCallbackProxy(purchaseSuccess,BeldaVelCallbackProxy.HandlerMode.SaveThread);
        _callbackPurchaseFailed = new BeldaVelCallbackProxy(purchaseFailed,BeldaVelCallbackProxy.HandlerMode.SaveThread);
        _callbackRestoreComplete = new BeldaVelCallbackProxy(restoreComplete,BeldaVelCallbackProxy.HandlerMode.SaveThread);
        _callbackHistoryLoaded = new BeldaVelCallbackProxy(historyLoaded,BeldaVelCallbackProxy.HandlerMode.SaveThread);
    }

    /**
     * Duplicate IDs collapse in the set. Before connection only the awaiting flag is set, and
     * setup success calls productsRefreshUpdate.
     */
    private void makeProductsRequest(List<String> productIDs)
    {
        _productsToRequest.addAll(productIDs);
        _productsRequestNumber = 0;

        if (_isIabConnected)
        {
            productsRefreshUpdate();
        }
        else
        {
            LLCustomDebug.logDebug(TAG, "makeProductsRequest Waiting connect");
            _isRequestProductsAwaiting = true;
        }
    }

    /**
     * Example: requested {a,b,c}, received {a}, invalid {c} leaves {b}; the first call raises the
     * count to 1 and queries b. If b never returns, the inventory listener calls back here until
     * the count reaches 3, then the next call resets it to 0.
     */
    private void productsRefreshUpdate()
    {
        // When every requested ID has been received the sets are equal and nothing is queried.
        if (!_receivedIDs.equals(_productsToRequest))
        {
            Set<String> idsToRequest = new HashSet<>(_productsToRequest);
            idsToRequest.removeAll(_receivedIDs);
            idsToRequest.removeAll(_invalidIDs);

            if (idsToRequest.size() > 0 && _productsRequestNumber < MAX_ATTEMTS_TO_PRODUCTS_REQUEST)
            {
                _productsRequestNumber += 1;
                requestProducts(new ArrayList<>(idsToRequest));
            }
            else
            {
                _productsRequestNumber = 0;
            }
        }
    }

    private void setPublicKey(String publicKey)
    {
        _iabHelper.setPublicKey(publicKey);
    }

    /**
     * Replaces the whole set; IDs listed here are consumed as soon as they show up as owned or
     * after validation.
     */
    private void setConsumableProducts(List<String> products)
    {
        _consumableProducts.clear();
        _consumableProducts.addAll(products);
        LLCustomDebug.logDebug(TAG, "Consumable products:\n" + _consumableProducts.toString());
    }

    /**
     * Replaces the whole set; these IDs are queried as subscriptions and bought with type "subs".
     */
    private void setSubscriptions(List<String> subscriptions)
    {
        _subscriptions.clear();
        _subscriptions.addAll(subscriptions);
        LLCustomDebug.logDebug(TAG, "Subscriptions:\n" + _subscriptions.toString());
    }

    private boolean canMakeRequest()
    {
        return (_iabHelper != null && _isIabConnected);
    }

    private Activity getCurrentActivity()
    {
        return LLActivity.getSelfInstance();
    }

    /**
     * One deferred billing call. Returning true means it started or should be dropped; returning
     * false tells tryRunRequest to keep it queued.
     */
    @FunctionalInterface
    interface IBillingRequest
    {
        boolean Run();
    }

    /**
     * Called at the end of every async finish listener, so queued calls start one at a time; does
     * nothing while disconnected or when the queue is empty.
     */
    private void runNextRequest()
    {
        if (canMakeRequest() && !_requestQueue.isEmpty())
        {
            LLCustomDebug.logDebug(TAG, "Run query from queue");
            IBillingRequest r = _requestQueue.poll();
            r.Run();
        }
    }

    /**
     * Runs at once only with an empty queue, so a newer call never overtakes older queued ones. A
     * call that fails to start waits for the next runNextRequest.
     */
    private void tryRunRequest(IBillingRequest r)
    {
        if (_requestQueue.isEmpty())
        {
            LLCustomDebug.logDebug(TAG, "Try run request");
            if (!r.Run())
            {
                LLCustomDebug.logDebug(TAG, "Run unsuccessfully, add request to queue");
                _requestQueue.add(r);
            }
            else
            {
                LLCustomDebug.logDebug(TAG, "...successful");
            }
        }
        else
        {
            LLCustomDebug.logDebug(TAG, "Add request to queue");
            _requestQueue.add(r);
        }
    }

    /**
     * When disconnected or when history is not supported, reports false right away instead of
     * querying.
     */
    private void requestPurchaseHistory()
    {
        if (canMakeRequest() && _iabHelper.isPurchaseHistorySupported())
        {
            LLCustomDebug.logDebug(TAG, "Start request PurchaseHistory");

            tryRunRequest(() -> {
                try
                {
                    _iabHelper.queryPurchaseHistoryAsync(_iabQueryPurchaseHistoryFinishedListener);
                    return true;
                }
                catch (Exception ex)
                {
                    LLCustomDebug.logDebug(TAG, ex.getMessage());
                    return false;
                }

            });

        }
        else
        {
            _callbackHistoryLoaded.OnCallback(false);
        }

    }

    /**
     * ids is the fresh list built by productsRefreshUpdate, so removing subscription IDs only
     * affects this call; subscriptions are passed as their own list so both kinds are queried
     * together.
     */
    private void requestProducts(List<String> ids)
    {
        if (canMakeRequest())
        {
            LLCustomDebug.logDebug(TAG, "Start request products: \n" + ids);

            tryRunRequest(() -> {

                try
                {
                    if (ids != null)
                    {
                        ids.removeAll(_subscriptions);
                    }
                    _iabHelper.queryInventoryAsync(true, ids, new ArrayList<>(_subscriptions), _iabQueryInventoryFinishedListener);
                    return true;
                }
                catch (Exception ex)
                {
                    LLCustomDebug.logDebug(TAG, ex.getMessage());
                    return false;
                }
            });

        }
    }

    /**
     * Null ID lists query owned items only. The flag is set after the call starts, and it narrows
     * the inventory listener to subscription SKUs with no product callbacks.
     */
    private void requestOwnedSubs()
    {
        if (canMakeRequest())
        {
            LLCustomDebug.logDebug(TAG, "Start request OwnedSubs");

            tryRunRequest(() -> {

                try
                {
                    _iabHelper.queryInventoryAsync(true, null, null, _iabQueryInventoryFinishedListener);
                    _isLoadingOwnedSubs = true;
                    return true;
                }
                catch (Exception ex)
                {
                    LLCustomDebug.logDebug(TAG, ex.getMessage());
                    return false;
                }
            });

        }
    }

    /**
     * Handles products, owned-subscription loads and restores, told apart by _isLoadingOwnedSubs
     * and _isRestoringProducts, and always ends by starting the next queued call.
     */
    private LLInterfaces.ILLIabQueryInventoryFinishedListener _iabQueryInventoryFinishedListener = new LLInterfaces.ILLIabQueryInventoryFinishedListener()
    {
        @Override
        public void onIabQueryInventoryFinished(LLIabResult result, LLInventory inventory) {
            if (result.isSuccess())
            {
                LLCustomDebug.logDebug(TAG, "Query inventory successful");

                List<String> ids = inventory.getAllSkus();
                LLCustomDebug.logDebug(TAG, String.valueOf(ids.size()) + " SKUs received: " + ids.toString());
                if (_isRestoringProducts)
                {
                    // Number of validation results the restore waits for before reporting success.
                    _countProductsToRestore = inventory.getAllOwnedSkus().size();
                }
                for (int i = 0; i < ids.size(); i++)
                {
                    String id = ids.get(i);

                    // IDs already received are skipped, which is why restorePurchases first
                    // removes owned SKUs from _receivedIDs. While loading owned subscriptions,
                    // only SKUs of type "subs" are handled.
                    if (!_receivedIDs.contains(id) && (!_isLoadingOwnedSubs || inventory.getSkuDetails(id).getType().equals("subs")))
                    {
                        if (inventory.hasDetails(id))
                        {
                            LLCustomDebug.logDebug(TAG, "valid ID: " + id);
                            _receivedIDs.add(id);

                            _receivedProducts.putSkuDetails(inventory.getSkuDetails(id));

                            // During a restore an owned item is reported through validation as
                            // Restored instead of as a product result.
                            if (_isRestoringProducts && inventory.hasPurchase(id))
                            {
                                LLCustomDebug.logDebug(TAG, "start restore " + id);
                                validatePurchaseAndCallback(inventory.getPurchase(id), "", LLTransactionState.Restored);
                            }
                            else {
                                if (!_isLoadingOwnedSubs)
                                {
                                    _callbackProductRequest.OnCallback(id, true);
                                }
                            }

                            // Ownership is recorded in the working inventory whatever the mode, so
                            // getPurchaseSignature and getPurchaseData see it.
                            if (inventory.hasPurchase(id))
                            {
                                LLCustomDebug.logDebug(TAG, "Add purchase to owned SKUs");

                                _receivedProducts.putPurchase(inventory.getPurchase(id));
                                if (_isLoadingOwnedSubs)
                                {
                                    cacheOwnedSubs(inventory.getPurchase(id), inventory.getSkuDetails(id));
                                }

                                // Owned consumables are consumed at once; consumeProduct checks
                                // that the purchase was just recorded above.
                                if (_consumableProducts.contains(id))
                                {
                                    LLCustomDebug.logDebug(TAG, "This purchase is consumable!");
                                    consumeProduct(inventory.getPurchase(id));

                                }
                            }

                        }

                        else
                        {
                            // An invalid ID is reported to the product callback only the first
                            // time it is seen.
                            if (!_invalidIDs.contains(id))
                            {

                                LLCustomDebug.logDebug(TAG, "invalid ID: " + id);
                                _invalidIDs.add(id);
                                if (!_isLoadingOwnedSubs)
                                    _callbackProductRequest.OnCallback(id, false);
                            }
                        }
                    }
                }
                // Restore completion normally comes from validation callbacks; this timer reports
                // false if they have not finished. Example: 3 owned items give 3 * 1000 + 5000 =
                // 8000 ms.
                if (_isRestoringProducts)
                {
                    //If the purchase does not return
                    int delayToComplete = _countProductsToRestore * 1000 + 5000;
                    // The Handler binds to the Looper of the thread running this listener, so the
                    // timeout runs on that thread.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            LLCustomDebug.logDebug(TAG, "Restore in progress: " + _isRestoringProducts);
                            // The check is repeated inside the lock because the last validation
                            // callback may have finished the restore in the meantime.
                            synchronized (_restoreInProgressLock)
                            {
                                if (_isRestoringProducts)
                                {
                                    LLCustomDebug.logDebug(TAG, "Restore complete with false");
                                    _countProductsToRestore = 0;
                                    _isRestoringProducts = false;
                                    _callbackRestoreComplete.OnCallback(false);
                                }
                            }
                        }
                    }, delayToComplete);
                }
                else
                {
                    // After an owned-subscriptions load the flag is only cleared; after a product
                    // query the refresh re-queries IDs still missing, within the attempt limit.
                    if (_isLoadingOwnedSubs)
                        _isLoadingOwnedSubs = false;
                    else
                        productsRefreshUpdate();
                }
            }
            else
            {
                LLCustomDebug.logDebug(TAG, "Failed to query inventory: " + result);
                // A failed restore query ends the restore at once with false.
                if (_isRestoringProducts)
                {
                    _isRestoringProducts = false;
                    _countProductsToRestore = 0;
                    _callbackRestoreComplete.OnCallback(false);
                }

                // If the owned-subscriptions query fails, the subscription saved by cacheOwnedSubs
                // is loaded into the working inventory, but only when both the purchase and its
                // details parse.
                if (_isLoadingOwnedSubs)
                {
                    _isLoadingOwnedSubs = false;
                    LLPurchase cachedSubs = getCachedSubs();
                    LLSkuDetails cachedSubsDetails = getCachedSubsDetails();
                    if (cachedSubs != null && cachedSubsDetails != null)
                    {
                        _receivedProducts.putPurchase(cachedSubs);
                        _receivedProducts.putSkuDetails(cachedSubsDetails);
                        LLCustomDebug.logDebug(TAG, "Received subscription from cache.");
                    }
                    else
                    {
                        LLCustomDebug.logDebug(TAG, "Do not have a cache of subscription.");
                    }
                }
            }
            runNextRequest();
        }
    };

    /**
     * Replaces the stored history only on success, but reports the outcome either way, then starts
     * the next queued call.
     */
    private LLInterfaces.ILLIabQueryInventoryFinishedListener _iabQueryPurchaseHistoryFinishedListener = new LLInterfaces.ILLIabQueryInventoryFinishedListener()
    {

        public void onIabQueryInventoryFinished(LLIabResult result, LLInventory inventory)
        {
            if (result.isSuccess())
            {
                LLCustomDebug.logDebug(TAG, "Query PurchaseHistory successful");
                _purchaseHistory = inventory;
            }
            else
            {
                LLCustomDebug.logDebug(TAG, "Failed to query purchase history: " + result);
            }
            _callbackHistoryLoaded.OnCallback(result.isSuccess());
            runNextRequest();
        }
    };

    /**
     * Queries owned items with the restore flag set; when disconnected, reports restore complete
     * with false.
     */
    private void restorePurchases()
    {
        if (canMakeRequest())
        {
            LLCustomDebug.logDebug(TAG, "Start restore");

            tryRunRequest(() -> {

                try
                {
                    _iabHelper.queryInventoryAsync(true, null, null, _iabQueryInventoryFinishedListener);

                    // Forgets owned SKUs as received so the inventory listener handles them again
                    // and sends them through validation.
                    _receivedIDs.removeAll(_receivedProducts.getAllOwnedSkus());
                    _isRestoringProducts = true;
                    _countProductsToRestore = 0;

                    return true;
                }
                catch (Exception ex)
                {
                    LLCustomDebug.logDebug(TAG, ex.getMessage());
                    return false;
                }

            });

        }
        else
        {
            _callbackRestoreComplete.OnCallback(false);
        }
    }

    /**
     * Ends one purchase flow: success records and validates the purchase; the already-owned
     * response is turned into a RePurchased success; any other failure reports failed with the
     * stored product and reward.
     */
    private LLInterfaces.ILLIabPurchaseFinishedListener _iabPurchaseFinishedListener = new LLInterfaces.ILLIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(LLIabResult result, LLPurchase purchase) {
            LLCustomDebug.logDebug(TAG, "LLPurchase finished: " + result + ", purchase: " + purchase);
            // An empty placeholder lets the code below read ProductId and RewardId when no
            // purchase info was stored.
            if (_currentPurchaseInfo == null)
            {
                _currentPurchaseInfo = new CurrentPurchaseInfo("", "");
            }

            if (result.isSuccess())
            {
                LLCustomDebug.logDebug(TAG, "LLPurchase successful");

                _receivedProducts.putPurchase(purchase);
                _purchaseHistory.putPurchase(purchase);

                // Subscription purchases are saved to preferences, using the details already
                // received for that SKU.
                if (purchase.getItemType().equals("subs"))
                {
                    cacheOwnedSubs(purchase, _receivedProducts.getSkuDetails(purchase.getSku()));
                }

                // The reward ID is attached only when the returned SKU is the one this flow was
                // launched for.
                if (purchase.getSku().equals(_currentPurchaseInfo.ProductId))
                {
                    validatePurchaseAndCallback(purchase, _currentPurchaseInfo.RewardId, LLTransactionState.Purchased);
                }
                else
                {
                    validatePurchaseAndCallback(purchase, "", LLTransactionState.Purchased);
                }
            }
            else
            {
                LLCustomDebug.logDebug(TAG, "Error purchasing: " + result);
                LLCustomDebug.logDebug(TAG, "Id: " + _currentPurchaseInfo.ProductId + ", reward: " + _currentPurchaseInfo.RewardId);

                // 7: item already owned
                if (result.getResponse() == 7)
                {
                    // When a purchase object comes back and isInvalid reports true, its SKU
                    // replaces the stored product ID before the lookup.
                    if (purchase != null && purchase.isInvalid())
                    {
                        _currentPurchaseInfo.ProductId = purchase.getSku();
                    }

                    LLCustomDebug.logDebug(TAG, "Repurchasing with id: " + _currentPurchaseInfo.ProductId);
                    // A purchase already in the working inventory goes through validation;
                    // otherwise success is reported with validation Undefined and no receipt
                    // check.
                    if (_receivedProducts.hasPurchase(_currentPurchaseInfo.ProductId))
                    {
                        // Translate it into the success transaction function.
                        LLPurchase p = _receivedProducts.getPurchase(_currentPurchaseInfo.ProductId);
                        validatePurchaseAndCallback(p, _currentPurchaseInfo.RewardId, LLTransactionState.RePurchased);
                    }
                    else
                    {
                        // Pass it as a successful transaction without verifying a receipt.
                        _callbackPurchaseSuccess.OnCallback(_currentPurchaseInfo.ProductId,_currentPurchaseInfo.RewardId,LLTransactionState.RePurchased.ordinal(),LLPurchaseValidationState.Undefined.ordinal());
                    }
                }
                else
                {
                    // Failure reports the product and reward of the flow in progress, or empty
                    // strings from the placeholder.
                    _callbackPurchaseFailed.OnCallback(_currentPurchaseInfo.ProductId,_currentPurchaseInfo.RewardId);
                }
            }
            // Cleared so a later result without a launched flow falls back to the placeholder.
            _currentPurchaseInfo = null;
            runNextRequest();
        }
    };

    private LLInterfaces.ILLIabConsumeFinishedListener _iabConsumeFinishedListener = new LLInterfaces.ILLIabConsumeFinishedListener()
    {
        @Override
        public void onConsumeFinished(LLPurchase purchase, LLIabResult result) {
            LLCustomDebug.logDebug(TAG, "Consume finished: " + result + ", purchase: " + purchase);
            if (result.isSuccess())
            {
                // Only a successful consume drops the purchase, so the working inventory no longer
                // lists the item as owned.
                _receivedProducts.removePurchase(purchase.getSku());
            }
            runNextRequest();
        }
    };

    /**
     * Fails at once when disconnected or when no details were received for the ID; otherwise the
     * launch goes through the request queue.
     */
    private void purchaseProduct(String id, String rewardId)
    {
        if (canMakeRequest())
        {
            LLCustomDebug.logDebug(TAG, "Start purchase for id =" + id + " and reward = " + rewardId);

            if (_receivedProducts.hasDetails(id))
            {
                tryRunRequest(() -> {


                    boolean needRemove = true;
                    try
                    {
                        // The purchase type comes from the configured subscription set, not from
                        // the received details.
                        String typePurchase = (_subscriptions.contains(id)) ? "subs" : "inapp";

                        // A null payload becomes an empty string before being passed to
                        // launchPurchase.
                        if (_purchaseDeveloperPayload == null) {
                            _purchaseDeveloperPayload = "";
                        }
                        _iabHelper.launchPurchase(getCurrentActivity(), id, typePurchase, 5000, _iabPurchaseFinishedListener, _purchaseDeveloperPayload);
                        // Recorded after launchPurchase returns, and read by the purchase
                        // listener.
                        _currentPurchaseInfo = new CurrentPurchaseInfo(id, rewardId);

                        return true;
                    }
                    catch (Exception ex)
                    {
                        // A purchase already in progress keeps the request queued
                        needRemove = ex.getClass() == LLIabHelper.IIabAsyncInProgressException.class ? false:true;

                        LLCustomDebug.logDebug(TAG, "Purchase error: " + ex.getMessage());

                        return needRemove;
                    }

                });

            }
            else
            {
                LLCustomDebug.logDebug(TAG, "Purchase failed");
                _callbackPurchaseFailed.OnCallback(id, rewardId);
            }

        }
        else
        {
            _callbackPurchaseFailed.OnCallback(id, rewardId);
        }
    }

    /**
     * Runs only when connected, the purchase is recorded as owned and its SKU is configured as
     * consumable; a call that fails to start is queued.
     */
    private void consumeProduct(LLPurchase purchase)
    {
        if (canMakeRequest() && purchase != null)
        {
            if (_receivedProducts.hasPurchase(purchase.getSku()) && _consumableProducts.contains(purchase.getSku()))
            {

                LLCustomDebug.logDebug(TAG, "Start consume for id =" + purchase.getSku());

                tryRunRequest(() -> {
                    try
                    {
                        _iabHelper.consumeAsync(purchase, _iabConsumeFinishedListener);
                        return true;
                    }
                    catch (Exception ex)
                    {
                        return false;
                    }


                });
            }
            else
            {
                LLCustomDebug.logDebug(TAG, "Consume not started");
            }
        }
    }

    private boolean isAvailableProduct(String id)
    {
        return _receivedProducts.hasDetails(id);
    }

    /**
     * These getters return an empty string when no details were received for the ID.
     */
    private String localizedPriceProduct(String id)
    {

        LLSkuDetails details = _receivedProducts.getSkuDetails(id);
        if (details != null)
            return details.getPrice();

        return "";
    }

    private String priceCurrencyCodeProduct(String id)
    {

        LLSkuDetails details = _receivedProducts.getSkuDetails(id);
        if (details != null)
            return details.getPriceCurrencyCode();

        return "";
    }

    private String localizedTitleProduct(String id)
    {
        LLSkuDetails details = _receivedProducts.getSkuDetails(id);
        if (details != null)
            return details.getTitle();

        return "";
    }

    private String localizedDescriptionProduct(String id)
    {
        LLSkuDetails details = _receivedProducts.getSkuDetails(id);
        if (details != null)
            return details.getDescription();

        return "";
    }

    /**
     * Converts micros to units. Example: 1990000 micros becomes 1.99f, returned as "1.99"; missing
     * details give "".
     */
    private String realPriceProduct(String id)
    {
        LLSkuDetails details = _receivedProducts.getSkuDetails(id);
        return (details != null) ? String.valueOf(((float) (details.getPriceAmountMicros()) / 1000000)) : "";
    }

    /**
     * Signature and raw JSON come from the working inventory; an unknown ID gives "".
     */
    private String getPurchaseSignature(String id)
    {
        LLPurchase purchase = _receivedProducts.getPurchase(id);
        return (purchase != null) ? purchase.getSignature() : "";
    }

    private String getPurchaseData(String id)
    {
        LLPurchase purchase = _receivedProducts.getPurchase(id);
        return (purchase != null) ? purchase.getOriginalJson() : "";
    }

    /**
     * Before connection only the awaiting flag is set, and setup success replays the load.
     */
    private void loadOwnedSubs()
    {
        if (_isIabConnected)
        {
            requestOwnedSubs();
        }
        else
        {
            _isLoadOwnedSubsAwaiting = true;
            LLCustomDebug.logDebug(TAG, "loadOwnedSubs Waiting connect");
        }
    }

    /**
     * Saves only when both the purchase and its details are of type "subs".
     */
    private void cacheOwnedSubs(LLPurchase ownedSubs, LLSkuDetails ownedSubsDetails)
    {
        if (ownedSubs != null
                && ownedSubsDetails != null
                && ownedSubs.getItemType().equals("subs")
                && ownedSubsDetails.getType().equals("subs")
                )
        {
            LLCustomPreferences.putString(getCurrentActivity(), TAG + "." + CACHED_SUBS_KEY, ownedSubs.getOriginalJson());
            LLCustomPreferences.putString(getCurrentActivity(), TAG + "." + CACHED_SUBS_DETAILS_KEY, ownedSubsDetails.getOriginalJson());
            LLCustomDebug.logDebug(TAG, "Subscription has been cached. Id: " + ownedSubs.getSku());
        }
    }

    /**
     * An empty stored string means nothing is cached. Bad JSON is logged and gives null, and so
     * does a missing entry; the purchase is rebuilt with an empty signature.
     */
    private LLPurchase getCachedSubs()
    {
        String purchase = LLCustomPreferences.getString(getCurrentActivity(), TAG + "." + CACHED_SUBS_KEY, "");
        if (!purchase.isEmpty())
        {
            try
            {
                return new LLPurchase("subs", purchase, "");
            }
            catch (JSONException ex)
            {
                LLCustomDebug.logDebug(TAG, "Error creating subs " + ex);
            }
        }
        return null;
    }

    private LLSkuDetails getCachedSubsDetails()
    {
        String purchaseDetails = LLCustomPreferences.getString(getCurrentActivity(), TAG + "." + CACHED_SUBS_DETAILS_KEY, "");
        if (!purchaseDetails.isEmpty())
        {
            try
            {
                return new LLSkuDetails("subs", purchaseDetails);
            }
            catch (JSONException ex)
            {
                LLCustomDebug.logDebug(TAG, "Error creating subsDetails " + ex);
            }
        }
        return null;
    }

    /**
     * Prefix match on order ID: a base ID "A" also matches a renewal ID "A..0". The first match in
     * inventory order is returned; no match gives "".
     */
    private String subscriptionForID(String orderId)
    {
        String jsonResult = "";
        List<String> subsList = _receivedProducts.getAllOwnedSkus("subs");
        for (String id : subsList)
        {
            LLPurchase purchase = _receivedProducts.getPurchase(id);
            if (purchase.getOrderId().startsWith(orderId))
            {
                jsonResult = getJSONSubscriptionResult(purchase, _receivedProducts.getSkuDetails(id));
                break;
            }
        }
        return jsonResult;
    }

    /**
     * date is in seconds and is compared with purchase and expiration times converted from
     * milliseconds. The first subscription whose window contains the shifted date is returned as
     * JSON.
     */
    private String subscriptionForDate(double date)
    {
        String jsonResult = "";
        List<String> subsList = _receivedProducts.getAllOwnedSkus("subs");
        for (String id : subsList)
        {
            LLPurchase purchase = _receivedProducts.getPurchase(id);
            LLSkuDetails details = _receivedProducts.getSkuDetails(id);

            // The value is raised by 3 before each comparison, and the raise carries over to the
            // next subscription in the loop.
            date += 3; //delta
            if (purchase.getPurchaseTime() / 1000.0 <= date && calculateExpirationDateInMillis(purchase, details) / 1000.0 >= date)
            {
                jsonResult = getJSONSubscriptionResult(purchase, details);
                break;
            }
        }
        return jsonResult;
    }

    /**
     * Sorts owned subscription SKUs by string order and returns the last one. Example: "sub_month"
     * and "sub_year" give "sub_year".
     */
    private String lastSubscription()
    {
        String jsonResult = "";
        List<String> subsList = _receivedProducts.getAllOwnedSkus("subs");
        if (subsList.size() > 0)
        {
            Collections.sort(subsList);
            String id = subsList.get(subsList.size() - 1);
            jsonResult = getJSONSubscriptionResult(_receivedProducts.getPurchase(id), _receivedProducts.getSkuDetails(id));
        }
        return jsonResult;
    }

    /**
     * True only when history is supported, the SKU is absent from purchase history and its details
     * show a nonzero free trial. If no details at all were received, only the history check
     * decides.
     */
    private boolean isSubscriptionTrial(String id)
    {
        boolean isTrial = false;
        if (_iabHelper.isPurchaseHistorySupported())
        {
            boolean hasTrialOption = true;
            if (_purchaseHistory.hasPurchase(id))
            {
                hasTrialOption = false;
            }

            LLSkuDetails details = _receivedProducts.getSkuDetails(id);
            if (details != null)
            {
                boolean hasTrialPeriod = (details.getFreeTrialPeriodInMillis() != 0);
                isTrial = hasTrialPeriod & hasTrialOption;
            }
            else if (_receivedProducts.SkusSize() == 0)
            {
                isTrial = hasTrialOption;
            }
        }
        return isTrial;
    }

    /**
     * Times are converted from milliseconds to seconds as doubles. Example: a purchase time of
     * 1500 ms is written as 1.5.
     */
    private String getJSONSubscriptionResult(LLPurchase ownedSubs, LLSkuDetails ownedSubsDetails)
    {
        JSONObject jsonResult = new JSONObject();
        try
        {
            jsonResult.put(SUBS_PRODUCT_ID, ownedSubs.getSku());
            jsonResult.put(SUBS_ORDER_ID, ownedSubs.getOrderId());
            jsonResult.put(SUBS_PURCHASE_DATE, ownedSubs.getPurchaseTime() / 1000.0);
            jsonResult.put(SUBS_EXPIRATION_DATE, calculateExpirationDateInMillis(ownedSubs, ownedSubsDetails) / 1000.0);
        }
        catch (JSONException e)
        {
        }
        String result = jsonResult.toString();
        return (result != null) ? result : "";
    }

    /**
     * The result starts at purchase time plus one subscription period, then adds further periods
     * counted from the order ID suffix.
     */
    private long calculateExpirationDateInMillis(LLPurchase purchase, LLSkuDetails details)
    {
        long startDateInMillis = purchase.getPurchaseTime();
        LLCustomDebug.logDebug(TAG, "Start date subscription " + details.getSku() + ": " + new Date(startDateInMillis));

        long expirationDateInMillis;
        // If trial
        if (details.getFreeTrialPeriodInMillis() != 0)
        {
            expirationDateInMillis = startDateInMillis + details.getSubscriptionPeriodInMillis();
        }
        else
        {
            expirationDateInMillis = startDateInMillis + details.getSubscriptionPeriodInMillis();
        }

        // Renewals carry a ".." suffix with the renewal index in the order id
        int countExtraPeriods = 0;
        // Example: suffix "..2" gives 2 + 1 = 3 extra periods, so the result is start + 4 periods.
        // No ".." suffix gives start + 1 period. A suffix that does not parse still adds one
        // period.
        String orderId = purchase.getOrderId();
        int substringStart = orderId.lastIndexOf("..");
        if (substringStart != -1)
        {
            try
            {
                countExtraPeriods = Integer.parseInt(purchase.getOrderId().substring(substringStart + 2));
            }
            catch (Exception ex)
            {
            }
            countExtraPeriods++;
        }

        expirationDateInMillis += details.getSubscriptionPeriodInMillis() * countExtraPeriods;
        LLCustomDebug.logDebug(TAG, "Expiration date subscription: " + new Date(expirationDateInMillis));
        return expirationDateInMillis;
    }

    /**
     * Stored for later launches; purchaseProduct turns null into an empty string.
     */
    private void setPurchaseDeveloperPayload(String purchaseDeveloperPayload)
    {
        _purchaseDeveloperPayload = purchaseDeveloperPayload;
        LLCustomDebug.logDebug(TAG, "Purchase Developer Payload : " + _purchaseDeveloperPayload);
    }

    /**
     * Endpoint and JSON field names for the purchase validation POST.
     */
    private class PurchaseValidationConsts
    {
        static final String REQUEST_URL = "https://purchase-validation.example/stable/android-inapp-validation";

        static final String POST_BODY_FIELD_TYPE = "type";
        static final String POST_BODY_FIELD_PACKAGE_NAME = "packageName";
        static final String POST_BODY_FIELD_PRODUCT_ID = "productId";
        static final String POST_BODY_FIELD_TOKEN = "token";
    }

    /**
     * Posts the purchase token for validation, then reports the result: as part of a restore
     * count-down, or straight to the success callback. Consumables are consumed after that.
     */
    private void validatePurchaseAndCallback(final LLPurchase purchase, final String rewardId, final LLTransactionState transactionState)
    {
        final HttpRequest request = new HttpRequest(PurchaseValidationConsts.REQUEST_URL);
        request.setPostBody(getPurchaseValidationPostBody(purchase).getBytes());
        request.setContentType("application/json");
        // Timeouts are 5000 ms to connect and 4000 ms to read.
        request.setConnectTimeout(5000);
        request.setReadTimeout(4000);

        HttpTask.OnCompleteListener listener = new HttpTask.OnCompleteListener()
        {

            @Override
            public void onComplete(int responseCode, String str)
            {
                // Only HTTP 200 counts as Valid; any other code the task reports gives Invalid.
                LLPurchaseValidationState validationResult = LLPurchaseValidationState.Invalid;
                if (responseCode == 200)
                {
                    validationResult = LLPurchaseValidationState.Valid;
                }
                LLCustomDebug.logDebug(TAG, "Purchase " + purchase.getSku() + ", state: " + String.valueOf(transactionState) + ", validation: " + String.valueOf(validationResult));
                // While a restore is running, only Restored results are reported here; a result of
                // another state that arrives then gets no success callback.
                if (_isRestoringProducts || transactionState == LLTransactionState.Restored)
                {
                    synchronized (_restoreInProgressLock)
                    {
                        // Each restored item lowers the count, and the one that brings it to 0 or
                        // below ends the restore with true, which makes the delayed timeout do
                        // nothing.
                        if (_isRestoringProducts && transactionState == LLTransactionState.Restored)
                        {
                            _callbackPurchaseSuccess.OnCallback(purchase.getSku(),rewardId,LLTransactionState.Restored.ordinal(),validationResult.ordinal());
                            _countProductsToRestore--;
                            if (_countProductsToRestore <= 0)
                            {
                                LLCustomDebug.logDebug(TAG, "Restore complete with true");
                                _isRestoringProducts = false;
                                _callbackRestoreComplete.OnCallback(true);
                            }
                        }
                    }
                }
                else
                {
                    _callbackPurchaseSuccess.OnCallback(purchase.getSku(),rewardId, transactionState.ordinal(),validationResult.ordinal());
                }

                // Consumption is tried after validation whatever the result; consumeProduct only
                // goes ahead if the purchase is still recorded.
                if (_consumableProducts.contains(purchase.getSku()))
                {
                    consumeProduct(purchase);
                }
            }
        };
        // The HTTP task is created on the UI thread, as AsyncTask requires, and runs on the shared
        // thread pool.
        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new HttpTask()
                        .setCompleteListener(listener)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
            }
        });
    }

    /**
     * Example: item type "subs" is sent as "SUBS". A JSONException leaves the object partly
     * filled.
     */
    private String getPurchaseValidationPostBody(LLPurchase purchase)
    {
        JSONObject jsonResult = new JSONObject();
        try
        {
            jsonResult.put(PurchaseValidationConsts.POST_BODY_FIELD_TYPE, purchase.getItemType().toUpperCase());
            jsonResult.put(PurchaseValidationConsts.POST_BODY_FIELD_PACKAGE_NAME, purchase.getPackageName());
            jsonResult.put(PurchaseValidationConsts.POST_BODY_FIELD_PRODUCT_ID, purchase.getSku());
            jsonResult.put(PurchaseValidationConsts.POST_BODY_FIELD_TOKEN, purchase.getToken());
        }
        catch (JSONException e)
        {
        }
        String result = jsonResult.toString();
        return (result != null) ? result : "";
    }

    /**
     * Callbacks receive ordinals, so the order matters: Failed 0, Purchased 1, RePurchased 2,
     * Restored 3.
     */
    private enum LLTransactionState
    {
        Failed,
        Purchased,
        RePurchased,
        Restored
    }

    /**
     * Sent as ordinals too: Undefined 0, Valid 1, Invalid 2, EmptyInApp 3; reordering changes the
     * values receivers see.
     */
    private enum LLPurchaseValidationState
    {
        Undefined,
        Valid,
        Invalid,
        EmptyInApp
    }

    /**
     * Product and reward of the flow in progress; the fields are mutable because the already-owned
     * path can replace ProductId.
     */
    private class CurrentPurchaseInfo
    {
        String ProductId;
        String RewardId;

        CurrentPurchaseInfo(String productId, String rewardId)
        {
            this.ProductId = productId;
            this.RewardId = rewardId;
        }
    }



    /**
     * The first call to any of these static entry points creates the singleton and starts billing
     * setup.
     */
    public static void LLStoreManagerRegisterCallbacks(ILLLibSetCallback productRequest,
                                                       ILLLibSetCallback purchaseSuccess,
                                                       ILLLibSetCallback purchaseFailed,
                                                       ILLLibSetCallback restoreComplete,
                                                       ILLLibSetCallback historyLoaded)
    {
        getInstance().setCallbacks(productRequest, purchaseSuccess, purchaseFailed, restoreComplete, historyLoaded);
    }

    /**
     * Copies only the first length entries; a length larger than the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void LLStoreManagerRequestProducts(String[] productIDs, int length)
    {
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < length; i++)
        {
            ids.add(productIDs[i]);
        }

        getInstance().makeProductsRequest(ids);
    }

    public static void LLStoreManagerSetPublicKey(String key)
    {
        getInstance().setPublicKey(key);
    }

    /**
     * Copies the whole array; length is not read.
     */
    public static void LLStoreManagerSetConsumableProducts(String[] productIDs, int length)
    {
        List<String> ids = new ArrayList<String>(Arrays.asList(productIDs));

        getInstance().setConsumableProducts(ids);
    }

    public static void LLStoreManagerSetSubscriptions(String[] productIDs, int length)
    {
        List<String> ids = new ArrayList<String>(Arrays.asList(productIDs));

        getInstance().setSubscriptions(ids);
    }

    /**
     * A null reward becomes an empty string, so the reward passed to callbacks is never null.
     */
    public static void LLStoreManagerPurchaseProduct(String id, String rewardId)
    {
        if (rewardId == null)
            rewardId = "";
        getInstance().purchaseProduct(id, rewardId);
    }

    public static boolean LLStoreManagerIsAvailableProduct(String id)
    {
        return getInstance().isAvailableProduct(id);
    }

    public static String LLStoreManagerLocalizedPriceProduct(String id)
    {
        return getInstance().localizedPriceProduct(id);
    }

    public static String LLStoreManagerPriceCurrencyCodeProduct(String id)
    {
        return getInstance().priceCurrencyCodeProduct(id);
    }

    public static String LLStoreManagerLocalizedTitleProduct(String id)
    {
        return getInstance().localizedTitleProduct(id);
    }

    public static String LLStoreManagerLocalizedDescriptionProduct(String id)
    {
        return getInstance().localizedDescriptionProduct(id);
    }

    public static String LLStoreManagerRealPriceProduct(String id)
    {
        return getInstance().realPriceProduct(id);
    }

    public static void LLStoreManagerRestorePurchases()
    {
        getInstance().restorePurchases();
    }

    public static boolean LLStoreManagerCanMakePurchase()
    {
        return getInstance().canMakeRequest();
    }

    public static String LLStoreManagerGetPurchaseSignature(String id)
    {
        return getInstance().getPurchaseSignature(id);
    }

    public static String LLStoreManagerGetPurchaseData(String id)
    {
        return getInstance().getPurchaseData(id);
    }

    public static void LLStoreManagerLoadOwnedSubs()
    {
        getInstance().loadOwnedSubs();
    }

    public static String LLStoreManagerSubscriptionForID(String orderId)
    {
        return getInstance().subscriptionForID(orderId);
    }

    public static String LLStoreManagerSubscriptionForDate(double unixtime)
    {
        return getInstance().subscriptionForDate(unixtime);
    }

    public static String LLStoreManagerLastSubscription()
    {
        return getInstance().lastSubscription();
    }


    public static boolean LLStoreManagerIsSubscriptionTrial(String id)
    {
        return getInstance().isSubscriptionTrial(id);
    }

    /**
     * Reads the helper directly, so it needs the helper to still exist after onDestroy.
     */
    public static boolean LLStoreManagerIsPurchaseHistorySupported()
    {
        return getInstance()._iabHelper.isPurchaseHistorySupported();
    }

    public static void LLStoreManagerSetDeveloperPayload(String purchaseDeveloperPayload)
    {
        getInstance().setPurchaseDeveloperPayload(purchaseDeveloperPayload);
    }

}
