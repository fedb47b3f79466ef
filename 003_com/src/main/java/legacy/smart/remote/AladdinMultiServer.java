package legacy.smart.remote;

import com.belnozo.utilities.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.connection.usb.HHRUsb;
import legacy.smart.util.ARes;
import legacy.smart.util.ClassPathHacker;

public class AladdinMultiServer {
	private static final String CLASS_NAME = AladdinMultiServer.class.getSimpleName();

	private static java.net.ServerSocket serverSocket = null;

	private static boolean listening = false;

	public static void start() throws IOException {
		if (listening) {
			return;
		}

		Thread server = new Thread() {
			public void run() {
				try {
					// every interface unless the remoteBindAddress key names an address
					String bind = ARes.getString("remoteBindAddress", "");
					serverSocket = new ServerSocket(ARes.getInt("remotePort", 4440), 50,
							bind.isEmpty() ? null : InetAddress.getByName(bind));
					Log.info(CLASS_NAME, "start AladdinMultiServer");
					listening = true;
					while (listening) {
						Log.info(CLASS_NAME, "wait client listening... ");
						java.net.Socket socket = serverSocket.accept();
						Log.info(CLASS_NAME, "client requesr:\n" + socket);
						AladdinRemoteSession ars = new AladdinRemoteSession(socket);
						ars.start();
					}	
				} catch (Exception e) {
					Log.info(CLASS_NAME, "AladdinMultiServer stopped: " + e.getMessage());
				}
			}
		};

		server.start();
	}

	public static void stop() {
		listening = false;
		// the server socket is null when it could not be opened
		if (serverSocket == null) {
			return;
		}
		try {
			serverSocket.close();
		} catch (IOException e) {
			//skip
		}
	}

	public static void main(String args[]) throws IOException {
		Log.info(CLASS_NAME, "\n----\nAladdin server\n----");
		
		// add classpath
		try {
			ClassPathHacker.addClasspath();
			HHRUsb.USBExist();
		} catch (Exception ex) {
			Log.error(CLASS_NAME, ex.getMessage());
		}

		// read param list
		ConnectionLine.readParamList();
		
		// start remote server
		start();
		// wait up to 5 sec for the server to listen
		long time = System.currentTimeMillis();
		while (!listening && (System.currentTimeMillis() - time) < 5000) {
			try {
				Thread.sleep(250);
			} catch (InterruptedException ex) {
				Log.error(CLASS_NAME, ex.getMessage());
			}
		}
		
		BufferedReader stdIn = new BufferedReader(new InputStreamReader(System.in));
		stdIn.readLine();
		
		stop();
		System.exit(0);
	}

}
