/*
 * Models a connected reader as a bindable bean that sends text or byte commands over a swappable
 * Connection, and that reads and writes configuration parameters in batches. Subclasses supply the
 * protocol: how each parameter command is appended, how a write batch is sent and how a read
 * command is answered. This class builds the batches, splits reads into chunks and matches replies
 * back to parameters by position. Every exchange through sendReceive is appended to a terminal
 * transcript, and changing the id swaps the connection and fires DEVICE_STATUS_CHANGED.
 */
package legacy.smart.hhr.device;

import com.belnozo.model.data.dto.ReadWriteResult;
import com.belnozo.model.device.DeviceId;
import com.belnozo.utilities.Log;
import com.belnozo.utilities.progressMonitorAngular.AngularProgressMonitorInterface;
import com.jgoodies.binding.beans.Model;
import com.teamdev.jxbrowser.frame.Frame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import legacy.smart.hhr.configuration.Configuration;
import legacy.smart.hhr.configuration.Message;
import legacy.smart.hhr.configuration.PackParameter;
import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.configuration.parametertype.ParameterDriverLicense;
import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionOffline;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.util.ARes;
import legacy.smart.util.HexUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.SmartException;

import org.apache.commons.lang.StringUtils;

public abstract class Device extends Model {

  private static final String CLASS_NAME = Device.class.getSimpleName();

  public static final String DEVICE_STATUS_CHANGED = "DEVICE_STATUS_CHANGED";

  public static final String DEVICE_MUSEO_SERVICE_M0DE = "DEVICE_MUSEO_SERVICE_M0DE";

  /**
   * Starts offline, so isOffline is true until setId or setConnection installs another connection.
   */
  private Connection connection = new ConnectionOffline();

  protected DeviceId deviceId;

  public Configuration conf;

  /**
   * Chunk threshold for readParameterList, taken from resources with 250 as the default; a chunk
   * is sent once it grows past this size.
   */
  protected int maxNumParRead;

  /**
   * Marker that, when found inside a returned value, makes readParameterListTrunk leave the
   * matching parameter untouched.
   */
  public static String PARAM_NOT_DEFINED = "____PARAM_NOT_DEFINED_____";

  /**
   * Transcript of commands and replies, each followed by an HTML <br> break; setTerminalStrings
   * replaces it wholesale.
   */
  protected String mSynString = "";

  private static int checkForConnectionTimeout = 500;

  protected static final long responseTryNumber = ARes.getInt("device_response_try_number", 10);
  protected static final long responseTryTimeout = ARes.getInt("device_response_try_timeout", 5);

  /**
   * Keyed by command name; both entries start as supported.
   */
  public HashMap<String, Boolean> supportCommands = new HashMap<String, Boolean>() {{
    put("ICEN", true);         // is ICEN supported
    put("IFIH", true);         // is IFIH supported
  }};

  // Constructor

  public Device() {

    maxNumParRead = ARes.getInt("maxNumParRead", 250);
    Log.info(CLASS_NAME, "maxNumParRead: " + maxNumParRead);
  }

  public void execMessage(Message message) throws Exception {
    getConnection().send(message.getCmd());
  }

  public String sendReceive(String cmd) throws Exception {
    Log.info(CLASS_NAME, cmd);
    mSynString += cmd + "<br>";
    String out = getConnection().sendReceive(cmd);
    Log.info(CLASS_NAME, out);
    mSynString += out + "<br>";
    return out;
  }

  public byte[] sendReceive(byte[] cmd) throws Exception {
    return sendReceive(cmd, true);
  }

  public byte[] sendReceive(byte[] cmd, long msecTimeout) throws Exception {
    return sendReceive(cmd, msecTimeout, true);
  }

  public byte[] sendReceive(byte[] cmd, boolean logging) throws Exception {
    if (logging) {
      String strCmd = HexUtil.toHexString(cmd);
      Log.info(CLASS_NAME, "Sending: " + strCmd);
      mSynString += strCmd + "<br>";
    }
    // With the resource defaults of 10 tries and 5 per try, the timeout passed on is 50, in the
    // same units as msecTimeout in the other overload.
    long timeout = responseTryNumber * responseTryTimeout;
    byte[] out = getConnection().sendReceive(cmd, timeout);
    if (logging) {
      String strOut = HexUtil.toHexString(out);
      Log.info(CLASS_NAME, "Received: " + strOut);
      mSynString += strOut + "<br>";
    }
    return out;
  }

  public byte[] sendReceive(byte[] cmd, long msecTimeout, boolean logging) throws Exception {
    if (logging) {
      String strCmd = HexUtil.toHexString(cmd);
      Log.info(CLASS_NAME, "Sending: " + strCmd);
      mSynString += strCmd + "<br>";
    }
    byte[] out = getConnection().sendReceive(cmd, msecTimeout);
    // The reply may be null on this path, so it is logged only when present.
    if (logging && out != null) {
      String strOut = HexUtil.toHexString(out);
      Log.info(CLASS_NAME, "Received: " + strOut);
      mSynString += strOut + "<br>";
    }
    return out;
  }

  public void send(String cmd) throws Exception {
    getConnection().send(cmd);
  }

  @Override
  public boolean equals(Object object) {
    // Identity is the product name, so two devices with the same name are equal and hash alike,
    // whatever their connection.
    Device other = (Device) object;
    return other.toString().equals(this.toString());
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }

  @Override
  public String toString() {
    return deviceId.getProductName();
  }

  public String getNameAndConn() {
    String text;
    text = deviceId.getProductName();
    text += " ";
    String connectionLine = deviceId.getConnectionLine();
    // Gives e.g. "Name [OFFLINE]" when offline; otherwise it gives the localized detected-on label
    // followed by the line name.
    if (connectionLine.equals("OFFLINE")) {
      text += "[" + connectionLine + "]";
    } else {
      text += "[" + LRes.getString("DETECTED_ON_LABEL") + " " + connectionLine + "]";
    }
    return text;
  }

  public void setOffline() {
    // Going through setId re-selects the connection for the "OFFLINE" line and fires the status
    // event.
    getDeviceId().setConnectionLine("OFFLINE");
    setId(getDeviceId());
    Iterator it = getDeviceId().getDeviceIdSiblings().iterator();
    while (it.hasNext()) {
      DeviceId _deviceId = (DeviceId) it.next();
      // Only siblings that are not already offline are cascaded to.
      if (!_deviceId.getDevice().isOffline()) {
        _deviceId.getDevice().setOffline();
      }
    }
  }

  public DeviceId getDeviceId() {
    return deviceId;
  }

  public void setId(DeviceId id) {
    // Mpx and Museo flags are copied from the previous id, so replacing the id does not reset
    // them.
    if (deviceId != null) {
      id.setMpx(deviceId.isMpx());
      id.setMuseo(deviceId.isMuseo());
    }
    this.deviceId = id;
    // The FRS flag of the new id chooses which kind of connection Connection.get returns. On
    // failure the error is only logged and the previous connection stays.
    try {
      if (deviceId.isFRS()) {
        setConnection(Connection.get(id.getConnectionLine(), true));
      } else
        setConnection(Connection.get(id.getConnectionLine(), false));
    } catch (Exception ex) {
      Log.error(CLASS_NAME, ex.getMessage());
    }
    // An old value of null makes PropertyChangeSupport fire even when this same device is passed
    // again.
    firePropertyChange(DEVICE_STATUS_CHANGED, null, this);
  }

  public Connection getConnection() {
    return connection;
  }

  public boolean isOffline() {
    return getConnection() instanceof ConnectionOffline;
  }

  public boolean isJingleCapable() {
    return false;
  }

  public void close() throws Exception {
    // Closing goes through DeviceManagerList rather than the connection itself; listeners are told
    // afterwards.
    DeviceManagerList.get().closeConnection(getConnection());
    firePropertyChange(DEVICE_STATUS_CHANGED, null, this);
  }

  public void open() throws Exception {
    if (getConnection() != null) {
      getConnection().open();
      firePropertyChange(DEVICE_STATUS_CHANGED, null, this);
    }
  }

  public void clearMemoryMap() {
  }

  public void restoreDefaultParameterList(List pList) throws Exception {

    Iterator it = pList.iterator();
    while (it.hasNext()) {
      Parameter param = (Parameter) it.next();
      param.restoreDefault();
    }
  }

  public void writeParameterList(List pList) throws Exception {

    // formatCmd collects only changed parameters. A null result still reaches writeParams as an
    // empty string, leaving the subclass to decide what to send.
    String writeP = formatCmd(pList);

    if (writeP == null) writeP = "";

    writeParams(writeP);

  }

  protected String formatCmd(List pList) throws Exception {
    String writeP = "";
    Iterator it = pList.iterator();
    while (it.hasNext()) {
      Object o = it.next();
      Parameter param = (Parameter) o;
      // Only parameters flagged both to write and to send are included, in list order.
      if (param.isValueToWrite() && param.isSendToDevice()) {
        if (param instanceof PackParameter) {
          PackParameter packParam = (PackParameter) o;
          // A pack is emitted as its pre-command, then the command values of its enabled children,
          // then its post-command.
          writeP = addParamCmd(packParam.getPreCmd(), writeP);

          List list = packParam.getChildParameters();
          Iterator itp = list.iterator();
          while (itp.hasNext()) {
            Parameter sp = (Parameter) itp.next();
            if (sp.isEnableState()) {
              writeP = addParamCmd(sp.getCmdValue(), writeP);
            }
          }
          writeP = addParamCmd(packParam.getPostCmd(), writeP);
        } else {
          writeP = addParamCmd(param.getCmdValue(), writeP);
        }
      }
    }
    return writeP;
  }

  protected abstract String addParamCmd(String cmd, String writeP) throws Exception;

  protected abstract void writeParams(String paramsCodeList) throws Exception;

  public void readParameterList(List pList) throws Exception {
    readParameterList(pList, true);
  }

  /*if actualValueSet is true set actualValue otherwise set readValue*/
  public void readParameterList(List pList, boolean actualValueSet) throws Exception {

    // Counts failed chunks. A success resets it, and the read aborts with a SmartException once it
    // drops below zero.
    int maxError = 1000;
    int countError = maxError;

    // temp read param list
    List trunkList = new ArrayList();

    Iterator it = pList.iterator();
    boolean ok;
    while (it.hasNext()) {
      Parameter p = (Parameter) it.next();
      // The driver license parameter is first read on its own with a dedicated command, and it is
      // still added to the chunk like any other.
      if (p.getName().equalsIgnoreCase("DriverLicense")) readParameterDriverLicense((ParameterDriverLicense) p, actualValueSet);

      trunkList.add(p);
      // The check runs after adding, so a full chunk holds maxNumParRead + 1 parameters; with the
      // default 250, the first request goes out at the 251st parameter.
      if (trunkList.size() > maxNumParRead) {
        ok = readParameterListTrunk(trunkList, actualValueSet);
        if (!ok) {
          if (countError-- < 0) {
            throw new SmartException(LRes.getString("ERROR_ON_DEVICE_COMMUNICATION"));
          }
        } else {
          countError = maxError;
        }
        trunkList = new ArrayList();
      }
    }

    // read last unread param
    if (trunkList.size() > 0) {
      // Leftover parameters that never filled a chunk are read here.
      readParameterListTrunk(trunkList, actualValueSet);
    }
  }

  protected boolean readParameterDriverLicense(ParameterDriverLicense paramDL, boolean actualValueSet) throws Exception {
    String readP = "";
    readP += paramDL.getCmdCode() + " ";

    if (readP.length() > 0) {

      String pV = readParams(readP);

      if (StringUtils.isBlank(pV))
        return false;

      String actualValueOld = paramDL.getActualValue();

      // The reply is stored as the read value; when actualValueSet is false, the actual value held
      // before the read is put back.
      paramDL.setReadValue(pV);

      if (!actualValueSet)
        paramDL.setActualValue(actualValueOld);

    }
    return true;
  }

  protected boolean readParameterListTrunk(List pList, boolean actualValueSet) throws Exception {

    // Make param to read command and set hash Table pCode - firstParam
    String readP = "";
    Map paramMapByCode = new HashMap();

    Iterator it = pList.iterator();
    while (it.hasNext()) {
      Object o = it.next();
      Parameter param = (Parameter) o;
      if (param instanceof PackParameter) {
        PackParameter packParam = (PackParameter) o;
        List list = packParam.getChildParameters();
        Iterator itp = list.iterator();
        while (itp.hasNext()) {

          Parameter sp = (Parameter) itp.next();
          readP += sp.getCmdCode() + " ";
          paramMapByCode.put(sp.getCmdCode(), sp);
        }
      } else {
        String cmCode = param.getCmdCode();
        // Plain parameters whose code starts with GC are left out of the request, while pack
        // children are always included.
        if (!cmCode.startsWith("GC")) {
          readP += param.getCmdCode() + " ";
          paramMapByCode.put(param.getCmdCode(), param);
        }
      }
    }

    if (readP.length() > 0) {
      String pV = readParams(readP);

      if (StringUtils.isBlank(pV))
        return false;

      // set param readValue
      String[] readParam = StringUtils.split(pV, " ");
      // Replies are matched to codes by position, so the i-th space-separated value belongs to the
      // i-th code sent; e.g. request "A B " and reply "1 2" set A to 1 and B to 2.
      String[] readCmd = StringUtils.split(readP, " ");
      for (int i = 0; i < readParam.length; i++) {
        String readValue = readParam[i];
        String readCode = readCmd[i];
        // A value containing the not-defined marker leaves its parameter as it was.
        if (StringUtils.indexOf(readValue, PARAM_NOT_DEFINED) < 0) {
          Parameter param = (Parameter) paramMapByCode.get(readCode);
          String actualValueOld = param.getActualValue();
          param.setReadValue(readValue);
          if (!actualValueSet) {
            param.setActualValue(actualValueOld);  // restore previous actual value
          }
        }
      }
    }
    // Also true when nothing was requested, e.g. for a chunk of only GC-coded parameters.
    return true;
  }

  protected abstract String readParams(String readCmd) throws Exception;

  public void setConnection(Connection connection) {
    this.connection = connection;
  }

  /*====================================================================================================
      Specific Device Command methods (overriding on Device subclass)
  ====================================================================================================*/

  public void setConfiguration(Configuration config) {
    this.conf = config;
  }

  public void readAllParams() throws Exception {
  }

  public void setTerminalStrings(String data) {
    mSynString = data;
  }

  public String getTerminalStrings() {
    return mSynString;
  }


  public abstract ReadWriteResult readAllConfigFromDevice(Frame parentFrame, AngularProgressMonitorInterface pm) throws Exception;

  public abstract String readULEFromDevice() throws Exception;

  public void readCertificateFromDevice(String currentCommand, Frame frame, JmProgressMonitor monitor) throws Exception {
  }

  public abstract ReadWriteResult writeChangedConfigToDevice(Frame parentFrame, AngularProgressMonitorInterface pm, String[] parameters) throws Exception;

}
