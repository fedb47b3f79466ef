package com.obnoto.windowsattclockagent.errors;

/** Interface for errors having error code */
public interface HasErrorCode {

  /**
   * Machine-readable code identifying the error.
   */
  String getErrorCode();
}
