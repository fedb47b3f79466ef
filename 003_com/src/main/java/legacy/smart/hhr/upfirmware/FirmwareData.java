/*
 * The contents of a DFW firmware file (or of the
 * DFW inside a DFX package) and the options of one upgrade run.
 *
 * A DFW file is XML. Its md5 element holds the MD5 that XMLMD5 computes over the rest of the tree.
 * Header elements: device, release, releaseBoot, protocol ("1D-1.0", "1D-1.1", "1D-1.2" or a 2D
 * protocol), pid, museo, linear, usb_kbd, reset_label, maxSpeed, byCradle, validPidCradle,
 * signature, and an optional timeouts element whose children are named after the timeout fields
 * below (values in ms or attempts). Linear firmware holds application and boot elements with block
 * children (attributes label, id, pid, sap, developer_only, version12, version101) whose page
 * children carry an address attribute and hex text; 2D firmware holds one hex element, written to
 * a temporary file (field hex) for the XModem download.
 *
 * <pre>
 * &lt;dfw&gt;&lt;md5&gt;...&lt;/md5&gt;&lt;device&gt;D&lt;/device&gt;&lt;release&gt;1.0&lt;/release&gt;&lt;protocol&gt;1D-1.1&lt;/protocol&gt;
 *   &lt;pid&gt;0x6699&lt;/pid&gt;&lt;linear&gt;true&lt;/linear&gt;
 *   &lt;application&gt;&lt;block label="app" id="0x01" pid="0x6699" sap="610000001"&gt;
 *     &lt;page address="00010000"&gt;0102...&lt;/page&gt;&lt;/block&gt;&lt;/application&gt;
 *   &lt;boot/&gt;&lt;/dfw&gt;
 * </pre>
 */
package legacy.smart.hhr.upfirmware;

import com.belnozo.utilities.Log;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import legacy.smart.hhr.upfirmware.hex.HexPage;
import legacy.smart.util.FileUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.SmartException;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class FirmwareData {
	private static final String CLASS_NAME = FirmwareData.class.getSimpleName();

	/** Boot signature written before a 1D-1.0 boot download when the file asks for it. */
	public static final String addrBootFirm = "00000000";
	public static final String dataBootFirm = "A55A5AA5";

	// file header
	public String deviceName = "";
	public String release = "";
	public String releaseBoot = "";
	public String protocol = "";
	public String pid = "";
	public String reset_label = "";
	public String maxSpeed = "115200";
	public String[] validPidCradle = new String[0];
	public boolean isMuseo = false;
	public boolean linear = true;
	public boolean usb_kbd = false;
	public boolean byCradle = false;
	public boolean sendSignature = false;
	public boolean isDFX = false;
	public DFXReader dfxReader;
	/** 2D firmware: temporary file with the hex text. */
	public File hex;

	// options of the run
	public boolean sendApplication = true;
	public boolean sendBoot = false;
	public boolean sendImageBin = false;
	public boolean sendBackupImageBin = false;
	public boolean checkPid = true;
	public boolean versionControl = true;
	public boolean upgradeFwViaRadio = false;
	public List<String> blockUpgradeFinalStatus = new ArrayList<String>();

	// timeouts (ms) and attempts
	public int resetCommandRetries = 3;
	public int rs232EchoTimeout = 500, rs232EchoAttempt = 10;
	public int rs232JoinTimeout = 1000, rs232JoinAttempt = 5;
	public int rs232JoinBlockTimeout = 2000, rs232JoinBlockAttempt = 3;
	public int rs232VersionTimeout = 1000, rs232VersionAttempt = 3;
	public int rs232DataTimeout = 2000, rs232DataAttempt = 3;
	public int rs232EndTimeout = 5000, rs232EndAttempt = 3;
	public int rs232FlashUpdateTimeout = 60000;
	public int ethernetEchoTimeout = 500, ethernetEchoAttempt = 10;
	public int ethernetJoinTimeout = 1000, ethernetJoinAttempt = 5;
	public int ethernetJoinBlockTimeout = 2000, ethernetJoinBlockAttempt = 3;
	public int ethernetVersionTimeout = 1000, ethernetVersionAttempt = 3;
	public int ethernetDataTimeout = 2000, ethernetDataAttempt = 3;
	public int ethernetEndTimeout = 5000, ethernetEndAttempt = 3;
	public int ethernetFlashUpdateTimeout = 60000;
	public int usbhidEchoTimeout = 500, usbhidEchoAttempt = 10;
	public int usbhidJoinTimeout = 1000, usbhidJoinAttempt = 5;
	public int usbhidJoinBlockTimeout = 2000, usbhidJoinBlockAttempt = 3;
	public int usbhidVersionTimeout = 1000, usbhidVersionAttempt = 3;
	public int usbhidDataTimeout = 2000, usbhidDataAttempt = 3;
	public int usbhidEndTimeout = 5000, usbhidEndAttempt = 3;
	public int usbhidEndTimeoutLinux = 10000;
	public int usbhidFlashUpdateTimeout = 60000;

	private final List<FirmwarePage> applicationPages = new ArrayList<FirmwarePage>();
	private final List<FirmwarePage> bootPages = new ArrayList<FirmwarePage>();
	/** Temporary files and folders made while reading (under .../barcode/&lt;id&gt;/). */
	private final List<String> dataPaths = new ArrayList<String>();
	private final File workDir;
	private String md5 = "";
	private Document document;

	/**
	 * Reads a DFW file, or a DFX package (a zip whose MANIFEST names the DFW). With checkMD5 the MD5
	 * stored in the file must match its contents, else SmartException.
	 */
	public FirmwareData(File file, boolean checkMD5) throws Exception {
		workDir = new File(FileUtil.barcodeTempDir + "barcode" + File.separator + UUID.randomUUID());
		File dfw = file;
		if (isZip(file)) {
			isDFX = true;
			// unpacked inside the work folder, so that the callers' clean-up removes it
			File copy = new File(workDir, file.getName());
			FileUtil.copyFile(file, copy, true, true);
			dataPaths.add(copy.getAbsolutePath());
			dfxReader = new DFXReader().read(copy);
			if (dfxReader.isError()) {
				return;
			}
			dfw = new File(dfxReader.getFileDFW());
		} else {
			dfxReader = new DFXReader();
			dfxReader.setFileDFW(file.getAbsolutePath());
			dfxReader.setNameDFW(file.getName());
		}
		read(dfw, checkMD5);
	}

	private static boolean isZip(File f) throws java.io.IOException {
		byte[] b = FileUtil.readByteFully(f);
		return b.length > 3 && b[0] == 'P' && b[1] == 'K' && b[2] == 3 && b[3] == 4;
	}

	private void read(File dfw, boolean checkMD5) throws Exception {
		SAXReader reader = new SAXReader();
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		try {
			document = reader.read(dfw);
		} catch (DocumentException ex) {
			throw new SmartException(LRes.getString("FIRMWARE_FILE_ERROR"), ex);
		}
		Element root = document.getRootElement();
		md5 = StringUtils.trimToEmpty(root.elementText("md5"));
		if (checkMD5 && !isMD5OK(md5)) {
			throw new SmartException(LRes.getString("FIRMWARE_FILE_ERROR") + " (md5)");
		}
		deviceName = text(root, "device", deviceName);
		release = text(root, "release", release);
		releaseBoot = text(root, "releaseBoot", releaseBoot);
		protocol = text(root, "protocol", protocol);
		pid = text(root, "pid", pid);
		reset_label = text(root, "reset_label", reset_label);
		maxSpeed = text(root, "maxSpeed", maxSpeed);
		isMuseo = Boolean.parseBoolean(text(root, "museo", "false"));
		linear = Boolean.parseBoolean(text(root, "linear", "true"));
		usb_kbd = Boolean.parseBoolean(text(root, "usb_kbd", "false"));
		byCradle = Boolean.parseBoolean(text(root, "byCradle", "false"));
		sendSignature = Boolean.parseBoolean(text(root, "signature", "false"));
		String cradle = text(root, "validPidCradle", "");
		validPidCradle = cradle.isEmpty() ? new String[0] : cradle.split("[,;\\s]+");

		Element timeouts = root.element("timeouts");
		if (timeouts != null) {
			for (Element t : timeouts.elements()) {
				setTimeout(t.getName(), t.getTextTrim());
			}
		}

		int index = 0;
		index = readBlocks(root.element("application"), applicationPages, index);
		readBlocks(root.element("boot"), bootPages, index);

		Element hexE = root.element("hex");
		if (hexE != null) {
			workDir.mkdirs();
			hex = new File(workDir, "hex.txt");
			FileUtil.writeEntireFile(hex, hexE.getText());
			dataPaths.add(hex.getAbsolutePath());
		}
		Log.info(CLASS_NAME, "read " + dfw.getName() + ": " + deviceName + " " + release + " " + protocol + " pid " + pid
				+ ", " + applicationPages.size() + " application and " + bootPages.size() + " boot blocks");
	}

	private void setTimeout(String name, String value) throws SmartException {
		try {
			Field f = FirmwareData.class.getField(name);
			if (f.getType() != int.class || !(name.endsWith("Timeout") || name.endsWith("Attempt")
					|| name.endsWith("Retries") || name.endsWith("Linux"))) {
				throw new NoSuchFieldException(name);
			}
			f.setInt(this, Integer.parseInt(value));
		} catch (NoSuchFieldException | NumberFormatException | IllegalAccessException ex) {
			throw new SmartException(LRes.getString("FIRMWARE_FILE_ERROR") + " (timeouts/" + name + ")");
		}
	}

	private int readBlocks(Element parent, List<FirmwarePage> pages, int index) throws SmartException {
		if (parent == null) {
			return index;
		}
		for (Element b : parent.elements("block")) {
			FirmwarePage fp = new FirmwarePage(index++, b.attributeValue("id"), b.attributeValue("pid", pid),
					b.attributeValue("sap"), b.attributeValue("label", parent.getName().equals("boot") ? "boot" : "app"));
			fp.setDeveloper_only(b.attributeValue("developer_only", "false"));
			fp.setBlockVersion12(b.attributeValue("version12", ""));
			fp.setBlockVersion101(b.attributeValue("version101", ""));
			for (Element p : b.elements("page")) {
				try {
					long address = Long.parseLong(p.attributeValue("address", "0"), 16);
					int size = Integer.parseInt(p.attributeValue("blockSize", String.valueOf(HexPage.DEFAULT_BLOCK_SIZE)));
					fp.getHPages().add(new HexPage(address, p.getText(), size));
				} catch (IllegalArgumentException ex) {
					throw new SmartException(LRes.getString("FIRMWARE_FILE_ERROR") + " (" + fp + ": " + ex.getMessage() + ")");
				}
			}
			pages.add(fp);
		}
		return index;
	}

	private static String text(Element root, String name, String def) {
		Node n = root.element(name);
		return n == null ? def : StringUtils.trimToEmpty(n.getText());
	}

	/** MD5 stored in the file. */
	public String getMD5() {
		return md5;
	}

	/**
	 * True when md5 (for example the one of a macro) is the MD5 of this file's contents, computed
	 * by XMLMD5 over everything but the md5 element.
	 */
	public boolean isMD5OK(String md5) throws DocumentException {
		if (document == null) {
			throw new DocumentException("no firmware document");
		}
		List<String> scratch = new ArrayList<String>();
		boolean ok = StringUtils.isNotBlank(md5) && new XMLMD5(scratch).testMD5(document, md5);
		for (String s : scratch) {
			new File(s).delete();
		}
		return ok;
	}

	public List<FirmwarePage> getApplicationPages() {
		return applicationPages;
	}

	public List<FirmwarePage> getBootPages() {
		return bootPages;
	}

	public int getApplicationNumBlock() {
		int n = 0;
		for (FirmwarePage fp : applicationPages) {
			n += fp.getNumBlock();
		}
		return n;
	}

	public int getBootNumBlock() {
		int n = 0;
		for (FirmwarePage fp : bootPages) {
			n += fp.getNumBlock();
		}
		return n;
	}

	/** Temporary files made while reading; the callers delete their folders when done. */
	public List<String> getDataPaths() {
		return dataPaths;
	}

	/**
	 * Connection line for a port name: a full line is kept as it is; a bare port gets 9600 baud for
	 * linear firmware and 115200 otherwise, N-8-1 ("COM3" gives "RS232:COM3:9600:N:8:1").
	 */
	public String getDefaultConnectionLine(String port) {
		if (port == null || port.startsWith("RS232") || port.startsWith("ETHERNET") || port.contains(":")) {
			return port;
		}
		return "RS232:" + port + ":" + (linear ? "9600" : "115200") + ":N:8:1";
	}

	/** -testdfw of the legacy start: reads the DFW files named by the system property "testdfw". */
	public static void testDFW() {
		for (String f : StringUtils.split(System.getProperty("testdfw", ""), File.pathSeparator)) {
			try {
				FirmwareData fd = new FirmwareData(new File(f), true);
				Log.info(CLASS_NAME, f + ": ok, md5 " + fd.getMD5());
			} catch (Exception ex) {
				Log.error(CLASS_NAME, f + ": " + ex.getMessage());
			}
		}
	}
}
