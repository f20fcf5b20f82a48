/*
 * Builds the request that publishes one dialog event and parses the sequence number in the reply.
 * The event can be a content message, a chat-state change or an accept-status update. Each
 * constructor fills only the fields its event kind needs, and toJson switches on the Type to write
 * just those fields under body.event. The Type passed in must match the constructor used, because
 * toJson dereferences the kind-specific fields without null checks.
 */
package com.evdedex.api.ams.ms;

import com.evdedex.api.AbstractRequest;
import com.evdedex.api.AbstractResponse;
import com.evdedex.api.ams.ms.types.ContentType;
import com.evdedex.api.ams.ms.types.events.PublishMessage;
import com.evdedex.infra.model.types.ChatState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishEvent extends AbstractRequest {
    public static final String PUBLISH_EVENT_TYPE = ".ams.ms.PublishEvent";

    public static final String DIALOG_ID = "dialogId";
    public static final String EVENT = "event";
    public static final String TYPE = "type";
    public static final String MESSAGE = "message";
    public static final String CHAT_STATE = "chatState";
    public static final String STATUS = "status";
    public static final String SEQUENCE = "sequence";
    public static final String SEQUENCE_LIST = "sequenceList";
    public static final String SUBSCRIPTION_ID = "subscriptionId";
    private static final String EVENT_ID = "eventId";
    private static final String CONTENT_TYPE = "contentType";

    String dialogId;
    private Type type;
    ChatState chatState;
    String status;
    int[] sequenceList;
    PublishMessage message;
    private ContentType contentType;
    private String eventId;

    //Message event
    public PublishEvent(String conversationId, PublishMessage msg, Type type, ContentType contentType, String eventId) {
        // For a ContentEvent, contentType and msg must be non-null, since toJson calls getText and
        // getMessage on them.
        this.message = msg;
        this.dialogId = conversationId;
        this.contentType = contentType;
        this.type = type;
        this.eventId = eventId;
    }

    //ChatState event
    public PublishEvent(String convId, Type type, ChatState chatState) {
        this.dialogId = convId;
        this.type = type;
        this.chatState = chatState;

    }

    //AcceptStatus event
    public PublishEvent(String dialogId, Type type, String status, int[] sequenceList) {
        // sequenceList must be non-null for an AcceptStatusEvent, as toJson reads its length.
        this.dialogId = dialogId;
        this.type = type;
        this.status = status;
        this.sequenceList = sequenceList;
    }

    /*
     * Used to indicate message event type <br>
     * In ContentEvent type, user should pass contentType and message.
     * In ChatState event, user should pass chatState.
     * In AcceptStatus event, user should pass status and sequenceList.
     */
    public enum Type{
        ContentEvent,
        ChatStateEvent,
        AcceptStatusEvent
    }

    @Override
    public String getMessageType() {
        return PUBLISH_EVENT_TYPE;
    }

    @Override
    protected void toJson(JSONObject json) throws JSONException {
        JSONObject body = new JSONObject();
        JSONObject dataChild = new JSONObject();
        body.put(DIALOG_ID, dialogId);
        // Stores the enum constant name, for example "ChatStateEvent", as the event's type.
        dataChild.put(TYPE, type.name());

        switch (type){
            case ContentEvent:
                dataChild.put(CONTENT_TYPE, contentType.getText());
                dataChild.put(MESSAGE, message.getMessage());
                // The event id goes on the outer body next to dialogId, not inside the event
                // object.
                body.put(EVENT_ID, eventId);
                break;
            case ChatStateEvent:
                dataChild.put(CHAT_STATE, chatState.name());
                break;
            case AcceptStatusEvent:
                dataChild.put(STATUS, status);
                JSONArray list = new JSONArray();
                // Copies the numbers in order, so {3, 7} becomes the JSON array [3, 7], and an
                // empty array sends [].
                for (int i = 0; i < sequenceList.length; i++) {
                    list.put(sequenceList[i]);
                }
                dataChild.put(SEQUENCE_LIST, list);
                break;
        }
        // The event object is attached after the switch, so every kind shares the same body.event
        // layout.
        body.put(EVENT, dataChild);
        json.put("body", body);
    }

    //Assisting Classes

    public static class Response extends AbstractResponse<Response.Body>{
        public static final String PUBLISH_EVENT_RESPONSE_TYPE =
                ".ams.ms.PublishEvent$Response";
        Body body = new Body();

        public Response(JSONObject obj) throws JSONException {
            super(obj);
            JSONObject parentBodyJSON = obj.getJSONObject("body");
            if (parentBodyJSON != null){
                // optInt falls back to -1 when sequence is missing or not a number, so callers can
                // tell that no sequence came back.
                body.sequence = parentBodyJSON.optInt(SEQUENCE, -1);
            }
        }

        public static class Body{
            public int sequence;
        }
        public Body getBody() {
            return body;
        }

    }

}
