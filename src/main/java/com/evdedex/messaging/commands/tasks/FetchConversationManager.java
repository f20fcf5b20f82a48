/*
 * Handles the conversations listed in a subscription's first notification. Open conversations
 * become current at once. Closed ones are first stored as closed in a background database command.
 * For each conversation, the agents are requested, and messages newer than the stored sequence are
 * queried. A closed conversation then gets its resolve message. A shared atomic counter tracks the
 * unfinished conversations; whichever callback brings it to zero marks the brand's connection as
 * updated and sets the handled-conversation flag in amsMessages.
 */
package com.evdedex.messaging.commands.tasks;

import android.text.TextUtils;

import com.evdedex.api.ams.cm.types.CloseReason;
import com.evdedex.api.ams.cm.types.ConversationState;
import com.evdedex.infra.ICallback;
import com.evdedex.infra.database.DataBaseCommand;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.SocketTaskType;
import com.evdedex.messaging.commands.QueryMessagesCommand;
import com.evdedex.messaging.controller.AmsConnection;
import com.evdedex.messaging.model.Conversation;
import com.evdedex.messaging.model.ConversationData;
import com.evdedex.messaging.model.ConversationUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Takes the conversations of a subscription's first notification: stores each (the open one as
 * the current conversation), asks its agents' profiles, queries its new messages, adds the resolve
 * message of a closed one, and when all are done marks the brand's connection updated.
 */
public class FetchConversationManager {
    private static final String TAG = FetchConversationManager.class.getSimpleName();

    private final Messaging mController;
    private final ConversationUtils mConversationUtils;
    /**
     * Decremented from callbacks on other threads, so the count must be atomic for exactly one
     * caller to see zero.
     */
    private final AtomicInteger mRemaining = new AtomicInteger();
    /**
     * Overwritten by each fetchConversations call. The final step reads it, so one run should
     * finish before another starts on the same manager.
     */
    private String mBrandId;

    public FetchConversationManager(Messaging controller) {
        mController = controller;
        mConversationUtils = new ConversationUtils(controller);
    }

    public void fetchConversations(String brandId, List<ConversationData> conversations) {
        mBrandId = brandId;
        // One more than the conversations, counted down once all of them are started.
        mRemaining.set(conversations.size() + 1);
        for (ConversationData conversationData : conversations) {
            if (conversationData.state == ConversationState.OPEN) {
                fetchOpenConversation(conversationData);
            } else {
                fetchClosedConversation(conversationData);
            }
        }
        // Removes the extra count once every conversation has been started. Example: with two
        // conversations the counter goes 3, then 2 here, then 0 after both finish. With an empty
        // list it goes 1, then 0 right here.
        onConversationFetched();
    }

    private void fetchOpenConversation(ConversationData conversationData) {
        // Created synchronously, carrying over any stored last sequence, so queryMessages below
        // compares against what the device already has.
        Conversation conversation = mController.amsConversations.createNewCurrentConversation(conversationData);
        fetchAgents(conversationData);
        queryMessages(conversation, conversationData.lastServerSequence, new Runnable() {
            @Override
            public void run() {
                onConversationFetched();
            }
        });
    }

    private void fetchClosedConversation(final ConversationData conversationData) {
        // The agents and the messages query run only after the close is stored. The open path
        // counts down when its query ends, but this path counts down through addResolvedMessage.
        mController.amsConversations.updateClosedConversation(conversationData, false)
                .setPostQueryOnBackground(new DataBaseCommand.QueryCallback<Conversation>() {
                    @Override
                    public void onResult(Conversation conversation) {
                        fetchAgents(conversationData);
                        queryMessages(conversation, conversationData.lastServerSequence, new Runnable() {
                            @Override
                            public void run() {
                                addResolvedMessage(conversationData);
                            }
                        });
                    }
                })
                .execute();
    }

    private void fetchAgents(ConversationData conversationData) {
        // A profile is requested only when the server names an assigned agent.
        if (!TextUtils.isEmpty(conversationData.assignedAgentServerId)) {
            mConversationUtils.sendUpdateUserRequest(conversationData.targetId, conversationData.brandId,
                    conversationData.assignedAgentServerId, conversationData.conversationId, true);
        }
        if (conversationData.otherAgents != null) {
            mConversationUtils.updateParticipants(conversationData.targetId, conversationData.brandId,
                    conversationData.otherAgents, conversationData.conversationId, true);
        }
    }

    private void queryMessages(Conversation conversation, int lastServerSequence, final Runnable onDone) {
        // Example: stored sequence 12 with server sequence 12 means there is nothing new, so
        // onDone runs at once. With server sequence 15, the query asks for the messages after 12.
        if (lastServerSequence <= conversation.getLastServerSequence()) {
            onDone.run();
            return;
        }
        QueryMessagesCommand command = new QueryMessagesCommand(mController, mBrandId, conversation.getTargetId(),
                conversation.getConversationServerId(), conversation.getLastServerSequence(), lastServerSequence);
        command.setResponseCallBack(new BaseAmsSocketConnectionCallback() {
            @Override
            public void onTaskSuccess() {
                onDone.run();
            }

            @Override
            public void onTaskError(SocketTaskType type, Throwable reason) {
                // A failed query still runs onDone. Otherwise the counter would never reach zero
                // and the connection would stay not updated.
                LPMobileLog.w(TAG, type + " failed: " + reason);
                onDone.run();
            }
        });
        command.execute();
    }

    private void addResolvedMessage(ConversationData conversationData) {
        // A conversation closed by SYSTEM gets no resolve message and counts down at once.
        if (conversationData.closeReason == CloseReason.SYSTEM) {
            onConversationFetched();
            return;
        }
        mConversationUtils.addResolvedMessage(conversationData.targetId, conversationData.conversationId,
                conversationData.assignedAgentServerId, conversationData.closeReason, conversationData.endTs, true,
                new ICallback<Object, Exception>() {
                    @Override
                    public void onSuccess(Object value) {
                        onConversationFetched();
                    }

                    @Override
                    public void onError(Exception exception) {
                        // An error counts down as well, for the same reason as a failed query.
                        onConversationFetched();
                    }
                });
    }

    private void onConversationFetched() {
        if (mRemaining.decrementAndGet() == 0) {
            LPMobileLog.d(TAG, "All conversations of " + mBrandId + " fetched");
            AmsConnection connection = mController.mConnectionController.getConnection(mBrandId);
            // The brand may have no connection entry; in that case only the messages flag is set.
            if (connection != null) {
                connection.setIsUpdated(true);
            }
            mController.amsMessages.updateHandledExConversation(mBrandId, true);
        }
    }
}
