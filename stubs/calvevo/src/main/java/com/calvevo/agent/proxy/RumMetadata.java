/* Stand-in for the Calvevo Java agent API (not served by any registry): only the members the 024_server inspect template calls. */
package com.calvevo.agent.proxy;

/** Content after RUM script rendering, with the length of what was added to it. */
public class RumMetadata<C, L> {
    private final C content;
    private final L length;

    public RumMetadata(C content, L length) {
        this.content = content;
        this.length = length;
    }

    public C getContent() {
        return content;
    }

    public L getLength() {
        return length;
    }
}
