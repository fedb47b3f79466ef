/*
 * Lists attached HID devices through hid4java and queries those from selected vendors for
 * telemetry, building a tree of a root device and the guns linked to it. The constructor creates
 * and starts the HID services with scan mode NO_SCAN and automatic shutdown off. detectOEMs takes
 * a device list, such as one from getAllHidDevices, and filters it by vendor and product. It
 * queries each remaining device's info, then queries each linked child node through the same query
 * service, and wraps each result in an OemDTO.
 */
package com.belnozo.controller.detection;

import com.belnozo.model.data.telemetry.DeviceNodeType;
import com.belnozo.model.data.telemetry.InfoCommand;
import com.belnozo.model.data.telemetry.TelemetryParameter;
import com.belnozo.model.oem.OEMData;
import com.belnozo.model.oem.OemDTO;
import com.belnozo.service.telemetry.OemHostTelemetryQueryService;
import com.belnozo.service.telemetry.TelemetryQueryService;
import com.belnozo.utilities.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.hid4java.HidDevice;
import org.hid4java.HidManager;
import org.hid4java.HidServices;
import org.hid4java.HidServicesListener;
import org.hid4java.HidServicesSpecification;
import org.hid4java.ScanMode;
import org.hid4java.event.HidServicesEvent;

public class OEMDetectionController implements HidServicesListener {

  private final static String CLASS_NAME = OEMDetectionController.class.getSimpleName();

  /**
   * If the HID services cannot be initialized, the constructor throws IllegalStateException.
   */
  private HidServicesSpecification hidServicesSpecification = null;
  private HidServices hidServices = null;

  public OEMDetectionController() {
    try {
      hidServicesSpecification = new HidServicesSpecification();
      hidServicesSpecification.setAutoShutdown(false);
      // setting default values
      hidServicesSpecification.setScanInterval(1000);
      hidServicesSpecification.setPauseInterval(5000);
      hidServicesSpecification.setScanMode(ScanMode.NO_SCAN);
      hidServices = HidManager.getHidServices(hidServicesSpecification);
      hidServices.addHidServicesListener(this);
      hidServices.start();
    }
    catch(Exception e) {
      Log.error(CLASS_NAME, e.getMessage());
      throw new IllegalStateException("HID services initialization failed", e);
    }
  }
  
  /**
   * Returns null, not an empty list, for an empty input, while a non-empty input with no matching
   * device gives an empty list. A null input throws NullPointerException.
   */
  public List<OemDTO> detectOEMs(List<HidDevice> hidDevices){
    if (hidDevices.size() == 0) {
      return null;
    }
    Log.info(CLASS_NAME, "start detect OEM devices");
    List<OemDTO> oemDevices = new ArrayList<OemDTO>();
    Iterator<HidDevice> iterator = hidDevices.iterator();
    while (iterator.hasNext()) {
      HidDevice hidDevice = iterator.next();
      // Only the three listed vendor IDs pass. Devices whose product ID is in OEMData's upgrade
      // list are skipped too.
      boolean matchingVender = hidDevice.getVendorId() == 2060 ||
                               hidDevice.getVendorId() == 1529 ||
                               hidDevice.getVendorId() == 1008;
      
      boolean notInUpgradePidList = !OEMData.getHidUpgradePids().contains((short) hidDevice.getProductId());
    
      if (matchingVender && notInUpgradePidList) {
        Log.info(CLASS_NAME, "found valid device -> " + hidDevice.getPath());
        // One query service per device, reused below for every child query on that device.
        TelemetryQueryService telemetryQueryService = new OemHostTelemetryQueryService(hidDevice);
        List<TelemetryParameter> telemetryParameters = telemetryQueryService.queryInfo();
        // A device whose info query returns null is left out of the result entirely.
        if (telemetryParameters != null) {
          InfoCommand infoCommand = new InfoCommand(telemetryParameters, DeviceNodeType.ROOT_DEVICE);
          LinkedHashMap<String, InfoCommand> frsGuns = infoCommand.getChildrenByNodeType(DeviceNodeType.FRS_LINKED_DEVICE);
          if (frsGuns != null && frsGuns.size() > 0) {
            Log.info(CLASS_NAME, "Found " + frsGuns.size() + " attached gun(s) on " + telemetryQueryService.getConnectionString());
          
            Log.info(CLASS_NAME, "Go on query children of " + infoCommand.getId());
            // Keys are copied first, so the loop does not walk a live key set while children are
            // put into infoCommand's children map.
            List<String> keys = new ArrayList<String>(frsGuns.keySet());
            for(String gunId : keys){
              List<TelemetryParameter> childTelemetry = telemetryQueryService.queryInfoDaisyChain(gunId);
              // Children whose query returns null or an empty list are not replaced.
              if (childTelemetry != null && childTelemetry.size() > 0) {
                InfoCommand childInfoCommand = new InfoCommand(childTelemetry, DeviceNodeType.FRS_LINKED_DEVICE);
                // Replaces the child entry under the same gunId key with one built from its own
                // telemetry.
                infoCommand.getChildren().put(gunId, childInfoCommand);
              }
            }
          }
          OemDTO oemDevice = new OemDTO(infoCommand, hidDevice);
            
          oemDevices.add(oemDevice);
        }
      }
    }
    return oemDevices;
  }
  
  public List<HidDevice> getAllHidDevices(){
    return hidServices.getAttachedHidDevices();
  }
  
  public List<String> getAllHidPaths(){
    List<String> paths = new ArrayList<String>();
    List<HidDevice> hidDevices = hidServices.getAttachedHidDevices();
    // Collectors.toList keeps encounter order even on a parallel stream, so the paths follow the
    // library's device order.
    paths = hidDevices.parallelStream()
        .map(HidDevice::getPath)
        .collect(Collectors.toList());
    return paths;
  }
  /**
   * Linear search over a fresh device list that returns the first device whose path equals the
   * argument exactly, or null when none does. A null argument never matches.
   */
  public HidDevice getHidDeviceByPath(String path){
    List<HidDevice> devices = getAllHidDevices();
    for(HidDevice device: devices){
      if(device.getPath().equals(path)){
        return device;
      }
    }
    return null;
  }

  @Override
  public void hidDeviceAttached(HidServicesEvent hse) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public void hidDeviceDetached(HidServicesEvent hse) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public void hidFailure(HidServicesEvent hse) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  
}
