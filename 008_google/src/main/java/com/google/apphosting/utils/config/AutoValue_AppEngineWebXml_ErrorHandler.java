/*
 * Immutable value holding an error handler's file and optional error code, with a null-checked
 * constructor and field-by-field equals, hashCode and toString.
 */
package com.google.apphosting.utils.config;

import javax.annotation.Nullable;

final class AutoValue_AppEngineWebXml_ErrorHandler extends AppEngineWebXml.ErrorHandler {

  private final String file;
  private final @Nullable String errorCode;

  AutoValue_AppEngineWebXml_ErrorHandler(
      String file,
      @Nullable String errorCode) {
    // The file is required, while errorCode may be null and is stored as given.
    if (file == null) {
      throw new NullPointerException("Null file");
    }
    this.file = file;
    this.errorCode = errorCode;
  }

  @Override
  public String getFile() {
    return file;
  }

  @Override
  public @Nullable String getErrorCode() {
    return errorCode;
  }

  @Override
  public String toString() {
    return "ErrorHandler{"
        + "file=" + file + ", "
        + "errorCode=" + errorCode
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any ErrorHandler implementation can be equal, since the comparison goes through its getters;
    // two null error codes match.
    if (o instanceof AppEngineWebXml.ErrorHandler) {
      AppEngineWebXml.ErrorHandler that = (AppEngineWebXml.ErrorHandler) o;
      return this.file.equals(that.getFile())
          && (this.errorCode == null ? that.getErrorCode() == null : this.errorCode.equals(that.getErrorCode()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Fields are mixed in the same order as equals, and a null errorCode adds 0, so equal values
    // hash alike.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= file.hashCode();
    h$ *= 1000003;
    h$ ^= (errorCode == null) ? 0 : errorCode.hashCode();
    return h$;
  }

}
