package com.seltelio.syervpnv2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.seltelio.stub.AndroidHost;
import com.seltelio.stub.BackendServer;
import com.seltelio.stub.ShadowVpnBuilder;
import com.seltelio.stub.StandIns;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class UdpEngineTest {
    /**
     * This device was registered in setup; the tests copy its session into UserConfig.session.
     */
    private BackendServer.Device device;
    /**
     * The controller is kept in a field so that the stop loop can hand Intents to the same service
     * instance that started the tunnel.
     */
    private ServiceController<ReconnertService> reconnert;

    @Before
    public void standIns() throws Exception {
        StandIns.startAll();
        ConnertConfig.server = StandIns.backend.host();
        // With the backend's key already on disk, the services can talk to the backend without
        // fetching the key first.
        try (FileOutputStream key = AndroidHost.app().openFileOutput("key", Context.MODE_PRIVATE)) {
            key.write(StandIns.backend.publicKeyText().getBytes());
        }
        device = StandIns.backend.register(new JSONObject());
        // The expiry is in epoch seconds: the current milliseconds divided by 1000, plus 3600,
        // gives one hour from now.
        device.expire = System.currentTimeMillis() / 1000 + 3600; // paid, as only a test may mark it
    }

    @After
    public void reset() {
        ConnertConfig.server = ConnertConfig.secret = "";
        ConnertConfig.port = 443;
        UserConfig.session = null;
        UserConfig.reconnerts = UserConfig.isconnert = false;
        UserConfig.reconnert_run = 0;
        ShadowVpnBuilder.refuse = false;
        // With refuseNext at 0, a later test's key exchange is not refused unless that test asks
        // for it.
        StandIns.udpNode.refuseNext.set(0);
        // A key exchange worker still trying ends at its next check.
        assertTrue(AndroidHost.runUntil(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(f -> f.getClassName().startsWith(ReconnertService.class.getName() + "$")), 10000));
    }

    @Test
    public void reconnertIntentBringsTheUdpTunnelUpCarriesAPingAndTheHubStopsIt() throws Exception {
        UserConfig.session = device.session;
        // The hub is set up before the service starts, so it is on screen when the connected state
        // is reached.
        ConnertActivity hub = Robolectric.buildActivity(ConnertActivity.class).setup().get();
        Intent vpnIntent = startReconnert();
        assertNotNull("the key exchange starts BlueVpnService", vpnIntent);
        assertEquals(BlueVpnService.ACTION_CONNECT, vpnIntent.getAction());
        // The test delivers the recorded ACTION_CONNECT Intent itself with start id 1.
        ServiceController<BlueVpnService> vpn = Robolectric.buildService(BlueVpnService.class, vpnIntent).create().startCommand(0, 1);
        // codes() lists every broadcast code so far, so this waits up to 15 s for code 20 to
        // appear among them.
        assertTrue("broadcast 20", AndroidHost.runUntil(() -> codes().contains(20), 15000));

        // peer is the other end of the tunnel the VPN builder handed out. Non-blocking mode lets
        // each poll read whatever has arrived and return at once.
        SocketChannel tun = ShadowVpnBuilder.peer;
        tun.configureBlocking(false);
        byte[] tunAddress = ShadowVpnBuilder.address.getAddress();
        // This builds a 36-byte IPv4 packet: a 20-byte header with version 4 and length 5, total
        // length 36, TTL 64 and protocol 1 (ICMP). The source is the tun address and the
        // destination is 10.9.0.1. An ICMP echo request follows, with type 8, identifier 0x1234
        // and sequence 1, and then the 4 payload bytes "ping".
        byte[] ping = ByteBuffer.allocate(36).put(new byte[] {0x45, 0, 0, 36, 0, 1, 0, 0, 64, 1, 0, 0})
                .put(tunAddress).put(new byte[] {10, 9, 0, 1}).put(new byte[] {8, 0, 0, 0, 0x12, 0x34, 0, 1})
                .put("ping".getBytes()).array();
        tun.write(ByteBuffer.wrap(ping));
        ByteBuffer reply = ByteBuffer.allocate(1500);
        // Each read appends at the buffer's position, so bytes from several polls add up until at
        // least 36 have arrived.
        assertTrue("echo reply in the tun", AndroidHost.runUntil(() -> read(tun, reply) >= 36, 10000));
        byte[] got = Arrays.copyOf(reply.array(), reply.position());
        // Offset 20 is the ICMP type, where 0 means echo reply. Bytes 12–16 and 16–20 are the
        // source and destination, which must be swapped relative to the request.
        assertEquals("ICMP echo reply", 0, got[20]);
        assertArrayEquals(new byte[] {10, 9, 0, 1}, Arrays.copyOfRange(got, 12, 16));
        assertArrayEquals(tunAddress, Arrays.copyOfRange(got, 16, 20));
        // Bytes 24–36 hold the identifier, sequence and payload, which an echo reply returns
        // unchanged.
        assertArrayEquals(Arrays.copyOfRange(ping, 24, 36), Arrays.copyOfRange(got, 24, 36));

        assertEquals("已连接", ((TextView) hub.findViewById(R.id.connert_state)).getText().toString());
        // Tapping the connect button while connected should stop the tunnel.
        hub.findViewById(R.id.connert_button).performClick();
        // This drains every service Intent the tap recorded and hands each one to the controller
        // of its class with start id 2. Intents for other services are dropped.
        for (Intent stop; (stop = shadowOf(AndroidHost.app()).getNextStartedService()) != null; ) {
            if (stop.getComponent().getClassName().equals(BlueVpnService.class.getName())) {
                vpn.get().onStartCommand(stop, 0, 2);
            } else if (stop.getComponent().getClassName().equals(ReconnertService.class.getName())) {
                reconnert.get().onStartCommand(stop, 0, 2);
            }
        }
        assertTrue("broadcast 22", AndroidHost.runUntil(() -> codes().contains(22), 10000));
        assertFalse(UserConfig.isconnert || UserConfig.reconnerts);
    }

    @Test
    public void aKeyExchangeRefusedForNowIsAskedAgainByOneWorkerOnly() {
        UserConfig.session = device.session;
        // The UDP node refuses the next single key exchange, so the service must ask again to
        // succeed.
        StandIns.udpNode.refuseNext.set(1);
        // Two start commands reach one service instance, yet only one ACTION_CONNECT may follow.
        reconnert = Robolectric.buildService(ReconnertService.class, new Intent(AndroidHost.app(), ReconnertService.class)).create()
                .startCommand(0, 1).startCommand(0, 2);
        Intent[] next = new Intent[1];
        assertTrue("the refusal is asked again", AndroidHost.runUntil(() -> (next[0] = shadowOf(AndroidHost.app()).getNextStartedService()) != null, 8000));
        assertEquals(BlueVpnService.ACTION_CONNECT, next[0].getAction());
        // A second started service within 3 s would mean that two workers each started a VPN.
        assertFalse("one worker starts one VPN", AndroidHost.runUntil(() -> shadowOf(AndroidHost.app()).getNextStartedService() != null, 3000));
    }

    @Test
    public void aTunThatCannotBeEstablishedIsNoConnectionAndTheStopStillWorks() {
        UserConfig.session = device.session;
        ShadowVpnBuilder.refuse = true;
        ServiceController<BlueVpnService> vpn = Robolectric.buildService(BlueVpnService.class, startReconnert()).create().startCommand(0, 1);
        assertTrue("broadcast 22", AndroidHost.runUntil(() -> codes().contains(22), 15000));
        // A failed establish must not broadcast code 20 or set the connected flag.
        assertFalse(codes().contains(20) || UserConfig.isconnert);
        // A disconnect is still delivered after the failure, and it must not throw.
        vpn.get().onStartCommand(new Intent(AndroidHost.app(), BlueVpnService.class).setAction(BlueVpnService.ACTION_DISCONNECT), 0, 2);
    }

    @Test
    public void unknownSessionIsRefusedAndNoTunnelComesUp() {
        // The backend never issued this session.
        UserConfig.session = "not-a-session";
        // Null means that no service was started within startReconnert's 4 s.
        assertNull(startReconnert());
        assertFalse(codes().contains(20));
    }

    /** Delivers the Intent to ReconnertService; the service it then starts, or null. */
    private Intent startReconnert() {
        // A fresh controller receives start id 1 and replaces any earlier one held in the field.
        reconnert = Robolectric.buildService(ReconnertService.class, new Intent(AndroidHost.app(), ReconnertService.class)).create().startCommand(0, 1);
        Intent[] next = new Intent[1];
        // The result of runUntil is ignored, so a timeout leaves null in the slot.
        AndroidHost.runUntil(() -> (next[0] = shadowOf(AndroidHost.app()).getNextStartedService()) != null, 4000);
        return next[0];
    }

    private static List<Integer> codes() {
        // A broadcast without a "code" extra counts as 0.
        return shadowOf(AndroidHost.app()).getBroadcastIntents().stream().filter(i -> "action.ServiceNeed".equals(i.getAction()))
                .map(i -> i.getIntExtra("code", 0)).collect(Collectors.toList());
    }

    /**
     * The checked exception is rethrown as an AssertionError so that this can run inside a
     * BooleanSupplier, which may not throw one.
     */
    private static int read(SocketChannel tun, ByteBuffer into) {
        try {
            tun.read(into);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return into.position();
    }
}
