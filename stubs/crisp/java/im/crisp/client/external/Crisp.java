/* Stand-in for the Crisp chat SDK (im.crisp:crisp-sdk is not served here): only the members the app calls. */
package im.crisp.client.external;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Crisp SDK passes the nickname and session strings to the chat; this stub only keeps them in
 * memory for its getters.
 */
public final class Crisp {
    private static String nickname;
    private static final Map<String, String> sessionStrings = new LinkedHashMap<>();

    public static void configure(Context context, String websiteId) {
        im.crisp.client.internal.b.a.a(context).z(websiteId);
    }

    public static void setUserNickname(String name) {
        nickname = name;
    }

    public static void setSessionString(String key, String value) {
        sessionStrings.put(key, value);
    }

    /** The nickname and session data the chat shows. */
    public static String getUserNickname() {
        return nickname;
    }

    public static Map<String, String> getSessionStrings() {
        return sessionStrings;
    }

    public static Logger.Level e() {
        return Logger.Level.INFO;
    }

    public static void a(Logger.Level level, String tag, String message) {
        Log.println(Log.INFO + level.ordinal() - Logger.Level.INFO.ordinal(), tag, message);
    }

    public static void a(String tag, Throwable error) {
        Log.w(tag, error.getMessage());
    }

    public static void d(Activity activity) {
    }

    public static void a(Activity activity) {
    }

    public static void b(Activity activity) {
    }
}
