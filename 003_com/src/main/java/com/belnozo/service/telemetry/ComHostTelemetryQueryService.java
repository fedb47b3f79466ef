/*
 * Asks a device on a COM connection for its identification and turns the reply into a list of
 * TelemetryParameter. One IOService is built from the connection string in the constructor and
 * reused by every query. queryInfo sends a plain request, while queryInfoDaisyChain first wraps a
 * get-info request for one handheld position. Both methods follow the same path: send, reject
 * empty or rejected replies, log a printable copy, parse, and return null in place of an empty
 * list or an exception.
 */
package com.belnozo.service.telemetry;

import com.belnozo.model.data.telemetry.TelemetryParameter;
import com.belnozo.service.DaisyChain.DaisyChainCommandBuilder;
import com.belnozo.service.DaisyChain.UsbComDaisyChainCommandBuilder;
import com.belnozo.service.io.ComIOService;
import com.belnozo.service.io.IOService;
import com.belnozo.utilities.Log;
import com.belnozo.utilities.telemetry.TelemetryUtils;

import java.util.List;

import legacy.smart.util.SmartUtil;

/**
 * This class allows to retrieve and interpret information from the connected Smart handheld Using
 * com channel to connect with the app.
 *
 */
public class ComHostTelemetryQueryService implements TelemetryQueryService {

  /**
   * The simple class name
   */
  private static final String CLASS_NAME = ComHostTelemetryQueryService.class.getSimpleName();

  /**
   * The connection string
   */
  private String connectionString;

  /**
   * The IO service
   */
  private IOService ioService;

  /**
   * Instantiates a new ComHostTelemetryQueryService.
   *
   * @param connectionString the connectionString
   */
  public ComHostTelemetryQueryService(String connectionString) {
    this.connectionString = connectionString;
    // Built once here, so every query on this instance goes through the same channel.
    ioService = new ComIOService(this.connectionString);
  }

  /**
   * Gets the connected Smart handheld information.
   *
   * @return the list of all information available associated to the device
   */
  @Override
  public List<TelemetryParameter> queryInfo() {
    try {
      // The request is the single character "i", encoded with the platform default charset.
      byte[] receivedBytes = ioService.sendReceive("i".getBytes());

      // A null reply, a zero-length reply or one whose first byte is 0x15 counts as no data, and
      // parsing is skipped.
      if (receivedBytes == null || receivedBytes.length <= 0 || receivedBytes[0] == 0x15) {
        return null;
      }
      // The printable string is used only for the log; parsing below works on the raw bytes.
      String resStr = SmartUtil.makePrintableString(receivedBytes);
      Log.info(CLASS_NAME, "info: " + resStr);

      List<TelemetryParameter> telemetries = TelemetryUtils
          .parseIdentificationCommand(receivedBytes);

      // An empty parse result becomes null, so callers only need to test for null.
      if (telemetries.size() != 0) {
        return telemetries;
      } else {
        return null;
      }

    } catch (Exception ex) {
      // Any failure, whether in I/O or in parsing, is logged by message only and reported as null.
      Log.error(CLASS_NAME, ex.getMessage());
      return null;
    }
  }

  /**
   * Gets the connected Smart handheld information in DaisyChain mode.
   *
   * @param handheldPositionId Specific handheld identifier
   * @return the list of all information available associated to the device
   */
  @Override
  public List<TelemetryParameter> queryInfoDaisyChain(String handheldPositionId) {
    try {
      DaisyChainCommandBuilder builder = new UsbComDaisyChainCommandBuilder();
      // The position id picks which handheld in the chain the get-info request is for.
      byte[] daisyChainCommand = builder.buildGetInfoCommand(handheldPositionId);
      byte[] receivedBytes = ioService.sendReceiveDaisyChain(daisyChainCommand);
      // Same rejection rule as queryInfo: null, empty or a leading 0x15 byte yields null.
      if (receivedBytes == null || receivedBytes.length <= 0 || receivedBytes[0] == 0x15) {
        return null;
      }
      String resStr = SmartUtil.makePrintableString(receivedBytes);
      Log.info(CLASS_NAME, "daisy chain info:" + resStr);
      List<TelemetryParameter> telemetries = TelemetryUtils
          .parseIdentificationCommand(receivedBytes);
      if (telemetries.size() != 0) {
        return telemetries;
      } else {
        return null;
      }
    } catch (Exception ex) {
      Log.error(CLASS_NAME, ex.getMessage());
      return null;
    }
  }

  /**
   * Returns the string given to the constructor as it was, without asking the IO service.
   */
  @Override
  public String getConnectionString() {
    return this.connectionString;
  }
}
