/*
 * Drives a scanner reached through its host port. It sends identification, health, statistics,
 * beep, enable/disable, reset and free-form commands and returns or discards the replies. The
 * constructor picks a matching pair of IO service and daisy-chain command builder from the device
 * interface, so OEM links carry predefined OEMData byte commands and other links carry single
 * ASCII letters. Each request first resolves the target id: the connected device is addressed
 * directly, while a child marked FRS_LINKED_DEVICE gets its command wrapped by the builder. Every
 * exchange with the IO service is made while holding the lock object given at construction, so
 * command calls and the background barcode polling thread never interleave on one channel.
 */
package com.belnozo.model.sds.connection;

import com.belnozo.model.connection.FunctionalPortType;
import com.belnozo.model.data.eventContent.BarcodeEventContent;
import com.belnozo.model.data.telemetry.DeviceNodeType;
import com.belnozo.model.data.telemetry.TelemetryParameter;
import com.belnozo.model.device.DeviceId;
import com.belnozo.model.device.DeviceInterface;
import com.belnozo.model.device.DeviceType;
import com.belnozo.model.oem.OEMData;
import com.belnozo.model.oem.OemDTO;
import com.belnozo.model.sds.EventEmitterFactory;
import com.belnozo.service.DaisyChain.DaisyChainCommandBuilder;
import com.belnozo.service.DaisyChain.UsbComDaisyChainCommandBuilder;
import com.belnozo.service.DaisyChain.UsbOemDaisyChainCommandBuilder;
import com.belnozo.service.io.ComIOService;
import com.belnozo.service.io.IOService;
import com.belnozo.service.io.OemIOService;
import com.belnozo.utilities.ByteUtils;
import com.belnozo.utilities.Log;
import com.belnozo.utilities.telemetry.TelemetryUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.util.ARes;
import legacy.smart.util.SmartUtil;

import org.hid4java.HidDevice;

public class HostConnection extends BaseConnection
{

    private static final String CLASS_NAME = HostConnection.class.getSimpleName();
    /**
     * Set only on the USB_OEM branch of the constructor, from the OemDTO; stays null on every
     * other interface.
     */
    public HidDevice hidDevice;

    /**
     * Fixed for every instance, which fits enableHostCommand and disableHostCommand refusing work
     * and pointing to the service port.
     */
    public final FunctionalPortType portType = FunctionalPortType.HOST_PORT;

    /**
     * Written both by the barcode worker thread and by disableScanBarcode. Clearing it lets the
     * polling loop finish its current pass, suppresses any barcode read in that pass, and then
     * stops the loop.
     */
    private volatile boolean enableScanBarcode = false;

    /**
     * Chosen once in the constructor and used for every exchange; disconnect closes it, and the
     * scanning loop closes and reopens it every 30 seconds.
     */
    private IOService ioService;
    /**
     * Wraps commands for linked children; its type always matches the ioService type chosen
     * alongside it in the constructor.
     */
    DaisyChainCommandBuilder daisyChainCommandBuilder;

    
    /**
     * _oemDTO is read only on the USB_OEM branch, so other interfaces may pass null. Any interface
     * other than USB_OEM, not only USB_COM, gets the COM service opened on the connection string.
     */
    public HostConnection(String _connectionString,
                          String deviceId,
                          DeviceType deviceType,
                          DeviceInterface deviceInterface,
                          LinkedHashMap<String, DeviceId> children,
                          Object lockConnectionObject,
                          OemDTO _oemDTO)
    {
        super(_connectionString, deviceId, deviceType, deviceInterface, children, lockConnectionObject);
        
        switch(this.deviceInterface) {
            
            case USB_OEM:
                this.ioService = new OemIOService(_oemDTO.getHidDevice());
                this.daisyChainCommandBuilder = new UsbOemDaisyChainCommandBuilder();
                this.hidDevice = _oemDTO.getHidDevice();
                break;
            case USB_COM:
            default:
                this.ioService = new ComIOService(_connectionString);
                this.daisyChainCommandBuilder = new UsbComDaisyChainCommandBuilder();
                break;
        }
    }

    /**
     * Returns the identification reply, or an empty array when every attempt failed, so callers
     * never receive null. An id that is neither the connected device nor a known child makes
     * getDeviceNodeTypeById return null, and switching on that null throws NullPointerException,
     * which no try here catches.
     */
    @Override
    public byte[] getInfo(String id) 
    {
        byte[] res = null;
        
        long startTime = System.currentTimeMillis();
        Log.info(CLASS_NAME, "[TIMING] getInfo START for " + id);
        
        DeviceNodeType type = this.getDeviceNodeTypeById(id);

        switch (type)
        {
            case FRS_LINKED_DEVICE:
                try
                {
                    Log.info(CLASS_NAME, String.format("Send identification -> %s -> %s", this.getPortName(), id));

                    // The child's key in the children map, not its id, is what the builder
                    // receives as the handheld position.
                    String handheldPositionId = getChildKeyById(id);

                    byte[] cmd = daisyChainCommandBuilder.buildGetInfoCommand(handheldPositionId);
                    
                    // Holding the shared lock keeps the scanning thread's receive from running
                    // between this command and its reply.
                    synchronized (this.lockConnectionObject)
                    {
                        res = this.ioService.sendReceiveDaisyChainRaw(cmd);
                    }

                    // Reached only when the daisy-chain exchange finished without throwing. An
                    // exception skips this break, and after the catch logs it, control falls into
                    // default and the plain command goes to the connected device instead.
                    break;
                }
                catch (Exception ex)
                {
                    Log.error(CLASS_NAME, ex.getMessage());
                }
                // on failure, fall back to the command for the connected device
            default:
                // Reached for ROOT_DEVICE, for children of any other node type, and after a failed
                // FRS_LINKED_DEVICE attempt.
                byte[] protocolCommand = null;
            
                if (this.isOem()) {
                    Log.info(CLASS_NAME, "Send identification -> " + this.getPortName());
                    protocolCommand = OEMData.IDENTIFICATION;
                }
                else {
                    Log.info(CLASS_NAME, "Send identification -> " + this.getPortName());
                    protocolCommand = "i".getBytes();
                }

                try
                {
                    synchronized (this.lockConnectionObject)
                    {
                        // A thrown exception is only logged, leaving res null, which the method
                        // turns into an empty array.
                        res = this.ioService.sendReceiveRaw(protocolCommand);
                    }
                }
                catch (Exception ex)
                {
                    Log.error(CLASS_NAME, ex.getMessage());
                }

                break;
        }
        
        long endTime = System.currentTimeMillis();
        Log.info(CLASS_NAME, "[TIMING] getInfo END took " + (endTime - startTime) + "ms, result length=" + (res != null ? res.length : 0));
        
        return res != null ? res : new byte[0];
    }

    /**
     * Same routing, fallback and empty-array result as getInfo, with the health command; an
     * exception on either path is logged and leaves res null.
     */
    @Override
    public byte[] getHealth(String id) 
    {
        byte[] res = null;
        
        long startTime = System.currentTimeMillis();
        Log.info(CLASS_NAME, "[TIMING] getHealth START for " + id);
        
        DeviceNodeType type = this.getDeviceNodeTypeById(id);

        switch (type)
        {
            case FRS_LINKED_DEVICE:
                try
                {
                    Log.info(CLASS_NAME, String.format("Send health -> %s -> %s", this.getPortName(), id));

                    String handheldPositionId = getChildKeyById(id);

                    byte[] cmd = this.daisyChainCommandBuilder.buildGetHealthCommand(handheldPositionId);
                    
                    synchronized (this.lockConnectionObject)
                    {
                        res = this.ioService.sendReceiveDaisyChainRaw(cmd);
                    }

                    break;
                }
                catch (Exception ex)
                {
                    Log.error(CLASS_NAME, ex.getMessage());
                }
                // on failure, fall back to the command for the connected device
            default:
                try
                {
                    byte[] protocolCommand = null;

                    if (this.isOem()) {
                        Log.info(CLASS_NAME, "Send health -> " + this.getPortName());
                        protocolCommand = OEMData.HEALTH;
                    }
                    else {
                        Log.info(CLASS_NAME, "Send health -> " + this.getPortName());
                        protocolCommand = "h".getBytes();
                    }

                    synchronized (this.lockConnectionObject)
                    {
                        res = this.ioService.sendReceiveRaw(protocolCommand);
                    }
                }
                catch (Exception ex)
                {
                    Log.error(CLASS_NAME, ex.getMessage());
                }
        }
        
        long endTime = System.currentTimeMillis();
        Log.info(CLASS_NAME, "[TIMING] getHealth END took " + (endTime - startTime) + "ms, result length=" + (res != null ? res.length : 0));
        
        return res != null ? res : new byte[0];
    }

    /**
     * Same routing and fallback as getInfo. When the default branch is used, the connected device
     * receives OEMData.STATISTICS or the ASCII 's'.
     */
    @Override
    public byte[] getStats(String id) 
    {
        byte[] res = null;
        
        long startTime = System.currentTimeMillis();
        Log.info(CLASS_NAME, "[TIMING] getStats START for " + id);
        
        DeviceNodeType type = this.getDeviceNodeTypeById(id);

        switch (type)
        {
            case FRS_LINKED_DEVICE:
                try
                {
                    Log.info(CLASS_NAME, String.format("Send statistics -> %s -> %s", this.getPortName(), id));

                    String handheldPositionId = getChildKeyById(id);
                    
                    byte[] cmd = this.daisyChainCommandBuilder.buildGetStatisticsCommand(handheldPositionId);
                    
                    synchronized (this.lockConnectionObject)
                    {
                        res = this.ioService.sendReceiveDaisyChainRaw(cmd);
                    }

                    break;
                }
                catch (Exception ex)
                {
                    Log.error(CLASS_NAME, ex.getMessage());
                }
                // on failure, fall back to the command for the connected device
            default:
            {
                try
                {
                    byte[] protocolCommand = null;

                    if (this.isOem()) {
                        Log.info(CLASS_NAME, "Send statistics -> " + this.getPortName());
                        protocolCommand = OEMData.STATISTICS;
                    }
                    else {
                        Log.info(CLASS_NAME, "Send statistics -> " + this.getPortName());
                        protocolCommand = "s".getBytes();
                    }
                    
                    synchronized (this.lockConnectionObject)
                    {
                        res = this.ioService.sendReceiveRaw(protocolCommand);
                    }
                }
                catch (Exception ex)
                {
                    Log.error(CLASS_NAME, ex.getMessage());
                }
            }
        }
        
        long endTime = System.currentTimeMillis();
        Log.info(CLASS_NAME, "[TIMING] getStats END took " + (endTime - startTime) + "ms, result length=" + (res != null ? res.length : 0));
        
        return res != null ? res : new byte[0];
        
    }

    /**
     * Bypasses ioService and the shared lock, sending through the legacy Connection looked up by
     * the connection string. The reply is only logged and nothing is returned; failures log the
     * data that was sent.
     */
    @Override
    public void send(String data) 
    {
        try
        {
            int tryNumber = ARes.getInt("device_response_try_number_serial_discovery", 10);
            int tryTimeout = ARes.getInt("device_response_try_timeout", 5);
            // With the defaults, 10 tries times 5 gives a total timeout of 50, in whatever unit
            // Connection.sendReceive takes.
            int totalTimeout = tryNumber * tryTimeout;
            
            Connection connection = Connection.get(this.connectionString);
            byte[] iRes = connection.sendReceive(data.getBytes(), totalTimeout);
            
            // 21 = NAK
            if (iRes != null && iRes.length > 0 && iRes[0] != 21)
            {
                // Only a non-empty reply whose first byte is not NAK reaches this point. A
                // printable form that comes out empty is not logged.
                String res = SmartUtil.makePrintableString(iRes);

                if (!res.isEmpty())
                {
                    Log.info(CLASS_NAME, "Receivced: " + res);
                }
            }            
        }
        catch (Exception ex)
        {
            Log.info(CLASS_NAME, "Send error: " + data);
            Log.error(CLASS_NAME, ex.getMessage());
        }        
    }

    /**
     * Sends cmd as given and returns the reply as a string. It returns null when the command is in
     * the no-reply list, when it was rejected as an invalid OEM byte string, or when anything
     * threw. The finally block always closes the IO service and returns res.
     */
    @Override
    public String sendCustomCommand(String id, String cmd) 
    {
        String res = null;
        
        long startTime = System.currentTimeMillis();
        Log.info(CLASS_NAME, "[TIMING] sendCustomCommand START cmd='" + cmd + "' for " + id);
        
        try
        {
            // Inside the try, so an unknown id, whose null type makes the switch throw, ends in
            // the catch and yields null instead of propagating.
            DeviceNodeType type = this.getDeviceNodeTypeById(id);

            switch (type)
            {
                case FRS_LINKED_DEVICE:
                    String handheldPositionId = getChildKeyById(id);
                    // Reply timeout handed to the passthru builder. Commands found in
                    // noResponseHostCommands switch it to 0 and go through sendReceiveDaisyChain
                    // without capturing a reply, so res stays null for them.
                    int secondTimeout = 3;

                    if (this.isOem())
                    {
                        // On OEM links cmd must be a byte-array string that ByteUtils accepts;
                        // anything else is only logged and nothing is sent.
                        if(ByteUtils.checkByteArrayString(cmd)) {
                            Log.info(CLASS_NAME, String.format("Send %s -> %s -> %s", cmd, this.getPortName(), id));

                            byte[] cmdBytes = ByteUtils.byteArrayStringToByteArray(cmd);
                            
                            // The membership test uses the original cmd text, not the converted
                            // bytes, so list entries must be spelled exactly as callers pass them.
                            if (this.noResponseHostCommands.contains(cmd)) {
                                secondTimeout = 0;
                                
                                byte[] dcCmd = this.daisyChainCommandBuilder.buildPassthruCommand(handheldPositionId, secondTimeout, cmdBytes);
                                synchronized (this.lockConnectionObject)
                                {
                                    this.ioService.sendReceiveDaisyChain(dcCmd);
                                }
                            }
                            else {
                                byte[] dcCmd = this.daisyChainCommandBuilder.buildPassthruCommand(handheldPositionId, secondTimeout, cmdBytes);
                                synchronized (this.lockConnectionObject)
                                {
                                    res = this.ioService.sendReceiveDaisyChainRawAsString(dcCmd);
                                }
                            }
                        }
                        else {
                            Log.info(CLASS_NAME, "Invalid custom OEM command: " + cmd);
                        }
                    }
                    else {
                        // Non-OEM links send the ASCII bytes of cmd unchanged, with the same split
                        // between no-reply and reply-capturing commands.
                        if (this.noResponseHostCommands.contains(cmd)) {
                            secondTimeout = 0;
                            
                            byte[] dcCmd = this.daisyChainCommandBuilder.buildPassthruCommand(handheldPositionId, secondTimeout, cmd.getBytes());
                            synchronized (this.lockConnectionObject)
                            {
                                this.ioService.sendReceiveDaisyChain(dcCmd);
                            }
                        }
                        else {
                            byte[] dcCmd = this.daisyChainCommandBuilder.buildPassthruCommand(handheldPositionId, secondTimeout, cmd.getBytes());
                            synchronized (this.lockConnectionObject)
                            {
                                res = this.ioService.sendReceiveDaisyChainRawAsString(dcCmd);
                            } 
                        }
                    }

                    break;
                // The connected device, or a child of another node type, gets cmd directly, and
                // its reply is read as a string under the lock.
                default:
                    {
                        byte[] commandBytes = null;

                        if (this.isOem()) {
                
                            // if is oem command -> convert to byte array
                            if(ByteUtils.checkByteArrayString(cmd)) {
                                Log.info(CLASS_NAME, String.format("Send %s -> %s", cmd, this.getPortName()));
                                commandBytes = ByteUtils.byteArrayStringToByteArray(cmd);
                            }
                            else {
                                Log.info(CLASS_NAME, "Invalid custom OEM command: " + cmd);
                                // This break leaves the switch, skipping the send below, so an
                                // invalid OEM command returns null.
                                break;
                            }
                        }
                        else {
                            // ascii send and catch the response
                            Log.info(CLASS_NAME, String.format("Send %s -> %s", cmd, this.getPortName()));
                            commandBytes = cmd.getBytes();
                        }

                        synchronized (this.lockConnectionObject) {
                            res = this.ioService.sendReceiveRawAsString(commandBytes);
                        }
                    }
            }
        }
        catch (Exception ex)
        {
            Log.error(CLASS_NAME, ex.getMessage());
        }
        finally
        {
            // Runs on every path, so each custom command ends with the IO service closed,
            // including after a successful reply.
            this.disconnect();
            
            long endTime = System.currentTimeMillis();
            Log.info(CLASS_NAME, "[TIMING] sendCustomCommand END cmd='" + cmd + "' took " + (endTime - startTime) + "ms, result length=" + (res != null ? res.length() : 0));
        
            // return result
            return res;
        }
    }

    /**
     * Sends 'B' to a linked child inside a passthru with timeout 0, or sends OEMData.GOOD_BEEP or
     * 'B' to the connected device. Replies are ignored and failures are only logged; an unknown id
     * still throws from the switch.
     */
    @Override
    public void beep(String id) 
    {
        DeviceNodeType type = this.getDeviceNodeTypeById(id);

        switch (type)
        {
            case FRS_LINKED_DEVICE:
                try
                {
                    Log.info(CLASS_NAME, String.format("Send beep -> %s -> %s", this.getPortName(), id));

                    String handheldPositionId = getChildKeyById(id);
                    
                    // Timeout 0 is the same value sendCustomCommand uses for commands that expect
                    // no reply.
                    byte[] cmd = this.daisyChainCommandBuilder.buildPassthruCommand(handheldPositionId, 0, "B".getBytes());
                    
                    synchronized (this.lockConnectionObject)
                    {
                        this.ioService.sendReceiveDaisyChain(cmd);
                    }

                    break;
                }
                catch (Exception ex)
                {
                    Log.error(CLASS_NAME, ex.getMessage());
                }
                // on failure, fall back to the command for the connected device
            default:
                try
                {
                    byte[] commandBytes = null;

                    if (this.isOem()) {
                        Log.info(CLASS_NAME, "Send beep -> " + this.getPortName());
                        commandBytes = OEMData.GOOD_BEEP;
                    }
                    else {
                        Log.info(CLASS_NAME, "Send beep -> " + this.getPortName());
                        commandBytes = "B".getBytes();
                    }
                    
                    synchronized (this.lockConnectionObject)
                    {
                        this.ioService.sendReceive(commandBytes);
                    }
                }
                catch (Exception ex)
                {
                    Log.error(CLASS_NAME, ex.getMessage());
                }
        }
    }

    /**
     * Returns at once after starting a new thread that polls the IO service for barcode data until
     * the flag is cleared or an exception occurs. The flag is set before that thread starts, so
     * isScanningBarcode reports true right after this returns. A second call while
     * scanning starts another poller on the same service.
     */
    @Override
    public void enableScanBarcode() 
    {
        Runnable runnableCaptureBarcode;

        runnableCaptureBarcode = () -> {

            try 
            {
                // 30000 fits in a short, whose maximum is 32767. Each time this period elapses,
                // the channel is closed and reopened.
                short reopenTimeout = 30000; // 30 seconds
                
                long startTime = System.currentTimeMillis();
                long endTime = startTime + reopenTimeout;
                
                while (enableScanBarcode) // enableScanBarcode with disconnect from client
                {
                    // The current thread is blocked for 200ms.
                    Thread.sleep(200);

                    // Reset on every pass so a quiet read leaves response empty and nothing is
                    // emitted.
                    String response = "";
                    byte[] responseBytes = null;

                    // The read is done under the lock so it cannot fall between a concurrent
                    // command's send and its reply read.
                    synchronized (this.lockConnectionObject)
                    {
                        responseBytes = this.ioService.receive();

                        if (responseBytes != null && responseBytes.length > 0) {
                            // Decoded with the platform default charset for the emptiness check
                            // and the log; the events carry the raw bytes.
                            response = new String(responseBytes);
                        }
                    }

                    // Rechecking the flag drops data read after disableScanBarcode cleared it
                    // during the sleep or the read.
                    if (!response.isEmpty() && enableScanBarcode)
                    {
                        Log.info(CLASS_NAME, "[TIMING] enableScanBarcode received " + responseBytes.length + " bytes at " + System.currentTimeMillis() + ": " + response.trim());
                        
                        BarcodeEventContent barcode = new BarcodeEventContent(this.deviceId, this.deviceInterface, responseBytes);

                        // Emitted first for the connected device, then once more for each child
                        // under the child's id. One read therefore gives 1 + children.size()
                        // events; for example, two children give three events carrying the same
                        // bytes.
                        EventEmitterFactory.getInstance().getAladdinBarcodeEmitter().emit(barcode);

                        // emit the same barcode for every linked child device
                        if (this.children != null && this.children.size() > 0) {

                            // Iterates over a copy of the keys, so a change to children while
                            // events are emitted cannot disturb the loop.
                            for (String cId : new ArrayList<>(this.children.keySet())) { 

                                String childId = this.children.get(cId).getId();
                                
                                BarcodeEventContent b = new BarcodeEventContent(childId, this.deviceInterface, responseBytes);
                                
                                EventEmitterFactory.getInstance().getAladdinBarcodeEmitter().emit(b);
                            }
                        }
                    }

                    synchronized (this.lockConnectionObject) {
                        // Checked under the lock so the close and open cannot cut into another
                        // caller's exchange. After each reopen the deadline moves 30 seconds past
                        // the current time.
                        if (System.currentTimeMillis() > endTime) {

                            // Re-open channel
                            startTime = System.currentTimeMillis();
                            endTime = startTime + reopenTimeout;
                            this.ioService.close();
                            this.ioService.open();
                        }
                    }
                }
            }
            catch(Exception ex) 
            {
                // Any exception, including one from close, open or an interrupted sleep, ends
                // scanning for good until enableScanBarcode is called again.
                Log.info(CLASS_NAME, "Cancel barcode scanning on " + this.connectionString);
                Log.error(CLASS_NAME, ex.getMessage());
            }
            finally
            {
                // Always closes the IO service and clears the flag, so isScanningBarcode turns
                // false however the loop ended.
                this.disconnect();
                
                this.disableScanBarcode();

                Log.info(CLASS_NAME, "var::enableScanBarcode = " + enableScanBarcode);
            }
        };

        this.enableScanBarcode = true;

        Thread threadCaptureBarcode = new Thread(runnableCaptureBarcode);
        threadCaptureBarcode.start();
    }

    /**
     * Only clears the flag; the worker thread notices it on its next check and then closes the IO
     * service itself.
     */
    @Override
    public void disableScanBarcode() 
    {
        this.enableScanBarcode = false;
    }

    @Override
    public boolean isScanningBarcode() 
    {
        return this.enableScanBarcode;
    }

    /**
     * OEM links report the fixed label "OEM"; others use the name ConnectionLine parses from the
     * connection string.
     */
    @Override
    public String getPortName() 
    {
        if (this.isOem()) return "OEM"; else return ConnectionLine.getPortName(this.connectionString);
    }

    @Override
    public String getLogs() 
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Chooses 'E' or 'D' for ASCII and passthru use, and OEMData.ENABLE_SCANNING or
     * DISABLE_SCANNING for a connected OEM device. Routing, fallback and error handling match
     * beep.
     */
    @Override
    public void toggleScanner(String id, boolean enable) 
    {
        String cmdText = enable ? "ENABLE" : "DISABLE";
        String cmdChar = enable ? "E" : "D";

        DeviceNodeType type = this.getDeviceNodeTypeById(id);

        switch (type)
        {
            case FRS_LINKED_DEVICE:
                try
                {
                    Log.info(CLASS_NAME, String.format("Send %s -> %s -> %s", cmdText, this.getPortName(), id));

                    String handheldPositionId = getChildKeyById(id);
                    
                    byte[] cmd = this.daisyChainCommandBuilder.buildPassthruCommand(handheldPositionId, 0, cmdChar.getBytes());
                    
                    synchronized (this.lockConnectionObject)
                    {
                        this.ioService.sendReceiveDaisyChain(cmd);
                    }

                    break;
                }
                catch (Exception ex)
                {
                    Log.error(CLASS_NAME, ex.getMessage());
                }
                // on failure, fall back to the command for the connected device
            default:
                try
                {
                    byte[] commandBytes = null;

                    if (this.isOem()) {
                        Log.info(CLASS_NAME, String.format("Send %s -> %s", cmdText, this.getPortName()));
                        commandBytes = (enable ? OEMData.ENABLE_SCANNING : OEMData.DISABLE_SCANNING);
                    }
                    else {
                        Log.info(CLASS_NAME, String.format("Send %s -> %s", cmdText, this.getPortName()));
                        commandBytes = cmdChar.getBytes();
                    }

                    synchronized (this.lockConnectionObject)
                    {
                        this.ioService.sendReceive(commandBytes);
                    }
                }
                catch (Exception ex)
                {
                    Log.error(CLASS_NAME, ex.getMessage());
                }
        }
    }

    /**
     * Sends 'R' with the same routing, timeout 0 passthru and fallback as beep; replies are
     * ignored.
     */
    @Override
    public void reset(String id) 
    {
        DeviceNodeType type = this.getDeviceNodeTypeById(id);

        switch (type)
        {
            case FRS_LINKED_DEVICE:
                try
                {
                    Log.info(CLASS_NAME, String.format("Send reset -> %s -> %s", this.getPortName(), id));

                    String handheldPositionId = getChildKeyById(id);
                    
                    byte[] cmd = this.daisyChainCommandBuilder.buildPassthruCommand(handheldPositionId, 0, "R".getBytes());
                    synchronized (this.lockConnectionObject)
                    {
                        this.ioService.sendReceiveDaisyChain(cmd);
                    }

                    break;
                }
                catch (Exception ex)
                {
                    Log.error(CLASS_NAME, ex.getMessage());
                }
                // on failure, fall back to the command for the connected device
            default:
                try
                {
                    byte[] commandBytes = null;

                    if (this.isOem()) {
                        Log.info(CLASS_NAME, "Send reset -> " + this.getPortName());
                        commandBytes = OEMData.RESET;
                    }
                    else {
                        Log.info(CLASS_NAME, "Send reset -> " + this.getPortName());
                        commandBytes = "R".getBytes();
                    }
                    
                    synchronized (this.lockConnectionObject)
                    {
                        this.ioService.sendReceive(commandBytes);
                    }
                }
                catch (Exception ex)
                {
                    Log.error(CLASS_NAME, ex.getMessage());
                }
        }
    }

    /**
     * Compares ignoring case and checks the connected device before the children, returning the
     * first child that matches. A null id or no match gives null. It iterates children without a
     * null check, so a non-root id needs a non-null map.
     */
    public DeviceNodeType getDeviceNodeTypeById(String id)
    {
        if (id == null) return null;
        
        if (id.equalsIgnoreCase(this.deviceId)) 
            return DeviceNodeType.ROOT_DEVICE;
        else {
            for (DeviceId device : this.children.values())
            {
                if (id.equalsIgnoreCase(device.getId())) {
                    return device.getDeviceNodeType();
                }
            }
        }

        return null;
    }

    /**
     * Returns the map key of the first child whose id equals the given one, in the map's iteration
     * order. The comparison ignores case. A null map, a null id or no match gives null.
     */
    public String getChildKeyById(String id) 
    {
        if (this.children == null || id == null) return null;
        
        return this.children.entrySet()
            .stream()
            .filter(entry -> id.equalsIgnoreCase(entry.getValue().getId()))
            .map(entry -> entry.getKey())
            .findFirst().orElse(null);
    }


    /**
     * Every OEM-versus-ASCII choice in this class rests on this test against the interface fixed
     * at construction.
     */
    private boolean isOem() 
    {
        return this.deviceInterface.equals(DeviceInterface.USB_OEM);
    }
    
    @Override 
    public boolean isOemConnection()
    {
        return this.isOem();
    }
    
    private boolean isCom() 
    {
        return this.deviceInterface.equals(DeviceInterface.USB_COM);
    }

    /**
     * Close failures are logged and swallowed, so disconnect never throws. It is called after
     * every sendCustomCommand and from the scanning thread's cleanup.
     */
    @Override
    public void disconnect() 
    {
        try
        {
            this.ioService.close();
        }
        catch (Exception ex)
        {
            Log.error(CLASS_NAME, ex.getMessage());
        }
    }    

    /**
     * The host port always refuses; the returned text is a message for the caller, not a device
     * reply.
     */
    @Override
    public String enableHostCommand() {
        return "Enable host command must be executed on the service port";
    }

    @Override
    public String disableHostCommand() {
        return "Disable host command must be executed on the service port";
    }
    
    /**
     * Always queries the connected device, ignoring id, and parses the identification reply into
     * telemetry parameters. It returns null for a null, empty or NAK reply, for an empty parse
     * result, or after an exception. The END timing line is logged only on the parsing path.
     */
    @Override
    public List<TelemetryParameter> queryInfo(String id)
    {
        long startTime = System.currentTimeMillis();
        Log.info(CLASS_NAME, "[TIMING] queryInfo START for " + id);
        
        try
        {
            byte[] commandBytes = null;

            if (this.isOem()) {
                Log.info(CLASS_NAME, "Send identification -> " + this.getPortName());
                commandBytes = OEMData.IDENTIFICATION;
            }
            else {
                Log.info(CLASS_NAME, "Send identification -> " + this.getPortName());
                commandBytes = "i".getBytes();
            }

            byte[] receivedBytes = null;

            synchronized (this.lockConnectionObject)
            {
                // Unlike sendCustomCommand, this leaves the IO service open afterwards.
                receivedBytes = this.ioService.sendReceiveRaw(commandBytes);
            }

            // 21 = NAK
            if (receivedBytes != null && receivedBytes.length > 0 && receivedBytes[0] != 21)
            {
                String resStr = SmartUtil.makePrintableString(receivedBytes);
                Log.info(CLASS_NAME, "info: " + resStr);

                List<TelemetryParameter> telemetries = TelemetryUtils.parseIdentificationCommand(receivedBytes);
                long endTime = System.currentTimeMillis();
                Log.info(CLASS_NAME, "[TIMING] queryInfo END took " + (endTime - startTime) + "ms, telemetries count=" + telemetries.size());

                return telemetries.size() != 0 ? telemetries : null;
            }
        }
        catch (Exception ex)
        {
            Log.error(CLASS_NAME, ex.getMessage());
        }

        return null;
    }
}
