/*
 * Runs a modal dialog that lets the user tick report columns and reorder them, then hands back the
 * new order. The constructor replaces each passed entry with its parent and sorts those by child
 * index, so previously chosen columns come first. The vector mColumns is both the list data and
 * the result, and every button edits it or its entries, then refreshes the list. Show blocks until
 * OK or Cancel hides the dialog. On OK it renumbers child indices so that ticked entries are
 * counted in list order and unticked ones get -1, then returns the vector as an array; any other
 * way of closing returns null.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

public class SelectColumns extends EscapeDialog {
	private JList mList;
	private JButton mMoveUp;
	private JButton mMoveDown;
	private JButton mMoveTop;
	private JButton mMoveBottom;
	/**
	 * Only the OK button sets kOK, so closing the dialog any other way leaves kCancel and makes
	 * Show return null.
	 */
	private int mAction = kCancel;
	/**
	 * Parent entries of the passed columns, in display order; the JList is given this vector
	 * through setListData, so each reorder calls setListData again to refresh it.
	 */
	private Vector mColumns;

	public static final int kOK = 0;
	public static final int kCancel = 1;

	/**
	 * cols must not be null, and every entry needs a parent, because the comparator used in
	 * sorting reads child indices from the parents.
	 */
	public SelectColumns(JFrame f, String title, AbstractTreeEntry[] cols) {
		super(f, title, true);
		mColumns = GetVectorFromArray(cols);
		Build(f);
	}

	public SelectColumns(JDialog d, String title, AbstractTreeEntry[] cols) {
		super(d, title, true);
		mColumns = GetVectorFromArray(cols);
		Build(d);
	}

	/**
	 * BuildDialog must run before FillList, which uses the list it creates, and pack must run
	 * before setLocationRelativeTo so the dialog has its final size when it is centred on the
	 * owner.
	 */
	private void Build(Window w) {
		BuildDialog();
		FillList();
		pack();
		setLocationRelativeTo(w);
	}

	/**
	 * setVisible blocks on this modal dialog until a button hides it; the returned array holds the
	 * parent entries, not the objects passed to the constructor.
	 */
	public AbstractTreeEntry[] Show() {
		setVisible(true);
		if (mAction != kOK)
			return null;

		ComputeIndices();

		return GetArrayFromVector(mColumns);
	}

	private void BuildDialog() {
		JPanel mainPanel = new JPanel();
		getContentPane().add(mainPanel);

		mainPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		mainPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		mList = new JList();
		mList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		JScrollPane pane = new JScrollPane(mList);
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1.0;
		gbc.gridwidth = 4;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;

		mainPanel.add(pane, gbc);

		mList.addMouseListener(new CheckToggleListener());

		URL uri = ClassLoader.getSystemResource("com/evdevel/ui/images/downarrow.png");
		ImageIcon downArrow = new ImageIcon(uri);

		URL uriu = ClassLoader.getSystemResource("com/evdevel/ui/images/uparrow.png");
		ImageIcon upArrow = new ImageIcon(uriu);
		mMoveUp = new JButton(upArrow);

		URL uriut = ClassLoader
				.getSystemResource("com/evdevel/ui/images/movetoparrow.png");
		ImageIcon upTop = new ImageIcon(uriut);
		mMoveTop = new JButton(upTop);

		URL uribt = ClassLoader
				.getSystemResource("com/evdevel/ui/images/movebottomarrow.png");
		ImageIcon upBottom = new ImageIcon(uribt);
		mMoveBottom = new JButton(upBottom);

		mMoveUp.setIconTextGap(0);
		mMoveTop.addActionListener(new MoveToTopListener());
		mMoveBottom.addActionListener(new MoveToBottomListener());

		JPanel p2 = new JPanel(new GridLayout(1, 3, 8, 0));

		mMoveDown = new JButton(downArrow);
		mMoveDown.setIconTextGap(0);

		JPanel jp1 = new JPanel(new GridLayout(1, 2, 2, 0));
		JPanel jp2 = new JPanel(new GridLayout(1, 2, 2, 0));

		jp1.add(mMoveUp);
		jp1.add(mMoveDown);

		jp2.add(mMoveTop);
		jp2.add(mMoveBottom);

		p2.add(jp1);
		p2.add(jp2);

		mMoveUp.addActionListener(new MoveUpListener());
		mMoveDown.addActionListener(new MoveDownListener());
		p2.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

		JButton defaultOrderBtn = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "default.order"));

		// Copies each entry's own index into its child index and sorts by that index, restoring
		// the original column order; tick states are left unchanged.
		defaultOrderBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (int i = 0; i < mColumns.size(); i++) {
					AbstractTreeEntry entry = (AbstractTreeEntry) mColumns
							.get(i);
					entry.setChildIndex(entry.getIndex());
				}

				Collections.sort(mColumns, new ColumnComparator(true));
				mList.setListData(mColumns);
				mList.repaint();
			}
		});

		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weighty = 0.f;
		gbc.fill = GridBagConstraints.NONE;

		mainPanel.add(defaultOrderBtn, gbc);

		JButton selAllBtn = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "sel.all"));
		selAllBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (int i = 0; i < mColumns.size(); i++) {
					AbstractTreeEntry entry = (AbstractTreeEntry) mColumns
							.get(i);
					entry.setSelected(true);
				}
				mList.repaint();
			}
		});

		gbc.gridx = 1;
		mainPanel.add(selAllBtn, gbc);

		JButton deselectBtn = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "reports.custom.deselect"));
		// Only expandable entries are unticked; the others stay ticked, and the renderer shows
		// their check boxes disabled.
		deselectBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (int i = 0; i < mColumns.size(); i++) {
					AbstractTreeEntry entry = (AbstractTreeEntry) mColumns
							.get(i);
					if (entry.isExpandable())
						entry.setSelected(false);
				}
				mList.repaint();
			}
		});

		gbc.gridx = 2;
		mainPanel.add(deselectBtn, gbc);

		gbc.gridx = 3;
		gbc.gridy = 1;

		mainPanel.add(p2, gbc);

		// Needs all four arrow buttons to exist, so it runs after they are built.
		ResizeButtons();

		JPanel p = new JPanel(new GridLayout(1, 2, 8, 8));

		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.weightx = 0;
		gbc.gridwidth = 4;

		mainPanel.add(p, gbc);

		JButton okButton = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "button.ok"));

		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// mAction is set before hiding, so Show sees kOK as soon as setVisible returns.
				mAction = kOK;
				setVisible(false);
				ComputeIndices();
			}
		});

		p.add(okButton);

		JButton cancelButton = new JButton(AbstractUserInterface.cancelLabel);
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mAction = kCancel;
				setVisible(false);
			}
		});

		p.add(cancelButton);
	}

	/**
	 * With sortByOrder it sorts by each entry's own index; otherwise it sorts by child index,
	 * mapping -1 to 100 so unticked entries come after ticked ones. For example, child indices 2,
	 * -1, 0 sort as 0, 2, -1. Collections.sort is stable, so unticked entries keep their relative
	 * order.
	 */
	public static class ColumnComparator implements Comparator {
		private boolean sortByOrder;

		public ColumnComparator(boolean sortbyOrder) {
			this.sortByOrder = sortbyOrder;
		}

		public int compare(Object obj1, Object obj2) {
			AbstractTreeEntry entry1 = (AbstractTreeEntry) obj1;
			AbstractTreeEntry entry2 = (AbstractTreeEntry) obj2;

			if (sortByOrder)
				return entry1.getIndex() - entry2.getIndex();
			else {
				int index1 = entry1.getChildIndex();
				int index2 = entry2.getChildIndex();

				if (index1 == -1)
					index1 = 100;
				if (index2 == -1)
					index2 = 100;

				return index1 - index2;
			}
		}
	}

	/**
	 * Numbers ticked entries consecutively in current list order and gives unticked ones -1; for
	 * example, ticked, unticked, ticked become 0, -1, 1.
	 */
	public void ComputeIndices() {
		int currentIndex = 0;
		for (int i = 0; i < mColumns.size(); i++) {
			AbstractTreeEntry entry = (AbstractTreeEntry) mColumns.get(i);
			if (entry.isSelected())
				entry.setChildIndex(currentIndex++);
			else
				entry.setChildIndex(-1);
		}
	}

	private void ResizeButtons() {

		// Only on Windows, each arrow button is fixed at 24 by 22 pixels.
		if (OsDetector.isWindows()) {
			mMoveUp.setMinimumSize(new Dimension(24, 22));
			mMoveUp.setMaximumSize(new Dimension(24, 22));
			mMoveUp.setPreferredSize(new Dimension(24, 22));
			mMoveUp.setSize(new Dimension(24, 22));

			mMoveDown.setMinimumSize(new Dimension(24, 22));
			mMoveDown.setMaximumSize(new Dimension(24, 22));
			mMoveDown.setPreferredSize(new Dimension(24, 22));
			mMoveDown.setSize(new Dimension(24, 22));

			mMoveTop.setMinimumSize(new Dimension(24, 22));
			mMoveTop.setMaximumSize(new Dimension(24, 22));
			mMoveTop.setPreferredSize(new Dimension(24, 22));
			mMoveTop.setSize(new Dimension(24, 22));

			mMoveBottom.setMinimumSize(new Dimension(24, 22));
			mMoveBottom.setMaximumSize(new Dimension(24, 22));
			mMoveBottom.setPreferredSize(new Dimension(24, 22));
			mMoveBottom.setSize(new Dimension(24, 22));
		}
	}

	private void FillList() {
		mList.setListData(mColumns);
		mList.setCellRenderer(new CellRenderer());
	}

	/**
	 * Collects the parent of each item rather than the item itself, then orders them by child
	 * index.
	 */
	private Vector GetVectorFromArray(AbstractTreeEntry[] items) {
		Vector vc = new Vector();

		for (int i = 0; i < items.length; i++) {
			vc.add(items[i].getParent());
		}
		Collections.sort(vc, new ColumnComparator(false));
		return vc;
	}

	private AbstractTreeEntry[] GetArrayFromVector(Vector vc) {
		AbstractTreeEntry[] columns = new AbstractTreeEntry[vc.size()];
		for (int i = 0; i < columns.length; i++) {
			columns[i] = (AbstractTreeEntry) vc.get(i);
		}
		return columns;
	}

	class MoveToTopListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			int index = mList.getSelectedIndex();
			// Nothing happens when no row is selected or the row is already first.
			if (index < 0 || index == 0)
				return;

			AbstractTreeEntry entry = (AbstractTreeEntry) mColumns
					.remove(index);
			mColumns.insertElementAt(entry, 0);
			// A move to the top shifts every row in between, so all indices are recomputed rather
			// than swapped.
			ComputeIndices();
			mList.setListData(mColumns);
			mList.setSelectedIndex(0);
			mList.ensureIndexIsVisible(0);
			mList.repaint();
		}
	}

	class MoveToBottomListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			int index = mList.getSelectedIndex();
			// Nothing happens when no row is selected or the row is already last.
			if (index < 0 || index == mColumns.size() - 1)
				return;

			AbstractTreeEntry entry = (AbstractTreeEntry) mColumns
					.remove(index);
			mColumns.add(entry);

			ComputeIndices();
			mList.setListData(mColumns);
			mList.setSelectedIndex(mColumns.size() - 1);
			mList.ensureIndexIsVisible(mColumns.size() - 1);
			mList.repaint();
		}
	}

	class MoveDownListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			int index = mList.getSelectedIndex();
			// Same guard as move-to-bottom; the check on size minus one also keeps index plus one
			// in range.
			if (index < 0 || index == mColumns.size() - 1)
				return;

			AbstractTreeEntry entry1 = (AbstractTreeEntry) mColumns.get(index);
			AbstractTreeEntry entry2 = (AbstractTreeEntry) mColumns
					.get(index + 1);
			// Only the two neighbours trade child indices and positions; the final numbering is
			// set by ComputeIndices when OK is pressed.
			int temp = entry1.getChildIndex();
			entry1.setChildIndex(entry2.getChildIndex());
			entry2.setChildIndex(temp);

			Collections.swap(mColumns, index, index + 1);
			mList.setListData(mColumns);
			mList.setSelectedIndex(index + 1);
			mList.ensureIndexIsVisible(index + 1);
			mList.repaint();
		}
	}

	class MoveUpListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			int index = mList.getSelectedIndex();
			// Same guard as move-to-top; rejecting index 0 keeps index minus one in range.
			if (index < 0 || index == 0)
				return;

			AbstractTreeEntry entry1 = (AbstractTreeEntry) mColumns.get(index);
			AbstractTreeEntry entry2 = (AbstractTreeEntry) mColumns
					.get(index - 1);
			int temp = entry1.getChildIndex();
			entry1.setChildIndex(entry2.getChildIndex());
			entry2.setChildIndex(temp);

			Collections.swap(mColumns, index, index - 1);

			mList.setListData(mColumns);
			mList.setSelectedIndex(index - 1);
			mList.ensureIndexIsVisible(index - 1);
			mList.repaint();
		}
	}

	/**
	 * One check box fills the panel; the capitalized SetForeground and SetBackground colour the
	 * check box rather than the panel.
	 */
	public static class ListItemPanel extends JPanel {
		private final JCheckBox mCheckBox;

		public ListItemPanel() {
			mCheckBox = new JCheckBox();

			setLayout(new BorderLayout());
			add("Center", mCheckBox);

			mCheckBox.setBackground(Color.WHITE);
			mCheckBox.setOpaque(true);
		}

		public void setText(String label) {
			mCheckBox.setText(label);
		}

		public JCheckBox getCheckBox() {
			return mCheckBox;
		}

		public void setSelected(boolean b) {
			mCheckBox.setSelected(b);
		}

		public void setEnabled(boolean b) {
			mCheckBox.setEnabled(b);
		}

		public void SetForeground(Color col) {
			mCheckBox.setForeground(col);
		}

		public void SetBackground(Color col) {
			mCheckBox.setBackground(col);
		}
	}

	/**
	 * Toggles a tick only when the left button is pressed and released with the same entry
	 * selected, so a drag to another row changes nothing.
	 */
	private class CheckToggleListener extends MouseAdapter {
		private AbstractTreeEntry pressedItem = null;

		public void mousePressed(MouseEvent e) {
			if (e.getButton() != MouseEvent.BUTTON1)
				return;
			if (!mList.isEnabled())
				return;

			if (e.getSource() == mList) {
				Object item = mList.getSelectedValue();
				if (item == null)
					return;

				pressedItem = (AbstractTreeEntry) item;
			}
		}

		public void mouseReleased(MouseEvent e) {
			if (e.getButton() != MouseEvent.BUTTON1)
				return;
			if (!mList.isEnabled())
				return;

			if (e.getSource() == mList) {
				Object item = mList.getSelectedValue();
				if (item == null || pressedItem == null)
					return;

				AbstractTreeEntry selItem = (AbstractTreeEntry) item;

				if (pressedItem == selItem) // the same
				{
					// Only a release within 20 pixels of the left edge, roughly the check box
					// area, toggles the tick, and only for expandable entries.
					if (e.getX() <= 20 && pressedItem.isExpandable()) {
						pressedItem.setSelected(!pressedItem.isSelected());
					}
					mList.repaint();
				}
			}

			// Cleared after every left-button release that gets past the enabled check, so an old
			// press never pairs with a later release.
			pressedItem = null;
		}
	}

	/**
	 * One instance paints every row, so each call resets text, colours, tick and enabled state to
	 * avoid carrying values over from the previous row.
	 */
	class CellRenderer extends ListItemPanel implements ListCellRenderer {
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			AbstractTreeEntry entry = (AbstractTreeEntry) value;
			setText(entry.getName());

			if (isSelected) {
				SetBackground(list.getSelectionBackground());
				SetForeground(list.getSelectionForeground());
			} else {
				SetBackground(list.getBackground());
				SetForeground(list.getForeground());
			}

			setSelected(entry.isSelected());
			// Non-expandable entries get a disabled check box, matching the listener and the
			// Deselect button, which never untick them.
			setEnabled(entry.isExpandable());
			setOpaque(true);
			return this;
		}
	}
}
