/*
 * Static hub linking the Android application, the current top activity and the Unity thread.
 * Before most calls, application must be assigned and run() must be called on the Unity thread,
 * which records both loopers as synchronization contexts. The invokeUnityCallback overloads and
 * postToUnityThread post to the Unity context, turning a null string or JSON value into "".
 * Activity starts and permission requests go through ProxyActivity on the top activity; when there
 * is no top activity, they report a cancel or failure result to the listener at once. A separately
 * stored string is split apart and reassembled on demand to give the application public key.
 */
package org.galvivo.foundation.apphost;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.galvivo.foundation.Log;
import org.galvivo.foundation.callbacks.UnityBooleanCallback;
import org.galvivo.foundation.callbacks.UnityInt32Callback;
import org.galvivo.foundation.callbacks.UnityJsonCallback;
import org.galvivo.foundation.callbacks.UnityStringCallback;
import org.galvivo.foundation.callbacks.UnityVoidCallback;

public final class AppHost {
	/**
	 * Must be set before the instance listener methods are called; they dereference it without a
	 * check.
	 */
	public static ActivityLifecycleDispatcher activityLifecycleDispatcher;
	public static Application application;
	/**
	 * Weak, so the activity can be collected; getTopActivity then returns null, just as when none
	 * was set.
	 */
	public static WeakReference<Activity> topActivityRef;
	public static boolean unityPlayerActive;
	/**
	 * Both stay null until run(), and getUnitySyncContext().post then throws NullPointerException.
	 */
	public static SynchronizationContext mainSyncContext = null;
	public static SynchronizationContext unitySyncContext = null;

	static final String TAG = "org.galvivo.foundation.apphost.AppHost";

	public void addActivityLifecycleListener(ActivityLifecycleListener listener) {
		activityLifecycleDispatcher.addActivityLifecycleListener(listener);
	}

	public void addActivityLifecycleListener(ActivityLifecycleListener listener, boolean updateStateImmediateIfNeeded) {
		activityLifecycleDispatcher.addActivityLifecycleListener(listener,
			updateStateImmediateIfNeeded);
	}

	/**
	 * Goes through application, so isInitialized() must be true.
	 */
	public static int checkSelfPermission(String permission) {
		return(getApplicationContext().checkSelfPermission(permission));
	}

	public static ActivityLifecycleDispatcher getActivityLifecycleDispatcher() {
		return(activityLifecycleDispatcher);
	}
	public static Context getApplicationContext() {
		return(application.getApplicationContext());
	}

	// Encoded key layout: two-digit piece count, then for every piece a two-digit
	// target index and a two-digit length, then the text of all pieces in that order.
	// Note: piece count and piece lengths must be within [0; 99]
	public static String encodedApplicationPublicKey = null;

	/**
	 * Example layout: "02" + "0103" + "0002" + "abc" + "xy" puts "abc" at index 1 and "xy" at
	 * index 0, giving "xyabc"; the text starts at offset 2*4+2 = 10.
	 */
	public static String getApplicationPublicKey() {
		if (encodedApplicationPublicKey == null || encodedApplicationPublicKey.isEmpty()) {
			Log.d(TAG, "There is no application public key.");
			return(null);
		}
		String realPublicKey = null;
		try
		{
			// Any parse error, out-of-range substring or piece index of at least the count throws,
			// which is caught below and gives null.
			int realKeyLength = Integer.parseInt(encodedApplicationPublicKey.substring(0, 2));
			int[] realKeyPartIndices = new int[realKeyLength + 1];
			String[] realKeyPieces = new String[realKeyLength];

			int offset = realKeyLength * 4 + 2;
			for (int i = 0; i < realKeyLength; i++) {
				int headerPos = i * 4 + 2;
				realKeyPartIndices[i] = Integer.parseInt(encodedApplicationPublicKey.substring(headerPos, headerPos + 2));
				int pieceLength = Integer.parseInt(encodedApplicationPublicKey.substring(headerPos + 2, headerPos + 4));
				// A repeated index overwrites the earlier piece, and an index no header names
				// stays null, which StringBuilder appends as the text "null".
				realKeyPieces[realKeyPartIndices[i]] = encodedApplicationPublicKey.substring(offset, offset + pieceLength);
				offset += pieceLength;
			}

			StringBuilder realPublicKeyBuilder = new StringBuilder();

			for (int i = 0; i < realKeyLength; i++) {
				realPublicKeyBuilder.append(realKeyPieces[i]);
			}

			realPublicKey = realPublicKeyBuilder.toString();
		} catch (Throwable e) {
			Log.e(TAG, "Failed to get the application public key.");
			return(null);
		}
		return(realPublicKey);
	}

	public static SynchronizationContext getMainSyncContext() {
		return(mainSyncContext);
	}
	public static String getPackageName() {
		return(application.getPackageName());
	}

	/**
	 * The first code is 1024, then 1025 and so on; getAndIncrement keeps codes unique across
	 * threads.
	 */
	public static AtomicInteger requestCodeCounter =
		new AtomicInteger(1024);
	public static int getUniqueRequestCode() {
		return(requestCodeCounter.getAndIncrement());
	}

	public static SynchronizationContext getUnitySyncContext() {
		return(unitySyncContext);
	}

	public static Activity getTopActivity() {
		return(topActivityRef != null ? topActivityRef.get() : null);
	}

	public static void invokeUnityCallback(final UnityVoidCallback callback) {
		if (callback == null) {
			return;
		}
		getUnitySyncContext().post(new Runnable() {
			@Override
			public void run() {
				callback.onComplete();
			}
		});
	}

	public static void invokeUnityCallback(final UnityBooleanCallback callback,
			final boolean value)
	{
		if (callback == null) {
			return;
		}
		getUnitySyncContext().post(new Runnable() {
			@Override
			public void run() {
				callback.onComplete(value);
			}
		});
	}

	public static void invokeUnityCallback(final UnityInt32Callback callback,
			final int value)
	{
		if (callback == null) {
			return;
		}
		getUnitySyncContext().post(new Runnable() {
			@Override
			public void run() {
				callback.onComplete(value);
			}
		});
	}

	public static void invokeUnityCallback(final UnityStringCallback callback,
			final String value)
	{
		if (callback == null) {
			return;
		}
		getUnitySyncContext().post(new Runnable() {
			@Override
			public void run() {
				// A null string reaches the callback as "".
				callback.onComplete(value != null ? value : "");
			}
		});
	}

	public static void invokeUnityCallback(final UnityJsonCallback callback,
			final JsonObject jsonObject)
	{
		if (callback == null) {
			return;
		}
		getUnitySyncContext().post(new Runnable() {
			@Override
			public void run() {
				// A null JSON object reaches the callback as "".
				String value = jsonObject != null ? jsonObject.toString() : null;
				if (value == null) {
					value = "";
				}
				callback.onComplete(value);
			}
		});
	}

	public static boolean isInitialized() {
		return(application != null);
	}

	public static boolean isRunning() {
		// Always false, so the guard in run() never returns early and each call replaces both
		// contexts.
		return(false);
	}

	public static boolean isUnityPlayer() {
		return(unityPlayerActive);
	}

	public static void openApplicationSettings() {
		Intent intent = new Intent();
		intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", getPackageName(), null);
		intent.setData(uri);
		startActivity(intent);
	}

	public static void postToUnityThread(Runnable r) {
		if (r == null) {
			return;
		}
		getUnitySyncContext().post(r);
	}

	public void removeActivityLifecycleListener(ActivityLifecycleListener listener) {
		activityLifecycleDispatcher.removeActivityLifecycleListener(listener);
	}

	public void removeActivityLifecycleListener(ActivityLifecycleListener listener, boolean updateStateImmediateIfNeeded) {
		activityLifecycleDispatcher.removeActivityLifecycleListener(listener,
			updateStateImmediateIfNeeded);
	}

	/**
	 * Without a top activity, the listener is called synchronously with each grant result set to
	 * 255 and no request is made; permissions must then be non-null.
	 */
	public static void requestPermissions(int requestCode, String[] permissions,
			PermissionsResultListener permissionsResultListener)
	{
		Activity currentActivity = getTopActivity();
		if (currentActivity == null) {
			Log.e(TAG, "Unable to request permissions because main activity doesn't exist.");
			if (permissionsResultListener != null) {
				int[] grantResults = new int[permissions.length];
				Arrays.fill(grantResults, 255);
				permissionsResultListener.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			}
			return;
		}
		ProxyActivity.requestPermissions(currentActivity, requestCode, permissions,
			permissionsResultListener);
	}

	public static void requestPermissions(String[] permissions, PermissionsResultListener permissionsResultListener) {
		int requestCode = getUniqueRequestCode();
		requestPermissions(requestCode, permissions, permissionsResultListener);
	}

	/**
	 * Must be called on the Unity thread, since Looper.myLooper() of the caller becomes the Unity
	 * looper; it throws if application is unset or that thread has no looper.
	 */
	public static void run() {
		if (isRunning()) {
			return;
		}
		if (!isInitialized()) {
			throw(new RuntimeException("Failed to run AppHost. " +
				"It should first be initialized."));
		}
		Looper mainLooper = Looper.getMainLooper();
		Looper unityLooper = Looper.myLooper();
		if (mainLooper == null || unityLooper == null) {
			throw(new RuntimeException("Failed to run AppHost. " +
				"Main looper or Unity looper has not been defined."));
		}
		mainSyncContext = new SynchronizationContext(mainLooper);
		unitySyncContext = new SynchronizationContext(unityLooper);
	}

	public static void setEncodedApplicationPublicKey(String value) {
		encodedApplicationPublicKey = value;
	}

	public static boolean shouldShowRequestPermissionRationale(String permission) {
		Activity currentActivity = getTopActivity();
		return currentActivity != null ? currentActivity.shouldShowRequestPermissionRationale(permission) : false;
	}

	public static void setTopActivity(Activity activity) {
		if (activity == null) {
			topActivityRef = null;
		}
		else {
			topActivityRef = new WeakReference<Activity>(activity);
		}
	}

	public static void startActivity(Intent intent, Bundle options) {
		Activity currentActivity = getTopActivity();
		if (currentActivity != null) {
			currentActivity.startActivity(intent, options);
		}
		else {
			Log.e(TAG, "Unable to start new activity because main activity doesn't exist.");
		}
	}

	public static void startActivity(Intent intent) {
		startActivity(intent, null /* bundle */);
	}

	/**
	 * Without a top activity, the listener gets RESULT_CANCELED with null data straight away
	 * instead of launching.
	 */
	public static void startActivityForResult(Intent intent,
			int requestCode, Bundle options, ActivityResultListener listener)
	{
		Activity currentActivity = getTopActivity();
		if (currentActivity == null) {
			Log.e(TAG, "Unable to start new activity because main activity doesn't exist.");
			if (listener != null) {
				listener.onActivityResult(requestCode, Activity.RESULT_CANCELED,
					null);
			}
			return;
		}
		ProxyActivity.startActivityForResult(currentActivity, intent, requestCode,
			options, listener);
	}

	public static void startActivityForResult(Intent intent, int requestCode,
			ActivityResultListener listener)
	{
		startActivityForResult(intent, requestCode, null, listener);
	}

	public static void startActivityForResult(Intent intent, Bundle options,
			ActivityResultListener listener)
	{
		int requestCode = getUniqueRequestCode();
		startActivityForResult(intent, requestCode, options, listener);
	}

	public static void startActivityForResult(Intent intent, ActivityResultListener listener) {
		int requestCode = getUniqueRequestCode();
		startActivityForResult(intent, requestCode, null, listener);
	}

	/**
	 * The call is logged even when unityPlayerActive is false, but the message reaches UnityPlayer
	 * only when it is true.
	 */
	public static void unitySendMessage(String gameObject, String method, String message) {
		if (message == null) {
			message = "";
		}
		Log.d(TAG, "Call '%s.%s(\"%s\")'", gameObject, method, message);
		if (!isUnityPlayer()) {
			return;
		}
		UnityPlayer.UnitySendMessage(gameObject, method, message);
	}

	public static void unitySendMessage(String gameObject, String method) {
		unitySendMessage(gameObject, method, null);
	}
}
