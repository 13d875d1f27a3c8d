/*
 * Contract for a named, described item that reports a type code of none, local or remote, plus one
 * shared lock object.
 */
package com.evdevel.project;

/**
 * Task interface
 * 
 */
interface ProjectItem {

	int TYPE_NONE = 0;
	int TYPE_LOCAL = 1;
	int TYPE_REMOTE = 2;
	
	final static Object LOCK = new Object(); 

	/**
	 * @return TYPE_NONE, TYPE_LOCAL, TYPE_REMOTE
	 */
	int getType();
	
	String getDescription();
	
	String getName();

	void setName(String name);
}
