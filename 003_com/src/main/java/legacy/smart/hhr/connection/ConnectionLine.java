/*
 * Builds and edits connection lines, colon-separated strings whose fields are indexed by CONN_NAME
 * through STOPBIT, such as "RS232:<port>:9600:N:8:1". readParamList loads the candidate values for
 * each field from DeviceDetection.properties and the detected serial ports into static arrays.
 * getConnectionLines then combines the configured lines with per-port RS232 lines, replaces every
 * "?" field with each candidate for that field, and drops duplicates. The static state is shared,
 * so changeSpeed and the expansion helpers rely on readParamList having run first.
 */
package legacy.smart.hhr.connection;

import com.belnozo.utilities.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import jssc.SerialPortList;

import legacy.smart.hhr.connection.socket.NP40ProtocolParameter;
import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.StringUtils;

public class ConnectionLine {
	private static final String CLASS_NAME = ConnectionLine.class.getSimpleName();
	
	/**
	 * Field positions in a split connection line; they also index paramList.
	 */
	public static int CONN_NAME 	= 0;
	public static int COM 			= 1;
	public static int BAUDRATE 		= 2;
	public static int PARITY 		= 3;
	public static int DATABIT 		= 4;
	public static int STOPBIT 		= 5;
	
	private static Properties         props        = null;
	private static String[]           connections;
	
	public static String[] connNames 	= { "USB BULK", "RS232"};
	
	public static String[] portNames;
	public static String[] baudRate;
	public static String[] parity;
	public static String[] dataBit;
	public static String[] stopBit;
	
	/**
	 * Holds the candidate arrays in field order, so paramList.get(i) lists the values allowed for
	 * field i.
	 */
	private static List paramList = new ArrayList();

	/**
	 * OFFLINE and USB BULK come back unchanged; ETHERNET lines return fields 1 and 2 joined by a
	 * colon; NP40 lines pass their second colon field to NP40ProtocolParameter and return its
	 * IPaddr; anything else returns the COM field.
	 */
	public static String getPortName(String connectionLine) {
		if (connectionLine.equals( "OFFLINE" )) return connectionLine;
		if (connectionLine.equals( "USB BULK" )) return connectionLine;
		if (connectionLine.startsWith( "ETHERNET" )){
			String[] lineParam = splitConnectionLine(connectionLine);
			return lineParam[1] + ":" + lineParam[2];
		}
		
		if (connectionLine.startsWith( "NP40" )){
			String[] lineParam = connectionLine.split(":");
			Log.info(CLASS_NAME, "lineParam: " + lineParam[0] + " <--> " + lineParam[1]);
			NP40ProtocolParameter module = new NP40ProtocolParameter(lineParam[1]);
			Log.info(CLASS_NAME, "module.IPaddr: " + module.IPaddr);
			return module.IPaddr;
		}
		
		String[] lineParam = splitConnectionLine(connectionLine);
		return lineParam[COM];
	} // getPortName
	
	public static String getSpeed(String connectionLine) {
		if (connectionLine.equals( "OFFLINE" )) return connectionLine;
		if (connectionLine.equals( "USB BULK" )) return connectionLine;
		
		String[] lineParam = splitConnectionLine(connectionLine);
		return lineParam[BAUDRATE];
	}
	
	/**
	 * Returns null rather than an empty array when the property is missing, blank or splits into
	 * nothing.
	 */
	private static String[] getArray(String name){
		String text = props.getProperty(name);
		String[] array = null;
		if(text!=null && text.trim().length()>0){
			array = SmartUtil.splitAndTrim(text, ",");
			if(array.length==0)array=null;
		}
		return array;
	}
	
	public static String[] splitConnectionLine(String connectionLine){
		return SmartUtil.splitAndTrim(connectionLine, ":");
	}
	
	/**
	 * Returns "" when the line has too few fields instead of throwing.
	 */
	public static String getParameter(String connectionLine, int index_name){
		String[] param = splitConnectionLine(connectionLine);
		if(param.length>index_name){
			return param[index_name];
		}
		return "";
	}
	
	private static String makeLine(String[] param){
		return StringUtils.join(param, ":");
	}
	
	public static List getConnectionLines(){
		return getConnectionLines(null);
	}
	
	/**
	 * Lines with fewer than six fields are rejoined without any field changed.
	 */
	public static String setMuseoService(String connectionLine){
		String[] lineParam = splitConnectionLine(connectionLine);
		if(lineParam.length>=6){
			lineParam[BAUDRATE] = "115200";
			lineParam[PARITY] 	= "N";
			lineParam[DATABIT] 	= "8";
			lineParam[STOPBIT] 	= "1";
		}
		return makeLine(lineParam);
	}
	public static String setSpeed(String connectionLine, String speed){
			String[] lineParam = splitConnectionLine(connectionLine);
			lineParam[2] = speed;
			return makeLine(lineParam);
	}
	public static String setParity(String connectionLine, String parity){
		String[] lineParam = splitConnectionLine(connectionLine);
		lineParam[3] = parity;
		return makeLine(lineParam);
	}
	/**
	 * Takes the first baudRate entry that differs from the current speed: with {9600, 115200},
	 * 9600 becomes 115200 and 115200 becomes 9600. If every entry matches, the speed is unchanged.
	 * Needs baudRate filled by readParamList.
	 */
	public static String changeSpeed(String connectionLine) {
		String[] lineParam = splitConnectionLine(connectionLine);
		String actualSpeed = lineParam[2];
		for(int i=0;i<baudRate.length;i++){
			if(!baudRate[i].equals(actualSpeed)){
				lineParam[2] = baudRate[i];
				break;
			}
		}
		return makeLine(lineParam);
	}

	
	public static List getConnectionLines(String connetionFirst) {
		// Reloads properties and serial ports on every call.
		readParamList();
		
		List originalLines = new ArrayList(Arrays.asList(connections));
		// Iterating ports backwards while always inserting at index 1 leaves them in port order
		// right after the first configured line, each as 9600 then 115200; the insert needs at
		// least one configured connection.
		for(int i=portNames.length-1;i>=0;i--){
			//Add RS232 lines for each serial port at 9600 and 115200.
			String t2 = "RS232:" + portNames[i] + ":115200:N:8:1";
			originalLines.add(1, t2);
			String t1 = "RS232:" + portNames[i] + ":9600:N:8:1";
			originalLines.add(1, t1);
		}
		
		// An ETHERNET line is always put first; any other is put first only when its port matches
		// a detected serial port ignoring case, so USB BULK is not moved.
		if(connetionFirst!=null){
			if(connetionFirst.startsWith( "ETHERNET" )){
				originalLines.add(0, connetionFirst);					
			}else{
				String connetionFirstPort = getPortName(connetionFirst);
				for(int i=portNames.length-1;i>=0;i--){
					if(portNames[i].equalsIgnoreCase(connetionFirstPort)){
						// Added once per matching port; the LinkedHashSet below removes repeats.
						originalLines.add(0, connetionFirst);
					}
				}
			}
		}
		
		List allLine = new ArrayList();
		allLine.addAll(expandLines(originalLines));
		
		//Remove double instance.
		Set l = new LinkedHashSet(allLine);
	    List returnList = new ArrayList();
		returnList.addAll(l);
		return returnList;
	}

	/**
	 * Failures are logged and swallowed; arrays assigned before the failure keep their new values
	 * and the rest keep their old ones.
	 */
	public static void readParamList(){
		try {
			props = new Properties();
	        ClassLoader     loader = Thread.currentThread().getContextClassLoader();	        
			InputStream is =  loader.getResourceAsStream("resource/DeviceDetection.properties");

			try {
				props.load(is);
			} finally {
				if (is != null) is.close();
			}
			
			portNames  = SerialPortList.getPortNames();
			baudRate   = getArray("baudRate");
			parity     = getArray("parity");
			dataBit    = getArray("dataBit");
			stopBit	   = getArray("stopBit");
			connections= getArray("connection");
			
		    // The add order must match the index constants, since getParamSub looks arrays up by
		    // field index.
		    paramList.clear();
			paramList.add(connNames);
			paramList.add(portNames);
			paramList.add(baudRate);
			paramList.add(parity);
			paramList.add(dataBit);
			paramList.add(stopBit);
			
		}catch (Exception ex) {
			Log.error(CLASS_NAME, ex.getMessage() ); 			
			Log.info(CLASS_NAME, "\n---------->> " + ex.toString() );
		}
	}
	
	private static int getFirstReplace(String[] param){
		for(int i=0;i<param.length;i++){
			if(param[i].equals("?")) return i;
		}
		return -1;
	}
	public static String[] getParamSub(int paramType){
		return ( String[] ) paramList.get(paramType);
	}
	private static String[] replace(String line, int paramType, int i_param){
		String[] lineParam = splitConnectionLine(line);
		String[] paramToSub = getParamSub(paramType);
		lineParam[paramType] = paramToSub[i_param];
		return lineParam;
	}
	/**
	 * Fills every remaining "?" with the first candidate of its field.
	 */
	private static String[] finish(String[] param){
		for(int i=0;i<param.length;i++){
			if(param[i].equals("?")) {
				String[] paramToSub = getParamSub(i);
				param[i] = paramToSub[0];
			}
		}
		
		return param;
	}
	
	/**
	 * Substitutes only the first "?" field, one line per candidate. For "RS232:?:?:N:8:1" with
	 * ports COM1, COM2 and speeds 9600, 19200 it returns RS232:COM1:9600:N:8:1 and
	 * RS232:COM2:9600:N:8:1, then the partly filled RS232:COM1:?:N:8:1 and RS232:COM2:?:N:8:1 for
	 * the next pass.
	 */
	private static List expandLine(String line) {
		List lines = new ArrayList();
    	String[] param = splitConnectionLine(line);

    	int i = getFirstReplace(param);
    	if(i>0){
    		List otherLines = new ArrayList();
    		String[] paramToSub = getParamSub(i);
    		for(int j=0;j<paramToSub.length;j++){
    			String[] newParam = replace(line, i, j);
    			
    			
        		//Save uninitialized connection line.
    			String otherLineS = makeLine(newParam);
    			// Kept only while another "?" remains, so the next pass of expandLines can vary
    			// that field too.
    			if(otherLineS.indexOf("?")>0){
    				otherLines.add(otherLineS);
    			}
    			
        		//Initialized connection line.
    			newParam = finish(newParam);
    			String newLine = makeLine(newParam);
    			lines.add(newLine);
    		}
    		
    		lines.addAll(otherLines);
    	}else{
    		lines.add(line);
    	}
		
		return lines;
	}
	
	/**
	 * Repeats passes until no line contains "?"; in the example the second pass turns
	 * RS232:COM1:?:N:8:1 into its 9600 and 19200 lines, and the repeated 9600 lines are later
	 * dropped by getConnectionLines.
	 */
	private static List expandLines(List lines) {
		List returnLine = new ArrayList();
		for (Iterator it = lines.iterator(); it.hasNext();) {
    		String line = (String) it.next();
    		
        	if(line.indexOf("?")>0){
        		returnLine.addAll(expandLine(line));
        	}else{
        		returnLine.add(line);
        	}
		}
    	
    	//Check if all connection line is sobstitute.
        boolean toExpand = false;
        for (Iterator it = returnLine.iterator(); it.hasNext();) {
    		String line = (String) it.next();
        	if(line.indexOf("?")>0) {
        		toExpand = true;
        		break;
        	}        
		}
		if(toExpand){
			return expandLines(returnLine);//recursive
		}else{
			return returnLine;
		}
	}
	
	public static void main(String[] args) throws Exception {
		//TEST CODE.
		List originalLines;
		originalLines = ConnectionLine.getConnectionLines();
		
		
    	for (Iterator it = originalLines.iterator(); it.hasNext();) {
    		String x = (String) it.next();
    		Log.info(CLASS_NAME,x);
		}		
	}

}
