package com.evdedex.infra.utils;

import android.os.Message;

/**
 * Handles the messages sent to a DispatchQueue.
 */
public interface HandleMessageCallback {
    void onHandleMessage(Message msg);

    /**
     * Drops every message.
     */
    class NullHandleMessageCallback implements HandleMessageCallback {
        @Override
        public void onHandleMessage(Message msg) {
        }
    }
}
