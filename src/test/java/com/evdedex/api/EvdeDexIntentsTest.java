/*
 * A Robolectric test of EvdeDexIntents. It registers one local receiver with the all-events filter
 * and fires each of the thirteen send methods once. It then checks the order of the received
 * actions and that each getter returns the value that was sent. It also checks that
 * getOnErrorTaskType gives null for an ordinal past the end of TaskType and for an intent without
 * that extra.
 */
package com.evdedex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.evdedex.api.EvdeDexIntents.IEvdeDexIntentAction;
import com.evdedex.api.EvdeDexIntents.IEvdeDexIntentExtras;
import com.evdedex.api.ams.cm.types.CloseReason;
import com.evdedex.api.sdk.LPConversationData;
import com.evdedex.messaging.TaskType;
import com.evdedex.messaging.model.AgentData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EvdeDexIntentsTest {

    /** Every event reaches a receiver of the all-events filter, and its getter reads the value back. */
    @Test
    public void everyEventReachesTheHostWithItsValue() {
        Context context = RuntimeEnvironment.getApplication();
        // The receiver fills this list in delivery order. The indexes used below follow the send
        // order, from 0 for the error to 12 for the avatar tap.
        final List<Intent> heard = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        };
        // One receiver on the all-events filter hears every action, so an action the filter lacks
        // would be missing from the list and fail the equality check.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, EvdeDexIntents.getIntentFilterForAllEvents());
        // Two separate objects with the same id, so assertSame can tell the started intent from
        // the resolved one.
        LPConversationData started = new LPConversationData("conversation-1");
        LPConversationData resolved = new LPConversationData("conversation-1");
        resolved.setCloseReason(CloseReason.AGENT);
        // The same agent object is sent twice: with the details change (index 6) and with the
        // avatar tap (index 12).
        AgentData agent = new AgentData();
        EvdeDexIntents.sendOnErrorIntent(context, TaskType.OPEN_SOCKET, "no socket");
        EvdeDexIntents.sendOnTokenExpired(context);
        EvdeDexIntents.sendOnConversationStarted(context, started);
        EvdeDexIntents.sendOnConversationResolved(context, resolved);
        EvdeDexIntents.sendOnConnectionChanged(context, true);
        EvdeDexIntents.sendOnAgentTyping(context, true);
        EvdeDexIntents.sendOnAgentDetailsChanged(context, agent);
        EvdeDexIntents.sendOnCsatDismissed(context);
        EvdeDexIntents.sendOnCsatSubmitted(context, "conversation-1");
        EvdeDexIntents.sendOnConversationMarkedAsUrgent(context);
        EvdeDexIntents.sendOnConversationMarkedAsNormal(context);
        EvdeDexIntents.sendOnOfflineHoursChanges(context, true);
        EvdeDexIntents.sendOnAgentAvatarTapped(context, agent);
        // LocalBroadcastManager delivers through a handler on the main looper. Idling
        // Robolectric's main looper runs those deliveries before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistered before the checks, so later broadcasts cannot add to the list.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);

        List<String> actions = new ArrayList<>();
        for (Intent intent : heard) {
            actions.add(intent.getAction());
        }
        // Equal lists prove that every action arrived and that delivery kept the send order.
        // Indexes 1, 7, 9 and 10 carry no value and are checked only here.
        assertEquals(Arrays.asList(IEvdeDexIntentAction.LP_ON_ERROR_INTENT_ACTION, IEvdeDexIntentAction.LP_ON_TOKEN_EXPIRED_INTENT_ACTION,
                IEvdeDexIntentAction.LP_ON_CONVERSATION_STARTED_INTENT_ACTION, IEvdeDexIntentAction.LP_ON_CONVERSATION_RESOLVED_INTENT_ACTION,
                IEvdeDexIntentAction.LP_ON_CONNECTION_CHANGED_INTENT_ACTION, IEvdeDexIntentAction.LP_ON_AGENT_TYPING_INTENT_ACTION,
                IEvdeDexIntentAction.LP_ON_AGENT_DETAILS_CHANGED_INTENT_ACTION, IEvdeDexIntentAction.LP_ON_CSAT_DISMISSED_INTENT_ACTION,
                IEvdeDexIntentAction.LP_ON_CSAT_SUBMITTED_INTENT_ACTION, IEvdeDexIntentAction.LP_ON_CONVERSATION_MARKED_AS_URGENT_INTENT_ACTION,
                IEvdeDexIntentAction.LP_ON_CONVERSATION_MARKED_AS_NORMAL_INTENT_ACTION, IEvdeDexIntentAction.LP_ON_OFFLINE_HOURS_CHANGES_INTENT_ACTION,
                IEvdeDexIntentAction.LP_ON_AGENT_AVATAR_TAPPED_INTENT_ACTION), actions);
        // Index 0 is the error intent. Both its task type and its message text are read back.
        assertSame(TaskType.OPEN_SOCKET, EvdeDexIntents.getOnErrorTaskType(heard.get(0)));
        assertEquals("no socket", EvdeDexIntents.getOnErrorMessage(heard.get(0)));
        // assertSame requires the getter to return the very object that was sent, not just an
        // equal one.
        assertSame(started, EvdeDexIntents.getLPConversationData(heard.get(2)));
        assertSame(resolved, EvdeDexIntents.getLPConversationData(heard.get(3)));
        assertTrue(EvdeDexIntents.getConnectedValue(heard.get(4)));
        assertTrue(EvdeDexIntents.getAgentTypingValue(heard.get(5)));
        assertSame(agent, EvdeDexIntents.getAgentData(heard.get(6)));
        // Index 8 is the CSAT-submitted intent, and its conversation id is read back.
        assertEquals("conversation-1", EvdeDexIntents.getConversationID(heard.get(8)));
        // Index 11 is the offline-hours change.
        assertTrue(EvdeDexIntents.getOfflineHoursOn(heard.get(11)));
        assertSame(agent, EvdeDexIntents.getAgentData(heard.get(12)));

        // TaskType.values().length is one past the last ordinal. For example, with five task types
        // the stored 5 must give null instead of indexing values().
        Intent outOfRange = new Intent().putExtra(IEvdeDexIntentExtras.LP_ON_ERROR_TASK_TYPE_INTENT_INT_EXTRA, TaskType.values().length);
        assertNull(EvdeDexIntents.getOnErrorTaskType(outOfRange));
        // An intent with no such extra also gives null, not the first task type.
        assertNull(EvdeDexIntents.getOnErrorTaskType(new Intent()));
    }
}
