/* Stand-in for the Crisp chat SDK (im.crisp:crisp-sdk is not served here): only the members the app calls. */
package im.crisp.client.internal.h;

/** Whether the chat box is open. */
public final class a {
    public static volatile boolean opened;

    public static void a(boolean open) {
        opened = open;
    }
}
