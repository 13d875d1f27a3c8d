/*
 * Provides a search field that is shown and hidden on demand and moves the selection of a list
 * instead of filtering it. Subclasses decide how the search panel is added and removed, and how
 * items are matched and selected. mShowSearch records whether the panel is open, and the toggle
 * button, Escape, Enter and loss of focus all update it. Closing the panel with text in the field
 * selects the matching item first.
 */
package com.evdevel.awebrank.ui;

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

public abstract class ListSearchPane extends SimpleFilterPane
{
    private JButton    mShowOrHideSearch;
    /**
     * True while the search panel is shown; GetText returns null whenever it is false.
     */
    private boolean    mShowSearch = false;

    public ListSearchPane(ResourceBundle bundle)
    {
        super(false, bundle);
        // Enter always closes the panel, and selects an item only when the field holds text.
        mFilterText.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            	// only select an item when there is something to search for
            	if(mFilterText.getText().length() > 0) {
	                SelectItem();
            	}
                RemoveSearchPanel();
                mShowSearch = false;
            }
        });
        mFilterText.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e)
            {
                // Escape toggles the panel in the same way as the toggle button.
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
                    ShowOrHidePressed();
            }
        });

        mShowOrHideSearch = new JButton(kSearchNormal);
        if (OsDetector.isMac())
            mShowOrHideSearch.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(), BorderFactory.createEmptyBorder(3, 2, 3, 2)));
        else
            mShowOrHideSearch.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(), BorderFactory.createEmptyBorder(2, 2, 2, 2)));

        // Not focusable, so clicking it leaves focus in the text field, and the focus-lost handler
        // does not close the panel ahead of the toggle.
        mShowOrHideSearch.setFocusable(false);
        mShowOrHideSearch.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                ShowOrHidePressed();
            }
        });

        mFilterText.addFocusListener(new SearchFocusListener());
    }

    public void InitializeComponents()
    {
        super.InitializeComponents();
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
        // Filtering becomes moving the selection to the item that matches the criteria.
        SetSelectionByCriteria();
    }

    public void AddKeyListener(KeyListener keyLis)
    {
        mFilterText.addKeyListener(keyLis);
    }

    public String GetText()
    {
        return (mShowSearch ? mFilterText.getText() : null);
    }

    public void Hide()
    {
        // Only closes the panel: when it is already hidden this does nothing, so it never opens
        // it.
        if (!mShowSearch)
            return;
        ShowOrHidePressed();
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
            if (mFilterText.getText().length() > 0)
                SelectItem();
            RemoveSearchPanel();
        }
    }

    class SearchFocusListener implements FocusListener
    {
        public void focusGained(FocusEvent e)
        {
        }

        public void focusLost(FocusEvent e)
        {
            // Losing focus closes the panel only when the field is empty; typed text keeps it
            // open.
            if (!mShowSearch)
                return;
            if (mFilterText.getText().length() == 0)
            {
                RemoveSearchPanel();
                mShowSearch = false;
            }
        }
    }
}
