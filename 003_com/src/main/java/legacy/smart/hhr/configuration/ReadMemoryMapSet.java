/*
 * Rebuilt (missing from the tree) from Configuration, whose public field readConfRS232 has this
 * type. Nothing in the tree sets or reads that field, so no member of the original is known; the
 * class only carries the name of the memory-map read set used over RS232.
 */
package legacy.smart.hhr.configuration;

/** Named set of memory-map reads (RS232). */
public class ReadMemoryMapSet {
    private final String name;

    public ReadMemoryMapSet(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
