/*
 * Maps stored ordinals to encryption versions: 0 gives NONE, while 1 and any out-of-range value
 * give VERSION_1.
 */
package com.evdedex.infra.utils;

public enum EncryptionVersion {
    NONE,
    VERSION_1;

    private static final EncryptionVersion[] values = EncryptionVersion.values();

    public static EncryptionVersion fromInt(int intValue) {
        return intValue >= 0 && intValue < values.length ? values[intValue] : VERSION_1;
    }
}
