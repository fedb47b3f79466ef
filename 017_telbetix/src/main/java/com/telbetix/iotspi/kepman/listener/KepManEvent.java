package com.telbetix.iotspi.kepman.listener;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The Class KepManEvent.
 */
public class KepManEvent {

	/** The i buffer. */
	HashMap<String,HashMap<String,String>> iBuffer = null;
	
	/**
	 * Gets the buffer.
	 *
	 * @return the buffer
	 */
	public HashMap<String,HashMap<String,String>> getBuffer() {
		return this.iBuffer;
	}

	/**
	 * Sets the buffer.
	 *
	 * @param aBuffer the a buffer
	 */
	public void setBuffer(HashMap<String,HashMap<String,String>> aBuffer) {
		this.iBuffer = aBuffer;
	}

	/**
	 * Instantiates a new kep man event.
	 *
	 * @param aBuffer the a buffer
	 */
	public KepManEvent(LinkedHashMap<String,HashMap<String,String>> aBuffer){
		// The buffer is stored as given, not copied, so later changes by the caller show through
		// getBuffer.
		this.setBuffer(aBuffer);
	}
	
}
