/*
 * Builds a scanner configuration script: text lines of device commands, each optionally followed
 * by a ';' annotation. getCCF drives the work. It enters configuration mode, snapshots the active
 * configuration and reads the USB, non-USB and active interface codes. It then writes a header
 * and, for each interface it handles, calls defaultInterface or otherInterface. Those switch the
 * device to that interface, load master defaults and emit a $C line for every item that differs,
 * via writeParam. Loading defaults alters the device, so getCCF finishes by switching back to each
 * interface and resending the items that changed, using compareConf as the shared diff.
 * IFType.ifTypeMap supplies names, classes and values for interface codes.
 */
package legacy.smart.hhr.ccf;

import com.belnozo.model.Model;
import com.belnozo.model.data.configuration.DataRowCCF;
import com.belnozo.model.data.setting.CCFSettings;
import com.belnozo.utilities.CharsUtil;
import com.belnozo.utilities.Log;
import com.belnozo.utilities.progressMonitorAngular.AngularProgressMonitorInterface;
import com.belnozo.view.jxbrowser.swing.HomePage;
import com.teamdev.jxbrowser.frame.Frame;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.configuration.ViewValue;
import legacy.smart.hhr.connection.CmdList;
import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceMuseo;
import legacy.smart.hhr.ule.UleParameter;
import legacy.smart.util.ARes;
import legacy.smart.util.FileUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.MuseoTexUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Instances hold per-run state in listIfTypeError and codeIdentifier, so a fresh instance starts
 * each script with an empty error list.
 */
public class CustomConfigurationFile {
	private static final String CLASS_NAME = CustomConfigurationFile.class.getSimpleName();
	
	/**
	 * Interface codes tried, in this order, by the all-interfaces pass. Each code must be a key of
	 * IFType.ifTypeMap, because its class is read without a null check. Codes equal to the USB or
	 * non-USB code, or sharing either one's class, are skipped.
	 */
	public static String listIfType[] = 
		{
		"05", "47","12","40","23","29","26","11","10","44","41","13","45","35","2B","4D","43","4E","24" 
		};
	
	/**
	 * Codes the device refused to select in otherInterface. Entries are only ever added here, so
	 * the list grows across calls on the same instance.
	 */
	private List listIfTypeError = new ArrayList();
	
	/**
	 * Written after "$" as the first command of every header; it can be changed through
	 * setCodeIdentifier before generating.
	 */
	private String codeIdentifier = "AE";

	/** Comandi più lunghi di questa soglia vengono spezzati in più frammenti. */
	private static final int LONG_CMD_THRESHOLD = 250;

	/** Dimensione massima del chunk in byte (senza contare prefisso e offset). */
	private static final int LONG_CMD_CHUNK_BYTES = 100;
	
	/**
	 * StringUtils.split drops empty tokens, so "0A01,,0B02" yields two items.
	 */
	public String[] getConfigurationItem(String conf){
		return StringUtils.split(conf, ",");
	}

	/**
	 * Returns the items of conf1, in order and with duplicates, that are not found in conf2. A
	 * comma is prepended to conf2 so each item can only match at the start of a conf2 item.
	 * Example: conf1 "0A01,0B02" and conf2 "0A01,10B02" becomes ",0A01,10B02"; ",0A01" is found
	 * and ",0B02" is not, so the result is [0B02]. Matching is by prefix, so an item that begins
	 * some conf2 item counts as present.
	 */
	public static List compareConf(String conf1, String conf2) {
		List diffList = new ArrayList();
		conf2 = ","+conf2+",";
		String[] confList1 = StringUtils.split(conf1, ",");
		for (int i = 0; i < confList1.length; i++) {
			String item1 = confList1[i];
			if(conf2.indexOf(","+item1+",") == -1){
				diffList.add(item1);
			}
		}
		return diffList;
	}
	
	/**
	 * Always handles the active interface, the non-active default interface and every other listed
	 * interface. Every interface code the device reports must resolve in IFType.ifTypeMap. Returns
	 * the script text after the device has been put back to its starting configuration.
	 */
	public String getCCF(final DeviceManager dm, AngularProgressMonitorInterface monitor) throws Exception{
		DeviceMuseo device = (DeviceMuseo)dm.getDevice();
		dm.getConf();
		
		// Without a caller-supplied monitor, progress goes to the shared HomePage monitor.
		if(monitor == null){
			monitor = HomePage.progressMonitor;
		}
		
		String l = LRes.getString("WRITE_CCF_IFTYPE")+": ";
		StringBuffer sb = new StringBuffer();

		// Configuration mode must be entered before any query. The "$a" snapshot taken next is
		// what the active interface is restored to at the end.
		device.enterConfig();
		String currentConf = device.sendComamnd("$a");

		// Read now so its commands can be appended to the script's User Label Edit section.
		String ule = device.readULE();
		
		//Prendo il codice identificativo della USB
		String usbIFTYPE = device.sendComamnd("$hU");
		usbIFTYPE = usbIFTYPE.toUpperCase();
		//Prendo il codice identificativo dell'interfaccia non USB
		String nonUsbIFTYPE = device.sendComamnd("$hN");
		nonUsbIFTYPE = nonUsbIFTYPE.toUpperCase();
		//Prendo il codice identificativo dell'interfaccia di default
		String currentIFTYPE = device.sendComamnd("$hA");
		// Uppercased so the IFType.ifTypeMap lookups and the "$HA" commands use the map's key
		// form.
		currentIFTYPE = currentIFTYPE.toUpperCase();
	
		String defaultIfTypeNotActive = "";
		//prendo l'interfaccia diversa da quella di default
		if(!currentIFTYPE.equals(nonUsbIFTYPE))
			defaultIfTypeNotActive = nonUsbIFTYPE;
		else
			defaultIfTypeNotActive = usbIFTYPE;

		setHeader(sb,device);
		
		monitor.sendMessageToAngular(l+IFType.ifTypeMap.get(currentIFTYPE).iF_Type);	
		
		// The returned snapshot is not needed here, because the active interface is later restored
		// from currentConf.
		defaultInterface(device,currentIFTYPE,sb);
		
		setCommitUserAs(sb);
		setCommitFactorAS(sb);
		sb.append(";\n");
		
		monitor.sendMessageToAngular(l+IFType.ifTypeMap.get(defaultIfTypeNotActive).iF_Type);
		// Keeps the non-active interface's configuration as it was before master defaults were
		// loaded, so that it can be restored later.
		String confDefaultIfTypeNotActive = defaultInterface(device,defaultIfTypeNotActive,sb);
		setCommitUserAs(sb);
		
		//Se la classe USB e la classe non USB sono diverse allora eseguo il comando AS
		String usbIFTYPEClass = IFType.ifTypeMap.get(usbIFTYPE).iF_Class;
		String nonUsbIFTYPEClass = IFType.ifTypeMap.get(nonUsbIFTYPE).iF_Class;
		// Factory commit is written only when USB and non-USB belong to different interface
		// classes.
		if(!usbIFTYPEClass.equals(nonUsbIFTYPEClass)){
			setCommitFactorAS(sb);
		}
		sb.append(";\n");
		
		for (int i = 0; i < listIfType.length; i++) {
			//salto le interfacce USB e non USB
			String ift = listIfType[i];
			if(!ift.equals(nonUsbIFTYPE)&&!ift.equals(usbIFTYPE)){
				//Le interfacce della stessa classe di quella USB o non USB vengono saltate
				String iftClass = IFType.ifTypeMap.get(ift).iF_Class;
				if(!iftClass.equals(nonUsbIFTYPEClass) && !iftClass.equals(usbIFTYPEClass)){
					monitor.sendMessageToAngular(l+IFType.ifTypeMap.get(ift).iF_Type);
				// A false return means the device rejected the interface. In that case no commit
				// line and no separator are written for it.
				if(otherInterface(device,ift,sb)){
					setCommitFactorAS(sb);
					sb.append(";\n");
					}
				}
			}
		}
		
			// When the script is replayed, both default interfaces are selected again, with the
			// active one set last.
			sb.append(";-------< Set Default Host Interface >----\n");
			sb.append("$HA"+defaultIfTypeNotActive+"               ; Set not active default interface to ");
			sb.append(IFType.ifTypeMap.get(defaultIfTypeNotActive).iF_Type);
			sb.append("\n");
			//Reimposto la vecchia interfaccia di default 
			sb.append("$HA"+currentIFTYPE+"               ; Set active default interface to ");
			sb.append(IFType.ifTypeMap.get(currentIFTYPE).iF_Type);
			sb.append("\n");

		monitor.sendMessageToAngular(LRes.getString("ULE"));
		sb.append(";-------< User Label Edit Script >----\n");
		
		List cmdUleList = UleParameter.getUleCmdList(ule);
		// The ULE commands are appended only when the list holds more than one entry.
		if(cmdUleList.size()>1){
			for (Iterator it = cmdUleList.iterator(); it.hasNext();) {
				String elem = (String) it.next();
				sb.append(elem);
				sb.append("\n");
			}
			
		}
		sb.append(";------< End >-----------------------");

		// Restore phase. The non-active interface is selected and read again, and each item of its
		// earlier snapshot missing from the new reading is resent with $C, then committed with
		// $As.
		device.sendReceive("$HA"+defaultIfTypeNotActive);
		Log.info(CLASS_NAME, "current NOT ACTIVE INTERFACE : " + defaultIfTypeNotActive);

		String actualCurrentConfNotActive = device.sendComamnd("$a");
		monitor.sendMessageToAngular(LRes.getString("CCF_RESTORE_CONFIG_NOT_ACTIVE_INTERFACE"));

		// Ripristino i parametri modificati sull'interfaccia non attiva
		List actualRestoreCmdsListNotActive = compareConf(confDefaultIfTypeNotActive, actualCurrentConfNotActive);
		for (int i = 0; i < actualRestoreCmdsListNotActive.size(); i++)
			device.sendReceive("$C"+actualRestoreCmdsListNotActive.get(i));
		device.sendReceive("$As");
			
		// The same restore is then applied to the active interface, which also leaves it selected
		// as the device's current interface.
		device.sendReceive("$HA"+currentIFTYPE);
		Log.info(CLASS_NAME, "currentConf : " + currentConf);
		
		String actualCurrentConf = device.sendComamnd("$a");
		monitor.sendMessageToAngular(LRes.getString("CCF_RESTORE_CONFIG"));

		// Ripristino i parametri modificati sull'interfaccia attiva
		List actualRestoreCmdsList = compareConf(currentConf, actualCurrentConf);
		
		for (int i = 0; i < actualRestoreCmdsList.size(); i++){
			device.sendReceive("$C"+actualRestoreCmdsList.get(i));
		}
		device.sendReceive("$As");
		dm.readBack();
		
		return sb.toString();
	}

	/**
	 * Variant that takes the ULE text from the caller. It tolerates '%' in the USB or non-USB
	 * reply, and onlyCurrentIF skips the other-interfaces pass. Because onlyCurrentIF is a
	 * Boolean, a null value throws when it is unboxed.
	 */
	public String getCCF(final DeviceManager dm, AngularProgressMonitorInterface monitor, String ule, Frame frame, Boolean onlyCurrentIF) throws Exception{
		DeviceMuseo device = (DeviceMuseo)dm.getDevice();
		// writeParam annotates lines from device.currentconf, so it must be set before any
		// interface is processed.
		device.currentconf = dm.getConf();
		String currentConf;
		String confDefaultIfTypeNotActive = "";
		if(monitor == null){
			monitor = HomePage.progressMonitor;
		}
		
		String l = LRes.getString("WRITE_CCF_IFTYPE")+": ";
		StringBuffer sb = new StringBuffer();

		device.enterConfig();
		currentConf = device.sendComamnd("$a");
		
		//Prendo il codice identificativo della USB
		String usbIFTYPE = device.sendComamnd("$hU");
		usbIFTYPE = usbIFTYPE.toUpperCase();
		//Prendo il codice identificativo dell'interfaccia non USB
		String nonUsbIFTYPE = device.sendComamnd("$hN");
		nonUsbIFTYPE = nonUsbIFTYPE.toUpperCase();
		//Prendo il codice identificativo dell'interfaccia di default
		String currentIFTYPE = device.sendComamnd("$hA");
		currentIFTYPE = currentIFTYPE.toUpperCase();

		String defaultIfTypeNotActive = "";
		//prendo l'interfaccia diversa da quella di default
		if(!nonUsbIFTYPE.contains("%")&&!usbIFTYPE.contains("%")){
			if(!currentIFTYPE.equals(nonUsbIFTYPE))
				defaultIfTypeNotActive = nonUsbIFTYPE;
			else
				defaultIfTypeNotActive = usbIFTYPE;
		}
		else if((nonUsbIFTYPE.contains("%") && !usbIFTYPE.contains("%")) || (!nonUsbIFTYPE.contains("%") && usbIFTYPE.contains("%"))){
			defaultIfTypeNotActive = "";
		}

		setHeader(sb,device);

		monitor.sendMessageToAngular(l+IFType.ifTypeMap.get(currentIFTYPE).iF_Type);	

			// The active interface is always processed, whatever onlyCurrentIF says.
			defaultInterface(device,currentIFTYPE,sb);

			setCommitUserAs(sb);
			setCommitFactorAS(sb);
			sb.append(";\n");
		
		//Se l'interfaccia non attiva è diversa dal "%" eseguo la conf del'interfaccia
		if(!defaultIfTypeNotActive.isEmpty()){
			monitor.sendMessageToAngular(l+IFType.ifTypeMap.get(defaultIfTypeNotActive).iF_Type);

			confDefaultIfTypeNotActive = defaultInterface(device,defaultIfTypeNotActive,sb);
			setCommitUserAs(sb);
		}
		//Tutte le interfacce
		if(!onlyCurrentIF){
			//Se la classe USB e la classe non USB sono diverse allora eseguo il comando AS
			String usbIFTYPEClass = "";
			// An absent interface gets an empty class. Example: USB "%" with non-USB class "X"
			// gives "" against "X", so $AS is written; with both absent, nothing is written.
			if(!usbIFTYPE.contains("%"))
				usbIFTYPEClass = IFType.ifTypeMap.get(usbIFTYPE).iF_Class;
			String nonUsbIFTYPEClass = "";
			if(!nonUsbIFTYPE.contains("%")){
				nonUsbIFTYPEClass = IFType.ifTypeMap.get(nonUsbIFTYPE).iF_Class;
				if(!usbIFTYPEClass.equals(nonUsbIFTYPEClass)){
					setCommitFactorAS(sb);
				}
			}
			sb.append(";\n");

			for (int i = 0; i < listIfType.length; i++) {
				//salto le interfacce USB e non USB
				String ift = listIfType[i];
				// A code containing '%' never equals a list entry, so only entries equal to a
				// valid code are skipped here.
				if(!ift.equals(nonUsbIFTYPE)&&!ift.equals(usbIFTYPE)){
					//Le interfacce della stessa classe di quella USB o non USB vengono saltate
					String iftClass = IFType.ifTypeMap.get(ift).iF_Class;
					if(!iftClass.equals(nonUsbIFTYPEClass) && !iftClass.equals(usbIFTYPEClass)){

						monitor.sendMessageToAngular(l+IFType.ifTypeMap.get(ift).iF_Type);
						if(otherInterface(device,ift,sb)){

							setCommitFactorAS(sb);
							sb.append(";\n");
						}

					}
				}
			}
		}

		// The non-active "$HA" line is emitted only when such an interface exists, while the
		// active one is always emitted.
		if(!defaultIfTypeNotActive.isEmpty()){
			sb.append(";-------< Set Default Host Interface >----\n");
			sb.append("$HA"+defaultIfTypeNotActive+"               ; Set not active default interface to ");
			sb.append(IFType.ifTypeMap.get(defaultIfTypeNotActive).iF_Type);
			sb.append("\n");	
		}
		//Reimposto la vecchia interfaccia di default 
		sb.append("$HA"+currentIFTYPE+"               ; Set active default interface to ");
		sb.append(IFType.ifTypeMap.get(currentIFTYPE).iF_Type);
		sb.append("\n");
		monitor.sendMessageToAngular(LRes.getString("ULE"));
		sb.append(";-------< User Label Edit Script >----\n");
		
		List cmdUleList = UleParameter.getUleCmdList(ule);
		if(cmdUleList.size()>1){
			for (Iterator it = cmdUleList.iterator(); it.hasNext();) {
				String elem = (String) it.next();
				sb.append(elem);
				sb.append("\n");
			}
			
		}
		sb.append(";------< End >-----------------------");

		// Restores the non-active interface only if it was processed, since
		// confDefaultIfTypeNotActive is otherwise empty.
		if(!defaultIfTypeNotActive.isEmpty()){
			device.sendReceive("$HA"+defaultIfTypeNotActive);
			Log.info(CLASS_NAME, "current NOT ACTIVE INTERFACE : " + defaultIfTypeNotActive);

			String actualCurrentConfNotActive = device.sendComamnd("$a");
			monitor.sendMessageToAngular(LRes.getString("CCF_RESTORE_CONFIG_NOT_ACTIVE_INTERFACE"));

			// Ripristino i parametri modificati sull'interfaccia non attiva
			List actualRestoreCmdsListNotActive = compareConf(confDefaultIfTypeNotActive, actualCurrentConfNotActive);
			for (int i = 0; i < actualRestoreCmdsListNotActive.size(); i++)
				device.sendReceive("$C"+actualRestoreCmdsListNotActive.get(i));
			device.sendReceive("$As");
		}

		device.sendReceive("$HA"+currentIFTYPE);
		Log.info(CLASS_NAME, "currentConf : " + currentConf);

		String actualCurrentConf = device.sendComamnd("$a");
		monitor.sendMessageToAngular(LRes.getString("CCF_RESTORE_CONFIG"));

		// Ripristino i parametri modificati sull'interfaccia attiva
		List actualRestoreCmdsList = compareConf(currentConf, actualCurrentConf);

		for (int i = 0; i < actualRestoreCmdsList.size(); i++){
			device.sendReceive("$C"+actualRestoreCmdsList.get(i));
		}

		device.sendReceive("$As");

		// The whole generated script is logged before it is returned.
		Log.info(CLASS_NAME, "[getCCF] -- "+sb.toString());
		return sb.toString();
	}
	/**
	 * The date format "M d yyyy H:m" has no zero padding. The erase command comes first, so a
	 * replay starts from a cleared configuration.
	 */
	private void setHeader(StringBuffer sb,DeviceMuseo device) throws Exception{
		Date now = new Date();
		String date = new SimpleDateFormat("M d yyyy H:m").format(now);
		String year = new SimpleDateFormat("yyyy").format(now);
		sb.append(";START OF HEADER\n");
		sb.append(";").append(ARes.getCompanyNameShort());
		sb.append(" Scanner Configuration File\n");
		sb.append(";Config File Format: 0001\n");
		sb.append(";Master Config File: \n");
		sb.append(";Copyright ").append(year).append(" by ").append(ARes.getCompanyNameShort()).append("\n");
		sb.append(";Creation Date: ").append(date).append("\n");
		sb.append(";File created by ").append(System.getProperty("user.name")).append("\n");
		sb.append(";").append(ARes.getVersion()).append("\n");
		sb.append(";\n");
		sb.append(";START OF COMMANDS\n");	
		sb.append(";-------< Initialize >-----------------------------\n");
		
		sb.append("$"+codeIdentifier+"                 ; Erase Config Flash\n");
		
		sb.append(";\n");
		sb.append(";-------< System Configuration >-------------------------------\n");
		
		// The "$yF" reply is written back after "$YF", so replaying sets the same configuration
		// ID. Its ASCII decoding goes into the annotation.
		String response = device.sendComamnd("$yF");
		sb.append("$YF").append(response).append("; CONFIGURATION ID : "+CharsUtil.hexStringToAscii(response)+"\n");
		
		sb.append(";\n");
	}
	
	/**
	 * Like defaultInterface, but it first requires the "$>" reply when the interface is selected,
	 * and sends each differing item to the device. An item is written to the script only when the
	 * device's reply contains ">". A rejected interface is recorded in listIfTypeError and
	 * produces no lines.
	 */
	private boolean otherInterface(DeviceMuseo device, String iFType, StringBuffer sb) throws Exception{
		String response = device.sendReceive("$HA"+iFType);
		if(response!=null && response.startsWith("$>")){
			IFType ifType =  IFType.ifTypeMap.get(iFType);

			String confInterfaceType = device.sendComamnd("$a");
			setIfType(sb, ifType);
			
			// The UI setting decides whether master defaults are loaded with "$M00" or with "$M"
			// followed by this interface's code.
			if(returnDeviceWithM00(device))
				device.sendReceive("$M00");
			else
				device.sendReceive("$M"+iFType);

			String confMasterDefault = device.sendComamnd("$a");
			// The items set on this interface that differ from master defaults.
			List params = compareConf(confInterfaceType, confMasterDefault);
			
			for (Iterator it = params.iterator(); it.hasNext();) {
				String parameter = (String) it.next();
				// Resending each item tests whether the device accepts it, and it also moves the
				// device back toward the interface's own values.
				response = device.sendReceive("$C"+parameter);
				
				if(response.contains(">"))
					writeParam(device, sb, parameter);
			}
			
			return true;
		}
		listIfTypeError.add(iFType);
		return false;
	}
	
	/**
	 * A short item is written as "$C" plus the item, followed by an annotation. The first four
	 * characters are the parameter code and the rest is the value. That value is set on the model
	 * parameter only long enough to render its report, then the previous value is put back. Any
	 * exception drops the annotation, but the line and its newline are still written.
	 */
	private void writeParam(DeviceMuseo device, StringBuffer sb, String parameter) {
		if (isLongCommand(parameter)) {
			writeLongParam(sb, parameter);
			return;
		}

		sb.append("$C").append(parameter);
		try{
				String paramCode = parameter.substring(0, 4);
				Parameter p = device.currentconf.getParameterByCode(paramCode);
				if (p != null) {
				String value = parameter.substring(4);
				String oldValue = p.getActualValue();
				p.setActualValue(value);
				try{
				String report = getParamReport(p);
				sb.append("  ;");
				sb.append(report);
				}finally{
				//Ripristino il valore
				p.setActualValue(oldValue);
				}
			}
		}catch(Exception e){}
			sb.append("\n");
		}

	/** Determina se il comando deve essere scritto in modalità long-command. */
	private boolean isLongCommand(String parameter) {
		// Example: a 249-character item gives 250, which is not above 250, so it stays one
		// command; a 250-character item gives 251 and is split.
		return 1 + parameter.length() > LONG_CMD_THRESHOLD;
	}

	/** Scrive i comandi lunghi spezzandoli in frammenti $lC. */
	private void writeLongParam(StringBuffer sb, String parameter) {
		String tag = parameter.substring(0, 4);
		String hexValue = parameter.substring(4);
		int valueByteCount = hexValue.length() / 2;

		
		String commandLength = String.format("%04X", valueByteCount);

		int chunkBytes; 
		for (int offset = 0; offset < valueByteCount; offset += chunkBytes) {
			chunkBytes = Math.min(LONG_CMD_CHUNK_BYTES, valueByteCount - offset); 
			String chunkHex = hexValue.substring(offset * 2, (offset + chunkBytes) * 2);
			String index = String.format("%04X", offset);
			sb.append("$lC").append(tag)
					.append(commandLength)
					.append(index)
					.append(chunkHex)
					.append("\n");
		}
	}
	
	
	/**
	 * Newlines in the rendered view are turned into spaces, so the annotation stays on its
	 * command's line.
	 */
	private String getParamReport(Parameter param){
		StringBuffer sb = new StringBuffer(150);
		sb.append("\t");
		sb.append(param.getNameLang());
		sb.append(": ");
		ViewValue vv = param.getActualViewValue();
		String view = vv.getView();
		String viewValue = legacy.smart.util.CharsUtil.get(param.museo).getPrintableString(view);
		
		sb.append(viewValue);
		String s = sb.toString();
		s = StringUtils.replace(s, "\n", " ");
		return s;
	}

	/**
	 * Selects the interface without checking the reply. It writes every item that differs from
	 * master defaults without sending it to the device, and returns the interface's configuration
	 * as read before defaults were loaded.
	 */
	private String defaultInterface(DeviceMuseo device, String iFType, StringBuffer sb) throws Exception{
		device.sendReceive("$HA"+iFType);
		
		IFType ifType =  IFType.ifTypeMap.get(iFType);

		String confInterfaceType = device.sendComamnd("$a");
		setIfType(sb, ifType);

		if(returnDeviceWithM00(device))
			device.sendReceive("$M00");
		else
			device.sendReceive("$M"+iFType);

		String confMasterDefault = device.sendComamnd("$a");
		List params = compareConf(confInterfaceType, confMasterDefault);
		
		for (Iterator it = params.iterator(); it.hasNext();) {
			String parameter = (String) it.next();
			writeParam(device, sb, parameter);
		}
		return confInterfaceType;

	}

	/**
	 * Asks the web UI for the CCF settings through JavaScript. Returns true only when a home page
	 * exists and its interface command equals "m00", ignoring case.
	 */
	private boolean returnDeviceWithM00(DeviceMuseo device) {
		HomePage page = Model.getInstance().getHomePage();
		CCFSettings settings = new CCFSettings(device);


		// controllo se l'impostazione richiede di caricare $M00 invece di $M
		if (page!= null){
			String settingsJson = (String) page.mJxFrame
					.executeJavaScript("window.productComponent.getCCFSettingsFromAngular()");
			settings.parse(settingsJson);
			if (settings.getInterfaceCommand().equalsIgnoreCase("m00"))
				return true;
		}
		return false;
	}
	/**
	 * The script line always loads defaults with "$M" plus the interface's iF_Value, whichever
	 * command was used on the device.
	 */
	private void setIfType(StringBuffer sb,IFType ifType){
		sb.append(";------<").append(ifType.iF_Type).append(">------");
		sb.append("\n");
		sb.append("$M").append(ifType.iF_Value);
		sb.append("               ; Load Master defaults and set to ");
		sb.append(ifType.iF_Type);
		sb.append("\n");
	}
	
	/**
	 * Lowercase "$As" commits to user, uppercase "$AS" commits to factory; callers choose which
	 * one applies to each block.
	 */
	private void setCommitUserAs(StringBuffer sb){
		sb.append("$As                 ; Commit Interface Class to user\n");
	}
	
	private void setCommitFactorAS(StringBuffer sb){
		sb.append("$AS                 ; Commit Interface Class to factory\n");
	}
	
	/**
	 * Reflection lists every declared field, static ones included. A field that cannot be read is
	 * logged and skipped.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("CustomConfigurationFile:\n");
		Field fs[] = this.getClass().getDeclaredFields();
		for (int i = 0; i < fs.length; i++) {		
			Field f = fs[i];
			try {
				sb.append(";"+f.getName()).append(": ").append(f.get(this)).append("\n");
			} catch (Exception ex) {
				Log.error(CLASS_NAME, ex.getMessage());
			}
		}		
		return sb.toString();											  
	}
	
	public String getCodeIdentifier() {
		return codeIdentifier;
	}

	public void setCodeIdentifier(String codeIdentifier) {
		this.codeIdentifier = codeIdentifier;
	}

	/**
	 * Manual routine that talks to a serial device directly. It queries the release, sends "$S"
	 * and raises the line speed to 115200. It then replays a script file one command at a time
	 * with a half-second pause, stopping at the first reply that does not start with "$>".
	 */
	public static void main(String[] args) throws Exception{
		Connection connection = Connection.get("RS232:COM1:9600:N:8:1");
		connection.setMuseo(true);

		String tx = CmdList.SW_RELEASE;
		String respone = connection.sendReceive(tx);
		Log.info(CLASS_NAME, tx+": "+respone);
		
		connection.clearRx(-1L);
		
		tx = "$S";
		respone = connection.sendReceive(tx);
		Log.info(CLASS_NAME, tx+": "+respone);

			 
		// setSpeed returns a new connection-line string, which only takes effect once it is set
		// back on the connection.
		String newConLine = ConnectionLine.setSpeed(connection.getConnectionLine(), "115200");
		connection.setConnectionLine(newConLine);
		
		String ccf = FileUtil.readFully("C:\\Documents and Settings\\user\\Documenti\\Aladdin\\BUG\\COLUMBUS_SWCR_847\\SWCR-847-DR9610011_HH_Test_Config2.txt");
		List<DataRowCCF> cmdList = MuseoTexUtil.getCmdList(ccf);
		if(cmdList!=null && cmdList.size()>0){
			for (Iterator it = cmdList.iterator(); it.hasNext();) {
				DataRowCCF row = (DataRowCCF) it.next();

				String response = connection.sendReceive(row.getRowData());
				if(!response.startsWith("$>")){
					Log.error(CLASS_NAME, row.getRowData()+": "+ response);
					break;
				}
				Thread.sleep(500);
			}
		}
	}

}
