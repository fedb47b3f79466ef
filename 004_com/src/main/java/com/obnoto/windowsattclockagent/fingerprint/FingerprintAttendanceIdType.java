/*
 * Gives each type the prefix that marks an attendance id as that type. recognize tests the
 * prefixes in declaration order and returns the first match, or null if none matches.
 */
package com.obnoto.windowsattclockagent.fingerprint;

public enum FingerprintAttendanceIdType {

  FINGERPRINT("fingerprint:"),
  FINGERPRINT_XYT("fingerprintxyt:"),
  FINGERPRINT_ANSI("fingerprintansi:"),
  FINGERPRINT_ISO("fingerprintiso:");

  private final String prefix;

  private FingerprintAttendanceIdType(String prefix) {
    this.prefix = prefix;
  }

  public boolean matches(String attendanceId) {
    return attendanceId != null && attendanceId.startsWith(this.prefix);
  }

  public String addPrefix(String fingerprintHash) {
    return this.prefix + fingerprintHash;
  }

  /**
   * Cuts by prefix length without checking the prefix itself, so callers should check matches
   * first; for example, FINGERPRINT_ISO turns 'fingerprintiso:ab12' into 'ab12'.
   */
  public String removePrefix(String attendanceId) {
    return attendanceId == null || attendanceId.length() < this.prefix.length()
        ? null
        : attendanceId.substring(this.prefix.length());
  }

  /** Recognize a fingerprint type based on given attendance id */
  public static FingerprintAttendanceIdType recognize(String attendanceId) {
    for (FingerprintAttendanceIdType type : FingerprintAttendanceIdType.values()) {
      if (type.matches(attendanceId)) {
        return type;
      }
    }

    return null;
  }
}
