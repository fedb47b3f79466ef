/* Stand-in for the Calvevo Java agent API (not served by any registry): only the members the 024_server inspect template calls. */
package com.calvevo.api.agent;

/** The running agent as the public API sees it. */
public class Agent {
    private final Logger logger = new Logger();

    public Logger getLogger() {
        return logger;
    }
}
