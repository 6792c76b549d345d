/*
 * Receives activity lifecycle events, records the top activity in AppHost along with how far it
 * has progressed, and forwards each event to every listener. The states are ordered DESTROYED <
 * CREATED < STARTED < RESUMED. This lets a late listener be replayed up to the current state and a
 * removed one be walked back down. Created, started and resumed events always make their activity
 * the top one. Paused, stopped and destroyed events change the state only when they come from the
 * current top. The copy-on-write list lets a listener add or remove listeners while an event is
 * being dispatched, without disturbing that dispatch.
 */
package org.galvivo.foundation.apphost;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the top activity for AppHost and hands each lifecycle event to the listeners.
 */
public class ActivityLifecycleDispatcher implements Application.ActivityLifecycleCallbacks
{
    /**
     * Keep these values in ascending lifecycle order, because the replay methods compare them with
     * >=.
     */
    static final int DESTROYED = 0;
    static final int CREATED = 1;
    static final int STARTED = 2;
    static final int RESUMED = 3;

    private final CopyOnWriteArrayList<ActivityLifecycleListener> listeners = new CopyOnWriteArrayList<ActivityLifecycleListener>();
    /**
     * The progress of the top activity only; it is DESTROYED until the first event.
     */
    private int topActivityState = DESTROYED;

    public void addActivityLifecycleListener(ActivityLifecycleListener listener)
    {
        addActivityLifecycleListener(listener, false);
    }

    /**
     * With updateStateImmediateIfNeeded the listener is told at once the states the top activity
     * has already reached.
     */
    public void addActivityLifecycleListener(ActivityLifecycleListener listener, boolean updateStateImmediateIfNeeded)
    {
        // The listener is registered even when no replay follows. If the top activity is STARTED,
        // a replayed listener receives created (with a null bundle) and then started, but not
        // resumed.
        listeners.add(listener);
        Activity activity = AppHost.getTopActivity();
        if (!updateStateImmediateIfNeeded || activity == null) {
            return;
        }
        if (topActivityState >= CREATED) {
            listener.onActivityCreated(activity, null);
        }
        if (topActivityState >= STARTED) {
            listener.onActivityStarted(activity);
        }
        if (topActivityState >= RESUMED) {
            listener.onActivityResumed(activity);
        }
    }

    public void removeActivityLifecycleListener(ActivityLifecycleListener listener)
    {
        removeActivityLifecycleListener(listener, false);
    }

    /**
     * With updateStateImmediateIfNeeded the listener is walked back down from the state the top
     * activity has reached, as if it ended.
     */
    public void removeActivityLifecycleListener(ActivityLifecycleListener listener, boolean updateStateImmediateIfNeeded)
    {
        // A listener that was never registered gets no walk-down.
        if (!listeners.remove(listener)) {
            return;
        }
        Activity activity = AppHost.getTopActivity();
        if (!updateStateImmediateIfNeeded || activity == null) {
            return;
        }
        // This is the reverse of the add replay, so from RESUMED the listener receives paused,
        // stopped and destroyed, in that order.
        if (topActivityState >= RESUMED) {
            listener.onActivityPaused(activity);
        }
        if (topActivityState >= STARTED) {
            listener.onActivityStopped(activity);
        }
        if (topActivityState >= CREATED) {
            listener.onActivityDestroyed(activity);
        }
    }

    private void setTop(Activity activity, int state)
    {
        // A newer activity becomes the top as soon as it is created, even if the previous top has
        // not paused yet.
        AppHost.setTopActivity(activity);
        topActivityState = state;
    }

    private void leave(Activity activity, int state)
    {
        // Events from an activity other than the top are still forwarded but leave the state
        // alone. For example, when a proxy rises over the game and later goes away, the proxy
        // pausing sets STARTED, the game resuming takes the top back at RESUMED, and the proxy's
        // stop and destroy are then ignored.
        if (activity == AppHost.getTopActivity()) {
            topActivityState = state;
            if (state == DESTROYED) {
                // The top is cleared only when the top activity itself is destroyed; replays then
                // do nothing until another activity is created.
                AppHost.setTopActivity(null);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        // The top and state are updated before listeners run. A listener added with replay from
        // inside this loop therefore sees the new state and, not being in the running snapshot, is
        // told only once.
        setTop(activity, CREATED);
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        setTop(activity, STARTED);
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        setTop(activity, RESUMED);
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        leave(activity, STARTED);
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        leave(activity, CREATED);
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
        // Saving instance state changes no tracked state; it is only forwarded.
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivitySaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        leave(activity, DESTROYED);
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityDestroyed(activity);
        }
    }
}
