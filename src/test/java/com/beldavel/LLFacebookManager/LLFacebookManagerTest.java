/*
 * Tests the Facebook manager in Robolectric. Before each test, setUp builds LLActivity and
 * initialises the manager with three strings. Login calls start a screen for result, and
 * answerLoginScreen answers it by feeding a result code back through the activity's shadow.
 * Callbacks append their first argument to a per-test list. Event and purchase logging is checked
 * against AppEventsLogger.loggedEvents, a list of formatted strings where each entry is a name, an
 * optional value and currency, and the parameters.
 */
package com.beldavel.LLFacebookManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.facebook.appevents.AppEventsLogger;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The manager hooks the activity that is alive when it is first used (on a device, the game's one
// activity), so the login test, the only one that needs that hook, runs first.
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LLFacebookManagerTest
{
    private final List<Object> received = new ArrayList<Object>();
    private final ILLLibSetCallback record = args -> received.add(args[0]);
    /**
     * Kept so that answerLoginScreen can reach this activity's shadow and find the login screen it
     * started.
     */
    private LLActivity activity;

    @Before
    public void setUp()
    {
        activity = Robolectric.buildActivity(LLActivity.class).setup().get();
        LLFacebookManager.LLFacebookInit("app", "event", "purchase");
    }

    /** Plays the user's part on the login screen; the answer comes back through LLActivity. */
    private void answerLoginScreen(int resultCode)
    {
        // Takes the next activity started for a result, which is the login screen, and returns the
        // given code with no data intent.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(login.intent, resultCode, null);
        // Runs main-looper tasks so that callbacks posted after the result have fired before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loginAnsweredThroughActivityResultAndLogoutOnlyWhenLoggedIn()
    {
        // The first and last callbacks are record and the three in between are null; after the
        // login succeeds, the list gets true and then a non-empty string.
        LLFacebookManager.LLFacebookLoginWithGetData(record, null, null, null, record);
        answerLoginScreen(Activity.RESULT_OK);
        assertTrue(LLFacebookManager.LLFacebookIsLogin());
        LLFacebookManager.LLFacebookGetCurrentUserToken(record);
        assertEquals(3, received.size());
        assertEquals(true, received.get(0));
        assertFalse(((String) received.get(1)).isEmpty());
        // The string from login equals the token that GetCurrentUserToken hands over afterwards.
        assertEquals(received.get(1), received.get(2));

        received.clear();
        LLFacebookManager.LLFacebookLogout(record);
        // The second logout, made while logged out, adds nothing, so the list holds a single
        // false.
        LLFacebookManager.LLFacebookLogout(record);
        assertEquals(Arrays.asList(false), received);
        assertFalse(LLFacebookManager.LLFacebookIsLogin());

        received.clear();
        LLFacebookManager.LLFacebookLogin(record);
        // A cancelled login screen answers false and leaves the user logged out.
        answerLoginScreen(Activity.RESULT_CANCELED);
        assertEquals(Arrays.asList(false), received);
        assertFalse(LLFacebookManager.LLFacebookIsLogin());
    }

    @Test
    public void purchaseAndEventBundlesAreLoggedAndAnUnknownCurrencyIsRefusedFirst()
    {
        List<String> events = AppEventsLogger.loggedEvents;
        // Only entries added after this point are compared, since the list is shared and may
        // already hold earlier entries.
        int before = events.size();
        // Expected below as "level_done 2.5 {hero=mage, level=3}": the parameters come out as a
        // map, not in the order they were passed.
        LLFacebookManager.LLFacebookLogEvent("level_done", 2.5, 2, new String[] {"level", "hero"}, new String[] {"3", "mage"});
        // With no value and no parameters, the entry is just the event name.
        LLFacebookManager.LLFacebookLogEventWithEmptyValue("tutorial_done", 0, null, null);
        LLFacebookManager.LLFacebookLogPurchase(0.99, "USD", 1, new String[] {"sku"}, new String[] {"gems_100"});
        // The refused purchase adds no entry to the list, so the currency is rejected before
        // anything is logged.
        assertThrows(IllegalArgumentException.class, () -> LLFacebookManager.LLFacebookLogPurchase(1, "ZZZ", 1, new String[] {"sku"}, new String[] {"gems_5"}));
        assertEquals(Arrays.asList("level_done 2.5 {hero=mage, level=3}", "tutorial_done", "purchase 0.99 USD {sku=gems_100}"),
                events.subList(before, events.size()));
    }
}
