package org.mule.modules.wsdl.salesforce.internal.datasense.binding;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import org.mule.devkit._3._9._5.api.metadata.ComposedMetaDataKey;
import org.mule.devkit._3._9._5.internal.metadata.DefaultComposedMetaDataKey;
import org.mule.modules.wsdl.salesforce.internal.datasense.WsdlDatasenseException;

/**
 * Turns the operations of a WSDL's bindings into metadata keys of two levels: the WSDL and the
 * operation.
 */
public abstract class BindingHelper {

    public static final String SEPARATOR = "||";

    public abstract void addMetadataForBinding(List<ComposedMetaDataKey> metaDataKeys, Map<String, URL> metaDataKeysUrls,
            Definition wsdlDefinition, String wsdlName, String firstLevelLabel, Map<QName, Binding> bindings, String category)
            throws WsdlDatasenseException;

    protected ComposedMetaDataKey getComposedMetaDataKey(String wsdlName, String firstLevelLabel, BindingOperation bindingOperation) {
        return new DefaultComposedMetaDataKey(Arrays.asList(wsdlName, bindingOperation.getName()), firstLevelLabel + " - " + bindingOperation.getName(), SEPARATOR);
    }
}
