/*
 * A Hashtable keyed by MAC string, so a later device with the same MAC replaces the earlier entry.
 */
package com.pelviza.addp;

import java.util.Hashtable;

/**
 * List object of MAC to device 
 */
public class AddpDeviceList extends Hashtable<String,AddpDevice>{
	private static final long serialVersionUID = -5437537204652898240L;
}
