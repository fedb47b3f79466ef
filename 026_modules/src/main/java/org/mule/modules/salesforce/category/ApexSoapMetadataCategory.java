package org.mule.modules.salesforce.category;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;

import org.mule.common.metadata.DefaultMetaData;
import org.mule.common.metadata.DefaultSimpleMetaDataModel;
import org.mule.common.metadata.MetaData;
import org.mule.common.metadata.datatype.DataType;
import org.mule.devkit._3._9._5.api.metadata.ComposedMetaDataKey;
import org.mule.modules.salesforce.SalesforceConnector;
import org.mule.modules.salesforce.apex.ApexClient;
import org.mule.modules.wsdl.salesforce.internal.datasense.binding.DefaultBindingHelper;
import org.xml.sax.InputSource;

/**
 * DataSense of Apex web-service classes: each configured class's WSDL is read from the org and each
 * operation of its bindings becomes a key (class, operation); messages are XML.
 */
public class ApexSoapMetadataCategory {

    private static final String CATEGORY = "ApexSoapMetadataCategory";

    private SalesforceConnector salesforceConnector;

    public void setSalesforceConnector(SalesforceConnector salesforceConnector) {
        this.salesforceConnector = salesforceConnector;
    }

    @SuppressWarnings("unchecked")
    public List<ComposedMetaDataKey> getMetadataKeys() throws Exception {
        List<ComposedMetaDataKey> keys = new ArrayList<ComposedMetaDataKey>();
        List<String> classNames = salesforceConnector.getConfig().getApexClassNames();
        if (classNames.isEmpty()) {
            return keys;
        }
        ApexClient apexClient = salesforceConnector.getConfig().getApexClient();
        Map<String, URL> urls = new HashMap<String, URL>();
        WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
        reader.setFeature("javax.wsdl.verbose", false);
        for (String className : classNames) {
            InputStream wsdl = apexClient.getWsdl(className);
            try {
                Definition definition = reader.readWSDL(apexClient.getWsdlUrl(className), new InputSource(wsdl));
                new DefaultBindingHelper().addMetadataForBinding(keys, urls, definition, className, className, definition.getAllBindings(), CATEGORY);
            } finally {
                wsdl.close();
            }
        }
        return keys;
    }

    public MetaData getInputMetaData(ComposedMetaDataKey key) {
        return new DefaultMetaData(new DefaultSimpleMetaDataModel(DataType.XML));
    }

    public MetaData getOutputMetaData(ComposedMetaDataKey key) {
        return new DefaultMetaData(new DefaultSimpleMetaDataModel(DataType.XML));
    }
}
