/*
 * Represents a named list of ProjectListElement entries kept in ElementsComparator order, plus a
 * shared virtual list whose id, kAllProjectsId, stands for every project in application storage.
 * For that id, GetProjects and GetProjectIDs rebuild the elements from storage on each call, and
 * ContainsProject returns true for any non-null project. GetElement wraps the project in a new
 * element, while SetProjects and AddProject throw. Ordinary lists copy the given set into their
 * own ArrayList and sort it. AddProject appends without sorting, so SortElements is what restores
 * the order. Identity is name plus id.
 */
package com.evdevel.data;

import com.evdevel.AbstractApplication;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.project.ProjectInformation;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.util.LocalizedStrings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;

public class ProjectList implements Serializable {

	public static final long serialVersionUID = 1111111L;

	private int mTimeGap = 0;

	private String mName;

	private int mId;

	private ArrayList mProjects;

    /**
     * Declared before the two names that use it, because static fields initialize in textual
     * order; placed below them, it would pass null to those lookups.
     */
    private static transient ResourceBundle mStrBundle =
		AbstractApplication.getResourceBundle();

    public final static int kAllProjectsId = -2;

    public final static Integer kAllProjectsIdKey = Integer.valueOf(kAllProjectsId);

    public final static String kAllProjectsListName =
		LocalizedStrings.getString(mStrBundle,"backup.all");

    /**
     * The empty set passed in is never read, because GetProjects queries storage for this id.
     */
    public final static ProjectList kAllProjectsList =
		new ProjectList(kAllProjectsListName, kAllProjectsId, new HashSet());

    public final static String kNoneProjectListName =
		LocalizedStrings.getString(mStrBundle, "afterupdate.noaction");
    /**
     * Shares id -1 with lists from CreateEmptyProjectList, so equals tells them apart by name
     * alone.
     */
    public final static ProjectList kNoneProjectList =
		new ProjectList(kNoneProjectListName, -1, new HashSet());

    private static final ElementsComparator kComparator = new ElementsComparator();

	public ProjectList(String name, int id, HashSet projects) {
		mName = name;
		mId = id;
		mProjects = new ArrayList();
		if (projects != null) {
			mProjects.addAll(projects);
		}
		// HashSet iteration order is arbitrary, so sorting here puts the list in comparator order
		// from the start.
		Collections.sort(mProjects, kComparator);
	}

	public static ProjectList SortElements(ProjectList list) {
		// The virtual list is returned untouched, since GetProjects builds and sorts its elements
		// on every call.
		if ((list == null) || (list.GetId() == kAllProjectsId)) {
			return list;
		}
		Collections.sort(list.GetProjects(), kComparator);
		return list;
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
	public ProjectListElement GetElement(ProjectInformation project) {
		if (project == null) {
			return null;
		}
		if (mProjects == null) {
			return null;
		}

		if (mId == kAllProjectsId) {
			// Creates a new element on each call, so two calls for the same project return
			// different objects.
			return new ProjectListElement(project);
		}

		for (Iterator iterator = mProjects.iterator(); iterator.hasNext();) {
			ProjectListElement element = (ProjectListElement) iterator.next();
			// Linear scan in which the first element whose project equals the argument wins; each
			// element must hold a non-null project.
			if (element.GetProjectInformation().equals(project)) {
				return element;
			}
		}
		return null;
	}
	public boolean ContainsProject(ProjectInformation project) {
		if (project == null) {
			return false;
		}
		if (mId == kAllProjectsId) {
			return true;
		}
		if (mProjects == null) {
			return false;
		}
		for (Iterator iterator = mProjects.iterator(); iterator.hasNext();) {
			ProjectListElement element = (ProjectListElement) iterator.next();
			if (element.GetProjectInformation().equals(project)) {
				return true;
			}
		}
		return false;
	}

	public int[] GetProjectIDs() {
		// For the virtual list this reads every project from storage, so the ids follow that
		// freshly sorted order.
		ArrayList projectElements = GetProjects();
		int projectIds[] = new int[projectElements.size()];
		for (int i = 0; i < projectElements.size(); i++) {
			ProjectListElement element = (ProjectListElement) projectElements.get(i);
			projectIds[i] = element.GetProjectInformation().GetProjectId();
		}
		return projectIds;
	}

	public ArrayList GetProjects() {
		if (GetId() == kAllProjectsId) {
			return GetAllProjectsElements();
		} else {
			return mProjects;
		}
	}

	public void SetProjects(HashSet projects) {
		if (GetId() == ProjectList.kAllProjectsId) {
			throw new IllegalArgumentException(
				"Cannot set projects to the AllProjects virtual list");
		}
		mProjects = new ArrayList();
		if (projects != null) {
			mProjects.addAll(projects);
		}
		Collections.sort(mProjects, kComparator);
	}

	public void AddProject(ProjectListElement element) {
		if (GetId() == ProjectList.kAllProjectsId) {
			throw new IllegalArgumentException(
				"Cannot add a project to the AllProjects virtual list");
		}

		// Appends with no sort and no duplicate check; SortElements restores comparator order.
		mProjects.add(element);
	}

	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof ProjectList )) {
			return false;
		}
		ProjectList pl = (ProjectList) obj;
		// The name is compared with String.equals, so this list's name must be non-null.
		if (this.mName.equals(pl.GetName()) && GetId() == pl.GetId()) {
			return true;
		} else {
			return false;
		}
	}

	public String toString() {
		return mName;
	}

	public int hashCode() {
		// The loop body runs at most once. A non-empty name returns 31 times its hash plus the id,
		// and an empty name skips the loop and returns just the id.
		for (int code = 0; code < mName.toCharArray().length; code++) {
			return 31 * mName.hashCode() + mId;
		}
		return mId;
	}

	public int GetTimeGap() {
		return mTimeGap;
	}

	public void SetTimeGap(int timeGap) {
		mTimeGap = timeGap;
	}

	public static ProjectList CreateEmptyProjectList() {
		return new ProjectList("", -1, new HashSet());
	}

	private ArrayList GetAllProjectsElements() {
		ArrayList result = new ArrayList();
		// Passes a null DatabaseAccess; a null result set gives an empty list rather than null.
		ProjectResultSet prs = AbstractApplication.GetApplicationStorage().getProjects((DatabaseAccess) null);
		if (prs == null) {
			return result;
		}
		Set keys = prs.GetKeys();
		for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
			Integer id = (Integer) iterator.next();
			ProjectInformation info = prs.GetProjectInfo(id);
			// Ids with no project information are left out.
			if (info != null) {
				ProjectListElement element = new ProjectListElement(info);
				result.add(element);
			}
		}
		Collections.sort(result, kComparator);
		return result;
	}

	public static class ElementsComparator implements Comparator, Serializable {

	    public static final long serialVersionUID = 1111111L;

		public int compare(Object o1, Object o2) {
			ProjectListElement ple1 = (ProjectListElement) o1;
			ProjectListElement ple2 = (ProjectListElement) o2;
			return compare(ple1, ple2);
		}

		public int compare(ProjectListElement o1, ProjectListElement o2) {
			// Index order decides first. Ties fall back to project name ignoring case, and a
			// missing project on either side counts as equal. For example, indexes 2 and 5 give
			// -3.
			int indexDelta = o1.GetIndexOrder() - o2.GetIndexOrder();
			if (indexDelta == 0) {
				ProjectInformation pi1 = o1.GetProjectInformation();
				ProjectInformation pi2 = o2.GetProjectInformation();
				if (pi1 == null || pi2 == null) {
					return 0;
				} else {
					return pi1.GetProjectName().compareToIgnoreCase(pi2.GetProjectName());
				}
			} else {
				return indexDelta;
			}
		}
	}
}
