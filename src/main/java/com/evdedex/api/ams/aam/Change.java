package com.evdedex.api.ams.aam;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One change of a change notification: its type (UPSERT or DELETE) and result.
 */
public class Change {
    public String type;
    public Result result;

    public Change(JSONObject json) throws JSONException {
        type = json.optString("type", null);
        JSONObject resultJson = json.optJSONObject("result");
        result = resultJson != null ? new Result(resultJson) : null;
    }
}
