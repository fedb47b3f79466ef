/*
 * Decodes a device memory dump against an XML memory map and builds lookup tables of parameter
 * values by name and by command code. readDump or elabDump first turns hex text into bytes and
 * sums them into checksum. readConf then walks every pread element: masked reads take bits from
 * single bytes, while compound reads recurse into child preads and concatenate their values.
 * Derived values come from virtualPread expressions run in a BeanShell interpreter. All parsing
 * shares globalOffset, so preads are resolved strictly in document order, and readDump must run
 * before readConf or every masked read fails the size check.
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
import java.util.Iterator;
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

public class DeviceLinearMemoryMap1 {

    private static final String CLASS_NAME = DeviceLinearMemoryMap1.class.getSimpleName();

    /**
     * Decoded dump bytes, each 0-255, indexed by the offsets the memory map gives.
     */
    private ArrayList<Integer> memDump = new ArrayList<Integer>(0);
    /**
     * Every decoded value keyed by its (possibly prefixed, indexed or _n suffixed) name; also
     * exposed to scripts as "all".
     */
    private Map<String, String> valByName = new HashMap<>();
    /**
     * Values keyed by the command code of the matching configuration parameter; only names known
     * to conf get an entry here.
     */
    private Map<String, String> valByCode = new HashMap<>();
    private Map<String, String> nameByCode = new HashMap<>();
    private Configuration conf;
    private Interpreter bsh;
    /**
     * Byte offset of the most recent pread; a pread's d attribute is added to it to derive the
     * next offset.
     */
    private int globalOffset = 0;
    /**
     * Name of the decoded value that holds the checksum stored in the device, read from the
     * checksum element's field attribute.
     */
    private String chechksumField;
    /**
     * Per-name count of repeated assignments, used to build the name_1, name_2 keys in
     * setValueByName.
     */
    private Map<String, Integer> multipleCounter = new HashMap<>();
    public String deviceInfos;

    /**
     * Running sum of all dump bytes; readConf later adds the map's diff attribute before
     * testChecksum compares it.
     */
    public int checksum = 0;


    /**
     * Reads a file containing a memory dump
     * @param fileName
     */
    public void readDump(String fileName){
        try{
            byte[] b = new byte[2];
            String memMap = "";
            // The file is read two bytes at a time and the text is handed to elabDump whole; any
            // failure is only logged, leaving memDump as it was.
            try (BufferedInputStream fileDump = new BufferedInputStream(new FileInputStream(fileName))) {
            int read;
            while ((read = fileDump.read(b)) != -1){
                memMap += new String(b, 0, read);
            }
            }
            elabDump(memMap);
        }catch(Exception ex){
            Log.error(CLASS_NAME, ex.getMessage());
        }
    }

    /**
     * Convert a string into an array of integers
     * Control the type of input, works with different pre- and post-format
     * @param dump
     */
    public void elabDump(String dump){
        // Worked example: "0A 1F" gives 0x0A at i=0, then " 1" at i=2 moves i to 3 and reads "1F",
        // so memDump gets 10 and 31 and checksum grows by 41; pairs that are still not two hex
        // digits are dropped.
        for (int i=0; i+2 <= dump.length(); i+=2){
            String b = dump.substring(i,i+2);
            // skip a single separator character before a hex digit
            if (b.matches("[^0-9A-Fa-f][0-9A-Fa-f]"))
                b = dump.substring(++i,i+2);
            if (b.matches("[0-9A-Fa-f][0-9A-Fa-f]")) {
                memDump.add(Integer.parseInt(b,16));
                checksum+=Integer.parseInt(b, 16);
            }
        }
    }

    /**
     * read the configuration from XML file, parsing and iterating.
     * @param fileName
     * @throws Exception
     */
    public void readConf(String fileName) throws Exception {
        // The interpreter is created here, so virtualPread can only run after readConf has
        // started.
        deviceInfos = "";
        this.bsh = new Interpreter();

        this.conf = ConfigurationFactory.elabConfigCache(fileName);

        SAXReader reader = new SAXReader();
        // External entities and DTDs are switched off before the map is parsed.
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc;
        try (FileInputStream in = new FileInputStream(fileName)) {
            doc = reader.read(new InputSource(in));
        }

        Element dev = (Element) doc.selectSingleNode("//device");
        {
            int size = dev.attributeCount();
            for (int i = 0; i < size; i++) {
                Attribute att = dev.attribute(i);
                deviceInfos+=att.getName()+":"+att.getValue()+" ";
            }
        }
        // The XPath matches preads at any depth; those nested in another pread are reached
        // through recursion only.
        for (Node node : dev.selectNodes("//device//memoryMap//pread")) {
            Element pread = (Element) node;
            if ("pread".equals(pread.getParent().getName())) continue;
            parsePread(pread, "", 0);
        }

        // Virtual preads placed directly under memoryMap see all decoded values as their "vals"
        // and run with an empty index.
        virtualPread((Element) dev.selectSingleNode("//device//memoryMap"), valByName, "");

        Element chk = (Element) doc.selectSingleNode("//device//memoryMap//checksum");
        if (chk != null){
            // The diff attribute is an adjustment added to the computed byte sum before it is
            // compared with the stored checksum.
            checksum += Integer.parseInt(chk.valueOf("@diff"));
            chechksumField = chk.valueOf("@field");
        }
    }

    /**
     * Parsing of single PREAD (if it is composed by several PREADS it is a recursion
     * @param pread
     * @param prefix
     * @return the value of the element parsed
     */
    private String parsePread(Element pread, String prefix, Integer subOffset) throws Exception {
        // The prefix carries the parent name, for example "Parent1.", so child names stay distinct
        // for every array element.
        String name     = prefix + pread.valueOf("@name");
        if (name.equals("StFnString"))
          Log.info(CLASS_NAME, "xxxx");
        String offset   = pread.valueOf("@offset");
        String mask     = pread.valueOf("@mask");
        String shift    = pread.valueOf("@shift");
        String tr    = pread.valueOf("@tr");

        if (offset == ""){
            String inc = pread.valueOf("@d");
            if (inc == "")
                inc = "0";
            offset = String.valueOf(Integer.parseInt(inc) + globalOffset);
            // The derived offset is written back onto the element, so a later visit to the same
            // pread reuses it instead of deriving it again.
            pread.addAttribute("offset", offset);
        }
        globalOffset = Integer.parseInt(offset);

        if (mask != ""){
            int shiftVal = 0;
            if (shift == "") {
                // shift defaults to the position of the lowest set bit of the mask
                shiftVal = StringUtils.reverse(Integer.toBinaryString(Integer.parseInt(mask, 16))).indexOf("1");
                if (shiftVal ==-1) shiftVal=0;
            } else
                shiftVal = Integer.parseInt(shift);

            // subOffset shifts reads for array elements; reading past the dump raises
            // SmartException with the dump size.
            if (globalOffset+subOffset >= memDump.size()){
                Object[] arguments={memDump.size()};
                String text = MessageFormat.format(LRes.getString("MEMORYDUMP_DIM_ERROR_LABEL"), arguments);
                throw new SmartException(text);
            }

            Integer value = (memDump.get(globalOffset + subOffset) & Integer.parseInt(mask, 16)) / (int) Math.pow(2, shiftVal);

            String strValue = value.toString();
            if (pread.valueOf("@pad") != null && pread.valueOf("@pad") !="")
                strValue = StringUtils.leftPad(value.toString(), Integer.valueOf(pread.valueOf("@pad")),"0");
            if (tr != "") strValue = trTable(strValue, tr);

            setValueByName(name, strValue, pread);

            return strValue;
        } else {

            String value     = "";
            String subvalue  = "";

            String suffix = "";
            String realname = name;
            String dim = pread.valueOf("@dim");
            String byteLenght = pread.valueOf("@byteLenght");
            // Worked example: byteLenght 8 and dim 4 give 2 elements, named name1 and name2, whose
            // children read at sub-offsets 0 and 4.
            Integer dimArray = Integer.parseInt(byteLenght) / Integer.parseInt(dim);
            for (int i=1; i<=dimArray; i++){
                subvalue     = "";

                if (dimArray > 1) realname = name + i;
                suffix = realname  +".";

                Map<String, String> valToSub = new HashMap<>();

                for (Iterator subPrideIt = pread.elementIterator("pread"); subPrideIt.hasNext();) {
                    Element subpread = (Element) subPrideIt.next();
                    // Each child sees the element prefix and a sub-offset of (i-1)*dim bytes.
                    String val = parsePread(subpread, suffix, (i-1)*Integer.parseInt(dim));
                    String istr = subpread.valueOf("@tr");
                    // Numeric child values without a table are appended as two or more uppercase
                    // hex digits, for example 10 becomes "0A" and 200 becomes "C8"; other values
                    // are appended as they are.
                    if (StringUtils.isNumeric(val) && istr == "")
                        if (Integer.valueOf(val) < 0x10)
                            subvalue+= "0"+Integer.toHexString(Integer.valueOf(val)).toUpperCase();
                        else
                            subvalue+= Integer.toHexString(Integer.valueOf(val)).toUpperCase();
                    else
                        subvalue += val;
                    valToSub.put(subpread.valueOf("@name"), val);
                }
                // Virtual preads of this element run once per array element, with the index passed
                // as text.
                virtualPread(pread, valToSub, Integer.toString(i));

                if (tr != "") subvalue = trTable(subvalue, tr);


                value+= multiCmd(pread, realname, subvalue);




            }

            // The whole concatenation is also stored under the base name, after each element's
            // value under its indexed name.
            value = multiCmd(pread, name, value);

            // Moves globalOffset past the remaining array elements, so the next sibling's d offset
            // counts from the last element; for 2 elements of 4 bytes this adds 4.
            globalOffset+= (dimArray-1) * Integer.parseInt(dim);

            return value;
        }
    }

    /**
     * Stores a compound value under its name and, when conf knows the name, under its command
     * code; string parameters are rewritten first.
     */
    private String multiCmd(Element pread, String name, String value){
        String code = "";
        Parameter pw = conf.getParameterByName(name);
        if (pw != null) {

            code = pw.getCmdCode();
            if (pw.getType()!= null && pw.getType().toLowerCase().equals("string")){
                // strip the FF terminators and prefix the value with its character count
                Integer n = 0;
                String newvalue = "";
                String term = "FF";
                for (int i = 0; i <value.length(); i+=2){
                    if (!value.substring(i, i+2).toUpperCase().equals(term))
                    {
                        n++;
                        newvalue += value.substring(i, i+2).toUpperCase();
                    }
                }
                if (!(pw instanceof ParameterStringHexRange))
                    value = n+newvalue;

            }
            valByCode.put(code, value);
            nameByCode.put(code, name);
        }
        valByName.put(name, value);

        return value;
    }


    /**
     * Runs the virtualPread children of an element, computing named values from BeanShell
     * expressions over the values decoded so far.
     */
    private void virtualPread(Element pread, Map<String, String> valToSub, String index){
        String test;
        for (Iterator subPrideIt = pread.elementIterator("virtualPread"); subPrideIt.hasNext();) {

            Element subvPread = (Element) subPrideIt.next();

            test = subvPread.valueOf("@test");
            String noSet = subvPread.valueOf("@noSet");
            // The noSet text becomes the value only if the name has none yet, and it is copied to
            // the indexed name as well.
            if (subvPread.attribute("noSet") != null)
                if (getValueByName(subvPread.valueOf("@name")) == null) {
                    setValueByName(subvPread.valueOf("@name"), noSet, subvPread);
                    if (!index.equals(""))
                        setValueByName(subvPread.valueOf("@name")+index, noSet, subvPread);
                }
            valToSub.put(subvPread.valueOf("@name"), getValueByName(subvPread.valueOf("@name")));

            try {
                // Scripts can use index, vals (this element's child values), all (every value by
                // name) and specials.
                bsh.set("index", index);
                bsh.set("vals", valToSub);
                bsh.set("all", valByName);
                bsh.set("specials", new MemoryMapSpecials(valToSub));
                // The value attribute is used when present; otherwise each values child is tried
                // in order, a blank test counting as true, so a later matching child overwrites an
                // earlier one.
                if (Boolean.valueOf(bsh.eval(test).toString())) {
                    if (subvPread.valueOf("@value") != "") {
                        String sValue = bsh.eval(subvPread.valueOf("@value")).toString();
                        setValueByName(subvPread.valueOf("@name"), sValue, subvPread);
                        if (!index.equals(""))
                            setValueByName(subvPread.valueOf("@name")+index, sValue, subvPread);
                    } else
                      for (Iterator e = subvPread.elementIterator("values"); e.hasNext();) {
                          Element e1 = (Element) e.next();
                          test = e1.valueOf("@test");
                          if (StringUtils.isBlank(test)) test="true";
                          try {
                            if (Boolean.valueOf(bsh.eval(test).toString())) {
                                String sValue = bsh.eval(e1.valueOf("@value")).toString();

                                setValueByName(subvPread.valueOf("@name"), sValue, subvPread);
                                if (!index.equals(""))
                                  setValueByName(subvPread.valueOf("@name")+index, sValue, subvPread);
                            }
                          }catch(Exception ex) {
                            Log.error(CLASS_NAME, ex.getMessage());
                          }
                      }
                }
            } catch (Exception ex) {
                // A failing expression is only logged, so parsing goes on with the remaining
                // virtual preads.
                Log.error(CLASS_NAME, ex.getMessage());
            }
            // Refreshes vals with the final value, so later virtual preads in the same loop can
            // read it.
            valToSub.put(subvPread.valueOf("@name"), getValueByName(subvPread.valueOf("@name")));
        }

    }

    /**
     * Converts a value from a table using table references
     * @param value
     * @param table
     * @return converted string or value if conversion is not found
     */
    private String trTable(String value, String table){
        // The value is matched against the table's view list and replaced by the entry at the same
        // position in its value list.
        TableRefEnum trTab = (TableRefEnum) conf.getTableRef(table);
        if (trTab != null){
            int p = trTab.viewList.indexOf(value);
            if (p != -1) return (String) trTab.valueList.get(p);
        }
        return value;
    }

    public String getNameByCode(String code){
        return nameByCode.get(code);
    }

    public String getValueByName(String name){
        return valByName.get(name);
    }

    /**
     * Returns null for an unknown code whether or not developer mode is on.
     */
    public String getValueByCode(String code) throws Exception {
        if (!valByCode.containsKey(code)){
            if (ChromiumEngine.getInstance().IsDeveloperMode()) {
                return null;
            } else {
                return null;
            }
        } else
            return valByCode.get(code);
    }

    /**
     * The name is found through nameByCode, so both maps stay in step only for codes already
     * decoded.
     */
    public void setValueByCode(String code, String value){
        valByCode.put(code, value);
        valByName.put(getNameByCode(code), value);
    }


    private String setValueByName(String name, String value, Element pread) {
      // Worked example: storing "X" three times leaves the last value in X and also writes X_1 on
      // the second store and X_2 on the third.
      if (valByName.get(name) != null) {
        // a name already present is also stored as name_1, name_2, ...
        int mc = 1;
        {
          if (multipleCounter.get(name)!= null)
            mc = multipleCounter.get(name) +1;
          multipleCounter.put(name, mc);
          setValueByName(name+"_"+mc, value, pread);
        }
      }
        String strValue = value;
        valByName.put(name, value);
        Parameter pw = conf.getParameterByName(name);

        if (pw != null) {
            // Char parameters are stored by code as uppercase hex, for example "65" becomes "41",
            // while valByName keeps the decimal text.
            if (pw.getType()!= null && pw.getType().toLowerCase().equals("char"))
              strValue = Integer.toHexString(Integer.valueOf(value)).toUpperCase();

            valByCode.put(pw.getCmdCode(), strValue);
            nameByCode.put(pw.getCmdCode(), name);
        }

        return strValue;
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
     * Returns the stored checksum when it differs from the computed sum, else -1; -1 is also
     * returned when the checksum field was never decoded.
     */
    public int testChecksum(){
        if (getValueByName(chechksumField) != null)
        {
            int hardwareChecksum = Integer.parseInt(getValueByName(chechksumField));
            if (hardwareChecksum!=checksum)
                return hardwareChecksum;
        }
        return -1;
    }

    /**
     * Loads a dump and a map from fixed paths, logs the device attributes, feeds the StFnString
     * value through its parameter, and logs a checksum mismatch with the stored and computed sums.
     */
    public static void main(String[] args) {

        long startTime = System.currentTimeMillis();

        DeviceLinearMemoryMap1 test = new DeviceLinearMemoryMap1();

        String memoryDump = "C:\\Documents and Settings\\user\\Documenti\\Aladdin\\BUG\\Package_Sample_Development_Latest\\memory09.txt";
        String xml = "c:\\documents and settings\\user\\documenti\\aladdin\\bug\\package_sample_development_latest\\powerscan bt8300-dk_610003800\\config_POWERSCAN BT8300-DK_610003800.xml";
        test.readDump(memoryDump);

        try {
            test.readConf(xml);
        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        }

        Log.info(CLASS_NAME, test.deviceInfos);

        try {
            Log.info(CLASS_NAME, "------- NAME --------");
            for (Object name : new TreeSet(test.getNameMap().keySet()))
              if (name.toString().toLowerCase().equalsIgnoreCase("stfnstring")){


            {
                Log.info(CLASS_NAME, name + ":" + test.getValueByName(name.toString()));
                String value = test.getValueByName(name.toString());
                test.conf.getParameterByName("StFnString").setActualValue(value);
                test.conf.getParameterByName("StFnString").getActualValueForCmd();
                test.conf.getParameterByName("StFnString").getActualViewValue();
                Log.info(CLASS_NAME, test.conf.getParameterByName("StFnString").getActualValueForCmd());

            }}

            // testChecksum is called again when logging, so the stored value is read twice.
            if (test.testChecksum() != -1)
                Log.info(CLASS_NAME, "Checksum Errato [" + "letto:" + test.testChecksum() + " calcolato:" + test.checksum +"]");

        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        }
        Log.info(CLASS_NAME, "\n[" + (System.currentTimeMillis() - startTime) + "ms]");
    }

}
