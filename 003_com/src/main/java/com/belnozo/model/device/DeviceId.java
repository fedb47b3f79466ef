/*
 * Identifies one scanner device by product name, firmware release, serial and configuration ids,
 * and records how it is connected and which configuration files describe it. Instances are built
 * from a discovery string, an OEM USB descriptor or telemetry InfoCommand data. The FRS string
 * paths query the live device over its connection, and telemetry results are copied in by
 * populateInfoCommand, which also builds a tree of child DeviceIds for daisy-chained units.
 * Equality and hashing go through getKey, which includes the port, so they change when the
 * connection line changes. XML, image and help paths fall back to a deviceLike instance when
 * unset, and getDevice turns the configuration file into a concrete Device.
 */
package com.belnozo.model.device;

import com.belnozo.model.connection.FunctionalPortType;
import com.belnozo.model.data.telemetry.DeviceNodeType;
import com.belnozo.model.data.telemetry.InfoCommand;
import com.belnozo.model.data.telemetry.TelemetryParameter;
import com.belnozo.model.oem.OEMData;
import com.belnozo.model.oem.OemDTO;
import com.belnozo.service.telemetry.ComHostTelemetryQueryService;
import com.belnozo.service.telemetry.TelemetryQueryService;
import com.belnozo.utilities.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.hhr.configuration.ConfigurationRW;
import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.device.Device;
import legacy.smart.hhr.device.DeviceMuseo;
import legacy.smart.util.ARes;
import legacy.smart.util.FileUtil;
import legacy.smart.util.HexUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.SmartException;
import legacy.smart.util.SmartUtil;
import legacy.smart.util.ZipUtil;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class DeviceId {
  private String id;
  private String productName = "";

  private String firmwareRelease = "";
  private String serialNumber = null;
  private String macAddress = null;
  private String configId = null;
  private DeviceType deviceType = DeviceType.HHS;
  private String topModelNumber = null;

  private DeviceInterface deviceInterface = DeviceInterface.USB_COM;
  private FunctionalPortType portType = FunctionalPortType.SERVICE_PORT;

  private boolean museo = false;
  private boolean mpx = false;
  private boolean frs = false;
  private boolean oemScanEngine = false;
  /**
   * Raw list of DeviceId; addDeviceIdSibling keeps it to at most one entry.
   */
  private List deviceSiblings = new ArrayList();
  private String xml;
  private String image = "";
  /**
   * When set, getXml, getImage and getHelp delegate to this instance for values this one lacks.
   */
  private DeviceId deviceLike = null;
  private String help;
  private String xmlRW;
  private Device device = null;
  private boolean onCraddle = false;
  /**
   * The literal "OFFLINE" marks a device with no live connection; isOffline and getKey compare
   * against it.
   */
  private String connectionLine = "OFFLINE";
  private boolean bIsSearchOnWeb = false;

  private OemDTO oemDevice = null;
  /**
   * Child devices keyed by their telemetry id, in insertion order; rebuilt from scratch on every
   * populateInfoCommand.
   */
  private LinkedHashMap<String, DeviceId> children = new LinkedHashMap<String, DeviceId>();

  private DeviceNodeType deviceNodeType;

  /**
   * Set to false only by the host_frs> branch of the string constructor.
   */
  public boolean isServicePort = true;

  private static final String CLASS_NAME = DeviceId.class.getSimpleName();

  public DeviceId() {

  }

  public DeviceId(String model, String swRelease, String xml) {
    setProductName(model);
    setFirmwareRelease(swRelease);
    setXml(xml);
    // With no XML path given, the configuration repository is asked to fill in the device info.
    if (xml == null) {
      ConfigRepository.get().setDeviceIdInfo(this);
    }
  }

  public DeviceId(String id, String connectionString) {
    // Assigned first because the host_frs> branch may call retrieveInfoCommand, which opens its
    // telemetry query on this connection line.
    connectionLine = connectionString;
    // Each step cuts the string at the next attribute name and takes the first quoted value after
    // it; for example <device name="A" model="B" sw_release="1.0"> gives product "A B" and
    // firmware "1.0".
    if (id.startsWith("<device")) {
      int index = id.indexOf("name");
      id = id.substring(index);
      String family = StringUtils.substringBetween(id, "\"", "\"");
      index = id.indexOf("model");
      id = id.substring(index);
      setProductName(family + " " + StringUtils.substringBetween(id, "\"", "\""));
      setProductName(getProductName().trim());
      index = id.indexOf("sw_release");
      id = id.substring(index);
      setFirmwareRelease(StringUtils.substringBetween(id, "\"", "\""));
    } else if (getSwRelName(id) != null) {
      String swrelname = getSwRelName(id);
      int index = id.indexOf(swrelname);
      setProductName(id.substring(0, index));
      id = id.substring(index + swrelname.length() + 1, id.length());
      id = id.trim();
      index = id.indexOf(" ");
      if (index > 0) {
        setFirmwareRelease(id.substring(0, index));
      } else {
        setFirmwareRelease(id);
      }
    } else if (id.startsWith("frs>")) {
      setFRS(true);
      deviceType = DeviceType.FRS;
      int index = id.indexOf("name");
      id = id.substring(index);
      setProductName(StringUtils.substringBetween(id, "\"", "\""));
      index = id.indexOf("sw_release");
      id = id.substring(index);
      setFirmwareRelease(StringUtils.substringBetween(id, "\"", "\""));
      // retrieve serial number and configuration id
      try {
        // Any failure here is only logged, so the DeviceId keeps the name and firmware already
        // parsed but may lack id and configId.
        Connection con = Connection.get(connectionString);
        byte[] bytesReceived = Connection.sendCommandToFRSConnection(con, DeviceFRS.READ_SERIAL);
        if (DeviceFRS.commandSuccess(bytesReceived)) {
          // The id is set only when the reply reports success; otherwise it stays null.
          this.id = new String(DeviceFRS.trim(bytesReceived));
        }
        // The read-configuration command is the item-read prefix followed by the
        // configuration-file item code.
        byte[] getConfigCmd = ArrayUtils.addAll(DeviceFRS.READ_CONFIGURATION_ITEM, DeviceFRS.CI_CONFIGURATION_FILE_ID);
        bytesReceived = Connection.sendCommandToFRSConnection(con, getConfigCmd);
        if (DeviceFRS.commandSuccess(bytesReceived)) {
          // The reply bytes become one hex string with any "0x" prefixes and spaces removed.
          configId = HexUtil.byteArrayToHexString(bytesReceived);
          configId = configId.replace("0x", "");
          configId = configId.replace(" ", "");
        }
      } catch (Exception ex) {
        Log.error(CLASS_NAME, ex.getMessage());
      }
    } else if (id.startsWith("host_frs>")) {// get information from string
      this.portType = FunctionalPortType.HOST_PORT;
      this.isServicePort = false;
      this.deviceType = DeviceType.FRS;

      // format -> entries "key:value" separated by "<!>"
      String entriesText = id.replace("host_frs>", "");
      // Blank entries are skipped. An entry with more than one colon, such as "id:a:b", splits
      // into three parts and gets an empty value.
      String[] props = entriesText.split("<!>");

      for (short i = 0; i < props.length; i++) {
        if (!props[i].trim().isEmpty()) {
          String[] arr = props[i].split(":");
          String prop = arr[0];
          String value = "";
          if (arr.length == 2) {
            value = arr[1];
          }
          switch (prop) {
            case "id":
              this.id = value;
              this.serialNumber = value;
              break;
            case "firmwareRelease":
              this.firmwareRelease = value;
              break;
            case "configId":
              this.configId = value;
              break;
            // The key is matched exactly as spelled here; any other spelling falls to the default
            // case and is ignored.
            case "topModelNumer":
              this.topModelNumber = value;
              break;
            case "children":
              // A children entry with no value makes parseInt throw NumberFormatException. With a
              // count above zero the whole chain is queried, and populateInfoCommand overwrites
              // id, serial, firmware, configId and model; entries that come later in the string
              // overwrite those again.
              int childNum = Integer.parseInt(value);
              if (childNum > 0) {
                retrieveInfoCommand(); // query the daisy chain info
              }
              break;
            default:
              break;
          }

        }
      }
      // The product name is resolved from the top model number with a pid of 0, replacing any name
      // set earlier.
      this.productName = OEMData.getProductName(0, this.topModelNumber);
      Log.info(CLASS_NAME, "productName : " + this.productName);
    } else {
      setProductName(id);
    }
    // Every string-built instance registers with the configuration repository, whatever branch
    // parsed it.
    ConfigRepository.get().setDeviceIdInfo(this);
  }

  /**
   * Unlike the string constructor, this path never calls the configuration repository.
   */
  public DeviceId(OemDTO oemDevice) {
    Log.info(CLASS_NAME, "[DeviceId.OemDTO Constructor] Creating DeviceId from OemDTO");

    // Log incoming OemDTO details
    Log.info(CLASS_NAME, "[DeviceId.OemDTO Constructor] OEM Path: " + oemDevice.getPath());
    Log.info(CLASS_NAME, "[DeviceId.OemDTO Constructor] OEM PID: 0x" + Integer.toHexString(oemDevice.getPid()));
    Log.info(CLASS_NAME, "[DeviceId.OemDTO Constructor] OEM VID: 0x" + Integer.toHexString(oemDevice.getVid()));
    Log.info(CLASS_NAME, "[DeviceId.OemDTO Constructor] OEM Usage: 0x" + Integer.toHexString(oemDevice.getUsage()));
    Log.info(CLASS_NAME, "[DeviceId.OemDTO Constructor] HID Device available: " + (oemDevice.getHidDevice() != null));

    this.oemDevice = oemDevice;
    // The descriptor's type is a starting point that the usage test may override; the later name
    // and firmware tests run only while it is still null.
    deviceType = oemDevice.getDeviceType();
    deviceInterface = DeviceInterface.USB_OEM;
    portType = FunctionalPortType.HOST_PORT;
    // The connection line embeds the HID path, while getPortName reports only "USB-OEM" for OEM
    // devices.
    this.connectionLine = "USB-OEM:" + this.oemDevice.getPath();

    Log.info(CLASS_NAME, "[DeviceId.OemDTO Constructor] Connection Line: " + this.connectionLine);
    Log.info(CLASS_NAME, "[DeviceId.OemDTO Constructor] Initial Device Type: " + this.deviceType);

    // Populate information using InfoCommand
    if (oemDevice.getInfoCommand() != null) {
      Log.info(CLASS_NAME, "[DeviceId.OemDTO Constructor] Populating from InfoCommand...");
      populateInfoCommand(oemDevice.getInfoCommand());
    } else {
      Log.info(CLASS_NAME, "[DeviceId.OemDTO Constructor] WARNING: InfoCommand is null");
    }

    // The product name update if possible
    this.productName = OEMData.getProductName(oemDevice.getPid(), this.topModelNumber);
    Log.info(CLASS_NAME, "productName : " + this.productName);

    Log.info(CLASS_NAME, "[DeviceId.OemDTO Constructor] Product Name resolved: " + this.productName);

    // Determine device type: FRS, HHS
    // a) try to determine by USB Usage
    if (oemDevice.getUsage() != 0) {
      // Only these two exact usage values change the type; any other non-zero usage keeps the
      // descriptor's type.
      boolean frs = oemDevice.getUsage() == OEMData.FRS_USAGE;
      boolean hhs = oemDevice.getUsage() == OEMData.HHS_USAGE;

      Log.info(CLASS_NAME, "[DeviceId.OemDTO Constructor] Usage-based detection: FRS=" + frs + ", HHS=" + hhs);

      if (frs) {
        deviceType = DeviceType.FRS;
        Log.info(CLASS_NAME, "[DeviceId.OemDTO Constructor] Device type set to FRS via usage");
      } else if (hhs) {
        deviceType = DeviceType.HHS;
        Log.info(CLASS_NAME, "[DeviceId.OemDTO Constructor] Device type set to HHS via usage");
      }
    } else {
      Log.info(CLASS_NAME, "[DeviceId.OemDTO Constructor] Usage is 0, cannot determine type from usage");
    }
    // b) Try by using the product name
    if (deviceType == null) {
      Log.info(CLASS_NAME, "[DeviceId.OemDTO Constructor] Device type still null, trying product name detection...");

      // A name that is empty or equal to the generic default literal carries no model information,
      // so the type stays null and the firmware test below gets its turn.
      if (productName.isEmpty() || productName.equals("Datalogic Scanner")) {
        Log.info(CLASS_NAME, "Fail get device type");
        Log.info(CLASS_NAME,
            "[DeviceId.OemDTO Constructor] Product name is default/empty, cannot determine type");
      } else if (productName.toLowerCase().contains("magellan")) {
        deviceType = DeviceType.FRS;
        Log.info(CLASS_NAME, "[DeviceId.OemDTO Constructor] Device type set to FRS (Magellan product)");
      } else {
        deviceType = DeviceType.HHS;
        Log.info(CLASS_NAME, "[DeviceId.OemDTO Constructor] Device type set to HHS (non-Magellan product)");
      }
    }

    // c) Fallback: try to determine using firmware (DR in firmware means FRS)
    if (deviceType == null && firmwareRelease != null && !firmwareRelease.isEmpty()) {
      Log.info(CLASS_NAME, "USB usage detection failed, trying firmware version detection");
      Log.info(CLASS_NAME, "[DeviceId.OemDTO Constructor] Firmware-based detection, firmware: " + firmwareRelease);

      // FRS = firmware with DR letter
      if (firmwareRelease.toLowerCase().startsWith("dr")) {
        deviceType = DeviceType.FRS;
        Log.info(CLASS_NAME, "Device type set to FRS based on firmware version: " + firmwareRelease);
        Log.info(CLASS_NAME, "[DeviceId.OemDTO Constructor] Device type set to FRS (DR firmware)");
      } else {
        deviceType = DeviceType.HHS;
        Log.info(CLASS_NAME, "Device type set to HHS based on firmware version: " + firmwareRelease);
        Log.info(CLASS_NAME, "[DeviceId.OemDTO Constructor] Device type set to HHS (non-DR firmware)");
      }
    }

    Log.info(CLASS_NAME, "[DeviceId.OemDTO Constructor] Final Device Type: " + deviceType);
    Log.info(CLASS_NAME, "[DeviceId.OemDTO Constructor] DeviceId creation completed");
  }

  public DeviceId(InfoCommand infoCommand) {
    Log.info(CLASS_NAME, "[DeviceId.InfoCommand Constructor] Creating DeviceId from InfoCommand");
    // Children found in the InfoCommand are built recursively through this same constructor.
    populateInfoCommand(infoCommand);

    Log.info(CLASS_NAME, "[DeviceId.InfoCommand Constructor] DeviceId creation completed");
  }

  /**
   * Copies identity, flags and file paths field by field. The siblings list is shared by
   * reference, not duplicated, and configId, macAddress, deviceType, topModelNumber, oemDevice and
   * children are left as they are.
   */
  public void copyDeviceIdObject(DeviceId objectDeviceId) {
    productName = objectDeviceId.productName;
    firmwareRelease = objectDeviceId.firmwareRelease;
    id = objectDeviceId.id;
    serialNumber = objectDeviceId.serialNumber;
    museo = objectDeviceId.museo;
    mpx = objectDeviceId.mpx;
    frs = objectDeviceId.frs;
    oemScanEngine = objectDeviceId.oemScanEngine;
    deviceSiblings = objectDeviceId.deviceSiblings;
    xml = objectDeviceId.xml;
    image = objectDeviceId.image;
    deviceLike = objectDeviceId.deviceLike;
    help = objectDeviceId.help;
    xmlRW = objectDeviceId.xmlRW;
    device = objectDeviceId.device;
    onCraddle = objectDeviceId.onCraddle;
    connectionLine = objectDeviceId.connectionLine;
    bIsSearchOnWeb = objectDeviceId.bIsSearchOnWeb;

  }

  /**
   * Returns the first release identifier from the comma-style resource list (split on the
   * configured separator) that appears anywhere in the identifier, or null when the list is blank
   * or none match.
   */
  static public String getSwRelName(String identifier) {
    String swrel = ARes.getString("SW_REL_IDENTIFIER");
    if (StringUtils.isNotBlank(swrel)) {
      String sep = ARes.getString("SW_REL_IDENTIFIER_SEPARATOR").trim();
      String swA[] = SmartUtil.splitAndTrim(swrel, sep);
      for (int i = 0; i < swA.length; i++) {
        if (identifier.indexOf(swA[i]) >= 0) {
          return swA[i];
        }
      }
    }
    return null;
  }

  /**
   * Queries the root device, then queries each attached FRS gun over the daisy chain and stores
   * the full child InfoCommand under the gun's id before copying everything into this instance.
   */
  public void retrieveInfoCommand() {
    Log.info(CLASS_NAME, "[DeviceId.retrieveInfoCommand] Starting telemetry query for connection: " + getConnectionLine());
    TelemetryQueryService telemetryQueryService = new ComHostTelemetryQueryService(getConnectionLine());
    Log.info(CLASS_NAME, "[DeviceId.retrieveInfoCommand] Calling queryInfo()...");
    List<TelemetryParameter> telemetryParameters = telemetryQueryService.queryInfo();
    if (telemetryParameters != null) {
      Log.info(CLASS_NAME, "[DeviceId.retrieveInfoCommand] Received " + telemetryParameters.size() + " telemetry parameters");
      InfoCommand infoCommand = new InfoCommand(telemetryParameters, DeviceNodeType.ROOT_DEVICE);
      Log.info(CLASS_NAME, "[DeviceId.retrieveInfoCommand] Created InfoCommand for ROOT_DEVICE, ID: " + infoCommand.getId());

      LinkedHashMap<String, InfoCommand> frsGuns = infoCommand.getChildrenByNodeType(DeviceNodeType.FRS_LINKED_DEVICE);
      if ((frsGuns != null) && (frsGuns.size() > 0)) {
        Log.info(CLASS_NAME, "Found " + frsGuns.size() + " attached gun(s) on " + telemetryQueryService.getConnectionString());
        Log.info(CLASS_NAME, "[DeviceId.retrieveInfoCommand] Querying " + frsGuns.size() + " FRS gun(s)...");

        Log.info(CLASS_NAME, "Go on query children of " + infoCommand.getId());
        // Looping over a copy of the keys keeps the iteration independent of the puts into the
        // children map below.
        for (String gunId : new ArrayList<>(frsGuns.keySet())) {
          Log.info(CLASS_NAME, "[DeviceId.retrieveInfoCommand] Querying gun ID: " + gunId);
          List<TelemetryParameter> childTelemetry = telemetryQueryService.queryInfoDaisyChain(gunId);
          // A gun that returns no parameters is only logged and gets no detailed child entry from
          // this loop.
          if (childTelemetry != null && childTelemetry.size() > 0) {
            Log.info(CLASS_NAME, "[DeviceId.retrieveInfoCommand] Received " + childTelemetry.size() + " parameters for gun: " + gunId);
            InfoCommand childInfoCommand = new InfoCommand(childTelemetry, DeviceNodeType.FRS_LINKED_DEVICE);
            infoCommand.getChildren().put(gunId, childInfoCommand);
            Log.info(CLASS_NAME, "[DeviceId.retrieveInfoCommand] Added child gun: " + gunId);
          } else {
            Log.info(CLASS_NAME, "[DeviceId.retrieveInfoCommand] No telemetry received for gun: " + gunId);
          }
        }
      } else {
        Log.info(CLASS_NAME, "[DeviceId.retrieveInfoCommand] No FRS guns found");
      }
      Log.info(CLASS_NAME, "[DeviceId.retrieveInfoCommand] Populating InfoCommand data...");
      populateInfoCommand(infoCommand);
      Log.info(CLASS_NAME, "[DeviceId.retrieveInfoCommand] Successfully populated device information");
    } else {
      Log.info(CLASS_NAME, "[DeviceId.retrieveInfoCommand] WARNING: queryInfo() returned null");
    }
  }

  /**
   * Overwrites identity fields with the telemetry values, nulls included, then replaces the
   * children map with freshly built DeviceIds, one per child InfoCommand, keeping the child ids as
   * keys.
   */
  private void populateInfoCommand(InfoCommand infoCommand) {

    Log.info(CLASS_NAME, "Populating device info from InfoCommand");
    this.id = infoCommand.getId();
    this.serialNumber = infoCommand.getSerialNumber();
    this.configId = infoCommand.getConfigId();
    this.firmwareRelease = infoCommand.getFirmwareRelease();
    this.topModelNumber = infoCommand.getModel();
    this.deviceNodeType = infoCommand.getNodeType();

    Log.info(CLASS_NAME, "ID: " + this.id);
    Log.info(CLASS_NAME, "Serial Number: " + this.serialNumber);
    Log.info(CLASS_NAME, "Config ID: " + this.configId);
    Log.info(CLASS_NAME, "Firmware: " + this.firmwareRelease);
    Log.info(CLASS_NAME, "Model Number: " + this.topModelNumber);
    Log.info(CLASS_NAME, "Node Type: " + this.deviceNodeType);

    this.children.clear();
    if (infoCommand.getChildren().size() > 0) {
      Log.info(CLASS_NAME, "Processing " + infoCommand.getChildren().size() + " children...");
      for (String childId : new ArrayList<>(infoCommand.getChildren().keySet())) {
        InfoCommand childInfoCommand = infoCommand.getChildren().get(childId);
        DeviceId childDeviceId = new DeviceId(childInfoCommand);
        if (childDeviceId != null) {
          children.put(childId, childDeviceId);
          Log.info(CLASS_NAME, "Added child device: " + childId);
        }
      }
    } else {
      Log.info(CLASS_NAME, "No children to process");
    }
  }

  /**
   * The list is cleared first, so after this call it holds exactly the given sibling.
   */
  public void addDeviceIdSibling(DeviceId deviceId) {
    // clean siblings
    deviceSiblings.clear();
    // add sibling
    deviceSiblings.add(deviceId);
  }

  public List getDeviceIdSiblings() {
    return deviceSiblings;
  }

  public void clearDeviceSiblings() {
    deviceSiblings.clear();
  }

  public boolean hasSiblings() {
    return deviceSiblings.size() > 0;

  }

  public void removeDeviceSibling(DeviceId deviceId) {
    deviceSiblings.remove(deviceId);
  }

  /**
   * True when at least one sibling's connection line is something other than "OFFLINE".
   */
  public boolean hasSiblingsConnected() {
    if (deviceSiblings.size() > 0) {
      for (Iterator it = deviceSiblings.iterator(); it.hasNext();) {
        DeviceId elem = (DeviceId) it.next();
        if (!elem.isOffline()) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Compares product name and firmware ignoring case; connection and XML play no part.
   */
  public boolean isSameDevice(DeviceId deviceId) {
    return this.getProductName().equalsIgnoreCase(deviceId.getProductName())
        && this.getFirmwareRelease().equalsIgnoreCase(deviceId.getFirmwareRelease());
  }

  public boolean iSameDeviceAndConnection(DeviceId deviceId) {
    return this.isSameDevice(deviceId) && this.getConnectionLine().equalsIgnoreCase(deviceId.getConnectionLine());
  }

  /**
   * Equality is defined by getKey, so two instances on the same port with the same name and
   * firmware are equal even if their serials differ.
   */
  public boolean equals(Object object) {
    DeviceId other = (DeviceId) object;
    if (other == null) {
      return false;
    }
    return other.getKey().equals(getKey());
  }

  public int hashCode() {
    return getKey().hashCode();
  }

  public String getName() {
    return getProductName() + " " + getFirmwareRelease();
  }

  public String getNameAndConnection() {
    return getProductName() + " " + getFirmwareRelease() + " [" + getPortName() + "]";
  }

  /**
   * getKey
   * 
   * @return key made of product name, firmware release, xml (offline only)
   *         and port name
   */
  public String getKey() {
    // Uses getXml, so a deviceLike's path can end up in the key.
    String xml = getXml();

    // The XML path counts only for offline entries. For product "A", firmware "1.0" on port "COM3"
    // the key is "A 1.0  COM3" with two spaces; offline it would be "A 1.0 /cfg/a.xml OFFLINE".
    if (!getPortName().equals("OFFLINE")) {
      xml = "";
    }

    // the port name is part of the key, so identical devices connected on
    // different ports are counted one by one
    String string = getProductName() + " " + getFirmwareRelease() + " " + xml + " "
        + (isOEMDevice() ? connectionLine : getPortName());

    return string;
  }

  public String getPortName() {
    // OEM devices report a fixed port name; getKey uses the connection line for them instead.
    if (this.isOEMDevice()) {
      return "USB-OEM";
    }
    return ConnectionLine.getPortName(connectionLine);
  }

  public String getProductName() {
    // Update the product name during retrieving if it's not initialized
    if (productName.isEmpty()) {
      productName = OEMData.getProductName(-1, this.topModelNumber);
      Log.info(CLASS_NAME, "[getProductName] update Product Name: " + this.productName);
    }
    return productName;
  }

  public void setProductName(String productName) {
    this.productName = productName.trim();
  }

  public String getFirmwareRelease() {
    // The value is trimmed on read as well as on write; null passes through unchanged.
    if (firmwareRelease != null) {
      return firmwareRelease.trim();
    }
    return null;
  }

  public void setFirmwareRelease(String firmwareRelease) {
    if (firmwareRelease != null) {
      this.firmwareRelease = firmwareRelease.trim();
    } else {
      this.firmwareRelease = firmwareRelease;
    }
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getSerialNumber() {
    return serialNumber;
  }

  public void setSerialNumber(String serialNumber) {
    this.serialNumber = serialNumber;
  }

  public String getMacAddress() {
    return macAddress;
  }

  public void setMacAddress(String macAddress) {
    this.macAddress = macAddress;
  }

  public boolean isOffline() {
    return connectionLine.equals("OFFLINE");
  }

  public String toString() {
    return getName();
  }

  public String getConnectionLine() {
    return connectionLine;
  }

  public void setConnectionLine(String lastConnectionLine) {
    connectionLine = lastConnectionLine;
  }

  public boolean isCradle() {
    // Cradles are recognised only by these three product-name prefixes.
    if (productName != null
        && (productName.startsWith("OM-") || productName.startsWith("C-") || productName.startsWith("BC-"))) {
      return true;
    }
    return false;
  }

  public void setImage(String image) {
    this.image = image;
  }

  /**
   * 
   * getImage get the device image
   * 
   * @return image name
   */
  public String getImage() {
    // A blank image (null or whitespace) falls back to the deviceLike's image.
    if (StringUtils.isBlank(image) && deviceLike != null) {
      return deviceLike.getImage();
    }
    return image;
  }

  public void setDevice(Device _device) {
    device = _device;
  }

  /**
   * getDevice the device built from this deviceId
   * 
   * @return device
   */
  public Device getDevice() {
    // Builds the Device only once; later calls reuse the cached one but still rebind it to this
    // DeviceId.
    if (device == null) {
      // Missing paths are filled from the configuration repository first, and any error from that
      // is discarded.
      if (getXml() == null || getImage() == null || getHelp() == null) {
        try {
          ConfigRepository.get().setDeviceIdInfo(this);
        } catch (Throwable e) {
        }
      }
      try {
        // the device kind is read from the configuration file (xml/zip)
        DeviceId did = getDeviceIdByFile(new File(getXml()));

        frs = did.isFRS();
        oemScanEngine = did.isOemScanEngine();
        museo = did.isMuseo();
        mpx = did.isMpx();

      } catch (Exception ex) {
        Log.error(CLASS_NAME, "getDevice: failed for " + getProductName() + " " + getFirmwareRelease() + " xml=" + getXml()
            + " error: " + ex.getMessage());
        // Any failure reading the file leaves device unset and returns null.
        return null;
      }

      // The first flag that is set wins, checked in the order FRS, OEM scan engine, museo; mpx is
      // copied but plays no part in the choice.
      if (frs) {
        device = new DeviceFRS();
      } else if (oemScanEngine) {
        device = new DeviceOemScanEngine();
      } else if (museo) {
        device = new DeviceMuseo();
      }
    }
    if (device != null) {
      device.setId(this);
    }
    return device;
  }

  /**
   * 
   * getXml path of xml configuration reference
   * 
   * @return xml
   */
  public String getXml() {
    // Only null delegates here, whereas getImage and getHelp also delegate on blank values.
    if (xml == null && deviceLike != null) {
      return deviceLike.getXml();
    }
    return xml;
  }

  public void setXml(String xml) {
    this.xml = xml;
  }

  /**
   * 
   * getDeviceLike return a deviceId like this
   * 
   * @return deviceId
   */
  public DeviceId getDeviceLike() {
    return deviceLike;
  }

  /**
   * 
   * setDeviceLike the like deviceID. This mean that this deviceId has the same
   * real properties of the input.
   * 
   * 
   * @param deviceLike
   */
  public void setDeviceLike(DeviceId deviceLike) {
    // Clearing the own paths makes the getters delegate to the new deviceLike. Help becomes ""
    // rather than null, so getHelp will not search for HelpUrl.txt while deviceLike is null.
    xml = null;
    image = "";
    help = "";
    this.deviceLike = deviceLike;
  }

  /**
   * get help path
   * 
   * @return path
   */
  public String getHelp() {
    if (StringUtils.isBlank(help) && deviceLike != null) {
      return deviceLike.getHelp();
    }

    // Runs only while help is null. Given xml /r/a/b/c/dev.xml, HelpUrl.txt is read from /r/a/b/c,
    // and its content names a folder under /r/a that must hold help.hs. Any exception leaves help
    // as it was.
    if (help == null) {
      try {
        String helpUrlTxt = (new File(xml)).getParentFile().getAbsolutePath() + "/HelpUrl.txt";
        if ((new File(helpUrlTxt)).exists()) {
          String helpUrl = FileUtil.readFully(helpUrlTxt);
          String helpF = (new File(xml)).getParentFile().getParentFile().getParentFile().getAbsolutePath() + "/" + helpUrl
              + "/help.hs";
          if ((new File(helpF)).exists()) {
            // The stored value is a relative "resource/..." path, not the absolute path tested
            // above.
            help = "resource/" + helpUrl + "/help.hs";
          }
        }
      } catch (Exception e) {
      }
    }
    return help;
  }

  /**
   * get file pdf release note
   * 
   * @return path of the release note, or null if none is found
   */
  public String getReleaseNote() {
    try {
      FilenameFilter filterPdfRelNote;
      String sRepositoryPath;
      File[] fileRelNoteList;
      File dir;

      sRepositoryPath = (new File(getXml())).getParentFile().getAbsolutePath();
      if (sRepositoryPath != null) {
        // Removes "./" and ".\" fragments from the directory path before listing it.
        sRepositoryPath = sRepositoryPath.replace("./", "");
        sRepositoryPath = sRepositoryPath.replace(".\\", "");
      }
      dir = new File(sRepositoryPath);

      // only pdf files whose name starts with DR93
      filterPdfRelNote = new FilenameFilter() {
        public boolean accept(File dir, String name) {
          if (name.toUpperCase().startsWith("DR93") && name.toLowerCase().endsWith(".pdf")) {
            return true;
          } else {
            return false;
          }
        }
      };

      // Picks the first matching PDF; File.listFiles returns names in no guaranteed order, and
      // null comes back when the folder is missing or holds no match.
      fileRelNoteList = dir.listFiles(filterPdfRelNote);
      if (fileRelNoteList != null && fileRelNoteList.length > 0) {
        return fileRelNoteList[0].getAbsolutePath();
      } else {
        return null;
      }
    } catch (Exception ex) {
      Log.error(CLASS_NAME, ex.getMessage());
      return null;
    }
  }

  public void setHelp(String help) {
    this.help = help;
  }

  public String getXmlRW() {
    return xmlRW;
  }

  public void setXmlRW(String xmlRW) {
    this.xmlRW = xmlRW;
  }

  public void setSearchOnWeb(boolean value) {
    bIsSearchOnWeb = value;
  }

  public boolean isSearchOnWeb() {
    return bIsSearchOnWeb;
  }

  /**
   * get the device ID from a file
   * 
   * @param file
   *          to read the device ID
   * @return the DeviceId
   * @throws Exception
   */
  static public DeviceId getDeviceIdByFile(File file) throws Exception {
    // An .xml file is parsed in place and is its own read/write target. A .zip is unpacked and
    // searched for its XML, help and image are set from the unpacked folder, and the zip stays the
    // read/write target. Any other extension leaves deviceId null, so setXmlRW below throws
    // NullPointerException.
    String ext = FileUtil.getExtension(file);
    String xml = null;
    String xmlRW = null;
    DeviceId deviceId = null;
    if ("xml".equalsIgnoreCase(ext)) {
      xml = file.getAbsolutePath();
      xmlRW = xml;
      deviceId = ConfigurationRW.getDeviceId(xml);
    } else if ("zip".equalsIgnoreCase(ext)) {
      String destinationname = ZipUtil.doUnzipFiles(file);
      xml = ConfigRepository.get().searchXML(new File(destinationname));
      if (xml == null) {
        Object arguments[] = { file.getName() };
        String text = MessageFormat.format(LRes.getString("CONFIGURATION_FILE_NOT_FOUND"), arguments);
        // A zip with no configuration XML inside fails with a localized message naming the zip
        // file.
        throw new SmartException(text);
      }
      xmlRW = file.getAbsolutePath();
      deviceId = ConfigurationRW.getDeviceId(xml);
      ConfigRepository.get().setHelpAndImage(new File(destinationname), deviceId);
    }
    deviceId.setXmlRW(xmlRW);
    deviceId.setXml(xml);
    return deviceId;
  }

  /**
   * get the device family from the xml configuration file
   * 
   * @return the device family name
   * @throws Exception
   */
  public String getDeviceFamilyByFile() throws Exception {
    // Uses getXml, so the family can come from the deviceLike's file.
    String xmlPath = getXml();
    return ConfigurationRW.getDeviceFamily(xmlPath);
  }

  public boolean isOnCraddle() {
    return onCraddle;
  }

  public void setOnCraddle(boolean onCraddle) {
    this.onCraddle = onCraddle;
  }

  public boolean isFRS() {
    return frs;
  }

  public void setFRS(boolean frs) {
    this.frs = frs;
  }

  public boolean isOemScanEngine() {
    return oemScanEngine;
  }

  public void setOemScanEngine(boolean oemScanEngine) {
    this.oemScanEngine = oemScanEngine;
  }

  public boolean isMuseo() {
    return museo;
  }

  public void setMuseo(boolean museo) {
    this.museo = museo;
  }

  public boolean isMpx() {
    return mpx;
  }

  public void setMpx(boolean mpx) {
    this.mpx = mpx;
  }

  public boolean isOEMDevice() {
    // An instance counts as OEM only when it holds an OemDTO, which normally comes from the OemDTO
    // constructor or setOEMDevice.
    if (this.oemDevice == null) {
      return false;
    }

    return true;
  }

  public String getConfigId() {
    return configId;
  }

  public void setConfigId(String configId) {
    this.configId = configId;
  }

  public DeviceType getDeviceType() {
    return this.deviceType;
  }

  public void setDeviceType(DeviceType deviceType) {
    this.deviceType = deviceType;
  }

  public String getTopModelNumber() {
    return topModelNumber;
  }

  public void setTopModelNumber(String topModelNumber) {
    this.topModelNumber = topModelNumber;
  }

  public OemDTO getOemDevice() {
    return this.oemDevice;
  }

  public void setOEMDevice(OemDTO oemDevice) {
    this.oemDevice = oemDevice;
  }

  public FunctionalPortType getPortType() {
    return portType;
  }

  public void setPortType(FunctionalPortType portType) {
    this.portType = portType;
  }

  public DeviceInterface getDeviceInterface() {
    return deviceInterface;
  }

  public void setDeviceInterface(DeviceInterface deviceInterface) {
    this.deviceInterface = deviceInterface;
  }

  public LinkedHashMap<String, DeviceId> getChildren() {
    // Returns the live map, so callers' changes affect this instance until the next
    // populateInfoCommand rebuilds it.
    return children;
  }

  public DeviceNodeType getDeviceNodeType() {
    return deviceNodeType;
  }

  public void setDeviceNodeType(DeviceNodeType deviceNodeType) {
    this.deviceNodeType = deviceNodeType;
  }
}
