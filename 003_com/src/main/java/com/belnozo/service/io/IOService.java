package com.belnozo.service.io;

/**
 * This interface defines the communication methods used with devices.
 */
public interface IOService {

    /**
     * Open connection
     * @throws Exception
     */
    void open() throws Exception;

    /**
     * Close connection
     * @throws Exception
     */
    void close() throws Exception;

    /**
     * Send a command
     * @param commandBytes
     * @throws Exception
     */
    void send(byte[] commandBytes) throws Exception;

    /**
     * Retrieve incoming data from the device
     * @return command byte array
     */
    byte[] receive();

    /**
     * Send a command then wait for response
     * @param commandBytes
     * @return byte array of data
     * @throws Exception
     */
    byte[] sendReceive(byte[] commandBytes) throws Exception;

    /**
     * Send a command then wait for raw response (includes headers)
     * @param commandBytes
     * @return raw byte array of data
     * @throws Exception
     */
    byte[] sendReceiveRaw(byte[] commandBytes) throws Exception;

    /**
     * Raw data with string output
     * @param commandBytes
     * @return String array of data
     * @throws Exception
     */
    String sendReceiveRawAsString(byte[] commandBytes) throws Exception;

    /**
     * Send daisy chain command
     * @param daisyChainCommandBytes
     * @throws Exception
     */
    void sendDaisyChain(byte[] daisyChainCommandBytes) throws Exception;

    /**
     * Send daisy chain command and wait for response
     * @param daisyChainCommandBytes
     * @return
     * @throws Exception
     */
    byte[] sendReceiveDaisyChain(byte[] daisyChainCommandBytes) throws Exception;

    /**
     * Send daisy chain command and wait for raw response (includes headers)
     * @param daisyChainCommandBytes
     * @return
     * @throws Exception
     */
    byte[] sendReceiveDaisyChainRaw(byte[] daisyChainCommandBytes) throws Exception;

    /**
     * Send daisy chain command and wait for raw response as string (includes headers)
     * @param daisyChainCommandBytes
     * @return
     * @throws Exception
     */
    String sendReceiveDaisyChainRawAsString(byte[] daisyChainCommandBytes) throws Exception;

    /**
     * Return connection string
     * @return
     */
    String getConnectionString();

    /**
     * Return port name
     * @return
     */
    String getPortName();
}
