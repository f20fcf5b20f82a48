package com.evdedex.infra.database.tables;

/**
 * The files of file messages, each tied to its message row.
 */
public class FilesTable {
    public static final String TABLE_NAME = "files";

    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "relatedMessageRowID INTEGER, "
            + "preview TEXT, "
            + "fileType TEXT, "
            + "localUrl TEXT, "
            + "loadStatus INTEGER, "
            + "swiftPath TEXT)";

    /**
     * Load status of a file, stored as its ordinal.
     */
    public enum LoadStatus {
        NOT_STARTED,
        IN_PROGRESS,
        COMPLETED,
        FAILED
    }
}
