/*
 * Reads and writes user profiles in the users table, keyed by originator id, and wraps each access
 * in a DataBaseCommand. getUserById hands back a command that has not run yet, so the caller
 * decides when to run it. updateUserProfile builds its insert and runs it at once. The userType
 * column holds the enum ordinal, or -1 for no type, and the cursor constructor of
 * MessagingUserProfile turns that number back into a type.
 */
package com.evdedex.messaging.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evdedex.infra.database.DBHelper;
import com.evdedex.infra.database.DataBaseCommand;

/**
 * The users' profiles in the database, by originator id.
 */
public class AmsUsers {

    public DataBaseCommand<MessagingUserProfile> getUserById(final String userId) {
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<MessagingUserProfile>() {
            @Override
            public MessagingUserProfile query() {
                // Null columns select every column, so the cursor holds all the fields that the
                // profile constructor reads by name.
                Cursor cursor = DBHelper.getDatabase().query(DBHelper.USERS_TABLE, null, "originatorId = ?", new String[]{String.valueOf(userId)}, null, null, null);
                try {
                    // Only the first matching row is used, and no match gives null instead of a
                    // profile.
                    return cursor.moveToFirst() ? new MessagingUserProfile(cursor) : null;
                } finally {
                    // Closing in finally frees the cursor even when building the profile throws.
                    cursor.close();
                }
            }
        });
    }

    /**
     * Stores the profile in the background, in place of any older one of the same user.
     */
    public void updateUserProfile(final MessagingUserProfile userProfile) {
        new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Long>() {
            @Override
            public Long query() {
                ContentValues values = new ContentValues();
                values.put("originatorId", userProfile.getOriginatorId());
                values.put("brandId", userProfile.getBrandId());
                values.put("firstName", userProfile.getFirstName());
                values.put("lastName", userProfile.getLastName());
                values.put("nickname", userProfile.getNickname());
                values.put("avatarUrl", userProfile.getAvatarUrl());
                values.put("description", userProfile.getDescription());
                // A null type is stored as -1, so it cannot clash with a real ordinal, which
                // starts at 0.
                values.put("userType", userProfile.getUserType() == null ? -1 : userProfile.getUserType().ordinal());
                // With CONFLICT_REPLACE, SQLite deletes any row that would break a unique
                // constraint and then inserts this one. The command's result is the new row id, or
                // -1 on failure.
                return DBHelper.getDatabase().insertWithOnConflict(DBHelper.USERS_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }).execute();
    }
}
