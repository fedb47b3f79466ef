package com.ixvovex.pro.logback.appender.decorator;

import java.util.Map;

/**
 * Log appender that adds a list of configurable MDC properties to every log message.
 */
public class DecorateWithPropertyAppender extends AbstractLoggingEventAppender {

    private MDCProperties mdcProperties;

    public void setProperties(MDCProperties mdcProperties) {
        this.mdcProperties = mdcProperties;
    }

    @Override
    protected void populateContextMap(Map<String, String> contextMap) {
        // With no properties configured the context map stays untouched.
        if (mdcProperties != null) {
            // Each property's value is put as is under its name, so a later property with the same
            // name replaces an earlier one.
            for (Property prop : mdcProperties.getProperties()) {
                contextMap.put(prop.getName(), prop.getValue());
            }
        }
    }
}
