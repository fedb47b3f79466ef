/*
 * Validates a zip firmware package and extracts the device name it targets. The constructor chains
 * three steps: the extension must be zip, the Metadata.xml entry is parsed into a dom4j document,
 * and the first rule condition whose statement is FamilyName or SEModelName supplies the public
 * deviceName value. Each step throws SmartException with the same FIRMWARE_FILE_ERROR message when
 * it fails, so no object is built from an unusable package.
 */
package com.belnozo.model.firmware.FirmwareData;

import com.belnozo.utilities.Log;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import legacy.smart.util.FileUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.SmartException;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class ZipFirmwareData {

  private static final String CLASS_NAME = ZipFirmwareData.class.getSimpleName();
  public String deviceName = null;
  private File fileZip = null;
  private Document document = null;

  public ZipFirmwareData(File fileInput) throws Exception {
    this.fileZip = getZipFile(fileInput);
    this.document = getDocument(fileZip);
    this.deviceName = getDeviceName(document);
  }

  private File getZipFile(File fileZipInput) throws Exception {
    String extension = FileUtil.getExtension(fileZipInput);
    // The comparison is exact and case-sensitive; a passing file is returned unchanged.
    if (!extension.equals("zip")) {
      throw new SmartException(LRes.getString("FIRMWARE_FILE_ERROR"));
    }
    return fileZipInput;
  }

  private Document getDocument(File fileZipInput) throws Exception {
    InputStream is = null;
    Document documentZip = null;
    // try-with-resources closes the archive after the loop, so parsing must happen inside it while
    // the entry stream is readable. If several entries are named Metadata.xml, the last one parsed
    // wins.
    try (ZipFile zipFile = new ZipFile(fileZipInput)) {
      Enumeration<? extends ZipEntry> entries = zipFile.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        String nameZip = entry.getName();
        System.out.format("Zip file name: %s", nameZip);
        if (entry.getName().equals("Metadata.xml")) {
          is = zipFile.getInputStream(entry);
          SAXReader reader = new SAXReader();
          // Do not resolve external entities or DTDs from the firmware package
          reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
          reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
          documentZip = reader.read(is);
        }
      }
    } catch (Exception ex) {
      Log.info(CLASS_NAME, ex.getMessage());
    }
    if (documentZip == null) {
      throw new SmartException(LRes.getString("FIRMWARE_FILE_ERROR"));
    }
    return documentZip;
  }

  private String getDeviceName(Document documentZipIpnut) throws Exception {
    String deviceNameReading = null;
    // Matches conditions across all rules, visited in document order.
    List<Node> listNodes = documentZipIpnut.selectNodes("/Metadata/MetadataRule/Rule/Conditions/Condition");
    Node node;
    String xml;
    SAXReader reader;
    Document subDocument;
    for (int i = 0; i < listNodes.size(); i++) {
      node = listNodes.get(i);
      // Each condition is serialized and reparsed alone, so the absolute /Condition paths below
      // address only that condition.
      xml = node.asXML();
      reader = new SAXReader();
      subDocument = reader.read(new StringReader(xml));
      Node statementNode = subDocument.selectSingleNode("/Condition/Statement");
      String statement = statementNode.getText();
      // The first condition carrying either statement ends the search, whichever of the two
      // appears first.
      if (statement.equals("FamilyName")) {
        Node valueNode = subDocument.selectSingleNode("/Condition/Value");
        deviceNameReading = valueNode.getText();
        break;
      }
      if (statement.equals("SEModelName")) {
        Node valueNode = subDocument.selectSingleNode("/Condition/Value");
        deviceNameReading = valueNode.getText();
        break;
      }
    }
    if (deviceNameReading == null) {
      throw new SmartException(LRes.getString("FIRMWARE_FILE_ERROR"));
    }
    return deviceNameReading;
  }

}
