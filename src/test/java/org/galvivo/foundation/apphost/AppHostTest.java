/*
 * Robolectric tests of AppHost and the LLActivity helpers it relies on; each test records what it
 * observes in the events list and compares that list in order. setUp resumes an LLActivity, starts
 * a HandlerThread named Unity, runs AppHost.run on it and waits, then empties the recorded Unity
 * messages. Tests that need a permission or activity result play the system's part: they take the
 * intent the host started and build the ProxyActivity from it. The HTTP test runs a real local
 * server and idles the main looper until both requests report.
 */
package org.galvivo.foundation.apphost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;

import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.ActivityListenerImpl;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;
import com.beldavel.LLActivity.util.HttpRequest;
import com.beldavel.LLActivity.util.HttpTask;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.galvivo.foundation.callbacks.UnityStringCallback;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppHostTest
{
    private ActivityController<LLActivity> controller;
    private HandlerThread unityThread;
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        // setup() takes the activity through create, start and resume, so later tests expect the
        // host to start proxies and the settings screen from it.
        controller = Robolectric.buildActivity(LLActivity.class).setup();
        unityThread = new HandlerThread("Unity");
        unityThread.start();
        // Blocks until AppHost.run has returned on the Unity thread; the callback test expects its
        // callbacks on this thread.
        onUnityThread(AppHost::run);
        // sentMessages is static, so clearing it keeps earlier messages out of index 0, which the
        // message test reads.
        UnityPlayer.sentMessages.clear();
    }

    @After
    public void tearDown()
    {
        unityThread.quitSafely();
    }

    private void onUnityThread(Runnable r) throws InterruptedException
    {
        CountDownLatch done = new CountDownLatch(1);
        new Handler(unityThread.getLooper()).post(() -> { r.run(); done.countDown(); });
        // Fails the test if the posted work has not run within five seconds; the handler runs
        // posts in order, so posting an empty runnable waits for everything posted before it.
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /** Plays the system's part: starts the proxy the host asked for, lets answer run, ends it. */
    private ProxyActivity playProxy(Intent proxyIntent)
    {
        return Robolectric.buildActivity(ProxyActivity.class, proxyIntent).setup().get();
    }

    @Test
    public void unitySendMessageReachesUnityOnlyWhileThePlayerIsActive()
    {
        AppHost.unitySendMessage("Game", "OnReady");
        // The two-argument form sends an empty string as the argument.
        assertArrayEquals(new String[] {"Game", "OnReady", ""}, UnityPlayer.sentMessages.get(0));

        // Once the static flag is cleared the message is dropped, so the list keeps its single
        // entry.
        AppHost.unityPlayerActive = false;
        AppHost.unitySendMessage("Game", "OnReady", "x");
        assertEquals(1, UnityPlayer.sentMessages.size());
    }

    @Test
    public void unityCallbacksRunOnTheUnityThread() throws Exception
    {
        AppHost.invokeUnityCallback(() -> events.add("void " + Thread.currentThread().getName()));
        AppHost.invokeUnityCallback(value -> events.add("bool " + value), true);
        AppHost.invokeUnityCallback(value -> events.add("int " + value), 7);
        // The cast picks the string overload for a null argument; the expected entry shows the
        // callback gets an empty string instead.
        AppHost.invokeUnityCallback((UnityStringCallback) value -> events.add("string '" + value + "'"), (String) null);
        JsonObject json = new JsonObject();
        json.addProperty("a", 1);
        AppHost.invokeUnityCallback(value -> events.add("json " + value), json);
        // This empty task is queued after the five callbacks, so once it finishes all of them have
        // run; the void callback saw the thread name Unity.
        onUnityThread(() -> {});
        assertEquals(List.of("void Unity", "bool true", "int 7", "string ''", "json {\"a\":1}"), events);
    }

    @Test
    public void permissionsGoThroughTheProxyToTheListener()
    {
        String[] permissions = {"android.permission.CAMERA"};
        AppHost.requestPermissions(permissions, (code, names, results) -> events.add(code + " " + names[0] + " " + results[0]));
        // Robolectric records the start of the proxy from the resumed activity instead of
        // launching it.
        Intent proxyIntent = shadowOf(controller.get()).getNextStartedActivity();
        ProxyActivity proxy = playProxy(proxyIntent);
        // Result 0 is PERMISSION_GRANTED; this overload takes no code, so the listener gets the
        // proxy's own request code, and the proxy then finishes.
        proxy.onRequestPermissionsResult(proxy.requestCode, permissions, new int[] {0});
        assertEquals(List.of(proxy.requestCode + " android.permission.CAMERA 0"), events);
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void permissionRequestsWithoutActivityOrPermissionsAnswerAtOnce()
    {
        AppHost.requestPermissions(5, new String[0], (code, names, results) -> events.add("empty " + results.length));
        AppHost.setTopActivity(null);
        // With no top activity each permission is answered at once with 255, as the expected entry
        // shows; the last assert checks that neither call started a proxy.
        AppHost.requestPermissions(6, new String[] {"a", "b"}, (code, names, results) -> events.add("none " + results[0] + "," + results[1]));
        assertEquals(List.of("empty 0", "none 255,255"), events);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void activityResultsGoThroughTheProxyToTheListener()
    {
        Intent pick = new Intent("com.example.PICK");
        AppHost.startActivityForResult(pick, 42, (code, result, data) -> events.add(code + " " + result + " " + data.getAction()));
        // Building the proxy from the host's intent makes it start the inner intent for a result,
        // which must keep the PICK action.
        ActivityController<ProxyActivity> proxyController = Robolectric.buildActivity(ProxyActivity.class,
                shadowOf(controller.get()).getNextStartedActivityForResult().intent).setup();
        Intent inner = shadowOf(proxyController.get()).getNextStartedActivityForResult().intent;
        assertEquals("com.example.PICK", inner.getAction());
        // A rotation re-creates the proxy while the picker shows: nothing is started again, and the result still arrives.
        ProxyActivity proxy = proxyController.recreate().get();
        assertNull(shadowOf(proxy).getNextStartedActivityForResult());
        // RESULT_OK is -1, so the listener records 42, -1 and the data's action, picked.
        shadowOf(proxy).receiveResult(inner, Activity.RESULT_OK, new Intent("picked"));
        assertEquals(List.of("42 -1 picked"), events);

        AppHost.setTopActivity(null);
        // Without a top activity the listener is answered at once with 0 (RESULT_CANCELED) and
        // null data.
        AppHost.startActivityForResult(pick, 43, (code, result, data) -> events.add(code + " " + result + " " + data));
        assertEquals("43 0 null", events.get(1));
    }

    @Test
    public void openApplicationSettingsStartsTheSettingsScreenForThisPackage()
    {
        AppHost.openApplicationSettings();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.beldavel.game", intent.getDataString());
    }

    @Test
    public void publicKeyIsReassembledFromItsPieces()
    {
        // The two inputs differ in one header field only: the first gives the pieces of abcxy as
        // xyabc, the second makes the getter give null.
        AppHost.setEncodedApplicationPublicKey("02" + "0103" + "0002" + "abcxy");
        assertEquals("xyabc", AppHost.getApplicationPublicKey());
        AppHost.setEncodedApplicationPublicKey("02" + "0503" + "0002" + "abcxy");
        assertNull(AppHost.getApplicationPublicKey());
    }

    @Test
    public void lateListenerIsToldTheStatesTheTopActivityReached()
    {
        ActivityLifecycleListener listener = new ActivityLifecycleListener() {
            public void onActivityCreated(Activity a, Bundle b) { events.add("created"); }
            public void onActivityStarted(Activity a) { events.add("started"); }
            public void onActivityResumed(Activity a) { events.add("resumed"); }
            public void onActivityPaused(Activity a) { events.add("paused"); }
            public void onActivityStopped(Activity a) { events.add("stopped"); }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { events.add("destroyed"); }
        };
        // The activity is already resumed when this listener is registered; with true it is told
        // created, started and resumed at once, and the pause then arrives as a live event.
        new AppHost().addActivityLifecycleListener(listener, true);
        controller.pause();
        assertEquals(List.of("created", "started", "resumed", "paused"), events);
        // A paused activity stays the top activity; after stop and destroy there is none.
        assertEquals(controller.get(), AppHost.getTopActivity());
        controller.stop().destroy();
        assertNull(AppHost.getTopActivity());
    }

    @Test
    public void handlersAreToldOfResumeEvenWhenOneRemovesItselfMeanwhile()
    {
        LLActivity activity = controller.get();
        // The first handler removes itself inside onResume; the second must still hear that same
        // resume, and only the second hears the next one.
        activity.AddHandler(new ActivityListenerImpl() {
            @Override
            public void onResume() { activity.RemoveHandler(this); events.add("first"); }
        });
        activity.AddHandler(new ActivityListenerImpl() {
            @Override
            public void onResume() { events.add("second"); }
        });
        controller.pause().resume();
        controller.pause().resume();
        assertEquals(List.of("first", "second", "second"), events);
    }

    @Test
    public void callbackProxyCallsBackOnTheThreadThatSetIt() throws Exception
    {
        // A one-element array carries the proxy out of the lambda, whose captured locals must be
        // effectively final.
        BeldaVelCallbackProxy[] proxies = new BeldaVelCallbackProxy[1];
        // Created on the Unity thread in SaveThread mode, so a callback fired from the test thread
        // is expected on Unity; the empty task that follows waits for it.
        onUnityThread(() -> proxies[0] = new BeldaVelCallbackProxy(args -> events.add(Thread.currentThread().getName() + " " + args[0]), BeldaVelCallbackProxy.HandlerMode.SaveThread));
        proxies[0].OnCallback(1);
        onUnityThread(() -> {});
        assertEquals(List.of("Unity 1"), events);

        // A plain thread has no looper, and the expected entry shows the callback then runs at
        // once; join lets the test read what it added.
        Thread plain = new Thread(() -> new BeldaVelCallbackProxy(args -> events.add("at once"), BeldaVelCallbackProxy.HandlerMode.SaveThread).OnCallback());
        plain.start();
        plain.join();
        // A proxy built without a callback drops the call.
        new BeldaVelCallbackProxy().OnCallback("dropped");
        assertEquals(List.of("Unity 1", "at once"), events);
    }

    @Test
    public void httpTaskReportsResponsesAndFailures() throws Exception
    {
        // The handler echoes the method, the Authorization header and the body back with status
        // 201.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Authorization")
                    + " " + new String(exchange.getRequestBody().readAllBytes())).getBytes();
            exchange.sendResponseHeaders(201, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        int closedPort;
        // Closing the socket at once leaves a free port with no listener, so the second request is
        // expected to fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try {
            HttpRequest post = new HttpRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/visit");
            post.setHeaders(java.util.Map.of("Authorization", "t"));
            post.setPostBody("{}".getBytes());
            post.setContentType("application/json");
            CountDownLatch done = new CountDownLatch(2);
            HttpTask.OnCompleteListener listener = (code, body) -> { events.add(code + " " + body); done.countDown(); };
            new HttpTask().setCompleteListener(listener).execute(post);
            new HttpTask().setCompleteListener(listener).execute(new HttpRequest("http://127.0.0.1:" + closedPort + "/"));
            // The listener is expected on the main looper, so each pass idles it and sleeps 10 ms,
            // for at most 500 passes, about five seconds.
            for (int i = 0; i < 500 && done.getCount() > 0; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // contains is used because the two requests may finish in either order.
            assertTrue(events.contains("201 POST t {}"));
            // A failed connection is reported as FAILURE_CODE with an empty body.
            assertTrue(events.contains(HttpTask.FAILURE_CODE + " "));
        } finally {
            server.stop(0);
        }
    }
}
