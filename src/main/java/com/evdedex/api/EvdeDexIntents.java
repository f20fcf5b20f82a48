/*
 * Carries SDK events to the host app as in-process broadcasts. Each send method builds an Intent
 * whose action is a constant from IEvdeDexIntentAction, attaches its payload under a key from
 * IEvdeDexIntentExtras, and posts it through LocalBroadcastManager. A receiver registers with the
 * filter from getIntentFilterForAllEvents, branches on the intent's action, and reads the payload
 * back with the matching get method. That method uses the same extra key and returns a fallback
 * when the extra is absent. Senders and readers stay in step only by sharing the constants in the
 * two nested interfaces.
 */
package com.evdedex.api;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.evdedex.api.sdk.LPConversationData;
import com.evdedex.messaging.TaskType;
import com.evdedex.messaging.model.AgentData;

public class EvdeDexIntents {

    /**
     * On error
     */
    public static void sendOnErrorIntent(Context context, TaskType taskType, String message) {
        // Receivers must register through LocalBroadcastManager, not Context.registerReceiver, to
        // see these intents, and the intents never leave the app process.
        Intent intent = new Intent(IEvdeDexIntentAction.LP_ON_ERROR_INTENT_ACTION);
        intent.putExtra(IEvdeDexIntentExtras.LP_ON_ERROR_MESSAGE_INTENT_STRING_EXTRA, message);
        // The task type travels as its enum ordinal and getOnErrorTaskType maps it back, so both
        // ends rely on TaskType keeping the same constant order.
        intent.putExtra(IEvdeDexIntentExtras.LP_ON_ERROR_TASK_TYPE_INTENT_INT_EXTRA, taskType.ordinal());
        // Passing the application context reaches the same process-wide manager whatever kind of
        // context the caller holds.
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * On token expired
     */
    public static void sendOnTokenExpired(Context context) {
        // No extras are attached, so the action alone signals the event.
        Intent intent = new Intent(IEvdeDexIntentAction.LP_ON_TOKEN_EXPIRED_INTENT_ACTION);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * On conversation started (by user)
     */
    public static void sendOnConversationStarted(Context context, LPConversationData conversationData) {
        Intent intent = new Intent(IEvdeDexIntentAction.LP_ON_CONVERSATION_STARTED_INTENT_ACTION);
        // Started and resolved use the same extra key, so getLPConversationData reads either one
        // and the receiver tells them apart by action.
        intent.putExtra(IEvdeDexIntentExtras.LP_CONVERSATION_DATA_INTENT_PARCELABLE_EXTRA, conversationData);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * On conversation resolved (by agent)
     */
    public static void sendOnConversationResolved(Context context, LPConversationData conversationData) {
        Intent intent = new Intent(IEvdeDexIntentAction.LP_ON_CONVERSATION_RESOLVED_INTENT_ACTION);
        intent.putExtra(IEvdeDexIntentExtras.LP_CONVERSATION_DATA_INTENT_PARCELABLE_EXTRA, conversationData);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * On connection changed
     */
    public static void sendOnConnectionChanged(Context context, boolean isConnected) {
        Intent intent = new Intent(IEvdeDexIntentAction.LP_ON_CONNECTION_CHANGED_INTENT_ACTION);
        // getConnectedValue reads this back and yields false when the extra is missing, so an
        // intent without it looks like a disconnect.
        intent.putExtra(IEvdeDexIntentExtras.LP_IS_CONNECTED_INTENT_BOOLEAN_EXTRA, isConnected);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * On agent typing changed
     */
    public static void sendOnAgentTyping(Context context, boolean isTyping) {
        Intent intent = new Intent(IEvdeDexIntentAction.LP_ON_AGENT_TYPING_INTENT_ACTION);
        // getAgentTypingValue reads this back and falls back to false, meaning not typing, when
        // the extra is absent.
        intent.putExtra(IEvdeDexIntentExtras.LP_AGENT_IS_TYPING_INTENT_BOOLEAN_EXTRA, isTyping);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * On agent details changes
     */
    public static void sendOnAgentDetailsChanged(Context context, AgentData agentData) {
        Intent intent = new Intent(IEvdeDexIntentAction.LP_ON_AGENT_DETAILS_CHANGED_INTENT_ACTION);
        // Details-changed and avatar-tapped store AgentData under the same key, so getAgentData
        // serves both actions.
        intent.putExtra(IEvdeDexIntentExtras.LP_AGENT_DATA_INTENT_PARCELABLE_EXTRA, agentData);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * On agent avatar tapped.
     * Called when tapping the agent's avatar.
     */
    public static void sendOnAgentAvatarTapped(Context context, AgentData agentData) {
        Intent intent = new Intent(IEvdeDexIntentAction.LP_ON_AGENT_AVATAR_TAPPED_INTENT_ACTION);
        intent.putExtra(IEvdeDexIntentExtras.LP_AGENT_DATA_INTENT_PARCELABLE_EXTRA, agentData);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * On csat dismissed
     * Called when user cancels CSAT request
     */
    public static void sendOnCsatDismissed(Context context) {
        // No payload is attached, so a receiver learns only that the dismissal happened.
        Intent intent = new Intent(IEvdeDexIntentAction.LP_ON_CSAT_DISMISSED_INTENT_ACTION);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * On csat submitted
     * Called when user submits a CSAT
     */
    public static void sendOnCsatSubmitted(Context context, String conversationId) {
        Intent intent = new Intent(IEvdeDexIntentAction.LP_ON_CSAT_SUBMITTED_INTENT_ACTION);
        // getConversationID reads this back, and it returns null if the id passed in was null.
        intent.putExtra(IEvdeDexIntentExtras.LP_CONVERSATION_ID_INTENT_STRING_EXTRA, conversationId);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * On conversation Marked as urgent
     * Called when the user marks the conversation as urgent
     */
    public static void sendOnConversationMarkedAsUrgent(Context context) {
        // Urgent and normal carry no extras, so the receiver can tell them apart only by action.
        Intent intent = new Intent(IEvdeDexIntentAction.LP_ON_CONVERSATION_MARKED_AS_URGENT_INTENT_ACTION);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Api public method
     * On conversation Marked as normal
     * Called when the user marks the conversation as not urgent anymore
     */
    public static void sendOnConversationMarkedAsNormal(Context context) {
        Intent intent = new Intent(IEvdeDexIntentAction.LP_ON_CONVERSATION_MARKED_AS_NORMAL_INTENT_ACTION);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }


    /**
     * Reports whether offline hours are in effect, and the receiver reads the flag with
     * getOfflineHoursOn.
     */
    public static void sendOnOfflineHoursChanges(Context context, boolean isOfflineHoursOn) {
        Intent intent = new Intent(IEvdeDexIntentAction.LP_ON_OFFLINE_HOURS_CHANGES_INTENT_ACTION);
        intent.putExtra(IEvdeDexIntentExtras.LP_IS_OFFLINE_HOURS_ON_INTENT_BOOLEAN_EXTRA, isOfflineHoursOn);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    // ---------- EvdeDexCallback - intents -----------------------------------------------------

    /**
     * On error
     */
    public static TaskType getOnErrorTaskType(Intent intent) {
        // A missing extra yields -1, which sits below every valid ordinal.
        int ordinalValue = intent.getIntExtra(IEvdeDexIntentExtras.LP_ON_ERROR_TASK_TYPE_INTENT_INT_EXTRA, -1);
        // The bounds check turns an absent or out-of-range ordinal into null instead of an
        // ArrayIndexOutOfBoundsException. For example, -1 or any value equal to or above
        // TaskType.values().length gives null, so callers must handle a null task type.
        return (ordinalValue >= 0 && ordinalValue < TaskType.values().length) ? TaskType.values()[ordinalValue] : null;
    }

    public static String getOnErrorMessage(Intent intent) {
        // Returns null when the intent carries no error message, such as an intent with another
        // action.
        return intent.getStringExtra(IEvdeDexIntentExtras.LP_ON_ERROR_MESSAGE_INTENT_STRING_EXTRA);
    }

    /**
     * On conversation started / resolved
     */
    public static LPConversationData getLPConversationData(Intent intent) {
        // Returns null if the extra is absent, for instance on an intent whose action carries no
        // conversation data.
        return intent.getParcelableExtra(IEvdeDexIntentExtras.LP_CONVERSATION_DATA_INTENT_PARCELABLE_EXTRA);
    }

    /**
     * On connection changed
     */
    public static boolean getConnectedValue(Intent intent) {
        // Defaults to false when the extra is missing, which makes a missing value
        // indistinguishable from an explicit disconnect.
        return intent.getBooleanExtra(IEvdeDexIntentExtras.LP_IS_CONNECTED_INTENT_BOOLEAN_EXTRA, false);
    }

    /**
     * On agent typing changed
     */
    public static boolean getAgentTypingValue(Intent intent) {
        // Defaults to false when the extra is missing.
        return intent.getBooleanExtra(IEvdeDexIntentExtras.LP_AGENT_IS_TYPING_INTENT_BOOLEAN_EXTRA, false);
    }

    /**
     * On agent details changes
     */
    public static AgentData getAgentData(Intent intent) {
        // Returns null when no agent data was attached.
        return intent.getParcelableExtra(IEvdeDexIntentExtras.LP_AGENT_DATA_INTENT_PARCELABLE_EXTRA);
    }

    /**
     * On csat submitted
     * Called when user submits a CSAT
     */
    public static String getConversationID(Intent intent) {
        // Returns null when the extra is absent.
        return intent.getStringExtra(IEvdeDexIntentExtras.LP_CONVERSATION_ID_INTENT_STRING_EXTRA);
    }

    /**
     * Defaults to false, meaning offline hours off, when the extra is missing.
     */
    public static boolean getOfflineHoursOn(Intent intent) {
        return intent.getBooleanExtra(IEvdeDexIntentExtras.LP_IS_OFFLINE_HOURS_ON_INTENT_BOOLEAN_EXTRA, false);
    }

    /**
     * Get a new intent filter for all events
     */
    public static IntentFilter getIntentFilterForAllEvents() {
        // A fresh filter is built on each call, so one caller can add or remove actions without
        // affecting filters handed to others.
        IntentFilter intentFilter = new IntentFilter();
        // Lists the action of every send method above, thirteen in all. A new event action must
        // also be added here, or receivers using this filter will not get it.
        intentFilter.addAction(IEvdeDexIntentAction.LP_ON_ERROR_INTENT_ACTION);
        intentFilter.addAction(IEvdeDexIntentAction.LP_ON_TOKEN_EXPIRED_INTENT_ACTION);
        intentFilter.addAction(IEvdeDexIntentAction.LP_ON_CONVERSATION_STARTED_INTENT_ACTION);
        intentFilter.addAction(IEvdeDexIntentAction.LP_ON_CONVERSATION_RESOLVED_INTENT_ACTION);
        intentFilter.addAction(IEvdeDexIntentAction.LP_ON_CONNECTION_CHANGED_INTENT_ACTION);
        intentFilter.addAction(IEvdeDexIntentAction.LP_ON_AGENT_TYPING_INTENT_ACTION);
        intentFilter.addAction(IEvdeDexIntentAction.LP_ON_AGENT_DETAILS_CHANGED_INTENT_ACTION);
        intentFilter.addAction(IEvdeDexIntentAction.LP_ON_CSAT_DISMISSED_INTENT_ACTION);
        intentFilter.addAction(IEvdeDexIntentAction.LP_ON_CSAT_SUBMITTED_INTENT_ACTION);
        intentFilter.addAction(IEvdeDexIntentAction.LP_ON_CONVERSATION_MARKED_AS_URGENT_INTENT_ACTION);
        intentFilter.addAction(IEvdeDexIntentAction.LP_ON_CONVERSATION_MARKED_AS_NORMAL_INTENT_ACTION);
        intentFilter.addAction(IEvdeDexIntentAction.LP_ON_OFFLINE_HOURS_CHANGES_INTENT_ACTION);
        intentFilter.addAction(IEvdeDexIntentAction.LP_ON_AGENT_AVATAR_TAPPED_INTENT_ACTION);

        return intentFilter;
    }

    /**
     * Each action string equals its constant name, and each must be distinct because receivers
     * branch on the action alone.
     */
    public interface IEvdeDexIntentAction {
        String LP_ON_ERROR_INTENT_ACTION = "LP_ON_ERROR_INTENT_ACTION";
        String LP_ON_TOKEN_EXPIRED_INTENT_ACTION = "LP_ON_TOKEN_EXPIRED_INTENT_ACTION";
        String LP_ON_CONVERSATION_STARTED_INTENT_ACTION = "LP_ON_CONVERSATION_STARTED_INTENT_ACTION";
        String LP_ON_CONVERSATION_RESOLVED_INTENT_ACTION = "LP_ON_CONVERSATION_RESOLVED_INTENT_ACTION";
        String LP_ON_CONNECTION_CHANGED_INTENT_ACTION = "LP_ON_CONNECTION_CHANGED_INTENT_ACTION";
        String LP_ON_AGENT_TYPING_INTENT_ACTION = "LP_ON_AGENT_TYPING_INTENT_ACTION";
        String LP_ON_AGENT_DETAILS_CHANGED_INTENT_ACTION = "LP_ON_AGENT_DETAILS_CHANGED_INTENT_ACTION";
        String LP_ON_CSAT_DISMISSED_INTENT_ACTION = "LP_ON_CSAT_DISMISSED_INTENT_ACTION";
        String LP_ON_CSAT_SUBMITTED_INTENT_ACTION = "LP_ON_CSAT_SUBMITTED_INTENT_ACTION";
        String LP_ON_CONVERSATION_MARKED_AS_URGENT_INTENT_ACTION = "LP_ON_CONVERSATION_MARKED_AS_URGENT_INTENT_ACTION";
        String LP_ON_CONVERSATION_MARKED_AS_NORMAL_INTENT_ACTION = "LP_ON_CONVERSATION_MARKED_AS_NORMAL_INTENT_ACTION";
        String LP_ON_OFFLINE_HOURS_CHANGES_INTENT_ACTION = "LP_ON_OFFLINE_HOURS_CHANGES_INTENT_ACTION";
        String LP_ON_AGENT_AVATAR_TAPPED_INTENT_ACTION = "LP_ON_AGENT_AVATAR_TAPPED_INTENT_ACTION";
    }

    /**
     * Each key is bound to one payload type, as its suffix says. A getter must use the matching
     * typed get call, or it receives the fallback instead of the value.
     */
    public interface IEvdeDexIntentExtras {
        String LP_IS_CONNECTED_INTENT_BOOLEAN_EXTRA = "LP_IS_CONNECTED_INTENT_BOOLEAN_EXTRA";
        String LP_AGENT_IS_TYPING_INTENT_BOOLEAN_EXTRA = "LP_AGENT_IS_TYPING_INTENT_BOOLEAN_EXTRA";
        String LP_CONVERSATION_DATA_INTENT_PARCELABLE_EXTRA = "LP_CONVERSATION_DATA_INTENT_PARCELABLE_EXTRA";
        String LP_AGENT_DATA_INTENT_PARCELABLE_EXTRA = "LP_AGENT_DATA_INTENT_PARCELABLE_EXTRA";
        String LP_ON_ERROR_MESSAGE_INTENT_STRING_EXTRA = "LP_ON_ERROR_MESSAGE_INTENT_STRING_EXTRA";
        String LP_ON_ERROR_TASK_TYPE_INTENT_INT_EXTRA = "LP_ON_ERROR_TASK_TYPE_INTENT_INT_EXTRA";
        String LP_CONVERSATION_ID_INTENT_STRING_EXTRA = "LP_CONVERSATION_ID_INTENT_STRING_EXTRA";
        String LP_IS_OFFLINE_HOURS_ON_INTENT_BOOLEAN_EXTRA = "LP_IS_OFFLINE_HOURS_ON_INTENT_BOOLEAN_EXTRA";
    }

}
