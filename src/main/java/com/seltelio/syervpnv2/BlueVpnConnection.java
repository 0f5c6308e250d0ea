/*
 * Runs one encrypted UDP tunnel session for the VPN service. run resolves the server, and
 * Cathandshake sends a connect request encrypted with AesGcm.encrypt_IV and reads back a count and
 * a tunnel address. handshake then builds the tun interface and hands it to the listener. After
 * that the calling thread reads tun packets, encrypts them and sends them, while the read runnable
 * on a second thread decrypts datagrams and writes them back. Both threads share the socket, out,
 * lastReceiveTime and loginout; the service stops the session by setting loginout to 1 and
 * interrupting.
 */
package com.seltelio.syervpnv2;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.IpPrefix;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.seltelio.save.AesGcm;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

public class BlueVpnConnection implements Runnable {
    /**
     * Callback interface to let the {@link BlueVpnService} know when the
     * tunnel interface has been established.
     */
    public interface OnEstablishListener {
        void onEstablish(ParcelFileDescriptor tunInterface);
    }

    /** MTU of the tunnel interface. */
    private static final int ETH_MTU = 1280;

    private final VpnService mService;
    private final int mConnectionId;

    private final String mServerName;
    private final int mServerPort;

    /**
     * Session number taken from the handshake reply; it stays -1 if no reply arrived. It is
     * appended as a 4-byte int to every data, reconnect and exit frame.
     */
    private int count=-1;

    /**
     * Called from handshake with whatever establish returned, which may be null.
     */
    private OnEstablishListener mOnEstablishListener;


    private JSONObject json_cmd=null;

    /**
     * A fresh random 12-byte GCM IV is drawn from this generator before each encryption in the
     * send loop.
     */
    public static final SecureRandom secureRandoms = new SecureRandom();



    public BlueVpnConnection(final VpnService service, final int connectionId,
                              final String serverName, final int serverPort,
                              final String sharedSecret, final boolean allowPackets) {
        mService = service;
        mConnectionId = connectionId;

        mServerName = serverName;
        mServerPort = serverPort;
    }

    /**
     * 0 while the session should run and 1 once it must stop; volatile because the service thread
     * writes it while both loops poll it. It is also set to 1 here after a failed handshake and
     * during teardown.
     */
    public volatile int loginout=0; //登录退出

    public void setState(int loginout)
    {
        this.loginout = loginout;
    }

    public void setOnEstablishListener(OnEstablishListener listener) {
        mOnEstablishListener = listener;
    }

    @Override
    public void run() {
        try {
            // Name resolution failures and any exception escaping the session are swallowed, so
            // the thread then ends without a further broadcast.
            final InetAddress server = InetAddress.getByName(mServerName);
            run(new InetSocketAddress(server, mServerPort));
        } catch (final Exception e) {
        }
    }
    private SocketAddress servers;

    private  DatagramSocket socket=null;

    FileInputStream in;
    FileOutputStream out;
    /**
     * Drives the session on the calling thread: handshake, send loop, teardown; a normal return
     * ends with the code 22 broadcast.
     */
    private void run(SocketAddress server)throws IllegalStateException, InterruptedException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException {


        ParcelFileDescriptor iface = null;

        servers = server;

        try {
             socket = new DatagramSocket();
            // protect keeps this socket's own datagrams out of the tunnel, which the default route
            // added in handshake would otherwise capture; it must precede any send.
            mService.protect(socket);
            iface = Cathandshake( socket,  server);


        }
        catch (IOException e)
        {
            // Reached only when creating the socket fails, since Cathandshake catches its own send
            // and receive errors; code 23 goes out here and the null-interface path below then
            // also broadcasts 22.
            Intent intent = new Intent();
            intent.setAction("action.ServiceNeed");
            intent.putExtra("code",23);
            mService.sendBroadcast(intent);
        }
        catch (PackageManager.NameNotFoundException e) {
        } catch (InterruptedException e) {
        }
        catch (Throwable t)
        {
            throw t;
        }
        if (iface!=null)try
        {
            // Clears the 3500 ms handshake timeout so the receive thread blocks in receive instead
            // of failing every few seconds.
            socket.setSoTimeout(0);
        }
        catch (IOException e)
        {

        }
        // After a failed handshake, open resources are released and the session is marked stopped
        // before the final broadcast; closing a socket Cathandshake already closed has no effect.
        if(iface == null) {
            try {
                if (in != null)
                    in.close();
            } catch (IOException ee) {
            }
            try {
                if (out != null)
                    out.close();
            } catch (IOException ee) {
            }
            loginout = 1;
            try {
                if (iface != null)
                    iface.close();
            } catch (IOException ee) {
            }
            if (socket != null)
                socket.close();


        }
          else {
            in = new FileInputStream(iface.getFileDescriptor());
            // Both streams wrap the same tun descriptor: in is read by the send loop below, out is
            // written by the receive thread.
            out = new FileOutputStream(iface.getFileDescriptor());
            // Starting both clocks now gives the server 3 seconds before the first keep-alive and
            // 5 before a reconnect.
            lastSendTime = System.currentTimeMillis() / 1000L;
            lastReceiveTime = System.currentTimeMillis() / 1000L;

            ByteBuffer plain = ByteBuffer.allocate(1500);
            ByteBuffer encrypted = ByteBuffer.allocate(1500);
            ByteBuffer content = ByteBuffer.allocate(1500);
            ByteBuffer packet = ByteBuffer.allocate(1500);


            // The packet wraps content's backing array, so each frame only needs its length set
            // before sending; the destination stays fixed to the server.
            final DatagramPacket datagramPacket = new DatagramPacket(content.array(), content.limit());
            datagramPacket.setSocketAddress(server);
            // Starts the receive loop, which shares socket, out, lastReceiveTime and loginout with
            // this thread.
            new Thread(read, "UDP-SEND").start();


            final Cipher localCipher = Cipher.getInstance("AES/GCM/NoPadding");

            byte[] localIvs = new byte[12];


            long lastTime = System.currentTimeMillis() / 1000L;

            Random localRandom = new Random();
            localRandom.nextInt(256);

            int size = 0;
            Runtime runtime = Runtime.getRuntime();
            // Outgoing data frame: [12-byte IV][AES-GCM ciphertext with a 96-bit tag][4-byte
            // count]. The service's interrupt ends a stopped session (loginout 1) here too, and it
            // still sends its exit frames and broadcasts 22.
            try {
            // Each pass forwards at most one tun packet, then checks the receive clock for a
            // keep-alive or a reconnect.
            for (; ; ) {
                if (loginout == 1)
                    break;
                try {
                    size = in.read(packet.array());
                } catch (IOException e) {
                    e.printStackTrace();
                    // Nothing was read: the previous packet is not sent again.
                    size = 0;
                    if (loginout == 1)
                        break;
                }
                // Only a positive read is forwarded; otherwise the thread sleeps 1 ms so polling
                // the tun descriptor does not spin.
                if (size > 0) {

                    plain.put(packet.array(), 0, size);
                    ((Buffer) plain).flip();


                    try {
                        secureRandoms.nextBytes(localIvs);
                        // The 96 passed here is the tag length in bits, so ciphertext grows by 12
                        // bytes: a 1280-byte packet becomes 12 IV + 1280 + 12 tag + 4 count = 1308
                        // bytes on the wire.
                        localCipher.init(Cipher.ENCRYPT_MODE, UserConfig.net_secrts_sect, new GCMParameterSpec(96, localIvs));
                        size = localCipher.doFinal(plain, encrypted);
                        content.put(localIvs);
                        content.put(encrypted.array(), 0, size);
                    } catch (Exception localException2) {
                        localException2.printStackTrace();
                    }
                    content.putInt(count);
                    ((Buffer) content).flip();
                    datagramPacket.setLength(content.limit());


                    try {
                        socket.send(datagramPacket);
                        lastSendTime = System.currentTimeMillis() / 1000L;
                    } catch (IOException e) {
                        // A send failure marks the link lost, so the reconnect branch below runs
                        // in this same pass.
                        lastReceiveTime = -1;
                    }

                    ((Buffer) plain).clear();
                    ((Buffer) encrypted).clear();
                    ((Buffer) content).clear();
                    ((Buffer) packet).clear();


                } else
                    Thread.sleep(1);

                long timeSeconds = System.currentTimeMillis() / 1000L;


                // Example: last receive at t=100; at t=104 (4 > 3) a keep-alive goes out and the
                // thread pauses 200 ms; at t=106 a keep-alive is sent again, then 6 > 5 sets the
                // clock to -1 and the reconnect branch runs in the same pass.
                if (lastReceiveTime != -1 && timeSeconds - lastReceiveTime > 3L) {
                    // keep-alive: a single random byte
                    ((Buffer) content).clear();
                    // A 1-byte datagram; the receive thread treats datagrams of at most 1 byte as
                    // keep-alives.
                    content.put((byte) localRandom.nextInt(256));
                    ((Buffer) content).flip();


                    ((Buffer) content).position(0);
                    datagramPacket.setLength(content.limit());
                    try {
                        socket.send(datagramPacket);
                    } catch (IOException e) {
                        lastReceiveTime = -1;
                    }

                    ((Buffer) content).clear();
                    Thread.sleep(200);
                }
                // Once the clock is -1 this test stays true, so -1 persists until the receive
                // thread stores a new time.
                if (timeSeconds - lastReceiveTime > 5L) {
                    lastReceiveTime = -1;
                }
                // While nothing is received, a reconnect request goes out about once a second,
                // laid out as [byte 10][4-byte count][12-byte IV][ciphertext and tag][byte 10].
                if (lastReceiveTime == -1) {
                    //重连操作
                    ((Buffer) content).clear();
                    JSONObject localJSONObject = new JSONObject();
                    try {
                        localJSONObject.put("paswowrd", ConnertConfig.secret);
                        localJSONObject.put("time", System.currentTimeMillis() / 1000L);
                        localJSONObject.put("type", "reconnert");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {//用AES加密发出
                        content.put((byte) 10);
                        content.putInt(count);
                        secureRandoms.nextBytes(localIvs);
                        localCipher.init(Cipher.ENCRYPT_MODE, UserConfig.net_secrts_sect, new GCMParameterSpec(96, localIvs));
                        byte[] encryptedJson = localCipher.doFinal(localJSONObject.toString().getBytes());
                        content.put(localIvs);
                        content.put(encryptedJson);
                        content.put((byte) 10);
                        ((Buffer) content).flip();
                        datagramPacket.setLength(content.limit());
                        socket.send(datagramPacket);
                    } catch (Exception e) {
                        e.printStackTrace();
                        lastReceiveTime = -1;
                    }
                    ((Buffer) content).clear();
                    // This pause also limits forwarding to about one tun packet per second while
                    // the link is down.
                    Thread.sleep(1000);
                }

                if (loginout == 1)
                    break;
            }
            } catch (InterruptedException e) {
                // An interrupt arriving while loginout is still 0 propagates out of run, skipping
                // the exit frames and the code 22 broadcast.
                if (loginout != 1)
                    throw e;
            }


            ((Buffer) content).clear();
            // Exit command plaintext is [byte 0][JSON][byte 0]; after encryption the 4-byte count
            // is appended.
            content.put((byte) 0);


            json_cmd = new JSONObject();

            try {
                json_cmd.put("type", "exit");
                json_cmd.put("time", System.currentTimeMillis() / 1000L);
                json_cmd.put("password", ConnertConfig.secret);
            } catch (Exception e) {
                e.printStackTrace();
            }

            content.put(json_cmd.toString().getBytes());
            content.put((byte) 0);
            ((Buffer) content).flip();
            byte[] cmd = new byte[content.limit()];
            System.arraycopy(content.array(), 0, cmd, 0, content.limit());

            int i;


            byte[] encryptedCmd = null;
            try {
                encryptedCmd = AesGcm.encrypt_IV(UserConfig.net_secrts, cmd);
            } catch (Exception localException) {
            }

            final ByteBuffer exit = ByteBuffer.allocate(1024);
            exit.put(encryptedCmd);
            exit.putInt(count);
            ((Buffer) exit).flip();

            final DatagramPacket datagramPacketexit = new DatagramPacket(exit.array(), exit.limit(), servers);

            // Sent twice with no acknowledgement awaited, since UDP may drop a copy.
            for (i = 0; i < 2; i++)
                try {
                    socket.send(datagramPacketexit);
                } catch (IOException localIOException1) {
                }

            ((Buffer) content).clear();
            ((Buffer) exit).clear();
            // Setting 1 before closing lets the receive thread break out when its receive fails on
            // the closed socket.
            loginout = 1;

            if (in != null) {
                try {
                    in.close();
                } catch (IOException ee) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ee) {
                }
            }

            if (iface != null) {
                try {
                    iface.close();
                } catch (IOException ee) {
                }
            }
            if (socket != null)
                socket.close();
        }
        Intent intent = new Intent();
        intent.setAction("action.ServiceNeed");
        intent.putExtra("code",22);//断开了VPN服务
        mService.sendBroadcast(intent);
    }

    /**
     * Joins the lines of a private app file with no separator, so "a\nb" yields "ab"; a missing
     * file yields an empty string.
     */
    public String load(String filename) {

        StringBuilder result = new StringBuilder();

        FileInputStream fis = null;
        BufferedReader br = null;
        try {
            fis = mService.openFileInput(filename);
            br = new BufferedReader(new InputStreamReader(fis));
            String line = "";
            while ((line = br.readLine()) != null) {
                result.append(line);
            }

        } catch (IOException e) {
        } finally {
            if (br != null) {
                try {
                    br.close();
                    fis.close();
                } catch (IOException e) {
                }
            }
        }

        return result.toString();
    }



    /**
     * Epoch seconds of the last successful send.
     */
    long lastSendTime;
    /**
     * Epoch seconds of the last datagram received, written by both threads; -1 means the link is
     * lost and drives reconnect requests.
     */
    long lastReceiveTime;

    /**
     * Makes at most two connect attempts, each waiting up to 3500 ms for a reply; the first usable
     * reply sets count and returns handshake's result. If both fail, it marks the session stopped,
     * closes the socket, broadcasts 100100 and returns null.
     */
    private ParcelFileDescriptor Cathandshake( DatagramSocket socket,
                                               SocketAddress server) throws PackageManager.NameNotFoundException, InterruptedException {


        ByteBuffer packet = ByteBuffer.allocate(1024);

        byte[] encrypted = null;
        for (int i = 0;i<2;i++) {

            DatagramPacket dp = null;
            JSONObject json_ent = new JSONObject();
            try
            {
                json_ent.put("paswowrd", ConnertConfig.secret);
                json_ent.put("time",System.currentTimeMillis()/1000);
                json_ent.put("type","connert");
            }
            catch (JSONException e)
            {

            }
            // Connect frame layout: [byte 10][4-byte ConnertConfig.request_node][encrypt_IV
            // output][byte 10].
            packet.put((byte) 10);

            try {
                encrypted = AesGcm.encrypt_IV(UserConfig.net_secrts, json_ent.toString().getBytes());

                packet.putInt(ConnertConfig.request_node);
                packet.put(encrypted);
                packet.put((byte) 10);
                ((Buffer) packet).flip();

                dp = new DatagramPacket(packet.array(), packet.limit(), server);
                socket.send(dp);
            }
            catch (Exception e)
            {
                e.printStackTrace();

            }

            try {

                // A SocketTimeoutException from the receive below is an IOException, so it is
                // caught and the next attempt starts.
                socket.setSoTimeout(3500);


            } catch (Exception e) {
                e.printStackTrace();
            }

           byte[] data = new byte[1024];

            DatagramPacket packet_services =new DatagramPacket(data , data.length);

            try {
                socket.receive(packet_services);
                if(packet_services.getLength()>0) {
                    byte[] received = new byte[packet_services.getLength()];
                    System.arraycopy(packet_services.getData(), 0, received, 0, packet_services.getLength());
                    // A failed decryption, non-JSON text or a missing count or address throws and
                    // counts as a failed attempt; the first plaintext byte is skipped and the JSON
                    // follows it.
                    byte[] decrypted = AesGcm.decrypt_IV(UserConfig.net_secrts, received);
                    byte[] jsonBytes = new byte[decrypted.length-1];
                    System.arraycopy(decrypted, 1, jsonBytes, 0, jsonBytes.length);

                    JSONObject reply = new JSONObject(new String(jsonBytes));
                    count = reply.getInt("count");
                    String address = reply.getString("address");

                    // An exception while building the interface, such as an unresolvable
                    // remove_list entry, is also caught below and uses up an attempt.
                    return handshake(address);
                }
               }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }
        loginout=1;

        socket.close();
        Intent intent = new Intent();
        intent.setAction("action.ServiceNeed");
        intent.putExtra("code",100100);//VPN超时
        mService.sendBroadcast(intent);
        return null;
    }



    /**
     * Builds the tun interface with one /32 address from the server, a default route over all
     * IPv4, MTU 1280, two DNS servers and exclusions that depend on StreamConfig.route_mode.
     */
    private ParcelFileDescriptor handshake( String address )
            throws UnknownHostException, PackageManager.NameNotFoundException {


        // Create a new interface using the builder.
        final VpnService.Builder builder = mService.new Builder();
        // 1280 is the IPv6 minimum link MTU, and with the 28 bytes each frame adds it fits the
        // 1500-byte buffers.
        builder.setMtu(ETH_MTU);

        builder.addAddress(address, 32);
        builder.addRoute("0.0.0.0",0);

        if(StreamConfig.route_mode==1) {

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                IpPrefix ipPrefix = new IpPrefix(InetAddress.getByName("192.168.0.0"), 16);
                builder.excludeRoute(ipPrefix);
            }
        }
        else
        {

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                IpPrefix ipPrefix = new IpPrefix(InetAddress.getByName("192.168.0.0"), 16);
                builder.excludeRoute(ipPrefix);


                if(UserConfig.remove_list!=null&&UserConfig.remove_list.length()>0)
                {
                    // Each entry is excluded as a single /32 host; a name that is not a literal
                    // address is resolved first.
                    for(int i=0;i<UserConfig.remove_list.length();i++)
                    {
                        try {
                            IpPrefix ipPrefix_local = new IpPrefix(InetAddress.getByName(UserConfig.remove_list.getString(i)),32);
                            builder.excludeRoute(ipPrefix_local);
                        }
                        catch (JSONException e)
                        {
                        }
                    }
                }


            }
            //设置白名单
            if(AppConfig.removes!=null)
            {
                // Starts at index 1, so entry 0 of AppConfig.removes is not excluded; a failing
                // entry is printed and skipped.
                for(int i=1;i<AppConfig.removes.length();i++)
                {
                    try {
                        builder.addDisallowedApplication((String) AppConfig.removes.get(i));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

            }
            else {
                //默认黑名单
                for (int i = 0; i < StreamConfig.app_dis.length; i++) {
                    // An uninstalled package throws NameNotFoundException and is skipped.
                    try {
                        builder.addDisallowedApplication(StreamConfig.app_dis[i]);
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                }
            }
        }

        // Set in every route mode, after all exclusions.
        builder.addDnsServer("8.8.8.8");
        builder.addDnsServer("1.1.1.1");

        // Applied in every route mode: the app's own traffic stays outside the tunnel.
        builder.addDisallowedApplication(mService.getPackageName());

        // establish returns null if the app is not prepared as a VPN or was revoked; that null
        // reaches the listener and then the null-interface path in run.
        synchronized (mService) {


            final ParcelFileDescriptor vpnInterface = builder.establish();
            if (mOnEstablishListener != null) {
                mOnEstablishListener.onEstablish(vpnInterface);

            }

            return vpnInterface;
        }
    }

    /**
     * Receive loop: each datagram over 1 byte is split into a 12-byte IV and ciphertext, decrypted
     * and written to the tun interface, and every datagram refreshes lastReceiveTime. It leaves
     * the loop only after a failed receive or write once loginout is 1, or a failed write when out
     * is null.
     */
    Runnable read = new Runnable() {

        @Override
        public void run() {
            int size = 0;
            ByteBuffer data = ByteBuffer.allocate(1500);
            ByteBuffer plain = ByteBuffer.allocate(1500);
            ByteBuffer content = ByteBuffer.allocate(1500);
            final DatagramPacket datagramPacket = new DatagramPacket(content.array(), content.limit());

            final byte[] localIvs = new byte[12];
            Cipher localCipher = null;


            try {
                localCipher= Cipher.getInstance("AES/GCM/NoPadding");
            }
            catch (NoSuchAlgorithmException e)
            {

            } catch (NoSuchPaddingException e) {

            }


            for (; ; ) {

                try {

                    socket.receive(datagramPacket);
                    size = datagramPacket.getLength();

                } catch (IOException e) {
                    lastReceiveTime = -1;

                    if (loginout == 1)
                        break;
                    // The -1 stands: nothing was received.
                    continue;
                }
                // A 0- or 1-byte datagram is a keep-alive and only refreshes the clock.
                if (size > 1) {

                    data.put(content.array(), 0, size);
                    ((Buffer) data).flip();


                    boolean decrypted = false;
                    try {
                        data.get(localIvs);
                        localCipher.init(Cipher.DECRYPT_MODE, UserConfig.net_secrts_sect, new GCMParameterSpec(96, localIvs));
                        // GCM checks the tag, so a wrong key or altered datagram throws and leaves
                        // decrypted false; nothing is written, though the clock is still refreshed
                        // below.
                        size = localCipher.doFinal(data, plain);
                        decrypted = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    try {

                        // IPv4 and IPv6 packets begin with a nonzero version nibble, so a
                        // plaintext starting with byte 0 is not a packet and is not written.
                        if (decrypted && size > 0 && plain.get(0) != 0)
                            out.write(plain.array(), 0, size);
                    }


                    catch (IOException ee)
                    {
                        ee.printStackTrace();
                        if(out==null || loginout==1)
                            break;
                    }

                    lastReceiveTime = System.currentTimeMillis() / 1000L;

                    ((Buffer) data).clear();
                    ((Buffer) plain).clear();
                    ((Buffer) content).clear();
                    size = 0;
                } else {
                    lastReceiveTime = System.currentTimeMillis() / 1000L;

                }


            }

        }

    };

}
