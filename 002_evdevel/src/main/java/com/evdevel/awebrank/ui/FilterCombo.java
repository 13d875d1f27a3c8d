/*
 * A Swing combo box whose items are Integer filter ids: built-in ids 0 to 36 index the parallel
 * static arrays of icon paths and localized texts, and interactive and top-sites combos also get
 * custom ids from preference storage plus a trailing "Define..." sentinel. The constructor picks,
 * by combo type, a full id list and a reduced list without the comparison filters, and
 * FillFilterCombo rebuilds the items from one of them with all listeners detached. SetAllFilters
 * and RemoveChangeFilters switch between the two lists on the event thread, and mState makes a
 * repeated call for the same mode return early until FilterNeedsRefresh or
 * ResetItemsAndKeepSelection clears it. The nested ComboRenderer turns each Integer into an icon
 * and a possibly truncated label.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.PreferenceStorage;
import com.evdevel.awebrank.db.FilterResultSet;
import com.evdevel.awebrank.filters.ComplexFilterDialog;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.filters.FilterComboBinder;
import com.evdevel.db.ProgressFilter;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

/**
 *The packed JCombobox
 */
public class FilterCombo extends JComboBox
{

	/**
	 * Custom filter set loaded by the last FillFilterCombo run; it is only assigned for
	 * interactive and top-sites combos.
	 */
	private FilterResultSet mFilters;

	//mState may be -1, 0 or 1.
	private int mState = kNotRefreshed;
	/**
	 * kNotRefreshed makes the next SetAllFiltersUI or RemoveChangeFiltersUI rebuild the items; the
	 * other two values record which list is shown, so a repeat call for the same list returns at
	 * once.
	 */
	public static final int kNotRefreshed = -1;
	public static final int kAllFilters = 0;
	public static final int kWithoutChangeFilters = 1;
	
	/**
	 * Shared with the nested renderer, which reads it for the custom and define labels.
	 */
	private static final ResourceBundle mStrBundle = Application.GetResourceBundle();
	public static final String kIconAllResults = "com/evdevel/ui/all-results.png";
	public static final String kIconChanged = "com/evdevel/ui/changed.png";
	public static final String kIconRanked = "com/evdevel/awebrank/ui/ranked.png";
	public static final String kIconNotChanged = "com/evdevel/ui/notfound.png";
	public static final String kIconMovedUp = "com/evdevel/ui/moved-up.png";
	public static final String kIconMovedDown = "com/evdevel/ui/moved-down.png";
	public static final String kIconAdded = "com/evdevel/ui/added.png";
	public static final String kIconDropped = "com/evdevel/ui/dropped.png";
	public static final String kIconTop = "com/evdevel/awebrank/ui/top.png";
	public static final String kIconColored = "com/evdevel/awebrank/ui/colored.png";
	public static final String kIconCustom = "com/evdevel/ui/custom-filter.png";


	// !!!! IMPORTANT: MUST KEEP INDICES IN SYNCH WITH THE CONSTANTS BELOW
	private static String[] mIcons =
		{kIconAllResults, kIconChanged, kIconRanked, kIconNotChanged, kIconMovedUp,
		 kIconMovedDown, kIconAdded, kIconDropped, kIconTop, kIconTop, kIconTop, kIconTop,
		 kIconTop, kIconTop, kIconMovedUp, kIconMovedDown, kIconDropped,
		 kIconColored, kIconTop, kIconTop, kIconAllResults, kIconAllResults,
		 kIconAllResults, kIconAllResults, kIconRanked, kIconNotChanged,
		 kIconTop, kIconTop, kIconTop, kIconTop, kIconTop, kIconTop, kIconTop, kIconTop,
		 kIconMovedUp, kIconTop, kIconTop
		};

	/**
	 * Icon cache keyed by resource path and shared by every instance; ids that share a path, such
	 * as kTop10 through kTop100 which all map to kIconTop, load one ImageIcon between them.
	 */
	private static HashMap mImageIcons = new HashMap();

	/**
	 * Prefix with a trailing space, prepended to the texts at indices 24 to 33.
	 */
	private static final String kPrevious = Messages.getString(mStrBundle, "cr.lpos") + " ";

	// !!!! IMPORTANT: MUST KEEP INDICES IN SYNCH WITH THE CONSTANTS BELOW
	private static String[] mTexts = {
										 Messages.getString(mStrBundle,"current.filter.all"), Messages.getString(mStrBundle,
										 "kw.analysis.changed"), Messages.getString(mStrBundle, "current.filter.ranked"),
										 Messages.getString(mStrBundle, "current.filter.notranked"),
										 Messages.getString(mStrBundle, "current.filter.up"), Messages.getString(mStrBundle,
										 "current.filter.down"), Messages.getString(mStrBundle,
										 "kw.analysis.added"), Messages.getString(mStrBundle, "current.filter.dropped"),
										 Messages.getString(mStrBundle, "current.filter.top10"),
										 Messages.getString(mStrBundle, "current.filter.top20"),
										 Messages.getString(mStrBundle, "current.filter.top30"),
										 Messages.getString(mStrBundle, "current.filter.top40"),
										 Messages.getString(mStrBundle, "current.filter.top50"),
										 Messages.getString(mStrBundle, "current.filter.top100"),
										 Messages.getString(mStrBundle, "current.filter.top20up"),
										 Messages.getString(mStrBundle, "current.filter.top20down"),
										 Messages.getString(mStrBundle, "current.filter.top20dropped"),
										 Messages.getString(mStrBundle, "current.filter.colored"),
										 Messages.getString(mStrBundle, "first.place"),
										 Messages.getString(mStrBundle, "current.filter.top5"),
										 Messages.getString(mStrBundle, "visibility.score"),
										 Messages.getString(mStrBundle, "visibility.percent"),
										 Messages.getString(mStrBundle, "site.rank"),
										 Messages.getString(mStrBundle, "average.site.rank"),
										 kPrevious + Messages.getString(mStrBundle, "current.filter.ranked"),
										 kPrevious + Messages.getString(mStrBundle, "current.filter.notranked"),
										 kPrevious + Messages.getString(mStrBundle, "first.place"),
										 kPrevious + Messages.getString(mStrBundle, "current.filter.top5"),
										 kPrevious + Messages.getString(mStrBundle, "current.filter.top10"),
										 kPrevious + Messages.getString(mStrBundle, "current.filter.top20"),
										 kPrevious + Messages.getString(mStrBundle, "current.filter.top30"),
										 kPrevious + Messages.getString(mStrBundle, "current.filter.top40"),
										 kPrevious + Messages.getString(mStrBundle, "current.filter.top50"),
										 kPrevious + Messages.getString(mStrBundle, "current.filter.top100"),
										 Messages.getString(mStrBundle, "filter.moved5up"),
										 Messages.getString(mStrBundle, "filter.change.greater.equal.5"),
										 Messages.getString(mStrBundle, "current.filter.top3")
									 };

	// !!!! IMPORTANT: MUST KEEP ORDER IN SYNCH WITH IMAGE INDECES
	public static final int kAll = 0;
	/**
	 * Each constant indexes both mTexts and mIcons; for example kTop20 = 9 selects the
	 * "current.filter.top20" text and kIconTop. Both arrays hold 37 entries, and indices 26 to 28
	 * and 30 to 33 exist there without a named constant.
	 */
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

	/** type of combo: either for interractive part or highlight dialog */
	private int mType;
	/** maximum size  for text cell renderer */
	private byte mMaxSize;

	/**
	 * One renderer per combo; its custom filter set is also what GetSelectedFilter resolves ids
	 * against.
	 */
	private ComboRenderer mComboRenderer;

	/**
	 * -1 marks "no recorded selection" and renders as the "custom.define" text; -2 is the last
	 * item of custom-capable combos and renders as "Define...".
	 */
	public static final int kSelectedFilterResetValue = -1;
	public static final int kDefineValue = -2;

	/**
	 * Recorded by callers through SetSelectedFilter and separate from the combo's current item;
	 * DefineFilter falls back to it on cancel, and ResetItemsAndKeepSelection clears it to -1.
	 */
	private int mSelectedFilter = kSelectedFilterResetValue;

	public static final int kInterractiveType = 0;
	public static final int kHighlightType = 1;
	public static final int kVisibilityTableType = 2;
	public static final int kVisibilityChartType = 3;
	public static final int kTopSitesType = 4;
	public static final int kTopSitesHighlightType = 5;

	/**
	 * Full list for this combo type, used by ResetItems and by ResetItemsAndKeepSelection while
	 * mHasComparisonFilters is true.
	 */
	private int[] mFilterIndeces;
	/**
	 * Reduced list used by RemoveChangeFiltersUI; it stays null for the visibility chart type.
	 */
	private int[] mFilterIndecesNoChange;
	/**
	 * Starts false; ResetItems sets it to true and RemoveFilters sets it to false, and
	 * ResetItemsAndKeepSelection reads it to choose which list to refill from.
	 */
	private boolean mHasComparisonFilters;

	/**
	 * Display order differs from id order, so kTop3 (36) and kTop5 (19) are listed between
	 * kDropped (7) and kTop10 (8).
	 */
	private static int[] kFilterIndecesInterractive =
		{kAll, kChanged, kRanked, kNotRanked, kUp, kDown, kAdded, kDropped, kTop3, kTop5,
		 kTop10, kTop20, kTop30, kTop40, kTop50, kTop100, kPreviousTop20, kTop20UP,
		 kTop20Down, kTop20Dropped, kMove5UP, kColor};

	private static int[] kFilterIndecesTopSites =
		{kAll, kChanged, kUp, kDown, kAdded, kTop3, kTop5,
		 kTop10, kTop20, kTop30, kTop40, kTop50, kTop100, kPreviousTop20, kTop20UP,
		 kTop20Down, kMove5UP, kColor};

	/**
	 * The reduced lists leave out kChanged, kUp, kDown, kAdded, kDropped and the top-20 movement
	 * ids.
	 */
	private static int[] kFilterIndecesTopSitesNoChange =
		{kAll, kTop3, kTop5, kTop10, kTop20, kTop30, kTop40, kTop50, kTop100, kColor};

	private static int[] kFilterIndecesInterractiveNoChange =
		{kAll, kRanked, kNotRanked, kTop3, kTop5, kTop10, kTop20, kTop30, kTop40, kTop50, kTop100, kColor};

	private static int[] kTopSitesFilterIndecesHighlight =
		{kTopFirst, kTop3, kTop5, kTop10, kTop20, kTop30, kTop40, kTop50, kTop100, kTop20UP,
		 kTop20Down};

	private static int[] kTopSitesFilterIndecesHighlightNoChange =
		{kTopFirst, kTop3, kTop5, kTop10, kTop20, kTop30, kTop40, kTop50, kTop100, kTop20UP,
		 kTop20Down};

	private static int[] kFilterIndecesHighlight =
		{kTopFirst, kTop3, kTop5, kTop10, kTop20, kTop30, kTop40, kTop50, kTop100, kTop20UP,
		 kTop20Down, kTop20Dropped };

	private static int[] kFilterIndecesHighlightNoChange =
		{kTopFirst, kTop10, kTop20, kTop30, kTop40, kTop50, kTop100 };

	private static int[] kFilterIndecesVisibility =
		{kAll, kChanged, kRanked, kNotRanked, kUp, kDown,
		 kAdded, kDropped, kTopFirst, kTop3, kTop5, kTop10, kTop20, kTop30, kColor };
	private static int[] kFilterIndecesVisibilityNoChange =
		{kAll, kRanked, kNotRanked, kTopFirst, kTop5, kTop10, kTop20, kTop30, kColor };
	/**
	 * The chart list is the only one holding kVisibilityScore, kVisibilityPercent, kLandeTo and
	 * kAverageLandeTo, and it has no reduced counterpart.
	 */
	private static int[] kFilterIndecesVisibilityChart =
		{kTopFirst, kTop3, kTop5, kTop10, kTop20, kTop30, kRanked, kNotRanked,
		 kVisibilityScore, kVisibilityPercent, kLandeTo, kAverageLandeTo };
    public static int[] kDefaultFilters =
        {kChanged, kRanked, kNotRanked, kUp, kDown,
		 kAdded, kDropped, kTopFirst, kTop3, kTop5, kTop10, kTop20, kTop30, kTop40,
		 kTop50, kTop100, kPreviousTop20, kTop20UP, kTop20Down, kTop20Dropped,
		 kMove5UP, kChangeGreaterEqual5};

    /**
     * Built-in ids of the last fill in display order; it is cleared on each fill and never holds
     * the custom ids or the Define entry.
     */
    private ArrayList mItemsIndex = new ArrayList();

	/**
	 * Interactive combo with labels cut beyond 25 characters, not focusable.
	 */
	public FilterCombo()
	{
		this((byte)25);
	}

	public FilterCombo(byte maxSize)
	{
	    this(FilterCombo.kInterractiveType, maxSize);
	}

	/**
	 * Not focusable.
	 */
	public FilterCombo(int type, byte maxSize)
	{
	    this(type, maxSize, false);
	}

	/**
	 * The constructor
	 *
	 * @param type int type of combo: either for interractive part or highlight dialog
	 * @param maxSize byte maximum size for text cell renderer
	 */
	public FilterCombo(int type, byte maxSize, boolean focusable)
	{
    		mType = type;
    		mMaxSize = maxSize;

    		switch(mType)
    		{
                case kInterractiveType:
                    mFilterIndeces = kFilterIndecesInterractive;
                    mFilterIndecesNoChange = kFilterIndecesInterractiveNoChange;
                    break;
                case kHighlightType:
                    mFilterIndeces = kFilterIndecesHighlight;
                    mFilterIndecesNoChange = kFilterIndecesHighlightNoChange;
                    break;
                case kVisibilityTableType:
                    mFilterIndeces = kFilterIndecesVisibility;
                    mFilterIndecesNoChange = kFilterIndecesVisibilityNoChange;
                    break;
                // Only the full list is set here.
                case kVisibilityChartType:
                    mFilterIndeces = kFilterIndecesVisibilityChart;
                    break;
                case kTopSitesType:
                    mFilterIndeces = kFilterIndecesTopSites;
                    mFilterIndecesNoChange = kFilterIndecesTopSitesNoChange;
                    break;
                case kTopSitesHighlightType:
                    mFilterIndeces = kTopSitesFilterIndecesHighlight;
                    mFilterIndecesNoChange = kTopSitesFilterIndecesHighlightNoChange;
                    break;
    		}
            // The renderer is created after mMaxSize is stored because it copies that limit.
            mComboRenderer = new ComboRenderer(mMaxSize);
            setRenderer(mComboRenderer);
            // Fixed 122 by 20 size only when DisplayUtil reports fixed combo sizes.
            if (DisplayUtil.hasFixedComboSize()) setPreferredSize(new Dimension(122, 20));
            setFocusable(focusable);

	}

	/** Returns the ListCellRenderer that is used to render the items in the menu as well as the selected item
	 * @return ListCellRenderer the renderer
	 */
	public ComboRenderer GetComboRenderer()
	{
		return mComboRenderer;
	}

	/**
	 * Shows up the Complex filter dialog for defining new custom filter.
	 * Returns the filter on which the model should be set.
	 * If user has canceled the dialog or has not defined any filter, the previously selected filter id is returned.
	 */
	public int DefineFilter()
	{
		//Show dialog for defining a customFilter
		ComplexFilterDialog d = new ComplexFilterDialog(UserInterface.getMainFrame());
		// A result other than -1 is taken as the id of the newly defined filter.
		int index = d.ShowDialog();

        if (index != -1)
		{
    		// Refills the full list with a null ProgressFilter, so the storage's complete filter
    		// set is reloaded and the new id is among the items before it is selected.
    		ResetItems(null, Application.GetStorage());
			setSelectedItem(IntegerUtils.toInteger(index));
			return index;
        }
		else
		{
			// On cancel the combo goes back to the recorded id, replacing the Define item the user
			// picked; mSelectedFilter itself is not changed on either path.
			setSelectedItem(IntegerUtils.toInteger(mSelectedFilter));
		}
		return mSelectedFilter;
    }

	/**
	 * Gets the current selected filter
	 *
	 * @return Filter the selected filter
	 */
	public Filter GetSelectedFilter()
	{
		// Resolved against the renderer's custom set, which FillFilterCombo keeps current for
		// custom-capable combos.
		return mComboRenderer.GetFilter(mSelectedFilter);
	}

	/**
	 * Returns the id of the selected filter.
	 *
	 * @return int
	 */
	public int GetSelectedFilterID()
	{
		return mSelectedFilter;
	}

 	/**
 	 * Sets the id of selected filter
 	 *
 	 * @param filterId int
	 * @see FilterCombo#kDefineValue
 	 */
	public void SetSelectedFilter(int filterId)
	{
		// Ignoring -2 keeps the previous id recorded, so DefineFilter can restore it when the
		// dialog is cancelled.
		if (filterId == kDefineValue)
		{
			return;
		}
		mSelectedFilter = filterId;
	}

	/**
	 * Retrnurns the index of the specified item or -1 if the item was not found
	 * @return int
	 * @param item Object
	 */
	public int IndexOfItem(Object item)
	{
		// Scans from the last item down, so with duplicates the highest index is returned; equals
		// compares Integer items by value.
		for (int i = getItemCount(); --i >= 0;)
		{
			if (getItemAt(i).equals(item))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Return the image icon represented by the given filter
	 *
	 * @param filterIndex int index of the filter for the image icon to be returned
	 * @return ImageIcon
	 */
	public static ImageIcon GetImageIcon(int filterIndex)
	{
		// Loads lazily through Application's class loader; a missing resource prints to stderr and
		// returns null without caching, so the next call retries. An id outside 0 to 36, including
		// -1, -2 and custom ids, throws ArrayIndexOutOfBoundsException, which the renderer
		// catches.
		ImageIcon iconImg = (ImageIcon) mImageIcons.get(mIcons[filterIndex]);
		if (iconImg == null)
		{
			URL url = Application.class.getClassLoader().getResource(mIcons[filterIndex]);
			if (url == null)
			{
				System.err.println("Resource \"" + mIcons[filterIndex] + "\" not found.");
				return null;
			}
			iconImg = new ImageIcon(url);
			mImageIcons.put(mIcons[filterIndex], iconImg);
		}
		return iconImg;
	}

	/**
	 * Fallback icon for every id that GetImageIcon cannot supply, loaded and cached the same way.
	 */
	public static ImageIcon GetCustomImageIcon()
	{
		ImageIcon iconImg = (ImageIcon) mImageIcons.get(kIconCustom);
		if (iconImg == null)
		{
			URL url = Application.class.getClassLoader().getResource(kIconCustom);
			if (url == null)
			{
				System.err.println("Resource \"" + kIconCustom + "\" not found.");
				return null;
			}
			iconImg = new ImageIcon(url);
			mImageIcons.put(kIconCustom, iconImg);
		}
		return iconImg;
	}

	/**
	 * Return the text that corresponds to the given filter
	 *
	 * @param filterIndex int index of the filter for which text will be returned
	 * @return String text for the filter specified
	 */
	public static String GetText(int filterIndex)
	{
		// No bounds check: valid only for 0 to 36.
		return mTexts[filterIndex];
	}

	/**
	 * Selects the item of the selected filter id, or the first item if it is not in the combo
	 */
	public synchronized void ResetSelectedItem()
	{
		// Called from ResetItemsAndKeepSelection after mSelectedFilter was set to -1, so there it
		// picks the first item unless -1 is itself an item.
		Integer selectedItem = IntegerUtils.toInteger(GetSelectedFilterID());
		if (IndexOfItem(selectedItem) >= 0)
		{
			setSelectedItem(selectedItem);
		}
		else
		{
			setSelectedIndex(0);
		}
	}

	/**
	 * Resets the items, displayed  in the filter combo.
	 * Keeps the state of all filters.
	 */
	public void ResetItems(ProgressFilter filter, PreferenceStorage store)
	{
		// Does not touch mState, so a later SetAllFilters or RemoveChangeFilters still compares
		// against the old mode.
		FillFilterCombo(mFilterIndeces, filter, store);
	    mHasComparisonFilters = true;
	}
	/**
	 * Resets the items, displayed  in the filter combo.
	 * @param keepSelection (boolean) if true, restores a selection after refilling,
	 * 								otherwise leaves the selection as it is
	 */
	public synchronized void ResetItemsAndKeepSelection(ProgressFilter filter, boolean changeComparison, boolean keepSelection, PreferenceStorage store)
	{
		// Forces the next SetAllFilters or RemoveChangeFilters to rebuild even if that mode was
		// already shown.
		mState = FilterCombo.kNotRefreshed;

		// Read before the refill, which clears the items and leaves the first new item selected.
		Integer oldSelectedFilter = (Integer) getSelectedItem();

		if (mHasComparisonFilters)
		{
			FillFilterCombo(mFilterIndeces, filter, store);
		}
		else
		{
			FillFilterCombo(mFilterIndecesNoChange, filter, store);
		}
		// The recorded id is cleared whatever keepSelection is.
		mSelectedFilter = FilterCombo.kSelectedFilterResetValue;

		if (! keepSelection) return;

		// With changeComparison the recorded id, just reset to -1, drives the choice; otherwise
		// the old item is kept only if containsFilter finds it in the renderer's custom set, else
		// kAll is requested.
		if (changeComparison)
		{
			ResetSelectedItem();
		}
		// Check if the selected item has been removed
		else if (oldSelectedFilter != null && FilterComboBinder.containsFilter(oldSelectedFilter.intValue(), mComboRenderer.GetCustomFilters())) {
			setSelectedItem(oldSelectedFilter);
		}
		else
		{
			setSelectedItem(IntegerUtils.toInteger(kAll));
		}
	}

	/**
	 * Init filters with change filters or without it.
	 * @param withChange
	 */
	public void InitFilters(boolean withChange, ProgressFilter filter)
	{
	    // true shows the full list, false the reduced one.
	    if (withChange)
	    {
	        SetAllFilters(filter);
	    }
	    else
	    {
	        RemoveChangeFilters(filter);
	    }
	}

	/**
	 * Remove filters connected with change for comparison and for quickview
	 * Occurs when we download results after simple search
	 */
	public void RemoveChangeFilters(final ProgressFilter filter)
	{
		// On the event thread the ProgressFilter is used; otherwise the queued call passes null,
		// so FillFilterCombo loads store.getFilters() instead of getFiltersFor(filter).
		if (EventQueue.isDispatchThread())
		{
			RemoveChangeFiltersUI(filter);
		}
		else
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					RemoveChangeFiltersUI(null);
				}
			});
		}
	}

	private void RemoveChangeFiltersUI(ProgressFilter filter)
	{
		// mState changes before the rebuild, so a repeated call for this mode does nothing.
		if (mState == kWithoutChangeFilters) return;
	    mState = kWithoutChangeFilters;
	    RemoveFilters(mFilterIndecesNoChange, filter);
	}

	private void RemoveFilters(int[] filterIndeces, ProgressFilter filter)
	{
	    Object selectedFilter = getSelectedItem();

		// Only the first action listener is detached around the selection restore; FillFilterCombo
		// reattaches all listeners before SelectLastItem runs, so item listeners and any further
		// action listeners see that change.
		ActionListener[] listeners = getActionListeners();
		ActionListener actionListener = null;
		if (listeners != null && listeners.length > 0) actionListener = getActionListeners()[0];

		if (actionListener != null)
		{
			removeActionListener(actionListener);
		}

		// Uses the application's storage rather than a caller-supplied one.
		FillFilterCombo(filterIndeces, filter, Application.GetStorage());
		// Makes ResetItemsAndKeepSelection refill from the reduced list until ResetItems sets it
		// back.
		mHasComparisonFilters = false;

		SelectLastItem(selectedFilter);

		if (actionListener != null)
		{
			// The re-added listener goes to the end of the list, so its place among the action
			// listeners can change.
			addActionListener(actionListener);
		}
	}

    public FilterResultSet GetFiltersResultSet()
    {
        return mFilters;
    }

	private void FillFilterCombo(int[] filtersIndex, ProgressFilter filter, PreferenceStorage store)
	{
		// Every action and item listener is detached so the selection changes caused by
		// removeAllItems and addItem reach no one; both exit paths reattach them.
		ActionListener[] listeners = getActionListeners();
		ItemListener[] itemListeners = getItemListeners();
		for (int i = 0; i < listeners.length; i++)
		{
			removeActionListener(listeners[i]);
		}
		for (int i = 0; i < itemListeners.length; i++)
		{
			removeItemListener(itemListeners[i]);
		}

		// clear previous items and set new
		removeAllItems();
		// With the model emptied, the first id added becomes the selected item, so after the
		// refill the first built-in id is selected.
		mItemsIndex.clear();

		for (int i = 0; i < filtersIndex.length; i++)
		{
			mItemsIndex.add(IntegerUtils.toInteger(filtersIndex[i]));
		}
		// Example: the 22-entry interactive list gives 32 visible rows, leaving room for custom
		// ids and the Define entry.
		setMaximumRowCount(filtersIndex.length + 10); // add a margin visible in case of custom filters

		for (int i = 0, size = mItemsIndex.size(); i < size; i++)
		{
			addItem(mItemsIndex.get(i));
		}

		// Only these two types get custom ids and the Define entry; the other types show just the
		// built-in ids.
		if (mType == kInterractiveType || mType == kTopSitesType)
		{
			// get custom filters
		    mFilters = null;
		    // A null ProgressFilter loads all stored filters; otherwise only those stored for it.
		    if (filter == null)
		    {
		        mFilters = store.getFilters();
		    }
		    else
		    {
		        mFilters = store.getFiltersFor(filter);
		    }

			ArrayList customFiltersIds = FilterComboBinder.getCustomFilterIds(mFilters);
			// With no custom id list the method returns early without the Define entry and without
			// updating the renderer, which keeps its earlier custom set.
			if (customFiltersIds == null)
			{
				for (int i = 0; i < listeners.length; i++)
				{
					addActionListener(listeners[i]);
				}
				for (int i = 0; i < itemListeners.length; i++)
				{
					addItemListener(itemListeners[i]);
				}
				return;
			}

			// add custom filter ids
			final Iterator iter = customFiltersIds.iterator();
			while (iter.hasNext())
			{
				addItem((Integer)iter.next());
			}

			// add the "Define..." entry
			GetComboRenderer().SetCustomFilters(mFilters);
			addItem(IntegerUtils.toInteger(kDefineValue));
		}
		for (int i = 0; i < listeners.length; i++)
		{
			addActionListener(listeners[i]);
		}
		for (int i = 0; i < itemListeners.length; i++)
		{
			addItemListener(itemListeners[i]);
		}
	}

	private void SelectLastItem(Object selectedFilter)
	{
        // A null old item leaves the refill's default selection, the first item.
        if (selectedFilter == null) return;

		final int itemCount = getItemCount();
		for (int i = 0; i < itemCount; i++)
		{
			if (selectedFilter.equals(getItemAt(i)))
			{
				setSelectedItem(selectedFilter);
				return;
			}
		}
		// The old item is gone from the new list, so the first item is selected.
		setSelectedIndex(0);
	}

	/**
	 * Add filter connecting with change for comparison and for quickview
	 * Occurs when we download results after comparison
	 */
	public void SetAllFilters(final ProgressFilter filter)
	{
		// Same dispatch as RemoveChangeFilters: the queued call passes null instead of the
		// ProgressFilter.
		if (EventQueue.isDispatchThread())
		{
			SetAllFiltersUI(filter);
		}
		else
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					SetAllFiltersUI(null);
				}
			});
		}
	}

	private void SetAllFiltersUI(ProgressFilter filter)
	{
		// mState is updated before the type check, so highlight and chart combos record the mode
		// without rebuilding.
		final boolean comboNeedsChange = mState != kAllFilters;

		if (! comboNeedsChange) return;
		mState = kAllFilters;

		if (mType != kInterractiveType &&
			mType != kVisibilityTableType &&
			mType != kTopSitesType) return;

		ActionListener[] listeners = getActionListeners();
		ActionListener actionListener = null;
		if (listeners != null && listeners.length > 0) actionListener = getActionListeners()[0];

		// Store selected filter
		Object selectedFilter = getSelectedItem();
		if (actionListener != null)
		{
			removeActionListener(actionListener);
		}

		// ResetItems loads the full list and sets mHasComparisonFilters back to true.
		ResetItems(filter, Application.GetStorage());

		SelectLastItem(selectedFilter);

		if (actionListener != null)
		{
			addActionListener(actionListener);
		}
	}

	/**
	 * The next SetAllFilters or RemoveChangeFilters call rebuilds even for the mode already shown.
	 */
	public void FilterNeedsRefresh()
	{
		mState = kNotRefreshed;
	}

	/**
	 * String, List or Image Cell renderer for this combo filter
	 */
	public static class ComboRenderer extends JPanel implements ListCellRenderer
	{
		/**
		 * reference to the custom filters result set
		 */
		private FilterResultSet mCustomFilters = null;

		/**
		 * Set by FillFilterCombo whenever it adds custom ids.
		 */
		public void SetCustomFilters(FilterResultSet customFilters)
		{
			mCustomFilters = customFilters;
		}

		public FilterResultSet GetCustomFilters()
		{
			return mCustomFilters;
		}

		/**
		 * Icon label
		 */
		private JLabel icon;

		/**
		 * Text label
		 */
		private JTextField mText;

		/**
		 * maximum size of label for this renderer
		 */
		private byte mCRMaxSize;

		/**
		 * Hash table of TextField objects that have been returned for "text" filters
		 */
		private HashMap mTextFieldHash = new HashMap();

		/**
		 * One panel is returned for every cell: the icon label stays at the west and a cached text
		 * field is swapped into the centre on each call.
		 */
		public ComboRenderer(byte crMaxSize)
		{
			super(new BorderLayout());
			mCRMaxSize = crMaxSize;
			setOpaque(true);
			icon = new JLabel();
			add(icon, BorderLayout.WEST);
			setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		}

		private JTextField GetTextField(String text, byte maxSize)
		{
			// -1 disables truncation; any other value below 3, including other negatives, throws.
			if (maxSize != -1 && maxSize < 3)
			{
				throw new RuntimeException("Maximum size must be bigger than 3");
			}

			// Fields are cached by the full untruncated label and never evicted, so cells with the
			// same label share one field.
			JTextField textfield = (JTextField)mTextFieldHash.get(text);
			if (textfield == null)
			{
				String textLabel = null ;
				// Example: with a limit of 25, a 30-character label becomes its first 22
				// characters plus "...", exactly 25 characters.
				if (maxSize != -1 && text.length() > maxSize)
				{
					try
					{
						textLabel = text.substring(0, maxSize - 3) + "...";
					}
					catch (StringIndexOutOfBoundsException e)
					{
					}
				}
				else
				{
					textLabel = text;
				}
				textfield = new JTextField(textLabel);
				textfield.setEditable(false);
				textfield.setOpaque(false);
				textfield.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));
				mTextFieldHash.put(text, textfield);
			}

			return textfield;
		}

		public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus)
		{
			// A null value returns the panel with whatever the previous cell left in it.
			if (value == null)
			{
				return this;
			}

			// Items must be Integers; any other value throws ClassCastException here.
			final int selectedFilter = ((Integer)value).intValue();

			// Now get the value to be displayed
			if (mText != null)
			{
				// The previous cell's text field is removed first because the panel is reused for
				// every cell.
				remove(mText);
			}
			Filter filter = null;
            String name;
            if (selectedFilter == FilterCombo.kSelectedFilterResetValue)
			{
				name = Messages.getString(mStrBundle, "custom.define");
			}
			else if (selectedFilter == FilterCombo.kDefineValue)
			{
				name = Messages.getString(mStrBundle, "define") + "...";
			}
			else if (selectedFilter < 1000)
			{
			    name = GetText(selectedFilter);
			}
			else
			{
				filter = FilterComboBinder.findFilter(selectedFilter, mCustomFilters);
                if (filter != null)
                {
                    name = filter.GetName();
                }
                else
                {
                    name = "";
                }
			}
			// The tooltip carries the full name even when the shown label is cut.
			setToolTipText(name);

			final JTextField text = GetTextField(name, mCRMaxSize);
			add(text, BorderLayout.CENTER);
			mText = text;
			if (isSelected)
			{
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
				text.setForeground(list.getSelectionForeground());
			}
			else
			{
				setBackground(list.getBackground());
				setForeground(list.getForeground());
				text.setForeground(list.getForeground());
			}
			ImageIcon iconImg = null;
			// The catch covers ids outside 0 to 36, such as -1, -2 and custom ids, which then get
			// the custom icon, as does a missing icon resource.
			try
			{
				iconImg = GetImageIcon(selectedFilter);
			}
			catch (Exception e1)
			{

			}

			if (iconImg != null)
			{
				this.icon.setIcon(iconImg);
			}
			else
			{
			    this.icon.setIcon(GetCustomImageIcon());
			}
			return this;
		}

		/**
		 * Delegates to FilterComboBinder with the current custom set, which is null until
		 * FillFilterCombo sets one.
		 */
		public Filter GetFilter(int filterId)
		{
			return FilterComboBinder.getFilter(filterId, mCustomFilters);
		}

	}

}
