/*
 * Plain public-field holder for conversation values that Conversation's second constructor copies
 * from; comparing two instances orders them by startTs, latest first.
 */
package com.evdedex.messaging.model;

import com.evdedex.api.ams.cm.types.CSAT;
import com.evdedex.api.ams.cm.types.CloseReason;
import com.evdedex.api.ams.cm.types.ConversationState;
import com.evdedex.api.ams.types.TTRType;

public class ConversationData implements Comparable {
    public String conversationId;
    public String targetId;
    public String brandId;
    public long requestId;
    public ConversationState state;
    public TTRType conversationTTRType;
    public String assignedAgentServerId;
    public String consumerId;
    public long startTs;
    public long endTs;
    public int unreadMessages;
    public CloseReason closeReason;
    public int lastServerSequence;
    public long effectiveTTR;
    public long delayTillWhen;
    public TTRType delayType;
    public CSAT csat;
    public String[] allAgents;
    public String[] otherAgents;

    @Override
    public int compareTo(Object another) {
        // The argument is cast directly, so comparing against any other type throws
        // ClassCastException.
        long timeDiff = startTs - ((ConversationData) another).startTs;
        // The long difference is reduced to its sign instead of cast to int: this 200 against
        // other 100 gives 100, so -1, and the later start sorts first.
        return timeDiff < 0 ? 1 : timeDiff > 0 ? -1 : 0;
    }
}
