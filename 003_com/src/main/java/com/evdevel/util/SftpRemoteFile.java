package com.evdevel.util;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;

/**
 * A file of an SFTP listing, as the FTP browser shows it.
 */
public class SftpRemoteFile implements FileEntry {

	private String name;

	private SftpATTRS attrs;

	public SftpRemoteFile(ChannelSftp.LsEntry entry) {
		this.name = entry.getFilename();
		this.attrs = entry.getAttrs();
	}

	public String GetName() {
		return name;
	}

	public boolean IsFolder() {
		return attrs.isDir();
	}

	public boolean IsSymbolicLink() {
		return attrs.isLink();
	}

	public boolean IsFile() {
		// A link counts as neither a folder nor a file.
		return !attrs.isDir() && !attrs.isLink();
	}

	public long GetSize() {
		return attrs.getSize();
	}

	/** The modification time in milliseconds. */
	public long GetTime() {
		// SFTP gives the time in seconds. Multiplying by 1000L makes the product a long, so it
		// can't overflow an int: 1,000,000,000 s becomes 1,000,000,000,000 ms.
		return attrs.getMTime() * 1000L;
	}

	public String toString() {
		return name;
	}
}
