package com.evdedex.infra.model;

/**
 * A message of a conversation as the UI shows it: who sent it, its text, its time and its id.
 */
public class Message {
    private final String mOriginatorId;
    private final String mMessage;
    private final long mTimeStamp;
    private final String mEventId;

    public Message(String originatorId, String message, long timeStamp, String eventId) {
        mOriginatorId = originatorId;
        mMessage = message;
        mTimeStamp = timeStamp;
        mEventId = eventId;
    }

    public String getOriginatorId() {
        return mOriginatorId;
    }

    public String getMessage() {
        return mMessage;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public String getEventId() {
        return mEventId;
    }
}
