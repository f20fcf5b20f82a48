/*
 * An immutable record of one form invitation: the conversation, invitation, form and event ids,
 * the title, tokenizer URL, brand and server sequence. Only the submission id can change after
 * construction, through setSubmissionId, which FormsManager.updateForm calls for a known
 * invitation.
 */
package com.evdedex.messaging.model;

/**
 * A secure form an agent invited the consumer to fill, kept by its invitation id.
 */
public class Form {
    private final String mConversationId;
    private final String mInvitationId;
    private final String mFormId;
    private final String mFormTitle;
    private final String mTokenizerUrl;
    private final String mBrandId;
    private final int mServerSequence;
    private final String mEventId;
    /**
     * The constructor does not set this field, so it stays null until setSubmissionId runs. It is
     * the only field that is not final.
     */
    private String mSubmissionId;

    public Form(String conversationId, String invitationId, String formId, String formTitle, String tokenizerUrl, String brandId, int serverSequence, String eventId) {
        mConversationId = conversationId;
        mInvitationId = invitationId;
        mFormId = formId;
        mFormTitle = formTitle;
        mTokenizerUrl = tokenizerUrl;
        mBrandId = brandId;
        mServerSequence = serverSequence;
        mEventId = eventId;
    }

    public String getConversationId() {
        return mConversationId;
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

    public String getTokenizerUrl() {
        return mTokenizerUrl;
    }

    public String getBrandId() {
        return mBrandId;
    }

    public int getServerSequence() {
        return mServerSequence;
    }

    public String getEventId() {
        return mEventId;
    }

    public String getSubmissionId() {
        return mSubmissionId;
    }

    /**
     * Overwrites any earlier value, so a second submission replaces the first id.
     */
    public void setSubmissionId(String submissionId) {
        mSubmissionId = submissionId;
    }
}
