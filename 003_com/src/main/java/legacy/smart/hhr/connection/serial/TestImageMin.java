/*
 * Opens the HHR serial connection on COM6 and makes one sendReceive exchange. It then sends one
 * command with send, waits five seconds and logs each incoming line forever by busy-polling the
 * reader.
 */
package legacy.smart.hhr.connection.serial;

import com.belnozo.utilities.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class TestImageMin {
	
	private static final String CLASS_NAME = TestImageMin.class.getSimpleName();
			
	public static void main(String[] args) throws Exception {
		HHRSerial connection = HHRSerial.getHHRSerial("RS232:COM6:9600:N:8:1");
		connection.setMuseo(true);
		
		char []rxFromHost= new char[1024];
		BufferedReader is = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		
			connection.sendReceive("$+$!");
				
				Log.info(CLASS_NAME,"----- start image -----");
				Log.info(CLASS_NAME,"send image");
				connection.send("x000000000000");
				
				Thread.sleep(5000);
				while (true)
				{	
					if (is.ready())
					{
						String line = is.readLine();
						Log.info(CLASS_NAME,line);
					}
				}

	}
}
