/*
 * A modal dialog lets the user reorder a list of items and tick which of them are selected,
 * working on private copies of the caller's order and selection arrays. Build copies the arrays,
 * lays out the list and buttons, and installs a list model that reads mItemOrder directly, so each
 * move action only permutes that array and repaints. The renderer maps each stored item index
 * through mItems for its label and through mSelect for its tick. Clicks near the left edge toggle
 * mSelect, subject to the cannot-select and cannot-deselect index lists. Callers set those
 * restrictions, call Show, which blocks until the dialog is hidden, then read GetOrder and
 * GetSelect.
 */
package com.evdevel.ui;

import com.evdevel.registration.FeatureNotAvailable;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.Messages;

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
import java.util.ResourceBundle;

import javax.swing.AbstractListModel;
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

/**
 *
 *  Select and order items dialog
 *
 */
public class SelectItemsAndOrder extends EscapeDialog {
    /**
     * Bundle keys for the labels, indexed by item index, which is the value stored in mItemOrder.
     */
    private String[] mItems;
    /**
     * Display order: list position i shows item mItemOrder[i]; the move actions and the
     * default-order button rewrite this array in place.
     */
    private int[] mItemOrder;
    /**
     * Order restored by the default-order button, copied element by element, so it must not be
     * longer than mItemOrder.
     */
    private int mDefaultItemOrder[];
    /**
     * Tick state indexed by item index, not by list position, so reordering never needs to touch
     * it.
     */
    private boolean mSelect[];
    /**
     * Item indexes that may not be ticked; null means no restriction.
     */
    private int[] mCannotSelect;
    /**
     * Item indexes that may not be unticked; null means no restriction.
     */
    private int[] mCannotDeselect;

    private JList mList;

    private ResourceBundle mStrBundle;

    private JButton mMoveUp;
    private JButton mMoveDown;
    private JButton mMoveTop;
    private JButton mMoveBottom;
    /**
     * Result returned by Show; Show resets it to kCancel and only the OK handler sets kOK.
     */
    private int mAction;
    public final static int kOK = 0;
    public final static int kCancel = 1;

    /**
     * When true, GetSelect turns an all-unticked result into all-ticked.
     */
    private boolean mCannotDeselectAll = true;

    public SelectItemsAndOrder(JFrame parent, ResourceBundle strBundle, String[] items, int[] itemOrder,
                               boolean[] selList, String title, int[] defaultItemOrder)
    {
        super(parent, title, true);
        mDefaultItemOrder = defaultItemOrder;
        Build(parent,  strBundle, items, itemOrder, selList);
    }

    public SelectItemsAndOrder(JDialog parent, ResourceBundle strBundle, String[] items, int[] itemOrder,
                               boolean[] selList, String title, int[] defaultItemOrder)
    {
        super(parent, title, true);
        mDefaultItemOrder = defaultItemOrder;
        Build(parent,  strBundle, items, itemOrder, selList);
    }

    public void SetCannotDeselectAll(boolean cannotDeselectAll) {
        mCannotDeselectAll = cannotDeselectAll;
    }

    public void SetCannotSelect(int[] cannotSelectIndexes) {
        mCannotSelect = cannotSelectIndexes;
    }

    public void SetCannotDeselect(int[] cannotDeselectIndexes) {
        mCannotDeselect = cannotDeselectIndexes;
    }

    /**
     * Has a side effect: when the index is blocked it shows the FeatureNotAvailable dialog before
     * returning true, so call it only when the user is actually trying to tick.
     */
    private boolean CannotSelect(int index) {
        if (mCannotSelect == null) return false;
        for (int i = 0; i < mCannotSelect.length; ++i) {
            if (mCannotSelect[i] == index) {
                final FeatureNotAvailable featureNotAvailable = new FeatureNotAvailable();
                featureNotAvailable.ShowDialog();
                return true;
            }
        }
        return false;
    }

    /**
     * Pure membership test with no dialog, used by the renderer on every repaint as well as by the
     * click handler.
     */
    private boolean CannotDeselect(int index) {
        if (mCannotDeselect == null) return false;
        for (int i = 0; i < mCannotDeselect.length; ++i) {
            if (mCannotDeselect[i] == index) return true;
        }
        return false;
    }

    /**
     * Returns the internal array itself, so it holds the user's final arrangement after Show
     * returns.
     */
    public int[] GetOrder() {
        return mItemOrder;
    }

    /**
     * If nothing is ticked and mCannotDeselectAll is true, every entry is forced true in mSelect
     * itself; for example {false,false,false} comes back as {true,true,true}.
     */
    public boolean[] GetSelect() {
        if (!mCannotDeselectAll) return mSelect;
        boolean selected = false;
        for (int i = 0; i < mSelect.length; ++i) {
            if (mSelect[i]) {
                selected = true;
                break;
            }
        }
        if (selected) return mSelect;
        for (int i = 0; i < mSelect.length; ++i)
            mSelect[i] = true;
        return mSelect;
    }

    /**
     * The arrays and mStrBundle must be set before BuildDialog and FillList, because the button
     * labels, the model and the renderer read them.
     */
    private void Build(Window parent, ResourceBundle strBundle, String[] items, int[] itemOrder, boolean[] selList) {
        mItems = items;
        BuildArrays(itemOrder, selList);
        mStrBundle = strBundle;
        BuildDialog();
        FillList();
        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * Copies are made so the caller's arrays stay untouched while the user edits; each copy takes
     * the length of its source.
     */
    private void BuildArrays(int[] itemOrder, boolean[] selList) {
        mItemOrder = new int[itemOrder.length];
        for (int i = 0; i < mItemOrder.length; i++) {
            mItemOrder[i] = itemOrder[i];
        }
        mSelect = new boolean[selList.length];
        for (int i = 0; i < mSelect.length; i++) {
            mSelect[i] = selList[i];
        }
    }

    /**
     * The dialog is modal, so setVisible blocks until OK or Cancel hides it. Closing it any other
     * way leaves mAction at kCancel.
     */
    public int Show() {
        mAction = kCancel;
        setVisible(true);
        return mAction;
    }

    /**
     * Grid layout: row 0 is the list spanning four columns and taking all spare space, row 1 holds
     * the default, select-all and deselect-all buttons plus the arrow panel, and row 2 holds OK
     * and Cancel across all four columns.
     */
    private void BuildDialog() {
        JPanel panel = new JPanel();
        getContentPane().add(panel);
        panel.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
        panel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        mList = new JList();
        // Single selection because every move action works on the one index from getSelectedIndex.
        mList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JScrollPane listScroll = new JScrollPane(mList);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.gridwidth = 4;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        panel.add(listScroll, c);

        mList.addMouseListener(new ListClickHandler());

        // Icons are loaded through the system class loader from the classpath.
        URL imageURL = ClassLoader.getSystemResource("com/evdevel/ui/downarrow.png");
        ImageIcon icon = new ImageIcon(imageURL);
        imageURL = ClassLoader.getSystemResource("com/evdevel/ui/uparrow.png");
        ImageIcon icon2 = new ImageIcon(imageURL);
        mMoveUp = new JButton(icon2);
        imageURL = ClassLoader.getSystemResource("com/evdevel/ui/movetoparrow.png");
        ImageIcon icon3 = new ImageIcon(imageURL);
        mMoveTop = new JButton(icon3);
        imageURL = ClassLoader.getSystemResource("com/evdevel/ui/movebottomarrow.png");
        ImageIcon icon4 = new ImageIcon(imageURL);
        mMoveBottom = new JButton(icon4);

        mMoveUp.setIconTextGap(0);
        mMoveTop.addActionListener(new MoveTopAction());
        mMoveBottom.addActionListener(new MoveBottomAction());
        JPanel arrowsButtons = new JPanel(new GridLayout(1,3,8,0));
        mMoveDown = new JButton(icon);
        mMoveDown.setIconTextGap(0);

        JPanel movePanel = new JPanel(new GridLayout(1,2,2,0));
        JPanel movePanel2 = new JPanel(new GridLayout(1,2,2,0));
        movePanel.add(mMoveUp);
        movePanel.add(mMoveDown);
        movePanel2.add(mMoveTop);
        movePanel2.add(mMoveBottom);
        arrowsButtons.add(movePanel);
        arrowsButtons.add(movePanel2);
        mMoveUp.addActionListener(new MoveUpAction());
        mMoveDown.addActionListener(new MoveDownAction());
        arrowsButtons.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));

        JButton defaultOrder = new JButton(Messages.getString(mStrBundle, "default.order"));
        // Only the order is reset; ticks are left alone because mSelect is indexed by item, not by
        // position.
        defaultOrder.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
        		for (int i = 0; i < mDefaultItemOrder.length; i++) {
        		    mItemOrder[i] = mDefaultItemOrder[i];
        		}
        		mList.repaint();
        	}
        });
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.NONE;
        panel.add(defaultOrder,c);


        JButton selectAll = new JButton(Messages.getString(mStrBundle, "sel.all"));
        selectAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
        		// The flag makes the feature notice appear once even when several items are
        		// blocked; blocked items keep their current tick.
        		boolean firstTimeDisplay = true;
        		for (int i = 0; i < mSelect.length; i++) {
        		    boolean found = false;
        		    if (mCannotSelect != null) {
        		        for (int j = 0; j < mCannotSelect.length; ++j) {
        		            if (i == mCannotSelect[j]) {
                                found = true;
        		                if (firstTimeDisplay) {
                                    firstTimeDisplay = false;
                                    final FeatureNotAvailable featureNotAvailable = new FeatureNotAvailable();
                                    featureNotAvailable.ShowDialog();
                                }
        		                break;
                            }
                        }
                    }
        		    if (!found) mSelect[i] = true;
        		}
        		mList.repaint();
        	}
        });
        c.gridx = 1;
        panel.add(selectAll, c);

        JButton deselectAll = new JButton(Messages.getString(mStrBundle, "reports.custom.deselect"));
        deselectAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
        		// Items listed in mCannotDeselect end up ticked and all others unticked; with
        		// mCannotDeselect {0} and three items, mSelect becomes {true,false,false}.
        		for (int i = 0; i < mSelect.length; i++) {
        		    boolean found = false;
        		    if (mCannotDeselect != null) {
        		        for (int j = 0; j < mCannotDeselect.length; ++j) {
        		            if (i == mCannotDeselect[j]) {
                                found = true;
                                break;
                            }
                        }
                    }
        		    mSelect[i] = found;
        		}
        		mList.repaint();
        	}
        });
        c.gridx = 2;
        panel.add(deselectAll, c);

        c.gridx = 3;
        c.gridy = 1;
        panel.add(arrowsButtons, c);

        // Runs here because the four arrow buttons must already exist.
        ResizeButtons();

        JPanel okCancel = new JPanel(new GridLayout(1,2,8,8));
        c.gridx = 0;
        c.gridy = 2;
        // fill is still NONE from row 1, so the OK/Cancel panel keeps its preferred width and sits
        // centred in the row.
        c.weightx = 0.0;
        c.gridwidth = 4;
        panel.add(okCancel, c);

        JButton okButton = new JButton(Messages.getString(mStrBundle, "button.ok"));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
        		mAction = kOK;
        		setVisible(false);
        	}
        });
        okCancel.add(okButton);
        JButton cancelButton = new JButton(AbstractUserInterface.cancelButtonText);
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
        		mAction = kCancel;
        		setVisible(false);
        	}
        });
        okCancel.add(cancelButton);
    }

    private void ResizeButtons() {
        // The fixed 24x22 size is applied only when DisplayUtil asks for it; minimum, maximum and
        // preferred are all set so the layout managers cannot stretch the buttons.
        if (!DisplayUtil.needsFixedButtonSize()) return;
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

    private void FillList() {
        // getSize and getElementAt read mItemOrder live, but no change events are fired, which is
        // why every action that edits the array calls repaint; each element is the item index
        // boxed as an Integer.
        AbstractListModel m = new AbstractListModel() {
            public int getSize() {
                return mItemOrder.length;
            }

            public Object getElementAt(int index) {
                return IntegerUtils.toInteger(mItemOrder[index]);
            }
        };
        mList.setModel(m);
		mList.setCellRenderer(new CellRenderer());
	}

	class MoveUpAction implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			// Swaps the selected entry with the one above and moves the selection with it; order
			// {2,0,1} with position 1 selected becomes {0,2,1}, with position 0 selected.
			int sel = mList.getSelectedIndex();
			if (sel < 0 || sel == 0)
				return;
			int temp = mItemOrder[sel];
			mItemOrder[sel] = mItemOrder[sel-1];
			mItemOrder[sel-1] = temp;
			mList.setSelectedIndex(sel-1);
			mList.ensureIndexIsVisible(sel-1);
			mList.repaint();
		}

	}

	class MoveDownAction implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			// Mirror of MoveUpAction; the last position cannot move down, so it returns.
			int sel = mList.getSelectedIndex();
			if (sel < 0 || sel == mItemOrder.length-1)
				return;
			int temp = mItemOrder[sel];
			mItemOrder[sel] = mItemOrder[sel+1];
			mItemOrder[sel+1] = temp;
			mList.setSelectedIndex(sel+1);
			mList.ensureIndexIsVisible(sel+1);
			mList.repaint();
		}

	}

	class MoveTopAction implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			int sel = mList.getSelectedIndex();
			if (sel < 0 || sel == 0)
				return;
			// Shifts every entry above the selection down by one, then puts the saved entry first;
			// {2,0,1} with position 2 selected becomes {1,2,0}.
			int temp = mItemOrder[sel];
			for (int i = sel-1; i >= 0; i--) {
			    mItemOrder[i+1] = mItemOrder[i];
			}
			mItemOrder[0] = temp;
			mList.setSelectedIndex(0);
			mList.ensureIndexIsVisible(0);
			mList.repaint();
		}

	}

	class MoveBottomAction implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			int sel = mList.getSelectedIndex();
			if (sel < 0 || sel == mItemOrder.length-1)
				return;
			// Shifts every entry below the selection up by one, then puts the saved entry last;
			// {2,0,1} with position 0 selected becomes {0,1,2}.
			int temp = mItemOrder[sel];
			for (int i = sel+1; i < mItemOrder.length; i++) {
			    mItemOrder[i-1] = mItemOrder[i];
			}
			mItemOrder[mItemOrder.length-1] = temp;
			mList.setSelectedIndex(mItemOrder.length-1);
			mList.ensureIndexIsVisible(mItemOrder.length-1);
			mList.repaint();
		}

	}

    /**
     * Renders a row as a checkbox filling a panel; the setters forward to the checkbox, so colours
     * and enabled state show on the checkbox rather than the panel.
     */
    public static class ListItemPanel extends JPanel {
        private final JCheckBox mCheckBox = new JCheckBox();

        public ListItemPanel() {
            setLayout(new BorderLayout());
            add("Center", mCheckBox);
            mCheckBox.setBackground(Color.WHITE);
        }

        public void setText(String str) {
            mCheckBox.setText(str);
        }

        public JCheckBox getCheckBox() {
            return mCheckBox;
        }

        public void setSelected(boolean sel) {
            mCheckBox.setSelected(sel);
        }

        @Override
        public void setEnabled(boolean enabled) {
            mCheckBox.setEnabled(enabled);
        }

        public void SetForeground(Color c) {
            mCheckBox.setForeground(c);
        }
        public void SetBackground(Color c) {
            mCheckBox.setBackground(c);
        }
    }

	/**
	 * One instance is reused for every row; the value it receives is an item index, not a list
	 * position.
	 */
	class CellRenderer extends ListItemPanel implements ListCellRenderer {

		/**
		 * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			Integer valueInt = (Integer)value;
			setText(Messages.getString(mStrBundle, mItems[valueInt.intValue()]));
			if (isSelected) {
				SetBackground(list.getSelectionBackground());
				SetForeground(list.getSelectionForeground());
			} else {
				SetBackground(list.getBackground());
				SetForeground(list.getForeground());
			}
			setSelected(mSelect[valueInt.intValue()]);
			setOpaque(true);
            // Items that cannot be unticked are drawn with a disabled checkbox.
            setEnabled(!CannotDeselect(valueInt));
			return this;
		}

	}

	/**
	 * Treats a click within 20 pixels of the list's left edge as a click on the checkbox; clicks
	 * further right only change the row selection.
	 */
	private class ListClickHandler extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
			if (!mList.isEnabled()) return;
            if (e.getSource() != mList) return;
            // Uses the selected value, relying on the row under the pointer having been selected
            // by the press that preceded the click.
            Object selObject = mList.getSelectedValue();
            if (selObject == null) return;
            Integer index = (Integer)selObject;
            // A blocked untick is ignored silently, before CannotSelect is consulted.
            if (e.getX() <= 20 && CannotDeselect(index)) {
                return;
            }
            // CannotSelect is consulted whether the click would tick or untick, so an item in
            // mCannotSelect shows the notice and keeps its state either way.
            if (e.getX() <= 20 && !CannotSelect(index)) {
                mSelect[index.intValue()] = !mSelect[index.intValue()];
            }
            mList.repaint();
        }
    }
}
