/*
 * Opens a client session: each new command raises a shared counter, and the reply assigns the
 * counter's value at reply time as the session id, so the third INIT gives SESSIONID 3.
 */
package legacy.smart.remote.command;

import org.dom4j.Document;

public class InitCommand extends RemoteCommand
{
   protected static int lastsessionId = 0;

   public InitCommand(Document document)
   {
      super(document);
      lastsessionId++;
   }

   public String getImmediateResponse()
   {
      getClientSession().setSessionId("" + lastsessionId);
      String rs = "<INIT>\n<ACK/>\n<SESSIONID>\n" + getClientSession().getSessionId() + "</SESSIONID>\n</INIT>\n";
      return rs;
   }

}
