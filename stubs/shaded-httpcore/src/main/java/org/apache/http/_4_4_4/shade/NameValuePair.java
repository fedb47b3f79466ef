// Stand-in for the name/value pair type of the HTTP client that the connector shades; only what its callers use.
package org.apache.http._4_4_4.shade;

public interface NameValuePair {

    String getName();

    String getValue();
}
