/*
 * A search field with a criteria popup and a clear button, which hands the actual filtering to
 * subclasses through FilterData. Criteria are registered either as submenus holding sub-criteria
 * or as one flat list of combined items, and the chosen mode decides how the two hash maps are
 * keyed. While the field is unfocused, its text is kept in mCriteriaText and an empty field shows
 * the selected criterion as a label. Typing starts a debounce task that filters about a second
 * after the last key; Enter, the clear button and menu picks filter at once.
 */
package com.evdevel.util;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.ui.AbstractUserInterface;

import java.awt.BorderLayout;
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
import javax.swing.SwingUtilities;

/**
 * Subclasses supply FilterData and read the current text and criterion through GetFilterText,
 * GetSelectedCriteria and GetSelectedSubCriteria.
 */
public abstract class ExtendedFilterPane extends JPanel
{
    /**
     * The four icons are shared by every pane and loaded once in the static block. Each stays null
     * if its resource is not found.
     */
    private static ImageIcon kFilterDirtyNormal;
    private static ImageIcon kFilterDirtyRoll;
    private static ImageIcon kFilterClear;
    private static ImageIcon kSearchNormal;

    static {
        InitializeImages();
    }

    private JButton 		mClearButton;
    private JLabel 			mSearchButton;
    private JTextField 		mFilterText;
    private JPanel			mContentPanel;
    private JPopupMenu 		mCriteriaPopup;

    /**
     * Holds the user's text while the field is unfocused, because the field itself may then show
     * the criterion label.
     */
    private String 			mCriteriaText = null;

    /**
     * -1 in mSelectedIndex means nothing is selected, and Deselect checks only that field, so the
     * starting sub-index of 1 has no effect until Select runs.
     */
    private int 			mSelectedIndex = -1, mSelectedSubindex = 1;

    private ResourceBundle 	mStrBundle;

    /**
     * In submenu mode mCriteriasHash maps criterion index to CheckboxMenu and mSubcriteriasHash
     * maps that menu to its item list. In flat mode both are keyed by the flat item index.
     */
    private HashMap mCriteriasHash, mSubcriteriasHash;
    /**
     * Next key for mCriteriasHash: one per criterion in submenu mode, one per combined item in
     * flat mode.
     */
    private int 	mCurrentIndex = 0;

    private boolean			mForceTooltip = false;

    public ExtendedFilterPane(ResourceBundle pResource) {
        this(pResource,false);
    }

    /**
     * InitializeComponents must run before CreatePanel, which adds the components it creates.
     * Submenu mode is switched on only after both, so SetSubMenusVisible should be called before
     * any AddCriteria.
     */
    public ExtendedFilterPane(ResourceBundle pResource,boolean forceTooltip)	{
        mForceTooltip = forceTooltip;

        setLayout(new BorderLayout());

        mStrBundle = pResource;
        setBackground(new JLabel().getBackground());

        InitializeComponents();

        CreatePanel();
        mDisplaySubMenus = true;
    }

    public void SetCustomTooltip(String pToolTip)
    {
        mSearchButton.setToolTipText(pToolTip);
    }

    private boolean mDisplaySubMenus;

    /**
     * The compact look always forces submenus. The mode should not change after criteria are
     * added, since Select, Deselect and LooseFocus read the maps according to the current mode.
     */
    public void SetSubMenusVisible(boolean visible) {
        mDisplaySubMenus = visible || UiEnvironment.isCompactLook();
    }

    public void AddCriteria(String criteriaText ,ArrayList subCriteriasText)	{
        if(mDisplaySubMenus)
            AddCriteria(criteriaText, subCriteriasText, null);
        else
            AddCriteriaWithoutSubCriteria(criteriaText, subCriteriasText, null);
    }

    /**
     * Builds one submenu whose items carry (criterion index, item position) for SelectionListener.
     * A null list falls back to the four shared default sub-criteria.
     */
    public void AddCriteria(String 	criteriaText , ArrayList subCriteriasText, Icon icon) {
        if(subCriteriasText == null)
            subCriteriasText = GetDefaultCriterias();

        CheckboxMenu cbm = new CheckboxMenu(criteriaText);

        if(icon != null)
            cbm.setIcon(icon);

        String ctext;
        int i;

        ArrayList menuItems = new ArrayList();

        JCheckBoxMenuItem 	cBox;

        for(i = 0 ; i < subCriteriasText.size() ; i++)	{
            ctext = (String) subCriteriasText.get(i);
            cBox = new JCheckBoxMenuItem(ctext);
            menuItems.add(cBox);
            cbm.add(cBox);
            AddSelection(cBox,mCurrentIndex,i);
        }

        mCriteriasHash.put(IntegerUtils.box(mCurrentIndex), cbm);
        mCurrentIndex++;

        mSubcriteriasHash.put(cbm, menuItems);

        //If all criterias(and subcriterias too) are fixed, indexes could be optimized
        mCriteriaPopup.add(cbm);
    }

    /**
     * Adds one flat item per sub-criterion, labelled "criterion subcriterion". The criterion index
     * passed to AddSelection is mCurrentIndex divided by the list size. With four sub-criteria,
     * the second criterion's items get flat keys 4 to 7, and 4/4 through 7/4 all give 1.
     */
    public void AddCriteriaWithoutSubCriteria(String criteriaText, ArrayList subCriteriasText, Icon icon) {
        if(subCriteriasText == null)
            subCriteriasText = GetDefaultCriterias();

        int subCriteriaCnt = subCriteriasText.size();
        String ctext;

        JCheckBoxMenuItem 	cBox;
        ArrayList menuItems = new ArrayList();
        Integer key;
        for(int i = 0 ; i < subCriteriasText.size() ; i++)	{
            ctext = (String) subCriteriasText.get(i);
            cBox = new JCheckBoxMenuItem(criteriaText + " " + ctext);

            cBox.setIcon(icon);
            menuItems.add(cBox);

            key=IntegerUtils.box(mCurrentIndex);
            mCriteriasHash.put(key,cBox);

            mSubcriteriasHash.put(key,subCriteriasText);
            mCriteriaPopup.add(cBox);
            AddSelection(cBox,(int)(mCurrentIndex/subCriteriaCnt),i);

            mCurrentIndex++;
        }
    }

    public void SetSelectedIndex(int criteria,int subcriteria)
    {
        Select(criteria,subcriteria);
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
     * While focused, only the field changes and the stored text is left alone. Otherwise the text
     * is stored, and LooseFocus then shows the criterion label if it is empty.
     */
    public void SetFilterText(String filterText)
    {
        if(mFilterText.hasFocus())
            mFilterText.setText(filterText);
        else
        {
            mCriteriaText = filterText;
            mFilterText.setText(filterText);
        }
        if(!mFilterText.hasFocus())
            LooseFocus();
        SetClearButton();
    }

    /**
     * Returns the trimmed live text only while the user is editing. Otherwise it returns the
     * stored text, so a label shown in the unfocused field never counts as filter text.
     */
    public String GetFilterText()
    {
        if(mFilterText.hasFocus())
            return mFilterText.getText().trim();
        if(mCriteriaText != null)
            return mCriteriaText;

        return "";
    }

    public abstract void FilterData();

    private void InitializeComponents() {
        mCriteriasHash = new HashMap();
        mSubcriteriasHash = new HashMap();

        // Column count for the text field, halved on small screens.
        int TEXTFIELD_LAR=20;
        if(UiEnvironment.isSmallScreen())
            TEXTFIELD_LAR=10;


        mFilterText = new JTextField(TEXTFIELD_LAR);
        mFilterText.setMargin(new Insets(0, 0, 0, 0));
        mFilterText.setBorder(null);

        mFilterText.addFocusListener(new FilterFocusListener());
        mFilterText.addKeyListener(new FilterKeyListener());

        mClearButton = new JButton();
        mSearchButton = new JLabel();

        if (UiEnvironment.isLargeScreen() && UiEnvironment.isCompactLook()) {
            mClearButton.setPreferredSize(new Dimension(18, 18));
            mClearButton.setMargin(new Insets(0, 0, 0, 0));
            mSearchButton.setPreferredSize(new Dimension(18, 18));
        }

        mClearButton.setOpaque(false);
        mClearButton.setFocusable(false);
        mClearButton.setToolTipText(Messages.get(mStrBundle, "customreport.clearfilter"));

        mSearchButton.setOpaque(false);
        mCriteriaPopup = new JPopupMenu();
        mCriteriaPopup.setFocusable(false);

        if (UiEnvironment.isSmallScreen()) {
            mClearButton.setBorder(BorderFactory.createEmptyBorder());
            mSearchButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0 ));
        } else {
            mClearButton.setBorder(null);
            mClearButton.setContentAreaFilled(false);
            mSearchButton.setBorder(BorderFactory.createEmptyBorder(1, 1, 0, 0 ));
        }

        mContentPanel = new JPanel(new BorderLayout(3,0));

        mContentPanel.setOpaque(true);

        if (!UiEnvironment.isCompactLook()) {
            mContentPanel.setBorder(new JTextField().getBorder());
        } else {
            mContentPanel.setBorder(BorderFactory.createCompoundBorder(new JTextField().getBorder(),BorderFactory.createEmptyBorder(1,1,1,1)));
        }

        if(UiEnvironment.isLargeScreen())
            setBorder(BorderFactory.createEmptyBorder(0, 0,1,0));


        mClearButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                ClearFilter();
            }
        });

        mSearchButton.setIcon(kSearchNormal);

        mSearchButton.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                ShowCriteriasPopup();
            }
        });
        mSearchButton.setOpaque(false);

        // Matching the text field's background lets the icons and field look like one bordered
        // box.
        mContentPanel.setBackground(mFilterText.getBackground());

        mContentPanel.setOpaque(true);

        mSearchButton.setFocusable(false);
        // Sets the starting clear icon, which needs mFilterText to exist already.
        SetClearButton();
    }

    private void ShowCriteriasPopup()	{
        // Opens the popup just below the search icon.
        mCriteriaPopup.show(mSearchButton,0,mSearchButton.getHeight());
    }

    /**
     * The index is the entry's position in the popup, and the cast expects entries created in
     * submenu mode.
     */
    public void SetTextForItem(int index , String  criteriaText)
    {
        CheckboxMenu cB = (CheckboxMenu) mCriteriaPopup.getComponent(index);
        cB.setText(criteriaText);
    }

    public void SetIconForItem(int index , ImageIcon criteriaIcon)
    {
        CheckboxMenu cB = (CheckboxMenu) mCriteriaPopup.getComponent(index);
        cB.setIcon(criteriaIcon);
    }

    public void ClearFilterText()
    {
        // A dirty icon means a filter is present, so the field is cleared only when the icon is
        // the dirty one.
        if(mClearButton.getIcon().equals(kFilterDirtyNormal))
        {
            mFilterText.setText("");
            LooseFocus();
            SetClearButton();
        }
    }

    private void CreatePanel() {
        mContentPanel.add(mSearchButton,BorderLayout.WEST);
        mContentPanel.add(mFilterText,BorderLayout.CENTER);
        mContentPanel.add(mClearButton,BorderLayout.EAST);

        add(mContentPanel,BorderLayout.CENTER);

        JLabel fb=new JLabel(Messages.get(mStrBundle,"filter.by"));
        fb.setBorder(BorderFactory.createEmptyBorder(0,4,0,4));
        fb.setVerticalAlignment(JLabel.CENTER);
        fb.setVerticalTextPosition(JLabel.CENTER);
        add(fb, BorderLayout.WEST);
    }

    /**
     * The empty icon is used for every state when there is no filter text. Otherwise the dirty
     * icon is used, with its rollover variant. ClearFilterText relies on this icon choice to tell
     * whether a filter is present.
     */
    private void SetClearButton() {
        if (!mClearButton.isRolloverEnabled())
            mClearButton.setRolloverEnabled(true);
        if (GetFilterText().length() == 0) {	
            mClearButton.setIcon(kFilterClear);
            mClearButton.setRolloverIcon(kFilterClear);
            mClearButton.setRolloverSelectedIcon(kFilterClear);
        } else {
            mClearButton.setIcon(kFilterDirtyNormal);
            mClearButton.setRolloverIcon(kFilterDirtyRoll);
            mClearButton.setRolloverSelectedIcon(kFilterDirtyRoll);
        }
        mClearButton.repaint();
    }

    private void AddSelection(JCheckBoxMenuItem cbm, int criteriaType, int subCriteriaType)
    {
        cbm.addActionListener(new SelectionListener(criteriaType,subCriteriaType));
    }

    /**
     * Each menu item gets its own listener that remembers the indexes assigned when the item was
     * created.
     */
    class SelectionListener implements ActionListener
    {
        private int selectedIndex, selectedSubindex;

        public SelectionListener(int index, int subIndex)
        {
            selectedIndex 	= index;
            selectedSubindex 	= subIndex;
        }
        public void actionPerformed(ActionEvent e)
        {
            Select(selectedIndex, selectedSubindex);

            // Focusing the field triggers GainFocus, which swaps any label for the stored text
            // before the length check below.
            mFilterText.requestFocus();

            if(GetFilterText().length() > 0)
                FilterData();
        }
    }

    /**
     * Clears the live field when it has focus and the stored text otherwise. Focus is then
     * requested, so GainFocus loads the now-empty stored text into the field. Filtering runs even
     * if the text was already empty.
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
     * Resources are looked up through the system class loader under the package path.
     */
    private static void InitializeImages() {
        URL imgURL = null;
        imgURL = ClassLoader.getSystemResource("com/evdevel/util/cancel.png");
        if (imgURL != null)
            kFilterDirtyNormal = new ImageIcon(imgURL);

        imgURL = ClassLoader.getSystemResource("com/evdevel/util/cancel-2.png");
        if (imgURL != null)
            kFilterDirtyRoll = new ImageIcon(imgURL);

        imgURL = ClassLoader.getSystemResource("com/evdevel/util/empty.png");
        if (imgURL != null)
            kFilterClear = new ImageIcon(imgURL);

        imgURL = ClassLoader.getSystemResource("com/evdevel/util/search-in.png");
        if (imgURL != null)
            kSearchNormal = new ImageIcon(imgURL);
    }

    /**
     * Restores the user's text, which removes any criterion label shown while unfocused.
     */
    protected void GainFocus() {
        if (mCriteriaText == null)
            mFilterText.setText("");
        else
            mFilterText.setText(mCriteriaText);
    }

    /**
     * Saves the field text first, so the label set below is never read back as filter text. With
     * submenus the label is "menu : item", for example "Name : Contains". In flat mode the key is
     * criterion × list size + sub-index, so criterion 1, sub-index 2 with four sub-criteria gives
     * key 6.
     */
    protected void LooseFocus() {
        mCriteriaText = mFilterText.getText();

        int selCriteria = GetSelectedCriteria();
        JCheckBoxMenuItem cBox = null;

        if(selCriteria < 0)
            return;

        if(mDisplaySubMenus)	{
            CheckboxMenu cBoxMenu = null;
            cBoxMenu = (CheckboxMenu) mCriteriasHash.get(IntegerUtils.box(selCriteria));
            if(cBoxMenu == null)
                return;

            cBox = (JCheckBoxMenuItem) ((ArrayList) mSubcriteriasHash.get(cBoxMenu)).get(GetSelectedSubCriteria());
            // GetFilterText now returns mCriteriaText, so the label appears only when the saved
            // text is empty.
            if(GetFilterText() == null || GetFilterText().length() == 0)
                mFilterText.setText(cBoxMenu.getText() + " : " + cBox.getText());
        }
        else		{
            int key = selCriteria * ((ArrayList) mSubcriteriasHash.get(IntegerUtils.box(selCriteria))).size() + GetSelectedSubCriteria();
            cBox = (JCheckBoxMenuItem) mCriteriasHash.get(IntegerUtils.box(key));

            if(cBox == null)
                return;
            if(GetFilterText() == null || GetFilterText().length() == 0)
                mFilterText.setText(cBox.getText());
        }
    }

    private static ArrayList mDefaultCriterias = null;

    /**
     * Built lazily on first use from the application's bundle and cached in a static list shared
     * by all panes. Positions 0 to 3 are contains, exact match, begins with and regex, and these
     * are the sub-criterion indexes reported to subclasses.
     */
    public static ArrayList GetDefaultCriterias()
    {
        if(mDefaultCriterias != null)
            return mDefaultCriterias;

        mDefaultCriterias = new ArrayList();
        String text = Messages.get(AbstractApplication.GetResourceBundle(),"filter.contains");
        mDefaultCriterias.add(text);
        text = Messages.get(AbstractApplication.GetResourceBundle(),"exact.match");
        mDefaultCriterias.add(text);
        text = Messages.get(AbstractApplication.GetResourceBundle(),"filter.beginswith");
        mDefaultCriterias.add(text);
        text = Messages.get(AbstractApplication.GetResourceBundle(),"filter.regex");
        mDefaultCriterias.add(text);

        return mDefaultCriterias;
    }

    /**
     * Clears the visual selection of the current choice but leaves the index fields untouched;
     * Select updates them afterwards.
     */
    private void Deselect()	{
        if(mSelectedIndex == -1)
            return;

        int index;

        if(mDisplaySubMenus)		{
            CheckboxMenu cBoxMenu = null;

            cBoxMenu = (CheckboxMenu) mCriteriasHash.get(IntegerUtils.box(mSelectedIndex));
            cBoxMenu.SetIsSelected(false);

            if(mSelectedSubindex == -1)
                return;

            index = mSelectedSubindex;
            ((JCheckBoxMenuItem) ((ArrayList) mSubcriteriasHash.get(cBoxMenu)).get(index)).setSelected(false);
        }
        else
        {
            // Flat key for the item, using the same formula as Select and LooseFocus.
            index = mSelectedIndex * ((ArrayList) mSubcriteriasHash.get(IntegerUtils.box(mSelectedIndex))).size() + mSelectedSubindex;
            ((JCheckBoxMenuItem) mCriteriasHash.get(IntegerUtils.box(index))).setSelected(false);

            if(mSelectedSubindex == -1)
                return;
        }
    }

    /**
     * A -1 in either argument clears the selection. Otherwise the old choice is unmarked before
     * the new one is marked, so only one item shows as selected.
     */
    private void Select(int criteria, int subCriteria)	{
        if(criteria == -1 || subCriteria == -1)	{
            Deselect();
            mSelectedIndex = mSelectedSubindex = -1;

            return;
        }

        Deselect();

        int index;
        if(mDisplaySubMenus)	{
            CheckboxMenu cBoxMenu = null;

            cBoxMenu = (CheckboxMenu) mCriteriasHash.get(IntegerUtils.box(criteria));
            cBoxMenu.SetIsSelected(true);

            JCheckBoxMenuItem cBox = (JCheckBoxMenuItem) ((ArrayList) mSubcriteriasHash.get(cBoxMenu)).get(subCriteria);

            cBox.setSelected(true);

            // With forceTooltip, the custom tooltip set through SetCustomTooltip is kept rather
            // than replaced by the selection.
            if(!mForceTooltip)
                mSearchButton.setToolTipText(cBoxMenu.getText() + " : " + cBox.getText());
        }
        else		{
            index = criteria * ((ArrayList) mSubcriteriasHash.get(IntegerUtils.box(criteria))).size() + subCriteria;
            ((JCheckBoxMenuItem) mCriteriasHash.get(IntegerUtils.box(index))).setSelected(true);
        }

        mSelectedIndex = criteria;
        mSelectedSubindex = subCriteria;
    }

    /**
     * A submenu that shows it holds the selected choice by switching to bold italic. Both fonts
     * are derived from the font present at construction.
     */
    static class CheckboxMenu extends JMenu	{
        private Font mNormal, mBold;

        public CheckboxMenu()	{
            AbstractUserInterface.applyMenuMargin(this);
            SetFont();
        }

        private void SetFont()
        {
            Font f = getFont();
            mNormal = new Font(f.getName(), Font.PLAIN, f.getSize());
            mBold = new Font(f.getName(), Font.BOLD | Font.ITALIC, f.getSize());
        }

        public CheckboxMenu(String str)	{
            super(str);

            AbstractUserInterface.applyMenuMargin(this);

            SetFont();
        }

        public void SetIsSelected(boolean value){
            if(value)
                setFont(mBold);
            else
                setFont(mNormal);
        }
    }

    private class FilterFocusListener implements FocusListener
    {
        public void focusGained(FocusEvent e)
        {
            GainFocus();
        }
        public void focusLost(FocusEvent e)
        {
            LooseFocus();
        }
    }

    /**
     * Debounces typing: a task counts down two 500 ms ticks and filters on the Swing thread when
     * the count reaches zero.
     */
    class FilterKeyListener extends KeyAdapter
    {
        // Runs the filter once no key has been pressed for a few ticks
        private class FilterDelayTimer extends BackgroundTask {
            private static final int DELAY_MS        = 500;
            private static final int INITIAL_TICKS   = 2;

            /**
             * Ticks left. -1 means cancelled, and 0 means the countdown has finished.
             */
            private int remaining = INITIAL_TICKS;

            public void reset() {
                remaining = INITIAL_TICKS;
            }

            public void cancel() {
                remaining = -1;
            }

            public int getRemaining() {
                return remaining;
            }

            @Override
            public void run() {
                // Restores a full count if it was changed before run began, for example by a
                // cancel.
                if (remaining != INITIAL_TICKS) {
                    reset();
                }

                while (remaining > 0) {
                    try {
                        Thread.sleep(DELAY_MS);
                    } catch (Exception e) {
                    }
                    remaining--;
                }

                // A cancel during the countdown ends the loop at -1, so no filter runs after Enter
                // has already filtered.
                if (remaining == -1)
                    return;

                if (remaining == 0) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            SetClearButton();
                            FilterData();
                        }
                    });
                }
            }
        }

        private FilterDelayTimer    timer;

        /**
         * A fresh task is started rather than reusing one whose run has ended.
         */
        private void restartTimer() {
            timer = new FilterDelayTimer();
            timer.start();
        }

        @Override
        public void keyPressed(KeyEvent e) {

            // Keys that KeyFilter reports as ignored do not reach the timer and do not trigger
            // filtering.
            if (KeyFilter.isIgnored(e.getKeyCode()))
                return;

            // Enter filters on the Swing thread at once and cancels any pending countdown. The
            // cancelled timer then reports -1, so the next key starts a new one.
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        SetClearButton();
                        FilterData();
                    }
                });

                if (timer != null)
                    timer.cancel();

                return;
            }

            if (timer == null) {
                restartTimer();
                return;
            }

            // A key pressed while ticks remain pushes the filter back to a full two ticks, about
            // one second after the last key.
            if (timer.getRemaining() > 0) {
                // tick still running...reset count
                timer.reset();

            } else {
                // tick finished
                restartTimer();
            }
        }
    }
}
