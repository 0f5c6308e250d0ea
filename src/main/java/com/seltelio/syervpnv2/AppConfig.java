/*
 * Static fields holding a session string, a grade and a JSON array, shared across the process.
 */
package com.seltelio.syervpnv2;

import org.json.JSONArray;

public class AppConfig {
    public static String session;
    public static String grade;
    public static JSONArray removes;
}
