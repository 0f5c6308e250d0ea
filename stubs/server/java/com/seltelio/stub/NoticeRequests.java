/*
 * Stand-in backend: notices, messages to support and the update check. It holds the notices it
 * serves, the messages each session sent to support and support's replies waiting for it
 * (BackendServer.Device), and the app version it serves.
 */
package com.seltelio.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeRequests {
    /** One notice as the backend keeps it. */
    public static class Notice {
        public int id;
        public String title;
        public String content;
        public String uptime;

        public Notice(int id, String title, String content, String uptime) {
            this.id = id;
            this.title = title;
            this.content = content;
            this.uptime = uptime;
        }
    }

    /** The notices served, oldest first. */
    public static final List<Notice> notices = new CopyOnWriteArrayList<>(List.of(
            new Notice(1, "欢迎使用速跃VPN", "新用户可在菜单中查看帮助。", "2026-12-01"),
            new Notice(2, "节点维护", "部分节点将于周末维护。", "2026-12-10")));
    /** The app version this backend serves; a newer one than the app's is offered for download. */
    public static volatile String version = "1.15";

    static void register(BackendServer backend) {
        // The app sends the number of notices it has cached.
        backend.on("notice_id", request -> new JSONObject()
                .put("notice_up", request.optInt("pointer", -1) != notices.size()).toString());
        backend.on("notice_get", request -> {
            JSONArray list = new JSONArray();
            for (Notice notice : notices) {
                list.put(new JSONObject().put("id", String.valueOf(notice.id)).put("title", notice.title)
                        .put("content", notice.content).put("uptime", notice.uptime));
            }
            return list.toString();
        });
        backend.on("send_messager", request -> {
            BackendServer.Device device = backend.device(request);
            if (device == null) {
                return new JSONObject().put("state", 404).toString();
            }
            device.toSupport.add(request.getString("messager"));
            return new JSONObject().put("state", 200).toString();
        });
        // Support's replies waiting for this session, each handed out once.
        backend.on("get_messager", request -> {
            BackendServer.Device device = backend.device(request);
            JSONArray list = new JSONArray();
            if (device != null) {
                List<String> taken;
                synchronized (device.replies) {
                    taken = new ArrayList<>(device.replies);
                    device.replies.clear();
                }
                for (String reply : taken) {
                    list.put(new JSONObject().put("type", "robot").put("content", reply));
                }
            }
            return list.toString();
        });
        backend.on("updateapp", request -> {
            String served = version;
            JSONObject reply = new JSONObject().put("up", newer(served, request.optString("version")));
            if (reply.getBoolean("up")) {
                reply.put("udurl", "http://" + backend.host() + "/download/syervpn-" + served + ".apk");
            }
            return BackendServer.passwordReply(reply.toString(), request.getString("password"));
        });
    }

    /** Whether dotted version a is above b ("1.16" > "1.15", "1.15.1" > "1.15"). */
    static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0, q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q) {
                return p > q;
            }
        }
        return false;
    }
}
