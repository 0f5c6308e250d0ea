/* Stand-in for the Crisp chat SDK (im.crisp:crisp-sdk is not served here): only the members the app calls. */
package im.crisp.client.internal.backport;

import android.content.Context;

public final class o {
    public static int b(Context context) {
        return androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar;
    }
}
