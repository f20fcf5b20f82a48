/*
 * Builds a message query for one dialog, bounded by a count and a sequence range, and parses the
 * reply as an array of content events. toJson treats -1 in maxQuantity or olderThanSequence as
 * unset and omits that key, while newerThanSequence is always written. The Response wraps each
 * array element in a ContentEventNotification, keeping the server's order.
 */
package com.evdedex.api.ams.ms;

import com.evdedex.api.AbstractRequest;
import com.evdedex.api.AbstractResponse;
import com.evdedex.api.ams.aam.ContentEventNotification;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryMessages extends AbstractRequest {
    public static final String BODY = "body";
    public static final String DIALOG_ID = "dialogId";
    public static final String SEQUENCE1 = "sequence";
    public static final String MAX_QUANTITY = "maxQuantity";
    public static final String OLDER_THAN_SEQUENCE = "olderThanSequence";
    public static final String NEWER_THAN_SEQUENCE = "newerThanSequence";
    private static final String QUERY_MESSAGES_TYPE = ".ams.ms.QueryMessages";
    public static final String EVENT = "event";
    public static final String SEQUENCE = "sequence";
    public static final String ORIGINATOR_ID = "originatorId";
    public static final String SERVER_TIMESTAMP = "serverTimestamp";

    public String dialogId;
    public int maxQuantity;
    public long olderThanSequence;
    public long newerThanSequence;

    public QueryMessages(String dId, int maxQ, long olderThan, long newerThan) {
        this.dialogId = dId;
        this.maxQuantity = maxQ;
        this.olderThanSequence = olderThan;
        this.newerThanSequence = newerThan;
    }

    @Override
    public String getMessageType() {
        return QUERY_MESSAGES_TYPE;
    }

    @Override
    protected void toJson(JSONObject json) throws JSONException {
        // Writes into the inherited body field rather than a fresh object, then attaches it as the
        // request body.
        body.put(DIALOG_ID, this.dialogId);
        // For example, maxQuantity 50 with olderThanSequence -1 sends only dialogId, maxQuantity
        // and newerThanSequence.
        if (this.maxQuantity != -1){
            body.put(MAX_QUANTITY, this.maxQuantity);
        }
        if (this.olderThanSequence != -1 ){
            body.put(OLDER_THAN_SEQUENCE, this.olderThanSequence);
        }
        // Sent unconditionally, so a -1 here is transmitted as -1.
        body.put(NEWER_THAN_SEQUENCE, this.newerThanSequence);

        json.put(BODY, body);
    }


    public static class Response extends AbstractResponse {
        public static final String QUERY_MESSAGES_RESPONSE_TYPE =
                ".ams.ms.QueryMessages$Response";
        ContentEventNotification[] body; //body is array by the JSON

        public Response(JSONObject obj) throws JSONException {
            super(obj);
            // getJSONArray throws JSONException unless body is an array; an empty array yields a
            // zero-length result.
            JSONArray bodyArr = obj.getJSONArray(BODY);

            body = new ContentEventNotification[bodyArr.length()];
            for (int i = 0; i < body.length; i++) {
                // getJSONObject throws if any element is not an object, which fails the whole
                // response.
                body[i] = new ContentEventNotification(bodyArr.getJSONObject(i));
            }
        }

        @Override
        public ContentEventNotification[] getBody() {
            return body;
        }
    }

}
