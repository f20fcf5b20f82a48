/*
 * Parses an incoming message whose body is a ContentEventNotification. It also gives static access
 * to its type string and to a matching response handler.
 */
package com.evdedex.api.ams.ms;

import com.evdedex.api.AbstractResponse;
import com.evdedex.api.ams.aam.ContentEventNotification;
import com.evdedex.infra.network.socket.BaseResponseHandler;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.network.socket.OnlineEventDistributionHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineEventDistribution extends AbstractResponse {
    public static final String ONLINE_EVENT_DISTRIBUTION_TYPE = ".ams.ms.OnlineEventDistribution";
    ContentEventNotification body;

    public OnlineEventDistribution(JSONObject obj) throws JSONException {
        super(obj);
        // getJSONObject throws JSONException when body is absent, so construction fails instead of
        // leaving the notification null.
        this.body = new ContentEventNotification(obj.getJSONObject("body"));
    }

    public ContentEventNotification getBody() {
        return this.body;
    }

    /**
     * @return the type
     */
    public static String getType() {
        return ONLINE_EVENT_DISTRIBUTION_TYPE;
    }

    /**
     * @return OnlineEventDistributionHandler class.
     */
    public static BaseResponseHandler getResponseHandler(Messaging messaging) {
        // Each call builds a new OnlineEventDistributionHandler bound to the given Messaging
        // instance.
        return new OnlineEventDistributionHandler(messaging);
    }

}
