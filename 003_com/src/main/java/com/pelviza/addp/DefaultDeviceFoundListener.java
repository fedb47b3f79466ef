/*
 * A listener whose callbacks do nothing, so a subclass can override just the callbacks it needs.
 */
package com.pelviza.addp;

public class DefaultDeviceFoundListener implements DeviceFoundListener
{	
	@Override
	public void onFound(String mac, AddpDevice device){
		
	}
	
	@Override
	public void onSearchComplete(){
		
	}
}
