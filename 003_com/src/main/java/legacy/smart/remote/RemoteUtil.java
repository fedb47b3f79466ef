package legacy.smart.remote;

import com.belnozo.utilities.HttpFileDownloader;
import com.belnozo.utilities.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import legacy.smart.remote.command.ByeCommand;
import legacy.smart.remote.command.ConnectCommand;
import legacy.smart.remote.command.DirectConnectionCommand;
import legacy.smart.remote.command.DisconnectCommand;
import legacy.smart.remote.command.ForceDeviceConnectionCommand;
import legacy.smart.remote.command.InitCommand;
import legacy.smart.remote.command.ListCommportCommand;
import legacy.smart.remote.command.RemoteCommand;
import legacy.smart.remote.command.RestoreDefaultCommand;
import legacy.smart.remote.command.ScanVersionCommand;
import legacy.smart.remote.command.ScannerCommand;
import legacy.smart.remote.command.StatusCommand;
import legacy.smart.remote.command.StopCommand;
import legacy.smart.remote.command.TermCommand;
import legacy.smart.remote.command.TerminalCommand;
import legacy.smart.remote.command.UpgradeFirmwareCommand;
import legacy.smart.remote.command.WrongCommand;
import legacy.smart.remote.command.ccf.ReadCCFCommand;
import legacy.smart.remote.command.ccf.WriteCCFCommand;
import legacy.smart.remote.command.cfg.LoadCfgCommand;
import legacy.smart.remote.command.cfg.ReadCfgCommand;
import legacy.smart.remote.command.cfg.SaveCfgCommand;
import legacy.smart.remote.command.cfg.SendCfgCommand;
import legacy.smart.remote.command.cfg.WriteCfgCommand;
import legacy.smart.remote.command.report.ConfigurationReportCommand;
import legacy.smart.remote.command.report.ModifiedParamsCommand;
import legacy.smart.remote.command.report.NotDefaultParams;
import legacy.smart.remote.command.search.SearchForAllCommand;
import legacy.smart.remote.command.search.SearchForOneCommand;
import legacy.smart.remote.command.search.SearchOnConnectionCommand;
import legacy.smart.swing.JFrameMain;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.util.Base64;
import legacy.smart.util.FileUtil;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class RemoteUtil {
	private static final String CLASS_NAME = RemoteUtil.class.getSimpleName();

	static Map<String, RemoteCommand> commandMap = new HashMap<String, RemoteCommand>();

	public static final String XML_START = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	public static final String DOC_START = "<DOCUMENT>";
	public static final String DOC_END= "</DOCUMENT>";

	public static final Object syncObjElabCommand = new Object();;

	public static Object getSynchElabCommand() {
		return syncObjElabCommand;
	}

	private static String LOG_PRE = "\n=== XML REMOTE ===\b";
	public static RemoteCommand getCommand(BufferedReader in) throws Exception {
		String message = RemoteUtil.readMessage(in);
		return getCommand(message);
	}

	public static void sendMessage(PrintWriter out, String message) throws Exception {
		// header message
		message = RemoteUtil.XML_START + "\n" + DOC_START + "\n" + message + DOC_END;
		Log.debug(CLASS_NAME, LOG_PRE + "sending message: \n" + message);
		
		synchronized (out) {
			out.println(message);
		}
	}
	

	public static RemoteCommand sendReceiveMessage(BufferedReader in, PrintWriter out, String message) throws Exception {
		sendMessage(out, message);
		return getCommand(in);
	}
	
	public static RemoteCommand getCommand(String message) throws Exception{
		RemoteCommand rc = new WrongCommand();

		Document document = null;
		// parse document without resolving external entities
		try {
			SAXReader reader = new SAXReader();
			try {
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (SAXException ex) {
				Log.error(CLASS_NAME, ex.getMessage());
			}
			document = reader.read(new StringReader(message));
		} catch (DocumentException ex) {
			Log.error(CLASS_NAME, ex.getMessage());
			return rc;
		}

		// get root element
		Element root = document.getRootElement();

		if (root.nodeCount() == 0 || root.elements().isEmpty()) {
			return rc;
		}

		Element element = root.elementIterator().next();
		String commandType = element.getQualifiedName();

		if (commandType.equalsIgnoreCase("INIT")) {
			rc = new InitCommand(document);
		} else if (commandType.equalsIgnoreCase("BYE")) {
			rc = new ByeCommand(document);
		} else if (commandType.equalsIgnoreCase("TERM")) {
			rc = new TermCommand(document);
		} else if (commandType.equalsIgnoreCase("SCANVERSION") 
				|| commandType.equalsIgnoreCase("GETSCANVERSION"))  {
			rc = new ScanVersionCommand(document);
		} else if (commandType.equalsIgnoreCase("STATUS")) {
			rc = new StatusCommand(document);
		} else if (commandType.equalsIgnoreCase("LISTCOMMPORTS")) {
			rc = new ListCommportCommand(document);
		} else if (commandType.equalsIgnoreCase("SEARCHONCONNECTION")) {
			rc = new SearchOnConnectionCommand(document);
		} else if (commandType.equalsIgnoreCase("SEARCHFORONE")) {
			rc = new SearchForOneCommand(document);
		} else if (commandType.equalsIgnoreCase("SEARCHFORALL")) {
			rc = new SearchForAllCommand(document);
		} else if (commandType.equalsIgnoreCase("STOPCOMMAND")) {
			rc = new StopCommand(document);
		} else if (commandType.equalsIgnoreCase("CONNECT")) {
			rc = new ConnectCommand(document);
		} else if (commandType.equalsIgnoreCase("DISCONNECT")) {
			rc = new DisconnectCommand(document);
		} else if (commandType.equalsIgnoreCase("RESTOREDEFAULT")) {
			rc = new RestoreDefaultCommand(document);
		} else if (commandType.equalsIgnoreCase("GETCONFIGREPORT")) {
			rc = new ConfigurationReportCommand(document);
		} else if (commandType.equalsIgnoreCase("SENDSCANNERCOMMAND")) {
			rc = new ScannerCommand(document);
		} else if (commandType.equalsIgnoreCase("GETMODIFIEDPARAMS")) {
			rc = new ModifiedParamsCommand(document);
		} else if (commandType.equalsIgnoreCase("GETNONDEFAULTPARAMS")) {
			rc = new NotDefaultParams(document);
		} else if (commandType.equalsIgnoreCase("DEVICEREADCONFIG")) {
			rc = new ReadCfgCommand(document);
		} else if (commandType.equalsIgnoreCase("FILELOADDEVICECONFIG")) {
			rc = new LoadCfgCommand(document);
		} else if (commandType.equalsIgnoreCase("DEVICEWRITECONFIG")) {
			rc = new WriteCfgCommand(document);
		} else if (commandType.equalsIgnoreCase("FILESAVECONFIG")) {
			rc = new SaveCfgCommand(document);
		} else if (commandType.equalsIgnoreCase("SENDCONFIG")) {
			rc = new SendCfgCommand(document);
		} else if (commandType.equalsIgnoreCase("FIRMWAREUPGRADE")) {
			rc = new UpgradeFirmwareCommand(document);
		} else if (commandType.equalsIgnoreCase("TERMINAL")) {
			rc = new TerminalCommand(document);
		} else if (commandType.equalsIgnoreCase("PDFBARCODE")) {
			// not supported: answered as a wrong command
		} else if (commandType.equalsIgnoreCase("FORCECONNECTION")) {
			rc = new ForceDeviceConnectionCommand(document);
		} else if (commandType.equalsIgnoreCase("WRITECCF")) {
			rc = new WriteCCFCommand(document);
		} else if (commandType.equalsIgnoreCase("READCCF")) {
			rc = new ReadCCFCommand(document);
		} else if (commandType.equalsIgnoreCase("DIRECTCONNECTION")) {
			rc = new DirectConnectionCommand(document);
		} else if (commandType.equalsIgnoreCase("HOSTFILEREAD")) {
			rc = new RemoteCommand(document) {
				@Override
				public String getImmediateResponse() {
					try {
						String filenameReq = getValue("FILENAME");
						// the peer reads files of the temporary folder only; a bare name is taken from there
						File file = new File(filenameReq);
						if (!file.isAbsolute()) {
							file = FileUtil.tmpFile(filenameReq);
						}
						if (!HttpFileDownloader.isInsideFolder(System.getProperty("java.io.tmpdir"), file.getPath())) {
							return getStandardImmediateResponseNack("FILE ERROR");
						}
						byte[] bytes = FileUtil.readByteFully(file);
						String fileBase64 = Base64.encodeBytes(bytes);
						String response = "<" + getCommandName() +">\n<ACK/>\n<BIN><![CDATA[" + fileBase64 + "]]></BIN>\n</" + getCommandName() +  ">";
						return response;
					} catch (IOException ex) {
						return getStandardImmediateResponseNack("FILE ERROR");
					}
				}
			};
		} else if (commandType.equalsIgnoreCase("SETVISIBLE")) {
			rc = new RemoteCommand(document) {
				@Override
				public String getImmediateResponse() {
					String onOffS = getValue("SETVISIBLE");
					boolean onOff = !StringUtils.equalsIgnoreCase("OFF",onOffS);
					JFrameMain.jf.setVisible(onOff);
					return getStandardImmediateResponse();
				}
			};
		} else if (commandType.equalsIgnoreCase("SHOWPROGRESSBAR")) {
			rc = new RemoteCommand(document) {
				@Override
				public String getImmediateResponse() {
					String onOffS = getValue("SHOWPROGRESSBAR");
					boolean onOff = !StringUtils.equalsIgnoreCase("OFF",onOffS);
					if (onOff) {
						if (ProgressUtil.getLastMonitor() != null) {
							return getStandardImmediateResponseNack("PROGRESS ALREADY SHOW");
						}
						ProgressUtil.createModalProgressMonitor();
					} else {
						ProgressUtil.stop();
					}
					return getStandardImmediateResponse();
				}
			};
		}
		return rc;
	}

	public static String readMessage(BufferedReader in) throws Exception {
		// read all message and wait doc_end
		char buffer[] = new char[1024];
		int bufferLength = 0;
		String text = null;
		StringBuffer textBuffer = null;
		
		// read all buffer 
		while (bufferLength != -1) {
			// blocking read
			bufferLength = in.read(buffer);
			if (bufferLength == -1) {
				continue;
			}
			// increase textBuffer
			if (textBuffer == null) {
				textBuffer = new StringBuffer(new String(buffer, 0, bufferLength));
			} else {
				textBuffer.append(new String(buffer, 0, bufferLength));
			}
			
			if (textBuffer.indexOf(DOC_END)!=-1) {
				break;
			}
		}
		// get text of buffer
		if (textBuffer != null) {
			text = textBuffer.toString().trim();
		}
		Log.debug(CLASS_NAME, LOG_PRE + "receive message: \n" + text);
		return text;
	}
	
	public static String _readMessage(BufferedReader in) throws Exception {
		Log.debug(CLASS_NAME, "start read a message");
		StringBuffer sb = new StringBuffer();

		synchronized (in) {
			boolean end = false;
			// attendo <?xml version="1.0" encoding="UTF-8"?>
			boolean startMessage = false;

			while (! end) {
				// read one line at time
				String inputLine = in.readLine();
				if (inputLine == null) {
					// end of stream: connection closed
					throw new IOException("connection closed");
				}

				// search begin message <?xml version="1.0" encoding="UTF-8"?>
				if (! startMessage) {
					int index = inputLine.toUpperCase().indexOf(XML_START.toUpperCase());
					if (index >= 0) {
						startMessage = true;
						sb.append(inputLine);
					}
				} else {
					// append line
					sb.append(inputLine);
					if (inputLine.toUpperCase().indexOf(DOC_END.toUpperCase()) >= 0) {
						end = true;
					}
				}
			}
		}

		Log.debug(CLASS_NAME, "read a message:\n " + sb.toString());
		return sb.toString().trim();
	}

	

	public static RemoteCommand getCommandById(String id) {
		return commandMap.get(id);
	}

	public static void puCommand(RemoteCommand rc) {
		commandMap.put(rc.getId(), rc);
	}

	public static void removeCommand(RemoteCommand rc) {
		commandMap.remove(rc.getId());
	}

	public static String getDocumentString(String xml) throws Exception {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		URL url = loader.getResource(xml);
		if (url == null) {
			url = new File(xml).toURI().toURL();
		}
		SAXReader reader = new SAXReader();
		Document document = reader.read(url);
		return document.getRootElement().asXML();
	}
}
