/*
 * A client for a server on localhost that sends tag-delimited text commands over one socket and
 * reads replies through RemoteUtil. init must run first, because it opens the socket, creates the
 * in and out streams, and stores the session id that bye and configReport embed. Single-step
 * commands use sendReceiveMessage and keep its reply in rc. Two-step commands store the immediate
 * reply in rc1 and then block in RemoteUtil.getCommand until a second message arrives, which
 * becomes rc. Long-running operations take a request id from their first reply and poll STATUS
 * with it every 500 ms; each poll overwrites rc.
 */
package legacy.smart.remote.client;

import com.belnozo.utilities.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

import legacy.smart.remote.RemoteUtil;
import legacy.smart.remote.command.InitCommand;
import legacy.smart.remote.command.RemoteCommand;
import legacy.smart.util.ARes;
import legacy.smart.util.FileUtil;

/**
 * This class is used for remote connections to the Aladdin applications.
 * It connects to localhost on the port given by ARes and sends commands to
 * detect and configure Aladdin scanners.
 *
 */
public class AladdinClient {
    /**class name for log purpose**/
    private static final String CLASS_NAME = AladdinClient.class.getSimpleName();
    /**the socket*/
    private Socket kkSocket = null;
    /**a PrinWriter to send commands*/
    private PrintWriter out = null;
    /**a BufferedReader to read responses */
    private BufferedReader in = null;
    /**the current session id, given by an INIT command*/
    private String sessionId = null;
    /** result  of a remote command*/
    private RemoteCommand rc1;
    /**the RemoteCommand to be received from the other side of the connection*/
    private RemoteCommand rc;
    /**set when a firmware upgrade from file is started*/
    private volatile boolean go = false;

    /**
     * Main for tests
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception
    {
        //variables for tests
        String fileccfWrite="C:\\Documents and Settings\\operator\\Documenti\\Aladdin\\Americani\\R96-9479.txt";
        String fileDfw = "C:\\Documents and Settings\\operator\\Documenti\\Aladdin\\Americani\\R96-9561.dfw";
        String fileDfw2="c:\\documents and settings\\operator\\documenti\\aladdin\\columbus\\HPA-0037.dfw";
        String xmlFileDirectConnect="c:\\documents and settings\\operator\\documenti\\aladdin\\americani\\config_BC40x0-BT-BASE-CHARGER_R96-9470.xml";
        String remoteFirmware = "C:\\Documents and Settings\\operator\\Documenti\\Aladdin\\remoteFirmware\\remoteFirmware.xml";
        String remoteFirmwareDfw = "C:\\Documents and Settings\\operator\\Documenti\\Aladdin\\remoteFirmware\\CCA-0075.dfw";
        AladdinClient ac=new AladdinClient();

        // init has to come first: until it runs, in, out and kkSocket stay null and every other
        // method has no connection to use.
        ac.init();
        RemoteCommand rc=ac.showprogessbar("ON");
        Log.info(CLASS_NAME, rc.toString());

        String stream=null;

        stream = FileUtil.readFully(remoteFirmwareDfw);
        // The firmware text is cut so it starts at the descriptor marker, dropping whatever
        // precedes it; if the marker is absent, indexOf returns -1 and substring(-1) throws
        // StringIndexOutOfBoundsException.
        int index = stream.indexOf("<!--DATALOGIC FW DESCRIPTOR VER. 1.0-->");
        stream = stream.substring(index);
        // This call blocks until the server sends the second message for the upgrade.
        rc=ac.upgradeFirmwareStream(stream, "APPLICATION", "COM1");
        Log.info(CLASS_NAME, rc.toString());

        ac.bye();
        // System.exit ends the JVM even if non-daemon threads are still running.
        System.exit(0);

    }

    /**
     *
     * @return the last command received in response to the last sent command
     */
    public RemoteCommand getRC() {
        // rc is overwritten by every command, including each internal STATUS poll, so it holds the
        // last message read by the most recent method.
        return rc;
    }

    /**
     *
     * @return the immediate response to the last sent command
     */
    public RemoteCommand getRC1() {
        // Only the two-step methods assign rc1, so after a single-step command it still holds the
        // immediate reply of an earlier command.
        return rc1;
    }

    /**
     * Initializes the client creating the connection to the server. The port
     * is read from the <b>remotePort</b> property of ARes (default 4440).
     * @return a RemoteCommand containing an valid sessionid
     * @throws Exception
     */
    public RemoteCommand init() throws Exception
    {
        try {

            // If remotePort is not configured, 4440 is used.
            int port = ARes.getInt("remotePort", 4440);
            kkSocket = new Socket("localhost", port);
            // Autoflush is on, so each println is pushed to the socket at once rather than left in
            // the buffer while the client waits for a reply.
            out = new PrintWriter(kkSocket.getOutputStream(), true);
            in = new BufferedReader(
                   new InputStreamReader(kkSocket.getInputStream()));
        } catch (UnknownHostException e) {
            Log.error(CLASS_NAME, "Don't know about host: localhost.");
            // Connection failures end the process with status 1 instead of propagating, so callers
            // of init never see these exceptions.
            System.exit(1);
        } catch (IOException e) {
            Log.error(CLASS_NAME, "Couldn't get I/O for the connection to: localhost.");
            System.exit(1);
        }
        String init="<INIT>\nFactoryuser</INIT>\n";
        rc = RemoteUtil.sendReceiveMessage(in, out, init);
        // sessionId changes only when the reply is an InitCommand; otherwise it keeps its old
        // value (null on the first call), and string concatenation in bye and configReport then
        // sends the text "null".
        if (rc instanceof InitCommand)
        {
            InitCommand ic = (InitCommand)rc;
            setSessionId(ic.getValue("SESSIONID"));
        }
        return rc;
    }

    public RemoteCommand messageSbagliato(String onFoff) throws Exception
    {
            String message="<WRONWW>"+onFoff+"</WWWWRONG>>>>\n";
            message=null;
            rc1 = RemoteUtil.sendReceiveMessage(in,out, message);
            return rc1;
    }

    public RemoteCommand directConnection(String port, String xml) throws Exception
    {
        // The serial parameters are fixed at 9600 baud, no parity, 8 data bits, 1 stop bit; only
        // the port and the config file vary, and both are inserted without escaping.
        String search="<DIRECTCONNECTION>\n" +
                "<CONNECTION>\n"+port+"\n</CONNECTION>\n" +
                "<TYPE value=\"SERIAL\">\n" +
                "<BAUD>\n9600</BAUD>\n" +
                "<PARITY>\nN\n</PARITY>\n" +
                "<DATABITS>\n8</DATABITS>\n" +
                "<STOPBITS>\n1</STOPBITS>\n" +
                "</TYPE>\n" +
                "<CONFIGFILE>\n"+xml+"</CONFIGFILE>\n" +
                "</DIRECTCONNECTION>";
        rc = RemoteUtil.sendReceiveMessage(in,out, search);
        return rc;
    }

    public RemoteCommand readCCF(String file) throws Exception
    {
            String message = "<READCCF>\n<FILENAME>\n"+file+"</FILENAME>\n</READCCF>\n";
            rc1 = RemoteUtil.sendReceiveMessage(in,out, message);
            Log.info(CLASS_NAME, rc1.toString());
            // The first exchange returns only the acknowledgement (logged above); the actual
            // result of the read comes as a separate message, and this call blocks until it
            // arrives.
            rc = RemoteUtil.getCommand(in);
        return rc;
    }

    public RemoteCommand showprogessbar(String onFoff) throws Exception
    {
            // The on/off value is inserted unchanged, so the server receives exactly the text the
            // caller passes.
            String message="<SHOWPROGRESSBAR>"+onFoff+"</SHOWPROGRESSBAR>>\n";
            rc1 = RemoteUtil.sendReceiveMessage(in,out, message);
            return rc1;
    }

    public RemoteCommand writeCCF(String file) throws Exception
    {
            String message = "<WRITECCF>\n<FILENAME>\n"+file+"</FILENAME>\n</WRITECCF>\n";
            rc1 = RemoteUtil.sendReceiveMessage(in,out, message);
            Log.info(CLASS_NAME, rc1.toString());
            // Same two-step pattern as readCCF: acknowledgement in rc1, final result in rc.
            rc = RemoteUtil.getCommand(in);
        return rc;
    }

    public RemoteCommand forceDeviceConfig(Boolean deleteconfig) throws Exception
    {
            // The connection is always COM1; the Boolean becomes "TRUE" or "FALSE" through
            // toUpperCase, and a null argument throws NullPointerException before anything is
            // sent.
            String message = "<FORCECONNECTION>\n<CONNECTION>\nCOM1</CONNECTION>\n<DELETECONFIG>\n"+deleteconfig.toString().toUpperCase()+"</DELETECONFIG>\n</FORCECONNECTION>\n";
            rc1 = RemoteUtil.sendReceiveMessage(in,out,message);
            Log.info(CLASS_NAME, rc1.toString());
            //blocca
            rc = RemoteUtil.getCommand(in);
        return rc;
    }
    
    /**
     * Sends a BYE with the current session id to the server and then closes
     * the connection. To reconnect use INIT.
     * @return the RemoteCommand received in response to BYE
     * @throws java.lang.Exception
     */
    public RemoteCommand bye() throws Exception
    {
            // sessionId comes from the last successful init; setSessionId can replace it.
            String bye="<BYE>\n<SESSIONID>\n"+sessionId+"</SESSIONID>\n</BYE>\n";
            // The reply is read before the streams close, because afterwards nothing more can be
            // received.
            rc = RemoteUtil.sendReceiveMessage(in,out, bye);
            try
            {
                // Closing order is writer, reader, socket; an IOException is only logged and the
                // fields are not reset, so any later command uses closed streams until init runs
                // again.
                out.close();
                in.close();
                kkSocket.close();
            }
            catch (IOException ex)
            {
                Log.error(CLASS_NAME, ex.getMessage());
            }
            return rc;
    }

    public RemoteCommand termCommand() throws Exception
    {
            // TERM has an empty body and uses a single exchange, so only rc changes.
            String message = "<TERM></TERM>";
            rc = RemoteUtil.sendReceiveMessage(in,out, message);
            
        return rc;
    }
    
    public RemoteCommand scannerCommandNull(String cmd) throws Exception
    {
        String message ="<SENDSCANNERCOMMAND>\n"+cmd+"</SENDSCANNERCOMMAND>\n";
        rc1=RemoteUtil.sendReceiveMessage(in, out, null);
        
        rc=RemoteUtil.getCommand(in);
        return rc;
    }

    public RemoteCommand scannerCommand(String cmd) throws Exception 
    {
        // cmd is inserted raw between the tags, so any scanner syntax the caller supplies reaches
        // the server unchanged.
        String message ="<SENDSCANNERCOMMAND>\n"+cmd+"</SENDSCANNERCOMMAND>\n";
        rc1=RemoteUtil.sendReceiveMessage(in, out, message);
        rc=RemoteUtil.getCommand(in);
        return rc;
    }

    public RemoteCommand configReport() throws Exception 
    {
            // The request carries the session id, unlike most commands here, and is answered in
            // one exchange.
            String message = "<GETCONFIGREPORT>\n<SESSIONID>\n"+sessionId+"</SESSIONID>\n</GETCONFIGREPORT>\n";
            rc = RemoteUtil.sendReceiveMessage(in,out, message);
        return rc;
    }


    /**
     * readConfig() reads all the configuration parameters of the device.
     * @return a RemoteCommand containing values of configuration parameters or <ERROR></ERROR>
     * @throws Exception
     */
    public RemoteCommand readConfig() throws Exception
    {
        String message="<DEVICEREADCONFIG/>";
        // The immediate reply only acknowledges the request; the parameter values arrive in the
        // follow-up message read next.
        rc1 = RemoteUtil.sendReceiveMessage(in, out, message);
        rc = RemoteUtil.getCommand(in);
        return rc;
    }

    /**
     * upgradeFirmwareFile upgrades the firmware of the scanner from the DFW file
     * connected to the port defined by port. The status of the command is polled
     * every 500 ms until it is no longer known.
     * @param file may be relative or absolute path
     * @param block the kind of file e.g.  BOOTLOADER, APPLICATION, LANGUAGE
     * @param port the port where connect to the scanner. Could be a physical port or something like '115200,N,8,1,500,4,255,0,500,COM1'
     * @param isUsbCom value of the IS_USB_COM element
     * @return RemoteCommand containinf '<OK></OK> or '<ERROR></ERROR>'
     * @throws Exception
     */
    public RemoteCommand upgradeFirmwareFile(String file, String block, String port, String isUsbCom) throws Exception
    {
        // CHECKPID is always FALSE, and the file, port, isUsbCom and block values are concatenated
        // without escaping.
        String message = "<FIRMWAREUPGRADE>\n<FILEFORMAT>\nXML\n<FILENAME>\n"+file+"</FILENAME>\n</FILEFORMAT>\n<CONNECTION>\n"+port+"</CONNECTION>\n<IS_USB_COM>\n"+isUsbCom+"</IS_USB_COM>\n<CHECKPID>\nFALSE </CHECKPID>\n<BLOCK>\n"+block+"</BLOCK>\n</FIRMWAREUPGRADE>\n";
            rc1 = RemoteUtil.sendReceiveMessage(in, out, message);
            Log.info(CLASS_NAME, "RC1");
            Log.info(CLASS_NAME, rc1.toString());
            go = true;
            // The request id from the acknowledgement identifies this upgrade in the STATUS polls
            // below.
            String id = rc1.getIdRequest();
            try
            {
                while (true)
                {
                    RemoteCommand rs=status(id);
                    String st = rs.getValue("NAMEDSTATUS");
                    // Polling stops only once the server no longer reports a named status for the
                    // id, or reports the command-id error marker; there is no iteration limit, so
                    // a status that stays present keeps the loop running.
                    if (st == null || st.contains("COMMANDID_ERRROR"))
                    {
                        
                        break;
                    }
                    // A 500 ms pause between polls; with no limit, the total wait depends entirely
                    // on the server.
                    Thread.sleep(500);
                }
            }
            catch (Exception ex)
            {
                // Any exception, including an interrupt during sleep, ends polling and is only
                // logged; the final message is still awaited below.
                Log.error(CLASS_NAME, ex.getMessage());
            }

        // After polling ends, the upgrade's final result message is read and returned.
        rc = RemoteUtil.getCommand(in);
        return rc;

    }

    public RemoteCommand upgradeFirmwareStream(String stream, String block, String port) throws Exception
    {
        // The firmware text is embedded directly inside STREAM, so it must not itself contain the
        // closing tag; unlike the file variant, there is no block, USB or PID element.
        String message = "<FIRMWAREUPGRADE>\n<FILEFORMAT>\nXML\n<STREAM>\n"+stream+"</STREAM>\n</FILEFORMAT>\n<CONNECTION>\n"+port+"</CONNECTION>\n</FIRMWAREUPGRADE>\n";
            rc1 = RemoteUtil.sendReceiveMessage(in, out, message);
            rc = RemoteUtil.getCommand(in);

        return rc;
    }

    public RemoteCommand sendMessage(String message) throws Exception
    {
        // Only the write is locked on out; reading the answer from in happens outside the lock.
        synchronized (out)
        {
            // No immediate reply is consumed here, so the one message read next is taken as the
            // result, whatever it is.
            out.println(message);
        }
        rc = RemoteUtil.getCommand(in);
        return rc;
    }
    
    public RemoteCommand writeConfigFile(String file) throws Exception
    {
        String message = "<DEVICEWRITECONFIG>\n<FILEFORMAT>\nXML\n<FILENAME>\n"+file+"</FILENAME>\n</FILEFORMAT>\n</DEVICEWRITECONFIG>\n";
        // Only the acknowledgement is read; any later message from the server stays unread in the
        // stream and would be taken as the reply to the next command.
        rc1=RemoteUtil.sendReceiveMessage(in, out, message);
        return rc1;
    }

    public RemoteCommand writeConfig(String stream) throws Exception
    {
        String message = "<DEVICEWRITECONFIG>\n<FILEFORMAT>\nXML\n<STREAM>\n"+stream+"</STREAM>\n</FILEFORMAT>\n</DEVICEWRITECONFIG>\n";
        // Same single read as writeConfigFile, but the configuration is sent inline as a stream
        // instead of a file name.
        rc1=RemoteUtil.sendReceiveMessage(in, out, message);
        return rc1;
    }

    public RemoteCommand loadConfig(String filename) throws Exception
    {
            String message = "<FILELOADDEVICECONFIG>\n<FILENAME>\n"+filename+"</FILENAME>\n</FILELOADDEVICECONFIG>\n";
            rc1 = RemoteUtil.sendReceiveMessage(in, out, message);
            // Two-step: acknowledgement in rc1, then a blocking read for the load result.
            rc = RemoteUtil.getCommand(in);
        return rc;
    }

    public RemoteCommand restoreDefault() throws Exception
    {
            String scanVersion = "<RESTOREDEFAULT/>";
            // One exchange; the reply replaces rc.
            rc = RemoteUtil.sendReceiveMessage(in, out, scanVersion);
        return rc;
    }
    
    public RemoteCommand connect(String device) throws Exception
    {
        // The device name is inserted raw and the connection reply replaces rc.
        String connect = "<CONNECT>\n<DEVICENAME>\n"+device+"</DEVICENAME>\n</CONNECT>\n";
        rc=RemoteUtil.sendReceiveMessage(in, out, connect);
        
        return rc;
    }

    public RemoteCommand disconnect() throws Exception
    {
        // rc must already hold a message from an earlier command, otherwise this call throws
        // NullPointerException before DISCONNECT is sent.
        rc.getValue("ITEM");
        String connect = "<DISCONNECT>\n</DISCONNECT>\n";
        rc=RemoteUtil.sendReceiveMessage(in, out, connect);
        
        return rc;
    }
    
    public RemoteCommand searchOne() throws Exception
    {
        String searchOne = "<SEARCHFORONE/>";
        rc1=RemoteUtil.sendReceiveMessage(in, out, searchOne);
        // The search result arrives as a second message after the acknowledgement.
        rc=RemoteUtil.getCommand(in);
        return rc;
    }

    public RemoteCommand searchonConnection(String port) throws Exception
    {
        // Same element layout as directConnection, but with a fixed 115200 baud and no config
        // file.
        String search="<SEARCHONCONNECTION>\n" +
                "<CONNECTION>\n"+port+"\n</CONNECTION>\n" +
                "<TYPE value=\"SERIAL\">\n" +
                "<BAUD>\n115200</BAUD>\n" +
                "<PARITY>\nN\n</PARITY>\n" +
                "<DATABITS>\n8</DATABITS>\n" +
                "<STOPBITS>\n1</STOPBITS>\n" +
                "</TYPE>\n" +
                "</SEARCHONCONNECTION>";
        rc1=RemoteUtil.sendReceiveMessage(in, out, search);
        rc = RemoteUtil.getCommand(in);
        return rc;
    }

    public RemoteCommand listPort() throws Exception
    {
        String listPort = "<LISTCOMMPORTS/>";
        rc1 = RemoteUtil.sendReceiveMessage(in, out, listPort);
        // The port list comes in the follow-up message, not in the acknowledgement.
        rc = RemoteUtil.getCommand(in);
        return rc;
    }

    /**
     * Each poll overwrites rc, so after a polling loop getRC returns the last STATUS reply unless
     * the caller reads again.
     */
    private RemoteCommand status(String id) throws Exception
    {
        String status = "<STATUS>\n<COMMANDID>\n"+id+"</COMMANDID>\n</STATUS>\n";
        rc =  RemoteUtil.sendReceiveMessage(in, out, status);
         
        return rc;
    }

    public RemoteCommand scanVersion() throws Exception
    {
        String scanVersion = "<GETSCANVERSION/>";
        // Single exchange; the scanner version reply is stored in rc.
        rc = RemoteUtil.sendReceiveMessage(in, out, scanVersion);
        return rc;
    }

    public RemoteCommand modifiedParams() throws Exception
    {
        String message = "<GETMODIFIEDPARAMS/>";
        // Single exchange; the list of modified parameters replaces rc.
        rc = RemoteUtil.sendReceiveMessage(in, out, message);
        return rc;
    }

    public RemoteCommand notDefaultParams() throws Exception
    {
        String message = "<GETNONDEFAULTPARAMS/>";
        // Single exchange; the list of non-default parameters replaces rc.
        rc = RemoteUtil.sendReceiveMessage(in, out, message);
        return rc;
    }
    
    /**
     * Searches for any scanner that can be detected. The status of the search
     * is polled 25 times every 500 ms, then the search is stopped.
     * @return the RemoteCommand received after the search has been stopped
     * @throws java.lang.Exception
     */
    public RemoteCommand searchAll() throws Exception
    {
        String searchAll = "<SEARCHFORALL/>";
        rc = RemoteUtil.sendReceiveMessage(in, out, searchAll);
        String id=rc.getIdRequest();
        // The loop always makes 5*5 = 25 polls with 500 ms pauses, about 12.5 s plus round trips,
        // whatever the status says; the polled replies are not inspected.
        for (int i=0 ;i<5*5;i++)
        {
            rc=status(id);
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException ex)
            {
                Log.error(CLASS_NAME, ex.getMessage());
            }
        }
        // The stop request reuses the search's request id so the server can end that same search.
        String stop = "<STOPCOMMAND>\n<COMMANDID>\n" + id + "</COMMANDID>\n</STOPCOMMAND>\n";
        rc = RemoteUtil.sendReceiveMessage(in, out, stop);
        // The reply to STOPCOMMAND is replaced by the next message, and that later message is what
        // the method returns.
        rc=RemoteUtil.getCommand(in);
        return rc;

    }
    
    /**
     * Any value set here is embedded as is by later bye and configReport calls, which replaces the
     * id from init.
     */
    public void setSessionId(String sessionId)
    {
        this.sessionId=sessionId;
    }
    public String getSessionId()
    {
        return sessionId;
    }

}
