package com.evdevel.ui;

import com.evdevel.util.OsDetector;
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
 * FindByStringPanel is a SimpleFilterPane implementation that allows filtering for selection
 */
public abstract class FindByStringPanel extends SimpleFilterPane
{
	private JButton mShowOrHideSearch;

	private boolean mShowSearch = false;

	public FindByStringPanel(ResourceBundle strBundle)
	{		
		super (false, strBundle);
		
		mFilterText.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				// Enter takes the current match, hides the search panel and resets the toggle flag
				// so the next toggle shows it again.
				SelectItem();
				RemoveSearchPanel();
				mShowSearch = false;
			}
		});
		
		mFilterText.addKeyListener(new KeyAdapter()
		{	
			public void keyPressed(KeyEvent evt) 
			{
				// Escape goes through the same toggle as the button; the field only has focus
				// while the panel is shown, so this normally hides it.
				if (evt.getKeyCode() == KeyEvent.VK_ESCAPE)
				{
					ShowOrHidePressed();
				}
			}
		});
		
		mShowOrHideSearch = new JButton(kSearchNormal);
		// On Mac the inner padding is one pixel taller at the top and bottom.
		if (OsDetector.isMac())
		{	
			mShowOrHideSearch.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(),
					BorderFactory.createEmptyBorder(3, 2, 3, 2)));	
		}
		else
		{
			mShowOrHideSearch.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(),
					BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		}
		mShowOrHideSearch.setMargin(AbstractUserInterface.getDefaultInsets());
		// Not focusable, so pressing the button does not take focus from the field and trigger
		// focusLost first.
		mShowOrHideSearch.setFocusable(false);
		mShowOrHideSearch.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				ShowOrHidePressed();
			}
		});
		
		mFilterText.addFocusListener(new SearchFocusListener());
	}
	
	public void InitializeComponents()
	{	
		super.InitializeComponents();
		
		// Set after the superclass initialisation so that value is not overwritten.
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
	 * Filtering is done by selecting the items that match the criteria
	 */
	public void FilterData()
	{
		SetSelectionByCriteria();
	}
	
	/**
	 * Instructs the panel to add the given listener to the text area entry 
	 */
	public void AddKeyListener(KeyListener l)
	{
		mFilterText.addKeyListener(l);
	}
	
	/**
	 * Instructs the panel to remove the given listener from the text area entry 
	 */
	public void RemovekeyListener(KeyListener l)
	{
		mFilterText.removeKeyListener(l);
	}

	/*
	 * Toggles the search panel between shown and hidden
	 */
	private void ShowOrHidePressed()
	{
		// toggle show search flag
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

	/*
	 * FocusListener interface for the filter box
	 */
	class SearchFocusListener implements FocusListener
	{
		/**
		 * Invoked when the text box gains the keyboard focus.
		 * param evt Focus Event that caused the notification
		 */
		public void focusGained(FocusEvent evt)
		{
		}
		
		/**
		 * Invoked when the text box loses the keyboard focus.
		 * param evt Focus Event that caused the notification
		 */
		public void focusLost(FocusEvent evt)
		{
			// Without this guard, the focus loss that follows hiding the panel would select and
			// hide a second time.
			if (!mShowSearch)
				return;
			
			SelectItem();
			RemoveSearchPanel();
			mShowSearch = false;
		}
	}
}
