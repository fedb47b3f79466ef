/*
 * Kinds of status event. Each constant overrides toString to return exactly its own constant name,
 * so toString gives the same text as name().
 */
package com.belnozo.model.data.events;

public enum EventType {
    UPGRADE_STATUS {
        @Override
        public String toString() {
            return "UPGRADE_STATUS";
        }
    },
    DEVICE_CONNECTION_STATUS {
        @Override
        public String toString() {
            return "DEVICE_CONNECTION_STATUS";
        }
    },
    UPDATE_CONFIG_STATUS {
        @Override
        public String toString() {
            return "UPDATE_CONFIG_STATUS";
        }
    },
    SDS_PACKAGE_STATUS {
        @Override
        public String toString() {
            return "SDS_PACKAGE_STATUS";
        }
    }
}
