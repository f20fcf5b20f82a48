package com.evdedex.infra.utils;

import com.evdedex.infra.configuration.UIConfigurationKeys;

import java.util.HashMap;

/**
 * Wrapper util for the brand attributes.
 */
public class BrandingWrapperUtil {

    private static volatile BrandingWrapperUtil Instance = null;

    // HashMap which will keep all the Branding.
    private HashMap<UIConfigurationKeys.IBrandingConfigurationKeys, String> mBrandingMap;

    /**
     * Get the singleton for the Wrapper Util.
     * @return instance of Wrapper Util.
     */
    public static BrandingWrapperUtil getInstance() {
        // Lazily created; the second null check under the class lock keeps two racing threads from
        // each building an instance.
        if (Instance == null) {
            synchronized (BrandingWrapperUtil.class) {
                if (Instance == null) {
                    Instance = new BrandingWrapperUtil();
                }
            }
        }
        return Instance;
    }

    /**
     * The constructor is public, so instances made directly hold their own map, separate from the
     * shared singleton's.
     */
    public BrandingWrapperUtil () {
        mBrandingMap = new HashMap<>();
    }


    /**
     * Save key & value for the branding.
     * @param key Key against name.
     * @param value Value of the branding.
     */
    public void put(UIConfigurationKeys.IBrandingConfigurationKeys key, String value){
        mBrandingMap.put(key, value);
    }

    /**
     * Check is HashMap Contains a key.
     * @param key Key.
     * @return true if contains.
     */
    public boolean containsKey(UIConfigurationKeys.IBrandingConfigurationKeys key) {
        return mBrandingMap.containsKey(key);
    }

    /**
     * Return a value of a given key.
     * @param key Key.
     * @return Value associated with the key.
     */
    public String get(UIConfigurationKeys.IBrandingConfigurationKeys key) {
        // Returns null both for an absent key and for a key saved with null; use containsKey to
        // tell them apart.
        return mBrandingMap.get(key);
    }

    /**
     * Return all the stored branding values.
     * @return branding HashMap.
     */
    public HashMap<UIConfigurationKeys.IBrandingConfigurationKeys, String> getBrandingMap() {
        return mBrandingMap;
    }
}
