/*
 * Turns characters or bytes into readable text. Printable characters stay as they are, control
 * codes become bracketed names such as [CR], and codes 127 to 155 become bracketed key names such
 * as [ENTER]. Other bytes are shown through HexTextField's hex view. get(boolean) hands out a
 * shared instance created on first use, or for museo the one from CharsUtilMuseo.
 */
package legacy.smart.util;

import com.belnozo.utilities.Log;

import legacy.smart.hhr.configuration.HexTextField;

public class CharsUtil {
    
	private static final String CLASS_NAME = CharsUtil.class.getSimpleName();

    private static CharsUtil singleton=null;
    /**
     * Creates the shared instance on first call; synchronized so that concurrent first calls
     * create only one.
     */
    private static synchronized CharsUtil get() {
    		if ( singleton == null ) {
    			singleton = new CharsUtil() ;
    		} 
    		return singleton;
    }
    
    private static synchronized CharsUtil getMuseo() {
    	return CharsUtilMuseo.get();
    }
    
    public static synchronized CharsUtil get(boolean museo) {
        if (museo) {
            return getMuseo();
        }
        return get();
    }
    
    /**
     * Indexed by codes 0 to 32; code 32 never reaches it because a space counts as printable.
     */
    private   String[] controlCharNames = { "NUL", "SOH", "STX", "ETX", "EOT", "ENQ",
            "ACK", "BEL", "BS", "HT", "LF", "VT", "FF", "CR", "SO", "SI", "DLE", "DC1",
            "DC2", "DC3", "DC4", "NACK", "SYN", "ETB", "CAN", "EM", "SUB", "ESC", "FS",
            "GS", "RS", "US", "SPACE" };

    /**
     * Indexed by the code minus 127 (code % 127), so 127 is DEL, 131 is ENTER and 155, the last
     * entry, is EURO.
     */
    private   String[] extendedKeyNames = { "DEL", "80", "81", "82", "ENTER",
            "TAB", "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10",
            "F11", "F12", "HOME", "END", "PG_UP", "PG_DOWN", "UP", "DOWN", "LEFT",
            "RIGHT", "ESC", "CTRL", "EURO" };

    protected CharsUtil() {
    		
    } 
    
    private  String replaceHexTextString(int codeInt){
    		return HexTextField.get(false).getView(codeInt);
    }
    
    private  String replaceHexTextString( byte [] streamBuffer, int offset, int len ){
		StringBuffer stringBuffer = new StringBuffer( );
		// len is the exclusive end index, not a count of bytes starting at offset.
		for (int i = offset; i < len ;i++) {
			
	        // Masking with 0xFF turns a signed byte into 0 to 255 before the hex view lookup; byte
	        // -23 becomes 233, for example.
	        int ch = streamBuffer[i]&0xFF;
	        stringBuffer.append(replaceHexTextString(ch));
			
		}
		return stringBuffer.toString();
    }

    public String replaceHexTextString(String sb){
        byte[] bytes = sb.getBytes();
        return replaceHexTextString(bytes,0,bytes.length);
    }
    
    public  String getPrintableString(char ch){
		StringBuffer stringBuffer = new StringBuffer( 1);
		
		if (ch==-1){
			stringBuffer.append("-1");
		}
        else{
            // Codes 32 to 126 and anything above 155 are appended unchanged.
            if (ch > 31 && ch < 127 || ch > 155)
            	stringBuffer.append(ch);
            else {
            	if (ch>=0 && ch<=31 && ch < controlCharNames.length) {
            		stringBuffer.append('[');
            		stringBuffer.append(controlCharNames[ch]);
            		stringBuffer.append(']');
                } else {
            		// Codes 127 to 155 arrive here and map to indices 0 to 28, which covers the
            		// whole extendedKeyNames array.
            		int index = ch%127;
            		if ( index>=0 && index < this.extendedKeyNames.length ) {
                		stringBuffer.append('[');
                		stringBuffer.append(this.extendedKeyNames[ch%127]);
                		stringBuffer.append(']');
                	}
                	else {
                		int chi = ch&0xFF;
                		stringBuffer.append(replaceHexTextString(chi));
                	}
                } 
            }
        }
		return stringBuffer.toString();
    }

    public  String getPrintableString( byte [] streamBuffer, int offset, int len ){
		StringBuffer stringBuffer = new StringBuffer( );
		for (int i = offset; i < len ;i++) {
			//TODO: sistemare il controllo della codepage!!!!
	        int ch = streamBuffer[i]&0xFF;
	        try {
				if (ch==-1){
					stringBuffer.append( "-1");
				}
		        else{
		            if (ch > 31 && ch < 127 || ch > 155)
		            	stringBuffer.append((char)ch);
		            else {
		            	if (ch>=0 && ch<=31 && ch < controlCharNames.length) {
		            		stringBuffer.append('[');
		            		stringBuffer.append(controlCharNames[ch]);
		            		stringBuffer.append(']');
		                } else {
		            		// Codes 127 to 155 arrive here and map to indices 0 to 28, as in
		            		// getPrintableString(char).
		            		int index = ch%127;
		            		if ( index>=0 && index < this.extendedKeyNames.length ) {
		                		stringBuffer.append('[');
		                		stringBuffer.append(this.extendedKeyNames[ch%127]);
		                		stringBuffer.append(']');
		                	}else {
		                		int chi = ch&0xFF;
		                		stringBuffer.append(replaceHexTextString(chi));
		                	}
		                }
		            }
		        }
	        } catch (Exception ex) {
	        	// A failing character is logged and skipped, so the rest of the buffer is still
	        	// converted.
	        	Log.error(CLASS_NAME,ex.getMessage());
	        	Log.error(CLASS_NAME,"char " + ch);
	        }
		}
		return stringBuffer.toString();
    }

    public String getPrintableString(String sb){
        // The string's bytes come from the platform default charset.
        byte[] bytes = sb.getBytes();
        return getPrintableString(bytes,0,bytes.length);
    }
    
    public static void main(String[] args) {
    		// Builds a two-character string from the bytes and parses it as hex. Mask 6 keeps bits
    		// 1 and 2, and the right shift turns them into a value from 0 to 3.
    		byte [] ba = {0x33, 0x45};
    		String hex = new String(ba);
    		Log.info(CLASS_NAME,"hex: " + hex);
    		int intValue = Integer.parseInt(hex,16);
    		Log.info(CLASS_NAME,"intValue: "+ intValue);
    		int mask = 6;
    		int maskValue = intValue & mask;
    		Log.info(CLASS_NAME,"value mask: "+ maskValue);
    		maskValue >>= 1;
    		Log.info(CLASS_NAME,"value mask: "+ maskValue);
	}
}
