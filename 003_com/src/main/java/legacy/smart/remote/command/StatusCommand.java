/*
 * Used by RemoteUtil, RemoteCommand.getStatus and AladdinClient:
 * STATUS asks for the progress of the running command whose COMMANDID it carries. The reply is
 * that command's status (PERCENTCOMPLETE, NAMEDSTATUS); a command that is unknown or already ended
 * gives a NACK whose NAMEDSTATUS is COMMANDID_ERRROR, the marker the client's polling loop waits
 * for.
 */
package legacy.smart.remote.command;

import legacy.smart.remote.RemoteUtil;

import org.dom4j.Document;

public class StatusCommand extends RemoteCommand
{
   public StatusCommand(Document document)
   {
      super(document);
   }

   @Override
   protected String getImmediateResponse()
   {
      RemoteCommand running = getIdRequest() == null ? null : RemoteUtil.getCommandById(getIdRequest());
      if (running != null)
      {
         return running.getStatus();
      }
      return "<" + getCommandName() + ">\n<NACK/>\n<COMMANDID>\n" + getIdRequest() + "</COMMANDID>\n"
            + "<NAMEDSTATUS>\nCOMMANDID_ERRROR</NAMEDSTATUS>\n</" + getCommandName() + ">";
   }
}
