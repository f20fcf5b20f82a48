/*
 * Keeps boolean feature flags under string keys in a static map that the constructor fills with
 * thirteen defaults. The getInstance singleton is normally what creates that map. The static
 * putFeature, getFeature and getAllFeatures all act on it, so an instance must exist before they
 * are used. Because the map is static but assigned per construction, creating another instance
 * replaces it with fresh defaults and discards earlier puts. A name that was never put and has no
 * default reads as false.
 */
package com.evdedex.infra.utils;

import java.util.HashMap;

/**
 * Class to hold all features.
 */
public class FeaturesWrapperUtil {

    /**
     * volatile makes the fully built instance visible to threads that read it without taking the
     * lock in getInstance.
     */
    private static volatile FeaturesWrapperUtil Instance = null;

    /**
     * Static, yet assigned in the constructor, so it is shared across instances and reset by each
     * new one.
     */
    private static HashMap<String, Boolean> mFeaturesMap;

    /**
     * Defaults are true for the display and sharing toggles and false for DISABLE_TTR_POPUP,
     * service-based upload and both masking flags.
     */
    private static final Boolean CLEAR_HISTORY_SHOW_CONFIRM_DIALOG_DEFAULT_VALUE = true;
    private static final Boolean TTR_MESSAGE_OFF_HOURS_ENABLED_DEFAULT_VALUE = true;
    private static final Boolean DISABLE_TTR_POPUP_DEFAULT_VALUE = false;
    private static final Boolean SHOW_TIMESTAMP_IN_TTR_NOTIFICATION_DEFAULT_VALUE = true;
    private static final Boolean CONTEXTUAL_MENU_ON_TOOLBAR_DEFAULT_VALUE = true;
    private static final Boolean SHOW_FEEDBACK_DEFAULT_VALUE = true;
    private static final Boolean SHOW_CSAT_THANK_YOU_DEFAULT_VALUE = true;
    private static final Boolean SHOW_AGENT_DETAILS_CSAT_DEFAULT_VALUE = true;
    private static final Boolean SHOW_YES_NO_QUESTION_DEFAULT_VALUE = true;
    private static final Boolean ENABLE_PHOTO_SHARING_DEFAULT_VALUE = true;
    private static final Boolean UPLOAD_PHOTO_USING_SERVICE_DEFAULT_VALUE = false;
    private static final Boolean ENABLE_REAL_TIME_MASKING_DEFAULT_VALUE = false;
    private static final Boolean ENABLE_CLIENT_ONLY_MASKING_DEFAULT_VALUE = false;

    /**
     * Features keys.
     */
    private static final String UPLOAD_PHOTO_USING_SERVICE = "upload_photo_using_service";
    private static final String ENABLE_PHOTO_SHARING = "enable_photo_sharing";
    private static final String ENABLE_CLIENT_ONLY_MASKING = "enable_client_only_masking";
    private static final String ENABLE_REAL_TIME_MASKING = "enable_real_time_masking";
    private static final String SHOW_YES_NO_QUESTION = "show_yes_no_question";
    private static final String SHOW_AGENT_DETAILS_CSAT = "show_agent_details_csat";
    private static final String SHOW_CSAT_THANK_YOU = "show_csat_thank_you";
    private static final String SHOW_FEEDBACK = "show_feedback";
    private static final String CONTEXTUAL_MENU_ON_TOOLBAR = "contextual_menu_on_toolbar";
    private static final String SHOW_TIMESTAMP_IN_TTR_NOTIFICATION = "show_timestamp_in_ttr_notification";
    /**
     * Keys are matched exactly and case-sensitively, so callers must use "disableTTRPopup" in this
     * camel-case form.
     */
    private static final String DISABLE_TTR_POPUP = "disableTTRPopup";
    private static final String TTR_MESSAGE_OFF_HOURS_ENABLED = "ttr_message_off_hours_enabled";
    private static final String CLEAR_HISTORY_SHOW_CONFIRM_DIALOG = "clear_history_show_confirm_dialog";

    /**
     * Get the singleton for the Feature Wrapper Util.
     *
     * @return instance of Feature Wrapper Util.
     */
    public static FeaturesWrapperUtil getInstance() {
        // Double-checked locking: the unsynchronized check skips the lock once the instance
        // exists, and the second check stops two racing threads from both constructing one.
        if (Instance == null) {
            synchronized (FeaturesWrapperUtil.class) {
                if (Instance == null) {
                    Instance = new FeaturesWrapperUtil();
                }
            }
        }
        return Instance;
    }

    /**
     * Being public, this constructor can run outside getInstance, and each run reseeds the shared
     * static map.
     */
    public FeaturesWrapperUtil () {
        mFeaturesMap = new HashMap<>();
        mFeaturesMap.put(UPLOAD_PHOTO_USING_SERVICE, UPLOAD_PHOTO_USING_SERVICE_DEFAULT_VALUE);
        mFeaturesMap.put(ENABLE_PHOTO_SHARING, ENABLE_PHOTO_SHARING_DEFAULT_VALUE);
        mFeaturesMap.put(ENABLE_CLIENT_ONLY_MASKING, ENABLE_CLIENT_ONLY_MASKING_DEFAULT_VALUE);
        mFeaturesMap.put(ENABLE_REAL_TIME_MASKING, ENABLE_REAL_TIME_MASKING_DEFAULT_VALUE);
        mFeaturesMap.put(SHOW_YES_NO_QUESTION, SHOW_YES_NO_QUESTION_DEFAULT_VALUE);
        mFeaturesMap.put(SHOW_AGENT_DETAILS_CSAT, SHOW_AGENT_DETAILS_CSAT_DEFAULT_VALUE);
        mFeaturesMap.put(SHOW_CSAT_THANK_YOU, SHOW_CSAT_THANK_YOU_DEFAULT_VALUE);
        mFeaturesMap.put(SHOW_FEEDBACK, SHOW_FEEDBACK_DEFAULT_VALUE);
        mFeaturesMap.put(CONTEXTUAL_MENU_ON_TOOLBAR, CONTEXTUAL_MENU_ON_TOOLBAR_DEFAULT_VALUE);
        mFeaturesMap.put(SHOW_TIMESTAMP_IN_TTR_NOTIFICATION, SHOW_TIMESTAMP_IN_TTR_NOTIFICATION_DEFAULT_VALUE);
        mFeaturesMap.put(DISABLE_TTR_POPUP, DISABLE_TTR_POPUP_DEFAULT_VALUE);
        mFeaturesMap.put(TTR_MESSAGE_OFF_HOURS_ENABLED, TTR_MESSAGE_OFF_HOURS_ENABLED_DEFAULT_VALUE);
        mFeaturesMap.put(CLEAR_HISTORY_SHOW_CONFIRM_DIALOG, CLEAR_HISTORY_SHOW_CONFIRM_DIALOG_DEFAULT_VALUE);
    }

    /**
     * save features in HashMap
     * @param featureName
     * @param featureValue
     */
    public static void putFeature(String featureName, boolean featureValue){
        // Overwrites any default or earlier value. It also accepts names outside the seeded set,
        // which then read back as stored.
        mFeaturesMap.put(featureName, featureValue);
    }

    /**
     * get boolean value for the given features name (key).
     * @param featureName
     * @return
     */
    public static boolean getFeature(String featureName){
        // An unknown name reads false.
        return Boolean.TRUE.equals(mFeaturesMap.get(featureName));
    }

    /**
     * get all stored boolean values
     * @return
     */
    public static HashMap<String, Boolean> getAllFeatures(){
        // Returns the live map rather than a copy, so changes made through it are seen by
        // getFeature.
        return mFeaturesMap;
    }

}
