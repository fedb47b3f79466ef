/*
 * Names the parameter kinds: one for the numeric subclass and one for the string subclass.
 */
package com.ixvovex.pro.api.parameter;

public enum IdentifierType {
    Parameter,
    StringParameter
}
