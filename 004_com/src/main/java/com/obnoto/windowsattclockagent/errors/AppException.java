/*
 * Carries a mandatory error code, exposed through HasErrorCode, alongside the usual message and
 * cause; every constructor rejects a null code with NullPointerException.
 */
package com.obnoto.windowsattclockagent.errors;

import java.util.Objects;

/** Base class for runtime application specific exceptions */
public class AppException extends RuntimeException implements HasErrorCode {

  private final String code;

  public AppException(String code) {
    this.code = Objects.requireNonNull(code);
  }

  public AppException(String message, String code) {
    super(message);
    this.code = Objects.requireNonNull(code);
  }

  public AppException(String message, String code, Throwable cause) {
    super(message, cause);
    this.code = Objects.requireNonNull(code);
  }

  @Override
  public String getErrorCode() {
    return this.code;
  }
}
