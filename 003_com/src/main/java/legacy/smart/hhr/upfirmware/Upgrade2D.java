/*
 * Drives a 2D reader over a serial Connection through the steps of a firmware upgrade. It finds
 * the PID by trying baud rates, resets the device into its menu, starts the upgrade, and
 * afterwards restarts the application. Upgrade.upgrade2D calls searchPid, resetDevice,
 * resetDeviceManually, startUpgrade and start2DAppl in that order. searchPid replaces the
 * connection field whenever it changes speed, so the later calls use the line it leaves. Stop
 * checks use the monitor built in the constructor, which asks the one passed in, if any.
 */
package legacy.smart.hhr.upfirmware;

import com.belnozo.model.sds.sdsPackage.SDSPackageStatus;
import com.belnozo.utilities.Log;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.connection.serial.HHRSerial;
import legacy.smart.util.FwuMonitorInterface;

import org.apache.commons.lang.StringUtils;

public class Upgrade2D {
  private static final String CLASS_NAME = Upgrade2D.class.getSimpleName();
  /**
   * Speeds that searchPid tries in this order; the first entry is also the speed restored
   * afterwards.
   */
  String[] baudRate = { "115200", "9600", "57600", "38400", "19200", "4800", "2400", "1200" };
  Connection connection;
  FwuMonitorInterface monitor;
  byte[] bufferReset = { 0x0D, 0x0D, 0x24, 0x3F, 0x23, 0x46, 0x46, 0x0D, 0x0D, 0x0D };
  byte[] bufferEscape = { 0x1B, 0x1B, 0x1B, 0x1B, 0x1B, 0x1B, 0x1B, 0x1B, 0x1B, 0x1B, 0x1B, 0x1B, 0x1B, 0x1B, 0x1B,
      0x1B, 0x1B, 0x1B, 0x1B };

  public Upgrade2D(Connection connection, FwuMonitorInterface monitorParam) {
    this.connection = connection;
    // The monitor passed in is only asked for isStopped. This one logs setMonitor(text) at debug
    // level, ignores every other call, and its isStopped returns false when none was passed.
    this.monitor = new FwuMonitorInterface() {

      @Override
      public void setMonitor(String text) {
        Log.debug(CLASS_NAME, text);
      }

      @Override
      public void setMonitor(String text, STATUS status) {
      }

      @Override
      public boolean isStopped() {
        return monitorParam != null && monitorParam.isStopped();
      }

      @Override
      public void setStopped(boolean stopped) {
      }

      @Override
      public boolean isConsole() {
        return true;
      }

      @Override
      public void emit(String text, SDSPackageStatus sds) {
      }

      @Override
      public void showNotification(String title, String notification, NOTI_LEVEL level) {
      }

      @Override
      public void showNotification(String notification) {
      }

      @Override
      public void showNotification(String title, String notification) {
      }

      @Override
      public void showNotification(String notification, NOTI_LEVEL level) {
      }

      @Override
      public void setMonitor(String text, STATUS status, boolean substitution) {
      }

      @Override
      public void setTabPercentage(int prog) {
      }

      @Override
      public void setLoader(int prog) {
      }

    };
  }

  /**
   * A reply counts as the menu only if it has an '@' after its first character; an '@' only at
   * index 0 gives false.
   */
  private static boolean testReset2D(byte[] rxBuff) {
    String rxString = new String(rxBuff);
    Log.debug(CLASS_NAME, "testReset2D: RX : " + rxString);
    if (rxString.indexOf("@") > 0) {
      return true;
    }
    return false;
  }

  public boolean isUsbCom() throws Exception {
    if (connection.isUSBCOM()) {
      return true;
    }
    Connection.readIdentification(connection);
    return connection.isUSBCOM();
  }

  /**
   * Sends the query at each speed until a reply holds a quoted value: a reply containing "ABC" in
   * quotes yields ABC. If no speed answers, it returns null.
   */
  public String searchPid() throws Exception {
    String pidRet = null;
    String actualSpeed = "";
    String line = connection.getConnectionLine();
    for (int i = 0; i < baudRate.length && pidRet == null; i++) {
      if (monitor.isStopped()) {
        return null;
      }
      actualSpeed = baudRate[i];
      line = ConnectionLine.setSpeed(line, actualSpeed);
      connection = Connection.get(line);
      Log.debug(CLASS_NAME, "search pid on " + line);
      String pid = connection.sendReceive("$?$0");
      if (!StringUtils.isBlank(pid)) {
        int startQuote = pid.indexOf("\"");
        int endQuote = pid.lastIndexOf("\"");

        // startQuote > 0 rejects a reply that starts with the quote itself.
        if (startQuote > 0 && endQuote > startQuote) {
          pid = pid.substring(startQuote + 1, endQuote);
          pidRet = pid;
        }
      }
    }

    // The PID was found at a slower speed, so a command is sent and, after 2 s, the connection is
    // reopened at 115200.
    if (pidRet != null && !actualSpeed.equals(baudRate[0])) {
      Log.debug(CLASS_NAME, "restore defult");
      connection.send("$+$*");
      Thread.sleep(2000);
      line = ConnectionLine.setSpeed(line, baudRate[0]);
      connection = Connection.get(line);
    }

    Log.debug(CLASS_NAME, "pid found" + pidRet);
    Thread.sleep(2000);

    return pidRet;

  }

  /**
   * Runs up to 5 rounds. Each round sends the reset buffer, reopens the port, then sends the
   * escape buffer up to 10 times 100 ms apart, checking each reply with testReset2D. That makes at
   * most 50 escape attempts.
   */
  public boolean resetDevice() throws Exception {
    byte[] rxBuff = new byte[0];
    boolean menuFound = false;
    for (int i = 0; i < 5 && !menuFound; i++) {
      if (monitor.isStopped()) {
        return false;
      }
      Log.debug(CLASS_NAME, "send reset: " + new String(bufferReset) + "\n");
      connection.sendBytes(bufferReset);
      Thread.sleep(100);
      ((HHRSerial) connection).reopen();
      for (int j = 0; j < 10 && !menuFound; j++) {
        Log.debug(CLASS_NAME, "send escape");
        connection.sendBytes(bufferEscape);
        Thread.sleep(100);
        rxBuff = connection.receive();
        if (testReset2D(rxBuff)) {
          Log.debug(CLASS_NAME, "Reset device OK");
          menuFound = true;
        }

      }
    }
    return menuFound;
  }

  /**
   * One pass of up to 50 escape sends with no delay between them; upgrade2D calls it repeatedly
   * inside its own timed loop.
   */
  public boolean resetDeviceManually() throws Exception {
    byte[] rxBuff = new byte[0];
    boolean menuFound = false;
    for (int j = 0; j < 50 && !menuFound; j++) {
      connection.sendBytes(bufferEscape);
      rxBuff = connection.receive();
      if (testReset2D(rxBuff)) {
        Log.debug(CLASS_NAME, "Reset device OK");
        menuFound = true;
      }

    }
    return menuFound;
  }

  /**
   * Sends the start command, waits 1 s, then reads and accumulates replies. It keeps reading until
   * the collected text contains "CC", and throws if the monitor reports a stop first.
   */
  public void startUpgrade() throws Exception {
    byte[] cmd = new byte[] { 0x40, 0x61 };
    connection.sendBytes(cmd);
    Thread.sleep(1000);
    String rxString = "";
    byte[] rxBuff = new byte[0];
    do {
      if (monitor.isStopped()) {
        throw new Exception("Upgrade stopped");
      }
      rxBuff = connection.receive();
      rxString += new String(rxBuff);
      Log.debug(CLASS_NAME, "RX : " + rxString);
    } while (rxString.indexOf("CC") < 0);
  }

  /**
   * Repeats the start command every 100 ms for about 1 s, roughly 10 sends. Errors are logged
   * rather than thrown because it runs from upgrade2D's finally block.
   */
  public void start2DAppl() {
    if (connection == null) {
      return;
    }
    long begin = System.currentTimeMillis();

    try {
      do {
        byte[] arr = new byte[] { 0x40, 0x62, 0x0D, 0x0A };
        connection.sendBytes(arr);
        Thread.sleep(100);

      } while (System.currentTimeMillis() - begin < 1000);
    } catch (Exception x) {
      Log.error(CLASS_NAME, x.getMessage());
    }
  }

  /**
   * Manual test on a fixed RS232 line; it passes null as the monitor, which the constructor
   * accepts.
   */
  public static void main(String[] args) throws Exception {
    Log.debug(CLASS_NAME, "START");
    Connection connection = Connection.get("RS232:COM1:115200:N:8:1");
    Upgrade2D u = new Upgrade2D(connection, null);
    String pid = u.searchPid();

    if (pid != null) {
      boolean menuFound = u.resetDevice();
      Log.debug(CLASS_NAME, "menuFound: " + menuFound);

    }

    Log.debug(CLASS_NAME, "END");
    System.exit(0);

  }
}
