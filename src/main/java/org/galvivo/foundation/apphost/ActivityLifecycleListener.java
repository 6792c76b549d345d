package org.galvivo.foundation.apphost;

import android.app.Application;

/**
 * Told of every activity's lifecycle events by the ActivityLifecycleDispatcher.
 */
public interface ActivityLifecycleListener extends Application.ActivityLifecycleCallbacks
{
}
