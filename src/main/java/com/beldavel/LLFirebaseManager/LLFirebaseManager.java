/*
 * Wraps Firebase Analytics, Remote Config, sign-in with a Facebook access token and per-user
 * Realtime Database storage behind static entry points, each of which forwards to one shared
 * instance. LLFirebaseInit should run first: it sets the analytics and remote config handles, and
 * until then the logging methods do nothing and the remote config getters return fixed defaults.
 * Results that arrive asynchronously (config fetch, instance id, sign-in, user data) go back
 * through a BeldaVelCallbackProxy in SaveThread mode that wraps the caller's ILLLibSetCallback.
 * The Activity reported by LLActivity at each call is used as the analytics context and as the
 * scope of the task listeners.
 */
package com.beldavel.LLFirebaseManager;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LLFirebaseManager {

    /**
     * The callback receives the ordinal, not the constant, so the declaration order fixes the
     * numbers: NoFetchYet 0, Success 1, Failure 2, Throttled 3. Reordering changes what callers
     * receive. Only Success and Failure are sent here.
     */
    enum LLRemoteConfigFetchStatus {
        NoFetchYet, Success, Failure, Throttled
    }

    private static final String TAG = LLFirebaseManager.class.getSimpleName();

    /**
     * Null until initialize runs, and the logging methods check for that null.
     */
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Null until initialize runs; each remote config getter checks it and returns its own default
     * while it is null.
     */
    private FirebaseRemoteConfig firebaseRemoteConfig;

    /**
     * Delay between instance id retries: 10000 ms, so one attempt every ten seconds.
     */
    private static final int MILLIS_TO_NEXT_TRY_FETCH_ID = 10000;
    private static final String PERMISSION_EMAIL = "email";
    private static final String PERMISSION_PROFILE = "public_profile";

    /**
     * Holder-class idiom: the JVM initializes Singleton, and so builds the instance, on the first
     * getInstance call. Class initialization runs only once, so one instance exists across
     * threads.
     */
    private static class Singleton {
        private static final LLFirebaseManager instance = new LLFirebaseManager();

        private static LLFirebaseManager getInstance() {
            return instance;
        }
    }

    private static LLFirebaseManager getInstance() {
        return LLFirebaseManager.Singleton.getInstance();
    }

    private LLFirebaseManager() {
        LLCustomDebug.logDebug(TAG,"Create LLFirebaseManager");
        LLActivity.getSelfInstance();
    }

    /**
     * The default keys and values are parallel arrays read by index up to defaultConfigKeysCount.
     * Both arrays must be at least that long, or the loop throws. For example, count 2, keys
     * {"a","b"} and values {"1","2"} give defaults {a=1, b=2}. Defaults are set only when the
     * count is positive and both arrays are non-null.
     */
    private void initialize(long fetchCachedExpirationSeconds, boolean isDebug, ILLLibSetCallback configDidFetchCallback, int defaultConfigKeysCount, String[] defaultConfigKeys, String[] defaultConfigValues) {
        LLCustomDebug.logDebug(TAG,"Initialize with debug: " + isDebug + ", token: " + FirebaseInstanceId.getInstance().getToken());
        firebaseAnalytics = FirebaseAnalytics.getInstance(getCurrentActivity());
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(isDebug)
                .build();

        firebaseRemoteConfig.setConfigSettings(configSettings);
        Map<String, Object> map = new HashMap<>();
        if (defaultConfigKeysCount > 0 && defaultConfigKeys != null && defaultConfigValues != null) {
            for (int i = 0; i < defaultConfigKeysCount; i++) {
                map.put(defaultConfigKeys[i], defaultConfigValues[i]);
            }
            firebaseRemoteConfig.setDefaults(map);
        }

        // In debug the cache expiration is 0, so every fetch goes to the server. Otherwise, with
        // 3600 for example, a cached result younger than an hour is reused.
        long cacheExpiration = (isDebug) ? 0 : fetchCachedExpirationSeconds;

        // A single proxy is shared by the success and failure listeners, so the caller receives at
        // most one of their results per fetch.
        final BeldaVelCallbackProxy configDidFetch = new BeldaVelCallbackProxy(configDidFetchCallback, BeldaVelCallbackProxy.HandlerMode.SaveThread);

        // The listeners are scoped to the current Activity. Play Services removes Activity-scoped
        // listeners when that Activity stops, so a fetch that finishes after that reports nothing.
        firebaseRemoteConfig.fetch(cacheExpiration).addOnCompleteListener(getCurrentActivity(), new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    LLCustomDebug.logDebug(TAG,"Remote config fetching successful");
                    // Activation must come before the callback so that the getters already return
                    // the fetched values when the caller reacts to Success.
                    firebaseRemoteConfig.activateFetched();
		    configDidFetch.OnCallback(LLRemoteConfigFetchStatus.Success.ordinal());
                }
            }
        }).addOnFailureListener(getCurrentActivity(), new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                LLCustomDebug.logDebug(TAG,"Remote config fetching failed : " + e);

                configDidFetch.OnCallback(LLRemoteConfigFetchStatus.Failure.ordinal());
            }
        });
    }

    /**
     * With a null callback nothing is fetched at all. Otherwise the method keeps retrying every
     * MILLIS_TO_NEXT_TRY_FETCH_ID until a task succeeds. Each retry re-enters this method and
     * wraps the callback in a new proxy.
     */
    private void fetchInstanceId(final ILLLibSetCallback instanceIdDidFetchCallback) {
        if (instanceIdDidFetchCallback == null) {
            return;
        }

        LLCustomDebug.logDebug(TAG,"Try fetch InstanceId");
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, and the retries run on that thread.
        final Handler handler = new Handler();
        final BeldaVelCallbackProxy instanceIdDidFetch = new BeldaVelCallbackProxy(instanceIdDidFetchCallback, BeldaVelCallbackProxy.HandlerMode.SaveThread);

        FirebaseAnalytics.getInstance(getCurrentActivity()).getAppInstanceId().addOnCompleteListener(getCurrentActivity(), new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (task.isSuccessful()) {
                    LLCustomDebug.logDebug(TAG,"InstanceId did fetched: " + task.getResult());
                    String result = task.getResult();
                    // A successful task with a null id reaches the caller as "".
                    instanceIdDidFetch.OnCallback( (result == null) ? "" : result);
                } else {
                    // Retry later until an id is available
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fetchInstanceId(instanceIdDidFetchCallback);
                        }
                    }, MILLIS_TO_NEXT_TRY_FETCH_ID);
                }
            }
        });
    }

    // Logs

    private void logPurchase(final String eventName, final double realValue, final String currency) {
        // The event type is always ECOMMERCE_PURCHASE, and eventName goes into a "ProductId"
        // parameter. For example, ("coins_100", 0.99, "USD") logs a purchase with value 0.99,
        // currency USD and ProductId coins_100.
        if (firebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putDouble(FirebaseAnalytics.Param.VALUE, realValue);
            bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
            bundle.putString("ProductId", eventName);
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, bundle);
        }
    }

    private void logEvent(final String eventName) {
        if (firebaseAnalytics != null) {
            // An empty Bundle is passed, so the event carries no parameters.
            Bundle bundle = new Bundle();
            firebaseAnalytics.logEvent(eventName, bundle);
        }
    }

    private void logEvent(final String eventName, final int value) {
        if (firebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            // The int goes under the standard VALUE parameter key.
            bundle.putInt(FirebaseAnalytics.Param.VALUE, value);
            firebaseAnalytics.logEvent(eventName, bundle);
        }
    }

    /**
     * Every parameter is logged as a string. For example, {"level":3,"mode":"hard"} becomes
     * level="3" and mode="hard", because JSONObject.getString converts non-string values. Input
     * that does not parse as a JSON object drops the whole event after a debug log.
     */
    private void logEventParams(String eventName, String jsonParams) {
        if (firebaseAnalytics != null) {
            HashMap<String, String> paramsMap = new HashMap<>();
            Bundle bundle = new Bundle();
            try {
                paramsMap = jsonToMap(jsonParams);
            } catch (JSONException e) {
                LLCustomDebug.logDebug(TAG,"logEventParams: Error on json reading for : " + eventName);
                return;
            }
            for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
            LLCustomDebug.logDebug(TAG,"logEvent: " + eventName);
            firebaseAnalytics.logEvent(eventName, bundle);
        }
    }

    /**
     * Flattens one JSON object level into strings. A nested object or array value becomes its JSON
     * text. Throws JSONException when the text is not a JSON object.
     */
    private static HashMap<String, String> jsonToMap(String json) throws JSONException {
        HashMap<String, String> map = new HashMap<>();
        JSONObject jObject = new JSONObject(json);
        Iterator<?> keys = jObject.keys();

        while( keys.hasNext() ){
            String key = (String)keys.next();
            String value = jObject.getString(key);
            map.put(key, value);
        }
        return map;
    }

    // Remote config

    private double getRemoteConfigDouble(String key) {
        // Returns 0 before initialization. The int and float entry points both build on this
        // getter by casting.
        if (firebaseRemoteConfig != null) {
            double value = firebaseRemoteConfig.getDouble(key);
            LLCustomDebug.logDebug(TAG,"Get RemoteConfig key: " + key + ", value: " + value);
            return value;
        } else {
            LLCustomDebug.logDebug(TAG,"Firebase is not initialized");
            return 0;
        }
    }

    private String getRemoteConfigString(String key) {
        if (firebaseRemoteConfig != null) {
            // Firebase falls back to the registered default, or to its own static default, when
            // the key was never fetched.
            String value = firebaseRemoteConfig.getString(key);
            LLCustomDebug.logDebug(TAG,"Get RemoteConfig key: " + key + ", value: " + value);
            return value;
        } else {
            LLCustomDebug.logDebug(TAG,"Firebase is not initialized");
            // Returns "" before initialization, the same value getUserData uses for "nothing".
            return "";
        }
    }

    private boolean getRemoteConfigBool(String key) {
        // Returns false before initialization.
        Boolean defaultValue = false;
        if (firebaseRemoteConfig != null) {
            boolean value = firebaseRemoteConfig.getBoolean(key);
            LLCustomDebug.logDebug(TAG,"Get RemoteConfig key : " + key + ", value: " + value);
            return value;
        } else {
            LLCustomDebug.logDebug(TAG,"Firebase is not initialized");
            return defaultValue;
        }
    }

    private byte[] getRemoteConfigByteArray(String key) {
        // Returns an empty array, not null, before initialization.
        byte[] defaultValue = new byte[]{};
        if (firebaseRemoteConfig != null) {
            byte[] value = firebaseRemoteConfig.getByteArray(key);
            LLCustomDebug.logDebug(TAG,"Get RemoteConfig byte[] with key: " + key);
            return value;
        } else {
            LLCustomDebug.logDebug(TAG,"Firebase is not initialized");
            return defaultValue;
        }
    }

    // User properties
    private void setUserProperty(String property, String value) {
        LLCustomDebug.logDebug(TAG,"Set user property: " + property + " - " + value);
        // Unlike the logging methods, this does not depend on initialize: it takes the analytics
        // instance straight from the current Activity, so it works whenever an Activity exists.
        FirebaseAnalytics.getInstance(getCurrentActivity()).setUserProperty(property, value);
    }

    // Set consent
    private void setConsent(boolean consent) {
        LLCustomDebug.logDebug(TAG,"Set user consent: " + consent);
        // Also independent of initialize. Passing false turns off analytics collection for the app
        // through FirebaseAnalytics.
        FirebaseAnalytics.getInstance(getCurrentActivity()).setAnalyticsCollectionEnabled(consent);
    }

    private void setCurrentScreen(String screenName, String screenClass) {
        LLCustomDebug.logDebug(TAG,"Set screen: " + screenName + " , set class: " + screenClass);
        // Posted to the UI thread because FirebaseAnalytics.setCurrentScreen must be called on the
        // main thread. The Activity is looked up again inside the Runnable, so it is the one
        // current when the post runs.
        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FirebaseAnalytics.getInstance(getCurrentActivity()).setCurrentScreen(getCurrentActivity(), screenName, screenClass);
            }
        });
    }

    // Firebase auth
    BeldaVelCallbackProxy signInCallback;

    /**
     * Every Activity used in this class comes from here, so the analytics context and listener
     * scopes follow whatever LLActivity reports at the moment of each call.
     */
    @NonNull
    private Activity getCurrentActivity() {
        return LLActivity.getSelfInstance();
    }

    private void signIn(@Nullable String accessToken, final ILLLibSetCallback resultCallback) {
        // Stored in the signInCallback field, which each call replaces.
        signInCallback = new BeldaVelCallbackProxy(resultCallback, BeldaVelCallbackProxy.HandlerMode.SaveThread);

        // A null or empty token reports false at once without contacting FirebaseAuth.
        if (accessToken != null && !accessToken.isEmpty()) {
            handleFacebookAccessToken(accessToken, signInCallback);
        } else {
            signInCallback.OnCallback(false);
        }
    }

    /**
     * The callback receives only task.isSuccessful(). The user lookup is for logging only, and
     * after a failed sign-in it can show a previously signed-in user.
     */
    private void handleFacebookAccessToken(@NonNull String token, @NonNull final BeldaVelCallbackProxy callback) {
        LLCustomDebug.logDebug(TAG,"handleFacebookAccessToken");

        AuthCredential credential = FacebookAuthProvider.getCredential(token);
        FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener(getCurrentActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        LLCustomDebug.logDebug(TAG,"Sign in with facebook credential: " + task.isSuccessful() + ", error: " + task.getException());

                        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                        if (user != null) {
                            LLCustomDebug.logDebug(TAG,"User firebase uid: " + user.getUid());
                        }
                        callback.OnCallback(task.isSuccessful());
                    }
                });
    }


    /**
     * True whenever FirebaseAuth holds a current user from any earlier sign-in, not only one made
     * through signIn here.
     */
    private boolean isLoggedIn() {
        return FirebaseAuth.getInstance().getCurrentUser() != null;
    }

    /**
     * Stores the whole string at the database node named by the user's uid, directly under the
     * root, replacing any earlier value. Without a signed-in user it reports false immediately.
     */
    private void setUserData(@NonNull final String userData, final ILLLibSetCallback resultCallback) {
        final BeldaVelCallbackProxy callback = new BeldaVelCallbackProxy(resultCallback, BeldaVelCallbackProxy.HandlerMode.SaveThread);

        if (!isLoggedIn()) {
            callback.OnCallback(false);
            return;
        }

        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            databaseReference.child(user.getUid()).setValue(userData, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                    LLCustomDebug.logDebug(TAG,"set data: " + (databaseError == null ? userData : databaseError));
                    // True only when the write finished without a DatabaseError.
                    callback.OnCallback(databaseError == null);
                }
            });
        }
    }

    /**
     * The caller receives "" in three cases: no signed-in user, no value stored under the uid, or
     * a cancelled read. Otherwise it receives the stored string.
     */
    private void getUserData(final ILLLibSetCallback resultCallback) {
        final BeldaVelCallbackProxy callback = new BeldaVelCallbackProxy(resultCallback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        if (!isLoggedIn()) {
            callback.OnCallback("");
            return;
        }
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            // A single-value listener reads once and then detaches, so later changes to the node
            // trigger no further callbacks.
            FirebaseDatabase.getInstance().getReference().child(user.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    String loadedData = dataSnapshot.getValue(String.class);
                    if (loadedData == null) {
                        loadedData = "";
                    }
                    LLCustomDebug.logDebug(TAG,"loadedData: " + loadedData);
                    callback.OnCallback(loadedData);
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    LLCustomDebug.logDebug(TAG,"loadData: onCancelled" + databaseError.toException());
                    callback.OnCallback("");
                }
            });
        }
    }




    // Static entry points that delegate to the singleton

    public static void LLFirebaseInit(long fetchCachedExpirationSeconds, boolean isDebug, ILLLibSetCallback configDidFetchCallback, int defaultConfigKeysCount, String[] defaultConfigKeys, String[] defaultConfigValues){
        // Should run before the logging and remote config entry points, which stay inert or return
        // defaults until it sets their handles.
        LLFirebaseManager.getInstance().initialize(fetchCachedExpirationSeconds, isDebug, configDidFetchCallback, defaultConfigKeysCount, defaultConfigKeys, defaultConfigValues);
    }

    public static void LLFirebaseSetUserConsent(boolean isEnabled) {
        LLFirebaseManager.getInstance().setConsent(isEnabled);
    }

    public static void LLFirebaseSetUserProperty(String name, String value) {
        LLFirebaseManager.getInstance().setUserProperty(name, value);
    }

    /**
     * The callback fires only once an attempt succeeds. Until then retries continue every ten
     * seconds.
     */
    public static void LLFirebaseFetchInstanceId(ILLLibSetCallback instanceIdDidFetchCallback) {
        LLFirebaseManager.getInstance().fetchInstanceId(instanceIdDidFetchCallback);
    }

    public static void LLFirebaseLogPurchase(final String eventName, final double realValue, final String currency) {
        LLFirebaseManager.getInstance().logPurchase(eventName, realValue, currency);
    }

    public static void LLFirebaseLogEvent(final String eventName) {
        LLFirebaseManager.getInstance().logEvent(eventName);
    }

    public static void LLFirebaseLogEventInt(final String eventName, final int value) {
        LLFirebaseManager.getInstance().logEvent(eventName, value);
    }

    public static void LLFirebaseLogEventParams(String eventName, String jsonParams) {
        LLFirebaseManager.getInstance().logEventParams(eventName, jsonParams);
    }

    public static int LLFirebaseGetRemoteConfigInt(String key) {
        // The cast truncates toward zero: a stored 2.9 returns 2 and -2.9 returns -2.
        return (int)LLFirebaseManager.getInstance().getRemoteConfigDouble(key);
    }

    public static float LLFirebaseGetRemoteConfigFloat(String key) {
        // Narrowing to float can lose precision from the double value Firebase returns.
        return (float)LLFirebaseManager.getInstance().getRemoteConfigDouble(key);
    }

    public static byte[] LLFirebaseFetchRemoteByteArray(String key) {
        return LLFirebaseManager.getInstance().getRemoteConfigByteArray(key);
    }

    public static boolean LLFirebaseFetchRemoteConfigBool(String key) {
        return LLFirebaseManager.getInstance().getRemoteConfigBool(key);
    }

    public static String LLFirebaseFetchRemoteConfigString(String key) {
        return LLFirebaseManager.getInstance().getRemoteConfigString(key);
    }

    public static void LLFirebaseSetCurrentScreen(String screenName, String screenClass) {
        LLFirebaseManager.getInstance().setCurrentScreen(screenName, screenClass);
    }

    public static void LLFirebaseSignIn(String accessToken, final ILLLibSetCallback resultCallback) {
        // A null or empty access token gives false through the callback.
        LLFirebaseManager.getInstance().signIn(accessToken, resultCallback);
    }

    public static boolean LLFirebaseIsLoggedIn() {
        return LLFirebaseManager.getInstance().isLoggedIn();
    }

    public static void LLFirebaseSetUserData(@NonNull String userData, final ILLLibSetCallback resultCallback) {
        // The callback reports false when no user is signed in.
        LLFirebaseManager.getInstance().setUserData(userData, resultCallback);
    }

    public static void LLFirebaseGetUserData(final ILLLibSetCallback resultCallback) {
        // An empty string means no data, no signed-in user or a cancelled read; the three cannot
        // be told apart.
        LLFirebaseManager.getInstance().getUserData(resultCallback);
    }
}
