/*
 * Stand-in backend: the account requests (register, login, login_clear, repass, outlogin, device,
 * delect_login). A device joins an account by registering it or logging in to it; an account
 * holds at most two devices. A device's own unexpired time (an anonymous free trial) is given up
 * on login only after the client confirms it with login_clear.
 */
package com.seltelio.stub;

import org.json.JSONArray;
import org.json.JSONObject;

class AccountRequests {
    static final int DEVICE_LIMIT = 2;

    static void register(BackendServer backend) {
        backend.on("register", request -> {
            String username = request.getString("username");
            BackendServer.Device device = backend.device(request);
            BackendServer.Account account = new BackendServer.Account();
            boolean made = backend.accounts.putIfAbsent(username, account) == null;
            account.username = username;
            account.password = request.getString("password");
            account.email = request.optString("email");
            account.expire = System.currentTimeMillis() / 1000;
            if (made && device != null) {
                // The client keeps showing the grade and expiry it had; the account takes them over.
                account.grade = device.grade;
                account.expire = device.expire;
                join(device, account);
            }
            return new JSONObject().put("state", made).toString();
        });
        backend.on("login", request -> login(backend, request, false));
        backend.on("login_clear", request -> login(backend, request, true));
        backend.on("repass", request -> {
            BackendServer.Account account = backend.accounts.get(request.optString("username"));
            boolean ok = account != null && account.password.equals(request.optString("password"));
            if (ok) {
                account.password = request.getString("reload");
            }
            return new JSONObject().put("state", ok).toString();
        });
        backend.on("outlogin", request -> {
            BackendServer.Device device = backend.device(request);
            if (device == null || device.account == null) {
                return new JSONObject().put("state", 404).toString();
            }
            leave(device);
            backend.devices.remove(device.session);
            return new JSONObject().put("state", 200).toString();
        });
        backend.on("device", request -> {
            BackendServer.Device device = backend.device(request);
            JSONArray list = new JSONArray();
            if (device != null) {
                list.put(entry(device, true));
                if (device.account != null) {
                    for (BackendServer.Device other : device.account.devices) {
                        if (other != device) {
                            list.put(entry(other, false));
                        }
                    }
                }
            }
            return BackendServer.passwordReply(list.toString(), request.getString("secrt"));
        });
        backend.on("delect_login", request -> {
            BackendServer.Device device = backend.device(request);
            BackendServer.Device removed = null;
            if (device != null && device.account != null) {
                for (BackendServer.Device other : device.account.devices) {
                    if (other != device && other.models.equals(request.optString("remove_lable"))) {
                        removed = other;
                    }
                }
            }
            if (removed != null) {
                leave(removed);
            }
            return new JSONObject().put("state", removed != null ? 200 : 404).toString();
        });
    }

    /** 0 wrong name or password, 5 device limit, 3 own free trial to give up, 8 nothing to give up, 1 in. */
    private static String login(BackendServer backend, JSONObject request, boolean clear) throws Exception {
        BackendServer.Account account = backend.accounts.get(request.optString("username"));
        BackendServer.Device device = backend.device(request);
        if (device == null) {
            device = backend.register(request);
        }
        long now = System.currentTimeMillis() / 1000;
        boolean trial = device.account == null && device.expire > now;
        JSONObject reply = new JSONObject();
        if (account == null || !account.password.equals(request.optString("password"))) {
            reply.put("state", 0);
        } else if (!account.devices.contains(device) && account.devices.size() >= DEVICE_LIMIT) {
            reply.put("state", 5);
        } else if (!clear && trial) {
            reply.put("state", 3);
        } else if (clear && !trial) {
            reply.put("state", 8);
        } else {
            device.expire = Math.min(device.expire, now);
            join(device, account);
            reply.put("state", 1).put("grade", account.grade).put("expire", account.expire)
                    .put("session", device.session).put("reg_time", device.regTime).put("id", device.id);
        }
        return BackendServer.gcmReply(reply.toString(), request.getString("sect"), request.getString("iv"));
    }

    private static void join(BackendServer.Device device, BackendServer.Account account) {
        leave(device);
        device.account = account;
        device.loginTime = System.currentTimeMillis() / 1000;
        account.devices.add(device);
    }

    private static void leave(BackendServer.Device device) {
        if (device.account != null) {
            device.account.devices.remove(device);
            device.account = null;
        }
    }

    private static JSONObject entry(BackendServer.Device device, boolean main) throws Exception {
        JSONObject entry = new JSONObject().put("device_type", "android").put("andversion", device.version)
                .put("models", device.models).put("main", main);
        return main ? entry : entry.put("time", String.valueOf(device.loginTime));
    }
}
