package org.mule.modules.wsdl.salesforce.internal.datasense;

/**
 * A WSDL could not be read into metadata keys.
 */
public class WsdlDatasenseException extends Exception {

    public WsdlDatasenseException(Throwable cause) {
        super(cause);
    }
}
