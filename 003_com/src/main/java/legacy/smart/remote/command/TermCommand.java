/*
 * Used by RemoteUtil and AladdinRemoteSession: TERM ends the whole
 * server process. The reply is an ACK; the session then exits the JVM.
 */
package legacy.smart.remote.command;

import org.dom4j.Document;

public class TermCommand extends RemoteCommand
{
   public TermCommand(Document document)
   {
      super(document);
   }

   @Override
   protected String getImmediateResponse()
   {
      return getStandardImmediateResponse();
   }
}
