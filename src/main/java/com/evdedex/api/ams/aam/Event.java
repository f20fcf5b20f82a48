/*
 * Reads one event of a content event notification, filling only the fields its kind uses and
 * leaving the rest null or empty. The type decides whether a message is parsed, while chatState,
 * status and sequenceList are read whatever the type.
 */
package com.evdedex.api.ams.aam;

import com.evdedex.api.ams.ms.types.ContentType;
import com.evdedex.api.ams.ms.types.events.BasePublishMessage;
import com.evdedex.infra.model.types.ChatState;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "event" of a content event notification: a ContentEvent (contentType, message), a
 * ChatStateEvent (chatState) or an AcceptStatusEvent (status, sequenceList).
 */
public class Event {

    public enum Types {
        ContentEvent,
        ChatStateEvent,
        AcceptStatusEvent
    }

    public Types type;
    public String contentType;
    public BasePublishMessage message;
    public ChatState chatState;
    public String status;
    public int[] sequenceList;

    public Event(JSONObject json) {
        String typeName = json.optString("type", null);
        type = typeName != null ? Types.valueOf(typeName) : null;
        contentType = json.optString("contentType", null);
        if (type == Types.ContentEvent) {
            // contentType goes through ContentType.fromString, so a missing or unknown one parses
            // the message as text.
            message = BasePublishMessage.fromJson(json, ContentType.fromString(contentType));
        }
        String chatStateName = json.optString("chatState", null);
        chatState = chatStateName != null ? ChatState.valueOf(chatStateName) : null;
        status = json.optString("status", null);
        JSONArray list = json.optJSONArray("sequenceList");
        // sequenceList is never null: [3, 5] gives {3, 5}, and a missing list gives an empty
        // array.
        sequenceList = new int[list != null ? list.length() : 0];
        for (int i = 0; i < sequenceList.length; i++) {
            sequenceList[i] = list.optInt(i);
        }
    }
}
