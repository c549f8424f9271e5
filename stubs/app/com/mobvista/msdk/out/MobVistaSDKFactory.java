/*
 * Stand-in for the MobVistaSDKFactory of the MobVista ads SDK, which no registry here serves. It
 * hands out the one MobVistaSDK stand-in of the process.
 */
package com.mobvista.msdk.out;

import com.mobvista.msdk.MobVistaSDK;

public class MobVistaSDKFactory {
    private static MobVistaSDK sdk;

    public static synchronized MobVistaSDK getMobVistaSDK() {
        if (sdk == null) {
            sdk = new MobVistaSDK();
        }
        return sdk;
    }
}
