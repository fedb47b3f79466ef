/*
 * DeviceLinearMemoryMap binds it as "specials" in
 * the BeanShell rules of a memory-map XML next to "vals", the values of the current element:
 * helpers those rules call on the current values, for conversions the plain expressions lack.
 */
package legacy.smart.hhr.device;

import java.util.Map;

public class MemoryMapSpecials {

    private final Map<String, String> vals;

    public MemoryMapSpecials(Map<String, String> vals) {
        this.vals = vals;
    }

    /** The value of name, or "" when it has none. */
    public String get(String name) {
        String v = vals.get(name);
        return v == null ? "" : v;
    }

    /** The hex value of name as a number; 0 when it has none. */
    public int hexToInt(String name) {
        String v = get(name).trim();
        return v.isEmpty() ? 0 : Integer.parseInt(v, 16);
    }

    /** The hex pairs of name as text, stopping at a 00 or FF filler. */
    public String hexToAscii(String name) {
        String v = get(name).trim();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < v.length(); i += 2) {
            int c = Integer.parseInt(v.substring(i, i + 2), 16);
            if (c == 0 || c == 0xFF) {
                break;
            }
            sb.append((char) c);
        }
        return sb.toString();
    }

    /** True when bit (0 = lowest) of the hex value of name is set. */
    public boolean bit(String name, int bit) {
        return ((hexToInt(name) >> bit) & 1) == 1;
    }
}
