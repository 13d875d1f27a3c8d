/*
 * Declares the remote-server operations that FileUploader delegates to; ConnectionFactory returns
 * an FtpConnection or SftpConnection behind this type.
 */
package com.evdevel.util;

import com.jcraft.jsch.SftpException;

import java.io.File;
import java.util.ArrayList;

public interface RemoteTransport
{

	public abstract void connect() throws Exception;

	public abstract void keepAlive() throws Exception;

	public abstract void createDirectory(String remotePath) throws Exception;

	public abstract void deleteFile(String remotePath) throws Exception;

	public abstract void changeDirectory(String remotePath) throws Exception;

	public abstract void finish() throws Exception;

	public abstract boolean exists(String path) throws Exception;

	public abstract String getRemoteDirectory();

	/**
	 * uploadFile is given the uploader's filter, which may be null, and the complete remote target
	 * path: the directory plus the file path relative to the local root.
	 */
	public abstract void uploadFile(File local, Validator filter, String remotePath) throws Exception;

	public abstract void disconnect();

	public abstract ArrayList listFiles() throws Exception;

	public abstract ArrayList listFilesIn(String path) throws Exception;

	public abstract boolean isDirectory(String item) throws Exception;

	/**
	 * close declares the JSch SftpException rather than Exception.
	 */
	public abstract void close() throws SftpException;

	public abstract void quit() throws Exception;

}
