package com.evdedex.api.ams.aam;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One event of a conversation as the server keeps it:
 * {"sequence","originatorId","serverTimestamp","eventId","dialogId","event":{..}}.
 */
public class ContentEventNotification {
    public int sequence;
    public String originatorId;
    public long serverTimestamp;
    public String eventId;
    public String dialogId;
    public Event event;

    /**
     * "event" is required; the other fields default to -1, 0 or null.
     */
    public ContentEventNotification(JSONObject json) throws JSONException {
        sequence = json.optInt("sequence", -1);
        originatorId = json.optString("originatorId", null);
        serverTimestamp = json.optLong("serverTimestamp");
        eventId = json.optString("eventId", null);
        dialogId = json.optString("dialogId", null);
        event = new Event(json.getJSONObject("event"));
    }
}
