/*
 * Holds one set of server settings (host, port, log level and the ordered rule strings) as a value
 * that can be copied and compared. The copy constructor gives the copy its own rule list, and
 * equality and hashing compare the rules through their joined text, so two snapshots can be
 * compared to spot unsaved edits.
 */
package com.evdevel.awrserver.server;

import java.util.Objects;
import java.util.Vector;

class ServerConfigSnapshot
{
	private String host = null;
	private int port = -1;
	private String logLevel = null;
	private Vector rules;
	
	ServerConfigSnapshot(String host, int port, String logLevel, Vector rules)
	{
		this.host = host;
		this.port = port;
		this.logLevel = logLevel;
		this.rules = rules;
	}
	
	ServerConfigSnapshot(ServerConfigSnapshot snapshot)
	{
		this.host = snapshot.host;
		this.port = snapshot.port;
		this.logLevel = snapshot.logLevel;
		// Copies the list but not its strings, so adding, removing or reordering rules in the
		// source later does not change this copy.
		this.rules = snapshot.rules == null ? null : new Vector(snapshot.rules);
	}
	
	String getHost() { return host; }
	
	void setHost(String host) { this.host = host; }
	
	int getPort() { return port; }
	
	void setPort(int port) { this.port = port; }
	
	String getLogLevel() { return logLevel; }
	
	void setLogLevel(String logLevel) { this.logLevel = logLevel; }
	
	private String joinRules()
	{
		StringBuffer buffer = new StringBuffer();
		
		// A null list joins to an empty string, so a null rule list and an empty one count as
		// equal.
		for (int i = 0; rules != null && i < rules.size(); i++)
		{
			// Each rule is followed by ";", so ["ALLOW *", "DISALLOW 10.2.2.*"] gives "ALLOW
			// *;DISALLOW 10.2.2.*;".
			buffer.append(rules.get(i)).append(";");
		}
		
		return buffer.toString();
	}
	
	Vector getRules() { return rules; }
	
	void setRules(Vector rules) { this.rules = rules; }
	
	boolean isValid()
	{
		// A port of -1 is the field's unset default, so a snapshot with that port is not valid.
		return host != null && port != -1 && logLevel != null;
	}
	
	public boolean equals(Object another)
	{
		if (another instanceof ServerConfigSnapshot)
		{
		    ServerConfigSnapshot objAnother = (ServerConfigSnapshot)another;		    
		    return Objects.equals(host, objAnother.host)
		        && port == objAnother.port
		        && Objects.equals(logLevel, objAnother.logLevel)
		        && joinRules().equals(objAnother.joinRules());
		}
		
		return false;
	}
    
    public int hashCode()
    {
        int result = 7;
        result = 31 * result + (host == null ? 0 : host.hashCode());
        // Equal ports always give the same value here, which keeps hashCode consistent with
        // equals.
        result = 31 * result + (port == -1 ? 0 : port);
        result = 31 * result + (logLevel == null ? 0 : logLevel.hashCode());
        result = 31 * result + joinRules().hashCode();
        
        return result;
    }
	
	public String toString()
	{		
		StringBuffer buffer = new StringBuffer();
		buffer.append(host).append(" ");
		buffer.append(port).append(" ");
		buffer.append(logLevel).append(" ");
		buffer.append(joinRules());
		
		return buffer.toString();
	}
}
