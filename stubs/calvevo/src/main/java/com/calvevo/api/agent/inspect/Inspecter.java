/* Stand-in for the Calvevo Java agent API (not served by any registry): only the members the 024_server inspect template calls. */
package com.calvevo.api.agent.inspect;

public final class Inspecter {
    private Inspecter() {
    }

    /**
     * The agent replaces this call with the body of the original method; in a class that was not
     * woven there is no original, so it does nothing and returns null.
     */
    public static <T> T callOriginal() {
        return null;
    }
}
