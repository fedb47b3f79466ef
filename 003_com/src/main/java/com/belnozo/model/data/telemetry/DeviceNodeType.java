/*
 * Kinds of node in a device information tree; each constant's toString returns exactly its own
 * name, as the default would.
 */
package com.belnozo.model.data.telemetry;

public enum DeviceNodeType {
 ROOT_DEVICE {
     public String toString() {
         return "ROOT_DEVICE";
     }
 },
    GRADLE_LINKED_DEVICE {
        public String toString() {
            return "GRADLE_LINKED_DEVICE";
        }
    },
    FRS_LINKED_DEVICE {
        public String toString() {
            return "FRS_LINKED_DEVICE";
        }
    }
}
