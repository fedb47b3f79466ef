/*
 * Runs, on a background thread, a sequence that makes a device on a serial port answer again. It
 * polls the port at 115200 with echo frames until the device returns a PID, then sends a
 * start-application frame, or one that also deletes configuration, and waits a set delay. The
 * immediate reply only acknowledges that the command is registered with RemoteUtil. Progress shows
 * through the named status and percent fields, and the final ACK or NACK goes to the stored writer
 * when the thread ends. stopTask sets a flag that the polling loop checks through the monitor.
 */
package legacy.smart.remote.command;

import com.belnozo.utilities.Log;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.upfirmware.linear.DeviceFrame;
import legacy.smart.hhr.upfirmware.linear.HostFrame;
import legacy.smart.hhr.upfirmware.linear.UpgradeFirmwareLinear;
import legacy.smart.remote.RemoteUtil;
import legacy.smart.remote.TaskComplete;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;

public class ForceDeviceConnectionCommand extends RemoteCommand 
{
   private static final String CLASS_NAME = ForceDeviceConnectionCommand.class.getSimpleName();
   /**
    * Set by stopTask from another thread and read by the monitor's isStopped during polling.
    */
   private volatile boolean stop = false;
   /**
    * Holds the result of resetCom; it stays false if resetCom threw, so the final reply is NACK.
    */
   private boolean endUpgrade = false;

   public ForceDeviceConnectionCommand(Document document)
   {
      super(document);
   }

   public void startTask(final TaskComplete tc)
   {
      Thread t = new Thread()
      {
         public void run()
         {
            try
            {
               // The monitor copies progress into the command's status fields, which getStatus
               // reports, and logs each status line.
               ProgressMonitorInterface monitor = new ProgressMonitorInterface()
               {
                  public void setCurrent(String status, int current)
                  {
                     setNamedstatus(status);
                     setPercentcomplete("" + current);
                     Log.error(CLASS_NAME, status);
                  }

                  public void setCurrent(String status)
                  {
                     setNamedstatus(status);
                     Log.error(CLASS_NAME, status);
                  }

                  public boolean isStopped()
                  {
                     return stop;
                  }

                  public boolean isConsole()
                  {
                     return true;
                  }
               };

               String port = getValue("CONNECTION");
               boolean deleteConfig = false;
               String deleteConfigS = getValue("DELETECONFIG");
               // Deletion is enabled only by the text "true" in any case; a missing value leaves
               // it off.
               if (StringUtils.equalsIgnoreCase(deleteConfigS, "true"))
                  deleteConfig = true;

               endUpgrade = resetCom(port, deleteConfig, monitor);
               // COMPLETE and 100 are set even when no PID was seen, because the ACK or NACK
               // carries the real outcome.
               setNamedstatus("COMPLETE");
               setPercentcomplete("100");

            }
            catch (Exception ex)
            {
               Log.error(CLASS_NAME, ex.getMessage());
            }

            // The completion callback runs before the final reply is sent and the command is
            // removed, and this holds after an exception too.
            if (tc != null)
               tc.complete(ForceDeviceConnectionCommand.this);
            sendResponse();
         }
      };
      t.start();
   }

   /**
    * Returns true once the device has answered with a PID and the start frame has been sent and
    * waited on. Returns false if 50000 ms pass or a stop is requested first.
    */
   private boolean resetCom(String port, Boolean deleteConf, ProgressMonitorInterface monitor) throws Exception
   {
      new UpgradeFirmwareLinear(port, null);
      String pid = null;
      monitor.setCurrent(LRes.getString("RESET_DEVICE_WITH_TRIGGER_MUSEO_LABEL"));
      // The connection is created at 9600 and switched to 115200 before any frame is sent, so all
      // polling runs at the higher speed.
      String defConnectionLine = "RS232:" + port + ":9600:N:8:1";
      // create connection
      Connection connection = Connection.get(defConnectionLine);
      // set new speed
      String resetConnectionLine = ConnectionLine.setSpeed(defConnectionLine, "115200");
      connection.setConnectionLine(resetConnectionLine);
      HostFrame hf = new HostFrame(connection);
      DeviceFrame df = new DeviceFrame(connection);
      long timeS = System.currentTimeMillis();
      // Polling ends at the first PID, after 50000 ms, or when stop is set. Each round sends an
      // echo, pauses 2 ms, reads, then pauses 50 ms.
      while (System.currentTimeMillis() - timeS < 50000 && pid == null && !monitor.isStopped())
      {
         Log.debug(CLASS_NAME, "send "+new String(HostFrame.ECHO_B));
         hf.send(HostFrame.ECHO_B);
         Thread.sleep(2);
         byte[] b = df.receive();
         // An empty read, or a frame with no PID, just starts the next round.
         if (b.length > 0)
         {
            byte[] pidB = DeviceFrame.getPID(b);
            if (pidB != null)
               pid = SmartUtil.bytesToHex(pidB);
         }
         Thread.sleep(50);
      }
      if (pid != null) // Device restarted
      {
         monitor.setCurrent(LRes.getString("WAIT_STRING_LABEL"));
         if (deleteConf)
         {
            Log.debug(CLASS_NAME, "send start app. and delete:"+new String(HostFrame.START_APP_AND_DELETE_B));
            hf.send(HostFrame.START_APP_AND_DELETE_B);
            // wait to delete all file
            long timeout = ARes.getInt("force_device_connectiom_delete_conf_timeout", 8000);
            Log.info(CLASS_NAME, "force_device_connectiom_delete_conf_timeout: " + Long.toString(timeout));
            Thread.sleep(timeout);

            monitor.setCurrent(LRes.getString("ACT_CONNECT_DEVICE.LABEL"));
         }
         else
         {
            Log.debug(CLASS_NAME, "send start app.:"+new String(HostFrame.START_APP_B));
            hf.send(HostFrame.START_APP_B);
            long timeout = ARes.getInt("force_device_connectiom_rs232_timeout", 8000);
            Log.info(CLASS_NAME, "force_device_connectiom_rs232_timeout: " + Long.toString(timeout));
            Thread.sleep(timeout);
            monitor.setCurrent(LRes.getString("ACT_CONNECT_DEVICE.LABEL"));
         }
         
         return true;
      }
      return false;
   }

   /**
    * Only raises the flag; the thread runs on until the polling loop sees it, and it still sends
    * its NACK reply.
    */
   public void stopTask(TaskComplete tc)
   {
      stop = true;
   }

   private void sendResponse()
   {
      // The reply carries this command's own generated id, not the client's COMMANDID.
      String rs = "<" + getCommandName() + ">\n<COMMANDID>\n" + getId() + "</COMMANDID>\n";

      if (endUpgrade)
         rs += "<ACK/>";
      else
         rs += "<NACK/>";
      rs +="</" + getCommandName() + ">";
      try
      {
         RemoteUtil.sendMessage(out, rs);
      }
      catch (Exception ex)
      {
         Log.error(CLASS_NAME, ex.getMessage());
      } 
      // The command is removed even when sending failed.
      RemoteUtil.removeCommand(this);
   }

   @Override
   protected String getImmediateResponse()
   {
      // Registration comes before the ACK is built, so RemoteUtil knows the command while its task
      // runs.
      RemoteUtil.puCommand(this);
      try
      {
         return getStandardImmediateResponse();
      }
      catch (Exception ex)
      {
         Log.error(CLASS_NAME, ex.getMessage());
         return getStandardImmediateResponseNack(ex.getMessage());
      }
   }
}
