package com.evdevel;

import com.evdevel.data.ProjectCategory;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What ReportSettings.buildProjectData gathers of one project from the application storage to
 * copy it with the project: the ids of the templates generated after an update, its schedulers
 * and report templates, the FTP profiles, address book entries and header/footers they refer to
 * (by their old ids), its category, and its data files, exclusion files and data filters.
 */
public class ProjectData
{
	/**
	 * Null when the project has no generate-after-update ids.
	 */
	private final ArrayList generateAfterUpdateIds;
	private final ArrayList schedulers;
	/**
	 * Null when buildProjectData skipped loading them or the project has none.
	 */
	private final ArrayList templates;
	/**
	 * These maps take an old id (Integer) to the loaded entry; in copy mode the sync sets the
	 * entry's id to the one it has in the running application's storage.
	 */
	private final HashMap ftpProfiles;
	private final HashMap addressBook;
	private final HashMap headerFooters;
	/**
	 * Null unless built in copy mode.
	 */
	private final ProjectCategory category;
	private final ArrayList dataFiles;
	private final ArrayList exclusionFiles;
	/**
	 * Null unless built in copy mode.
	 */
	private final ArrayList dataFilters;

	public ProjectData( ArrayList generateAfterUpdateIds, ArrayList schedulers, ArrayList templates,
			HashMap ftpProfiles, HashMap addressBook, HashMap headerFooters, ProjectCategory category,
			ArrayList dataFiles, ArrayList exclusionFiles, ArrayList dataFilters )
	{
		this.generateAfterUpdateIds = generateAfterUpdateIds;
		this.schedulers = schedulers;
		this.templates = templates;
		this.ftpProfiles = ftpProfiles;
		this.addressBook = addressBook;
		this.headerFooters = headerFooters;
		this.category = category;
		this.dataFiles = dataFiles;
		this.exclusionFiles = exclusionFiles;
		this.dataFilters = dataFilters;
	}
}
