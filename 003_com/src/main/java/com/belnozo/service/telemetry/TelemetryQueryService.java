package com.belnozo.service.telemetry;

import com.belnozo.model.data.telemetry.TelemetryParameter;

import java.util.List;

/**
 * Represents a type who can extract TelemetryParameters from a connected device.
 *
 */
public interface TelemetryQueryService {

  /**
   * Gets the connected Smart handheld information.
   *
   * @return the list of the {@link TelemetryParameter} available associated to the device
   */
  List<TelemetryParameter> queryInfo();

  /**
   * Gets the connected Smart handheld information in DaisyChain mode.
   *
   * @param handheldPositionId Specific handheld identifier
   * @return the list of the {@link TelemetryParameter} available associated to the device
   */
  List<TelemetryParameter> queryInfoDaisyChain(String handheldPositionId);

  /**
   * Gets the connected Smart handheld communication channel and address.
   *
   * @return the {@link String} describing the device communication channel and address.
   */
  String getConnectionString();
}
