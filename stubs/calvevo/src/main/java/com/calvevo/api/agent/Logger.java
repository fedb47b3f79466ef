/* Stand-in for the Calvevo Java agent API (not served by any registry): only the members the 024_server inspect template calls. */
package com.calvevo.api.agent;

/** The agent's logger; this stand-in writes to java.util.logging. */
public class Logger {
    private final java.util.logging.Logger delegate = java.util.logging.Logger.getLogger("com.calvevo.agent");

    public void debug(String message) {
        delegate.fine(message);
    }
}
