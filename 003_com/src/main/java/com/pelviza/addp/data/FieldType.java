/*
 * How a field of an ADDP payload is laid out (FieldDataType, Payload). EXENTED (sic, as its callers
 * spell it) marks extended fields, which Payload does not write.
 */
package com.pelviza.addp.data;

/** Layout kind of an ADDP payload field. */
public enum FieldType {
    /** Fixed length. */
    STATIC,
    /** Length byte followed by data. */
    DYNAMIC,
    /** Extended field (not written). */
    EXENTED
}
