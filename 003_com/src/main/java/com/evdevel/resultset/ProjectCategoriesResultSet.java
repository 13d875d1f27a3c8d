package com.evdevel.resultset;

import com.evdevel.AbstractApplication;
import com.evdevel.data.ProjectCategory;
import com.evdevel.project.ProjectInformation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.logging.Level;

public class ProjectCategoriesResultSet extends DoubleHashtableResultSet
{
	//Default SerialVersionUID
	public static final long serialVersionUID = 1111111;
	
	//--- Constants
	private static final int kDefaultCategoryIdColumnIndex = 0;
	
	private static final int kDefaultCategoryNameColumnIndex = 1;
	
	private static final int kDefaultCategoryDescriptionColumnIndex = 2;
	
	private static final int kDefaultProjectIdColumnIndex = 3;
	
	//--- Members
	
	// The projects used to resolve the project ids of the categories
	
	private ProjectResultSet mProjects;
	
	// -- All project IDs added to a category; used to find the projects
	// which belong to the default category
	
	private HashSet mAddedProjectIDs = new HashSet();
	

	public ProjectCategoriesResultSet()
	{
		// The column map points the name column at both key positions and the category id at the
		// last position, with -1 in the second.
		super(new int[]{kDefaultCategoryIdColumnIndex, 
				-1,
				kDefaultCategoryNameColumnIndex,
				kDefaultCategoryNameColumnIndex,
				kDefaultCategoryIdColumnIndex
				});
	}
	
	public void SetProjectsResultSet(ProjectResultSet pProjects)
	{
		mProjects = pProjects;
	}

	@Override
	protected boolean AddNewRow(String[] pData)
	{
		Object									res = null;
		
		Integer categoryId;
		
		try
		{
			// A missing or non-numeric category id logs at INFO and skips the row, instead of
			// throwing.
			categoryId = Integer.valueOf(pData[kDefaultCategoryIdColumnIndex]);
		}
		catch(Exception exc)
		{
			AbstractApplication.log(Level.INFO ,"Could not retrieve categoryId", exc);
			
			return false;
		}

		

		ProjectCategory existingCategory = (ProjectCategory) GetValue( categoryId);
		
		// There is no such category so add it first
		if( existingCategory == null )
		{
			String categoryName = pData[kDefaultCategoryNameColumnIndex];
			
			String categoryDescription = pData[kDefaultCategoryDescriptionColumnIndex];
			
			existingCategory = 
					new ProjectCategory(categoryId, categoryName,categoryDescription,new ArrayList());
			
			// A category is created once, on its first row; later rows with the same id only add
			// projects to it.
			PutKeyValue(categoryId, existingCategory, categoryName, existingCategory, true);
		}
		
		
		String categoryProjectIDs = pData[kDefaultProjectIdColumnIndex];
				
		// Just add the project id
		
		if( categoryProjectIDs!= null )
		{
			// A non-numeric project id throws NumberFormatException here, unlike the category id
			// above.
			Integer projectId = Integer.valueOf(categoryProjectIDs);
			
			if( projectId.intValue() != -1 )
			{
				if( mProjects != null )
				{
					// Ids are recorded only when a projects set is attached, so without one every
					// project later falls into the default category.
					mAddedProjectIDs.add(projectId);
					
					existingCategory.AddProject(mProjects.GetProjectInfo(projectId));
				}
				
			}
		}
		
		return false;
	}
	
	
	/**
	 * Populates the default project category with projects
	 * which do not exist in the other categories
	 */
	
	
	public void PopulateDefaultCategory()
	{
				
		// The default category is stored under key -2.
		Integer key  = Integer.valueOf(-2);
		
		// -- Reinitialize the projects in the category
		ProjectCategory.kDefaultCategory.GetProjects().clear();
		
		PutKeyValue(key , ProjectCategory.kDefaultCategory , ProjectCategory.kDefaultCategory , key);
		
		SetInSync(true);
				
		//Put all the remaining projects to the default category
		if( mProjects != null )
		{
			for( Integer curProjectId : (Collection<Integer>) mProjects.GetProjectsIds() )
			{
				if( !mAddedProjectIDs.contains(curProjectId) )
				{
					ProjectInformation curInfo =  mProjects.GetProjectInfo(curProjectId.intValue());					
					ProjectCategory.kDefaultCategory.AddProject(curInfo);
				}
			}
		}	
	}
	
	@Override
	public void CleanupAll() 
	{
		super.CleanupAll();
		
		mAddedProjectIDs.clear();
	}

	@Override
	public void ShallowCopy(AbstractResultSet pSourceResultSet) {
		super.ShallowCopy(pSourceResultSet);
		mAddedProjectIDs.clear();
		// The cast throws ClassCastException for another source type, even though the superclass
		// call accepts any source.
		mAddedProjectIDs.addAll(((ProjectCategoriesResultSet)pSourceResultSet).mAddedProjectIDs);
	}
}
