/*
 * Runs a VPN that tunnels the device's IPv4 traffic over a length-framed TCP link to a node,
 * alongside a local proxy server driven by per-domain rules read from pac.txt. onStartCommand
 * shows the foreground notification and starts two threads: one restarts the proxy server, the
 * other runs the connection loop in run(). That loop connects, sends an RSA-encrypted handshake
 * carrying a fresh AES key, decrypts the node's hex reply and, on state 200, builds the TUN and
 * starts a reader thread and a traffic-report thread. All loops share the static
 * Config.Tcp_Connert flag as their stop signal, plus the byte counters and heartbeat state.
 * Progress is reported as broadcasts on "action.ServiceTCP" with an integer code.
 */
package com.seltelio.syervpnv2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.IpPrefix;
import android.net.ProxyInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import androidx.core.app.NotificationCompat;

import com.seltelio.save.AesGcm;
import com.privozo.trojan.client.netty.TrafficStatsManager;
import com.privozo.trojan.client.netty.models.PacModel;
import com.privozo.trojan.client.netty.server.NettyServer;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

public class BlueTcpService extends VpnService implements Runnable {
    /**
     * Channel id for the foreground notification; the stop, revoke and failure paths cancel
     * NOTIFICATION_ID to remove that notification.
     */
    private static final String CHANNEL_ID = "vpn_channel";
    private static final int NOTIFICATION_ID = 8012;
    /**
     * Only action_stop is checked in onStartCommand; any other intent, including a null one after
     * a sticky restart, takes the start path.
     */
    public static String action_start = "com.seltelio.syervpnv2.BlueTcpService.start";
    public static String action_stop = "com.seltelio.syervpnv2.BlueTcpService.stop";
    private Thread mThread;
    /**
     * The TUN descriptor from buildTun. It is replaced after each accepted handshake and closed in
     * onDestroy and close().
     */
    private ParcelFileDescriptor vpnInterface;
    /**
     * Public key text read from the private file "key" at the start of run(); buildRequest
     * encrypts the handshake with it.
     */
    private String rsa;
    private String localAddress;
    private static final String dns1 = "8.8.8.8";
    private static final String dns2 = "8.8.4.4";
    /**
     * Streams over the TUN descriptor. Inside run() the locals named in and ou hold the socket
     * streams instead, so the TUN is reached only through this.in and this.ou.
     */
    private FileInputStream in;
    private FileOutputStream ou;
    /**
     * Seconds since the epoch at which the reader thread last got a frame. The writer loop
     * compares it with the clock to decide on heartbeats and reconnects.
     */
    private long lastTcpReceiveTime = 0;
    /**
     * The local proxy server. It is recreated by the proxy runnable and stopped on stop, revoke,
     * destroy and every fatal handshake result.
     */
    private NettyServer netty=null;
    /**
     * Publishes the PAC rules and "pac" mode in TrojanConfig, then starts a new NettyServer,
     * stopping the previous one first if this runnable already created one.
     */
    Runnable proxy = new Runnable() {
        @Override
        public void run() {
            Map<String, com.privozo.trojan.client.netty.models.PacModel> pacModel = null;
            try {
                pacModel = getPacModelMap();
            } catch (IOException e) {
            }
            // If reading the rules threw IOException, pacModel is still null and that null is what
            // gets published.
            TrojanConfig.pacModelMap = pacModel;
            TrojanConfig.proxy_mode="pac";
            if (netty==null){
                netty=new NettyServer();
                try {
                    netty.start();
                } catch (InterruptedException e) {
                }
            }else{
                netty.stop();
                netty=null;
                netty=new NettyServer();
                try {
                    netty.start();
                } catch (InterruptedException e) {
                }
            }
        }
    };
    /**
     * Reused across calls: getPacModelMap clears and refills this instance and returns it, so
     * TrojanConfig.pacModelMap refers to this same map.
     */
    private final Map<String, PacModel> pacModelMap = new HashMap<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && action_stop.equals(intent.getAction())) {
            // 如果是停止命令，就停止前台服务
            stopForeground(true);
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(NOTIFICATION_ID);
            }
            // 告诉线程你该收工了！
            Config.Tcp_Connert = false;
            if (netty!=null){
                netty.stop();
            }
            // 返回 START_NOT_STICKY，防止服务因内存不足被杀后自动重启
            return START_NOT_STICKY;
        }

        // 创建通知渠道（Android O+）
        createNotificationChannel();
        // 启动前台服务
        startForeground(NOTIFICATION_ID, buildNotification());
        // The flag is set before either thread starts, so run() does not see it false and exit at
        // once. Every non-stop command starts a new pair of threads.
        Config.Tcp_Connert=true;
        new Thread(proxy).start();
        mThread = new Thread(this, "SyerThread");
        mThread.start();
        return START_STICKY;
    }

    /**
     * Locking on the service keeps one call's clear from interleaving with another call's puts. A
     * line such as " Abc.Test : 2 " is lowercased and stripped of all whitespace to "abc.test:2",
     * giving domain "abc.test" and mode 2. Lines that are blank, start with "#", have no colon or
     * have a non-numeric mode are skipped. A later line for the same domain replaces the earlier
     * one.
     */
    public java.util.Map<String, com.privozo.trojan.client.netty.models.PacModel> getPacModelMap() throws java.io.IOException {
        synchronized (this) {
            pacModelMap.clear();
            // 1. 尝试从 files 目录读取
            String content = "";
            if (TxtFileUtil.exists(this, "pac.txt")) {
                content = TxtFileUtil.read(this, "pac.txt");
            }

            // 2. 如果为空，则从 assets 读取（用于首次运行）
            if (content == null || content.trim().isEmpty()) {
                // If pac.txt is missing or blank, the bundled asset is used instead. If that asset
                // cannot be opened, the IOException reaches the caller.
                content = readAssetText("pac.txt"); // 后面定义的辅助方法
            }

            java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.StringReader(content));
            String line;

            while ((line = reader.readLine()) != null) {
                String clean = line.toLowerCase(java.util.Locale.ROOT).replaceAll("\\s+", "");
                if (clean.isEmpty() || clean.startsWith("#")) continue;

                // Only the first two colon-separated fields are used, so "a:1:x" still yields
                // domain "a" with mode 1.
                String[] parts = clean.split(":");
                if (parts.length < 2) continue;

                String domain = parts[0];
                String modeStr = parts[1];

                try {
                    com.privozo.trojan.client.netty.models.PacModel model = new com.privozo.trojan.client.netty.models.PacModel();
                    model.setDomainName(domain);
                    model.setProxyMode(Integer.parseInt(modeStr));
                    pacModelMap.put(domain, model);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            reader.close();
            return pacModelMap;
        }
    }

    // 辅助方法：读取 assets 文件
    private String readAssetText(String fileName) throws java.io.IOException {
        StringBuilder result = new StringBuilder();
        try (InputStream is = getAssets().open(fileName);
             BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line).append("\n");
            }
        }
        return result.toString();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (vpnInterface != null) {
            try {
                vpnInterface.close();
            } catch (IOException ignored) {
            }
        }
        if (netty!=null){
            netty.stop();
        }
        Config.Tcp_Connert = false;
    }

    /**
     * Address of the tunnel node from ConnertConfig. It is set once per run() call and used for
     * every reconnect attempt.
     */
    SocketAddress serverAddress = null;
    /**
     * Report server on port 26030. The traffic-report thread connects to it afresh for each
     * report.
     */
    SocketAddress server = null;
    /**
     * Counts connection attempts and is reset to 0 after a state-200 handshake.
     */
    int connectionCount = 0;
    /**
     * Heartbeats sent since the last heartbeat reply. It is reset for each attempt and by the
     * reader thread when a reply arrives.
     */
    int jump = 0;
    /**
     * Bytes read from the TUN (upDate) and payload bytes received from the node (dnDate) since the
     * last accepted report.
     */
    long upDate = 0;
    long dnDate = 0;

    @Override
    public void run() {
        rsa = load("key");
        serverAddress = new InetSocketAddress(ConnertConfig.server, ConnertConfig.tcp);
        server = new InetSocketAddress(Config.server_host, 26030);
        // One 4-byte length prefix plus 1500-byte payload set is used for outbound frames and the
        // handshake reply; a second set belongs to the reader thread. 1500 equals the MTU set in
        // buildTun.
        ByteBuffer packetoutSize = ByteBuffer.allocate((Integer.SIZE / 8));
        ByteBuffer packetoutData = ByteBuffer.allocate(1500);
        byte[] packetoutDatas = new byte[1500];
        ByteBuffer packetinSize = ByteBuffer.allocate((Integer.SIZE / 8));
        ByteBuffer packetinData = ByteBuffer.allocate(1500);
        byte[] packetinDatas = new byte[1500];
        // Each pass is one connection attempt. The loop exits only through a break: a cleared
        // flag, a rejected or undecodable handshake, a failed TUN build, or a request that could
        // not be built.
        while (true) {
            InputStream in = null;
            OutputStream ou = null;
            jump = 0;
            if (!Config.Tcp_Connert) {
                sendBroadcastMessage(6);
                break;
            }
            if (serverAddress == null && server == null) {
                // === 停止前台服务 ===
                stopForeground(true);

                // === 主动关闭通知 ===
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (nm != null) {
                    nm.cancel(NOTIFICATION_ID);
                }

                // === 标记 TCP 未连接 ===
                Config.Tcp_Connert = false;

                // === 广播错误提示 ===
                sendBroadcastMessage(4);
                break;
            }
            Socket socket = null;
            if (TrojanConfig.socks5 == 1) {
                InetSocketAddress socksAddr = new InetSocketAddress("127.0.0.1", 10808);
                Proxy socksProxy = new Proxy(Proxy.Type.SOCKS, socksAddr);
                socket = new Socket(socksProxy);
            } else socket = new Socket();
            try {
                connectionCount++;
                socket.setReuseAddress(false);
                socket.setTcpNoDelay(true);
                // VpnService.protect exempts this socket from the VPN's own routes, so the
                // tunnel's carrier traffic does not get routed back into the TUN.
                protect(socket);
                // Connection uses a 4-second timeout. Any failure closes the socket, waits 500 ms
                // and retries for as long as the flag stays true.
                socket.connect(serverAddress, 4000);
                in = socket.getInputStream();
                ou = socket.getOutputStream();
            } catch (SocketException e) {
                closeSocket(socket);
                seep(500);
                continue;
            } catch (IOException e) {
                closeSocket(socket);
                seep(500);
                continue;
            }
            // A null request means encryption or key setup threw an exception. The service
            // broadcasts code 5 and stops the loop.
            String request = buildRequest();
            if (request != null) {
                StringBuilder sb = new StringBuilder();
                sb.append(request);
                sb.append("\n");
                try {
                    // The frame is a 4-byte big-endian length followed by that many bytes. For
                    // example, a 299-character request plus "\n" is sent as 00 00 01 2C and then
                    // 300 bytes.
                    packetoutSize.putInt((sb.toString()).getBytes().length);
                    packetoutSize.flip();
                    ou.write(packetoutSize.array(), 0, packetoutSize.limit());
                    ou.flush();
                    packetoutData.clear();
                    packetoutData.put(sb.toString().getBytes());
                    packetoutData.flip();
                    ou.write(packetoutData.array(), 0, packetoutData.limit());
                    ou.flush();
                    packetoutSize.clear();
                    packetoutData.clear();
                    int read = 0;
                    int len = (Integer.SIZE / 8);
                    // Collects exactly four bytes for the reply length, since a single read may
                    // return fewer.
                    while (read < len) {
                        int got = in.read(packetoutDatas, read, len - read);
                        // The node hung up before its reply: the attempt is retried.
                        if (got < 0) throw new EOFException();
                        read += got;
                        if (read == len) {
                            break;
                        }
                    }
                    packetoutSize.clear();
                    packetoutSize.put(packetoutDatas, 0, len);
                    packetoutSize.flip();
                    int size = packetoutSize.getInt();
                    // Reply lengths outside 1..1500, the buffer's size, end the service with code 4
                    // instead of retrying.
                    if (size > 0 && size <= 1500) {
                        packetoutData.clear();
                        int count = 0;
                        // Reads the reply body in chunks until size bytes have arrived. An early
                        // end of stream throws EOFException, which leads to the retry handler.
                        while (count < size) {
                            int countread = in.read(packetoutDatas, 0, Math.min(1500, size - count));
                            if (countread < 0) throw new EOFException();
                            packetoutData.put(packetoutDatas, 0, countread);
                            count += countread;
                        }
                        packetoutData.flip();
                    } else {
                        Config.Tcp_Connert=false;
                        sendBroadcastMessage(4);
                        if (netty!=null){
                            netty.stop();
                        }
                        break;
                    }
                    // parseConfig returns null if the hex decoding, decryption or JSON parsing
                    // fails. That is treated like a bad length: code 4 and stop.
                    JSONObject jsonObject = parseConfig(packetoutData);
                    if (jsonObject == null) {
                        Config.Tcp_Connert=false;
                        sendBroadcastMessage(4);
                        if (netty!=null){
                            netty.stop();
                        }
                        break;
                    } else {
                        // A reply with no "state" throws JSONException, which causes a retry. A
                        // state other than 200 ends the service with code 2.
                        if (jsonObject.getInt("state") == 200) {
                            // Streams and the interface from an earlier session are closed before
                            // the new TUN is built, so a reconnect replaces them instead of adding
                            // another interface.
                            if (this.in != null) {
                                this.in.close();
                            }
                            if (this.ou != null) this.ou.close();
                            if (vpnInterface != null) vpnInterface.close();
                            // The node-assigned address becomes the TUN's only address, with a /32
                            // prefix.
                            localAddress = jsonObject.getString("ip");
                            vpnInterface = buildTun(localAddress);
                            // establish() returns null when the VPN is not prepared. That is
                            // treated as fatal with code 4.
                            if (vpnInterface == null) {
                                Config.Tcp_Connert=false;
                                sendBroadcastMessage(4);
                                if (netty!=null){
                                    netty.stop();
                                }
                                break;
                            }
                            this.in = new FileInputStream(vpnInterface.getFileDescriptor());
                            this.ou = new FileOutputStream(vpnInterface.getFileDescriptor());
                            sendBroadcastMessage(1);
                            connectionCount = 0;
                            // Traffic-report thread, started after each accepted handshake. Each
                            // cycle sends the TrafficStatsManager totals and this service's
                            // counters, both cast to int, as one JSON line, then reads the reply
                            // JSON. It then checks the stop flag and sleeps about 33 minutes
                            // before the next cycle.
                            new Thread(() -> {
                                int api=android.os.Build.VERSION.SDK_INT;
                                while (true) {
                                    int upward = (int) TrafficStatsManager.getUploadBytes();
                                    int downward = (int) TrafficStatsManager.getDownloadBytes();
                                    int upward2 = (int) upDate;
                                    int downward2 = (int) dnDate;
                                    Socket updsocket = new Socket();
                                    try {
                                        updsocket.setSoTimeout(3000);
                                        updsocket.connect(server, 3000);
                                        JSONObject report = new JSONObject();
                                        report.put("Upward", upward);
                                        report.put("Downward", downward);
                                        report.put("Upward2", upward2);
                                        report.put("Downward2", downward2);
                                        report.put("id", UserConfig.uuid);
                                        report.put("type", "upData");
                                        report.put("api", api);
                                        String json = report.toString();
                                        updsocket.getOutputStream().write((json + "\n").getBytes());
                                        InputStream readdata = updsocket.getInputStream();
                                        byte[] resdata = new byte[1500];
                                        int readCount = 0;
                                        ByteBuffer byt = ByteBuffer.allocate(524288);
                                        // 读到换行符为止，每次最多读取1500
                                        while (readCount != -1) {
                                            readCount = readdata.read(resdata);
                                            if (readCount > 0 && resdata[readCount - 1] != '\n') {
                                                byt.put(resdata, 0, readCount);
                                            }
                                            if (readCount > 0 && resdata[readCount - 1] == '\n') {
                                                byt.put(resdata, 0, readCount - 1);
                                                break;
                                            }
                                            // At end of stream the socket is closed and the thread
                                            // sleeps 1800 s. The loop then ends because readCount
                                            // is -1, and whatever was gathered is parsed.
                                            if (readCount == -1) {
                                                ResTools.closeInput(readdata);
                                                ResTools.closeSocket(updsocket);
                                                Thread.sleep(1800 * 1000);
                                            }
                                        }
                                        byt.flip();
                                        String shuizhi = new String(byt.array(), 0, byt.limit());
                                        JSONObject jsonObject1 = new JSONObject(shuizhi);
                                        // A state of 1 or more means the report was accepted. The
                                        // counted bytes are then added to the stored totals, and
                                        // the in-memory counters and TrafficStatsManager are reset
                                        // so the same bytes are not reported twice.
                                        if (jsonObject1.getInt("state") >= 1) {
                                            TrafficStatsManager.reset();
                                            // The account's totals, which MeInfoActivity shows, keep what was counted.
                                            SharedPreferences account = getSharedPreferences("account", MODE_PRIVATE);
                                            account.edit().putLong("upDate", account.getLong("upDate", 0) + upDate)
                                                    .putLong("dnDate", account.getLong("dnDate", 0) + dnDate).commit();
                                            upDate = 0;
                                            dnDate = 0;
                                        }
                                        // "exp" arrives as a string. A non-numeric value throws
                                        // NumberFormatException, which is caught by the generic
                                        // handler, and the cycle continues.
                                        long exp = Long.parseLong(jsonObject1.getString("exp"));
                                        // If the new expiry is earlier than the stored one (stored
                                        // 1000, reply 900), the flag is cleared, which stops every
                                        // loop. The stored value then becomes 900.
                                        if (UserConfig.expired > exp) {
                                            Config.Tcp_Connert = false;
                                        }
                                        UserConfig.expired = exp;
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        try {
                                            updsocket.close();
                                        } catch (IOException e) {
                                        }
                                    }
                                    // The flag is only checked here, after a report, so this
                                    // thread may outlive the tunnel by up to one sleep period.
                                    if (!Config.Tcp_Connert) {
                                        break;
                                    }
                                    seep(2000 * 1000);
                                }
                            }).start();
                            // Effectively-final copy of the socket, so the reader lambda can
                            // capture it.
                            Socket finalSocket = socket;
                            // Reader thread. It reads a 4-byte length with readInt and that many
                            // payload bytes with readFully, then writes IP packets to the TUN. Any
                            // IOException, including the one raised when the writer closes the
                            // socket, ends the thread.
                            new Thread(() -> {
                                DataInputStream inputStream = null;
                                try {
                                    inputStream = new DataInputStream((finalSocket.getInputStream()));
                                } catch (IOException e) {
                                }
                                while (Config.Tcp_Connert && inputStream != null && Config.Tcp_Connert) {
                                    try {
                                        int inSize = inputStream.readInt();
                                        // A length outside 1..1500 is skipped without reading a
                                        // payload, so the next four bytes are read as a new
                                        // length.
                                        if (inSize <= 0 || inSize > 1500) continue;
                                        // dnDate counts payload bytes only, not the 4-byte
                                        // prefixes.
                                        dnDate = dnDate + inSize;
                                        packetinData.clear();
                                        inputStream.readFully(packetinDatas, 0, inSize);
                                        packetinData.put(packetinDatas, 0, inSize);
                                        packetinData.flip();
                                        if (packetinData.limit() > 0 && packetinData.limit() <= 1500) {
                                            // 3 字节心跳回应
                                            if (packetinData.limit() == 3 && packetinData.array()[0] == 10 && packetinData.array()[2] == 100) {
                                                lastTcpReceiveTime = System.currentTimeMillis() / 1000;
                                                jump = 0;
                                            } else if (!IpPacketChecker.isValidIpPacket(packetinData.array(), packetinData.limit())) {
                                                lastTcpReceiveTime = System.currentTimeMillis() / 1000;
                                            } else {
                                                this.ou.write(packetinData.array(), 0, packetinData.limit());
                                                lastTcpReceiveTime = System.currentTimeMillis() / 1000;
                                            }
                                        }
                                    } catch (IOException e) {
                                        break;
                                    }
                                }
                                if (inputStream != null) {
                                    try {
                                        inputStream.close();
                                    } catch (IOException e) {
                                    }
                                }
                            }).start();
                            // The clock starts now, so the writer does not send a heartbeat before
                            // the node has had time to reply.
                            lastTcpReceiveTime = System.currentTimeMillis() / 1000;
                            // Writer loop. Each read from the TUN descriptor returns one outbound
                            // packet, which is framed with its 4-byte length and sent to the node.
                            while (Config.Tcp_Connert) {
                                packetoutSize.clear();
                                packetoutData.clear();
                                int realsize = this.in.read(packetoutDatas);
                                if (realsize > 0) {
                                    upDate = upDate + realsize;
                                    packetoutData.put(packetoutDatas, 0, realsize);
                                    packetoutData.flip();
                                    packetoutData.limit(realsize);
                                    packetoutData.position(0);
                                    packetoutSize.putInt(packetoutData.limit());
                                    packetoutSize.flip();
                                    try {
                                        ou.write(packetoutSize.array(), 0, packetoutSize.limit());
                                        ou.flush();
                                        ou.write(packetoutData.array(), 0, packetoutData.limit());
                                        ou.flush();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        ou.close();
                                        in.close();
                                        socket.close();
                                        break;
                                    }
                                } else if (realsize == 0) {
                                    // After 3 or more seconds without any received frame and four
                                    // unanswered heartbeats, the socket is closed and the outer
                                    // loop reconnects. Since heartbeats are 200 ms apart, that
                                    // takes at least about 3.6 s of silence.
                                    if ((System.currentTimeMillis() / 1000 - lastTcpReceiveTime) >= 3 && jump >= 4) {
                                        closeSocket(socket);
                                        break;
                                    } else if ((System.currentTimeMillis() / 1000 - lastTcpReceiveTime) >= 3 && jump < 4) {
                                        // 长时间未收到数据，发送心跳
                                        packetoutData.clear();
                                        // The heartbeat is two bytes, 10 and 10, framed with
                                        // length 2. The node answers it with the 3-byte reply the
                                        // reader thread recognises.
                                        byte heartbeat = 10;
                                        packetoutData.put(heartbeat);
                                        packetoutData.put(heartbeat);
                                        packetoutData.flip();
                                        packetoutData.position(0);
                                        packetoutSize.putInt(packetoutData.limit());
                                        packetoutSize.flip();
                                        ou.write(packetoutSize.array(), 0, packetoutSize.limit());
                                        ou.flush();
                                        ou.write(packetoutData.array(), 0, packetoutData.limit());
                                        ou.flush();
                                        packetoutSize.clear();
                                        packetoutData.clear();
                                        jump += 1;
                                        Thread.sleep(200);
                                        continue;
                                    } else {
                                        Thread.sleep(1);
                                    }
                                }
                            }
                            // Whether the loop ended because of the flag or a break, the socket is
                            // closed here. Closing it also makes the reader thread's next read
                            // fail, which ends that thread.
                            closeSocket(socket);
                        } else {
                            if (netty!=null){
                                netty.stop();
                            }
                            Config.Tcp_Connert=false;
                            sendBroadcastMessage(2);
                            break;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Closing the socket also ends its reader thread before the next attempt.
                    closeSocket(socket);
                    packetoutSize.clear();
                    packetoutData.clear();
                    seep(300);
                } catch (JSONException e) {
                    e.printStackTrace();
                    closeSocket(socket);
                    packetoutSize.clear();
                    packetoutData.clear();
                    seep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                Config.Tcp_Connert=false;
                sendBroadcastMessage(5);
                break;
            }
        }
        // Outside the loop, in and ou refer to the TUN stream fields again. close() shuts them and
        // the interface.
        if (!Config.Tcp_Connert) {
            close(in, ou);
            sendBroadcastMessage(6);
        }
        if (netty!=null){
            netty.stop();
        }
        // Sleeps one second before the thread ends.
        seep(1000);
    }

    /**
     * Registers the channel at low importance, so the ongoing notification makes no sound.
     * Re-creating an existing channel with the same id has no effect.
     */
    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "VPN服务",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("用于运行VPN连接的前台服务");
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Tapping the notification opens ConnertActivity. setOngoing stops the user from swiping it
     * away while the service runs.
     */
    private Notification buildNotification() {
        Intent intent = new Intent(this, ConnertActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE
        );
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("速跃VPN运行中")
                .setContentText("速跃VPN正在保护你的网络连接安全")
                .setSubText("流量已加密")
                .setSmallIcon(R.drawable.syer_round_a)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }

    /**
     * Called by the system when VPN permission is withdrawn, for example when another VPN app
     * starts. It clears the flag so the loops wind down and removes the notification.
     */
    @Override
    public void onRevoke() {
        super.onRevoke();
        // 设置标志为关闭状态
        Config.Tcp_Connert = false;
        // 发送 TCP 未连接广播（code 6）
        sendBroadcastMessage(6);
        // 停止前台服务，移除通知
        stopForeground(true);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(NOTIFICATION_ID);
        }

        if (netty!=null){
            netty.stop();
        }
    }

    /**
     * Reads a private app file and joins its lines with no separator, so "ab" and "cd" on two
     * lines become "abcd". A missing or unreadable file gives an empty string.
     */
    public String load(String fileName) {
        StringBuilder content = new StringBuilder();
        FileInputStream fis = null;
        BufferedReader reader = null;
        try {
            fis = openFileInput(fileName);
            reader = new BufferedReader(new InputStreamReader(fis));
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
        } catch (IOException e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        return content.toString();
    }

    /**
     * Closes the socket if it is not null and ignores close errors, so it can be called from any
     * error path.
     */
    private void closeSocket(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Sends an implicit broadcast carrying the integer "code". Receivers tell codes 1, 2, 4, 5 and
     * 6 apart by this extra.
     */
    private void sendBroadcastMessage(int code) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("action.ServiceTCP");
        messageIntent.putExtra("code", code);
        sendBroadcast(messageIntent);
    }

    /**
     * Generates a new AES key and IV on every attempt and stores them in UserConfig, so
     * parseConfig and later session code use the latest attempt's key. The JSON carries the
     * session and the Base64-encoded key and IV and is RSA-encrypted with rsa. Any exception
     * returns null.
     */
    private String buildRequest() {
        String post = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "connert");
            jsonObject.put("session", UserConfig.session);
            SecretKey key = AesGcmK.generateKey();
            UserConfig.net_secrts = key.getEncoded();
            UserConfig.net_iv = AesGcmK.generateIV();
            UserConfig.net_secrts_sect = key;
            jsonObject.put("secret", Base64.getEncoder().encodeToString(UserConfig.net_secrts));
            jsonObject.put("iv", Base64.getEncoder().encodeToString(UserConfig.net_iv));
            jsonObject.put("passwords", "pass");
            post = RsaTools.encrypt(jsonObject.toString(), rsa);
        } catch (Exception e) {
        }
        return post;
    }

    /**
     * The reply body is read as a hex string, decoded to bytes and decrypted with the key stored
     * by buildRequest before being parsed as JSON. Any exception returns null.
     */
    private JSONObject parseConfig(ByteBuffer byteBuffer) {
        try {
            byte[] decodedBytes = HexUtil.parseHexString(new String(byteBuffer.array(), 0, byteBuffer.limit()));
            byte[] plaintextBytes = null;
            plaintextBytes = AesGcm.decrypt_IV(UserConfig.net_secrts, decodedBytes);
            return new JSONObject(new String(plaintextBytes));
        } catch (Exception e) {
            return null;
        }
    }

    private ParcelFileDescriptor buildTun(String addressip) {
        Builder builder = new Builder();
        builder.setSession("SyerVPN");
        builder.setMtu(1500);
        builder.addAddress(addressip, 32);
        builder.addDnsServer(dns1);
        builder.addDnsServer(dns2);
        builder.addRoute("0.0.0.0", 0);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q&&TrojanConfig.state==1) {
            builder.setHttpProxy(ProxyInfo.buildDirectProxy("127.0.0.1", 10809));
        }
        InetAddress[] list = null;
        try {
            // If name resolution fails, list stays null and no per-address exclusions are added.
            list = InetAddress.getAllByName(TrojanConfig.address);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // On Android 13 and later, each resolved address of TrojanConfig.address is excluded as a
        // /32, so traffic to it stays outside the TUN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && list != null) {
            for (int i = 0; i < list.length; i++) {
                builder.excludeRoute(new IpPrefix(list[i], 32));
            }
        }
        // All three calls share one try. If one package name is not found, the calls after it in
        // this block are skipped.
        try {
            builder.addDisallowedApplication("com.seltelio.syervpnv2");
            builder.addDisallowedApplication("com.privozo.trojan.client");
            builder.addDisallowedApplication("com.privozo.trojan.client.netty.server");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (StreamConfig.route_mode == 1) {
            //绕LAN
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                try {
                    builder.excludeRoute(new IpPrefix(InetAddress.getByName("192.168.0.0"), 16));
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                try {
                    builder.excludeRoute(new IpPrefix(InetAddress.getByName("192.168.0.0"), 16));
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }
            for (int i = 0; i < StreamConfig.app_dis.length; i++) {
                try {
                    builder.addDisallowedApplication(StreamConfig.app_dis[i]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return builder.establish();
    }

    /**
     * Sleeps for t milliseconds and ignores interruption, so callers continue as if the full delay
     * had passed.
     */
    private void seep(int t) {
        try {
            Thread.sleep(t);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Closes the given TUN streams and then the interface, each separately and ignoring errors, so
     * a failure in one close does not skip the others.
     */
    private void close(FileInputStream fileInputStream, FileOutputStream fileOutputStream) {
        if (fileInputStream != null) {
            try {
                fileInputStream.close();
            } catch (IOException ignored) {
            }
        }
        if (fileOutputStream != null) {
            try {
                fileOutputStream.close();
            } catch (IOException ignored) {
            }
        }
        if (vpnInterface != null) {
            try {
                vpnInterface.close();
            } catch (IOException ignored) {
            }
        }
    }
}
