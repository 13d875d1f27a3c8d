/*
 * Detects how many other instances of the application are running on the local network and exits
 * when too many answer. startBroadcastCheck picks a port by application type and starts a
 * BroadcastThread. That thread joins a multicast group on each interface that allows it, sends the
 * MD5 hash of a seed, and collects distinct non-local hosts whose 64-character replies combine the
 * hash of a fixed marker with the hash of the seed. Below the threshold, the same thread stays in
 * listenForPeers answering other instances' probes; at or above it, the application logs, disables
 * its UI, shows a dialog and exits. The static listener state lets a later check stop the previous
 * listener and wait until its socket is closed.
 */
package com.evdevel.discovery;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.userlogger.UserLogger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.logging.Level;

public class RunningInstanceDetector 
{
	private static final String multicastGroupAddress = "224.0.0.255";
	private static final String runningProbe = "IAmRunning";
	private static final int probeAttempts = 3;
	private static final int retryDelayMillis = 200;
	/**
	 * Set on each startBroadcastCheck call and shared by the sending and listening code. Instances
	 * of different application types use different ports and so do not see each other.
	 */
	private static int port;
	private static final int primaryPort = 59177;
	private static final int secondaryPort = 59187;
	
	/**
	 * Asks any previous listener to stop; that thread notices within one 500 ms receive timeout.
	 * If the network interfaces cannot be listed, no check runs and the method returns quietly.
	 */
	public static void startBroadcastCheck(String probeMd5, int numberOfClients)
	{
		if(listener != null) //there's a waiting discovery thread from a previous call to this method
			listener.running = false;
		
		port = AbstractApplication.GetApplicationType() == 0 ? 
			primaryPort : secondaryPort;
		
		Enumeration nifs;
		try
		{
			nifs = NetworkInterface.getNetworkInterfaces();
		}
		catch (SocketException e)
		{
			return;
		}
		BroadcastThread toRun = new BroadcastThread(probeMd5, numberOfClients, multicastGroupAddress, nifs);
		toRun.start();
	}
	
	/**
	 * Valid only when the reply is exactly 64 characters, starts with the hash of the running
	 * marker and ends with the hash of this seed. This filters out other traffic on the same port.
	 */
	private static boolean isValidResponse(byte[] data, String probeMd5)
	{
		String resp = new String(data);
		return resp.length() == 64 && resp.endsWith(AbstractApplication.getStringMD5(probeMd5)) && 
			resp.startsWith(AbstractApplication.getStringMD5(runningProbe));
	}
	
	private static void unusedHook() 
	{
		
	}
	private static ListenerState listener;
	/**
	 * Loops until waitThreadState.running is cleared, waking every 500 ms to check it. An incoming
	 * probe whose 32-byte content equals this seed's hash is answered straight to the sender's
	 * address with the marker hash followed by the seed hash. On exit it closes the socket and
	 * sets done on the static listener, which a later BroadcastThread polls before opening its own
	 * socket.
	 */
	public static void listenForPeers(String probeMd5, MulticastSocket socket, InetAddress groupAddress, ListenerState waitThreadState, HashSet localAddresses) 
	{
		try
		{
			byte[] probeData = new byte[32];
			DatagramPacket probePacket = new DatagramPacket(probeData, probeData.length, groupAddress, port);
			String probeMd5Hash = AbstractApplication.getStringMD5(probeMd5);
			String expectedReplyHash = AbstractApplication.getStringMD5(runningProbe) + probeMd5Hash;
			socket.setSoTimeout(500);
			while(waitThreadState.running)
			{
				try
				{
					socket.receive(probePacket);
					// 64-byte packets are replies meant for a checking instance, and packets from
					// local addresses are this machine's own probes.
					if(probePacket.getLength() == 64 || localAddresses.contains(probePacket.getAddress().getHostAddress()))
						continue;//skip replies and packets sent from this machine
					if(new String(probePacket.getData()).equals(probeMd5Hash))
					{
						byte[] replydata = expectedReplyHash.getBytes();
						DatagramPacket reply = new DatagramPacket(replydata, replydata.length, probePacket.getAddress(), port);
						socket.send(reply);
					}
				}
				catch(IOException e){/*Swallow - keep listening*/}
				catch(Throwable t)
				{
					AbstractApplication.log(Level.INFO, "Cannot respond to broadcast" + t.getMessage(), t);
				}
			}
		}
		catch(Exception e)
		{
			AbstractApplication.log(Level.INFO, "Exception occured while running broadcast listener thread: " + e.getMessage(), e);
		}
		if(socket != null)
		{
			try
			{
				socket.close();
			}
			catch(Throwable t){}
		}
		listener.done = true;
	}
	
	/**
	 * startBroadcastCheck clears running to stop the listener; done is set once the listener's
	 * socket is closed.
	 */
	static class ListenerState
	{
		boolean running = true;
		boolean done = false;
	}
	
	public static class BroadcastThread extends GroupThread
	{
		private String seed;
		private int threshold;
		private String groupAddress;
		private HashSet localAddresses;
		private Enumeration interfaces;
		
		public BroadcastThread(String seed, int numClients, String group, Enumeration interfaces)
		{
			this.seed = seed;
			this.threshold = numClients;
			this.groupAddress = group;
			this.localAddresses = new HashSet();
			this.interfaces = interfaces;
		}
		
		public void run()
		{
			// Any exception here, such as failing to open the socket, ends this thread silently,
			// with neither listening nor exiting.
			try
			{ 
				//Wait for the listener thread to be done from a previous call
				if(listener != null)
					while(!listener.done)
						Thread.sleep(retryDelayMillis);
				
				//Initialize multicast
				MulticastSocket socket = new MulticastSocket(port);
				socket.setLoopbackMode(true); //do not receive our own broadcasts
				InetAddress group = InetAddress.getByName(groupAddress);
				InetSocketAddress saddr = new InetSocketAddress(group, port);
				StringBuffer sb = new StringBuffer();
				while(interfaces.hasMoreElements())
				{
					NetworkInterface nif = (NetworkInterface) interfaces.nextElement();
					// Addresses are recorded only for interfaces that joined the group, because a
					// failing joinGroup skips the rest of this block. The leading slash of
					// InetAddress.toString is removed to match the form getHostAddress returns.
					try
					{
						socket.joinGroup(saddr, nif);
						Enumeration addresses = nif.getInetAddresses();
						sb.append(nif.getDisplayName() + "[");
						while(addresses.hasMoreElements())
						{
							String addr = addresses.nextElement().toString();
							if(addr.startsWith("/"))
								addr = addr.substring(1);
							localAddresses.add(addr);
							sb.append(addr);
							sb.append(",");
						}
						sb.append("]\n");
					}
					catch(Throwable t){/* Some of the devices will not allow us to join the multicast group*/}
				}
				AbstractApplication.log(Level.FINE, "Joined broadcast: " + sb.toString());
				
				//Send probe
				byte[] startData = AbstractApplication.getStringMD5(seed).getBytes();
				DatagramPacket data = new DatagramPacket(startData, startData.length, group, port);
				socket.send(data);
				
				//Receive responses
				HashSet respondingHosts = new HashSet();
				int attempts = 0;
				// Only timeouts advance attempts, so the loop ends after three 200 ms windows with
				// no packet, or earlier once threshold distinct hosts have replied. For example,
				// with threshold 2, valid replies from two different hosts break out at once;
				// repeated replies from one host count once, because the set ignores duplicates.
				socket.setSoTimeout(retryDelayMillis);
				while(attempts < probeAttempts)
				{
					byte[] request = new byte[64];
					DatagramPacket p = new DatagramPacket(request, request.length);
					try
					{
						socket.receive(p);
						if(p.getLength() != 64)
							continue;
						if(!localAddresses.contains(p.getAddress().getHostAddress()))
							if(isValidResponse(p.getData(), seed)) //just in case some other broadcast on the same port exists
								respondingHosts.add(p.getAddress().getHostAddress());
						if(respondingHosts.size() >= threshold)
							break;
					}
					//We have timed out
					catch(SocketTimeoutException e)
					{
						attempts ++;
					}
				}
				
				// The socket stays open here. listenForPeers takes it over and closes it when told
				// to stop.
				if(respondingHosts.size() < threshold)
				{
					//Not too many instances: keep listening and answer the probes of other instances
					listener = new ListenerState();
					RunningInstanceDetector.listenForPeers(seed, socket, group, listener, localAddresses);
					return;
				}
				socket.close();
				
				String msg = "The application could not start (too many clients running): " + respondingHosts.toString() + 
					" responded to broadcast. Localhost is:" + localAddresses;
				AbstractApplication.log(Level.INFO, msg); 
				UserLogger.getInstance().logEvent(2, 4, msg);
				if(AbstractApplication.ShowUI())
				{
					if (AbstractUserInterface.isUiEnabled())
					{
						AbstractUserInterface.setUiEnabled(false);
					}
					AbstractApplication.ShowTooManyUsersRunningDialog(threshold, true);
				}
				unusedHook();
				AbstractApplication.Exit(0);
			}
			catch (Exception e)
			{
				
			}
		}
	}
}
