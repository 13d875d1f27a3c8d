package com.evdevel.resultset;

import com.evdevel.AbstractApplication;
import com.evdevel.project.ProjectInformation;
import com.evdevel.util.JulianDay;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.SizeConverter;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;

/**
 * Keeps each project under two keys: its Integer id and its name, both pointing to the same
 * ProjectInformation.
 */
public class ProjectResultSet extends DoubleHashtableResultSet {

	public static final long serialVersionUID = 1111111;

	private static final int kDefaultIdColumnIndex = 0;
	private static final int kDefaultNameColumnIndex = 1;
	private static final int kDefaultDescriptionColumnIndex = 2;
	private static final int kDefaultCreationDate = 3;
	private static final int kDefaultLastBackupDate = 4;
	private static final int kDefaultLastUpdateDate = 5;
	private static final int kDefaultProjectSize = 6;
	private Collection mAvailableNames;

	public ProjectResultSet() {
		// The meaning of these column flags is defined by DoubleHashtableResultSet; they are
		// passed through as they stand.
		super( new int[] { 0, -1, 1, 1, 0 } );
	}

	/**
	 * A null collection turns the name filter off, so every row is kept; an empty collection
	 * rejects every row.
	 */
	public void SetupAvailableNames( Collection projNames ) {
		mAvailableNames = projNames;
	}

	/**
	 * Adds the entire columns for the current row into the proper hashtable
	 * 
	 * @param values The columns values for the current row
	 * @return true if we added the row to the secondary (custom) hashtable
	 */
	protected boolean AddNewRow( String[] values ) {
		Integer id = null;

		try {
			// Rows whose id is missing or not an integer are logged and skipped rather than
			// stopping the whole load.
			id = IntegerUtils.valueOf( values[0] );
		}
		catch( Exception ex ) {
			AbstractApplication.log( Level.INFO, "Could not retrieve project Id : " + ex.getMessage(), ex );
			return false;
		}

		String name = values[1];
		String desc = values[2];

		// Names are matched exactly here, case included, unlike ContainsProjectName.
		if( mAvailableNames != null ) {
			if( !mAvailableNames.contains( name ) ) return false;
		}

		ProjectInformation projInfo = new ProjectInformation();
		projInfo.SetProjectId( id );
		projInfo.SetProjectName( name );
		projInfo.SetProjectDescription( desc );

		String sCreationDate = values[3];
		// A missing or unparsable date falls back to -1, and that value is still wrapped in a
		// JulianDay rather than left null.
		int creationDate = -1;
		try {
			creationDate = Integer.parseInt( sCreationDate );
		}
		catch( NumberFormatException nfe ) {
			/* ignore */
		}
		projInfo.SetCreationDate( new JulianDay( creationDate ) );

		String sLastBackupDate = values[4];
		int lastBackupDate = -1;
		try {
			lastBackupDate = Integer.parseInt( sLastBackupDate );
		}
		catch( NumberFormatException nfe ) {
			/* ignore */
		}
		projInfo.SetLastBackupDate( new JulianDay( lastBackupDate ) );

		String sLastUpdateDate = values[5];
		int lastUpdateDate = -1;
		try {
			lastUpdateDate = Integer.parseInt( sLastUpdateDate );
		}
		catch( NumberFormatException nfe ) {
			/* ignore */
		}
		projInfo.SetLastUpdateDate( new JulianDay( lastUpdateDate ) );

		String sSize = values[6];
		// Same fallback for the size: a bad value becomes -1 before it is converted.
		long size = -1;
		try {
			size = Long.parseLong( sSize );
		}
		catch( NumberFormatException nfe ) {
			/* ignore */
		}
		projInfo.SetSize( SizeConverter.convert( size ) );

		// A second row with the same id or name replaces the stored entry for that key.
		PutKeyValue( id, projInfo, name, projInfo, true );

		// Always returns false, even when the row was stored.
		return false;
	}

	/**
	 * Checks whether the provided id corresponds to the id of a valid
	 * project
	 * 
	 * @param iId The id of the project
	 * @return true if there is a valid project with the provided id, false
	 *         otherwise
	 */
	public boolean IsValidProjectId( int iId ) {
		String projName = GetProjectName( iId );
		// Valid means the id maps to an entry with a non-null name; -1 is never valid.
		if( projName != null ) return true;

		return false;
	}

	/**
	 * Transforms the project name to the corresponding id of the project
	 * 
	 * @param projName The name of the project as it appears in the results
	 * @return The integer id of the project, or -1 if the project was not
	 *         found
	 */
	public int GetProjectId( String projName ) {
		return GetIdForProjectName( projName );
	}

	/**
	 * @return The entire collection of project names in the result set
	 */
	public Collection GetProjectsNames() {
		return GetKeysReversed();
	}

	/**
	 * @return The entire collection of project ids in the result set
	 */
	public Collection GetProjectsIds() {
		return GetKeys();
	}

	/**
	 * Returns the description associated to the provided project id
	 * 
	 * @param iProjectId The id of the project (int)
	 * @return the description
	 */
	public String GetProjectDescription( int iProjectId ) {
		// Returns null when the id is unknown.
		ProjectInformation projInfo = ( ProjectInformation )GetValue( IntegerUtils.valueOf( iProjectId ) );
		if( projInfo == null ) return null;

		return projInfo.GetProjectDescription();
	}

	/**
	 * Returns the project name for the provided id
	 * 
	 * @param iProjectId The id of the project (int)
	 * @return the name of the project
	 */
	public String GetProjectName( int iProjectId ) {
		// -1 is the "not found" id returned by GetIdForProjectName, so it is turned away before
		// any lookup.
		if( iProjectId == -1 ) return null;

		ProjectInformation projInfo = ( ProjectInformation )GetValue( IntegerUtils.valueOf( iProjectId ) );
		if( projInfo == null ) return null;

		return projInfo.GetProjectName();
	}

	/**
	 * Returns a Java bean with complete info about a project
	 * 
	 * @param iProjectId The Id of the project in the database (int)
	 * @return A ProjectInformation bean
	 */
	public ProjectInformation GetProjectInfo( int iProjectId ) {
		return ( ProjectInformation )GetValue( IntegerUtils.valueOf( iProjectId ) );
	}

	/**
	 * Returns the complete info about a project
	 * 
	 * @param id The Id of the project in the database (Integer)
	 */
	public ProjectInformation GetProjectInfo( Integer id ) {
		return ( ProjectInformation )GetValue( id );
	}

	/**
	 * Returns the id associated with the provided project name
	 * 
	 * @param projectName The name of the project to look for
	 * @return the integer id, or -1 if not found
	 */
	public int GetIdForProjectName( String projectName ) {
		ProjectInformation projInfo = ( ProjectInformation )GetValueReversed( projectName );
		if( projInfo == null ) return -1;

		return projInfo.GetProjectId();
	}

	/**
	 * @return true if the result set contains the provided name, ignoring case
	 */
	public boolean ContainsProjectName( String projectName ) {
		// Unlike GetIdForProjectName, this check ignores case: "Alpha" matches a stored "alpha".
		if( projectName == null ) return false;

		// Assumes the reversed key collection is a Set; any other type fails the cast at run time.
		Set keys = ( Set )GetKeysReversed();
		for( Iterator i = keys.iterator(); i.hasNext(); ) {
			String key = ( String )i.next();
			if( projectName.equalsIgnoreCase( key ) ) return true;
		}

		return false;
	}

}
