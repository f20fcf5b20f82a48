/*
 * Keeps conversations in three in-memory structures and in the conversations table. One map holds
 * each target's current conversation, another holds every loaded conversation by server id, and a
 * set records the temporary ids of new conversations that await a server id. Memory changes happen
 * on the calling thread. Database writes go through DataBaseCommand, either executed here or
 * returned for the caller to run with its own callback. Writes never lower a stored
 * last_server_sequence, because saveConversation keeps the higher stored value and
 * raiseLastServerSequence updates only smaller ones.
 */
package com.evdedex.messaging.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evdedex.api.ams.cm.types.ConversationState;
import com.evdedex.api.ams.types.TTRType;
import com.evdedex.infra.database.DBHelper;
import com.evdedex.infra.database.DataBaseCommand;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.messaging.Messaging;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The conversations: each target's current one and every loaded one by server id in memory, all
 * of them in the database. Changes to memory are made at once, the database ones in the background.
 */
public class AmsConversations {
    private static final String TAG = AmsConversations.class.getSimpleName();
    private static final String WHERE_CONVERSATION_ID = "conversationId = ?";

    private final Messaging mController;
    private final Map<String, Conversation> mCurrentConversations = new ConcurrentHashMap<>();
    /**
     * Holds current conversations as well as closed ones that updateClosedConversation has loaded,
     * so lookups by server id work after a conversation stops being current.
     */
    private final Map<String, Conversation> mServerIdMap = new ConcurrentHashMap<>();
    /**
     * A concurrent set built from a ConcurrentHashMap. Ids enter it in createTempConversation and
     * leave it in deleteTempConversationServerID.
     */
    private final Set<String> mTempConversationIds = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public AmsConversations(Messaging controller) {
        mController = controller;
    }

    /**
     * The target's current conversation, or null.
     */
    public Conversation getConversation(String targetId) {
        return mCurrentConversations.get(targetId);
    }

    public Conversation getConversationFromServerIdMap(String conversationServerId) {
        return conversationServerId == null ? null : mServerIdMap.get(conversationServerId);
    }

    public DataBaseCommand<Conversation> getConversationByServerIDFromDB(final String conversationServerId) {
        // Only builds the command; the read happens when the caller executes it.
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Conversation>() {
            @Override
            public Conversation query() {
                return readConversation(conversationServerId);
            }
        });
    }

    /**
     * True while the conversation waits for the server's id of a new conversation.
     */
    public boolean isTempConversation(Conversation conversation) {
        return mTempConversationIds.contains(conversation.getConversationServerId());
    }

    /**
     * A new conversation of the consumer that the server has not given an id yet; it becomes the
     * target's current one, open, under the temporary id.
     */
    public Conversation createTempConversation(String targetId, String brandId, String tempConversationId, long requestId) {
        Conversation conversation = new Conversation(targetId, brandId);
        conversation.setServerId(tempConversationId);
        conversation.setState(ConversationState.OPEN);
        conversation.setRequestId(requestId);
        conversation.setStartTs(System.currentTimeMillis());
        // The id is recorded before setCurrent, so isTempConversation already sees it when the
        // conversation is found in the maps.
        mTempConversationIds.add(tempConversationId);
        setCurrent(conversation);
        saveConversation(conversation);
        return conversation;
    }

    public Conversation createNewCurrentConversation(ConversationData conversationData) {
        Conversation conversation = new Conversation(conversationData);
        // Checks memory first and then the database, which is read on the calling thread.
        Conversation known = mServerIdMap.get(conversationData.conversationId);
        if (known == null) {
            known = readConversation(conversationData.conversationId);
        }
        if (known != null) {
            // Keeps the sequence the device already has. Example: if 12 is stored and the server
            // reports 15, FetchConversationManager queries only the messages after 12.
            conversation.setLastServerSequence(known.getLastServerSequence());
        }
        setCurrent(conversation);
        saveConversation(conversation);
        return conversation;
    }

    /**
     * Moves the temporary conversation to the server's id at once in memory; the command stores it
     * under that id and gives the conversation, with its pending messages.
     */
    public DataBaseCommand<Conversation> updateCurrentConversationServerID(final String tempConversationId, final ConversationData conversationData) {
        // The temporary key is removed from the server-id map. If the temporary conversation is
        // not there, a fresh one is built from the server's data.
        Conversation temp = mServerIdMap.remove(tempConversationId);
        final Conversation conversation = temp != null ? temp : new Conversation(conversationData);
        // The server id must be set before setCurrent, which keys the server-id map by it.
        conversation.setServerId(conversationData.conversationId);
        conversation.setState(ConversationState.OPEN);
        conversation.setRequestId(conversationData.requestId);
        conversation.setConversationTTRType(conversationData.conversationTTRType);
        setCurrent(conversation);
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Conversation>() {
            @Override
            public Conversation query() {
                // CONFLICT_REPLACE overwrites any row already stored under the server id. The row
                // under the temporary id stays until deleteTempConversationServerID runs.
                DBHelper.getDatabase().insertWithOnConflict(DBHelper.CONVERSATIONS_TABLE, null, toValues(conversation), SQLiteDatabase.CONFLICT_REPLACE);
                return conversation;
            }
        });
    }

    public DataBaseCommand<Integer> deleteTempConversationServerID(final String tempConversationId) {
        // Takes effect at once in memory, even if the returned command is never executed.
        mTempConversationIds.remove(tempConversationId);
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Integer>() {
            @Override
            public Integer query() {
                // Gives the number of rows deleted, which is 0 when no row has the temporary id.
                return DBHelper.getDatabase().delete(DBHelper.CONVERSATIONS_TABLE, WHERE_CONVERSATION_ID, new String[]{tempConversationId});
            }
        });
    }

    /**
     * Stores the conversation as closed, with its close reason and end time, and gives it as it
     * now stands in the database. It stops being its target's current conversation.
     */
    public DataBaseCommand<Conversation> updateClosedConversation(final ConversationData conversationData, final boolean updateUI) {
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Conversation>() {
            @Override
            public Conversation query() {
                SQLiteDatabase db = DBHelper.getDatabase();
                Conversation current = mCurrentConversations.get(conversationData.targetId);
                // Removes the current conversation only when it is this one, so a newer open
                // conversation of the same target stays current.
                if (current != null && current.getConversationServerId().equals(conversationData.conversationId)) {
                    mCurrentConversations.remove(conversationData.targetId);
                }
                // A conversation the device has never stored is inserted first, so the update
                // below has a row to change.
                if (readConversation(conversationData.conversationId) == null) {
                    Conversation conversation = new Conversation(conversationData);
                    Conversation known = mServerIdMap.get(conversationData.conversationId);
                    if (known != null) {
                        conversation.setLastServerSequence(known.getLastServerSequence());
                    }
                    db.insert(DBHelper.CONVERSATIONS_TABLE, null, toValues(conversation));
                }
                ContentValues values = new ContentValues();
                values.put("state", ConversationState.CLOSE.ordinal());
                // A missing close reason is stored as -1, the same value that toValues uses.
                values.put("close_reason", conversationData.closeReason == null ? -1 : conversationData.closeReason.ordinal());
                values.put("close_time", conversationData.endTs);
                // The assigned agent and CSAT are overwritten only when the server sends them, so
                // stored values survive a notification that leaves them out.
                if (conversationData.assignedAgentServerId != null) {
                    values.put("assignedAgentId", conversationData.assignedAgentServerId);
                }
                if (conversationData.csat != null) {
                    values.put("showed_csat", conversationData.csat.isShowedCsat().getCsatValue());
                }
                db.update(DBHelper.CONVERSATIONS_TABLE, values, WHERE_CONVERSATION_ID, new String[]{conversationData.conversationId});
                // Read back after the update, so both the caller and the server-id map get the
                // full stored row and not just the server's fields.
                Conversation closed = readConversation(conversationData.conversationId);
                if (closed != null) {
                    mServerIdMap.put(closed.getConversationServerId(), closed);
                }
                LPMobileLog.d(TAG, "updateClosedConversation: " + conversationData.conversationId + " closed, updateUI = " + updateUI);
                return closed;
            }
        });
    }

    /**
     * Takes the server's news of the target's current conversation: agent, TTR type and unread
     * messages.
     */
    public void updateCurrentConversation(ConversationData conversationData) {
        final Conversation conversation = mCurrentConversations.get(conversationData.targetId);
        // Without a current conversation for the target, the news is dropped.
        if (conversation == null) {
            return;
        }
        conversation.setAssignedAgentServerId(conversationData.assignedAgentServerId);
        conversation.setConversationTTRType(conversationData.conversationTTRType);
        conversation.setUnreadMessages(conversationData.unreadMessages);
        saveConversation(conversation);
    }

    /**
     * Raises the conversation's last server sequence; a lower one is ignored.
     */
    public void updateLastServerSequenceByConvId(final String conversationServerId, final int lastServerSequence) {
        Conversation conversation = getConversationFromServerIdMap(conversationServerId);
        if (conversation != null) {
            // Memory is set directly, while the database command below updates only a smaller
            // stored value. Example: stored 20 and new 18 changes no row.
            conversation.setLastServerSequence(lastServerSequence);
        }
        new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Boolean>() {
            @Override
            public Boolean query() {
                return raiseLastServerSequence(conversationServerId, lastServerSequence);
            }
        }).execute();
    }

    /**
     * For the results of a messages query: null when the conversation is not loaded; else a
     * command that raises its last sequence and gives true when the conversation is stored, that
     * is when the results are expected.
     */
    public DataBaseCommand<Boolean> updateLastServerSequenceByConvId(final String conversationServerId, final int lastServerSequence, final int numOfMessages, final boolean updateUI) {
        final Conversation conversation = getConversationFromServerIdMap(conversationServerId);
        // A null result tells the caller that the conversation is not loaded and there is no
        // command to run.
        if (conversation == null) {
            return null;
        }
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Boolean>() {
            @Override
            public Boolean query() {
                LPMobileLog.d(TAG, "updateLastServerSequenceByConvId: " + numOfMessages + " new sequences in " + conversationServerId + ", updateUI = " + updateUI);
                conversation.setLastServerSequence(lastServerSequence);
                raiseLastServerSequence(conversationServerId, lastServerSequence);
                // True when the conversation has a row, whether or not its sequence was raised.
                return readConversation(conversationServerId) != null;
            }
        });
    }

    public void updateTTRType(String targetId, TTRType ttrType, long effectiveTTR, long delayTTR, long clockDiff) {
        Conversation conversation = mCurrentConversations.get(targetId);
        // Without a current conversation for the target, the TTR update is dropped.
        if (conversation == null) {
            return;
        }
        conversation.setConversationTTRType(ttrType);
        conversation.getTTRManager().updateTTR(effectiveTTR, delayTTR, clockDiff);
        saveConversation(conversation);
    }

    /**
     * Tells the host app whether the brand's current conversation waits out off hours.
     */
    public void updateOffHours(String brandId) {
        Conversation conversation = mCurrentConversations.get(brandId);
        mController.mEventsProxy.onOfflineHoursChanges(conversation != null && conversation.getTTRManager().isOffHours());
    }

    public void addUpdateRequestInProgress(String conversationServerId) {
        Conversation conversation = getConversationFromServerIdMap(conversationServerId);
        if (conversation != null) {
            // Counts the update requests in flight for a loaded conversation. toValues stores this
            // count with the row.
            conversation.setUpdateInProgress(conversation.getUpdateInProgress() + 1);
        }
    }

    public void removeUpdateRequestInProgress(String conversationServerId) {
        Conversation conversation = getConversationFromServerIdMap(conversationServerId);
        // Never drops below zero, so an extra remove leaves 0.
        if (conversation != null && conversation.getUpdateInProgress() > 0) {
            conversation.setUpdateInProgress(conversation.getUpdateInProgress() - 1);
        }
    }

    /**
     * Stores, on the calling thread, the closed conversation that holds the welcome message.
     */
    public void createDummyConversationForFirstMessage(String targetId, String brandId, String conversationId, int sequence, long time) {
        Conversation conversation = new Conversation(targetId, brandId);
        conversation.setServerId(conversationId);
        conversation.setState(ConversationState.CLOSE);
        conversation.setLastServerSequence(sequence);
        conversation.setStartTs(time);
        conversation.setCloseTime(time);
        // CONFLICT_IGNORE keeps any row already stored with this id, so running this twice leaves
        // the first row in place.
        DBHelper.getDatabase().insertWithOnConflict(DBHelper.CONVERSATIONS_TABLE, null, toValues(conversation), SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Puts the conversation in both maps. This replaces any earlier current conversation of the
     * target, but leaves that one in the server-id map.
     */
    private void setCurrent(Conversation conversation) {
        mCurrentConversations.put(conversation.getTargetId(), conversation);
        mServerIdMap.put(conversation.getConversationServerId(), conversation);
    }

    private void saveConversation(final Conversation conversation) {
        // The values are captured on the calling thread, so later in-memory changes do not reach
        // this write.
        final ContentValues values = toValues(conversation);
        new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Long>() {
            @Override
            public Long query() {
                SQLiteDatabase db = DBHelper.getDatabase();
                Conversation stored = readConversation(conversation.getConversationServerId());
                // Keeps the higher stored sequence. Example: stored 30 and in-memory 25 writes 30,
                // so a save never rolls the sequence back.
                if (stored != null && stored.getLastServerSequence() > conversation.getLastServerSequence()) {
                    values.put("last_server_sequence", stored.getLastServerSequence());
                }
                // CONFLICT_REPLACE rewrites the whole row with these values.
                return db.insertWithOnConflict(DBHelper.CONVERSATIONS_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }).execute();
    }

    private boolean raiseLastServerSequence(String conversationServerId, int lastServerSequence) {
        ContentValues values = new ContentValues();
        values.put("last_server_sequence", lastServerSequence);
        // Changes the row only when the stored sequence is smaller, and gives true when a row
        // changed.
        return DBHelper.getDatabase().update(DBHelper.CONVERSATIONS_TABLE, values, "conversationId = ? AND last_server_sequence < ?",
                new String[]{conversationServerId, String.valueOf(lastServerSequence)}) > 0;
    }

    private static Conversation readConversation(String conversationServerId) {
        Cursor cursor = DBHelper.getDatabase().query(DBHelper.CONVERSATIONS_TABLE, null, WHERE_CONVERSATION_ID, new String[]{String.valueOf(conversationServerId)}, null, null, null);
        try {
            // Builds the conversation from the first matching row, or gives null when there is
            // none. The cursor is closed in every case.
            return cursor.moveToFirst() ? new Conversation(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    private static ContentValues toValues(Conversation conversation) {
        ContentValues values = new ContentValues();
        values.put("conversationId", conversation.getConversationServerId());
        values.put("brandId", conversation.getBrandId());
        values.put("targetId", conversation.getTargetId());
        // A null state is stored as CLOSE, a null TTR type as 0, and a null close reason as -1.
        values.put("state", conversation.getState() == null ? ConversationState.CLOSE.ordinal() : conversation.getState().ordinal());
        values.put("request_id", conversation.getRequestId());
        values.put("last_server_sequence", conversation.getLastServerSequence());
        values.put("assignedAgentId", conversation.getAssignedAgentServerId());
        values.put("ttr_type", conversation.getConversationTTRType() == null ? 0 : conversation.getConversationTTRType().ordinal());
        values.put("showed_csat", conversation.isShowedCSAT().getCsatValue());
        values.put("close_time", conversation.getCloseTime());
        values.put("close_reason", conversation.getCloseReason() == null ? -1 : conversation.getCloseReason().ordinal());
        values.put("unread_msg", conversation.getUnreadMessages());
        values.put("start_time", conversation.getStartTs());
        values.put("updating_in_progress_semaphore", conversation.getUpdateInProgress());
        return values;
    }
}
