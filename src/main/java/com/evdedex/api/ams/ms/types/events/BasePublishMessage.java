package com.evdedex.api.ams.ms.types.events;

import com.evdedex.api.ams.ms.types.ContentType;
import com.evdedex.api.ams.ms.types.FilePublishMessage;

import org.json.JSONObject;

/**
 * The message of a ContentEvent, of one of the PublishMessageType kinds.
 */
public abstract class BasePublishMessage {

    public enum PublishMessageType {
        TEXT, FILE, FORM_INVITATION, FORM_SUBMISSION
    }

    public abstract PublishMessageType getType();

    /**
     * The text stored and shown for this message.
     */
    public abstract String getMessageText();

    /**
     * Reads the "message" of a content event by its content type: a string for text, an object
     * for the other kinds.
     */
    public static BasePublishMessage fromJson(JSONObject event, ContentType contentType) {
        switch (contentType) {
            case hosted_file:
                return new FilePublishMessage(event.optJSONObject(PublishMessage.MESSAGE));
            case forms_secure_invitation:
                return new FormPublishMessage(event.optJSONObject(PublishMessage.MESSAGE));
            case forms_secure_submission:
                return new FormSubmissionPublishMessage(event.optJSONObject(PublishMessage.MESSAGE));
            default:
                return new TextPublishMessage(event.optString(PublishMessage.MESSAGE, null));
        }
    }
}
