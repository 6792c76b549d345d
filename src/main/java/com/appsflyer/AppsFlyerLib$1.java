/*
 * Handles both outcomes of an attribution lookup against one shared map. Success merges the
 * incoming entries into the map, saves it as JSON under "deeplinkAttribution", and passes it to
 * AppsFlyerLib.access$8100. Failure saves the map unchanged and hands the error text to
 * onAttributionFailure on AppsFlyerLib.ͺ, and does neither step when that field is null.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$1 implements p.a {
    private AppsFlyerLib lib;
    private Map conversionData ;
    private WeakReference contextRef ;

	AppsFlyerLib$1(AppsFlyerLib appsFlyerLib, Map attributionData, WeakReference contextWeakReference) {
        this.lib = appsFlyerLib;
        this.conversionData = attributionData;
        this.contextRef = contextWeakReference;
    }

    @Override
    public final void ˎ(Map<String, String> map) {
        // Incoming keys overwrite existing ones, and the map given to the constructor is changed
        // in place, so its holder sees the merge.
        for (String str : map.keySet()) {
            this.conversionData.put(str, map.get(str));
        }
        this.saveAttribution(this.conversionData);
        AppsFlyerLib.access$8100(this.conversionData);
    }

    @Override
    public final void ˋ(String str) {
        if (AppsFlyerLib.ͺ != null) {
            this.saveAttribution(this.conversionData);
            AppsFlyerLib.ͺ.onAttributionFailure(str);
        }
    }

    private void saveAttribution(Map<String, String> map) {
        // If the context has already been collected, nothing is saved and no error is raised.
        if (this.contextRef.get() != null) {
            String str = new JSONObject(map).toString();
            AppsFlyerLib.access$6600((Context)this.contextRef.get(), "deeplinkAttribution", str);
        }
    }
}
