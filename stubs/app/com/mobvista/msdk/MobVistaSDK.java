/*
 * Stand-in for the MobVistaSDK of the MobVista ads SDK, which no registry here serves. There is
 * no ad server behind it: preload takes the properties and loads nothing.
 */
package com.mobvista.msdk;

import java.util.Map;

public class MobVistaSDK {
    public void preload(Map<String, Object> properties) {
        // Nothing to load ahead: the offer wall stand-in has no offers.
    }
}
