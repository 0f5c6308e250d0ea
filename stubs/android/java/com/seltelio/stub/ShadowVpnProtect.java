/*
 * Stand-in for VpnService.protect(DatagramSocket) under Robolectric, where the framework code
 * needs an Android-only DatagramSocket method: the socket is taken as protected, as
 * Robolectric already takes a Socket.
 */
package com.seltelio.stub;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;

@Implements(VpnService.class)
public class ShadowVpnProtect extends ShadowVpnService {
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
