package com.evdevel.awrserver.registry;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.emailclient.ServerEmailAccount;
import com.evdevel.util.DesCipher;

import java.util.logging.Level;
import com.evdevel.db.ProjectDatabase3;
import com.evdevel.db.ProjectDatabase;
import com.evdevel.project.ProjectBase;

/**
 * A server-side project whose preferences are never persisted.
 */
public class ProjectSession extends ProjectBase
{
	private ProjectDatabase database;
	
	/***
	 * Opens the project and sets the current database object
	 */
	public void openProject (String projectName, boolean open) throws ConfigurationException
	{
		// The name is compared before it is assigned. A connection is made when the name
		// differs, when there is no database yet, or when the existing one is closed.
		if ((this.projectName == null) || (this.projectName.compareTo (projectName) != 0) || ((database == null) || (database.isClosed())))
		{
			connect (projectName, open);
		}
		this.projectName = projectName;
	}
	
	private void connect (String projectName, boolean connect) throws ConfigurationException
	{
		this.projectName = projectName;
		// A new ProjectDatabase replaces any earlier one on every reconnect; the open flag is
		// passed through to connect.
		database = new ProjectDatabase (this.projectName);
		if (!database.isConnected())
		{			
			database.connect (connect);
		}		
	}
	
	/** Whether a project database has been opened and is still connected. */
	public boolean isDatabaseOpen ()
	{
		return database != null && database.isConnected();
	}

	@Override
	public boolean isDatabaseEmpty ()
	{
		// No database yet counts as empty, so callers get true instead of a null dereference.
		if (database == null) return true;
		return database.isEmpty();
	}
	
	@Override
	public void execute ()
	{
		// Unlike the other members, this assumes openProject has already set a database.
		database.execute();
	}
	
	@Override
	public com.evdevel.db.ProjectDatabase3 getDatabase ()
	{
		return database;
	}

	@Override
	public void afterOpen () throws ConfigurationException
	{
				
	}

	@Override
	public void savePreference (String key, String value)
	{
		// no preferences saved for server versions of projects		
	}

	/**
	 * The project's e-mail (SMTP) settings, read from the same project preferences the client's
	 * ProjectStorage uses; an undecryptable password is left empty.
	 */
	@Override
	public ServerEmailAccount getEmailClient ()
	{
		ServerEmailAccount emailClient = new ServerEmailAccount();
		emailClient.setUserName(getPreference("ProjectEmail.EmailSMTP", ""));
		emailClient.setPort(getIntPreference("ProjectEmail.SMTPPort", 25));
		emailClient.setAccountName(getPreference("ProjectEmail.SMTPSender", ""));
		emailClient.setUseSsl(getBooleanPreference("ProjectEmail.UseEmailAuth", false));
		try {
			emailClient.setMailboxName(DesCipher.decrypt(getPreference("ProjectEmail.EmailPassword", "")));
		} catch (Exception e) {
			AbstractApplication.log(Level.INFO, "Cannot decrypt the project e-mail password", e);
		}
		emailClient.setHost(getPreference("ProjectEmail.EmailUser", ""));
		emailClient.setLeaveOnServer(getBooleanPreference("ProjectEmail.SMTPInheritGlobal", true));
		emailClient.setTimeout(getIntPreference("ProjectEmail.SecurityType", 0));
		return emailClient;
	}

	/** Server-side projects keep no preferences (savePreference does nothing), so neither does this. */
	@Override
	public void setEmailClient (ServerEmailAccount emailClient)
	{
	}
}
