/*
 * Reads an agent's form invitation from a content event, keeping its invitation id, form id and
 * title.
 */
package com.evdedex.api.ams.ms.types.events;

import org.json.JSONObject;

/**
 * An agent's invitation to fill a secure form: {"invitationId","formId","title"}.
 */
public class FormPublishMessage extends BasePublishMessage {
    public static final String INVITATION_ID = "invitationId";
    public static final String FORM_ID = "formId";
    public static final String TITLE = "title";

    private final String mInvitationId;
    private final String mFormId;
    private final String mFormTitle;

    public FormPublishMessage(JSONObject message) {
        // With no message object, every field is an empty string, never null.
        JSONObject json = message != null ? message : new JSONObject();
        mInvitationId = json.optString(INVITATION_ID);
        mFormId = json.optString(FORM_ID);
        mFormTitle = json.optString(TITLE);
    }

    public String getInvitationId() {
        return mInvitationId;
    }

    public String getFormId() {
        return mFormId;
    }

    public String getFormTitle() {
        return mFormTitle;
    }

    @Override
    public PublishMessageType getType() {
        return PublishMessageType.FORM_INVITATION;
    }

    @Override
    public String getMessageText() {
        // The form title is the text stored and shown for the invitation.
        return mFormTitle;
    }
}
