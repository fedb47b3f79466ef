/*
 * A named list of macro steps, stored with
 * java.beans.XMLEncoder (hence the bean accessors).
 */
package legacy.smart.macro;

import java.util.ArrayList;
import java.util.List;

public class MacroConfiguration {
    private String name = "";
    private List<IMacro> macroList = new ArrayList<IMacro>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<IMacro> getMacroList() {
        return macroList;
    }

    public void setMacroList(List<IMacro> macroList) {
        this.macroList = macroList;
    }
}
