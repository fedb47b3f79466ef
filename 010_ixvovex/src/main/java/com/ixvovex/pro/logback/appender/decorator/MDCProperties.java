package com.ixvovex.pro.logback.appender.decorator;

import java.util.ArrayList;
import java.util.List;

/**
 * The properties element of DecorateWithPropertyAppender in logback.xml; each nested mdcProperty
 * element (with name and value) is added in file order. The element is not called "property",
 * since logback reads every property element as a configuration variable.
 */
public class MDCProperties {

    private final List<Property> properties = new ArrayList<Property>();

    public void addMdcProperty(Property property) {
        properties.add(property);
    }

    public List<Property> getProperties() {
        return properties;
    }
}
