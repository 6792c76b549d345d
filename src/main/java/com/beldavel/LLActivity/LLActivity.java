/*
 * Hosts the Unity player and passes its lifecycle events on to listeners that managers register.
 * onCreate stores the instance in the static selfInstance field. The first time onCreate runs for
 * a given Application, it also installs the foundation's lifecycle dispatcher before the Unity
 * activity's own onCreate. Resume, pause, stop, destroy and activity results each go to the
 * superclass first, then to every registered handler in the order it was added.
 */
package com.beldavel.LLActivity;

import android.content.Intent;
import android.os.Bundle;

import com.beldavel.LLActivity.util.LLInterfaces;
import com.unity3d.player.UnityPlayerActivity;

import org.galvivo.foundation.apphost.ActivityLifecycleDispatcher;
import org.galvivo.foundation.apphost.AppHost;

import java.util.ArrayList;

/**
 * The game's main activity. Managers find it through selfInstance / getSelfInstance() and hook its
 * lifecycle with AddHandler.
 */
public class LLActivity extends UnityPlayerActivity
{
    /**
     * Set in onCreate and never cleared here, so it holds the most recently created activity and
     * is null before the first onCreate.
     */
    public static LLActivity selfInstance;

    /**
     * Handlers in registration order. A handler added twice is called twice per event, and
     * RemoveHandler takes out only its first occurrence.
     */
    private final ArrayList<LLInterfaces.ILLActivityListener> _handlers = new ArrayList<LLInterfaces.ILLActivityListener>();

    public static LLActivity getSelfInstance()
    {
        return selfInstance;
    }

    public void AddHandler(LLInterfaces.ILLActivityListener handler)
    {
        _handlers.add(handler);
    }

    public void RemoveHandler(LLInterfaces.ILLActivityListener handler)
    {
        _handlers.remove(handler);
    }

    // Handlers may add or remove themselves while being called, so each event walks a copy.
    private ArrayList<LLInterfaces.ILLActivityListener> handlers()
    {
        return new ArrayList<LLInterfaces.ILLActivityListener>(_handlers);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Assigned before super.onCreate, so getSelfInstance already returns this activity while
        // the superclass sets itself up.
        selfInstance = this;
        // The foundation starts once per application, before super.onCreate so that its dispatcher
        // sees this activity created.
        if (AppHost.application != getApplication())
        {
            // The check compares Application references, so a recreated activity in the same
            // process skips this block.
            AppHost.application = getApplication();
            AppHost.activityLifecycleDispatcher = new ActivityLifecycleDispatcher();
            getApplication().registerActivityLifecycleCallbacks(AppHost.activityLifecycleDispatcher);
        }
        // Set on every create, including recreations, unlike the one-time setup above.
        AppHost.unityPlayerActive = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        for (LLInterfaces.ILLActivityListener handler : handlers())
        {
            handler.onResume();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        for (LLInterfaces.ILLActivityListener handler : handlers())
        {
            handler.onPause();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        for (LLInterfaces.ILLActivityListener handler : handlers())
        {
            handler.onStop();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        for (LLInterfaces.ILLActivityListener handler : handlers())
        {
            handler.onDestroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Every handler sees the result whatever the others return. The boolean each returns is
        // ignored here, so several handlers may act on the same request code.
        for (LLInterfaces.ILLActivityListener handler : handlers())
        {
            handler.onActivityResult(requestCode, resultCode, data);
        }
    }
}
