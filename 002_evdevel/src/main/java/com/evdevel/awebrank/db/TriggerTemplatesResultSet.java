/*
 * Reads trigger template rows into TriggerUITemplate objects stored under a project ID and then a
 * template ID, and lets callers collect every template of one project into a list. AddNewRow takes
 * the project ID, ID, name, description and enabled flag from columns 2, 0, 1, 3 and 4. A null
 * cell rejects the row, and a row whose project or template ID fails to parse is dropped without
 * storing. TriggerUITemplate adds the enabled flag and a labelled display name to
 * ReportUITemplate.
 */
package com.evdevel.awebrank.db;

import com.evdevel.AbstractApplication;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class TriggerTemplatesResultSet extends HashtableResultSet
{
    public static final long serialVersionUID = 1111111L;
    /**
     * Column nr 0 stores ID
     */
    private static final int kDefaultIDColumnIndex = 0;
    /**
     * Column nr 1 stores Name
     */
    private static final int kDefaultNameColumnIndex = 1;
    /**
     * Column nr 2 stores Project ID
     */
    private static final int kDefaultProjectIDColumnIndex = 2;
	
	private static final int kDefaultDescriptionColumnIndex = 3;
	
	private static final int kDefaultEnabledColumnIndex = 4;
	
	private int mIDColumnIndex = kDefaultIDColumnIndex;
    private int mNameColumnIndex = kDefaultNameColumnIndex;
    private int mProjectIDColumnIndex = kDefaultProjectIDColumnIndex;
	private int mDescriptionColumnIndex = kDefaultDescriptionColumnIndex;
	private int mEnabledColumnIndex = kDefaultEnabledColumnIndex;

    public TriggerTemplatesResultSet() 
    {
        super
        (            
            new int[] //unique keys
            {                
                kDefaultProjectIDColumnIndex,  //sorting                
                kDefaultIDColumnIndex,
				kDefaultNameColumnIndex             
            }
        );
    }

    @Override
    protected boolean AddNewRow(String[] fields)
    {
        Integer projectID = null;
        if (mProjectIDColumnIndex != -1) 
        {
            if(fields[mProjectIDColumnIndex] == null) return false;            
            try
            {
                projectID = IntegerUtils.toInteger(fields[mProjectIDColumnIndex]);      
            }   
            catch (NumberFormatException e)
            {
                // The stored value is corrupted
            }               
        }        
		
        Integer id = null;        
		if(mIDColumnIndex != -1)
		{	
			if(fields[mIDColumnIndex] == null) 
				return false;
		
            try
            {
                id = IntegerUtils.toInteger(fields[mIDColumnIndex]);
            }
            catch (NumberFormatException e)
            {
                // The stored value is corrupted
            }
		}
		        
        String name = null;
        if (mNameColumnIndex != -1) 
        {
            if(fields[mNameColumnIndex] == null) return false;           
            name = fields[mNameColumnIndex];
        }
		
		// An empty description is accepted; only a null cell rejects the row.
		String description = null;
		if(mDescriptionColumnIndex != -1)
		{
			if(fields[mDescriptionColumnIndex] == null)
				return false;
			description = fields[mDescriptionColumnIndex];
		}	

        // Enabled stays null when the text does not parse, and null counts as enabled, so only a
        // parsed value other than 1, such as 0, disables the template.
        Integer enabled = null;
		if(mEnabledColumnIndex != -1)
		{
			if(fields[mEnabledColumnIndex] == null)
				return false;

            try
            {
                enabled = IntegerUtils.toInteger(fields[mEnabledColumnIndex]);
            }
            catch (NumberFormatException e)
            {
                // The stored value is corrupted
            }
		}
        
		boolean template_enabled = true;
		if(enabled != null) //Defaults to enabled when the flag is not set
			template_enabled = enabled.intValue() == 1;
			
		// A project ID of -1 marks the template as global; e.g. project -1 with id 5 stores a
		// global template under keys (-1, 5), while project 3 gives a non-global one.
		if(projectID != null && id != null)
			PutKeyValue(projectID, id,  new TriggerUITemplate(id.intValue(), name, projectID.intValue() == -1, description, template_enabled), true); //keep duplicates
		
        return false;
    }
	
	/**
	 * Appends to ar, in place, the template stored under each secondary key of projectID, in the
	 * order GetSecondaryKeys yields them; nothing is added when GetSecondaryKeys returns null.
	 */
	public void Add(Integer projectID, ArrayList ar)
	{
		Collection keys = GetSecondaryKeys(projectID);
		if(keys != null)
		{
			for(Iterator i = keys.iterator(); i.hasNext(); )
			{
				Integer k = (Integer) i.next();
				
				ar.add(GetValue(projectID, k));
			}
		}
	}
	
	public static class TriggerUITemplate extends ReportUITemplate
	{
        public static final long serialVersionUID = 1111111L;
		
		private boolean mEnabled;
	    
		public TriggerUITemplate(int id, String name, boolean global, String description, boolean enabled)
		{
		    super(id, name, global, description);
			mEnabled = enabled;
		}
	
		public boolean IsEnabled()
		{
			return mEnabled;
		}
		
		public void SetEnabled(boolean anEnabled)
		{
			mEnabled = anEnabled;
		}
		
		@Override
		public String GetDisplayName()
		{
			// Adds the localized 'trigger.template' message in parentheses after the base name;
			// e.g. a base name Weekly becomes Weekly followed by that message in parentheses.
			return super.GetDisplayName() + " (" + Messages.getMessage(AbstractApplication.GetResourceBundle(), "trigger.template") + ")";
		}
		
		@Override
		public String GetMenuDisplayName()
		{
			// Calls the base GetDisplayName directly, so menus show the name without the suffix
			// added above.
			return super.GetDisplayName();
		}
	}
}
