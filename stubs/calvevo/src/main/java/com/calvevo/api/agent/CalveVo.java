/* Stand-in for the Calvevo Java agent API (not served by any registry): only the members the 024_server inspect template calls. */
package com.calvevo.api.agent;

import com.calvevo.agent.proxy.RumMetadata;

/**
 * Entry point of the public agent API. The RUM script comes from the agent's configuration; with no
 * agent attached there is none, so the content comes back unchanged with nothing added.
 */
public final class CalveVo {
    private static final Agent AGENT = new Agent();

    private CalveVo() {
    }

    public static Agent getAgent() {
        return AGENT;
    }

    public static RumMetadata<byte[], Integer> renderRUMScript(int off, int len, byte[] b) {
        return new RumMetadata<byte[], Integer>(b, 0);
    }

    public static RumMetadata<String, Integer> renderRUMScript(int off, int len, String s) {
        return new RumMetadata<String, Integer>(s, 0);
    }
}
