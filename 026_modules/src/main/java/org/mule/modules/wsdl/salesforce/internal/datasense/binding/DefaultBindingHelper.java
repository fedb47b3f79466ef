/*
 * Turns each operation of every given WSDL binding into a composed metadata key tagged with the
 * category, appending it to the caller's list and mapping its id to the WSDL document's base URL.
 */
package org.mule.modules.wsdl.salesforce.internal.datasense.binding;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import org.mule.devkit._3._9._5.api.metadata.ComposedMetaDataKey;
import org.mule.devkit._3._9._5.internal.metadata.DefaultComposedMetaDataKey;
import org.mule.modules.wsdl.salesforce.internal.datasense.WsdlDatasenseException;

public class DefaultBindingHelper extends BindingHelper {

	@Override
	public void addMetadataForBinding(List<ComposedMetaDataKey> metaDataKeys, Map<String, URL> metaDataKeysUrls,
			Definition wsdlDefinition, String wsdlName, String firstLevelLabel, Map<QName, Binding> bindings, String category)
					throws WsdlDatasenseException {
		try {
			for (Map.Entry<QName, Binding> bindingEntry : bindings.entrySet()) {
				// Parsed per binding from the definition's base URI; with no bindings nothing is
				// parsed or added.
				final URL wsdlURL = new URL(wsdlDefinition.getDocumentBaseURI());
				for (Object bindingOperation : bindingEntry.getValue().getBindingOperations()) {
					ComposedMetaDataKey composedMetaDataKey =
							getComposedMetaDataKey(wsdlName, firstLevelLabel, (BindingOperation) bindingOperation);
					((DefaultComposedMetaDataKey) composedMetaDataKey).setCategory(category);
					metaDataKeys.add(composedMetaDataKey);
					// A repeated id replaces the earlier URL in the map, while the list keeps both
					// keys.
					metaDataKeysUrls.put(composedMetaDataKey.getId(), wsdlURL);
				}
			}
		} catch (MalformedURLException e) {
			throw new WsdlDatasenseException(e);
		}
	}

}
