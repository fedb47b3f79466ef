/*
 * The type of Configuration's public field readConfRS232, which nothing sets or reads; the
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
