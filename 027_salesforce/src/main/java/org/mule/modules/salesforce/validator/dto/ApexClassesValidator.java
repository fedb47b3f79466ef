package org.mule.modules.salesforce.validator.dto;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.mule.modules.salesforce.exception.SalesforceException;

/**
 * Checks the configured Apex class names: each must be an Apex identifier, named once.
 */
public class ApexClassesValidator {

    private static final Pattern APEX_IDENTIFIER = Pattern.compile("[A-Za-z](?:[A-Za-z0-9]|_(?!_))*(?<!_)");

    public void validate(List<String> apexClassNames) throws SalesforceException {
        Set<String> seen = new HashSet<String>();
        for (String name : apexClassNames) {
            if (name == null || !APEX_IDENTIFIER.matcher(name).matches()) {
                throw new SalesforceException("Invalid Apex class name: " + name);
            }
            if (!seen.add(name.toLowerCase())) {
                throw new SalesforceException("Apex class " + name + " is named more than once");
            }
        }
    }
}
