/*
 * Lists the two USB connection interfaces, each overriding toString to give a hyphenated display
 * label.
 */
package com.belnozo.model.device;

/**
 * Defines the list of possible device interfaces.
 *
 *
 */
public enum DeviceInterface{
  USB_OEM{
      @Override
      public String toString(){return "USB-OEM";}
  },
  USB_COM{
      @Override
      public String toString(){return "USB-COM";}
  };
    
    
}
