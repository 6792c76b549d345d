/*
 * Checks local notification scheduling against Robolectric's alarm and notification shadows. A
 * schedule call sets one alarm per repeat day and stores the alarms' request codes under the key
 * in custom preferences. The tests find these alarms by the key extra in their saved intents, and
 * play the system's part by handing an alarm's intent straight to a new receiver. Whether a
 * notification then appears depends on the process importance that appInBackground sets, on the
 * icon name and on the key.
 */
package com.beldavel.LLNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;

import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LLNotificationManagerTest {
    /**
     * A fixed time in the MM/dd/yyyy HH:mm:ss form that the scheduling call parses.
     */
    private static final String DATE = "06/01/2030 10:00:00";

    private LLActivity activity;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(LLActivity.class).setup().get();
        notificationManager = activity.getSystemService(NotificationManager.class);
        // Init is called after the activity exists, before each test.
        LLNotificationManager.LLNotificationInit();
    }

    private void schedule(String key, String icon, String date, int daysRepeat) {
        // The second argument is always "external". The title and text carry the key so that a
        // shown notification can be matched back to its schedule call.
        LLNotificationManager.LLNotificationScheduleLocalNotification(key, "external", icon, "Title " + key, "Text " + key, date, daysRepeat);
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms(String key) {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Keeps only the alarms whose PendingIntent carries this key in the manager's key
            // extra.
            if (key.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("com.beldavel.LLNotificationManager.EXTRA_KEY"))) {
                alarms.add(alarm);
            }
        }
        // Sorting by natural order puts the earliest trigger time first, so index i in the tests
        // below is day i.
        alarms.sort(null);
        return alarms;
    }

    private Set<String> storedIds(String key) {
        // Returns the request codes stored for the key, or null when nothing is stored.
        return LLCustomPreferences.getStringSet(activity, "LLNotificationManager." + key, null);
    }

    // The system's part: the alarm goes off and its broadcast reaches the receiver.
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        new LLNotificationManager().onReceive(activity.getApplication(), shadowOf(alarm.operation).getSavedIntent());
    }

    private void appInBackground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(activity.getPackageName(), 1, null);
        // IMPORTANCE_CACHED marks the app's only process as not in the foreground, which is the
        // state in which the receiver posts a notification.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    @Test
    public void scheduleSetsOneAlarmADayWithItsOwnIdStoredUnderTheKey() throws Exception {
        schedule("daily", "notification_icon", DATE, 3);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms("daily");
        assertEquals(3, alarms.size());
        long first = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault()).parse(DATE).getTime();
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            // With daysRepeat 3, the alarms fire at the parsed time, then one day later, then two
            // days later.
            assertEquals(first + i * AlarmManager.INTERVAL_DAY, alarms.get(i).triggerAtTime);
            ids.add(String.valueOf(shadowOf(alarms.get(i).operation).getRequestCode()));
        }
        // Each alarm has its own request code, and the stored set holds exactly those three codes
        // as strings.
        assertEquals(3, ids.size());
        assertEquals(ids, storedIds("daily"));
    }

    @Test
    public void cancelRemovesOnlyThatKeysAlarmsAndStoredIds() {
        schedule("daily", "notification_icon", DATE, 2);
        schedule("event", "notification_icon", DATE, 2);
        LLNotificationManager.LLNotificationCancelAllLocalNotificationWithKey("event");
        assertEquals(0, alarms("event").size());
        assertNull(storedIds("event"));
        assertEquals(2, alarms("daily").size());
    }

    @Test
    public void firedAlarmShowsOnlyInBackgroundAndOncePerKey() {
        schedule("daily", "notification_icon", DATE, 2);
        // While the activity is in the foreground, a fired alarm shows nothing.
        fire(alarms("daily").get(0));
        assertEquals(0, shadowOf(notificationManager).size());
        appInBackground();
        fire(alarms("daily").get(0));
        // Firing the same alarm again and then the second day's alarm still leaves only one
        // notification for the key.
        fire(alarms("daily").get(1));
        assertEquals(1, shadowOf(notificationManager).size());
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("Title daily", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text daily", notification.extras.getString(Notification.EXTRA_TEXT));
        // The small icon is the drawable resource named in the schedule call.
        assertEquals("notification_icon", activity.getResources().getResourceEntryName(notification.getSmallIcon().getResId()));
    }

    @Test
    public void unknownIconShowsNothing() {
        appInBackground();
        // The icon name matches no resource, so the fired alarm posts nothing even though the app
        // is in the background.
        schedule("bonus", "no_such_icon", DATE, 1);
        fire(alarms("bonus").get(0));
        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void malformedDateSchedulesNothing() {
        // The date is not in MM/dd/yyyy HH:mm:ss form, so no alarm is set and no id set is stored.
        schedule("broken", "notification_icon", "2030-06-01 10:00", 1);
        assertEquals(0, alarms("broken").size());
        assertNull(storedIds("broken"));
    }
}
