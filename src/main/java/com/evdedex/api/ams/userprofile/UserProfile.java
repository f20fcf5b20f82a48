/*
 * Holds the fields of a profile as read from JSON, each one null when the server left it out. The
 * user type is set afterwards by the caller.
 */
package com.evdedex.api.ams.userprofile;

import org.json.JSONObject;

/**
 * A user's public profile as the server gives it.
 */
public class UserProfile {

    public enum UserType {
        CONSUMER,
        AGENT,
        SYSTEM
    }

    private final String mUserId;
    private final String mFirstName;
    private final String mLastName;
    private final String mNickname;
    private final String mAvatarUrl;
    private final String mDescription;
    /**
     * Not read from JSON and not final, so it is null until setUserType is called.
     */
    private UserType mUserType;

    /**
     * Reads only the six string fields, and missing ones are null rather than empty strings.
     */
    public UserProfile(JSONObject json) {
        mUserId = json.optString("userId", null);
        mFirstName = json.optString("firstName", null);
        mLastName = json.optString("lastName", null);
        mNickname = json.optString("nickname", null);
        mAvatarUrl = json.optString("avatarUrl", null);
        mDescription = json.optString("description", null);
    }

    public String getUserId() {
        return mUserId;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getNickname() {
        return mNickname;
    }

    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    public String getDescription() {
        return mDescription;
    }

    public UserType getUserType() {
        return mUserType;
    }

    public void setUserType(UserType userType) {
        mUserType = userType;
    }
}
