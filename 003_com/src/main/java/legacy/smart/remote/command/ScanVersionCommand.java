/*
 * Used by RemoteUtil and AladdinClient.scanVersion: SCANVERSION (or
 * GETSCANVERSION) answers at once with the version of this program and, when the session has a
 * connected device, that device's product name and firmware release.
 */
package legacy.smart.remote.command;

import com.belnozo.model.device.DeviceId;

import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.util.ARes;

import org.dom4j.Document;

public class ScanVersionCommand extends RemoteCommand
{
   public ScanVersionCommand(Document document)
   {
      super(document);
   }

   @Override
   protected String getImmediateResponse()
   {
      String rs = "<" + getCommandName() + ">\n<ACK/>\n<COMMANDID>\n" + getId() + "</COMMANDID>\n"
            + "<VERSION>\n" + ARes.getVersion() + "</VERSION>\n";
      DeviceManager dm = getClientSession().getDeviceManager();
      if (dm != null)
      {
         DeviceId deviceId = dm.getDeviceId();
         rs += "<DEVICENAME>\n" + deviceId.getProductName() + "</DEVICENAME>\n"
               + "<SCANVERSION>\n" + deviceId.getFirmwareRelease() + "</SCANVERSION>\n";
      }
      return rs + "</" + getCommandName() + ">";
   }
}
