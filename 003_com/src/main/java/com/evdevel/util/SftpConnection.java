/*
 * Implements RemoteTransport over SFTP with JSch. The constructor prepares a password session;
 * connect opens it with the connect timeout, opens an "sftp" channel, applies the socket timeout
 * and records the remote home directory. Later calls share that one channel and pass paths through
 * toRemotePath, which makes them relative to the channel's current directory. close returns the
 * channel to the recorded home directory.
 */
package com.evdevel.util;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;

public class SftpConnection implements RemoteTransport {
	private Session session ;
	private ChannelSftp channel ;
	
	private int connectTimeout ;
	private int socketTimeout ;
	
	private String homeDirectory ;
	
	public SftpConnection(String host, int port, String user, String password, int connectTimeout, int socketTimeout, int majorVersion, int minorVersion) {
		try {
			session = new JSch().getSession(user, host, port) ;
		} catch (JSchException e) { }
		
		// prevent SFTP to check on host key
		session.setConfig("StrictHostKeyChecking", "no");
		session.setPassword(password);
			
		this.connectTimeout = connectTimeout ;
		this.socketTimeout = socketTimeout ;
	}
	
	@Override
	public void connect() throws Exception {
		try {
			// Order matters: a channel can only be opened on a connected session, and
			// homeDirectory is read only once the channel is connected.
			session.connect (connectTimeout) ;
			Channel channel = session.openChannel ("sftp") ;
			channel.connect() ;
			this.channel = (ChannelSftp) channel ;
			session.setTimeout (socketTimeout) ;
			
			homeDirectory = this.channel.realpath (".") ;
					
		} catch (JSchException e) {
			// JSch failures are wrapped in FTPException, so callers handle a single exception
			// type.
			throw new FTPException (e) ;
		}
	}
	
	@Override
	public void keepAlive() {
		if (session.isConnected()) {
			session.disconnect() ;
		}
	}
	public boolean isConnected() {
		return channel != null && channel.isConnected () && session !=null && session.isConnected() ;
	}
	@Override
	public void createDirectory(String directoryName) throws Exception {
		channel.cd (toRemotePath (directoryName)) ;
	}
	public String getCurrentDirectory() throws Exception {

		return channel.pwd() ;
	}
	@Override
	public void deleteFile(String fileName) throws Exception {
		channel.rmdir (toRemotePath (fileName)) ;
	}
	@Override
	public void changeDirectory(String directoryName) throws Exception {
		channel.rm (toRemotePath (directoryName)) ;
	}
	@Override
	public void finish() throws Exception {
		session.disconnect() ;
	}
	@Override
	public boolean exists(String path) throws Exception {
		path = toRemotePath (path) ;
		if (!remotePathExists(path)) {
			channel.mkdir (path) ;
			return true ;
		}
		return false;
	}
	@Override
	public String getRemoteDirectory() {
		return "OK" ;
	}
	@Override
	public void disconnect() {		
	}
	
	@Override
	public void uploadFile (final File file, final Validator validator, final String remotePath) throws Exception {
		// The remote target is "." plus the given path, so "/docs/a.txt" becomes "./docs/a.txt",
		// relative to the current remote directory. Mode 0 is JSch's overwrite mode.
		channel.put (file.getAbsolutePath(), "." + remotePath, 0) ;
	}	
	public InputStream download (final String file) throws Exception {
		return channel.get (file) ;
	}
	/**
	 * Strips one leading slash, so "/docs/a" becomes "docs/a", resolved from the current
	 * directory. Null or an empty result becomes ".".
	 */
	private String toRemotePath (String path) {
		if (path==null) {
			return "." ;
		}
		if (path.startsWith("/")) {
			path =path.substring (1) ;
		}
		if (path.length()==0) {
			path="." ;
		} 
		return path ;
	}
	
	/**
	 * stat throws SftpException for a missing path, and that exception is turned into false here.
	 */
	private boolean remotePathExists (String dir) throws Exception {
		try {
			return channel.stat (dir)!=null ;
		} catch (SftpException e) {}
		return false ;
	}
	
	@Override
	public boolean isDirectory (String path) throws Exception {
		close() ;
		channel.cd (toRemotePath (path)) ;
		// Calls close first, so the cd starts from the home directory. cd throws if the path
		// cannot be entered, so this returns true or throws and never returns false.
		return true ;
	}
	
	@Override
	public ArrayList  listFilesIn (String path) throws Exception {
		if (path!=null) {
			isDirectory (path) ;
		}
		Vector files = channel.ls (".") ;
		// A listing with no entries yields null, while one that holds only "." and ".." yields an
		// empty list.
		if (files == null || files.size () == 0) {
			return null ;
		}
		ArrayList result = new ArrayList () ;
		for(Object file : files)
	      {
			String fileName = ((ChannelSftp.LsEntry) file).getFilename() ;
			if (!fileName.equals (".") && !fileName.equals ("..")) {
				result.add (new SftpRemoteFile ((ChannelSftp.LsEntry) file)) ;
			}
	      }
		return result ;
	}
	
	@Override
	public ArrayList  listFiles () throws Exception {
		return listFilesIn (null) ;
	}
	
	@Override
	public void      close() throws SftpException  {
		channel.cd (homeDirectory) ;
	}
	public void      quit () throws Exception {
		channel.cd ("..") ;
	}
}
