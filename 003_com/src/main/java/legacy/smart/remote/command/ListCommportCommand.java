/*
 * Lists the ports a client can connect through, working on a background thread after an immediate
 * ACK. It rescans serial ports, adds a "USB BULK" entry when USB is present, and then appends
 * ConnectionLine.portNames. The result is sent as ITEM elements inside a LISTCOMMPORTS reply.
 */
package legacy.smart.remote.command;

import com.belnozo.utilities.Log;

import java.util.Arrays;
import java.util.Vector;

import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.connection.serial.HHRSerialUtility;
import legacy.smart.hhr.connection.usb.HHRUsb;
import legacy.smart.remote.RemoteUtil;
import legacy.smart.remote.TaskComplete;

import org.dom4j.Document;

public class ListCommportCommand extends RemoteCommand
{
   private static final String CLASS_NAME = ListCommportCommand.class.getSimpleName();
   /**
    * Filled by readCommPort and read by sendResponse on the same worker thread, after the scan
    * ends.
    */
   private Vector ports = new Vector();

   public ListCommportCommand(Document document)
   {
      super(document);
   }

   public void startTask(final TaskComplete tc)
   {
      Thread t = new Thread()
      {
         public void run()
         {
            readCommPort();
            if (tc != null)
               tc.complete(ListCommportCommand.this);
            sendResponse();
         }
      };
      t.start();
   }

   private void readCommPort()
   {
      setNamedstatus("RUNNIG");
      HHRSerialUtility.clearPortList();
      // The port list is cleared and read again, so the answer lists the ports present now.
      ConnectionLine.readParamList();
      setPercentcomplete("50");
      Log.info(CLASS_NAME, "test usb");
      if (HHRUsb.USBExist())
      {
         // When present, the USB entry always comes first.
         ports.add("USB BULK");
      }
      setPercentcomplete("75");
      ports.addAll(Arrays.asList(ConnectionLine.portNames));
      setPercentcomplete("100");
      setNamedstatus("COMPLETE");
   }

   private void sendResponse()
   {
      String rs = "<LISTCOMMPORTS>\n<COMMANDID>\n" + getId() + "</COMMANDID>\n<LIST>\n";
      for (int i = 0; i < ports.size(); i++)
      {
         rs+="<ITEM>\n";
         rs+=ports.get(i).toString();
         rs+="</ITEM>\n";
      }
      rs+="</LIST>\n</LISTCOMMPORTS>";
      try
      {
         RemoteUtil.sendMessage(out, rs);
      }
      catch (Exception ex)
      {
         Log.error(CLASS_NAME, ex.getMessage());
      } 
      // Removal follows the send even if sending failed, so the command does not stay registered.
      RemoteUtil.removeCommand(this);
   }

   @Override
   protected String getImmediateResponse()
   {
      RemoteUtil.puCommand(this);
      return getStandardImmediateResponse();
   }
}
