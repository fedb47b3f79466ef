/*
 * Firmware protocol choices, including ALL. Each constant overrides toString to give its text
 * label, so _1D_1_1 prints as 1D-1.1 and ALL prints as all.
 */
package com.belnozo.model.firmware;

public enum FirmwareProtocol {
    ALL() {
        @Override
        public String toString() {
            return "all";
        }
    },
    _1D_1_0() {
        @Override
        public String toString(){
            return "1D-1.0";
        }
    },
    _1D_1_1() {
        @Override
        public String toString(){
            return "1D-1.1";
        }
    },
    _1D_1_2() {
        @Override
        public String toString(){
            return "1D-1.2";
        }
    }
}
