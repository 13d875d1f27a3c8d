/*
 * Pairs an int type with a label, both fixed at construction; TYPE_FIRST to TYPE_THIRD are 1 to 3.
 */
package com.evdevel;

public class TaggedValue {
	public static final int TYPE_FIRST = 1;
	public static final int TYPE_SECOND = 2;
	public static final int TYPE_THIRD = 3;
	
	private int type;
	private String label;
	
	public TaggedValue(int type, String label){
		this.type = type;
		this.label = label;
	}
	
	public int getType(){
		return type;
	}
	
	public String getLabel(){
		return label;
	}
}
