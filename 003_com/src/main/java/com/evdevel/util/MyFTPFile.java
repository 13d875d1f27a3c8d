/*
 * Wraps a commons-net FTPFile so that FTP listings can be handled through FileEntry, mapping the
 * capitalised accessors onto the FTPFile getters.
 */
package com.evdevel.util;

import org.apache.commons.net.ftp.FTPFile;

/**
 * A file of an FTP listing, as the FTP browser shows it.
 */
public class MyFTPFile extends FTPFile implements FileEntry {

	public static final long serialVersionUID = 1111111;

	public MyFTPFile() {
		super();
	}

	/** A copy of a file of a listing. */
	public MyFTPFile(FTPFile file) {
		super();
		setName(file.getName());
		setType(file.getType());
		setSize(file.getSize());
		setTimestamp(file.getTimestamp());
		setLink(file.getLink());
		setRawListing(file.getRawListing());
		setUser(file.getUser());
		setGroup(file.getGroup());
		setHardLinkCount(file.getHardLinkCount());
		// Copies the whole grid of permissions: each access class, from user to world, against
		// read, write and execute.
		for (int access = USER_ACCESS; access <= WORLD_ACCESS; access++) {
			for (int permission = READ_PERMISSION; permission <= EXECUTE_PERMISSION; permission++) {
				setPermission(access, permission, file.hasPermission(access, permission));
			}
		}
	}

	public String GetName() {
		return getName();
	}

	public boolean IsFolder() {
		return isDirectory();
	}

	public boolean IsSymbolicLink() {
		return isSymbolicLink();
	}

	public boolean IsFile() {
		return isFile();
	}

	public long GetSize() {
		return getSize();
	}

	public long GetTime() {
		// A file listed without a timestamp reports a time of 0.
		return getTimestamp() == null ? 0 : getTimestamp().getTimeInMillis();
	}

	/**
	 * Gives the name alone, so a list that shows these entries shows file names.
	 */
	public String toString() {
		return getName();
	}
}
