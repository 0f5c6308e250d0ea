package com.seltelio.syervpnv2;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

public class SelteLioVpnService extends VpnService {

    private ParcelFileDescriptor tunFd;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; each start
        // spawns a new thread.
        new Thread(this::startVpn).start();
        return START_STICKY;
    }

    private void startVpn() {
        try {
            Builder builder = new Builder();
            builder.setSession("SelteLio VPN");
            builder.setMtu(1500);
            builder.addAddress("10.0.0.2", 32);
            builder.addRoute("0.0.0.0", 0);
            builder.addDnsServer("1.1.1.1");
            // The core's own connection to the server stays outside the tunnel.
            builder.addDisallowedApplication(getPackageName());

            // On a repeat start, the earlier tunnel descriptor is closed before it is replaced.
            if (tunFd != null) {
                tunFd.close();
            }
            tunFd = builder.establish();

            String server = TrojanConfig.address;
            int port = TrojanConfig.port;
            String password = TrojanConfig.password;
            String wsHost = TrojanConfig.sni;

// 生成配置文件
            File configFile = TrojanConfigWriter.writeTrojanConfig(
                    this,
                    server,
                    port,
                    password,
                    wsHost,
                    false
            );

// 初始化和启动
            TrojanNative.initCore(configFile.getAbsolutePath());
            TrojanNative.startCore();
            startTun2Socks();
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
        }
    }
    private void startTun2Socks() throws IOException {
        // Hands the tunnel's raw file descriptor to the forwarder, with the same MTU of 1500 that
        // the builder uses.
        MyTunForwarder.run(tunFd.getFd(), "127.0.0.1:1080", 1500, 3);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            TrojanNative.stopCore();
            if (tunFd != null) {
                tunFd.close();
            }
        } catch (Exception e) {
            // 忽略关闭时的错误
        }
    }
}
