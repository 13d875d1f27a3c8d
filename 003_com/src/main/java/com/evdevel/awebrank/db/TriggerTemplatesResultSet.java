/*
 * Turns trigger template rows into TriggerUITemplate objects stored under a project id and
 * template id pair. Add then copies every template of one project into a caller's list. A row is
 * skipped when any of its five columns is null. Nothing is stored when the project id or template
 * id does not parse. Templates whose project id is -1 are marked as default.
 */
package com.evdevel.awebrank.db;

import com.evdevel.AbstractApplication;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.util.LocalizedStrings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class TriggerTemplatesResultSet extends HashtableResultSet {
	public static final long serialVersionUID = 1111111L;
	
	
	
	private static final int kDefaultIDColumnIndex = 0;
	private static final int kDefaultNameColumnIndex = 1;
	private static final int kDefaultProjectIDColumnIndex = 2;
	private static final int kDefaultDescriptionColumnIndex = 3;
	private static final int kDefaultEnabledColumnIndex = 4;
	
	
	/**
	 * Setting one of these indexes to -1 makes AddNewRow skip that column, leaving its value null.
	 */
	private int mIDColumnIndex = 0;
	private int mNameColumnIndex = 1;
	private int mProjectIDColumnIndex = 2;
	private int mDescriptionColumnIndex = 3;
	private int mEnabledColumnIndex = 4;
	
	public static class TriggerUITemplate extends ReportUITemplate {

		public static final long serialVersionUID = 1111111L;
		private boolean mEnabled;

		public TriggerUITemplate(int pID, String pName, boolean pDefault,
				String pDescription,boolean enabled) {
			super(pID, pName, pDefault, pDescription);
			mEnabled = enabled;
			
		}

		public boolean IsEnabled() {
			return mEnabled;
		}

		public void SetEnabled(boolean pEnabled) {
			mEnabled = pEnabled;

		}
		
		/**
		 * Lists show the base name plus a localized trigger template suffix in parentheses, while
		 * GetMenuDisplayName gives the base name alone.
		 */
		public String GetDisplayName(){
			return super.GetDisplayName()+ " ("+ LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "trigger.template")+")";
		}
		
		public String GetMenuDisplayName(){
			return super.GetDisplayName();
		}
	}


	public TriggerTemplatesResultSet() {
		super(new int[] {kDefaultProjectIDColumnIndex, kDefaultIDColumnIndex, kDefaultNameColumnIndex});
	}

	protected boolean AddNewRow(String[] pRow) {
		Integer lProjectID = null;
		if(mProjectIDColumnIndex != -1){
			if(pRow[mProjectIDColumnIndex] == null)return false;
			try{
				lProjectID = Integer.valueOf(pRow[mProjectIDColumnIndex]);
			}catch (NumberFormatException e) {
			}
			
		}
		
		Integer lID = null;
		if(mIDColumnIndex != -1){
			if(pRow[mIDColumnIndex] == null)return false;
			try{
				lID = Integer.valueOf(pRow[mIDColumnIndex]);
			}catch (NumberFormatException e) {
			}

		}
		
		String lName = null;
		if(mNameColumnIndex != -1){
			if(pRow[mNameColumnIndex] == null)return false;
			lName = pRow[mNameColumnIndex];
		}

		String lDescription = null;
		if(mDescriptionColumnIndex != -1){
			if (pRow[mDescriptionColumnIndex] == null)return false;
			lDescription = pRow[mDescriptionColumnIndex] ;

		}
		
		Integer lEnabled = null;
		if(mEnabledColumnIndex != -1) {
			if(pRow[mEnabledColumnIndex] == null)return false;
			try{
				lEnabled = Integer.valueOf(pRow[mEnabledColumnIndex]);
			}catch (NumberFormatException e) {
				
			}
		}

		// A non-numeric enabled value counts as enabled. Otherwise only 1 enables, so 0 or 2
		// disable.
		boolean lisEnabled = (lEnabled == null) ? true : (lEnabled.intValue() == 1);
		if(lProjectID!= null && lID != null) {
			// The default flag follows the project id, so -1 marks a template shared across
			// projects.
			PutKeyValue(lProjectID, lID, new TriggerUITemplate(lID.intValue(), lName, (lProjectID.intValue() == -1),lDescription,lisEnabled) , true);
		}

		return false;

	}
	public void Add( Integer pID, ArrayList pTemplates)
	{
		// Looks up the template ids stored under this project id. If there are none, the list is
		// left unchanged. Found templates are appended after any existing entries, in the
		// collection's iteration order.
		Collection lCollection = GetSecondaryKeys(pID);
		if(lCollection != null){
 			Iterator lIterator = lCollection.iterator();
 			while(lIterator.hasNext()){
 				Integer lKey = (Integer)lIterator.next();
 				pTemplates.add(GetValue(pID,lKey));
 				
 			}
			
		}
	}
	
}
