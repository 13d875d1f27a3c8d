/*
 * Holds one project component as a kind, a label, a numeric status and an arbitrary value, and
 * turns the status into localized text. Fields are public and each constructor sets only some of
 * them, leaving the others at -1 or null.
 */
package com.evdevel.awebrank.project;

import com.evdevel.AbstractApplication;
import com.evdevel.util.LocalizedStrings;

/**
 * A project component with a kind, a label, a status and a value.
 */

public class ProjectComponent {
	
	public static final int	STATUS_NONE			= -1;
	public static final int	STATUS_OK			= 0;
	public static final int	STATUS_PENDING		= 1;
	public static final int	STATUS_RUNNING		= 2;
	public static final int	STATUS_DONE			= 3;
	public static final int	STATUS_FAILED		= 4;
	public static final int	STATUS_NEW			= 5;
	public static final int	STATUS_SKIPPED		= 6;
	public static final int	STATUS_LOCKED		= 7;
	public static final int	STATUS_CANCELLED	= 8;
	public static final int	STATUS_WAITING		= 9;
	public static final int	STATUS_ERROR		= 10;
	/**
	 * The -1 default for kind and status equals STATUS_NONE whenever a constructor does not set
	 * them.
	 */
	public int				kind				= -1;
	public String			label				= null;
	public int				status				= -1;
	public Object			value				= null;
	public ProjectComponentBuilder builder	= null;
	
	public ProjectComponent() {}
	
	public ProjectComponent(int kind_, int status_) {
		kind = kind_;
		status = status_;
	}
	
	
	public ProjectComponent(String label_, int status_) {
		label = label_;
		status = status_;
	}
	
	public int getStatus() {
		return status;
	}
	
	/**
	 * Leaves kind and status at -1.
	 */
	public ProjectComponent(String name, Object value_) {
		label = name;
		value = value_;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return " [" + kind + "] [" + label + "] [" + status + "]";
	}
	
	/**
	 * The key is "prjcompsts" followed by the status number, so status 3 looks up "prjcompsts3";
	 * val must not be null.
	 */
	public static String getStatusText(ProjectComponent val) {
		return LocalizedStrings.getString(	AbstractApplication
				.getResourceBundle(), "prjcompsts" + val.status);
	}
	
	public static class ProjectComponentBuilder{
		private ProjectComponent	component	= new ProjectComponent();
		
		public ProjectComponentBuilder() {
			this(null);
		}
		
		/**
		 * Copies kind, label, value and status but not builder; with null the component keeps its
		 * defaults.
		 */
		public ProjectComponentBuilder(ProjectComponent copyFrom) {
			if (copyFrom == null)
				return;
			component.kind = copyFrom.kind;
			component.label = copyFrom.label;
			component.value = copyFrom.value;
			component.status = copyFrom.status;
		}
		
		/**
		 * Returns the same instance on every call, so repeated builds share one component.
		 */
		public ProjectComponent build() {
			return component;
		}
	}
}
