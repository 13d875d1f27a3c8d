/*
 * Swing side panel that lists context help entries as collapsible title-and-text blocks in a
 * vertically scrolling column, under a header with a close button. SetReportContextHelp replaces
 * the whole list from a LinkList, and each block can be collapsed with its toggle. Clicking a
 * block's title, text or icon briefly outlines that entry's component in red. The close button
 * forwards to the IContextHelpListener given at construction. The inSplitter flag only changes
 * decoration: outside a splitter the panel gets a left separator line and the header gets a help
 * icon.
 */
package com.evdevel.ui.contexthelp;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.LocalizedStrings;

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
	private JPanel mContent;
	private CustomScrollPane mScroll;
	private IContextHelpListener mContextHelpListener;
	private boolean mInSplitter = false;

	// LINK COLORS
	private static final Color kLinkTitleFore = Color.BLACK;

	private static final Color kLinkFore = Color.DARK_GRAY;
	private static final Color kLinkBack = Color.WHITE;

	// ICONS
	public static final ImageIcon kDefaultIcon = new ImageIcon(
			ClassLoader.getSystemResource("com/evdevel/ui/images/topic.png"));

	public static final Image kBackgroundImage = Toolkit.getDefaultToolkit()
			.createImage(ClassLoader.getSystemResource("com/evdevel/ui/images/infofade.png"));

	/**
	 * Width bounds for the whole panel; the strut added in the south region keeps its preferred
	 * width at least at the minimum.
	 */
	public static final int kContextHelpMinWidth = 200;
	public static final int kContextHelpMaxWidth = 400;

	public static final String kShowContextHelpOnWizards = "ShowContextHelpOnWizards";

	// Expand/collapse icons
	private static final Icon kPlusIcon = UIManager.getIcon("Tree.collapsedIcon");
	private static final Icon kMinusIcon = UIManager.getIcon("Tree.expandedIcon");

	// topic open/close icons
	private static ImageIcon kTopicOpenIcon = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/toc_open.gif"));
	private static ImageIcon kTopicClosedIcon = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/toc_closed.gif"));

	public ContextHelpPanel(IContextHelpListener listener)
	{
		this(listener, true);
	}

	public ContextHelpPanel(IContextHelpListener contextHelpListener, boolean inSplitter)
	{
		super(new BorderLayout());

		if (!inSplitter)
		{
			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, new JSeparator()
					.getForeground()), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		}

		// Must be set before BuildPanel runs, because the header reads it while it is being built.
		mInSplitter = inSplitter;
		// Only the width is bounded in practice: it ranges from 200 to 400, while the heights are
		// nominal.
		setMinimumSize(new Dimension(kContextHelpMinWidth, 100));
		setPreferredSize(new Dimension(kContextHelpMinWidth, 100));
		setMaximumSize(new Dimension(kContextHelpMaxWidth, 5000));

		mContextHelpListener = contextHelpListener;
		setOpaque(false);

		BuildPanel();
	}

	private void BuildPanel()
	{
		// The content panel tracks the viewport width and is transparent, so the scroll pane's
		// background image shows behind the entries.
		mContent = new VerticalScrollablePane(new GridBagLayout());
		mContent.setBackground(kLinkBack);
		mContent.setForeground(kLinkTitleFore);
		mContent.setOpaque(false);

		mScroll = new CustomScrollPane(mContent);
		mScroll.SetBackgroundImage(kBackgroundImage);
		mScroll.setOpaque(false);

		add(mScroll, BorderLayout.CENTER);
		add(new ControlPanel(), BorderLayout.NORTH);
		add(Box.createHorizontalStrut(kContextHelpMinWidth), BorderLayout.SOUTH);
	}

	public void SetReportContextHelp(LinkList links)
	{
		// Old entries are removed first; the revalidate and repaint at the end run even when
		// building fails partway.
		mContent.removeAll();

		try
		{
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.insets = new Insets(2, 2, 2, 2);
			constraints.anchor = GridBagConstraints.NORTHWEST;
			// Each entry stretches across the full width and takes its own row, starting at row 0.
			constraints.weightx = 1;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.gridx = 0;
			constraints.gridy = 0;

			// add a panel for each link
			if (links != null)
			{
				for (int i = 0; i < links.getCount(); i++)
				{
					HelpEntry link = links.getLink(i);

					LinkPanel linkPanel = new LinkPanel(link);
					mContent.add(linkPanel, constraints);

					constraints.gridy++;
				}
			}

			// add a filler at the end to keep all the links at the top
			constraints.weighty = 1;
			constraints.fill = GridBagConstraints.BOTH;

			mContent.add(Box.createGlue(), constraints);

		}
		catch (Throwable throwable)
		{
			// Any failure, errors included, is logged instead of thrown, leaving whatever rows
			// were already added.
			AbstractApplication.log(Level.INFO, "Could not set context help", throwable);
		}

		mContent.revalidate();
		mContent.repaint();
	}

	/**
	 * Header row: the localized title on the left and a flat, unfocusable close button on the
	 * right.
	 */
	class ControlPanel extends JPanel
	{
		private JLabel mTitle;
		private JButton mClose;

		public ControlPanel()
		{
			super(new BorderLayout());

			setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

			mTitle = new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "dynamic.help"));
			if (!mInSplitter)
			{
				mTitle.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/help16.png")));
			}

			ImageIcon closeImage = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/cancel.png"));
			mClose = new JButton(closeImage);
			mClose.setToolTipText(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "button.close"));

			mClose.setMargin(new Insets(1, 1, 1, 1));
			mClose.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			mClose.setContentAreaFilled(false);
			mClose.setFocusable(false);
			mClose.addActionListener(new ActionListener()
			{

				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Hiding is left to the listener; the panel never removes itself.
					mContextHelpListener.HideContextHelp();
				}

			});

			add(mTitle, BorderLayout.WEST);
			add(mClose, BorderLayout.EAST);
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////////
	// / VERTICAL SCROLLABLE PANE
	// /////////////////////////////////////////////////////////////////////////////////////

	class VerticalScrollablePane extends JPanel implements Scrollable
	{
		// Increment used when a unit increment is executed.
		private int maxUnitIncrement = 10;

		/**
		 * Constructor
		 * 
		 * @param layout
		 *            the layout to use for this container
		 */
		public VerticalScrollablePane(LayoutManager layout)
		{
			super(layout);
		}

		/**
		 * Get the preferred size of this scrollable viewport, which is the preferred size of the panel.
		 * 
		 * @return the preferred viewport size
		 */
		public Dimension getPreferredScrollableViewportSize()
		{
			// Asks the viewport for the full preferred size of the entry column.
			return getPreferredSize();
		}

		/**
		 * Unit increments snap the visible position to multiples of 'maxUnitIncrement', in both directions.
		 * 
		 * @param visibleRectangle
		 *            The view area visible within the viewport
		 * @param orientation
		 *            Either SwingConstants.VERTICAL or SwingConstants.HORIZONTAL
		 * @param direction
		 *            Less than zero for scrolling up/left, and greater than zero for scrolling down/right
		 * @return The "unit" increment for scrolling in the specified direction. This value should always be positive.
		 */
		public int getScrollableUnitIncrement(Rectangle visibleRectangle, int orientation, int direction)
		{
			int visiblePosition;

			// Only the coordinate along the scrolled axis matters.
			if (orientation == SwingConstants.HORIZONTAL)
			{
				visiblePosition = visibleRectangle.x;
			}
			else
			{
				visiblePosition = visibleRectangle.y;
			}

			if (direction < 0)
			{
				// Scrolling back snaps to the previous multiple: with a step of 10 and y 23 it
				// returns 3, landing on 20; at y 20 the remainder is 0, so it moves a full 10.
				int newPosition = visiblePosition - (visiblePosition / maxUnitIncrement) * maxUnitIncrement;

				return (newPosition == 0) ? maxUnitIncrement : newPosition;
			}
			else
			{
				// Scrolling forward snaps to the next multiple: y 23 gives (2 + 1) * 10 - 23 = 7,
				// landing on 30, and y 20 gives 10.
				return ((visiblePosition / maxUnitIncrement) + 1) * maxUnitIncrement - visiblePosition;
			}
		}

		/**
		 * Get the scroll bar 'block' increment. This method is called to calculate the proper increment when the user
		 * clicks on the scroll bar, but outside of the thumb region
		 * 
		 * @return The "block" increment for scrolling in the specified direction. This value should always be positive.
		 */
		public int getScrollableBlockIncrement(Rectangle visibleRectangle, int orientation, int direction)
		{
			if (orientation == SwingConstants.HORIZONTAL)
			{
				// One page minus one unit, so a view 300 pixels high moves 290 and keeps 10 pixels
				// of the previous page in sight.
				return visibleRectangle.width - maxUnitIncrement;
			}
			else
			{
				return visibleRectangle.height - maxUnitIncrement;
			}
		}

		/**
		 * Tells whether or not the scrollable should track the viewport width.
		 * 
		 * @return true
		 */
		public boolean getScrollableTracksViewportWidth()
		{
			// The width follows the viewport, so there is no horizontal scrolling and the HTML
			// labels are laid out at the viewport width.
			return true;
		}

		/**
		 * Tells whether or not the scrollable should track the viewport height.
		 * 
		 * @return false
		 */
		public boolean getScrollableTracksViewportHeight()
		{
			// The height is not stretched to the viewport, so content taller than the view scrolls
			// vertically.
			return false;
		}

		/**
		 * Sets the increment used when performing a unit increment scroll.
		 * 
		 * @param maxUnitIncrement
		 *            in terms of pixels
		 */
		public void setMaxUnitIncrement(int maxUnitIncrement)
		{
			// This also changes the snapping grid and the overlap that block scrolling keeps.
			this.maxUnitIncrement = maxUnitIncrement;
		}
	}

	// ***********************************************************************************
	// Custom panel for the help links
	// **************************************************
	static class LinkPanel extends JPanel
	{
		/**
		 * Holds the entry's texts and the component to flash.
		 */
		private HelpEntry mLink;
		private JLabel mTitleLabel;
		private JLabel mContentLabel;
		private JLabel mIcon;
		private JToggleButton mExpandCollapse;

		public LinkPanel(HelpEntry link)
		{
			super(new BorderLayout(3, 3));
			setForeground(Color.black);
			setBackground(Color.white);
			setOpaque(false);

			mLink = link;
			// Title and content go into the HTML unescaped, so markup in the help text is
			// rendered.
			mTitleLabel = new JLabel("<html>" + "<b style=\"color:#FD4A03\">" + mLink.getTitle() + "</b></html>");

			mTitleLabel.setForeground(kLinkTitleFore);

			mTitleLabel.setBackground(kLinkBack);
			mTitleLabel.setOpaque(false);

			mContentLabel = new JLabel("<html><body style=\"color:#254EA0\">" + mLink.getContent() + "</body></html>");
			mContentLabel.setForeground(kLinkFore);
			mContentLabel.setBackground(kLinkBack);

			mContentLabel.setBorder(BorderFactory.createEmptyBorder());
			mContentLabel.setOpaque(false);

			JPanel expandCollapsePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
			mExpandCollapse = new JToggleButton();
			mExpandCollapse.setFocusable(false);

			mExpandCollapse.setBorder(BorderFactory.createEmptyBorder());
			mExpandCollapse.setMargin(new Insets(0, 0, 0, 0));
			mExpandCollapse.setContentAreaFilled(false);
			// Unselected means expanded, with the minus icon and the content shown; selecting the
			// toggle collapses the entry.
			mExpandCollapse.setIcon(kMinusIcon);
			mExpandCollapse.setSelectedIcon(kPlusIcon);
			mExpandCollapse.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

			mExpandCollapse.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(ItemEvent e)
				{
					// Keeps three things in step: the content's visibility, the toggle icon and
					// the topic icon.
					if (mExpandCollapse.isSelected())
					{
						mContentLabel.setVisible(false);
						mExpandCollapse.setIcon(kPlusIcon);
						mIcon.setIcon(kTopicClosedIcon);
					}
					else
					{
						mContentLabel.setVisible(true);
						mExpandCollapse.setIcon(kMinusIcon);
						mIcon.setIcon(kTopicOpenIcon);
					}

					// Revalidating the toggle lets the layout reclaim or restore the content
					// label's space.
					mExpandCollapse.revalidate();
				}

			});

			// The toggle already starts unselected, so this fires no item event; that matters
			// because the listener uses mIcon, which is created only below.
			mExpandCollapse.setSelected(false);

			expandCollapsePanel.add(Box.createHorizontalStrut(2));
			expandCollapsePanel.add(mExpandCollapse);
			expandCollapsePanel.setForeground(Color.black);
			expandCollapsePanel.setBackground(Color.white);
			expandCollapsePanel.setOpaque(false);

			// add the topic icon
			mIcon = new JLabel(kTopicOpenIcon);
			mIcon.setForeground(kLinkFore);
			mIcon.setBackground(kLinkBack);
			mIcon.setOpaque(false);

			expandCollapsePanel.add(mIcon);

			JPanel topPanel = new JPanel(new BorderLayout(3, 0));
			topPanel.setForeground(Color.black);
			topPanel.setBackground(Color.white);
			topPanel.setOpaque(false);

			topPanel.add(mTitleLabel, BorderLayout.CENTER);
			topPanel.add(expandCollapsePanel, BorderLayout.WEST);

			add(topPanel, BorderLayout.NORTH);
			add(mContentLabel, BorderLayout.CENTER);

			AddAction();
		}

		private void AddAction()
		{
			// One listener instance is shared by the title, the content and the icon, so its flag
			// blocks a second flash started from any of them.
			FlashListener listener = new FlashListener();
			mTitleLabel.addMouseListener(listener);
			mContentLabel.addMouseListener(listener);

			if (mIcon != null)
			{
				mIcon.addMouseListener(listener);
			}
		}

		// ///////////////////////////////////////////////////////////////////////////////////
		// / MOUSE LISTENER
		// ///////////////////////////////////////////////////////////////////////////////////
		class FlashListener extends MouseAdapter
		{
			/**
			 * Set on a press and cleared by the last repaint, both on the event thread, so only
			 * one flash sequence runs per entry at a time.
			 */
			private boolean flashing = false;

			@Override
			public void mousePressed(MouseEvent e)
			{
				if (flashing)
				{
					return;
				}

				// An entry without a component has nothing to flash.
				if (mLink.getComponent() == null)
				{
					return;
				}

				flashing = true;

				// The sleeps run on this separately started thread, never on the event thread;
				// each paint step is posted back with invokeLater.
				new GroupThread()
				{
					@Override
					public void run()
					{
						// flash the component
						final JComponent component = mLink.getComponent();
						if (component == null)
						{
							return;
						}

						// Three on/off cycles spaced about 300 ms apart: draw, wait, erase, then
						// wait before the next draw, about 1.5 seconds in all.
						for (int i = 0; i < 3; i++)
						{
							final int step = i;
							if (i != 0)
							{
								try
								{
									Thread.sleep(300);
								}
								catch (InterruptedException e)
								{
								}
							}

							SwingUtilities.invokeLater(new Runnable()
							{
								public void run()
								{
									// The draw and erase steps both run on the event thread and
									// lock the component.
									synchronized (component)
									{
										// Painting through getGraphics is temporary: the outline
										// is not part of the component's own painting, so the next
										// repaint wipes it out; the graphics are null when the
										// component cannot be displayed.
										Graphics2D g = (Graphics2D) component.getGraphics();
										if (g == null)
										{
											return;
										}
										Rectangle rc = component.getVisibleRect();
										{
											g.setColor(Color.red);
											// Two nested one-pixel rectangles make a 2-pixel red
											// frame just inside the visible area.
											g.drawRect(rc.x, rc.y, rc.width - 1, rc.height - 1);
											g.drawRect(rc.x + 1, rc.y + 1, rc.width - 3, rc.height - 3);
										}
									}
								}
							});

							try
							{
								Thread.sleep(300);
							}
							catch (InterruptedException exc)
							{
							}

							SwingUtilities.invokeLater(new Runnable()
							{
								public void run()
								{
									synchronized (component)
									{
										// The repaint wipes out the outline; only the third
										// cycle's erase clears the flag, so further clicks are
										// ignored until then.
										component.repaint();
										if (step == 2)
										{
											flashing = false;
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
}
