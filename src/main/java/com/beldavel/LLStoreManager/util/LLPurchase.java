/*
 * Holds one purchase. The public constructor parses the service's JSON into order id, package,
 * sku, time and token, and keeps the raw JSON and signature beside them. The package-private
 * constructor builds a purchase known only by type and sku, flagged invalid.
 */
package com.beldavel.LLStoreManager.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: its JSON and the signature over that JSON.
 */
public class LLPurchase
{
    private final String _itemType;
    private final String _json;
    private final String _signature;
    private final String _orderId;
    private final String _packageName;
    private final String _sku;
    private final long _purchaseTime;
    private final String _token;
    private final boolean _isInvalid;

    public LLPurchase(String itemType, String json, String signature) throws JSONException
    {
        _itemType = itemType;
        _json = json;
        _signature = signature;
        // A malformed payload makes the JSONObject constructor throw JSONException, so no purchase
        // is built. After that, the opt getters give "" or 0 for absent fields instead of
        // throwing.
        JSONObject o = new JSONObject(json);
        _orderId = o.optString("orderId");
        _packageName = o.optString("packageName");
        // The sku is read from the "productId" field, the same field LLSkuDetails uses.
        _sku = o.optString("productId");
        _purchaseTime = o.optLong("purchaseTime");
        _token = o.optString("purchaseToken");
        _isInvalid = false;
    }

    // Known only by its sku, with no data from the store (the store answered "already owned").
    LLPurchase(String itemType, String sku)
    {
        _itemType = itemType;
        _json = "";
        _signature = "";
        _orderId = "";
        _packageName = "";
        _sku = sku;
        _purchaseTime = 0;
        _token = "";
        // Apart from type and sku, every field is empty or zero here, so check isInvalid before
        // relying on the token, JSON or signature.
        _isInvalid = true;
    }

    public String getItemType()
    {
        return _itemType;
    }

    public String getOrderId()
    {
        return _orderId;
    }

    public String getPackageName()
    {
        return _packageName;
    }

    public String getSku()
    {
        return _sku;
    }

    public long getPurchaseTime()
    {
        return _purchaseTime;
    }

    public String getToken()
    {
        return _token;
    }

    public String getOriginalJson()
    {
        return _json;
    }

    public String getSignature()
    {
        return _signature;
    }

    public boolean isInvalid()
    {
        return _isInvalid;
    }

    @Override
    public String toString()
    {
        return "LLPurchase(type: " + _itemType + ", sku: " + _sku + "): " + _json;
    }
}
