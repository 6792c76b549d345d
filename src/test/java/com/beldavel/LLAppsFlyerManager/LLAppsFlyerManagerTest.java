/*
 * Tests the AppsFlyer manager's static entry points in Robolectric against the SDK itself. Each
 * test builds LLActivity, calls the manager, then polls with waitFor, which pumps the main looper
 * until the expected callback entry or SDK log line appears. Callbacks go through record, which
 * appends the callback's name and arguments as one string to a per-test list. Log lines are read
 * from ShadowLog, keeping only those tagged as AppsFlyer. The tests run in method-name order.
 */
package com.beldavel.LLAppsFlyerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The manager on the real AppsFlyer SDK; with no network here its launch, and so conversion data, fails. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LLAppsFlyerManagerTest
{
    private static final String DEV_KEY = "example-dev-key";

    /**
     * Each entry is a callback name followed by Arrays.toString of its arguments, e.g. "init[1, ]"
     * for the arguments 1 and an empty string; JUnit makes a new instance per test, so the list
     * starts empty each time.
     */
    private final List<String> calls = new ArrayList<String>();

    @Before
    public void setUp()
    {
        // The SDK reads how the game was installed, which a device's package manager always knows.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setInstallSourceInfo("com.beldavel.game", null, null);
        // Runs LLActivity through its setup lifecycle before each test, ahead of any manager call.
        Robolectric.buildActivity(LLActivity.class).setup();
    }

    /**
     * Tagging each callback with a name lets the test tell the init and conversion callbacks apart
     * and check the order they fired in.
     */
    private ILLLibSetCallback record(final String name)
    {
        return args -> calls.add(name + Arrays.toString(args));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // Polls at most 400 times with a 50 ms sleep, so about 20 seconds, running due main-looper
        // tasks each turn; on timeout it returns quietly and the assertions then report the
        // failure.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A final idle drains tasks posted after the condition became true, e.g. during the last
        // sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean sdkLogged(String text)
    {
        // Any captured line whose tag starts with AppsFlyer and whose message contains the text
        // counts, so the test sees what reached the SDK without hooking it.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.tag.startsWith("AppsFlyer") && log.msg.contains(text));
    }

    // Init and conversion data are reported once per process, so this test runs first (name order).
    @Test
    public void a_initAndConversionDataAreReportedOnce() throws Exception
    {
        // Before any init, the stored conversion data reads as an empty string.
        assertEquals("", LLAppsFlyerManager.LLAppsFlyerGetConversionData());

        LLAppsFlyerManager.LLAppsFlyerInit(DEV_KEY, "customer-1", true, record("init"), record("conversion"));
        // The second identical init must add nothing, since the expected list below holds one init
        // entry and one conversion entry.
        LLAppsFlyerManager.LLAppsFlyerInit(DEV_KEY, "customer-1", true, record("init"), record("conversion"));
        waitFor(() -> calls.contains("conversion[{}]"));

        // "init[1, ]" is two callback arguments, 1 and an empty string; "conversion[{}]" is the
        // single argument "{}".
        assertEquals(Arrays.asList("init[1, ]", "conversion[{}]"), calls);
        // The getter returns the same "{}" that the conversion callback received.
        assertEquals("{}", LLAppsFlyerManager.LLAppsFlyerGetConversionData());
    }

    @Test
    public void b_loggedValuesReachTheSdkAsGiven() throws Exception
    {
        // Both callbacks are null because this test checks only SDK log lines.
        LLAppsFlyerManager.LLAppsFlyerInit(DEV_KEY, "customer-1", true, null, null);

        LLAppsFlyerManager.LLAppsFlyerLogRichEvent("level_up", 2, new String[] {"level", "score"}, new String[] {"3", "120"});
        // An event with a zero count and null key and value arrays still reaches the SDK by name.
        LLAppsFlyerManager.LLAppsFlyerLogRichEvent("tutorial_done", 0, null, null);
        LLAppsFlyerManager.LLAppsFlyerLogPurchase("publicKey", "signature", "{\"orderId\":\"1\"}", "0.99", "USD");
        LLAppsFlyerManager.LLApp("com.other.game", "spring");
        LLAppsFlyerManager.LLAppsFlyerTrackCrossPromoClick("com.other.game", "spring", new String[] {"source", "slot"}, new String[] {"menu", "2"});
        // The purchase line and the impression URL are not part of this wait condition; they are
        // only asserted afterwards.
        waitFor(() -> sdkLogged("sendTrackingWithEvent: level_up") && sdkLogged("sendTrackingWithEvent: tutorial_done")
                && sdkLogged("&source=menu") && sdkLogged("&slot=2"));

        assertTrue(sdkLogged("sendTrackingWithEvent: level_up"));
        assertTrue(sdkLogged("sendTrackingWithEvent: tutorial_done"));
        assertTrue(sdkLogged("Validate in app called with parameters: {\"orderId\":\"1\"} 0.99 USD"));
        // The target package becomes the URL path and the campaign becomes the c parameter.
        assertTrue(sdkLogged("impression.appsflyersdk.com/com.other.game?c=spring&pid=af_cross_promotion"));
        // Keys and values are paired by index, so "source" goes with "menu" and "slot" with "2",
        // each appended as a query pair.
        assertTrue(sdkLogged("&source=menu") && sdkLogged("&slot=2"));
    }
}
