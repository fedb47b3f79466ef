/*
 * Two package kinds, NORMAL and FORCED, whose toString overrides return the same text as name().
 */
package com.belnozo.model.sds.sdsPackage;

public enum SDSPackageType {
    NORMAL {
        @Override
        public String toString() {
            return "NORMAL";
        }
    },
    FORCED {
        @Override
        public String toString() {
            return "FORCED";
        }
    };

}
