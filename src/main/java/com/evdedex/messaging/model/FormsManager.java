package com.evdedex.messaging.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The forms of the session, by invitation id.
 */
public class FormsManager {
    private final Map<String, Form> mForms = new ConcurrentHashMap<>();

    public void addForm(String invitationId, Form form) {
        mForms.put(invitationId, form);
    }

    public Form getForm(String invitationId) {
        return invitationId == null ? null : mForms.get(invitationId);
    }

    /**
     * Records the submission of the form; an unknown invitation is left alone.
     */
    public void updateForm(String invitationId, String submissionId) {
        Form form = getForm(invitationId);
        if (form != null) {
            form.setSubmissionId(submissionId);
        }
    }
}
