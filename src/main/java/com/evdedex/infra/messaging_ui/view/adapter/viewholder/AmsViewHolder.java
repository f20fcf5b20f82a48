package com.evdedex.infra.messaging_ui.view.adapter.viewholder;

/**
 * A conversation row that takes the branding colours and describes itself for accessibility.
 */
public interface AmsViewHolder {
    void applyColors();

    void updateContentDescription();
}
