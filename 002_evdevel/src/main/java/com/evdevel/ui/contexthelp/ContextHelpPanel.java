package com.evdevel.ui.contexthelp;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class ContextHelpPanel extends JPanel
{
    /**
     * The panel containing all help link panels
     */
    private JPanel mContent;

    /** the scroll pane which contains that help links panel */
    private CustomScrollPane mScroll;

    private IContextHelpListener mContextHelpListener;

    /**
     * Flag indicating whether this panel is embedded in a JSplitePane
     */
    private boolean mInSplitter = false;

    /**
     * The unit increment. The value of getUnitIncrement will always
     * be integer multiple of this value.
     */
    private int maxUnitIncrement = 10;

    private static final Color kLinkTitleFore = Color.BLACK;
    private static final Color kLinkFore = Color.DARK_GRAY;
    private static final Color kLinkBack = Color.WHITE;

    public static final ImageIcon kDefaultIcon = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/topic.gif"));

    public static final Image kBackgroundImage = Toolkit.getDefaultToolkit().createImage(ClassLoader.getSystemResource("com/evdevel/ui/contexthelp/infofade.png"));

    /**
     * The min and max width for the context help panel
     */
    public static final int kContextHelpMinWidth = 200;
    public static final int kContextHelpMaxWith = 400;

    /**
	 * The property key value for the option that allows showing context help on wizards
	 */
	public static final String kShowContextHelpOnWizards = "ShowContextHelpOnWizards";

    /**
     * The right pointing icon from default L&F
     */
    private static final Icon kPlusIcon = UIManager.getIcon("Tree.collapsedIcon");

    /**
     * The down pointing icon from default L&F
     */
    private static final Icon kMinusIcon = UIManager.getIcon("Tree.expandedIcon");

    private static ImageIcon kTopicOpenIcon = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/toc_open.gif"));
    private static ImageIcon kTopicClosedIcon = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/toc_closed.gif"));

    /**
     * Utility class that makes the scroll pane set the view port size according to it's width
     */
    class VerticalScrollablePane extends JPanel implements Scrollable
    {

        public VerticalScrollablePane(LayoutManager aManager) {
			super(aManager);
		}

		/**
         * Get the view port size according to the preferred size
         */
        public Dimension getPreferredScrollableViewportSize()
        {
            return getPreferredSize();
        }

        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
        {
            int currentPosition = 0;
            if (orientation == SwingConstants.HORIZONTAL)
                currentPosition = visibleRect.x;
            else
                // vertical
                currentPosition = visibleRect.y;
            if (direction < 0)
            {
                // Scrolling up moves to the previous multiple of the unit; when already aligned it
                // moves a full unit. With unit 10 and y=23, it returns 3; with y=20 it returns 10.
                int newPosition = currentPosition - (currentPosition / maxUnitIncrement) * maxUnitIncrement;
                return newPosition == 0 ? maxUnitIncrement : newPosition;
            } else
                return ((currentPosition / maxUnitIncrement) + 1) * maxUnitIncrement - currentPosition;
        }

        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
        {
            // A block scroll keeps one unit of the previous view visible.
            if (orientation == SwingConstants.HORIZONTAL)
                return visibleRect.width - maxUnitIncrement;
            else
                // vertical
                return visibleRect.height - maxUnitIncrement;
        }

        /**
         * Tracking the viewport width makes the content wrap to the pane width so only vertical
         * scrolling occurs.
         */
        public boolean getScrollableTracksViewportWidth()
        {
            return true;
        }

        public boolean getScrollableTracksViewportHeight()
        {
            return false;
        }

        public void setMaxUnitIncrement(int pixels)
        {
            maxUnitIncrement = pixels;
        }

    }

    /**
     * Creates an intsance of the ContextHelpPanel, embeded in a Splitter
     */
    public ContextHelpPanel(IContextHelpListener listener)
    {
        this(listener, true);
    }

    /**
     * Creates an instance of the ContextHelpPanel
     *
     * @param listener The context help listener
     * @param addToSplitter Flag indicating whether the panel is embedded in a splitter
     */
    public ContextHelpPanel(IContextHelpListener listener, boolean addToSplitter)
    {
        super(new BorderLayout());

        // A left separator line and padding are drawn only when no splitter divider provides the
        // edge.
        if (!addToSplitter)
        	setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, new JSeparator().getForeground()),
        			BorderFactory.createEmptyBorder(2, 2, 2, 2)));

        mInSplitter = addToSplitter;

        // Min and preferred widths match, so the panel opens at its narrowest width; the maximum
        // caps it at 400 pixels.
        setMinimumSize(new Dimension(kContextHelpMinWidth, 100));
        setPreferredSize(new Dimension(kContextHelpMinWidth, 100));
        setMaximumSize(new Dimension(kContextHelpMaxWith, 5000));

        mContextHelpListener = listener;
        setOpaque(false);

        BuildPanel();
    }

    private void BuildPanel()
    {
        mContent = new VerticalScrollablePane(new GridBagLayout());
        mContent.setBackground(kLinkBack);
        mContent.setForeground(kLinkTitleFore);
        mContent.setOpaque(false);

        mScroll = new CustomScrollPane(mContent);
        mScroll.SetBackgroundImage(kBackgroundImage);
        mScroll.setOpaque(false);

        add(mScroll, BorderLayout.CENTER);
        add(new ControlPanel(), BorderLayout.NORTH);

        // reserve some space
        add(Box.createHorizontalStrut(kContextHelpMinWidth), BorderLayout.SOUTH);
    }

    class ControlPanel extends JPanel
    {

        private JLabel mTitle;
        private JButton mClose;

        /**
         * Creates an instance of ControlPanel
         */
        public ControlPanel()
        {
            super(new BorderLayout());

            setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

            mTitle = new JLabel(Messages.getString(AbstractApplication.GetResourceBundle(), "dynamic.help"));

            // The help icon is shown in the title only outside a splitter.
            if(!mInSplitter)
            	mTitle.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/help16.png")));

            ImageIcon closeIcon = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/util/cancel.png"));
            mClose = new JButton(closeIcon);
            mClose.setToolTipText(Messages.getString(AbstractApplication.GetResourceBundle(), "button.close"));
            mClose.setMargin(new Insets(1, 1, 1, 1));
            mClose.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            mClose.setContentAreaFilled(false);
            mClose.setFocusable(false);
            mClose.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    mContextHelpListener.HideContextHelp();
                }
            });

            add(mTitle, BorderLayout.WEST);
            add(mClose, BorderLayout.EAST);
        }
    }

    /**
     * An UI class for displaying context help links.
     */
    static class LinkPanel extends JPanel
    {

        /**
         * The help link info
         */
        private HelpLink mLink;

        /**
         * The label for the title
         */
        private JLabel mTitleLabel;

        /**
         * The label for the contents
         */
        private JLabel mContentLabel;

        private JLabel mIcon;

        /**
         * The toggle button that controls the contents visibility
         */
        private JToggleButton mExpandCollapse;

        /**
         * Creates an instance of the LinkPanel
         *
         * @param link The help link
         */
        public LinkPanel(HelpLink link)
        {
            super(new BorderLayout(3, 3));

            setForeground(Color.black);
            setBackground(Color.white);

            setOpaque(false);

            mLink = link;

            mTitleLabel = new JLabel("<html><b style=\"color:#FD4A03\">" + mLink.getTitle() + "</b></html>");
            mTitleLabel.setForeground(kLinkTitleFore);
            mTitleLabel.setBackground(kLinkBack);
            mTitleLabel.setOpaque(false);

            mContentLabel = new JLabel("<html><body style=\"color:#254EA0\">" + mLink.getDescription() + "</body></html>");
            mContentLabel.setForeground(kLinkFore);
            mContentLabel.setBackground(kLinkBack);
            mContentLabel.setBorder(BorderFactory.createEmptyBorder());
            mContentLabel.setOpaque(false);

            JPanel pIndentPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            // the toggle button for controlling contents visibility
            mExpandCollapse = new JToggleButton();
            mExpandCollapse.setFocusable(false);
            mExpandCollapse.setBorder(BorderFactory.createEmptyBorder());
            mExpandCollapse.setMargin(new Insets(0, 0, 0, 0));
            mExpandCollapse.setContentAreaFilled(false); // only icon
            mExpandCollapse.setIcon(kMinusIcon);
            mExpandCollapse.setSelectedIcon(kPlusIcon);
            mExpandCollapse.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // A selected toggle means collapsed: the description is hidden and the closed topic
            // icon shown.
            mExpandCollapse.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent e)
                {
                    if (mExpandCollapse.isSelected())
                    {
                        mContentLabel.setVisible(false);
                        mExpandCollapse.setIcon(kPlusIcon);
                        // change content icon
                        mIcon.setIcon(kTopicClosedIcon);
                    } else
                    {
                        mContentLabel.setVisible(true);
                        mExpandCollapse.setIcon(kMinusIcon);
                        // change content icon
                        mIcon.setIcon(kTopicOpenIcon);
                    }
                    mExpandCollapse.revalidate();

                }
            });
            mExpandCollapse.setSelected(false);
            pIndentPanel.add(Box.createHorizontalStrut(2));
            pIndentPanel.add(mExpandCollapse);
            pIndentPanel.setForeground(Color.black);
            pIndentPanel.setBackground(Color.white);
            pIndentPanel.setOpaque(false);

            mIcon = new JLabel(kTopicOpenIcon);
            mIcon.setForeground(kLinkFore);
            mIcon.setBackground(kLinkBack);
            mIcon.setOpaque(false);
            pIndentPanel.add(mIcon);
            /**
             * title, icon, description
             */
            JPanel pMainLabel = new JPanel(new BorderLayout(3, 0));

            pMainLabel.setForeground(Color.black);
            pMainLabel.setBackground(Color.white);
            pMainLabel.setOpaque(false);

            pMainLabel.add(mTitleLabel, BorderLayout.CENTER);

            pMainLabel.add(pIndentPanel, BorderLayout.WEST);

            add(pMainLabel, BorderLayout.NORTH);
            add(mContentLabel, BorderLayout.CENTER);

            AddAction();
        }

        /**
         * Adds listener that will highlight the target component on the UI
         */
        private void AddAction()
        {
            ClickHighlighter h = new ClickHighlighter();

            mTitleLabel.addMouseListener(h);
            mContentLabel.addMouseListener(h);
            // Guards against an icon label that was never created.
            if(mIcon != null)
            	mIcon.addMouseListener(h);
        }

        /**
         * An utility class for highlighting a component on the UI
         */
         class ClickHighlighter extends MouseAdapter
        {

             private boolean busy = false;

            /**
             * The MousePressed event handler
             *
             * @param e The mouse event
             */
            public void mousePressed(MouseEvent e)
            {

                // Ignores clicks while an earlier highlight animation for this link is still
                // running.
                if (busy)
                {
                	return;
                }

                 // Links without a target component have nothing to highlight, and the busy flag
                 // stays clear.
                 if (mLink.getComponent() == null)
                     return;

                 busy = true;

                // run the animation on a separate thread
                new BackgroundTask()
                {

                    public void run()
                    {
                        final JComponent component = mLink.getComponent();

                        if (component == null)
                            return;

                        // repaint 3 times 
                        for (int i = 0; i < 3; i++)
                        {
                        	
                        	// save the current 'step' in the 'for' loop
                        	// must declare this variable as final so that you can use it in an inner class	
                        	final int step = i;
                        	
                            if (i != 0)
                            {
                                // wait 300 ms between animation steps, but not for the first one
                                try
                                {
                                    Thread.sleep(300);
                                } catch (InterruptedException e)
                                {
                                }
                            }

                            // show the component bounds with a red rectangle
                            SwingUtilities.invokeLater(new Runnable()
                            {

                                public void run()
                                {
                                    synchronized (component)
                                    {
                                        Graphics2D g = (Graphics2D) component.getGraphics();
                                        // getGraphics returns null when the component is not
                                        // displayable.
                                        if (g == null)
                                            // eventually closed already
                                            return;

                                        Rectangle bounds = component.getVisibleRect();

                                        g.setColor(Color.RED);
                                        // Two nested rectangles give a 2-pixel frame inside the
                                        // visible area; the -1 and -3 keep the lines within the
                                        // bounds.
                                        g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
                                        g.drawRect(bounds.x + 1, bounds.y + 1, bounds.width - 3, bounds.height - 3);
                                    }
                                }
                            });

                            try
                            {
                                Thread.sleep(300);
                            } catch (InterruptedException e)
                            {
                            }

                            // refresh the component
                            SwingUtilities.invokeLater(new Runnable()
                            {
                                public void run()
                                {
                                    synchronized (component)
                                    {
                                        // repaint the component 
                                        component.repaint();

                                        // Set the busy flag to false only after all the animation steps have been done
                                        // so that only one animation runs at a time.
                                        if (step == 2)
                                        {
                                        	busy = false;
                                        }
                                    }
                                }
                            });
                        }
                    }

                }.start();

            }
        }
    }

    /**
     * Sets the report context help. This method will remove all children
     * and add the context help links.
     *
     * @param help The new report context help
     */
    public void SetReportContextHelp(ContextHelp2 help)
    {
        // Old link panels are dropped before the new ones are added, so a null help leaves only
        // the glue.
        mContent.removeAll();

        try
        {
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(2, 2, 2, 2);
            gbc.anchor = GridBagConstraints.NORTHWEST;
            // Each link stretches to the full width and is stacked one row down, anchored
            // top-left.
            gbc.weightx = 1.0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridx = 0;
            gbc.gridy = 0;

            if (help != null)
            {
                for (int i = 0; i < help.getCount(); i++)
                {
                    HelpLink link = help.getLink(i);
                    LinkPanel panel = new LinkPanel(link);
                    mContent.add(panel, gbc);
                    gbc.gridy++;
                }
            }

            // add the glue to fill the rest of the surface
            gbc.weighty = 1.0;
            gbc.fill = GridBagConstraints.BOTH;
            mContent.add(Box.createGlue(), gbc);
        } catch (Throwable t)
        {
            // Any failure while building the links is only logged, so the panel may be left partly
            // filled.
            AbstractApplication.log(Level.INFO, "Could not set context help", t);
        }

        mContent.revalidate();
        mContent.repaint();
    }
}
