/*
 * Robolectric tests of the connect path: the hub's button, the region list and the service
 * broadcasts, BlueTcpService carrying tun packets to and from StandIns.node, and the local SOCKS
 * and HTTP proxies on ports 10808 and 10809. A test pays the device on both sides, taps connect,
 * grants the VPN consent, and then starts the service itself from the intent the hub asked for.
 * ShadowVpnBuilder.peer is the tun's far end, so packets written there reach the service and
 * replies are read back from it. Progress is judged by ServiceTCP broadcast codes and by the
 * button's state: 1 at rest, 2 after consent, 3 when connect() returns. reset puts back every
 * static setting the tests change.
 */
package com.seltelio.syervpnv2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privozo.trojan.client.netty.TrafficStatsManager;
import com.privozo.trojan.client.netty.server.NettyServer;
import com.seltelio.stub.AndroidHost;
import com.seltelio.stub.BackendServer;
import com.seltelio.stub.ShadowVpnBuilder;
import com.seltelio.stub.StandIns;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.ConcurrentModificationException;

@RunWith(RobolectricTestRunner.class)
public class ConnertTest {
    /**
     * JUnit builds a new instance for each test, and this field is read then, before standIns
     * runs, so reset can put back the values that were in place before pointSettings.
     */
    private final Object[] settings = {ConnertConfig.server, ConnertConfig.tcp, TrojanConfig.address, TrojanConfig.port,
            TrojanConfig.sni, TrojanConfig.password};
    /**
     * Set by startService, so that reset can stop whatever service the test started.
     */
    private ServiceController<BlueTcpService> service;

    @Before
    public void standIns() throws Exception {
        StandIns.startAll();
        StandIns.pointSettings();
    }

    @After
    public void reset() throws Exception {
        // These statics are shared across tests: the connected flag, and any raw node replies that
        // a test queued but left unused.
        Config.Tcp_Connert = false;
        StandIns.node.rawReplies.clear();
        // Closing the tun's far end ends the service's reads from it.
        if (ShadowVpnBuilder.peer != null) {
            ShadowVpnBuilder.peer.close();
        }
        if (service != null) {
            // The stop intent is handed straight to the service. The wait then proves that both
            // proxy ports were released, so the next test can bind them.
            service.get().onStartCommand(new Intent(BlueTcpService.action_stop), 0, 9);
            assertTrue("the local proxy ports are released", AndroidHost.runUntil(() -> !listening(10808) && !listening(10809), 10000));
        }
        UserConfig.grade = "";
        UserConfig.expired = 0;
        UserConfig.uuid = 0;
        UserConfig.can_connert = true;
        UserConfig.server_city = "default";
        ConnertConfig.server = (String) settings[0];
        ConnertConfig.tcp = (int) settings[1];
        TrojanConfig.address = (String) settings[2];
        TrojanConfig.port = (int) settings[3];
        TrojanConfig.sni = (String) settings[4];
        TrojanConfig.password = (String) settings[5];
    }

    /**
     * The hub shows the default region at rest, opens its three screens, and follows the
     * connection codes that the service broadcasts.
     */
    @Test
    public void hubShowsTheRegionOpensItsScreensAndFollowsTheServices() {
        ConnertActivity hub = hub();
        assertEquals("默认急速节点", text(hub, R.id.server_tag));
        assertEquals(1, button(hub).getState());
        int[] entries = {R.id.connert_me, R.id.connert_menu, R.id.connert_proxy};
        Class<?>[] screens = {MeActivity.class, MenuActivity.class, ProxyActivity.class};
        for (int i = 0; i < entries.length; i++) {
            // Each entry must start its own screen, in the order the arrays give.
            hub.findViewById(entries[i]).performClick();
            assertEquals(screens[i].getName(), AndroidHost.nextStarted(1000).getComponent().getClassName());
        }
        // A ServiceNeed broadcast with code 20 shows the hub as connected.
        broadcast(hub, "action.ServiceNeed", 20);
        assertEquals("已连接", text(hub, R.id.connert_state));
        // Code 33333 makes the hub send the service a stop intent and puts its button back at
        // rest.
        broadcast(hub, "action.ServiceNeed", 33333);
        assertEquals(BlueTcpService.action_stop, shadowOf(hub.getApplication()).getNextStartedService().getAction());
        assertEquals(1, button(hub).getState());
        // ServiceTCP codes 1 and then 4 leave the hub shown as not connected.
        broadcast(hub, "action.ServiceTCP", 1);
        broadcast(hub, "action.ServiceTCP", 4);
        assertEquals("未连接", text(hub, R.id.connert_state));
    }

    @Test
    public void regionListReturnsTheChosenRegionAndGatesSuperRowsForNormalMembers() {
        ConnertActivity hub = hub();
        // A normal member's grade, which gates some region rows.
        UserConfig.grade = "A100";
        hub.findViewById(R.id.connert_region_bar).performClick();
        ShadowActivity.IntentForResult open = shadowOf(hub).getNextStartedActivityForResult();
        ServerActivity list = AndroidHost.start(open.intent);
        // For a normal member a gated row raises the member alert and keeps the list open.
        list.findViewById(R.id.select_aije).performClick();
        assertEquals("会员提示", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.bluealert_title)).getText().toString());
        assertFalse(list.isFinishing());
        // An ungated row finishes the list with its region.
        list.findViewById(R.id.select_japan).performClick();
        assertTrue(list.isFinishing());
        // The result is handed back here, and the hub stores the region in preferences and in
        // UserConfig.
        shadowOf(hub).receiveResult(open.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals("日本", text(hub, R.id.server_tag));
        assertEquals("jp", hub.getSharedPreferences("account", Activity.MODE_PRIVATE).getString("city", null));
        assertEquals("jp", UserConfig.server_city);
    }

    @Test
    public void superMembersGetTheGatedRegionTheyTap() {
        UserConfig.grade = "A1000";
        int[] rows = {R.id.select_aije, R.id.arg_select, R.id.select_gen};
        String[] codes = {"egy", "arg", "gen"};
        for (int i = 0; i < rows.length; i++) {
            // Each pass builds a fresh list, since a tapped row finishes it.
            ServerActivity list = Robolectric.buildActivity(ServerActivity.class).setup().get();
            list.findViewById(rows[i]).performClick();
            // Result code 310 carries the region code in the extra reg.
            assertEquals(310, shadowOf(list).getResultCode());
            assertEquals(codes[i], shadowOf(list).getResultIntent().getStringExtra("reg"));
        }
    }

    @Test
    public void connectButtonsStopAnimatingWhenTheirScreenCloses() {
        // Threads left over from earlier tests are counted first, so only the change is checked.
        long before = animations();
        ActivityController<ConnertActivity> screen = Robolectric.buildActivity(ConnertActivity.class).setup();
        ((ViewGroup) screen.get().findViewById(android.R.id.content)).addView(new ConnertsButton(screen.get(), null));
        assertTrue("its own loop and its parent's", AndroidHost.runUntil(() -> animations() == before + 2, 5000));
        // Destroying the screen must end both loops.
        screen.pause().stop().destroy();
        assertTrue(AndroidHost.runUntil(() -> animations() == before, 5000));
    }

    /** Threads running a connect button's animation loop. */
    private static long animations() {
        // Counts threads that have a frame in a numbered inner class of ConnertButton or
        // ConnertsButton, such as ConnertsButton$1.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.stream(t.getStackTrace())
                .anyMatch(e -> e.getClassName().matches(".*\\.Connerts?Button\\$\\d+"))).count();
    }

    @Test
    public void connectRelaysAnEchoRequestThroughTheNodeThenDisconnects() throws Exception {
        ConnertActivity hub = hub();
        payForAnHour(hub);
        connect(hub);
        assertEquals("已连接", text(hub, R.id.connert_state));

        // A 32-byte echo request: a 20-byte IPv4 header, an 8-byte ICMP header, and four payload
        // bytes set to ping.
        byte[] ping = ping(32);
        System.arraycopy("ping".getBytes(StandardCharsets.US_ASCII), 0, ping, 28, 4);
        ShadowVpnBuilder.peer.write(ByteBuffer.wrap(ping));
        ByteBuffer reply = ByteBuffer.allocate(1500);
        // Non-blocking, so each read returns at once and runUntil keeps polling.
        ShadowVpnBuilder.peer.configureBlocking(false);
        assertTrue(AndroidHost.runUntil(() -> read(reply) >= ping.length, 10000));
        byte[] echo = Arrays.copyOf(reply.array(), reply.position());
        // Byte 20 is the ICMP type, right after the 20-byte header, and 0 marks an echo reply.
        assertEquals("echo reply", 0, echo[20]);
        // Source, bytes 12 to 15, and destination, bytes 16 to 19, must come back swapped.
        assertArrayEquals(Arrays.copyOfRange(ping, 12, 16), Arrays.copyOfRange(echo, 16, 20));
        assertArrayEquals(Arrays.copyOfRange(ping, 16, 20), Arrays.copyOfRange(echo, 12, 16));
        // The identifier, the sequence and the four payload bytes must be echoed unchanged.
        assertArrayEquals(Arrays.copyOfRange(ping, 24, 32), Arrays.copyOfRange(echo, 24, 32));

        button(hub).performClick();
        // The tap asks for a service stop, which is delivered to the service here because
        // Robolectric only records it.
        service.get().onStartCommand(shadowOf(hub.getApplication()).getNextStartedService(), 0, 2);
        assertEquals("未连接", text(hub, R.id.connert_state));
        // Closing the tun end leads to code 6, and then the button comes back to rest.
        ShadowVpnBuilder.peer.close();
        assertTrue(AndroidHost.runUntil(() -> sent(hub, 6), 10000));
        assertTrue(AndroidHost.runUntil(() -> button(hub).getState() == 1, 5000));
    }

    @Test
    public void unpaidLoggedOutOrNodeRefusedAccountsAreNotConnected() {
        ConnertActivity hub = hub();
        // Nothing is paid yet, so the hub shows the expired-membership alert.
        button(hub).performClick();
        assertEquals("您的会员已到期，请续费后再连接", dialogMessage());
        BackendServer.Device device = payForAnHour(hub);
        // With can_connert false the hub shows the logged-out alert and starts no service.
        UserConfig.can_connert = false;
        button(hub).performClick();
        assertEquals("账户已退出，请重新进入后再连接", dialogMessage());
        assertNull(shadowOf(hub.getApplication()).getNextStartedService());

        UserConfig.can_connert = true;
        // The backend expiry is a minute past while the app still holds an hour, so the hub starts
        // the service and the node refuses it.
        device.expire = System.currentTimeMillis() / 1000 - 60;
        startService(hub);
        assertTrue("the node's refusal is code 2", AndroidHost.runUntil(() -> sent(hub, 2), 20000));
        assertTrue(AndroidHost.runUntil(() -> button(hub).getState() == 1, 5000));
        assertFalse(Config.Tcp_Connert);
    }

    @Test
    public void aNodeHangingUpBeforeOrInsideItsReplyIsAskedAgainUntilTheTunnelIsUp() {
        ConnertActivity hub = hub();
        payForAnHour(hub);
        // The node sends these queued replies in order instead of its usual one; the first hangs
        // up without any bytes.
        StandIns.node.rawReplies.add(new byte[0]);
        // The second declares 100 bytes as a big-endian int, sends only three, and hangs up.
        StandIns.node.rawReplies.add(new byte[] {0, 0, 0, 100, 'a', 'b', 'c'});
        connect(hub);
        // Both hang-ups were used up before the tunnel came up.
        assertTrue(StandIns.node.rawReplies.isEmpty());
    }

    @Test
    public void aFailingTunReadEndsTheNodeSessionBeforeTheServiceConnectsAgain() throws Exception {
        ConnertActivity hub = hub();
        payForAnHour(hub);
        connect(hub);
        // The number of sessions open with this tunnel up, which the count must return to once the
        // old session ends.
        int open = StandIns.node.openSessions();
        // The tun's far end resets, so the service's next tun read fails.
        SocketChannel tun = ShadowVpnBuilder.peer;
        // A zero linger makes close send a reset instead of an orderly close.
        tun.socket().setSoLinger(true, 0);
        tun.close();
        assertTrue("a new tun", AndroidHost.runUntil(() -> ShadowVpnBuilder.peer != tun, 20000));
        assertTrue("only the new session is open", AndroidHost.runUntil(() -> StandIns.node.openSessions() == open, 10000));
    }

    @Test
    public void aReconnectAnsweredWithAnOverlongReplyEndsTheVpnAndClosesItsTun() throws Exception {
        ConnertActivity hub = hub();
        payForAnHour(hub);
        connect(hub);
        SocketChannel tun = ShadowVpnBuilder.peer;
        // Non-blocking, so the writes and reads below return at once.
        tun.configureBlocking(false);
        // The node's next reply is a 4-byte length of 1550 followed by 1550 zero bytes, so the
        // frame is complete and only its size is overlong.
        StandIns.node.rawReplies.add(ByteBuffer.allocate(4 + 1550).putInt(1550).array());
        // Ending the node's sessions makes the service reconnect and meet that reply.
        StandIns.node.dropSessions();
        // The service finds the tunnel gone when it next forwards a packet.
        assertTrue("code 4", AndroidHost.runUntil(() -> {
            try {
                // A 28-byte echo request with headers only, written on each poll to make the
                // service forward.
                tun.write(ByteBuffer.wrap(ping(28)));
            } catch (Exception e) {
                // the tun is closed
            }
            return sent(hub, 4);
        }, 20000));
        // The connected flag is cleared once the VPN ends.
        assertFalse(Config.Tcp_Connert);
        ByteBuffer rest = ByteBuffer.allocate(1500);
        assertTrue("the tun is closed", AndroidHost.runUntil(() -> {
            rest.clear();
            try {
                // read returns -1 at end of stream and throws after a reset; either one shows the
                // tun closed.
                return tun.read(rest) < 0;
            } catch (Exception e) {
                return true;
            }
        }, 10000));
        assertTrue(AndroidHost.runUntil(() -> button(hub).getState() == 1, 5000));
    }

    @Test
    public void aLocalProxyThatCannotBindItsSecondPortReleasesTheFirst() throws Exception {
        // Holding 10809 on loopback makes the proxy's second bind fail.
        try (ServerSocket taken = new ServerSocket(10809, 50, InetAddress.getByName("127.0.0.1"))) {
            assertThrows(RuntimeException.class, new NettyServer()::start);
            // The first port, 10808, must stop accepting soon afterwards.
            assertTrue(AndroidHost.runUntil(() -> !listening(10808), 5000));
        }
    }

    @Test
    public void trafficReportResetsTheCountsAndALowerExpiryStopsTheVpn() throws Exception {
        ConnertActivity hub = hub();
        long now = System.currentTimeMillis() / 1000;
        // The backend expiry is 10 minutes out while the app believes an hour, and the traffic
        // report brings back the lower value.
        BackendServer.Device device = pay(hub, now + 600, now + 3600);
        // The report may stop the VPN before the hub shows it connected: code 1 is what counts.
        startService(hub);
        assertTrue(AndroidHost.runUntil(() -> sent(hub, 1), 20000));
        // The app's expiry becomes the backend's value.
        assertTrue(AndroidHost.runUntil(() -> UserConfig.expired == device.expire, 10000));
        assertTrue("the handshake's bytes were reported", device.upward > 0 && device.downward > 0);
        // The counters start again from zero after a report.
        assertEquals(0, TrafficStatsManager.getUploadBytes());
        assertFalse(Config.Tcp_Connert);
        ShadowVpnBuilder.peer.close();
        assertTrue(AndroidHost.runUntil(() -> sent(hub, 6), 10000));
        assertTrue(AndroidHost.runUntil(() -> button(hub).getState() == 1, 5000));
    }

    @Test
    public void tunnelBytesShowInTheAccountDetailsAfterTheNextReport() throws Exception {
        ConnertActivity hub = hub();
        BackendServer.Device device = payForAnHour(hub);
        connect(hub);
        assertTrue("the first report", AndroidHost.runUntil(() -> device.upward > 0, 10000));
        // The tun stand-in is a stream: one packet at a time keeps each read a whole packet.
        ByteBuffer replies = ByteBuffer.allocate(20 * 1400);
        ShadowVpnBuilder.peer.configureBlocking(false);
        while (replies.hasRemaining()) {
            ShadowVpnBuilder.peer.write(ByteBuffer.wrap(ping(1400)));
            int before = replies.position();
            // The next packet is written only after the whole 1400-byte reply has been read.
            assertTrue("an echo reply", AndroidHost.runUntil(() -> read(replies) == before + 1400, 10000));
        }

        // The node drops the tunnel; the service connects again and reports what it counted.
        StandIns.node.dropSessions();
        SharedPreferences account = hub.getSharedPreferences("account", Activity.MODE_PRIVATE);
        // The pings keep the service forwarding, so it notices the drop.
        assertTrue(AndroidHost.runUntil(() -> {
            try {
                ShadowVpnBuilder.peer.write(ByteBuffer.wrap(ping(28)));
            } catch (Exception e) {
                // the old tun is closed while the service connects again
            }
            // upDate and dnDate must each reach the 28000 bytes carried above.
            return account.getLong("upDate", 0) >= replies.capacity() && account.getLong("dnDate", 0) >= replies.capacity();
        }, 20000));
        MeInfoActivity info = Robolectric.buildActivity(MeInfoActivity.class).setup().get();
        // 28000 echoed bytes, plus handshake and ping traffic, fall within the 0.03 to 0.09 MB the
        // pattern accepts.
        assertTrue(text(info, R.id.data_ups).matches("上传流量 0\\.0[3-9] MB"));
        assertTrue(text(info, R.id.data_dns).matches("下载流量 0\\.0[3-9] MB"));
    }

    @Test
    public void localProxiesReachAServerDirectOrThroughTrojanAsThePacMapSays() throws Exception {
        // Port 0 lets the system pick a free port, and each reply body is page plus the path,
        // without the query.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            byte[] body = ("page " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
        try {
            ConnertActivity hub = hub();
            BackendServer.Device device = payForAnHour(hub);
            connect(hub);
            AndroidHost.runUntil(() -> device.upward > 0, 5000);
            // Waits out 300 ms so the handshake's traffic settles before the counters are zeroed.
            AndroidHost.runUntil(() -> false, 300);
            TrafficStatsManager.reset();
            int port = web.getAddress().getPort();
            // The number of trojan targets so far, which the later checks compare against.
            int served = StandIns.trojan.targets.size();
            try (Socket plain = new Socket("127.0.0.1", 10809)) {
                String rest = " HTTP/1.1\r\nHost: localhost:" + port + "\r\nConnection: close\r\n\r\n";
                // A GET with an absolute URI to localhost, sent through the HTTP proxy port.
                assertTrue(send(plain, "GET http://localhost:" + port + "/direct?n=17" + rest, null).endsWith("page /direct"));
                // The upload count equals the request in origin form, which is how the proxy sends
                // it on.
                assertEquals("the request as sent on", ("GET /direct?n=17" + rest).length(), TrafficStatsManager.getUploadBytes());
            }
            assertEquals("localhost is direct in pac.txt", served, StandIns.trojan.targets.size());
            try (Socket tunnel = new Socket("127.0.0.1", 10809)) {
                // CONNECT to a numeric loopback address; its reply is read up to the blank line,
                // and then a GET goes through the tunnel.
                assertTrue(send(tunnel, "CONNECT 127.0.0.1:" + port + " HTTP/1.1\r\n\r\n", "\r\n\r\n").startsWith("HTTP/1.1 200"));
                assertTrue(send(tunnel, "GET /trojan HTTP/1.0\r\n\r\n", null).endsWith("page /trojan"));
            }
            // The address from the CONNECT is recorded as the newest trojan target.
            assertEquals("an address goes through trojan", "127.0.0.1:" + port, StandIns.trojan.targets.get(served));
            try (Socket socks = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 10808)))) {
                // createUnresolved makes the Java SOCKS client send the host name, so the proxy
                // routes by localhost.
                socks.connect(InetSocketAddress.createUnresolved("localhost", port), 5000);
                assertTrue(send(socks, "GET /socks HTTP/1.0\r\nHost: localhost\r\n\r\n", null).endsWith("page /socks"));
            }
            // Still one more target than before, so the SOCKS request to localhost went direct.
            assertEquals(served + 1, StandIns.trojan.targets.size());
            assertTrue(TrafficStatsManager.getUploadBytes() > 0 && TrafficStatsManager.getDownloadBytes() > 0);
        } finally {
            web.stop(0);
        }
    }

    private static ConnertActivity hub() {
        AndroidHost.start(AndroidHost.launcherIntent());
        return (ConnertActivity) AndroidHost.follow(30000);
    }

    /** Marks the account paid in the billing stand-in, and the app's copy as it would get it. */
    private static BackendServer.Device pay(Activity hub, long deviceExpire, long appExpire) {
        // The app's saved session, which is the key for this device's backend record.
        String session = hub.getSharedPreferences("account", Activity.MODE_PRIVATE).getString("session", "");
        BackendServer.Device device = StandIns.backend.devices.get(session);
        // Backend and app values are set separately, so a test can make them disagree.
        device.grade = UserConfig.grade = "A100";
        device.expire = deviceExpire;
        UserConfig.expired = appExpire;
        // The app's id is matched to the backend device.
        UserConfig.uuid = device.id;
        return device;
    }

    /** Pays the account for the next hour, on the backend and in the app. */
    private static BackendServer.Device payForAnHour(Activity hub) {
        long later = System.currentTimeMillis() / 1000 + 3600;
        // Both expiries are set to the same time one hour ahead.
        return pay(hub, later, later);
    }

    /** Taps connect, gives the VPN consent and starts the service the hub asks for. */
    private void startService(ConnertActivity hub) {
        // The tap asks for VPN consent for a result, and granting it makes the hub start the
        // service.
        button(hub).performClick();
        ShadowActivity.IntentForResult consent = shadowOf(hub).getNextStartedActivityForResult();
        shadowOf(hub).receiveResult(consent.intent, Activity.RESULT_OK, null);
        assertEquals(2, button(hub).getState());
        Intent start = shadowOf(hub.getApplication()).getNextStartedService();
        assertEquals(BlueTcpService.action_start, start.getAction());
        // The service is built from the recorded start intent with start id 1, and it is kept in
        // the field for reset.
        service = Robolectric.buildService(BlueTcpService.class, start).create().startCommand(0, 1);
    }

    private void connect(ConnertActivity hub) {
        startService(hub);
        // Connected means the button reaches state 3 within 20 s.
        assertTrue(AndroidHost.runUntil(() -> button(hub).getState() == 3, 20000));
    }

    private static RconnertButton button(Activity hub) {
        return hub.findViewById(R.id.connert_button);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.bluealert_message)).getText().toString();
    }

    private static void broadcast(Activity hub, String action, int code) {
        hub.sendBroadcast(new Intent(action).putExtra("code", code));
        // Lets the hub's receivers handle the broadcast before the caller checks.
        AndroidHost.runUntil(() -> true, 0);
    }

    /** Whether the service has broadcast the code (false while its thread is adding to the list). */
    private static boolean sent(Activity hub, int code) {
        // A ConcurrentModificationException during the scan counts as not sent yet, and the
        // runUntil callers poll again.
        try {
            return shadowOf(hub.getApplication()).getBroadcastIntents().stream()
                    .anyMatch(i -> "action.ServiceTCP".equals(i.getAction()) && i.getIntExtra("code", 0) == code);
        } catch (ConcurrentModificationException e) {
            return false;
        }
    }

    private static int read(ByteBuffer into) {
        try {
            // Adds what is available to the buffer, so its position counts all bytes read so far,
            // across calls.
            ShadowVpnBuilder.peer.read(into);
        } catch (Exception e) {
            return -1;
        }
        return into.position();
    }

    private static boolean listening(int port) {
        // A loopback connect that succeeds means something is listening on the port.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Writes the text, then reads until the given end (or, with null, until the peer closes). */
    private static String send(Socket socket, String text, String end) throws Exception {
        socket.getOutputStream().write(text.getBytes(StandardCharsets.US_ASCII));
        StringBuilder answer = new StringBuilder();
        // The end is checked before each read, so when an end is given the loop stops without
        // waiting for more bytes.
        for (int b; (end == null || !answer.toString().endsWith(end)) && (b = socket.getInputStream().read()) != -1; ) {
            // Each byte becomes one char, which suits US-ASCII answers.
            answer.append((char) b);
        }
        return answer.toString();
    }

    /** An ICMP echo request of the given size from the tun's address to 10.8.0.1. */
    private static byte[] ping(int size) {
        // Bytes not set below stay zero.
        byte[] ping = new byte[size];
        // Version 4 with a five-word header, the total length as two big-endian bytes, id 1, TTL
        // 64, and protocol 1 (ICMP); the header checksum bytes stay zero.
        System.arraycopy(new byte[] {0x45, 0, (byte) (size >> 8), (byte) size, 0, 1, 0, 0, 64, 1}, 0, ping, 0, 10);
        System.arraycopy(ShadowVpnBuilder.address.getAddress(), 0, ping, 12, 4);
        // After the destination comes the ICMP header: type 8 (echo request), code 0, checksum
        // zero, identifier 0x1234, sequence 1.
        System.arraycopy(new byte[] {10, 8, 0, 1, 8, 0, 0, 0, 0x12, 0x34, 0, 1}, 0, ping, 16, 12);
        return ping;
    }
}
