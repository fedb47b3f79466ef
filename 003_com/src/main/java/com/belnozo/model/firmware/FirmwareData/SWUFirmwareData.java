/*
 * Opens an SWU package as a cpio archive, reads its sw-description entry and records the FRS
 * version string found there. The constructor runs checkSWU once. checkSWU walks every archive
 * entry, gathers and logs the text of the sw-description entry, and finally requires that text,
 * with whitespace stripped, to contain a fresco, apollo or gemini block. The constructor does not
 * act on the boolean result, so a failed check shows only in the log and in release left null or
 * empty.
 */
package com.belnozo.model.firmware.FirmwareData;

import com.belnozo.utilities.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import legacy.smart.util.LRes;

import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry;
import org.apache.commons.compress.archivers.cpio.CpioArchiveInputStream;

public class SWUFirmwareData {

  private static final String CLASS_NAME = SWUFirmwareData.class.getSimpleName();

  private File fileSWU;
  private String release;

  public SWUFirmwareData(File fileSWU) throws Exception {
    this.fileSWU = fileSWU;
    checkSWU();
  }

  // Validates the SWU and reads the FRS version from its sw-description entry
  private boolean checkSWU() throws Exception {
    String sDesc = "";
    try (CpioArchiveInputStream cpioInputStream = new CpioArchiveInputStream(new FileInputStream(fileSWU))) {
      CpioArchiveEntry cpioEntry = cpioInputStream.getNextCPIOEntry();
      StringBuilder sb = new StringBuilder();
      String curr;
      while (cpioEntry != null) {

        if (cpioEntry.getName().equals("sw-description")) {
          if (!cpioEntry.isDirectory()) {
            byte[] buffer = new byte[1024];
            int nNumberOfBytesRead = 0;
            // Reads 1024-byte chunks until read returns a negative count. Each chunk is decoded
            // and appended, and the text gathered so far is searched for the key.
            while ((nNumberOfBytesRead = cpioInputStream.read(buffer, 0, buffer.length)) >= 0) {
              curr = new String(buffer, 0, nNumberOfBytesRead);
              sb.append(curr);
              if (sb.indexOf("FRS_VERSION_STRING") >= 0) {
                release = getFRSVersion(sb.toString());
              }
              Log.info(CLASS_NAME, curr);
            }
          }

        }

        cpioEntry = cpioInputStream.getNextCPIOEntry();
      }

      sDesc = sb.toString();
      // Stripping all whitespace lets text such as "fresco = {" match the compact "fresco={"
      // markers tested below.
      sDesc = sDesc.replaceAll("\\s+", "");
    } catch (Throwable throwable) {
      Log.error(CLASS_NAME, LRes.getString("FIRMWARE_UPDATE_SWU_VALIDATION_FAIL"));
      return false;
    }

    if (!sDesc.contains("fresco={") && !sDesc.contains("apollo={")
        && !sDesc.contains("gemini={")) {
      Log.error(CLASS_NAME, "\"fresco={\" not present in SWU sw-description file.");
      Log.error(CLASS_NAME, LRes.getString("FIRMWARE_UPDATE_SWU_VALIDATION_FAIL"));
      return false;
    }

    return true;
  }

  public String getFRSVersion(String line) {
    // A leading # and a double-quoted value are required: # FRS_VERSION_STRING = "4.1" yields 4.1,
    // and text with no match yields an empty string.
    Pattern pattern = Pattern.compile("#\\s*FRS_VERSION_STRING\\s*=\\s*\"([^\"]+)\"");

    Matcher matcher = pattern.matcher(line);

    if (matcher.find()) {
      return matcher.group(1);
    }

    return "";
  }

  public String getRelease() {
    return this.release;
  }

  public void setRelease(String version) {
    this.release = version;
  }


}
