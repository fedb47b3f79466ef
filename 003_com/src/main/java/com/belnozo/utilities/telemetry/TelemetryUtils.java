/*
 * Turns a device's identification-command reply into TelemetryParameter entries. The reply is
 * handled as printable text in which the code expects bytes as {0xNN} tokens. trimNoise drops
 * framing tokens and fixed noise pairs and splits the text into records. Each record is matched by
 * its id against statistic properties whose code is "i". printTelemetryTable logs such a list as a
 * fixed-width table.
 */
package com.belnozo.utilities.telemetry;

import com.belnozo.model.data.configuration.JSonStatisticProperties;
import com.belnozo.model.data.telemetry.DeviceNodeType;
import com.belnozo.model.data.telemetry.TelemetryParameter;
import com.belnozo.utilities.Log;

import java.util.ArrayList;
import java.util.List;

import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.StringUtils;

public class TelemetryUtils {
	private static final String CLASS_NAME = TelemetryUtils.class.getSimpleName();

	public static List<TelemetryParameter> parseIdentificationCommand(byte[] iRes) {
		// Converts the raw bytes with SmartUtil.makePrintableString and then uses the text parser.
		String response = SmartUtil.makePrintableString(iRes);
		return parseIdentificationCommand(response);
	}
	
	public static List<TelemetryParameter> parseIdentificationCommand(String printableResponse) {
		// Always returned: a null response fails inside trimNoise and gives an empty list, and any
		// later exception keeps the entries collected before it.
		List<TelemetryParameter> telemetries = new ArrayList<TelemetryParameter>();
	
		try {
			String[] dataArr = trimNoise(printableResponse);
			if (!printableResponse.isEmpty() && dataArr != null) {
				
				List<JSonStatisticProperties.StatisticProperties> statisticProperties = JSonStatisticProperties.statisticProperties;
				// The shared list is loaded on first use; if loading fails the error is logged, no
				// record can match, and the result stays empty.
				if (statisticProperties.size() == 0) {
					try {
						JSonStatisticProperties.loadPropertiesInfo();
						statisticProperties = JSonStatisticProperties.statisticProperties;
					} catch (Exception e) {
						Log.error(CLASS_NAME, e.getMessage());
					}
				}

				for (int i = 0; i < dataArr.length; i++) {
					String teleData = dataArr[i];
					// Leftover {0xNN} tokens are removed, and then only the text after the last
					// "}" is kept, so "x}A12" becomes "A12".
					teleData = teleData.replaceAll("\\{0x[0-9A-Fa-f]{2}\\}", "");
					if (teleData.contains("}")) {
						int last = teleData.lastIndexOf("}");
						teleData = teleData.substring(last + 1);
					}

					if (!teleData.isEmpty()) {
						if (!teleData.contains("!")) {
							// Plain record: the first character is the id and the rest is the
							// value, so "A12" gives id "A" and value "12".
							String propertyId = teleData.substring(0, 1);
							String value = teleData.substring(1);
							
							for (int indexColumn = 0; indexColumn <statisticProperties.size(); indexColumn++) {
								// Only entries with code "i" and an exact id match count, and the
								// first match wins because of the break.
								if (statisticProperties.get(indexColumn).code.equals("i")
										&& statisticProperties.get(indexColumn).id.equals(propertyId)) {
									String property = statisticProperties.get(indexColumn).description;
									propertyId = statisticProperties.get(indexColumn).id.trim();
									TelemetryParameter telemetry = new TelemetryParameter(propertyId, property, value);
									if (telemetry != null) {
										telemetries.add(telemetry);
									}
									break;
								}
							}
						} else {
							// The "!" form is id!linkedDevice!value, so "B!7!42" becomes a
							// linked-device entry; StringUtils.split merges adjacent separators,
							// so "B!!42" has two parts and is skipped.
							String [] teleDataArr = StringUtils.split(teleData, "!");
							if (teleDataArr.length>=3) {
								String propertyId = teleDataArr[0];
								String value = teleDataArr[2];
								String linkedDeviceId = teleDataArr[1];
								
								for (int indexColumn = 0; indexColumn <statisticProperties.size(); indexColumn++) {
									if (statisticProperties.get(indexColumn).code.equals("i")
											&& statisticProperties.get(indexColumn).id.equals(propertyId)) {
										String property = statisticProperties.get(indexColumn).description;
										propertyId = statisticProperties.get(indexColumn).id.trim();
										TelemetryParameter telemetry = new TelemetryParameter(DeviceNodeType.GRADLE_LINKED_DEVICE, linkedDeviceId, propertyId, property, value);
										if (telemetry != null) {
											telemetries.add(telemetry);
										}
										break;
									}
								}
							}
						}
					}
				}
			}
			
		} catch (Exception e) {
			Log.info(CLASS_NAME, "Fail completely parsing indentity command!");
			e.printStackTrace();
		} catch (Throwable e) {
			// errors are swallowed without logging
		}
		
		return telemetries;
	}

	/**
	 * Drops everything up to and including the first {0x01}{0x02}, strips the listed tokens,
	 * returns null when nothing is left, and otherwise splits on {0x03}{0x02}.
	 */
	public static String[] trimNoise(String printableResponse) {
		String marker = "{0x01}{0x02}";
		int index = printableResponse.indexOf(marker);
		if (index != -1) {
			printableResponse = printableResponse.substring(index + marker.length());
		}
		
		printableResponse = printableResponse.replace("{0x01}{0x02}", "");
		printableResponse = printableResponse.replace("{0x03}{0x04}", "");
		//remove noise @P
		printableResponse = printableResponse.replace("@P", "");
		//remove noise (P
		printableResponse = printableResponse.replace("(P", "");
		//remove noise )P
		printableResponse = printableResponse.replace(")P", "");
		//remove noise :P
		printableResponse = printableResponse.replace(":P", "");
		//remove noise ?P
		printableResponse = printableResponse.replace("?P", "");
		printableResponse = printableResponse.replace("{0x01}{0x08}", "");
		printableResponse = printableResponse.replace("{0x03}{0x08}", "");
		printableResponse = printableResponse.replace("{0x10}", "");
		printableResponse = printableResponse.replace("{0x00}", "");
		// The lone {0x01} must be removed after the pairs above; removed earlier, {0x01}{0x08}
		// would leave a stray {0x08}.
		printableResponse = printableResponse.replace("{0x01}", "");

		
		if (printableResponse.isEmpty()) {
			return null;
		}
		
		// Any ";" already in the text also splits records, and the parser skips empty leading
		// records.
		return printableResponse.replace("{0x03}{0x02}", ";").split(";");
	}
	
	public static void printTelemetryTable(List<TelemetryParameter> list) {
		if (list == null || list.isEmpty()) {
			Log.info(CLASS_NAME, "No telemetry data.");
			return;
		}

		// Widths are minimums, because %-Ns pads but never truncates, so long values push later
		// columns right.
		int widthType = 20;
		int widthDeviceId = 10;
		int widthPropertyId = 12;
		int widthProperty = 40;

		// Build the header row
		String header = String.format("|%-" + widthType + "s|%-" + widthDeviceId + "s|%-" + widthPropertyId + "s|%-"
				+ widthProperty + "s", "Type", "DeviceId", "PropertyId", "Property:Value");

		// Build the horizontal separator
		String separator = "-".repeat(header.length()); 

		Log.info(CLASS_NAME, separator);
		Log.info(CLASS_NAME, header);
		Log.info(CLASS_NAME, separator);

		for (TelemetryParameter t : list) {
			String row = String.format("|%-" + widthType + "s|%-" + widthDeviceId + "s|%-" + widthPropertyId + "s|%-"
					+ widthProperty + "s", t.getType(), t.getDeviceId(), t.getPropertyId(),
					t.getProperty() + ":" + t.getValue());
			Log.info(CLASS_NAME, row);
		}
		Log.info(CLASS_NAME, separator);
	}
}
