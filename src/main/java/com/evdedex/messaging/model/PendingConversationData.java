package com.evdedex.messaging.model;

import com.evdedex.messaging.network.socket.requests.SendMessageRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages that wait for their conversation's server id before they can be sent.
 */
public class PendingConversationData {
    private final List<SendMessageRequest> mPendingMessages = new ArrayList<>();

    public synchronized void addPendingMessage(SendMessageRequest request) {
        mPendingMessages.add(request);
    }

    public synchronized List<SendMessageRequest> getPendingMessages() {
        return new ArrayList<>(mPendingMessages);
    }
}
