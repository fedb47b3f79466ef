/*
 * Decodes a device memory dump into named configuration values by following a memory-map
 * description in an XML configuration file. readDump turns a text dump of hex byte pairs into a
 * list of byte values and a running byte sum. readConf then walks the pread elements of the map,
 * masking and shifting bytes into values, grouping nested reads into arrays, and evaluating
 * BeanShell virtualPread rules. Results are kept in three shared maps: by name, by command code,
 * and code to name. readDump must run before readConf, because parsePread reads memDump and the
 * checksum diff is added to the dump's byte sum.
 */
package legacy.smart.hhr.device;

import bsh.Interpreter;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.utilities.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import legacy.smart.hhr.configuration.Configuration;
import legacy.smart.hhr.configuration.ConfigurationFactory;
import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.configuration.parametertype.ParameterStringHexRange;
import legacy.smart.hhr.configuration.tableref.TableRefEnum;
import legacy.smart.util.LRes;
import legacy.smart.util.SmartException;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public class DeviceLinearMemoryMap 
{
	private static final String CLASS_NAME = DeviceLinearMemoryMap.class.getSimpleName();
	/**
	 * One entry per decoded dump byte, each 0 to 255, indexed by absolute memory offset.
	 */
	private ArrayList<Integer> memDump = new ArrayList(0);
	private Map<String, String> valByName = new HashMap();
	private Map<String, String> valByCode = new HashMap();
	private Map<String, String> nameByCode = new HashMap();
	private Configuration conf;
	private Interpreter bsh;
	
	/**
	 * Running cursor: each pread without its own offset is placed relative to the offset of the
	 * pread parsed before it.
	 */
	private int globalOffset=0;
	private String chechksumField;
	/**
	 * Per name, how many repeated writes setValueByName has already recorded under a numbered
	 * suffix.
	 */
	private Map<String, Integer> multipleCounter = new HashMap();
	public  String deviceInfos;
	
	/**
	 * Sum of all dump bytes, plus the checksum element's diff once readConf has run; testChecksum
	 * compares it with the stored value.
	 */
	public int checksum=0;
        
        public void readDump(String fileName){
            try{
                //get the file dump
		byte[] b = new byte[2];
		String memMap = "";
		try (BufferedInputStream fileDump = new BufferedInputStream(new FileInputStream(fileName))) {
		int n;
		while ((n = fileDump.read(b)) != -1)  memMap += new String(b, 0, n);
		}
                
                elabDump(memMap);
                
      
            } catch (Exception ex){
                Log.error(CLASS_NAME, ex.getMessage());
            }
        }
        
        /**
         * Consumes the text two characters at a time. For "0A\n1F" it reads "0A" as 10, sees
         * "\n1", shifts one character to read "1F" as 31, and leaves memDump [10, 31] and checksum
         * 41. A pair whose second character is not hex is skipped.
         */
        public void elabDump(String dump){
            //split the file whit mc code and position.
            //there are line break removes.also cheks for the cording
            for(int i=0; i+2 <= dump.length(); i+=2){
                //TODO ecludere a priori I0-IF come codici validi                
		String b = dump.substring(i,i+2);
                if (b.matches("[^0-9A-Fa-f][0-9A-Fa-f]")){ //if the first char of b is not a hex digit
                    i += 1; // go to next char
                    b = dump.substring(i,i+2);
                }
                if (b.matches("[0-9A-Fa-f][0-9A-Fa-f]")){ //if b is a hex byte
                  memDump.add(Integer.parseInt(b, 16));
                  checksum+=Integer.parseInt(b, 16);
                }
            }        
        }
        
        
	public void readConf(String fileName) throws Exception {
		deviceInfos = "";
		
		// A fresh interpreter per configuration, so variables set by an earlier run do not carry
		// over.
		bsh = new Interpreter();
		
		//elab Configuration
		conf = ConfigurationFactory.elabConfigCache(fileName);
		
		SAXReader reader = new SAXReader();
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc;
		try (FileInputStream confStream = new FileInputStream(fileName)) {
			doc = reader.read(new InputSource(confStream));
		}

		Element dev = (Element) doc.selectSingleNode("//device");

		int size  = dev.attributeCount();
		for(int i=0; i< size; i++) {
			Attribute att = dev.attribute(i);
			// Builds a "name:value " list of every attribute of the device element for display.
			deviceInfos += att.getName() + ":" + att.getValue() + " ";
		}
			 
		// The XPath matches pread elements at any depth below memoryMap, in document order; those
		// nested in another pread are left to their parent, the rest are parsed with an empty
		// prefix and a sub-offset of zero.
		for (Node node : dev.selectNodes("//device//memoryMap//pread")) {
			Element pread = (Element)node;
			if (pread.getParent() != null && "pread".equals(pread.getParent().getName())) continue;
			parsePread(pread,"",0);
		}

		//virtualPread are defined outside a pread and are saved in values whit index "" globalRead
		virtualPread((Element)dev.selectSingleNode("//device//memoryMap"), valByName, "");

		Element chk = (Element) doc.selectSingleNode("//device//memoryMap//checksum");
		if (chk != null) {
			// The diff is added after the dump sum exists, so the stored checksum can be compared
			// directly with it.
			checksum += Integer.parseInt(chk.valueOf("@diff"));
			chechksumField = chk.valueOf("@field");
		}
	}
	/**
	 * Decodes one pread and returns its value as a string. A masked pread reads one byte. An
	 * unmasked one repeats its child preads byteLenght/dim times and joins their hex forms.
	 * Non-masked preads need numeric dim and byteLenght.
	 */
	private String parsePread(Element pread, String prefix, Integer subOffset) throws Exception{
		String value, subvalue, name, offset, mask, shift, suffix, byteLenght, dim, inc, tr;
		suffix = "";
		value = "";
		subvalue = "";
		name = prefix + pread.valueOf("@name");
		String realname = name;
		offset = pread.valueOf("@offset");
		mask = pread.valueOf("@mask");
		shift = pread.valueOf("@shift");
		tr = pread.valueOf("@tr");

		// A missing offset becomes @d (default 0) plus the cursor. It is written back onto the
		// element, so later array passes over the same child reuse this base instead of pushing it
		// further.
		if (offset == ""){
			inc = pread.valueOf("@d");
			if (inc == "") inc = "0";
			offset = String.valueOf(Integer.parseInt(inc) + globalOffset);
			pread.addAttribute("offset", offset);
		}
		globalOffset = Integer.parseInt(offset);
                
		if (mask != ""){
			int shiftVal;
			if (shift == "") {
				// The default shift is the index of the lowest set bit of the mask: mask F0 is
				// 11110000, reversed 00001111, so the shift is 4.
				shiftVal = StringUtils.reverse(Integer.toBinaryString(Integer.parseInt(mask,16))).indexOf("1");
				if (shiftVal==-1) shiftVal=0;
			} else {
				shiftVal = Integer.parseInt(shift);
			}
                        
			if ((globalOffset+subOffset) >= memDump.size()){
				String text;
				Object[] arguments ={memDump.size()};
				text = MessageFormat.format(LRes.getString("MEMORYDUMP_DIM_ERROR_LABEL"),arguments);
				throw new SmartException(text);
			}
                        
			// With byte A7 (167) and mask F0, 167 & 240 = 160, divided by 2^4 gives 10.
			Integer value1 = (memDump.get(globalOffset + subOffset) & Integer.parseInt(mask, 16)) / (int) (Math.pow(2,shiftVal));
			String strValue = value1.toString();
			
			// @pad left-fills the decimal value with zeros up to the given width, so 7 with pad 3
			// becomes "007".
			if (pread.valueOf("@pad") != null && pread.valueOf("@pad") != ""){
				strValue = StringUtils.leftPad(value1.toString(), Integer.valueOf(pread.valueOf("@pad")), "0");
			}

			if (tr != "") strValue = trTable(strValue, tr);

			setValueByName(name, strValue, pread);
			return strValue;
		} else {
			dim = pread.valueOf("@dim");
			byteLenght =  pread.valueOf("@byteLenght");
			// Number of array elements. For example, byteLenght 6 with dim 2 gives three elements,
			// whose children read at sub-offsets 0, 2 and 4.
			Integer dimArray = Integer.parseInt(byteLenght) / Integer.parseInt(dim);

			for (int i=1; i<= dimArray; i++){
				subvalue = "";
				
				//codici per i seguenti dati non possono iniziare per 0 (valore compreso tra 1-9)
				if (dimArray > 1) realname = name + i;
				suffix = realname + ".";  
				
				//value/val table for virtualPread 
				Map<String, String> valToSub = new HashMap();
				
				//TODO vedere la differenza tra calcolare la subvalue normalmente o tramite i valore degli elementi calcolati
				for (Element subpread: pread.elements("pread")) {
					String val = parsePread(subpread, suffix, (i-1)*Integer.parseInt(dim));
					String istr = subpread.valueOf("@tr");

					// Untranslated numeric child values are joined as two-digit uppercase hex: 10
					// gives "0A" and 200 gives "C8". Translated or non-numeric values are appended
					// as they are.
					if (StringUtils.isNumeric(val) && istr==""){
						if (Integer.valueOf(val)<16) {
							subvalue = subvalue + "0" + Integer.toHexString(Integer.valueOf(val)).toUpperCase(); 
						} else {
							subvalue = subvalue + Integer.toHexString(Integer.valueOf(val)).toUpperCase(); 
						}
					} else {
						subvalue = subvalue + val;
					}
					
					//this have to be placed after all pread are saved in valuess table (byVal, byIndex, byName)
					valToSub.put(subpread.valueOf("@name"), val);
				}
				//exec virtualPread subelement of this pread (save this value for index > 1
				virtualPread(pread, valToSub, Integer.toString(i));
				if (tr !="") subvalue = trTable(subvalue, tr);
				value += multiCmd(pread, realname, subvalue);
			}

			// The joined value of all elements is stored under the plain name as well. With a
			// single element this stores the same name twice.
			value = multiCmd(pread, name, value);

			// The cursor ends at the last child's offset, so this moves it to that child's
			// position in the final element: offset 11 with dim 2 and three elements gives 15.
			globalOffset += (dimArray-1)*Integer.parseInt(dim);
			return value;
		}
	}


	/**
	* CMD VALUES ARE COMPOSED WITH CODE DEFINED IN CONFIGURATION FILE AND CALCULATED VALUE
	*
	*	string		* len calculated from the number of byte different from 0xFF 
	*	number		* as defined in configuration	
	*/		
	private String multiCmd(Element pread, String name, String value){
		String code= "";
		Parameter pw = conf.getParameterByName(name);
		
		if (pw != null) {
			code = pw.getCmdCode();

			if (pw.getType() != null && pw.getType().toLowerCase().equals("string")){
				Integer n=0;
				String newvalue="";
				String term ="FF";
				for (int i=0; i < value.length(); i+=2){
					 if (!value.substring(i, i+2).toUpperCase().equals(term)) {
					 	 n++;
						 newvalue += value.substring(i, i+2).toUpperCase();
					 }
				}
				if (pw instanceof ParameterStringHexRange){
					ParameterStringHexRange pwhr = (ParameterStringHexRange)pw;
					value = pwhr.getLenS(n) + newvalue ;
				} else {
					value = n + newvalue;
				}
			}

			//code of the is saved in valByCode 
			valByCode.put(code, value);
			nameByCode.put(code, name);
		}
		// Unlike setValueByName, this overwrites any earlier value for the name and keeps no
		// numbered copy.
		valByName.put(name, value);
		
		return value;
	}

	//try virtual pread.. this is a simple pread (directly associated to a value) or a complex pread 
	//whit more value and a test to decide the right value
	private void virtualPread(Element pread, Map<String, String> valToSub, String index){
		for(Element subvPread: pread.elements("virtualPread")){

			String test = subvPread.valueOf("@test");
			String noSet = subvPread.valueOf("@noSet");

			// A noSet default is written only when nothing is stored yet under the rule's name.
			if (subvPread.attribute("noSet") != null && getValueByName(subvPread.valueOf("@name")) == null) {
				setValueByName(subvPread.valueOf("@name"), noSet, subvPread);
				if (!index.equals("")) setValueByName(subvPread.valueOf("@name")+index, noSet, subvPread);
			}

			valToSub.put(subvPread.valueOf("@name"), getValueByName(subvPread.valueOf("@name")));
			try{
							// Scripts can use index (the element index, or "" at map level), vals
							// (sibling values), all (every value by name) and specials.
							bsh.set("index", index);
							bsh.set("vals", valToSub);
							bsh.set("all", valByName);
							bsh.set("specials", new MemoryMapSpecials(valToSub));

							if (Boolean.valueOf(bsh.eval(test).toString())) {

								if (subvPread.valueOf("@value")!=""){
									String sValue = bsh.eval(subvPread.valueOf("@value")).toString();
									setValueByName(subvPread.valueOf("@name"), sValue, subvPread);
									if (!index.equals("")) setValueByName(subvPread.valueOf("@name")+index, sValue, subvPread);

								} else {
									// Every values entry whose test passes is stored in order, and
									// a blank test counts as true.
									for(Element e: subvPread.elements("values")) {
										test = e.valueOf("@test");
										if (StringUtils.isBlank(test)) test = "true";

										try{
											if (Boolean.valueOf(bsh.eval(test).toString())){
												String sValue = bsh.eval(e.valueOf("@value")).toString();
												setValueByName(subvPread.valueOf("@name"), sValue, subvPread);
												if (!index.equals("")) setValueByName(subvPread.valueOf("@name")+index, sValue, subvPread);
											}
										}catch (Exception ex){ Log.error(CLASS_NAME, ex.getMessage());}
									}//for e
								}
							}//if test==true
			} catch (Exception ex){ Log.error(CLASS_NAME, ex.getMessage());
			}

			// Refreshes the shared table, so later rules in the same scope can read this rule's
			// result.
			valToSub.put(subvPread.valueOf("@name"), getValueByName(subvPread.valueOf("@name")));
		}
	}

	/**
	 * Maps a displayed value to its stored form through the matching positions of viewList and
	 * valueList. The input is returned unchanged if the table or the value is not found.
	 */
	private String trTable(String value, String table){
		TableRefEnum trTab = (TableRefEnum)conf.getTableRef(table);
		if (trTab != null){
			int p = trTab.viewList.indexOf(value);
			if (p != -1) return (String)trTab.valueList.get(p);
		}
		return value;
	}

	public String getNameByCode(String code){
		return nameByCode.get(code);
	}
	public String getValueByName(String name){
		return valByName.get(name);
	}
	public String getValueByCode(String code) throws Exception{
		if (!valByCode.containsKey(code))
                {            
                     // An unknown code yields null in either branch.
                     if(ChromiumEngine.getInstance().IsDeveloperMode())
                         return null;
                     else                    
                         return null;
                }
		else
                   return valByCode.get(code);
	}
	
	/**
	 * If the code was never registered, getNameByCode gives null and the name map stores the value
	 * under a null key.
	 */
	public void setValueByCode(String code, String  value){
		
                valByCode.put(code, value);
		valByName.put(getNameByCode(code), value);

	}
	
	/**
	 * A repeated write keeps the earlier history: after A=5 then A=7, the map holds A=7 and A_1=7,
	 * and a third write of 9 adds A_2=9. Char parameters are stored by code as uppercase hex, so
	 * "65" becomes "41".
	 */
	private String setValueByName(String name, String value, Element pread){
		if(valByName.get(name)!= null){
			int mc = 1;
			if (multipleCounter.get(name)!= null) mc  = multipleCounter.get(name) + 1;
			multipleCounter.put(name, mc);
			setValueByName(name + "_" + mc, value, pread);
		}
		String normValue = value;
		
		valByName.put(name, value);
		Parameter pw = conf.getParameterByName(name);
		if (pw != null ){
			if (pw.getType() != null && pw.getType().toLowerCase().equals("char")) normValue = Integer.toHexString(Integer.valueOf(value)).toUpperCase();
			valByCode.put(pw.getCmdCode(), normValue);
			nameByCode.put(pw.getCmdCode(), name);
		}
		return normValue;
	}
	
	public ArrayList getMemDumpArray(){
		return memDump;
	}
	public Map getCodeMap(){
		return valByCode;
	}
	public Map getNameMap(){
		return valByName;
	}

	/**
	 * Returns the stored checksum when it differs from the computed one. It returns -1 on a match,
	 * or when no checksum field value was decoded.
	 */
	public int testChecksum(){
		if(getValueByName(chechksumField)!=null){
			int hardwareChecksum = Integer.parseInt(getValueByName(chechksumField));						
			if(hardwareChecksum != checksum) return hardwareChecksum;
		}
		return -1;
	}

	/**
	 * Manual run over hard-coded files: it times the decode, logs the device attributes and one
	 * parameter's conversions, then reports any checksum mismatch.
	 */
	public static void main(String[] args) {
		long startTime= System.currentTimeMillis();
		
		DeviceLinearMemoryMap test = new DeviceLinearMemoryMap();

                String memoryDump = "C:\\Documents and Settings\\user\\Documenti\\Aladdin\\BUG\\Package_Sample_Development_Latest\\memory09.txt";             
                String xml        = "c:\\documents and settings\\user\\documenti\\aladdin\\bug\\package_sample_development_latest\\powerscan bt8300-dk_610003800\\config_POWERSCAN BT8300-DK_610003800.xml";

		test.readDump(memoryDump);		
		try {
		    test.readConf(xml);
		} catch (Exception ex) { Log.error(CLASS_NAME, ex.getMessage()); };
		Log.info(CLASS_NAME, test.deviceInfos);
		
		try{
			Log.info(CLASS_NAME, "------- NAME --------");
			
                        
			// TreeSet sorts the names so the log output is ordered.
			for (Object name : new TreeSet(test.getNameMap().keySet())){
                          if( name.toString().toLowerCase().equalsIgnoreCase("stfnstring")){
				Log.info(CLASS_NAME, name + ":" + test.getValueByName(name.toString()));
                                
                                
                                String value = test.getValueByName(name.toString());
                                test.conf.getParameterByName("StFnString").setActualValue(value);
                                test.conf.getParameterByName("StFnString").getActualValueForCmd();
                                test.conf.getParameterByName("StFnString").getActualViewValue();                                
                                Log.info(CLASS_NAME, test.conf.getParameterByName("StFnString").getActualValueForCmd());
                          }
			}

			if (test.testChecksum() != -1) Log.info(CLASS_NAME, "Checksum Errato [letto:" + test.testChecksum() + " calcolato:" + test.checksum + "]"); 
			
		} catch (Exception ex) { Log.error(CLASS_NAME, ex.getMessage()); }; 
		Log.info(CLASS_NAME, "\n[" + (System.currentTimeMillis() - startTime) + "ms]");

	}


}
