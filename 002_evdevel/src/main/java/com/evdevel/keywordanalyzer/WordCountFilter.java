/*
 * Provides a button that opens a popup for filtering word-count entries by count: all, more than
 * N, less than N, or exactly N. Menu actions call Select, which encodes the choice into one
 * integer and passes it to SetSelectedIndex. That method stores the value, syncs the check marks
 * and updates the button or side label text; RefreshAfterFilterSelection then lets the subclass
 * react. MatchesFilter decodes the same integer to test each entry. In non-button style the text
 * goes to a separate label, which GetNonButtonComponent returns together with the button.
 */
package com.evdevel.keywordanalyzer;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.CompositeIcon;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.Messages;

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

/**
 * The filter button
 */
public abstract class WordCountFilter extends JButton implements ActionListener 
{
    private JPopupMenu mPopup;
    private JCheckBoxMenuItem mMoreThanItems[];
    private JCheckBoxMenuItem mLessThanItems[];
    private JCheckBoxMenuItem mExactItems[];
    private JCheckBoxMenuItem mAllItem;

    private JMenu mMoreThanMenu;
    private JMenu mLessThanMenu;
    private JMenu mExactMenu;
    
    /**
     * Encoded filter: kAllSelection (-100) for all, 100+N for exactly N, 0 to 99 for more than N,
     * and -N for less than N. For example, 3 means more than 3 words, -5 fewer than 5, and 104
     * exactly 4.
     */
    private int mSelectedIndex;

    //For non button components
    private boolean mButtonStyle = true;
    /**
     * Receives the text instead of the button when mButtonStyle is false; see setText.
     */
    private JLabel mDescLabel = new JLabel();

    private ImageIcon mIconMoreThan;
    private ImageIcon mIconLessThan;
    private ImageIcon mIconExact;
    /**
     * Base icon; a selected filter shows it combined with the matching type icon through
     * CompositeIcon.
     */
    private ImageIcon mIconFilter;


    /**
     * Stored directly in mSelectedIndex to mean no count restriction; it lies outside the ranges
     * used for the other filter kinds.
     */
    static public final int kAllSelection = -100;
    /**
     * Selection types, not stored values: Select and SetSelectedIndex use them to tell which menu
     * group a choice belongs to.
     */
    static public final int kSelectAbove = 0;
    static public final int kSelectBelow = 1;
    static public final int kSelectExact = 2;
    

    /**
     * Create a WordCount filter
     * [in] buttonStyle Show the selection on the button itself instead of a description label
     */
    public WordCountFilter(boolean buttonStyle) 
    {
        mButtonStyle = buttonStyle;

        mIconFilter = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/filter.png"));
        this.setIcon(mIconFilter);
        this.setMargin(new Insets(2, 3, 2, 2));
        //IGNORE THE FOCUS
        this.setFocusable(false );  
        // The button listens to itself, so a click opens the popup through actionPerformed.
        this.addActionListener(this);  


        mPopup = new JPopupMenu(Messages.getMessage(AbstractApplication.GetResourceBundle(), "kw.analysis.count"));

        mMoreThanMenu = new JMenu(Messages.getMessage(AbstractApplication.GetResourceBundle(), "kw.analysis.more"));
        AbstractUserInterface.applyMenuMargin(mMoreThanMenu); //esthetics
        mIconMoreThan = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/beyond.png"));
        mMoreThanMenu.setIcon(mIconMoreThan);
        mLessThanMenu = new JMenu(Messages.getMessage(AbstractApplication.GetResourceBundle(), "kw.analysis.less"));
        AbstractUserInterface.applyMenuMargin(mLessThanMenu); //esthetics
        mIconLessThan = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/above.png"));
        mLessThanMenu.setIcon(mIconLessThan);

        mExactMenu = new JMenu(Messages.getMessage(AbstractApplication.GetResourceBundle(), "kw.analysis.exact"));
        AbstractUserInterface.applyMenuMargin(mExactMenu); //esthetics
        mIconExact = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/exact.png"));
        mExactMenu.setIcon(mIconExact);

        //Select ALL by default
        mSelectedIndex = kAllSelection;
        
        // Ten more-than items cover 1 to 10, nine less-than items cover 2 to 10, and ten exact
        // items cover 1 to 10.
        mMoreThanItems = new JCheckBoxMenuItem[10];
        mLessThanItems = new JCheckBoxMenuItem[9];
        mExactItems = new JCheckBoxMenuItem[10];
        
        {
            mAllItem = new JCheckBoxMenuItem(Messages.getMessage(AbstractApplication.GetResourceBundle(), "kw.analysis.all"));
            mAllItem.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e)
                {
                   // Stores the all value, which checks only the All item and resets the text,
                   // then lets the subclass reapply the filter.
                   SetSelectedIndex(kAllSelection);
                   RefreshAfterFilterSelection();
                }

            });
            mPopup.add(mAllItem);
        }

        // Filled from the last index down, so each submenu lists its values from 10 at the top to
        // the smallest at the bottom.
        for ( int i = mMoreThanItems.length-1; i >= 0; --i )
        {
            SelectAction sa = new SelectAction( kSelectAbove, i+1, i+1 );
            mMoreThanItems[i] = new SpecialMenuItem( sa );
            mMoreThanMenu.add( mMoreThanItems[i] );
        }
        
        //a separator
        if (DisplayUtil.useMenuSeparator())
        {
            // At this point the popup holds only the All item, so the separator ends up between it
            // and the three submenus added below.
            mPopup.addSeparator();
        }
        
        for ( int i = mLessThanItems.length-1; i >= 0; --i )
        {
            // Less-than values start at 2, so item i carries the value i+2.
            SelectAction sa = new SelectAction( kSelectBelow, i+2, i+2 );
            mLessThanItems[i] = new SpecialMenuItem( sa);
            mLessThanMenu.add( mLessThanItems[i] );
        }

        for ( int i = mExactItems.length-1; i >= 0; --i )
        {
            SelectAction sa = new SelectAction( kSelectExact, i+1, i+1 );
            // Exact items are plain check box items, so they keep the default mouse handling
            // instead of the SpecialMenuItem handling.
            mExactItems[i] = new JCheckBoxMenuItem(sa);
            mExactMenu.add( mExactItems[i] );
        }

        mPopup.add( mMoreThanMenu );
        mPopup.add( mLessThanMenu );
        mPopup.add( mExactMenu );
    }
    

    /**
     * Builds a panel with the description label in column 0 and this button in column 1, both
     * anchored left with a 5-pixel gap after the label; adding the button here places it inside
     * the returned panel.
     */
    public JComponent GetNonButtonComponent()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(0, 0, 0, 5);
        panel.add(mDescLabel, gbc);

        //Fixed size for the filter button
        if (DisplayUtil.useFixedFilterButtonSize())
        {
            // Pins the button to 24 by 22 pixels for every size query, so the layout cannot
            // stretch or shrink it.
            this.setMinimumSize(new Dimension(24, 22));
            this.setMaximumSize(new Dimension(24, 22));
            this.setPreferredSize(new Dimension(24, 22));
            this.setSize(new Dimension(24, 22));

        }
        gbc.gridx = 1;
        panel.add(this, gbc);

        return panel;
    }

    /**
     * Encodes a menu choice into the mSelectedIndex form: above keeps the value, below negates it,
     * and exact adds 100, so (kSelectExact, 4) gives 104. Any other type leaves the selection
     * unchanged but still triggers the refresh.
     */
    private void Select( int selectType, int selectIndex )
    {
        switch( selectType )
        {
            case kSelectAbove:
            SetSelectedIndex( selectIndex );
            break;
            case kSelectBelow:
            SetSelectedIndex( -selectIndex );
            break;
            case kSelectExact:
            SetSelectedIndex( 100 + selectIndex);
            break;
        }

        RefreshAfterFilterSelection();
    }

    /**
     * Current filter selection
     */
    public int GetSelectedIndex()
    {
        return mSelectedIndex;
    }
    
    /**
     * Is the filter selection matching this entry
     */
    public boolean MatchesFilter( WordCountEntry entry )
    {
        // Excluded entries never match. Otherwise the selection is decoded in order: all, then
        // exact (>= 100), then more-than, then less-than; the exact test must come before >= 0.
        // For example, 3 matches counts of 4 and up, -5 matches counts below 5, and 104 matches
        // only 4.
        boolean match = false;

        int selection = mSelectedIndex;
        if (!entry.isExcluded())
        {

            if ( selection == kAllSelection )
            {
                match = true;
            }
            else if ( selection >= 100 )
            {
                match = ( entry.getWordCount() == (selection-100) );
            }
            else if ( selection >= 0 )
            {
                match = ( entry.getWordCount() > selection );
            }
            else if ( selection < 0 )
            {
                match = ( entry.getWordCount() < -selection );
            }
        }
        else
        {
            match = false;
        }

        return match;
    }

     
    public void SetSelectedIndex( int rankIndex )
    {
        // Derives the selection type with the same ranges as MatchesFilter, so only the matching
        // group can get a check mark; -100 and anything below leave it at kAllSelection.
        int filter = kAllSelection;
        if ( rankIndex >= 100 )
        {
            filter = kSelectExact;
        }
        else if ( rankIndex >= 0 )
        {
            filter = kSelectAbove;
        }
        else if ( rankIndex < 0 && rankIndex > -100)
        {
            filter = kSelectBelow;
        }

        mSelectedIndex = rankIndex;

        //Check the ALL item, if it is selected
        mAllItem.setSelected( mSelectedIndex == kAllSelection );
        // When All is chosen, button style shows the All text with the plain filter icon;
        // otherwise the label gets the full description and the tooltip is cleared.
        if (mAllItem.isSelected())
        {
            if (mButtonStyle)
            {
                setToolTipText(Messages.getMessage(AbstractApplication.GetResourceBundle(), "kw.analysis.count") + ": " + Messages.getMessage(AbstractApplication.GetResourceBundle(), "kw.analysis.all"));
                setText(Messages.getMessage(AbstractApplication.GetResourceBundle(), "kw.analysis.all"));
                setIcon(mIconFilter);
            }
            else
            {
                setText(Messages.getMessage(AbstractApplication.GetResourceBundle(), "kw.analysis.count") + ": " + Messages.getMessage(AbstractApplication.GetResourceBundle(), "kw.analysis.all"));
                setToolTipText("");
            }            
        }

        //Check the item, if it is selected
        for ( int i = 0; i < mMoreThanItems.length; ++i )
        {
            // Item i stands for value i+1, so a stored 3 checks item 2; every other item is
            // unchecked in the same pass.
            boolean itemselected =  filter == kSelectAbove && i == mSelectedIndex-1;
            mMoreThanItems[i].setSelected( itemselected );
            if ( itemselected )
            {
                if (mButtonStyle)
                {
                    setToolTipText(Messages.getMessage(AbstractApplication.GetResourceBundle(), "kw.analysis.count") + ": " + Messages.getMessage(AbstractApplication.GetResourceBundle(), "kw.analysis.more") + " " + (1 + i));
                    // The composite icon marks the filter kind on the button, while the text shows
                    // only the number.
                    setIcon(new CompositeIcon(mIconFilter, mIconMoreThan));
                    setText(Integer.toString(i+1));
                }
                else 
                {
                    setText(Messages.getMessage(AbstractApplication.GetResourceBundle(), "kw.analysis.count") + ": " + Messages.getMessage(AbstractApplication.GetResourceBundle(), "kw.analysis.more") + " " + (1 + i));
                    setToolTipText("");
                }
            }
        }

        
        for ( int i = 0; i < mLessThanItems.length; ++i )
        {
            // Item i stands for value i+2 and the stored value is its negation, so -5 gives i+1 ==
            // 4 and checks item 3, shown as 5.
            boolean itemselected = ( i + 1 ) == -mSelectedIndex-1 && filter == kSelectBelow;
            mLessThanItems[i].setSelected( itemselected );
            if ( itemselected )
            {
                if (mButtonStyle)
                {
                    setToolTipText(Messages.getMessage(AbstractApplication.GetResourceBundle(), "kw.analysis.count") + ": " + Messages.getMessage(AbstractApplication.GetResourceBundle(), "kw.analysis.less") + " " + (2 + i));
                    setIcon(new CompositeIcon(mIconFilter, mIconLessThan));
                    setText(Integer.toString(i+2));
                }
                else 
                {
                    setText(Messages.getMessage(AbstractApplication.GetResourceBundle(), "kw.analysis.count") + ": " + Messages.getMessage(AbstractApplication.GetResourceBundle(), "kw.analysis.less") + " " + (2 + i));
                    setToolTipText("");
                }
            }
        }
        
        for ( int i = 0; i < mExactItems.length; ++i )
        {
            // Item i stands for 100 plus i+1, so 104 checks item 3, shown as 4. If the value fits
            // no item in any group, every item ends unchecked and the text and icon keep their
            // previous state.
            boolean itemselected = (i + 1) == mSelectedIndex - 100 && filter == kSelectExact;
            mExactItems[i].setSelected( itemselected );
            if ( itemselected )
            {
                if (mButtonStyle)
                {
                    setToolTipText(Messages.getMessage(AbstractApplication.GetResourceBundle(), "kw.analysis.count") + ": " + Messages.getMessage(AbstractApplication.GetResourceBundle(), "kw.analysis.exact") + " " + (1 + i));
                    setIcon(new CompositeIcon(mIconFilter, mIconExact));
                    setText(Integer.toString(i+1));
                }
                else 
                {
                    setText(Messages.getMessage(AbstractApplication.GetResourceBundle(), "kw.analysis.count") + ": " + Messages.getMessage(AbstractApplication.GetResourceBundle(), "filter.rank.exact") + " " + (1 + i));
                    setToolTipText("");
                }
            }
        }
    }

    /**
     * Builds the same description text from an encoded value without touching the UI, so it can be
     * static. Unlike SetSelectedIndex, 0 is not treated as more-than here; it falls through to the
     * All text, as -100 does. For example, 104 yields the count label, the exact label and 4.
     */
    public static String GetRankFilterText(int rankIndex) {
        String filterText = null;
        int filter = kAllSelection;
        if (rankIndex >= 100) {
            filter = kSelectExact;
        } else if (rankIndex > 0) {
            filter = kSelectAbove;
        } else if (rankIndex < 0 && rankIndex > -100) {
            filter = kSelectBelow;
        }

        if (filter == kAllSelection) {
            filterText = Messages.getMessage(AbstractApplication.GetResourceBundle(), "kw.analysis.count") + ": " + Messages.getMessage(AbstractApplication.GetResourceBundle(), "kw.analysis.all");
        } else if (filter == kSelectExact) {
            filterText = Messages.getMessage(AbstractApplication.GetResourceBundle(), "kw.analysis.count") + ": " + Messages.getMessage(AbstractApplication.GetResourceBundle(), "kw.analysis.exact") + " " + (rankIndex-100);
        } else if (filter == kSelectAbove) {
            filterText = Messages.getMessage(AbstractApplication.GetResourceBundle(), "kw.analysis.count") + ": " + Messages.getMessage(AbstractApplication.GetResourceBundle(), "kw.analysis.more") + " " + rankIndex;
        } else if (filter == kSelectBelow) {
            filterText = Messages.getMessage(AbstractApplication.GetResourceBundle(), "kw.analysis.count") + ": " + Messages.getMessage(AbstractApplication.GetResourceBundle(), "kw.analysis.less") + " " + (-rankIndex);
        }
        return filterText; 
    }
    

    /**
     * Called after every change made through the menu, so the subclass can reapply MatchesFilter
     * to its entries; SetSelectedIndex alone does not call it.
     */
    public abstract void RefreshAfterFilterSelection();


    @Override
    public void setText(String text) 
    {
        // In non-button style the button itself stays textless and the label shows the text, which
        // is why GetNonButtonComponent places both side by side.
        if (!mButtonStyle) 
        {
            super.setText(null);
            mDescLabel.setText(text);
        } 
        else 
        {
            super.setText(text);
        }
    }


    /**
     * Shows the popup menu below the button
     */
    public void actionPerformed(ActionEvent e) 
    {
        // The source is this button, so the popup opens aligned to its left edge, just below its
        // bottom.
        Component item = (Component) e.getSource();
        mPopup.show(item, 0,  item.getHeight());
    }




    
    /**
     * Menu action that binds a selection type and value; the title becomes the item label.
     */
    class SelectAction extends AbstractAction
    {
        private int mSelectionType;
        private int mSelectionIndex;
        
        public SelectAction( int type, int index, int title )
        {
            mSelectionType = type;
            mSelectionIndex = index;
            // "Name" is the value of Action.NAME, so the menu item shows the title as its text.
            putValue( "Name", Integer.toString(title) );
        }
        
        public void actionPerformed( ActionEvent e )
        {
            // Ignores the event, which lets SpecialMenuItem invoke it with null.
            Select( mSelectionType, mSelectionIndex );
        }
    }

    /**
     * Special menu items to pick up left and right button clicks
     */
    static class SpecialMenuItem extends JCheckBoxMenuItem 
    {
        /**
         * Kept so the mouse handling can call the action directly.
         */
        private Action mAction;

        public SpecialMenuItem( Action a ) {
            super(a);
            mAction = a;
        }

        /**
         * Handle mouse clicks manually.
         */
        @Override
        public void processMouseEvent(MouseEvent e, MenuElement[] path, MenuSelectionManager manager) {
            //Select the item upon left button
            if (e.getButton() == (MouseEvent.BUTTON1)) {
                // Any mouse event reporting the left button runs the selection directly and skips
                // the default menu item handling; the null event is ignored by the SelectAction
                // instances used here.
                mAction.actionPerformed(null);
            } else {
                //Do the default behavior for other buttons
                super.processMouseEvent(e, path, manager);
            }
        }
    }






}
