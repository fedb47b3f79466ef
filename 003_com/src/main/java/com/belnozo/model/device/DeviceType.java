/*
 * Lists the supported device families. Each constant overrides toString to return a label, and
 * OEM_SCAN_ENGINE's label matches its constant name exactly.
 */
package com.belnozo.model.device;

/**
 * Defines the list of possible device types (both HHS and OEM scan engines).
 *
 *
 */
public enum DeviceType {
    FRS{
      @Override
      public String toString(){return "FRS";}
    },
    HHS{
      @Override
      public String toString(){return "HHS";}
    },
    OEM_SCAN_ENGINE{
        @Override
        public String toString(){return "OEM_SCAN_ENGINE";}
    }
}
