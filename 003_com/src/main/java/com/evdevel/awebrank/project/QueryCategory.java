/*
 * Serializable, named group of keywords defined by an ordered list of filter items. A query
 * belongs to the group when the items, joined by their AND or OR operations, match its name. Type,
 * global flag and project ids are stored but take no part in matching here. MatchesQuery builds an
 * operator tree through RebuildFilterTree when there is more than one item.
 */
package com.evdevel.awebrank.project;

import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.searchengine.Query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class QueryCategory implements Serializable {
	
	public static final long serialVersionUID = 1111111L;
	
	public static final int kCategoryTypeSimple = 0;
	public static final int kCategoryTypeComplex = 1;
		
	private String mName;
	private boolean mIsGlobal;
	private ArrayList mProjectIds;
	private int mType;
	private ArrayList mFilterItems;
	
	/**
	 * -1 until an id is assigned by a constructor or SetID.
	 */
	private int mID = -1;
 
	public QueryCategory() {
		mName = new String();
		mIsGlobal = false;
		mProjectIds = new ArrayList();
		mFilterItems = new ArrayList();
	}
	
	/**
	 * Leaves the filter items null, and the project ids too here, so matching yields false or null
	 * until SetFilterItems is called.
	 */
	public QueryCategory(int id, String name, int type) {
		mID = id;
		mName = name;
		mType = type;
	}

	public QueryCategory(int id, String name, int type, ArrayList  projectIds) {
		mID = id;
		mName = name;
		mType = type;
		mProjectIds = projectIds;
	}
	
	public int GetID() {
		return mID;
	}
	
	public void SetID(int id) {
		mID = id;
	}
	
	public String GetName() {
		return mName;
	}
	
	public void SetName(String name) {
		mName = name;
	}
	
	public ArrayList GetFilterItems() {
		return mFilterItems;
	}
	
	public void SetFilterItems(ArrayList filterItems) {
		mFilterItems = filterItems;
	}
	
	public int GetType() {
		return mType;
	}
	
	public void SetType(int type) {
		mType = type; 
	}
	
	public boolean GetIsGlobal() {
		return mIsGlobal; 		
	}
	
	public void SetIsGlobal(boolean isGlobal) {
		mIsGlobal = isGlobal; 		
	}
	
	public ArrayList GetProjectIds() {
		return mProjectIds;
	}
	
	public void SetProjectIds(ArrayList theProjectIds) {
		mProjectIds = theProjectIds;	
	}

	public void AddProjectId(Integer projectId) {
		if (mProjectIds == null) {
			mProjectIds = new ArrayList();
		}
		
		mProjectIds.add(projectId);
	}
	
	/**
	 * The copy gets id -1 and is not global. It shares the project-id list by reference but gets
	 * its own filter-item list, although the items in it are shared. Filter items must not be
	 * null.
	 */
	public QueryCategory Copy(String name) {
		
    	QueryCategory newCateg = new QueryCategory();
    	newCateg.SetName(name);
    	newCateg.SetType(mType);
    	newCateg.SetProjectIds(mProjectIds);
    	
    	ArrayList newFI = new ArrayList();
    	for (int i = 0; i < mFilterItems.size(); i++)
    		newFI.add(mFilterItems.get(i));
    	newCateg.SetFilterItems(newFI);
    	
    	return newCateg;
		
	}
	
	public boolean ContainsFilter(int filterId) {
		
		if (mFilterItems == null)
			return false;
		
		for (int i = 0; i < mFilterItems.size(); i++)
			if (((QueryFilterItem)mFilterItems.get(i)).GetId() == filterId)
				return true;
		
		return false;
	}

	/**
	 * Returns a new list in the input order. The collection itself must not be null.
	 */
	public ArrayList MatchesQueries(Collection queries) {
		
		ArrayList matchingQueries = new ArrayList();
		
		for(Query query : (Collection<Query>)queries) {
			if (MatchesQuery(query.GetName()))
				matchingQueries.add(query);
		}
		
		return matchingQueries;
	}
	
	public boolean MatchesQuery(Query query) {
		if (query == null)
			return false;
		else 
		    return MatchesQuery(query.GetName());
	}
	
	/**
	 * A null name, or a null or empty item list, gives false. A single item is tested directly.
	 * Several items are rebuilt into a tree on every call.
	 */
	public boolean MatchesQuery(String queryName) {
		
		if ((mFilterItems == null) || 
			(queryName == null) || 
			(mFilterItems.size() == 0))
			return false;

		if (mFilterItems.size() == 1) {
			
			return ((QueryFilterItem)mFilterItems.get(0)).Matches(queryName);
			
		} else {
			
			QueryFilter filter = this.RebuildFilterTree(mFilterItems);
			return filter.matches(queryName);	
		}
	}
	
	// splits at the first AND operation (2), else at the first OR operation (1)
	public QueryFilter RebuildFilterTree(ArrayList items) {
		
		
		// An item's operation joins it to the next one, so the last item's operation is never
		// read. Splitting after the first AND makes AND bind loosest. For example, A(OR) B(AND) C
		// splits into [A,B] and [C], giving (A OR B) AND C.
		if (items.size() == 1) {
			
			return new QueryFilter((QueryFilterItem)items.get(0));

		} else {
			
			// Index of the item after which to split; it stays -1 if no such operation is found.
			int crtNod = -1;
			
			for (int i = 0; i < (items.size()-1); i++)
				if (((QueryFilterItem)items.get(i)).GetOperation() == 2) {
					crtNod = i;
					break;
				}
			
			if (crtNod >= 0) {

				ArrayList leftList = new ArrayList();
				// The split item goes to the left side, so both sides stay non-empty.
				leftList.addAll(items.subList(0, crtNod + 1));

				ArrayList rightList = new ArrayList();
				rightList.addAll(items.subList(crtNod + 1, items.size()));
				
				QueryFilter leftFilter = this.RebuildFilterTree(leftList);
				QueryFilter rightFilter = this.RebuildFilterTree(rightList);
	
				return new CombinedQueryFilter(leftFilter, rightFilter, 2);
				
				
			} else {
				
				for (int i = 0; i < (items.size()-1); i++)
					if (((QueryFilterItem)items.get(i)).GetOperation() == 1) {
						crtNod = i;
						break;
					}
				
				if (crtNod >= 0) {
				
					ArrayList leftList = new ArrayList();
					leftList.addAll(items.subList(0, crtNod + 1));

					ArrayList rightList = new ArrayList();
					rightList.addAll(items.subList(crtNod + 1, items.size()));
					
					QueryFilter leftFilter = this.RebuildFilterTree(leftList);
					QueryFilter rightFilter = this.RebuildFilterTree(rightList);
					
					return new CombinedQueryFilter(leftFilter, rightFilter, 1);
				}
			}			
		}
		
		// Reached when no item before the last has operation 1 or 2.
		return null;
	}

	/**
	 * Unlike MatchesQuery, this ORs all items and ignores their operations. Each item still
	 * applies its own negation. An empty item list gives an empty result, while a null list gives
	 * null.
	 */
	public ArrayList MatchesRankData(Collection rankData) {
		
		if (mFilterItems == null)
			return null;
		
		ArrayList matchingRankData = new ArrayList();

		for(RankData rank : (Collection<RankData>)rankData) {
			
			boolean recordMatches = false;
			
			for (QueryFilterItem fi : (ArrayList<QueryFilterItem>)mFilterItems) {
				recordMatches = recordMatches || fi.Matches(rank.GetAttachedQuery().GetName());
			}
			
			if (recordMatches)
				matchingRankData.add(rank);
		}
			
		return matchingRankData;
	}
		
	public String toString(){
		return mName; 
	}
	
}
