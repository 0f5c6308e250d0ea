#!/usr/bin/env bash
# Builds the native stand-ins libtrojan_jni.so and libtun2socks.so with the machine's gcc and the
# JDK's JNI headers. Usage: build.sh OUT_DIR JAVA_HOME
set -e
out=$1
jdk=$2
src=$(dirname "$0")
mkdir -p "$out"
for lib in trojan_jni tun2socks; do
    gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$out/lib$lib.so" "$src/$lib.c"
done
