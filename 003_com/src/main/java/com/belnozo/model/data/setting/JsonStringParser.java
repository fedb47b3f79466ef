/*
 * Settings read from a JSON string and written back as JSON text.
 */
package com.belnozo.model.data.setting;

public interface JsonStringParser {
  public String parse(String objectJsonString);
  public String stringify();
}
