/*
 * A lazily created singleton holding a fixed key-to-id map that is filled once in the constructor.
 * The three public constants serve both as the map keys and as the names callers pass to
 * getAdUnitId.
 */
package com.meldevex.mp3cutter.ringtone.config;

import java.util.HashMap;
import java.util.Map;

/**
 * The ad unit ids by key. The ids are placeholders, like MainActivity's own wall unit id.
 */
public class AdConfig {
    // Keys for getAdUnitId.
    public static final String unitId = "interstitial_unit_id";
    public static final String bannerUnitId = "banner_unit_id";
    public static final String nativeUnitId = "native_unit_id";

    private static AdConfig instance;

    /**
     * Never changed after construction. An unknown key gives null, which the AdView callers pass
     * straight to setAdUnitId.
     */
    private final Map<String, String> unitIds = new HashMap<String, String>();

    private AdConfig() {
        unitIds.put(unitId, "YOUR_INTERSTITIAL_UNIT_ID");
        unitIds.put(bannerUnitId, "YOUR_BANNER_UNIT_ID");
        unitIds.put(nativeUnitId, "YOUR_NATIVE_UNIT_ID");
    }

    public static AdConfig getInstance() {
        if (instance == null) {
            instance = new AdConfig();
        }
        return instance;
    }

    /**
     * The unit id for one of the keys above, or null for any other key.
     */
    public String getAdUnitId(String key) {
        return unitIds.get(key);
    }
}
