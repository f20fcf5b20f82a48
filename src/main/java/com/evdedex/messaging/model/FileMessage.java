package com.evdedex.messaging.model;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.evdedex.infra.database.tables.FilesTable;

/**
 * A file attached to a message, with its preview, local path, remote (swift) path and load status.
 * Changes are reported as a Bundle keyed by the EXTRA_* names.
 */
public class FileMessage {
    public final static String EXTRA_PREVIEW = "EXTRA_PREVIEW";
    public final static String EXTRA_LOCAL_URL = "EXTRA_LOCAL_URL";
    public final static String EXTRA_LOAD_STATUS = "EXTRA_LOAD_STATUS";
    public final static String EXTRA_FILE_ROW_ID = "EXTRA_FILE_ROW_ID";

    // Flag whether full image exists
    public final static String EXTRA_FULL_IMAGE_EXISTS = "EXTRA_FULL_IMAGE_EXISTS";
    public final static String EXTRA_PREVIEW_IMAGE_EXISTS = "EXTRA_PREVIEW_IMAGE_EXISTS";

    private long mFileRowId;
    private long mRelatedMessageRowID;


    private String mPreview;
    private String mLocalUrl;
    private String mFileType;
    private String mSwiftPath;
    private FilesTable.LoadStatus mLoadStatus;

    public FileMessage(String msg, String fileMimeType, String localUrl, String swiftPath, long messageRowId){
        mPreview = msg;
        mFileType = fileMimeType;
        mLocalUrl = localUrl;
        mLoadStatus = FilesTable.LoadStatus.NOT_STARTED;
        mRelatedMessageRowID = messageRowId;
        mSwiftPath = swiftPath;
    }

    /**
     * Returns null for a null cursor or a row without relatedMessageRowID.
     */
    public static FileMessage fromCursor(Cursor c){
        if(c != null && c.getColumnIndex("relatedMessageRowID") != -1)
            return new FileMessage(c);
        return null;
    }

    private FileMessage(Cursor c){
        final int columnIndexFileRowId = c.getColumnIndex("file_row_id");
        // Joined queries expose file_row_id; otherwise the row's own _id is the file row id.
        if(columnIndexFileRowId != -1){
            mFileRowId = c.getLong(columnIndexFileRowId);
        } else {
            mFileRowId = c.getLong(c.getColumnIndex("_id"));
        }


        mRelatedMessageRowID = c.getLong(c.getColumnIndex("relatedMessageRowID"));

        mPreview = c.getString(c.getColumnIndex("preview"));
        mFileType = c.getString(c.getColumnIndex("fileType"));
        mLocalUrl = c.getString(c.getColumnIndex("localUrl"));
        // loadStatus is stored as an ordinal and sent the same way in EXTRA_LOAD_STATUS, so
        // reordering LoadStatus changes stored and sent values.
        mLoadStatus = FilesTable.LoadStatus.values()[c.getInt(c.getColumnIndex("loadStatus"))];
        mSwiftPath = c.getString(c.getColumnIndex("swiftPath"));
    }

    public String getPreview(){
        return mPreview;
    }
    public String getSwiftPath(){
        return mSwiftPath;
    }

    public String getFileType(){
        return mFileType;
    }

    public String getLocalUrl(){
        return mLocalUrl;
    }

    public long getFileRowId(){
        return mFileRowId;
    }

    public long getRelatedMessageRowID(){
        return mRelatedMessageRowID;
    }

    public FilesTable.LoadStatus getLoadStatus(){
        return mLoadStatus;
    }


    /**
     * Compares given File message to the current one and returns the differences as bundle.
     * If nothing changed - the bundle will be empty.
     * @param fileMessage - The new File message
     * @return bundle - with updated parameter value mapped by its parameter name. If nothing changed - bundle will be empty.
     */
    public Bundle update(FileMessage fileMessage){
        Bundle bundle = new Bundle();
        // A null argument yields an empty bundle.
        if(fileMessage != null){

            // Check for file row id changes
            if(mFileRowId != fileMessage.getFileRowId()){
                mFileRowId = fileMessage.getFileRowId();
                bundle.putLong(EXTRA_FILE_ROW_ID, mFileRowId);
            }

            // flag indicating that the preview or full image were modified here
            boolean imageChanges = false;

            // Check for preview changes
            if(!TextUtils.equals(mPreview, fileMessage.getPreview())){
                mPreview = fileMessage.getPreview();
                bundle.putString(EXTRA_PREVIEW, mPreview);
                imageChanges = true;
            }

            // Check for local url changes
            if(!TextUtils.equals(mLocalUrl, fileMessage.getLocalUrl())){
                mLocalUrl = fileMessage.getLocalUrl();
                bundle.putString(EXTRA_LOCAL_URL, mLocalUrl);
                imageChanges = true;
            }

            // Check for load status changes
            if(mLoadStatus != fileMessage.getLoadStatus()){
                mLoadStatus = fileMessage.getLoadStatus();
                bundle.putInt(EXTRA_LOAD_STATUS, mLoadStatus.ordinal());
            }

            // Check for swift path changes
            if(!TextUtils.equals(mSwiftPath, fileMessage.getSwiftPath())){
                // The swift path is updated but never put in the bundle, so a change to it alone
                // returns an empty bundle.
                mSwiftPath = fileMessage.getSwiftPath();
            }

            // check if an image exists
            if(!bundle.isEmpty() && !imageChanges) {
                if (!TextUtils.isEmpty(mLocalUrl)) {
                    // we have a local url for an image so we will load it
                    bundle.putBoolean(EXTRA_FULL_IMAGE_EXISTS, true);
                } else if (!TextUtils.isEmpty(mPreview)) {
                    // no full image but we have a preview
                    bundle.putBoolean(EXTRA_PREVIEW_IMAGE_EXISTS, true);
                }
            }
        }
        return bundle;
    }


    /**
     * Creates a bundle with all of the file's current values
     * @return bundle with all values
     */
    public Bundle getAllFileChanges(){
        // Unlike update, this always includes every key, even when a value is null.
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_PREVIEW, mPreview);
        bundle.putString(EXTRA_LOCAL_URL, mLocalUrl);
        bundle.putLong(EXTRA_FILE_ROW_ID, mFileRowId);

        // if there is a local url we save that an image exists in order to load it
        if (!TextUtils.isEmpty(mLocalUrl)) {
            bundle.putBoolean(EXTRA_FULL_IMAGE_EXISTS, true);
        } else if (!TextUtils.isEmpty(mPreview)) {
            bundle.putBoolean(EXTRA_PREVIEW_IMAGE_EXISTS, true);
        }

        bundle.putInt(EXTRA_LOAD_STATUS, mLoadStatus.ordinal());
        return bundle;
    }
}
