/* Stand-in backend: the start-up requests of MainActivity. */
package com.seltelio.stub;

import org.json.JSONObject;

class StartRequests {
    static void register(BackendServer backend) {
        backend.on("up_ip", request -> new JSONObject().put("ipaddr", backend.host()).toString());
        backend.on("public", request -> backend.publicKeyText());
        backend.on("check", request -> new JSONObject()
                .put("state", backend.publicKeyMd5().equals(request.optString("md5"))).toString());
        backend.on("UpFingerprint", request -> {
            BackendServer.Device device = backend.device(request);
            if (device != null) {
                device.fingerprint = request.optString("fingerprint");
            }
            return new JSONObject().put("state", device != null).toString();
        });
        backend.on("checkDevice", request -> new JSONObject().put("state", backend.device(request) != null).toString());
        BackendServer.Handler introduction = request -> {
            BackendServer.Device device = backend.register(request);
            JSONObject reply = new JSONObject()
                    .put("grade", device.grade)
                    .put("expire", String.valueOf(device.expire))
                    .put("session", device.session)
                    .put("reg_time", device.regTime)
                    .put("id", device.id);
            return BackendServer.gcmReply(reply.toString(), request.getString("sect"), request.getString("iv"));
        };
        backend.on("introduction", introduction);
        backend.on("introduction_reload", introduction);
    }
}
