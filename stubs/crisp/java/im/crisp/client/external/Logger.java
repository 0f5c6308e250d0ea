/* Stand-in for the Crisp chat SDK (im.crisp:crisp-sdk is not served here): only the members the app calls. */
package im.crisp.client.external;

public final class Logger {
    public enum Level {
        VERBOSE, DEBUG, INFO, WARN, ERROR;

        public boolean isAtLeast(Level other) {
            return ordinal() >= other.ordinal();
        }
    }
}
