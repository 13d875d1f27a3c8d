/*
 * Filter built from an ordered list of components, each wrapping another filter with a negation
 * flag and an operation that joins it to the next component. For matching, the list is turned into
 * a tree of FilterNode and BinaryOperatorNode objects, cached in mFilterTree and evaluated once
 * per record. AddComponent clears that cache, so the next match rebuilds the tree. Copy, equals,
 * ContainsFilter and toString walk the same list, recursing into component filters where needed.
 */
package com.evdevel.awebrank.filters;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.ui.reports.competition.table.PositionChange;
import com.evdevel.awebrank.ui.reports.topsites.CellData;
import com.evdevel.util.LocalizedStrings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

public class ComplexFilter extends Filter
{
	public final static long serialVersionUID = 1111111L;
	
	//------------------------------------------------------------------
	
	private ArrayList		mComponents;
	/**
	 * Cached evaluation tree; null until the first match, and null again after AddComponent
	 * changes the list.
	 */
	private Node			mFilterTree;
	
  //------------------------------------------------------------------
		
	public ComplexFilter (int id, String name)
	{
		// Leaves mComponents null, so matching returns false until a component is added.
		super(id, name);
	}

  //------------------------------------------------------------------
      
  @Override
  public Filter Copy(String newName)
  {
    // General rule for copy is to use the same reference for component filters which are simple filters with a non-empty name
    // or construct a new filter (by calling their Copy method) in the opposite case. 
    
    ComplexFilter newFilter = new ComplexFilter(-1, newName);
    
    // The copy gets ID -1 and a new list that keeps component order, operations and negation
    // flags; its tree is built lazily on first match.
    ArrayList components = new ArrayList();
    
    if (mComponents != null)
      for (ComplexFilterComponent component : (ArrayList<ComplexFilterComponent>) mComponents)
      {
        Filter baseFilter = component.GetFilter();
        Filter copy = null;
        
        // Non-simple components, such as nested ComplexFilters, are always copied under their own
        // name, so a nested ComplexFilter gets a fresh component list through this same method.
        if (baseFilter instanceof SimpleFilter)
        {
          SimpleFilter simpleFilter = (SimpleFilter) baseFilter;
          
          if (simpleFilter.GetName() != null && simpleFilter.GetName().length() != 0)
            copy = simpleFilter;
          else
            copy = simpleFilter.Copy("");
        }
        else
          copy = baseFilter.Copy(baseFilter.GetName());
        
        ComplexFilterComponent newComponent = new ComplexFilterComponent(copy, component.GetOperation(), component.GetNegation());
        components.add(newComponent);
      }
    
    newFilter.mComponents = components;
    return newFilter;
  }
	
  //------------------------------------------------------------------
  
	@Override
	public boolean MatchesRankData (OverviewRankData data)
	{
	  // The tree is built on first use and reused by later calls; a null or empty component list
	  // gives a null tree and so no match.
	  if (mFilterTree == null)
      mFilterTree = BuildFilterTree(mComponents);
	  if (mFilterTree == null)
      return false;
	  else
	    return mFilterTree.Value(data);
	}
	
  //------------------------------------------------------------------
	
  @Override
  public boolean MatchesCellData(CellData cellData)
  {
    // Same lazy build as MatchesRankData, sharing the same cached tree.
    if (mFilterTree == null)
      mFilterTree = BuildFilterTree(mComponents);
    if (mFilterTree == null)
      return false;
    else
      return mFilterTree.Value(cellData);
  }
    
  @Override
  public boolean MatchesCompetitionCellData (PositionChange change)
    {
      // Every PositionChange matches, whatever the components are.
      return true;
    }
  //------------------------------------------------------------------
  
  public ComplexFilter(int id, String name, ArrayList components)
  {
    super(id, name);
    mComponents = components;
  }  
  
  //------------------------------------------------------------------

  @Override
  public boolean ContainsFilter(int filterID)
  {
    // The null-list check comes before the ID check, so a filter without components reports false
    // even for its own ID.
    if (mComponents == null)
      return false;
    
    if (mID == filterID)
      return true;
    
    // Recurses into each component filter, so a match at any nesting depth is found.
    for (ComplexFilterComponent component : (ArrayList<ComplexFilterComponent>) mComponents)
      if (component.GetFilter().ContainsFilter(filterID))
        return true;
        
    return false;
  }
    
  //------------------------------------------------------------------
  
	public ArrayList GetComponents()
	{
		return mComponents;
	}

	//------------------------------------------------------------------
	
	public void AddComponent (ComplexFilterComponent component)
	{
	  // The list is created on first add for filters built without one.
	  if (mComponents == null)
		  mComponents = new ArrayList();
	  mComponents.add(component);
	  
	  // Dropping the cached tree forces the next match to rebuild it with the new component
	  // included.
	  if (mFilterTree != null)
	    mFilterTree = null;
	}

	//------------------------------------------------------------------
	
  @Override
  public int hashCode()
  {
    // A constant hash stays consistent with equals, which compares mutable fields, at the cost of
    // putting every instance in one bucket.
    return 0;
  }

  //------------------------------------------------------------------
  
  @Override
  public boolean equals (Object object)
  {
    if (!(object instanceof ComplexFilter))
      return false;
    
    ComplexFilter filter2 = (ComplexFilter) object;

    if (mID != filter2.GetID())
      return false;
    
    // Names are compared only when both are non-null; a null name on either side counts as
    // matching.
    if (mName != null && filter2.GetName() != null && !mName.equals(filter2.GetName()))
      return false;

    // Component lists are compared pairwise, in order, only when both exist; if either is null,
    // equal IDs and names are enough.
    if (mComponents != null && filter2.mComponents != null)
    {
      if (mComponents.size() != filter2.mComponents.size())
        return false;
        
      for (int i = 0; i < mComponents.size(); i++)
      {
        ComplexFilterComponent component = (ComplexFilterComponent) mComponents.get(i);
        ComplexFilterComponent component2 = (ComplexFilterComponent) filter2.mComponents.get(i);
        
        if (!component.equals(component2))
          return false;
      }
    }

    return true;
  }

  //------------------------------------------------------------------
  
	@Override
	public String toString()
	{
	  // Builds name=[...], with each component on its own line, starting with a line break tag and
	  // a non-breaking space and prefixed by Not when negated.
	  StringBuffer res = new StringBuffer();
	  
	  if (mName != null && mName.length() > 0)
	  {
	    res.append(mName).append("=");
	  }
	  ResourceBundle i18n = Application.getResourceBundle();
		res.append("[");
		if (mComponents != null) 
		{
			for (Iterator it = mComponents.iterator(); it.hasNext();)
			{
			  ComplexFilterComponent component = (ComplexFilterComponent) it.next();
		    
			  res.append("<br>").append("&nbsp;");
			  if (component.GetNegation())
		        res.append("Not ");
			  if (component.GetFilter() != null)
				  res.append(component.GetFilter().toString());
	      // An operator word is added only between components, so the last component's operation
	      // is never printed, just as BuildFilterTree ignores it; operation codes other than AND
	      // and OR add nothing.
	      switch (component.GetOperation ())
			  {
			    case FilterRegistry.LOGIC_AND:
			    case FilterRegistry.LOGIC_OR:
            if (it.hasNext())
				      res.append(" " + LocalizedStrings.getString(i18n, FilterRegistry.getLogicOperatorKey(component.GetOperation())) + " ");
            break;
			    default:
			      break;
			  }
			}
		}
		res.append("]");
		
	  return res.toString();
	}
	
  //------------------------------------------------------------------

	// OR binds weaker than AND: split on the first OR, otherwise on the first AND
	private Node BuildFilterTree (ArrayList components)
	{
	  // A null or empty list yields a null tree, which the match methods treat as no match.
	  if (components == null || components.size() == 0)
      return null;
    
	  // A single component becomes a leaf holding its filter and negation flag; its operation is
	  // not used.
	  if (components.size() == 1)
	  {
	    ComplexFilterComponent singleComponent = (ComplexFilterComponent) components.get(0);
      return new FilterNode(singleComponent.mFilter, singleComponent.mNegation);
	  }

    int leftoverIndex = -1;
    // Only indices below size - 1 are scanned, because a component's operation links it to the one
    // after it. Example: [A AND, B OR, C AND, D] finds OR at index 1, giving left [A AND, B OR]
    // and right [C AND, D]; each side then splits on its AND, producing (A AND B) OR (C AND D).
    for (int i = 0; i < components.size() - 1; i++)
    {
      ComplexFilterComponent component = (ComplexFilterComponent) components.get(i);
      if (component.mOperation == FilterRegistry.LOGIC_OR)
      {
        leftoverIndex = i;
        break;
      }
    }
    if (leftoverIndex >= 0)
    {
      ArrayList leftComponents = new ArrayList();
      // The left part keeps the OR component itself as its last element, and the recursive call
      // then ignores that component's operation.
      leftComponents.addAll(components.subList(0, leftoverIndex + 1));
      
      ArrayList rightComponents = new ArrayList();
      rightComponents.addAll(components.subList(leftoverIndex + 1, components.size()));
      
      Node leftTree = BuildFilterTree(leftComponents);
      Node rightTree = BuildFilterTree(rightComponents);
      
      return new BinaryOperatorNode(FilterRegistry.LOGIC_OR, leftTree, rightTree);
    }
    
    leftoverIndex = -1;
    // Reached only when no component before the last carries OR.
    for (int i = 0; i < components.size() - 1; i++)
    {
      ComplexFilterComponent component = (ComplexFilterComponent) components.get(i);
      if (component.mOperation == FilterRegistry.LOGIC_AND)
      {
        leftoverIndex = i;
        break;
      }
    }
    
    if (leftoverIndex >= 0)
    {
      ArrayList leftComponents = new ArrayList();
      leftComponents.addAll(components.subList(0, leftoverIndex + 1));
      
      ArrayList rightComponents = new ArrayList();
      rightComponents.addAll(components.subList(leftoverIndex + 1, components.size()));
      
      Node leftTree = BuildFilterTree(leftComponents);
      Node rightTree = BuildFilterTree(rightComponents);
      
      return new BinaryOperatorNode(FilterRegistry.LOGIC_AND, leftTree, rightTree);
    }
    
    // Returned when no component before the last carries AND or OR, for example when they all hold
    // some other operation code.
    return null;

	}
}
