package com.beldavel;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomPreferences;
import com.beldavel.LLNotificationManager.LLNotificationManager;
import com.beldavel.LLPromoFetchManager.LLPromoFetchManager;
import com.beldavel.promoserver.PromoServer;

import org.galvivo.foundation.apphost.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The start: launches the game's activity as the system would, starts AppHost from a Unity
 * thread, then makes a few of the game's calls to each manager and prints every callback.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample
{
    private ActivityController<LLActivity> controller;
    private LLActivity activity;
    private HandlerThread unityThread;

    @Test
    public void run() throws Exception
    {
        controller = Robolectric.buildActivity(LLActivity.class).setup();
        activity = controller.get();
        unityThread = new HandlerThread("Unity");
        unityThread.start();
        onUnityThread(AppHost::run);

        appHost();
        store();
        moPub();
        ironSource();
        firebase();
        facebook();
        appsFlyerAndEea();
        promo();
        notifications();
    }

    // ---- helpers shared by the sections ----

    static void print(String line)
    {
        System.out.println("[example] " + line);
    }

    static ILLLibSetCallback callback(final String name)
    {
        return args -> print(name + " " + Arrays.deepToString(args));
    }

    /** Runs what is queued on the main looper, as the device's main thread would. */
    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work (AsyncTasks, servers) finish, running the main looper meanwhile. */
    static void idleFor(long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    /** Runs r on the Unity thread and waits for it, then for what it posted there. */
    void onUnityThread(Runnable r) throws InterruptedException
    {
        CountDownLatch done = new CountDownLatch(1);
        new Handler(unityThread.getLooper()).post(() -> {
            r.run();
            done.countDown();
        });
        done.await(5, TimeUnit.SECONDS);
        CountDownLatch drained = new CountDownLatch(1);
        new Handler(unityThread.getLooper()).post(drained::countDown);
        drained.await(5, TimeUnit.SECONDS);
    }

    // ---- sections: one per part, each as the game would call it ----

    private void appHost() throws Exception
    {
    }

    private void store() throws Exception
    {
    }

    private void moPub() throws Exception
    {
    }

    private void ironSource() throws Exception
    {
    }

    private void firebase() throws Exception
    {
    }

    private void facebook() throws Exception
    {
    }

    private void appsFlyerAndEea() throws Exception
    {
    }

    private void promo() throws Exception
    {
        PromoServer server = new PromoServer(3);
        server.addUnit("menu", "like", "https://promo.example/like", "", 1, "promo-like");
        server.addUnit("menu", "comment", "https://promo.example/comment", "instagram://media?id=1", 2, "promo-comment");
        server.addUnit("shop", "subscription", "https://promo.example/subscribe", "", 1, "promo-subscribe");
        String url = server.url();
        int opened = 0, skipped = 1, priority = 0, dynamic = 1;
        promoRequest(url, "menu", priority);
        promoRequest(url, "menu", dynamic);
        print("promo priority active unit: " + LLPromoFetchManager.LLPromoFetcherActiveUnit("menu", priority));
        print("promo dynamic active unit: " + LLPromoFetchManager.LLPromoFetcherActiveUnit("menu", dynamic));
        LLPromoFetchManager.LLPromoFetcherVisitActiveUnit(url, "Bearer game-token", opened, "menu", dynamic);
        for (int i = 0; i < 250 && server.visits.isEmpty(); i++)
        {
            idleFor(20);
        }
        print("promo dynamic after Opened: " + LLPromoFetchManager.LLPromoFetcherActiveUnit("menu", dynamic));
        print("promo server visits: " + Arrays.deepToString(server.visits.toArray()));
        promoRequest(url, "menu", dynamic);
        print("promo dynamic after a new request (opened unit not back): " + LLPromoFetchManager.LLPromoFetcherActiveUnit("menu", dynamic));
        LLPromoFetchManager.LLPromoFetcherVisitActiveUnit(url, "Bearer game-token", skipped, "menu", priority);
        print("promo priority after Skipped: " + LLPromoFetchManager.LLPromoFetcherActiveUnit("menu", priority));
        LLPromoFetchManager.LLPromoFetcherVisitActiveUnit(url, "Bearer game-token", opened, "menu", priority);
        print("promo priority after Opened: " + LLPromoFetchManager.LLPromoFetcherActiveUnit("menu", priority));
        LLPromoFetchManager.LLPromoFetcherVisitActiveUnit(url, "Bearer game-token", opened, "menu", priority);
        print("promo priority after second Opened: \"" + LLPromoFetchManager.LLPromoFetcherActiveUnit("menu", priority) + "\"");
        print("promo server visits (priority visits not sent): " + Arrays.deepToString(server.visits.toArray()));
        promoRequest(url, "news", priority);
        print("promo placement with no units: \"" + LLPromoFetchManager.LLPromoFetcherActiveUnit("news", priority) + "\"");
        print("promo config requests {placement, version}: " + Arrays.deepToString(server.configRequests.toArray()));
        server.stop();
    }

    /** Asks for a placement's promo config and waits until the manager has received the answer. */
    private static void promoRequest(String url, String placement, int promo) throws InterruptedException
    {
        long received = promoConfigsReceived();
        LLPromoFetchManager.LLPromoFetcherLinksRequest(url, placement, promo);
        for (int i = 0; i < 250 && promoConfigsReceived() == received; i++)
        {
            idleFor(20);
        }
    }

    private static long promoConfigsReceived()
    {
        return ShadowLog.getLogsForTag(LLPromoFetchManager.TAG).stream().filter(log -> log.msg.startsWith("ServerPromoConfig received")).count();
    }

    private void notifications() throws Exception
    {
        LLNotificationManager.LLNotificationInit();
        NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
        print("notifications channel created: " + notificationManager.getNotificationChannel("default_channel").getName());
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
        String minuteAhead = format.format(new Date(System.currentTimeMillis() + 60000));
        LLNotificationManager.LLNotificationScheduleLocalNotification("daily", "reward", "notification_icon", "Daily reward", "Your reward is waiting", minuteAhead, 3);
        for (ShadowAlarmManager.ScheduledAlarm alarm : notificationsAlarms("daily"))
        {
            print("notifications alarm id " + shadowOf(alarm.operation).getRequestCode() + " at " + new Date(alarm.triggerAtTime));
        }
        print("notifications stored ids for daily: " + LLCustomPreferences.getStringSet(activity, "LLNotificationManager.daily", null));
        ShadowAlarmManager.ScheduledAlarm first = notificationsAlarms("daily").get(0);
        notificationsFire(first);
        print("notifications shown with the app in the foreground: " + shadowOf(notificationManager).size());
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(activity.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        notificationsFire(first);
        Notification shown = shadowOf(notificationManager).getAllNotifications().get(0);
        print("notifications shown in the background: title \"" + shown.extras.getString(Notification.EXTRA_TITLE) + "\", text \"" + shown.extras.getString(Notification.EXTRA_TEXT)
                + "\", icon " + activity.getResources().getResourceEntryName(shown.getSmallIcon().getResId()));
        notificationsFire(notificationsAlarms("daily").get(1));
        print("notifications shown after a second firing of daily: " + shadowOf(notificationManager).size());
        LLNotificationManager.LLNotificationScheduleLocalNotification("bonus", "chest", "no_such_icon", "Bonus", "A chest is ready", minuteAhead, 1);
        notificationsFire(notificationsAlarms("bonus").get(0));
        print("notifications shown after an unknown icon: " + shadowOf(notificationManager).size() + " (" + notificationsLastLog() + ")");
        LLNotificationManager.LLNotificationCancelAllLocalNotificationWithKey("bonus");
        print("notifications bonus after cancel: alarms " + notificationsAlarms("bonus").size() + ", stored ids " + LLCustomPreferences.getStringSet(activity, "LLNotificationManager.bonus", null)
                + "; daily alarms " + notificationsAlarms("daily").size());
        LLNotificationManager.LLNotificationScheduleLocalNotification("broken", "x", "notification_icon", "Broken", "Bad date", "tomorrow", 1);
        print("notifications alarms after a malformed date: " + notificationsAlarms("broken").size() + " (" + notificationsLastLog() + ")");
    }

    private List<ShadowAlarmManager.ScheduledAlarm> notificationsAlarms(String key)
    {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms())
        {
            if (key.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("com.beldavel.LLNotificationManager.EXTRA_KEY")))
            {
                alarms.add(alarm);
            }
        }
        alarms.sort(null);
        return alarms;
    }

    private static String notificationsLastLog()
    {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("LLNotificationManager");
        return logs.get(logs.size() - 1).msg;
    }

    /** The system's part: an alarm goes off and its broadcast reaches the receiver. */
    private void notificationsFire(ShadowAlarmManager.ScheduledAlarm alarm)
    {
        new LLNotificationManager().onReceive(activity.getApplication(), shadowOf(alarm.operation).getSavedIntent());
    }
}
