package com.evdedex.infra;

import java.util.HashMap;

/**
 * A set of named feature flags handed to the SDK.
 */
public interface IConfiguration {
    HashMap<String, Boolean> getAllFeatures();
}
