/*
 * Opens a client session: each new command raises a shared counter and keeps its value, and the
 * reply assigns that kept value as the session id, so the third INIT gives SESSIONID 3.
 */
package legacy.smart.remote.command;

import org.dom4j.Document;

public class InitCommand extends RemoteCommand
{
   protected static int lastsessionId = 0;

   private final int sessionId;

   public InitCommand(Document document)
   {
      super(document);
      sessionId = ++lastsessionId;
   }

   public String getImmediateResponse()
   {
      getClientSession().setSessionId("" + sessionId);
      return "<INIT>\n<ACK/>\n<SESSIONID>\n" + getClientSession().getSessionId() + "</SESSIONID>\n</INIT>\n";
   }

}
