/*
 * Turns server conversation-change notifications into local conversation updates for one brand
 * subscription. parse decodes each UPSERT change into a ConversationData, sends cobrowse dialog
 * broadcasts and records the subscription's last update time. handle then either passes the whole
 * list to a FetchConversationManager on the subscription's first notification, or updates each
 * conversation in place. Open conversations are created or refreshed, closed ones are archived
 * through a database command with background and UI callbacks, and both may start message queries.
 * A countdown of conversations plus a counter of pending queries decides when the brand's
 * connection is marked updated. parse must run before handle, because handle reads the brand,
 * subscription and first-notification state that parse stores in fields.
 */
package com.evdedex.messaging.network.socket;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.evdedex.api.ams.aam.Change;
import com.evdedex.api.ams.aam.CobrowseDialog;
import com.evdedex.api.ams.aam.ConversationDetails;
import com.evdedex.api.ams.aam.Dialog;
import com.evdedex.api.ams.aam.ExConversationChangeNotification;
import com.evdedex.api.ams.aam.MultiDialog;
import com.evdedex.api.ams.aam.Result;
import com.evdedex.api.ams.cm.types.ConversationState;
import com.evdedex.api.ams.types.TTRType;
import com.evdedex.api.sdk.LPConversationData;
import com.evdedex.infra.database.DataBaseCommand;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.network.socket.BaseResponseHandler;
import com.evdedex.infra.network.socket.BaseSocketRequest;
import com.evdedex.infra.utils.LocalBroadcast;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.MessagingFactory;
import com.evdedex.messaging.SocketTaskType;
import com.evdedex.messaging.commands.QueryMessagesCommand;
import com.evdedex.messaging.commands.tasks.BaseAmsSocketConnectionCallback;
import com.evdedex.messaging.commands.tasks.FetchConversationManager;
import com.evdedex.messaging.model.Conversation;
import com.evdedex.messaging.model.ConversationData;
import com.evdedex.messaging.model.ConversationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles AMS_ExConversationChangeNotification response types from the AAM component.
 */

public class ExConversationChangeNotificationResponseHandler extends BaseResponseHandler<List<ConversationData>, BaseSocketRequest> {

    private static final String TAG = ExConversationChangeNotificationResponseHandler.class.getSimpleName();
    /**
     * Shared controller that every step goes through: connection state, conversation and message
     * stores, originator ids and public events.
     */
    protected final Messaging mController;
    /**
     * Built by init(), so it exists before any notification is parsed.
     */
    protected ConversationUtils mConversationUtils;
    /**
     * Set by parse and reused by saveLastUpdateTime, so a later notification on another
     * subscription replaces it.
     */
    private String mSubscriptionId;
    /**
     * True when no last update time was stored for the subscription before this notification
     * arrived; it picks the fetch path in handle.
     */
    private boolean isFirstNotificationForBrand;
    /**
     * Resolved from the subscription in parse; null makes handle skip all work.
     */
    private String mBrandID;
    /**
     * Open and close counters grow across notifications and are never reset; they are only written
     * to the log.
     */
    private int mNumOpenConversations = 0;
    private int mNumCloseConversations = 0;
    /**
     * Countdown of conversations still in progress for the current notification, set in handle and
     * lowered by onHandleConversationCompleted.
     */
    private int mNumOfUpdatedConversations = 0;
    /**
     * Message queries issued but not yet answered; completion waits for this to reach zero.
     */
    private int queryMessageRequestCounter = 0;
    /**
     * Lives as long as the handler, so it is shared by every notification it processes.
     */
    boolean firstClosedConversation = true;

    /**
     * init() is a protected hook called from the constructor, so mConversationUtils is ready as
     * soon as construction ends.
     */
    public ExConversationChangeNotificationResponseHandler(Messaging controller) {
        mController = controller;
        init();
    }

    @Override
    public String getAPIResponseType() {
        // Response type string that identifies the notifications this handler parses.
        return ".ams.aam.ExConversationChangeNotification";
    }

    protected void init() {
        this.mConversationUtils = new ConversationUtils(mController);
    }

    @Override
    protected List<ConversationData> parse(JSONObject body) throws JSONException {
        // Stays null when the body fails to decode; the error is only logged, and an empty list is
        // returned rather than an exception thrown.
        ExConversationChangeNotification response = null;
        try {
            response = new ExConversationChangeNotification(body);
        } catch (JSONException ex) {
            LPMobileLog.d(TAG, ex.getMessage());
        }
        ArrayList<ConversationData> changes = new ArrayList<>();
        if (response != null) {
            //Set the subscription ID of the current ConversationChangeNotification
            mSubscriptionId = response.body.subscriptionId;

            //The first notification of a subscription has no last update time yet
            isFirstNotificationForBrand = !mController.mConnectionController.isLastUpdateTimeExists(mSubscriptionId);

            //Set the latest update time for mSubscriptionId
            mController.mConnectionController.setLastUpdateTime(response.body.subscriptionId, System.currentTimeMillis());

            // Get brand ID for current response
            mBrandID = mController.mConnectionController.getBrandIDForSubscription(response.body.subscriptionId);

            for (Change change : response.body.changes) {
                // Runs for every change with a result before the validity and UPSERT checks, so
                // cobrowse broadcasts are sent even for changes that are not stored.
                dialogsOnConversationStateChanges(change.result != null ? change.result.conversationDetails : null);
                // If conversationDetails are valid
                if (isValidResponse(change.result) && TextUtils.equals("UPSERT", change.type)) {
                    Result res = change.result;

                    // A LOCKED conversation is treated as CLOSE
                    if (res.conversationDetails.state != null) {

                        // Only changes with a non-null state get this far; a change without a
                        // state is left out of the list. LOCKED falls through into CLOSE, so it is
                        // counted as closed and stored as CLOSE. Any other state is neither
                        // counted nor rewritten, but is still added with that state.
                        ConversationState state = res.conversationDetails.state;
                        switch (state) {
                            case OPEN:
                                mNumOpenConversations++;
                                break;
                            case LOCKED:
                                state = ConversationState.CLOSE;
                            case CLOSE:
                                mNumCloseConversations++;
                                break;
                            default:
                        }

                        ConversationData convData = new ConversationData();
                        convData.conversationId = res.convId;
                        convData.brandId = res.conversationDetails.brandId;
                        // getTargetId returns the brand id here; the unread count and the later
                        // conversation lookups are keyed by this value.
                        convData.targetId = getTargetId(res);
                        convData.consumerId = getConsumerId(res);
                        // The ttr type string must match a TTRType constant name; valueOf throws
                        // otherwise, and nothing here catches that.
                        convData.conversationTTRType = res.conversationDetails.ttr != null ? TTRType.valueOf(res.conversationDetails.ttr.ttrType) : null;
                        convData.state = state;
                        convData.assignedAgentServerId = getAssignedAgentId(res);
                        convData.otherAgents = getOtherParticipants(res);
                        convData.allAgents = getAllAgentParticipants(res);
                        convData.requestId = -1;
                        convData.csat = res.conversationDetails.csat;
                        convData.closeReason = res.conversationDetails.closeReason;
                        convData.endTs = res.conversationDetails.endTs;
                        convData.startTs = res.conversationDetails.startTs;
                        convData.effectiveTTR = res.effectiveTTR;

                        if (res.conversationDetails.delay != null) {
                            convData.delayType = TTRType.valueOf(res.conversationDetails.delay.type);
                            convData.delayTillWhen = res.conversationDetails.delay.tillWhen;
                        }

                        // get number of unread messages
                        convData.unreadMessages = getNumberOfUnreadMessages(res, convData.targetId);

                        // queryMessages only queries when this value exceeds the stored sequence,
                        // so -1 asks for nothing unless the stored sequence is lower.
                        if (res.lastContentEventNotification != null) {
                            convData.lastServerSequence = res.lastContentEventNotification.sequence;
                        } else {
                            convData.lastServerSequence = -1;
                        }
                        changes.add(convData);
                    }
                }
            }
            // The list is reordered by ConversationData's own ordering, so handle does not see the
            // server's order.
            Collections.sort(changes);
        }
        return changes;
    }

    /**
     * Takes the first CONSUMER participant; an absent or empty array logs an error and yields an
     * empty string rather than null.
     */
    private String getConsumerId(Result res) {
        String consumerId;

        String[] participants = res.conversationDetails.participants.CONSUMER;

        if(participants != null && participants.length > 0) {
            consumerId = participants[0];
        } else {
            LPMobileLog.e(TAG, "Failed to retrieve the consumer id fo conversation: " + res);
            consumerId = "";
        }
        return consumerId;
    }

    /**
     * @param res        single conversation object from the response
     * @param targetId   the target id of this conversation
     * @return number of unread messages
     */
    protected int getNumberOfUnreadMessages(Result res, String targetId) {
        // The Result counts unread messages relative to the originator id the controller returns
        // for this target.
        return res.getNumberOfUnreadMessages(mController.getOriginatorId(targetId));
    }

    protected String getTargetId(Result res) {
        return res.conversationDetails.brandId;
    }

    protected boolean isValidResponse(Result res) {
        // A change counts only if it has a result, conversation details and a non-empty
        // conversation id.
        return (res != null && res.conversationDetails != null && !TextUtils.isEmpty(res.convId));
    }

    @Override
    protected boolean handle(List<ConversationData> changes) {
        // Needs both the brand resolved in parse and a live connection for it; otherwise nothing
        // is processed, yet true is still returned.
        if (mBrandID != null && mController.mConnectionController.getConnection(mBrandID) != null) {

            // Each OPEN or CLOSE conversation later lowers this once, through queryMessages or the
            // closed-conversation callback.
            mNumOfUpdatedConversations = changes.size();

            // On the first notification the countdown is not used; the fetch manager gets the full
            // list, and the update time is saved right after the fetch starts.
            if (isFirstNotificationForBrand) {

                LPMobileLog.d(TAG, "Start FetchConversationManager - Got " + mNumOfUpdatedConversations + " conversations");

                getFetchConversationManager().fetchConversations(mBrandID, changes);

                saveLastUpdateTime();

            } else {
                LPMobileLog.d(TAG, "Start updateConversations - Got " + mNumOfUpdatedConversations + " conversations");
                // An empty list drives the countdown directly: 0 becomes -1, the update time is
                // saved and, with no query pending, the brand is marked updated with false passed
                // on, because the count is -1 rather than 0.
                if (mNumOfUpdatedConversations == 0) {
                    onHandleConversationCompleted();
                } else {
                    for (ConversationData conversationData : changes) {
                        updateConversation(conversationData);
                    }
                }

                if (changes.size() == 0) {
                    // No new conversations - let get update regarding off hours
                    MessagingFactory.getInstance().getController().amsConversations.updateOffHours(mBrandID);
                }
            }
        } else {
            LPMobileLog.w(TAG, "handle: Cannot get connection for brand " + mBrandID + ". Exit handle");
        }
        return true;
    }

    /**
     * Broadcasts the metadata of each cobrowse dialog under the "message" key, whatever the
     * conversation's state; a dialog is cast to CobrowseDialog only after its type is checked as
     * COBROWSE.
     */
    private void dialogsOnConversationStateChanges(ConversationDetails conversationDetails) {
        if (conversationDetails != null) {
            Dialog[] dialogs = conversationDetails.dialogs;

            for(MultiDialog dialog : dialogs) {
                if(MultiDialog.ChannelTypes.COBROWSE.equals(dialog.getType())) {
                    Bundle extras = new Bundle();
                    extras.putString("message", ((CobrowseDialog) dialog).metaData);
                    LocalBroadcast.sendBroadcast("LPMessagingDialog\\COBROWSE", extras);
                }
            }
        }
    }

    @NonNull
    protected FetchConversationManager getFetchConversationManager() {
        // A new manager is built for each first notification; nothing carries over between them.
        return new FetchConversationManager(mController);
    }

    // update current open conversation and archive closed conversation
    protected void updateConversation(final ConversationData conversationData) {
        // States other than OPEN or CLOSE skip both branches and only get the participant update
        // at the end.
        switch (conversationData.state) {
            case OPEN:
                Conversation curConversation = mController.amsConversations.getConversation(conversationData.targetId);
                // A conversation is new when the target has no current conversation or its server
                // id differs; e.g. current "c1" with incoming "c2" creates "c2" instead of
                // updating "c1".
                if (curConversation == null || !conversationData.conversationId.equals(curConversation.getConversationServerId())) {
                    LPMobileLog.i(TAG, "New conversation! id = " + conversationData.conversationId + ", time = " + conversationData.startTs);
                    createNewConversation(conversationData);

                } else {
                    LPMobileLog.d(TAG, "Updating current conversation TTR In DB . conversation id = " + conversationData.conversationId);
                    // The query and the agent check both read curConversation's stored sequence
                    // and agent, so they run before updateCurrentConversation applies the new
                    // data.
                    queryMessages(conversationData.lastServerSequence, curConversation);

                    checkUpdatedOnAssignedAgent(conversationData, curConversation);
                    mController.amsConversations.updateCurrentConversation(conversationData);

                    mConversationUtils.updateTTR(conversationData.conversationTTRType, conversationData.effectiveTTR,
                            conversationData.delayTillWhen, conversationData.targetId);
                }
                break;
            case CLOSE:

                LPMobileLog.d(TAG, "Closing conversation : " + conversationData.conversationId +
                        ", firstClosedConversation = " + firstClosedConversation +
                        ", mNumCloseConversations = " + mNumCloseConversations +
                        ", mNumOpenConversations = " + mNumOpenConversations);

                boolean shouldUpdateConversationsListFragmentUI = false;
                // The flag is never reset, so only the first CLOSE this instance handles, across
                // all notifications, asks for the conversation-list UI update.
                if (firstClosedConversation) {
                    firstClosedConversation = false;
                    shouldUpdateConversationsListFragmentUI = true;
                }

                updateClosedConversation(conversationData, shouldUpdateConversationsListFragmentUI);

                break;
            default:

        }

        // Runs for every state, using only the other agents; the closed path also adds the
        // assigned agent in its own callback.
        mConversationUtils.updateParticipants(conversationData.targetId,
                conversationData.brandId,
                conversationData.otherAgents,
                conversationData.conversationId,
                true);
    }

    /**
     * Called once per finished conversation, and once directly for an empty non-first
     * notification. Example: two conversations, one of them querying; the immediate completion
     * takes the countdown from 2 to 1, and the query callback then lowers pending queries to 0 and
     * the countdown to 0, which saves the time and marks the brand updated.
     */
    private void onHandleConversationCompleted() {
        mNumOfUpdatedConversations--;
        LPMobileLog.d(TAG, "onHandleConversationCompleted, mNumOfUpdatedConversations = " + mNumOfUpdatedConversations
                + ", queryMessageRequestCounter:" + queryMessageRequestCounter);
        if (mNumOfUpdatedConversations <= 0) {
            saveLastUpdateTime();
            if (queryMessageRequestCounter == 0) {
                updateHandledExConversationCompleted();
            }
        }
    }

    private void updateHandledExConversationCompleted() {
        // The connection was checked at the start of handle; this runs once the countdown is done.
        mController.mConnectionController.getConnection(mBrandID).setIsUpdated(true);
        // The flag is true only when the countdown ended at exactly 0, not when it went below.
        mController.amsMessages.updateHandledExConversation(mBrandID, mNumOfUpdatedConversations == 0);
    }

    private void saveLastUpdateTime() {
        LPMobileLog.d(TAG, "Saving last notification update for mSubscriptionId:" + mSubscriptionId);

        // Update the latest update time for mSubscriptionId when saving ends
        mController.mConnectionController.setLastUpdateTime(mSubscriptionId, System.currentTimeMillis());
    }

    protected void createNewConversation(final ConversationData conversationData) {
        // Creates the conversation as current for its target and then applies TTR, so the TTR
        // update refers to the new conversation.
        Conversation conversation = mController.amsConversations.createNewCurrentConversation(conversationData);
        LPMobileLog.d(TAG, "We have new Current Conversation! " + conversation.getConversationServerId() + ". Sending request to query messages and update assigned agent details");
        mConversationUtils.updateTTR(conversationData.conversationTTRType, conversationData.effectiveTTR,
                conversationData.delayTillWhen, conversationData.targetId);

        // update assigned agent for the conversation
        if (!TextUtils.isEmpty(conversationData.assignedAgentServerId)) {
            // An assigned agent is looked up only when one is known; an empty id sends nothing
            // here.
            mConversationUtils.sendUpdateUserRequest(conversationData.targetId,
                    conversationData.brandId,
                    conversationData.assignedAgentServerId,
                    conversationData.conversationId,
                    true);
        }
        // query messages for newly created conversation
        queryMessages(conversationData.lastServerSequence, conversation);

        // Listeners hear of the start once the message query has been issued, not once it has
        // answered.
        LPConversationData publicOpenConversation = new LPConversationData(conversationData.conversationId);
        // Reset close reason
        publicOpenConversation.setCloseReason(null);
        mController.mEventsProxy.onConversationStarted(publicOpenConversation);
    }

    protected void updateClosedConversation(final ConversationData conversationData, final boolean shouldUpdateUIOnConversationResolved) {
        // One database command carries three steps: a background agent check, a background
        // follow-up on the stored result, and a UI-thread event. All are set before execute().
        mController.amsConversations.updateClosedConversation(conversationData, shouldUpdateUIOnConversationResolved)
                .setPreQueryOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        // Loads the stored conversation synchronously by server id and sends a
                        // user update if the incoming assigned agent differs from the stored one.
                        Conversation conv = mController.amsConversations.getConversationByServerIDFromDB(conversationData.conversationId).executeSynchronously();
                        if (conv != null) {
                            checkUpdatedOnAssignedAgent(conversationData, conv);
                        }
                    }
                })
                .setPostQueryOnBackground(new DataBaseCommand.QueryCallback<Conversation>() {
                    @Override
                    public void onResult(Conversation result) {
                        // A found conversation goes through queryMessages, which lowers the
                        // countdown, then gets a resolved message and the assigned agent as
                        // participant; a missing one lowers the countdown directly, so the
                        // notification can still finish.
                        if (result != null) {
                            LPMobileLog.d(TAG, "Updating closed conversation. " + result.getConversationServerId());
                            queryMessages(conversationData.lastServerSequence, result);

                            mConversationUtils.addResolvedMessage(conversationData.targetId, conversationData.conversationId,
                                    conversationData.assignedAgentServerId, conversationData.closeReason,
                                    conversationData.endTs, true, null);

                            mConversationUtils.updateParticipants(conversationData.targetId, conversationData.brandId,
                                    new String[]{conversationData.assignedAgentServerId},
                                    conversationData.conversationId,
                                    true);
                        } else {
                            // Conversation does not exist?
                            onHandleConversationCompleted();
                        }
                    }
                }).setPostQueryOnUI(new DataBaseCommand.QueryCallback<Conversation>() {
            @Override
            public void onResult(Conversation result) {
                // The resolved event carries the close reason read back from the stored
                // conversation, not the one in the notification.
                if (result != null) {
                    LPConversationData publicClosedConversation = new LPConversationData(result.getConversationServerId());
                    publicClosedConversation.setCloseReason(result.getCloseReason());
                    mController.mEventsProxy.onConversationResolved(publicClosedConversation);
                }
            }
        }).execute();
    }

    protected void queryMessages(final int lastServerSequence, Conversation curConversation) {
        // Get content event for last message
        int lastCurrentSequence = curConversation.getLastServerSequence();
        String conversationId = curConversation.getConversationServerId();
        LPMobileLog.d(TAG, "There are some unread messages for conversation " + conversationId +
                " Current last message sequence in db = " + lastCurrentSequence + " Current last message sequence in server = " + lastServerSequence);

        if (lastServerSequence > lastCurrentSequence) {
            LPMobileLog.d(TAG, "Sending request to query unread messages... newer then sequence: " + lastCurrentSequence);
            QueryMessagesCommand cmd = new QueryMessagesCommand(mController, mBrandID, curConversation.getTargetId(), conversationId, lastCurrentSequence, lastServerSequence);
            // Raised before execute and lowered when the query succeeds or fails. Until then, the
            // countdown cannot mark the brand as updated.
            queryMessageRequestCounter++;
            cmd.setResponseCallBack(new BaseAmsSocketConnectionCallback() {
                @Override
                public void onTaskSuccess() {
                    // Both outcomes lower the pending counter before calling
                    // onHandleConversationCompleted, so the final countdown check can see zero.
                    queryMessageRequestCounter--;
                    onHandleConversationCompleted();
                }

                @Override
                public void onTaskError(SocketTaskType type, Throwable reason) {
                    queryMessageRequestCounter--;
                    onHandleConversationCompleted();
                }
            });
            cmd.execute();
        } else {
            // Nothing newer on the server, so this conversation finishes without a query.
            onHandleConversationCompleted();
        }
    }

    protected String getAssignedAgentId(Result rec) {
        // Defaults to an empty string, not null, when no participants are listed.
        String agentOriginatorId = "";
        if (rec.conversationDetails.participants != null && rec.conversationDetails.participants.ASSIGNED_AGENT.length > 0) {
            agentOriginatorId = rec.conversationDetails.participants.ASSIGNED_AGENT[0];
        }
        return agentOriginatorId;
    }

    private void checkUpdatedOnAssignedAgent(ConversationData conversationData, Conversation curConversation) {
        // Sends an update when an agent appears, is cleared or is replaced. E.g. stored "a1" with
        // incoming "a2" sends "a2"; stored "a1" with incoming "" sends null, which reports the
        // agent as cleared.
        if (isNewAssignedAgent(conversationData, curConversation) || isNewEmptyAssignedAgent(conversationData, curConversation) || isReplaceAssignedAgent(conversationData, curConversation)) {
            String assignedAgentId = null;
            if (TextUtils.isEmpty(conversationData.assignedAgentServerId)) {
                LPMobileLog.i(TAG, "Assigned agent for conversation " + conversationData.conversationId + " was cleared");
            } else {
                LPMobileLog.i(TAG, "new Assigned agent for conversation " + conversationData.conversationId);
                assignedAgentId = conversationData.assignedAgentServerId;
            }

            mConversationUtils.sendUpdateUserRequest(conversationData.targetId,
                    conversationData.brandId,
                    assignedAgentId,
                    conversationData.conversationId,
                    true);
        }
    }

    private boolean isNewEmptyAssignedAgent(ConversationData conversation, Conversation curConversation) {
        // Incoming agent empty while the stored one is set.
        return TextUtils.isEmpty(conversation.assignedAgentServerId) && !TextUtils.isEmpty(curConversation.getAssignedAgentServerId());
    }

    private boolean isNewAssignedAgent(ConversationData conversation, Conversation curConversation) {
        // Incoming agent set while none is stored.
        return !TextUtils.isEmpty(conversation.assignedAgentServerId) && TextUtils.isEmpty(curConversation.getAssignedAgentServerId());
    }

    private boolean isReplaceAssignedAgent(ConversationData conversation, Conversation curConversation) {
        // Both ids present and different; an incoming "" against stored "a1" is also true here,
        // and a null on either side makes it false.
        return curConversation.getAssignedAgentServerId() != null && conversation.assignedAgentServerId != null
                && !curConversation.getAssignedAgentServerId().equals(conversation.assignedAgentServerId);
    }

    protected String[] getOtherParticipants(Result rec) {
        // Null when the details carry no participants object.
        return rec.conversationDetails.participants != null ? rec.conversationDetails.participants.OTHER_AGENTS : null;
    }

    protected String[] getAllAgentParticipants(Result rec) {
        // Null when the details carry no participants object; otherwise the full agent list as
        // sent.
        return rec.conversationDetails.participants != null ? rec.conversationDetails.participants.ALL_AGENTS : null;
    }
}
