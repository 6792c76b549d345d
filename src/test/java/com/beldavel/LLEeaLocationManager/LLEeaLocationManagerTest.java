/*
 * Tests the EEA location manager in Robolectric, with the default Locale playing the device's
 * country. Each request sets the locale, calls the manager with an app id, a timeout in seconds
 * and a callback, then runs the main-looper tasks already due. The callback records only its first
 * argument. After each request the test reads the manager's getters. tearDown restores the locale
 * captured when the test instance was created, so later tests see the original default.
 */
package com.beldavel.LLEeaLocationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LLEeaLocationManagerTest
{
    private final Locale deviceLocale = Locale.getDefault();
    /**
     * Holds one entry per callback call, in the order the calls happened.
     */
    private final List<Object> answers = new ArrayList<Object>();
    private final ILLLibSetCallback callback = args -> answers.add(args[0]);

    @Before
    public void setUp()
    {
        Robolectric.buildActivity(LLActivity.class).setup();
    }

    @After
    public void tearDown()
    {
        Locale.setDefault(deviceLocale);
    }

    private void request(Locale locale, String appId, float timeoutSec)
    {
        Locale.setDefault(locale);
        LLEeaLocationManager.LLEEALocationManagerRequestLocation(appId, timeoutSec, callback);
        // idle runs only tasks that are already due, so the reply is delivered while any timeout
        // scheduled in the future stays pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void locationFollowsTheDeviceCountry()
    {
        // Germany gives true and the following US request gives false, so each request replaces
        // the earlier result.
        request(Locale.GERMANY, "pub-1234567890123456", 2);
        assertTrue(LLEeaLocationManager.LLEEALocationManagerIsLocationInEEAOrUknown());
        request(Locale.US, "pub-1234567890123456", 2);
        assertFalse(LLEeaLocationManager.LLEEALocationManagerIsLocationInEEAOrUknown());
        assertTrue(LLEeaLocationManager.LLEEALocationManagerIsLocationReceived());

        // The timeouts fire later on an empty queue: each callback was answered once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // True for the German request, then false for the US one, in request order.
        assertEquals(Arrays.asList(true, false), answers);
    }

    @Test
    public void failedUpdateCountsAsInEea()
    {
        // A blank app id is expected to take the failure path: the callback gets true and the
        // received flag stays false.
        request(Locale.US, " ", 2);

        assertEquals(Arrays.asList(true), answers);
        assertTrue(LLEeaLocationManager.LLEEALocationManagerIsLocationInEEAOrUknown());
        assertFalse(LLEeaLocationManager.LLEEALocationManagerIsLocationReceived());
    }

    @Test
    public void timeoutAnswersBeforeTheReplyWithTheCautiousDefault()
    {
        // A zero timeout fires before the consent reply, which then still updates the getters.
        request(Locale.US, "pub-1234567890123456", 0);

        assertEquals(Arrays.asList(true), answers);
        // The getter reflects the later US reply, not the cautious true that the timeout handed to
        // the callback.
        assertFalse(LLEeaLocationManager.LLEEALocationManagerIsLocationInEEAOrUknown());
        assertTrue(LLEeaLocationManager.LLEEALocationManagerIsLocationReceived());
    }
}
