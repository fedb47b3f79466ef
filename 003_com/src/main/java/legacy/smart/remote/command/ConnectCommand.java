/*
 * Binds the client session to one of its already-discovered devices, chosen by the request's
 * DEVICENAME value, and answers at once with ACK or NACK wrapped in the command name. A new
 * DeviceManager is added to the shared DeviceManagerList before its configuration and parameters
 * are read, so a failure while reading can remove it again. If the session already has a manager,
 * or another manager already holds the same device key, nothing changes and the answer is NACK.
 */
package legacy.smart.remote.command;

import com.belnozo.model.device.DeviceId;
import com.belnozo.utilities.Log;

import java.util.Iterator;

import legacy.smart.hhr.device.Device;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceManagerList;

import org.dom4j.Document;

public class ConnectCommand extends RemoteCommand
{
   private static final String CLASS_NAME = ConnectCommand.class.getSimpleName();

   public ConnectCommand(Document document)
   {
      super(document);
   }

   @SuppressWarnings("unchecked")
   public String getImmediateResponse()
   {     
      boolean ok = false;
      // A session holds at most one manager, so a second connect on the same session falls
      // straight through to NACK.
      if(getClientSession().getDeviceManager() == null)
      {
         String deviceName = getValue("DEVICENAME");
         for (Iterator it = getClientSession().getListDeviceId().iterator(); it.hasNext(); )
         {
            DeviceId deviceId = (DeviceId)it.next();
            if(deviceId.getName().equals(deviceName))
            {
               String xml = deviceId.getXml();
               if (xml != null)
               {
                  Device device = deviceId.getDevice();
                  for (Iterator itl = DeviceManagerList.get().getDeviceManagerList().iterator(); itl.hasNext();)
                  {
                     DeviceManager deviceManager = (DeviceManager)itl.next();
                     DeviceId did = deviceManager.getDeviceId();
                     // Keys are compared ignoring case, so "ab" and "AB" count as the same device
                     // and block a second manager.
                     if (did.getKey().equalsIgnoreCase(deviceId.getKey()))
                     {
                        return getResponse(ok);
                     }
                  }
                  DeviceManager deviceManager = new DeviceManager(device, xml);
                  try
                  {
                     boolean insert = DeviceManagerList.get().addDeviceManager(deviceManager);
                     if (!insert)
                     {
                        // A rejected insert moves on to the next listed id instead of answering.
                        continue;
                     }
                     deviceManager.readConfiguration();
                     deviceManager.readAllParam();
                     getClientSession().setDeviceManager(deviceManager);
                     ok = true;
                     return getResponse(ok);
                  }
                  catch (Exception ex)
                  {
                     // Undoing the registration keeps a half-read manager out of the shared list,
                     // and the loop then tries the later ids.
                     DeviceManagerList.get().removeDeviceManger(deviceManager);
                     Log.error(CLASS_NAME, ex.getMessage());
                  } 
               }
            }
         }
      }
      return getResponse(ok);
   }

   private String getResponse(boolean ok)
   {
      // For a command named CONNECT this builds "<CONNECT>\n <ACK/>\n </CONNECT>".
      String response = "<" + getCommandName() + ">\n <";
      response += (ok ? "ACK" : "NACK");
      response += "/>\n </" + getCommandName() + ">";
      return response;
   }
}
