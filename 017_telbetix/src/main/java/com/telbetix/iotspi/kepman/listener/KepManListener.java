package com.telbetix.iotspi.kepman.listener;

import com.telbetix.iotspi.kepman.exception.KepwareException;

/**
 * The Interface KepManListener.
 */
public interface KepManListener {

	/**
	 * Fire kep event.
	 *
	 * @param event the event
	 * @throws KepwareException the kepware exception
	 */
	public void fireKepEvent(KepManEvent event) throws KepwareException;	
	
}
