package com.evdedex.api.ams.ms.types;

/**
 * Content types of a ContentEvent, with the text they have on the wire.
 */
public enum ContentType {
    text_plain("text/plain"),
    hosted_file("hosted/file"),
    forms_secure_invitation("forms/secure-invitation"),
    forms_secure_submission("forms/secure-submission");

    private final String mText;

    ContentType(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    /**
     * An unknown or null text gives text_plain.
     */
    public static ContentType fromString(String text) {
        for (ContentType contentType : values()) {
            if (contentType.mText.equals(text)) {
                return contentType;
            }
        }
        return text_plain;
    }
}
