/*
 * The values of the macro loaded by MacroController (md5, product, release, protocol, and md5_FW of
 * the chosen firmware) and its firmware upgrade options (name -> enabled), plus the flag telling
 * that a macro is running. The firmware upgrade tab reads them.
 */
package com.belnozo.controller.macro;

import java.util.LinkedHashMap;
import java.util.Map;

public class MacroConfigManager {
    private static final MacroConfigManager INSTANCE = new MacroConfigManager();

    private final Map<String, String> values = new LinkedHashMap<String, String>();
    private final Map<String, Boolean> configValues = new LinkedHashMap<String, Boolean>();
    private boolean macro = false;

    private MacroConfigManager() {
    }

    public static MacroConfigManager getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isMacro() {
        return macro;
    }

    public synchronized void setMacro(boolean macro) {
        this.macro = macro;
    }

    /** Value of the macro (null when it has none). */
    public synchronized String getValue(String name) {
        return values.get(name);
    }

    public synchronized void setValue(String name, String value) {
        values.put(name, value);
    }

    /** True when the macro enables the option of that name. */
    public synchronized boolean getConfigValueByName(String name) {
        Boolean b = configValues.get(name);
        return b != null && b;
    }

    public synchronized void setConfigValue(String name, boolean enabled) {
        configValues.put(name, enabled);
    }

    public synchronized Map<String, Boolean> getConfigValues() {
        return new LinkedHashMap<String, Boolean>(configValues);
    }

    /** Forgets the macro and ends the macro mode. */
    public synchronized void resetAll() {
        values.clear();
        configValues.clear();
        macro = false;
    }
}
