/*
 * Writes a Trojan client JSON config to trojan_config.json in the app's private files directory
 * and returns that file. Each call overwrites the previous file.
 */
package com.seltelio.syervpnv2;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class TrojanConfigWriter {

    /**
     * 生成 trojan client.json
     *
     * @param context        Android Context，用于拿 filesDir
     * @param remoteAddr     远程服务器地址
     * @param remotePort     远程服务器端口
     * @param password       密码
     * @param sni            SNI，传空则默认用 remoteAddr
     * @param allowInsecure  是否允许证书不校验
     * @return               生成的 json 文件
     * @throws IOException   写文件失败时抛出
     */
    public static File writeTrojanConfig(
            Context context,
            String remoteAddr,
            int remotePort,
            
            String password,
            String sni,
            boolean allowInsecure
            
    ) throws IOException {
        String localAddr = "127.0.0.1";
        int localPort = 1080;
        File file = new File(context.getFilesDir(), "trojan_config.json");

        // A null, empty or blank SNI falls back to the remote address.
        if (sni == null || sni.trim().isEmpty()) {
            sni = remoteAddr;
        }

        // With allowInsecure true, both the certificate check and the hostname check are off; with
        // false, both are on.
        boolean verify = !allowInsecure;

        // Values are inserted as given, with no JSON escaping, so the password, address and SNI
        // must not contain quotes or backslashes.
        String json =
                "{\n" +
                "  \"run_type\": \"client\",\n" +
                "  \"local_addr\": \"" + localAddr + "\",\n" +
                "  \"local_port\": " + localPort + ",\n" +
                "\n" +
                "  \"remote_addr\": \"" + remoteAddr + "\",\n" +
                "  \"remote_port\": " + remotePort + ",\n" +
                "\n" +
                "  \"password\": [\n" +
                "    \"" + password + "\"\n" +
                "  ],\n" +
                "\n" +
                "  \"log_level\": 1,\n" +
                "\n" +
                "  \"ssl\": {\n" +
                "    \"verify\": " + verify + ",\n" +
                "    \"verify_hostname\": " + verify + ",\n" +
                "    \"sni\": \"" + sni + "\"\n" +
                "  },\n" +
                "\n" +
                "  \"tcp\": {\n" +
                "    \"no_delay\": true,\n" +
                "    \"keep_alive\": true,\n" +
                "    \"reuse_port\": false\n" +
                "  },\n" +
                "\n" +
                "  \"mux\": {\n" +
                "    \"enabled\": false\n" +
                "  }\n" +
                "}";

        // Try-with-resources closes the stream even when the write throws, and the IOException
        // then passes to the caller.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(json.getBytes(StandardCharsets.UTF_8));
            fos.flush();
        }

        return file;
    }
}
