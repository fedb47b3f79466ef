package org.mule.modules.salesforce.api;

/**
 * SOAP headers that an operation may set for its own call.
 */
public enum SalesforceHeader {
    ALLOW_FIELD_TRUNCATION,
    ASSIGNMENT_RULE_ID,
    USE_DEFAULT_RULE,
    CLIENT_ID
}
