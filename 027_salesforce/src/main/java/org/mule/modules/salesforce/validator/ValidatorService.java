package org.mule.modules.salesforce.validator;

import java.util.List;

import org.mule.modules.salesforce.dto.ProxyDTO;
import org.mule.modules.salesforce.exception.SalesforceException;
import org.mule.modules.salesforce.validator.dto.ApexClassesValidator;
import org.mule.modules.salesforce.validator.dto.ProxyValidator;

/**
 * Runs the validator of the given kind on a config setting.
 */
public class ValidatorService {

    private final ValidatorFactory validatorFactory;

    public ValidatorService(ValidatorFactory validatorFactory) {
        this.validatorFactory = validatorFactory;
    }

    @SuppressWarnings("unchecked")
    public void validate(Class<?> validatorType, Object subject) throws SalesforceException {
        if (ApexClassesValidator.class.equals(validatorType)) {
            validatorFactory.createApexClassesValidator().validate((List<String>) subject);
        } else if (ProxyValidator.class.equals(validatorType)) {
            validatorFactory.createProxyValidator().validate((ProxyDTO) subject);
        } else {
            throw new SalesforceException("No validator of type " + validatorType);
        }
    }
}
