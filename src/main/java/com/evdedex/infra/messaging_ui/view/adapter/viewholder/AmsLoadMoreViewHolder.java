/*
 * List row holder with an empty color hook, so it keeps the layout's default look; its
 * accessibility content description is copied from its displayed message text.
 */
package com.evdedex.infra.messaging_ui.view.adapter.viewholder;

import android.view.View;

import com.evdedex.infra.ui.view.adapter.viewholder.MiddleViewHolder;

public class AmsLoadMoreViewHolder extends MiddleViewHolder implements AmsViewHolder {
    private static final String TAG = AmsLoadMoreViewHolder.class.getSimpleName();

    public AmsLoadMoreViewHolder(View itemView) {
        super(itemView);

        applyColors();
    }

    @Override
    public void applyColors() {}

    @Override
    public void updateContentDescription() {
        // The text is read when this runs, so it must be called again after the text changes.
        setContentDescription(mMessageTextView.getText().toString());
    }
}
