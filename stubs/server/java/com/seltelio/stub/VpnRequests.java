/*
 * Stand-in backend: the VPN report upData (plain JSON from BlueTcpService). It adds the reported
 * bytes to the device with that id and answers state 1 with the expiry it holds for it (epoch
 * seconds); an unknown id gets state 0.
 */
package com.seltelio.stub;

import org.json.JSONObject;

class VpnRequests {
    static void register(BackendServer backend) {
        backend.on("upData", request -> {
            for (BackendServer.Device device : backend.devices.values()) {
                if (device.id == request.optInt("id")) {
                    device.upward += request.optLong("Upward") + request.optLong("Upward2");
                    device.downward += request.optLong("Downward") + request.optLong("Downward2");
                    return new JSONObject().put("state", 1).put("exp", String.valueOf(BackendServer.expire(device))).toString();
                }
            }
            return new JSONObject().put("state", 0).toString();
        });
    }
}
