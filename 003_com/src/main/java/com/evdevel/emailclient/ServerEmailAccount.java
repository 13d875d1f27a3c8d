/*
 * Adds one boolean flag to the inherited account settings, stored and returned unchanged; both
 * constructors pass the shared fields up to EmailAccount, and the flag defaults to false.
 */
package com.evdevel.emailclient;

/**
 * An e-mail account with a leave-on-server option.
 */
public class ServerEmailAccount extends EmailAccount {
	
	private boolean leaveOnServer;
	

    public ServerEmailAccount() {
		super();
		leaveOnServer = false;
	}

	public ServerEmailAccount(String accountName, String userName, int port, boolean useSsl, String host, String mailboxName, int timeout, int accountType, boolean leaveOnServer) {
		super(accountName, userName, port, useSsl, host, mailboxName, timeout, accountType);
		this.leaveOnServer = leaveOnServer;
	}
	
	public boolean isLeaveOnServer() {
		return leaveOnServer;
	}

	public void setLeaveOnServer(boolean leaveOnServer) {
		this.leaveOnServer = leaveOnServer;
	}
	
  	
}
