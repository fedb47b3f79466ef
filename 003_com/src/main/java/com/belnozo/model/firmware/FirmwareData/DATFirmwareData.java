/*
 * Reads the header block at the top of a DAT firmware file and keeps the values found there, on
 * top of the S37FirmwareData base. The constructor collects the leading lines that contain "000S0"
 * and closes the file. It then hands those lines to inherited lookups keyed by tags such as PID,
 * App, Cfg and SWID. The other members are plain accessors over the extracted values and the
 * source file.
 */
package com.belnozo.model.firmware.FirmwareData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

public class DATFirmwareData extends S37FirmwareData {
  private String pid;
  private String release;
  private String configId = null;
  private File fileDAT;
  private boolean checkPid = true;
  private String frsSwid;
  private String hhsSwid;
  private String hhsPassthroughPid;
  
  public boolean isCheckPid() {
    return checkPid;
  }

  public void setCheckPid(boolean checkPid) {
    this.checkPid = checkPid;
  }

  public File getFileDAT() {
    return fileDAT;
  }

  public void setFileDAT(File fileDAT) {
    this.fileDAT = fileDAT;
  }

  public String getPid() {
    return pid;
  }

  public void setPid(String pid) {
    this.pid = pid;
  }

  public String getRelease() {
    return release;
  }

  public void setRelease(String release) {
    this.release = release;
  }


  public DATFirmwareData(File fileDat) throws Exception {

    fileDAT = fileDat;
    BufferedReader br = new BufferedReader(new FileReader(fileDAT));
    String line;
    ArrayList<String> hdrStr = new ArrayList<String>();
    // The reader is closed in finally, so a failed read still releases the file before the
    // exception leaves the constructor.
    try {
      while ((line = br.readLine()) != null) {
        // Collection stops at the first line without the marker, so only a contiguous block at the
        // top counts. If the very first line lacks it, the list stays empty for every lookup
        // below.
        if (line.contains("000S0")) {
          hdrStr.add(line);
        } else
          break;
      }
    } finally {
      br.close();
    }

    // All lookups run after the file is closed and see only the collected header lines.
    pid = getHeaderData(hdrStr, "PID");
    release = getHeaderData(hdrStr, "App");
    configId = getHeaderData(hdrStr, "Cfg");
    frsSwid = getHeaderData(hdrStr, "SWID");
    hhsSwid = getHhsSwid(hdrStr);
    hhsPassthroughPid = getHHSPassthroughPid(hdrStr);
  }

  @Override
  public String getConfigId() {
    return configId;
  }

  @Override
  public void setConfigId(String configId) {
    this.configId = configId;
  }
  
  public String getFrsSwid() {
    return frsSwid;
  }

  public void setFrsSwid(String frsSwid) {
    this.frsSwid = frsSwid;
  }
  
  public String getHhsSwid() {
    return hhsSwid;
  }

  public void setHhsSwid(String hhsSwid) {
    this.hhsSwid = hhsSwid;
  }
  
  public String getHhsPassthroughPid() {
    return hhsPassthroughPid;
  }

  public void setHhsPassthroughPid(String hhsPassthroughPid) {
    this.hhsPassthroughPid = hhsPassthroughPid;
  }


}
