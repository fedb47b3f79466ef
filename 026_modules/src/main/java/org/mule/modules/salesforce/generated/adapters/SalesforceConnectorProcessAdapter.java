package org.mule.modules.salesforce.generated.adapters;

import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.devkit.ProcessAdapter;
import org.mule.api.devkit.ProcessTemplate;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.routing.filter.Filter;
import org.mule.modules.salesforce.SalesforceConnector;
import org.mule.security.oauth.callback.ProcessCallback;

/**
 * Connector that runs an operation on itself when it is used directly as a processor's module
 * object.
 */
public class SalesforceConnectorProcessAdapter
    extends SalesforceConnector
    implements ProcessAdapter<SalesforceConnectorProcessAdapter>
{

    public <P> ProcessTemplate<P, SalesforceConnectorProcessAdapter> getProcessTemplate() {
        final SalesforceConnectorProcessAdapter object = this;
        return new ProcessTemplate<P, SalesforceConnectorProcessAdapter>() {

            public P execute(ProcessCallback<P, SalesforceConnectorProcessAdapter> processCallback, MessageProcessor messageProcessor, MuleEvent event)
                throws Exception
            {
                return processCallback.process(object);
            }

            public P execute(ProcessCallback<P, SalesforceConnectorProcessAdapter> processCallback, Filter filter, MuleMessage message)
                throws Exception
            {
                return processCallback.process(object);
            }

        };
    }

}
