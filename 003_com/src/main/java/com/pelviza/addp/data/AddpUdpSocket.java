/*
 * Opens one UDP socket per local IPv4 address and merges what they receive into one queue. Each
 * socket is bound to a system-chosen port and gets a listener thread that copies each datagram
 * into the shared _incomming queue. Send pushes a datagram out through every socket, and Receive
 * takes from the queue without blocking. Close clears the shared _running flag, waits for the
 * listeners, then closes the sockets. Open calls Close first, so Open, Send or Receive, then Close
 * can repeat on one object.
 */
package com.pelviza.addp.data;

import com.pelviza.addp.utils.Globals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AddpUdpSocket {

	private List<DatagramSocket> _sockets = null;
	/**
	 * Shared queue that the listener threads fill and Receive drains; each entry is one datagram's
	 * payload, copied to its exact length.
	 */
	private BlockingQueue<byte[]> _incomming = new LinkedBlockingQueue<byte[]>();
	/**
	 * Shared stop flag read by every listener thread; volatile so that Close's write is seen by
	 * threads that check it between receive timeouts.
	 */
	private volatile boolean _running = true;
	
	public Boolean Open(int port)
	{
		// Closing first means a second Open never leaves earlier sockets or listener threads
		// running next to the new ones.
		Close();
		try {
			_sockets = new LinkedList<DatagramSocket>();
			_incomming = new LinkedBlockingQueue<byte[]>();
			// Requests to a loopback target (a device on this host) go out from the loopback
			// address, and only from there; any other target from every non-loopback address.
			boolean toLoopback = InetAddress.getByName(Globals.BROADCAST_IP.toString()).isLoopbackAddress();
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements())
			{
				NetworkInterface iface = interfaces.nextElement();
				Enumeration<InetAddress> addresses = iface.getInetAddresses();
				while (addresses.hasMoreElements())
				{
					InetAddress addy = addresses.nextElement();
					if (addy.isLoopbackAddress() != toLoopback) continue;
					if (addy instanceof Inet6Address) continue; // IPv6 addresses are skipped
					else
					{
						// Created unbound so the reuse-address option can be set before bind; port
						// 0 lets the system pick a free local port for each address.
						DatagramSocket sock = new DatagramSocket(null);
						_sockets.add(sock);
						sock.setReuseAddress(true);
						sock.bind(new InetSocketAddress(addy, 0));
						// Reset here because an earlier Close left it false, which would make the
						// new listener exit at once.
						_running = true;
						new Thread(new SocketListener(sock), "AddpUDPSocket: " + addy.toString()).start();
					}
				}
			}
		} catch (SocketException e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			// On failure, any sockets already opened in this call are closed, so the object is
			// back in the not-open state.
			Close();
			return false;
		} catch (Exception e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
			Close();
			return false;
		}
		return true;
	}
	
	@Override
	protected void finalize() throws Throwable {
		Close();
		super.finalize();
	}
	
	public void Close()
	{
		if (_sockets == null) return;
		
		_running = false;
		
		try {
			// Gives listeners time to see the flag. Each wakes at least every 100 ms from its
			// receive timeout, so 500 ms spans several checks before their sockets are closed.
			Thread.sleep(500);
		} catch (InterruptedException e1) {
			
			e1.printStackTrace();
		}
		
		for (DatagramSocket sock : _sockets)
		{
			sock.disconnect();
			sock.close();
		}
		_sockets.clear();
		// Null is the not-open marker that Send, Available and Close check.
		_sockets = null;
	}
	
	
	public void Send(byte[] msg, int length, InetAddress broadcast, int port) throws Exception
	{
		if (_sockets == null) throw new Exception("Error, must call open first."); 
		// The same datagram goes out once per bound address, so a host with two IPv4 addresses
		// sends it twice.
		for (DatagramSocket sock : _sockets)
		{
			DatagramPacket dgram = new DatagramPacket(msg, length, broadcast, port);
			sock.send(dgram);
		} 
	}
	
	public Boolean Available() throws Exception
	{
		if (_sockets == null) throw new Exception("Error, must call open first.");
		if (_incomming.size() > 0) return true;
		return false;
	}
	
	public byte[] Receive()
	{
		// Checking the size first keeps take from blocking on an empty queue; null is returned in
		// that case.
		if (_incomming.size() == 0) return null; // if nothing is incomming don't block
		
		try {
			return _incomming.take();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private class SocketListener implements Runnable
	{
		private DatagramSocket _socket;
		
		public SocketListener(DatagramSocket socket)
		{
			_socket = socket;
		}
	
		@Override
		public void run() {
			// Reused for every datagram, which is why each one is copied out below; datagrams
			// larger than 7 KiB are cut to this size.
			byte[] buff = new byte[7 * 1024];
			DatagramPacket packet = new DatagramPacket(buff, buff.length);
			try {
				// The timeout makes receive return regularly so the loop can recheck _running; the
				// timeout exception lands in the outer catch and the loop goes on.
				_socket.setSoTimeout(100);
			} catch (SocketException e2) {
				e2.printStackTrace();
			}
			
			while (_running)
			{
				try
				{
					try {
						_socket.receive(packet);
					} catch (SocketException e) {
						System.err.println("Socket error while trying to read from Datagram Socket");
						e.printStackTrace();
						// A closed socket throws here on each pass until Close's flag change ends
						// the loop.
						continue;
					}
					// Zero-length datagrams are dropped rather than queued as empty arrays.
					if (packet.getLength() == 0) continue;
					byte[] data = new byte[packet.getLength()];
					System.arraycopy(buff, 0, data, 0, data.length);
					_incomming.put(data);
				}
				catch (Throwable t) {}
			}
		}
	};
}
