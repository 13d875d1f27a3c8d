package com.evdevel.util;

import com.evdevel.GroupThread;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * FilterPane is a panel that searches into a list of items. The search panel
 * have a search criteria that is editable and a tooltip button where the
 * search criterias can be selected.
 *
 * If the tooltip is not forced, the tooltip is the selected criteria.
 */

public abstract class FilterPane extends JPanel
{

  /**
   * Any of these four icons stays null when its image resource is not found on the system class
   * path.
   */
  public static ImageIcon kFilterDirtyNormal;
  public static ImageIcon kFilterDirtyRoll;
  public static ImageIcon kFilterClear;
  public static ImageIcon kSearchNormal;
  static {
    // Runs once per class load, so every pane shares the same icon instances.
    InitializeImages();
  }

  private JLabel mSearchButton;
  private JButton mClearButton;
  private JPanel mContentPanel;
  private JTextField mFilterText;
  private JPopupMenu mCriteriaPopup;
  private Vector mCriterias;
  private String mCriteriaText;
  /**
   * -1 means no criteria selected. It is the value GetSelectedIndex returns and LooseFocus checks.
   */
  private int mSelectedIndex = -1;
  private ResourceBundle mStrBundle;
  /**
   * When true, choosing a criteria leaves the search label tooltip alone, so a text set through
   * SetCustomTooltip is kept.
   */
  private boolean mForceTooltip = false; //indicates if the tooltip is forced
  /**
   * Column count for the filter text field on Mac. The other constructors pass 10.
   */
  private int mMacSize = 10;
  /**
   * Creates a new instance of the FilterPane
   * @param strBundle is the environment resources
   */
  public FilterPane(ResourceBundle strBundle, int macSize)
  {
    this(strBundle, false, macSize);
  }

  /**
   * Creates a new instance of the FilterPane
   * @param strBundle is the environment resources
   */
  public FilterPane(ResourceBundle strBundle)
  {
    this(strBundle, false, 10);
  }

  /**
   * Adds the default criterias
   */
  public void AddDefaultCriterias()
  {
    // Each default criteria is added without an icon, in the order the list returns them.
    for(Object string: ExtendedFilterPane.GetDefaultCriterias())
      AddCriteria((String) string, null);
  }
  /**
   * Creates a new instance of the FilterPane
   * @param strBundle is the environment resources
   * @param forceTooltip defines if the selected tooltip is set automatically
   */
  public FilterPane(ResourceBundle strBundle, boolean forceTooltip)
  {
    this(strBundle, forceTooltip, 10);
  }

  /**
   * Creates a new instance of the FilterPane
   * @param strBundle is the environment resources
   * @param forceTooltip defines if the selected tooltip is set automatically
   */
  public FilterPane(ResourceBundle strBundle, boolean forceTooltip, int macSize)
  {
    super();
    mMacSize = macSize;
    mForceTooltip = forceTooltip;
    setLayout(new BorderLayout());

    mStrBundle = strBundle;

    //Sets the background color for the this pane
    //Label has a default background color set to pan color
    setBackground(new JLabel().getBackground());

    // Must run before CreatePanel, which adds the components created here to the layout.
    InitializeComponents();

    CreatePanel();
  }

  /**
   * Adds a new criteria to the search criteria set
   *
   * @param criteriaName is used as criteria name
   */
  public void AddCriteria(String criteriaName)
  {
    AddCriteria(criteriaName, null);
  }

  /**
   * Adds a new criteria to the search criteria set
   *
   * @param criteriaName is used as criteria name
   * @param icon is criteria icon
   */
  public void AddCriteria(String criteriaName, ImageIcon icon)
  {
    // Items are appended, so a criteria's index is its position in the order it was added.
    // SetTextForItem, SetIconForItem and SetSelectedIndex rely on that index.
    JCheckBoxMenuItem item = null;

    if(icon != null)
      item = new JCheckBoxMenuItem(criteriaName, icon);
    else
      item = new JCheckBoxMenuItem(criteriaName);

    // The listener is attached before the item is stored, so it is active as soon as the item
    // becomes visible in the popup.
    AddSelection(item);
    mCriterias.add(item);
    mCriteriaPopup.add(item);
  }

  /**
   * Can set the text of the criteria
   *
   * @param key a criteria id to find
   * @param text a new string value
   */
  public void SetTextForItem(int key, String text)
  {
    // key is the position in adding order. An index outside 0..size-1 throws from elementAt.
    JCheckBoxMenuItem item = (JCheckBoxMenuItem)mCriterias.elementAt(key);

    item.setText(text);
  }

  /**
   * Can set the icon of the criteria
   *
   * @param key a criteria id to find
   * @param icon an icon to be set to a criteria
   */
  public void SetIconForItem(int key, ImageIcon icon)
  {
    JCheckBoxMenuItem item = (JCheckBoxMenuItem)mCriterias.elementAt(key);

    item.setIcon(icon);
  }

  /**
   * Sets the selected item based on the index. If there is a criteria
   * that has the same index as the provided value will be selected accordingly.
   *
   * @param index of the criteria to be selected
   */
  public void SetSelectedIndex(int index)
  {
    // The check box items are made mutually exclusive by hand: only the item at index stays
    // selected. If index matches no item, every item is cleared but index is still stored.
    for(int i = 0; i < mCriterias.size(); i++)
    {
      JCheckBoxMenuItem item = (JCheckBoxMenuItem)mCriterias.elementAt(i);
      if(i == index)
      {
        item.setSelected(true);

        // While unfocused, the field shows the criteria name as a placeholder. While the user is
        // typing, the text is left as it is.
        if(!mFilterText.hasFocus())
          mFilterText.setText(item.getText());

        if(!mForceTooltip)
          mSearchButton.setToolTipText(item.getText());
      }
      else
      {
        item.setSelected(false);
      }
    }

    mSelectedIndex = index;
  }

  /**
   * Returns the selected index.
   *
   * @return the selected item index, -1 if none selected
   */
  public int GetSelectedIndex()
  {
    return mSelectedIndex;
  }

  /**
   * Sets the filter text.
   *
   * @param filterText is a string value that represents the filter text used
   * by the application
   */
  public void SetFilterText(String filterText)
  {
    // While focused, only the visible text changes. mCriteriaText catches up in LooseFocus when
    // focus is lost.
    if(mFilterText.hasFocus())
      mFilterText.setText(filterText);
    else
    {
      mCriteriaText = filterText;
      mFilterText.setText(filterText);
    }
    
    // An unfocused field needs the placeholder logic run now, because no focus-lost event will
    // arrive.
    if(!mFilterText.hasFocus())
      LooseFocus();
    
    SetClearButton();
  }

  /**
   * Returns the filter text. If there is no filter text typed an empty
   * string will be returned.
   *
   * @return the currently set filter text
   */
  public String GetFilterText()
  {
    // While focused, the live text is returned trimmed. Otherwise the stored text is returned,
    // because the visible text may be the criteria-name placeholder. An example: an empty filter
    // with criteria "Name" selected returns "", not "Name".
    if(mFilterText.hasFocus())
      return mFilterText.getText().trim();
    else if(mCriteriaText != null)
      return mCriteriaText;

    return "";
  }

  /**
   * Must be implemented by the subclasses. This method is called when
   * the filter text or the selected criteria changes
   */
  public abstract void FilterData();

  private void InitializeComponents()
  {
    mCriterias = new Vector();
    // Linux keeps the same 15 columns as the default; only Mac uses mMacSize.
    int size = 15;
    /** Resize the text when Mac is used. */
    if(OsDetector.isMac())
        size = mMacSize;
    else if(OsDetector.isLinux())
      size = 15;

    mFilterText = new JTextField(size);
    mFilterText.setBorder(null);
    mFilterText.addFocusListener(new FocusHandler());
    mFilterText.addKeyListener(new FilterKeyListener());

    mClearButton = new JButton();
    if (OsDetector.isWindows() && OsDetector.isJava15()) {
      // fixed size for the clear button on Windows with Java 1.5
      mClearButton.setPreferredSize(new Dimension(18, 18));
    }
    mClearButton.setOpaque(false);
    mClearButton.setFocusable(false);
    mClearButton.setToolTipText(LocalizedStrings.getString(mStrBundle, "customreport.clearfilter"));

    mSearchButton = new JLabel();
    mSearchButton.setOpaque(false);

    mCriteriaPopup = new JPopupMenu();
    mCriteriaPopup.setFocusable(false);

    if(OsDetector.isMac())
    {
      mClearButton.setBorder(BorderFactory.createEmptyBorder());
      mSearchButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    }
    else {
      mClearButton.setBorder(null);
      mClearButton.setContentAreaFilled(false);
      mSearchButton.setBorder(BorderFactory.createEmptyBorder(1, 1, 0, 0));
    }

    mContentPanel = new JPanel(new BorderLayout(3, 0));
    mContentPanel.setOpaque(true);

    if(!OsDetector.isJava15()) {
      // The content panel borrows a text field border, so the search label, the text and the clear
      // button look like a single field. The field's own border is removed.
      mContentPanel.setBorder(new JTextField().getBorder());
    }
    else
      mContentPanel.setBorder(BorderFactory.createCompoundBorder(new JTextField().getBorder(), 
                             BorderFactory.createEmptyBorder(1, 1, 1, 1)));

    if (OsDetector.isWindows())
      setBorder(BorderFactory.createEmptyBorder(0,0,1,0));

    //Add listeners to the search button and clear button
    mClearButton.addActionListener(new ActionListener(){

      public void actionPerformed(ActionEvent e) {
        ClearFilter();
      }
    });

    mSearchButton.setIcon(kSearchNormal);
    //Add the mouse Listener
    mSearchButton.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent evt)
      {
        ShowCriteriasPopup();
      }
    });

    mSearchButton.setOpaque(false);
    mContentPanel.setBackground(mFilterText.getBackground());
    mContentPanel.setOpaque(true);

    mSearchButton.setFocusable(false);
    // The field starts unfocusable so it does not take focus during traversal. MouseFocusHandler
    // and the criteria and clear actions make it focusable on demand.
    mFilterText.setFocusable(false);

    mFilterText.addMouseListener(new MouseFocusHandler());

    SetClearButton();
  }

  private static class MouseFocusHandler extends MouseAdapter
  {
      /**
       * Focusability is switched on only for an explicit click. LooseFocus switches it off again
       * when focus leaves.
       */
      public void mouseClicked(MouseEvent e)
      {
          // make the clicked component focusable and give it the focus
          JComponent cellEditor = (JComponent)e.getSource();
          cellEditor.setFocusable(true);
          cellEditor.requestFocus();
      }
  }
  
  /**
   * Displays the criterias Popup
   */
  private void ShowCriteriasPopup()
  {
    // Opens the popup just below the search label, left-aligned with it.
    mCriteriaPopup.show(mSearchButton, 0, mSearchButton.getHeight());
  }

  private void CreatePanel()
  {
    //Add the search button
    mContentPanel.add(mSearchButton, BorderLayout.WEST);
    //Add the filter text
    mContentPanel.add(mFilterText, BorderLayout.CENTER);
    //Add the clear button
    mContentPanel.add(mClearButton, BorderLayout.EAST);

    add(mContentPanel, BorderLayout.CENTER);

    JLabel filterLabel = new JLabel(LocalizedStrings.getString(mStrBundle,"filter.by"));
    filterLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));

    add(filterLabel, BorderLayout.WEST);
  }

  /**
   * Sets a custom tooltip that is used by the criteria popup
   */
  public void SetCustomTooltip(String text)
  {
    mSearchButton.setToolTipText(text);
  }

  /**
   * Enables or disables the filter pane
   */
  public void SetEnable(boolean enable)
  {
    mFilterText.setEditable(enable);
    mSearchButton.setEnabled(enable);
    mClearButton.setEnabled(enable);
    // Disabling also hides the clear button, not only greys it out.
    mClearButton.setVisible(enable);

    mContentPanel.setEnabled(enable);
  }

  private void SetClearButton()
  {
    if (!mClearButton.isRolloverEnabled())
      mClearButton.setRolloverEnabled(true);

    // Shows the empty icon when there is no filter and the cancel icons when there is one. The
    // rollover icon changes only in the second case.
    if(GetFilterText().length() == 0) {
      mClearButton.setIcon(kFilterClear);
      mClearButton.setRolloverIcon(kFilterClear);
      mClearButton.setRolloverSelectedIcon(kFilterClear);
    }
    else {
      mClearButton.setIcon(kFilterDirtyNormal);
      mClearButton.setRolloverIcon(kFilterDirtyRoll);
      mClearButton.setRolloverSelectedIcon(kFilterDirtyRoll);
    }
    mClearButton.repaint();
  }

  private void AddSelection(JCheckBoxMenuItem item)
  {
    item.addActionListener(new ActionListener(){

      public void actionPerformed(ActionEvent event)
      {
        //Get the selected item
        JCheckBoxMenuItem source = (JCheckBoxMenuItem)event.getSource();

        // Same exclusive selection as in SetSelectedIndex, keyed by identity of the clicked item.
        for(int i = 0; i < mCriterias.size(); i++)
        {
          JCheckBoxMenuItem item = (JCheckBoxMenuItem)mCriterias.elementAt(i);
          if(item.equals(source))
          {
            item.setSelected(true);
            mSelectedIndex = i;
            
            if(!mForceTooltip)
              mSearchButton.setToolTipText(item.getText());
          }
          else
          {
            item.setSelected(false);
          }
        }

        mFilterText.setFocusable(true);
        mFilterText.requestFocus();

        // Changing the criteria refilters only when there is filter text. An empty filter would
        // give the same result under any criteria.
        if(GetFilterText().length() > 0)
          FilterData();
      }
    });
  }

  /**
   * When unfocused, the stored text is cleared instead of the field, because the field may be
   * showing the placeholder.
   */
  private void ClearFilter()
  {
    if(mFilterText.hasFocus())
      mFilterText.setText("");
    else
      mCriteriaText = "";

    SetClearButton();

    mFilterText.setFocusable(true);
    mFilterText.requestFocus();

    // Unlike a criteria change, clearing always refilters, even if the filter was already empty.
    FilterData();
  }

  private static void InitializeImages()
  {
    URL bundleUrl = null ;

    bundleUrl = ClassLoader.getSystemResource("com/evdevel/ui/images/cancel.png");
    if(bundleUrl != null)
      kFilterDirtyNormal = new ImageIcon(bundleUrl);

    bundleUrl = ClassLoader.getSystemResource("com/evdevel/ui/images/cancel-2.png");
    if(bundleUrl != null)
      kFilterDirtyRoll = new ImageIcon(bundleUrl);

    bundleUrl = ClassLoader.getSystemResource("com/evdevel/ui/images/empty.png");
    if(bundleUrl != null)
      kFilterClear = new ImageIcon(bundleUrl);

    bundleUrl = ClassLoader.getSystemResource("com/evdevel/ui/images/search-in.png");
    if(bundleUrl != null)
      kSearchNormal = new ImageIcon(bundleUrl);
  }

  private void LooseFocus()
  {
    // The typed text becomes the stored filter before any placeholder overwrites the field.
    mCriteriaText = mFilterText.getText();

    int index = GetSelectedIndex();

    if(index < 0)
      return;

    JCheckBoxMenuItem item = (JCheckBoxMenuItem)mCriterias.elementAt(index);
    if(item == null)
      return;

    // An empty filter shows the selected criteria name instead. With no selection, the field stays
    // empty and focusable.
    if(GetFilterText() == null || GetFilterText().length() == 0)
      mFilterText.setText(item.getText());

    mFilterText.setFocusable(false);
  }

  private class FocusHandler implements FocusListener
  {
    public void focusGained(FocusEvent e)
    {
      // Replaces a placeholder with the real filter text, or with empty text, so the user never
      // edits the criteria name.
      if(mCriteriaText == null)
        mFilterText.setText("");
      else
        mFilterText.setText(mCriteriaText);
    }
    public void focusLost(FocusEvent e)
    {
      //Update the criteria text
      LooseFocus();
    }

  }
  
  
  class FilterKeyListener extends KeyAdapter
  {
      private SearchDelayThread searchThread;
      
      private void startTimer()
      {
          searchThread = new SearchDelayThread();
          searchThread.start();
      }

      public void keyPressed(KeyEvent e)
      {
          // Modifier and navigation keys do not change the text, so they neither start nor reset
          // the delay.
          if(ControlKeys.isControlKey(e.getKeyCode()))
              return;
          
          if (e.getKeyCode() == KeyEvent.VK_ENTER)
          {
              // Enter filters at once on the event thread and cancels any pending delayed search,
              // so it is not repeated.
              SwingUtilities.invokeLater(new Runnable()
              {
                  public void run()
                  {
                      SetClearButton();
                      FilterData();
                  }
              });
              
              if (searchThread != null)
                  searchThread.cancel();
              
              return;
          }
          
          // A count above 0 means the countdown is still running, so it is restarted. A count of 0
          // means it already fired, and -1 means it was cancelled; either way a new thread is
          // needed.
          if (searchThread == null)
              startTimer();
          else
          {
              // 1sec has not passed since the string was changed
              if (searchThread.getCount() > 0)
              {
                  searchThread.reset();
              }
              else
              {
                  // the previous thread already finished, start a new one
                  startTimer();
              }
          }
      }

      /**
       * Runs the filter after a delay since the last key press.
       */ 
    private class SearchDelayThread extends GroupThread
    {
        /**
         * DELAY_MS times INITIAL_COUNT gives 2 × 500 = about 1 second of quiet typing before
         * filtering.
         */
        private static final int DELAY_MS = 500;

        private static final int INITIAL_COUNT = 2;

        private int countdown = INITIAL_COUNT;
        
        public void reset(){
            countdown = INITIAL_COUNT;
        }
                
        /**
         * -1 ends the wait loop without firing the filter.
         */
        public void cancel()
        {
            countdown = -1;
        }
        
        public int getCount()
        {
            return countdown;
        }
        
        public void run()
        {
            // Restores a countdown changed before the thread started running.
            if ( countdown != INITIAL_COUNT )
                reset();
            
            while (countdown > 0)
            {
                try
                {
                    sleep(DELAY_MS);
                }
                catch (Exception e)
                {
                }
                
                countdown--;
            }
            
            // Only a countdown that reached 0 filters. -1 means Enter cancelled it.
            if ( countdown != -1 ) //killer not called
            {
                if ( countdown == 0)
                {
                    // FilterData and the icon update run on the Swing event thread, not on this
                    // thread.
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
}
