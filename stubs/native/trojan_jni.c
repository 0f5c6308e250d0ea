/*
 * Stand-in for the native trojan core libtrojan_jni that TrojanNative loads. It connects nowhere:
 * initCore reads the config file and checks it is a trojan client config (run_type client, remote
 * and local address and port, a password), startCore needs a config initCore accepted, stopCore
 * ends it; each call is reported as one line (report.h).
 */
#include <jni.h>
#include <string.h>
#include "report.h"

static int state; /* 0 none, 1 config accepted, 2 started */

/* The value after "key": in text (a quoted string, the first string of an array, or a bare word). */
static int value(const char *text, const char *key, char *out, size_t size) {
    char pattern[64];
    snprintf(pattern, sizeof pattern, "\"%s\"", key);
    const char *p = strstr(text, pattern);
    if (!p || !(p = strchr(p + strlen(pattern), ':'))) return 0;
    p += strspn(p + 1, " \t\r\n[") + 1;
    size_t n = *p == '"' ? strcspn(++p, "\"") : strcspn(p, ", \t\r\n}");
    if (n == 0 || n >= size) return 0;
    memcpy(out, p, n);
    out[n] = 0;
    return 1;
}

JNIEXPORT jint JNICALL Java_com_seltelio_syervpnv2_TrojanNative_initCore(JNIEnv *env, jclass cls, jstring arg) {
    const char *path = arg ? (*env)->GetStringUTFChars(env, arg, NULL) : NULL;
    char text[8192], run[32], raddr[256], rport[16], password[256], laddr[64], lport[16], line[1024];
    FILE *f = path ? fopen(path, "r") : NULL;
    size_t n = f ? fread(text, 1, sizeof text - 1, f) : 0;
    text[n] = 0;
    int client = value(text, "run_type", run, sizeof run) && strcmp(run, "client") == 0
            && value(text, "remote_addr", raddr, sizeof raddr) && atoi(value(text, "remote_port", rport, sizeof rport) ? rport : "0") > 0
            && value(text, "password", password, sizeof password)
            && value(text, "local_addr", laddr, sizeof laddr) && atoi(value(text, "local_port", lport, sizeof lport) ? lport : "0") > 0;
    jint status = !f ? -1 : client ? 0 : -2;
    state = status == 0;
    if (status == 0)
        snprintf(line, sizeof line, "trojan_jni initCore %s: trojan client config remote=%s:%s local=%s:%s -> 0", path, raddr, rport, laddr, lport);
    else
        snprintf(line, sizeof line, "trojan_jni initCore %s: %s -> %d", path ? path : "(null)", f ? "not a trojan client config" : "no such file", status);
    report(line);
    if (f) fclose(f);
    if (path) (*env)->ReleaseStringUTFChars(env, arg, path);
    return status;
}

JNIEXPORT jint JNICALL Java_com_seltelio_syervpnv2_TrojanNative_startCore(JNIEnv *env, jclass cls) {
    jint status = state == 1 ? 0 : -1;
    if (status == 0) state = 2;
    report(status == 0 ? "trojan_jni startCore: started -> 0" : "trojan_jni startCore: no accepted config -> -1");
    return status;
}

JNIEXPORT void JNICALL Java_com_seltelio_syervpnv2_TrojanNative_stopCore(JNIEnv *env, jclass cls) {
    report(state == 2 ? "trojan_jni stopCore: stopped" : "trojan_jni stopCore: was not started");
    state = 0;
}
