package com.evdedex.api.ams.aam;

import org.json.JSONObject;

/**
 * A dialog of the conversation details: {"dialogId","channelType","state"}.
 */
public class Dialog implements MultiDialog {
    public String dialogId;
    public String state;
    private final ChannelTypes mChannelType;

    public Dialog(JSONObject json) {
        dialogId = json.optString("dialogId", null);
        state = json.optString("state", null);
        mChannelType = ChannelTypes.valueOf(json.optString("channelType", ChannelTypes.MESSAGING.name()));
    }

    @Override
    public ChannelTypes getType() {
        return mChannelType;
    }

    /**
     * A cobrowse dialog comes as a CobrowseDialog, any other as a Dialog.
     */
    public static Dialog fromJson(JSONObject json) {
        return ChannelTypes.COBROWSE.name().equals(json.optString("channelType")) ? new CobrowseDialog(json) : new Dialog(json);
    }
}
