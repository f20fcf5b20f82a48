package com.evdedex.infra.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.evdedex.infra.Infra;

/**
 * The SDK's preferences, each value kept under its key and a brand id.
 */
public class PreferenceManager {
    private static final String SHARED_PREFS_NAME = "evdedex_shared_prefs";
    private static PreferenceManager sInstance;

    private final SharedPreferences mPreferences;

    private PreferenceManager(Context context) {
        mPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Needs Infra to be initialized, for its application context.
     */
    public static synchronized PreferenceManager getInstance() {
        if (sInstance == null) {
            sInstance = new PreferenceManager(Infra.instance.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Forgets the instance, so that the next getInstance reads Infra's current context.
     */
    public static synchronized void reset() {
        sInstance = null;
    }

    private static String getKey(String key, String brandId) {
        return brandId + "_" + key;
    }

    public void setStringValue(String key, String brandId, String value) {
        mPreferences.edit().putString(getKey(key, brandId), value).apply();
    }

    public String getStringValue(String key, String brandId, String defaultValue) {
        return mPreferences.getString(getKey(key, brandId), defaultValue);
    }

    public void setLongValue(String key, String brandId, long value) {
        mPreferences.edit().putLong(getKey(key, brandId), value).apply();
    }

    public long getLongValue(String key, String brandId, long defaultValue) {
        return mPreferences.getLong(getKey(key, brandId), defaultValue);
    }

    /**
     * Removes every value the SDK keeps, for all brands.
     */
    public void clearAll() {
        mPreferences.edit().clear().apply();
    }
}
