package com.ixvovex.pro.logback.appender.decorator;

/**
 * One name/value pair of MDCProperties, set from logback.xml.
 */
public class Property {

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
