/*
 * Opens the HHR serial connection on COM6 and runs five command exchanges through sendReceive in a
 * fixed order. It then sends one more command with send and, after a five-second pause, logs every
 * line that arrives, never exiting. The reader wraps the connection's input stream and is polled
 * with ready() in a busy loop.
 */
package legacy.smart.hhr.connection.serial;

import com.belnozo.utilities.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class TestImage2 {
	
	private static final String CLASS_NAME = TestImage2.class.getSimpleName();
			
	public static void main(String[] args) throws Exception {
		HHRSerial connection = HHRSerial.getHHRSerial("RS232:COM6:9600:N:8:1");
		connection.setMuseo(true);
		
		char []rxFromHost= new char[1024];
		BufferedReader is = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		

			// Reads raw chunks into the shared 1024-char buffer and logs how many chars arrived;
			// it leaves its loop only if reading throws.
			Thread tcpBuffer = new Thread(){ 
				   public void run() { 
						try {
							while (true)
							{
								if (is.ready())
								{	
									
									int i=is.read( rxFromHost);
									Log.info(CLASS_NAME,"--------------");
									Log.info(CLASS_NAME,"char read: "+i);
									Log.info(CLASS_NAME,"rxFromHost: "+new String(rxFromHost));
									Log.info(CLASS_NAME,"--------------");
								}
							}
						} catch (Exception x) {
							x.printStackTrace();
						}
				   } 
				};	
				
				connection.sendReceive("$+$!");
				connection.sendReceive("$S");
				connection.sendReceive("$hA");
				connection.sendReceive("$s");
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
