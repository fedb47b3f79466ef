// Stand-in for the plain name/value pair of the HTTP client that the connector shades; only what its callers use.
package org.apache.http._4_4_4.shade.message;

import org.apache.http._4_4_4.shade.NameValuePair;

public class BasicNameValuePair implements NameValuePair {

    private final String name;
    private final String value;

    public BasicNameValuePair(String name, String value) {
        if (name == null) {
            throw new IllegalArgumentException("Name may not be null");
        }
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
        return value == null ? name : name + "=" + value;
    }
}
