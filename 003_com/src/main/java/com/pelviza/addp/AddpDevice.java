/*
 * Gives a read-only view of one parsed message. Each getter looks up a payload field by opcode and
 * converts it: raw bytes become IPAddress or MACAddress, text is decoded as a String, numbers are
 * read through the message's data stream, and enums come from getType on that number. Missing
 * fields give null for objects and -1 for numbers. toString uses reflection on the public getters
 * to build a text report.
 */
package com.pelviza.addp;

import com.pelviza.addp.data.Message;
import com.pelviza.addp.data.PayloadOpCode;
import com.pelviza.addp.enums.AddpEncRealport;
import com.pelviza.addp.enums.AddpError;
import com.pelviza.addp.enums.AddpHardwareType;
import com.pelviza.addp.enums.AddpWlanAuthMode;
import com.pelviza.addp.enums.AddpWlanAutoSSID;
import com.pelviza.addp.enums.AddpWlanEncMode;

import java.lang.reflect.Method;

/**
 * Remote device object constructed from a 'message'. 
 * The 'get' functions are inline with the io implementation.
 * Object-returning functions return null if data is not available,
 * number functions return -1.
 */
public class AddpDevice {

	/**
	 * Can be null when built from a failed command reply; number getters then return -1 because
	 * getNumber catches the exception.
	 */
	private Message _msg;
	
	public AddpDevice(Message msg) 
	{
		_msg = msg;
	}
	
	/**
	 * get the magic cookie.
	 * @return magic cookie.
	 */
	public MagicCookie getMagicCookie()
	{
		// The cookie the reply carried; command methods reuse it to address this device.
		return _msg._cookie;
	}
	
	/**
	 * get the device ip address
	 * @return ip address 
	 */
	public IPAddress getIPAddress()
	{
		// getData returns null when the opcode is absent, which gives the null result.
		byte[] b = _msg.getData(PayloadOpCode.ADDP_IPADDR);
		if(b!= null)
			return new IPAddress(b);
		
		return null;
	}
	
	/**
	 * get device gateway ip address
	 * @return gateway ip address
	 */
	public IPAddress getGateway()
	{
		byte[] b = _msg.getData(PayloadOpCode.ADDP_GATEWAY);
		if(b!= null)
			return new IPAddress(b);
		
		return null;
	}
	
	/**
	 * get device sub-mask
	 * @return sub-mask ip address
	 */
	public IPAddress getSubnet()
	{
		byte[] b = _msg.getData(PayloadOpCode.ADDP_SUBMASK);
		if(b!= null)
			return new IPAddress(b);
		
		return null;
	}
	
	/**
	 * get device hardware mac address
	 * @return mac address
	 */
	public MACAddress getMAC()
	{
		// Its string form is the key under which searches store this device.
		byte[] b = _msg.getData(PayloadOpCode.ADDP_MAC);
		if(b!= null)
			return new MACAddress(b);
		
		return null;
	}
	
	/**
	 * get user name of device...
	 * @return user name
	 */
	public String getName()
	{
		return getString(PayloadOpCode.ADDP_NAME);
	}
	
	/**
	 * get device domain
	 * @return domain or null if not set
	 */
	public String getDomain()
	{
		return getString(PayloadOpCode.ADDP_DOMAIN);
	}
	
	/**
	 * get hardware type id for device.
	 * @return hardware id
	 */
	public AddpHardwareType getHardwareType()
	{
		// An absent field passes -1 to getType.
		return AddpHardwareType.getType(getNumber(PayloadOpCode.ADDP_HWTYPE));
	}
	
	/**
	 * get revision of hardware
	 * @return hardware revision
	 */
	public int getHardwareRevision()
	{
		return getNumber(PayloadOpCode.ADDP_HWREV);
	}
	
	/**
	 * get version of firmware
	 * @return string that represents firmware version
	 */
	public String getFirmwareRevision()
	{
		return getString(PayloadOpCode.ADDP_FEPREV);
	}
	
	/**
	 * get general error message
	 */
	public String getMessage()
	{
		return getString(PayloadOpCode.ADDP_MSG);
	}
	
	public int getResult()
	{
		return getNumber(PayloadOpCode.ADDP_RESULT);
	}
	
	public int getAdvisory()
	{
		return getNumber(PayloadOpCode.ADDP_ADVIOSRY);
	}
	
	public String getHardwareName()
	{
		return getString(PayloadOpCode.ADDP_HWNAME);
	}
	
	public int getRealportPort()
	{
		return getNumber(PayloadOpCode.ADDP_REALPORT);
	}
	
	public IPAddress getDNS()
	{
		byte[] b = _msg.getData(PayloadOpCode.ADDP_DNS);
		if(b!= null)
			return new IPAddress(b);
		
		return null;
	}
	
	public int getDHCP()
	{
		return getNumber(PayloadOpCode.ADDP_DHCP);
	}
	
	public AddpError getError()
	{
		// Command methods return this, so an absent error code, or a null message, maps through
		// getType(-1).
		return AddpError.getType(getNumber(PayloadOpCode.ADDP_ERRCODE));
	}
	
	public int getPortCount()
	{
		return getNumber(PayloadOpCode.ADDP_PORT_CNT);
	}
	
	public AddpEncRealport getRealportSecurity()
	{
		return AddpEncRealport.getType(getNumber(PayloadOpCode.ADDP_SECURE_RP));
	}
	
	/**
	 * Raw bytes, not decoded into a string.
	 */
	public byte[] getWlanSSID()
	{
		return _msg.getData(PayloadOpCode.ADDP_WL_SSID);
	}
	
	public AddpWlanAutoSSID getWLanAutoSSID()
	{
		return AddpWlanAutoSSID.getType(getNumber(PayloadOpCode.ADDP_WL_AUTO_SSID));
	}
	
	public AddpWlanAuthMode getWlanAuthMode()
	{
		return AddpWlanAuthMode.getType(getNumber(PayloadOpCode.ADDP_WL_AUTH_MODE));
	}
	
	public AddpWlanEncMode getWlanEncryptionMode()
	{
		return AddpWlanEncMode.getType(getNumber(PayloadOpCode.ADDP_WL_ENC_MODE));
	}
	
	/**
	 * Raw bytes, not decoded into a string.
	 */
	public byte[] getWlanEncryptionKey()
	{
		return _msg.getData(PayloadOpCode.ADDP_WL_ENC_KEY);
	}
	
	public int getWlanCurrentCountry()
	{
		return getNumber(PayloadOpCode.ADDP_WL_CUR_COUNTRY);
	}
	
	/**
	 * Get Xport or ConnectPort Device ID
	 */
	public String getDeviceID()
	{
		int stride = 8;
		int count = 0;
		// The minimum payload length accepted; shorter ids yield null.
		int mac_size = 15;
		String hex = "0123456789ABCDEF";
		StringBuilder str;
		
		byte[] b = _msg.getData(PayloadOpCode.ADDP_EDP_DEVID);
		if(b == null)
			return null;
		
		if(b.length < mac_size)
			return null;
		
		str = new StringBuilder(b.length*2);
		
		// Each byte becomes two uppercase hex digits; a 16-byte id gives
		// XXXXXXXX-XXXXXXXX-XXXXXXXX-XXXXXXXX, with dashes after the 8th, 16th and 24th digits,
		// and any further digits follow with no dashes.
		for(byte b2 : b)
		{
			// Masking keeps the sign extension of negative bytes out of the index; byte 0xAB gives
			// indexes 10 and 11, that is "AB".
			int len = (b2&0xF0)>>4;
			str.append(hex.charAt(len));
			len = (b2&0x0F);
			str.append(hex.charAt(len));
			
			// count hex chars written
			count += 2;
			
			// dash after each group of 8 hex chars within the first 32
			if(count%stride == 0 && count < 32)
			{
				str.append('-');
			}
		}
		
		return str.toString();
	}
	
	/**
	 * get string value associated with 'code'
	 * @param code opcode to return
	 * @return string value 
	 */
	private String getString(PayloadOpCode code)
	{
		// Decodes with the platform default charset.
		if(_msg.getData(code) != null)
			return new String(_msg.getData(code));
		
		return null;
	}
	
	/**
	 * get number value associated with 'code'
	 * @param code opcode to return
	 * @return int value associated with opcode, -1 if not available
	 */
	private int getNumber(PayloadOpCode code)
	{
		try {

			// Any exception, whether from an absent opcode, a null message or an unreadable
			// number, gives -1; the value is cast to int.
			return (int) _msg.getDataAsStream(code).readNumber();
			
		} catch (Exception e) {
			// not in message, nothing to do.
		}
		
		return -1;		
	}
	
	/**
	 * Creates a very basic report of the device using reflection.
	 * Make sure the naming convention used by any new functions
	 * follows the get{id} format.
	 * 
	 * @return summary report of 'this'. 
	 */
	@Override
	public String toString()
	{
		StringBuilder str = new StringBuilder();
		// getMethods includes inherited public methods, so getClass also appears in the report,
		// and the order of lines is not fixed.
		Method[] methods = getClass().getMethods();
		
		for(Method m : methods)
		{
			try
			{
				String name = m.getName();
				
				if(name.equals("toString") == false 
						&& name.startsWith("get"))
				{
					name += ":";
					
					// Pads the label to 23 characters: "getName:" is 8, so 15 spaces follow.
					while(name.length() < 23)
						name += " ";
					
					// Getters are invoked with no arguments; any that need arguments or throw are
					// skipped by the catch.
					str.append(name + m.invoke(this, (Object[])null)+"\r\n");
				}
				
			}catch(Exception e){
				// ignore...
			}
		}
		
		return str.toString();
	}
}
