/*
 * Holds one entry of a ComplexFilter: the wrapped filter, the operation code that joins it to the
 * next entry, and a negation flag.
 */
package com.evdevel.awebrank.filters;

import java.io.Serializable;

public class ComplexFilterComponent implements Serializable
{
	public static final long serialVersionUID = 1111111L;
	
	/**
	 * Package-private so that ComplexFilter.BuildFilterTree can read these fields directly.
	 */
	Filter mFilter; 
	int mOperation;
	boolean mNegation;

  //------------------------------------------------------------------
  
	public ComplexFilterComponent (Filter filter, int operation, boolean not)
	{
		mFilter = filter;
		mOperation = operation;
		mNegation = not;
	}
	
  //------------------------------------------------------------------
  
	public ComplexFilterComponent (Filter filter, int operation)
	{
		// The two-argument form builds a non-negated entry.
		this(filter, operation, false);
	}


	//------------------------------------------------------------------
  
	public Filter GetFilter ()
	{
		return mFilter;
	}

	//------------------------------------------------------------------
  
  public int GetOperation ()
  {
    return mOperation;
  }

	//------------------------------------------------------------------
  
	public boolean GetNegation ()
	{
		return mNegation;
	}
  
  //------------------------------------------------------------------
  
  @Override
  public int hashCode()
  {
    // A constant hash stays consistent with equals, which compares fields that can differ between
    // instances.
    return 0;
  }

  //------------------------------------------------------------------
  
  @Override
  public boolean equals (Object object)
  {
    if (!(object instanceof ComplexFilterComponent))
      return false;
    
    ComplexFilterComponent component2 = (ComplexFilterComponent) object;

    // Entries are equal only when negation, operation and wrapped filter all match; the filter
    // comparison uses that filter's own equals.
    if (mNegation != component2.mNegation)
      return false;
    
    if (mOperation != component2.mOperation)
      return false;
    
    if (!GetFilter().equals(component2.GetFilter()))
      return false;
    
    return true;
  }

}
