/*
 * Provides an abstract Swing search box. A search icon, a borderless text field and a clear button
 * sit inside one panel that borrows a text field's border, with an optional localized "By" label
 * on the left. Key presses on the field go through FilterKeyListener to KeyPressed. ENTER filters
 * at once, ESCAPE cancels, and any other key starts or restarts a FilterDelayThread, so FilterData
 * runs after about a second without typing. Each filtering path first calls SetClearButton, which
 * switches the clear button between its empty and dirty icons, then calls the subclass's
 * FilterData on the Swing event thread.
 */
package com.evdevel.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.evdevel.GroupThread;

public abstract class SimpleFilterPane extends JPanel {

    /**
     * Shared by all panes and loaded once by the static initializer; a resource that is not found
     * leaves its icon null.
     */
    private static ImageIcon kFilterDirtyNormal, kFilterDirtyRoll, kFilterClear;

    public static ImageIcon kSearchNormal;

    /**
     * Whether to filter only when ENTER is pressed or automatically when user
     * types anything (after a short delay)
     */
    protected boolean mFilterOnEnter = true;

    protected JTextField mFilterText;

    /**
     * Pending delay timer, or null before the first key; replaced by a new thread once its
     * countdown has ended or been cancelled.
     */
    protected FilterDelayThread keyPressed;

    private JButton mClearButton;

    private JLabel mByLabel, mSearchIcon;

    private boolean mShowLabel;

    private ResourceBundle mStrBundle;

    public SimpleFilterPane(ResourceBundle res) {
        this(true, res);
    }

    /**
     * InitializeComponents must run before CreatePanel, which lays out the components it builds;
     * InitializeComponents in turn relies on the static icons already being loaded.
     */
    public SimpleFilterPane(boolean showFilterLabel, ResourceBundle res) {
        super(new BorderLayout());
        mStrBundle =  res;
        mShowLabel = showFilterLabel;

        InitializeComponents();

        setOpaque(false);
        CreatePanel();
    }

    /**
     * Set a tooltip to filter label.
     * 
     * @param toolTipText
     */
    public void SetTooltipOnLabel(String toolTipText) {
        mSearchIcon.setToolTipText(toolTipText);
    }

    static {
        InitializeImages();
    }

    /**
     * Each image is looked up through the system class loader; a missing one leaves its field
     * null, and the label or button then shows no icon.
     */
    private static void InitializeImages() {
        Object icon = null;
        URL url = ClassLoader.getSystemResource("com/evdevel/ui/images/cancel.png");
        if (url != null) {
            kFilterDirtyNormal = new ImageIcon(url);
        }

        url = ClassLoader.getSystemResource("com/evdevel/ui/images/cancel-2.png");
        if (url != null) {
            kFilterDirtyRoll = new ImageIcon(url);
        }

        url = ClassLoader.getSystemResource("com/evdevel/ui/images/empty.png");
        if (url != null) {
            kFilterClear = new ImageIcon(url);
        }

        url = ClassLoader.getSystemResource("com/evdevel/ui/images/search.png");
        if (url != null) {
            kSearchNormal = new ImageIcon(url);
        }

    }

    /**
     * Get the filter current value
     * 
     * @return filter text
     */
    public String GetFilterText() {
        // Trimmed, so a field holding only spaces counts as empty for SetClearButton.
        return mFilterText.getText().trim();
    }

    /**
     * Set the filter value
     * 
     * @param filterText filter text
     */
    public void SetFilterText(String filterText) {
        // Null is shown as an empty field; the clear icon is refreshed but FilterData is not
        // called here.
        if (filterText != null) {
            mFilterText.setText(filterText);
        } else {
            mFilterText.setText("");
        }
        SetClearButton();
    }

    /**
     * Filtering process
     */
    public abstract void FilterData();

    protected void KeyPressed(KeyEvent e) {
        // Keys that ControlKeys.isControlKey accepts neither start nor reset the timer.
        if (ControlKeys.isControlKey(e.getKeyCode())) {
            return;
        }

        // ESCAPE only stops a pending timer; the text is kept and no filtering happens.
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            if (keyPressed != null) {
                keyPressed.cancel();
            }
            return;
        }

        // The filter is queued on the event thread and any pending timer is cancelled so it cannot
        // fire a second time; only this path checks mFilterOnEnter.
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            // ENTER was pressed, so filter quickly; filter will work if the
            // filterOnEnter is setup
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (mFilterOnEnter) {
                        SetClearButton();
                        FilterData();
                    }
                }
            });
            if (keyPressed != null) {
                keyPressed.cancel();
            }
            return;
        }

        // Any other key arms the delay. A timer still counting down is reset to its full count
        // rather than replaced, while one that has finished or was cancelled (count 0 or below) is
        // replaced by a new thread. Example: with keys at 0 ms and 700 ms, the first sleep ends at
        // 500 ms (count 1), the second key resets it to 2, and it reaches 0 at 1500 ms, so
        // FilterData runs about 800 ms after the last key.
        if (keyPressed == null) {
            startListener();
            return;
        }

        if (keyPressed.getTicksRemaining() > 0) {
            keyPressed.restart();
        } else {
            startListener();
        }
    }

    protected void startListener() {
        keyPressed = new FilterDelayThread();
        keyPressed.start();
    }

    /**
     * Turns rollover on if it is off, then picks icons from the trimmed text: empty text shows
     * kFilterClear in every state, otherwise the normal and rollover cancel icons are used.
     */
    protected void SetClearButton() {
        if (!mClearButton.isRolloverEnabled()) {
            mClearButton.setRolloverEnabled(true);
        }
        if (GetFilterText().length() == 0) {
            // we need to clear the filter
            mClearButton.setIcon(kFilterClear);
            mClearButton.setRolloverIcon(kFilterClear);
            mClearButton.setRolloverSelectedIcon(kFilterClear);
        } else {
            mClearButton.setIcon(kFilterDirtyNormal);
            mClearButton.setRolloverIcon(kFilterDirtyRoll);
            mClearButton.setRolloverSelectedIcon(kFilterDirtyRoll);
        }
    }

    private JPanel mContentPanel;

    /**
     * Runs from the button's action on the event thread, so FilterData is called at once without
     * the delay; focus returns to the field for further typing.
     */
    private void ClearFilter() {
        mFilterText.setText("");
        SetClearButton();
        mFilterText.requestFocus();
        FilterData();
    }

    private void CreatePanel() {
        // The outer pane holds the framed content panel in its center and, when mShowLabel is set,
        // the label on its west side outside the frame.
        mContentPanel.add(mSearchIcon, BorderLayout.WEST);
        mContentPanel.add(mFilterText, BorderLayout.CENTER);
        mContentPanel.add(mClearButton, BorderLayout.EAST);

        add(mContentPanel, BorderLayout.CENTER);
        if (mShowLabel) {
            mByLabel = new JLabel(LocalizedStrings.getString(mStrBundle, "filter.by"));
            mByLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
            add(mByLabel, BorderLayout.WEST);
        }
    }

    /**
     * Sets the border of the "By" label from the filter pane to be without the
     * left edge
     */
    public void SetLabelBorder() {
        // Does nothing when the pane was built without a label.
        if (mByLabel == null) {
            return;
        }
        mByLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
    }

    protected void InitializeComponents() {
        // The field has no border of its own; mContentPanel draws one around the icon, field and
        // button together.
        mFilterText = new JTextField(20);
        mFilterText.setBorder(null);
        mFilterText.addKeyListener(new FilterKeyListener());

        mClearButton = new JButton();
        if (OsDetector.isWindows() && OsDetector.isJava15()) {
            mClearButton.setPreferredSize(new Dimension(18, 18));
        }
        mClearButton.setOpaque(false);
        // Not focusable, so clicking it leaves the keyboard focus in the field.
        mClearButton.setFocusable(false);
        mSearchIcon = new JLabel(kSearchNormal);
        mSearchIcon.setOpaque(false);

        mClearButton.setToolTipText(LocalizedStrings.getString(mStrBundle, "customreport.clearfilter"));

        if (OsDetector.isMac()) {
            mClearButton.setBorder(BorderFactory.createEmptyBorder());
            mSearchIcon.setBorder(BorderFactory.createEmptyBorder());
        } else {
            mClearButton.setBorder(null);
            mClearButton.setContentAreaFilled(false);
            mSearchIcon.setBorder(BorderFactory.createEmptyBorder(1, 1, 0, 0));
        }

        // A throwaway JTextField supplies the look and feel's text-field border, so the composite
        // looks like a single field; on Java 1.5 a 1-pixel empty border is added inside it.
        mContentPanel = new JPanel(new BorderLayout(3, 0));
        mContentPanel.setOpaque(false);
        if (!OsDetector.isJava15()) {
            JTextField tf = new JTextField();
            mContentPanel.setBorder(tf.getBorder());
        } else {
            JTextField tf = new JTextField();
            mContentPanel.setBorder(BorderFactory.createCompoundBorder(tf.getBorder(), BorderFactory.createEmptyBorder(1,
                    1, 1, 1)));
        }
        if (OsDetector.isWindows()) {
            setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
        }

        mClearButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ClearFilter();
            }
        });

        // Copies the field's background and makes the panel opaque again, overriding the earlier
        // setOpaque(false), so the area around the icon and button matches the field.
        mContentPanel.setBackground(mFilterText.getBackground());
        mContentPanel.setOpaque(true);

        // Sets the initial icons; the field is still empty here, so the empty-state icon is shown.
        SetClearButton();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Passes the state on to the field and the clear button, which the JPanel call alone does
        // not do.
        super.setEnabled(enabled);
        mFilterText.setEnabled(enabled);
        mClearButton.setEnabled(enabled);
    }

    /**
     * Countdown thread: ticksRemaining starts at DEFAULT_TICKS and drops by one every
     * SLEEP_MILLIS, so a quiet period lasts about 2 × 500 = 1000 ms. The key handler calls restart
     * and cancel on it while it sleeps; 0 means it ran out and filtered, and a negative count
     * means it was cancelled.
     */
    protected class FilterDelayThread extends GroupThread {
        private static final int SLEEP_MILLIS = 500;

        private static final int DEFAULT_TICKS = 2;

        private int ticksRemaining = DEFAULT_TICKS;

        public void restart() {
            ticksRemaining = DEFAULT_TICKS;
        }

        public void cancel() {
            ticksRemaining = -1;
        }

        public int getTicksRemaining() {
            return ticksRemaining;
        }

        @Override
        public void run() {
            // A count changed before the thread began, by restart or cancel, is reset to the full
            // count, so a cancel issued before start does not take effect.
            if (ticksRemaining != DEFAULT_TICKS) {
                restart();
            }
            while (ticksRemaining > 0) {
                try {
                    Thread.sleep(SLEEP_MILLIS);
                } catch (Exception e) {
                }
                // If cancel sets -1 during a sleep, this step makes it -2; the loop ends and
                // neither check below matches, so nothing is filtered.
                ticksRemaining--;
            }
            if (ticksRemaining == -1) {
                // thread is terminated
                return;
            }
            // Only a count that ran down to exactly 0 triggers filtering, posted to the event
            // thread because this code runs on a background thread.
            if (ticksRemaining == 0) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        SetClearButton();
                        FilterData();
                    }
                });
            }

        }
    }

    /**
     * Forwards every key press to KeyPressed, which subclasses may override.
     */
    protected class FilterKeyListener extends KeyAdapter {

        @Override
        public void keyPressed(KeyEvent e) {
            KeyPressed(e);
        }
    }

}
