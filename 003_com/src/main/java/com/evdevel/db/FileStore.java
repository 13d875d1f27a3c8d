package com.evdevel.db;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * File operations addressed by name or path strings.
 */
public interface FileStore {

	/**
	 * These calls report failures as IO exceptions instead of return values.
	 */
	void writeFile(String table) throws FileNotFoundException, IOException;

	boolean exists2(String file);

	ArrayList filterNames(ArrayList files);

	void deleteFile(String file) throws IOException;

	void createFile(String file) throws FileNotFoundException, IOException;

	boolean isDirectory2(String file);

	void copyFile(String file) throws IOException;

}
