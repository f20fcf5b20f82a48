/*
 * Sends a socket request for one user's profile and stores the answer through the users model. The
 * profile is tagged with the brand and with the user type given to the constructor. For an agent
 * it then loads the conversation whose server id was set through setServerConversationId, in a
 * background query. If that conversation is open and assigned to this user, the controller is told
 * the agent details changed. Unless setShouldUpdateUI(false) was called, the messages model is
 * asked to refresh agent details for that conversation. The chained setters must run before
 * sending, because getData and the handler read the fields they set.
 */
package com.evdedex.messaging.network.socket.requests;

import android.text.TextUtils;

import com.evdedex.api.ams.cm.types.ConversationState;
import com.evdedex.api.ams.userprofile.GetUserProfile;
import com.evdedex.api.ams.userprofile.UserProfile;
import com.evdedex.infra.database.DataBaseCommand;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.network.socket.BaseResponseHandler;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.model.Conversation;
import com.evdedex.messaging.model.MessagingUserProfile;
import com.evdedex.messaging.network.socket.BaseAMSSocketRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserProfileRequest extends BaseAMSSocketRequest<GetUserProfile.Response, GetUserProfileRequest> {
    /**
     * getRequestName returns this value, which is the simple name of the GetUserProfile API class.
     */
    private static final String TAG = GetUserProfile.class.getSimpleName();
    private final Messaging mController;
    private final String mBrandId;
    /**
     * The user id and the conversation id both start empty, so a setter that is never called
     * leaves an empty string, not null, in the payload and in the comparison at the agent check.
     */
    private String mUserId = "";
    private String serverConversationId = "";
    /**
     * This type is written onto the response body before the profile is built from it, and it
     * alone decides whether the agent conversation lookup runs.
     */
    private UserProfile.UserType mType;

    /**
     * This flag gates only the messages-model refresh, not the agent-details callback.
     */
    private boolean mShouldUpdateUI = true;

    public GetUserProfileRequest(Messaging controller, String brandId, String targetId, UserProfile.UserType type) {
        super(controller.mAccountsController.getConnectionUrl(brandId));
        mController = controller;
        mBrandId = brandId;
        mType = type;
    }

    public GetUserProfileRequest setUserId(String userId) {
        mUserId = userId;
        return this;
    }

    public GetUserProfileRequest setServerConversationId(String serverConversationId) {
        this.serverConversationId = serverConversationId;
        return this;
    }

    public GetUserProfileRequest setShouldUpdateUI(boolean shouldUpdateUI) {
        mShouldUpdateUI = shouldUpdateUI;
        return this;
    }

    @Override
    protected String getData() {
        // The payload carries only the user id and is tagged with this request's id.
        return new GetUserProfile(mUserId).toJsonString(getRequestId());
    }

    @Override
    protected String getRequestName() {
        return TAG;
    }

    @Override
    protected BaseResponseHandler<GetUserProfile.Response, GetUserProfileRequest> getResponseHandler() {
        return new BaseResponseHandler<GetUserProfile.Response, GetUserProfileRequest>() {
            @Override
            public String getAPIResponseType() {
                return ".ams.userprofile.GetUserProfile$Response";
            }

            @Override
            protected GetUserProfile.Response parse(JSONObject jsonResponse) throws JSONException {
                return new GetUserProfile.Response(jsonResponse);
            }

            @Override
            protected boolean handle(GetUserProfile.Response response) {
                response.getBody().setUserType(mType);

                final MessagingUserProfile userProfile = new MessagingUserProfile(response.getBody());
                userProfile.setBrandID(mBrandId);
                // Every profile is stored, whatever its type; only AGENT profiles go on to the
                // conversation lookup.
                mController.amsUsers.updateUserProfile(userProfile);
                if (mType == UserProfile.UserType.AGENT) {
                    mController.amsConversations.getConversationByServerIDFromDB(serverConversationId)
                            .setPostQueryOnBackground(new DataBaseCommand.QueryCallback<Conversation>() {
                                // This callback runs after the background query. The log line and
                                // the UI refresh run even when the conversation is null, closed or
                                // assigned to someone else. Only the agent-details callback
                                // depends on the match.
                                @Override
                                public void onResult(Conversation conversation) {
                                    // the user is the assigned agent of this stored, open conversation
                                    if (conversation != null && TextUtils.equals(conversation.getAssignedAgentServerId(), mUserId)
                                            && (conversation.getState() == ConversationState.OPEN)) {
                                        LPMobileLog.d(TAG, "onResult: Calling agent details callback");
                                        mController.onAgentDetailsChanged(userProfile, conversation.isConversationOpen());
                                    }
                                    LPMobileLog.d(TAG, "got user details (" + mUserId + ") related to conversation: " + serverConversationId);
                                    if (mShouldUpdateUI) {
                                        mController.amsMessages.updateAgentDetailsUpdated(mBrandId, serverConversationId);
                                    }
                                }
                            })
                            .execute();
                }

                // This returns true for every parsed response, because the agent lookup finishes
                // later in its own callback.
                return true;
            }
        };
    }
}
