/*
 * Probe client that connects to a fixed host and port with a 200 ms connect timeout, logging ok on
 * success. It then loops forever, building a new reader over the input stream each second and
 * logging the reader object rather than any received data; any failure logs not found.
 */
package legacy.smart.hhr.connection.socket;

import com.belnozo.utilities.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TestSocketClient {
	private static final String CLASS_NAME = TestSocketClient.class.getSimpleName();

	public static void main(String[] args) throws Exception {

		int timeout = 200;

		Socket socket;

		try {

			
			socket=new Socket();                             
			socket.connect(new InetSocketAddress("10.0.3.20", 1959), timeout);
			Log.info(CLASS_NAME, " ok");

			InputStream inputStream=socket.getInputStream();
			socket.getOutputStream();
			while(true){
				BufferedReader sockInput= new BufferedReader(new InputStreamReader(inputStream));
				Log.info(CLASS_NAME,"sockInput: "+sockInput);
				Thread.sleep(1000);
			}			
		}
		catch (Exception x) {
			x.printStackTrace();
			Log.info(CLASS_NAME, " not found");
		}
	}
}
