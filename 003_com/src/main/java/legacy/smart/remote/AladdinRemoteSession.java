package legacy.smart.remote;

import com.belnozo.utilities.Log;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import legacy.smart.remote.command.ByeCommand;
import legacy.smart.remote.command.ConnectCommand;
import legacy.smart.remote.command.DisconnectCommand;
import legacy.smart.remote.command.InitCommand;
import legacy.smart.remote.command.RemoteCommand;
import legacy.smart.remote.command.StopCommand;
import legacy.smart.remote.command.TermCommand;
import legacy.smart.remote.command.TerminalCommand;
import legacy.smart.remote.command.WrongCommand;
import legacy.smart.remote.command.search.SearchCommand;

import org.apache.commons.lang.StringUtils;

public class AladdinRemoteSession extends Thread {
	private static final String CLASS_NAME = AladdinRemoteSession.class.getSimpleName();

	private Socket socket = null;
	
	private InitCommand ic;
	
	private ClientSession clientSession = new ClientSession();
	
	public static List<ClientSession> clientSessionList = new ArrayList<ClientSession>();

	private TerminalCommand terminal = null;
	
	public AladdinRemoteSession(Socket socket) {
		super("AladdinRemoteSession");
		this.socket = socket;
		clientSessionList.add(clientSession);
	}

	public void run() {
		Log.debug(CLASS_NAME, "start a client linstener");
		PrintWriter out = null;
		BufferedReader in = null;
		RemoteCommand rc;

		try {
			out = new PrintWriter(socket.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

			while (! ((rc = elabCommand(in, out)) instanceof InitCommand)) {}
			ic = (InitCommand) rc;
			Log.debug(CLASS_NAME, "\n------\nstart session " + clientSession.getSessionId());
			
			while (true) {
				RemoteCommand next = elabCommand(in, out);
				
				if (next instanceof ByeCommand) {
					return;
				} else if (next instanceof SearchCommand) {
					next.startTask(new TaskComplete() {
						@Override
						public void complete(RemoteCommand rc) {}
					});
				} else if (next instanceof StopCommand) {
						String idRequest = next.getIdRequest();
						RemoteCommand toStop = RemoteUtil.getCommandById(idRequest);
						if (toStop != null) {
							toStop.stopTask(null);
						}
				} else if (next instanceof TerminalCommand) {
					if (StringUtils.equalsIgnoreCase("OFF",next.getValue("TERMINAL"))) {
						if (terminal != null) {
							terminal.stopTask(null);
							terminal = null;
						}
					}
					else if (terminal == null) {
						terminal = (TerminalCommand) next;
						next.startTask(null);
					}
				} else if (next instanceof ConnectCommand 
						|| next instanceof DisconnectCommand 
						|| next instanceof WrongCommand ) {
					// imediate response
				} else if (next instanceof TermCommand) {
					Log.error(CLASS_NAME, "Term Command by client!");
					System.exit(0);
				} else {
					next.startTask(null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (terminal != null) {
				terminal.stopTask(null);
			}
			clientSession.disconnect();
			clientSessionList.remove(clientSession);
			if (out != null) {
				out.close();
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					Log.error(CLASS_NAME, ex.getMessage());
				}
			}
			try {
				socket.close();
			} catch (IOException ex) {
				Log.error(CLASS_NAME, ex.getMessage());
			}
			if (ic != null) {
				Log.debug(CLASS_NAME, "\nend session " + clientSession.getSessionId() + "\n------");				
			} else {
				Log.debug(CLASS_NAME, "\nend client listener");				
			}
		}
	}

	private RemoteCommand elabCommand(BufferedReader in, PrintWriter out) throws Exception {

		// read outside the lock, so a waiting client does not hold up the other sessions
		String message = RemoteUtil.readMessage(in);
		if (message == null) {
			throw new EOFException("connection closed by the client");
		}
		// elab command synchronized 
		synchronized (RemoteUtil.getSynchElabCommand()) {
			RemoteCommand rc = new WrongCommand();
			try {
				rc = RemoteUtil.getCommand(message);
			} catch (Exception exception) {
				Log.debug(CLASS_NAME, exception.getMessage());
			}
				
			rc.setIO(in, out);
			rc.setClientSession(clientSession);
	
			rc.sendImmediateResponse();
			
			return rc;
		}
	}
}
