/*
 * Schedules daily-repeating local notifications through AlarmManager and shows each one when its
 * alarm broadcast arrives. The static entry points delegate to one shared instance. Init creates
 * the notification channel. Scheduling parses a date string, sets one exact alarm per day and
 * records the alarm ids in preferences under a per-key name; cancelling reads those ids back,
 * cancels the alarms and drops the record. Each alarm carries the notification data as intent
 * extras addressed to this same class, whose onReceive posts the notification unless the app is in
 * the foreground or one with the same key is still showing. On Android O and later init must run
 * before an alarm fires, since notifications are posted to the channel it creates.
 */
package com.beldavel.LLNotificationManager;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;

import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.LLCustomPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class LLNotificationManager extends BroadcastReceiver {

    private static final String TAG = LLNotificationManager.class.getSimpleName();

    private static final boolean TEST = false;

    /**
     * These extra names are used both when setLocalNotification packs the alarm intent and when
     * onReceive unpacks it, so both sides must share these constants; isNotificationActive also
     * reads the key extra back from notifications that are showing.
     */
    private static final String NOTIFICATION_ID = "com.beldavel.LLNotificationManager.EXTRA_ID";
    private static final String NOTIFICATION_KEY = "com.beldavel.LLNotificationManager.EXTRA_KEY";
    private static final String NOTIFICATION_ICON = "com.beldavel.LLNotificationManager.EXTRA_ICON";
    private static final String NOTIFICATION_TEXT = "com.beldavel.LLNotificationManager.EXTRA_TEXT";
    private static final String NOTIFICATION_TITLE = "com.beldavel.LLNotificationManager.EXTRA_TITLE";
    private static final String NOTIFICATION_APP_BUNDLE_ID = "com.beldavel.LLNotificationManager.EXTRA_APP_BUNDLE_ID";
    private static final String DEFAULT_ICON_RES_TYPE = "drawable";
    private static final String DEFAULT_CHANNEL_ID = "default_channel";
    private static final String DEFAULT_CHANNEL_NAME = "General";
    /**
     * Scheduling accepts date strings in month/day/year order with 24-hour time and seconds,
     * parsed in the device default locale and time zone.
     */
    private static final String DATE_FORMAT = "MM/dd/yyyy HH:mm:ss";
    /**
     * Repeat counts below this run the scheduling loop on the caller's thread; counts of 5 or more
     * run it on a new thread.
     */
    private static final int MAX_COUNT_DAYS_REPEAT_WITHOUT_ASYNC = 5;

    private static LLNotificationManager instanceTest;

    private String preferencesPrefix = "";
    private Object activity;

    public LLNotificationManager() {
        LLCustomDebug.logDebug(TAG, "Start " + TAG);
    }

    public LLNotificationManager(Activity activity) {
    }

    /**
     * Every static entry point goes through this one instance, so schedule and cancel share its
     * preference prefix and its lock.
     */
    private static LLNotificationManager getInstance() {
        return LLNotificationManager.Singleton.getInstance();
    }

    // Ленивая инициализация класса-холдера для синхронизации
    private static class Singleton {

        private static final LLNotificationManager instance = new LLNotificationManager();

        private static LLNotificationManager getInstance() {
            return instance;
        }
    }

    /**
     * Builds "LLNotificationManager." once and caches it; the preference name for a key is this
     * prefix plus the key, so key "daily" gives "LLNotificationManager.daily".
     */
    private String getPreferencesPrefix() {
        if (preferencesPrefix.isEmpty()) {
            preferencesPrefix = LLNotificationManager.class.getSimpleName() + ".";
        }

        return preferencesPrefix;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reads the extras written by setLocalNotification: missing strings default to empty and a
        // missing id to 0, but a missing package name stays null and suppresses the notification.
        Bundle bundle = intent.getExtras();
        String notificationKey = bundle.getString(NOTIFICATION_KEY, "");
        int notificationId = bundle.getInt(NOTIFICATION_ID, 0);
        String icon = bundle.getString(NOTIFICATION_ICON, "");
        String notificationTitle = bundle.getString(NOTIFICATION_TITLE, "");
        String notificationText = bundle.getString(NOTIFICATION_TEXT, "");
        String bundleId = bundle.getString(NOTIFICATION_APP_BUNDLE_ID);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (bundleId != null && !isAppOnForeground(context) && !isNotificationActive(notificationManager, notificationKey)) {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(bundleId);
            TaskStackBuilder.create(context).addNextIntent(launchIntent);
            // All notifications share this PendingIntent because the request code is 0;
            // FLAG_UPDATE_CURRENT keeps it pointing at the current launch intent, so tapping any
            // of them opens the app.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    0,
                    launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );

            // The full alarm bundle is attached as notification extras, so the key travels with
            // the notification and isNotificationActive can match it later.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID);
            builder
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationText)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setExtras(bundle);

            // The icon extra is a drawable resource name in this package; getIdentifier returns 0
            // when no such drawable exists, and then nothing is posted, since a notification needs
            // a small icon.
            int resId = context.getResources().getIdentifier(icon, DEFAULT_ICON_RES_TYPE, context.getPackageName());
            if (resId != 0) {
                builder.setSmallIcon(resId);
                // Posting with the id of a notification already showing replaces that
                // notification.
                notificationManager.notify(notificationId, builder.build());
            } else {
                LLCustomDebug.logDebug(TAG, String.format("Failed show notification with id %s. Icon not found in resource path: /%s/%s", String.valueOf(notificationId), DEFAULT_ICON_RES_TYPE, icon));
            }
        }
    }

    private void init() {
        Activity activity = getCurrentActivity();

        // Channels exist only from API 26; onReceive's builder names this channel id, and on those
        // versions a notification posted to a missing channel is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LLCustomDebug.logDebug(TAG, "Create notifications channel " + DEFAULT_CHANNEL_NAME);

            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                NotificationChannel notificationChannel = new NotificationChannel(
                        DEFAULT_CHANNEL_ID,
                        DEFAULT_CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_DEFAULT
                );
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    private void scheduleLocalNotification(
            final String key,
            final String externalId,
            final String icon,
            final String title,
            final String text,
            String date,
            final int daysRepeat) {
        final Date fireDate;
        try {
            // On a parse failure the method logs and returns without setting any alarm or touching
            // the stored ids.
            fireDate = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).parse(date);
        } catch (ParseException e) {
            LLCustomDebug.logDebug(TAG, "Invalid date: " + date + ". Expected format: " + DATE_FORMAT);
            return;
        }

        LLCustomDebug.logDebug(TAG, "Set local notification for " + date + ", with key - " + key + ", and id - " + externalId + ". Days repeat - " + daysRepeat);

        final Activity activity = getCurrentActivity();

        Runnable scheduleLocalNotificationRunnable = new Runnable() {
            @Override
            public void run() {
                // The stored ids are read, changed and written back under the same lock as a cancel,
                // so a schedule on the background thread loses none of them.
                synchronized (LLNotificationManager.this) {
                    Date fireDateCurrent = fireDate;
                    // Starts from the ids already stored for the key, copied into a new set, so
                    // repeated schedules with one key accumulate and a later cancel reaches all of
                    // them.
                    Set<String> notificationIds = new HashSet<String>(LLCustomPreferences.getStringSet(activity, getPreferencesPrefix() + key, new HashSet<String>()));

                    // Sets one alarm per day: with daysRepeat 3, alarms fire at fireDate, then 24
                    // h and 48 h later. A count of 0 or less sets none but still writes the stored
                    // set back unchanged.
                    for (int i = 0; i < daysRepeat; i++) {
                        LLLocalNotification llLocalNotification = new LLLocalNotification(key, externalId, icon, title, text, fireDateCurrent);
                        setLocalNotification(llLocalNotification, fireDateCurrent);

                        notificationIds.add(String.valueOf(llLocalNotification.getId()));
                        // INTERVAL_DAY is a fixed 86,400,000 ms, so across a daylight-saving
                        // change the local clock time of later alarms shifts by an hour.
                        fireDateCurrent = new Date(fireDateCurrent.getTime() + AlarmManager.INTERVAL_DAY);
                    }

                    LLCustomPreferences.putStringSet(activity, getPreferencesPrefix() + key, notificationIds);
                }
            }
        };

        // A count of 4 runs inline; a count of 5 starts a thread, and the caller returns before
        // its alarms and stored ids are written.
        if (daysRepeat < MAX_COUNT_DAYS_REPEAT_WITHOUT_ASYNC) {
            scheduleLocalNotificationRunnable.run();
        } else {
            new Thread(scheduleLocalNotificationRunnable).start();
        }
    }

    private synchronized void cancelLocalNotifications(String key) {
        Activity currentActivity = getCurrentActivity();

        AlarmManager alarmManager = (AlarmManager) currentActivity.getSystemService(Context.ALARM_SERVICE);
        // This intent carries no extras. PendingIntent matching ignores extras, so the same
        // component and request code still find the PendingIntent that setLocalNotification
        // created.
        Intent notificationIntent = new Intent(getCurrentActivity(), LLNotificationManager.class);

        Set<String> notificationIds = LLCustomPreferences.getStringSet(currentActivity, getPreferencesPrefix() + key, new HashSet<String>());
        for (String id : notificationIds) {
            // Each stored id is the decimal string of a notification id, which
            // setLocalNotification used as the request code.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(currentActivity, Integer.valueOf(id), notificationIntent, 0);
            alarmManager.cancel(pendingIntent);
        }

        // Once the record is removed, a later cancel for the same key finds no ids.
        LLCustomPreferences.remove(currentActivity, getPreferencesPrefix() + key);
        LLCustomDebug.logDebug(TAG, "Local notifications with 'key' has been canceled. Key: " + key);
    }

    /**
     * Init, schedule, cancel and setLocalNotification all take their context from the activity
     * that LLActivity.getSelfInstance() returns.
     */
    private Activity getCurrentActivity() {
        return LLActivity.getSelfInstance();
    }

    private void setLocalNotification(LLLocalNotification llLocalNotification, Date fireDate) {
        Activity currentActivity = getCurrentActivity();

        Bundle bundle = new Bundle();

        bundle.putString(NOTIFICATION_KEY, llLocalNotification.getKey());
        bundle.putInt(NOTIFICATION_ID, llLocalNotification.getId());
        // onReceive uses this package name to find the app's launch intent, and posts nothing when
        // it is absent.
        bundle.putString(NOTIFICATION_APP_BUNDLE_ID, currentActivity.getPackageName());
        bundle.putString(NOTIFICATION_ICON, llLocalNotification.getIconName());
        bundle.putString(NOTIFICATION_TEXT, llLocalNotification.getText());
        bundle.putString(NOTIFICATION_TITLE, llLocalNotification.getTitle());

        Intent intent = new Intent(currentActivity, LLNotificationManager.class);
        intent.putExtras(bundle);
        // Using the notification id as the request code keeps each day's alarm a separate
        // PendingIntent; scheduling an id that is already set yields an equal PendingIntent, so
        // the new alarm replaces the old one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(currentActivity, llLocalNotification.getId(), intent, 0);

        AlarmManager alarmManager = (AlarmManager) currentActivity.getSystemService(Context.ALARM_SERVICE);

        // From KitKat on, set() may deliver late in a batch, so setExact keeps the requested time;
        // RTC_WAKEUP uses wall-clock time and wakes the device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, fireDate.getTime(), pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, fireDate.getTime(), pendingIntent);
        }

        LLCustomDebug.logDebug(TAG, String.format(
                "Notification has been setted with id - %s (%s) and date - %s",
                llLocalNotification.getExternalId(),
                String.valueOf(llLocalNotification.getId()),
                fireDate)
        );
    }

    /**
     * Returns true when any running process named after the package has foreground importance; the
     * loop does not break, so it scans every process.
     */
    private boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

        String packageName = context.getPackageName();
        boolean isActive = false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                LLCustomDebug.logDebug(TAG, "App on foreground. Notifications disabled");
                isActive = true;
            }
        }

        return isActive;
    }

    private boolean isNotificationActive(NotificationManager notificationManager, String notificationKey) {
        // Reading active notifications needs API 23; below that the method reports none, so
        // duplicates are not suppressed on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
            for (StatusBarNotification statusBarNotification : activeNotifications) {
                Notification notification = statusBarNotification.getNotification();

                // A showing notification without a key extra compares as empty, so an incoming
                // empty key matches it.
                if (notificationKey.equals(notification.extras.getString(NOTIFICATION_KEY, ""))) {
                    LLCustomDebug.logDebug(TAG, "Notification with key " + notificationKey + " was active");
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Call this before the first scheduled alarm fires so the channel exists on Android O and
     * later.
     */
    public static void LLNotificationInit() {
        getInstance().init();
    }

    public static void LLNotificationScheduleLocalNotification(String key,
                                                               String externalId,
                                                               String icon,
                                                               String title,
                                                               String text,
                                                               String date,
                                                               int daysRepeat) {
        getInstance().scheduleLocalNotification(key, externalId, icon, title, text, date, daysRepeat);
    }

    /**
     * Cancels only the alarms recorded for the key; notifications already showing stay on screen.
     */
    public static void LLNotificationCancelAllLocalNotificationWithKey(String key) {
        getInstance().cancelLocalNotifications(key);
    }
}
