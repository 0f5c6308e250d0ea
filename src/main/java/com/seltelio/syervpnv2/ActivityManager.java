package com.seltelio.syervpnv2;

import android.app.Activity;

/**
 * The open screens that other screens finish.
 */
public class ActivityManager {
    public static Activity connA;
    public static Activity regA;
    public static Activity meA;
    public static Activity shopA;
    public static Activity payA;
}
