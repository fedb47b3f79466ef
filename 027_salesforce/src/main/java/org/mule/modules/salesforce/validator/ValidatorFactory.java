package org.mule.modules.salesforce.validator;

import com.sforce.soap.partner.PartnerConnection;

import org.mule.modules.salesforce.validator.dto.ApexClassesValidator;
import org.mule.modules.salesforce.validator.dto.ProxyValidator;

/**
 * Builds the validators of a config's settings for one connection.
 */
public class ValidatorFactory {

    private final PartnerConnection partnerConnection;

    public ValidatorFactory(PartnerConnection partnerConnection) {
        this.partnerConnection = partnerConnection;
    }

    public ApexClassesValidator createApexClassesValidator() {
        return new ApexClassesValidator();
    }

    public ProxyValidator createProxyValidator() {
        return new ProxyValidator();
    }
}
