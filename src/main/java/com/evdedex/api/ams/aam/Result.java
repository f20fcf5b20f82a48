package com.evdedex.api.ams.aam;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result of one change: the conversation id, its details, its last content event and the
 * unread counts of its participants.
 */
public class Result {
    public String convId;
    public long effectiveTTR;
    public ConversationDetails conversationDetails;
    public ContentEventNotification lastContentEventNotification;
    private final JSONObject mUnreadMessages;

    public Result(JSONObject json) throws JSONException {
        convId = json.optString("convId", null);
        effectiveTTR = json.optLong("effectiveTTR", -1);
        JSONObject details = json.optJSONObject("conversationDetails");
        conversationDetails = details != null ? new ConversationDetails(details) : null;
        JSONObject last = json.optJSONObject("lastContentEventNotification");
        lastContentEventNotification = last != null ? new ContentEventNotification(last) : null;
        JSONObject unread = json.optJSONObject("numberOfUnreadMessages");
        mUnreadMessages = unread != null ? unread : new JSONObject();
    }

    /**
     * The messages the given participant has not read yet, 0 when the server gives none.
     */
    public int getNumberOfUnreadMessages(String originatorId) {
        return originatorId == null ? 0 : mUnreadMessages.optInt(originatorId, 0);
    }
}
