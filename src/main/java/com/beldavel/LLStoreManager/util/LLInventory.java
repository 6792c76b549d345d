/*
 * Holds what an inventory query produced: store details and owned purchases, each keyed by sku,
 * plus the skus the query asked for. A put replaces any earlier entry with the same sku.
 * getAllSkus merges the detail skus with the requested ones, so a sku the store did not describe
 * still appears. Every list returned is a new copy of the keys.
 */
package com.beldavel.LLStoreManager.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Products' details and owned purchases, by sku; also the skus that were asked for, so that those the
 * store did not know are listed (without details).
 */
public class LLInventory
{
    /**
     * Linked maps keep insertion order, so getAllSkus and getAllOwnedSkus list skus in the order
     * they were put.
     */
    private final Map<String, LLSkuDetails> _skuMap = new LinkedHashMap<>();
    private final Map<String, LLPurchase> _purchaseMap = new LinkedHashMap<>();
    private final Set<String> _requestedSkus = new LinkedHashSet<>();

    public LLSkuDetails getSkuDetails(String sku)
    {
        return _skuMap.get(sku);
    }

    public LLPurchase getPurchase(String sku)
    {
        return _purchaseMap.get(sku);
    }

    public boolean hasDetails(String sku)
    {
        return _skuMap.containsKey(sku);
    }

    public boolean hasPurchase(String sku)
    {
        return _purchaseMap.containsKey(sku);
    }

    public void putSkuDetails(LLSkuDetails details)
    {
        _skuMap.put(details.getSku(), details);
    }

    public void putPurchase(LLPurchase purchase)
    {
        _purchaseMap.put(purchase.getSku(), purchase);
    }

    public void removePurchase(String sku)
    {
        _purchaseMap.remove(sku);
    }

    public int SkusSize()
    {
        return _skuMap.size();
    }

    /** Skus with details, then those asked for that the store did not know. */
    public List<String> getAllSkus()
    {
        // Detail skus come first and requested ones are added through a set, which drops
        // duplicates. With details for coins_100 and requested {coins_100, unknown_pack}, the
        // result is [coins_100, unknown_pack].
        Set<String> skus = new LinkedHashSet<>(_skuMap.keySet());
        skus.addAll(_requestedSkus);
        return new ArrayList<>(skus);
    }

    public List<String> getAllOwnedSkus()
    {
        return new ArrayList<>(_purchaseMap.keySet());
    }

    public List<String> getAllOwnedSkus(String itemType)
    {
        List<String> skus = new ArrayList<>();
        for (LLPurchase purchase : _purchaseMap.values())
        {
            // An exact, case-sensitive match against the item type the purchase was built with.
            if (purchase.getItemType().equals(itemType))
            {
                skus.add(purchase.getSku());
            }
        }
        return skus;
    }

    /**
     * Package-private, so only this package records which skus were asked for.
     */
    void addRequestedSkus(List<String> skus)
    {
        _requestedSkus.addAll(skus);
    }
}
