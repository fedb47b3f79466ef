/*
 * Forwards a raw SENDSCANNERCOMMAND string to the session's device and returns the device's answer
 * later. The immediate reply is an ACK, and it captures the command text when a device manager
 * exists. startTask then sends that text with sendReceive on a new thread and reports the answer
 * inside a CDATA RESPONSE element.
 */
package legacy.smart.remote.command;

import com.belnozo.utilities.Log;

import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.remote.RemoteUtil;
import legacy.smart.remote.TaskComplete;

import org.dom4j.Document;

public class ScannerCommand extends RemoteCommand
{
   private static final String CLASS_NAME = ScannerCommand.class.getSimpleName();
   /**
    * Stays null when no manager existed at request time, so the thread skips the device and
    * replies with an empty response.
    */
   String commandToExec = null;
   String response = "";

   public ScannerCommand(Document document)
   {
      super(document);
   }

   public void startTask(final TaskComplete tc)
   {
      Thread t = new Thread()
      {
         public void run()
         {
            if(commandToExec !=null)
            {
               DeviceManager dm = getClientSession().getDeviceManager();
               if (dm != null)
               {
                  try
                  {
                     // A failed exchange is only logged, and the reply still goes out with the
                     // empty response.
                     response = dm.getConnection().sendReceive(commandToExec);
                  }
                  catch (Exception ex)
                  {
                     Log.error(CLASS_NAME, ex.getMessage());
                  }
               }
            }
            if (tc != null)
               tc.complete(ScannerCommand.this);
            sendResponse();
         }
      };
      t.start();
   }

   private void sendResponse()
   {
      String rs = "<" + getCommandName() + ">\n<COMMANDID>\n" + getId() + "</COMMANDID>\n" +
              "<RESPONSE>\n<![CDATA["+response+"]]></RESPONSE>\n" +
              "</" + getCommandName() + ">";
      try
      {
         RemoteUtil.sendMessage(out, rs);
      }
      catch (Exception ex)
      {
         Log.error(CLASS_NAME, ex.getMessage());
      } 
      RemoteUtil.removeCommand(this);
   }

   @Override
   protected String getImmediateResponse()
   {
      // The command is registered even when the answer is NACK, and only sendResponse removes it.
      RemoteUtil.puCommand(this);
      DeviceManager dm = getClientSession().getDeviceManager();
      if ( dm!= null)
      {
         commandToExec = getValue("SENDSCANNERCOMMAND");
         return getStandardImmediateResponse();
      }
      return getStandardImmediateResponseNack("NO DEVICE CONNECTED");
     
   }
}
