/*
 * Provides the single application object for an application folder, opening its database storage
 * and upgrading the schema when it is out of date. openInstance creates the object on the first
 * call, reopens storage when the folder differs from the current one, and otherwise returns the
 * object it already has. initialize repeats open, check, close, back up and upgrade until
 * upgradeDatabase reports nothing more to do. onStorageClosed clears the singleton, so the next
 * openInstance starts from scratch. Many base-class hooks are overridden here with empty bodies or
 * null or false results.
 */
package com.evdevel.awebrank;

import com.evdevel.ApplicationBase2;
import com.evdevel.ConfigurationException;
import com.evdevel.db.ApplicationDatabase;
import com.evdevel.db.schema.DbSchemaUpgradeTool;
import com.evdevel.project.ProjectUpdater;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ServerAccessData;
import com.evdevel.util.UserProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;

public class RankApplication extends ApplicationBase2 {

    /**
     * Shared by every static method here; getStorage and onStorageClosed read and reset it.
     */
    static private RankApplication instance;

    /**
     * Opens the storage writable; this is the same as openInstance(applicationFolder, false).
     */
    static public synchronized RankApplication getInstance(String applicationFolder) throws ConfigurationException
    {
        return openInstance(applicationFolder, false);
    }

    static public synchronized RankApplication openInstance(String applicationFolder, boolean readOnly) throws ConfigurationException {
        if (instance == null) {
            initialize(applicationFolder, readOnly);
        }
        else if (ApplicationBase2.applicationFolder.compareTo(applicationFolder) != 0) {
            instance.hasLicense();
            initialize(applicationFolder, readOnly);
        }
        return instance;
    }

    private static void initialize(String applicationFolder, boolean readOnly) throws ConfigurationException {
        boolean needsUpgrade;
        do {
            try {
                if (instance == null)
                    instance = new RankApplication(applicationFolder);
                instance.openStorage(applicationFolder, readOnly);

                DbSchemaUpgradeTool upgradeTool = instance.storage.getUpgradeTool();
                if (upgradeTool != null && upgradeTool.needsUpgrade()) {
                    // The path is read before close so it can be handed to the backup.
                    String path = instance.storage.getFilePath();
                    instance.storage.close();
                    backupOldDatabase(path, upgradeTool.getOldVersion());
                    // The data and tmp folders get trailing separators; for example the folder
                    // "/app" gives "/app/data/" and "/app/tmp/". A true result runs the loop
                    // again, which reopens the storage and checks for a further upgrade.
                    needsUpgrade = instance.upgradeDatabase(upgradeTool, applicationFolder + File.separator + "data" + File.separator, applicationFolder + File.separator + "tmp" + File.separator);
                }
                else
                    needsUpgrade = false;
            } catch (ConfigurationException e) {
                // An SQLite failure is passed on as it is, with no log entry.
                if (e.GetStatus() == ConfigurationException.kSqliteFailed)
                    throw e;

                // A connected storage means the file opened but its contents were rejected.
                // Otherwise only an incompatible version is logged. Every status is rethrown.
                if (instance != null && instance.storage != null && instance.storage.isConnected()) {
                    Server.log(Level.INFO, LocalizedStrings.format(Server.getResourceBundle(), "Unsupported database file format.", e.getMessage()));
                } else if (e.GetStatus() == ConfigurationException.kIncompatibleDbVersion) {
                    Server.log(Level.INFO, LocalizedStrings.format(Server.getResourceBundle(), "Unsupported application preferences database file format.", e.getMessage()));
                }
                throw e;
            }
        }
        while (needsUpgrade);
    }

    public RankApplication(String applicationFolder) throws ConfigurationException
    {
        super(applicationFolder);
    }

    @Override
    public ApplicationDatabase getStorage() {
        // Returns the singleton's storage rather than the receiver's, and null after
        // onStorageClosed.
        return instance == null ? null : instance.storage;
    }

    @Override
    public void onStorageClosed() {
        // The next openInstance call then builds a new object and opens storage again.
        instance = null;
    }
    
    @Override
    public ServerAccessData getServerAccessData(String server, String filePrefix) throws ConfigurationException {
      return createAccessData(server, filePrefix);
    }
   
    /**
     * The base answer is null for every server; getServerAccessData depends on an override of this
     * method for real data.
     */
    protected ServerAccessData createAccessData(String server, String filePrefix) {
      return null;
    }
    
	@Override
	protected void loadStorage() {
		// do nothing
	}

	@Override
	public boolean isUserAllowed(UserProfile userProfile) {
		// Every user profile is refused here.
		return false;
	}

	@Override
	public boolean hasLicense() {
		return false;
	}

	@Override
	public void onInitialized() {
	}

	/**
	 * The server's registration is the server licence the licence manager has loaded; the
	 * registration check of ReportSettings.checkLicenseAndServer stays in force.
	 */
	@Override
	protected boolean isServerRegistered() {
		return com.evdevel.LicenseManager.isServerLicenseLoaded();
	}

	/** This storage is the one the server program (Server) opens. */
	@Override
	public boolean isServerDatabase() {
		return true;
	}

	@Override
	public ArrayList getDataFiles() {
		// These three list getters return null rather than an empty list, so callers must handle
		// null.
		return null;
	}

	@Override
	public ArrayList getExclusionFiles() {
		return null;
	}

	@Override
	public ArrayList getDataFilters(int prjId) {
		return null;
	}

	@Override
	public void onSchedulesChanged(ArrayList list) {
	}

	@Override
	public void onScheduleSaved(ArrayList list, int index) {
	}

	@Override
	public void onDataReset() {
	}

	@Override
	public void onProjectUpdatesLoaded(ArrayList projectUpdates) {
	}

	@Override
	public void addReportFile(File file) {
	}
}
