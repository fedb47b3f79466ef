/*
 * Used by RemoteUtil, AladdinRemoteSession and ConnectCommand:
 * DISCONNECT releases the device that CONNECT bound to the session, so that another CONNECT can
 * follow. The reply is an ACK, or a NACK when no device is connected.
 */
package legacy.smart.remote.command;

import org.dom4j.Document;

public class DisconnectCommand extends RemoteCommand
{
   public DisconnectCommand(Document document)
   {
      super(document);
   }

   @Override
   protected String getImmediateResponse()
   {
      if (getClientSession().getDeviceManager() == null)
      {
         return getStandardImmediateResponseNack("NO DEVICE CONNECTED");
      }
      getClientSession().disconnect();
      return getStandardImmediateResponse();
   }
}
