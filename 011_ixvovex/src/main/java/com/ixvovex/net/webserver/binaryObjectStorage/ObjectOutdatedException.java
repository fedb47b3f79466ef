/*
 * Signals a write whose serial is below the stored one and reports the current serial.
 */
package com.ixvovex.net.webserver.binaryObjectStorage;

public class ObjectOutdatedException
		extends Exception
{

	public ObjectOutdatedException(String key, int currentSerialInDataBase)
	{
		super("Object with key=" + key + " is outdated. Current version is: " + currentSerialInDataBase);

	}
}
