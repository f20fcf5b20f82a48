/*
 * Reads a hosted-file message from a content event. Unlike the publishable kinds it has no
 * getMessage, so it only exposes what it read.
 */
package com.evdedex.api.ams.ms.types;

import com.evdedex.api.ams.ms.types.events.BasePublishMessage;

import org.json.JSONObject;

/**
 * A hosted file: {"caption","relativePath","fileType","preview"}, the preview being base64.
 */
public class FilePublishMessage extends BasePublishMessage {
    public static final String CAPTION = "caption";
    public static final String RELATIVE_PATH = "relativePath";
    public static final String FILE_TYPE = "fileType";
    public static final String PREVIEW = "preview";

    private final String mCaption;
    private final String mRelativePath;
    private final String mFileType;
    private final String mPreview;

    public FilePublishMessage(JSONObject message) {
        // A null message is read as an empty object, so the caption, path and type become empty
        // strings.
        JSONObject json = message != null ? message : new JSONObject();
        mCaption = json.optString(CAPTION);
        mRelativePath = json.optString(RELATIVE_PATH);
        mFileType = json.optString(FILE_TYPE);
        // The preview is the one field that defaults to null, so a missing preview differs from an
        // empty one.
        mPreview = json.optString(PREVIEW, null);
    }

    public String getRelativePath() {
        return mRelativePath;
    }

    public String getFileType() {
        return mFileType;
    }

    public String getPreview() {
        return mPreview;
    }

    @Override
    public PublishMessageType getType() {
        return PublishMessageType.FILE;
    }

    @Override
    public String getMessageText() {
        // The caption stands for the file in the conversation's text.
        return mCaption;
    }
}
