package com.evdedex.infra.messaging_ui.configuration;

/**
 * The branding keys of the messaging UI: the colour each names is kept in BrandingWrapperUtil.
 */
public class UIConfigurationKeys extends com.evdedex.infra.configuration.UIConfigurationKeys {

    public enum IBrandingConfigurationKeys implements com.evdedex.infra.configuration.UIConfigurationKeys.IBrandingConfigurationKeys {
        SYSTEM_BUBBLE_TEXT_COLOR,
        UNREAD_INDICATOR_BUBBLE_TEXT_COLOR
    }
}
