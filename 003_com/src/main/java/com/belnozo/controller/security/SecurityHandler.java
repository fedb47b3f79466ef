/*
 * Builds and checks a machine-bound key. getUnprocessedComputerToken reads a volume identifier
 * from a shell command (`df /dev` on Linux, `vol C:` otherwise), strips dashes and hex-encodes it.
 * isValidKey hex-decodes a supplied key, unscrambles it with a chained XOR and compares the
 * re-encoded result with such a token.
 */
package com.belnozo.controller.security;

import com.belnozo.utilities.CharsUtil;
import com.belnozo.utilities.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Provides methods to key response check
 */
public class SecurityHandler {
  private static final String CLASS_NAME = SecurityHandler.class.getSimpleName();

  /**
   * Returns true only when the unscrambled key, hex-encoded again, has exactly the same characters
   * as the token. Any exception, such as a malformed hex key, is logged and turns into false.
   */
  public static boolean isValidKey(String key, String token) {
    try {
      String tempKey = CharsUtil.hexStringToAscii(key);
      String responseKey = decryptKey(tempKey);
      responseKey = CharsUtil.asciiStringToHexString(responseKey);
      // A null token throws here, and the catch below turns that into false.
      if (!token.contentEquals(responseKey)) {
        return false;
      }
    } catch (Exception ex) {
      Log.debug(CLASS_NAME, "Failed to verify security key against computer token.");
      return false;
    }
    return true;

  }


  /**
   * Decrypt the key
   *
   * @param incomingKey the encrypted key
   * @return the decrypted key, or an empty string for a null or empty key
   */
  private static String decryptKey(String incomingKey) {
    String outKey = "";
    byte rotationConstant = 42;
    if (incomingKey != null && incomingKey.length() != 0) {
      char c;
      // The rolling value starts at (42*42+1) & 0xff = 1765 & 255 = 229 and is squared plus one,
      // masked to 8 bits, after each later character.
      int rotationC = ((rotationConstant * rotationConstant + 1) & 0xff);
      c = (char) (incomingKey.charAt(0) ^ rotationC);
      StringBuilder outSb = new StringBuilder(incomingKey.length());
      outSb.append(c);
      for (int i = 1; i < incomingKey.length(); i++) {
        // Each character after the first is also XORed with the previous output character, so
        // every output character depends on all the output before it.
        c = (char) ((incomingKey.charAt(i) ^ outSb.charAt(i - 1)) ^ rotationC);
        rotationC = ((rotationC * (rotationC) + 1) & 0xff);
        outSb.append(c);
      }
      outKey = outSb.toString();
    }
    return outKey;
  }

  private static String getVolumeSerial() throws Exception {
    String line = null;
    String serial = null;

    // Read C volume serial on Windows
    Process proc = Runtime.getRuntime().exec("cmd /c vol C:");
    try (BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
      while ((line = in.readLine()) != null) {
        String[] strings = line.split(" ");
        for (String string : strings) {
          int length = string.length();
          // A 9-character word such as "ABCD-1234" is taken whole. In a longer word, the 4
          // characters on each side of the first dash are cut out.
          if (length >= 9 && string.contains("-")) {
            if (length == 9) {
              serial = string;
              break;
            }
            else {
              int index = string.indexOf((int) '-');
              // These bounds keep index-4 and index+5 inside the word, so substring cannot throw.
              if (index >= 4 && index <= length - 5) {
                serial = string.substring(index - 4, index + 5);
                break;
              }
            }
          }
        }
        if (serial != null) {
          break;
        }
      }
    }
    return serial;
  }

  private static String getDevVolume() throws Exception {
    String line = null;
    String volume = null;
    int count = 1;

    // Read the /dev volume on Linux
    Process proc = Runtime.getRuntime().exec("df /dev");
    try (BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
      while ((line = in.readLine()) != null) {
        // Skips the header line of the df output and reads only the first data line, taking its
        // second whitespace-separated column.
        if (count == 2) {
          String[] strings = line.split("\\s+");
          int length = strings[1].length();
          if (length >= 8) {
            volume = strings[1].substring(0, 8);
          } else {
            volume = strings[1];
            // A short column is padded with '0' on the right, so "12345" becomes "12345000".
            while (volume.length() < 8) {
              volume += "0";
            }
          }
          break;
        }
        count++;
      }
    }
    return volume;
  }

  /**
   * @return the computer token as a hex string, built from the volume serial
   * @throws Exception if no volume serial could be found
   */
  public static String getUnprocessedComputerToken() throws Exception {
    String asciiToken = null;
    if (System.getProperty("os.name").toLowerCase().contains("linux")) {
      // handle linux machine
      asciiToken = getDevVolume();

    } else {
      // do windows machine procedures
      asciiToken = getVolumeSerial();
    }
    if (asciiToken != null) {
      // "ABCD-1234" becomes "ABCD1234" before hex encoding, so the dash never appears in the
      // token.
      asciiToken = asciiToken.replace("-", "");
      asciiToken = CharsUtil.asciiStringToHexString(asciiToken);
      return asciiToken;
    } else {
      throw new Exception("Unable to find C volume serial number");
    }
  }

}
