/*
 * Parses a pushed change notification. The base constructor leaves reqId at -1 and code at 0. The
 * body, its subscriptionId and its changes array are all required, so a missing one throws
 * JSONException.
 */
package com.evdedex.api.ams.aam;

import com.evdedex.api.AbstractResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pushed to a subscription when conversations change:
 * {"type":".ams.aam.ExConversationChangeNotification","body":{"subscriptionId","changes":[..]}}.
 */
public class ExConversationChangeNotification extends AbstractResponse<ExConversationChangeNotification.Body> {
    public Body body = new Body();

    public ExConversationChangeNotification(JSONObject json) throws JSONException {
        super(json);
        JSONObject jBody = json.getJSONObject("body");
        body.subscriptionId = jBody.getString("subscriptionId");
        JSONArray changes = jBody.getJSONArray("changes");
        // changes keeps the server's order, and each Change parses its own type and result.
        body.changes = new Change[changes.length()];
        for (int i = 0; i < changes.length(); i++) {
            body.changes[i] = new Change(changes.getJSONObject(i));
        }
    }

    @Override
    public Body getBody() {
        return body;
    }

    public static class Body {
        public String subscriptionId;
        public Change[] changes;
    }
}
