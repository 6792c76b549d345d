/*
 * Runs one startActivityForResult call or one permission request for a host activity inside a
 * separate activity instance, and hands the outcome to a callback instead of the host's own result
 * methods. The static entry points put the request code, an operation code and the payload into
 * the intent extras. They park the callback in a shared synchronized map keyed by request code,
 * and onCreate takes it back out before launching the operation. On re-creation the callback comes
 * through the retained non-configuration instance instead of the map, and a matching result is
 * handed to the callback before the proxy finishes.
 */
package org.galvivo.foundation.apphost;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import java.util.Arrays;
import java.util.Objects;

public class ProxyActivity extends Activity
{
    public static final String TAG = ProxyActivity.class.getName();

    public static final int START_FOR_RESULT_OPCODE = 1;
    public static final int REQUEST_PERMISSIONS_OPCODE = 2;
    public static final String REQUEST_CODE_KEY = "requestCode";
    public static final String OPERATION_CODE_KEY = "opCode";
    public static final String INTENT_KEY = "intent";
    public static final String PERMISSIONS_KEY = "permissions";
    /**
     * Shared by every proxy and created on first registration; only the two synchronized methods
     * below touch it. Registering twice under one request code replaces the earlier callback.
     */
    public static SparseArray<ActivityListener> listeners;

    /**
     * Read from the extras, 0 when absent; results carrying any other code are passed to the
     * superclass without being handled here.
     */
    public int requestCode;
    /**
     * Stays null when the caller gave no callback; the result handlers still finish the proxy in
     * that case.
     */
    public ActivityListener pendingListener = null;

    public ProxyActivity()
    {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            Log.e(TAG, "Failed to get extras.");
            finish();
            return;
        }

        // A missing operation code reads as 0, which matches no case and throws in the default
        // branch.
        int operationCode = extras.getInt(OPERATION_CODE_KEY, 0);

        // Determine request code
        requestCode = extras.getInt(REQUEST_CODE_KEY, 0);

        // Take out listener; a proxy re-created after a configuration change gets it from the one before
        pendingListener = savedInstanceState == null ? takeListener(requestCode) : (ActivityListener) getLastNonConfigurationInstance();

        // Re-created (after a rotation or process death): the request is already showing, and its
        // result comes back to this instance.
        if (savedInstanceState != null) {
            return;
        }

        switch (operationCode) {

            case START_FOR_RESULT_OPCODE: {
                Intent intent = (Intent) extras.get(INTENT_KEY);
                startActivityForResult(intent, requestCode);
                break;
            }

            case REQUEST_PERMISSIONS_OPCODE: {
                // Activity.requestPermissions exists only from API 23; the static
                // requestPermissions answers older devices itself without starting the proxy.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Throws NullPointerException when the permissions extra is missing.
                    String[] permissions = Objects.requireNonNull(extras.getStringArray(PERMISSIONS_KEY));
                    requestPermissions(permissions, requestCode);
                }
                break;
            }

            default:
                throw new RuntimeException("Invalid operation code: " + operationCode);
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // This object is what getLastNonConfigurationInstance returns in the re-created instance's
        // onCreate. The callback survives a rotation this way, since takeListener has already
        // removed it from the map.
        return pendingListener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == this.requestCode) {
            // A callback of the wrong kind under this code, such as a PermissionsResultListener
            // for an activity result, makes the check below throw rather than drop the result.
            ActivityResultListener listener = pendingListener instanceof ActivityResultListener ? (ActivityResultListener) pendingListener : null;
            if (listener == null && pendingListener != null) {
                throw new RuntimeException("Invalid listener type: " + pendingListener.getClass().getName());
            }
            if (listener != null) {
                listener.onActivityResult(requestCode, resultCode, data);
            }
            // Finishes the proxy after delivery so it does not stay on the back stack.
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == this.requestCode) {
            // Same type check as for activity results, here requiring a PermissionsResultListener.
            PermissionsResultListener listener = pendingListener instanceof PermissionsResultListener ? (PermissionsResultListener) pendingListener : null;
            if (listener == null && pendingListener != null) {
                throw new RuntimeException("Invalid listener type: " + pendingListener.getClass().getName());
            }
            if (listener != null) {
                listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            finish();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static synchronized void registerListener(int requestCode, ActivityListener listener)
    {
        if (listeners == null) {
            listeners = new SparseArray<>(2);
        }
        listeners.put(requestCode, listener);
    }

    /**
     * Returns null when nothing is registered and removes any found entry, so a second call for
     * the same code returns null.
     */
    public static synchronized ActivityListener takeListener(int requestCode)
    {
        ActivityListener listener = null;
        if (listeners != null) {
            listener = listeners.get(requestCode, null);
        }
        if (listener != null) {
            listeners.remove(requestCode);
        }
        return listener;
    }

    public static void requestPermissions(Activity hostActivity, int requestCode, String[] permissions,
                                          PermissionsResultListener callback)
    {
        // Report an empty result for an empty permissions array
        if (permissions.length == 0) {
            if (callback != null) {
                callback.onRequestPermissionsResult(requestCode, permissions, new int[0]);
            }
            return;
        }

        // Before MM, the permissions are always granted at the time when the app is installed
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (callback != null) {
                // For three permissions this yields an array of three entries, each
                // PERMISSION_GRANTED.
                int[] grantResults = new int[permissions.length];
                Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
                callback.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            return;
        }

        // Create and start ProxyActivity
        final Intent proxyActivityIntent = new Intent(hostActivity, ProxyActivity.class);
        proxyActivityIntent.putExtra(REQUEST_CODE_KEY, requestCode);
        proxyActivityIntent.putExtra(OPERATION_CODE_KEY, REQUEST_PERMISSIONS_OPCODE);
        proxyActivityIntent.putExtra(PERMISSIONS_KEY, permissions);
        // Registered before the start so that the proxy's onCreate can take it out of the map.
        if (callback != null) {
            registerListener(requestCode, callback);
        }
        // Plain startActivity, so the host receives nothing itself; the outcome reaches the caller
        // only through the callback.
        hostActivity.startActivity(proxyActivityIntent);
    }

    /**
     * The options apply to launching the proxy; the proxy later starts the wrapped intent with the
     * same request code but no options.
     */
    public static void startActivityForResult(Activity hostActivity, Intent intent, int requestCode, Bundle options,
                                              ActivityResultListener callback)
    {
        // Create and start ProxyActivity
        Intent proxyActivityIntent = new Intent(hostActivity, ProxyActivity.class);
        proxyActivityIntent.putExtra(REQUEST_CODE_KEY, requestCode);
        proxyActivityIntent.putExtra(OPERATION_CODE_KEY, START_FOR_RESULT_OPCODE);
        proxyActivityIntent.putExtra(INTENT_KEY, intent);
        if (callback != null) {
            registerListener(requestCode, callback);
        }
        hostActivity.startActivityForResult(proxyActivityIntent, requestCode, options);
    }
}
