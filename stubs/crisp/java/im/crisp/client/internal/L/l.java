/* Stand-in for the Crisp chat SDK (im.crisp:crisp-sdk is not served here): only the members the app calls. */
package im.crisp.client.internal.L;

import android.os.Handler;
import android.os.Looper;

public final class l {
    public static void a(Runnable runnable, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMs);
    }
}
