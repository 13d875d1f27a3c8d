/*
 * Turns the inherited filter field into a find box that selects an item rather than filtering:
 * `FilterData` only calls `SetSelectionByCriteria`. A toggle button and the Escape key both go
 * through `ShowOrHidePressed`, which flips `mShowSearch` and either shows the panel and focuses
 * the field, or selects the current item and removes the panel. Enter selects and closes directly.
 * Losing focus with an empty field closes the panel without selecting. Subclasses supply the four
 * abstract hooks that do the actual showing, hiding and selecting.
 */
package com.evdevel.ui.util;

import com.evdevel.util.SimpleFilterPane;
import com.evdevel.util.SingleBevelBorder;
import com.evdevel.util.OsDetector;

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

public abstract class ListSearchPane extends SimpleFilterPane
{
	public ListSearchPane( ResourceBundle registryRB)
	{
		super( false, registryRB);

		mFilterText.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e)
			{
				SelectItem();
				RemoveSearchPanel();

				// This path does not go through `ShowOrHidePressed`, so the flag has to be cleared
				// here. `SelectItem` runs while `mShowSearch` is still true, so `GetText` still
				// returns the typed text during it.
				mShowSearch = false;	
			}	
		});

		mFilterText.addKeyListener( new KeyAdapter() {

			public void keyPressed( KeyEvent e )
			{	
				if( e.getKeyCode() == KeyEvent.VK_ESCAPE )
				{
					ShowOrHidePressed();
				}
			}	
		});

		mShowOrHideSearch = new JButton( kSearchNormal);
				// Mac buttons get 3 pixels of vertical padding inside the raised bevel, and other
				// platforms get 2.
				if( OsDetector.isMac())
		{		
			mShowOrHideSearch.setBorder( BorderFactory.createCompoundBorder( 
				SingleBevelBorder.CreateRaised(), 
				BorderFactory.createEmptyBorder(3, 2, 3, 2) ));
		}
		else
		{
			mShowOrHideSearch.setBorder( BorderFactory.createCompoundBorder( 
				SingleBevelBorder.CreateRaised(), 
				BorderFactory.createEmptyBorder(2, 2, 2, 2) ));
		}
		
		// Keeps a click on the button from taking focus away from the text field, which would
		// otherwise fire `focusLost` before the toggle runs.
		mShowOrHideSearch.setFocusable( false );
	             
		mShowOrHideSearch.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e )
			{
				ShowOrHidePressed();
			}
		});
	        
		mFilterText.addFocusListener( new SearchFocusListener() );		
	}

	public void InitializeComponents()
	{	
		super.InitializeComponents(); 

		// Set after the superclass setup so that this value is the one that stays in effect.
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

	public void FilterData()
	{			
		SetSelectionByCriteria();
	}

	public void AddKeyListener( KeyListener k )
	{
		mFilterText.addKeyListener( k );
	}
	
	public void RemovekeyListener( KeyListener k )
	{
		mFilterText.removeKeyListener( k );
	}

	public String GetText()
	{
		// Returns null while the panel is hidden, so callers can tell "hidden" apart from "shown
		// but empty".
		if (mShowSearch)
			return mFilterText.getText();
		else
			return null;			
	}

	public void Hide()
	{
		// Only acts while the panel is shown, because calling `ShowOrHidePressed` on a hidden
		// panel would open it.
		if ( !mShowSearch )
			return;

		ShowOrHidePressed();
	}

	private void ShowOrHidePressed()
	{		
		// The flag is flipped before the hooks run, so on the hide path `SelectItem` sees
		// `mShowSearch` false and `GetText` returns null during it.
		mShowSearch = !mShowSearch;

		if( mShowSearch )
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
	
	private JButton mShowOrHideSearch;	
	private boolean mShowSearch = false;

	class SearchFocusListener implements FocusListener
	{
		SearchFocusListener()
		{		
		}

		public void focusGained ( FocusEvent e )
		{
		}

		public void focusLost( FocusEvent e )
		{
			if( mShowSearch == false )
				return;

			String text = mFilterText.getText();

			// Leaving the field with any text keeps the panel open. Leaving it empty closes it and
			// skips `SelectItem`.
			if( text.length() == 0)
			{
				RemoveSearchPanel();
				mShowSearch = false;
			}
		}
	}
}
