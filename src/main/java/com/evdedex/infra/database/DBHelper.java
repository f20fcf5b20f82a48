/*
 * Creates and hands out the SDK's single SQLite database. getInstance builds one helper lazily
 * from Infra's application context, getDatabase opens it for writing, and reset closes it so that
 * the next getInstance builds a new helper. On a first open, onCreate makes the conversations,
 * messages and users tables and the files table from FilesTable. getInstance and reset are
 * synchronized on the class, and getDatabase reaches the instance only through getInstance.
 */
package com.evdedex.infra.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdedex.infra.Infra;
import com.evdedex.infra.database.tables.FilesTable;

/**
 * The SDK's SQLite database: conversations, messages, files and users.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "evdedex_messaging.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
     * this one is higher; onCreate runs only when the database does not exist yet.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String CONVERSATIONS_TABLE = "conversations";
    public static final String MESSAGES_TABLE = "messages";
    public static final String USERS_TABLE = "users";

    /**
     * One helper shared by every caller, read and replaced only under the class lock in
     * getInstance and reset.
     */
    private static DBHelper sInstance;

    private DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Needs Infra to be initialized, for its application context.
     */
    public static synchronized DBHelper getInstance() {
        if (sInstance == null) {
            sInstance = new DBHelper(Infra.instance.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Closes the database, so that the next getInstance opens it for Infra's current context.
     */
    public static synchronized void reset() {
        if (sInstance != null) {
            // Closing before clearing releases the open connection, so an SQLiteDatabase that a
            // caller got earlier from getDatabase is closed as well.
            sInstance.close();
            sInstance = null;
        }
    }

    public static SQLiteDatabase getDatabase() {
        // The first call creates the file and runs onCreate, which is disk work on the calling
        // thread.
        return getInstance().getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Numeric columns whose value is not known yet start at -1 or 0 by default. conversationId
        // is UNIQUE, so a plain insert of an id that is already stored fails.
        db.execSQL("CREATE TABLE " + CONVERSATIONS_TABLE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "conversationId TEXT UNIQUE, "
                + "brandId TEXT, "
                + "targetId TEXT, "
                + "state INTEGER, "
                + "request_id INTEGER DEFAULT -1, "
                + "last_server_sequence INTEGER DEFAULT -1, "
                + "assignedAgentId TEXT, "
                + "ttr_type INTEGER DEFAULT 0, "
                + "showed_csat INTEGER DEFAULT -1, "
                + "close_time INTEGER DEFAULT -1, "
                + "close_reason INTEGER DEFAULT -1, "
                + "unread_msg INTEGER DEFAULT 0, "
                + "start_time INTEGER DEFAULT 0, "
                + "updating_in_progress_semaphore INTEGER DEFAULT 0)");
        // eventId is UNIQUE, so the same message event cannot be stored as two rows.
        db.execSQL("CREATE TABLE " + MESSAGES_TABLE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "eventId TEXT UNIQUE, "
                + "dialogId TEXT, "
                + "targetId TEXT, "
                + "originatorId TEXT, "
                + "text TEXT, "
                + "contentType TEXT, "
                + "type INTEGER, "
                + "status INTEGER, "
                + "serverSequence INTEGER DEFAULT -1, "
                + "timeStamp INTEGER, "
                + "encryptVer INTEGER DEFAULT 0)");
        // One row per sender, keyed by originatorId.
        db.execSQL("CREATE TABLE " + USERS_TABLE + " ("
                + "originatorId TEXT PRIMARY KEY, "
                + "brandId TEXT, "
                + "firstName TEXT, "
                + "lastName TEXT, "
                + "nickname TEXT, "
                + "avatarUrl TEXT, "
                + "description TEXT, "
                + "userType INTEGER)");
        // Its rows point at a message through relatedMessageRowID.
        db.execSQL(FilesTable.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only one so far.
    }
}
