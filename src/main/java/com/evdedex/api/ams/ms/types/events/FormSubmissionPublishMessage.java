/*
 * Holds a form submission that is either built from two ids for sending or read from a content
 * event, and gives it back as a JSON object through getMessage.
 */
package com.evdedex.api.ams.ms.types.events;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The consumer's submission of a secure form: {"invitationId","submissionId"}.
 */
public class FormSubmissionPublishMessage extends PublishMessage {
    public static final String INVITATION_ID = "invitationId";
    public static final String SUBMISSION_ID = "submissionId";

    private final String mInvitationId;
    private final String mSubmissionId;

    public FormSubmissionPublishMessage(String invitationId, String submissionId) {
        mInvitationId = invitationId;
        mSubmissionId = submissionId;
    }

    public FormSubmissionPublishMessage(JSONObject message) {
        // A null message leaves both ids as empty strings.
        JSONObject json = message != null ? message : new JSONObject();
        mInvitationId = json.optString(INVITATION_ID);
        mSubmissionId = json.optString(SUBMISSION_ID);
    }

    public String getInvitationId() {
        return mInvitationId;
    }

    public String getmSubmissionId() {
        return mSubmissionId;
    }

    @Override
    public Object getMessage() {
        // Builds a fresh object on each call; a null id is left out, since org.json's put removes
        // keys set to null.
        JSONObject json = new JSONObject();
        try {
            json.put(INVITATION_ID, mInvitationId);
            json.put(SUBMISSION_ID, mSubmissionId);
        } catch (JSONException ignored) {
            // keys are never null
        }
        return json;
    }

    @Override
    public PublishMessageType getType() {
        return PublishMessageType.FORM_SUBMISSION;
    }

    @Override
    public String getMessageText() {
        // The submission id is the text stored for this message.
        return mSubmissionId;
    }
}
