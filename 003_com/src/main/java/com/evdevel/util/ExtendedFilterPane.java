/*
 * Provides a search field panel whose subclasses implement FilterData to apply the typed text. A
 * search icon on the left opens a popup of criteria and subcriteria, built either as nested menus
 * or as one flat list of combined items. The pick is kept in mSelectedIndex and mSelectedSubindex.
 * Typing starts a countdown thread that runs FilterData on the Swing event thread once keys stop,
 * Enter runs it at once, and the clear button empties the text and filters again. While the field
 * lacks focus, the real filter text lives in mCriteriaText and the field may show the chosen
 * criterion as a hint.
 */
package com.evdevel.util;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.ui.AbstractUserInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Subclasses supply FilterData. Criteria must be added after the submenu mode is settled, because
 * the mode in force at add time decides how both hash maps are keyed and how Select looks items
 * up.
 */
public abstract class ExtendedFilterPane extends JPanel
{
    private JButton mClearButton;
    /**
     * This is a label, not a button; clicks reach it through a mouse listener that opens the
     * criteria popup.
     */
    private JLabel mSearchButton;
    private JPanel mContentPanel;
    
    private JTextField mFilterText;
    private JPopupMenu mCriteriaPopup;
    /**
     * A value of -1 in mSelectedIndex means no criterion is selected, and Deselect and LooseFocus
     * return early while it holds.
     */
    private int mSelectedIndex = -1, mSelectedSubindex = 1;
    /**
     * Holds the filter text as it stood when the field last lost focus or was set from outside.
     * GetFilterText returns it while the field is unfocused, so a hint shown in the field is not
     * taken as filter text.
     */
    private String mCriteriaText;
    /**
     * In submenu mode this maps the criterion number (a boxed Integer) to its CheckboxMenu; in
     * flat mode it maps the running item number to its JCheckBoxMenuItem.
     */
    private HashMap mCriteriasHash;
    //maps a criteria (its menu, or its index when sub menus are off) -- its subcriterias
    private HashMap mSubcriteriasHash;
    /**
     * Next free key for mCriteriasHash: one per criterion in submenu mode, one per item in flat
     * mode.
     */
    private int mCurrentIndex = 0;
    /**
     * When true, Select leaves the search label's tooltip alone, so text set by SetCustomTooltip
     * stays.
     */
    private boolean mForceTooltip = false;
    
    private boolean mDisplaySubMenus;
    
    private static ImageIcon kFilterDirtyNormal;
    private static ImageIcon kFilterDirtyRoll;
    private static ImageIcon kFilterClear;
    private static ImageIcon kSearchNormal;
    private ResourceBundle mStrBundle;
    
    /**
     * Built once by GetDefaultCriterias and shared by all panes; the same list instance is used
     * for every criterion that asked for defaults.
     */
    private static ArrayList mDefaultCriterias;
    
    /**
     * Icons are loaded once per class, before any pane is built.
     */
    static
    {
        InitializeImages();
    }
    
    public void SetCustomTooltip(String tooltip)
    {
        mSearchButton.setToolTipText(tooltip);
    }
    
    /**
     * On Java 1.5 submenus stay on whatever the flag says. Call this before adding criteria, since
     * it does not rebuild items already in the popup.
     */
    public void SetSubMenusVisible(boolean flag)
    {
        mDisplaySubMenus = flag || OsDetector.isJava15();
    }
    
    /**
     * Dispatches on the current mode; a null list means the four default subcriteria.
     */
    public void AddCriteria(String title, ArrayList subcriterias)
    {
        if (mDisplaySubMenus)
            AddCriteria(title, subcriterias, null);
        else
            AddCriteriaWithoutSubCriteria(title, subcriterias, null);
    }
    
    /**
     * Builds one CheckboxMenu holding a check item per subcriterion and registers it under the
     * next criterion number. Its item list is keyed by the menu object itself, which is how Select
     * and Deselect find the item for a (criterion, subcriterion) pair.
     */
    public void AddCriteria(String title, ArrayList subcriterias, Icon icon)
    {	
        if (subcriterias == null) 
            subcriterias = GetDefaultCriterias();
        
        CheckboxMenu criteria = new CheckboxMenu(title);
		if(icon!=null)
			criteria.setIcon(icon);
        ArrayList list = new ArrayList(); //will store all subcriterias for this criteria
       
        for (int i = 0; i < subcriterias.size(); i++)
        {
            String subCrit = (String) subcriterias.get(i);
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(subCrit);
            list.add(item);
            
            criteria.add(item);
            // Each item's listener carries its own criterion and subcriterion numbers, so picking
            // the item calls Select with them directly.
            AddSelection(item, mCurrentIndex, i);
        }
        
        mCriteriasHash.put(mCurrentIndex, criteria);
        mCurrentIndex++;
        
        mSubcriteriasHash.put(criteria, list);
       
        mCriteriaPopup.add(criteria);
        
    }
    
    /**
     * Flat mode adds one item per subcriterion straight to the popup, labelled with the title plus
     * the subcriterion. Each (criterion, subcriterion) pair therefore takes one running number in
     * mCriteriasHash.
     */
    public void AddCriteriaWithoutSubCriteria(String title, ArrayList subcriterias, Icon icon)
    {
        if (subcriterias == null)
            subcriterias = GetDefaultCriterias();
        
        // The number of subcriteria for this criterion, used to turn the running item number back
        // into a criterion number.
        int saveIndex = subcriterias.size();
        ArrayList list = new ArrayList();
        
        for (int i = 0; i < subcriterias.size(); i++)
        {
            String subCrit = (String) subcriterias.get(i);
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(title + " " + subCrit);
            item.setIcon(icon);
            
            list.add(item);
            
            mCriteriasHash.put(new Integer(mCurrentIndex), item);
            mSubcriteriasHash.put(new Integer(mCurrentIndex), subcriterias);
            
            mCriteriaPopup.add(item);
            // Example: with four subcriteria per criterion, the third item of the second criterion
            // has running number 6, and 6 / 4 = 1 with i = 2. Select later rebuilds 1 * 4 + 2 = 6.
            // This holds only when every criterion added this way has the same number of
            // subcriteria.
            AddSelection(item, mCurrentIndex/saveIndex, i);
            mCurrentIndex++;
        }
        
    }
    
    public void SetSelectedIndex(int criteria, int subcriteria)
    {
        Select(criteria, subcriteria);
    }
    
    public int GetSelectedCriteria()
    {
        return mSelectedIndex;
    }
    
    public int GetSelectedSubCriteria()
    {
        return mSelectedSubindex;
    }
    
    /**
     * While the user is typing, only the visible text changes. Otherwise mCriteriaText is updated
     * too, and LooseFocus then shows the criterion hint if the new text is empty.
     */
    public void SetFilterText(String text)
    {
        if (mFilterText.hasFocus())
            mFilterText.setText(text);
        else
        {
            mCriteriaText = text;
            mFilterText.setText(text);
        }
        
        if (!mFilterText.hasFocus())
            LooseFocus();
        
        SetClearButton();
    }
    
    public void FocusOnTextField()
    {
    	mFilterText.requestFocus();
    }
    
    /**
     * When focused, this returns the trimmed visible text. When unfocused, it returns the stored
     * text, since the field may then hold a hint; null becomes the empty string.
     */
    public String GetFilterText()
    {
        
        if (mFilterText.hasFocus())
            return mFilterText.getText().trim();
        else{
            if (mCriteriaText != null)
                return mCriteriaText;
            else return "";
        }
    }
    
    public abstract void FilterData();
    
    /**
     * do_not_show_info keeps selections from replacing the search tooltip. Submenu mode is
     * switched on only after the components exist.
     */
    public ExtendedFilterPane(ResourceBundle resource_bundle, boolean do_not_show_info)
    {
        mForceTooltip = do_not_show_info;
        setLayout(new BorderLayout());        
        
        mStrBundle = resource_bundle;
        
        // A fresh label's background gives the panel the look's default label color.
        Color bgColor = new JLabel().getBackground();
        setBackground(bgColor);
        InitializeComponents();
        CreatePanel();
        
        mDisplaySubMenus = true;
    }
    
    public ExtendedFilterPane(ResourceBundle resource_bundle)
    {
        this(resource_bundle, false);
    }    
    
    private void InitializeComponents()
    {
        mCriteriasHash = new HashMap();
        mSubcriteriasHash = new HashMap();
    	
    	 // Column count of the text field, smaller on Mac.
    	 int sz = 20;
    	 if(OsDetector.isMac())
    	     sz = 10;	
    
        mFilterText = new JTextField(sz);
        mFilterText.setMargin(new Insets(0, 0, 0, 0));
        // The field itself is borderless. mContentPanel below carries a text field border and the
        // field's background, so the icon, the field and the clear button sit inside one
        // field-like frame.
        mFilterText.setBorder(null);
 
        mFilterText.addFocusListener(new FocusHandler());
        mFilterText.addKeyListener(new KeyHandler());
        
        mClearButton = new JButton();
        mSearchButton = new JLabel();
        
        // On Windows with Java 1.5, both icons get an explicit 18 by 18 size and the button loses
        // its margin.
        if (OsDetector.isWindows() && OsDetector.isJava15())
        {
            Dimension d = new Dimension(18, 18);
            mClearButton.setPreferredSize(d);
            mClearButton.setMargin(new Insets(0,0,0,0));
            mSearchButton.setPreferredSize(d);
        }
        
        mClearButton.setOpaque(false);
        // The clear button cannot take focus, so clicking it leaves focus on the text field, which
        // ClearFilter relies on.
        mClearButton.setFocusable(false);
        String str = LocalizedStrings.getString(mStrBundle, "customreport.clearfilter");
        mClearButton.setToolTipText(str);
        
        mSearchButton.setOpaque(false);
        
        mCriteriaPopup = new JPopupMenu();
        
        // The popup likewise does not take focus from the field.
        mCriteriaPopup.setFocusable(false);
        
        if (OsDetector.isMac())
        {
            mClearButton.setBorder(BorderFactory.createEmptyBorder());            
            mSearchButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        }
        else
        {
            mClearButton.setBorder(null);
            mClearButton.setContentAreaFilled(false);
            
            mSearchButton.setBorder(BorderFactory.createEmptyBorder(1, 1, 0, 0));
        }
        
        mContentPanel = new JPanel(new BorderLayout(3, 0));
        
        mContentPanel.setOpaque(true);
        
    	if (!OsDetector.isJava15())
    	{
    		mContentPanel.setBorder((new JTextField()).getBorder());	
    	}
    	else
    	{
    		mContentPanel.setBorder(BorderFactory.createCompoundBorder((new JTextField()).getBorder(),
    															   	   BorderFactory.createEmptyBorder(1, 1, 1, 1)));
    	}
    	
        if(OsDetector.isWindows())
            setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
            
            mClearButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    ClearFilter();
                }
            });
            
            mSearchButton.setIcon(kSearchNormal);
            mSearchButton.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e)
                {
                    ShowCriteriasPopup();
                }
            });
            
            mSearchButton.setOpaque(false);
            
            mContentPanel.setBackground(mFilterText.getBackground());
            mContentPanel.setOpaque(true);
            
            mSearchButton.setFocusable(false);
            // Sets the initial clear-button icon; GetFilterText is empty here, so the empty icon
            // is used.
            SetClearButton();
            
        }
        
        private void ShowCriteriasPopup()
        {
            // Opens the popup directly under the search icon, aligned to its left edge.
            mCriteriaPopup.show(mSearchButton, 0, mSearchButton.getHeight());
            
        }
        
        /**
         * item_index is the position in the popup. The cast needs a CheckboxMenu there, which is
         * what submenu mode adds; flat mode adds plain check items.
         */
        public void SetTextForItem(int item_index, String text_item)
        {
    	((CheckboxMenu)mCriteriaPopup.getComponent(item_index)).setText(text_item);
        }
        
    	public void SetIconForItem(int item_index, ImageIcon icon)
    	{
    	    ((CheckboxMenu)mCriteriaPopup.getComponent(item_index)).setIcon(icon);
    	}
        
        public void ClearFilterText()
        {
            // The dirty icon means text is present, so the text is cleared only while the dirty
            // icon is shown.
            if (mClearButton.getIcon().equals(kFilterDirtyNormal))
            {
                mFilterText.setText("");
                // Copies the now empty text into mCriteriaText and shows the criterion hint;
                // FilterData is not called here.
                LooseFocus();
                SetClearButton();
            }
        }
        
        private void CreatePanel()
        {
            mContentPanel.add(mSearchButton, BorderLayout.WEST);
            mContentPanel.add(mFilterText, BorderLayout.CENTER);
            mContentPanel.add(mClearButton, BorderLayout.EAST);
            
            
            add(mContentPanel, BorderLayout.CENTER);        
            
            //"filter by" caption shown to the left of the filter field
            JLabel filterByLabel = new JLabel(LocalizedStrings.getString(mStrBundle, "filter.by"));
            filterByLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
            filterByLabel.setVerticalAlignment(SwingConstants.CENTER);
            filterByLabel.setVerticalTextPosition(SwingConstants.CENTER);
            
            add(filterByLabel, BorderLayout.WEST);        
        }
        
        /**
         * Picks icons from GetFilterText: the empty icon for every state when there is no text,
         * otherwise the cancel icon with its rollover variant.
         */
        private void SetClearButton()
        {
            if (!mClearButton.isRolloverEnabled())
            {
                mClearButton.setRolloverEnabled(true);
            }
            
            if (GetFilterText().length() == 0)
            {
                mClearButton.setIcon(kFilterClear);
                mClearButton.setRolloverIcon(kFilterClear);
                mClearButton.setRolloverSelectedIcon(kFilterClear);
            }
            else
            {
                mClearButton.setIcon(kFilterDirtyNormal);
                
            mClearButton.setRolloverIcon(kFilterDirtyRoll);
            mClearButton.setRolloverSelectedIcon(kFilterDirtyRoll);
    	    }
            mClearButton.repaint();
        }
        
        private void AddSelection(JCheckBoxMenuItem item, int criteria, int subcriteria)
        {
            item.addActionListener(new SelectionListener(criteria, subcriteria));
        }
        
        /**
         * Action of the clear button. A focused field keeps focus, so its visible text is cleared.
         * Otherwise only the stored text is cleared, and GainFocus copies the empty text in when
         * the requested focus arrives. FilterData then runs with the cleared text.
         */
        private void ClearFilter()
        {
            if (mFilterText.hasFocus())
                mFilterText.setText("");
            else
                mCriteriaText = "";
            
            SetClearButton();
            mFilterText.requestFocus();
            FilterData();
        }
        
        /**
         * Loads the four icons with the system class loader; a resource that is not found leaves
         * its icon null.
         */
        private static void InitializeImages()
        {
            URL resource = null;
            final String kResourcePrefix = "com/evdevel/ui/images/";
            
            resource = ClassLoader.getSystemResource(kResourcePrefix + "cancel.png");
            
            if (resource != null)
                kFilterDirtyNormal = new ImageIcon(resource);
            
            resource = ClassLoader.getSystemResource(kResourcePrefix + "cancel-2.png");
            if (resource != null)
                kFilterDirtyRoll = new ImageIcon(resource);
            
            resource = ClassLoader.getSystemResource(kResourcePrefix + "empty.png");
            if (resource != null)
                kFilterClear = new ImageIcon(resource);
            
            
            resource = ClassLoader.getSystemResource(kResourcePrefix + "search-in.png");
            if (resource != null)
                kSearchNormal = new ImageIcon(resource);
                
        }
        
        /**
         * On focus, the stored filter text replaces whatever hint the field shows, so the user
         * edits the real text.
         */
        protected void GainFocus()
        {
        if(mCriteriaText == null)
    		mFilterText.setText("");
    	else
    		mFilterText.setText(mCriteriaText);
        }
        
        /**
         * Stores the visible text as the filter text first. Then, if a criterion is selected and
         * that text is empty, it writes the hint "criterion : subcriterion" (or the flat item
         * label) into the field. mCriteriaText stays empty, so GetFilterText still reports no
         * filter.
         */
        protected void LooseFocus()
        {
            mCriteriaText = mFilterText.getText();
            
        int criteria = GetSelectedCriteria();
    	if (criteria < 0)
    		return;
    	
    	if (mDisplaySubMenus)
    	{
            CheckboxMenu popup = (CheckboxMenu) mCriteriasHash.get(criteria);
            if (popup == null)
                return;
            
    		JCheckBoxMenuItem sub_item = (JCheckBoxMenuItem) ((ArrayList) mSubcriteriasHash.get(popup)).get(GetSelectedSubCriteria());
            // While unfocused, GetFilterText returns the mCriteriaText set above, so the hint is
            // written only when the stored text is empty.
            if (GetFilterText() == null || GetFilterText().length() == 0)
		mFilterText.setText(popup.getText() + " : " + sub_item.getText());
                
    	}
    	else
    	{
            // In flat mode this rebuilds the running item number as criterion times subcriterion
            // count plus subcriterion, as in AddCriteriaWithoutSubCriteria.
            Integer index = new Integer(criteria * ((ArrayList) mSubcriteriasHash.get(new Integer(criteria))).size() + GetSelectedSubCriteria());
            JCheckBoxMenuItem sub_item = (JCheckBoxMenuItem) mCriteriasHash.get(index);
            
            if (sub_item == null)
                return;
            
            if (GetFilterText() == null || GetFilterText().length() == 0)
        		mFilterText.setText(sub_item.getText());
        }
    }
    
    /**
     * Lazily builds, once, the four localized default subcriteria in order: contains, exact match,
     * begins with, regex. Their positions are the subcriterion numbers 0 to 3. The strings come
     * from the application's bundle, not the pane's.
     */
    public static ArrayList GetDefaultCriterias()
    {
        if (mDefaultCriterias != null) return mDefaultCriterias;
        
        mDefaultCriterias = new ArrayList();
        
        String str_cont = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "filter.contains");
        mDefaultCriterias.add(str_cont);
        
        String exact_match = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "exact.match");
        mDefaultCriterias.add(exact_match);
        
        String str_begins = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "filter.beginswith");
        mDefaultCriterias.add(str_begins);
        
        String keyword = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "filter.regex");
        mDefaultCriterias.add(keyword);
        
        return mDefaultCriterias;
    }
    
    /**
     * Clears the marks of the current selection. In submenu mode it un-bolds the criterion menu
     * and unchecks its item; in flat mode it unchecks the single item. It leaves mSelectedIndex
     * and mSelectedSubindex for Select to overwrite.
     */
    private void Deselect()
    {
        if (mSelectedIndex == -1)
            return;
        if(mDisplaySubMenus)
        {
            CheckboxMenu dead_popup = (CheckboxMenu) mCriteriasHash.get(mSelectedIndex);
            dead_popup.SetIsSelected(false);
            
            if ( mSelectedSubindex == -1)
                return;
            
            JCheckBoxMenuItem dead_item = (JCheckBoxMenuItem) ((ArrayList) mSubcriteriasHash.get(dead_popup)).get(mSelectedSubindex);
            
            dead_item.setSelected(false);
        }
        else
        {
            Integer index = new Integer(mSelectedIndex * ((ArrayList) mSubcriteriasHash.get(new Integer(mSelectedIndex))).size() + mSelectedSubindex);
            
            JCheckBoxMenuItem to_turn_off = (JCheckBoxMenuItem) mCriteriasHash.get(index);
            to_turn_off.setSelected(false);
            
            if ( mSelectedSubindex == -1)
                return;
        }
        
    }
    
    /**
     * Any -1 clears the selection entirely. Otherwise the old marks are removed first, since these
     * check items are not in a button group and would stay checked. Then the new criterion is
     * bolded, its item checked and, unless mForceTooltip is set, the tooltip set to "criterion :
     * subcriterion".
     */
    private void Select(int criteria, int subcriteria)
    {
        if (criteria == -1 || subcriteria == -1)
        {
            Deselect();
            mSelectedIndex = -1;
            mSelectedSubindex= -1;
            return;
        }    
        
        Deselect();
        
        if (mDisplaySubMenus)
        {
            CheckboxMenu selected_popup = (CheckboxMenu) mCriteriasHash.get(criteria);
            
            selected_popup.SetIsSelected(true);
            JCheckBoxMenuItem selected_subcriteria = (JCheckBoxMenuItem) ((ArrayList) mSubcriteriasHash.get(selected_popup)).get(subcriteria);
            
            selected_subcriteria.setSelected(true);
            if(!mForceTooltip)
                mSearchButton.setToolTipText(selected_popup.getText() + " : " + selected_subcriteria.getText());
            
            //if we are in a non-tree model
    	}
    	else
    	{
            Integer index = new Integer(criteria * ((ArrayList) mSubcriteriasHash.get(new Integer(criteria))).size() + subcriteria);
            JCheckBoxMenuItem sub_item = (JCheckBoxMenuItem) mCriteriasHash.get(index);
            sub_item.setSelected(true);
        }
        
        // Recorded last; LooseFocus, Deselect and the getters read these values.
        mSelectedIndex = criteria;
        mSelectedSubindex = subcriteria;
            
    }
    
    
    /**
     * A criterion menu that marks selection by switching between plain and bold italic versions of
     * its starting font.
     */
    static class CheckboxMenu extends JMenu
    {
        private Font mNormal, mBold;
        
        public CheckboxMenu()
        {
			AbstractUserInterface.applyMenuMargin(this);
        
            SetFont();
        }
        
        /**
         * Both fonts are built from the font at construction time, with the same name and size.
         */
        private void SetFont()
        {
            Font f = getFont();
            mNormal = new Font(f.getName(), f.PLAIN, f.getSize());
            mBold = new Font(f.getName(), f.BOLD + f.ITALIC, f.getSize());
        }

        public CheckboxMenu(String str)
        {
            super(str);
			AbstractUserInterface.applyMenuMargin(this);
            
            SetFont();
        }
        
        public void SetIsSelected(boolean flag)
        {
            if (flag)
                setFont(mBold);
            else
                setFont(mNormal);
        }

    }
    
    /**
     * Routes the text field's focus changes to GainFocus and LooseFocus, which swap between the
     * stored text and the hint.
     */
    private class FocusHandler implements FocusListener
    {
        public void focusGained(FocusEvent e)
        {
            ExtendedFilterPane.this.GainFocus();
        }
        
        public void focusLost(FocusEvent e)
        {
            ExtendedFilterPane.this.LooseFocus();
        }
    }
    
    /**
     * Listener bound to one check item's (criterion, subcriterion) pair.
     */
    class SelectionListener implements ActionListener
    {
        private int rowIndex;
        private int subIndex;
        public SelectionListener(int criteria, int subcriteria)
        {
            rowIndex = criteria;
            subIndex = subcriteria;
        }
        
        /**
         * Selects the pair and returns focus to the field. It filters at once only when there is
         * filter text.
         */
        public void actionPerformed(ActionEvent e)
        {
            Select(rowIndex, subIndex);
            mFilterText.requestFocus();
            
            if (GetFilterText().length() > 0)
                FilterData();
        }
        
    }
    
    /**
     * Debounces typing: each non-control key starts or extends a countdown, and FilterData runs
     * when the countdown expires. Enter filters at once and cancels the countdown.
     */
    class KeyHandler extends KeyAdapter
    {
        private FilterTimer timer;
        
        private void startTimer()
        {
            timer = new FilterTimer();
            timer.start();
        }
        
        public void keyPressed(KeyEvent e)
        {
            int keycode = e.getKeyCode();
            // Keys that ControlKeys reports as control keys neither filter nor touch the
            // countdown.
            if (ControlKeys.isControlKey(keycode))
                return;
            
            // Filtering is deferred with invokeLater so it runs after this key event is handled.
            // Cancelling sets the count negative, so a running timer ends without filtering.
            if (e.getKeyCode() == KeyEvent.VK_ENTER)
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        SetClearButton();
                        FilterData();
                    }
                });
                
                if (timer != null)
                    timer.cancel();
            }
            else if (timer == null)
            {
                startTimer();
            }
            else if (timer.getRemaining() > 0)
            {
                timer.resetCount();
            }
            else
            {
                startTimer();
            }
        }
        
        /**
         * A countdown of INITIAL_COUNT steps of DELAY_MS each, begun by start(). The key handler
         * changes remaining from the event thread while run() sleeps.
         */
        private class FilterTimer extends GroupThread
        {
            private static final int INITIAL_COUNT = 2;
            private static final int DELAY_MS = 500;
            
            private int remaining = INITIAL_COUNT;
            
            public void resetCount()
            {
                remaining = INITIAL_COUNT;
            }
            
            public void cancel()
            {
                remaining = -1;
            }
            
            public int getRemaining()
            {
                return remaining;
            }
            
            /**
             * A reset during a sleep sets remaining to 2; the end of that sleep makes it 1, and
             * one more sleep makes it 0. FilterData therefore runs 0.5 to 1 second after the last
             * key. An interrupted sleep is ignored and still counts as a step.
             */
            public void run()
            {
                // Restores a full count if it changed between creation and run.
                if (remaining != INITIAL_COUNT)
                {
                    resetCount();
                }
                while (remaining > 0)
                {
                    try
                    {
                        Thread.sleep(DELAY_MS);
                    }
                    catch (Exception e)
                    {
                    }
                    remaining--;
                }
                
                // Filters only when the count ran down to exactly zero; a cancel leaves it
                // negative.
                if (remaining != -1 && remaining == 0)
                {
                    // SetClearButton and FilterData touch Swing state, so they are posted to the
                    // event thread.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            SetClearButton();
                            FilterData();
                        }
                    });
                }
            }
        }
    }
}
