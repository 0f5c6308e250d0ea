/*
 * Stand-in for the TUN device under Robolectric (a shadow of VpnService.Builder): establish()
 * hands the app one end of a connected loopback socket pair as the tun descriptor, read and
 * written like a tun, and keeps the other end in `peer` for the test, which plays the network
 * side. Closing the descriptor shuts the app's end, as a torn-down tun does. Addresses given as
 * text (IP literals) are taken as Android takes them; a package that is not installed is refused
 * with NameNotFoundException, as Android refuses it. Excluded routes are let pass: the stand-ins'
 * addresses here are loopback ones, which Android refuses in routes. A test may have establish()
 * fail (null), as it does on Android when the app is no longer the prepared VPN, and may read the
 * packages the app has kept out of its tuns.
 */
package com.seltelio.stub;

import android.content.pm.PackageManager;
import android.net.IpPrefix;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The network side of the last tun established, and the address the app gave it. */
    public static volatile SocketChannel peer;
    public static volatile InetAddress address;
    public static volatile boolean refuse;
    public static final Set<String> disallowed = ConcurrentHashMap.newKeySet();

    @RealObject
    private VpnService.Builder real;

    @Implementation
    protected VpnService.Builder addAddress(String text, int prefixLength) {
        address = parse(text);
        return real.addAddress(address, prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String text, int prefixLength) {
        return real.addRoute(parse(text), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String text) {
        return real.addDnsServer(parse(text));
    }

    @Implementation
    protected VpnService.Builder excludeRoute(IpPrefix prefix) {
        return real;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        disallowed.add(packageName);
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        if (refuse) {
            return null;
        }
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            SocketChannel app = SocketChannel.open(server.getLocalAddress());
            peer = server.accept();
            app.socket().setTcpNoDelay(true);
            peer.socket().setTcpNoDelay(true);
            // A descriptor Robolectric can hand out (getFileDescriptor, getFd), moved onto the socket.
            File file = File.createTempFile("tun", null);
            ParcelFileDescriptor tun = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE,
                    new Handler(Looper.getMainLooper()), e -> shut(app));
            file.delete();
            RandomAccessFile raf = ReflectionHelpers.getField(Shadow.extract(tun), "file");
            raf.close();
            ReflectionHelpers.setField(raf, "fd", ReflectionHelpers.getField(app, "fd"));
            return tun;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void shut(SocketChannel app) {
        try {
            app.shutdownInput();
            app.shutdownOutput();
        } catch (IOException e) {
            // already closed by the app
        }
    }

    private static InetAddress parse(String text) {
        try {
            return InetAddress.getByName(text);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Bad address", e);
        }
    }
}
