/*
 * Turns each SDK event into its EvdeDexIntents broadcast, sent with the application context that
 * Infra holds. The class keeps no state, so every call sends one broadcast at the moment it is
 * made.
 */
package com.evdedex.messaging.controller;

import com.evdedex.api.EvdeDexIntents;
import com.evdedex.api.sdk.LPConversationData;
import com.evdedex.infra.Infra;
import com.evdedex.messaging.TaskType;
import com.evdedex.messaging.model.AgentData;

/**
 * Tells the host app of the SDK's events, each as its EvdeDexIntents broadcast.
 */
public class EventsProxy {

    public void onError(TaskType taskType, String message) {
        // ConnectionsController calls this with OPEN_SOCKET when a brand's socket closes before it
        // ever connected.
        EvdeDexIntents.sendOnErrorIntent(Infra.instance.getApplicationContext(), taskType, message);
    }

    public void onConnectionChanged(boolean isConnected) {
        // Sent on every socket open and close that ConnectionsController hears of, including
        // repeats of the same state.
        EvdeDexIntents.sendOnConnectionChanged(Infra.instance.getApplicationContext(), isConnected);
    }

    public void onConversationStarted(LPConversationData conversationData) {
        EvdeDexIntents.sendOnConversationStarted(Infra.instance.getApplicationContext(), conversationData);
    }

    public void onConversationResolved(LPConversationData conversationData) {
        EvdeDexIntents.sendOnConversationResolved(Infra.instance.getApplicationContext(), conversationData);
    }

    public void onAgentTyping(boolean isTyping) {
        EvdeDexIntents.sendOnAgentTyping(Infra.instance.getApplicationContext(), isTyping);
    }

    public void onAgentDetailsChanged(AgentData agentData) {
        EvdeDexIntents.sendOnAgentDetailsChanged(Infra.instance.getApplicationContext(), agentData);
    }

    public void onAgentAvatarTapped(AgentData agentData) {
        EvdeDexIntents.sendOnAgentAvatarTapped(Infra.instance.getApplicationContext(), agentData);
    }

    public void onOfflineHoursChanges(boolean isOfflineHoursOn) {
        // AmsConversations.updateOffHours calls this. It sends false when there is no current
        // conversation.
        EvdeDexIntents.sendOnOfflineHoursChanges(Infra.instance.getApplicationContext(), isOfflineHoursOn);
    }
}
