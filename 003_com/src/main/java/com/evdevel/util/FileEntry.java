/*
 * Describes a file system entry by name, kind, size and time.
 */
package com.evdevel.util;

public interface FileEntry {
	public String GetName();
	
	public boolean IsFolder();
	
	public boolean IsSymbolicLink();
	
	public boolean IsFile();
	
	public long GetSize();
	
	public long GetTime();
}
