/*
 * Stores, updates and reads chat messages and their file rows in the SQLite messages table, doing
 * each public operation's database work inside a DataBaseCommand that is either returned for the
 * caller to execute or executed at once. storeMessage is the shared upsert: it updates by event id
 * first and inserts only when no row matched, and its -1 result tells addMessage and
 * addQueriedMessage to skip the new-message broadcast and the file row. State changes by sequence
 * all go through setStateOfSequences, keyed by conversation, server sequence and an originator
 * filter. Most writes end in notifyChanged, which broadcasts the affected target id so listeners
 * reload.
 */
package com.evdedex.messaging.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.evdedex.api.ams.aam.ContentEventNotification;
import com.evdedex.api.ams.aam.Event;
import com.evdedex.api.ams.ms.QueryMessages;
import com.evdedex.api.ams.ms.types.ContentType;
import com.evdedex.api.ams.ms.types.FilePublishMessage;
import com.evdedex.api.ams.ms.types.events.BasePublishMessage;
import com.evdedex.infra.Infra;
import com.evdedex.infra.database.DBHelper;
import com.evdedex.infra.database.DataBaseCommand;
import com.evdedex.infra.database.tables.FilesTable;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.utils.EncryptionVersion;
import com.evdedex.infra.utils.ImageUtils;
import com.evdedex.infra.utils.LocalBroadcast;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.commands.DeliveryStatusUpdateCommand;
import com.evdedex.messaging.network.MessageTimeoutQueue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The messages in the database. Writes made with updateUI broadcast BROADCAST_AMS_MESSAGES_CHANGED
 * for the target, so that its screen reloads; a new message of an agent broadcasts
 * BROADCAST_NEW_AGENT_MESSAGE.
 */
public class AmsMessages {
    private static final String TAG = AmsMessages.class.getSimpleName();

    public static final String BROADCAST_AMS_MESSAGES_CHANGED = "BROADCAST_AMS_MESSAGES_CHANGED";
    public static final String BROADCAST_NEW_AGENT_MESSAGE = "BROADCAST_NEW_AGENT_MESSAGE";
    public static final String EXTRA_TARGET_ID = "EXTRA_TARGET_ID";
    public static final String EXTRA_MESSAGE_TEXT = "EXTRA_MESSAGE_TEXT";
    /**
     * Status string compared in updateReceivedState, where any other value maps to RECEIVED; it is
     * also the status sent to the server by sendReadAckOnMessages.
     */
    public static final String ACCEPT_STATUS_READ = "READ";
    /**
     * Shared selection for the single bound event id; used by storeMessage, updateOnMessageAck and
     * notifyChangedOfEvent.
     */
    private static final String WHERE_EVENT_ID = "eventId = ?";

    private final Messaging mController;
    public final MessageTimeoutQueue mMessageTimeoutQueue;
    public final FormsManager mFormsManager = new FormsManager();

    public AmsMessages(Messaging controller) {
        mController = controller;
        mMessageTimeoutQueue = new MessageTimeoutQueue(controller);
    }

    /**
     * Stores the message; one whose event id is stored already is updated in place. Gives the new
     * row id, or -1 for an update.
     */
    public DataBaseCommand<Long> addMessage(final String targetId, final MessagingChatMessage message, final boolean updateUI) {
        // notifyChanged fires for both insert and update, but the new-agent broadcast needs a real
        // row id, so an update of an already stored event never announces the message twice.
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Long>() {
            @Override
            public Long query() {
                long rowId = storeMessage(targetId, message);
                if (updateUI) {
                    notifyChanged(targetId);
                }
                // All three must hold: for example, a stored agent message in RECEIVED state that
                // was newly inserted broadcasts; the same event arriving again updates, gets -1
                // and stays silent. SQLiteDatabase.insert also returns -1 on failure, so a failed
                // insert is silent too.
                if (rowId != -1 && message.getMessageType().isAgent() && message.getMessageState() == MessagingChatMessage.MessageState.RECEIVED) {
                    Bundle extras = new Bundle();
                    extras.putString(EXTRA_TARGET_ID, targetId);
                    extras.putString(EXTRA_MESSAGE_TEXT, message.getMessage());
                    LocalBroadcast.sendBroadcast(BROADCAST_NEW_AGENT_MESSAGE, extras);
                }
                return rowId;
            }
        });
    }

    /**
     * Stores the events of a messages query: content events as messages (with their files), and
     * accept statuses on the consumer's messages.
     */
    public DataBaseCommand<Void> addMultipleMessages(final QueryMessages.Response response, final String originatorId, final String brandId, final String targetId, final String conversationId, final long clockDiff, final boolean updateUI) {
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Void>() {
            @Override
            public Void query() {
                // All events are written in one transaction: if any step throws,
                // setTransactionSuccessful is never reached and endTransaction rolls back every
                // event of the response.
                SQLiteDatabase db = DBHelper.getDatabase();
                db.beginTransaction();
                try {
                    for (ContentEventNotification notification : response.getBody()) {
                        // Accept statuses change the state of the consumer's already stored
                        // messages of this conversation; they add no rows.
                        if (notification.event.type == Event.Types.AcceptStatusEvent) {
                            updateReceivedState(conversationId, notification.event.sequenceList, notification.event.status);
                        } else if (notification.event.type == Event.Types.ContentEvent && notification.event.message != null) {
                            addQueriedMessage(notification, originatorId, targetId, conversationId, clockDiff);
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                LPMobileLog.d(TAG, "addMultipleMessages: " + response.getBody().length + " events of " + conversationId + " for " + brandId);
                // The broadcast comes after endTransaction, so listeners reading the table see the
                // committed rows.
                if (updateUI) {
                    notifyChanged(targetId);
                }
                return null;
            }
        });
    }

    /**
     * Builds a message from one queried content event and upserts it; a file row is added only for
     * a newly inserted FILE message.
     */
    private void addQueriedMessage(ContentEventNotification notification, String originatorId, String targetId, String conversationId, long clockDiff) {
        BasePublishMessage publishMessage = notification.event.message;
        // Empty TEXT messages are dropped; other publish types are kept even with empty text.
        if (publishMessage.getType() == BasePublishMessage.PublishMessageType.TEXT && TextUtils.isEmpty(publishMessage.getMessageText())) {
            return;
        }
        ContentType contentType = ContentType.fromString(notification.event.contentType);
        // The event counts as the consumer's when its originator equals the given originatorId: it
        // gets a consumer type and SENT; otherwise an agent type and RECEIVED.
        boolean fromConsumer = TextUtils.equals(notification.originatorId, originatorId);
        // The server timestamp is shifted by clockDiff: a server time of 1000 with clockDiff -200
        // is stored as 800.
        MessagingChatMessage message = new MessagingChatMessage(notification.originatorId, publishMessage.getMessageText(),
                notification.serverTimestamp + clockDiff, conversationId, notification.eventId,
                fromConsumer ? MessagingChatMessage.MessageType.getMessageTypeForConsumer(contentType) : MessagingChatMessage.MessageType.getMessageTypeForAgent(contentType),
                fromConsumer ? MessagingChatMessage.MessageState.SENT : MessagingChatMessage.MessageState.RECEIVED,
                notification.sequence, contentType.getText(), EncryptionVersion.NONE);
        long rowId = storeMessage(targetId, message);
        // Re-running the same query updates existing rows and returns -1, so file rows are not
        // duplicated.
        if (rowId != -1 && publishMessage.getType() == BasePublishMessage.PublishMessageType.FILE) {
            storeFile(rowId, (FilePublishMessage) publishMessage, targetId);
        }
    }

    /**
     * Gives the time of the earliest stored message, or now when there is none.
     */
    public DataBaseCommand<Long> getTimeOfFirstMessage() {
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Long>() {
            @Override
            public Long query() {
                // MIN over an empty table still gives one row holding NULL, which the isNull check
                // turns into the current time.
                Cursor cursor = DBHelper.getDatabase().rawQuery("SELECT MIN(timeStamp) FROM " + DBHelper.MESSAGES_TABLE, null);
                try {
                    return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : System.currentTimeMillis();
                } finally {
                    cursor.close();
                }
            }
        });
    }

    /**
     * Gives true when the welcome message is stored.
     */
    public DataBaseCommand<Boolean> isFirstMessageExists() {
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Boolean>() {
            @Override
            public Boolean query() {
                // Types are stored as enum ordinals, so this matches rows whose type column equals
                // BRAND's ordinal.
                return countMessages("type = ?", String.valueOf(MessagingChatMessage.MessageType.BRAND.ordinal())) > 0;
            }
        });
    }

    /**
     * Marks the target's unread agent messages read, and tells the server so, by conversation.
     */
    public void sendReadAckOnMessages(final String brandId, final String targetId, final String originatorId) {
        // The command is executed at once and its returned map is not read here.
        new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Map<String, List<Integer>>>() {
            @Override
            public Map<String, List<Integer>> query() {
                Map<String, List<Integer>> unread = new LinkedHashMap<>();
                // Selects the target's messages still in RECEIVED state that did not come from
                // originatorId, leaving out rows with a negative sequence, ordered by sequence so
                // each list stays ascending.
                Cursor cursor = DBHelper.getDatabase().query(DBHelper.MESSAGES_TABLE, new String[]{"dialogId", "serverSequence"},
                        "targetId = ? AND status = ? AND originatorId != ? AND serverSequence >= 0",
                        new String[]{targetId, String.valueOf(MessagingChatMessage.MessageState.RECEIVED.ordinal()), String.valueOf(originatorId)},
                        null, null, "serverSequence");
                try {
                    while (cursor.moveToNext()) {
                        String dialogId = cursor.getString(0);
                        // Groups sequences by conversation; LinkedHashMap keeps conversations in
                        // first-seen order. Rows (d1,3), (d2,4), (d1,5) give d1 → [3,5] and d2 →
                        // [4].
                        if (!unread.containsKey(dialogId)) {
                            unread.put(dialogId, new ArrayList<Integer>());
                        }
                        unread.get(dialogId).add(cursor.getInt(1));
                    }
                } finally {
                    cursor.close();
                }
                // Per conversation, the rows are marked READ locally first, then one READ delivery
                // status is sent with all of that conversation's sequences.
                for (Map.Entry<String, List<Integer>> entry : unread.entrySet()) {
                    int[] sequences = new int[entry.getValue().size()];
                    for (int i = 0; i < sequences.length; i++) {
                        sequences[i] = entry.getValue().get(i);
                    }
                    setStateOfSequences(entry.getKey(), sequences, MessagingChatMessage.MessageState.READ, "originatorId != ?", String.valueOf(originatorId));
                    new DeliveryStatusUpdateCommand(mController.mAccountsController.getConnectionUrl(brandId), targetId, entry.getKey(), sequences)
                            .setStatus(ACCEPT_STATUS_READ).execute();
                }
                // Broadcasts only when at least one unread message was found.
                if (!unread.isEmpty()) {
                    notifyChanged(targetId);
                }
                return unread;
            }
        }).execute();
    }

    /**
     * The agent's details changed: the target's screen shows them anew.
     */
    public void updateAgentDetailsUpdated(String brandId, String conversationId) {
        LPMobileLog.d(TAG, "updateAgentDetailsUpdated: " + conversationId);
        // Passes brandId as the target id carried in the broadcast extra.
        notifyChangedInBackground(brandId);
    }

    /**
     * The conversations of a change notification are handled: the brand's screen shows them.
     */
    public void updateHandledExConversation(String brandId, boolean isUpdated) {
        LPMobileLog.d(TAG, "updateHandledExConversation: " + brandId + ", all handled = " + isUpdated);
        // Passes brandId as the target id; isUpdated only appears in the log.
        notifyChangedInBackground(brandId);
    }

    /**
     * Sets one state on every row of the conversation, whoever sent it, and broadcasts even when
     * no row matched.
     */
    public void updateAllMessagesStateByConversationID(final String targetId, final String conversationId, final MessagingChatMessage.MessageState state) {
        new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Integer>() {
            @Override
            public Integer query() {
                ContentValues values = new ContentValues();
                values.put("status", state.ordinal());
                int count = DBHelper.getDatabase().update(DBHelper.MESSAGES_TABLE, values, "dialogId = ?", new String[]{conversationId});
                notifyChanged(targetId);
                return count;
            }
        }).execute();
    }

    /**
     * Moves rows from a temporary conversation id to the server's id; it broadcasts nothing and is
     * returned for the caller to execute.
     */
    public DataBaseCommand<Integer> updateMessagesConversationServerID(final String tempConversationId, final String conversationServerId) {
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Integer>() {
            @Override
            public Integer query() {
                ContentValues values = new ContentValues();
                values.put("dialogId", conversationServerId);
                return DBHelper.getDatabase().update(DBHelper.MESSAGES_TABLE, values, "dialogId = ?", new String[]{tempConversationId});
            }
        });
    }

    /**
     * The server took the message: it gets its sequence and the sent state.
     */
    public void updateOnMessageAck(final String targetId, final String conversationId, final String eventId, final int serverSequence) {
        // Matched by event id alone; besides sequence and SENT state, dialogId is overwritten, so
        // the message joins the conversation named in the ack.
        new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Integer>() {
            @Override
            public Integer query() {
                ContentValues values = new ContentValues();
                values.put("serverSequence", serverSequence);
                values.put("status", MessagingChatMessage.MessageState.SENT.ordinal());
                values.put("dialogId", conversationId);
                int count = DBHelper.getDatabase().update(DBHelper.MESSAGES_TABLE, values, WHERE_EVENT_ID, new String[]{eventId});
                notifyChanged(targetId);
                return count;
            }
        }).execute();
    }

    /**
     * An agent accepted (ACCEPT) or read (READ) the consumer's messages of these sequences.
     */
    public void updateMessageReceivedState(final String targetId, final String conversationId, final int[] sequenceList, final String status) {
        new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Integer>() {
            @Override
            public Integer query() {
                // Only the consumer's messages of these sequences change; see updateReceivedState.
                int count = updateReceivedState(conversationId, sequenceList, status);
                notifyChanged(targetId);
                return count;
            }
        }).execute();
    }

    /**
     * Sets the state of the message of this event id and type.
     */
    public void updateMessageState(final String eventId, final MessagingChatMessage.MessageType type, final MessagingChatMessage.MessageState state) {
        new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Integer>() {
            @Override
            public Integer query() {
                ContentValues values = new ContentValues();
                values.put("status", state.ordinal());
                // Matching both event id and type leaves a row of the same event id but a
                // different type untouched.
                int count = DBHelper.getDatabase().update(DBHelper.MESSAGES_TABLE, values, "eventId = ? AND type = ?",
                        new String[]{String.valueOf(eventId), String.valueOf(type.ordinal())});
                // The target is looked up from the event's row after the update, because the
                // caller does not pass it.
                notifyChangedOfEvent(eventId);
                return count;
            }
        }).execute();
    }

    /**
     * A message still pending when its time ran out turns ERROR.
     */
    public void updateMessageTimedOut(final String eventId) {
        new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Integer>() {
            @Override
            public Integer query() {
                ContentValues values = new ContentValues();
                values.put("status", MessagingChatMessage.MessageState.ERROR.ordinal());
                // The PENDING condition keeps a message that was acked in the meantime from
                // turning ERROR; then count is 0 and the log says it was acked.
                int count = DBHelper.getDatabase().update(DBHelper.MESSAGES_TABLE, values, "eventId = ? AND status = ?",
                        new String[]{String.valueOf(eventId), String.valueOf(MessagingChatMessage.MessageState.PENDING.ordinal())});
                LPMobileLog.i(TAG, "updateMessageTimedOut: " + eventId + (count > 0 ? " turned ERROR" : " was acked"));
                notifyChangedOfEvent(eventId);
                return count;
            }
        }).execute();
    }

    /**
     * Adds a file row linked to messageRowId without checking that the message row exists; tag is
     * used only in the log.
     */
    public void addFileFromPublishMessageToDB(final long messageRowId, final String tag, final FilePublishMessage filePublishMessage, final String targetId, final boolean updateUI) {
        new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Long>() {
            @Override
            public Long query() {
                long fileRowId = storeFile(messageRowId, filePublishMessage, targetId);
                LPMobileLog.d(TAG, tag + ": file row " + fileRowId + " for message row " + messageRowId);
                if (updateUI) {
                    notifyChanged(targetId);
                }
                return fileRowId;
            }
        }).execute();
    }

    /**
     * The target's latest messages, oldest first, at most limit of them.
     */
    public DataBaseCommand<List<MessagingChatMessage>> loadMessages(final String targetId, final int limit) {
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<List<MessagingChatMessage>>() {
            @Override
            public List<MessagingChatMessage> query() {
                List<MessagingChatMessage> messages = new ArrayList<>();
                // Newest rows are taken first so the limit keeps the latest ones; _id breaks ties
                // between equal timestamps.
                Cursor cursor = DBHelper.getDatabase().query(DBHelper.MESSAGES_TABLE, null, "targetId = ?", new String[]{targetId},
                        null, null, "timeStamp DESC, _id DESC", String.valueOf(limit));
                try {
                    while (cursor.moveToNext()) {
                        // Inserting at index 0 reverses the descending cursor: timestamps 1 to 10
                        // with limit 3 read as 10, 9, 8 and are returned as 8, 9, 10.
                        messages.add(0, readMessage(cursor));
                    }
                } finally {
                    cursor.close();
                }
                return messages;
            }
        });
    }

    /**
     * The selection is pasted into the SQL and must hold exactly one placeholder, bound to arg.
     */
    private int countMessages(String selection, String arg) {
        Cursor cursor = DBHelper.getDatabase().rawQuery("SELECT COUNT(*) FROM " + DBHelper.MESSAGES_TABLE + " WHERE " + selection, new String[]{arg});
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Upsert by event id, returning the new row id or -1 when an existing row was updated.
     */
    private long storeMessage(String targetId, MessagingChatMessage message) {
        SQLiteDatabase db = DBHelper.getDatabase();
        ContentValues values = new ContentValues();
        values.put("dialogId", message.getDialogId());
        values.put("originatorId", message.getOriginatorId());
        values.put("text", message.getMessage());
        values.put("contentType", message.getContentType());
        values.put("type", message.getMessageType().ordinal());
        values.put("status", message.getMessageState().ordinal());
        values.put("serverSequence", message.getServerSequence());
        values.put("timeStamp", message.getTimeStamp());
        values.put("encryptVer", message.getEncryptionVersion().ordinal());
        // The update leaves eventId and targetId out, so an existing row keeps its original
        // target; both are added only for the insert.
        if (db.update(DBHelper.MESSAGES_TABLE, values, WHERE_EVENT_ID, new String[]{String.valueOf(message.getEventId())}) > 0) {
            return -1;
        }
        values.put("eventId", message.getEventId());
        values.put("targetId", targetId);
        return db.insert(DBHelper.MESSAGES_TABLE, null, values);
    }

    /**
     * The preview is written to disk first and only its path is stored; the file row starts
     * NOT_STARTED and links to the message by relatedMessageRowID.
     */
    private long storeFile(long messageRowId, FilePublishMessage filePublishMessage, String targetId) {
        String previewPath = ImageUtils.saveBase64ToDisk(Infra.instance.getApplicationContext(), filePublishMessage.getPreview(), targetId);
        ContentValues values = new ContentValues();
        values.put("relatedMessageRowID", messageRowId);
        values.put("preview", previewPath);
        values.put("fileType", filePublishMessage.getFileType());
        values.put("loadStatus", FilesTable.LoadStatus.NOT_STARTED.ordinal());
        values.put("swiftPath", filePublishMessage.getRelativePath());
        return DBHelper.getDatabase().insert(FilesTable.TABLE_NAME, null, values);
    }

    private int updateReceivedState(String conversationId, int[] sequenceList, String status) {
        // READ maps to READ; any other status, such as ACCEPT, maps to RECEIVED.
        MessagingChatMessage.MessageState state = ACCEPT_STATUS_READ.equals(status) ? MessagingChatMessage.MessageState.READ : MessagingChatMessage.MessageState.RECEIVED;
        // The consumer id is found through the conversation's target, so only messages whose
        // originator is that consumer change.
        Conversation conversation = mController.amsConversations.getConversationFromServerIdMap(conversationId);
        String consumerId = conversation != null ? mController.getOriginatorId(conversation.getTargetId()) : null;
        return setStateOfSequences(conversationId, sequenceList, state, "originatorId = ?", String.valueOf(consumerId));
    }

    /**
     * Runs one UPDATE per sequence and sums the changed rows; an empty array changes nothing and
     * returns 0. For sequences [3,5] where only 3 exists with a matching originator, the result is
     * 1.
     */
    private int setStateOfSequences(String conversationId, int[] sequences, MessagingChatMessage.MessageState state, String originatorSelection, String originatorId) {
        int count = 0;
        ContentValues values = new ContentValues();
        values.put("status", state.ordinal());
        for (int sequence : sequences) {
            // originatorSelection must hold exactly one placeholder, bound to originatorId as the
            // third argument.
            count += DBHelper.getDatabase().update(DBHelper.MESSAGES_TABLE, values, "dialogId = ? AND serverSequence = ? AND " + originatorSelection,
                    new String[]{conversationId, String.valueOf(sequence), originatorId});
        }
        return count;
    }

    /**
     * Type and status are read back by ordinal index into the enums, so a stored value outside
     * their range throws ArrayIndexOutOfBoundsException.
     */
    private static MessagingChatMessage readMessage(Cursor cursor) {
        return new MessagingChatMessage(cursor.getString(cursor.getColumnIndex("originatorId")),
                cursor.getString(cursor.getColumnIndex("text")),
                cursor.getLong(cursor.getColumnIndex("timeStamp")),
                cursor.getString(cursor.getColumnIndex("dialogId")),
                cursor.getString(cursor.getColumnIndex("eventId")),
                MessagingChatMessage.MessageType.values()[cursor.getInt(cursor.getColumnIndex("type"))],
                MessagingChatMessage.MessageState.values()[cursor.getInt(cursor.getColumnIndex("status"))],
                cursor.getInt(cursor.getColumnIndex("serverSequence")),
                cursor.getString(cursor.getColumnIndex("contentType")),
                EncryptionVersion.fromInt(cursor.getInt(cursor.getColumnIndex("encryptVer"))));
    }

    private void notifyChangedOfEvent(String eventId) {
        // Uses the target of the first row with this event id; when no row has it, nothing is
        // broadcast.
        Cursor cursor = DBHelper.getDatabase().query(DBHelper.MESSAGES_TABLE, new String[]{"targetId"}, WHERE_EVENT_ID, new String[]{String.valueOf(eventId)}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                notifyChanged(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Runs the broadcast through a DataBaseCommand, the same way as the database work of the other
     * methods.
     */
    private void notifyChangedInBackground(final String targetId) {
        new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Void>() {
            @Override
            public Void query() {
                notifyChanged(targetId);
                return null;
            }
        }).execute();
    }

    /**
     * The broadcast carries only the target id; receivers must reload the messages themselves.
     */
    private static void notifyChanged(String targetId) {
        Bundle extras = new Bundle();
        extras.putString(EXTRA_TARGET_ID, targetId);
        LocalBroadcast.sendBroadcast(BROADCAST_AMS_MESSAGES_CHANGED, extras);
    }
}
