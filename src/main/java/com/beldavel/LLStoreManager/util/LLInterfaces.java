/*
 * Four callback interfaces, each receiving an LLIabResult. The argument order differs:
 * onConsumeFinished takes the purchase before the result, while the inventory and purchase
 * callbacks take the result first.
 */
package com.beldavel.LLStoreManager.util;

/**
 * Listeners of LLIabHelper's operations; each is called on the main thread.
 */
public class LLInterfaces
{
    public interface ILLIabSetupFinishedListener
    {
        void onIabSetupFinished(LLIabResult result);
    }

    public interface ILLIabQueryInventoryFinishedListener
    {
        void onIabQueryInventoryFinished(LLIabResult result, LLInventory inventory);
    }

    public interface ILLIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(LLIabResult result, LLPurchase purchase);
    }

    public interface ILLIabConsumeFinishedListener
    {
        void onConsumeFinished(LLPurchase purchase, LLIabResult result);
    }
}
