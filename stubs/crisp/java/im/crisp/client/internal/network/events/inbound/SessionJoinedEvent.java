/* Stand-in for the Crisp chat SDK (im.crisp:crisp-sdk is not served here): only the members the app calls. */
package im.crisp.client.internal.network.events.inbound;

public final class SessionJoinedEvent {
    private final String nickname;

    public SessionJoinedEvent(String nickname) {
        this.nickname = nickname;
    }

    public String p() {
        return nickname;
    }
}
