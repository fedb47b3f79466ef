/*
 * Marks the process adapter as connection-managed; it declares no members and takes all its
 * behaviour from its superclass.
 */
package org.mule.modules.salesforce.generated.adapters;

import org.mule.devkit._3._9._5.internal.connection.management.ConnectionManagementConnectorAdapter;

public class SalesforceConnectorConnectionManagementAdapter
    extends SalesforceConnectorProcessAdapter
    implements ConnectionManagementConnectorAdapter
{


}
