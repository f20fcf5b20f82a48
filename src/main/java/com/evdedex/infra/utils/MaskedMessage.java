package com.evdedex.infra.utils;

/**
 * A message after masking: the text for the server, the text for the local database, whether
 * anything was masked, and the system message that tells the consumer so.
 */
public class MaskedMessage {
    private final String mServerMessage;
    private final String mDbMessage;
    private final boolean mIsMasked;
    private final String mMaskedSystemMessage;

    public MaskedMessage(String serverMessage, String dbMessage, boolean isMasked, String maskedSystemMessage) {
        mServerMessage = serverMessage;
        mDbMessage = dbMessage;
        mIsMasked = isMasked;
        mMaskedSystemMessage = maskedSystemMessage;
    }

    public String getServerMessage() {
        return mServerMessage;
    }

    public String getDbMessage() {
        return mDbMessage;
    }

    public boolean isMasked() {
        return mIsMasked;
    }

    public String getMaskedSystemMessage() {
        return mMaskedSystemMessage;
    }
}
