/*
 * Builds a request for one-time read and write tokens for a SecureForm upload, and parses the
 * reply. The constructor stores the dialog, form and invitation ids, and toJson nests them under
 * body.uploadable. The nested Response class reads the type and both tokens from body.token. The
 * request reports its own message type instead of the one from BaseGenerateURL.
 */
package com.evdedex.api.ams.cm;

import com.evdedex.api.AbstractResponse;
import com.evdedex.api.ams.ms.BaseGenerateURL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests the read/write one-time tokens for a SecureForm upload.
 *
 */
public class GeneratedUploadTokenField extends BaseGenerateURL {
    private static final String TAG = GeneratedUploadTokenField.class.getSimpleName();
    // Constants specific for this type of message.
    public static final String GENERATE_UPLOAD_TOKEN_TYPE = ".ams.ms.token.GenerateUploadToken";
    public static final String READ_OTK = "readOtk";
    public static final String WRITE_OTK = "writeOtk";
    private static final String JSON_KEY_BODY_UPLOADABLE = "uploadable";
    private static final String JSON_KEY_BODY_TYPE = "type";
    private static final String JSON_KEY_BODY_DIALOGID = "dialogId";
    private static final String JSON_KEY_BODY_FORMID = "formId";
    private static final String JSON_KEY_BODY_INVITATION_ID = "invitationId";
    private static final String JSON_VALUE_BODY_TYPE = "SecureForm";

    private String dialogId;
    private String formId;
    private String invitationId;

    /**
     * A null id is left out of the JSON, since JSONObject.put with a null value removes the key.
     */
    public GeneratedUploadTokenField(String dialogId, String formId, String invitationId) {
        this.dialogId = dialogId;
        this.formId = formId;
        this.invitationId = invitationId;
    }

    @Override
    public String getMessageType() {
        return GENERATE_UPLOAD_TOKEN_TYPE;
    }

    @Override
    protected void toJson(JSONObject json) throws JSONException {
        JSONObject dataChild = new JSONObject();
        dataChild.put(JSON_KEY_BODY_TYPE, GENERATE_UPLOAD_TOKEN_TYPE);
        // Reusing the "type" key replaces the value just written, so the uploadable object goes
        // out with type "SecureForm".
        dataChild.put(JSON_KEY_BODY_TYPE, JSON_VALUE_BODY_TYPE);
        dataChild.put(JSON_KEY_BODY_DIALOGID, this.dialogId);
        dataChild.put(JSON_KEY_BODY_FORMID, this.formId);
        dataChild.put(JSON_KEY_BODY_INVITATION_ID, this.invitationId);
        // The inherited body field receives the uploadable object and is then set as the request's
        // body.
        body.put(JSON_KEY_BODY_UPLOADABLE, dataChild);
        json.put("body", body);
    }


    public static class Response extends AbstractResponse<Response.Body> {
        public Body body = new Body();
        public static String GENERATE_UPLOAD_RESPONSE_TYPE = ".ams.ms.token.GenerateUploadToken$Response";

        /**
         * getJSONObject and getString throw JSONException if body, body.token or any of the three
         * token fields is absent, so an incomplete reply fails construction.
         */
        public Response(JSONObject obj) throws JSONException {
            super(obj);
            JSONObject parentBodyJSON = obj.getJSONObject("body");
            JSONObject innerBodyJSON = parentBodyJSON.getJSONObject("token");
            body.type = innerBodyJSON.getString(JSON_KEY_BODY_TYPE);
            body.readOtk = innerBodyJSON.getString(READ_OTK);
            body.writeOtk = innerBodyJSON.getString(WRITE_OTK);
        }

        @Override
        public Body getBody() {
            return body;
        }

        public static class Body {
            public String type;
            public String readOtk;
            public String writeOtk;
        }
    }
}
