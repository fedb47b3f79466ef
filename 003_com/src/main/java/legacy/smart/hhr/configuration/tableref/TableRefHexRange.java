/*
 * Table reference whose accepted values are either an explicit valueList or a hexadecimal integer
 * range set by setRange. isInRange checks a hex string against the inclusive bounds, formatValue
 * renders a number zero-padded to rangeMaxLen hex digits, and single values are looked up through
 * HexTextField with the museo flag.
 */
package legacy.smart.hhr.configuration.tableref;

import java.util.ArrayList;
import java.util.List;

import legacy.smart.hhr.configuration.HexTextField;
import legacy.smart.hhr.configuration.ViewValue;

public class TableRefHexRange extends TableRef {

    public List          valueList          = new ArrayList();

    public boolean       museo              = false;

    /* exploit the tableref mechanism to allow values in a hex range */
    private int          rangeMin           = -1;
    private int          rangeMax           = -1;
    private int          rangeMaxLen        = 0;

    public TableRefHexRange(boolean museo) {
        super();
        this.museo = museo;

    }

    public void setRange(int min, int max, int maxLen) {
        rangeMin = min;
        rangeMax = max;
        rangeMaxLen = maxLen;
    }

    public int getRangeMin() {
        return rangeMin;
    }

    public int getRangeMax() {
        return rangeMax;
    }

    public int getRangeMaxLen() {
        return rangeMaxLen;
    }

    /**
     * True when a range was set but no explicit values were listed, so values are checked against
     * the range rather than enumerated.
     */
    public boolean isLazyRange() {
        return (rangeMin >= 0) && (valueList.isEmpty());
    }

    /**
     * Inclusive at both ends; with range 16..31, "1F" parses to 31 and passes while "20" is 32 and
     * fails. Unparsable text returns false.
     */
    public boolean isInRange(String hexValue) {
        if (rangeMin < 0)
            return false;
        try {
            int val = Integer.valueOf(hexValue, 16);
            return (val >= rangeMin) && (val <= rangeMax);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * For example rangeMaxLen 4 and value 31 give "001F".
     */
    public String formatValue(int value) {
        return String.format("%0" + rangeMaxLen + "X", value);
    }

    public String toString() {
        return super.toString() + " " + valueList;
    }

    public ViewValue getSingolViewValue(String value) {
        return HexTextField.get(museo).getCode(value);
    }
}
