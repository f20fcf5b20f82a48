/*
 * Asks for a download URL for a file, sending its relative path as body.relativePath.
 */
package com.evdedex.api.ams.ms;

import org.json.JSONException;
import org.json.JSONObject;

public class GenerateURLForDownloadFile extends BaseGenerateURL {
    public static final String GENERATE_URL_FOR_DOWNLOAD_FILE_TYPE = ".ams.ms.GenerateURLForDownloadFile";
    public static final String RELATIVE_PATH = "relativePath";
    String mRelativePath;


    public GenerateURLForDownloadFile(String path) {
        this.mRelativePath = path;
    }

    @Override
    protected String getMessageType() {
        return GENERATE_URL_FOR_DOWNLOAD_FILE_TYPE;
    }

    @Override
    protected void toJson(JSONObject json) throws JSONException {
        // This local object shadows the inherited body field, so only relativePath is sent; a null
        // path leaves the key out.
        JSONObject body = new JSONObject();
        body.put(RELATIVE_PATH, mRelativePath);
        json.put("body", body);
    }
}
