/*
 * Abstract serializable base whose subclasses decide a boolean for an object.
 */
package com.evdevel.awebrank.filters;

import java.io.Serializable;

abstract class Node implements Serializable
{
	public static final long serialVersionUID = 1111111L;
	
	abstract boolean Value(Object object);
}
