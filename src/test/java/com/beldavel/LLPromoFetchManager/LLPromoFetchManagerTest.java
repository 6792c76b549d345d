/*
 * Tests the promo fetcher against a local PromoServer: config requests fill per-placement queues
 * of units, and visit calls move those queues on and may report to the server. The manager works
 * off the main thread, so the helpers wait by polling the manager's log output and the server's
 * records while idling the main looper. The manager is one instance for the whole process, so each
 * test uses placements that no other test touches.
 */
package com.beldavel.LLPromoFetchManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.beldavel.LLActivity.LLActivity;
import com.beldavel.promoserver.PromoServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LLPromoFetchManagerTest {
    /**
     * Visit results (OPENED, SKIPPED) and promo kinds (PRIORITY, DYNAMIC) as the manager's calls
     * take them.
     */
    private static final int OPENED = 0, SKIPPED = 1, PRIORITY = 0, DYNAMIC = 1;
    /**
     * The active-unit JSON as the manager returns it; the escaped slashes are how org.json writes
     * '/'.
     */
    private static final String LIKE = "{\"promoURL\":\"https:\\/\\/promo.test\\/like\",\"promoType\":0}";
    private static final String COMMENT = "{\"promoURL\":\"https:\\/\\/promo.test\\/comment\",\"promoType\":1}";

    private PromoServer server;

    @Before
    public void setUp() throws Exception {
        Robolectric.buildActivity(LLActivity.class).setup();
        // The server is built with 3, the config version that the second priority request sends
        // back in the version test below.
        server = new PromoServer(3);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // Placements differ per test: the manager is one instance for the whole process.
    private void request(String url, String placement, int promo) {
        // Counting the logs before the call means the wait ends on this request's config, not on
        // one logged by an earlier test.
        long received = configsReceived();
        LLPromoFetchManager.LLPromoFetcherLinksRequest(url, placement, promo);
        await(() -> configsReceived() > received);
    }

    private static long configsReceived() {
        return ShadowLog.getLogsForTag(LLPromoFetchManager.TAG).stream().filter(log -> log.msg.startsWith("ServerPromoConfig received")).count();
    }

    private void addUnits(String placement) {
        // The arguments are placement, unit name, promo URL, a link ("" for the first unit), a
        // number (1 for the first, 2 for the second) and the id the server records for visits.
        server.addUnit(placement, "like", "https://promo.test/like", "", 1, placement + "-like");
        server.addUnit(placement, "comment", "https://promo.test/comment", "app://comment", 2, placement + "-comment");
    }

    private static void await(BooleanSupplier condition) {
        // Polls for up to 5 seconds. A timeout does not fail here; the assertions that follow
        // catch it.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Idling lets main-looper work posted by the fetch run between polls.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    public void configRequestGivesActiveUnitOfThePlacement() {
        addUnits("menu");
        server.addUnit("shop", "subscription", "https://promo.test/subscribe", "", 1, "shop-subscribe");
        request(server.url(), "menu", PRIORITY);
        assertEquals(LIKE, LLPromoFetchManager.LLPromoFetcherActiveUnit("menu", PRIORITY));
        // A unit from another placement is never returned, and a placement with nothing queued
        // gives "".
        assertEquals("", LLPromoFetchManager.LLPromoFetcherActiveUnit("shop", PRIORITY));
    }

    @Test
    public void openedVisitMovesOnSkippedKeepsAndOpenedUnitDoesNotComeBack() {
        addUnits("level");
        request(server.url(), "level", PRIORITY);
        // A skipped visit keeps the same unit active.
        LLPromoFetchManager.LLPromoFetcherVisitActiveUnit(server.url(), "token", SKIPPED, "level", PRIORITY);
        assertEquals(LIKE, LLPromoFetchManager.LLPromoFetcherActiveUnit("level", PRIORITY));
        LLPromoFetchManager.LLPromoFetcherVisitActiveUnit(server.url(), "token", OPENED, "level", PRIORITY);
        assertEquals(COMMENT, LLPromoFetchManager.LLPromoFetcherActiveUnit("level", PRIORITY));
        request(server.url(), "level", PRIORITY);
        // Fetching again does not bring back the opened unit, so the comment unit stays first.
        assertEquals(COMMENT, LLPromoFetchManager.LLPromoFetcherActiveUnit("level", PRIORITY));
        LLPromoFetchManager.LLPromoFetcherVisitActiveUnit(server.url(), "token", OPENED, "level", PRIORITY);
        // Once the last unit is opened, the queue is empty and the active unit is "".
        assertEquals("", LLPromoFetchManager.LLPromoFetcherActiveUnit("level", PRIORITY));
    }

    @Test
    public void dynamicVisitIsSentAndPriorityVisitIsNot() {
        addUnits("win");
        request(server.url(), "win", PRIORITY);
        request(server.url(), "win", DYNAMIC);
        LLPromoFetchManager.LLPromoFetcherVisitActiveUnit(server.url(), "token", OPENED, "win", PRIORITY);
        LLPromoFetchManager.LLPromoFetcherVisitActiveUnit(server.url(), "token", OPENED, "win", PRIORITY);
        // Only this dynamic visit is sent to the server; it reports the like unit from the dynamic
        // queue together with the token.
        LLPromoFetchManager.LLPromoFetcherVisitActiveUnit(server.url(), "token", OPENED, "win", DYNAMIC);
        await(() -> !server.visits.isEmpty());
        assertEquals("[[win-like, token]]", Arrays.deepToString(server.visits.toArray()));
        // Exactly one "Send visit to server" log across all three visits confirms that the
        // priority visits are not reported.
        assertEquals(1, ShadowLog.getLogsForTag(LLPromoFetchManager.TAG).stream().filter(log -> log.msg.equals("Send visit to server")).count());
    }

    @Test
    public void priorityStoresTheConfigVersionAndSendsItDynamicSendsZero() {
        addUnits("start");
        request(server.url(), "start", PRIORITY);
        request(server.url(), "start", PRIORITY);
        request(server.url(), "start", DYNAMIC);
        // The first priority request sends 0 and stores version 3, the second priority request
        // sends 3, and the dynamic request sends 0.
        assertEquals("[[start, 0], [start, 3], [start, 0]]", Arrays.deepToString(server.configRequests.toArray()));
    }

    @Test
    public void unreachableServerLeavesQueuesUntouched() throws Exception {
        addUnits("pause");
        request(server.url(), "pause", PRIORITY);
        // Stopped right after it is built, so requests to its URL get no answer.
        PromoServer stopped = new PromoServer(4);
        stopped.stop();
        request(stopped.url(), "pause", PRIORITY);
        // A failed request logs a null config and leaves the queue from the earlier request in
        // place.
        assertTrue(ShadowLog.getLogsForTag(LLPromoFetchManager.TAG).stream().anyMatch(log -> log.msg.endsWith("received: null")));
        assertEquals(LIKE, LLPromoFetchManager.LLPromoFetcherActiveUnit("pause", PRIORITY));
    }
}
