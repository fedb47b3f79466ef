/*
 * Used by JXMLCompare and ParameterCompareList: one parameter of one of
 * the two configurations being compared, or a blank placeholder where that configuration lacks it.
 * Entries are equal (for matching the two lists) when their parameter names are equal. compareWith
 * sets the status: -1 when one side is a placeholder, 0 when both values are equal, 1 when they
 * differ. The table shows the entry through toString (its readable name).
 */
package legacy.smart.swing.xmlcompare;

import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.configuration.ViewValue;

public class ParameterCompare {

    private Parameter param;
    private String name = "";
    private int status = 0;

    /** A placeholder: the configuration has no such parameter. */
    public ParameterCompare() {
    }

    public ParameterCompare(Parameter param) {
        this.param = param;
        this.name = param.getName();
    }

    public Parameter getParam() {
        return param;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The shown value (its text and, when they differ, the raw value); empty for a placeholder. */
    public String getValue() {
        if (param == null) {
            return "";
        }
        String value = param.getActualValue();
        try {
            ViewValue vv = param.getActualViewValue();
            if (vv != null && vv.getView() != null && !vv.getView().equals(value)) {
                return vv.getView() + " [" + value + "]";
            }
        } catch (Exception e) {
            // no view for this value: the raw value is shown
        }
        return value == null ? "" : value;
    }

    public int getStatus() {
        return status;
    }

    /** Compares this entry with the one of the other configuration at the same place. */
    public void compareWith(ParameterCompare other) {
        if (param == null || other.param == null) {
            status = -1;
        } else {
            String v1 = param.getActualValue();
            String v2 = other.param.getActualValue();
            status = (v1 == null ? v2 == null : v1.equals(v2)) ? 0 : 1;
        }
        other.status = status;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ParameterCompare && name != null && name.equals(((ParameterCompare) o).name);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        if (param == null) {
            return name;
        }
        String lang = param.getNameLang();
        return lang == null || lang.equals(name) ? name : lang + " [" + name + "]";
    }
}
