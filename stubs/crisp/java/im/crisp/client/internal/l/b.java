/* Stand-in for the Crisp chat SDK (im.crisp:crisp-sdk is not served here): only the members the app calls. */
package im.crisp.client.internal.l;

import android.content.Context;

/** Presence hooks: the stand-in keeps no connection. */
public final class b {
    public static void b(Context context) {
    }

    public static void c(Context context) {
    }
}
