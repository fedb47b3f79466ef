/*
 * Line-oriented TCP responder that answers requests with text looked up in a preloaded static
 * string; it listens on 127.0.0.1. main loads that string from the replies file named by its first
 * argument, then waitForConnections serves one client at a time, passing its
 * reader and writer to handleConnection, which reads with readMessage, maps each message through
 * findResponse and writes the reply plus a newline.
 */
package legacy.smart.hhr.connection.socket;

import com.belnozo.utilities.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import legacy.smart.util.FileUtil;

import org.apache.commons.lang.StringUtils;

public class SimpleServer {
	private static final String CLASS_NAME = SimpleServer.class.getSimpleName();
	private int serverPort = 0;
	private ServerSocket serverSock = null;

	public  SimpleServer(int serverPort) {
		this.serverPort = serverPort;
		try {
			serverSock = new ServerSocket(serverPort, 50, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Accumulates chunks of up to 1024 characters until the text contains a carriage return, is a
	 * command of the replies file with no more input waiting (the service layer sends its
	 * one-letter commands i, h and s without one), or the stream ends, keeping anything after the
	 * carriage return. Returns the trimmed text, or null if the stream ended before any data.
	 */
	public static String readMessage(BufferedReader in) throws Exception{
		char[] buffer = new char[1024];
		int bufferLength = 0;
		String text = null;
		StringBuffer textBuffer = null;

		while (bufferLength != -1) {
			bufferLength = in.read(buffer);

			if (bufferLength == -1) {
				continue;
			}
			if (textBuffer == null) {
				textBuffer = new StringBuffer(new String(buffer, 0, bufferLength));
			} else {
				textBuffer.append(new String(buffer, 0, bufferLength));
			}
			if (textBuffer.indexOf("\r") != -1 || (!in.ready() && SimpleServer.text != null
					&& SimpleServer.text.contains("c-" + textBuffer.toString().trim() + "-c"))) {
				break;
			}
		}

		if (textBuffer != null) {
			text = textBuffer.toString().trim();
		}

		Log.info(CLASS_NAME,"receive message: " + text);
		return text;
	}


	public void handleConnection(BufferedReader sockInput, PrintWriter sockOutput){
		while(true) {// don't close at the end
			String inputLine = ""; 

			byte[] buf = new byte[1024];
			int bytes_read = 0;

			
			try {
				while (true){
					inputLine = readMessage(sockInput);
	                
					if(inputLine.length()>0){
						Log.info(CLASS_NAME,"server read: "+inputLine);
						String res = findResponse(text,inputLine);
						Log.info(CLASS_NAME,"server write: "+res);
						sockOutput.write(res+"\n");
						sockOutput.flush();
					}
					// Bye. only leaves the inner loop; the outer loop reads again, so the client
					// stays connected.
					if(inputLine.equals("Bye.")){
						break;
					}
				}
			} catch(Exception e) {
				break;
			}
		}
	} 

	public void waitForConnections() {
		Socket sock = null;
		BufferedReader sockInput = null;
		PrintWriter sockOutput = null;

		if (serverSock == null) {
			Log.error(CLASS_NAME,"Server socket could not be opened on port " + serverPort + ".");
			return;
		}

		while (true) {
			try {
				sock = serverSock.accept();
				Log.error(CLASS_NAME,"Have accepted new socket.");

				sockInput  = new BufferedReader(new InputStreamReader(sock.getInputStream()));
				sockOutput = new PrintWriter(sock.getOutputStream(), true);
			} catch (IOException e) {
				e.printStackTrace(System.err);
			}

			handleConnection(sockInput, sockOutput);

			try {
				Log.error(CLASS_NAME,"Closing socket.");
				sock.close();
			} catch (Exception e) {
				Log.error(CLASS_NAME,"Exception while closing socket.");
				e.printStackTrace(System.err);
			}
			Log.error(CLASS_NAME,"Finished with socket, waiting for next connection.");
		} // while
	} // waitForConnections()

	static private String text;

	/**
	 * Finds the tag c-cmd-c, skips it plus three characters, and returns the text up to the next
	 * -r: with c-X-c..ZOK-r and cmd X, t is ZOK-r and the result is OK. An unknown command gives
	 * an empty string; any exception, such as a missing -r, returns the tagged command.
	 */
	public static String findResponse(String text,String cmd){
		cmd=StringUtils.trim(cmd);
		String res = "";
		try{
			cmd="c-"+cmd+"-c";  //tag
			int indexStart = text.indexOf(cmd);
			if(indexStart>=0){
				String t = text.substring(indexStart+cmd.length()+2);
				int indexE= t.indexOf("-r");
				res=t.substring(1,indexE);
			}
		} catch(Exception x){
			res=cmd;
		}
		return res;
	}

	public static void main(String[] argv) throws Exception {

		// argv: the replies file (dump of c-<cmd>-c / r-<reply>-r pairs) and the port, 7777 unless
		// given; the server listens on 127.0.0.1 only.
		text=FileUtil.readFully(argv[0]);
		String cmd= "$hA";
		String res = findResponse(text,cmd);
		Log.info(CLASS_NAME,cmd+": "+res);

		int port = argv.length > 1 ? Integer.parseInt(argv[1]) : 7777;
		SimpleServer server = new SimpleServer(port);
		server.waitForConnections();
	} // main
} // class SimpleServer
