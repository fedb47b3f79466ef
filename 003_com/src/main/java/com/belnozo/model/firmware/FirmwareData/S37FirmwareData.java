/*
 * A Motorola S-record (S37) firmware file and the values of its header. The header is the block of
 * S0 records at the top of the file; their data bytes are ASCII text holding "TAG=value" items
 * separated by ';' (tags PID, App, Cfg, SWID, HHS_SWID, HHS_PID), for example S0 data
 * "PID=4012;App=610012345;Cfg=CFG01". DATFirmwareData reads the same header from a DAT file through
 * the lookups here.
 */
package com.belnozo.model.firmware.FirmwareData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import legacy.smart.util.LRes;
import legacy.smart.util.SmartException;

public class S37FirmwareData {
  public String pid;
  public String release;
  public File fileS37;
  public boolean checkPid = true;
  public String hhsSwid;
  public String hhsPassthroughPid;
  private String configId = null;

  protected S37FirmwareData() {
  }

  public S37FirmwareData(File fileS37) throws Exception {
    this.fileS37 = fileS37;
    ArrayList<String> hdrStr = new ArrayList<String>();
    try (BufferedReader br = new BufferedReader(new FileReader(fileS37))) {
      String line;
      while ((line = br.readLine()) != null) {
        if (line.startsWith("S0")) {
          hdrStr.add(line);
        } else if (!line.isBlank()) {
          break;
        }
      }
    }
    pid = getHeaderData(hdrStr, "PID");
    if (pid == null) {
      throw new SmartException(LRes.getString("FIRMWARE_FILE_ERROR"));
    }
    release = getHeaderData(hdrStr, "App");
    configId = getHeaderData(hdrStr, "Cfg");
    hhsSwid = getHhsSwid(hdrStr);
    hhsPassthroughPid = getHHSPassthroughPid(hdrStr);
  }

  /** Text of a header line: the data bytes of its S0 record as ASCII (the line itself if it is none). */
  private static String headerText(String line) {
    int i = line.indexOf("S0");
    String rec = line.substring(i + 2).trim();
    // count (1 byte), address (2 bytes), data, checksum (1 byte)
    if (rec.length() >= 8 && rec.matches("[0-9A-Fa-f]+") && rec.length() % 2 == 0) {
      StringBuilder sb = new StringBuilder();
      for (int p = 6; p + 2 < rec.length(); p += 2) {
        int c = Integer.parseInt(rec.substring(p, p + 2), 16);
        if (c != 0) {
          sb.append((char) c);
        }
      }
      return sb.toString();
    }
    return line;
  }

  /** Value of the tag in the header lines ("PID" finds "PID=4012"), or null. */
  protected String getHeaderData(ArrayList<String> hdrStr, String tag) {
    Pattern p = Pattern.compile("(?:^|[;,\\s])" + Pattern.quote(tag) + "\\s*[=:]\\s*([^;,\\s]+)");
    for (String line : hdrStr) {
      Matcher m = p.matcher(headerText(line));
      if (m.find()) {
        return m.group(1);
      }
    }
    return null;
  }

  /** Software id of the handheld that an FRS passes the firmware through to. */
  protected String getHhsSwid(ArrayList<String> hdrStr) {
    return getHeaderData(hdrStr, "HHS_SWID");
  }

  /** PID of the passthrough product (its second character tells the product type). */
  protected String getHHSPassthroughPid(ArrayList<String> hdrStr) {
    return getHeaderData(hdrStr, "HHS_PID");
  }

  public String getConfigId() {
    return configId;
  }

  public void setConfigId(String configId) {
    this.configId = configId;
  }
}
