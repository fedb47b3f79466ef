package com.telbetix.kokos.sdk.fun;

import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A function call in text form, for example
 * {@code F(EXB;WS_178_01;JOB.LIS) 1(CN;COL;X) INPUT([JOB_NAME(J1)]) P(...)}: component, service and
 * function, up to six objects (type;parameter;code) and the sections P, INPUT, SG, SS, G, CRO and
 * NOTIFY. Section values may hold balanced parentheses.
 */
public class Fun {

    private static final String[] SECTIONS = {"F", "1", "2", "3", "4", "5", "6", "P", "INPUT", "SG", "SS", "G", "CRO", "NOTIFY"};

    private String component = "";
    private String service = "";
    private String function = "";
    private final TelbetixDataObj[] objs = new TelbetixDataObj[6];
    private final Map<String, String> sections = new LinkedHashMap<>();

    public Fun() {
        for (int i = 0; i < objs.length; i++) {
            objs[i] = new TelbetixDataObj();
        }
    }

    /**
     * Parses the text form. The F section with component, service and function is required; an
     * unknown section, an unbalanced parenthesis or a repeated section is an error.
     */
    public static Fun fromString(String text) throws Exception {
        if (text == null || text.isBlank()) {
            throw new Exception("Empty fun");
        }
        Fun fun = new Fun();
        Map<String, String> found = new LinkedHashMap<>();
        int i = 0;
        int n = text.length();
        while (i < n) {
            while (i < n && Character.isWhitespace(text.charAt(i))) i++;
            if (i >= n) break;
            int open = text.indexOf('(', i);
            if (open < 0) {
                throw new Exception("Invalid fun, no '(' after " + text.substring(i) + ": " + text);
            }
            String key = text.substring(i, open).trim().toUpperCase();
            int depth = 1;
            int j = open + 1;
            while (j < n && depth > 0) {
                char c = text.charAt(j);
                if (c == '(') depth++;
                else if (c == ')') depth--;
                j++;
            }
            if (depth > 0) {
                throw new Exception("Invalid fun, unbalanced parenthesis in section " + key + ": " + text);
            }
            if (!java.util.Arrays.asList(SECTIONS).contains(key)) {
                throw new Exception("Invalid fun, unknown section " + key + ": " + text);
            }
            if (found.put(key, text.substring(open + 1, j - 1)) != null) {
                throw new Exception("Invalid fun, section " + key + " repeated: " + text);
            }
            i = j;
        }
        String f = found.remove("F");
        if (f == null) {
            throw new Exception("Invalid fun, F section missing: " + text);
        }
        String[] parts = f.split(";", -1);
        if (parts.length != 3 || parts[1].isBlank()) {
            throw new Exception("Invalid fun, F needs component;service;function: " + text);
        }
        fun.component = parts[0].trim();
        fun.service = parts[1].trim();
        fun.function = parts[2].trim();
        for (int o = 1; o <= 6; o++) {
            String obj = found.remove(String.valueOf(o));
            if (obj != null) {
                String[] tpk = obj.split(";", 3);
                fun.objs[o - 1] = new TelbetixDataObj(tpk[0], tpk.length > 1 ? tpk[1] : "", tpk.length > 2 ? tpk[2] : "");
            }
        }
        fun.sections.putAll(found);
        return fun;
    }

    public String getComponent() { return component; }
    public void setComponent(String component) { this.component = component; }
    public String getService() { return service; }
    public void setService(String service) { this.service = service; }
    public String getFunction() { return function; }
    public void setFunction(String function) { this.function = function; }

    public TelbetixDataObj getObj1() { return objs[0]; }
    public TelbetixDataObj getObj2() { return objs[1]; }
    public TelbetixDataObj getObj3() { return objs[2]; }
    public TelbetixDataObj getObj4() { return objs[3]; }
    public TelbetixDataObj getObj5() { return objs[4]; }
    public TelbetixDataObj getObj6() { return objs[5]; }

    /** Sets object 1 to 6. */
    public void setObj(int index, TelbetixDataObj obj) {
        objs[index - 1] = obj == null ? new TelbetixDataObj() : obj;
    }

    private String section(String key) {
        return sections.getOrDefault(key, "");
    }

    /** Sets a section (P, INPUT, SG, SS, G, CRO or NOTIFY); null or empty removes it. */
    public void setSection(String key, String value) {
        if (value == null || value.isEmpty()) {
            sections.remove(key);
        } else {
            sections.put(key, value);
        }
    }

    public String getP() { return section("P"); }
    public String getINPUT() { return section("INPUT"); }
    public String getSG() { return section("SG"); }
    public String getSS() { return section("SS"); }
    public String getG() { return section("G"); }
    public String getCRO() { return section("CRO"); }
    public String getNOTIFY() { return section("NOTIFY"); }

    /** The text form; empty objects and sections are left out. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("F(" + component + ";" + service + ";" + function + ")");
        for (int o = 0; o < objs.length; o++) {
            if (!objs[o].isEmpty()) {
                sb.append(' ').append(o + 1).append('(').append(objs[o]).append(')');
            }
        }
        for (String key : SECTIONS) {
            String value = sections.get(key);
            if (value != null && !value.isEmpty()) {
                sb.append(' ').append(key).append('(').append(value).append(')');
            }
        }
        return sb.toString();
    }
}
