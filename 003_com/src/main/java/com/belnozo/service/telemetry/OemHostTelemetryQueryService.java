/*
 * Asks a HID-attached device for its identification through OemIOService and parses the reply into
 * TelemetryParameter entries. It sends OEMData.IDENTIFICATION directly, or a get-info request
 * built for one handheld position in daisy-chain mode. Null, empty or rejected replies, empty
 * parse results and exceptions all become null. Info logging goes through a private helper that
 * shortens long messages, and the connection string comes from the IO service.
 */
package com.belnozo.service.telemetry;

import com.belnozo.model.data.telemetry.TelemetryParameter;
import com.belnozo.model.oem.OEMData;
import com.belnozo.service.DaisyChain.DaisyChainCommandBuilder;
import com.belnozo.service.DaisyChain.UsbOemDaisyChainCommandBuilder;
import com.belnozo.service.io.IOService;
import com.belnozo.service.io.OemIOService;
import com.belnozo.utilities.Log;
import com.belnozo.utilities.telemetry.TelemetryUtils;

import java.util.List;

import legacy.smart.util.SmartUtil;

import org.hid4java.HidDevice;

/**
 * This class implements a mechanism to get the connected Smart handheld information.
 *
 */
public class OemHostTelemetryQueryService implements TelemetryQueryService {

  /**
   * The simple class name
   */
  private static final String CLASS_NAME = OemHostTelemetryQueryService.class.getSimpleName();

  /**
   * The IO service
   */
  private IOService ioService;

  /**
   * Instantiates a OemHostTelemetryQueryService.
   *
   * @param hidDevice the hid device to be read
   */
  public OemHostTelemetryQueryService(HidDevice hidDevice) {
    // The single IOService wraps the given device and serves every later query and
    // getConnectionString.
    ioService = new OemIOService(hidDevice);
  }

  /**
   * Gets the connected Smart handheld information.
   *
   * @return the list of all information available associated to the device
   */
  @Override
  public List<TelemetryParameter> queryInfo() {
    try {
      byte[] receivedBytes = ioService.sendReceive(OEMData.IDENTIFICATION);
      // A reply that is null, empty or starts with byte 0x15 is treated as no data.
      if (receivedBytes == null || receivedBytes.length <= 0 || receivedBytes[0] == 0x15) {
        return null;
      }
      String logData = SmartUtil.makePrintableString(receivedBytes);
      // Logs the reply length followed by its printable form, e.g. "info(42): ..." for a 42-byte
      // reply.
      log(String.format("info(%s): %s", receivedBytes.length, logData));
      List<TelemetryParameter> telemetries = TelemetryUtils.parseIdentificationCommand(
          receivedBytes);
      // An empty list is turned into null, matching the other failure paths.
      if (telemetries.size() != 0) {
        return telemetries;
      } else {
        return null;
      }
    } catch (Exception ex) {
      log("[Err] query info COM fail");
      // After the fixed error line, the exception message is logged at error level and null is
      // returned.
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
      DaisyChainCommandBuilder builder = new UsbOemDaisyChainCommandBuilder();
      // The request is built by the OEM-specific builder, so its framing follows that builder
      // rather than the COM one.
      byte[] daisyChainCommand = builder.buildGetInfoCommand(handheldPositionId);
      byte[] receivedBytes = ioService.sendReceiveDaisyChain(daisyChainCommand);
      if (receivedBytes == null || receivedBytes.length <= 0 || receivedBytes[0] == 0x15) {
        return null;
      }
      String logData = SmartUtil.makePrintableString(receivedBytes);
      // Only the printable form is logged here, not the length.
      log("daisy chain info: " + logData);
      List<TelemetryParameter> telemetries = TelemetryUtils.parseIdentificationCommand(
          receivedBytes);
      if (telemetries.size() != 0) {
        return telemetries;
      } else {
        return null;
      }
    } catch (Exception ex) {
      log("[Err] query info daisy chain fail");
      Log.error(CLASS_NAME, ex.getMessage());
      return null;
    }
  }

  /**
   * Keeps log lines bounded: a 3500-character message is cut to its first 3000 characters plus
   * "...", giving 3003. A null message is not cut and is logged as "[oemHostQuery] null".
   */
  private void log(String message) {
    if (message != null && message.length() > 3000) {
      message = message.substring(0, 3000) + "...";
    }
    Log.info(CLASS_NAME, "[oemHostQuery] " + message);
  }

  @Override
  public String getConnectionString() {
    // Delegates to the IO service, so the value reflects how OemIOService describes the HID
    // device.
    return this.ioService.getConnectionString();
  }
}
