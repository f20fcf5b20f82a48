package com.evdedex.infra.configuration;

/**
 * Branding keys: the UI layer names its keys as constants of a type that implements
 * IBrandingConfigurationKeys, and BrandingWrapperUtil keeps a colour under each.
 */
public class UIConfigurationKeys {

    public interface IBrandingConfigurationKeys {
    }
}
