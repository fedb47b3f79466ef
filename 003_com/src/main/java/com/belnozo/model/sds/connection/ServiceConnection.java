/*
 * Drives a device over its service port through the legacy Connection class, choosing one of two
 * protocols by device type. FRS devices get hex-encoded binary frames sent with
 * Connection.sendCommandToFRSConnection and checked against DeviceFRS constants, while every other
 * type gets text commands, mostly in museo mode. Most operations call connect(), do one exchange
 * and then call disconnect(), so no session stays open between public calls. Configuration writes
 * parse text into DataRowCCF rows and hand them to a per-type executor that gathers rejected rows
 * in a shared error list. They report SDS package status and progress events only when the write
 * is flagged as a package config. A background thread polls the same connection for barcodes under
 * lockConnectionObject until the enableScanBarcode flag is cleared.
 */
package com.belnozo.model.sds.connection;

import com.belnozo.model.connection.FunctionalPortType;
import com.belnozo.model.data.configuration.DataRowCCF;
import com.belnozo.model.data.eventContent.BarcodeEventContent;
import com.belnozo.model.data.eventContent.SDSPackageStatusEventContent;
import com.belnozo.model.data.eventContent.StatusEventContent;
import com.belnozo.model.data.events.EventType;
import com.belnozo.model.data.formating.EventLogFRS;
import com.belnozo.model.data.telemetry.TelemetryParameter;
import com.belnozo.model.device.DeviceFRS;
import com.belnozo.model.device.DeviceId;
import com.belnozo.model.device.DeviceInterface;
import com.belnozo.model.device.DeviceType;
import com.belnozo.model.sds.EventEmitterFactory;
import com.belnozo.model.sds.sdsPackage.SDSPackageStatus;
import com.belnozo.utilities.CharsUtil;
import com.belnozo.utilities.Log;
import com.belnozo.utilities.telemetry.TelemetryUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.util.ARes;
import legacy.smart.util.HexUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.MuseoTexUtil;
import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Service-port variant of BaseConnection. The fields connectionString, deviceId, deviceType,
 * deviceInterface, children and lockConnectionObject are used here but not declared here, so they
 * come from the base class and are filled by the constructor.
 */
public class ServiceConnection extends BaseConnection {        
    /**
     * Tag passed to every Log call, and also used by the private log helper.
     */
    private static final String CLASS_NAME = ServiceConnection.class.getSimpleName();
    /**
     * Fixed per instance, so every ServiceConnection reports SERVICE_PORT as its functional port.
     */
    public final FunctionalPortType portType = FunctionalPortType.SERVICE_PORT;
    /**
     * Fallback pause in milliseconds between configuration commands, used when the "waitCCF"
     * resource cannot be parsed as an int.
     */
    private static final int DEFAULT_WAIT_CCF = 1000;
    /**
     * Loop condition of the barcode thread. enableScanBarcode sets it to true before starting it.
     * disableScanBarcode and the thread's own finally block set it to false, and isScanningBarcode
     * reports it.
     */
    private volatile boolean enableScanBarcode = false;
    
    /**
     * Adds no state of its own and passes every argument to BaseConnection unchanged.
     */
    public ServiceConnection
    (
        String connectionString,
        String deviceId,
        DeviceType deviceType,
        DeviceInterface deviceInterface,
        LinkedHashMap<String, DeviceId> children,
        Object lockConnectionObject
    ) 
    {
        super
        (
           connectionString,
           deviceId,
           deviceType,
           deviceInterface,
           children,
           lockConnectionObject
        );
    }

    /**
     * Looks up the Connection for connectionString. If the lookup throws, the error is logged and
     * null is returned, so a caller that dereferences the result gets a NullPointerException
     * inside its own try block.
     */
    public Connection connect() {
        
        Connection connection = null;
        
        try 
        {
            connection = Connection.get(connectionString);
        } 
        catch (Exception ex) 
        {
            Log.error(CLASS_NAME, ex.getMessage());
        }
        
        return connection;
    }

    /**
     * Shuts down by port name, which is derived from connectionString, rather than through a
     * Connection object, so it does not depend on an earlier connect() result.
     */
    @Override
    public void disconnect() 
    {
        Connection.shutDown(getPortName());
    }

    @Override
    public void beep(String id)
    {
        
        // The FRS branch goes through sendCustomCommand, which also disconnects afterwards. The
        // text branch uses send(), which leaves the connection as it was. The log line comes
        // before the send for FRS and after it otherwise.
        if (deviceType.equals(DeviceType.FRS)) {
            log("Sent BEEP on " + getPortName());
            sendCustomCommand(id, "001C");
        } else {
            send("B");
            log("Sent BEEP on " + getPortName());
        }
    }

    /**
     * Fire-and-forget text send with no reply read and no disconnect. Failures, including a null
     * connection, are only logged.
     */
    @Override
    public void send(String cmd) 
    {
        try 
        {
            Connection connection = connect();
            connection.send(cmd);
        } 
        catch (Exception ex) 
        {
            Log.error(CLASS_NAME, ex.getMessage());
        } 
    }
    
    /**
     * Returns the device's text reply, or null when the connection or the exchange fails. It never
     * disconnects.
     */
    public String sendReceive(String cmd) 
    {
        String res = null;
        
        try 
        {
            Connection connection = connect();
            res = connection.sendReceive(cmd);
        } 
        catch (Exception ex) 
        {
            Log.error(CLASS_NAME, ex.getMessage());
        } 
        
        return res;
    }
    
    /**
     * For FRS, cmd must be a hex string. The reply is returned as a hex string only when
     * DeviceFRS.commandSuccess accepts it, and otherwise the literal "Send Command Failed" is
     * returned. For other types, cmd is sent as text in museo mode. The method returns null when
     * an exception occurs, and the timing line is logged in finally on every path.
     */
    @Override
    public String sendCustomCommand(String id, String cmd)
    {
        String result = null;
        long startTime = System.currentTimeMillis();
        log("[TIMING] sendCustomCommand START cmd='" + cmd + "'");
        try 
        {
            Connection connectionMuseo = connect();
            if (deviceType.equals(DeviceType.FRS)) {
                // Turns hex text into bytes two characters at a time; for example, "0A0B" becomes
                // the two bytes 0x0A and 0x0B.
                byte[] byteCmd = SmartUtil.hexStringToByteArray(cmd);                           
                byte[] bytesReceived = Connection.sendCommandToFRSConnection(connectionMuseo, byteCmd);         

                final boolean commandSuccess = DeviceFRS.commandSuccess(bytesReceived);
                if (commandSuccess) {
                    // The whole untrimmed reply is hex-encoded, unlike sendCustomCommandRaw, which
                    // trims an FRS reply first.
                    result = HexUtil.toHexString(bytesReceived);
                } else {
                    result = "Send Command Failed";
                }
            } else {
                // Museo mode is set on the connection object before every text exchange in this
                // class that needs it.
                connectionMuseo.setMuseo(true); 
                result = connectionMuseo.sendReceive(cmd,"50");
            }
            
        } 
        catch (Exception ex) 
        {
            Log.error(CLASS_NAME, ex.getMessage());
        }
        finally
        {
            disconnect();
            log("[TIMING] sendCustomCommand END cmd='" + cmd + "' took " + (System.currentTimeMillis() - startTime) + "ms, result length=" + (result != null ? result.length() : 0));
        }
        return result;
    }
    
    /**
     * Byte-level counterpart of sendCustomCommand. A successful FRS reply is returned after
     * DeviceFRS.trim. A rejected FRS reply leaves the result null instead of producing a failure
     * message. Other types send the command's default-charset bytes with a computed timeout.
     */
    public byte[] sendCustomCommandRaw(String id, String cmd) 
    {      
        byte[] result = null;
        long startTime = System.currentTimeMillis();
        log("[TIMING] sendCustomCommandRaw START cmd='" + cmd + "'");
        try 
        {            
            Connection connectionMuseo = connect();
            if (deviceType.equals(DeviceType.FRS)) {
                byte[] byteCmd = SmartUtil.hexStringToByteArray(cmd);                           
                byte[] bytesReceived = Connection.sendCommandToFRSConnection(connectionMuseo, byteCmd);         
                
                final boolean commandSuccess = DeviceFRS.commandSuccess(bytesReceived);
                if (commandSuccess) {
                    result = DeviceFRS.trim (bytesReceived);
                }
            } else {
                connectionMuseo.setMuseo(true);                                           
                // The timeout scales with the "device_response_try_timeout" resource; with the
                // default of 5, it is 50 × 5 = 250.
                long timeout = 50L * ARes.getInt("device_response_try_timeout", 5);
                result = connectionMuseo.sendReceive(cmd.getBytes(), timeout);                    
            }                           
            
        } 
        catch (Exception ex) 
        {
            Log.error(CLASS_NAME, ex.getMessage());
        }
        finally
        {
            disconnect();
            log("[TIMING] sendCustomCommandRaw END cmd='" + cmd + "' took " + (System.currentTimeMillis() - startTime) + "ms, result length=" + (result != null ? result.length : 0));
        }
        return result;
    }
    
    /**
     * Returns the device configuration as text, or "Send Command Failed" when the device rejects
     * the request or answers with nothing. If an exception occurs, the stack trace is printed and
     * null is returned. The timing line sits after the catch block, so it is logged on every path.
     */
    public String readDeviceConfig()
    {
        String result = null; 
        long startTime = System.currentTimeMillis();
        log("[TIMING] readDeviceConfig START");
        try 
        {
            Connection connectionMuseo = connect();
            if (deviceType.equals(DeviceType.FRS)) {
                byte[] byteCmd = DeviceFRS.CONFIGURATION_READ;                
                byte[] bytesReceived = Connection.sendCommandToFRSConnection(connectionMuseo, byteCmd);      
                
                final boolean commandSuccess = DeviceFRS.commandSuccess(bytesReceived);
                if (commandSuccess) {
                    result = HexUtil.toHexString(bytesReceived);
                } else {
                    result = "Send Command Failed";
                }                         
            } else {
                connectionMuseo.setMuseo(true);            
                // Only the "$a" reply is kept. The "$S" and "$s" around it form the same opening
                // and closing pair that HHS configuration writes and log retrieval use.
                connectionMuseo.sendReceive("$S");
                result = connectionMuseo.sendReceive("$a");
                connectionMuseo.sendReceive("$s");
                
                if (result == null || result.isEmpty()) {
                    result = "Send Command Failed";
                }
            }
            
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        finally
        {
            disconnect();
        }
        log("[TIMING] readDeviceConfig END took " + (System.currentTimeMillis() - startTime) + "ms, result length=" + (result != null ? result.length() : 0));
        return result;
    }
        
    /**
     * Runs writeDeviceConfigInternal on a fresh single-thread executor and blocks on the future,
     * so the caller still waits for the full write. Any failure while waiting, such as an
     * interruption or an exception thrown by the task, turns into false. The executor is shut down
     * in finally so its worker thread does not outlive the call.
     */
    public Boolean writeDeviceConfig(String config, boolean isSDSPackageConfig)
    {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<Boolean> future = executor.submit(() -> writeDeviceConfigInternal(config, isSDSPackageConfig));
            return future.get(); // Chờ kết quả
        } catch (Exception e) {
            return false;
        } finally {
            executor.shutdown();
        }
    } 
    
    /**
     * Runs the full configuration write. It validates the text, parses it into rows with
     * MuseoTexUtil.getCmdList, dispatches to the executor for the device type and then turns any
     * collected row errors into failure. An empty config returns before connect() runs, so no
     * disconnect happens on that path.
     */
    public Boolean writeDeviceConfigInternal(String config, boolean isSDSPackageConfig)
    {
        // For SDS Package: emit failure event on empty configuration
        if (StringUtils.isEmpty(config)) 
        {
            String emptyNotiString = "Configuration string is empty";
            Log.debug(CLASS_NAME, emptyNotiString);
            emitSDSPackageStatusEvent(isSDSPackageConfig, 
                SDSPackageStatus.SDS_CONFIG_FAILED, 
                "SDS package config write failed: " + emptyNotiString
            );
            return false;
        }
        
        boolean success = false;
        // Filled by the executors with "row: reply" entries for rejected commands. It is checked
        // only after the try block, so per-row failures never stop the remaining rows.
        List<String> cmdListError = new ArrayList<>();
        try 
        {
            // Connecting happens before deviceType is checked. A null connection does not stop
            // here; it fails later inside an executor and ends up in the catch below.
            Connection connectionMuseo = connect();
            if(deviceType != null)
            {            
                List<DataRowCCF> cmdList = MuseoTexUtil.getCmdList(config);
            
                // A config that parses to no rows counts as a validation failure rather than a
                // configuration failure. The finally block below still disconnects on this early
                // return.
                if (cmdList == null || cmdList.isEmpty()) 
                {
                    log("No valid commands found in configuration");
                    success = false;
                    // Emit validation error event
                    emitSDSPackageStatusEvent(isSDSPackageConfig, 
                        SDSPackageStatus.SDS_VALIDATION_FAILED, 
                        "SDS package config write failed: No valid commands found in configuration"
                    );
                    return false;
                }
                
                // FRS rows are framed binary writes, OEM scan engines take bare text rows with
                // per-row pauses, and every other type uses the HHS sequence wrapped in "$S"/"$s".
                if (deviceType.equals(DeviceType.FRS)) 
                {
                    success = executeFRSCommands(connectionMuseo, cmdList, cmdListError, isSDSPackageConfig);
                } 
                else if (deviceType.equals(DeviceType.OEM_SCAN_ENGINE)) 
                {
                    success = executeOemCommands(connectionMuseo, cmdList, cmdListError, isSDSPackageConfig);
                } 
                else 
                {
                    success = executeHHSCommands(connectionMuseo, cmdList, cmdListError, isSDSPackageConfig);
                }
                
                if (success) 
                {
                    Log.debug(CLASS_NAME, "Set device config successfully!");
                }
            }
            else
            {
                success = false;
                log("Incompatible or null device");
                // Emit validation error event for incompatible device
                emitSDSPackageStatusEvent(isSDSPackageConfig, 
                    SDSPackageStatus.SDS_VALIDATION_FAILED, 
                    "SDS package config write failed: Incompatible or null device"
                );
            }   
        } 
        catch (Exception ex) 
        {
            success = false;
            log("Error in device configuration");
            Log.error(CLASS_NAME, ex.getMessage());
            // Emit config failed event for exceptions
            emitSDSPackageStatusEvent(isSDSPackageConfig, 
                SDSPackageStatus.SDS_CONFIG_FAILED, 
                "SDS package config write failed with error: " + ex.getMessage());
        } 
        finally
        {
            // Runs after every path that reached connect(), including the early return on an empty
            // command list.
            disconnect();
        }
        // The executors return true even when rows were rejected, so this block is where rejected
        // rows make the result false. For example, if 10 rows are written and 2 are rejected,
        // success becomes false and both entries are joined with "; " into one message.
        if (!cmdListError.isEmpty())
        {
            success = false;
            String cmdErrors = StringUtils.join(cmdListError.iterator(), "; ");
            String errorMsg = "List error commands: " + cmdErrors;
            log(errorMsg);
            // Passing false makes the event use the constructor that carries an explicit
            // Boolean.FALSE publish flag, unlike the other failure events, which go through the
            // three-argument helper.
            emitSDSPackageStatusEvent(isSDSPackageConfig, SDSPackageStatus.SDS_CONFIG_FAILED, errorMsg, false);
        }
        return success;
    }
    
    /**
     * Writes only the rows that lie between the "&" and "$" marker rows. Missing or misordered
     * markers add a format error and return false. Otherwise the method returns true after trying
     * every row, and per-row problems go only into cmdListError.
     */
    private boolean executeFRSCommands(Connection connection, List<DataRowCCF> cmdList, 
                                     List<String> cmdListError, boolean isSDSPackageConfig) throws Exception
    {
        List<DataRowCCF> frsCmds = frsCCFExtractCmds(cmdList);
        if (frsCmds == null)
        {
            cmdListError.add(LRes.getString("ERROR_FRS_CCF_FORMAT"));
            return false;
        }
        int totalCommands = frsCmds.size();
        for (int i = 0; i < frsCmds.size(); i++) 
        {
            DataRowCCF cmd = frsCmds.get(i);
            try
            {
                // Drops the last two characters of the row before hex-decoding it; for example,
                // "0A0B1C" becomes "0A0B". A row shorter than two characters throws here, and the
                // catch below records it as a row error.
                String trimmedCmd = cmd.getRowData().substring(0, cmd.getRowData().length() - 2);
                log("Write: " + trimmedCmd);
                
                byte[] byteCmd = SmartUtil.hexStringToByteArray(trimmedCmd);
                // Each item is sent as the DeviceFRS.WRITE_CONFIGURATION_ITEM prefix followed by
                // the decoded row bytes.
                byte[] fullCmd = ArrayUtils.addAll(DeviceFRS.WRITE_CONFIGURATION_ITEM, byteCmd);
                byte[] response = Connection.sendCommandToFRSConnection(connection, fullCmd);
                
                // Success requires the reply to equal DeviceFRS.ACK byte for byte; any other
                // reply, including one longer than ACK, is recorded with its hex text.
                if (!Arrays.equals(response, DeviceFRS.ACK)) 
                {
                    cmdListError.add(cmd.getRowData() + ": " + SmartUtil.byteArrayToHexString(response));
                    log("---> Write error: " + trimmedCmd);
                }
                
                // Emit progress event for each command
                int percentage = (int) (((i + 1) * 100.0) / totalCommands);
                // The percentage is truncated toward zero: with 3 rows, it reports 33 after the
                // first row, 66 after the second and 100 after the last.
                emitSDSPackageProgressEvent(isSDSPackageConfig, 
                    "FRS config progress: " + percentage + "% (" + (i + 1) + "/" + totalCommands + ")", 
                    percentage
                );
            }
            catch (Exception ex)
            {
                log("Error write config FRS");
                Log.error(CLASS_NAME, ex.getMessage());
                // Catching per row keeps the loop going, so one bad row does not stop the rows
                // after it.
                cmdListError.add(cmd.getRowData() + ": " + ex.getMessage());
            }
        }
        return true;
    }
    
    /**
     * Sends every parsed row as text, with no "$S"/"$s" wrapper and no start or finish events. A
     * row counts as accepted only when its reply starts with "$>". Unlike the FRS path, an
     * exception here, such as a null reply, is not caught per row; it ends the loop and reaches
     * the catch in writeDeviceConfigInternal.
     */
    private boolean executeOemCommands(Connection connection, List<DataRowCCF> cmdList, 
                                     List<String> cmdListError, boolean isSDSPackageConfig) throws Exception
    {
        int waitTime = getWaitTime();
        int totalCommands = cmdList.size();
        
        for (int i = 0; i < cmdList.size(); i++) 
        {
            DataRowCCF cmd = cmdList.get(i);
            log("Write: " + cmd.getRowData());
            
            String response = connection.sendReceive(cmd.getRowData());
            if (!response.startsWith("$>")) 
            {
                cmdListError.add(cmd.getRowData() + ": " + response);
                log("---> Write error: " + cmd.getRowData() + ", Receive: " + response);
            }
            
            // Emit progress event for each command
            int percentage = (int) (((i + 1) * 100.0) / totalCommands);
            emitSDSPackageProgressEvent(isSDSPackageConfig,
                "OEM config progress: " + percentage + "% (" + (i + 1) + "/" + totalCommands + ")",
                percentage
            );
            // The match is a substring test anywhere in the row text, so any row containing "HA00"
            // or "AE" gets the fixed 3000 ms pause instead of the configured waitTime.
            if(cmd.getRowData().contains("HA00") || cmd.getRowData().contains("AE"))
            {
                Thread.sleep(3000);
            }
            else
            {
                Thread.sleep(waitTime);
            }
            
        }
        return true;
    }
    /**
     * Emits an UPDATE_CONFIG_STATUS start event whether or not this is an SDS package write. It
     * then pauses 2000 ms, sends "$S", writes each row with the "$>" reply check and waitTime
     * pause, sends "$s" and emits the finish event. If a row throws, the closing "$s" and the
     * finish event are skipped and the exception reaches writeDeviceConfigInternal.
     */
    private boolean executeHHSCommands(Connection connection, List<DataRowCCF> cmdList, 
                                     List<String> cmdListError, boolean isSDSPackageConfig) throws Exception
    {
        int waitTime = getWaitTime();
        
        log("Start update CCF");
        StatusEventContent statusContent = new StatusEventContent(EventType.UPDATE_CONFIG_STATUS, "", deviceId, "Start update CCF");
        EventEmitterFactory.getInstance().getAladdinStatusEmitter().emit(statusContent);
        
        // Emit start event for HHS commands
        emitSDSPackageStatusEvent(isSDSPackageConfig, SDSPackageStatus.SDS_CONFIG_APPLYING,
            "SDS package HHS commands execution started for device: " + deviceId);
        
        Thread.sleep(2000);
        // The "$S" reply is not checked; only the replies to the rows themselves are.
        connection.sendReceive("$S");
        
        int totalCommands = cmdList.size();
        for (int i = 0; i < cmdList.size(); i++) 
        {
            DataRowCCF cmd = cmdList.get(i);
            log("Write: " + cmd.getRowData());
            
            String response = connection.sendReceive(cmd.getRowData());
            if (!response.startsWith("$>")) 
            {
                cmdListError.add(cmd.getRowData() + ": " + response);
                log("---> Write error: " + cmd.getRowData() + ", Receive: " + response);
            }
            
            // Emit progress event for each command
            int percentage = (int) (((i + 1) * 100.0) / totalCommands);
            emitSDSPackageProgressEvent(isSDSPackageConfig,
                "HHS config progress: " + percentage + "% (" + (i + 1) + "/" + totalCommands + ")",
                percentage
            );
            
            // Every row, including the last one, is followed by the configured pause, so the total
            // write time grows by waitTime per row.
            Thread.sleep(waitTime);
        }
        
        connection.sendReceive("$s");
        
        log("Finish update CCF");
        StatusEventContent finishContent = new StatusEventContent(EventType.UPDATE_CONFIG_STATUS, "", deviceId, "Finish update CCF");
        EventEmitterFactory.getInstance().getAladdinStatusEmitter().emit(finishContent);
        return true;
    }
    
    /**
     * Scans the whole list, so the last "&" row and the last "$" row win. The result is a subList
     * view that is backed by cmdList and excludes both markers. For example, rows [X, "&", A, B,
     * "$", Y] give start 1 and end 4, which yields [A, B]. Adjacent markers yield an empty list,
     * which the caller writes as zero rows.
     */
    private List<DataRowCCF> frsCCFExtractCmds(List<DataRowCCF> cmdList)
    {
        int start;
        int end;
        start = -1;
        end = -1;
        for (int i = 0; i < cmdList.size(); i++) {
            if (cmdList.get(i).getRowData().equals("&")) {
                start = i;
            }

            if (cmdList.get(i).getRowData().equals("$")) {
                end = i;
            }
        }

        // Returns null when either marker is absent or when "$" does not come after "&".
        if (start != -1 && end != -1 && end > start) {
            return cmdList.subList(start + 1, end);
        } else {
            return null;
        }
    }
    
    /**
     * Reads the "waitCCF" resource as milliseconds. Any value that fails to parse, including an
     * absent one, falls back to DEFAULT_WAIT_CCF (1000).
     */
    private int getWaitTime()
    {
        try 
        {
            return Integer.parseInt(ARes.getString("waitCCF"));
        } 
        catch (Exception e) 
        {
            Log.warn(CLASS_NAME, "Failed to parse waitCCF value, using default " + e.getMessage());
            return DEFAULT_WAIT_CCF;
        }
    }
    
    /**
     * FRS devices get the ENABLE_SCANNING or DISABLE_SCANNING frame, while other types get "E" or
     * "D" in museo mode. No reply is checked on either path. The log line is written only when
     * sending did not throw, and disconnect always runs.
     */
    @Override
    public void toggleScanner(String id, boolean enable) 
    {
       
        try 
        {
            Connection connectionMuseo = connect();
            if (deviceType.equals(DeviceType.FRS)) {
                byte[] byteCmd = enable ? DeviceFRS.ENABLE_SCANNING : DeviceFRS.DISABLE_SCANNING;
                Connection.sendCommandToFRSConnection(connectionMuseo, byteCmd);         
            } else {
                connectionMuseo.setMuseo(true);
                connectionMuseo.send(enable ? "E" : "D");
            }

            String toggle = enable ? "ENABLE" : "DISABLE";

            log("Sent " + toggle + " on " + getPortName());
        } 
        catch (Exception ex) 
        {
            Log.error(CLASS_NAME, ex.getMessage());
        } 
        finally
        {
            disconnect();
        }
    }

    /**
     * For connection strings containing "USB-OEM", the port is the text after the first colon; for
     * example, "USB-OEM:COM5" gives "COM5", and "USB-OEM:a:b" gives "a". A string with no colon
     * makes strArr[1] throw ArrayIndexOutOfBoundsException. All other strings are resolved by
     * ConnectionLine.
     */
    @Override
    public String getPortName() 
    {
        String portName = "";
        
        if(connectionString.contains("USB-OEM"))
        {
            String[] strArr = connectionString.split(":");
            portName = strArr[1];
        } 
        else
        {
            portName = ConnectionLine.getPortName(connectionString);
        }
        return portName;
    }

    /**
     * FRS logs come from getEventLog. Other types get "$S" and "$El" through sendCustomCommand,
     * then the reply is collected from the connection obtained at the top of this method, and
     * finally "$s" is sent. Because each sendCustomCommand call does its own connect and
     * disconnect, the log text comes from receiveUntilIdle and not from those calls' return
     * values. An exception leaves the result as the empty string.
     */
    @Override
    public String getLogs()
    {
        String res = "";
        long startTime = System.currentTimeMillis();
        log("[TIMING] getLogs START at " + startTime);
        try 
        {
            Connection connection = connect();
            
            if (deviceType.equals(DeviceType.FRS)) {                
                res = getEventLog();               
            } else {
                // Sequence: $S -> $El -> read response -> $s
                long t1 = System.currentTimeMillis();
                sendCustomCommand(null, "$S");
                sendCustomCommand(null, "$El");
                
                // Read until no data arrives for 3000ms
                byte[] responseBytes = receiveUntilIdle(connection, 3000L);
                // The received bytes are decoded with the platform default charset.
                res = new String(responseBytes);
                
                sendCustomCommand(null, "$s");
                log("[TIMING] getLogs $s sent, took " + (System.currentTimeMillis() - t1) + "ms");
            }
        } 
        catch (Exception ex) 
        {
            Log.error(CLASS_NAME, ex.getMessage());
        } 
        finally
        {
            disconnect();
        }
        log("[TIMING] getLogs END, total " + (System.currentTimeMillis() - startTime) + "ms, result length=" + (res != null ? res.length() : 0));
        return res;
    }

    /**
     * Reads data from connection until no data has been received for idleMs milliseconds
     * and at least three empty reads have occurred.
     * 
     * @param connection The connection to receive from
     * @param idleMs Time in milliseconds without data before reading ends
     * @return Bytes read until idle threshold is reached
     */
    private byte[] receiveUntilIdle(Connection connection, long idleMs) throws Exception {
        // The loop keeps going while either the idle window since the last chunk has not yet
        // passed or fewer than three empty reads have happened in total. The empty-read count
        // covers the whole call and is not reset when data arrives. For example, with idleMs 3000
        // and chunks arriving at 0 ms and 500 ms, reading stops at the first check at or after
        // 3500 ms, because by then the 50 ms sleeps have long exceeded three empty reads.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        long start = System.currentTimeMillis();
        long lastData = start;
        short retry = 0;
        int chunkCount = 0;

        // Both conditions must fail for the loop to end, so three empty reads alone never cut the
        // idle window short.
        while (System.currentTimeMillis() - lastData < idleMs || retry < 3) {
            byte[] chunk = connection.receive();
            if (chunk != null && chunk.length > 0) {
                chunkCount++;
                log("[TIMING] receiveUntilIdle chunk #" + chunkCount + " received " + chunk.length + " bytes at +" + (System.currentTimeMillis() - start) + "ms");
                buffer.write(chunk, 0, chunk.length);
                lastData = System.currentTimeMillis();
            } else {
                Thread.sleep(50);
                retry++;
            }
        }
        
        log("[TIMING] receiveUntilIdle done: " + chunkCount + " chunks, " + buffer.size() + " total bytes, elapsed " + (System.currentTimeMillis() - start) + "ms");
        return buffer.toByteArray();
    }
        
    /**
     * Opens its own DeviceFRS on a fresh Connection.get and requests event-log entries by index
     * starting at 0 until EventLogFRS reports the last record. Each entry becomes one formatted
     * table row under a header. The index is a byte, so after 127 it wraps to -128, and the loop
     * ends only on a last-record reply.
     */
    private String getEventLog() throws Exception{
        byte i = 0;
        boolean done = false;
        List<String> lines;
        String formatString;
        
        // Type, Module, Code and Event/ExEvent are left-aligned in widths 6, 8, 6 and 8:8, while
        // Hours and Count are right-aligned in widths 9 and 7, so the header and data rows line
        // up.
        formatString = "%-6s %-8s %-6s %-8s:%-8s %9s %7s";
        lines = new ArrayList<>();
        
        // Blank entries at the start and end make the joined text begin and end with a newline
        // around the table.
        lines.add("");
        lines.add(String.format(formatString, "Type","Module","Code","Event","ExEvent","Hours","Count"));
        DeviceFRS device = new DeviceFRS();
        device.setConnection(Connection.get(connectionString));    
            
        do {
            // Each request is the GET_EVENT_LOG_ENTRY_N prefix followed by one byte holding the
            // current index.
            byte [] getEventMsg = ArrayUtils.addAll(DeviceFRS.GET_EVENT_LOG_ENTRY_N, new byte[]{i});
            byte[] response = device.sendReceive(getEventMsg);
            // This local variable named log hides nothing from calls to the log method, because
            // Java keeps method and variable names apart, so log.x() reaches the entry and
            // log("...") reaches the method.
            EventLogFRS log = new EventLogFRS(response);
            
            i++;
            
            if (log.lastRecord()){
                done = true; 
            }
            else
            {
                try{
                    String eventType = log.typeOfCode();
                    String module = log.module();
                    String moduleCode = log.moduleCode();
                    String eventData = log.eventData();
                    String additionalEventData = log.additionalEventData();
                    String hours = log.hours();
                    String count = log.eventCount();

                    lines.add(String.format(formatString, eventType, module, moduleCode, eventData, additionalEventData, hours, count));
                    }
                catch (Exception ex)
                {
                    // An entry whose fields fail to format is logged as hex and skipped, and the
                    // loop moves on to the next index.
                    Log.info(CLASS_NAME, "Error with event log: " + SmartUtil.byteArrayToHexString(response));
                }
            }
        } while (!done);
        
        lines.add("");
        
        return String.join("\n", lines);
    }

    /**
     * FRS devices get the raw hex command "011C", and other types get "i", both through
     * sendCustomCommandRaw. A null result becomes an empty array, so callers such as queryInfo
     * never see null.
     */
    @Override
    public byte[] getInfo(String id){
        byte[] res;
        long startTime = System.currentTimeMillis();
        log("[TIMING] getInfo START");
        if (deviceType.equals(DeviceType.FRS)) {
            res = sendCustomCommandRaw(null, "011C");
        }else{
            res = sendCustomCommandRaw(null, "i");
        }
        log("[TIMING] getInfo END took " + (System.currentTimeMillis() - startTime) + "ms, result length=" + (res != null ? res.length : 0));
        return res != null ? res :new byte[0];
    }

    /**
     * The FRS reply is passed through CharsUtil.buildRawBytesFromCommaSeparated before it is
     * returned, while the reply to "h" from other types is returned as received. A null result
     * becomes an empty array.
     */
    @Override
    public byte[] getHealth(String id){
        byte[] res;
        long startTime = System.currentTimeMillis();
        log("[TIMING] getHealth START");
        if (deviceType.equals(DeviceType.FRS)) {
            byte[] raw = sendCustomCommandRaw(null, "1548");
            res = raw != null ? CharsUtil.buildRawBytesFromCommaSeparated(raw) : new byte[0];
        }else{
            res = sendCustomCommandRaw(null, "h");
        }
        log("[TIMING] getHealth END took " + (System.currentTimeMillis() - startTime) + "ms, result length=" + (res != null ? res.length : 0));
        return res != null ? res :new byte[0];
    }

    /**
     * Follows the same shape as getHealth: the FRS reply goes through
     * CharsUtil.buildRawBytesFromCommaSeparated, while the reply to "s" from other types is
     * returned unchanged, and null becomes an empty array.
     */
    @Override
    public byte[] getStats(String id){
        byte[] res;
        long startTime = System.currentTimeMillis();
        log("[TIMING] getStats START");
        if (deviceType.equals(DeviceType.FRS)) {
            byte[] raw = sendCustomCommandRaw(null, "1533");
            res = raw != null ? CharsUtil.buildRawBytesFromCommaSeparated(raw) : new byte[0];
        }else{
            res = sendCustomCommandRaw(null, "s");
        }
        log("[TIMING] getStats END took " + (System.currentTimeMillis() - startTime) + "ms, result length=" + (res != null ? res.length : 0));
        return res != null ? res :new byte[0];
    }

    /**
     * Starts a new polling thread on every call. Since all such threads share one flag, calling
     * disableScanBarcode stops them all. The flag is set before the thread starts, so
     * isScanningBarcode reports true right after this method returns.
     */
    @Override
    public void enableScanBarcode()
    {
        Runnable runnableCaptureBarcode = () ->
        {
            try 
            {
                // 30000 fits in a short, whose maximum is 32767. The value is the interval in
                // milliseconds after which the connection is shut down and looked up again.
                short reopenTimeout = 30000;
                long startTime = System.currentTimeMillis();
                long endTime = startTime + reopenTimeout;
                Connection connection = null;

                while (enableScanBarcode) 
                {
                    Thread.sleep(200);
                    String response = "";
                    byte[] responseBytes = null;
                    // Holding the lock across connect and receive keeps other code that
                    // synchronizes on the same lockConnectionObject from running between the two
                    // steps.
                    synchronized (lockConnectionObject) {
                        connection = connect();
                        responseBytes = connection.receive();
                        if (responseBytes != null && responseBytes.length > 0)
                        {
                            response = new String(responseBytes);
                        }
                    }
                    if (!response.isEmpty()) 
                    {
                        log("[TIMING] enableScanBarcode received " + responseBytes.length + " bytes at " + System.currentTimeMillis() + ": " + response.trim());
                        // Each non-empty read is emitted once for this device and then once for
                        // each child id, and every event carries the same bytes.
                        BarcodeEventContent barcode = new BarcodeEventContent(deviceId, deviceInterface, responseBytes);

                        EventEmitterFactory.getInstance().getAladdinBarcodeEmitter().emit(barcode);
                        
                        if(children!=null && children.size() > 0)
                        {
                            // Copying the keys first means the loop does not iterate the children
                            // map directly while events are being emitted.
                            ArrayList<String> cIds = new ArrayList<>(children.keySet());
                            for(String cId : cIds)
                            {
                                BarcodeEventContent b = new BarcodeEventContent(cId, deviceInterface, responseBytes);
                                EventEmitterFactory.getInstance().getAladdinBarcodeEmitter().emit(b);                            
                            }                        
                        }
                    }
                    synchronized (lockConnectionObject) {
                        // Reopening is checked once per pass, so it happens on the first pass
                        // after 30 s have elapsed, and the next deadline is counted from that
                        // moment.
                        if (System.currentTimeMillis() > endTime) 
                        {
                            startTime = System.currentTimeMillis();
                            endTime = startTime + reopenTimeout;
                            disconnect();
                            connection = connect();
                        }
                    }
                    
                }
            } 
            catch (Exception ex) 
            {
                Log.info(CLASS_NAME, ex.getMessage());
            } 
            finally 
            {
                // Clearing the flag here means isScanningBarcode reports false after the thread
                // ends, whether it stopped on request or because of an exception.
                this.disableScanBarcode();
                this.disconnect();
            }
        };

        enableScanBarcode = true;
        Thread threadCaptureBarcode = new Thread(runnableCaptureBarcode);
        threadCaptureBarcode.start();
    }
    /**
     * Only clears the flag. The polling thread notices on its next check, after its current 200 ms
     * sleep and read have finished.
     */
    @Override
    public void disableScanBarcode()
    {
        enableScanBarcode = false;
    }
    @Override
    public boolean isScanningBarcode()
    {
        return enableScanBarcode;
    }
    
    /**
     * Helper method to emit SDS Package Status Events
     */
    private void emitSDSPackageStatusEvent(boolean isSDSPackageConfig, SDSPackageStatus status, String customMessage) 
    {
        // Uses the three-argument event constructor, which leaves publishing at that class's
        // default.
        emitSDSPackageStatusEvent(isSDSPackageConfig, status, customMessage, true);
    }

    /**
     * Emits nothing unless isSDSPackageConfig is true, so ordinary writes such as the host-command
     * toggles stay silent. The publish flag decides which constructor builds the event.
     */
    private void emitSDSPackageStatusEvent(boolean isSDSPackageConfig, SDSPackageStatus status, String customMessage, boolean isMessageToPublish) 
    {
        if (isSDSPackageConfig) 
        {
            SDSPackageStatusEventContent eventContent = isMessageToPublish ? 
                new SDSPackageStatusEventContent(status, this.deviceId, customMessage) :
                new SDSPackageStatusEventContent(status, this.deviceId, customMessage, Boolean.valueOf(isMessageToPublish));
            EventEmitterFactory.getInstance().getAladdinStatusEmitter().emit(eventContent);
        }
    }
    
    /**
     * Helper method to emit progress events for SDS Package Status
     */
    private void emitSDSPackageProgressEvent(boolean isSDSPackageConfig, String customMessage, int progressPercentage) 
    {
        // Every progress event carries the SDS_CONFIG_APPLYING status together with the
        // percentage.
        if (isSDSPackageConfig) 
        {
            SDSPackageStatusEventContent eventContent = new SDSPackageStatusEventContent(
                SDSPackageStatus.SDS_CONFIG_APPLYING, 
                this.deviceId, 
                customMessage, 
                progressPercentage
            );
            EventEmitterFactory.getInstance().getAladdinStatusEmitter().emit(eventContent);
        }
    }

    /*
     * Print debugging purpose information.
     *
     * @param message
     */
    private void log(final String message) {
        // Prefixes each message with the device id; for example, a device "D1" logs "[D1::SERVICE]
        // Write: ...".
        Log.info(CLASS_NAME, "[" + deviceId + "::SERVICE] " + message);
    }

    /**
     * Sends through sendCustomCommand and discards its result, so a rejected reset is not reported
     * to the caller.
     */
    @Override
    public void reset(String id) {
        String resetCommand; 
        if (deviceType.equals(DeviceType.FRS)) {
            resetCommand = "001a";
        } else {
            resetCommand = "$S,R";
        }
        sendCustomCommand(id, resetCommand);
    }

    /**
     * Goes through writeDeviceConfig with isSDSPackageConfig set to false. The command string is
     * therefore parsed like any configuration text, and no SDS events are emitted. The Boolean
     * result is returned as the text "true" or "false", and the log line is written whatever the
     * outcome.
     */
    @Override
    public String enableHostCommand() {
        String result = "";
        String cmd = "";
        if (deviceType.equals(DeviceType.FRS)) {
            // One configuration row (item 04F4, value 01 and its check byte) between the FRS
            // start and end markers.
            cmd = "&\n04F40107\n$";
        } else {
            cmd = "$S,CIFIH00,AS,As,r01";
        }
        
        result = writeDeviceConfig(cmd,false) ? "true" : "false";

        log("Sent ENABLE_HOST_COMMAND on " + getPortName());

        return result;
    }
    
    /**
     * Mirrors enableHostCommand and differs only in the command text. The result is again the text
     * "true" or "false", and no SDS events are emitted.
     */
    @Override
    public String disableHostCommand() {
        String result = "";
        
        String cmd = "";
        if (deviceType.equals(DeviceType.FRS)) {
            cmd = "&\n04F40008\n$";
        } else {
            cmd = "$S,CIFIH01,AS,As,r01";
        }
        
        result = writeDeviceConfig(cmd,false) ? "true" : "false";
        
        log("Sent DISABLE_HOST_COMMAND on " + getPortName());

        return result;
    }
    
    /**
     * FRS devices always throw UnsupportedOperationException. For other types, the info bytes are
     * decoded as text, converted by SmartUtil.convertToHexFormat and parsed by
     * TelemetryUtils.parseIdentificationCommand. The method returns null when the info is empty,
     * when parsing yields no parameters or when any exception occurs.
     */
    @Override
    public List<TelemetryParameter> queryInfo(String id) {
        if (deviceType.equals(DeviceType.FRS)) {
            throw new UnsupportedOperationException("Not supported yet.");
        } else {
            try 
            {
                byte[] infoBytes = getInfo(id);
                String info = infoBytes != null ? new String(infoBytes) : "";
                
                if (info.isEmpty())
                {
                    return null;
                }
                String formatInfo = SmartUtil.convertToHexFormat(info);
                Log.debug(CLASS_NAME, "[queryInfo] info: " + formatInfo);
                List<TelemetryParameter> telemetries = TelemetryUtils.parseIdentificationCommand(formatInfo);
                
                if (!telemetries.isEmpty()) 
                {
                    return telemetries;
                } 
                else 
                {
                    return null;
                }
            } 
            catch (Exception ex) 
            {
                Log.error(CLASS_NAME, "[queryInfo] error" + ex.getMessage());    
                return null;
            }
        }
    }

}
