/*
 * Carries a conversation id and its optional close reason across a Parcel, writing the reason as
 * its ordinal and -1 for none.
 */
package com.evdedex.api.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.evdedex.api.ams.cm.types.CloseReason;

/**
 * The conversation that a started or resolved event tells the host app about.
 */
public class LPConversationData implements Parcelable {
    private final String mId;
    private CloseReason mCloseReason;

    public LPConversationData(String id) {
        mId = id;
    }

    /**
     * Reads in the same order writeToParcel writes, the id first and then the reason's ordinal, so
     * 2 comes back as SYSTEM and -1 as null.
     */
    protected LPConversationData(Parcel in) {
        mId = in.readString();
        int closeReason = in.readInt();
        mCloseReason = closeReason == -1 ? null : CloseReason.values()[closeReason];
    }

    public String getId() {
        return mId;
    }

    public CloseReason getCloseReason() {
        return mCloseReason;
    }

    public void setCloseReason(CloseReason closeReason) {
        mCloseReason = closeReason;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        // Reordering CloseReason's constants would change the ordinals and misread parcels that
        // were written earlier.
        dest.writeInt(mCloseReason == null ? -1 : mCloseReason.ordinal());
    }

    /**
     * Android uses CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<LPConversationData> CREATOR = new Creator<LPConversationData>() {
        @Override
        public LPConversationData createFromParcel(Parcel in) {
            return new LPConversationData(in);
        }

        @Override
        public LPConversationData[] newArray(int size) {
            return new LPConversationData[size];
        }
    };
}
