/*
 * Holds a user's display profile (names, nickname, avatar URL, description and user type) together
 * with the brand id. The public constructor copies an API UserProfile and leaves the brand unset,
 * so setBrandID fills it in. The package-private constructor rebuilds a profile from a users-table
 * row of the shape that AmsUsers.updateUserProfile writes.
 */
package com.evdedex.messaging.model;

import android.database.Cursor;

import com.evdedex.api.ams.userprofile.UserProfile;

/**
 * A user's profile as the SDK stores it, for the brand it came from.
 */
public class MessagingUserProfile {
    private final String mOriginatorId;
    private final String mFirstName;
    private final String mLastName;
    private final String mNickname;
    private final String mAvatarUrl;
    private final String mDescription;
    private final UserProfile.UserType mUserType;
    /**
     * Not final, because the UserProfile constructor leaves it null. setBrandID must run before
     * storing if the brandId column should hold a value.
     */
    private String mBrandId;

    public MessagingUserProfile(UserProfile userProfile) {
        mOriginatorId = userProfile.getUserId();
        mFirstName = userProfile.getFirstName();
        mLastName = userProfile.getLastName();
        mNickname = userProfile.getNickname();
        mAvatarUrl = userProfile.getAvatarUrl();
        mDescription = userProfile.getDescription();
        mUserType = userProfile.getUserType();
    }

    /**
     * Each column is found by name, so the order of the columns in the row does not matter. The
     * brand is read back from the row rather than set afterwards.
     */
    MessagingUserProfile(Cursor cursor) {
        mOriginatorId = cursor.getString(cursor.getColumnIndex("originatorId"));
        mBrandId = cursor.getString(cursor.getColumnIndex("brandId"));
        mFirstName = cursor.getString(cursor.getColumnIndex("firstName"));
        mLastName = cursor.getString(cursor.getColumnIndex("lastName"));
        mNickname = cursor.getString(cursor.getColumnIndex("nickname"));
        mAvatarUrl = cursor.getString(cursor.getColumnIndex("avatarUrl"));
        mDescription = cursor.getString(cursor.getColumnIndex("description"));
        int userType = cursor.getInt(cursor.getColumnIndex("userType"));
        // -1 turns back into null, as on the write side. Any other number indexes values() by
        // ordinal. For example, a stored 1 gives values()[1], so reordering the UserType constants
        // changes what existing rows mean, and a number past the last constant throws
        // ArrayIndexOutOfBoundsException.
        mUserType = userType == -1 ? null : UserProfile.UserType.values()[userType];
    }

    public String getOriginatorId() {
        return mOriginatorId;
    }

    public String getBrandId() {
        return mBrandId;
    }

    public void setBrandID(String brandId) {
        mBrandId = brandId;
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

    public UserProfile.UserType getUserType() {
        return mUserType;
    }
}
