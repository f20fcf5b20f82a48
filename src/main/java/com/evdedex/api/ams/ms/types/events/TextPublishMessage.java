/*
 * Wraps a plain text message, which is null when the event had no string message, and returns the
 * same string both as its wire message and as its text.
 */
package com.evdedex.api.ams.ms.types.events;

public class TextPublishMessage extends PublishMessage {

    private final String mMessage;

    public TextPublishMessage(String message) {
        mMessage = message;
    }

    @Override
    public Object getMessage() {
        return mMessage;
    }

    @Override
    public PublishMessageType getType() {
        return PublishMessageType.TEXT;
    }

    @Override
    public String getMessageText() {
        return mMessage;
    }
}
