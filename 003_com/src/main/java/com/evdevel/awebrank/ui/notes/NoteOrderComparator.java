/*
 * Orders Note objects by ascending getType value; notes of equal type compare as equal.
 */
package com.evdevel.awebrank.ui.notes;

import com.evdevel.awebrank.project.Note;

import java.util.Comparator;

public class NoteOrderComparator implements Comparator{
	

	
	public int compareOrder(Note note1, Note note2){
		int note1ExpectedOrder = note1.getType();
		int note2ExpectedOrder = note2.getType();
		
		if (note1ExpectedOrder < note2ExpectedOrder) 
			return -1;
		else if (note1ExpectedOrder == note2ExpectedOrder) 
			return 0;
		else 
			return 1;
		
	}

	public int compare(Object o1, Object o2) {
		// Both arguments are cast to Note, so any other type throws ClassCastException.
		return compareOrder((Note)o1, (Note)o2);
	}

}
