/*
 * Sends a user id in the request body and parses the reply's body into a UserProfile.
 */
package com.evdedex.api.ams.userprofile;

import com.evdedex.api.AbstractRequest;
import com.evdedex.api.AbstractResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for one user's profile by its id.
 */
public class GetUserProfile extends AbstractRequest {
    public static final String GET_USER_PROFILE_TYPE = ".ams.userprofile.GetUserProfile";
    public static final String USER_ID = "userId";

    private final String mUserId;

    public GetUserProfile(String userId) {
        mUserId = userId;
    }

    @Override
    public String getMessageType() {
        return GET_USER_PROFILE_TYPE;
    }

    @Override
    protected void toJson(JSONObject json) throws JSONException {
        // A null user id leaves the body empty, since org.json's put drops null values.
        body.put(USER_ID, mUserId);
        json.put("body", body);
    }

    public static class Response extends AbstractResponse<UserProfile> {
        public static final String GET_USER_PROFILE_RESPONSE_TYPE = ".ams.userprofile.GetUserProfile$Response";
        UserProfile body;

        public Response(JSONObject json) throws JSONException {
            super(json);
            // The body is required: a reply without it throws JSONException instead of yielding a
            // null profile.
            body = new UserProfile(json.getJSONObject("body"));
        }

        @Override
        public UserProfile getBody() {
            return body;
        }
    }
}
