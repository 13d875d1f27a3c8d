/*
 * Turns the inherited filter text field into a find box that a toggle button shows and hides. Each
 * change to the filter goes through FilterData to the subclass's SetSelectionByCriteria. Enter,
 * Escape, the button, or focus leaving the field all end a search by calling SelectItem and then
 * RemoveSearchPanel. mShowSearch tracks whether the search panel is open.
 */
package com.evdevel.ui;

import com.evdevel.util.DisplayUtil;
import com.evdevel.util.SimpleFilterPane;
import com.evdevel.util.SingleBevelBorder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;

/**
 * This is a general panel that can have a group of related components added to
 * it FindByStringPanel is derived from SimpleFilterPane
 * 
 */
public abstract class FindByStringPanel
	extends SimpleFilterPane
{
	private JButton mShowOrHideSearch;
	/**
	 * True while the search panel is shown; every path that hides the panel also sets this back to
	 * false.
	 */
	private boolean mShowSearch = false;

	/**
	 * Constructor
	 */
	public FindByStringPanel(ResourceBundle strBundle)
	{
		super(false, strBundle);
		mFilterText.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
 			{
				// Enter picks the current match and closes the search panel, and the flag is reset
				// so the next toggle opens it again.
				SelectItem();
				RemoveSearchPanel();
				mShowSearch = false;
			}
		});
		
		mFilterText.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				// Escape takes the same path as the toggle button; while the search is open, that
				// selects the item and closes the panel.
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
				{
					ShowOrHidePressed();
				}
			}
		});
			

		mShowOrHideSearch = new JButton(kSearchNormal);
		// With large fonts the button gets one more pixel of padding at top and bottom, 3 instead
		// of 2.
		if(DisplayUtil.isLargeFonts())
			mShowOrHideSearch.setBorder(BorderFactory.createCompoundBorder(
											SingleBevelBorder.CreateRaised(),
											BorderFactory.createEmptyBorder(3, 2, 3, 2)));
		else
			mShowOrHideSearch.setBorder(BorderFactory.createCompoundBorder(
											SingleBevelBorder.CreateRaised(),
											BorderFactory.createEmptyBorder(2, 2, 2, 2)));		
		mShowOrHideSearch.setMargin(AbstractUserInterface.getDefaultInsets());
		// The button never takes focus. If it did, clicking it would fire focusLost first, which
		// closes the search and clears the flag, and the toggle would then open it again.
		mShowOrHideSearch.setFocusable(false);
		mShowOrHideSearch.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				ShowOrHidePressed();
			}
		});
		mFilterText.addFocusListener(new FocusHandler());
	}

	/**
	 * This method initializes page component
	 */
	public void InitializeComponents()
	{
		super.InitializeComponents();
		// Runs after the superclass setup so that this value replaces whatever the superclass set.
		mFilterOnEnter = false;
	}

	public abstract void RemoveSearchPanel();
	public abstract void ShowSearchPanel();
	
	public abstract void SetSelectionByCriteria();
	public abstract void SelectItem();	
	
	public JButton GetShowSearchButton()
	{
		return mShowOrHideSearch;
	}

	/**
	 * Perform filter
	 */
	public void FilterData()
	{
		SetSelectionByCriteria();
	}

	public void AddKeyListener(KeyListener listener)
	{
		mFilterText.addKeyListener(listener);
	}

	public void RemovekeyListener(KeyListener listener)
	{
		mFilterText.removeKeyListener(listener);
	}

	private void ShowOrHidePressed()
	{
		mShowSearch = !mShowSearch;
		if (mShowSearch)
		{
			ShowSearchPanel();
			mFilterText.requestFocus();
		}
		else
		{
			SelectItem();
			RemoveSearchPanel();
		}
	}
	
	class FocusHandler implements FocusListener
	{

		public void focusGained(FocusEvent e)
		{
			
		}

		public void focusLost(FocusEvent e)
		{
			// Losing focus closes the search only while it is open, selecting the current item the
			// way Enter does.
			if (!mShowSearch)
			{
				return;
			}
			
			SelectItem();
			RemoveSearchPanel();
			mShowSearch = false;
		}
		
	}
}
