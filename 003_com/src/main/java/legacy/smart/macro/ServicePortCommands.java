/*
 * Runs an ordered list of service-port commands against a connected device and reports progress
 * through a JmProgressMonitor. runServicePortCommandsMacro sends $S, then walks the list and sends
 * most entries unchanged. A few names go to helpers instead: two commands wrapped in pauses and
 * setup, a configuration backup that builds a semicolon-separated replay script in
 * DeviceConfiguration.txt, and a restore that replays and deletes that file; some labels are
 * turned into $NH commands. A read entry must run before a write entry, in the same list or an
 * earlier run, for the restore to find a file. runMacro only opens a dialog, and the command list,
 * dialog type, parent frame and monitor must be set beforehand.
 */
package legacy.smart.macro;

import com.belnozo.utilities.Log;

import java.awt.Frame;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import legacy.smart.hhr.ccf.CustomConfigurationFile;
import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.ule.UleParameter;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.upfirmw.JDialogMuseoReset;
import legacy.smart.util.FileUtil;
import legacy.smart.util.LRes;

import org.apache.commons.lang.StringUtils;

/**
 * This class implements the macro for the execution of commands on the Service
 * Port interface.
 */
public class ServicePortCommands implements IMacro {
    
    /**
     * Tag passed to Log.info for every message this macro writes.
     */
    private static final String CLASS_NAME = ServicePortCommands.class.getSimpleName();
    /**
     * Macro steps.
     */
    private List<String> ServicePortCommandsList;
    /**
     * The type of dialog that will be shown.
     */
    private Dialogs Dialog;

    /**
     * Enumeration of the possible dialogs of the macro.
     */
    public enum Dialogs {

        /**
         * Identifies the connection dialog.
         */
        ConnectionDialog,
        /**
         * Identifies the Force Device Connection dialog.
         */
        ForceDeviceConnection
    }
    /**
     * Parent Frame.
     */
    private Frame parent;
    /**
     * Modal variable.
     */
    private boolean modal;
    /**
     * Number of GUI steps.
     */
    private int GuiSteps = 0;
    /**
     * Progress monitor for operations.
     */
    private JmProgressMonitor monitor = null;
    /**
     * The window that will display the information about possible resetting of
     * the device.
     */
    private JDialogMuseoReset jDialogMuseoReset = null;
    /**
     * If this boolean is true the macro can be forced to interrupt its
     * execution.
     */
    public boolean ForceClosing = false;

    /**
     * Returns a list of the Service Port Commands.
     *
     * @return A list of Service Port Commands.
     */
    //**************************************************************************
    public List<String> getServicePortCommandsList() {
        return ServicePortCommandsList;
    }

    /**
     * Sets a list of the Service Port Commands.
     *
     * @param ServicePortCommandsList A list of Service Port Commands.
     */
    //**************************************************************************
    public void setServicePortCommandsList(List<String> ServicePortCommandsList) {
        // The list is stored by reference; its size sets getSteps and its order sets the order in
        // which commands are sent.
        this.ServicePortCommandsList = ServicePortCommandsList;
    }

    /**
     * Gets the dialog that must be shown.
     *
     * @return The type of dialog that should be displayed.
     */
    //**************************************************************************
    public Dialogs getDialog() {
        return Dialog;
    }

    /**
     * Sets the dialog that must be shown.
     *
     * @param Dialog The type of dialog that should be displayed.
     */
    //**************************************************************************
    public void setDialog(Dialogs Dialog) {
        this.Dialog = Dialog;
    }

    /**
     * Runs the macro, showing the selected dialog.
     */
    //**************************************************************************
    @Override
    public void runMacro() {
        ForceClosing = false;
        // Dialog must be set before this call, because a switch on a null enum throws
        // NullPointerException; only ForceDeviceConnection opens a dialog here.
        switch (Dialog) {
            case ForceDeviceConnection:
                showForceDeviceConnection();
                break;

        }


    }

    /**
     * Sets the parent GUI.
     *
     * @param parent Parent parameter.
     * @param modal Modal variable.
     */
    //**************************************************************************
    @Override
    public void setParentGUI(Frame parent, boolean modal) {
        // Kept for showForceDeviceConnection, which opens the dialog on this parent with this
        // modality.
        this.parent = parent;
        this.modal = modal;
    }

    /**
     * Sets the monitor.
     *
     * @param monitor JmProgressMonitor type variable.
     */
    //**************************************************************************
    @Override
    public void setMonitor(JmProgressMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * Returns the JmProgressMonitor associated with this macro.
     *
     * @return the JmProgressMonitor.
     */
    //**************************************************************************
    @Override
    public JmProgressMonitor getMonitor() {
        return monitor;
    }

    /**
     * Updates the progress monitor.
     */
    //**************************************************************************
    public void updateMonitor() {
        // Called once per list entry by runServicePortCommandsMacro, and the monitor must already
        // be set through setMonitor. Example with TotalSteps 3: CurrentStep 0 becomes 1, and the
        // text gets 1, 3 and 0.
        monitor.CurrentStep++;
        String macroText = LRes.getString("MACRO_EXECUTION");
        // At or past the total, CurrentStep is pinned to TotalSteps and ${2} reports the total
        // itself, so a fourth call with TotalSteps 3 still shows 3, 3 and 3.
        if (monitor.CurrentStep >= monitor.TotalSteps) {
            monitor.CurrentStep = monitor.TotalSteps;
            macroText = StringUtils.replace(macroText, "${0}", "" + monitor.CurrentStep);
            macroText = StringUtils.replace(macroText, "${1}", "" + monitor.TotalSteps);
            macroText = StringUtils.replace(macroText, "${2}", "" + monitor.CurrentStep);
        } else {
            macroText = StringUtils.replace(macroText, "${0}", "" + monitor.CurrentStep);
            macroText = StringUtils.replace(macroText, "${1}", "" + monitor.TotalSteps);
            int x = monitor.CurrentStep - 1;
            macroText = StringUtils.replace(macroText, "${2}", "" + x);

        }
        monitor.setCurrent(macroText);
    }

    /**
     * Gets the number of steps for the macro.
     *
     * @return The number of steps.
     */
    //**************************************************************************
    @Override
    public int getSteps() {
        // One step per list entry, matching the single updateMonitor call per entry; every special
        // entry counts as one step however many device commands it sends.
        return ServicePortCommandsList.size();
    }

    /**
     * If this boolean is true the macro can be forced to interrupt its
     * execution.
     *
     * @return true if the macro can be forced to close.
     */
    //**************************************************************************
    @Override
    public boolean getForceClosing() {
        return ForceClosing;
    }

    /**
     * This method performs the macro execution.
     */
    //**************************************************************************
    public boolean runServicePortCommandsMacro(Connection PctTerminalConnection) {

        try {


            // Sent once before any list entry; its reply is only logged, and an exception here
            // skips the whole list and returns false.
            String response = PctTerminalConnection.sendReceive("$S");
            Log.info(CLASS_NAME, "Service Port Commands Macro. " + response + "\n");
            // Entries run strictly in list order; contentEquals needs an exact, case-sensitive
            // match, so any other spelling falls through and is sent as typed.
            for (String cmd : ServicePortCommandsList) {
                if (cmd.contentEquals("$EU10")) {
                    run_EU10_cmd(cmd, PctTerminalConnection);
                } else if (cmd.contentEquals("$Fh03")) {
                    run_Fh03_cmd(cmd, PctTerminalConnection);
                } else if (cmd.contentEquals("ReadEntireConfiguration")) {
                    run_ReadEntireConfiguration(PctTerminalConnection);
                } else if (cmd.contentEquals("WriteEntireConfiguration")) {
                    run_WriteEntireConfiguration(PctTerminalConnection);
                } else if (cmd.contentEquals("468E037936")) { //standard
                    // The label is parsed as base-16 text and the Long is concatenated in decimal,
                    // so the device receives $NH followed by decimal digits, not the label itself;
                    // the same pattern repeats for each label below.
                    Long model = Long.parseLong("468E037936", 16);
                    response = PctTerminalConnection.sendReceive("$NH" + model);
                    Log.info(CLASS_NAME, "Service Port Commands Macro. " + response + "\n");
                } else if (cmd.contentEquals("468E12E286")) { //digimarc
                    Long model = Long.parseLong("468E12E286", 16);
                    response = PctTerminalConnection.sendReceive("$NH" + model);
                    Log.info(CLASS_NAME, "Service Port Commands Macro. " + response + "\n");
                } else if (cmd.contentEquals("48E8053E36")) { //dpm healthcare
                    Long model = Long.parseLong("48E8053E36", 16);
                    response = PctTerminalConnection.sendReceive("$NH" + model);
                    Log.info(CLASS_NAME, "Service Port Commands Macro. " + response + "\n");
                } else if (cmd.contentEquals("48E8053E9B")) { //dpm manufacturing
                    Long model = Long.parseLong("48E8053E9B", 16);
                    response = PctTerminalConnection.sendReceive("$NH" + model);
                    Log.info(CLASS_NAME, "Service Port Commands Macro. " + response + "\n");
                } else if (cmd.contentEquals("4693F98146")) { //HP
                    Long model = Long.parseLong("4693F98146", 16);
                    response = PctTerminalConnection.sendReceive("$NH" + model);
                    Log.info(CLASS_NAME, "Service Port Commands Macro. " + response + "\n");
                } else if (cmd.contentEquals("48E814A786")) { //HP DPM
                    Long model = Long.parseLong("48E814A786", 16);
                    response = PctTerminalConnection.sendReceive("$NH" + model);
                    Log.info(CLASS_NAME, "Service Port Commands Macro. " + response + "\n");
                } else if (cmd.contentEquals("468E03799B")) { //standard+digimarc
                    Long model = Long.parseLong("468E03799B", 16);
                    response = PctTerminalConnection.sendReceive("$NH" + model);
                    Log.info(CLASS_NAME, "Service Port Commands Macro. " + response + "\n");
                } else if (cmd.contentEquals("4693F981AB")) { //HP+digimarc
                    Long model = Long.parseLong("4693F981AB", 16);
                    response = PctTerminalConnection.sendReceive("$NH" + model);
                    Log.info(CLASS_NAME, "Service Port Commands Macro. " + response + "\n");
                } else {
                    // Any entry not matched above is sent unchanged as a raw command.
                    response = PctTerminalConnection.sendReceive(cmd);
                    Log.info(CLASS_NAME, "Service Port Commands Macro. " + response + "\n");
                }
                // Called after every entry, including helper entries whose failures were caught
                // and only logged, so progress reaches the total even when a step failed inside a
                // helper.
                updateMonitor();
            }
            
            // Sent once after the whole list has been processed; it is skipped when an exception
            // leaves the loop early.
            response = PctTerminalConnection.sendReceive("$Ar");
            Log.info(CLASS_NAME, "Service Port Commands Macro. " + response + "\n");

            // Blocks the calling thread for four seconds before reporting success.
            Thread.sleep(4000);



        } catch (Exception exc) {
            // Only exceptions that escape the loop itself, such as from a direct sendReceive or
            // sleep, land here, and the remaining entries and the closing $Ar are skipped. Helper
            // methods catch their own exceptions, so their failures never reach this point.
            return false;
        }
        
        return true;
    }
    
    /**
     * Wraps the command in a 500 ms pause before sending and a 2000 ms pause after; any exception
     * is logged and swallowed, so the main loop continues with the next entry.
     */
    private void run_EU10_cmd(String cmd, Connection PctTerminalConnection){
    	try{

    	Thread.sleep(500);
        String response = PctTerminalConnection.sendReceive(cmd);
        Log.info(CLASS_NAME, "Service Port Commands Macro. " + response + "\n");
        Thread.sleep(2000);
    	}
    	catch (Exception e){
    		Log.info(CLASS_NAME, "Exception in macro EU10 " + e.toString() + "\n");
    	}
    }
    
    private void run_Fh03_cmd(String cmd, Connection PctTerminalConnection){
    	try{
    	Thread.sleep(500);
    	// Three setup commands precede the entry; their replies are overwritten without being
    	// checked, so a refused setup command does not stop the entry from being sent.
    	String response = PctTerminalConnection.sendReceive("$CSNRM00");
    	response = PctTerminalConnection.sendReceive("$CMOMD00");
    	response = PctTerminalConnection.sendReceive("$r02");
    	Thread.sleep(1000);
	    response = PctTerminalConnection.sendReceive(cmd);
	    Log.info(CLASS_NAME, "Service Port Commands Macro. " + response + "\n");
	    // Holds the calling thread for sixty seconds after the command, so this one entry takes
	    // over a minute of the macro's run time.
	    Thread.sleep(60000);
    	}
    	catch (Exception e){
    		Log.info(CLASS_NAME, "Exception in macro Fh03 " + e.toString() + "\n");
    	}
    }
    
    private void run_ReadEntireConfiguration(Connection PctTerminalConnection){
    	
    	try{
    			
    		// Any earlier backup is removed first; the writer below opens in append mode, so
    		// without this delete the new script would be added after the old one and a later
    		// restore would replay both.
    		File deviceConfiguration = new File("DeviceConfiguration.txt");
    		    		
        	if (deviceConfiguration.exists()){
        		deviceConfiguration.delete();
        	}
        	
    		// Accumulates the restore script; every command ends with a semicolon, the separator
    		// run_WriteEntireConfiguration splits on, and the order of appends is the order of
    		// replay.
    		String backUp = "";
    		
            // These three commands open the script unconditionally, without any device query.
            backUp += "$Ae;"; 
        	
            backUp += "$Er;";
            
            backUp += "$AR;";

            //get Serial Number
           String serialNumber = PctTerminalConnection.sendReceive("$nS");
           if (serialNumber.startsWith("$>")) {
               backUp += "$NS" + serialNumber.substring(2) + ";";
           }
            
            //get model 
            String model = PctTerminalConnection.sendReceive("$nM");
            if (model.startsWith("$>")) {
                backUp += "$NM" + model.substring(2) + ";";
            }
           
           String h = PctTerminalConnection.sendReceive("$nH");
           if ( h.startsWith("$>") ) {
               backUp += "$NH" + h.substring(2) + ";";
           }
            
            String b = PctTerminalConnection.sendReceive("$nB");
           if ( b.startsWith("$>") ) {
               backUp += "$NB" + b.substring(2) + ";";
           }
           
           //System configuration
            String systemConfiguration = PctTerminalConnection.sendReceive("$yF");
           if ( systemConfiguration.startsWith("$>") ) {
               backUp += "$YF" + systemConfiguration.substring(2) + ";";
           }
           
           //aiming calibration
            String aimingCalibration = PctTerminalConnection.sendReceive("$Fa");
           // Unlike the others, the read command $Fa is paired with a different write command,
           // $Fd, in the script.
           if ( aimingCalibration.startsWith("$>") ) {
               backUp += "$Fd" + aimingCalibration.substring(2) + ";";
           }
           
           //BTCU
            String btcuCalibration = PctTerminalConnection.sendReceive("$cBTCU");
           if ( btcuCalibration.startsWith("$>") ) {
           	backUp += "$CBTCU" + btcuCalibration.substring(2) + ";";
           }
           
           //BTFU
            String btfuCalibration = PctTerminalConnection.sendReceive("$cBTFU");
           if ( btfuCalibration.startsWith("$>") ) {
           	backUp += "$CBTFU" + btfuCalibration.substring(2) + ";";
           }
           
           //FACD
            String facdCalibration = PctTerminalConnection.sendReceive("$cFACD");
           if ( facdCalibration.startsWith("$>") ) {
           	backUp += "$CFACD" + facdCalibration.substring(2) + ";";
           }
           
           //FASM
            String fasmCalibration = PctTerminalConnection.sendReceive("$cFASM");
           if ( fasmCalibration.startsWith("$>") ) {
           	backUp += "$CFASM" + fasmCalibration.substring(2) + ";";
           }
           
           //FAHF
            String fahfCalibration = PctTerminalConnection.sendReceive("$cFAHF");
           if ( fahfCalibration.startsWith("$>") ) {
           	backUp += "$CFAHF" + fahfCalibration.substring(2) + ";";
           }
           
           //FASS
            String fassCalibration = PctTerminalConnection.sendReceive("$cFASS");
           if ( fassCalibration.startsWith("$>") ) {
           	backUp += "$CFASS" + fassCalibration.substring(2) + ";";
           }
           
           //FAMN
            String famnCalibration = PctTerminalConnection.sendReceive("$cFAMN");
           if ( famnCalibration.startsWith("$>") ) {
           	backUp += "$CFAMN" + famnCalibration.substring(2) + ";";
           }
           
           //FAMC
            String famcCalibration = PctTerminalConnection.sendReceive("$cFAMC");
           if ( famcCalibration.startsWith("$>") ) {
           	backUp += "$CFAMC" + famcCalibration.substring(2) + ";";
           }
           
           //FACF
            String facfCalibration = PctTerminalConnection.sendReceive("$cFACF");
           if ( facfCalibration.startsWith("$>") ) {
           	backUp += "$CFACF" + facfCalibration.substring(2) + ";";
           }
           
           //SRRA
            String srraCalibration = PctTerminalConnection.sendReceive("$cSRRA");
           if ( srraCalibration.startsWith("$>") ) {
           	backUp += "$CSRRA" + srraCalibration.substring(2) + ";";
           }
           
           //STCP
            String stcpCalibration = PctTerminalConnection.sendReceive("$cSTCP");
           if ( stcpCalibration.startsWith("$>") ) {
           	backUp += "$CSTCP" + stcpCalibration.substring(2) + ";";
           }
           
           //STFA
            String stfaCalibration = PctTerminalConnection.sendReceive("$cSTFA");
           if ( stfaCalibration.startsWith("$>") ) {
           	backUp += "$CSTFA" + stfaCalibration.substring(2) + ";";
           }
           
           //BMDE
           backUp += "$CBMDE00;";
           
           //BTRA
            String btraCalibration = PctTerminalConnection.sendReceive("$cBTRA");
           if ( btraCalibration.startsWith("$>") ) {
           	backUp += "$CBTRA" + btraCalibration.substring(2) + ";";
           }
           
           //BTPF
            String btpfCalibration = PctTerminalConnection.sendReceive("$cBTPF");
           if ( btpfCalibration.startsWith("$>") ) {
           	backUp += "$CBTPF" + btpfCalibration.substring(2) + ";";
           }
           
           //RFNK
            String rfnkCalibration = PctTerminalConnection.sendReceive("$cRFNK");
           if ( rfnkCalibration.startsWith("$>") ) {
           	backUp += "$CRFNK" + rfnkCalibration.substring(2) + ";";
           }

           //FACC
            String faccCalibration = PctTerminalConnection.sendReceive("$cFACC");
           if ( faccCalibration.startsWith("$>") ) {
           	backUp += "$CFACC" + faccCalibration.substring(2) + ";";
           }

           //FAAC
            String faacCalibration = PctTerminalConnection.sendReceive("$cFAAC");
           if ( faacCalibration.startsWith("$>") ) {
           	backUp += "$CFAAC" + faacCalibration.substring(2) + ";";
           }

           //FAVS
            String favsCalibration = PctTerminalConnection.sendReceive("$cFAVS");
           if ( favsCalibration.startsWith("$>") ) {
           	backUp += "$CFAVS" + favsCalibration.substring(2) + ";";
           }
           
           //IfType
            String currentIFTYPE = PctTerminalConnection.sendReceive("$hA");
            String currentConf = PctTerminalConnection.sendReceive("$a");
            
            String uleResponse = PctTerminalConnection.sendReceive("$u");
            
            // For each type in CustomConfigurationFile.listIfType other than the current one, the
            // device is switched to that type and its configuration is read. Then $M with the type
            // is sent, the configuration is read again, and the two readings are passed to compareConf.
            for ( int i=0; i<CustomConfigurationFile.listIfType.length; i++ ) {
                
                String ift = CustomConfigurationFile.listIfType[i];
                if ( !currentIFTYPE.contentEquals("$>" + ift) ) {
                    String response = PctTerminalConnection.sendReceive("$HA" + ift);
                    if ( response!=null && response.startsWith("$>") ) {
                        String confInterfaceType = PctTerminalConnection.sendReceive("$a");
                        PctTerminalConnection.sendReceive("$M" + ift);
                        String confMasterDefault = PctTerminalConnection.sendReceive("$a");
                        List params = CustomConfigurationFile.compareConf(confInterfaceType, confMasterDefault);
                        // A block is written only when compareConf returns entries: $HA with the
                        // type, one $C per returned parameter, then $AS. A type with an empty
                        // result or a refused $HA adds nothing.
                        if ( params.size() > 0 ) {
                            backUp += "$HA" + ift + ";";
                            Iterator it = params.iterator();
                            while ( it.hasNext() ) {
                                String parameter = (String) it.next();
                                backUp += "$C" + parameter + ";";
                            }
                            backUp += "$AS;";
                        }
                    }
                }
                
            }
            
            // Switches the device back to the interface type it had at the start and records that
            // type in the script, so the replay also ends on it.
            if ( currentIFTYPE.startsWith("$>") ) {
                backUp += "$HA" + currentIFTYPE.substring(2) + ";";
                PctTerminalConnection.sendReceive("$HA" + currentIFTYPE.substring(2));
            }
            
            // The comma-separated parameters of the starting configuration are re-sent to the
            // device as $C commands and also recorded, so they undo the changes made while
            // visiting other types and are replayed after the per-type blocks.
            if ( currentConf.startsWith("$>") ) {
                String[] restoreCmds = StringUtils.split(currentConf.substring(2), ",");
                for ( int i=0; i<restoreCmds.length; i++ ) {
                    backUp += "$C" + restoreCmds[i] + ";";
                    PctTerminalConnection.sendReceive("$C" + restoreCmds[i]);
                }
            }
            
            // The ULE payload is turned into a list of commands through UleParameter, and each one
            // is appended as returned, without a prefix.
            if ( uleResponse.startsWith("$>") ) {
                String uleCmd = uleResponse.substring(2);
                String ule = UleParameter.cmdToString(uleCmd);
                List cmdUleList = UleParameter.getUleCmdList(ule);
                Iterator it = cmdUleList.iterator();
                while ( it.hasNext() ) {
                    String uleIteration = (String) it.next();
                    backUp += uleIteration + ";";
                }
            }
        	
            // The script is written as one line, and PrintWriter.close flushes and closes the
            // wrapped writers. If anything above threw, this is never reached and no file is
            // written, because the old one was already deleted.
            FileWriter writer= new FileWriter("DeviceConfiguration.txt",true);
            BufferedWriter bw = new BufferedWriter(writer);
            PrintWriter logOut = new PrintWriter(bw);
            logOut.println(backUp);
            logOut.close();

    	}
    	catch (Exception e){
    		// Failures are only logged, so the main loop goes on with its next entry.
    		Log.info(CLASS_NAME, "Exception in macro run_ReadEntireConfiguration " + e.toString() + "\n");
    	}
    	
    	
    }
    
    private void run_WriteEntireConfiguration(Connection PctTerminalConnection){
    	try{
    		
    		File deviceConfiguration = new File("DeviceConfiguration.txt");
    		
    		// Without a backup file nothing is sent, and the entry still counts as a step.
    		if (deviceConfiguration.exists()){
    			
    			// Splits the saved script on semicolons; StringUtils.split drops empty tokens, so
    			// consecutive separators do not produce blank commands.
    			String[] restoreCmds = StringUtils.split(FileUtil.readFileToString("DeviceConfiguration.txt",false), ";");
                for ( int i=0; i<restoreCmds.length; i++ ) {
                	// Each command is sent in saved order; a reply not starting with $> is logged,
                	// and the replay continues with the next command.
                	String response = PctTerminalConnection.sendReceive(restoreCmds[i]);
                	if (!response.startsWith("$>")){
                		Log.info(CLASS_NAME, "Error during the restore of the entire configuration. Cmd sent = " + restoreCmds[i] + "; response = " + response + "; \n");
                	}
                }
            	// The file is deleted after the loop whether or not commands failed, so one backup
            	// is replayed at most once; an exception during the replay skips the delete and
            	// leaves the file in place.
            	deviceConfiguration.delete();        		
        	}
    	}
    	catch (Exception e){
    		Log.info(CLASS_NAME, "Exception in macro run_WriteEntireConfiguration " + e.toString() + "\n");
    	}
    }

    /**
     * Opens the JDialogMuseoReset.
     */
    //**************************************************************************
    private void showForceDeviceConnection() {
        // The dialog gets the parent and modal values from setParentGUI and this macro instance,
        // and the returned dialog is kept in jDialogMuseoReset.
        jDialogMuseoReset = JDialogMuseoReset.openJDialogMuseoReset(parent, modal, this);
    }
}
