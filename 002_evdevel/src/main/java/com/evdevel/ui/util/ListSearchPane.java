package com.evdevel.ui.util;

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
 * Base class for a search pane to be used with lists  
 */
public abstract class ListSearchPane extends SimpleFilterPane 
{	

	// button for showing and hiding the search text field
	private JButton mShowOrHideSearch;
	
	// flag to see if the search is shown
	private boolean mShowSearch = false;
		
	/**
	 * Construct a new {@link ListSearchPane} 
	 * @param bundle 
	 */
	public ListSearchPane(ResourceBundle bundle)
	{
	    super(false, bundle);
	    
	    
	    //add action listener to enter in the filter text
	    mFilterText.addActionListener(new ActionListener()
	    {
	    	public void actionPerformed(ActionEvent event)
	    	{
	    		// Enter selects, then hides the panel and clears the flag directly, so the next
	    		// button press shows the search again.
	    		SelectItem();
	    		RemoveSearchPanel();
	    		mShowSearch = false;
	    	}	
	    });

    //add key listener to ESC in the filter text
    mFilterText.addKeyListener(new KeyAdapter()
      {
        @Override
        public void keyPressed(KeyEvent e)
        {
          if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
          {
            // Escape uses the same toggle as the button. While the search is shown, this selects
            // the item and hides the panel.
            ShowOrHidePressed();
          }
        }
      });

    //add the button to the container
    mShowOrHideSearch = new JButton(kSearchNormal);
    if (DisplayUtil.isLargeFont())
    {
      mShowOrHideSearch.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(), BorderFactory.createEmptyBorder(3, 2, 3, 2)));
    }
    else
    {
      mShowOrHideSearch.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
    }
    // If the button took focus, a click with an empty field would first hide the panel through
    // focusLost. The toggle would then flip the flag back and show it again.
    mShowOrHideSearch.setFocusable(false);
		
	    //action listener for the show/hide search button
	    mShowOrHideSearch.addActionListener(new ActionListener()
	    {
	    	public void actionPerformed(ActionEvent event)
	    	{
	    		ShowOrHidePressed();
	    	}	
	    });
	    
	    //add focus listener for the search text field
	    mFilterText.addFocusListener(new SearchFocusListener());
		
	}
	
	/**
	 * initialize components
	 */
	@Override
	public void InitializeComponents()
	{
		super.InitializeComponents();
		mFilterOnEnter = false;
	}
	
	// overwrite this method for removing the search panel from your dialog
	public abstract void RemoveSearchPanel();
	
	// overwrite this method for making the search panel visible in your dialog
	public abstract void ShowSearchPanel();
	
	// overwrite this method for selecting an item based on a search criteria
	public abstract void SetSelectionByCriteria();
	
	// overwrite this method for selecting an item
	public abstract void SelectItem();
	
	/**
	 * method returning the button for showing/hiding the search
	 * @return JButton
	 */
	public JButton GetShowSearchButton()
	{
		return mShowOrHideSearch;
	}
	
	/**
	 * overwrite the method for filtering data based on the search criteria.
	 * We only select an item in the list based on the search criteria.
	 */
	@Override
	public void FilterData() 
	{
		// Filtering here only moves the selection. The list contents are left unchanged.
		SetSelectionByCriteria();
	}
	
	/**
	 * Adds a key listener to the search text field. Listener is notified 
	 * about the user key actions
	 * @param inKeyListener KeyListener
	 */
	public void AddKeyListener(KeyListener inKeyListener)
	{
		mFilterText.addKeyListener(inKeyListener);
	}
	
	/**
	 * Removes a key listener from the search text field
	 * @param inKeyListener KeyListener
	 */
	public void RemovekeyListener(KeyListener inKeyListener)
	{
		mFilterText.removeKeyListener(inKeyListener);
	}
	
	/**
	 * get the filter text
	 * @return filter text
	 */
	public String GetText()
	{
		// Returns null while the search is hidden, which callers must tell apart from an empty
		// search text.
		if (mShowSearch)
		{
			return mFilterText.getText();
		}
		
		return null;
	}

	/**
	 * Method that is responsible for setting the boolean 
	 * flag to see if the search is shown and based on the flag
	 * to show or hide the search panel
	 */
	private void ShowOrHidePressed()
	{
		mShowSearch = !mShowSearch;
		if (mShowSearch)
		{
			ShowSearchPanel();
			// Typing goes straight to the field, and the focus listener can later hide the panel
			// when focus leaves with no text.
			mFilterText.requestFocus();
		}
		else
		{
			//select item
			SelectItem();
			RemoveSearchPanel();
		}
		
	}
	
	/**
	 * Listener that is responsible for hiding the search panel 
	 * if the search text field lose focus and the filter criteria is empty
	 *
	 */
	class SearchFocusListener implements FocusListener
	{
		public void focusGained(FocusEvent e)
		{
		}

		public void focusLost(FocusEvent e)
		{
			// Focus lost after Enter or a toggle has already hidden the panel is ignored.
			if (!mShowSearch)
			{
				return;
			}
			String filterCriteria = mFilterText.getText();
			// Text that is not empty keeps the panel open when focus moves away.
			if (filterCriteria.length() == 0)
			{
				RemoveSearchPanel();
				mShowSearch = false;
			}
		}
		
	}
	
}
