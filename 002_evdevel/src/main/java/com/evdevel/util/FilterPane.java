/*
 * Builds a search field from a "filter by" label, a clickable search icon that opens a popup of
 * check-box criteria, a text field and a clear button, and tells subclasses when to refilter
 * through the abstract FilterData. While the field lacks focus it shows the selected criterion's
 * name as a placeholder and keeps the real filter text in mCriteriaText. FocusHandler and
 * LooseFocus swap the two, and GetFilterText picks its source by focus state. Typing starts a
 * countdown in FilterKeyListener that filters after a pause, while Enter, the clear button and a
 * criterion pick with text present filter at once.
 */
package com.evdevel.util;

import com.evdevel.BackgroundTask;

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
import java.util.ArrayList;
import java.util.Iterator;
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

public abstract class FilterPane extends JPanel
{
	
	private JTextField mFilterText;
	private JLabel mSearchButton;
	private JButton mClearButton;
	private JPopupMenu mCriteriaPopup;
	/**
	 * Holds the menu items in the order they were added; an item's position is the index used by
	 * SetSelectedIndex, SetTextForItem, SetIconForItem and GetSelectedIndex.
	 */
	private Vector mCriterias;
	private JPanel mContentPanel;
	/**
	 * Filter text kept while the field is unfocused, because the field may then show the criterion
	 * name instead; null until the first focus loss or SetFilterText.
	 */
	private String mCriteriaText;
	/**
	 * -1 means no criterion is selected, and LooseFocus then stops before touching the field.
	 */
	private int mSelectedIndex = -1;
	private ResourceBundle mStrBundle;
	private boolean mForceTooltip;
	/**
	 * Column count for the text field on macOS only; other systems use 15.
	 */
	private int mMacSize = 10;//mac field size
	
	/**
	 * Loaded once by the static initializer; an icon whose resource is missing stays null.
	 */
	public static ImageIcon kFilterDirtyNormal;
	public static ImageIcon kFilterDirtyRoll;
	public static ImageIcon kFilterClear;
	public static ImageIcon kSearchNormal;  
    
	static
	{
		InitializeImages();
	}
    
	/**
	 * Adds each name from ExtendedFilterPane.GetDefaultCriterias in list order, without an icon,
	 * so their indices continue from the current criteria count.
	 */
	public  void AddDefaultCriterias()
	{
		ArrayList lst = ExtendedFilterPane.GetDefaultCriterias();
		for (Iterator it = lst.iterator(); it.hasNext();)
		{
			String type = (String) it.next();
			AddCriteria(type, null);
		}
	}

    public FilterPane( ResourceBundle strBundle , boolean forceTooltip)
    {
    	this(strBundle, forceTooltip,10); 
    }

	/**
	 * mMacSize and mStrBundle must be set before InitializeComponents, which reads them for the
	 * column count and the clear-button tooltip, and CreatePanel can only lay out components that
	 * already exist.
	 */
	public FilterPane( ResourceBundle strBundle , boolean forceTooltip, int macSize)
	{
		mMacSize = macSize;
		this.mForceTooltip = forceTooltip;
		setLayout(new BorderLayout());
		mStrBundle = strBundle;
		setBackground(new JLabel().getBackground()); 
        InitializeComponents();
        CreatePanel();
	}

    public FilterPane( ResourceBundle strBundle , int macSize)
    {
    	this(strBundle, false,macSize);  
    }
    public FilterPane(ResourceBundle strBundle)
    {
    	this(strBundle,false, 10); 
    }

	/**
	 * The selection listener is attached before the item joins mCriterias, and a repeated name
	 * still adds a separate item; a new item starts unchecked and the selected index is unchanged.
	 */
	public void AddCriteria(String type, ImageIcon icon)
    {
		JCheckBoxMenuItem criteria = null;
		if (icon != null)
		{
			criteria = new JCheckBoxMenuItem(type, icon);
		}
		else
		{
			criteria = new JCheckBoxMenuItem(type);
		}
        
		FilterPane.this.AddSelection(criteria);
        mCriterias.add(criteria);
		mCriteriaPopup.add(criteria);
    }
    
    /**
     * index must lie between 0 and the criteria count minus one, else elementAt throws; the
     * tooltip and placeholder keep the old caption until the next selection or focus loss.
     */
    public void SetTextForItem(int index,String newCaption)
    {
		JCheckBoxMenuItem criteria = (JCheckBoxMenuItem) mCriterias.elementAt(index);
		criteria.setText(newCaption);
    }

    public void SetIconForItem( int index, ImageIcon icon ) 
    {
		JCheckBoxMenuItem criteria = (JCheckBoxMenuItem) mCriterias.elementAt(index);
		criteria.setIcon(icon);
    }
    
    /**
     * Checks only the item at index and unchecks the rest, without calling FilterData. Pass -1 or
     * an index below the criteria count, since LooseFocus later looks the stored index up with
     * elementAt.
     */
    public void SetSelectedIndex(int index)
    {
    	for (int i=0;i < mCriterias.size();i++)
    	{
    		JCheckBoxMenuItem option = (JCheckBoxMenuItem) mCriterias.elementAt(i);
    		
    		if (i == index)
    		{
    			option.setSelected(true);
				
    			// mCriteriaText is left alone, so GetFilterText still returns the filter while the
    			// field shows the name.
    			if (!mFilterText.hasFocus()) 
    			{
    				//if not focused, show the selected criteria name
    				mFilterText.setText(option.getText());
    			}
    			
    			if (!mForceTooltip) 
    			{
    				mSearchButton.setToolTipText(option.getText());
    			}
				
    		}
    		else
    		{
    			option.setSelected(false);
    		}
    	}
		
		mSelectedIndex = index;
    }
    
    public int GetSelectedIndex()
    {
    	return mSelectedIndex;
    }
    
    /**
     * Neither branch calls FilterData. Example with criterion "Name" selected and the field
     * unfocused: SetFilterText("") stores "" in mCriteriaText, then LooseFocus finds the filter
     * empty and puts "Name" back as placeholder. While focused only the field changes, since
     * GetFilterText reads the field then.
     */
    public void SetFilterText(String filter)
    {
    	if (mFilterText.hasFocus()) 
    	{
    		mFilterText.setText(filter);
    	}
    	else 
    	{
    		mCriteriaText = filter;
			mFilterText.setText(filter);
    	}	
		
		if (!mFilterText.hasFocus()) 
		{
			LooseFocus();
		}
		
        SetClearButton();
    }

    /**
     * Focused, the field text comes back trimmed; unfocused, mCriteriaText comes back as stored,
     * untrimmed, and "" before it is first set. So " abc " reads "abc" while focused and " abc "
     * after focus is lost.
     */
    public String GetFilterText()
    {
    	if (mFilterText.hasFocus()) 
    	{
    		return mFilterText.getText().trim();
    	}
    	else if (mCriteriaText != null) 
    	{ 
    		//for non-focused state
    		return mCriteriaText; 
    	}
		
    	return "";
    }
    
    /**
     * Called on the Swing event thread after Enter, after the typing pause, after a clear and
     * after a criterion pick with text present; implementations can read GetFilterText and
     * GetSelectedIndex.
     */
    public abstract void FilterData();
    
    private void InitializeComponents()
    {
    	mCriterias = new Vector();
    	
    	int size = 15;
    	
    	if (DisplayUtil.isMacOs()) 
    	{
    		size = mMacSize;
    	}
    	else if (DisplayUtil.isWindows()) 
    	{
    		size = 15;
    	}
    	
        mFilterText = new JTextField(size);
        mFilterText.setBorder( null );  
        mFilterText.addFocusListener(new FocusHandler());
        mFilterText.addKeyListener(new FilterKeyListener());
        
        mClearButton = new JButton();
        // The 18 by 18 preferred size is applied only when isNewStyle and isClassicStyle both
        // return true.
        if ( !DisplayUtil.isNewStyle() || !DisplayUtil.isClassicStyle()  )
        {
        	// do nothing
        }
        else 
        {
            mClearButton.setPreferredSize( new Dimension( 16+2, 16+2 ) );
        }
        mClearButton.setOpaque( false );
        mClearButton.setFocusable( false );
        mClearButton.setToolTipText (Messages.getMessage(mStrBundle, "customreport.clearfilter"));
		
        mSearchButton = new JLabel();
        mSearchButton.setOpaque( false );
		
        mCriteriaPopup = new JPopupMenu();
        mCriteriaPopup.setFocusable(false);
		
        // On macOS both get empty borders; elsewhere the button loses its border and painted
        // background and the icon label gets a one-pixel top and left inset.
        if (DisplayUtil.isMacOs()) 
        {
        	mClearButton.setBorder(BorderFactory.createEmptyBorder());
        	mSearchButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        }
        else
        {
        	mClearButton.setBorder( null );
        	mClearButton.setContentAreaFilled(false);
        	mSearchButton.setBorder(BorderFactory.createEmptyBorder(1, 1, 0, 0));
        }
        
        // The content panel carries a text-field border while the field itself has none, so icon,
        // field and button look like one input; classic style adds a one-pixel inner pad.
        mContentPanel = new JPanel(new BorderLayout(3, 0)); 
        mContentPanel.setOpaque(true);
        
        
        if ( !DisplayUtil.isClassicStyle())  
        {
            mContentPanel.setBorder(new JTextField().getBorder()); 
            
        }
        else 
        {
        	
            mContentPanel.setBorder(BorderFactory.createCompoundBorder(new JTextField().getBorder(), 
                BorderFactory.createEmptyBorder(1,1,1,1) 
            ));
        }
        
        if (DisplayUtil.isNewStyle()) 
        {
        	setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
        }
        
        mClearButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent evt)
            {
            	FilterPane.this.ClearFilter();
            }
        });
        
        mSearchButton.setIcon(kSearchNormal);
        mSearchButton.addMouseListener(new MouseAdapter()
        {
			public void mouseClicked(MouseEvent e) {
				FilterPane.this.ShowCriteriasPopup();
			}
		});
        
        mSearchButton.setOpaque( false );
        mContentPanel.setBackground(mFilterText.getBackground());
        mContentPanel.setOpaque( true );
        
        // The field starts unfocusable so it cannot take focus by tabbing or at startup; a click,
        // a criterion pick or a clear makes it focusable, and LooseFocus turns this off again when
        // a criterion is selected.
        mSearchButton.setFocusable(false);  
        mFilterText.setFocusable(false); 
		
        mFilterText.addMouseListener(new ClickFocusListener());
        
        // Nothing is focused and mCriteriaText is still null here, so GetFilterText gives "" and
        // the empty-state icon is set.
        SetClearButton();
    }
    
	/**
	 * Display the popup with all criteria to select
	 * 
	 */
	private void ShowCriteriasPopup() 
	{
		// The popup opens just below the icon, aligned with its left edge.
		mCriteriaPopup.show( mSearchButton, 0, mSearchButton.getHeight() );
	}
    
    private void CreatePanel()
    {
        mContentPanel.add(mSearchButton, BorderLayout.WEST);
        mContentPanel.add(mFilterText, BorderLayout.CENTER);
        mContentPanel.add(mClearButton, BorderLayout.EAST);
        add(mContentPanel, BorderLayout.CENTER);
        // The label sits west of the content panel with four pixels of padding on each side.
        JLabel label = new JLabel(Messages.getMessage( mStrBundle , "filter.by"));
        label.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        add(label, BorderLayout.WEST);
    }
	
    /**
     * Set custom tooltip text for selected element.
     * Any change of the selection will override it and show the default. 
     * 
     * @param customTooltip
     */
    public void SetCustomTooltip(String customTooltip)
    {
    	// When mForceTooltip is set, selections leave the tooltip alone, so this text stays.
    	mSearchButton.setToolTipText(customTooltip);
    }
    
    
    public void SetEnable( boolean enable)
    {
    	// The field is made read-only rather than disabled, so it still shows its text; the clear
    	// button is also hidden.
    	mFilterText.setEditable( enable);
    	mSearchButton.setEnabled( enable);
    	mClearButton.setEnabled( enable);
    	mClearButton.setVisible( enable);
    	mContentPanel.setEnabled(enable) ; 
    	
    }
    
    private void SetClearButton()
    {
    	// Rollover is switched on once so the hover icon for non-empty text can show.
    	if (!mClearButton.isRolloverEnabled()) 
    	{
    		mClearButton.setRolloverEnabled(true);
    	}
    	
		// Empty filter text uses kFilterClear for normal and hover alike, so the button gives no
		// hover change; otherwise hover switches to kFilterDirtyRoll. The text is read through
		// GetFilterText, so the choice follows the focus state.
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
    
    private void AddSelection(JCheckBoxMenuItem checkItem)
    {
    	// A JCheckBoxMenuItem toggles itself when clicked, so the listener re-checks the clicked
    	// item and unchecks all others; the popup acts as a single choice even when the checked
    	// item is clicked again.
    	checkItem.addActionListener(new ActionListener()
        {
            
            public void actionPerformed(ActionEvent e)
            {
            	JCheckBoxMenuItem selected = (JCheckBoxMenuItem) e.getSource();
            	for (int i=0;i < mCriterias.size();i++)
            	{
            		JCheckBoxMenuItem option = (JCheckBoxMenuItem) mCriterias.elementAt(i);
            		
            		// Swing components do not override equals, so this matches the exact clicked
            		// item even among items with the same text.
            		if (option.equals(selected))
            		{
            			option.setSelected(true);
            			mSelectedIndex = i;
            			if (!mForceTooltip) {
            				mSearchButton.setToolTipText(option.getText());
            			}
            		}
            		else
            		{
            			option.setSelected(false);
            		}
            	}
            	
            	// Moving focus to the field makes FocusHandler swap the placeholder for the stored
            	// filter text.
            	mFilterText.setFocusable(true);
            	mFilterText.requestFocus();
            	
            	// A pick with an empty filter changes only the selection and does not refilter.
            	if (GetFilterText().length() > 0) 
            	{
            		FilterData();
            	}
            }
        });
    }
    
    private void ClearFilter()
    {
    	// Focused, the field is emptied directly; unfocused, only mCriteriaText is emptied and the
    	// focus request below makes FocusHandler put "" into the field. FilterData runs even when
    	// the filter was already empty.
    	if (mFilterText.hasFocus()) 
    	{
    		mFilterText.setText("");
    	}
    	else
    	{
    		mCriteriaText = "";
    	}
    	
        SetClearButton();
        mFilterText.setFocusable(true);
        mFilterText.requestFocus();
        FilterData();
    }
    
    private static void InitializeImages()
    {
    	// A missing resource leaves its icon null, and the clear button then shows no icon in that
    	// state.
    	URL url = ClassLoader.getSystemResource( "com/evdevel/util/cancel.png" );
    	if( url != null )
    	{
    		kFilterDirtyNormal = new ImageIcon( url );
    	}
    	
    	url = ClassLoader.getSystemResource( "com/evdevel/util/cancel-2.png" );
    	if( url != null )
    	{
    		kFilterDirtyRoll = new ImageIcon( url );
    	}
    	
    	url = ClassLoader.getSystemResource( "com/evdevel/util/empty.png" );
    	if( url != null )
    	{
    		kFilterClear = new ImageIcon( url );
    	}
    	
    	url = ClassLoader.getSystemResource( "com/evdevel/util/search-in.png" );
    	if( url != null )
    	{
    		kSearchNormal = new ImageIcon( url );
    	}
        
    }
    
    /**
     * Delays filtering until typing pauses, resetting a running countdown instead of starting
     * another.
     */
    class FilterKeyListener extends KeyAdapter 
    {

    	private KeyDelayTimer timer;
    	
		private void startTimer() 
		{
			timer = new KeyDelayTimer();
			timer.start();
		} 
    	
		public void keyPressed( final KeyEvent evt)
		{
			if (KeyFilter.isFilteredKey(evt.getKeyCode())) 
			{
				return;
			}
			
			//enter key
			if (evt.getKeyCode() == KeyEvent.VK_ENTER) 
			{
				// Enter refreshes the icon and filters once the current key event is done, and
				// cancels a pending countdown so the same text is not filtered again.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
			    		SetClearButton();
			    		FilterData();
					}
				});

				if (timer != null) 
				{
					timer.cancelCounter();
				}
				return;
			}
			
			// A null timer or one whose counter is 0 (finished) or -1 (cancelled) is replaced by a
			// fresh task; a running one is reset to RESET_VALUE, which pushes its deadline back.
			if (timer == null) 
			{
				startTimer();
			} 
			else if (timer.getCounter() > 0) 
			{
				timer.resetCounter();
			} 
			else 
			{
				startTimer();
			}
		}
		
		//counter thread
		private class KeyDelayTimer extends BackgroundTask 
		{

			/**
			 * Each tick sleeps DELAY_MILLIS and counts down from RESET_VALUE, so filtering runs
			 * 500 to 1000 ms after the last key. Example: keys at 0 and 700 ms; ticks end at 500
			 * (1), 1000 (reset to 2 at 700, now 1) and 1500 (0), so filtering runs at about 1500
			 * ms.
			 */
			private static final int DELAY_MILLIS = 500;
			private static final int RESET_VALUE = 2;
			
			private int counter = RESET_VALUE;
			
			public void resetCounter() 
			{
				counter = RESET_VALUE;
			}
			
			public void cancelCounter() {
				counter = -1;
			}
			
			public int getCounter() 
			{
				return counter;
			}
			
			public void run()
			{
				// The countdown starts from RESET_VALUE whatever was stored before the task began.
				if (counter != RESET_VALUE) 
				{
					resetCounter();
				}
				
				while (counter > 0) 
				{
					try
					{
						// An interrupted sleep is ignored and still counts as a tick.
						Thread.sleep(DELAY_MILLIS);
					}
					catch (Exception e) 
					{
						
					}
					counter--;
				}
				
				// -1 means Enter cancelled the countdown, which also ends the loop; no filtering
				// follows.
				if (counter == -1) return;
				
				//run the search
				if (counter == 0) 
				{
					// The countdown runs in the background task, so the icon refresh and
					// FilterData are handed back to the Swing event thread.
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
    
    /**
     * Makes the clicked component focusable before asking for focus, since the field is kept
     * unfocusable while idle.
     */
    private static class ClickFocusListener extends MouseAdapter
    {
    	public void mouseClicked( MouseEvent e )
    	{
    		JComponent c = (JComponent) e.getSource();
    		c.setFocusable(true);
    		c.requestFocus();
    	}
    }
    
    /**
     * On focus the placeholder name is replaced by the stored filter, or emptied when none was
     * stored yet; on focus loss LooseFocus saves the text and may restore the placeholder.
     */
    private class FocusHandler implements FocusListener 
    {

		public void focusGained(FocusEvent evt) 
		{
			if (mCriteriaText == null) 
			{
   				mFilterText.setText("");
			}
			else 
			{
				mFilterText.setText(mCriteriaText);
			}
		}
		
		public void focusLost(FocusEvent evt) 
		{
			LooseFocus();
		}
    	
    }

    /**
     * Saves the field text untrimmed into mCriteriaText before the field may be overwritten with
     * the criterion name; with no criterion selected it stops right after, leaving text and
     * focusability as they are.
     */
    private void LooseFocus() 
    {
		mCriteriaText = mFilterText.getText();

		int index = GetSelectedIndex();
		if (index < 0) 
		{
			return;
		}
		
		JCheckBoxMenuItem criteria = (JCheckBoxMenuItem) mCriterias.elementAt(index);
		if (criteria == null) 
		{
			return;
		}
		
		// Focus is already gone here, so GetFilterText returns mCriteriaText; only an empty filter
		// brings back the criterion name.
		if (GetFilterText() == null 
				|| GetFilterText().length() == 0) 
		{
			mFilterText.setText(criteria.getText());
		}

		// Keeps tabbing from reaching the field; a click through ClickFocusListener restores it.
		mFilterText.setFocusable(false);
	}
    
}
