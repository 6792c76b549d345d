// Stand-in for the MoPub SDK's ImpressionData: the impression's ad unit and format, as JSON.
package com.mopub.network;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImpressionData
{
    /**
     * Only ad unit and format here; the real data also carries revenue.
     */
    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    ImpressionData(String adUnitId, String adUnitFormat)
    {
        fields.put("adunit_id", adUnitId);
        fields.put("adunit_format", adUnitFormat);
    }

    public JSONObject getJsonRepresentation()
    {
        return new JSONObject(fields);
    }
}
