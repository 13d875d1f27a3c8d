/*
 * Provides a search row of icon, text field and clear button, and leaves it to subclasses to
 * decide what filtering means through FilterData. Typing does not filter at once. Each counted
 * keystroke starts or rewinds a Countdown, which updates the clear button and calls FilterData on
 * the Swing event thread about one second after the last key. Enter filters straight away, Escape
 * drops a pending countdown, and the clear button empties the field and filters immediately. The
 * shared icons are loaded once when the class loads, and SetClearButton swaps them according to
 * whether the trimmed text is empty.
 */
package com.evdevel.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.evdevel.BackgroundTask;

public abstract class SimpleFilterPane extends JPanel
{
    /**
     * Icon shown on the clear button when the trimmed filter text is empty; like the other icons,
     * it stays null if its resource is not found.
     */
    private static ImageIcon kFilterClear;
    private static ImageIcon kFilterDirtyNormal;
    private static ImageIcon kFilterDirtyRoll;
    public static ImageIcon kSearchNormal;
    
    /**
     * When false, Enter still cancels a pending countdown but filters nothing.
     */
    protected boolean mFilterOnEnter = true;
    protected JTextField mFilterText;
    private JPanel mContentPanel;
    private JButton mClearButton;
    private JLabel mSearchIcon;
    private boolean mShowLabel;
    private JLabel mByLabel;
    /**
     * The current Countdown, or null before the first counted keystroke; KeyPressed either rewinds
     * it or replaces it with a new one.
     */
    protected Countdown keyPressed;
    private ResourceBundle mStrBundle;
    
    
    public SimpleFilterPane(ResourceBundle strings)
    {
        this(true, strings);
    }

    /**
     * Order matters: the bundle must be stored before InitializeComponents reads it for the
     * tooltip, and the components must exist before CreatePanel lays them out.
     */
    public SimpleFilterPane(boolean showLabel, ResourceBundle strings)
    {
        super(new BorderLayout());
        mStrBundle = strings;
        mShowLabel = showLabel;
        InitializeComponents();
        CreatePanel();
    }

    //***************************************************************/
    public void SetTooltipOnLabel(String tooltip)
    {
        mSearchIcon.setToolTipText(tooltip);
    }

    
    //***************************************************************/
    protected class Countdown extends BackgroundTask
    {
        private static final int DELAY_MILLIS = 500;
        private static final int INITIAL_COUNT = 2;
        private int count = INITIAL_COUNT;

        public Countdown()
        {
            super();
        }

        public void reset()
        {
            count = INITIAL_COUNT;
        }

        public void cancel()
        {
            count = -1;
        }
        
        public int getCount()
        {
            return count;
        }

        @Override
        public void run()
        {
            // Each run starts from the full count of 2, whatever value an earlier reset or cancel
            // left.
            if (count != INITIAL_COUNT)
                reset();

            // Each pass sleeps 500 ms and then decrements; a reset from the key handler in the
            // meantime puts the count back to 2, so keys typed 400 ms apart keep the loop going.
            while (count > 0)
            {
                try 
                {
                    Thread.sleep(DELAY_MILLIS);
                }
                catch (Exception ex)
                {
                    // do nothing
                }
                
                // The decrement happens even when the sleep is interrupted, so an interruption
                // shortens the wait rather than ending it.
                --count;
            }

            // A count of -1 means cancel was called by Escape or Enter, so nothing is filtered; 0
            // means the delay ran out.
            if (count != -1)
            {
                // The button update and FilterData are handed to the event dispatch thread,
                // because Swing components must be touched there.
                if (count == 0)
                {
                    // update the clear button and filter the list
                    SwingUtilities.invokeLater(new Runnable() {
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

    //***************************************************************/
    private static void InitializeImages()
    {
        // cache the images that have to be painted at runtime
        InputStream imgIn = null;
        // Each image is looked up through the system class loader; a missing resource yields null
        // and leaves the matching icon field null.
        URL url = ClassLoader.getSystemResource("com/evdevel/util/cancel.png");
        if (url != null)
        {
            kFilterDirtyNormal = new ImageIcon(url);
        }
        
        url = ClassLoader.getSystemResource("com/evdevel/util/cancel-2.png");
        if (url != null)
        {
            kFilterDirtyRoll = new ImageIcon(url);
        }

        // cache the image for the empty filter text field
        url = ClassLoader.getSystemResource("com/evdevel/util/empty.png");
        
        if (url != null)
        {
            kFilterClear = new ImageIcon(url);
        }
        
        url = ClassLoader.getSystemResource("com/evdevel/util/search.png");
        
        if (url != null)
        {
            kSearchNormal = new ImageIcon(url);
        }
    }

    //***************************************************************/
    public String GetFilterText()
    {
        // Trimmed, so text made only of spaces counts as empty for the clear-button icon.
        return mFilterText.getText().trim();
    }

    //***************************************************************/
    public void SetFilterText(String text)
    {
        // Null is stored as the empty string; the clear button is updated but FilterData is not
        // called, so the caller decides whether to refilter.
        if (text != null)
            mFilterText.setText(text);
        else
            mFilterText.setText("");
     
        SetClearButton();
    }
    
    //***************************************************************/
    public abstract void FilterData();
    
    //***************************************************************/
    protected void KeyPressed(KeyEvent e)
    {
        // Keys that KeyFilter reports as ignored neither start nor rewind the countdown.
        if(KeyFilter.isIgnoredKey(e.getKeyCode()))
        {
            return;
        }
        
        else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) 
        {
            // Escape cancels any pending countdown, so the typed text is not applied.
            if (keyPressed != null)
                keyPressed.cancel();
            
            return;
        } 

        else if (e.getKeyCode() == KeyEvent.VK_ENTER) 
        {
            // Enter filters on a later event-thread turn, after this key event is handled, and
            // cancels the countdown so the same text is not filtered again a moment later.
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    if(mFilterOnEnter)
                    {
                        SetClearButton();
                        FilterData();
                    }
                }
            });

            if (keyPressed != null)
                keyPressed.cancel();
            
            return;
        } 
        
        else if (keyPressed == null) 
        {
            // First counted keystroke: no countdown exists yet.
            startListener();
            return;
        }

        // A count above 0 means the countdown is still waiting, so rewinding it to 2 is enough; at
        // 0 or -1 it has finished or been cancelled, and a fresh one is started. Example: a key
        // pressed 700 ms after the previous one finds count 1 and resets it to 2.
        if (keyPressed.getCount() > 0) 
        {
            keyPressed.reset();
            
        } 
        else 
        {
            startListener();
        }
    }
    
    
    //***************************************************************/
    protected void startListener() 
    {
        // Each call creates and starts a new Countdown; the previous one is only dropped, not
        // cancelled.
        keyPressed = new Countdown();
        keyPressed.start();
    }

    
    //***************************************************************/
    protected void SetClearButton()
    {
        // Rollover must be on for the rollover icons below to show while the pointer is over the
        // button.
        if (!mClearButton.isRolloverEnabled())
            mClearButton.setRolloverEnabled(true);
        
        // Empty text shows kFilterClear in every state; otherwise the normal and rollover cancel
        // icons signal that there is text to clear.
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
    }
    

    
    //***************************************************************/
    // the user has pressed the clear button
    // clear the filter text
    private void ClearFilter()
    {
        // Unlike typing, clearing filters at once with no countdown, and it gives focus back to
        // the field so the user can type again.
        mFilterText.setText("");
        SetClearButton();
        mFilterText.requestFocus();
        FilterData();
    }



    //***************************************************************/
    private void CreatePanel()
    {
        // The icon, field and button share one bordered panel, so the row looks like a single text
        // field.
        mContentPanel.add(mSearchIcon, BorderLayout.WEST);
        mContentPanel.add(mFilterText, BorderLayout.CENTER);
        mContentPanel.add(mClearButton, BorderLayout.EAST);
        
        add(mContentPanel, BorderLayout.CENTER);
        if(mShowLabel)
        {
            // The optional label sits left of the bordered panel, with 4 pixels of padding on each
            // side.
            mByLabel = new JLabel(Messages.get(mStrBundle,"filter.by"));
            mByLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
            add(mByLabel, BorderLayout.WEST);
        }
    }
    
    public void SetLabelBorder()
    {
        if (mByLabel == null)
            return;
        
        // Drops the label's left padding from 4 to 0 pixels; does nothing when the pane was built
        // without the label.
        mByLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
    }

    //***************************************************************/
    protected void InitializeComponents()
    {
        // The field has no border of its own; the content panel supplies one, so the icon and
        // button appear inside the field.
        mFilterText = new JTextField(20);
        mFilterText.setBorder(null);
        mFilterText.addKeyListener(new KeyHandler());

        mClearButton = new JButton();
        if(DisplayUtil.isLargeFont() && DisplayUtil.isFlatLook())
        	mClearButton.setPreferredSize(new Dimension(18, 18));
        
        mClearButton.setOpaque(false);
        // Not focusable, so clicking it leaves focus in the text field.
        mClearButton.setFocusable(false);
        
        mSearchIcon = new JLabel(kSearchNormal);
        mSearchIcon.setOpaque(false);
        
        mClearButton.setToolTipText(Messages.get(mStrBundle, "customreport.clearfilter"));

        if (DisplayUtil.isClassicLook())
        {
            mClearButton.setBorder(BorderFactory.createEmptyBorder());
            mSearchIcon.setBorder(BorderFactory.createEmptyBorder());
        }
        else
        {
            mClearButton.setBorder(null);
            mClearButton.setContentAreaFilled(false);
            mSearchIcon.setBorder(BorderFactory.createEmptyBorder(1, 1, 0, 0));
        }

        mContentPanel = new JPanel(new BorderLayout(3, 0));
        mContentPanel.setOpaque(false);

        // The panel borrows the border of a fresh JTextField; in the flat look, one extra pixel of
        // padding is added inside it.
        if(!DisplayUtil.isFlatLook())
        	mContentPanel.setBorder((new JTextField()).getBorder());

        else
        	mContentPanel.setBorder(BorderFactory.createCompoundBorder((new JTextField()).getBorder(),
	                                                                   BorderFactory.createEmptyBorder(1,1,1,1)));

        if(DisplayUtil.isLargeFont())
        	setBorder(BorderFactory.createEmptyBorder(0,0,1,0));
        
        
        mClearButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                ClearFilter();
            }
        });

        // The panel takes the field's background and is painted opaque, so the icon and button sit
        // on the same colour as the text.
        mContentPanel.setBackground(mFilterText.getBackground());
        mContentPanel.setOpaque(true);

        // Sets the initial icons; the field is empty here, so kFilterClear is shown.
        SetClearButton();
    }
    
    /**
     * Runs once when the class loads, before any constructor, so kSearchNormal is ready when
     * InitializeComponents reads it.
     */
    static
    {
        InitializeImages();
    }

    /**
     * Routes key presses to the overridable KeyPressed, so subclasses can change key handling.
     */
    protected class KeyHandler extends KeyAdapter
    {
        @Override
        public void keyPressed(KeyEvent e)
        {
            SimpleFilterPane.this.KeyPressed(e);
        }
    }
}
