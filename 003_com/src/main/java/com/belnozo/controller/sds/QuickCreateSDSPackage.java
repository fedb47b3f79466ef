package com.belnozo.controller.sds;

import com.belnozo.model.data.configuration.Interface;
import com.belnozo.model.device.CustomConfigurationFileFRS;
import com.belnozo.model.sds.sdsPackage.SDSPackageType;
import com.belnozo.utilities.Log;
import com.belnozo.view.jxbrowser.swing.SDSServicePage;
import com.teamdev.jxbrowser.frame.Frame;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import legacy.smart.hhr.ccf.IFType;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceMuseo;

import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class QuickCreateSDSPackage {
  private static final String CLASS_NAME = QuickCreateSDSPackage.class.getSimpleName();

  /**
   * Shows the result of the Quick Create SDS Package
   *
   * @param connection Connection
   * @param configId   Configuration ID
   * @param firmware   Firmware
   * @param frame      Frame to execute the JavaScript
   */
  public static void showQuickCreateSdsPackageResult(String connection, String configId, String firmware, Frame frame) {
    String safeConnection = JSONObject.escape(connection);
    String safeConfigId = configId != null ? "\"" + JSONObject.escape(configId) + "\"" : "null";
    String safeFirmware = firmware != null ? "\"" + JSONObject.escape(firmware) + "\"" : "null";
    String exeScript =
            "window.productComponent.zone.run(() => {" +
                    "  window.productComponent.showResultQuickCreateSDS(" +
                    "    \"" + safeConnection + "\"," +
                    "    " + safeConfigId + "," +
                    "    " + safeFirmware +
                    "  );" +
                    "});";
    frame.executeJavaScript(exeScript);
  }


  /**
   * Find a firmware file in the given folder.
   * Firmware files are: .s37, .swu, .dfw, or .dat.
   *
   * @param root folder to scan (non-recursive)
   * @return Optional with Path if found, Optional.empty() if none found
   * @throws IOException if I/O error occurs accessing the folder
   */
  public static Optional<Path> findFirmwareFile(Path root) throws IOException {
    Set<String> exts = Set.of(".s37", ".swu", ".dfw", ".dat");
    try (Stream<Path> s = Files.list(root)) {
      return s
              .filter(Files::isRegularFile)
              .filter(p -> {
                String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
                return exts.stream().anyMatch(name::endsWith);
              })
              .findFirst();     // 'Optional' selects the FIRST item
    }
  }

  /**
   * Get the XML file from the device manager or path.
   *
   * @param deviceManager the device manager
   * @param xmlPath       path to the XML file, used when there is no device manager
   * @return the XML file
   */
  public static File getXmlFile(DeviceManager deviceManager, String xmlPath) {

    File xmlFile = null;
    if (deviceManager != null) {
      xmlFile = new File(deviceManager.getDevice().getDeviceId().getXml());
    } else {
      xmlFile = new File(xmlPath);
    }

    return xmlFile;
  }

  /**
   * Create XML device info
   * @param ccfFilePath string present the configuration file path
   * @param firmwareFilePath string present the firmware file path
   * @param createdTime string present the created time
   * @param model string present the device model
   * @param configId string present the configuration ID
   * @param connectionType string present the connection type
   * @param firmwareId string present the firmware release
   * @return string present the XML device info
   * @throws ParserConfigurationException if an error occurs during parsing the XML
   * @throws TransformerException if an error occurs during transforming the XML
   */
  public static String createXmlDeviceInfo(String ccfFilePath,
                                    String firmwareFilePath,
                                    String createdTime,
                                    String model,
                                    String configId,
                                    String connectionType,
                                    String firmwareId) throws ParserConfigurationException, TransformerException {

    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
    DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
    Document doc = docBuilder.newDocument();
    Element rootElement = doc.createElement("DeviceInfo");
    doc.appendChild(rootElement);

    Element device = doc.createElement("Device");
    device.appendChild(doc.createTextNode(model));
    rootElement.appendChild(device);

    Element connection = doc.createElement("Connection");
    connection.appendChild(doc.createTextNode(connectionType));
    rootElement.appendChild(connection);

    Element fwxFile = doc.createElement("FirmwareFile");
    rootElement.appendChild(fwxFile);

    SDSServicePage.addFileElementToXml(doc, fwxFile, firmwareFilePath);

    Element release = doc.createElement("Release");
    if (fwxFile != null && firmwareFilePath != null) {
      release.appendChild(doc.createTextNode(firmwareId));
    } else {
      release.appendChild(doc.createTextNode("None"));
    }

    fwxFile.appendChild(release);

    Element configurationFile = doc.createElement("ConfigurationFile");
    rootElement.appendChild(configurationFile);

    SDSServicePage.addFileElementToXml(doc, configurationFile, ccfFilePath);

    Element configIdElement = doc.createElement("ConfigId");
    configIdElement.appendChild(doc.createTextNode(configId));
    configurationFile.appendChild(configIdElement);

    Element macroFile = doc.createElement("MacroFile");
    Element macroName = doc.createElement("Name");
    macroName.appendChild(doc.createTextNode("None"));
    macroFile.appendChild(macroName);
    rootElement.appendChild(macroFile);

    Element packageConfig = doc.createElement("PackageConfig");
    Element packageName = doc.createElement("PackageType");
    packageName.appendChild(doc.createTextNode(SDSPackageType.NORMAL.toString()));
    packageConfig.appendChild(packageName);

    rootElement.appendChild(packageConfig);

    Element reset = doc.createElement("Reset");
    reset.appendChild(doc.createTextNode("true"));
    rootElement.appendChild(reset);

    Element createdTimeElement = doc.createElement("CreatedTime");
    createdTimeElement.appendChild(doc.createTextNode(createdTime));
    rootElement.appendChild(createdTimeElement);

    TransformerFactory transformerFactory = TransformerFactory.newInstance();
    Transformer transformer = transformerFactory.newTransformer();
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    StringWriter deviceInfoString = new StringWriter();
    transformer.transform(new DOMSource(doc), new StreamResult(deviceInfoString));

    return deviceInfoString.getBuffer().toString();
  }

  /**
   * Get levels to copy to MP or interface
   *
   * @return String of levels
   */
  public static String getCopyLevels() {
    CustomConfigurationFileFRS.CopyToLevel[] copyLevelsArr = CustomConfigurationFileFRS.CopyToLevel.values();
    StringBuilder sb = new StringBuilder();
    for (CustomConfigurationFileFRS.CopyToLevel lvl : copyLevelsArr) {
      sb.append(lvl.toString()).append(",");
    }
    sb.setLength(sb.length() - 1);

    return sb.toString();
  }


  /**
   * Get the FRS active interface if exists
   *
   * @param deviceManager the device manager
   * @param interfaceList the interface list
   * @param currentIf     the current interface
   * @return the FRS active interface
   */
  public static Interface getFRSActiveInterface(DeviceManager deviceManager, List<Interface> interfaceList, Interface currentIf) {
    if (deviceManager != null && deviceManager.isFRS()) {
      Interface activeInterface = currentIf;
      if (currentIf.getName().equalsIgnoreCase("system")) {
        activeInterface = interfaceList.get(0);
      }
      return activeInterface;
    }
    return null;
  }


  /**
   * Get the HHS interface if exists
   *
   * @param deviceManager the device manager
   * @return the HHS interface
   */
  public static String getHHSInterface(DeviceManager deviceManager) {
    try {
      DeviceMuseo device = (DeviceMuseo) deviceManager.getDevice();
      device.enterConfig();
      String currentIFTYPE = device.sendComamnd("$hA");
      return IFType.ifTypeMap.get(currentIFTYPE).iF_Type;
    } catch (Exception ex) {
      Log.info(CLASS_NAME, "[getHHSInterface] exception: " + ex.getMessage());
      return null;
    }
  }
}
