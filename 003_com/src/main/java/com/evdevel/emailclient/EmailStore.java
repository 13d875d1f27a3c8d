package com.evdevel.emailclient;

import com.evdevel.AbstractApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

/**
 * The local store of the e-mail client: the messages of each mail folder (the inboxes, Sent and
 * Trash), kept as one file per message under the application's e-mail storage folder.
 * <p>
 * A message is known by its id (EmailMessage.getId(), the key the client gives it); its file name
 * is the MD5 of that key. The file holds the message's fields, headers and body lines.
 */
public class EmailStore
{
	/**
	 * Only files with this ending are treated as messages; anything else in a folder is ignored.
	 */
	private static final String FILE_EXTENSION = ".msg";
	private static final String LINE_SEPARATOR = "\n";

	/**
	 * Only static methods, all synchronized on the class, so no two store operations interleave
	 * within this process.
	 */
	private EmailStore()
	{
	}

	/**
	 * Messages are fetched from the server only into an inbox.
	 */
	public static boolean isFetchRequired(MailFolder folder)
	{
		int type = folder.getFolderType();
		// Every type other than Sent and Trash counts as an inbox, so a new folder type is fetched
		// into by default.
		return type != MailFolder.TYPE_SENT && type != MailFolder.TYPE_TRASH;
	}

	/**
	 * Stores a received message in the folder.
	 */
	public static synchronized void storeMessage(MailFolder folder, EmailMessage message)
	{
		File dir = getFolderDirectory(folder);
		// The folder is created on the first store. If that fails, the message is dropped with
		// only a log line and the caller is not told.
		if (!dir.isDirectory() && !dir.mkdirs())
		{
			AbstractApplication.log(Level.INFO, "Could not create the e-mail folder " + dir.getAbsolutePath());
			return;
		}
		// The file name comes from the id alone, so storing the same id again replaces the earlier
		// file.
		writeMessage(getMessageFile(dir, message.getId()), message);
	}

	/**
	 * Stores a message the user sent: it is kept as already read.
	 */
	public static synchronized void storeEmail(MailFolder folder, EmailMessage message)
	{
		// The read state is not written to the message file. loadMessages takes it from this flag,
		// so the flag must be set here.
		message.setRead(true);
		AbstractApplication.GetApplicationStorage().setBoolean(EmailClient.READ_FLAG_KEY + message.getId(), true);
		storeMessage(folder, message);
	}

	/**
	 * The messages of the folder, with their bodies; the read state comes from the read flags the
	 * client keeps in the application storage.
	 */
	public static synchronized Vector loadMessages(MailFolder folder)
	{
		Vector messages = new Vector();
		File[] files = listMessageFiles(folder);
		for (int i = 0; i < files.length; i++)
		{
			EmailMessage message = readMessage(files[i]);
			// A file that cannot be read or has no id is skipped.
			if (message == null)
				continue;
			message.setRead(AbstractApplication.GetApplicationStorage().getBoolean(
					EmailClient.READ_FLAG_KEY + message.getId(), false));
			messages.add(message);
		}
		return messages;
	}

	/**
	 * The ids of the messages kept in the folder.
	 */
	public static synchronized HashSet loadMessageKeys(MailFolder folder)
	{
		HashSet keys = new HashSet();
		File[] files = listMessageFiles(folder);
		for (int i = 0; i < files.length; i++)
		{
			Properties fields = readFields(files[i]);
			if (fields != null)
				keys.add(fields.getProperty("id"));
		}
		return keys;
	}

	/**
	 * The ids of the messages kept in all the given folders.
	 */
	public static synchronized HashSet collectMessageKeys(ArrayList folders)
	{
		HashSet keys = new HashSet();
		for (int i = 0; i < folders.size(); i++)
			keys.addAll(loadMessageKeys((MailFolder) folders.get(i)));
		return keys;
	}

	/**
	 * Moves a message from one folder to another.
	 */
	public static synchronized void moveMessage(MailFolder fromFolder, MailFolder toFolder, EmailMessage message)
	{
		// The source must already exist as a file; otherwise nothing is moved.
		File from = getMessageFile(getFolderDirectory(fromFolder), message.getId());
		if (!from.isFile())
			return;
		EmailMessage stored = readMessage(from);
		if (stored == null)
			return;
		// The copy is written from the stored file, not from the message passed in.
		storeMessage(toFolder, stored);
		Properties copy = readFields(getMessageFile(getFolderDirectory(toFolder), stored.getId()));
		// The source is removed only after the copy reads back with the same body. If the copy
		// fails, the message stays in the source folder.
		if (copy == null || !copy.getProperty("body", "").equals(join(stored.getBody(null))))
			return;
		if (!from.delete())
			AbstractApplication.log(Level.INFO, "Could not remove the moved e-mail " + from.getAbsolutePath());
	}

	/**
	 * Deletes the messages in Trash.
	 */
	public static synchronized void emptyTrash()
	{
		File[] files = listMessageFiles(MailFolder.getTrashFolder());
		for (int i = 0; i < files.length; i++)
		{
			// A file that cannot be deleted is logged and the rest are still deleted.
			if (!files[i].delete())
				AbstractApplication.log(Level.INFO, "Could not delete the e-mail " + files[i].getAbsolutePath());
		}
	}

	/**
	 * The body of a message kept in the folder, its lines joined by line breaks; empty when the
	 * folder does not hold it.
	 */
	public static synchronized String fetchBody(MailFolder folder, EmailMessage message)
	{
		// No folder selected gives an empty body.
		if (folder == null)
			return "";
		File file = getMessageFile(getFolderDirectory(folder), message.getId());
		Properties fields = file.isFile() ? readFields(file) : null;
		if (fields == null)
			return "";
		return fields.getProperty("body", "");
	}

	/**
	 * Sent and Trash have one folder each; an inbox has one for each account (its type, server
	 * and user).
	 */
	static File getFolderDirectory(MailFolder folder)
	{
		int type = folder.getFolderType();
		String name;
		if (type == MailFolder.TYPE_SENT || type == MailFolder.TYPE_TRASH)
			name = Integer.toString(type);
		else
			name = type + "_" + AbstractApplication.getStringMD5(folder.getDomain().toLowerCase() + "\t"
					+ folder.getLocalPart().toLowerCase());
		return new File(AbstractApplication.GetStoreEmailFolder(), name);
	}

	private static File getMessageFile(File dir, String id)
	{
		// The id is hashed, so its characters never appear in the file name.
		return new File(dir, AbstractApplication.getStringMD5(id) + FILE_EXTENSION);
	}

	/**
	 * No folder (nothing selected in the client) holds no messages.
	 */
	private static File[] listMessageFiles(MailFolder folder)
	{
		if (folder == null)
			return new File[0];
		File[] files = getFolderDirectory(folder).listFiles();
		// listFiles gives null when the folder does not exist yet or cannot be read.
		if (files == null)
			return new File[0];
		ArrayList messages = new ArrayList();
		for (int i = 0; i < files.length; i++)
		{
			if (files[i].isFile() && files[i].getName().endsWith(FILE_EXTENSION))
				messages.add(files[i]);
		}
		return (File[]) messages.toArray(new File[messages.size()]);
	}

	private static void writeMessage(File file, EmailMessage message)
	{
		Properties fields = new Properties();
		fields.setProperty("id", message.getId());
		fields.setProperty("from", nonNull(message.getFrom()));
		fields.setProperty("to", nonNull(message.getTo()));
		fields.setProperty("cc", nonNull(message.getCc()));
		fields.setProperty("priority", nonNull(message.getPriority()));
		fields.setProperty("subject", nonNull(message.getSubject()));
		fields.setProperty("date", nonNull(message.getDateString()));
		fields.setProperty("julianDay", Integer.toString(message.getJulianDay()));
		fields.setProperty("timeSeconds", Integer.toString(message.getTimeSeconds()));
		fields.setProperty("index", Integer.toString(message.getIndex()));
		fields.setProperty("size", Integer.toString(message.getSize()));
		// uid and headers are written only when present. readMessage then leaves headers unset and
		// uid null.
		if (message.getUid() != null)
			fields.setProperty("uid", message.getUid());
		if (message.getHeaders() != null)
			fields.setProperty("headers", join(message.getHeaders()));
		// Lines are joined with "\n" and split back with limit -1, so {"a", ""} becomes "a\n" and
		// then {"a", ""} again. A null body is stored as "" and reads back as one empty line.
		fields.setProperty("body", join(message.getBody(null)));
		OutputStream out = null;
		try
		{
			out = new FileOutputStream(file);
			fields.store(out, null);
		}
		catch (IOException e)
		{
			AbstractApplication.log(Level.INFO, "Could not store the e-mail " + file.getAbsolutePath(), e);
		}
		finally
		{
			close(out);
		}
	}

	private static EmailMessage readMessage(File file)
	{
		Properties fields = readFields(file);
		if (fields == null)
			return null;
		EmailMessage message = new EmailMessage();
		if (fields.getProperty("headers") != null)
			message.setHeaders(split(fields.getProperty("headers")));
		message.setBody(split(fields.getProperty("body", "")));
		message.setMessageId(fields.getProperty("id"));
		message.setFrom(fields.getProperty("from", ""));
		message.setTo(fields.getProperty("to", ""));
		message.setCc(fields.getProperty("cc", ""));
		message.setPriority(fields.getProperty("priority", ""));
		message.setSubject(fields.getProperty("subject", ""));
		message.setUid(fields.getProperty("uid"));
		message.setIndex(parseInt(fields.getProperty("index"), -1));
		message.setSize(parseInt(fields.getProperty("size"), -1));
		// -1 marks a missing or unparsable day. The date string is then used, and timeSeconds is
		// read only together with a day.
		int julianDay = parseInt(fields.getProperty("julianDay"), -1);
		if (julianDay != -1)
		{
			message.setJulianDay(julianDay);
			message.setTimeSeconds(parseInt(fields.getProperty("timeSeconds"), -1));
		}
		else if (fields.getProperty("date", "").length() > 0)
		{
			message.setDateString(fields.getProperty("date"));
		}
		// A stored message holds its body, so it counts as downloaded.
		message.setDownloaded(true);
		return message;
	}

	private static Properties readFields(File file)
	{
		Properties fields = new Properties();
		InputStream in = null;
		try
		{
			in = new FileInputStream(file);
			fields.load(in);
		}
		catch (IOException e)
		{
			AbstractApplication.log(Level.INFO, "Could not read the e-mail " + file.getAbsolutePath(), e);
			return null;
		}
		finally
		{
			close(in);
		}
		// A file without an id is treated as unreadable by every caller.
		return fields.getProperty("id") == null ? null : fields;
	}

	private static String join(String[] lines)
	{
		StringBuffer buffer = new StringBuffer();
		// A null array joins to an empty string.
		if (lines == null)
			return "";
		for (int i = 0; i < lines.length; i++)
		{
			if (i > 0)
				buffer.append(LINE_SEPARATOR);
			buffer.append(lines[i]);
		}
		return buffer.toString();
	}

	private static String[] split(String text)
	{
		return text.split(LINE_SEPARATOR, -1);
	}

	private static String nonNull(String value)
	{
		return value == null ? "" : value;
	}

	private static int parseInt(String value, int defaultValue)
	{
		try
		{
			// A missing or non-numeric value gives the default.
			return value == null ? defaultValue : Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	private static void close(java.io.Closeable stream)
	{
		if (stream == null)
			return;
		try
		{
			stream.close();
		}
		catch (IOException e)
		{
			// nothing more to do with it
		}
	}
}
