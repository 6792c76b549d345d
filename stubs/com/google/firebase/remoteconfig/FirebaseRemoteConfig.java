// Stand-in for Firebase Remote Config. There is no config server here: a fetch succeeds with no
// remote values, so the getters read the activated value, else the default, else the type's zero
// value, converting the string as the getter asks.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig
{
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    private FirebaseRemoteConfigSettings configSettings;
    private final Map<String, Object> defaults = new HashMap<String, Object>();
    private Map<String, String> fetched;
    private Map<String, String> active = new HashMap<String, String>();

    public static FirebaseRemoteConfig getInstance()
    {
        return instance;
    }

    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings settings)
    {
        configSettings = settings;
    }

    public synchronized void setDefaults(Map<String, Object> values)
    {
        defaults.clear();
        defaults.putAll(values);
    }

    /**
     * The cache expiration and the settings are ignored, and no server is asked. Each fetch leaves
     * an empty set to activate, so after activateFetched every getter falls back to the defaults.
     */
    public synchronized Task<Void> fetch(long cacheExpirationSeconds)
    {
        fetched = new HashMap<String, String>();
        return Task.forResult(null);
    }

    public synchronized boolean activateFetched()
    {
        if (fetched == null)
        {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    private synchronized String value(String key)
    {
        if (active.containsKey(key))
        {
            return active.get(key);
        }
        Object value = defaults.get(key);
        return value == null ? null : String.valueOf(value);
    }

    public double getDouble(String key)
    {
        String value = value(key);
        try
        {
            return value == null ? 0 : Double.parseDouble(value.trim());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    public String getString(String key)
    {
        String value = value(key);
        return value == null ? "" : value;
    }

    public boolean getBoolean(String key)
    {
        String value = value(key);
        // Only "true" in any case and "1" count as true here; Remote Config also accepts other
        // spellings such as "yes" and "on".
        return value != null && (value.trim().equalsIgnoreCase("true") || value.trim().equals("1"));
    }

    public byte[] getByteArray(String key)
    {
        String value = value(key);
        return value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
    }
}
