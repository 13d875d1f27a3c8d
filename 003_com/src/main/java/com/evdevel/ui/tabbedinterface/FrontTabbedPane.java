/*
 * Builds a Swing panel with a row of clickable tab headers, a coloured description band under
 * them, and the selected tab's component below that. AddTab stores a TabInfo in mTabs, and every
 * change calls RebuildTabs, which throws away and recreates all header widgets from mTabs and
 * mSelectedIndex. Clicking an unselected Tab calls SetSelectedIndex, which notifies the
 * RowListener before and after the rebuild. mSelectedIndex and mTabs are shared by the outer panel
 * and the inner Tab instances. RebuildTabs reads mTabs at mSelectedIndex, so at least one tab must
 * be added before any other public call.
 */
package com.evdevel.ui.tabbedinterface;

import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.util.ResourceIcons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Lays out mNorthPanel (the tab strip above the header band) in the north and the selected tab's
 * component in the center; both regions are replaced on each rebuild.
 */
public class FrontTabbedPane extends JPanel {

	/**
	 * Row of Tab headers, refilled on each RebuildTabs call.
	 */
	private JPanel mTabsPanel;
	private JPanel mNorthPanel;
	/**
	 * Holds TabInfo entries in insertion order; a tab's position here is its index for selection
	 * and colour.
	 */
	private Vector mTabs;
	/**
	 * Starts at 0, so the first added tab is the one shown. It is not range-checked anywhere.
	 */
	private int mSelectedIndex = 0;
	/**
	 * Optional; when null, SetSelectedIndex changes tabs without notifying anyone.
	 */
	private RowListener mListener;
	/**
	 * Placed at the east side of the header band on each rebuild; null leaves that side empty.
	 */
	private JComponent mRightHeaderComponent;

	public static final ImageIcon kYellowRepeat = AbstractUserInterface.getUiImageIcon("yellow-repeat");
	public static final ImageIcon kGreenRepeat = AbstractUserInterface.getUiImageIcon("green-repeat");
	public static final ImageIcon kBlueRepeat = AbstractUserInterface.getUiImageIcon("blue-repeat");
	public static final ImageIcon kRedRepeat = AbstractUserInterface.getUiImageIcon("red-repeat");
	public static final ImageIcon kOrangeRepeat = AbstractUserInterface.getUiImageIcon("orange-repeat");
	public static final ImageIcon kMagentaRepeat = AbstractUserInterface.getUiImageIcon("magenta-repeat");
	/**
	 * The six colour arrays share one order (green, blue, red, magenta, orange, yellow), so index
	 * i % 6 picks matching repeat, corner and header images for one tab.
	 */
	public static final ImageIcon[] kRepeats = { kGreenRepeat, kBlueRepeat, kRedRepeat, kMagentaRepeat, kOrangeRepeat, kYellowRepeat };

	public static final ImageIcon kYellowCornerRight = AbstractUserInterface.getUiImageIcon("yellow-right-corner");
	public static final ImageIcon kGreenCornerRight = AbstractUserInterface.getUiImageIcon("green-right-corner");
	public static final ImageIcon kBlueCornerRight = AbstractUserInterface.getUiImageIcon("blue-right-corner");
	public static final ImageIcon kRedCornerRight = AbstractUserInterface.getUiImageIcon("red-right-corner");
	public static final ImageIcon kOrangeCornerRight = AbstractUserInterface.getUiImageIcon("orange-right-corner");
	public static final ImageIcon kMagentaCornerRight = AbstractUserInterface.getUiImageIcon("magenta-right-corner");
	public static final ImageIcon[] kRightCorners = { kGreenCornerRight, kBlueCornerRight, kRedCornerRight, kMagentaCornerRight,
			kOrangeCornerRight, kYellowCornerRight };

	public static final ImageIcon kYellowCornerLeft = AbstractUserInterface.getUiImageIcon("yellow-left-corner");
	public static final ImageIcon kGreenCornerLeft = AbstractUserInterface.getUiImageIcon("green-left-corner");
	public static final ImageIcon kBlueCornerLeft = AbstractUserInterface.getUiImageIcon("blue-left-corner");
	public static final ImageIcon kRedCornerLeft = AbstractUserInterface.getUiImageIcon("red-left-corner");
	public static final ImageIcon kOrangeCornerLeft = AbstractUserInterface.getUiImageIcon("orange-left-corner");
	public static final ImageIcon kMagentaCornerLeft = AbstractUserInterface.getUiImageIcon("magenta-left-corner");
	public static final ImageIcon[] kLeftCorners = { kGreenCornerLeft, kBlueCornerLeft, kRedCornerLeft, kMagentaCornerLeft, kOrangeCornerLeft, kYellowCornerLeft };

	public static final ImageIcon kYellowHeader = AbstractUserInterface.getUiImageIcon("colored-header-yellow");
	public static final ImageIcon kGreenHeader = AbstractUserInterface.getUiImageIcon("colored-header-green");
	public static final ImageIcon kBlueHeader = AbstractUserInterface.getUiImageIcon("colored-header-blue");
	public static final ImageIcon kRedHeader = AbstractUserInterface.getUiImageIcon("colored-header-red");
	public static final ImageIcon kOrangeHeader = AbstractUserInterface.getUiImageIcon("colored-header-orange");
	public static final ImageIcon kMagentaHeader = AbstractUserInterface.getUiImageIcon("colored-header-magenta");
	public static final ImageIcon[] kHeaders = { kGreenHeader, kBlueHeader, kRedHeader, kMagentaHeader, kOrangeHeader, kYellowHeader };

	/**
	 * Images for unselected tabs; the hover variants are swapped in while the mouse is over one.
	 */
	public static final ImageIcon kNormalCornerLeft = AbstractUserInterface.getUiImageIcon("notselected-normal-leftcorner");
	public static final ImageIcon kNormalCornerRight = AbstractUserInterface.getUiImageIcon("notselected-normal-rightcorner");
	public static final ImageIcon kHoverCornerLeft = AbstractUserInterface.getUiImageIcon("notselected-hover-leftcorner");
	public static final ImageIcon kHoverCornerRight = AbstractUserInterface.getUiImageIcon("notselected-hover-rightcorner");
	public static final ImageIcon kNormalRepeat = AbstractUserInterface.getUiImageIcon("notselected-normal-back");
	public static final ImageIcon kHoverRepeat = AbstractUserInterface.getUiImageIcon("notselected-hover-back");

	/**
	 * Static and not final, so the null checks in the constructor only matter if it is reassigned
	 * before a pane is built.
	 */
	private static Color kBack = Color.white;

	/**
	 * Builds the containers only; nothing is shown until the first AddTab triggers a rebuild.
	 * centered picks centered or left-aligned flow for the tab row.
	 */
	public FrontTabbedPane(boolean centered) {
		super(new BorderLayout(0, 0));

		setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
		mTabs = new Vector();

		mTabsPanel = new JPanel(new FlowLayout(centered ? FlowLayout.CENTER : FlowLayout.LEFT, 0, 0));
		mNorthPanel = new JPanel(new BorderLayout(0, 0));

		if (kBack != null) this.setBackground(kBack);
		if (kBack != null) mTabsPanel.setBackground(kBack);
		if (kBack != null) mNorthPanel.setBackground(kBack);
	}

	public void SetRightHeaderComponent(JComponent rightHeaderComponent) {
		mRightHeaderComponent = rightHeaderComponent;
		RebuildTabs();
	}

	public void SetTabChangeListener(RowListener l) {
		mListener = l;
	}

	/**
	 * Appends the tab and rebuilds at once, so adding n tabs rebuilds the whole header n times.
	 * The first tab added becomes visible because mSelectedIndex starts at 0.
	 */
	public void AddTab(String title, String description, String detail, JComponent component) {
		mTabs.add(new TabInfo(title, description, component, detail));
		RebuildTabs();
	}

	/**
	 * Recreates every Tab widget, the coloured header band and the center component from the
	 * current state. Throws if mTabs is empty or mSelectedIndex is outside it.
	 */
	private void RebuildTabs() {
		mNorthPanel.removeAll();
		mTabsPanel.removeAll();
		for (int i = 0; i < mTabs.size(); ++i) {
			// Each Tab gets its position, which it compares with mSelectedIndex to decide between
			// selected and unselected images.
			mTabsPanel.add(new Tab((TabInfo) mTabs.get(i), i));
		}
		mNorthPanel.add(mTabsPanel, BorderLayout.NORTH);

		// The band colour follows the selected index modulo 6: selecting index 7 gives 7 % 6 = 1,
		// the blue header.
		BackgroundLabel topPanel = new BackgroundLabel(kHeaders[mSelectedIndex % kHeaders.length], -1);
		// Description and detail are concatenated into the HTML unescaped, so any markup inside
		// them is rendered rather than shown as text.
		WLabel label = new WLabel("<html>" + "<b style='color:white;font-family:Arial;font-size:11px;font-weight:bold;'>"
				+ ((TabInfo) mTabs.get(mSelectedIndex)).getDescription() + "</b><br>"
				+ "<span style='font-family:Arial;color:white;font-size:10px;font-weight:normal;'>"
				+ ((TabInfo) mTabs.get(mSelectedIndex)).getDetail() + "</span></html>");
		label.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));

		WPanel headerPanel = new WPanel(new BorderLayout());
		headerPanel.add(label, BorderLayout.CENTER);
		if (mRightHeaderComponent != null) {
			headerPanel.add(mRightHeaderComponent, BorderLayout.EAST);
		}
		// Transparent so the BackgroundLabel image behind it stays visible.
		headerPanel.setOpaque(false);
		topPanel.add(headerPanel);

		mNorthPanel.add(topPanel, BorderLayout.SOUTH);

		// Clears the previous center component before the newly selected one is added; otherwise
		// BorderLayout would keep a stale child.
		removeAll();
		add(mNorthPanel, BorderLayout.NORTH);
		add(((TabInfo) mTabs.get(mSelectedIndex)).getComponent(), BorderLayout.CENTER);

		// Revalidating the rebuilt containers and repainting makes the new children lay out and
		// appear without waiting for another event.
		mTabsPanel.revalidate();
		mNorthPanel.revalidate();
		((TabInfo) mTabs.get(mSelectedIndex)).getComponent().revalidate();
		invalidate();
		revalidate();
		repaint();
	}

	/**
	 * Calls rowClicked with the old index before the switch, then rowDoubleClicked with the new
	 * index after the rebuild, so a listener sees both ends of the change. newIndex must lie in
	 * 0..tab count - 1, or the rebuild throws after mSelectedIndex is already assigned.
	 */
	public void SetSelectedIndex(int newIndex) {
		//tab change requested event
		if (mListener != null) mListener.rowClicked(mSelectedIndex);
		mSelectedIndex = newIndex;
		RebuildTabs();
		//tab has changed event
		if (mListener != null) mListener.rowDoubleClicked(mSelectedIndex);
	}

	/**
	 * Demo helper wrapping a number in a panel, used as drawer content in main.
	 */
	private static WPanel GetNumberPanel(int number) {
		WLabel label = new WLabel(Integer.toString(number));
		WPanel panel = new WPanel();
		panel.add(label);
		return panel;
	}

	/**
	 * Standalone demo frame that adds six tabs of sample widgets and a header combo.
	 */
	public static void main(String[] args) {
		// Look-and-feel failures are swallowed, so the demo still opens with the default look.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Throwable e) {
		}

		final JFrame frame = new JFrame();
		frame.getContentPane().setLayout(new BorderLayout());

		FrontTabbedPane pnl = new FrontTabbedPane(true);

		WPanel wrap1 = new WPanel(new FlowLayout());
		WPanel panel = new WPanel(new GridLayout(5, 1));
		panel.add(new WLabel("Text available on line 1 " + " continue"));
		panel.add(new WLabel("Text available on line 2 " + " continue"));
		panel.add(new WLabel("Text available on line 3 " + " continue"));
		panel.add(new WLabel("Text available on line 4 " + " continue"));
		panel.add(new WLabel("Text available on line 5 " + " continue"));
		TitledPanel tp = new TitledPanel("Test title", 0);
		tp.SetPanel(panel);
		wrap1.add(tp);
		pnl.AddTab("My Website", "Website management", "Manage your website settings", wrap1);

		WPanel drawerPanel = new WPanel(new FlowLayout());
		DrawersPanel dp = new DrawersPanel(400, 2);
		dp.AddDrawer("Drawer1", "", GetNumberPanel(1));
		dp.AddDrawer("Drawer2", "", GetNumberPanel(2));
		dp.AddDrawer("Drawer3", "", GetNumberPanel(3));
		dp.AddDrawer("Drawer4", "", GetNumberPanel(4));
		dp.AddDrawer("Drawer5", "", GetNumberPanel(5));
		dp.AddDrawer("Drawer6", "", GetNumberPanel(6));
		drawerPanel.add(dp);
		pnl.AddTab("Keyword Research", "Research keywords", "Find relevant keywords for your webisites", drawerPanel);
		pnl.AddTab("Website Analysis", "Analyze your website", "Analyze your website's content", new JLabel("Website Analysis"));

		WCombo websiteCombo = new WCombo();
		websiteCombo.AddItem("Test");
		websiteCombo.AddItem("Test 3");
		websiteCombo.AddItem("Test 4");
		websiteCombo.AddItem("Test 5");
		websiteCombo.AddItem("Test longer name");
		websiteCombo.AddItem("Test even longer name");
		websiteCombo.AddItem("Test realy realy long name");

		WPanel right = new WPanel(new GridBagLayout());
		right.setOpaque(false);
		right.add(websiteCombo);
		right.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		// Set after the first AddTab, because the rebuild it triggers needs a selected tab to
		// exist.
		pnl.SetRightHeaderComponent(right);

		WPanel wrap2 = new WPanel(new BorderLayout(5, 5));
		WPanel linksPanel = new WPanel(new GridLayout(1, 3, 10, 10));
		DescriptionButton b1 = new DescriptionButton("Find link partners", "Find new link partners", AbstractUserInterface
				.getUiImageIcon("add-big"));
		b1.SetActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionevent) {
				JOptionPane.showMessageDialog(frame, "Button clicked");
			}
		});
		linksPanel.add(b1);
		DescriptionButton b2 = new DescriptionButton("Find link partners", "Find new link partners", AbstractUserInterface
				.getUiImageIcon("add-big"));
		b2.SetActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionevent) {
				JOptionPane.showMessageDialog(frame, "Button clicked");
			}
		});
		linksPanel.add(b2);
		DescriptionButton b3 = new DescriptionButton("Find link partners", "Find new link partners", AbstractUserInterface
				.getUiImageIcon("add-big"));
		b3.SetActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionevent) {
				JOptionPane.showMessageDialog(frame, "Button clicked");
			}
		});
		linksPanel.add(b3);
		wrap2.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		wrap2.add(linksPanel, BorderLayout.NORTH);
		GlowButton b = new GlowButton("Add new website", 3);
		b.SetActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionevent) {
				JOptionPane.showMessageDialog(frame, "WButton clicked");
			}
		});
		WPanel wrap = new WPanel(new FlowLayout());
		wrap.add(b);
		wrap2.add(wrap, BorderLayout.SOUTH);

		WPanel tp1Panel = new WPanel(new FlowLayout());
		WPanel tp2Panel = new WPanel(new FlowLayout());
		WPanel tp3Panel = new WPanel(new FlowLayout());

		tp1Panel.add(new WLabel("<html>Line1<br>Line2<br>Line3</html>"));
		tp2Panel.add(new WLabel("<html>Line1<br>Line2<br>Line3</html>"));
		tp3Panel.add(new WLabel("<html>Line1<br>Line2<br>Line3</html>"));

		TitledPanel tp1 = new TitledPanel("Title1", 5);
		TitledPanel tp2 = new TitledPanel("Title2", 5);
		TitledPanel tp3 = new TitledPanel("Title3", 5);
		tp1.SetPanel(tp1Panel);
		tp2.SetPanel(tp2Panel);
		tp3.SetPanel(tp3Panel);
		WPanel b3Panel = new WPanel(new GridLayout(1, 3, 5, 5));
		b3Panel.add(tp1);
		b3Panel.add(tp2);
		b3Panel.add(tp3);

		wrap2.add(b3Panel, BorderLayout.CENTER);

		pnl.AddTab("Link Building", "Build backlinks for your website", "Find and acquire links to your site with relevant keywords", wrap2);

		WPanel wrap3 = new WPanel(new FlowLayout());
		final WTextField textField = new WTextField(20, true);
		textField.SetText("Test text");
		wrap3.add(new WLabel("Test text field:"));
		wrap3.add(textField);

		WButton button = new WButton("Test button");
		final WCombo combo = new WCombo();
		final WCheckBox checkBox = new WCheckBox("Test checkbox", true);
		button.SetActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionevent) {
				JOptionPane.showMessageDialog(frame, "Textfield text=\"" + textField.GetText() + "\"\n" + "Combo selected value=\""
						+ combo.GetSelectedObject() + "\"\n" + "Checkbox selected=" + checkBox.GetSelected());
			}
		});
		wrap3.add(button);

		combo.AddItem("Test");
		combo.AddItem("Test 3");
		combo.AddItem("Test 4");
		combo.AddItem("Test 5");
		combo.AddItem("Test longer name");
		combo.AddItem("Test even longer name");
		combo.AddItem("Test realy realy long name");
		wrap3.add(combo);

		wrap3.add(checkBox);

		pnl.AddTab("Social Buzz", "Buzz", "Get known on the most important social comunities", wrap3);

		final DemoTableModel model = new DemoTableModel();
		final WTable table = new WTable(model, 3, 10, 800);
		// Clicking a column header passes the column number to the model as the selected row, so
		// header 2 marks row 2 with the row icon.
		table.SetHeaderClickListener(new HeaderClickListener() {
			public void headerClicked(int column) {
				model.setSelectedRow(column);
			}
		});

		WPanel tableWraper = new WPanel(new FlowLayout());
		tableWraper.add(table);

		pnl.AddTab("Results", "Results", "Check out the results of your work", tableWraper);

		frame.getContentPane().add(pnl, BorderLayout.CENTER);
		frame.pack();
		// Keeps the packed width plus 300 pixels but fixes the height at 800.
		frame.setSize(frame.getWidth() + 300, 800);
		frame.setLocation(100, 100);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
	}

	/**
	 * Immutable record of one tab's texts and body. The constructor takes component before detail,
	 * unlike AddTab's argument order.
	 */
	class TabInfo {

		private String title;
		private String description;
		private String detail;
		private JComponent component;

		public TabInfo(String title, String description, JComponent component, String detail) {
			super();
			this.title = title;
			this.description = description;
			this.detail = detail;
			this.component = component;
		}

		public String getTitle() {
			return title;
		}

		public String getDescription() {
			return description;
		}

		public String getDetail() {
			return detail;
		}

		public JComponent getComponent() {
			return component;
		}
	}

	/**
	 * One header in the tab row, built from left, center and right BackgroundLabels. Each instance
	 * is recreated on every rebuild, so it holds no lasting state.
	 */
	class Tab extends JPanel {

		private TabInfo mTab;
		private int mIndex;
		/**
		 * Set only for unselected tabs; on the selected tab both stay false, but its hover
		 * listener is never attached, so they are not read.
		 */
		private boolean mIsFirst;
		private boolean mIsLast;
		private BackgroundLabel mLeftLabel;
		private BackgroundLabel mRightLabel;
		private BackgroundLabel mCenterLabel;

		public Tab(TabInfo tab, int index) {
			super(new FlowLayout(FlowLayout.LEFT, 0, 0));
			mIndex = index;
			mTab = tab;
			BuildPanel();
		}

		/**
		 * Chooses images by state: the selected tab uses the coloured set for mIndex % 6, while
		 * unselected tabs use the neutral set. An unselected tab gets rounded corners only at the
		 * ends of the row and plain filler between neighbours.
		 */
		private void BuildPanel() {
			// Compares against the outer pane's current selection, so a Tab is only correct for
			// the rebuild that created it.
			boolean isV = (mIndex == mSelectedIndex);
			JLabel label = new JLabel(mTab.getTitle());

			label.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
			label.setFont(new Font("Arial", Font.BOLD, 15));
			label.setOpaque(false);
			label.setForeground(Color.white);

			if (isV) {
				// Example: the selected tab at index 8 uses 8 % 6 = 2, the red repeat and corners,
				// matching the red header band RebuildTabs draws.
				mCenterLabel = new BackgroundLabel(kRepeats[mIndex % kRepeats.length], -1);
				mLeftLabel = new BackgroundLabel(kLeftCorners[mIndex % kLeftCorners.length]);
				mRightLabel = new BackgroundLabel(kRightCorners[mIndex % kRightCorners.length]);
			} else {
				// A tab that is both first and last (a single unselected one) gets rounded corners
				// on both sides.
				mIsFirst = (mIndex == 0);
				mIsLast = (mIndex == mTabs.size() - 1);

				if (mIsFirst) mLeftLabel = new BackgroundLabel(kNormalCornerLeft);
				else mLeftLabel = new BackgroundLabel(kNormalRepeat, 9);

				mCenterLabel = new BackgroundLabel(kNormalRepeat, -1);

				if (mIsLast) mRightLabel = new BackgroundLabel(kNormalCornerRight);
				else mRightLabel = new BackgroundLabel(kNormalRepeat, 9);

			}

			// All three pieces show the hand cursor, including the selected tab, which ignores
			// clicks.
			mLeftLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			mCenterLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			mRightLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

			add(mLeftLabel);
			// The title sits inside the center piece, so its width follows the title text.
			mCenterLabel.add(label, BorderLayout.CENTER);
			add(mCenterLabel);
			add(mRightLabel);

			// One adapter shared by all pieces, so entering any part highlights the whole tab and
			// clicking any part selects it.
			MouseAdapter adapter = new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// Triggers a full rebuild, which discards this Tab and builds a new one that
					// draws as selected.
					SetSelectedIndex(mIndex);
				}
				@Override
				public void mouseEntered(MouseEvent e) {
					// Keeps the rounded corner at the row ends and plain filler elsewhere,
					// mirroring the choice made in BuildPanel.
					if (mIsFirst) mLeftLabel.SetImage(kHoverCornerLeft);
					else mLeftLabel.SetImage(kHoverRepeat);

					mCenterLabel.SetImage(kHoverRepeat);

					if (mIsLast) mRightLabel.SetImage(kHoverCornerRight);
					else mRightLabel.SetImage(kHoverRepeat);
				}
				@Override
				public void mouseExited(MouseEvent e) {
					if (mIsFirst) mLeftLabel.SetImage(kNormalCornerLeft);
					else mLeftLabel.SetImage(kNormalRepeat);

					mCenterLabel.SetImage(kNormalRepeat);

					if (mIsLast) mRightLabel.SetImage(kNormalCornerRight);
					else mRightLabel.SetImage(kNormalRepeat);
				}
			};
			// Only unselected tabs react, so the selected tab neither changes on hover nor
			// re-fires the listener when clicked.
			if (!isV) {
				mLeftLabel.addMouseListener(adapter);
				mCenterLabel.addMouseListener(adapter);
				// The title label gets the adapter too, so clicks and hovers on the text behave
				// the same as on the background.
				label.addMouseListener(adapter);
				mRightLabel.addMouseListener(adapter);
			}
		}
	}

	/**
	 * Fixed demo model with four rows and four columns; only the selected row changes.
	 */
	public static class DemoTableModel implements WTableModel {

		/**
		 * Row that shows the moved-down icon; main's header click listener sets it to a column
		 * number.
		 */
		private int selectedRow = 0;

		public void setSelectedRow(int selectedRow) {
			this.selectedRow = selectedRow;
		}

		/**
		 * Returns 1 only for the last column: with 4 rows, column 3 gives 1 and columns 0 to 2
		 * give 0.
		 */
		public int getColumnAlignment(int column) {
			return column == getRowCount() - 1 ? 1 : 0;
		}

		/**
		 * Also sets the column count, because getColumnCount returns this value.
		 */
		public int getRowCount() {
			return 4;
		}

		/**
		 * Depends on the column only, using the same last-column rule as getColumnAlignment.
		 */
		public int getCellAlignment(int row, int column) {
			return column == getRowCount() - 1 ? 1 : 0;
		}

		public String getColumnName(int column) {
			return "Header " + column;
		}

		public boolean isRowSelectable(int row) {
			return true;
		}

		/**
		 * Exactly one row carries the icon, unless selectedRow is set outside 0..3, in which case
		 * no row does.
		 */
		public Icon getRowIcon(int row) {
			return row == selectedRow ? ResourceIcons.iconMovedDown : null;
		}

		public Object getValueAt(int row, int column) {
			return "Row value [" + row + "," + column + "]";
		}

		/**
		 * Only the first column shows the help icon.
		 */
		public Icon getCellIcon(int row, int column) {
			return column == 0 ? ResourceIcons.iconHelp16 : null;
		}

		public int getRowHeight() {
			return 31;
		}

		// The WTableModel members WTable reads, over the demo's own names above.

		public int getColumnCount() {
			// Reuses the row count, so the table is 4 by 4; changing getRowCount changes both.
			return getRowCount();
		}

		public String getHeaderText(int column) {
			return getColumnName(column);
		}

		public Icon getHeaderIcon(int column) {
			return null;
		}

		/**
		 * Only the first column is marked expandable.
		 */
		public boolean isColumnExpandable(int column) {
			return column == 0;
		}

		public Object getValue(int row, int column) {
			return getValueAt(row, column);
		}

	}
}
