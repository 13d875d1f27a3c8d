/*
 * Task-status row that describes a group of projects. The constructor fills the inherited status
 * fields plus a label, a count and a tab-separated names text, which it splits into projectNames
 * at once. joinNames builds such a text from plain names or ProjectListElement objects, and
 * setSelectedName tracks the position of one name in the split list.
 */
package com.evdevel.db;

import com.evdevel.resultset.ProjectListElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

public class ProjectListItem extends TaskStatus
{
	private int rowIndex;

	private int projectCount;

	private String label;

	private ArrayList projectNames;

	private String namesText;

	private String selectedName;

	private long lastModified;

	public static final int NONE = -1;

	public static final String SEPARATOR = "\t";

	private int selectedIndex = NONE;

	
	public int getRowIndex() {
		return rowIndex;
	}


	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

		
	public ProjectListItem(int rowIndex, long startTime, byte state, String projectName, String projectPath,
			byte projectType, long endTime, byte result, String label, String namesText, int projectCount, long lastModified) {

		this.rowIndex = rowIndex;
		this.startTime = startTime;
		this.state = state;
		this.name = projectName;
		this.description = projectPath;
		this.kind = projectType;
		this.endTime = endTime;
		this.result = result;
		this.lastModified = lastModified;
		
		this.projectCount = projectCount;
		this.label = label;
		this.namesText = namesText;
		
		// namesText must be non-null at this point, because the tokenizer is built from it.
		parseNames();		
	}

	private void parseNames() {

		// StringTokenizer yields no empty tokens, so a text of a, two tabs, then b gives [a, b],
		// and an empty text gives an empty list.
		StringTokenizer strtk = new StringTokenizer(namesText, SEPARATOR);

		projectNames = new ArrayList();

		while (strtk.hasMoreTokens()) {
			projectNames.add(strtk.nextToken());
		}

	}

	
	/**
	 * @return Returns the lastModified.
	 */
	public long getLastModified() {
		return lastModified;
	}

	
	/**
	 * @param lastModified
	 *            The lastModified to set.
	 */
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}


	public int getProjectCount() {
		return projectCount;
	}

	public String getLabelText() {
		return label;
	}

	public ArrayList getProjectNames() {
		return projectNames;
	}

	public String getNamesText() {
		return namesText;
	}

	/**
	 * Places the separator only between names, so [x, y] gives x, tab, y, and an empty list gives
	 * an empty string. Splitting that text again restores the list unless a name is empty or
	 * contains a tab.
	 */
	public static String joinNames(ArrayList list) {

		StringBuffer sb = new StringBuffer();

		Object obj = null;
		for (Iterator i = list.iterator(); i.hasNext();) {

			obj = i.next();

			String name = null;

			if (obj instanceof ProjectListElement) {
				name = ((ProjectListElement) obj).GetProjectInformation().GetProjectName();
			} else {
				name = (String) obj;
			}

			sb.append(name);

			if (i.hasNext()) {
				sb.append(SEPARATOR);
			}
		}

		return sb.toString();
	}

	public void setSelectedName(String name) {
		this.selectedName = name;

		// The index is NONE (-1) when the name is not in the list.
		selectedIndex = projectNames.indexOf(name);
	}

	public int getSelectedIndex() {

		return selectedIndex;
	}

	public String getSelectedName() {
		if (selectedName == null)
			return "";

		return selectedName;
	}

	@Override
	public String getSummary() {		
		return annotation;
	}

	private String annotation;

	public void setAnnotation(String anot) {
		annotation = anot;
	}


	@Override
	public long getDuration() {
		// Adds lastModified to the end time before subtracting the start time: an end of 500,
		// lastModified of 100 and start of 200 give 400.
		return getEndTime() + getLastModified() - startTime;
	}

	
	@Override
	public boolean equals(Object obj){

		if(!(obj instanceof ProjectListItem)){
			return false;
		}
		
		ProjectListItem toComp = (ProjectListItem) obj;
		
		// Compares every field the constructor sets but not the selection or the annotation; a
		// null name, description, label or namesText on this object throws.
		return this.rowIndex == toComp.rowIndex &&
			this.startTime == toComp.startTime &&
			this.state == toComp.state &&
			this.name.equals(toComp.name) &&
			this.description.equals(toComp.description) &&
			this.kind == toComp.kind &&
			this.endTime == toComp.endTime &&
			this.result == toComp.result &&
			this.lastModified == toComp.lastModified &&
			this.projectCount == toComp.projectCount &&
			this.label.equals(toComp.label) &&
			this.namesText.equals(toComp.namesText);
	}

	
	@Override
	public String getLabel() {
		return getLabelText();
	}
}
