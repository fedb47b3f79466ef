/*
 * Drives a device over a text command protocol in which every request starts with "$" and a
 * successful reply starts with "$>", on top of the inherited Device read/write flow. Before most
 * exchanges the device is switched into service mode by enterConfig, which stores the normal
 * connection line in preServiceConnectionLine; that field is the service-mode flag, and
 * _exitConfig restores the line and clears it. Parameter reads and writes batch plain codes into
 * single "$c…"/"$C…" commands, send any "$"-prefixed code on its own in between, and save writes
 * with "$As". A ULE script is kept in the ule field and synced both ways with linked configuration
 * parameters through ULE_AF, with uleReading muting the PARAM_CHANGE listener during that sync.
 * The remaining methods feed a browser Frame by building JavaScript calls and a JSON-like string
 * from device replies.
 */
package legacy.smart.hhr.device;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.data.dto.ReadWriteResult;
import com.belnozo.model.data.formating.ULEParameter;
import com.belnozo.utilities.Log;
import com.belnozo.utilities.TextUtils;
import com.belnozo.utilities.progressMonitorAngular.AngularProgressMonitorInterface;
import com.belnozo.view.jxbrowser.swing.HomePage;
import com.teamdev.jxbrowser.frame.Frame;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.smart.hhr.configuration.Configuration;
import legacy.smart.hhr.configuration.Message;
import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.connection.CmdList;
import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.connection.ConnectionOffline;
import legacy.smart.hhr.ule.ULE_AF;
import legacy.smart.hhr.ule.UleParameter;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.util.IndentCode;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;
import legacy.smart.util.MTime;
import legacy.smart.util.SmartException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Relies on inherited members (sendReceive, conf, supportCommands, PARAM_NOT_DEFINED,
 * firePropertyChange, isOffline) and overrides the protocol-specific read, write and ULE steps.
 */
public class DeviceMuseo extends Device {

    private static final String CLASS_NAME = DeviceMuseo.class.getSimpleName();
    
    public static final byte ACK[] = {0x06,0x00};
    /**
     * Non-null exactly while in service mode (see isServiceMode); holds the line to restore on
     * exit, which for RS232 is rebuilt from the device's own serial settings rather than the line
     * used to enter.
     */
    private String preServiceConnectionLine=null;
    /**
     * Snapshot of the device values of interface parameters, built once after the first
     * parameter-list read, dropped when an offline connection is set, and compared against by
     * testInterfaceValues.
     */
    private HashMap<String,String> interfaceValues;
    /**
     * Static, so every instance shares it; the constructor replaces it with the "serviceModeExtit"
     * resource when that resource is present.
     */
    public static String serviceModeExtit="$R";
    /**
     * Sent by exitConfigLight; unlike the normal exit command it is never loaded from resources.
     */
    public static String serviceModeExtitLight="$s";
	
    /**
     * Last ULE script read, written or set; starts empty, and _readULE returns it unchanged while
     * offline.
     */
    private String ule="";
    private boolean uleReaded = false;
    public static final String ULE_CHANGED="ULE_CHANGED";
    /**
     * Parameters ULE_AF links to the script, recomputed on each setConfiguration; only changes to
     * these make the listener rebuild the script.
     */
    private List<Parameter> uleP;
    /**
     * True while the script is being turned into parameter values, so the PARAM_CHANGE listener
     * does not rebuild the script from those same changes and loop.
     */
    private boolean uleReading = false;
    private String codeIdentifier = "AE";
    public Configuration currentconf = null;
	
    /**
     * Raw "$hA" reply recorded by the last enterConfig whose reply contained "$>".
     */
    private String orignalPortType;	 
    /**
     * Sets the inherited maxNumParRead to 0 and loads the exit command from resources, keeping
     * "$R" as the default.
     */
    public DeviceMuseo(){
        super();
        maxNumParRead=0;
        serviceModeExtit = ARes.getString("serviceModeExtit", serviceModeExtit);
    }
	
    /**
	Only for Museo protocol message. Museo protocol does not have write param command <br>
	@param message the command for device
	@throws Exception 
	 */ 
    @Override
    public void execMessage(Message message) throws Exception {
        // Blank commands are ignored, and the reply to the command sent is never checked.
        String cmd = message.getCmd();
        if(StringUtils.isBlank(cmd))
            return;
        // The "$S" prefix is not sent as such: enterConfig handles it (doing nothing if service
        // mode is already on) and the rest goes out alone, so "$SABC" sends "ABC".
        if(cmd.startsWith("$S")) {
            // during service mode you have always to write $S command
            enterConfig();
            cmd = cmd.substring(2);
        }
        sendReceive(cmd);
    }
	
    /**
    	Add Param to paramsCodeList from cmd
    	@param cmd is one command read in the parameter command
    	@param writeP is the paramsCodeList that contains paramsCode passed from parent
    	@return the new paramsCodeList updated with actual command
    	@throws Exception 
     */ 
    @Override
    protected String addParamCmd(String cmd, String writeP) throws Exception {
        // Codes accumulate space-separated for writeParams to split later; "" plus "ABCD" gives
        // "ABCD ".
        writeP+=cmd+" ";
        return writeP;
    }
	
    /**
    	write param to device.
    	Museo writes params with $C<param>,C<param>,... and saves them with $As <br>
    	Codes starting with $ are sent as they are <br>
    	@throws Exception 
     */ 

    @Override
    protected void writeParams(String paramsCodeList) throws Exception {
        // Service mode is entered even for a blank list so the ULE sync and end command below
        // still run inside it.
        enterConfig();
        if(StringUtils.isNotBlank(paramsCodeList)) {
            paramsCodeList = paramsCodeList.trim();
            // Consecutive plain codes are batched, and a "$" code flushes the batch first so order
            // is kept: "A1 B2 $X C3" sends "$CA1,CB2", "$As", "$X" (reply unchecked), then "$CC3",
            // "$As".
            String[] params =StringUtils.split(paramsCodeList, " ");
            List paramToWrite = new ArrayList();
            for (int i = 0; i < params.length; i++) {
			
                if (!params[i].startsWith("$")){
                    paramToWrite.add(params[i]);
                }
                else {
                    writeParamMuseo(paramToWrite);
                    paramToWrite = new ArrayList();
                    sendReceive(params[i]);
                }
            }
            // Flushes the trailing batch; an empty batch sends nothing.
            writeParamMuseo(paramToWrite);
        }
        // The script is rebuilt from the configuration after the parameters are written, then the
        // optional end command closes the write.
        gestioneUleADVWrite();

        writeEndCommand();
    }
    
    /**
     * Each code gets a "C" prefix and the batch goes as one comma-joined "$" command, then "$As"
     * saves it; a "$%" reply is only logged by commandError, so the save still follows, while any
     * other non-"$>" reply throws.
     */
    private void writeParamMuseo(List paramToWrite) throws Exception {
        if(paramToWrite.size()==0)
            return;

        String[] paramsToWrite = new String[paramToWrite.size()];
        for(int i=0; i<paramToWrite.size(); i++){
            String p = (String)(paramToWrite.get(i));
            paramsToWrite[i] = "C"+p;
        }
        String paramsCodeListMuseo = StringUtils.join(paramsToWrite, ",");
		
        String response = sendReceive("$"+paramsCodeListMuseo);
        if(!response.startsWith("$>"))
            commandError(response, paramsCodeListMuseo);
		
        response = sendReceive("$As");
        if(!response.startsWith("$>"))
            commandError(response, "$As");
    }
    
    /**
     * The resource key depends on developer mode; a missing or blank resource means no end command
     * is sent.
     */
    private void writeEndCommand() throws Exception {
        String endCmdWrite = null;
        if (ChromiumEngine.getInstance().IsDeveloperMode()) {
            endCmdWrite = ARes.getString("museo_end_write_cmd_developer", null);
        } else {
            endCmdWrite = ARes.getString("museo_end_write_cmd", null);
        }
        if (StringUtils.isNotBlank(endCmdWrite)) {
            String response = sendReceive(endCmdWrite);
            if(!response.startsWith("$>"))
                commandError(response, endCmdWrite);
        }     
    }
    
    /**
    	Museo read all param from device using $a command. <br>
    	@throws Exception 
     */ 
    @Override
    public void readAllParams() throws Exception {
        // Passing true makes every returned value set both the actual and the device value.
        readAllMuseoParams(true);
    }

    // If actualValueSet is true the param actual value is set too
    public void readAllMuseoParams(boolean actualValueSet) throws Exception {

        // "$a" answers "$>" plus comma-separated entries whose first four characters are the code
        // and the rest the value: "$>ABCD1,EFGH22" gives ABCD=1 and EFGH=22. Codes unknown to conf
        // are skipped, a reply without "$>" changes nothing, and each entry is assumed to hold at
        // least four characters.
        enterConfig();
        String response = sendReceive("$a");
        if(response.startsWith("$>")){

            response = response.substring(2);
            String[] readParam = StringUtils.split(response, ",");
            for(int i=0; i<readParam.length; i++){
                String readValue = readParam[i];
                String readCode = readValue.substring(0,4);
                Parameter param = conf.getParameterByCode(readCode);
                if(param!=null){
                    String value = readValue.substring(4);
                    if(actualValueSet)
                        param.setActualValue(value);
                    param.setDeviceValue(value);
                }
            }
        }
    }
	
    /**
    	Museo read param from device using $c<param>,c<param>,... <br>
    	Codes starting with $ are sent as special commands <br>
    	Only the params with return code ">" are returned<br>
    	@param paramsCodeList is the list of codes to read separated by space
    	@return the read codes with their values separated by space
    	@throws Exception 
     */	
    @Override
    protected String readParams(String paramsCodeList) throws Exception {
        // A blank list returns "" without entering service mode.
        if(StringUtils.isBlank(paramsCodeList))
            return "";
            
        enterConfig();
        String pV = "";
        paramsCodeList = paramsCodeList.trim();
        String[] params =StringUtils.split(paramsCodeList, " ");
        List paramToRead = new ArrayList();
        // Same batching as writeParams; a "$" command is sent alone and its value appended as "
        // code+reply ", so "$X" answered "$>5" adds " $X5 ", keeping it apart from the batch
        // results around it. A non-"$>" reply throws at once, discarding values already collected.
        for (int i = 0; i < params.length; i++) {
			
            if (!params[i].startsWith("$")){
                paramToRead.add(params[i]);
            }
            else {
                pV += readParamMuseo(paramToRead);
                paramToRead = new ArrayList();
                String response = sendReceive(params[i]);
                if(response.startsWith("$>")) {
                    response = response.substring(2);
                    pV += " "+params[i]+response+" ";
                } else {
                    // format the error using the message format <br>
                    Object[] arguments = new Object[] { params[i], response };
                    String text = MessageFormat.format(LRes.getString("ERROR_RESPONSE_TO_CMD"), arguments);
                    throw new SmartException(text);
                }
            }
        }
        pV += readParamMuseo(paramToRead);
        return  pV;
    }
    
    /**
     * Sends e.g. "$cABCD,cEFGH"; after dropping the leading "$" each reply entry starts with a
     * status character, and only ">" entries are kept, paired by position with the requested code:
     * reply "$>1,%" yields just "ABCD1". The reply must hold no more entries than codes sent, and
     * a blank or non-"$>" reply yields PARAM_NOT_DEFINED for the whole batch.
     */
    private String readParamMuseo(List paramList) throws Exception {
        if(paramList.size()==0)
            return "";
		
        String[] paramsToRead = new String[paramList.size()];
        for(int i=0; i<paramList.size(); i++){
            String p = (String)(paramList.get(i));
            paramsToRead[i] = "c"+p;
        }
        String paramsCodeListMuseo = StringUtils.join(paramsToRead, ",");
		
        String readResponse = sendReceive("$"+paramsCodeListMuseo);
        if(!StringUtils.isBlank(readResponse) && readResponse.startsWith("$>")) {
            readResponse = readResponse.substring(1);
            String[] paramResponse = StringUtils.split(readResponse, ",");
            List paramToReturn = new ArrayList();
            for(int i=0; i<paramResponse.length; i++){
                String cmdEsito = paramResponse[i].substring(0,1);
                if(StringUtils.equals(cmdEsito, ">")){
                    String cmdValue = paramResponse[i].substring(1);
                    paramToReturn.add(paramsToRead[i].substring(1)+cmdValue);
                }
            }
            return StringUtils.join(paramToReturn.iterator(), " ");
        } else {
            return PARAM_NOT_DEFINED;
        }
    }

    /** 
    	On Museo protocol it can be necessary to refresh the serial baudrate value
    	in some Interface Types that change the baudrate after entering service mode.
    	The wait time is read as serialBaudrateRecheckTimeout
    	@param connectionLine is the connection line used in service mode 
     */ 
    private void refreshConnectionLineMuseoService(String connectionLine) {
        // Waits serialBaudrateRecheckTimeout ms (default 500), then probes identification; a null
        // id means the current line no longer answers, so it is switched to the line
        // ConnectionLine.setMuseoService derives. Failures are only logged so enterConfig carries
        // on.
        try {
            Thread.sleep(ARes.getInt("serialBaudrateRecheckTimeout", 500));
            Connection connectionMuseo = getConnection();
            String id = Connection.readIdentificationBeforeSetId(connectionMuseo);
            if (id == null) {
                String newConLine = ConnectionLine.setMuseoService(connectionLine);
                getConnection().setConnectionLine(newConLine);
            }
        } catch (Exception ex) {
            Log.info(CLASS_NAME,"---------> Exception on refreshConnectionLineMuseoService: "+ex.toString());  
        }	
    }

    public void setOrignalPortType(String _orignalPortType)
    {
        orignalPortType = _orignalPortType;
    }

    public String getOrignalPortType()
    {
        return orignalPortType;
    }

    /**
    	Museo enter in configuration device mode <br>
    	@throws Exception 
     */	    
    public synchronized void enterConfig() throws Exception {

        // Idempotent: a stored line means service mode is already on, so nothing is sent.
        if(preServiceConnectionLine!=null){
            Log.info(CLASS_NAME,"*********** Museo enterConfig ***********");
            Log.info(CLASS_NAME,"** preServiceConnectionLine: "+preServiceConnectionLine);
            return;
        }

        Log.info(CLASS_NAME,"*********** Museo enterConfig ***********");
        
        // Offline, no command is sent; storing the current line alone marks service mode and
        // listeners are told.
        if(isOffline()){
            preServiceConnectionLine = getConnection().getConnectionLine();
            firePropertyChange("DEVICE_MUSEO_SERVICE_M0DE", null, this);
            Log.info(CLASS_NAME,"*********** DEVICE_MUSEO_SERVICE_M0DE ***********");
            return;
        }

        // Only an exact "$>" is accepted; otherwise the field stays null, so the next call tries
        // again.
        String respone = sendReceive("$S");
        if(!StringUtils.equals(respone, "$>"))
            throw new SmartException(LRes.getString("ERROR_ON_DEVICE_COMMUNICATION"));
        
        // For RS232 the stored line is replaced after the baud recheck with one rebuilt from the
        // device's normal serial settings, since exit must return to those and not to the
        // service-mode line.
        preServiceConnectionLine = getConnection().getConnectionLine();

        if (getConnection().isRS232())
        {
            refreshConnectionLineMuseoService(preServiceConnectionLine);
            preServiceConnectionLine = getConnectionNormalMode();
        }

        // Reply to "$hA" picks the connection kind below and is kept as the original port type
        // when it contains "$>".
        respone = sendReceive("$hA");
        Log.info(CLASS_NAME, "[enterConfig] $hA = " + respone);
        if (StringUtils.isNotBlank(respone)) {
            if (respone.contains("$>")) {
                setOrignalPortType(respone);
            }
        }

        if (StringUtils.isNotBlank(respone)) {
            String listUSBIfType = "$>47,$>40,$>44,$>41,$>45,$>35,$>2B,$>4D";
            String listEthernetType = "$>19";
            // The reply is looked up by substring in comma-joined lists, so "$>19" selects
            // Ethernet and "$>47" USB-COM; other replies leave the connection type unchanged.
            if (listUSBIfType.contains(respone)) {
                Log.info(CLASS_NAME, "[enterConfig] Connection is USB-COM");
                getConnection().setUSBCOM();
            }
            else if (listEthernetType.contains(respone)) {
                Log.info(CLASS_NAME, "[enterConfig] Connection is Ethernet");
                getConnection().setEthernet();
            }
        }
        // Fired after the connection type is adjusted; the same property name is fired on exit,
        // with this device as new value.
        firePropertyChange("DEVICE_MUSEO_SERVICE_M0DE", null, this);

        if (!uleReaded){
            uleReaded = true;
        }
    }
    
    /**
     	Museo exit in configuration mode for any protocol<br>
     	@throws Exception 
     */ 
    private synchronized void _exitConfig(String cmd) throws Exception {

        // Without a stored line there is no service mode to leave, so nothing is sent.
        Log.info(CLASS_NAME,"*********** Museo exitConfig ***********");
        if(preServiceConnectionLine==null){
            Log.info(CLASS_NAME,"*** debug: preServiceConnectionLine = null");
            return;
        }
            
        Log.info(CLASS_NAME,"*** debug: preServiceConnectionLine = "+preServiceConnectionLine);

        ConnectionLine.readParamList();

        // The exit command goes out on the current service-mode line and its reply is ignored.
        getConnection().sendReceive(cmd);
        
        // Up to three attempts, one second apart, restore the stored line and send SW_RELEASE;
        // socket connections skip both and leave on the first pass. After three failures the loop
        // just ends.
        int iRetry = 3;
        int iSleepTimeInMs = 1000;
        while (iRetry > 0) {
            Log.info(CLASS_NAME, "*** debug: _exitConfig retry = "+iRetry);
            try {
                if(! getConnection().isSocket()){
                    getConnection().setConnectionLine(preServiceConnectionLine);
                    getConnection().sendReceive(CmdList.SW_RELEASE);
                }
                
                break; // successful, now jump out of while loop
            } catch (Exception x) {
                x.printStackTrace();
                iRetry--;
                Thread.sleep(iSleepTimeInMs);
            }
        }

        Log.info(CLASS_NAME,"*** debug: _exitConfig end.");
        // Cleared whether or not the restore succeeded, so isServiceMode is false afterwards.
        preServiceConnectionLine = null;
        firePropertyChange("DEVICE_MUSEO_SERVICE_M0DE", null, this);
        MTime.dTime("8");
    }

    /**
     * Leaves service mode with the resource-configurable exit command.
     */
    public synchronized void exitConfig() throws Exception {
        _exitConfig(serviceModeExtit);
    }
    
    /**
     * Same as exitConfig but sends the light exit command.
     */
    public synchronized void exitConfigLight() throws Exception {
        _exitConfig(serviceModeExtitLight);
    }    
    
    /**
     * @return true if the device has jingle
     */
    @Override
    public boolean isJingleCapable(){			
        // Sends "$cAUEN" straight on the connection without entering service mode; any reply
        // starting "$>" means true, and any exception yields false.
        boolean ret = false;	
        try{
            String respone = getConnection().sendReceive("$cAUEN");
            if(respone !=null && respone.startsWith("$>")){
                ret = true;
            }
        }
        catch(Exception e){}	
        return ret;
    }
    
    @SuppressWarnings("cast")
    public boolean isIntefaceUSBOrRs232() {
        // Only queries in service mode on a non-socket connection; true when the "$hA" reply
        // contains "05" or "47" anywhere, which the log reports as RS232 or USB-COM. Exceptions
        // yield false.
        boolean ret = false;
        if(isServiceMode()) {
            try {
                if(! getConnection().isSocket()){
                    String interfaceSelected = getConnection().sendReceive("$hA");
                    Log.info(CLASS_NAME,"interfaceSelected: "+ interfaceSelected);
                    if(StringUtils.contains(interfaceSelected,"05") || StringUtils.contains(interfaceSelected,"47")) {
                        Log.info(CLASS_NAME,"interfaceSelected RS232 or USB-COM ");
                        ret = true;
                    }
                }
            } catch (Exception x) {
                x.printStackTrace();
		}
        }
        return ret;
    }
    
    @SuppressWarnings("cast")
    @Override
    public void readParameterList(List pList, boolean actualValueSet) throws Exception {

        // The ULE is read first when an ADV parameter exists, so the parameters derived from it
        // are set before the superclass reads the list; the interface snapshot is then taken only
        // once.
        gestioneUleADVRead();

        super.readParameterList(pList, actualValueSet);

        if(interfaceValues==null)
            setInterfaceValues();
    }

    @Override
    public void close() throws Exception {
        // Leaves service mode before the superclass closes the connection.
        try {
            exitConfig();
        } finally {
            super.close();
        }
    }
	
    public boolean isServiceMode(){
        return preServiceConnectionLine!=null;
    }

    /**
     * Changes the service-mode flag without any device traffic; null makes the next exit a no-op.
     */
    public void setPreServiceConnectionLine(String preServiceConnectionLine) {
        this.preServiceConnectionLine = preServiceConnectionLine;
    }
    
    @Override
    public void setConnection(Connection _connection) {
        // Before switching to an offline connection, service mode is left on the old one and the
        // interface snapshot dropped; failures are only logged so the new connection is still set
        // and marked with setMuseo(true).
        if(_connection instanceof ConnectionOffline){
            try {
                exitConfig();
                interfaceValues=null;
            } catch (Exception ex) {
                Log.error(CLASS_NAME,ex.getMessage());  
            }
        }
        
        super.setConnection(_connection);
        _connection.setMuseo(true);
    }
    
    @Override
    public void setConfiguration(Configuration config) {
        // Each call registers a new PARAM_CHANGE listener on the given configuration; a change to
        // a linked parameter rebuilds the script from the parameter values, and a null result
        // keeps the old script without notifying.
        super.setConfiguration(config);
        uleP= ULE_AF.getUleParameters(conf);
        conf.addPropertyChangeListener("PARAM_CHANGE", new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if(uleReading)
                        return;
            
                    Parameter param = (Parameter)evt.getNewValue();
                    if(uleP.contains(param)){
                    //Genera nuovo ule
                        try {
                            // update ule passet
                            String _ule = ULE_AF.makeUleFromAF(conf, ule);
                            if(_ule!=null){
                                ule=_ule;
                                firePropertyChange(ULE_CHANGED, null, null);
                            }
                        }catch (Exception ex) {
                            Log.error(CLASS_NAME,ex.getMessage());  
                        }
                    }
                }
            });
    }
    
    private void setInterfaceValues() {
        // Records code to device value for every parameter flagged as an interface parameter, from
        // values already read into conf.
        interfaceValues = new HashMap();
        List<Parameter> pList =conf.getParameterList();
        for(Parameter p:pList){
            boolean isInterface= p.isInterfaceParam();
            if(isInterface){
                interfaceValues.put(p.getCode(),p.getDeviceValue());
            }	
        }
    }

    /**
     * True when any snapshotted interface parameter now has a different device value; needs the
     * snapshot built and each code still present with a non-null device value.
     */
    public boolean testInterfaceValues() {
        boolean rv = false;
        for(String code:interfaceValues.keySet()){
            String av = conf.getParameterByCode(code).getDeviceValue();
            if(!av.equals(interfaceValues.get(code)))
                rv =true;
        }
        return rv;
    }

    /**
     	Send generic command to device and wait response
     	@param cmd is the command to send
     	@return the response without the starting "$>"
        @throws Exception 
     */ 
    public String sendComamnd(String cmd) throws Exception {
        // Strips the leading "$>"; a "$%" reply comes back whole because commandError only logs
        // it, and any other reply throws.
        String response = sendReceive(cmd);
        if(response.startsWith("$>"))
            response = response.substring(2);
        else
            commandError(response, cmd);
        
        return response;
    }
    
    /**
     * Raw byte exchange with no reply check.
     */
    public byte[] sendComamnd(byte[] cmd) throws Exception {
        return sendReceive(cmd);
    }

    /**
     * Return true if Ule is readable or writable from reg param 
     * @return 
     */    
    private boolean readWriteUle(){
        // A missing "readWriteUle" resource allows ULE access; otherwise its boolean value
        // decides.
        String readWriteUleValue = ARes.getString("readWriteUle", null);
        if(readWriteUleValue==null)
            return true;
        
        return ARes.getBoolean("readWriteUle");
    }

    /**
     * uleReading spans both the read and the parameter update and is reset in finally even if the
     * read throws; the cached script is returned, including when offline.
     */
    public String readULE() throws Exception {
        uleReading = true;
        try {
            _readULE();
            if(isUleADV())
                ULE_AF.makeAFFromUle(conf, ule);
        } finally {
            uleReading = false;
        }
        return ule;        
    }    
    /**
    	Museo read ule from device using $u command. <br>
    	The return value is $u,ESC,ULE or parameters
    	@return String ULE script
    	@throws Exception 
     */ 
    private String _readULE() throws Exception {
        // Offline returns the cached script without traffic; a disabled resource returns "" and
        // leaves the cache as it was.
        if(isOffline()) {
            return ule;
        }

        enterConfig();
        
        boolean readWriteUle = readWriteUle();
        if(!readWriteUle){
            return "";
        }

        String uleCmd="";
        // The leading "$" is stripped, or commandError runs (a "$%" reply is logged and then
        // processed as-is); a following ">" is then stripped, so "$>abc" becomes "abc" before
        // conversion and indentation.
        String response = sendReceive("$u");
        uleCmd=response;
        if(uleCmd.startsWith("$"))
            uleCmd = uleCmd.substring(1);
        else
            commandError(response, "$u");

        if(uleCmd.startsWith(">"))
            uleCmd = uleCmd.substring(1);
        
        ule = UleParameter.cmdToString(uleCmd);
        ule = IndentCode.indentCode(ule);
        firePropertyChange(ULE_CHANGED, null, null);
        return ule;
    }
   
    /**
    * write ule to device using cmd and set the AF Parameter for ule info
    * @param _ule Ule as String
    * @throws Exception if fails
    */       
    public void writeULE(String _ule) throws Exception {
        // After the script commands, "$r02" is sent with its reply unchecked, then the linked
        // parameters are updated from the new script.
        _writeULE(_ule);
        sendReceive("$r02");
        ULE_AF.makeAFFromUle(conf, ule);
    }
    
    private void _writeULE(String _ule) throws Exception {
        // The cache is set before anything is sent, so getUle returns the new script even if
        // sending fails partway; each command needs an exact "$>" reply, with "$%" replies only
        // logged.
        ule=_ule;
        enterConfig();
        List cmdList = UleParameter.getUleCmdList(ule); 
        Iterator it=cmdList.iterator();
        while(it.hasNext()){
            String uleCmd=(String)it.next();
            String response = sendReceive(uleCmd);
            if(!response.equals("$>"))
                commandError(response, uleCmd);
        }
        firePropertyChange(ULE_CHANGED, null, null);
    }
    
    /**
     * Get last ule readed or writed
     * @return String ULE script
     */    
    public String getUle() {
        return ule;
    }
    
    /**
     * Set ule
     * @param _ule 
     */     
    public void setUle(String _ule) {
        ule=_ule;
    }
    
    /**
     * Sets the script and updates the linked parameters with no device traffic, muting the
     * listener so it does not rebuild the script.
     */
    public void setNewUle(String _ule) throws Exception {
        uleReading = true;
        try {
            setUle(_ule);
            ULE_AF.makeAFFromUle(conf, ule);
        } finally {
            uleReading = false;
        }
    }

    /**
     * Message arguments are the command then the reply; "$%" replies are only logged and the
     * caller continues, any other reply throws with the text cut to 130 characters.
     */
    private void commandError(String response, String cmd) throws SmartException {
        // Replace all tokens in the text <br>
        Object[] arguments = new Object[] { cmd, response };
        String text = MessageFormat.format(LRes.getString("ERROR_RESPONSE_TO_CMD"), arguments);
        if(response.startsWith("$%")) {
            Log.info(CLASS_NAME, text);
        } else {
            text = StringUtils.abbreviate(text, 130);
            throw new SmartException(text);
        }
    }

    /**
     * Logs rather than throws, accepting only an exact "$>".
     */
    static void testResponse(String response){
        if(!response.equals("$>"))
            Log.error(CLASS_NAME,"ERROR: "+response);
        else
            Log.info(CLASS_NAME,"OK: "+response);
        return;
    }
    
    /**
     * True when conf is null or has a parameter named ADV; false only for a configuration without
     * it.
     */
    private boolean isUleADV() {
        if(conf!=null) {
            Parameter pADV = conf.getParameterByName("ADV");
            if(pADV==null)
                return false;
        }
        return true;           
    }
    
    /**
     * Reads the script and pushes it into the linked parameters, without setting uleReading; does
     * nothing without an ADV parameter.
     */
    private String gestioneUleADVRead() throws Exception {
        if(!isUleADV())
            return "";
        
        Log.info(CLASS_NAME, "GESTIONE ULE_ADV read");
        
        _readULE();
        ULE_AF.makeAFFromUle(conf, ule);
        
        return ule;
    }    
    
    /**
     * Builds the script from the current parameter values and writes it only when ULE_AF returns
     * non-null.
     */
    private void gestioneUleADVWrite() throws Exception {
        if(!isUleADV())
            return;
        
        Log.info(CLASS_NAME, "GESTIONE ULE_ADV write");
        String _ule = ULE_AF.makeUleFromAF(conf, ule);
        if(_ule!=null)
            _writeULE(_ule);
    } 
    
    /**
     * Queries baud, parity, data and stop bits straight on the connection and maps each reply; a
     * "$%" reply falls back to 9600/N/8/1. Replies "$>07", "$>00", "$>01", "$>00" on port COM4
     * give "RS232:COM4:115200:N:8:1"; an unmapped reply puts "null" into that field.
     */
    private String getConnectionNormalMode() throws Exception{
        String baud = getConnection().sendReceive("$cR2BA");
        String parity = getConnection().sendReceive("$cR2PA");
        String data = getConnection().sendReceive("$cR2DA");
        String stop = getConnection().sendReceive("$cR2ST");
        
        Map<String, String> mapBaud = new HashMap();
        mapBaud.put("$>00","1200");
        mapBaud.put("$>01","2400");
        mapBaud.put("$>02","4800");
        mapBaud.put("$>03","9600");
        mapBaud.put("$%","9600");
        mapBaud.put("$>04","19200");
        mapBaud.put("$>05","38400");
        mapBaud.put("$>06","57600");
        mapBaud.put("$>07","115200");
        
        Map<String, String> mapParity = new HashMap();
        mapParity.put("$>00","N");
        mapParity.put("$%","N");
        mapParity.put("$>01","O");
        mapParity.put("$>02","E");
        
        Map<String, String> mapData = new HashMap();
        mapData.put("$>00","7");
        mapData.put("$>01","8");
        mapData.put("$%","8");
        
        Map<String, String> mapStop = new HashMap();
        mapStop.put("$>00","1");
        mapStop.put("$%","1");
        mapStop.put("$>01","2");

        String connectionNormalMode = "RS232:"+ConnectionLine.getPortName(getConnection().getConnectionLine());
        connectionNormalMode = connectionNormalMode+":"+mapBaud.get(baud)+":"+
        mapParity.get(parity)+":"+mapData.get(data)+":"+mapStop.get(stop);
        Log.info(CLASS_NAME,"connectionNormalMode: "+connectionNormalMode);
        return connectionNormalMode;
    }

    /**
     * Standalone check: opens a fixed RS232 line, sends SW_RELEASE twice with the receive buffer
     * cleared after each, and always ends the JVM in finally.
     */
    public static void main(String[] args) throws Exception {
        Connection connection=null;
        try{
            String connectionLine = "RS232:COM4:115200:N:8:1";
            connection =  Connection.get(connectionLine);
            connection.setMuseo(true);
            String tx = CmdList.SW_RELEASE;
            String respone = connection.sendReceive(tx);
            Log.info(CLASS_NAME,"-1- : "+ respone);
            connection.clearRx(-1);
            respone = connection.sendReceive(tx);
            Log.info(CLASS_NAME,"-2- : "+ respone);
            connection.clearRx(-1);
            connection.close();
        }
        catch(Exception ex){
            Log.error(CLASS_NAME,ex.getMessage());
        }
        finally{
            System.exit(0);
        }
		
    }

    /**
     * @return the codeIdentifier
     */
    public String getCodeIdentifier() {
        return codeIdentifier;
    }

    /**
     * @param codeIdentifier the codeIdentifier to set
     */
    public void setCodeIdentifier(String codeIdentifier) {
        this.codeIdentifier = codeIdentifier;
    }

    @Override
    public ReadWriteResult readAllConfigFromDevice(Frame frame, AngularProgressMonitorInterface monitor) throws Exception
    {
        // Always reports a ULE read as needed, which writeChangedConfigToDevice picks up through
        // isReadULE after a readback.
        readAllConfigFromDeviceExceptULE(frame, monitor);
        return new ReadWriteResult(true, true);
    }
    
    protected void readAllConfigFromDeviceExceptULE (Frame frame, AngularProgressMonitorInterface monitor) throws Exception { 
        // Each supportCommands key is marked true when its text appears anywhere in the response
        // string, false otherwise.
        String response = readAllConfigFromDeviceExceptULEWithRemote(frame, monitor);
        Set<String> cmds = supportCommands.keySet();
        for (String cmd : cmds) {
            if (response.contains(cmd)) {
                supportCommands.put(cmd, true);
            } else {
                supportCommands.put(cmd, false);
            }
        }
        
        // For a tab opened remotely the whole response string is handed to the page once and the
        // flag cleared.
        if(HomePage.openTabFromRemote){
            String exeScript = "window.productComponent.zone.run(() => { window.productComponent.getCurrentConfigAfterOpenTab('"+StringEscapeUtils.escapeJavaScript(response)+"'); });";
            frame.executeJavaScript(exeScript);      
            HomePage.openTabFromRemote = false;
        }       
        

    }

    /**
     * Resets the page's parameters, then reads "$hA" and "$a" without entering service mode,
     * pushing each value to the page and appending {"command":…,"value":…} objects to a bracketed
     * list.
     */
    public String readAllConfigFromDeviceExceptULEWithRemote(Frame frame, AngularProgressMonitorInterface monitor) throws Exception
    {  
        String response = "[";
        
        //設參數值為預設 0 (目前沒有corresponding的預設值資訊)
        String exeScript = "window.productComponent.zone.run(() => { window.productComponent.setAllProductParameterToDefault(); });";
        frame.executeJavaScript(exeScript);
        
        
        //Read instruction
        String sResponse = "";
        String sSentCmd = "$hA";
        Object[] arguments = new Object[] { sSentCmd };
        String sMsg = MessageFormat.format(LRes.getString("MONITOR_BEING_READ_MSG"), arguments);
        monitor.sendMessageToAngular(sMsg);
        sResponse = sendReceive(sSentCmd);
        // The first two characters are dropped and the rest upper-cased, so "$>19" becomes "19".
        if(sResponse.contains("$>")) {
            sResponse = sResponse.substring(2);
            //Transfer params sets on current value
            exeScript = "window.productComponent.zone.run(() => { window.productComponent.setCurrentProductParameter('";
            exeScript+= sSentCmd; response += "{"; response += "\"command\":\"" + sSentCmd + "\","; exeScript+="','";
            exeScript+= StringEscapeUtils.escapeJavaScript(sResponse.toUpperCase()); response += "\"value\":\"" + sResponse.toUpperCase() + "\""; response += "},"; exeScript+="'); });";
            frame.executeJavaScript(exeScript);
        }
        

        //Read $a Param
        sSentCmd = "$a";
        sResponse = sendReceive(sSentCmd);
        if (sResponse.contains("$>")) {
            // Trailing whitespace is trimmed before the split so the last value carries none.
            sResponse = sResponse.replaceAll("\\s+$","");
            sResponse = sResponse.substring(2);
            String[] arrCmds = sResponse.split(",");
            
            for (String cmd : arrCmds) {
                String[] nameValue = getTagNameValue(cmd);
                String tagName = nameValue[0];
                String value = nameValue[1];
                arguments = new Object[] { tagName };
                sMsg = MessageFormat.format(LRes.getString("MONITOR_BEING_READ_MSG"), arguments);
                monitor.sendMessageToAngular(sMsg);
                //Transfer params sets on current value
                exeScript = "window.productComponent.zone.run(() => { window.productComponent.setCurrentProductParameter('";
                exeScript+= StringEscapeUtils.escapeJavaScript(tagName); response += "{"; response += "\"command\":\"" + tagName + "\","; exeScript+="','";
                exeScript+= StringEscapeUtils.escapeJavaScript(value); response += "\"value\":\"" + value + "\""; response += "},"; exeScript+="'); });";
                frame.executeJavaScript(exeScript);
            }
        }
        
        // Drops the last comma; if nothing was added the string stays "[" and ends as "[]".
        if (response.substring(response.length() - 1).equals(",")){
            response = response.substring(0, response.length() - 1);
        }      
        response += "]";
        return response;
    }    
    
    @Override
    public String readULEFromDevice() throws Exception
    {
        // Returns the script built from everything after the first two characters, or null when
        // the reply has no "$>".
        String sSentCmd = "$u";
        String sResponse = sendReceive(sSentCmd);
        
        if(sResponse.contains("$>")){
            sResponse = sResponse.substring(2);
            return ULEParameter.makeScriptFromCmds(sResponse);
        }
        return null;
    }  

    @Override
    public void readCertificateFromDevice(String currentCommand, Frame frame, JmProgressMonitor monitor) throws Exception
    {
        // Sends "$k" plus the given command; without "$>" in the reply nothing is passed to the
        // page.
        String sSentCmd = "$k" + currentCommand;
        String sResponse = sendReceive(sSentCmd);
        
        if(sResponse.contains("$>")){
            sResponse = sResponse.substring(2);
            String cert = ULEParameter.makeCertFromCmds(sResponse);
            setCertAfterReadedFromDevice(frame, cert);
        }
    } 
    
    
    @Override
    public ReadWriteResult writeChangedConfigToDevice(Frame frame, AngularProgressMonitorInterface monitor, String[] arrCmds) throws Exception
    {
        // The first entry is a heading, so more than one entry means at least one command failed.
        boolean readback = false;
        boolean checkUle = false;
        List cmdListError = new ArrayList();
        cmdListError.add(LRes.getString("WRITE_COMMAND_SENT_UN_SUCCESS"));
        int index = 0;

        for (String cmd : arrCmds){
            // Every "$" is removed before classification; each branch adds its own prefix back.
            cmd = cmd.replace("$", "");
         
            // A short command containing "HA", such as "HA1", is sent as "$HA1"; on success the
            // page's "$hA" entry gets the text after the first two characters and a full readback
            // is requested.
            if(cmd.contains("HA") && cmd.length() < 6) {
                //指令最短為HA1
                MessageFormat sentCmdFormat = new MessageFormat("${0}");
                Object[] sentCmdArgs = {cmd};
                String sSentCmd = sentCmdFormat.format(sentCmdArgs);
                Object[] args = { sSentCmd };
                String sMsg = MessageFormat.format(LRes.getString("MONITOR_BEING_SENT_MSG"), args);
                monitor.sendMessageToAngular(sMsg);
                String response = sendReceive(sSentCmd);
                if(!StringUtils.containsIgnoreCase(response, "$>")){
                    cmdListError.add(String.format("   %s: %s", cmd, response));
                }
                else{
                    String code = cmd.substring(0, 2);
                    String value = cmd.substring(2);
                    String exeScript = "window.productComponent.zone.run(() => { window.productComponent.setCurrentProductParameter('";
                    exeScript+= "$hA"; exeScript+="','";
                    exeScript+= StringEscapeUtils.escapeJavaScript(value); exeScript+="'); });";
                    frame.executeJavaScript(exeScript);                    
                    
                    // read the configuration back after the interface change
                    readback = true;
                }
            }
            
            else if ((cmd.startsWith("U") && cmd.length() > 8 && cmd.substring(1, 9).matches("[0-9A-F]+")) || 
                     (cmd.startsWith("K") && cmd.length() > 12 && cmd.substring(5, 13).matches("[0-9A-F]+"))) {
                //cmd: U + CS/8 + CMDS + CODES, CS: checksum
                
                MessageFormat sentCmdFormat = new MessageFormat("${0}");
                Object[] sentCmdArgs = {cmd};
                String sSentCmd = sentCmdFormat.format(sentCmdArgs);
                Object[] args = { sSentCmd };
                MessageFormat.format(LRes.getString("MONITOR_BEING_SENT_MSG"), args);
                
                // One progress message per run of commands, shown when the first character differs
                // from the previous array entry's; the message built just above is not sent.
                if ( (index == 0) || (index > 0 && cmd.charAt(0) != arrCmds[index-1].charAt(0)) ){
                    if(cmd.startsWith("U")){
                        monitor.sendMessageToAngular("ULE Commands are being sent...");
                    }
                    else if(cmd.startsWith("K")){
                        String msg = "$K Commands are being sent...";
                        monitor.sendMessageToAngular(msg);
                    }
                }                
                String response = sendReceive(sSentCmd);
                if(!StringUtils.containsIgnoreCase(response, "$>")){
                    cmdListError.add(String.format("   %s: %s", cmd, response));
                }   
                
                // Any ULE command sent, successful or not, marks the script for rereading.
                if(cmd.startsWith("U") && cmd.length() > 8 && cmd.substring(1, 9).matches("[0-9A-F]+")) {
                    checkUle = true;
                }
            }  
            
            else {
                // Plain parameter commands get the prefix the page returns from getPreCmd; on
                // success the page is updated with the tag and value split by getTagNameValue.
                String preCmd = (String)frame.executeJavaScript("window.productComponent.getPreCmd()");
                MessageFormat sentCmdFormat = new MessageFormat("${0}{1}");
                Object[] sentCmdArgs = {preCmd, cmd};
                String sSentCmd = sentCmdFormat.format(sentCmdArgs);
                Object[] args = { sSentCmd };
                String sMsg = MessageFormat.format(LRes.getString("MONITOR_BEING_SENT_MSG"), args);
                monitor.sendMessageToAngular(sMsg);
                String response = sendReceive(sSentCmd);
                if(!StringUtils.containsIgnoreCase(response, "$>")){
                    cmdListError.add(String.format("   %s: %s", cmd, response));
                }
                else{
                    String[] nameValue = getTagNameValue(cmd);
                    String tagName = nameValue[0];
                    String value = nameValue[1];
                    
                    String exeScript = "window.productComponent.zone.run(() => { window.productComponent.setCurrentProductParameter('";
                    exeScript+= StringEscapeUtils.escapeJavaScript(tagName); exeScript+="','";
                    exeScript+= StringEscapeUtils.escapeJavaScript(value); exeScript+="'); });";
                    frame.executeJavaScript(exeScript);
                }
            }    
            // Pauses 100 ms between commands.
            Thread.sleep(100);
            index++;
        }
        
        // Saves and sends r02 in one command whose reply is not checked.
        sendReceive("$As,r02"); 
        boolean readUle = false;
        // After an interface change the whole configuration is read back and its result decides
        // the ULE flag; otherwise the flag is set only if a ULE command was sent.
        if(readback) {
            ReadWriteResult result = readAllConfigFromDevice(frame, monitor);
            readUle = result.isReadULE();
        } else {
            if(checkUle) {
                readUle = true;
            }
        }        
        
        if ( cmdListError.size() > 1 )
        {
            String cmd = StringUtils.join(cmdListError.iterator(), "\n");
            return new ReadWriteResult(true,readUle,cmd);
        }
        else
        {
            return new ReadWriteResult(true,readUle);
        }
    }     
    
    /**
     * Ordinary commands split after four characters, "ABCD12" giving ["ABCD","12"]; commands
     * containing IPTA split after nine, and those of nine characters or fewer give two empty
     * strings. Non-IPTA commands shorter than four characters throw.
     */
    private String[] getTagNameValue(String cmd) {
        String IPTA = "IPTA";
        String[] nameValue = new String[2]; nameValue[0] = ""; nameValue[1] = "";
        if(!cmd.contains(IPTA)) {
            //一般指令cmd為一個參數的cmd
            nameValue[0] = cmd.substring(0, 4);
            nameValue[1] = cmd.substring(4);       
        }
        else if (cmd.contains(IPTA) && cmd.length() > 9) {
            //IPTA 單獨處理
            nameValue[0] = cmd.substring(0, 9);
            nameValue[1] = cmd.substring(9);     
        }
        return nameValue;
    }

    /**
     * Control characters are escaped before the text is placed inside a double-quoted JavaScript
     * string; any failure is only logged.
     */
    private void setCertAfterReadedFromDevice(Frame frame, String cert)
    {
        try {
            cert = TextUtils.escapeULEControlChars(cert);
            String exeScript = "window.productComponent.zone.run(() => { window.productComponent.setCertificate(";
            exeScript+= "\"" + cert + "\""; exeScript += ")});";
            frame.executeJavaScript(exeScript);   
        } catch (Exception ex) {
            Log.info(CLASS_NAME," Exception. setAFguiFromUleScript: error = "+ex.toString());        
        }
    }
}
