/*
 * Used by RemoteUtil, AladdinRemoteSession and AladdinClient:
 * STOPCOMMAND carries the COMMANDID of a running command, which the session then stops. The reply
 * is an ACK when that command is still running, else a NACK.
 */
package legacy.smart.remote.command;

import legacy.smart.remote.RemoteUtil;

import org.dom4j.Document;

public class StopCommand extends RemoteCommand
{
   public StopCommand(Document document)
   {
      super(document);
   }

   @Override
   protected String getImmediateResponse()
   {
      if (getIdRequest() == null || RemoteUtil.getCommandById(getIdRequest()) == null)
      {
         return getStandardImmediateResponseNack("COMMANDID ERROR");
      }
      return getStandardImmediateResponse();
   }
}
