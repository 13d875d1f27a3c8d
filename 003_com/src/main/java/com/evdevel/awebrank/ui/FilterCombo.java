/*
 * A Swing combo box whose items are Integer filter ids. Built-in ids index the parallel static
 * tables mIcons and mTexts, ids of 1000 and above name user-defined filters, and kDefineValue is a
 * trailing entry for defining a new one. The constructor's type picks a full id list and a reduced
 * one, and FillFilterCombo rebuilds the items from either list with all listeners detached.
 * SetAllFilters and RemoveChangeFilters switch between the two lists on the event thread, and
 * mState makes a repeat call do nothing until FilterNeedsRefresh or ResetItemsAndKeepSelection
 * clears it. The nested ComboRenderer draws each id as an icon plus a label that may be shortened.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.AwebrankApplication;
import com.evdevel.awebrank.db.FilterResultSet;
import com.evdevel.awebrank.filters.ComplexFilterDialog;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.filters.FilterRegistry;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.ui.JCombo;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

public class FilterCombo extends JCombo {
    /**
     * User filters loaded by the last FillFilterCombo; only set for the interactive and top-sites
     * types, and the same set is handed to the renderer.
     */
    private FilterResultSet mFilters;
    /**
     * Which list SetAllFiltersUI or RemoveChangeFiltersUI last built, one of the three constants
     * below; starting at kNotRefreshed lets the first call of either one rebuild.
     */
    private int mState              = -1;
    public static final int kNotRefreshed       = -1;
    public static final int kAllFilters         = 0;
    public static final int kWithoutChangeFilters     = 1;
    private static final ResourceBundle mStrBundle = com.evdevel.awebrank.Application.getResourceBundle();
    /**
     * Class-path resource paths, looked up through Application's class loader in GetImageIcon and
     * used as keys of mImageIcons.
     */
    public static final String kIconAllResults = "com/evdevel/ui/images/all_urls.png";
    public static final String kIconChanged = "com/evdevel/ui/images/changed.png";
    public static final String kIconRanked = "com/evdevel/ui/images/ranked.png";
    public static final String kIconNotChanged = "com/evdevel/ui/images/notfound.png";
    public static final String kIconMovedUp = "com/evdevel/ui/images/moved-up.png";
    public static final String kIconMovedDown = "com/evdevel/ui/images/moved-down.png";
    public static final String kIconAdded = "com/evdevel/ui/images/added.png";
    public static final String kIconDropped = "com/evdevel/ui/images/dropped.png";
    public static final String kIconTop = "com/evdevel/ui/images/top.png";
    public static final String kIconColored = "com/evdevel/ui/images/colored.png";
    public static final String kIconCustom = "com/evdevel/ui/images/custom-filter.png";
    
    /**
     * Indexed by built-in filter id, with 37 entries for ids 0 to 36; ids that share a path also
     * share one cached icon. Ids past the end, such as kGainLoss (37) and kNetGainLoss (38), and
     * any negative or custom id make GetImageIcon throw, so the renderer shows kIconCustom for
     * them.
     */
    private static String[] mIcons = {
		kIconAllResults, //0
		kIconChanged, //1
		kIconRanked, //2
		kIconNotChanged, //3
		kIconMovedUp, //4
		kIconMovedDown, //5
		kIconAdded, //6
		kIconDropped, //7
		kIconTop, //8
		kIconTop, //9
		kIconTop, //10
		kIconTop, //11
		kIconTop, //12
		kIconTop, //13
		kIconMovedUp, //14	
		kIconMovedDown, //15
		kIconDropped, //16
		kIconColored, //17
		kIconTop, //18
		kIconTop, //19	
		kIconAllResults, //	20
		kIconAllResults, //	21
		kIconAllResults, // 22
		kIconAllResults, //23
		kIconRanked, //24
		kIconNotChanged, //25
		kIconTop, //26
		kIconTop, //27
		kIconTop, //28
		kIconTop, //29
		kIconTop, //30
		kIconTop, //31
		kIconTop, //32
		kIconTop,//33
		kIconMovedUp, //34
		kIconTop, //35
		kIconTop
		
    };
    /**
     * Static path-to-icon cache shared by every combo; an entry is stored only after a successful
     * load.
     */
    private static HashMap mImageIcons = new HashMap();
    /**
     * Prefix, plus a trailing space, for the texts of ids 24 to 33.
     */
    private static final String kPrevious = LocalizedStrings.getString(mStrBundle, "cr.lpos") + " ";

    /**
     * Labels indexed by filter id, 39 entries for ids 0 to 38, looked up once when the class is
     * initialised.
     */
    private static String []mTexts={
		LocalizedStrings.getString(mStrBundle, "current.filter.all"),
		LocalizedStrings.getString(mStrBundle, "kw.analysis.changed"),
		LocalizedStrings.getString(mStrBundle, "current.filter.ranked"),
		LocalizedStrings.getString(mStrBundle, "current.filter.notranked"),
		LocalizedStrings.getString(mStrBundle, "current.filter.up"),
		LocalizedStrings.getString(mStrBundle, "current.filter.down"),
		LocalizedStrings.getString(mStrBundle, "kw.analysis.added"),
		LocalizedStrings.getString(mStrBundle, "current.filter.dropped"),
		LocalizedStrings.getString(mStrBundle, "current.filter.top10"),
		LocalizedStrings.getString(mStrBundle, "current.filter.top20"),
		LocalizedStrings.getString(mStrBundle, "current.filter.top30"),
		LocalizedStrings.getString(mStrBundle, "current.filter.top40"),
		LocalizedStrings.getString(mStrBundle, "current.filter.top50"),
		LocalizedStrings.getString(mStrBundle, "current.filter.top100"),
		LocalizedStrings.getString(mStrBundle, "current.filter.top20up"),
		LocalizedStrings.getString(mStrBundle, "current.filter.top20down"),
		LocalizedStrings.getString(mStrBundle, "current.filter.top20dropped"),
		LocalizedStrings.getString(mStrBundle, "current.filter.colored"),
		LocalizedStrings.getString(mStrBundle, "first.place"),
		LocalizedStrings.getString(mStrBundle, "current.filter.top5"),
		LocalizedStrings.getString(mStrBundle, "visibility.score"),
		LocalizedStrings.getString(mStrBundle, "visibility.percent"),
		LocalizedStrings.getString(mStrBundle, "site.rank"),
		LocalizedStrings.getString(mStrBundle, "average.site.rank"),
		kPrevious + LocalizedStrings.getString(mStrBundle, "current.filter.ranked"),
		kPrevious + LocalizedStrings.getString(mStrBundle, "current.filter.notranked"),
		kPrevious + LocalizedStrings.getString(mStrBundle, "first.place"),
		kPrevious + LocalizedStrings.getString(mStrBundle, "current.filter.top5"),
		kPrevious + LocalizedStrings.getString(mStrBundle, "current.filter.top10"),
		kPrevious + LocalizedStrings.getString(mStrBundle, "current.filter.top20"),
		kPrevious + LocalizedStrings.getString(mStrBundle, "current.filter.top30"),
		kPrevious + LocalizedStrings.getString(mStrBundle, "current.filter.top40"),
		kPrevious + LocalizedStrings.getString(mStrBundle, "current.filter.top50"),
		kPrevious + LocalizedStrings.getString(mStrBundle, "current.filter.top100"),
		LocalizedStrings.getString(mStrBundle, "filter.moved5up"),
		LocalizedStrings.getString(mStrBundle, "filter.change.greater.equal.5"),
		LocalizedStrings.getString(mStrBundle, "current.filter.top3"),
		LocalizedStrings.getString(mStrBundle, "gain.loss"),
		LocalizedStrings.getString(mStrBundle, "net.gain.loss1")

    };
    /**
     * Named ids; each equals its position in mTexts and, up to 36, in mIcons. Ids 26 to 28 and 30
     * to 33 have texts but no constant.
     */
    public static final int kAll = 0; 
    public static final int kChanged = 1; 
    public static final int kRanked = 2; 
    public static final int kNotRanked = 3; 
    public static final int kUp = 4; 
    public static final int kDown = 5; 
    public static final int kAdded = 6; 
    public static final int kDropped = 7; 
    public static final int kTop10 = 8; 
    public static final int kTop20 = 9; 
    public static final int kTop30 = 10; 
    public static final int kTop40 = 11; 
    public static final int kTop50 = 12; 
    public static final int kTop100 = 13; 
    public static final int kTop20UP = 14; 
    public static final int kTop20Down = 15; 
    public static final int kTop20Dropped = 16; 
    public static final int kColor = 17;
    public static final int kTopFirst = 18; 
    public static final int kTop5 = 19;
    public static final int kVisibilityScore = 20;
    public static final int kVisibilityPercent = 21;
    public static final int kLandeTo = 22;
    public static final int kAverageLandeTo = 23;
    public static final int kPreviousRanked = 24; 
    public static final int kPreviousNotRanked = 25;
    public static final int kPreviousTop20 = 29;
    public static final int kMove5UP = 34;
    public static final int kChangeGreaterEqual5 = 35;
	public static final int kTop3 = 36;
	public static final int kGainLoss = 37;
	public static final int kNetGainLoss = 38;
    
	
    private int mType;
    /**
     * Label length limit handed to ComboRenderer; as a byte it is at most 127, and 0 or less turns
     * truncation off.
     */
    private byte mMaxSize;
    /**
     * Reset value for mSelectedFilter. kDefineValue is the id of the "Define..." entry, which
     * SetSelectedFilter refuses to store.
     */
    public static final int kSelectedFilterResetValue 	= -1;
    public static final int kDefineValue 				= -2; 

    private int mSelectedFilter = kSelectedFilterResetValue;

    /**
     * Values for the constructor's type argument; each selects one pair of the id lists below.
     */
    public static final int kInterractiveType 			= 0;
    public static final int kHighlightType 				= 1;

    public static final int kVisibilityTableType		= 2;
    public static final int kVisibilityChartType		= 3;
    public static final int kTopSitesType				= 4;
    public static final int kTopSitesHighlightType		= 5;
    public static final int kCompetition				= 6;
    
    /**
     * Full and reduced id lists chosen by the constructor; mHasComparisonFilters tells which one
     * was filled last.
     */
    private int[] mFilterIndeces;
    private int[] mFilterIndecesNoChange;
    /**
     * True after ResetItems and false after RemoveFilters. It starts false, so a
     * ResetItemsAndKeepSelection before any other fill uses the reduced list.
     */
    private boolean mHasComparisonFilters;
    
    /**
     * Each array lists ids in display order; a NoChange array is the reduced list
     * RemoveChangeFilters shows.
     */
    private static int[] kFilterIndecesInterractive = {
		0, 1, 2, 3, 4, 5, 6, 7, 36, 19, 8, 9, 10, 11, 12, 13, 29, 14, 15, 16, 34, 17
    };
    private static int[] kFilterIndecesTopSites = {
		0,1, 4, 5, 6, 36, 19, 8, 9, 10, 11, 12, 13, 29, 14, 15, 34, 17
    };
    private static int[] kFilterIndecesTopSitesNoChange = {
		0, 36, 19, 8, 9, 10, 11, 12, 13, 17
    };
    private static int[] kFilterIndecesCompetition = {
		0,2,1,4,5, 6, 17
    };
    private static int[] kFilterIndecesCompetitionNoChange = {
		0, 2, 17
    };
    private static int[] kFilterIndecesInterractiveNoChange = {
		0, 2, 3, 36, 19, 8, 9, 10, 11, 12, 13, 17
    };
    private static int[] kTopSitesFilterIndecesHighlight = {
		18, 36, 19, 8, 9, 10, 11, 12, 13, 14, 15 
    };
    /**
     * Same ids as the full top-sites highlight list, so that type looks the same in either state.
     */
    private static int[] kTopSitesFilterIndecesHighlightNoChange = {
		18, 36, 19, 8, 9, 10, 11, 12, 13, 14, 15
    };
    private static int[] kFilterIndecesHighlight = {
		18, 36,19,  8, 9, 10, 11, 12, 13, 14, 15, 16 
    };
	private static int[] kFilterIndecesHighlightNoChange = {
		18, 8, 9, 10, 11, 12, 13
	};
    private static int[] kFilterIndecesVisibility = {
		0, 1, 2, 3, 4, 5, 6, 7, 18, 36, 19, 8, 9, 10, 17
	};
    private static int[] kFilterIndecesVisibilityNoChange = {
		0, 2, 3, 18, 19, 8, 9, 10, 17
	};
    /**
     * Chart list has no reduced counterpart; its ids 37 and 38 have texts but fall back to the
     * custom icon.
     */
    private static int[] kFilterIndecesVisibilityChart = {
		18, 36, 19, 8, 9, 10, 2, 3, 20, 21, 22, 23, 37, 38
	};
    public static int[] kDefaultFilters = {
		1, 2, 3, 4, 5, 6, 7, 18, 36, 19, 8, 9, 10, 11, 12, 13, 29, 14, 15, 16, 34, 35
    };
	
    /**
     * This is the content of the filter combo box
     */
    private ArrayList mItemsIndex= new ArrayList();

    private ComboRenderer mComboRenderer;
	
    /**
     * Defaults: labels cut at 25 characters, interactive type, not focusable.
     */
    public FilterCombo() {
        this((byte)25);
    }
    
    public FilterCombo(byte maxSize) {
        this(kInterractiveType,maxSize);
    }
    
    public FilterCombo(int type, byte maxSize) {
    	this(type,maxSize, false);
    }
    
    public FilterCombo(int type, byte maxSize, boolean focusable) {
        this.mType = type;
        mMaxSize = maxSize;
        // No default case: an unknown type leaves both lists null, and the chart type leaves
        // mFilterIndecesNoChange null.
        switch(mType) {
        	case kInterractiveType:
        		mFilterIndeces = FilterCombo.kFilterIndecesInterractive;
        		mFilterIndecesNoChange = FilterCombo.kFilterIndecesInterractiveNoChange;
        		break;
        	case kHighlightType:
        		mFilterIndeces = FilterCombo.kFilterIndecesHighlight;
        		mFilterIndecesNoChange = FilterCombo.kFilterIndecesHighlightNoChange;
        		break;
        	case kVisibilityTableType:
        		mFilterIndeces = FilterCombo.kFilterIndecesVisibility;
        		mFilterIndecesNoChange = FilterCombo.kFilterIndecesVisibilityNoChange;
        		break;
        	case kVisibilityChartType:
        		mFilterIndeces = FilterCombo.kFilterIndecesVisibilityChart;
        		break;
        	case kTopSitesType:
        		mFilterIndeces = FilterCombo.kFilterIndecesTopSites;
        		mFilterIndecesNoChange = FilterCombo.kFilterIndecesTopSitesNoChange;
        		break;
        	case kTopSitesHighlightType:
        		mFilterIndeces = FilterCombo.kTopSitesFilterIndecesHighlight;
        		mFilterIndecesNoChange = FilterCombo.kTopSitesFilterIndecesHighlightNoChange;
        		break;
        	case kCompetition:
        		mFilterIndeces = FilterCombo.kFilterIndecesCompetition;
        		mFilterIndecesNoChange = FilterCombo.kFilterIndecesCompetitionNoChange;

        }
        
        
        // Each combo gets its own renderer carrying the same length limit.
        mComboRenderer = new ComboRenderer(mMaxSize);
        
        this.setRenderer(
        		mComboRenderer
        );
        // On Windows only, a fixed 122 by 20 preferred size.
        if (OsDetector.isWindows())
            this.setPreferredSize(new Dimension(122, 20));

		this.setFocusable(focusable);
    }
    
    public ComboRenderer GetComboRenderer() {
        return mComboRenderer;
    }
    
    /**
     * Shows ComplexFilterDialog and returns the id it yields, or the remembered id when it yields
     * -1.
     */
    public int DefineFilter() {
        ComplexFilterDialog dlg = new ComplexFilterDialog(UserInterface.getMainFrame());
        int filterId = dlg.ShowDialog();
        if (filterId != -1) {
            // Reload with a null database, so FillFilterCombo uses loadFilters and the new custom
            // id exists as an item before it is selected.
            ResetItems(null, Application.GetStorage());
            this.setSelectedItem(filterId);
            return filterId;
        }
        // Restores the remembered id, e.g. after the user picked the "Define..." entry and then
        // cancelled.
        this.setSelectedItem(mSelectedFilter);
        return mSelectedFilter;
    }
    
    /**
     * Resolves the remembered id, not the combo's current item, through FilterRegistry with the
     * renderer's custom filter set.
     */
    public Filter GetSelectedFilter() {
        return mComboRenderer.GetFilter(mSelectedFilter);
    }

	public int GetSelectedFilterID() {
	    return mSelectedFilter;
	}
	
	public void SetSelectedFilter(int filterID) {
	    if (filterID == kDefineValue)
	        return;
	    mSelectedFilter = filterID;
	}
	
	/**
	 * Scans from the last item down, comparing with equals, so callers pass an Integer (an int
	 * autoboxes); returns -1 when absent.
	 */
	public int IndexOfItem(Object item) {
	    for (int i = this.getItemCount() - 1; i >= 0; --i) {
	        if (this.getItemAt(i).equals(item)) {
	            return i;
	        }
	    }
	    return -1;
	}

    /**
     * Loads lazily and caches by path. An id outside 0 to 36 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static ImageIcon GetImageIcon(int mType)
    {
    	ImageIcon icon = (ImageIcon)mImageIcons.get(mIcons[mType]);
		if (icon == null) {
			java.net.URL imgURL = com.evdevel.awebrank.Application.class.getClassLoader().getResource(mIcons [mType]);
   	        if (imgURL != null) {
					icon = new ImageIcon(imgURL);
					mImageIcons.put(mIcons [mType], icon);
   	        } else {
				// A missing resource is logged and yields null without caching, so each later call
				// tries the lookup again.
				System.err.println("Resource \"" + mIcons [mType] + "\" not found.");
				return null;
            }
		}
		return icon;
    }
    /**
     * Same lazy, cached load as GetImageIcon, for the icon of custom filters and of ids without
     * their own icon.
     */
    public static ImageIcon GetCustomImageIcon()
    {
    	ImageIcon icon = (ImageIcon)mImageIcons.get(kIconCustom);
		if (icon == null) {
			java.net.URL imgURL = com.evdevel.awebrank.Application.class.getClassLoader().getResource(kIconCustom);
   	        if (imgURL != null) {
					icon = new ImageIcon(imgURL);
					mImageIcons.put(kIconCustom, icon);
   	        } else {
				System.err.println("Resource \"" + kIconCustom + "\" not found.");
				return null;
            }
		}		
		return icon;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for ids outside 0 to 38.
     */
    public static String GetText(int mType)
    {
    	return mTexts[mType];
    }

	public synchronized void ResetSelectedItem() {
	    selectFilterOrFirst(GetSelectedFilterID());
	}

	/**
	 * Selects the id if it is among the items, otherwise the first item.
	 */
	private void selectFilterOrFirst(Integer selectedFilter) {
		if (IndexOfItem(selectedFilter) >= 0)
			this.setSelectedItem(selectedFilter);
		else
			this.setSelectedIndex(0);
	}
	
    /**
     * Fills the full list for this type and records that, so later refills by
     * ResetItemsAndKeepSelection keep the full list.
     */
    public void ResetItems(DatabaseAccess db, AwebrankApplication app) {
    	FillFilterCombo(mFilterIndeces, db, app);
    	mHasComparisonFilters = true;
	}
	
    public synchronized void ResetItemsAndKeepSelection(DatabaseAccess db, boolean hasOneParticular, boolean restoreSelection , AwebrankApplication app) {
    	// Clearing mState lets the next SetAllFilters or RemoveChangeFilters rebuild even if its
    	// list is already shown.
    	mState = kNotRefreshed;
    	// Captured before the refill, because the refill removes every item and loses the
    	// selection.
    	Integer selected = (Integer)getSelectedItem();
    	
    	if (mHasComparisonFilters)
    		FillFilterCombo(mFilterIndeces, db, app);
    	else
    		FillFilterCombo(mFilterIndecesNoChange, db, app);
    		
    	Integer previousFilter = mSelectedFilter;
    	// The remembered id is cleared on every call; only the hasOneParticular branch uses its
    	// old value.
    	mSelectedFilter = kSelectedFilterResetValue;
    	
    	if (!restoreSelection)
    		return; //no filter is selected by default...
    	// FillFilterCombo has already put the listeners back, so the selections below notify them.
    	if (hasOneParticular)
    		selectFilterOrFirst(previousFilter);
    	else
    		if (selected == null ||
    			FilterRegistry.isFilterValid(selected.intValue(), GetComboRenderer().GetCustomFilters()) == false)
    			setSelectedItem(kAll);
    		else
    			setSelectedItem(selected);
    }
    
	/**
	 * reset true shows the full list; false shows the reduced list.
	 */
	public void InitFilters(boolean reset, DatabaseAccess db) {
		if (reset)
			SetAllFilters(db);
		else
			RemoveChangeFilters(db);
	}
    
	public void RemoveChangeFilters(DatabaseAccess db) {
	    // Off the event thread the rebuild is queued and the db argument is dropped, so filters
	    // are then read through loadFilters.
	    if (EventQueue.isDispatchThread())
	    	RemoveChangeFiltersUI(db);
	    else
	        SwingUtilities.invokeLater(new Runnable() {
	            public void run() {
	            	RemoveChangeFiltersUI(null);
	            }
	        });
	}
	
    private void RemoveChangeFiltersUI(DatabaseAccess db) {
    	
    	// Repeat calls return here until mState is cleared.
    	if (mState == kWithoutChangeFilters)
    		return;
    	
    	mState = kWithoutChangeFilters;
       	RemoveFilters(mFilterIndecesNoChange, db);
    }
    /**
     * Rebuilds from the given list while the first action listener is detached, so that listener
     * is not told about the reselection.
     */
    private void RemoveFilters(int[] kVisibilityFilterIndeces, DatabaseAccess db) {
		Object selected = getSelectedItem();
		ActionListener actionListener = null;
		// Only the listener at index 0 is held back here; FillFilterCombo detaches and restores
		// every listener itself during the fill.
		if(getActionListeners() != null && getActionListeners().length > 0){
			actionListener = getActionListeners()[0];
		}
		if (actionListener != null)
			removeActionListener(actionListener);
		
    	FillFilterCombo(kVisibilityFilterIndeces, db, Application.GetStorage());
    	mHasComparisonFilters = false;
		
		// Example: interactive combo showing Changed (1); the reduced interactive list has no 1,
		// so All (0) gets selected. A custom id survives because the fill adds custom ids again.
		SelectLastItem(selected);
		
    	if (actionListener != null)
    		addActionListener(actionListener);
    }
    /**
     * Caching structure for user filters
     */
    public FilterResultSet GetFiltersResultSet(){
    	return mFilters;
    }
    /**
     * Removing the listeners first keeps removeAllItems and addItem from firing events to them;
     * every return path puts them back.
     */
    private void FillFilterCombo(int[] filterIndeces, DatabaseAccess db, AwebrankApplication app) {
		ActionListener[] actionListener = this.getActionListeners();
		ItemListener[] filterListener = this.getItemListeners();

		for (int i = 0; i < actionListener.length; i++)
			this.removeActionListener(actionListener [i]);
		for (int i = 0; i < filterListener.length; i++)
			this.removeItemListener(filterListener [i]);
		this.removeAllItems();
    	
		// mItemsIndex receives only the built-in ids; custom ids and the define entry go straight
		// into the combo.
		mItemsIndex.clear();
		for (int i = 0; i < filterIndeces.length; i++)
			mItemsIndex.add(filterIndeces[i]);
        	// Example: the 22 interactive ids give 32 visible rows, leaving room for custom
        	// filters and the define entry.
        	this.setMaximumRowCount(filterIndeces.length + 10);
		for (int i = 0, maxlng = mItemsIndex.size(); i < maxlng; ++i)
		{
			this.addItem(mItemsIndex.get(i));
		}
		// Only these two types list user filters and the define entry.
		if (mType == FilterCombo.kInterractiveType || mType == FilterCombo.kTopSitesType) {
			mFilters =null;
			// With no database the application's loadFilters is used; otherwise filters are read
			// from db.
			if(db == null)
				mFilters = app.loadFilters();
			else
				mFilters = app.readFilters(db);
			ArrayList sortedFiltersIds = FilterRegistry.getSortedNamedFilterIds(mFilters);

			// When the ids are null, the combo keeps only the built-in ids, gets no define entry,
			// and the renderer keeps its earlier custom set.
			if (sortedFiltersIds == null) {// the user filters could not be read
				// Add back the listeners
				for (int i = 0; i < actionListener.length; i++)
					this.addActionListener(actionListener [i]);
				for (int i = 0; i < filterListener.length; i++)
					this.addItemListener(filterListener [i]);

				return;
			}
			Iterator iter = sortedFiltersIds.iterator();
			while (iter.hasNext()) {
				this.addItem(iter.next());
			}
			// The renderer needs this set to name ids of 1000 and above; the define entry always
			// comes last.
			this.GetComboRenderer().SetCustomFilters(mFilters);
			this.addItem(kDefineValue);
		}

		// Add the listeners back
		for (int i = 0; i < actionListener.length; i++)
			this.addActionListener(actionListener [i]);
		for (int i = 0; i < filterListener.length; i++)
			this.addItemListener(filterListener [i]);

		// Items can change the preferred width, so the parent is laid out again.
		if (getParent() != null)
			getParent().doLayout();

    }

	/**
	 * Reselects the item equal to selected when present, otherwise the first item; a null
	 * selection leaves the combo as the fill left it.
	 */
	private void SelectLastItem(Object selected){
		
		if (selected == null)
			return;
	
		int count = getItemCount();
		
		for (int i = 0; i < count; i++){
			if(selected.equals(this.getItemAt(i))) {
				setSelectedItem(selected);
				return;
			}
		}
		
		this.setSelectedIndex(0);
	}

	public void SetAllFilters(DatabaseAccess db) {
	    if (EventQueue.isDispatchThread())
	        SetAllFiltersUI(db);
	    else
	        SwingUtilities.invokeLater(new Runnable() {
	            public void run() {
	                SetAllFiltersUI(null);
	            }
	        });
	}
	
    private void SetAllFiltersUI(DatabaseAccess db) {

    	// mState is set before the type check, so for other types later calls also stop at this
    	// guard.
    	if (mState == kAllFilters)
    		return;
    	
    	mState = kAllFilters;
    	
    	// Only these three types are rebuilt here; the others keep the list they have.
    	if (mType != kInterractiveType &&
    		mType != kVisibilityTableType &&
    		mType != kTopSitesType)
    		return;
    	
		ActionListener actionListener = null;
    	
		if(getActionListeners() != null && getActionListeners().length > 0){
			actionListener = getActionListeners()[0];
		}
		if (actionListener != null)
			removeActionListener(actionListener);

		// Read after the first listener is detached, before ResetItems clears the items.
		Object selected = getSelectedItem();
		
		ResetItems(db, Application.GetStorage());

		SelectLastItem(selected);
		
		if (actionListener != null)
			addActionListener(actionListener);
	}

	/**
	 * Makes the next SetAllFilters or RemoveChangeFilters rebuild.
	 */
	public void FilterNeedsRefresh() {
	    mState = kNotRefreshed;
	}

	/**
	 * Static, so it reaches the combo only through the static tables and the custom filter set it
	 * is given.
	 */
	public static class ComboRenderer extends JPanel implements ListCellRenderer {
	    private FilterResultSet mCustomFilters = null;
	    private JLabel icon;
	    private byte mCRMaxSize;
	    
		public void SetCustomFilters(FilterResultSet filters) {
			mCustomFilters = filters;
		}
		public FilterResultSet GetCustomFilters() {
			return mCustomFilters;
		}
	    public ComboRenderer(byte maxSize) {
            super(new BorderLayout());
            mCRMaxSize = maxSize;
            // The panel stays transparent while the opaque label paints the selection colours.
            setOpaque(false);

            icon = new JLabel();
            icon.setOpaque(true);
            add(icon, BorderLayout.CENTER);
            this.setBorder(BorderFactory.createEmptyBorder(1,1,1,1));
        }
        public Component getListCellRendererComponent( JList list, Object value, int ndx,
                boolean isSelected, boolean cellHasFocus) {
        	// The one panel is reused for every cell and refilled on each call.
        	if (value == null)
        		return this;
        	Integer selected = (Integer)value;
			String message = null;

			
			// -1, the reset value, gets its own text; kDefineValue shows "define..." text.
			if (selected.intValue() == -1) {
				message = LocalizedStrings.getString(mStrBundle, "custom.define");
			} else if (selected.intValue() == kDefineValue) {
				message = LocalizedStrings.getString(mStrBundle, "define") + "...";				
			} else if(selected.intValue() < 1000){
				message = FilterCombo.GetText(selected.intValue());
			}else{
				// ids of 1000 and above belong to the user's custom filters
				Filter filter = FilterRegistry.getFilterFromResultSet(selected.intValue(), mCustomFilters);
				// A custom id missing from the set shows an empty label.
				if(filter != null)
					message = filter.GetName();
				else{
					message = "";
				}
			}

			// The tooltip carries the full text even when the label is cut.
			this.setToolTipText(message);

			if (isSelected) {
				icon.setForeground(list.getSelectionForeground());
				icon.setBackground(list.getSelectionBackground());
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
		    	
		    } else {
		    	icon.setForeground(list.getForeground());
		    	icon.setBackground(list.getBackground());
		    	setBackground(list.getBackground());
				setForeground(list.getForeground());
		    }
	    	// Example: limit 25 and a 30-character text give its first 24 characters plus "...",
	    	// 27 in all; texts of 25 characters or fewer show whole.
	    	if (mCRMaxSize > 0)
	    		icon.setText((mCRMaxSize >= message.length() ? message : message.substring(0, mCRMaxSize - 1) + "..."));
	    	else
	    		icon.setText(message);

	    	ImageIcon img = null;
	    	// Exceptions from ids outside the icon table (negative, 37, 38, 1000 and above) are
	    	// swallowed, so those cells fall to the custom icon.
	    	try
	    	{
	    		img = GetImageIcon(selected.intValue());
	    	}
	    	catch (Exception exc)
	    	{}
			if (img != null)
			{
				icon.setIcon(img);
			}
			else
				icon.setIcon(GetCustomImageIcon());

			return this;
        }

        /**
         * Looks the id up through FilterRegistry with the custom set last given by
         * SetCustomFilters.
         */
        public Filter GetFilter(int filterID) {
            return FilterRegistry.getFilter(filterID, mCustomFilters);
        }
	}
}
