/*
 * Pairs an event id with an availability flag as plain Java-serializable data.
 */
package com.elrelix.webclient.shared;

import java.io.Serializable;

public class ShiftAvailability implements Serializable
{
	/**
	 * A fixed id keeps serialized instances readable while the fields stay unchanged.
	 */
	private static final long serialVersionUID = 497156469413712615L;
	
	private String newEventID;
	private boolean newUserIsAvailable;
	
	public String getNewEventID() 
	{
		return newEventID;
	}
	
	public void setNewEventID(String newEventID)
	{
		this.newEventID = newEventID;
	}
	
	public boolean getNewUserIsAvailable()
	{
		return newUserIsAvailable;
	}
	
	public void setNewUserIsAvailable( final boolean newUserIsAvailable )
	{
		this.newUserIsAvailable = newUserIsAvailable;
	}
}
