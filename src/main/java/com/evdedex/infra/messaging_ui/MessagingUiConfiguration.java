/*
 * Holds a map of feature names to on/off values that drives the conversation UI. The constructor
 * copies only entries whose key matches one of the ten known names, ignoring case, while
 * putFeature adds any name without that check. getAllFeatures returns the same map object, so
 * changes made through it show up here.
 */
package com.evdedex.infra.messaging_ui;

import com.evdedex.infra.IConfiguration;

import java.util.HashMap;
import java.util.Set;

public class MessagingUiConfiguration implements IConfiguration {
    private static final String TAG = "MessagingUiConfiguration";


    public static final String CLEAR_HISTORY_SHOW_CONFIRM_DIALOG = "clear_history_hide_confirm_dialog";
    public static final String TTR_MESSAGE_OFF_HOURS_ENABLED = "ttr_message_off_hours_enabled";

    public static final String DISABLE_TTR_POPUP = "disableTTRPopup";
    public static final String SHOW_TIMESTAMP_IN_TTR_NOTIFICATION = "show_timestamp_in_ttr_notification";
    public static final String CONTEXTUAL_MENU_ON_TOOLBAR = "contextual_menu_on_toolbar";

    public static final String SHOW_FEEDBACK = "show_feedback";
    public static final String SHOW_CSAT_THANK_YOU = "show_csat_thank_you";
    public static final String SHOW_AGENT_DETAILS_CSAT = "show_agent_details_csat";
    public static final String SHOW_YES_NO_QUESTION = "show_yes_no_question";
    public static final String ENABLE_PHOTO_SHARING = "enable_photo_sharing";

    /**
     * Never null; it starts empty and stays empty when the constructor gets null.
     */
    private final HashMap<String, Boolean> mFeaturesMap = new HashMap<>();

    public MessagingUiConfiguration(HashMap<String, Boolean> featuresMap) {
        if (featuresMap != null) {
            Set<String> keys = featuresMap.keySet();
            for (String key : keys) {
                // For example, a key "SHOW_FEEDBACK" is kept as "SHOW_FEEDBACK", while
                // "show_feedbacks" is dropped.
                if (key.equalsIgnoreCase(CLEAR_HISTORY_SHOW_CONFIRM_DIALOG) ||
                        key.equalsIgnoreCase(TTR_MESSAGE_OFF_HOURS_ENABLED) ||
                        key.equalsIgnoreCase(DISABLE_TTR_POPUP) ||
                        key.equalsIgnoreCase(SHOW_TIMESTAMP_IN_TTR_NOTIFICATION) ||
                        key.equalsIgnoreCase(CONTEXTUAL_MENU_ON_TOOLBAR) ||
                        key.equalsIgnoreCase(SHOW_FEEDBACK) ||
                        key.equalsIgnoreCase(SHOW_CSAT_THANK_YOU) ||
                        key.equalsIgnoreCase(SHOW_AGENT_DETAILS_CSAT) ||
                        key.equalsIgnoreCase(SHOW_YES_NO_QUESTION) ||
                        key.equalsIgnoreCase(ENABLE_PHOTO_SHARING)) {

                    // The key is stored with the caller's casing, and its value may be null if the
                    // given map holds null for it.
                    mFeaturesMap.put(key, featuresMap.get(key));
                }

            }

        }
    }


    /**
     * Accepts any name, including ones the constructor would filter out, and overwrites an
     * existing entry only when the case matches exactly.
     */
    public void putFeature(String featureName, boolean state) {
        mFeaturesMap.put(featureName, state);
    }


    /**
     * Lookup is exact-case, so a key the constructor stored in another case is not found by its
     * constant. A feature not found reads false.
     */
    public boolean getFeature(String featureName) {
        return Boolean.TRUE.equals(mFeaturesMap.get(featureName));
    }

    public HashMap<String, Boolean> getAllFeatures() {
        return mFeaturesMap;
    }

}
