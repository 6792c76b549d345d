// Stands in for the Play Store's billing service on the device, behind IInAppBillingService. It answers
// unpaid: its catalogue holds only the products the caller adds, nothing is owned unless the caller's own
// setOwned says so, and the buy step hands back an intent for a buy screen whose result the caller supplies.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingStandIn extends IInAppBillingService.Stub
{
    public static final String ACTION_BUY = "com.android.vending.billing.BUY";

    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context _context;
    private final Map<String, JSONObject> _catalogue = new LinkedHashMap<>();
    private final Map<String, JSONObject> _owned = new LinkedHashMap<>();

    public InAppBillingStandIn(Context context)
    {
        _context = context;
    }

    /** Adds a product as the store describes it: productId, type ("inapp"/"subs"), price, title, ... */
    public void addProduct(String detailsJson) throws JSONException
    {
        JSONObject product = new JSONObject(detailsJson);
        _catalogue.put(product.getString("productId"), product);
    }

    /** Marks a product owned by this user, with the purchase JSON and the signature the caller gives. */
    public void setOwned(String type, String purchaseJson, String signature) throws JSONException
    {
        JSONObject purchase = new JSONObject(purchaseJson);
        _owned.put(purchase.getString("productId"), new JSONObject().put("type", type).put("json", purchaseJson)
                .put("signature", signature).put("token", purchase.optString("purchaseToken")));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        return apiVersion >= 3 && apiVersion <= 6 && (type.equals("inapp") || type.equals("subs")) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
        {
            JSONObject product = _catalogue.get(sku);
            if (product != null && product.optString("type").equals(type))
            {
                details.add(product.toString());
            }
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        if (_owned.containsKey(sku))
        {
            return response(RESULT_ITEM_ALREADY_OWNED);
        }
        JSONObject product = _catalogue.get(sku);
        if (product == null || !product.optString("type").equals(type))
        {
            return response(RESULT_ITEM_UNAVAILABLE);
        }
        Intent buyScreen = new Intent(ACTION_BUY)
                .putExtra("sku", sku)
                .putExtra("type", type)
                .putExtra("developerPayload", developerPayload);
        Bundle result = response(RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(_context, 0, buyScreen, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        // Play billing pages long lists and returns INAPP_CONTINUATION_TOKEN; this stub ignores
        // the token and package name and returns every owned purchase of the type in one bundle.
        return ownedOfType(type);
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        for (Map.Entry<String, JSONObject> owned : _owned.entrySet())
        {
            if (purchaseToken.equals(owned.getValue().optString("token")))
            {
                _owned.remove(owned.getKey());
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    /** Nothing was ever bought here but what is owned, so the history is the owned purchases. */
    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams)
    {
        return ownedOfType(type);
    }

    private Bundle ownedOfType(String type)
    {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> purchases = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Map.Entry<String, JSONObject> owned : _owned.entrySet())
        {
            if (owned.getValue().optString("type").equals(type))
            {
                skus.add(owned.getKey());
                purchases.add(owned.getValue().optString("json"));
                signatures.add(owned.getValue().optString("signature"));
            }
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    private static Bundle response(int responseCode)
    {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", responseCode);
        return result;
    }
}
