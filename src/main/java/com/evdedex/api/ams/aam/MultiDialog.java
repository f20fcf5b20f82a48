package com.evdedex.api.ams.aam;

/**
 * A dialog of a conversation, on one of the ChannelTypes.
 */
public interface MultiDialog {

    enum ChannelTypes {
        MESSAGING,
        COBROWSE
    }

    ChannelTypes getType();
}
