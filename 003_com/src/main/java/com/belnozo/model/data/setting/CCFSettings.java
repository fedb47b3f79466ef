/*
 * Holds the interface command for custom configuration settings and converts it to and from JSON.
 * parse keeps the "interfaceCommand" string of a JSON object, while stringify asks the device
 * through isUseM00Device and writes "m00" or "mxx". isUseM00Device sends "$!", takes the nine
 * characters that start at the first "61" in the reply, and returns false only when they match an
 * entry of the semicolon-separated "oldCmZero" resource. Any exception there returns true.
 */
package com.belnozo.model.data.setting;

import com.belnozo.utilities.Log;

import legacy.smart.hhr.device.DeviceMuseo;
import legacy.smart.util.ARes;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class CCFSettings implements JsonStringParser {
  private static final String CLASS_NAME = CCFSettings.class.getSimpleName();

  private String interfaceCommand = "";

  private DeviceMuseo device;

  public CCFSettings(DeviceMuseo deviceMuseo) {
    device = deviceMuseo;
  }

  @Override
  public String parse(String objectJsonString) {
    JSONParser parser = new JSONParser();
    try {
      JSONObject jsonObj = (JSONObject) parser.parse(objectJsonString);
      // A missing key stores null; a parse error keeps and returns the earlier value.
      interfaceCommand = (String) jsonObj.get("interfaceCommand");
    } catch (ParseException ex) {
      Log.error(CLASS_NAME, ex.getMessage());
    }
    return interfaceCommand;
  }

  @Override
  public String stringify() {
    String out = "{\"interfaceCommand\":\"mxx\"}";
    if (isUseM00Device()) out = "{\"interfaceCommand\":\"m00\"}";
    return out;
  }

  public String getInterfaceCommand() {
    return interfaceCommand;
  }

  public boolean isUseM00Device() {

		try {

			String version = device.sendReceive("$!");
			int startindex = version.indexOf("61");
			String deviceSapNumber = version.substring(startindex, startindex + 9);
			String[] deviceSAPnumber = StringUtils.split(ARes.getString("oldCmZero"), ";");

			for (int i = 0; i < deviceSAPnumber.length; i++) {
				if (deviceSapNumber.equals(deviceSAPnumber[i])) {
					return false;
				}
			}
			return true;

		} catch (Exception e) {
			Log.info(CLASS_NAME, "Exception in returnDeviceWithM00 " + e.toString() + "\n");
			return true;
		}

	}
}
