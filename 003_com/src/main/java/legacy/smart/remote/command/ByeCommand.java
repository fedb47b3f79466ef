/*
 * Used by RemoteUtil and AladdinRemoteSession: BYE ends the client's
 * session. The reply is an ACK; the session then closes the socket and releases the device.
 */
package legacy.smart.remote.command;

import org.dom4j.Document;

public class ByeCommand extends RemoteCommand
{
   public ByeCommand(Document document)
   {
      super(document);
   }

   @Override
   protected String getImmediateResponse()
   {
      return getStandardImmediateResponse();
   }
}
