/*
 * Carries commands to USB-COM devices through a Connection looked up by the stored connection
 * string. Every operation runs under one lock, fetches the connection and does its send or
 * receive. Except for open and receive, each then calls close, which closes the connection and
 * shuts down its port, so the connection is closed after every exchange. Plain send-receive passes
 * a configured timeout to the connection, while daisy chain send-receive polls receive itself
 * until data arrives or a timeout taken from the command runs out. Failures are mostly logged and
 * turned into null rather than thrown.
 */
package com.belnozo.service.io;

import com.belnozo.utilities.Log;

import java.nio.charset.StandardCharsets;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.util.ARes;

/**
 * It is used to manage the communication for USB-COM devices.
 */
public class ComIOService implements IOService {

    private static final String CLASS_NAME = ComIOService.class.getSimpleName();
    private String connectionString;
    /**
     * Guards every public operation; Java monitors are reentrant, so methods that call sendReceive
     * or sendReceiveDaisyChainRaw while already holding the lock do not block themselves.
     */
    private Object lockObject = new Object();

    public ComIOService(String connectionString) {
        this.connectionString = connectionString;
    }

    @Override
    public void send(byte[] commandBytes) throws Exception {
        // A null connection makes the send a no-op; errors from sendBytes are logged, but an
        // exception thrown by close() in the finally block reaches the caller.
        synchronized (lockObject) {
            try {
                Connection connection = Connection.get(connectionString);
                if (connection != null) {
                    connection.sendBytes(commandBytes);
                }
            } catch (Exception ex) {
                Log.error(CLASS_NAME, ex.getMessage());
            } finally {
                close();
            }
        }
    }

    @Override
    public byte[] receive() {
        synchronized (lockObject) {
            // Does not close the connection afterwards, and returns null when no connection exists
            // or the read fails.
            byte[] receivedBytes = null;
            try {
                Connection connection = Connection.get(connectionString);
                if (connection != null) {
                    receivedBytes = connection.receive();
                }
            } catch (Exception ex) {
                Log.error(CLASS_NAME, ex.getMessage());
            }
            return receivedBytes;
        }
    }

    @Override
    public byte[] sendReceive(byte[] commandBytes) throws Exception {
        synchronized (lockObject) {
            try {
                int tryNumber = ARes.getInt("device_response_try_number_serial_discovery", 10);
                int tryTimeout = ARes.getInt("device_response_try_timeout", 5);
                // With the defaults of 10 tries and 5 per try the total is 50, which is logged as
                // milliseconds and passed to the connection.
                int totalTimeout = tryNumber * tryTimeout;
                Connection connection = Connection.get(connectionString);
                Log.info(CLASS_NAME,"Total timeout of sendReceived: " + totalTimeout + "ms");
                // Returning here still runs the finally block, so close() is called even without a
                // connection.
                if (connection == null) {
                    return null;
                }

                return connection.sendReceive(commandBytes, totalTimeout);
            } catch (Exception ex) {
                Log.error(CLASS_NAME, ex.getMessage());
            } finally {
                close();
            }
            return null;
        }
    }

    @Override
    public byte[] sendReceiveRaw(byte[] commandBytes) throws Exception {
        // Same as sendReceive for serial connections
        return this.sendReceive(commandBytes);
    }

    @Override
    public void sendDaisyChain(byte[] daisyChainCommandBytes) throws Exception {
        synchronized (lockObject) {
            try {
                Connection connection = Connection.get(connectionString);
                if (connection != null) {
                    connection.sendBytes(daisyChainCommandBytes);
                }
            } catch (Exception ex) {
                Log.error(CLASS_NAME, ex.getMessage());
            } finally {
                // Unlike send, a failure while closing is only logged here, so this method does
                // not pass exceptions on to the caller.
                try {
                    close();
                } catch (Exception ex) {
                    Log.error(CLASS_NAME, ex.getMessage());
                }
            }
        }
    }

    @Override
    public byte[] sendReceiveDaisyChain(byte[] daisyChainCommandBytes) throws Exception {
        synchronized (lockObject) {
            try {
                Connection connection = Connection.get(connectionString);
                if (connection != null) {
                    int miliSecTimeout;
                    String daisyChainCommandString = new String(daisyChainCommandBytes, StandardCharsets.US_ASCII);
                    String secTimeoutString = "3"; // Default timeout is 3
                    // Commands longer than five bytes supply their own timeout as the decimal text
                    // at indices 4 and 5, while shorter ones, such as the 4-byte query frames, use
                    // 3 seconds, or 3000 ms; text that is not a number throws, is logged, and the
                    // method returns null.
                    if (daisyChainCommandBytes.length > 5){
                        secTimeoutString = daisyChainCommandString.substring(4, 6);
                    }
                    int secTimeout = Integer.parseInt(secTimeoutString);
                    miliSecTimeout = secTimeout * 1000;               // timeout in milli seconds
                    byte[] fullReceivedBytes = new byte[0];
                    connection.sendBytes(daisyChainCommandBytes);
                    byte[] receivedBytes;
                    int waitInterval = 100;
                    int totalWait = 0;

                    // Poll until a response arrives or the timeout expires
                    while (totalWait < miliSecTimeout) {
                        // Each pass asks once for data and returns the first non-empty reply
                        // whole, without gathering more; with 3000 ms that is at most 30 attempts
                        // 100 ms apart.
                        receivedBytes = connection.receive();
                        if (receivedBytes != null && receivedBytes.length > 0){
                            fullReceivedBytes = receivedBytes;
                            break;
                        }
                        Thread.sleep(waitInterval);
                        totalWait += waitInterval;
                    }

                    if(fullReceivedBytes.length == 0){
                        Log.info(CLASS_NAME, "Timeout: no daisy chain response received within " + miliSecTimeout + "ms");
                    }

                    // An empty array means the wait timed out, whereas null from the final return
                    // means there was no connection or an exception occurred.
                    return fullReceivedBytes;
                }
            } catch (Exception ex) {
                Log.error(CLASS_NAME, ex.getMessage());
            } finally {
                try {
                    close();
                } catch (Exception ex) {
                    Log.info(CLASS_NAME, ex.getMessage());
                }
            }
            return null;
        }
    }

    @Override
    public byte[] sendReceiveDaisyChainRaw(byte[] daisyChainCommandBytes) throws Exception {
        // Same as sendReceiveDaisyChain for serial connections
        return this.sendReceiveDaisyChain(daisyChainCommandBytes);
    }

    @Override
    public String sendReceiveDaisyChainRawAsString(byte[] daisyChainCommandBytes) throws Exception {
        synchronized (lockObject) {
            // ISO-8859-1 maps each byte 0x00 to 0xFF to the character of the same value, so the
            // string keeps exactly one character per byte of the raw reply.
            byte[] receivedBytes = sendReceiveDaisyChainRaw(daisyChainCommandBytes);

            if (receivedBytes == null) {
                return null;
            }

            return new String(receivedBytes, StandardCharsets.ISO_8859_1);
        }
    }

    @Override
    public String getConnectionString() {
        return connectionString;
    }

    @Override
    public String sendReceiveRawAsString(byte[] commandBytes) throws Exception {
        synchronized (lockObject) {
            String receivedString = null;
            byte[] receivedBytes = sendReceive(commandBytes);
            if (receivedBytes != null && receivedBytes.length > 0) {
                receivedString = "";
                // Masking each byte with 0xFF before the cast keeps bytes 0x80 to 0xFF as their
                // ISO-8859-1 characters; a null or empty reply gives null.
                for (byte b : receivedBytes) {
                    receivedString += (char) (b & 0xFF);
                }
            }

            return receivedString;
        }
    }

    @Override
    public void open() throws Exception {
        synchronized (lockObject) {
            try {
                // Only obtains the connection; unlike the other operations, a failure is logged
                // and then rethrown to the caller.
                Connection.get(connectionString);
            } catch (Exception ex) {
                Log.error(CLASS_NAME, ex.getMessage());
                throw ex;
            }
        }
    }

    @Override
    public void close() throws Exception {
        synchronized (lockObject) {
            Connection connection = Connection.get(connectionString);
            if (connection != null) {
                connection.close();
                Connection.shutDown(getPortName());
            }
        }
    }

    @Override
    public String getPortName() {
        // Strings containing "USB-OEM" must contain a colon, and the text between the first and
        // second colon is returned, so "USB-OEM:ABC" gives "ABC"; any other string is parsed by
        // ConnectionLine.
        if (!connectionString.contains("USB-OEM")) {
            return ConnectionLine.getPortName(connectionString);
        }
        String[] strArr = connectionString.split((":"));
        return strArr[1];
    }
}
