/*
 * Provides two serial helpers: send logs a command, appends a carriage return, writes it one char
 * at a time and flushes, and read polls for up to ten seconds, then logs one reply line or a
 * timeout; main does nothing.
 */
package legacy.smart.hhr.connection.serial;

import com.belnozo.utilities.Log;

import java.io.BufferedReader;
import java.io.OutputStream;

public class TestImage {
	
	private static final String CLASS_NAME = TestImage.class.getSimpleName();
		
	private static void send(OutputStream outputStream, String cmd) throws Exception{
		Log.info(CLASS_NAME,"tx: "+cmd);
		cmd+= '\r';
		StringBuilder bufOut = new StringBuilder(cmd);
		for (int i = 0; i < bufOut.length(); i++) {                              
			// OutputStream.write(int) keeps only the low eight bits of each char, so characters
			// above 0xFF lose their upper bits.
			outputStream.write(bufOut.charAt(i));                                
		}                                                                        
		outputStream.flush();
	}
	
	private static void read(BufferedReader is) throws Exception{
		long startTime=System.currentTimeMillis();
		// wait up to 10 seconds for incoming data
		while(!is.ready()){
				long time=System.currentTimeMillis();
				if (time-startTime>10000){
					Log.info(CLASS_NAME,"rx timeout");
					return;
				}
		}
		String line = is.readLine();
		Log.info(CLASS_NAME,"rx: "+line);
	}

	public static void main(String[] args) throws Exception {
	}
}
