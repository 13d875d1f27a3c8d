/*
 * Represents a named, numbered group of ProjectInformation entries, with two shared instances: the
 * default category and an all-projects category, both given localized names and empty lists. The
 * project count and total size are cached fields, and they only change when ComputeProjectsCount
 * or ComputeProjectsSize is called after the list changes. Sorting uses one static
 * ProjectComparator that is built lazily and has its direction reset on each call. NameComparator
 * orders categories by name, ignoring case. Identity is name plus id, so a copy made by the copy
 * constructor, which gets id -1, differs from a source whose id is not -1.
 */
package com.evdevel.data;

import com.evdevel.AbstractApplication;
import com.evdevel.project.ProjectInformation;
import com.evdevel.ui.projectmanager.ProjectComparator;
import com.evdevel.util.LocalizedStrings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class ProjectCategory implements Serializable {

	public static final long serialVersionUID = 1111111L;

	private String mName;

	private String mDescription;

	private int mId;

    private int mProjectsCount = 0;

    private long mProjectsSize = 0;

	/**
	 * May be null when set through the four-argument constructor or SetProjects; RemoveProject
	 * checks for that, but AddProject and both Compute methods need it non-null.
	 */
	private ArrayList mProjects;

	public final static int kDefaultCategoryId = -2;

    public final static int kAllCategoryId = -100; 

    /**
     * Shared by every SortProjects call, each of which sets the direction before the comparator is
     * used.
     */
    private static transient ProjectComparator mProjectInfoComparator =
		null;

    /**
     * Built during class initialization, so the application resource bundle must be reachable when
     * this class first loads.
     */
    public static final ProjectCategory kDefaultCategory =
        new ProjectCategory(
            kDefaultCategoryId,
            LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "default.category"),
            LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "default.category.description"),
            new ArrayList()
        );
    
    public static final ProjectCategory kAllCategory = 
    	new ProjectCategory(
	            kAllCategoryId,
	            LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "all.category.name"),
	            LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "all.category.desc"),
	            new ArrayList()
	        );

    public static final NameComparator kProjectCategoryComparator = new NameComparator(); 

    public ProjectCategory(ProjectCategory category) {
		mProjects = new ArrayList();
		if (category != null) {
			mName = category.GetName();
			mDescription = category.GetDescription();
			// Copies the contents into a new list, so the copy and its source can change
			// membership independently; the source's list must be non-null.
			mProjects.addAll(category.GetProjects());
		}
		// The source's id is not carried over; SetId assigns one.
		mId = -1;
	}

    public void RemoveProject(ProjectInformation project) {
        if (mProjects != null) {
            mProjects.remove(project);
        }
    }

    public ProjectCategory(int id, String name, String description, ArrayList proj) {
		mName = name;
		mDescription = description;
		mId = id;
		// Keeps the caller's list object itself, so outside changes to it show up in this
		// category.
		mProjects = proj;
    }

	public static Class GetClass() {

		return kDefaultCategory.getClass();
	}

	public static ArrayList SortProjects(ProjectCategory category, boolean ascending) {
		if (category == null) {
			return null;
		}
		ArrayList list = category.GetProjects();
		if (list == null) {
			return null;
		}
		// Sorts the category's own list in place and returns that same list.
		Collections.sort(list, GetComparator(ascending));

		return list;
	}

	public String GetDescription() {
		return mDescription;

	}
	public void SetDescription(String mDescription) {
		this.mDescription = mDescription;
	}
	public int GetId() {
		return mId;
	}
	public void SetId(int mId) {
		this.mId = mId;
	}
	public String GetName() {
		return mName;
	}
	public void SetName(String mName) {
		this.mName = mName;
	}
	public ArrayList GetProjects() {
		return mProjects;
	}

    public void ComputeProjectsCount() {
        mProjectsCount = mProjects.size();
    }

    public void ComputeProjectsSize() {
        long size = 0;
        for (Iterator iterator = mProjects.iterator(); iterator.hasNext();) {
            ProjectInformation p = (ProjectInformation) iterator.next();
            // A null size counts as 0 and a size of -2 is left out; for example sizes 100, null
            // and -2 add up to 100.
            long pSize = p.GetSize() == null ? 0 : p.GetSize().longValue();
            if (pSize != -2) {
                size += pSize;
            }
        }
        mProjectsSize = size;
    }

    public int GetProjectsCount() {
        return mProjectsCount;
    }

    public long GetProjectsSize() {
        return mProjectsSize;
    }

    public void SetProjects(ArrayList projects) {
		mProjects = projects;
	}
	public void AddProject(ProjectInformation proj) {
		if (proj == null) {
			return;
		}
		// Skips duplicates by ProjectInformation.equals, using a linear scan.
		if (!mProjects.contains(proj)) {
			mProjects.add(proj);
		}
	}
	public String toString() {
		return mName;
	}

	private static ProjectComparator GetComparator(boolean ascending) {

		if (mProjectInfoComparator == null) {
			mProjectInfoComparator = new ProjectComparator();
			// Sort column 0 is set once, at creation; later calls only change the direction.
			mProjectInfoComparator.setSortColumn(0);
		}

		mProjectInfoComparator.setAscending(ascending);

		return mProjectInfoComparator;
	}

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || o.getClass() != this.getClass()) {
            return false;
        }

        ProjectCategory pc = (ProjectCategory) o;

        // Both name and id must match, and the name must be non-null here and in hashCode.
        return this.mName.equals(pc.mName) && this.mId == pc.mId;
    }

    public int hashCode() {
        int result = 7;
        // Built from the same two fields as equals, so equal categories hash alike.
        result = 31 * result + mName.hashCode();
        result = 31 * result + mId;
        return result;
    }

    public static class NameComparator implements Comparator {

        public int compare(Object o1, Object o2) {
            ProjectCategory c1 = (ProjectCategory) o1;
            ProjectCategory c2 = (ProjectCategory) o2;

            return c1.GetName().compareToIgnoreCase(c2.GetName());
        }
    }
}
