/*
 * Runs LLStoreManager against a billing service object that the test binds in place of the store's
 * service, with each test in a sandbox of its own. startGame registers the callbacks, public key,
 * consumables and subscriptions, then waits for the history callback. After that, tests request
 * products, start purchases and answer the buy screen through the activity shadow, or preload the
 * subscription cache and query owned subscriptions. Work may finish off the main thread, so
 * waitFor polls the recorded calls while idling the main looper.
 */
package com.beldavel.LLStoreManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.android.vending.billing.InAppBillingStandIn;
import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(LLStoreManagerTest.FreshGameRunner.class)
public class LLStoreManagerTest
{
    /** Each test is a fresh start of the game: a sandbox of its own, so LLStoreManager's singleton is new. */
    public static class FreshGameRunner extends RobolectricTestRunner
    {
        public FreshGameRunner(Class<?> testClass) throws InitializationError
        {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method)
        {
            // The per-method class name makes each method's instrumentation configuration differ
            // from every other method's, so Robolectric does not reuse a sandbox between tests.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquireClass("fresh.start." + method.getName()).build();
        }
    }

    // A real RSA public key whose private half no one here holds (DigiCert Global Root CA's): nothing can verify.
    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA4jvhEXLeqKTTo1eqUKKPC3eQyaKl7hLOllsBCSDMAZOnTjC3U/dDxGkAV53ijSLdhwZAAIEJzs4bg7/fzTtxRuLWZscFs3YnFo97nh6Vfe63SKMI2tavegw5BmV/Sl0fvBf4q77uKNd0f3p4mVmFaG5cIzJLv07A6Fpt43C/dxC//AH2hdmoRBBYMql1GNXRor5H4idq9Joz+EkIYIvUX7Q6hL+hqkpMfT7PT19sdl6gSzeRntwi5m3OFBqOasv+zbMUZBfHWymeMr/y7vrTC0LUq7dBMtoM1O/4gdW7jVg/tRvoSSiicNoxBN33shbyTApOB6jtSj1etX+jkMOvJwIDAQAB";
    private static final String COINS = "{\"productId\":\"coins\",\"type\":\"inapp\",\"price\":\"$0.99\",\"price_amount_micros\":990000,"
            + "\"price_currency_code\":\"USD\",\"title\":\"Coins\",\"description\":\"A pouch of coins\"}";
    private static final String VIP = "{\"productId\":\"vip\",\"type\":\"subs\",\"price\":\"$2.99\",\"price_amount_micros\":2990000,"
            + "\"price_currency_code\":\"USD\",\"title\":\"VIP\",\"description\":\"VIP pass\",\"subscriptionPeriod\":\"P1M\",\"freeTrialPeriod\":\"P3D\"}";
    /**
     * A signature that does not verify against PUBLIC_KEY, so any purchase that carries it is
     * rejected.
     */
    private static final String FORGED_SIGNATURE = "Zm9yZ2Vk";
    /**
     * Purchase time in milliseconds. The manager reports dates in seconds, which is why the
     * assertions divide by 1000.0.
     */
    private static final long PURCHASE_TIME = 1700000000123L;

    private LLActivity activity;
    private InAppBillingStandIn store;
    /**
     * Synchronized because the polling loop reads the list while callbacks may append to it from
     * another thread.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception
    {
        activity = Robolectric.buildActivity(LLActivity.class).setup().get();
        store = new InAppBillingStandIn(activity);
        store.addProduct(COINS);
        store.addProduct(VIP);
        // Binding the store's billing intent now connects to the store object, which serves the
        // COINS and VIP catalogue entries.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
    }

    private ILLLibSetCallback record(String name)
    {
        return args -> calls.add(name + Arrays.toString(args));
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException
    {
        // At most 250 polls of 20 ms, about 5 seconds in all. A timeout does not fail here.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A final idle runs main-looper work posted after the condition came true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The game's start: callbacks, key and product lists; billing sets up and loads the history. */
    private void startGame(String... subscriptions) throws InterruptedException
    {
        LLStoreManager.LLStoreManagerRegisterCallbacks(record("product"), record("success"), record("failed"), record("restore"), record("history"));
        LLStoreManager.LLStoreManagerSetPublicKey(PUBLIC_KEY);
        // Only "coins" is consumable; the count passed matches the length of the array.
        LLStoreManager.LLStoreManagerSetConsumableProducts(new String[]{"coins"}, 1);
        LLStoreManager.LLStoreManagerSetSubscriptions(subscriptions, subscriptions.length);
        // Setup counts as finished once history reports either way; with a forged owned purchase
        // it reports false.
        waitFor(() -> calls.contains("history[true]") || calls.contains("history[false]"));
    }

    private void requestProducts(String... ids) throws InterruptedException
    {
        LLStoreManager.LLStoreManagerRequestProducts(ids, ids.length);
        // Waits for at least one product callback per requested id; subscriptions also report, so
        // the count can be higher.
        waitFor(() -> calls.stream().filter(c -> c.startsWith("product")).count() >= ids.length);
    }

    private static String purchaseJson(String sku, String orderId)
    {
        // Builds purchase data in the store's JSON form: purchaseState 0, the fixed purchase time
        // and a token derived from the product id.
        return "{\"orderId\":\"" + orderId + "\",\"packageName\":\"com.beldavel.game\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":" + PURCHASE_TIME + ",\"purchaseState\":0,\"purchaseToken\":\"token-" + sku + "\"}";
    }

    // The store owns vip under a forged signature, so every owned-purchases query fails; the cache holds vip.
    private void cacheVipOwnedUnderForgedSignature(String orderId) throws Exception
    {
        store.setOwned("subs", purchaseJson("vip", orderId), FORGED_SIGNATURE);
        LLCustomPreferences.putString(activity, "LLStoreManager.CACHED_SUBS", purchaseJson("vip", orderId));
        LLCustomPreferences.putString(activity, "LLStoreManager.CACHED_SUBS_DETAILS", VIP);
    }

    private String loadOwnedSubs(String orderId) throws InterruptedException
    {
        LLStoreManager.LLStoreManagerLoadOwnedSubs();
        // Waits until looking up the order ID returns JSON that contains that ID.
        waitFor(() -> LLStoreManager.LLStoreManagerSubscriptionForID(orderId).contains(orderId));
        return LLStoreManager.LLStoreManagerSubscriptionForID(orderId);
    }

    @Test
    public void productRequestReportsKnownIdsValidAndUnknownInvalid() throws Exception
    {
        startGame("vip");
        requestProducts("coins", "nothing");

        // vip is reported valid as well, though not requested here, because it is in the
        // subscription list.
        assertTrue(calls.containsAll(Arrays.asList("product[coins, true]", "product[vip, true]", "product[nothing, false]")));
        assertTrue(LLStoreManager.LLStoreManagerIsAvailableProduct("coins"));
        assertFalse(LLStoreManager.LLStoreManagerIsAvailableProduct("nothing"));
    }

    @Test
    public void productInfoComesFromTheStoreCatalogue() throws Exception
    {
        startGame("vip");
        requestProducts("coins");

        assertEquals("$0.99", LLStoreManager.LLStoreManagerLocalizedPriceProduct("coins"));
        assertEquals("USD", LLStoreManager.LLStoreManagerPriceCurrencyCodeProduct("coins"));
        assertEquals("Coins", LLStoreManager.LLStoreManagerLocalizedTitleProduct("coins"));
        assertEquals("A pouch of coins", LLStoreManager.LLStoreManagerLocalizedDescriptionProduct("coins"));
        // The real price comes from price_amount_micros: 2990000 / 1,000,000 is "2.99".
        assertEquals("2.99", LLStoreManager.LLStoreManagerRealPriceProduct("vip"));
        // An id unknown to the catalogue gives an empty price.
        assertEquals("", LLStoreManager.LLStoreManagerLocalizedPriceProduct("nothing"));
    }

    @Test
    public void cancelledBuyScreenAndUnknownIdReportPurchaseFailed() throws Exception
    {
        startGame("vip");
        requestProducts("coins");

        LLStoreManager.LLStoreManagerPurchaseProduct("coins", "reward");
        ShadowActivity.IntentSenderRequest buyScreen = shadowOf(activity).getLastIntentSenderRequest();
        // The buy screen is started through an IntentSender with request code 5000.
        assertEquals(5000, buyScreen.requestCode);
        // A cancelled result reports failed with the payload given to the purchase.
        shadowOf(activity).callOnActivityResult(buyScreen.requestCode, Activity.RESULT_CANCELED, null);
        LLStoreManager.LLStoreManagerPurchaseProduct("nothing", null);
        // An unknown id fails without a buy screen, and its null payload is reported as "".
        waitFor(() -> calls.contains("failed[nothing, ]"));

        assertTrue(calls.containsAll(Arrays.asList("failed[coins, reward]", "failed[nothing, ]")));
    }

    @Test
    public void purchaseWithForgedSignatureIsRefused() throws Exception
    {
        startGame("vip");
        requestProducts("coins");

        LLStoreManager.LLStoreManagerPurchaseProduct("coins", "reward");
        Intent paid = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchaseJson("coins", "GPA.1"))
                .putExtra("INAPP_DATA_SIGNATURE", FORGED_SIGNATURE);
        // RESULT_OK with a response code of 0 and purchase data, but the signature fails
        // verification against the key.
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, paid);
        waitFor(() -> calls.contains("failed[coins, reward]"));

        assertTrue(calls.contains("failed[coins, reward]"));
        assertFalse(calls.stream().anyMatch(c -> c.startsWith("success")));
        // The refused purchase leaves no purchase data stored for coins.
        assertEquals("", LLStoreManager.LLStoreManagerGetPurchaseData("coins"));
    }

    @Test
    public void restoreWithNothingOwnedCompletesFalseAfterItsTimeout() throws Exception
    {
        startGame("vip");

        long start = SystemClock.uptimeMillis();
        LLStoreManager.LLStoreManagerRestorePurchases();
        waitFor(() -> {
            // Each poll advances the main looper's clock by 100 ms so that the restore timeout can
            // expire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return calls.contains("restore[false]");
        });

        assertTrue(calls.contains("restore[false]"));
        // The false result comes only after at least 5000 ms of looper time.
        assertTrue(SystemClock.uptimeMillis() - start >= 5000);
    }

    @Test
    public void ownedSubsComeFromTheCacheWhenTheQueryFails() throws Exception
    {
        cacheVipOwnedUnderForgedSignature("GPA.7");
        startGame("vip");
        // The owned-purchases query fails verification during setup, so history reports false.
        assertTrue(calls.contains("history[false]"));

        JSONObject subscription = new JSONObject(loadOwnedSubs("GPA.7"));

        assertEquals("vip", subscription.getString("productID"));
        // The cached purchase time, converted to seconds.
        assertEquals(PURCHASE_TIME / 1000.0, subscription.getDouble("purchaseDate"), 0);
        // The last subscription is the same JSON that the lookup by order ID returns.
        assertEquals(subscription.toString(), LLStoreManager.LLStoreManagerLastSubscription());
    }

    @Test
    public void subscriptionExpiryAddsAPeriodPerRenewalInTheOrderId() throws Exception
    {
        long month = TimeUnit.DAYS.toMillis(30);
        cacheVipOwnedUnderForgedSignature("GPA.7");
        startGame("vip");
        // With no renewal suffix, the expiry is the purchase time plus one 30-day period.
        assertEquals((PURCHASE_TIME + month) / 1000.0, new JSONObject(loadOwnedSubs("GPA.7")).getDouble("expirationDate"), 0);

        cacheVipOwnedUnderForgedSignature("GPA.7..2");
        // The order ID "GPA.7..2" gives an expiry four 30-day periods after the purchase time.
        assertEquals((PURCHASE_TIME + 4 * month) / 1000.0, new JSONObject(loadOwnedSubs("GPA.7..2")).getDouble("expirationDate"), 0);
        // A date 90 days after purchase falls inside that subscription, while one 150 days after
        // falls outside and gives "".
        assertTrue(LLStoreManager.LLStoreManagerSubscriptionForDate((PURCHASE_TIME + 3 * month) / 1000.0).contains("GPA.7..2"));
        assertEquals("", LLStoreManager.LLStoreManagerSubscriptionForDate((PURCHASE_TIME + 5 * month) / 1000.0));
    }

    @Test
    public void trialOnlyForSubscriptionsWithATrialPeriod() throws Exception
    {
        // A copy of VIP with the id "plain" and an empty free-trial period.
        store.addProduct(VIP.replace("\"vip\"", "\"plain\"").replace("P3D", ""));
        startGame("vip", "plain");
        // Right after setup, before the product request below, the manager reports plain as a
        // trial.
        assertTrue(LLStoreManager.LLStoreManagerIsSubscriptionTrial("plain"));

        requestProducts("coins");

        // After the product request, only vip, whose catalogue entry has a trial period, reports a
        // trial; plain and an unknown id do not.
        assertTrue(LLStoreManager.LLStoreManagerIsSubscriptionTrial("vip"));
        assertFalse(LLStoreManager.LLStoreManagerIsSubscriptionTrial("plain"));
        assertFalse(LLStoreManager.LLStoreManagerIsSubscriptionTrial("nothing"));
    }
}
