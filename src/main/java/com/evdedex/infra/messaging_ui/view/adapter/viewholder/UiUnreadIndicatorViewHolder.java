/*
 * List row holder for an unread-messages indicator. It tints its text from the branding map when
 * one is loaded, and it refreshes its text and accessibility description from change bundles.
 * applyChanges runs the parent update, replaces the text only with a non-empty value, then always
 * rebuilds the description.
 */
package com.evdedex.infra.messaging_ui.view.adapter.viewholder;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.evdedex.infra.configuration.UIConfigurationKeys;
import com.evdedex.infra.messaging_ui.R;
import com.evdedex.infra.model.Message;
import com.evdedex.infra.ui.view.adapter.viewholder.MiddleViewHolder;
import com.evdedex.infra.ui.view.resources.ResourceHelper;
import com.evdedex.infra.utils.BrandingWrapperUtil;

import java.util.HashMap;

public class UiUnreadIndicatorViewHolder extends MiddleViewHolder implements AmsViewHolder {

    private static final String TAG = UiUnreadIndicatorViewHolder.class.getSimpleName();

    public UiUnreadIndicatorViewHolder(View itemView) {
        super(itemView);
        applyColors();
    }

    @Override
    public void applyChanges(Bundle changedKeys, Message agentMessage) {
        super.applyChanges(changedKeys, agentMessage);

        // Null and empty strings both leave the current text in place, so a bundle without this
        // key changes nothing visible.
        String messageText = changedKeys.getString("EXTRA_MESSAGE_TEXT", null);
        if(!TextUtils.isEmpty(messageText)) {
            setMessageTextView(messageText);
        }
        // This runs after the text update because it reads the view's current text.
        updateContentDescription();
    }

    @Override
    public void applyColors() {
        HashMap<UIConfigurationKeys.IBrandingConfigurationKeys, String> hm = BrandingWrapperUtil.getInstance().getBrandingMap();

        if (!hm.isEmpty()) {
            ResourceHelper resourceHelper = new ResourceHelper(itemView);
            resourceHelper.updateTextColor(R.id.lpui_message_text, hm.get(com.evdedex.infra.messaging_ui.configuration.UIConfigurationKeys.IBrandingConfigurationKeys.UNREAD_INDICATOR_BUBBLE_TEXT_COLOR));
        }
    }

    @Override
    public void updateContentDescription() {
        setContentDescription(mMessageTextView.getText().toString());
    }

}
