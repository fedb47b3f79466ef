/*
 * Drives one firmware-upgrade tab shown in an embedded browser page. It fills labels, checkboxes
 * and port options from the loaded firmware data, and it builds a macro XML document from the
 * options the user has chosen. Each setupGui method handles one file kind and reads the mJxElement
 * fields, upgradeConfigItems and upgradeButtonItems, so those must be populated before setup runs.
 * Extra config rows are created by calling a page JavaScript function, then found by the id they
 * were given and registered in upgradeConfigItems. generateMacroDoc later reads checkbox states
 * back through the same id patterns, and generateXMLConfig writes that document to a file the user
 * picks.
 */
package com.belnozo.model.firmware;
import com.belnozo.controller.macro.MacroConfigManager;
import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.firmware.FirmwareData.S37FirmwareData;
import com.belnozo.model.firmware.FirmwareData.ZipFirmwareData;
import com.belnozo.model.firmware.FirmwareEnum.UpgradeItemType;
import com.belnozo.model.firmware.configuration.UpgradeConfigItem;
import com.belnozo.utilities.Log;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.frame.Frame;
import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import legacy.smart.hhr.upfirmware.FirmwareData;
import legacy.smart.hhr.upfirmware.FirmwarePage;
import legacy.smart.util.LRes;

public class FwuTab {

	private static final String CLASS_NAME = FwuTab.class.getSimpleName();

	/**
	 * Suffix joined to every element id this tab builds or looks up, such as configItem_checkPid_
	 * + id or inputFWUCheck…_ + id, so ids built with different values of id stay distinct on the
	 * page.
	 */
	public String id;

	// Html tab container
	private Frame PAGE_FRAME = null;
	/**
	 * Searched by id for the tab container and the Save Macro button, while PAGE_FRAME runs page
	 * JavaScript; both must be assigned before addMoreConfigItemsForDFW or setupGuiDFW run.
	 */
	private Element PAGE_ELEMENT = null;

	// File Data
	private FirmwareData firmwareData = null;
	private S37FirmwareData s37FirmwareData = null;
	private ZipFirmwareData zipFirmwareData = null;
	/**
	 * Holds the loaded file itself; every setupGui method reads its name into the load-file input,
	 * whatever the file kind.
	 */
	private File dfwFirmwareData = null;

	// HashMap contain all config items of Tab
	private LinkedHashMap<String, UpgradeConfigItem> upgradeConfigItems = new LinkedHashMap<String, UpgradeConfigItem>();

	// HashMap contain all button items of Tab
	private LinkedHashMap<String, UpgradeConfigItem> upgradeButtonItems = new LinkedHashMap<String, UpgradeConfigItem>();

	// Html element
	private Element mJxElementInputLoadFile = null;
	private Element mJxElementLblDevice = null;
	private Element mJxElementTabName = null;
	private Element mJxElementLblSwRelease = null;
	private Element mJxElementLblBootVersion = null;
	private Element mJxElementLblPID = null;
	private Element mJxElementInputCheckApp = null;
	private Element mJxElementInputCheckBoot = null;
	private Element mJxElementInputCheckAppEth = null;
	private Element mJxElementInputCheckBackupEth = null;
	private Element mJxElementSelectPort = null;
	private Element mJxElementBtnUpgradeViaUSB = null;
	private Element mJxElementBtnUpgradeViaRS232NonSTD = null;
	private Element mElementSelectHost = null;
	private Element mJxElementInputHost = null;
	private Element mJxElementBtnUpgradeViaEth = null;
	private Element mJxElementBtnRemoteUpgradeViaEth = null;

	/**
	 * Id of the container div that addMoreConfigItemsForDFW looks up; when no element matches,
	 * ifPresent skips all extra row creation.
	 */
	private String htmlTabContainerId = "";
	/**
	 * Read once when the object is built; the boolean is a copy, so a later change of mode in the
	 * engine does not reach this tab.
	 */
	private boolean isDeveloperMode = ChromiumEngine.getInstance().IsDeveloperMode();

	/**
	 * In the shown code this is only ever cleared, in setupGuiDFW when a linear image has no boot
	 * blocks.
	 */
	private boolean isBootUpgraded = false;

	/**
	 * This method generates a macro XML document based on the firmware data and
	 * configuration options set in the FwuTab object.
	 * 
	 * @return The generated XML document or NULL if an error occurred.
	 */
	public org.w3c.dom.Document generateMacroDoc() {
		// Any exception, including one from a null firmwareData, is logged and becomes a null
		// return, so callers must handle null.
		try {
			// Create a new instance of DocumentBuilderFactory.
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

			// Create a DocumentBuilder.
			final DocumentBuilder builder = factory.newDocumentBuilder();

			// Create a new XML document.
			final org.w3c.dom.Document doc = builder.newDocument();

			// Create the root element and its sub-elements.
			final org.w3c.dom.Element rootElement = doc.createElement("firmwareUpgradeConfig");
			// Sub-elements are created here but appended in the order product, release, protocol,
			// md5, and that append order is the order they take in the output.
			final org.w3c.dom.Element md5Element = doc.createElement("md5");
			final org.w3c.dom.Element protocolElement = doc.createElement("protocol");
			final org.w3c.dom.Element releaseElement = doc.createElement("release");
			final org.w3c.dom.Element productElement = doc.createElement("product");

			// Append the root element to the document.
			doc.appendChild(rootElement);

			// Add the sub-elements to the root element.
			productElement.appendChild(doc.createTextNode(firmwareData.deviceName));
			rootElement.appendChild(productElement);

			releaseElement.appendChild(doc.createTextNode(firmwareData.release));
			rootElement.appendChild(releaseElement);

			protocolElement.appendChild(doc.createTextNode(firmwareData.protocol));
			rootElement.appendChild(protocolElement);

			md5Element.appendChild(doc.createTextNode(firmwareData.getMD5()));
			rootElement.appendChild(md5Element);

			// Define the default values for the firmware upgrade options based on the
			// protocol.
			final String[] protocol_0_Default = { "CheckPID", "CheckUpgradeApp",
					"CheckUpgradeBoot", "CheckUpgradeAppEth",
					"CheckUpgradeBackupEth" };

			// Each name in these arrays also forms a checkbox id, inputFWU + name + _ + id; for
			// example, CheckPID with id 2 gives inputFWUCheckPID_2.
			final String[] protocol_1_Default = { "CheckPID", "CheckVERSION" };

			// Check the protocol of the firmware data and generate the XML document
			// accordingly.
			if (firmwareData.protocol.contentEquals("1D-1.1")
					|| firmwareData.protocol.contentEquals("1D-1.2")) {
				// Process the protocol, application pages, and boot pages.
				processProtocolDefaults(doc, rootElement, protocol_1_Default);
				// Application pages are written before boot pages, and each list is numbered from
				// 0 on its own, which matches the index used when the page rows were created.
				final List<FirmwarePage> applicationPages = firmwareData.getApplicationPages();
				processFirmwareOptions(applicationPages, rootElement, doc);
				final List<FirmwarePage> bootPages = firmwareData.getBootPages();
				processFirmwareOptions(bootPages, rootElement, doc);
			}
			// Protocol matching here is exact and case-sensitive. A protocol other than these
			// three yields a document with only the four header elements.
			if (firmwareData.protocol.contentEquals("1D-1.0")) {
				// Process the protocol and the default values for the firmware upgrade options.
				processProtocolDefaults(doc, rootElement, protocol_0_Default);
			}
			return doc;
		} catch (final Exception e) {
			Log.error(CLASS_NAME, e.getMessage());
			return null;
		}
	}

	/**
	 * This method generates an XML configuration file based on the firmware data
	 * and allows the user to choose where to save it.
	 */
	public void generateXMLConfig() {
		final org.w3c.dom.Document doc = generateMacroDoc();

		// Let the user choose where to save the file
		final JFileChooser fileChooser = new JFileChooser();
		// The suggested name joins device name and release; for example, device D and release R1
		// give Macro_D_R1.xml.
		fileChooser.setSelectedFile(new File("Macro_" + firmwareData.deviceName + "_" + firmwareData.release + ".xml"));
		fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("*.xml", "xml"));
		fileChooser.setDialogTitle("Specify where to save the XML configuration");

		// showSaveDialog blocks until the dialog closes; a null parent means it has no owner
		// window.
		final int userSelection = fileChooser.showSaveDialog(null);

		if (userSelection == JFileChooser.APPROVE_OPTION) {
			File fileToSave = fileChooser.getSelectedFile();

			// Check if the file has the desired extension
			if (!fileToSave.getAbsolutePath().endsWith(".xml")) {
				fileToSave = new File(fileToSave + ".xml");
			}

			try {
				// write the content into xml file
				final TransformerFactory transformerFactory = TransformerFactory.newInstance();
				final Transformer transformer = transformerFactory.newTransformer();
				// Without INDENT the transformer writes the whole tree on one line; with yes,
				// nested elements go on separate indented lines.
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");

				final DOMSource source = new DOMSource(doc);
				final StreamResult result = new StreamResult(fileToSave);

				// Writes the whole tree in one call. Failures are only logged, and no error
				// reaches the caller.
				transformer.transform(source, result);
				Log.info(CLASS_NAME, "XML configuration saved to: " + fileToSave.getAbsolutePath());
			} catch (final Exception e) {
				Log.error(CLASS_NAME, e.getMessage());
			}
		} else {
			Log.info(CLASS_NAME, "Save command canceled by user.");
		}
	}

	/**
	 * This method processes the default values for the firmware upgrade options
	 * based on the protocol.
	 * 
	 * @param doc:              The XML document to which the options will be added.
	 * @param rootElement:      The root element of the XML document.
	 * @param protocolDefaults: The default values for the firmware upgrade options.
	 */
	private void processProtocolDefaults(org.w3c.dom.Document doc, org.w3c.dom.Element rootElement,
			String[] protocolDefaults) {
		// Each option's value is the checkbox state on the page at call time, not a stored
		// setting, so it reflects the user's latest clicks.
		for (String name : protocolDefaults) {
			// Create the sub-elements for each option
			final org.w3c.dom.Element optionElement = doc.createElement("firmwareUpgradeOption");
			final org.w3c.dom.Element nameElement = doc.createElement("name");
			final org.w3c.dom.Element valueElement = doc.createElement("value");

			// Add the name and value to the sub-elements
			nameElement.appendChild(doc.createTextNode(name));
			// A checked box writes enable and anything else writes disable; for example,
			// CheckVERSION with id 2 is read from inputFWUCheckVERSION_2.
			valueElement
					.appendChild(doc.createTextNode(getElementCheck("inputFWU" + name + "_" + id) ? "enable" : "disable"));

			// Append the sub-elements to the option element.
			optionElement.appendChild(nameElement);
			optionElement.appendChild(valueElement);

			// Append the option element to the root element.
			rootElement.appendChild(optionElement);
		}
	}

	/**
	 * This method processes the firmware options for the application and boot
	 * pages.
	 * 
	 * @param pages:       The list of firmware pages.
	 * @param rootElement: The root element of the XML document.
	 * @param doc:         The XML document to which the options will be added.
	 */
	private void processFirmwareOptions(List<FirmwarePage> pages, org.w3c.dom.Element rootElement,
			org.w3c.dom.Document doc) {
		// The index is the page's position in its own list, so the id rebuilt here matches the one
		// processFirmwarePages sets. For example, label app, pid 7, index 0 and tab id 2 give
		// inputFWUCheckAPP7_0_2. A null pid is joined as the text null.
		for (int index = 0; index < pages.size(); index++) {
			// Get the current firmware page
			final FirmwarePage fp = pages.get(index);

			// Generate a unique ID for the element based on the page's label, PID, index,
			// and the ID of the tab
			final String dynamicId = "inputFWUCheck" + fp.getLabelBlock().toUpperCase() + fp.getPid() + "_" + index + "_"
					+ id;

			// Create the sub-elements for the option
			final org.w3c.dom.Element optionElement = doc.createElement("firmwareUpgradeOption");
			final org.w3c.dom.Element nameElement = doc.createElement("name");
			final org.w3c.dom.Element valueElement = doc.createElement("value");
			// The id, version and pid elements are created for every page but appended only when
			// their value is non-null, so an option holds two to five children.
			final org.w3c.dom.Element idElement = doc.createElement("id");
			final org.w3c.dom.Element versionElement = doc.createElement("version");
			final org.w3c.dom.Element pidElement = doc.createElement("pid");

			// Add the name and value to the sub-elements
			nameElement.appendChild(doc.createTextNode(fp.getLabelBlock().toUpperCase()));
			valueElement.appendChild(doc.createTextNode(getElementCheck(dynamicId) ? "enable" : "disable"));

			// Append the sub-elements to the option element
			optionElement.appendChild(nameElement);
			optionElement.appendChild(valueElement);

			// If the page has an ID, add it to the option element
			if (fp.getId() != null) {
				idElement.appendChild(doc.createTextNode(fp.getId()));
				optionElement.appendChild(idElement);
			}

			// If the page has a SAP number, add it to the option element
			if (fp.getSapNumber() != null) {
				// The version element carries the page's SAP number, not a release string.
				versionElement.appendChild(doc.createTextNode(fp.getSapNumber()));
				optionElement.appendChild(versionElement);
			}

			// If the page has a PID, add it to the option element
			if (fp.getPid() != null) {
				pidElement.appendChild(doc.createTextNode(fp.getPid()));
				optionElement.appendChild(pidElement);
			}

			// Append the option element to the root element
			rootElement.appendChild(optionElement);
		}
	}

	/**
	 * Does the reverse of processFirmwareOptions: it sets each page checkbox from the macro config
	 * entry named by the page's upper-cased label. Ids are built the same way in both methods, so
	 * they stay in step only while the page lists and their order match.
	 */
	private void processFirmwarePages(List<FirmwarePage> pages) {
		for (int index = 0; index < pages.size(); index++) {
			final FirmwarePage fp = pages.get(index);
			final String label = fp.getLabelBlock().toUpperCase();
			final String dynamicId = "inputFWUCheck" + label + fp.getPid() + "_" + index + "_" + id;
			// The lookup uses the label alone, without pid or index, so pages that share a label
			// always receive the same value.
			final boolean isEnabled = MacroConfigManager.getInstance().getConfigValueByName(label);
			setElementCheck(dynamicId, isEnabled);
		}
	}

	/**
	 * Runs only in developer mode or while a macro is active. Otherwise no extra rows are created,
	 * and later lookups of their ids find nothing.
	 */
	private void addMoreConfigItemsForDFW() {
		if (isDeveloperMode || MacroConfigManager.getInstance().isMacro()) {
			// All row creation happens inside this callback, so nothing is built when the
			// container id is not found.
			PAGE_ELEMENT.findElementById(htmlTabContainerId).ifPresent(divContainer -> {
				// Create new config item for checking version
				String configItemCheckVersionId = createNewConfigItemGUI("VERSION",
						LRes.getString("FIRMWARE_UPGRADE_LBL_CHECK_VERSION"),
						firmwareData.protocol.toUpperCase(), "dfw");

				// createNewConfigItemGUI only asks the page to build the row. The returned id is
				// then searched in the container, and the row is registered and checked only if it
				// was found.
				divContainer.findElementById(configItemCheckVersionId).ifPresent(element -> {
					upgradeConfigItems.put(configItemCheckVersionId,
							new UpgradeConfigItem(element, UpgradeItemType.CONFIG));
					upgradeConfigItems.get(configItemCheckVersionId).setInputElementChecked(true);

					InputElement inputCheckVersion = upgradeConfigItems.get(configItemCheckVersionId).getInputElement();
					// A listener is added only when the input has none, so running setup again
					// does not stack a second change handler on the same input.
					if (inputCheckVersion.eventListeners(EventType.CHANGE, false).size() == 0) {
						inputCheckVersion.addEventListener(EventType.CHANGE,
								event -> _lambda$addMoreConfigItemsForDFW$115(inputCheckVersion, event), false);
					}
				});

				// Needs the checkPid row to be registered already under configItem_checkPid_ + id.
				// Its change handler also receives the version row id, which links the two
				// checkboxes.
				InputElement inputCheckPid = upgradeConfigItems.get("configItem_checkPid_" + id).getInputElement();
				if (inputCheckPid.eventListeners(EventType.CHANGE, false).size() == 0) {
					inputCheckPid.addEventListener(EventType.CHANGE,
							event -> _lambda$addMoreConfigItemsForDFW$117(inputCheckPid, configItemCheckVersionId, event),
							false);
				}

				List<FirmwarePage> appPageList = firmwareData.getApplicationPages();
				// Row names join the upper-cased label, pid and list index; for example, APP7_0
				// becomes configItem_APP7_0_2 for tab id 2, the same id pattern
				// processFirmwareOptions reads back.
				for (int index = 0; index < appPageList.size(); index++) {
					FirmwarePage fp = firmwareData.getApplicationPages().get(index);
					String label = fp.getLabelBlock().toUpperCase();
					String text = LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_BLOCK") + label + " [pid: " + fp.getPid() + "]";
					String configItemId = createNewConfigItemGUI(label + fp.getPid() + "_" + index, text, firmwareData.protocol.toUpperCase(), "dfw");
					divContainer.findElementById(configItemId).ifPresent(element -> {
						upgradeConfigItems.put(configItemId, new UpgradeConfigItem(element, UpgradeItemType.CONFIG));
					});
					// A row starts checked only when developer_only is the text false, in any
					// letter case; any other value leaves it unchecked.
					if (fp.getDeveloper_only().equalsIgnoreCase("false"))
						upgradeConfigItems.get(configItemId).setInputElementChecked(true);
					else
						upgradeConfigItems.get(configItemId).setInputElementChecked(false);
				}

				List<FirmwarePage> bootPageList = firmwareData.getBootPages();
				// The boot list is handled like the application list, with its index restarting at
				// 0.
				for (int index = 0; index < bootPageList.size(); index++) {
					FirmwarePage fp = firmwareData.getBootPages().get(index);
					String label = fp.getLabelBlock().toUpperCase();
					String text = LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_BLOCK") + label + " [pid: " + fp.getPid() + "]";
					String configItemId = createNewConfigItemGUI(label + fp.getPid() + "_" + index, text, firmwareData.protocol.toUpperCase(), "dfw");
					divContainer.findElementById(configItemId).ifPresent(element -> {
						upgradeConfigItems.put(configItemId, new UpgradeConfigItem(element, UpgradeItemType.CONFIG));
					});
					if (fp.getDeveloper_only().equalsIgnoreCase("false"))
						upgradeConfigItems.get(configItemId).setInputElementChecked(true);
					else
						upgradeConfigItems.get(configItemId).setInputElementChecked(false);
				}
			});
		}
	}

	/*
	 * This method set value of all necessary elements for DFW file
	 */
	private void setupGuiDFW() {
		// Create new elements for "Check Version 1D Config" if the protocol is 1D-1.1 or 1D-1.2
		if (firmwareData.protocol.equalsIgnoreCase(FirmwareProtocol._1D_1_1.toString())
				|| firmwareData.protocol.equalsIgnoreCase(FirmwareProtocol._1D_1_2.toString())) {
			// Extra rows are added only for protocols 1.1 and 1.2, compared without regard to
			// case; for 1.0 the page keeps only its fixed rows.
			addMoreConfigItemsForDFW();
		}

		// Set class attribute for the "Save Macro" button if in developer mode
		if (isDeveloperMode) {
			// The Save Macro button gets the action_btn class only in developer mode; otherwise
			// its class is left as the page set it.
			PAGE_ELEMENT.findElementById("btnSaveMacro_" + id).ifPresent(savemacropElement ->
				savemacropElement.attributes().put("class", "action_btn")
			);
		}

		// Set text for various elements based on the properties of the firmwareData object
		setElementText(mJxElementInputLoadFile, dfwFirmwareData.getName());
		setElementText(mJxElementLblDevice, firmwareData.deviceName);
		// When the tab-name element takes the anchor branch of setElementText, the current time is
		// appended, so DFW_ shows as, for example, DFW_140509.
		setElementText(mJxElementTabName, "DFW_");
		setElementText(mJxElementLblSwRelease, firmwareData.release);
		setElementText(mJxElementLblBootVersion, firmwareData.releaseBoot);
		setElementText(mJxElementLblPID, firmwareData.pid);

		// Set the check state for various elements
		upgradeConfigItems.get("configItem_checkPid_" + id).setInputElementChecked(firmwareData.checkPid);
		// Initial check states come straight from the file's flags; the linear block below may
		// then override the boot and application boxes.
		setElementCheck(mJxElementInputCheckBoot, firmwareData.sendBoot);
		setElementCheck(mJxElementInputCheckApp, firmwareData.sendApplication);
		setElementCheck(mJxElementInputCheckAppEth, firmwareData.sendImageBin);
		setElementCheck(mJxElementInputCheckBackupEth, firmwareData.sendBackupImageBin);

		// Enable or disable elements based on the properties of the firmwareData object
		if (firmwareData.linear) {
			if (firmwareData.getBootNumBlock() > 0) {
				enableElement(mJxElementInputCheckBoot);
				setElementCheck(mJxElementInputCheckBoot, true);
			} else {
				disableElement(mJxElementInputCheckBoot);
				setElementCheck(mJxElementInputCheckBoot, false);
				isBootUpgraded = false;
			}
			if (firmwareData.getApplicationNumBlock() > 0) {
				enableElement(mJxElementInputCheckApp);
				setElementCheck(mJxElementInputCheckBoot, false);
			} else {
				disableElement(mJxElementInputCheckApp);
				setElementCheck(mJxElementInputCheckApp, false);
			}
		}

		// Remove the "Usb" option from the mJxElementSelectPort element
		mJxElementSelectPort.findElementsByTagName("option").forEach(optionElement ->  {
			// The DFW, S37 and ZIP setups remove every option whose value is exactly Usb; among
			// these setups, only setupGuiZIP adds one back, with its own recovery label.
			String tempPortString = optionElement.attributes().get("value");
			if (tempPortString.equals("Usb")) {
					mJxElementSelectPort.removeChild(optionElement);
			}
		});

		// Enable the mJxElementSelectPort, mJxElementBtnUpgradeViaUSB, and mJxElementBtnUpgradeViaRS232NonSTD elements
		enableElement(mJxElementSelectPort);
		enableElement(mJxElementBtnUpgradeViaUSB);
		enableElement(mJxElementBtnUpgradeViaRS232NonSTD);

		// Enable or disable elements based on whether the firmwareData object is of type DFX
		if (firmwareData.isDFX) {
			enableElement(mElementSelectHost);
			enableElement(mJxElementInputHost);
			enableElement(mJxElementBtnUpgradeViaEth);
			enableElement(mJxElementBtnRemoteUpgradeViaEth);

			// Each Ethernet image box can be used only when the DFX reader found that image in the
			// file.
			if (firmwareData.dfxReader.getFileImageBin() != null) {
				enableElement(mJxElementInputCheckAppEth);
			} else {
				disableElement(mJxElementInputCheckAppEth);
			}

			if (firmwareData.dfxReader.getFileBackupBin() != null) {
				enableElement(mJxElementInputCheckBackupEth);
			} else {
				disableElement(mJxElementInputCheckBackupEth);
			}

			// These two rows are shown for DFX and hidden otherwise; both must already be
			// registered in upgradeConfigItems, or the get returns null.
			upgradeConfigItems.get("config_ele_upgema_" + id).setVisible(true);
			upgradeConfigItems.get("config_ele_upgemb_" + id).setVisible(true);
		} else { // For non-DFX files
			enableElement(mElementSelectHost);
			enableElement(mJxElementInputHost);
			enableElement(mJxElementBtnUpgradeViaEth);
			disableElement(mJxElementBtnRemoteUpgradeViaEth);
			disableElement(mJxElementInputCheckAppEth);
			disableElement(mJxElementInputCheckBackupEth);

			upgradeConfigItems.get("config_ele_upgema_" + id).setVisible(false);
			upgradeConfigItems.get("config_ele_upgemb_" + id).setVisible(false);
		}
	}

	/*
	 * This method set value of all necessary elements for S37 file
	 */
	private void setupGuiS37() {
		// Set text for various elements based on the properties of the s37FirmwareData object
		setElementText(mJxElementInputLoadFile, dfwFirmwareData.getName());
		// The S37 setup fills release and PID but leaves the device and boot labels untouched.
		setElementText(mJxElementTabName, "S37_");
		setElementText(mJxElementLblSwRelease, ((S37FirmwareData) s37FirmwareData).release);
		setElementText(mJxElementLblPID, ((S37FirmwareData) s37FirmwareData).pid);

		// Set the check state for the "Check PID" element
		upgradeConfigItems.get("configItem_checkPid_" + id)
				.setInputElementChecked(((S37FirmwareData) s37FirmwareData).checkPid);

		// Remove the "Usb" option from the mJxElementSelectPort element
		mJxElementSelectPort.findElementsByTagName("option").forEach(optionElement ->  {
			String tempPortString = optionElement.attributes().get("value");
			if (tempPortString.equals("Usb")) {
					mJxElementSelectPort.removeChild(optionElement);
			}
		});

		// Enable the mJxElementSelectPort, mElementSelectHost, mJxElementInputHost, and mJxElementBtnUpgradeViaEth elements
		enableElement(mJxElementSelectPort);
		// The S37 setup enables the port and Ethernet controls but does not touch the USB, RS232
		// or remote buttons.
		enableElement(mElementSelectHost);
		enableElement(mJxElementInputHost);
		enableElement(mJxElementBtnUpgradeViaEth);
	}

	/*
	 * This method set value of all necessary elements for ZIP file
	 */
	private void setupGuiZIP() {
		// Set text for the input load file element, device label, and tab name based on the properties of the zipFirmwareData object
		setElementText(mJxElementInputLoadFile, dfwFirmwareData.getName());
		setElementText(mJxElementLblDevice, zipFirmwareData.deviceName);
		// The ZIP setup relabels the RS232 button for OEM upgrade; that button must be registered
		// under configItem_rs232btn_ + id.
		setElementText(mJxElementTabName, "ZIP_");

		// Set the label of the RS232 button to the OEM upgrade text
		upgradeButtonItems.get("configItem_rs232btn_" + id).getButtonElement()
				.textContent(LRes.getString("UPGRADE_FIRMWARE_OEM_UPGRADE_BUTTON"));

		// Remove the "Usb" option from the mJxElementSelectPort element
		mJxElementSelectPort.findElementsByTagName("option").forEach(optionElement ->  {
			// Removing first means the add below leaves exactly one Usb entry, even when setup
			// runs again.
			String tempPortString = optionElement.attributes().get("value");
			if (tempPortString.equals("Usb")) {
					mJxElementSelectPort.removeChild(optionElement);
			}
		});

		// Add a new option to the mJxElementSelectPort element for the "Usb" port
		addSelectOption(mJxElementSelectPort, "Usb", LRes.getString("FIRMWARE_UPGRADE_LBL_RECOVERY_PORT"), false);

		// Enable the mJxElementSelectPort element
		enableElement(mJxElementSelectPort);
	}

	/*
	 * This method set value of all necessary elements for SWU file
	 */
	private void setupGuiSWU() {
		// Set text for various elements based on the properties of the dfwFirmwareData object
		setElementText(mJxElementInputLoadFile, dfwFirmwareData.getName());
		setElementText(mJxElementTabName, "SWU_");

		// Enable the mJxElementSelectPort, mElementSelectHost, mJxElementInputHost, and mJxElementBtnUpgradeViaEth elements
		enableElement(mJxElementSelectPort);
		// The SWU setup leaves the port options as they are and only enables the port and Ethernet
		// controls.
		enableElement(mElementSelectHost);
		enableElement(mJxElementInputHost);
		enableElement(mJxElementBtnUpgradeViaEth);
	}

	/*
	 * This method create new UI element on GUI
	 * 
	 * @return id of UI element on GUI
	 */
	private String createNewConfigItemGUI(String name, String text, String protocol, String fileFormat) {
		// Escape backslashes and single quotes so the values stay inside the JS string literals
		name = "'" + String.valueOf(name).replace("\\", "\\\\").replace("'", "\\'") + "'";
		// Backslashes are doubled before quotes are escaped; the other order would double the
		// backslash just added for each quote. For example, it's becomes 'it\'s'. A null argument
		// becomes the text null through String.valueOf.
		text = "'" + String.valueOf(text).replace("\\", "\\\\").replace("'", "\\'") + "'";
		protocol = "'" + String.valueOf(protocol).replace("\\", "\\\\").replace("'", "\\'") + "'";
		fileFormat = "'" + String.valueOf(fileFormat).replace("\\", "\\\\").replace("'", "\\'") + "'";

		// Get id of Html tab container
		String tabId = "'" + id + "'";

		// Get id of elemnet on GUI
		String configItemId = "'configItem_" + name + "_" + id + "'";

		// Call JS function to create new UI element on GUI
		String str = "addNewElementToConfigTabByJs(";
		// Builds a call such as addNewElementToConfigTabByJs('2','VERSION','Check','1D-1.1','dfw')
		// for tab id 2. Callers then search for configItem_VERSION_2, so the page function must
		// give the row that id.
		str += tabId + ",";
		str += name + ",";
		str += text + ",";
		str += protocol + ",";
		str += fileFormat;
		str += ")";

		PAGE_FRAME.executeJavaScript(str);

		// Strip the quotes again
		name = name.replace("'", "");
		// configItemId was built from the already quoted name, so removing every quote turns
		// 'configItem_'VERSION'_2' into configItem_VERSION_2.
		configItemId = configItemId.replace("'", "");

		return configItemId;
	}

	/**
	 * This method sets the text content of an HTML element.
	 *
	 * @param element The HTML element whose text content will be set.
	 * @param text    The text to be set as the element's content.
	 */
	private void setElementText(Element element, String text) {
		// A null element or null text makes the call do nothing.
		if (element == null || text == null) {
			return;
		}
		// The branch is chosen from substrings of the element's XPath, tested in order: a text
		// input gets its value set, a path containing td gets its text content, and otherwise a
		// path containing the letter a gets text plus the time. An earlier match wins, so a path
		// with both td and a takes the td branch.
		final String xPath = element.xPath();
		if (xPath.contains("input")
				&& element.attributes().get("type").equalsIgnoreCase("text")) {
			((InputElement) element).value(text);
		} else if (xPath.contains("td")) {
			element.textContent(text);
		} else if (xPath.contains("a")) {
			// The time is formatted as HHmmss, so text DFW_ at 09:07:03 becomes DFW_090703.
			final LocalDateTime now = LocalDateTime.now();
			final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HHmmss");
			final String formattedNow = now.format(formatter);
			element.textContent(text + formattedNow);
		}
	}

	/**
	 * This method returns the text of an HTML input or label element.
	 *
	 * @param element The HTML element whose text will be read.
	 * @return The text of the element, or an empty string.
	 */
	private String getElementText(Element element) {
		if (element == null)
			return "";
		String text = "";
		// Only text inputs and paths containing label yield text; every other element returns the
		// empty string.
		String xPath = element.xPath();
		if (xPath.contains("input")
				&& element.attributes().get("type").equalsIgnoreCase("text")) {
			text = ((InputElement) element).value();
		} else if (xPath.contains("label")) {
			text = element.textContent();
		}
		return text;
	}

	/**
	 * This method hides an HTML element by setting its class and style attributes.
	 *
	 * @param element The HTML element to be hidden.
	 */
	private void hideElement(Element element) {
		if (element == null)
			return;
		// Both class and style are overwritten, so any earlier class on the element is lost.
		element.attributes().put("class", "hidden");
		element.attributes().put("style", "display:none");
	}

	/**
	 * This method shows an HTML element by setting its class and style attributes.
	 *
	 * @param element The HTML element to be shown.
	 */
	private void showElement(Element element) {
		 if (element == null) {
			 return;
		 }
		 // The style becomes display with no value, which replaces display:none. The class set
		 // depends on the path: button groups and other items get their layout classes back, while
		 // table rows keep their class.
		 final String xPath = element.xPath();
		 if (xPath.contains("info_btn_group")) {
			 element.attributes().put("class", "fwu_item form-group align-items-center");
			 element.attributes().put("style", "display");
		 } else if (xPath.contains("tr")) {
			 element.attributes().put("style", "display");
		 } else {
			 element.attributes().put("class", "fwu_item form-group row d-flex align-items-center");
			 element.attributes().put("style", "display");
		 }
	}

	/**
	 * This method enables an HTML element by setting the class of buttons
	 * and removing its "disabled" attribute.
	 *
	 * @param element The HTML element to be enabled.
	 */
	private void enableElement(Element element) {
		if (element == null)
			return;
		String xPath = element.xPath();
		if (xPath.contains("button")) {
			// Buttons get the plain class, which replaces any class containing disabled that
			// disableElement set.
			element.attributes().put("class", "fwu_btn btn btn-lg");
		}
		element.attributes().remove("disabled");
	}

	/**
	 * This method disables an HTML element by setting the class of buttons
	 * and adding the "disabled" attribute.
	 *
	 * @param element The HTML element to be disabled.
	 */
	private void disableElement(Element element) {
		if (element == null)
			return;
		String xPath = element.xPath();
		if (xPath.contains("button")) {
			element.attributes().put("class", "fwu_btn btn btn-lg disabled");
		}
		// An HTML boolean attribute is active whenever present, so an empty value is enough to
		// disable the element.
		element.attributes().put("disabled", "");
	}

	/**
	 * Lets outside code re-enable the port selector; when the field is null, enableElement makes
	 * this a no-op.
	 */
	public void enablePortSelection() {
		enableElement(mJxElementSelectPort);	
	}
}
