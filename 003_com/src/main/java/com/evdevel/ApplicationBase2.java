package com.evdevel;

/**
 * The application storage of the running program (AbstractApplication.GetApplicationStorage()):
 * its members are those of ReportSettings, the storage that external project folders are
 * loaded into as well (ProjectManager).
 */
public abstract class ApplicationBase2 extends ReportSettings
{
	/**
	 * Only a subclass can build this storage; a ConfigurationException from ReportSettings passes
	 * straight to the caller.
	 */
	protected ApplicationBase2( String appFolder ) throws ConfigurationException
	{
		super( appFolder );
	}

	/**
	 * Whether the project-count limit of the licence has been reached: the projects beyond it
	 * are already locked and the user told, so adding more needs no new check.
	 */
	public static boolean isLicenseExhausted()
	{
		// Nothing is cached here, so each call asks LicenseManager again.
		return LicenseManager.isProjectLimitReached();
	}
}
