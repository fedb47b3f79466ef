/*
 * Firmware file kinds plus an ALL choice. Each constant overrides toString to return a lowercase
 * label, so S37 prints s37 and DFX prints dfx, while name() still returns the upper-case constant
 * name.
 */
package com.belnozo.model.firmware;

public enum FirmwareType {
    ALL(){
        @Override
        public String toString(){
            return "all";
        }
    },
    S37(){
        @Override
        public String toString(){
            return "s37";
        }
    },
    SWU() {
        @Override
        public String toString(){
            return "swu";
        }
    },
    DFW() {
        @Override
        public String toString(){
            return "dfw";
        }
    },
    ZIP() {
        @Override
        public String toString(){
            return "zip";
        }
    },
    DFX(){
        @Override
        public String toString(){
            return "dfx";
        }
    },
    DAT() {
        @Override
        public String toString(){
            return "dat";
        }
    }
}
