/*
 * Keeps a mutable counter that starts at zero and only ever increments.
 */
package com.evdevel.awebrank.project;

public class ProjectCounter {
	private int count = 0;

	public void increment() {
		count++;
	}

	public int getCount() {
		return count;
	}
}
