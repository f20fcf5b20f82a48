/*
 * Asks for an upload URL, describing the file by its type and size in body.fileType and
 * body.fileSize.
 */
package com.evdedex.api.ams.ms;

import org.json.JSONException;
import org.json.JSONObject;

public class GenerateURLForUploadFile extends BaseGenerateURL {
    public static final String GENERATE_URL_FOR_UPLOAD_FILE_TYPE = ".ams.ms.GenerateURLForUploadFile";
    public static final String FILE_SIZE = "fileSize";
    public static final String FILE_TYPE = "fileType";
    String fileType;
    int fileSize;

    public GenerateURLForUploadFile(String fileType, int fileSize) {
        this.fileType = fileType;
        this.fileSize = fileSize;
    }

    @Override
    protected String getMessageType() {
        return GENERATE_URL_FOR_UPLOAD_FILE_TYPE;
    }

    @Override
    protected void toJson(JSONObject json) throws JSONException {
        JSONObject body = new JSONObject();
        body.put(FILE_TYPE, fileType);
        // The size is sent as text, so 2048 becomes "2048"; the local body object shadows the
        // inherited body field.
        body.put(FILE_SIZE, String.valueOf(fileSize));
        json.put("body", body);
    }
}
