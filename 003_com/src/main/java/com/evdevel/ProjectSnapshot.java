/*
 * Holds a project's file, folder and link lists, lookup maps and category as taken at
 * construction, plus references, dependencies, warnings, temporary files and extra links.
 */
package com.evdevel;

import com.evdevel.data.ProjectCategory;

import java.util.ArrayList;
import java.util.HashMap;

public class ProjectSnapshot {
	private ArrayList files;
	private ArrayList folders;
	private ArrayList links;
	private HashMap fileMap;
	private HashMap folderMap;
	private HashMap propertyMap;
	private ProjectCategory category;
	private ArrayList extraLinks;
	private ArrayList tempFiles;
	private ArrayList references;
	private ArrayList dependencies;
	private ArrayList warnings;
		
	public ProjectSnapshot(ArrayList files, ArrayList folders, ArrayList links, HashMap fileMap, HashMap folderMap, HashMap propertyMap, ProjectCategory category, 
						   ArrayList references, ArrayList dependencies, ArrayList warnings) {
		
		// The first three lists and three maps are copied shallowly, so later adds or removes on
		// the caller's collections do not reach the snapshot, while the elements themselves are
		// shared; a null argument stays null.
		this.files = files == null ? null : new ArrayList(files);
		this.folders =  folders == null ? null : new ArrayList(folders);
		this.links = links == null ? null : new ArrayList(links);
		this.fileMap = fileMap == null ? null : new HashMap(fileMap); 
		this.folderMap = folderMap == null ? null : new HashMap(folderMap);
		this.propertyMap = propertyMap == null ? null : new HashMap(propertyMap); 
		this.category = new ProjectCategory(category);
		// These three lists are stored as passed, so the caller's later changes stay visible here.
		this.references = references;
		this.dependencies = dependencies;
		this.warnings = warnings;
	}

	public ArrayList getFiles() {
		return files;
	}

	public ArrayList getFolders() {
		return folders;
	}

	public ArrayList getLinks() {
		return links;
	}

	public HashMap getFileMap() {
		return fileMap;
	}

	public HashMap getFolderMap() {
		return folderMap;
	}

	public HashMap getPropertyMap() {
		return propertyMap;
	}
	
	public ProjectCategory getCategory() {
		return category;
	}

	/**
	 * Temporary files and extra links are not set by the constructor and stay null until their
	 * setters run.
	 */
	public ArrayList getTempFiles(){
		return tempFiles;
	}
	
	public void setTempFiles(ArrayList list){
		tempFiles = list;
	}
	
	public ArrayList getExtraLinks() {
		return extraLinks;
	}
	
	public void setExtraLinks(ArrayList list){
		extraLinks = list;
	}
	
	public ArrayList getReferences() {
		return references;
	}

	public ArrayList getDependencies() {
		return dependencies;
	}


	public ArrayList getWarnings() {
		return warnings;
	}	
}
