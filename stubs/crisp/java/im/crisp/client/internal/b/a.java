/* Stand-in for the Crisp chat SDK (im.crisp:crisp-sdk is not served here): only the members the app calls. */
package im.crisp.client.internal.b;

import android.content.Context;
import android.content.SharedPreferences;

import im.crisp.client.external.Crisp;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;

/** The SDK's storage: the configured website id. */
public final class a {
    private final SharedPreferences preferences;

    private a(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("crisp", Context.MODE_PRIVATE);
    }

    public static a a(Context context) {
        return new a(context);
    }

    public String y() {
        return preferences.getString("website", null);
    }

    public void z(String websiteId) {
        preferences.edit().putString("website", websiteId).apply();
    }

    /** The session joined on this website, or null. */
    public SessionJoinedEvent a(String websiteId) {
        return websiteId != null && websiteId.equals(y()) ? new SessionJoinedEvent(Crisp.getUserNickname()) : null;
    }
}
