/*
 * Sends a GetClock request and, when the response comes, stores for the brand in the
 * ConnectionsController the difference between local time and the server's currentTime. Adding
 * such a diff to a server time gives local time, the way TTRManager.updateTTR uses its clockDiff.
 * The base request drives the exchange through getData, getRequestName and the handler returned
 * here.
 */
package com.evdedex.messaging.network.socket.requests;

import com.evdedex.api.GetClock;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.network.socket.BaseResponseHandler;
import com.evdedex.messaging.controller.ConnectionsController;
import com.evdedex.messaging.network.socket.BaseAMSSocketRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server's clock; the brand's clock diff becomes local time less the server's.
 */
public class GetClockRequest extends BaseAMSSocketRequest<GetClock.Response, GetClockRequest> {
    private static final String TAG = GetClockRequest.class.getSimpleName();

    private final ConnectionsController mConnectionsController;
    private final String mBrandId;

    public GetClockRequest(ConnectionsController connectionsController, String brandId, String url) {
        super(url);
        mConnectionsController = connectionsController;
        mBrandId = brandId;
    }

    @Override
    protected String getData() {
        // Serialises the request with this request's id. The body is an empty object.
        return new GetClock().toJsonString(getRequestId());
    }

    @Override
    protected String getRequestName() {
        // The simple class name doubles as the request name.
        return TAG;
    }

    @Override
    protected BaseResponseHandler<GetClock.Response, GetClockRequest> getResponseHandler() {
        return new BaseResponseHandler<GetClock.Response, GetClockRequest>() {
            @Override
            public String getAPIResponseType() {
                // This type string links server responses to this handler.
                return GetClock.Response.GET_CLOCK_RESPONSE_TYPE;
            }

            @Override
            protected GetClock.Response parse(JSONObject jsonObject) throws JSONException {
                return new GetClock.Response(jsonObject);
            }

            @Override
            protected boolean handle(GetClock.Response data) {
                // For example, local time 1,700,000,000,500 and a server currentTime of
                // 1,700,000,000,000 give +500 ms, which means the local clock is ahead. A negative
                // diff means it is behind. The time the response spent travelling is part of the
                // diff.
                long clockDiff = System.currentTimeMillis() - data.getBody().currentTime;
                LPMobileLog.d(TAG, "clock diff of " + mBrandId + ": " + clockDiff);
                mConnectionsController.setClockDiff(mBrandId, clockDiff);
                return true;
            }
        };
    }
}
