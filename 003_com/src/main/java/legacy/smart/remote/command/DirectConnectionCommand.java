/*
 * Connects to a device over a connection described in the request itself, rather than picking from
 * earlier discovery. The port list is cleared, and each connection line is probed with
 * Connection.searchDevice, skipping ports already owned by registered managers. The ids found
 * replace the session's device list. The first id whose device is not yet managed gets a
 * DeviceManager built from the CONFIGFILE value, which is registered in DeviceManagerList and then
 * loaded. Any exception from the search or the loop is printed and gives NACK.
 */
package legacy.smart.remote.command;

import com.belnozo.model.device.DeviceId;
import com.belnozo.utilities.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.connection.serial.HHRSerialUtility;
import legacy.smart.hhr.device.Device;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceManagerList;

import org.dom4j.Document;

public class DirectConnectionCommand extends RemoteCommand
{
   private static final String CLASS_NAME = DirectConnectionCommand.class.getSimpleName();

   public DirectConnectionCommand(Document document)
   {
      super(document);
   }

   @SuppressWarnings("unchecked")
   @Override
   protected String getImmediateResponse()
   {
      boolean ok = false;
      try
      {
         HHRSerialUtility.clearPortList();
         searchDevice();
         
         // The search has already replaced the session's id list, even when a manager is present
         // and the answer is NACK.
         if(getClientSession().getDeviceManager() == null)
         {
            for (Iterator it = getClientSession().getListDeviceId().iterator(); it.hasNext(); )
            {
               DeviceId deviceId = (DeviceId)it.next();
               // Every found id uses the same CONFIGFILE value; when it is absent no manager is
               // created and the answer is NACK.
               String xml = getValue("CONFIGFILE");
               if (xml != null)
               {
                  Device device = deviceId.getDevice();
                  for (Iterator itl = DeviceManagerList.get().getDeviceManagerList().iterator(); itl.hasNext();)
                  {
                     DeviceManager deviceManager = (DeviceManager)itl.next();
                     DeviceId did = deviceManager.getDeviceId();
                     if (did.getKey().equalsIgnoreCase(deviceId.getKey()))
                     {
                         // A device already managed elsewhere ends the whole command with NACK
                         // instead of trying the later ids.
                         return getResponse(ok);
                     }
                  }
                  DeviceManager deviceManager = new DeviceManager(device, xml);
                  try
                  {
                     boolean insert = DeviceManagerList.get().addDeviceManager(deviceManager);
                     if (!insert)
                     {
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
                     // Removing the manager keeps the shared list free of managers whose reading
                     // failed, and the loop goes on to the next id.
                     DeviceManagerList.get().removeDeviceManger(deviceManager);
                     Log.error(CLASS_NAME, ex.getMessage());
                  } 
               }
            }   
         }
      } 
      catch (Exception x)
      {
         x.printStackTrace();
      }
      return getResponse(ok);
   }
   
   @SuppressWarnings("unchecked")
   private void searchDevice() throws Exception
   {
      // Works out which ports to probe and gathers every device id found on them into a fresh list
      // that becomes the session's list.
      List lines = getConnectionLines();
      List listDevice = new ArrayList();
      List comUsed = new ArrayList();//used Com
      List deviceManagersList = DeviceManagerList.get().getDeviceManagerList();
         for (Iterator it = deviceManagersList.iterator(); it.hasNext();)
         {
            DeviceManager _deviceManager = (DeviceManager)it.next();
            String port = _deviceManager.getDevice().getDeviceId().getPortName();
            // Managers on the OFFLINE port hold no real line, so only other ports are marked as
            // used.
            if (!port.equalsIgnoreCase("OFFLINE"))
            {
               comUsed.add(port);
            }
         }
      for (Iterator it = lines.iterator(); it.hasNext();)
      {
         try
         {
            // A 250 ms pause comes before each probe; an interrupt is only logged and the probe
            // still runs.
            Thread.sleep(250);
         }
         catch (InterruptedException ex)
         {
            Log.error(CLASS_NAME, ex.getMessage());
         }
         String connectionLine = (String)it.next();
         String com1 = ConnectionLine.getParameter(connectionLine, ConnectionLine.COM);
         // Skips any line whose COM parameter is already held by a manager or by an earlier line
         // of this same search.
         if (comUsed.contains(com1))
         {
            continue;
         }
         List listDeviceId = Connection.searchDevice(connectionLine);
         if (listDeviceId.size() > 0)
         {
            // Marking the port once devices are found stops a later line on the same port from
            // being probed again.
            comUsed.add(com1);
            listDevice.addAll(listDeviceId);
         }
      }
      getClientSession().setListDeviceId(listDevice);
   }


   private String getResponse(boolean ok)
   {
      String response = "<" + getCommandName() + ">\n <";
      response += (ok ? "ACK" : "NACK");
      response += "/>\n </" + getCommandName() + ">";
      return response;
   }

   protected List getConnectionLines()
   {
      List lines = new ArrayList();
      String line;
      String conn = getValue("CONNECTION");
      // A serial port becomes an RS232 line built from the request's settings. For example,
      // CONNECTION COM3, BAUD 9600, PARITY N, DATABITS 8 and STOPBITS 1 give
      // "RS232:COM3:9600:N:8:1". Any other value is used as the line unchanged, and only one line
      // is ever returned.
      if (conn.startsWith("COM"))
      {
         line = "RS232:" + conn + ":" + getValue("BAUD") + ":" + getValue("PARITY") + ":" + getValue("DATABITS") + ":" + getValue("STOPBITS");
      }
      else
      {
         line = conn;
      }
      lines.add(line);
      return lines;
   }
}
