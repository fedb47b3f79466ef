/*
 * Used by RemoteUtil and AladdinRemoteSession: the answer to a message
 * that is not a known command (an unknown tag, bad XML or an empty document). It has no request
 * document, so its reply carries the tag WRONGCOMMAND with a NACK.
 */
package legacy.smart.remote.command;

public class WrongCommand extends RemoteCommand
{
   public WrongCommand()
   {
      idLast++;
      id = "" + idLast;
      commandName = "WRONGCOMMAND";
   }

   @Override
   protected String getImmediateResponse()
   {
      return getStandardImmediateResponseNack("WRONG COMMAND");
   }

   @Override
   public String getValue(String element)
   {
      return document != null ? super.getValue(element) : null;
   }

   @Override
   public String getMessage()
   {
      return document != null ? super.getMessage() : getImmediateResponse();
   }
}
