package com.seltelio.syervpnv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.seltelio.stub.AndroidHost;
import com.seltelio.stub.BackendServer;
import com.seltelio.stub.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    @Before
    public void backend() throws Exception {
        StandIns.startAll();
    }

    @Test
    public void freshInstallRegistersThenReturningUserReentersWithoutRegistering() {
        // On a fresh install, the launch must register the device and store the session before the
        // hub opens.
        Activity hub = launch();
        assertTrue(hub instanceof ConnertActivity);
        assertEquals(hub, ActivityManager.connA);
        SharedPreferences account = hub.getSharedPreferences("account", Activity.MODE_PRIVATE);
        // The session saved in the "account" preferences is the key under which the backend
        // recorded the device. The empty default finds no device, so a missing session fails the
        // assertion.
        BackendServer.Device device = StandIns.backend.devices.get(account.getString("session", ""));
        assertNotNull("the session the backend issued is stored", device);
        assertEquals(device.id, account.getInt("uuid", 0));
        assertEquals("A10", UserConfig.grade);
        hub.finish();

        // The device count is taken before the second launch. An equal count afterwards shows that
        // the stored session was reused rather than a new device being registered.
        int registered = StandIns.backend.devices.size();
        assertTrue(launch() instanceof ConnertActivity);
        assertEquals("a returning user is not registered again", registered, StandIns.backend.devices.size());
    }

    @Test
    public void reloadWithAStaleKeyFetchesTheKeyAgainAndOpensTheHub() throws Exception {
        Activity hub = launch();
        // The saved key file is overwritten with bytes that are not the backend's public key.
        try (FileOutputStream key = hub.openFileOutput("key", Activity.MODE_PRIVATE)) {
            key.write("stale".getBytes());
        }
        // MainActivity is started again with the "reload" extra set to 1, and the key file now
        // holds the bad bytes.
        AndroidHost.start(new Intent(hub, MainActivity.class).putExtra("reload", 1));
        assertTrue(AndroidHost.follow(30000) instanceof ConnertActivity);
        try (FileInputStream key = hub.openFileInput("key")) {
            // The refreshed file must hold the backend's key text exactly, ignoring surrounding
            // whitespace.
            assertEquals(StandIns.backend.publicKeyText(), new String(key.readAllBytes()).trim());
        }
    }

    @Test
    public void backendDownShowsTheNetworkErrorDialog() throws Exception {
        String host = Config.server_host;
        try {
            // The chained assignment points both host fields, and the resolved address, at a local
            // address so that requests to the backend fail.
            Config.server_host = Config.server_static = "127.0.0.251";
            Config.connert_ip = InetAddress.getByName("127.0.0.251");
            AndroidHost.start(AndroidHost.launcherIntent());
            // runUntil idles the main looper every 50 ms until a dialog exists or 30 s pass.
            assertTrue(AndroidHost.runUntil(() -> ShadowDialog.getLatestDialog() != null, 30000));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("网络错误", ((TextView) dialog.findViewById(R.id.bluealert_title)).getText().toString());
        } finally {
            Config.server_host = Config.server_static = host;
            Config.connert_ip = InetAddress.getByName(host);
        }
    }

    private static Activity launch() {
        AndroidHost.start(AndroidHost.launcherIntent());
        return AndroidHost.follow(30000);
    }
}
