/*
 * Lets a parameter report which IdentifierType it is, so callers can tell value kinds apart.
 */
package com.ixvovex.pro.api.parameter;

public interface Identifier {
    IdentifierType getIdentifierType();
}
