/*
 * Holds the in-memory state of one messaging conversation, built from a database cursor row, from
 * a ConversationData value, or as a bare shell from a target and brand id. Every constructor ends
 * by creating a TTRManager for the target id, so each instance owns one. Most setters are
 * protected, so state changes come from this package or subclasses, while close reason, close
 * time, unread count, start time and the update flag are public. The pending data object is
 * created with the instance and returned by reference, so callers share and mutate it.
 */
package com.evdedex.messaging.model;

import android.database.Cursor;

import com.evdedex.api.ams.cm.types.CSAT;
import com.evdedex.api.ams.cm.types.CloseReason;
import com.evdedex.api.ams.cm.types.ConversationState;
import com.evdedex.api.ams.types.TTRType;
import com.evdedex.infra.log.LPMobileLog;

public class Conversation {
    // Log tag
    private static final String TAG = Conversation.class.getSimpleName();
    private ConversationState mConversationState;
    private String mConvServerID;
    private String mBrandId;
    private String mTargetId;
    private long mRequestId;
    private String mAssignedAgentServerId;
    private TTRType mConversationTTRType = TTRType.NORMAL;
    /**
     * -1 means no server sequence is known yet; setLastServerSequence only moves it upward from
     * here.
     */
    private int mLastServerSequence = -1;
    private TTRManager mTTRManager;
    private CSAT.CSAT_SHOW_STATUS mShowedCSAT = CSAT.CSAT_SHOW_STATUS.NO_VALUE;
    /**
     * -1 means no close time; the cursor constructor overwrites it from close_time and the
     * ConversationData constructor from endTs.
     */
    private long mCloseTime = -1;
    private int mUpdateInProgress = 0;
    /**
     * null means no close reason; the cursor constructor keeps it null when the stored value is
     * -1.
     */
    private CloseReason mCloseReason = null;

    private PendingConversationData mPendingConversationData = new PendingConversationData();
    private int mUnreadMessages;
    private long mStartTs;

    /**
     * Columns are located by name, and enum columns are stored as ordinals, so reordering the
     * ConversationState, TTRType or CloseReason constants changes how existing rows map. A stored
     * ordinal outside the enum throws ArrayIndexOutOfBoundsException.
     */
    public Conversation(Cursor cursor) {
        LPMobileLog.d("AmsConversation", "constructor2");
        mConvServerID = cursor.getString(cursor.getColumnIndex("conversationId"));
        mBrandId = cursor.getString(cursor.getColumnIndex("brandId"));
        mTargetId = cursor.getString(cursor.getColumnIndex("targetId"));
        int state = cursor.getInt(cursor.getColumnIndex("state"));
        // Ordinal lookup: a stored 0 gives the first declared ConversationState constant.
        mConversationState = ConversationState.values()[state];
        mRequestId = cursor.getLong(cursor.getColumnIndex("request_id"));
        mLastServerSequence = cursor.getInt(cursor.getColumnIndex("last_server_sequence"));
        mAssignedAgentServerId = cursor.getString(cursor.getColumnIndex("assignedAgentId"));
        int ttrType = cursor.getInt(cursor.getColumnIndex("ttr_type"));
        mConversationTTRType = TTRType.values()[ttrType];
        int csatShownStatus = cursor.getInt(cursor.getColumnIndex("showed_csat"));

        // Unlike the other enums, the CSAT status is mapped through a value lookup rather than an
        // ordinal index.
        mShowedCSAT = CSAT.CSAT_SHOW_STATUS.getShownCsatForValue(csatShownStatus);
        mCloseTime = cursor.getLong(cursor.getColumnIndex("close_time"));

        int closeReasonInt = cursor.getInt(cursor.getColumnIndex("close_reason"));
        // -1 is the marker for no close reason; any other value is used as a CloseReason ordinal.
        if (closeReasonInt != -1) {
            mCloseReason = CloseReason.values()[closeReasonInt];
        }

        mUnreadMessages = cursor.getInt(cursor.getColumnIndex("unread_msg"));

        mStartTs = cursor.getLong(cursor.getColumnIndex("start_time"));
        // Kept as a raw int, read and written unchanged through the getter and setter.
        mUpdateInProgress = cursor.getInt(cursor.getColumnIndex("updating_in_progress_semaphore"));
        mTTRManager = new TTRManager(mTargetId);
    }

    /**
     * lastServerSequence and csat are not copied, so mLastServerSequence stays -1 and mShowedCSAT
     * stays NO_VALUE; endTs becomes the close time.
     */
    public Conversation(ConversationData cd) {
        mTargetId = cd.targetId;
        mBrandId = cd.brandId;
        mConvServerID = cd.conversationId;
        mRequestId = cd.requestId;
        mConversationState = cd.state;
        mConversationTTRType = cd.conversationTTRType;
        mAssignedAgentServerId = cd.assignedAgentServerId;
        mStartTs = cd.startTs;
        mUnreadMessages = cd.unreadMessages;
        mCloseReason = cd.closeReason;
        mCloseTime = cd.endTs;
        mTTRManager = new TTRManager(mTargetId);
    }

    /**
     * Server id and state stay null and request id 0, so isConversationOpen returns false until a
     * state is set.
     */
    public Conversation(String targetId, String brandId) {
        LPMobileLog.d("AmsConversation", "constructor1");
        mTargetId = targetId;
        mBrandId = brandId;
        mTTRManager = new TTRManager(mTargetId);
    }

    /**
     * A null state counts as not open.
     */
    public boolean isConversationOpen() {
        return mConversationState == ConversationState.OPEN;
    }

    public String getConversationServerId() {
        return mConvServerID;
    }

    public String getTargetId() {
        return mTargetId;
    }

    public String getBrandId() {
        return mBrandId;
    }

    protected void setBrandId(String brandId) {
        mBrandId = brandId;
    }

    protected void setServerId(String convServerId) {
        mConvServerID = convServerId;
    }

    public ConversationState getState() {
        return mConversationState;
    }

    protected void setState(ConversationState state) {
        mConversationState = state;
    }

    public long getRequestId() {
        return mRequestId;
    }

    protected void setRequestId(long requestId) {
        mRequestId = requestId;
    }

    public String getAssignedAgentServerId() {
        return mAssignedAgentServerId;
    }

    protected void setAssignedAgentServerId(String assignedAgentServerId) {
        mAssignedAgentServerId = assignedAgentServerId;
    }

    public int getLastServerSequence() {
        return mLastServerSequence;
    }

    protected void setLastServerSequence(int lastServerSequence) {
        // Only higher values are kept: with 5 stored, passing 3 leaves 5 and passing 7 stores 7,
        // so duplicate or older sequences never move it back.
        if (lastServerSequence > mLastServerSequence) {
            mLastServerSequence = lastServerSequence;
        }
    }

    public TTRType getConversationTTRType() {
        return mConversationTTRType;
    }

    protected void setConversationTTRType(TTRType conversationTTRType) {
        LPMobileLog.d(TAG, "Setting conversation ttr type: " + conversationTTRType);
        this.mConversationTTRType = conversationTTRType;
    }

    protected TTRManager getTTRManager() {
        return mTTRManager;
    }

    /**
     * Returns the stored show status, NO_VALUE until set, and logs it on each call.
     */
    public CSAT.CSAT_SHOW_STATUS isShowedCSAT() {
        LPMobileLog.d(TAG, "isShowedCSAT:" + mShowedCSAT);
        return mShowedCSAT;
    }

    protected void setShowedCSAT(CSAT.CSAT_SHOW_STATUS showedCSAT) {
        LPMobileLog.d(TAG, "setShowedCSAT:" + showedCSAT);
        this.mShowedCSAT = showedCSAT;
    }

    public CloseReason getCloseReason() {
        return mCloseReason;
    }

    public void setCloseReason(CloseReason mCloseReason) {
        this.mCloseReason = mCloseReason;
    }

    public long getCloseTime() {
        return mCloseTime;
    }

    public void setCloseTime(long mCloseTime) {
        this.mCloseTime = mCloseTime;
    }

    public long getStartTs() {
        return mStartTs;
    }

    public int getUnreadMessages() {
        return mUnreadMessages;
    }

    public void setUnreadMessages(int unreadMessages) {
        this.mUnreadMessages = unreadMessages;
    }

    public void setStartTs(long startTs) {
        this.mStartTs = startTs;
    }

    public int getUpdateInProgress() {
        return mUpdateInProgress;
    }

    public void setUpdateInProgress(int mUpdateInProgress) {
        this.mUpdateInProgress = mUpdateInProgress;
    }

    /**
     * Returns the same instance each time, created with the conversation and never replaced.
     */
    public PendingConversationData getPendingData() {
        return mPendingConversationData;
    }
}
