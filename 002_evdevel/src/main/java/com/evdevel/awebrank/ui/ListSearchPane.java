/*
 * Abstract search bar built on SimpleFilterPane that a button or the Escape key shows and hides;
 * subclasses supply how the panel is shown and removed and how items are selected. mShowSearch
 * records whether the panel is open. Enter selects the matching item when the field has text and
 * then closes the panel, and losing focus with an empty field also closes it. GetText returns the
 * text only while the panel is open, and FilterData passes typing on to SetSelectionByCriteria.
 */
package com.evdevel.awebrank.ui;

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

public abstract class ListSearchPane extends SimpleFilterPane
{
    private JButton mShowOrHideSearch;
    /**
     * True while the search panel is open; every path that opens or closes the panel updates it.
     */
    private boolean mShowSearch = false;

    public ListSearchPane(ResourceBundle bundle)
    {
        super(false, bundle);
        
        mFilterText.addActionListener(new ActionListener()
                {   
                    public void actionPerformed(ActionEvent e)
                    { 
                        // Enter selects only when something was typed, and it always closes the
                        // panel and clears the flag.
                        if (mFilterText.getText().length() > 0)
                            SelectItem();

                        RemoveSearchPanel();
                        mShowSearch = false;
                    }
                });
        
        mFilterText.addKeyListener(new KeyAdapter()
                                   {
                                       public void keyPressed(KeyEvent e)
                                       {
                                           // Escape toggles the panel the same way the search
                                           // button does.
                                           if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
                                               ShowOrHidePressed();
                                       }
                                   });
        
        // create search button
        mShowOrHideSearch = new JButton(kSearchNormal);
        
        // Large fonts get one extra pixel of padding above and below the icon (3 instead of 2).
        if (DisplayUtil.useLargeFonts())
        {
            mShowOrHideSearch.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(), 
                    BorderFactory.createEmptyBorder(3, 2, 3, 2)));
        }
        else
            mShowOrHideSearch.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(), 
                    BorderFactory.createEmptyBorder(2, 2, 2, 2)));
        
        // If the button could take focus, clicking it would make the field lose focus; with an
        // empty field that would close the panel and the click would then reopen it.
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
        // Set after super.InitializeComponents so that the value set here is the one kept.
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
    
    public void AddKeyListener(KeyListener listener)
    {
        mFilterText.addKeyListener(listener);
    }
    
    public String GetText()
    {
        // Returns null while the panel is closed, even if the field still holds text.
        if (mShowSearch)
            return mFilterText.getText();
        
        return null;
    }
    
    /**
     * Toggles the search panel. When it is hidden and the search field
     * is not empty, the matching item is selected first.
     */
    private void ShowOrHidePressed()
    {
        mShowSearch = !mShowSearch;
        
        if (mShowSearch)
        {
            ShowSearchPanel();
            // Focus goes to the field so that typing and Escape reach its listeners at once.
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
        {}

        public void focusLost(FocusEvent e)
        {
            // Focus loss closes the panel only when it is open and the field is empty; typed text
            // keeps it open.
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
