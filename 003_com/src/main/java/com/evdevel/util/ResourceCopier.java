package com.evdevel.util;

import com.evdevel.AbstractApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.logging.Level;

/**
 * Static class, it's purpose is to provide utility methods for copying files from one location to another
 * 
 */
public class ResourceCopier
{

	/**
	 * Copies a resource file to a given location.
	 * 
	 * @param inFilePath - path of the resource to be copied.
	 * @param outFilePath - Full path of the file that will be written.
	 * @param readFromJar - boolean value which represents if the file is in a jar, or beside the jar executable.
	 * @param jarPath - the path to the main jar in which the file resides.
	 * @param outSubDirectoryPath - subdirectory in which the file will be copied.
	 * @param resPrefix - prefix of resource files folders.
	 */
	public static void copyResource(String inFilePath, String outFilePath, boolean readFromJar, String jarPath,
			String outSubDirectoryPath, String resPrefix)
	{

		if (inFilePath == null || outFilePath == null)
			return;

		InputStream in = null;
		FileOutputStream out = null;

		// The jar lookup is tried first and the system class path only when it finds nothing. A
		// resource found in neither place copies nothing.
		URL url = AbstractApplication.GetURLOfImageFromJar(inFilePath, readFromJar, jarPath, outSubDirectoryPath,
				resPrefix);

		// If cannot find file as a resource, look into the classpath.
		if (url == null)
			url = ClassLoader.getSystemResource(inFilePath);
		// if inFileName is not a resource, nor in the current path
		if (url == null)
			return;

		File outputFile = new File(outFilePath);

		if (outputFile.getParentFile() != null)
		{
			// Missing parent folders are created. A failure here shows up only when the output
			// stream is opened.
			outputFile.getParentFile().mkdirs();
		}

		final byte[] buf = new byte[512];

		try
		{
			in = url.openStream();
			out = new FileOutputStream(outFilePath);

			int len = 0;
			// read returns -1 at the end of the stream. Each pass moves at most 512 bytes.
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}
		}
		catch (IOException ioEx)
		{
			// After an I/O error the output file may be left partly written, and the error is only
			// logged.
			AbstractApplication.log(Level.INFO, "Error while copying from jar file: " + inFilePath, ioEx);
		}
		finally
		{
			// Each stream is closed in its own try, so a failure closing out still lets in be
			// closed.
			try
			{
				if (out != null)
					out.close();
			}
			catch (IOException ignoreEx)
			{
			}
			try
			{
				if (in != null)
					in.close();
			}
			catch (IOException ignoreEx)
			{
			}
		}
	}
}
