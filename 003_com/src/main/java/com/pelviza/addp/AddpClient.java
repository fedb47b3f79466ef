/*
 * Discovers devices by broadcasting one search message per configured magic cookie over UDP and
 * collecting replies into a MAC-keyed list, either blocking the caller or on a background thread
 * that reports each find to a listener. It also sends reboot, DHCP and network commands to a
 * single device and turns the first reply into an error code. Port, broadcast address, timeout and
 * cookies are static in Globals, so every client shares them. Each operation opens the one socket,
 * sends, polls until a quiet period passes, and closes the socket in a finally block.
 */
package com.pelviza.addp;

import com.pelviza.addp.data.AddpUdpSocket;
import com.pelviza.addp.data.Message;
import com.pelviza.addp.enums.AddpError;
import com.pelviza.addp.utils.Globals;

import java.net.InetAddress;
import java.util.List;

/**
 * User created client object that permit device discovery and basic 
 * management on a local network
 */
public class AddpClient {

	/**
	 * A single socket serves every operation, including the background worker; each operation
	 * opens it with Open(0) and closes it when done.
	 */
	private AddpUdpSocket _sock;
	/**
	 * Replaced by a new list at the start of each search, so it stays null until the first search
	 * and holds only the latest search's results.
	 */
	private AddpDeviceList _devices;
	
	public AddpClient()
	{
		// Only created here; the socket is opened per operation.
		_sock = new AddpUdpSocket();
	}
	
	/**
	 * Get the user defined broadcast port.
	 * @return the broadcast port
	 */
	public static int getBroadCastPort()
	{
		return Globals.BROADCAST_PORT;
	}
	
	/**
	 * Set the broadcast port
	 * @param broadCastPort the port to broadcast 'discover' messages
	 */
	public static void setBroadCastPort(int broadCastPort)
	{
		// Stored in shared static state, so it affects every client from its next send.
		Globals.BROADCAST_PORT = broadCastPort;
	}
	
	/**
	 * Get the user defined broadcast address
	 * @return broadcast address
	 */
	public static IPAddress getBroadCastIP()
	{
		return Globals.BROADCAST_IP;
	}
	
	/**
	 * Set the user defined broadcast address
	 * @param ipAddress the broadcast address
	 */
	public static void setBroadCastIP(IPAddress ipAddress)
	{
		// Read again at each operation, where its string form is resolved with
		// InetAddress.getByName.
		Globals.BROADCAST_IP = ipAddress;
	}
	
	/**
	 * Get the user defined query timeout time in seconds
	 * @return the wait time
	 */
	public static int getWaitTimeInSeconds()
	{
		return Globals.QUERY_TIMEOUT;
	}
	
	/**
	 * Set the user defines query timeout time in seconds 
	 * @param waitTimeInSeconds the time to wait for replies
	 */
	public static void setWaitTimeInSeconds(int waitTimeInSeconds)
	{
		// Also used in the async path, where a new request waits up to twice this value for a
		// previous worker.
		Globals.QUERY_TIMEOUT = waitTimeInSeconds;
	}
	
	/**
	 * Query the magic cookies used for each device discover request.
	 * @return list of 'magic cookies'
	 */
	public static List<MagicCookie> getMagicCookieList()
	{
		// Returns the shared list itself, so adding or removing entries changes how many searches
		// are broadcast: one datagram per cookie.
		return Globals.COOKIES;
	}
	
	/**
	 * Perform a device discovery.  This is a blocking function, 
	 * @return true for a successful search, false for a failed search
	 */
	public synchronized Boolean SearchForDevices()
	{
		// A fresh list means earlier results are dropped; if an exception ends the search, the
		// list keeps whatever arrived before it.
		_devices = new AddpDeviceList();
		
		try
		{
			// parse boradcast ip string address
			InetAddress broadcast = InetAddress.getByName(
					Globals.BROADCAST_IP.toString());
			
			// init socket.
			_sock.Open(0);
			
			// send out messages.
			for(int ii=0; ii<Globals.COOKIES.size(); ++ii)
			{
				// generate new search to be sent out.
				Message msg = Message.newSearch(
						Globals.COOKIES.get(ii), 
						new MACAddress("FF:FF:FF:FF:FF:FF"));
				
				byte[] message = msg.getBytes();
				
				// With two cookies, two search datagrams go to the same broadcast address and
				// port.
				_sock.Send(message, message.length, broadcast, Globals.BROADCAST_PORT);
			}
			
			// collect responses.  Wait for max timeout after last
			// received message.  So might not actually be
			// Globals.QUERY_TIMEOUT time delay.
			long maxRunTime = System.currentTimeMillis() + (Globals.QUERY_TIMEOUT * 1000);
			// Every received datagram pushes the deadline forward, so the loop ends only after
			// QUERY_TIMEOUT seconds of silence; with a timeout of 2 and replies at 0.5 s and 1.5 s
			// it returns at about 3.5 s.
			while(maxRunTime > System.currentTimeMillis())
			{
				// Polls every 100 ms instead of blocking in Receive, so the deadline is checked
				// regularly.
				if(_sock.Available() == false)
				{
					// wait for a bit and check for max timeout.
					Thread.sleep(100);
					continue;
				}
				
				// A null result is skipped but still resets the deadline; replies from the same
				// MAC replace the earlier entry under that key.
				byte[] data = _sock.Receive();
				
				// filters out; weird and empty / not for me / bad messages.
				if(data != null)
				{
					// parse msg
					Message msg = Message.parse(data);
					
					// load msg into AddpDevice
					AddpDevice device = new AddpDevice(msg);
					
					// add device to list.
					_devices.put(device.getMAC().toString(), device);
				}
				
				// reset maxRunTime.
				maxRunTime = System.currentTimeMillis() + (Globals.QUERY_TIMEOUT * 1000);
			}
			
		} catch (Exception e) {
			// Any failure (name lookup, socket, interrupt, parse) is printed and reported as
			// false.
			System.out.println(e.getMessage());
			e.printStackTrace();
			return false;
			
		}finally{
			// Runs on both success and failure, so the socket is closed before the next operation
			// opens it.
			_sock.Close();	
		}
		
		return true;
	}
		
	/**
	 * The last background search started; kept so a new async request can wait for it.
	 */
	private Worker worker = null;			
	
	/**
	 * Request a device search.  Call 'getDevices()' when the 
	 * listener reports 'onSearchComplete()'
	 * 
	 * @param listener Used for async feedback.   DeviceFoundListener.onFound()
	 * will return when a device is found.  DeviceFoundListener.onSearchComplete() 
	 * will return when no more devices will be found. 
	 * @return true if search was started, false otherwise.
	 */
	public boolean SearchForDevicesAsync(DeviceFoundListener listener)
	{
		// Without a listener no search is started, so there is nothing to report results to.
		if(listener == null)
			return false;
		
		// worker thread was started already, might not be done yet.  See 
		// if we can join to it with some grace.
		if(worker != null)
		{
			// Waits up to twice the timeout for the previous worker; with QUERY_TIMEOUT 5 that is
			// 10000 ms. An interrupt cuts the wait short and falls through to the state check.
			try{
				
				// 'should' join in at most 2x _QUERY_TIMEOUT amount of seconds.
				worker.join(Globals.QUERY_TIMEOUT*2*1000);
			}
			catch(InterruptedException e){
				//nothing to do here.
			}
			
			// If the previous search is still running it is left alone and this request is
			// refused.
			if(worker.getState() != Thread.State.TERMINATED)
				return false;
		}
		
		// start new thread.
		_devices = new AddpDeviceList();
		// The Worker constructor starts the thread itself, and the list is replaced first, so the
		// new search fills the new list.
		worker = new Worker(listener);		
		// A constructor never yields null, so a search that got this far reports true.
		if(worker != null)
			return true;
		else
			return false;
	}
	
	/**
	 * Get the devices that were found from the search. If not already completed
	 * will return results up to the most recent if part of the list is still
	 * taking place - ie SearchForDevicesAsync()
	 */
	public AddpDeviceList getDevices()
	{
		// During an async search this is the same list the worker is filling, and it is null
		// before any search.
		return _devices;
	}
	
	/**
	 * Reboot a device
	 * @param device device object to reboot.
	 * @return has the device acknowledged that it recieved reboot request 
	 */
	public AddpError rebootDevice(AddpDevice device, String password)
	{
		// The command is addressed by the device's cookie and MAC, but it is still sent to the
		// broadcast address.
		Message msg = Message.rebootDevice(device.getMagicCookie(), device.getMAC(), password);
    	
    	// When no message can be built, the method returns NO_RESPONSE without sending anything.
    	if(msg == null)
    		return AddpError.NO_RESPONSE;
    	
    	byte[] bytes = msg.getBytes();
    	
    	// Returns the first parsed reply from any sender, or null after timeout or failure.
    	Message newMsg = SendAndRecieve(bytes);
    	
    	// With a null reply the error getter's number lookup fails and yields -1, so the result is
    	// whatever AddpError.getType maps -1 to.
    	AddpDevice newDevice = new AddpDevice(newMsg);
    	
    	return newDevice.getError();
	}
	
	/** 
	 * Set the DHCP settings for a device to ON/OFF 
	 * @param device object to receive new settings
	 * @param enable true to enable dhcp, false otherwise
	 * @param password passkey if device is secured
	 * @return has the device acknowledge receiving the message
	 */
	public AddpError setDHCP(AddpDevice device, boolean enable, String password)
	{
		// Follows the same send, receive and error-code path as rebootDevice.
		Message msg = Message.setDHCP(device.getMagicCookie(), device.getMAC(), enable, password);

    	if(msg == null)
    		return AddpError.NO_RESPONSE;
    	
    	byte[] bytes = msg.getBytes();
    	
    	Message newMsg = SendAndRecieve(bytes);
    	
    	AddpDevice newDevice = new AddpDevice(newMsg);
    	
    	return newDevice.getError();
	}
	
	/**
	 * Set network settings
	 * @param device object to be changed
	 * @param ip new ip address for device
	 * @param gateway new gateway address
	 * @param submask new sub mask
	 * @param password device passkey if needed
	 * @return has the device object accepted the new settings
	 */
	public AddpError setNetwork(AddpDevice device, IPAddress ip, IPAddress gateway, IPAddress submask, String password)
	{
		// Follows the same send, receive and error-code path as rebootDevice, with the three
		// addresses carried in the message.
		Message msg = Message.setNetwork(device.getMagicCookie(), device.getMAC(),
				ip, gateway, submask, password);
		
		if(msg == null)
    		return AddpError.NO_RESPONSE;
    	
    	byte[] bytes = msg.getBytes();
    	
    	Message newMsg = SendAndRecieve(bytes);
    	
    	AddpDevice newDevice = new AddpDevice(newMsg);
    	
    	return newDevice.getError();
	}
	
	/**
	 * Sends one datagram and returns the first non-null reply, parsed, without matching it to the
	 * target device; returns null on timeout or any exception.
	 */
	private synchronized Message SendAndRecieve(byte[] bytes)
	{		
		try
		{
			InetAddress broadcast = InetAddress.getByName(
					Globals.BROADCAST_IP.toString());
			
			// init socket.
			_sock.Open(0);
			
			_sock.Send(bytes, bytes.length, broadcast, Globals.BROADCAST_PORT);
				
			// As in the search loop, the deadline is reset after a null receive, so only
			// QUERY_TIMEOUT seconds of silence end the wait.
			long maxRunTime = System.currentTimeMillis() + (Globals.QUERY_TIMEOUT * 1000);
			while(maxRunTime > System.currentTimeMillis())
			{
				if(_sock.Available() == false)
				{
					// wait for a bit and check for max timeout.
					Thread.sleep(100);
					continue;
				}
				
				byte[] data = _sock.Receive();
				
				// filters out; weird and empty / not for me / bad messages.
				if(data != null)
				{
					// parse msg
					Message msg = Message.parse(data);
					
					// Returning from inside try still runs the finally block, so the socket is
					// closed.
					return msg;
				}
				
				// reset maxRunTime.
				maxRunTime = System.currentTimeMillis() + (Globals.QUERY_TIMEOUT * 1000);
			}
			
			return null;
		}
		catch(Exception e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
			
			return null;
		}
		finally
		{
			_sock.Close();
		}
		
	}
	
	/**
	 * Runs the same broadcast-and-collect steps as SearchForDevices on its own thread, also
	 * notifying the listener for each reply.
	 */
	private class Worker extends Thread
	{
		private DeviceFoundListener listener = null;
		
		private AddpDeviceList devices = _devices;
		
		public Worker(DeviceFoundListener l)
		{
			setName("Device hunter");
			
			listener = l;
			
			// Starting in the constructor means the search is running as soon as the object
			// exists.
			start();
		}
		
		@Override
		public void run()
		{
			// Created without a Runnable, so Thread.run does nothing here.
			super.run();
			
			synchronized(AddpClient.this) {
			try
			{
				// parse boradcast ip string address
				InetAddress broadcast = InetAddress.getByName(
						Globals.BROADCAST_IP.toString());
				
				// init socket.
				_sock.Open(0);
				
				// send out messages.
				for(int ii=0; ii<Globals.COOKIES.size(); ++ii)
				{
					// generate new search to be sent out.
					Message msg = Message.newSearch(
							Globals.COOKIES.get(ii), 
							new MACAddress("FF:FF:FF:FF:FF:FF"));
					
					byte[] message = msg.getBytes();
					
					_sock.Send(message, message.length, broadcast, Globals.BROADCAST_PORT);
				}
				
				// collect responses.
				long maxRunTime = System.currentTimeMillis() + (Globals.QUERY_TIMEOUT * 1000);
				while(maxRunTime > System.currentTimeMillis())
				{
					if(_sock.Available() == false)
					{
						Thread.sleep(100);
						continue;
					}
					
					byte[] data = _sock.Receive();
					
					// filters out; weird and empty / not for me / bad messages.
					if(data != null)
					{
						// parse msg
						Message msg = Message.parse(data);
						
						// load msg into AddpDevice
						AddpDevice device = new AddpDevice(msg);
						
						// add device to list.
						devices.put(device.getMAC().toString(), device);
						
						// Called on the worker thread after the device is stored, so getDevices
						// already contains it when the listener runs.
						listener.onFound(device.getMAC().toString(), device);
					}
					
					// reset maxRunTime.
					maxRunTime = System.currentTimeMillis() + (Globals.QUERY_TIMEOUT * 1000);
				}
				
			} catch (Exception e) {
				// Failures are only printed; the listener learns of the end of the search only
				// through onSearchComplete.
				e.printStackTrace();
				
			}finally{
				_sock.Close();	
				
				// Always called, even after an exception, and only once the socket is closed.
				listener.onSearchComplete();
			}
			}
		}
	}
}
