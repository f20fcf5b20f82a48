package com.evdedex.infra;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Knows which brands' conversation screens are in front of the consumer.
 */
public class ForegroundService {
    private static final ForegroundService sInstance = new ForegroundService();

    private final Set<String> mForegroundBrands = Collections.synchronizedSet(new HashSet<String>());

    public static ForegroundService getInstance() {
        return sInstance;
    }

    public void register(String brandId) {
        mForegroundBrands.add(brandId);
    }

    public void unregister(String brandId) {
        mForegroundBrands.remove(brandId);
    }

    /**
     * True while any brand's screen is in front.
     */
    public boolean isBrandForeground() {
        return !mForegroundBrands.isEmpty();
    }

    public boolean isBrandForeground(String brandId) {
        return mForegroundBrands.contains(brandId);
    }
}
