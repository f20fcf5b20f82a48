/*
 * Creates local system messages and triggers profile and TTR updates around conversations, working
 * through the Messaging controller's messages, users and conversations stores. The resolve and
 * welcome messages are MessagingChatMessage objects with fixed negative server sequences, -2 and
 * -4, and event ids built from a timestamp plus that sequence. Database work runs as
 * DataBaseCommand chains whose callbacks, attached before execute(), carry the flow onward, so
 * results arrive asynchronously. Local user lookups decide whether a socket profile request goes
 * out. One date formatter, built at construction, formats every resolve time.
 */
package com.evdedex.messaging.model;

import android.text.TextUtils;

import com.evdedex.api.ams.cm.types.CloseReason;
import com.evdedex.api.ams.types.TTRType;
import com.evdedex.api.ams.userprofile.UserProfile;
import com.evdedex.infra.ICallback;
import com.evdedex.infra.Infra;
import com.evdedex.infra.database.DataBaseCommand;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.infra.messaging.R;
import com.evdedex.infra.utils.DateUtils;
import com.evdedex.infra.utils.EncryptionVersion;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.network.socket.requests.GetUserProfileRequest;

import java.text.DateFormat;
import java.util.Date;

public class ConversationUtils {
    private static final String TAG = ConversationUtils.class.getSimpleName();
    protected final Messaging mController;
    /**
     * Built once from the localized lp_date_time_format resource with SHORT date and time styles,
     * and reused for every resolve text.
     */
    private final DateFormat mFormatter;

    public ConversationUtils(Messaging controller) {
        mController = controller;
        String customFormat = Infra.instance.getApplicationContext().getString(R.string.lp_date_time_format);
        mFormatter = DateUtils.getDateFormat(customFormat, DateFormat.SHORT, DateFormat.SHORT);
    }

    /**
     * This method is creating a resolve message after an agent, or consumer or the system has resolved an open conversation
     *
     * @param resolvedBy       is who resolved the conversation
     * @param originatorId     the agent the resolve message is attributed to when not resolved by the consumer
     * @param resolveTime      the time the conversation was resolved
     */
    public void addResolvedMessage(final String targetId, final String conversationServerId, final String originatorId, final CloseReason resolvedBy, final long resolveTime, final boolean updateUI, final ICallback myCb) {
        // Read once up front and captured as final, so the asynchronous agent branch uses the same
        // clock diff as the consumer branch.
        final long clockDiff = mController.mConnectionController.getClockDiff(targetId);
        // Consumer resolves use the no-name text and attribute the message to the controller's own
        // originator id, not the passed originatorId.
        if (resolvedBy == CloseReason.CONSUMER) {
            String resolveString = Infra.instance.getApplicationContext().getString(R.string.lp_conversation_ended_by_you);
            final String resolveTxt = getResolveTextMessage(resolveString, resolveTime, null);
            addResolveMessage(targetId, clockDiff, conversationServerId, resolveTime, resolveTxt, mController.getOriginatorId(targetId), updateUI, myCb);
        }
        else if (resolvedBy == CloseReason.SYSTEM) {
            // System closes add no message, and myCb is not called on this path.
            LPMobileLog.d(TAG, "This conversation was Auto closed - Don't add Resolved message");
        }
        else {
            // Any other reason looks up the agent profile; the callback runs on the UI thread and
            // picks the named or unnamed text.
            mController.amsUsers.getUserById(originatorId)
                    .setPostQueryOnUI(new DataBaseCommand.QueryCallback<MessagingUserProfile>() {
                        @Override
                        public void onResult(MessagingUserProfile agent) {
                            String agentNickname = null;

                            if (agent != null) {
                                agentNickname = agent.getNickname();
                            }
                            // A missing profile and an empty nickname both fall through to the
                            // no-name text.
                            if (!TextUtils.isEmpty(agentNickname)) {
                                String resolveString = Infra.instance.getApplicationContext().getString(R.string.lp_conversation_ended_by_agent_with_name);
                                addResolveMessage(targetId, clockDiff, conversationServerId, resolveTime, getResolveTextMessage(resolveString, resolveTime, agentNickname), originatorId, updateUI, myCb);
                            }
                            else {
                                String resolveString = Infra.instance.getApplicationContext().getString(R.string.lp_conversation_ended_by_agent_no_name);
                                addResolveMessage(targetId, clockDiff, conversationServerId, resolveTime, getResolveTextMessage(resolveString, resolveTime, null), originatorId, updateUI, myCb);

                            }
                        }
                    })
                    .execute();
        }
    }

    /**
     * Each resource string must carry placeholders matching its branch: with a nickname
     * String.format gets nickname then time, otherwise only the time; too few arguments throw
     * MissingFormatArgumentException.
     */
    protected String getResolveTextMessage(String msg, long resolveTime, String nickname) {
        final String time = mFormatter.format(new Date(resolveTime));
        if (!TextUtils.isEmpty(nickname)) {
            msg = String.format(msg, nickname, time);
        }
        else {
            msg = String.format(msg, time);
        }
        return msg;
    }

    private void addResolveMessage(final String targetId, final long clockDiff, final String conversationServerId, final long resolveTime, final String resolveTxt, final String originatorId, final boolean updateUI, final ICallback myCb) {
        // Display time is shifted by the clock diff, e.g. resolveTime 1000 and clockDiff 50 give
        // 1050.
        long MessageTS = clockDiff + resolveTime;
        LPMobileLog.d(TAG, "creating message resolve at time: " + resolveTime + " clock diff: " + clockDiff + " = " + (resolveTime + clockDiff));
        // Resolve messages use the fixed sequence -2
        final String eventId = resolveTime + "_-2";
        MessagingChatMessage message = new MessagingChatMessage(originatorId, resolveTxt, MessageTS, conversationServerId, eventId, MessagingChatMessage.MessageType.SYSTEM_RESOLVED, MessagingChatMessage.MessageState.RECEIVED, EncryptionVersion.NONE);
        // Matches the -2 suffix in the event id.
        message.setServerSequence(-2);
        mController.amsMessages.addMessage(targetId, message, updateUI)
                .setPostQueryOnBackground(new DataBaseCommand.QueryCallback<Long>() {
                    @Override
                    public void onResult(Long data) {
                        // myCb gets onSuccess(null) on a background thread once the insert
                        // finishes; the returned row id is ignored.
                        if (myCb != null) {
                            myCb.onSuccess(null);
                        }
                    }
                })
                .execute();
    }

    /**
     * Two chained background queries: only if no first message exists, the earliest message time
     * is read and the welcome message is placed just before it so it sorts first.
     */
    public void addFirstMessage(final String targetId, final String message) {
        mController.amsMessages.isFirstMessageExists()
                .setPostQueryOnBackground(new DataBaseCommand.QueryCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean isFirstMessageExists) {
                        // The Boolean is unboxed, so the query must return a non-null result.
                        if (!isFirstMessageExists) {
                            mController.amsMessages.getTimeOfFirstMessage()
                                    .setPostQueryOnBackground(new DataBaseCommand.QueryCallback<Long>() {
                                        @Override
                                        public void onResult(Long minServerTime) {
                                            // One millisecond before the earliest message:
                                            // minServerTime 5000 gives 4999 and the event id
                                            // "4999_-4"; the Long is unboxed, so it must be
                                            // non-null.
                                            final Long SystemTime = minServerTime - 1;

                                            // Fixed id tying the welcome message to the dummy
                                            // conversation created below.
                                            String conversationId = "KEY_WELCOME_CONVERSATION_ID";
                                            // The welcome message uses the fixed sequence -4
                                            int sequence = -4;
                                            String eventId = SystemTime + "_" + sequence;
                                            final String originatorId = "";

                                            // The dummy conversation is created before the message
                                            // is added, with the same id, sequence and time.
                                            mController.amsConversations.createDummyConversationForFirstMessage(
                                                    targetId,
                                                    targetId,
                                                    conversationId,
                                                    sequence,
                                                    SystemTime);

                                            MessagingChatMessage firstMessageToUser = new MessagingChatMessage(originatorId, message, SystemTime, conversationId, eventId, MessagingChatMessage.MessageType.BRAND, MessagingChatMessage.MessageState.RECEIVED, EncryptionVersion.NONE);
                                            firstMessageToUser.setServerSequence(sequence);
                                            // Inserted with UI update enabled and no completion
                                            // callback.
                                            mController.amsMessages.addMessage(targetId, firstMessageToUser, true).execute();
                                        }
                                    })
                                    .execute();
                        }
                    }
                })
                .execute();
    }

    /**
     * arrAgentList must be non-null; each non-empty id is looked up independently, so requests may
     * be sent in any order.
     */
    public void updateParticipants(final String targetId, final String brandId, String[] arrAgentList, final String conversationServerId, final boolean updateUI) {
        for (final String agentId : arrAgentList) {
            if (!TextUtils.isEmpty(agentId)) {
                mController.amsUsers.getUserById(agentId).setPostQueryOnBackground(new DataBaseCommand.QueryCallback<MessagingUserProfile>() {
                    @Override
                    public void onResult(MessagingUserProfile data) {
                        // Only agents with no stored profile trigger a socket request, so known
                        // participants cost no network call.
                        if (data == null) {
                            LPMobileLog.i(TAG, "First time bringing information for another participant that joined conversation " + conversationServerId);
                            sendUpdateUserRequest(targetId, brandId, agentId, conversationServerId, updateUI);
                        }
                    }
                }).execute();
            }
        }
    }

    /**
     * With a user id, an AGENT profile request carrying the conversation id and UI flag is sent
     * over the socket singleton. Without one, a missing conversation id only logs; otherwise the
     * conversation is loaded and the controller is told of a null agent with its open state.
     */
    public void sendUpdateUserRequest(String targetId, String brandId, String userId, final String conversationServerId, final boolean updateUI) {
        if (!TextUtils.isEmpty(userId)) {
            GetUserProfileRequest getAgentPublicDetailsRequest = new GetUserProfileRequest(mController, brandId, targetId, UserProfile.UserType.AGENT)
                    .setUserId(userId).setServerConversationId(conversationServerId).setShouldUpdateUI(updateUI);
            SocketManager.getInstance().send(getAgentPublicDetailsRequest);
        }
        else if (TextUtils.isEmpty(conversationServerId)) {
            LPMobileLog.d(TAG, "sendUpdateUserRequest: no conversation id");
        }
        else {
            mController.amsConversations
                    .getConversationByServerIDFromDB(conversationServerId)
                    .setPostQueryOnBackground(new DataBaseCommand.QueryCallback<Conversation>() {
                        @Override
                        public void onResult(Conversation conversation) {
                            LPMobileLog.d(TAG, "onResult: Calling agent details callback with null agent");
                            // The lookup result is dereferenced directly, so the conversation must
                            // exist in the database.
                            mController.onAgentDetailsChanged(null, conversation.isConversationOpen());
                        }
                    })
                    .execute();
        }
    }


    /**
     * The TTR values are forwarded unchanged together with the current clock diff for the target;
     * any adjustment happens in updateTTRType.
     */
    public void updateTTR(TTRType ttrType, long effectiveTTR, long delayTTR, String targetId) {
        LPMobileLog.d(TAG, "update TTR type to - " + ttrType + ". EffectiveTTR = " + effectiveTTR);
        long clockDiffMs = mController.mConnectionController.getClockDiff(targetId);
        mController.amsConversations.updateTTRType(targetId, ttrType, effectiveTTR, delayTTR, clockDiffMs);
    }
}
