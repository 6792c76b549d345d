package com.beldavel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.google.gson.JsonObject;
import com.unity3d.player.UnityPlayer;

import org.galvivo.foundation.apphost.AppHost;
import org.galvivo.foundation.apphost.ProxyActivity;
import org.galvivo.foundation.callbacks.UnityStringCallback;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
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
        print("-- AppHost --");
        AppHost.unitySendMessage("GameManager", "OnNativeReady", "hello");
        for (String[] message : UnityPlayer.sentMessages) {
            print("Unity received " + Arrays.toString(message));
        }

        AppHost.invokeUnityCallback(() -> print("void callback on " + Thread.currentThread().getName()));
        AppHost.invokeUnityCallback(value -> print("bool callback " + value + " on " + Thread.currentThread().getName()), true);
        AppHost.invokeUnityCallback(value -> print("int callback " + value + " on " + Thread.currentThread().getName()), 42);
        AppHost.invokeUnityCallback((UnityStringCallback) value -> print("string callback '" + value + "' on " + Thread.currentThread().getName()), "text");
        JsonObject json = new JsonObject();
        json.addProperty("score", 10);
        AppHost.invokeUnityCallback(value -> print("json callback " + value + " on " + Thread.currentThread().getName()), json);
        onUnityThread(() -> {});

        // A permission request: the proxy asks the system, and the example plays the user's answer.
        String[] permissions = {Manifest.permission.CAMERA};
        AppHost.requestPermissions(permissions, (requestCode, names, grantResults) ->
                print("permissions result " + requestCode + " " + Arrays.toString(names) + " " + Arrays.toString(grantResults)));
        ActivityController<ProxyActivity> proxy = startProxy();
        proxy.get().onRequestPermissionsResult(proxy.get().requestCode, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        endProxy(proxy);

        // An activity for a result: the proxy starts it, and the example plays that activity's answer.
        AppHost.startActivityForResult(new Intent(Intent.ACTION_PICK), (requestCode, resultCode, data) ->
                print("activity result " + requestCode + " " + resultCode + " " + data.getDataString()));
        proxy = startProxy();
        Intent picked = shadowOf(proxy.get()).getNextStartedActivityForResult().intent;
        shadowOf(proxy.get()).receiveResult(picked, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/1")));
        endProxy(proxy);

        AppHost.openApplicationSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        print("settings started " + settings.getAction() + " " + settings.getDataString());

        AppHost.setEncodedApplicationPublicKey("02" + "0103" + "0002" + "abcxy");
        print("public key " + AppHost.getApplicationPublicKey());
    }

    /** The system's part: the proxy the game's activity started comes up over it. */
    private ActivityController<ProxyActivity> startProxy()
    {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        controller.pause();
        return Robolectric.buildActivity(ProxyActivity.class, intent).setup();
    }

    private void endProxy(ActivityController<ProxyActivity> proxy)
    {
        print("proxy finished " + proxy.get().isFinishing());
        proxy.pause();
        controller.resume();
        proxy.stop().destroy();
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
    }

    private void notifications() throws Exception
    {
    }
}
