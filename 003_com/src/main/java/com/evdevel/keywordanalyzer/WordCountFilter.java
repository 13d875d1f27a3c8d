/*
 * Provides a button that opens a popup for filtering entries by word count and keeps the choice as
 * one encoded int. The value kAllSelection (-100) means all, 100+n means exactly n, 0..99 means
 * more than n, and -99..-1 means less than the absolute value. Menu actions call Select, which
 * encodes the choice, calls SetSelectedIndex to update check marks and text, and then calls the
 * subclass's RefreshAfterFilterSelection. MatchesFilter decodes the same value against an entry's
 * word count. When button style is off, setText sends text to a separate label, which
 * GetNonButtonComponent places beside the button.
 */
package com.evdevel.keywordanalyzer;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.CombinedIcon;
import com.evdevel.util.OsDetector;
import com.evdevel.util.LocalizedStrings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

public abstract class WordCountFilter extends JButton implements ActionListener
{
	private JPopupMenu 				mPopup;
	private JCheckBoxMenuItem[] 	mMoreThanItems;
	private JCheckBoxMenuItem[] 	mLessThanItems;
	private JCheckBoxMenuItem[] 	mExactItems;
	private JCheckBoxMenuItem		mAllItem;

	private JMenu					mMoreThanMenu;
	private JMenu					mLessThanMenu;
	private JMenu					mExactMenu;

	private boolean					mButtonStyle;
	private JLabel					mDescLabel;

	private ImageIcon				mIconMoreThan;
	private ImageIcon				mIconLessThan;
	private ImageIcon				mIconExact;
	private ImageIcon				mIconFilter;
	
	/**
	 * Holds the encoded filter choice that Select, SetSelectedIndex, MatchesFilter and
	 * GetSelectedIndex all read or write.
	 */
	private	int						mSelectedIndex;
	
	/**
	 * The three kSelect values identify menu kinds for Select and are not themselves encoded
	 * filter values.
	 */
	public final static int			kAllSelection	=	-100;	
	public final static int			kSelectAbove 	=	0;
	public final static int			kSelectBelow 	=	1;
	public final static int			kSelectExact 	=	2;
	
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public WordCountFilter(boolean buttonStyle)
	{
		mButtonStyle = buttonStyle;
		mDescLabel = new JLabel();
		mIconFilter = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/filter.png"));
		setIcon(mIconFilter);
		setMargin(new Insets(2,3,2,2));
		setFocusable(false);
		
		// A click on the button runs actionPerformed, which shows the popup below it.
		addActionListener(this);
		
		mPopup = new JPopupMenu(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.count"));
		mMoreThanMenu = new JMenu(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.more"));
		AbstractUserInterface.applyMenuMargin(mMoreThanMenu);
		mIconMoreThan = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/beyond.png"));
		mMoreThanMenu.setIcon(mIconMoreThan);
		mLessThanMenu = new JMenu(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.less"));
		AbstractUserInterface.applyMenuMargin(mLessThanMenu);
		mIconLessThan = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/above.png"));
		mLessThanMenu.setIcon(mIconLessThan);
		mExactMenu = new JMenu(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.exact"));
		AbstractUserInterface.applyMenuMargin(mExactMenu);
		mIconExact = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/exact.png"));
		mExactMenu.setIcon(mIconExact);


		
		// Only the field is set here, so no item is checked and no filter text is shown until
		// SetSelectedIndex is called.
		mSelectedIndex = kAllSelection;		

		// This creates thresholds 1..10 for more than, 2..10 for less than, and 1..10 for exact.
		mMoreThanItems = new JCheckBoxMenuItem[10];
		mLessThanItems = new JCheckBoxMenuItem[9];
		mExactItems = new JCheckBoxMenuItem[10];

		mAllItem = new JCheckBoxMenuItem(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.all"));

		mAllItem.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent ev)
					{
						WordCountFilter.this.SetSelectedIndex(kAllSelection);
						RefreshAfterFilterSelection();
					}
				});
		mPopup.add(mAllItem);


		SelectAction action;

		// create checkboxes for the "more than" menu
		for(int i = mMoreThanItems.length - 1; i >= 0; --i)
		{
			// The loop runs downward, so each submenu lists its highest value first; slot i holds
			// value i+1, so i=0 becomes item "1".
			action = new SelectAction(kSelectAbove, i + 1, i + 1);
			// SpecialMenuItem runs the action directly on left-button mouse events.
			mMoreThanItems[i] = new SpecialMenuItem(action);
			mMoreThanMenu.add(mMoreThanItems[i]);
		}

		// On Mac, a separator is placed between the "all" item and the submenus, which are added
		// after the loops.
		if(OsDetector.isMac())		
			mPopup.addSeparator();

		// create checkboxes for the "less than" menu
		for(int i = mLessThanItems.length - 1; i >= 0; --i)
		{
			// Slot i holds value i+2, so i=0 is "less than 2" and i=8 is "less than 10".
			action = new SelectAction(kSelectBelow, i + 2, i + 2);			
			mLessThanItems[i] = new SpecialMenuItem(action);
			mLessThanMenu.add(mLessThanItems[i]);			
		}

		// create checkboxes for the "exact" menu
		for(int i = mExactItems.length - 1; i >= 0; --i)
		{
			action = new SelectAction(kSelectExact, i + 1, i + 1);
			// The exact items are plain check box items, so their mouse events go through the
			// standard menu handling.
			mExactItems[i] = new JCheckBoxMenuItem(action);
			mExactMenu.add(mExactItems[i]);			
		}

		// add all the above menus to the top menu
		mPopup.add(mMoreThanMenu);
		mPopup.add(mLessThanMenu);
		mPopup.add(mExactMenu);

	}

	
	///////////////////////////////////////////////////////////////////////////////////////
	public JComponent GetNonButtonComponent()
	{
		// Puts the label in column 0 with a 5-pixel gap and the button in column 1; adding the
		// button to this panel moves it out of any earlier parent.
		JPanel ret = new JPanel(new GridBagLayout());
		GridBagConstraints cons = new GridBagConstraints();
		cons.gridx = 0;
		cons.gridy = 0;
		cons.anchor = GridBagConstraints.WEST;
		cons.insets = new Insets(0,0,0,5);
		ret.add(mDescLabel, cons);

		if(OsDetector.isWindows())
		{		
			setMinimumSize(new Dimension(24, 22));
			setMaximumSize(new Dimension(24, 22));
			setPreferredSize(new Dimension(24, 22));
			setSize(new Dimension(24, 22));
		}

		cons.gridx = 1;
		ret.add(this, cons);	


		return ret;
	}


	///////////////////////////////////////////////////////////////////////////////////////
	class SelectAction extends AbstractAction
	{
		private int mSelectionType;
		private int mSelectionIndex;

		/**
		 * The displayed name and the selection index are separate, although every caller in this
		 * class passes the same number.
		 */
		public SelectAction(int type, int index, int name)
		{
			super();
			mSelectionType = type;
			mSelectionIndex = index;
			putValue(Action.NAME, Integer.toString(name));
		}

		public void actionPerformed(ActionEvent evt)
		{
			Select(mSelectionType, mSelectionIndex);
		}
	}


	///////////////////////////////////////////////////////////////////////////////////////
	private void Select(int type, int index)
	{
		// sets the proper selection index
		switch(type)
		{
		// Examples: "more than 3" stores 3, "less than 4" stores -4, and "exactly 5" stores 105.
		case kSelectAbove:
			SetSelectedIndex(index);
			break;
		case kSelectBelow:
			SetSelectedIndex(- index);
			break;
		case kSelectExact:
			SetSelectedIndex(100 + index);
			break;
		}
		
		// finally
		RefreshAfterFilterSelection();
	}


	/////////////////////////////////////////////////////////////////////
	public int GetSelectedIndex() 
	{
		return mSelectedIndex;
	}

	
	/////////////////////////////////////////////////////////////////////
	public boolean MatchesFilter(com.evdevel.util.keywordanalyzer.ScoreFormat pageInf)
	{
		// The exact range (100 and above) must be tested before the more-than range (0 and above),
		// because exact values are also positive.
		boolean matches = false;
		
		int idx = mSelectedIndex;
		
		// Entries flagged as original never match, even when "all" is selected.
		if(pageInf.isOriginal())
			matches = false;
		else if(idx == kAllSelection) // all
			matches = true;
		else if(idx >= 100) // exactly
			matches = pageInf.getWordCount() == idx-100;
		else if(idx >= 0) // more than
			matches = pageInf.getWordCount() > idx;
		else if(idx < 0) // less than
			matches = pageInf.getWordCount() < (-idx);
		
		return matches;
	}
	
	
	///////////////////////////////////////////////////////////////////////
	public void SetSelectedIndex(int index)
	{
		// Values of -100 and below keep the type kAllSelection; 0 counts as more-than, but no item
		// matches it.
		int type = kAllSelection;
		
		if(index >= 100)
		{
			type = kSelectExact;
		}
		else if(index >= 0)
		{
			type = kSelectAbove;
		}
		else if(index < 0 && index > -100)
		{
			type = kSelectBelow;
		}
			
		mSelectedIndex = index;
			
		// If the index matches no item, for example 0 or 50, none of the branches below change the
		// text or icon.
		mAllItem.setSelected(mSelectedIndex == kAllSelection);
		if(mAllItem.isSelected())
		{
			if(mButtonStyle)
			{
				setToolTipText(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.count") + ": " + LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.all"));
				setText(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.all"));
				setIcon(mIconFilter);
			}
			else
			{
				setText(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.count") + ": " + LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.all"));
				setToolTipText("");
			}
		}

		boolean selected;
		for(int i = 0; i < mMoreThanItems.length; ++i)
		{
			selected = false;
			// Item i is checked for index i+1, so index 3 checks slot 2.
			selected = (type == kSelectAbove && i == mSelectedIndex-1);
			mMoreThanItems[i].setSelected(selected);
			if(selected)
			{
				if(mButtonStyle)
				{
					setToolTipText(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.count") + ": " + LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.more") + " " + (i+1));
					setIcon(new CombinedIcon(mIconFilter, mIconMoreThan));
					setText(Integer.toString(i + 1));
				}
				else
				{
					setText(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.count") + ": " + LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.more") + " " + (i+1));
					setToolTipText("");
				}
			}
		}
		for(int i = 0; i < mLessThanItems.length; ++i)
		{
			selected = false;			
			// This checks slot i when i equals -index-2, so index -4 checks slot 2, which is
			// labelled "4" (i+2).
			selected = ((i+1) == (-mSelectedIndex-1) && type == kSelectBelow);
			mLessThanItems[i].setSelected(selected);
			if(selected)
			{
				if(mButtonStyle)
				{
					setToolTipText(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.count") + ": " + LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.less") + " " + (i+2));
					setIcon(new CombinedIcon(mIconFilter, mIconLessThan));
					setText(Integer.toString(i + 2));
				}
				else
				{
					setText(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.count") + ": " + LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.less") + " " + (i+2));
					setToolTipText("");
				}
			}
		}

		for(int i = 0; i < mExactItems.length; ++i)
		{
			selected = false;
			// Index 105 checks slot 4, which is labelled "5".
			selected = (i+1 == mSelectedIndex-100 && type == kSelectExact);
			mExactItems[i].setSelected(selected);
			if(selected)
			{
				if(mButtonStyle)
				{
					setToolTipText(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.count") + ": " + LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.exact") + " "  + (i+1));
					setIcon(new CombinedIcon(mIconFilter, mIconExact));
					setText(Integer.toString(i + 1));
				}
				else
				{
					// In non-button mode, the exact label uses the key "filter.rank.exact" instead
					// of "kw.analysis.exact".
					setText(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.count") + ": " + LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "filter.rank.exact") + " "  + (i+1));
					setToolTipText("");
				}
			}
		}
	}

	
	///////////////////////////////////////////////////////////////////////
	public static String GetRankFilterText(int filterIndex)
	{
		// Builds the same description as SetSelectedIndex without an instance. Because it tests ">
		// 0" here, an index of 0 gives the "all" text; -4 gives "less 4" and 105 gives "exact 5".
		String text = null;
		
		int type = kAllSelection;
		
		if(filterIndex >= 100)
		{
			type = kSelectExact;
		}
		else if(filterIndex > 0)
		{
			type = kSelectAbove;
		}
		else if(filterIndex < 0 && filterIndex > -100)
		{
			type = kSelectBelow;
		}
			
		if(type == kAllSelection)
		{
			text = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.count") + ": " + LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.all");
		}
		else if(type == kSelectExact)
		{
			text = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.count") + ": " + LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.exact") + " " + (filterIndex - 100);
		}
		else if(type == kSelectAbove)
		{
			text = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.count") + ": " + LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.more") + " " + (filterIndex);
		}
		else if(type == kSelectBelow)
		{
			text = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.count") + ": " + LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.less") + " " + (-filterIndex);
		}
		
		return text;
	}

	
	///////////////////////////////////////////////////////////////////////////
	abstract public void RefreshAfterFilterSelection();

	///////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void setText(String s)
	{
		// In non-button mode, the button itself shows no text and the label beside it shows the
		// description.
		if(!mButtonStyle)
		{
			super.setText(null);
			mDescLabel.setText(s);
		}
		else
			super.setText(s);
	}

	
	//implements actionlistener
	@Override
	public void actionPerformed(ActionEvent e) 
	{
		// Shows the popup under whichever component fired the event, aligned to its left edge.
		Component c = (Component)e.getSource();
		mPopup.show(c, 0, c.getHeight());
	}
	static class SpecialMenuItem extends JCheckBoxMenuItem
	{

		private Action mAction;
		
		public SpecialMenuItem(Action action)
		{
			super(action);
			mAction = action;
		}

		@Override
		public void processMouseEvent(MouseEvent evt,
                MenuElement[] path,
                MenuSelectionManager manager)
		{
			// Events from other buttons, and motion events that report no button, get the normal
			// handling.
			if(evt.getButton() != MouseEvent.BUTTON1)
			{
				super.processMouseEvent(evt, path, manager);
			}
			else
			{
				// Each left-button press, release or click event runs the action directly with a
				// null event and skips the default menu handling; SelectAction ignores the event
				// argument.
				mAction.actionPerformed(null);
			}
			
		}
		
	}
}
