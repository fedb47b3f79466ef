/*
 * Generates the text of a custom configuration file from the settings currently stored on an FRS
 * device. getCCF writes a header that ends in the system interface block, then interface blocks
 * (only the target interface, or every listed interface with the target last), then a trailer. The
 * trailer selects and saves the target interface and appends the ULE script. Each block makes its
 * interface active on the device, reads every tag back, and turns each tag that is sent to the
 * device and differs from its default into a hex line with a checksum byte and an optional
 * comment. Because building changes the active interface, getCCF writes the initial interface back
 * in a finally block before returning.
 */
package com.belnozo.model.device;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.data.configuration.Interface;
import com.belnozo.utilities.CharsUtil;
import com.belnozo.utilities.Log;
import com.belnozo.utilities.progressMonitorAngular.AngularProgressMonitorInterface;
import com.belnozo.view.jxbrowser.swing.HomePage;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.configuration.SimpleParameter;
import legacy.smart.hhr.configuration.ViewValue;
import legacy.smart.hhr.configuration.parametertype.ParameterIntEnum;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.ule.UleParameter;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;
import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.ArrayUtils;

public class CustomConfigurationFileFRS {
	private static final String CLASS_NAME = CustomConfigurationFileFRS.class.getSimpleName();

	public enum CopyToLevel {
		COPY_TO_USER("Copy to user"),
		COPY_TO_FACTORY("Copy to factory"),
		COPY_TO_USER_AND_FACTORY("Copy to user and factory");

		private final String text;
		CopyToLevel(String val) { text = val; }

		public String toString() { return text; }
	};

	/**
	 * restore() turns these into the interface header prefix: 7FFB when both are true, 7FFC when
	 * only doRestore is true, 0001 when doRestore is false.
	 */
	private boolean doRestore = true;
	private boolean masterRestore = true;  //what type of restore
	/**
	 * Chooses the commit line of every block; getCCF replaces it only in secure mode, so otherwise
	 * it keeps its earlier value.
	 */
	private CopyToLevel copyToLevel = CopyToLevel.COPY_TO_USER;
	private boolean addComments = true;
	/**
	 * Shared by all instances and created on the first getCCF call; stands in for tags that the
	 * master file does not define.
	 */
	public static Parameter defaultParameter = null;

	public CustomConfigurationFileFRS() {
	}
	
	/**
	 * Builds a file with only the system block and the newInterface block.
	 */
	public String getCCF(DeviceManager dm, AngularProgressMonitorInterface monitor, String ule,
			Interface initialInterface, Interface newInterface, String configName, String customerName, String productName, CopyToLevel copyToLevel) throws Exception {
		
		DeviceFRS device = (DeviceFRS) dm.getDevice();
		// setHeader and setInterface look up tags in device.currentconf, so it must be set before
		// any block is built.
		device.currentconf = dm.getConf();

		if (ChromiumEngine.getInstance().IsSecureMode()) {
			this.copyToLevel = copyToLevel;
		}
		if(monitor == null) {
			monitor = HomePage.progressMonitor;
		}

		StringBuffer sb = new StringBuffer();
		if (defaultParameter == null) {
			defaultParameter = new SimpleParameter();
			defaultParameter.setContext("Unknown tag");
		}

		try {
			setHeader(sb, device, configName, customerName, productName);
			setInterface(sb, device, newInterface);
			setTrailer(sb, ule, newInterface);
		} catch (Exception e) {
			Log.debug(CLASS_NAME, e.getMessage());
		} finally {
			//it needs to restore the initial interface since the current one is changed by the generation of the the ccf file
			device.sendReceive(ArrayUtils.addAll(ArrayUtils.addAll(DeviceFRS.WRITE_CONFIGURATION_ITEM, new byte[] { 0, 1 }), SmartUtil.hexStringToByteArray(initialInterface.getValue())));
			// Because this return sits in finally, an exception while building is only logged, and
			// the text written up to that point is returned.
			return sb.toString();
		}
	}

	public String getCCF(DeviceManager dm, AngularProgressMonitorInterface monitor, String ule, 
			Interface initialInterface, Interface newInterface, List<Interface> interfaces, String configName, String customerName, String productName, CopyToLevel copyToLevel) throws Exception {
		
		DeviceFRS device = (DeviceFRS) dm.getDevice();
		device.currentconf = dm.getConf();

		if (ChromiumEngine.getInstance().IsSecureMode()) {
			this.copyToLevel = copyToLevel;
		}
		if(monitor == null) {
			monitor =  HomePage.progressMonitor;
		}

		StringBuffer sb = new StringBuffer();
		if (defaultParameter == null) {
			defaultParameter = new SimpleParameter();
			defaultParameter.setContext("Unknown tag");
		}

		try {
			setHeader(sb, device, configName, customerName, productName);
			setAllInterfaces(sb, monitor, device, interfaces, newInterface);
			setTrailer(sb, ule, newInterface);
		} catch (Exception e) {
			Log.debug(CLASS_NAME, e.getMessage());
		} finally {
			//it needs to restore the initial interface since the current one is changed by the generation of the the ccf file
			device.sendReceive(ArrayUtils.addAll(ArrayUtils.addAll(DeviceFRS.WRITE_CONFIGURATION_ITEM, new byte[] { 0, 1 }), SmartUtil.hexStringToByteArray(initialInterface.getValue())));
			return sb.toString();
		}
	}

	private void setHeader(StringBuffer sb, DeviceFRS device, String configName, String customerName, String productName) throws Exception {
		Date now = new Date();
		// The month name and format follow the default locale.
		String date = new SimpleDateFormat("MMM d, yyyy").format(now);
		String year = new SimpleDateFormat("yyyy").format(now);
		String modelNumber = "";
		String serialNumber = "";
		try {
			modelNumber = device.getModel();
		} catch (Exception ex) {
			Log.debug(CLASS_NAME, "Unable to read model number for CCF header. " + ex.getMessage());
		}
		try {
			serialNumber = device.getSerial();
		} catch (Exception ex) {
			Log.debug(CLASS_NAME, "Unable to read serial number for CCF header. " + ex.getMessage());
		}

		sb.append("CF0X 0070").append("\r\n");
		sb.append("Copyright ").append(ARes.getCompanyName()).append(" ").append(year).append("\r\n");
		sb.append("ID CONFIG,").append(configName).append(",").append(customerName).append(",").append(productName).append(",\r\n");
		sb.append("FC ").append(date).append("\r\n");
		sb.append("# File created by ").append(System.getProperty("user.name")).append("\r\n");
		sb.append("# ").append(ARes.getVersion()).append("\r\n");
		sb.append("# Model Number: ").append(modelNumber).append("\r\n");
		sb.append("# Serial Number: ").append(serialNumber).append("\r\n");
		sb.append("&").append("\r\n");
		
		String masterFilepathFull = device.currentconf.xml;
		// Keeps the text after the last backslash, e.g. "C:\cfg\master.xml" gives "master.xml"; a
		// path without backslashes is kept whole.
		String[] masterFileSplit = masterFilepathFull.split("\\\\");
		String masterFile = masterFileSplit[masterFileSplit.length - 1];
		sb.append("# Master file: ").append(masterFile).append("\r\n");
		sb.append("#").append("\r\n");
		// The system block ends the header, so it always precedes the interface blocks.
		setSystemInterface(sb, device, configName);
	}

	private void setTrailer(StringBuffer sb, String ule, Interface newInterface) {
		sb.append("#-------< Set active interface to " + newInterface.getName() + " and copy to user area >----" + "\r\n");
		// Selects the target interface as the active one, then saves it to the user area whatever
		// copyToLevel is.
		sb.append(addChecksum(DeviceFRS.CI_INTERFACE_TYPE + newInterface.getValue())).append("\r\n");
		sb.append(formatLine(addChecksum("7FFD01"), "Save interface to user area"));
		setULE(sb, ule);
		// A "$" line ends the file after the ULE script.
		sb.append("$").append("\r\n");
	}

	private void setAllInterfaces(StringBuffer sb, AngularProgressMonitorInterface monitor, DeviceFRS device, List<Interface> interfaces, Interface newInterface) throws Exception {
		// Sorts the caller's list in place by interface value, in string order.
		Collections.sort(interfaces, (i1, i2) -> i1.getValue().compareTo(i2.getValue()));

		for (Interface inf : interfaces) {
			// Skips the target interface, which is written last, and 0046, the system interface
			// already written by setHeader.
			if (!newInterface.getValue().contentEquals(inf.getValue()) && !inf.getValue().contentEquals("0046")) {
				monitor.sendMessageToAngular(LRes.getString("WRITE_CCF_IFTYPE") + ": " + inf.getName());
				setInterface(sb, device, inf);
			}
		}

		setInterface(sb, device, newInterface);
	}

	private void setInterface(StringBuffer sb, DeviceFRS device, Interface currentInterface) throws Exception {
		sb.append("# Interface Block The Following Interfaces:").append("\r\n");
		sb.append("#-----<" + currentInterface.getName() + ">-----").append("\r\n");
		sb.append(generateInterfaceHeader(currentInterface));

		// Makes this interface active so that the tags read next belong to it; this is why getCCF
		// restores the initial interface afterwards.
		device.sendReceive(ArrayUtils.addAll(ArrayUtils.addAll(DeviceFRS.WRITE_CONFIGURATION_ITEM, new byte[] { 0, 1 }), SmartUtil.hexStringToByteArray(currentInterface.getValue())));
		ByteBuffer responseBuffer = device.readAllConfigFromDevice();

		// A reply of two bytes or fewer is treated as holding no tags, but the block still gets
		// its commit line. The loop ends only when getNextTagFromBuffer has consumed the buffer.
		if (responseBuffer.remaining() > 2) {
			while (responseBuffer.remaining() > 0) {
				AbstractMap.SimpleEntry<String, String> tagPair = device.getNextTagFromBuffer(responseBuffer);
				String tagName = tagPair.getKey();
				String value = tagPair.getValue();

				Parameter currentParam = device.currentconf.getParameterByCode(tagName);
				String line = null;

				//a NULL currentParam likely represents a parameter that was on the device in the
				//current configuration but is not in the current master file being used
				if (currentParam != null) {
					//centralized tags should not be written by the user but could still be read from the device
					if (currentParam.isCentralized()) {
						// Centralized tags are written only by setSystemInterface, and secure tags
						// are never written in interface blocks.
						Log.debug(CLASS_NAME, "Skipping Centralized Tag Item: " + tagName + " with value: " + value);
					} else if (currentParam.getProtection().contentEquals("SECURE")) {
						Log.debug(CLASS_NAME, "Skipping Secure Tag Item: " + tagName + " with value: " + value);
					} else {
						line = generateConfigFileLine(tagName, value, currentParam);
					}
				} else {
					//include the unknown parameter anyways, using the default parameter details
					Log.debug(CLASS_NAME, "Unknown Tag Item: " + tagName + " with value: " + value);
					// Unknown tags are still emitted, with the comment context "Unknown tag" from
					// defaultParameter.
					line = generateConfigFileLine(tagName, value, defaultParameter);
				}

				if (line != null) {
					sb.append(line);
				}
			}
		}

		sb.append(commit());
		sb.append("#").append("\r\n");
	}

	private void setSystemInterface(StringBuffer sb, DeviceFRS device, String configName) throws Exception {
		boolean secureUser = ChromiumEngine.getInstance().IsSecureMode();

		// Makes interface 0046, the system interface, active before its tags are read.
		device.sendReceive(ArrayUtils.addAll(ArrayUtils.addAll(DeviceFRS.WRITE_CONFIGURATION_ITEM, new byte[] { 0, 1 }), new byte[] { 0, 0x46 }));
		sb.append("#-------< System Interface >-------------------------------" + "\r\n");
		sb.append(formatLine(addChecksum("00010046"), "INTERFACE TYPE: System"));

		//the configuration file name must be 10 chars
		if (configName.length() != 10) {
			// Pads with spaces or cuts to ten characters, e.g. "ABC" becomes "ABC" plus seven
			// spaces, and "ABCDEFGHIJKL" becomes "ABCDEFGHIJ".
			configName = String.format("%-10s", configName);
			configName = configName.substring(0, 10);
		}

		// Ten ASCII characters give twenty hex digits, sent under tag 0060.
		String configIDHex = CharsUtil.asciiStringToHexString(configName);
		String configIDCmd = addChecksum("0060" + configIDHex);
		String configIDLine = formatLine(configIDCmd, "Configuration File ID", configName);
		sb.append(configIDLine);

		ByteBuffer responseBuffer = device.readAllConfigFromDevice();

		if (responseBuffer.remaining() > 2) {
			while (responseBuffer.remaining() > 0) {
				AbstractMap.SimpleEntry<String, String> tagPair = device.getNextTagFromBuffer(responseBuffer);
				String tagName = tagPair.getKey();
				String value = tagPair.getValue();

				Parameter currentParam = device.currentconf.getParameterByCode(tagName);
				String line = null;

				// Only centralized tags belong here; secure ones are written only in secure mode,
				// and every other tag is logged as unknown and left out.
				if (currentParam != null && currentParam.isCentralized()) {
					if (secureUser || !currentParam.getProtection().contentEquals("SECURE")) {
						line = generateConfigFileLine(tagName, value, currentParam);
					} else {
						Log.debug(CLASS_NAME, "Skipping Secure Tag Item: " + tagName + " with value: " + value);
					}
				} else {
					Log.debug(CLASS_NAME, "Unknown Tag Item: " + tagName + " with value: " + value);
				}

				if (line != null) {
					sb.append(line);
				}
			}
		}

		sb.append(commit());
		sb.append("#").append("\r\n");
	}

	private void setULE(StringBuffer sb, String ule) {
		sb.append("#-------< BEGIN ULE SCRIPT >-------------------------------" + "\r\n");
		String[] cmdList = UleParameter.getUleCmdList(ule).toArray(new String[0]);

		for (String cmd : cmdList) {
			cmd = cmd.substring(2); //removing the ULE command
			// Replaces the two removed hex digits with the hex of DeviceFRS.CA_LABEL_EDIT_SCRIPT
			// before the checksum is added.
			cmd = SmartUtil.byteArrayToHexString(DeviceFRS.CA_LABEL_EDIT_SCRIPT) + cmd;
			sb.append(addChecksum(cmd) + "\r\n");
		}

		sb.append("#-------< END ULE SCRIPT >-------------------------------" + "\r\n");
	}

	/**
	 * Returns null, so the caller writes nothing, in four cases: tags 0001 and 0060 (which are
	 * written elsewhere in the file), parameters not sent to the device, and values equal to the
	 * default. A null default never matches. For example, value "01" against default "00" under
	 * tag "0203" yields "020301" plus checksum byte FA.
	 */
	private String generateConfigFileLine(String tagName, String value, Parameter paramDetails) {
		String returnValue = null;

		//tags that should not be included for custom config file creation
		if (!tagName.contentEquals(DeviceFRS.CI_INTERFACE_TYPE) && !tagName.contentEquals("0060")) {
			if (paramDetails != null) {
				if (paramDetails.isSendToDevice()) {
					//skip values equal to the parameter default
					if (paramDetails.getDefaultValue() == null || !value.contentEquals(paramDetails.getDefaultValue())) {
						String tagItem = tagName + value;
						returnValue = addChecksum(tagItem);

						if (addComments) {
							returnValue = formatLine(returnValue, paramDetails.getContext(), getDisplayText(value, paramDetails));
						} else {
							returnValue = returnValue + "\r\n";
						}
					}
				}
			} else {
				//just add the line to the file with no comment
				String tagItem = tagName + value;
				returnValue = addChecksum(tagItem);
				returnValue = returnValue + "\r\n";
			}
		}

		return returnValue;
	}

	private String generateInterfaceHeader(Interface currentInterface) {
		// With both restore flags at their defaults, the line is "7FFB" plus the interface value,
		// commented "Restore from Master Defaults".
		String command = restore() + currentInterface.getValue();
		String comment = "";

		switch (restore()) {
		case "7FFB":
			comment = "Restore from Master Defaults";
			break;
		case "7FFC":
			comment = "Restore from Factory Settings";
			break;
		case "0001":
			comment = "Switch Interface Without Restore";
			break;
		}
		
		return formatLine(addChecksum(command), comment);
	}

	/**
	 * Appends one byte that makes all bytes sum to zero modulo 256; byte addition wraps. For
	 * "7FFD01" the sum is 0x17D and its low byte is 0x7D, so the checksum is 0x83.
	 */
	private String addChecksum(String s) {
		//Compute the checksum
		byte[] bytes = SmartUtil.hexStringToByteArray(s);
		byte chk_sum = 0;
		for (byte b : bytes) {
			chk_sum += b;    
		}    
		chk_sum = (byte)(0 - chk_sum);  

		bytes = ArrayUtils.add(bytes, chk_sum);
		return SmartUtil.byteArrayToHexString(bytes);  
	}

	/**
	 * Pads the command to 30 characters so comments line up; longer commands are not cut.
	 */
	private String formatLine(String command, String comment) {
		return String.format("%-30s # %s\r\n", command, comment);
	}

	/**
	 * Also pads the context to 40 characters and right-aligns the value in 10; these widths are
	 * minimums.
	 */
	private String formatLine(String command, String context, String value) {
		return String.format("%-30s # %-40s : %10s\r\n", command, context, value);
	}

	private String restore() {
		if(doRestore) {
			if(masterRestore) { 
				return "7FFB";
			} else {
				return "7FFC";
			}
		} else {
			return "0001"; 
		}
	}

	/**
	 * COPY_TO_USER uses the default branch, which gives the same 7FFD01 save line as the trailer.
	 */
	private String commit() {
		switch (copyToLevel) {
		case COPY_TO_FACTORY:
			return formatLine(addChecksum("7FFE01"), "Commit interface to factory");
		case COPY_TO_USER_AND_FACTORY:
			return formatLine(addChecksum("7FFF01"), "Commit interface to user AND factory");
		default:
			return formatLine(addChecksum("7FFD01"), "Save interface to user area");
		}
	}

	/**
	 * Turns a hex value into comment text. Type 1 looks up the enumeration's view text, and type
	 * 10 converts hex to decimal (e.g. "1F" gives "31"). Other types drop leading and trailing
	 * "00" pairs (e.g. "0041420000" gives "4142").
	 */
	private String getDisplayText(String value, Parameter paramDetails) {
		String returnValue = "";

		try {
			if (value != null && paramDetails != null) {
				switch (paramDetails.getParamType()) {
				case 1: 
					ParameterIntEnum paramEnum = (ParameterIntEnum) paramDetails;
					ViewValue viewValue = (ViewValue) paramEnum.listForView.get(value);
					returnValue = viewValue.getView();
					break;
				case 10:
					int decimalValue = Integer.parseInt(value, 16);
					returnValue = String.valueOf(decimalValue);
					break;
				default:
					returnValue = value;
					while (returnValue.startsWith("00")) {
						returnValue = returnValue.substring(2);
					}
					while (returnValue.endsWith("00")) {
						returnValue = returnValue.substring(0, returnValue.length() - 2);
					}
					break;
				}
			}
		} catch (Exception e) {
			Log.debug(CLASS_NAME, "Failed to find display text for param: " + paramDetails.getName() + " " + e.toString());
		} finally {
			// Returning from finally means any lookup or parse failure yields an empty string
			// instead of an exception.
			return returnValue;
		}
	}
}
