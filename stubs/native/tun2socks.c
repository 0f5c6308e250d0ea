/*
 * Stand-in for the native tun2socks library that MyTunForwarder loads. It forwards nothing: run
 * checks the TUN descriptor is open, the SOCKS address is an IP literal and a port, the MTU is
 * positive, and reports the call as one line (report.h).
 */
#include <jni.h>
#include <string.h>
#include <sys/stat.h>
#include <arpa/inet.h>
#include "report.h"

JNIEXPORT void JNICALL Java_com_seltelio_syervpnv2_MyTunForwarder_run(JNIEnv *env, jclass cls, jint fd, jstring socks, jint mtu, jint loglevel) {
    const char *addr = socks ? (*env)->GetStringUTFChars(env, socks, NULL) : NULL;
    struct stat st;
    const char *fdkind = fd < 0 || fstat(fd, &st) != 0 ? "invalid" : S_ISSOCK(st.st_mode) ? "open socket"
            : S_ISCHR(st.st_mode) ? "open char device" : "open";
    char host[64], ip[16], line[512];
    const char *colon = addr ? strrchr(addr, ':') : NULL;
    int port = colon ? atoi(colon + 1) : 0;
    int hostlen = colon ? (int) (colon - addr) : 0;
    snprintf(host, sizeof host, "%.*s", hostlen, addr ? addr : "");
    int socksok = port > 0 && port < 65536 && hostlen < (int) sizeof host
            && (inet_pton(AF_INET, host, ip) == 1 || inet_pton(AF_INET6, host, ip) == 1);
    snprintf(line, sizeof line, "tun2socks run fd=%d %s socks=%s %s mtu=%d %s loglevel=%d", fd, fdkind,
            addr ? addr : "(null)", socksok ? "valid" : "invalid", mtu, mtu > 0 ? "valid" : "invalid", loglevel);
    report(line);
    if (addr) (*env)->ReleaseStringUTFChars(env, socks, addr);
}
