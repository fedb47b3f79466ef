/*
 * Builds the ordered list of command strings that configures every listed interface and ends on
 * the current one. Each builder splits the comma-separated strings held in the fields and sorts
 * the modified entries into ULE and normal commands. It then writes one block per interface,
 * appends the current interface, and adds the ULE commands last. The variants differ in how they
 * sort and prefix commands and in their save command.
 */
package legacy.smart.hhr.ccf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;

public class AllInterfaceConfigScript {
		
	private String currentInterface;
	
	private String interfaceParamsString;
	
	private String modifiedParamsString;
	
	private String codeIdentifier;
	
	/**
	 * Save command that closes each interface block in getConfigArr.
	 */
	private final String saveInterfaceCmdMuseo = "$AS"; 
	
	/**
	 * Save command that closes each interface block in getConfigArrFRS.
	 */
	private final String saveInterfaceCmdFRS = "7FFD0183"; 

        /**
         * Written by getConfigArrOEM after each interface entry, and again after that block's
         * normal commands.
         */
        private final String saveInterfaceCmdOEM = "$As";
	
	public AllInterfaceConfigScript(String currentInterface, String interfaceParamsString, String modifiedParamsString, String codeIdentifier){
		this.currentInterface = currentInterface;
		this.interfaceParamsString = interfaceParamsString;
		this.modifiedParamsString = modifiedParamsString;
		this.codeIdentifier = codeIdentifier;
	}
	
	
	
	public String getCodeIdentifier() {
		return codeIdentifier;
	}



	public void setCodeIdentifier(String codeIdentifier) {
		this.codeIdentifier = codeIdentifier;
	}



	public String getCurrentInterface() {
		return currentInterface;
	}



	public void setCurrentInterface(String currentInterface) {
		this.currentInterface = currentInterface;
	}



	public String getInterfaceParamsString() {
		return interfaceParamsString;
	}



	public void setInterfaceParamsString(String interfaceParamsString) {
		this.interfaceParamsString = interfaceParamsString;
	}



	public String getModifiedParamsString() {
		return modifiedParamsString;
	}



	public void setModifiedParamsString(String modifiedParamsString) {
		this.modifiedParamsString = modifiedParamsString;
	}



	/**
	 * Both parameter strings must be non-null, since split is called on them directly. Example:
	 * interfaces "A,B" and modified "x,$Uy,,z" give A, $Cx, $Cz, $AS, B, $Cx, $Cz, $AS, then the
	 * current interface; $Uy is not added because it is the only ULE command.
	 */
	public List getConfigArr(DeviceManager dm, ProgressMonitorInterface monitor) throws Exception{
		List<String> configArr = new ArrayList<String>();
		
		String[] interfaceParamArr;
		String[] modifiedParamArr;
		
		
		// split keeps interior empty entries but drops trailing ones, and an empty string still
		// yields one "" element, so an empty interface list produces one block for an empty entry.
		interfaceParamArr = getInterfaceParamsString().split(",");
		
		modifiedParamArr = getModifiedParamsString().split(",");
		
		
		List<String> uleCmds = new ArrayList<String>();
		List<String> normalCmds = new ArrayList<String>();

		
		for(int i = 0; i < modifiedParamArr.length; i++ ){

			// Skips empty entries, such as the one between two adjacent commas.
			if(modifiedParamArr[i].isEmpty() || modifiedParamArr.equals("")) {				
				continue;
			}

			// Commands containing '$' are ULE commands; the others get the "$C" prefix
			if (modifiedParamArr[i].contains("$")) {
				
				uleCmds.add(modifiedParamArr[i]);
				
			} else {

				modifiedParamArr[i] = "$C"+modifiedParamArr[i];
				normalCmds.add(modifiedParamArr[i]);

			}
		}

		
		for(int i=0;i< interfaceParamArr.length;i++){
			
			configArr.add(interfaceParamArr[i]);
			for(String nor: normalCmds){
				configArr.add(nor);
			}
			configArr.add(saveInterfaceCmdMuseo);
		}
		
		configArr.add(currentInterface);
		
		
		monitor.setCurrent(LRes.getString("ULE")); 
		
		// ULE commands are appended in input order, and only when there are at least two of them.
		if(uleCmds.size()> 1){
			
			Iterator it = uleCmds.iterator();
			
			while(it.hasNext()){
				
				String elem = (String) it.next();
				
				
				configArr.add(elem);
				
			}
		}

		return configArr;
	}
	
public List getConfigArrOEM(DeviceManager dm, ProgressMonitorInterface monitor) throws Exception{
		
		List<String> configArr = new ArrayList<String>();
		
		String[] interfaceParamArr;
		String[] modifiedParamArr;
		
		interfaceParamArr = getInterfaceParamsString().split(",");
		modifiedParamArr = getModifiedParamsString().split(",");
		
		List<String> uleCmds = new ArrayList<String>();
		List<String> normalCmds = new ArrayList<String>();
		
		for(int i = 0; i < interfaceParamArr.length; i++ ){
			// The -r02 suffix is added to every interface entry and later to the current
			// interface, so the OEM list never carries the bare names.
			interfaceParamArr[i] = interfaceParamArr[i]+"-r02";
		}
		
		for(int i = 0; i < modifiedParamArr.length; i++ ){

			if(modifiedParamArr[i].isEmpty() || modifiedParamArr.equals("")) {				
				continue;
			}
			
			if (modifiedParamArr[i].contains("$")) {
				
				uleCmds.add(modifiedParamArr[i]);
				
			} else {

				modifiedParamArr[i] = "$C"+modifiedParamArr[i];
				normalCmds.add(modifiedParamArr[i]);

			}
		}

		
		for(int i=0;i< interfaceParamArr.length;i++){
			configArr.add(interfaceParamArr[i]);
			configArr.add(saveInterfaceCmdOEM);
			for(String nor: normalCmds){
				configArr.add(nor);
			}
			// The second save is written only when there were normal commands, so with none each
			// block is just the interface entry and one $As.
			if(!normalCmds.isEmpty()){
				configArr.add(saveInterfaceCmdOEM);
			}
		}
		
		configArr.add(currentInterface+"-r02");
		
		monitor.setCurrent(LRes.getString("ULE")); 
		
		if(uleCmds.size()> 1){
			
			Iterator it = uleCmds.iterator();
			
			while(it.hasNext()){
				
				String elem = (String) it.next();				
				
				configArr.add(elem);
				
			}
		}

		return configArr;
	}


public List getConfigArrFRS(DeviceManager dm, ProgressMonitorInterface monitor) throws Exception{
	List<String> configArr = new ArrayList<String>();
	
	String[] interfaceParamArr;
	String[] modifiedParamArr;
	
	
	interfaceParamArr = getInterfaceParamsString().split(",");
	
	modifiedParamArr = getModifiedParamsString().split(",");
	
	
	List<String> uleCmds = new ArrayList<String>();
	List<String> normalCmds = new ArrayList<String>();

	
	for(int i = 0; i < modifiedParamArr.length; i++ ){

		if(modifiedParamArr[i].isEmpty() || modifiedParamArr.equals("")) {				
			continue;
		}
			
		String uleAddressStr = "7FF80";
		
		// Entries are sorted by the 7FF80 substring rather than by '$', and normal entries are
		// added without the $C prefix.
		if (modifiedParamArr[i].contains(uleAddressStr)) {
		
			uleCmds.add(modifiedParamArr[i]);
			
		} else {

			normalCmds.add(modifiedParamArr[i]);

		}
	}

	
	for(int i=0;i< interfaceParamArr.length;i++){
		
		configArr.add(interfaceParamArr[i]);
		for(String nor: normalCmds){
			configArr.add(nor);
		}
		configArr.add(saveInterfaceCmdFRS);
	}
	
	configArr.add(currentInterface);
	
	
	monitor.setCurrent(LRes.getString("ULE")); 
	
	// As in the other builders, ULE commands are added only when more than one was found.
	if(uleCmds.size()> 1){
		
		Iterator it = uleCmds.iterator();
		
		while(it.hasNext()){
			
			String elem = (String) it.next();	
			
			configArr.add(elem);
			
		}
	}

	return configArr;
}

	
	
}
