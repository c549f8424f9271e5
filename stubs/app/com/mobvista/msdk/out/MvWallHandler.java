/*
 * Stand-in for the MvWallHandler (offer wall) of the MobVista ads SDK, which no registry here
 * serves. The wall has no offers: startWall shows nothing.
 */
package com.mobvista.msdk.out;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class MvWallHandler {
    /**
     * A new mutable map holding the unit id, for the caller to add its look to.
     */
    public static Map<String, Object> getWallProperties(String unitId) {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("unit_id", unitId);
        return properties;
    }

    public MvWallHandler(Map<String, Object> properties, Activity activity) {
    }

    public void startWall() {
        // No offers to show, so no wall is opened.
    }
}
