package com.evdevel.resultset;

import com.evdevel.ui.ReportUITemplate;
import com.evdevel.util.IntegerUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Groups templates by project id (primary key), then by template id (secondary key).
 */
public class ReportTemplatesResultSet extends HashtableResultSet {
	public static final long serialVersionUID = 1111111;

	//Indicates which is the template id column
	private int mIDColumnIndex;

	//Indicates which is the template name column
	private int mNameColumnIndex;

	//Indicates the project id column for which the template belongs to
	//The value is -1, if the template is global!
	private int mProjectIDColumnIndex;

	//Indicates which is the template description column
	private int mDescriptionColumnIndex;

	//Indicates which is the template type column
	private int mTypeColumnIndex;

	private static final int kDefaultIDColumnIndex = 0;
	private static final int kDefaultNameColumnIndex = 1;
	private static final int kDefaultProjectIDColumnIndex = 2;
	private static final int kDefaultDescriptionColumnIndex = 3;
	private static final int kDefaultTypeColumnIndex = 4;

	/**
	 * Creates a new ReportTemplatesResultSet object.
	 */
	public ReportTemplatesResultSet() {
		// The meaning of these column flags is defined by HashtableResultSet; they are passed
		// through as they stand.
		super( new int[] {2, 0, 1} );

		mIDColumnIndex = kDefaultIDColumnIndex;
		mNameColumnIndex = kDefaultNameColumnIndex;
		mDescriptionColumnIndex = kDefaultDescriptionColumnIndex;
		mProjectIDColumnIndex = kDefaultProjectIDColumnIndex;
		mTypeColumnIndex = kDefaultTypeColumnIndex;
	}

	/**
	 * Adds the entire columns for the current row into the proper hashtable
	 * 
	 * @param values The columns values for the current row
	 * @return always false
	 */
	protected boolean AddNewRow( String[] values ) {
		Integer iID = null;

		// A column index of -1 means the column is absent. A null cell in the id, project, name or
		// description column drops the row.
		if( mProjectIDColumnIndex != -1 ) {
			if( values[mProjectIDColumnIndex] == null ) {
				return false;
			}

			try {
				iID = IntegerUtils.valueOf( values[mProjectIDColumnIndex] );
			}
			catch( NumberFormatException nfex ) {
				// An unparsable project id becomes null, and the row is dropped further down.
				iID = null;
			}
		}

		Integer iTemplateID = null;

		if( mIDColumnIndex != -1 ) {
			if( values[mIDColumnIndex] == null ) {
				return false;
			}

			try {
				iTemplateID = IntegerUtils.valueOf( values[mIDColumnIndex] );
			}
			catch( NumberFormatException nfex ) {
				iTemplateID = null;
			}
		}

		String sName = null;
		if( mNameColumnIndex != -1 ) {
			if( values[mNameColumnIndex] == null ) {
				return false;
			}

			sName = values[mNameColumnIndex];
		}

		String sDescription = null;
		if( mDescriptionColumnIndex != -1 ) {
			if( values[mDescriptionColumnIndex] == null ) {
				return false;
			}

			sDescription = values[mDescriptionColumnIndex];
		}

		// The type is optional: a missing or unparsable value becomes 0 and the row is kept.
		int iType = 0;
		if( mTypeColumnIndex != -1 ) {
			if( values[mTypeColumnIndex] != null ) {
				try {
					iType = Integer.parseInt( values[mTypeColumnIndex] );
				}
				catch( NumberFormatException nfe ) {
					iType = 0;
				}
			}
		}

		// Both keys must be present. A row that could not supply either one is not stored.
		if( iID == null || iTemplateID == null ) {
			return false;
		}

		// A project id of -1 marks the template as global, so global templates all share the -1
		// primary key.
		PutKeyValue( iID, iTemplateID, GetReportUITemplateObject( iTemplateID.intValue(), sName, iID.intValue() == -1, sDescription, iType ), true );

		return false;
	}

	/**
	 * Looks up a report template by its id in all projects
	 * 
	 * @param id The id of the template
	 * @return the template, or null if it was not found
	 */
	public ReportUITemplate GetReportTemplate( int id ) {
		// Scans every project in turn and returns the first match; if two projects hold the same
		// template id, only the first one found is returned.
		Integer iID = IntegerUtils.valueOf( id );
		Collection primaryKeys = GetKeys();

		for( Iterator primaryIterator = primaryKeys.iterator(); primaryIterator.hasNext(); ) {
			Object currentPrimary = primaryIterator.next();
			Collection secondaryKeys = GetSecondaryKeys( currentPrimary );
			if( secondaryKeys.contains( iID ) ) {
				return ( ReportUITemplate )GetValue( currentPrimary, iID );
			}
		}

		return null;
	}

	/**
	 * Creates the template object stored for a row
	 * 
	 * @return ReportUITemplate
	 */
	public ReportUITemplate GetReportUITemplateObject( int id, String name, boolean global, String description, int type ) {
		return new ReportUITemplate( id, name, global, description, type );
	}

	/**
	 * Appends to the list all templates stored under the given project id
	 * 
	 * @param key The project id
	 * @param al The list to fill
	 */
	public void Add( Integer key, ArrayList al ) {
		Collection secondaryKeys = GetSecondaryKeys( key );
		// An unknown project adds nothing and leaves the list unchanged.
		if( secondaryKeys == null ) {
			return;
		}

		for( Iterator it = secondaryKeys.iterator(); it.hasNext(); ) {
			Integer secondaryKey = ( Integer )it.next();
			al.add( GetValue( key, secondaryKey ) );
		}
	}

}
