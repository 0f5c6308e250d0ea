/*
 * Checks that starting SelteLioVpnService with the node fields of TrojanConfig set writes a client
 * trojan_config.json into the app's files dir, starts the native core and tun2socks, and stops the
 * core again on destroy. The native side is checked through a shared log file read from the
 * environment. The test records the log's length before it starts and reads only what comes after,
 * so lines from earlier runs never match. The config fields are set before the service starts,
 * because they are what the written file holds.
 */
package com.seltelio.syervpnv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.seltelio.stub.AndroidHost;
import com.seltelio.stub.ShadowVpnBuilder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NativeTrojanTest {
    /**
     * STUB_NATIVE_LOG must be set: new File(null) would throw at class load, and every test here
     * would fail before it runs.
     */
    private static final File CALLS = new File(System.getenv("STUB_NATIVE_LOG"));

    @Test
    public void serviceIntentWritesTheTrojanConfigAndStartsTheNativeCoreAndTun2socks() throws Exception {
        // Byte offset into the log; calls(seen) returns only the text added after this point.
        long seen = CALLS.length();
        TrojanConfig.address = "localhost";
        TrojanConfig.port = 8443;
        TrojanConfig.password = "node-pass";
        TrojanConfig.sni = "node.test";
        // Cleared before the start so the check further down sees only packages excluded by this
        // run.
        ShadowVpnBuilder.disallowed.clear();
        ServiceController<SelteLioVpnService> service = Robolectric.buildService(SelteLioVpnService.class,
                new Intent(AndroidHost.app(), SelteLioVpnService.class)).create().startCommand(0, 1);
        // Startup is asynchronous, so this waits up to 10000 ms for tun2socks, the last step the
        // test expects, before it reads the config file.
        assertTrue(AndroidHost.runUntil(() -> calls(seen).contains("tun2socks run"), 10000));

        File file = new File(AndroidHost.app().getFilesDir(), "trojan_config.json");
        JSONObject config = new JSONObject(new String(Files.readAllBytes(file.toPath())));
        assertEquals("client", config.getString("run_type"));
        assertEquals("localhost", config.getString("remote_addr"));
        assertEquals(8443, config.getInt("remote_port"));
        assertEquals("node-pass", config.getJSONArray("password").getString(0));
        assertEquals("node.test", config.getJSONObject("ssl").getString("sni"));
        assertTrue(config.getJSONObject("ssl").getBoolean("verify"));

        String calls = calls(seen);
        assertTrue(calls, calls.contains("trojan_jni initCore " + file.getAbsolutePath()
                + ": trojan client config remote=localhost:8443 local=127.0.0.1:1080 -> 0"));
        assertTrue(calls, calls.contains("trojan_jni startCore: started -> 0"));
        // (?s) lets . match newlines so the pattern can search the whole log, and \d+ accepts any
        // tun descriptor number.
        assertTrue(calls, calls.matches("(?s).*tun2socks run fd=\\d+ open socket socks=127.0.0.1:1080 valid mtu=1500 valid.*"));
        assertTrue("the core's own traffic stays outside the tun", ShadowVpnBuilder.disallowed.contains(AndroidHost.app().getPackageName()));
        service.destroy();
        assertTrue(calls(seen).contains("trojan_jni stopCore: stopped"));
    }

    /**
     * Returns the log text after byte offset from, or "" on any read error, so a polling predicate
     * just stays false. The int casts assume a log under 2 GB.
     */
    private static String calls(long from) {
        try {
            byte[] all = Files.readAllBytes(CALLS.toPath());
            return new String(all, (int) from, all.length - (int) from);
        } catch (Exception e) {
            return "";
        }
    }
}
