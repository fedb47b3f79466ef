/*
 * Runs a firmware upgrade on a reader, choosing the route from the port prefix and the firmware
 * type, and reports the result as one of the integer codes below. The public upgradeFirmware
 * builds a FirmwareData from the file. Linear firmware then goes over a serial or Ethernet line
 * through upgradeCom, or over USB HID through upgradeHid; other firmware goes over a COM port
 * through upgrade2D. Ethernet DFX data gets a second phase: a subSys call or an FTP upload, then
 * polling until the device answers. Progress and stop requests flow through the monitor passed in,
 * whose isStopped is checked between steps. The static fields upgradeFirmware and pidHID carry
 * state between helper calls, so two upgrades running at once would share them.
 */
package legacy.smart.hhr.upfirmware;

import com.belnozo.model.firmware.FwuMonitor;
import com.belnozo.utilities.Log;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

import javax.swing.ImageIcon;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.connection.serial.HHRSerial;
import legacy.smart.hhr.connection.serial.HHRXModem1K;
import legacy.smart.hhr.upfirmware.linear.UpgradeFirmwareHid;
import legacy.smart.hhr.upfirmware.linear.UpgradeFirmwareLinear;
import legacy.smart.hhr.upfirmware.linear.UsbHidFindEvent;
import legacy.smart.hhr.upfirmware.linear.UsbHidTask;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.util.JUtil;
import legacy.smart.util.ARes;
import legacy.smart.util.FTPUploader;
import legacy.smart.util.FileUtil;
import legacy.smart.util.FwuMonitorInterface;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;

public class Upgrade {
  private static final String CLASS_NAME = Upgrade.class.getSimpleName();

  /**
   * Result codes of upgradeFirmware: 0 on success, 1 when the firmware file can't be loaded, 2 for
   * an unsupported port prefix, 3 when the transfer itself fails.
   */
  public final static int FIRMWARE_UPGRADE_OK = 0;
  public final static int FIRMWARE_DATA_ERROR = 1;
  public final static int PORT_ERROR = 2;
  public final static int FIRMWARE_UPGRADE_ERROR = 3;
  /**
   * Assigned by upgradeCom and read again by upgradeFirmware, which calls subSys on it after a
   * successful Ethernet transfer; it keeps the last instance after the call returns.
   */
  static UpgradeFirmwareLinear upgradeFirmware;

  /**
   * Drives a linear upgrade in a fixed order: reset, join, download, then wait for installation.
   * It returns true only when waitInstallation1D10 returns 0, and returns false as soon as the
   * monitor reports a stop.
   */
  private static boolean upgradeCom(FwuMonitorInterface monitor, String port, FirmwareData fwData) {
    upgradeFirmware = new UpgradeFirmwareLinear(port, fwData);
    try {
      String pid = upgradeFirmware.resetDevice(monitor);
      if (monitor.isStopped())
        return false;
      // The automatic reset gave no PID, so on every line except RS232 the user is asked for a
      // manual reset before giving up.
      if (!port.startsWith("RS232") && pid == null) {
        pid = upgradeFirmware.resetDeviceManually(monitor);
        if (monitor.isStopped())
          return false;
      }
      if (pid == null) {
        return false;
      }
      upgradeFirmware.joinDevice(monitor, false);
      if (monitor.isStopped())
        return false;
      upgradeFirmware.upgradeLinearDownload(monitor);
      int result = upgradeFirmware.waitInstallation1D10(monitor);
      if (result == 0) {
        return true;
      }
    } catch (Exception x) {
      x.printStackTrace();
      // An IOException ends the attempt at once; for any other exception the device is given two
      // installation waits before the method reports failure.
      if (upgradeFirmware == null || x instanceof IOException) {
        return false;
      }
      try {
        upgradeFirmware.waitInstallation1D10(monitor);
        upgradeFirmware.waitInstallation1D10(monitor);
        return false;
      } catch (Exception ex) {
        Log.error(CLASS_NAME, ex.getMessage());
        return false;
      }
    }
    return false;
  }

  /**
   * PID reported by the HID discovery callback. It is cleared at the start of each upgradeHid call
   * and on device loss, and the wait loop polls it.
   */
  private static volatile String pidHID = null;

  private static void endHidTask(UsbHidTask usbHidTask) {
    try {
      usbHidTask.end(5000, 50);
      usbHidTask.setSuspendFind(true);
    } catch (Exception ex) {
      Log.error(CLASS_NAME, ex.getMessage());
    }
  }

  /**
   * Waits for a HID device, then joins it, downloads the firmware and ends the session. The
   * finally block ends the HID task on every path.
   */
  private static boolean upgradeHid(FwuMonitorInterface monitor, FirmwareData fwData) {
    pidHID = null;

    UsbHidFindEvent usbHidFindEvent = new UsbHidFindEvent() {

      @Override
      public void hidFound(String pid) {
        Log.info(CLASS_NAME, "hidFound: " + pid);
        pidHID = pid;

      }

      @Override
      public void hidLose() {
        Log.info(CLASS_NAME, "hidLose");
        pidHID = null;

      }
    };
    // Turns discovery on so the listener above can fill pidHID while the loop below waits.
    final UsbHidTask usbHidTask = UsbHidTask.activeUsbHidTask(usbHidFindEvent, true);
    usbHidTask.setSuspendFind(false);

    final long TIMEOUT = 15000;
    long time = System.currentTimeMillis();

    // Polls every 250 ms, so the 15000 ms timeout gives about 60 checks. The loop also exits once
    // a PID arrives or the user stops.
    while (System.currentTimeMillis() - time < TIMEOUT && pidHID == null && !monitor.isStopped()) {
      try {
        monitor.setMonitor(LRes.getString("WAIT_HID"));
        Thread.sleep(250);
      } catch (InterruptedException ex) {
        Log.error(CLASS_NAME, ex.getMessage());
        endHidTask(usbHidTask);
        return false;
      }
    }
    usbHidTask.setSuspendFind(true);
    if (pidHID == null) {
      endHidTask(usbHidTask);
      return false;
    }
    // Clears the radio flag in the shared FirmwareData so the transfer goes directly over HID.
    fwData.upgradeFwViaRadio = false;

    UpgradeFirmwareHid ufHid = new UpgradeFirmwareHid(fwData, usbHidTask);
    try {
      ufHid.joinDevice(monitor);
      if (monitor.isStopped())
        return false;
      ufHid.upgradeLinearDownload(monitor);

      // The result of end decides whether waitEnd is called. A stop seen after waitEnd returns
      // false even though the download finished.
      boolean wait = ufHid.end(5000, 50);

      if (wait) {
        ufHid.waitEnd(monitor, 500, 50);

        if (monitor.isStopped())
          return false;
      }

      usbHidTask.setSuspendFind(false);
      return true;
    } catch (Exception x) {
      x.printStackTrace();
      try {
        ufHid.end(5000, 50);
      } catch (Exception ex) {
        Log.error(CLASS_NAME, ex.getMessage());
      }
    } finally {
      // This also runs after the return true above, so the discovery turned back on there is
      // suspended again here.
      try {
        usbHidTask.end(5000, 50);
        usbHidTask.setSuspendFind(true);

      } catch (Exception ex) {
        Log.error(CLASS_NAME, ex.getMessage());
      }
    }
    return false;
  }

  /**
   * Marks the monitor as stopped so later isStopped checks abort, then throws so that upgrade2D's
   * catch returns false.
   */
  private static void stopUpgrade(FwuMonitorInterface monitor, String message) throws InterruptedException {
    monitor.setStopped(true);
    throw new InterruptedException(message);
  }

  /**
   * Upgrade over a serial line. It reads the PID across baud rates, optionally checks it against
   * the file and resets the device into its menu. Then it starts the upgrade and sends the cleaned
   * hex data as 1024-byte XModem blocks.
   */
  private static boolean upgrade2D(FirmwareData fwData, String port, FwuMonitorInterface monitor) {
    String defConnectionLine = fwData.getDefaultConnectionLine(port);
    Connection connection = null;
    Upgrade2D upgrade = null;
    try {
      connection = Connection.get(defConnectionLine);
      connection.suspendLog(true);
      ConnectionLine.readParamList();
      upgrade = new Upgrade2D(connection, monitor);
      // USB virtual COM ports are refused: stopUpgrade throws and the method returns false.
      boolean isUsb = upgrade.isUsbCom();
      if (isUsb) {
        String text = MessageFormat.format(LRes.getString("UPGRADE_FIRMWARE_ERROR_USBCOM_LABEL"), port);
        stopUpgrade(monitor, text);
      }

      // check PID
      monitor.setMonitor(LRes.getString("UPGRADE_FIRMWARE_READ_PID_LABEL"));
      String pid = upgrade.searchPid();
      if (pid == null) {
        monitor.setMonitor(LRes.getString("UPGRADE_FIRMWARE_ERROR_READ_PID_LABEL"), FwuMonitorInterface.STATUS.FAIL);
      }
      // With checkPid set, a PID that differs from fwData.pid (ignoring case) aborts the upgrade.
      if (fwData.checkPid && !pid.equalsIgnoreCase(fwData.pid)) {
        stopUpgrade(monitor, LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " - " + LRes.getString("PID_LABEL") + " "
            + pid);
      }

      // RESET DEVICE
      boolean menuFound = false;
      monitor.setMonitor(LRes.getString("UPGRADE_FIRMWARE_INIT_LABEL"));
      menuFound = upgrade.resetDevice();
      // The automatic reset failed, so a prompt is shown, as an animated image for isMuseo data.
      // The manual reset is retried every 50 ms for up to 50 s or until the user stops.
      if (!menuFound) {
        if (fwData.isMuseo) {
          ((JmProgressMonitor) monitor).img = new ImageIcon(JUtil.getImageURL("../Firmware_Upgrade.gif"));
          ((JmProgressMonitor) monitor).setCurrent(LRes.getString("UPGRADE_2D_RESETDEVICE_MUSEO_LABEL"));
        } else {
          monitor.setMonitor(LRes.getString("UPGRADE_RESETDEVICE_LABEL"));
        }
        long timeS = System.currentTimeMillis();
        while (System.currentTimeMillis() - timeS < 50000 && !menuFound && !monitor.isStopped()) {
          menuFound = upgrade.resetDeviceManually();
          Thread.sleep(50);
        }
      }
      if (!menuFound) {
        monitor.setMonitor(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
        return false;
      }
      upgrade.startUpgrade();
      monitor.setMonitor(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL"));
      String hex = FileUtil.readFully(fwData.hex);
      // rimuove tutti i caratteri non esadecimali (p.a. spazi)
      hex = hex.replaceAll("[^0-9A-Fa-f]", "");
      // The cleaned text overwrites fwData.hex on disk. The byte array is then sized from the new
      // file length, two characters per byte.
      FileUtil.writeEntireFile(fwData.hex, hex);
      byte[] dataToSend = new byte[(int) fwData.hex.length() / 2];
      String data = FileUtil.readFully(fwData.hex);
      // Parses pairs of hex digits: "0A1F" becomes {0x0A, 0x1F}. An odd trailing character is
      // skipped by the i + 2 bound.
      for (int i = 0; i + 2 <= fwData.hex.length(); i += 2) {
        String byteStr = data.substring(i, i + 2);
        dataToSend[i / 2] = (byte) Integer.parseInt(byteStr, 16);
      }

      // calculate totBlocks
      final double totBlocks = Math.ceil(dataToSend.length / 1024.0);
      // The cast means this path needs an HHRSerial connection; the XModem sender works on its raw
      // streams.
      HHRSerial serial = (HHRSerial) connection;
      serial.getInputStream();
      serial.getOutputStream();
      HHRXModem1K xm1k = new HHRXModem1K(serial.getInputStream(), serial.getOutputStream());

      xm1k.open();
      xm1k.setProperty("BLOCKSIZE", "1024");
      // Progress is only logged: perc is current as a percentage of totBlocks. Because isStopped
      // always returns false here, a stop request cannot interrupt the send.
      xm1k.setMonitor(new ProgressMonitorInterface() {
        @Override
        public void setCurrent(String status, int current) {
          int perc = (int) (current * 100.0 / totBlocks);

          Log.info(CLASS_NAME, LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL") + ": " + perc + "%" + current);

        }

        @Override
        public void setCurrent(String status) {

        }

        @Override
        public boolean isStopped() {
          return false;
        }

        @Override
        public boolean isConsole() {
          return true;
        }

      });

      xm1k.getOutputStream().write(dataToSend);
      xm1k.getOutputStream().flush();
      xm1k.close();
      // wait 1 sec
      Thread.sleep(1000);
      byte[] rxBuff = connection.receive();
      String rxString = new String(rxBuff);
      return true;
    } catch (Exception x) {
      x.printStackTrace();
      return false;
    } finally {
      // Runs on every exit once Upgrade2D was built, including stops and errors, so the device is
      // always asked to start its application.
      if (upgrade != null)
        upgrade.start2DAppl();
    }

  }

  /**
   * Same as the full overload with both image-file flags false.
   */
  public static int upgradeFirmware(String port, String fileDFW, boolean application, boolean boot, boolean checkPid,
      FwuMonitorInterface monitor) {
    return upgradeFirmware(port, fileDFW, application, boot, false, false, checkPid, monitor);
  }

  /**
   * Blocks until the upgrade ends and returns one of the result codes; upgradeFirmwareTask runs
   * the shorter overload on its own thread.
   */
  public static int upgradeFirmware(String port, String fileDFW, boolean application, boolean boot,
      boolean sendImageBin, boolean sendImageBuckupBin, boolean checkPid, FwuMonitorInterface monitor) {
    Log.info(CLASS_NAME, "upgrade firmware on port " + port + ": application " + application + ", boot " + boot);
    final FirmwareData fwData;
    try {
      fwData = new FirmwareData(new File(fileDFW), true);
      fwData.sendApplication = application;
      fwData.sendBoot = boot;
      fwData.checkPid = checkPid;
      /* sends only the backup image and/or the image bin */
      fwData.sendImageBin = sendImageBin;
      fwData.sendBackupImageBin = sendImageBuckupBin;

    } catch (Exception ex) {
      Log.error(CLASS_NAME, ex.getMessage());
      return FIRMWARE_DATA_ERROR;
    }

    // Linear firmware accepts COM, RS232, ETHERNET and USB-HID ports, other firmware only COM. Any
    // other prefix gives PORT_ERROR before anything is sent.
    if (fwData.linear == true) {
      if (port.startsWith("COM") || port.startsWith("RS232") || port.startsWith("ETHERNET")) {
        String ipadd = "";

        if (port.startsWith("ETHERNET")) {
          // An Ethernet port has the form ETHERNET:host..., and the second colon-separated field
          // becomes the FTP host; a port without a colon would throw here.
          String parts[] = port.split(":");
          ipadd = parts[1];
        }

        boolean ok = true;

        ok = upgradeCom(monitor, port, fwData);

        if (ok) {
          try {
            // DFX data over Ethernet needs a second phase. ok is reset to false and becomes true
            // only when the device answers "$P" within 180 s; "$F" ends the wait as a failure.
            if (fwData.isDFX && port.startsWith("ETHERNET")) {
              ok = false;

              // With no image file selected, subSys is called on the instance left by upgradeCom.
              // Otherwise the chosen bin files are uploaded using FTP credentials from ARes, which
              // default to empty.
              if (fwData.sendImageBin == false && fwData.sendBackupImageBin == false)
                upgradeFirmware.subSys();
              /* upload the selected image files via FTP */
              else {
                String user = ARes.getString("usernameFTP", "");
                String password = ARes.getString("passwordFTP", "");

                FTPUploader ftpUploader = new FTPUploader(ipadd, user, password);

                try {
                  if (fwData.sendBackupImageBin) {
                    ftpUploader.uploadFile(fwData.dfxReader.getFileBackupBin(), fwData.dfxReader.getNameBackupBin(), "");
                  }

                  if (fwData.sendImageBin) {
                    ftpUploader.uploadFile(fwData.dfxReader.getFileImageBin(), fwData.dfxReader.getNameImageBin(), "");
                  }
                } finally {
                  ftpUploader.disconnect();
                }
              }

              long timeout = 180000;
              long time = System.currentTimeMillis();

              Thread.sleep(1000);

              // Polls the port every 250 ms after an initial 1 s pause. Exceptions from
              // sendReceive are logged and polling goes on.
              while (System.currentTimeMillis() - time < timeout && !monitor.isStopped() && !ok) {
                try {
                  String res = Connection.get(port).sendReceive((String) null);

                  if (res != null) {
                    if (res.equals("$P")) {
                      ok = true;
                      break;
                    } else if (res.equals("$F")) {
                      if (fwData.isDFX) {
                        ok = false;
                        break;
                      } else {
                        ok = true;
                        break;
                      }
                    }
                  }

                } catch (Exception x) {
                  Log.info(CLASS_NAME, x.getMessage());
                }

                Thread.sleep(250);
              }
            }
          } catch (Exception x) {
            x.printStackTrace();
            ok = false;
          }
        }

        if (!ok) {
          return FIRMWARE_UPGRADE_ERROR;
        }
      } else if (port.startsWith("USB-HID")) {
        boolean ok = upgradeHid(monitor, fwData);
        if (!ok) {
          return FIRMWARE_UPGRADE_ERROR;
        }
      } else {
        return PORT_ERROR;
      }
    } else {
      if (port.startsWith("COM")) {
        boolean ok = upgrade2D(fwData, port, monitor);
        if (!ok) {
          return FIRMWARE_UPGRADE_ERROR;
        }
      } else {
        return PORT_ERROR;
      }
    }

    return FIRMWARE_UPGRADE_OK;
  }

  /**
   * Runs the upgrade on a new thread and only logs the result code, so the caller gets no return
   * value and must follow progress through the monitor.
   */
  public static void upgradeFirmwareTask(final String port, final String fileDFW, final boolean withApplication,
      final boolean withBoot, final boolean checkPid, final FwuMonitor monitor) {
    final Thread upgradeTask = new Thread() {
      @Override
      public void run() {
        int ret = upgradeFirmware(port, fileDFW, withApplication, withBoot, checkPid, monitor);
        Log.info(CLASS_NAME, "upgradeFirmwareTask end: " + ret);
      }
    };

    upgradeTask.start();
  }

  public static void main(String[] args) throws Exception {
  }
}
