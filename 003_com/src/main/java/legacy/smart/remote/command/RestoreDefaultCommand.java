/*
 * Asks the session's connected device manager to run its RestoreDefault message and answers at
 * once. The reply is ACK on success, NACK with the exception text on failure, or NACK with NO
 * DEVICE CONNECTED when the session has no manager.
 */
package legacy.smart.remote.command;

import com.belnozo.utilities.Log;

import legacy.smart.hhr.device.DeviceManager;

import org.dom4j.Document;

public class RestoreDefaultCommand extends RemoteCommand
{
   private static final String CLASS_NAME = RestoreDefaultCommand.class.getSimpleName();

   public RestoreDefaultCommand(Document document)
   {
      super(document);
   }

   public String getImmediateResponse()
   {
      DeviceManager dm = getClientSession().getDeviceManager();
      if (dm != null)
      {
         try
         {
            // Runs on the request thread, so the reply waits until the message returns.
            dm.execMessage("RestoreDefault");
            return getStandardImmediateResponse();
         }
         catch (Exception ex)
         {
            Log.error(CLASS_NAME, ex.getMessage());
            return getStandardImmediateResponseNack(ex.getMessage());
         }
      }
      return getStandardImmediateResponseNack("NO DEVICE CONNECTED");
   }
}
