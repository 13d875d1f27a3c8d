package com.evdevel.awebrank.datetemplates;

/**
 * A multiple-date template that picks its dates by a rule instead of a list: a row of the
 * MultipleSelectDateTemplates table (name, criterium, type, value, operation).
 */
public class DateCriteriaTemplate {

	private int id;
	private String name;
	private int criterium;
	private int type;
	private int value;
	private int operation;

	/**
	 * The fields are set only here and have no setters, so a template keeps the values of its row.
	 * The int codes are stored as given, without checks.
	 */
	public DateCriteriaTemplate(int id, String name, int criterium, int type, int value, int operation) {
		this.id = id;
		this.name = name;
		this.criterium = criterium;
		this.type = type;
		this.value = value;
		this.operation = operation;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getCriterium() {
		return criterium;
	}

	public int getType() {
		return type;
	}

	public int getValue() {
		return value;
	}

	public int getOperation() {
		return operation;
	}
}
