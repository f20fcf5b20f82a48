/*
 * Carries an agent's names, avatar URL, employee id and nickname to the host app. The object is
 * written to and read from a Parcel so it can travel in a broadcast intent.
 */
package com.evdedex.messaging.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The agent's details that the host app hears of.
 */
public class AgentData implements Parcelable {
    public String mFirstName;
    public String mLastName;
    public String mAvatarURL;
    public String mEmployeeId;
    public String mNickName;

    public AgentData() {
    }

    protected AgentData(Parcel in) {
        // The fields are read in the same order that writeToParcel writes them. Reordering or
        // adding a field in one method and not the other would shift every value after it.
        mFirstName = in.readString();
        mLastName = in.readString();
        mAvatarURL = in.readString();
        mEmployeeId = in.readString();
        mNickName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mFirstName);
        dest.writeString(mLastName);
        dest.writeString(mAvatarURL);
        dest.writeString(mEmployeeId);
        dest.writeString(mNickName);
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds only strings and no file descriptors.
        return 0;
    }

    /**
     * Android needs this static CREATOR to rebuild AgentData from a Parcel on the receiving side.
     */
    public static final Creator<AgentData> CREATOR = new Creator<AgentData>() {
        @Override
        public AgentData createFromParcel(Parcel in) {
            return new AgentData(in);
        }

        @Override
        public AgentData[] newArray(int size) {
            return new AgentData[size];
        }
    };
}
