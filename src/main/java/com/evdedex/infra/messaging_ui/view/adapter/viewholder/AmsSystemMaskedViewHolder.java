/*
 * List row holder for a system message that tracks a server sequence number and tints its message
 * text from the branding map. The constructor applies the colors once. applyChanges first lets the
 * parent apply the bundle, then takes a sequence from it when one is present. The content
 * description mirrors the shown text.
 */
package com.evdedex.infra.messaging_ui.view.adapter.viewholder;

import android.os.Bundle;
import android.view.View;

import com.evdedex.infra.configuration.UIConfigurationKeys;
import com.evdedex.infra.messaging_ui.R;
import com.evdedex.infra.model.Message;
import com.evdedex.infra.ui.view.adapter.viewholder.MiddleViewHolder;
import com.evdedex.infra.ui.view.resources.ResourceHelper;
import com.evdedex.infra.utils.BrandingWrapperUtil;

import java.util.HashMap;

public class AmsSystemMaskedViewHolder extends MiddleViewHolder implements AmsViewHolder {

    private static final String TAG = AmsSystemMaskedViewHolder.class.getSimpleName();
    /**
     * Server sequence of the shown message; it stays 0 until a non-negative value is set.
     */
    protected long mMessageSequence;

    public AmsSystemMaskedViewHolder(View itemView) {
        super(itemView);
        applyColors();
    }

    @Override
    public void applyChanges(Bundle changedKeys, Message agentMessage) {
        super.applyChanges(changedKeys, agentMessage);

        // A missing key yields -1, so only bundles that carry a sequence change it: a bundle
        // without the key keeps the old value, while 0 is accepted.
        long sequence = changedKeys.getLong("EXTRA_SERVER_SEQUENCE", -1);
        if(sequence > -1) {
            setMessageSequence(sequence);
        }
    }

    @Override
    public void applyColors() {
        HashMap<UIConfigurationKeys.IBrandingConfigurationKeys, String> hm = BrandingWrapperUtil.getInstance().getBrandingMap();

        // An empty map means no branding is loaded, so the text keeps the color from the layout.
        if (!hm.isEmpty()) {
            ResourceHelper resourceHelper = new ResourceHelper(itemView);
            resourceHelper.updateTextColor(R.id.lpui_message_text, hm.get(com.evdedex.infra.messaging_ui.configuration.UIConfigurationKeys.IBrandingConfigurationKeys.SYSTEM_BUBBLE_TEXT_COLOR));
        }
    }

    @Override
    public void updateContentDescription() {
        setContentDescription(mMessageTextView.getText().toString());
    }

    public long getMessageSequence() {
        return mMessageSequence;
    }

    public void setMessageSequence(long messageSequence) {
        mMessageSequence = messageSequence;
    }

}
