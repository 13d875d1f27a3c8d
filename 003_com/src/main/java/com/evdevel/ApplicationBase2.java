package com.evdevel;

/**
 * The application storage of the running program (AbstractApplication.GetApplicationStorage()):
 * its members are those of ReportSettings, the storage that external project folders are
 * loaded into as well (ProjectManager).
 */
public abstract class ApplicationBase2 extends ReportSettings
{
	protected ApplicationBase2( String appFolder ) throws ConfigurationException
	{
		super( appFolder );
	}
}
