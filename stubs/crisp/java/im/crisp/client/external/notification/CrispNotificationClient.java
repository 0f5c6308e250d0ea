/* Stand-in for the Crisp chat SDK (im.crisp:crisp-sdk is not served here): only the members the app calls. */
package im.crisp.client.external.notification;

import android.content.Context;
import android.content.Intent;

/** A chat notification's intent carries the website id and the nickname of its session. */
public final class CrispNotificationClient {
    private static final String WEBSITE = "crisp_website_id";
    private static final String NICKNAME = "crisp_nickname";

    public static boolean isCrispIntent(Intent intent) {
        return intent != null && intent.hasExtra(WEBSITE);
    }

    public static boolean isCurrentSession(Context context, Intent intent) {
        return getWebsite(intent).equals(im.crisp.client.internal.b.a.a(context).y());
    }

    public static boolean isSessionExist(Context context, Intent intent) {
        return im.crisp.client.internal.b.a.a(context).a(getWebsite(intent)) != null;
    }

    public static String getWebsite(Intent intent) {
        return intent.getStringExtra(WEBSITE);
    }

    public static String a(Intent intent) {
        return intent.getStringExtra(NICKNAME);
    }
}
