/*
 * One host interface of the device, its name and its value (the code the interface parameter takes,
 * e.g. "0046"), as CustomConfigurationFileFRS, QuickCreateSDSPackage and
 * Configuration.interfaceList use it.
 */
package com.belnozo.model.data.configuration;

import java.io.Serializable;

public class Interface implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name;
    public String value;

    public Interface(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}
