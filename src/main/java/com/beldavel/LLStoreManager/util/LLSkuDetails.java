/*
 * Parses a product's JSON once, at construction, into immutable fields and keeps the raw text as
 * well. Missing fields become empty strings or 0. The type falls back to the item type the caller
 * passes. periodInMillis turns the ISO-8601 subscription and trial periods into approximate
 * milliseconds.
 */
package com.beldavel.LLStoreManager.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.time.Period;
import java.util.concurrent.TimeUnit;

/**
 * A product as the store describes it (its JSON from the billing service).
 */
public class LLSkuDetails
{
    private final String _json;
    private final String _sku;
    private final String _type;
    private final String _price;
    private final long _priceAmountMicros;
    private final String _priceCurrencyCode;
    private final String _title;
    private final String _description;
    private final long _subscriptionPeriodInMillis;
    private final long _freeTrialPeriodInMillis;

    public LLSkuDetails(String itemType, String json) throws JSONException
    {
        _json = json;
        JSONObject o = new JSONObject(json);
        _sku = o.optString("productId");
        // The caller's itemType is used only when the JSON carries no "type" field.
        _type = o.optString("type", itemType);
        _price = o.optString("price");
        // The price scaled by one million, so 990000 stands for 0.99 in the given currency.
        _priceAmountMicros = o.optLong("price_amount_micros");
        _priceCurrencyCode = o.optString("price_currency_code");
        _title = o.optString("title");
        _description = o.optString("description");
        _subscriptionPeriodInMillis = periodInMillis(o.optString("subscriptionPeriod"));
        _freeTrialPeriodInMillis = periodInMillis(o.optString("freeTrialPeriod"));
    }

    // An ISO 8601 period (P1W, P1M, P3D, P1Y...), a month counted as 30 days and a year as 365.
    private static long periodInMillis(String period)
    {
        // An absent period field arrives from optString as "", which yields 0 instead of a parse
        // failure.
        if (period.isEmpty())
        {
            return 0;
        }
        // Period.parse throws DateTimeParseException on text that is not an ISO period, and the
        // constructor does not catch it. A week form such as P1W parses as 7 days.
        Period p = Period.parse(period);
        // For P1M: 1 × 30 = 30 days = 2,592,000,000 ms. For P3D: 3 days = 259,200,000 ms.
        return TimeUnit.DAYS.toMillis(p.getYears() * 365L + p.getMonths() * 30L + p.getDays());
    }

    public String getSku()
    {
        return _sku;
    }

    public String getType()
    {
        return _type;
    }

    public String getPrice()
    {
        return _price;
    }

    public long getPriceAmountMicros()
    {
        return _priceAmountMicros;
    }

    public String getPriceCurrencyCode()
    {
        return _priceCurrencyCode;
    }

    public String getTitle()
    {
        return _title;
    }

    public String getDescription()
    {
        return _description;
    }

    public long getSubscriptionPeriodInMillis()
    {
        return _subscriptionPeriodInMillis;
    }

    public long getFreeTrialPeriodInMillis()
    {
        return _freeTrialPeriodInMillis;
    }

    public String getOriginalJson()
    {
        return _json;
    }

    @Override
    public String toString()
    {
        return "LLSkuDetails: " + _json;
    }
}
