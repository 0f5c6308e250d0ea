/* Stand-in for the Crisp chat SDK (im.crisp:crisp-sdk is not served here): only the members the app calls. */
package im.crisp.client.internal.f;

public final class d extends Exception {
    public d(String message) {
        super(message);
    }
}
