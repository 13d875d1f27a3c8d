package com.evdevel.resultset;

import com.evdevel.project.ProjectInformation;

import java.io.Serializable;

//This represents a project but also has an index value; 
//  i.e. the index at the array where this project is to be placed
//  useful for reordering
//  note that SETTING a value does not mean that the project will be placed there
//  it means that it will be sorted THERE

public class ProjectListElement implements Serializable
{
	//Default SerialVersionUID
	public static final long serialVersionUID = 1111111;
	
	
	private ProjectInformation					 	mProjectInfo;

	private int											mIndexOrder;
	
	//No index order
	public static final int kNoIndexOrder = -1;
	
	//This method by default initializes this list element without an index order
	
	public ProjectListElement(ProjectInformation pProject)
	{
		this(pProject , kNoIndexOrder);
	}
	
	public ProjectListElement(ProjectInformation pProject , int pIndex)
	{
		mProjectInfo = pProject;
		
		mIndexOrder = pIndex;
	}
	
	public void SetProjectInformation(ProjectInformation pInfo)
	{
		mProjectInfo = pInfo;
	}
	
	public ProjectInformation GetProjectInformation()
	{
		return mProjectInfo;
	}
	
	/*
	 * 
	 * Returns true if this project has an index order
	 */
	public boolean HasIndexOrder()
	{
		// Any index other than -1 counts as an order, including other negative values.
		return mIndexOrder != kNoIndexOrder;
	}
	
	
	public void SetIndexOrder(int pIndex)
	{
		mIndexOrder = pIndex;
	}
	
	public int GetIndexOrder()
	{
		return mIndexOrder;
	}
	
	@Override
	public String toString() 
	{
		// This throws NullPointerException when no project information is set.
		return mProjectInfo.GetProjectId() + " '" + mProjectInfo.GetProjectName() + "' " +  mIndexOrder;
	}
	
}
