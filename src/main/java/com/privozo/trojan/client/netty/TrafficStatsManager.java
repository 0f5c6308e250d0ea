package com.privozo.trojan.client.netty;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Bytes relayed by the local proxies: upload = local clients to remote, download = remote to
 * local clients.
 */
public class TrafficStatsManager {
    private static final AtomicLong upload = new AtomicLong();
    private static final AtomicLong download = new AtomicLong();

    public static void addUpload(long bytes) {
        upload.addAndGet(bytes);
    }

    public static void addDownload(long bytes) {
        download.addAndGet(bytes);
    }

    public static long getUploadBytes() {
        return upload.get();
    }

    public static long getDownloadBytes() {
        return download.get();
    }

    public static void reset() {
        upload.set(0);
        download.set(0);
    }
}
