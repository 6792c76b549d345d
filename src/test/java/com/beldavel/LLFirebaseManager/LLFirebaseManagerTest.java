/*
 * Tests the Firebase manager in Robolectric. Before each test, setUp builds LLActivity and
 * initialises the manager with 3600, false, a callback and three key/value default pairs, then
 * drains the main looper. The remote-config getters are checked to return those defaults converted
 * to the requested type. Event logging is checked through FirebaseAnalytics' loggedEvents list.
 * Instance id, sign-in and user data are checked through the same per-test callback list.
 */
package com.beldavel.LLFirebaseManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LLFirebaseManagerTest
{
    private final List<Object> received = new ArrayList<Object>();
    private final ILLLibSetCallback record = args -> received.add(args[0]);
    private LLActivity activity;

    @Before
    public void setUp()
    {
        activity = Robolectric.buildActivity(LLActivity.class).setup().get();
        // The count 3 matches both arrays' length; keys and values pair by index, so "level_cap"
        // gets "2.9".
        LLFirebaseManager.LLFirebaseInit(3600, false, record, 3, new String[] {"level_cap", "double_xp", "greeting"}, new String[] {"2.9", "true", "hello"});
        idle();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initFetchesAndRemoteConfigReadsTheDefaultsConverted()
    {
        // Init reports 1 to the callback exactly once.
        assertEquals(Arrays.asList(1), received);
        // "2.9" read as an int gives 2 and read as a float gives 2.9; the non-numeric "hello" read
        // as an int gives 0 below.
        assertEquals(2, LLFirebaseManager.LLFirebaseGetRemoteConfigInt("level_cap"));
        assertEquals(2.9f, LLFirebaseManager.LLFirebaseGetRemoteConfigFloat("level_cap"), 0);
        assertTrue(LLFirebaseManager.LLFirebaseFetchRemoteConfigBool("double_xp"));
        assertEquals("hello", LLFirebaseManager.LLFirebaseFetchRemoteConfigString("greeting"));
        // The byte array is the UTF-8 encoding of the string value.
        assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), LLFirebaseManager.LLFirebaseFetchRemoteByteArray("greeting"));
        assertEquals(0, LLFirebaseManager.LLFirebaseGetRemoteConfigInt("greeting"));
    }

    @Test
    public void eventParamsJsonBecomesStringParametersAndMalformedJsonDropsTheEvent()
    {
        List<String> events = FirebaseAnalytics.getInstance(activity).loggedEvents;
        // Only events added after this point are compared, because the list is shared with earlier
        // logging.
        int before = events.size();
        LLFirebaseManager.LLFirebaseLogEventParams("level_up", "{\"level\":4,\"hero\":\"mage\"}");
        LLFirebaseManager.LLFirebaseLogEventParams("broken", "{\"level\":");
        // The numeric 4 is logged as the string parameter "4"; the malformed JSON event adds no
        // entry at all.
        assertEquals(Arrays.asList("level_up {hero=mage, level=4}"), events.subList(before, events.size()));
    }

    @Test
    public void instanceIdIsHandedToTheCallback()
    {
        // Clears the 1 that init reported in setUp.
        received.clear();
        LLFirebaseManager.LLFirebaseFetchInstanceId(record);
        idle();
        assertEquals(1, received.size());
        assertFalse(((String) received.get(0)).isEmpty());
    }

    // The only test that signs in (nothing signs out), so it starts signed out.
    @Test
    public void signInNeedsATokenAndUserDataRoundTripsOnlyWhenSignedIn()
    {
        received.clear();
        LLFirebaseManager.LLFirebaseGetUserData(record);
        LLFirebaseManager.LLFirebaseSetUserData("lost", record);
        LLFirebaseManager.LLFirebaseSignIn("", record);
        idle();
        // While signed out, the get call answers "" and the set call answers false; sign-in with
        // an empty token also answers false.
        assertEquals(Arrays.asList("", false, false), received);
        assertFalse(LLFirebaseManager.LLFirebaseIsLoggedIn());

        received.clear();
        LLFirebaseManager.LLFirebaseSignIn("facebook-token", record);
        idle();
        // Set runs after sign-in completes, and get runs after set completes; each idle lets the
        // previous step's callback fire first.
        LLFirebaseManager.LLFirebaseSetUserData("{\"coins\":120}", record);
        idle();
        LLFirebaseManager.LLFirebaseGetUserData(record);
        idle();
        // The signed-in get returns exactly the JSON that was just set.
        assertEquals(Arrays.asList(true, true, "{\"coins\":120}"), received);
        assertTrue(LLFirebaseManager.LLFirebaseIsLoggedIn());
    }
}
