/*
 * Builds a drop-down selector styled like WButton: three image pieces around a text label, with
 * the items kept in a Vector alongside the index of the shown one. A press and release on the
 * control builds a JPopupMenu of item panels from a WListRenderer and shows it below; the renderer
 * also writes the chosen item into the label. SetSelectedIndex updates the label, hides the popup
 * and tells the ValueListener. The preferred width grows to fit the widest item added, and
 * disabling the control greys its text and stops all mouse handling.
 */
package com.evdevel.ui.tabbedinterface;

import com.evdevel.ui.AbstractUserInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;

public class WCombo extends AbstractWCombo {
  private ImageIcon mButtonLeftHover;
  private ImageIcon mButtonRightHover;
  private ImageIcon mButtonRepeatHover;
  private ImageIcon mButtonLeftPushed;
  private ImageIcon mButtonRightPushed;
  private ImageIcon mButtonRepeatPushed;
  private ImageIcon mButtonLeft;
  private ImageIcon mButtonRight;
  private ImageIcon mButtonRepeat;

  /**
   * -1 means no item yet; AddItem moves it to 0 on the first add, and RemoveAllItems puts it back
   * to -1.
   */
  private int mSelectedIndex = -1;
  private JPopupMenu mPopupDialog;
  private Vector mListItems;
  private WListRenderer mListRenderer;
  /**
   * Text colour saved by the constructor so that setEnabled(true) can restore it after the grey.
   */
  private Color mForeground;
  /**
   * Width requested by RecomputeMaximumSize, or -1 before any request; that method only ever
   * raises it.
   */
  private int mWidth = -1;

  private boolean mIsMouseOver, mIsPushed = false;
  private JLabel mDescLabel;
  private BackgroundLabel mLeft, mRight, mCenter;
  private ValueListener mChangeListener;
  private static final ImageIcon kLeftNormal, kRightNormal, kRepeatNormal, kLeftHover, kRightHover, kRepeatHover, kLeftPushed, kRightPushed, kRepeatPushed;
  
  static {
    kLeftNormal = AbstractUserInterface.getUiImageIcon("combo-left");
    kRightNormal = AbstractUserInterface.getUiImageIcon("combo-right");
    kRepeatNormal = AbstractUserInterface.getUiImageIcon("combo-repeat");
    kLeftHover = AbstractUserInterface.getUiImageIcon("combo-left");
    kRightHover = AbstractUserInterface.getUiImageIcon("combo-right");
    kRepeatHover = AbstractUserInterface.getUiImageIcon("combo-repeat");
    kLeftPushed = AbstractUserInterface.getUiImageIcon("combo-left");
    kRightPushed = AbstractUserInterface.getUiImageIcon("combo-right");
    kRepeatPushed = AbstractUserInterface.getUiImageIcon("combo-repeat");
  }

  public WCombo() {
    setLayout(new BorderLayout());
    setBackground(Color.white);
    setOpaque(true);

    InitColor();

    mLeft = new BackgroundLabel(mButtonLeft);
    mRight = new BackgroundLabel(mButtonRight);
    mCenter = new BackgroundLabel(mButtonRepeat, -1);

    mDescLabel = new ShadowLabel("");
    mForeground = mDescLabel.getForeground();
    mDescLabel.setFont(mDescLabel.getFont().deriveFont(Font.PLAIN).deriveFont(13f));
    mDescLabel.setOpaque(false);
    mDescLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5), mDescLabel.getBorder()));
    mCenter.add(mDescLabel, BorderLayout.CENTER);

    add(mLeft, BorderLayout.WEST);
    add(mCenter, BorderLayout.CENTER);
    add(mRight, BorderLayout.EAST);

    MouseAdapter listener = new MouseAdapter() {

      public void mouseEntered(MouseEvent e) {
        if (!isEnabled()) return;

        mIsMouseOver = true;
        if (mIsPushed) SetPushed();
        else SetHover();
      }

      public void mouseExited(MouseEvent e) {
        if (!isEnabled()) return;

        mIsMouseOver = false;
        SetNormal();
      }

      public void mousePressed(MouseEvent e) {
        if (!isEnabled()) return;

        mIsPushed = true;
        SetPushed();
      }

      public void mouseReleased(MouseEvent e) {
        if (!isEnabled()) return;

        // The popup opens on release only when the press also landed on this control while it was
        // enabled.
        if (mIsPushed) ShowPopup();
        mIsPushed = false;
        if (mIsMouseOver) SetHover();
        else SetNormal();
      }

      public void mouseClicked(MouseEvent e) {
      }
    };

    mLeft.addMouseListener(listener);
    mRight.addMouseListener(listener);
    mCenter.addMouseListener(listener);
    mDescLabel.addMouseListener(listener);

    mListItems = new Vector();
  }

  public void SetSelectedIndex(int index) {
    SetSelectedIndex(index, true);
  }
  
  /**
   * index must be a valid position: Vector.get throws for -1 or any index past the end, before the
   * popup is hidden or the listener is told. With notify false, the label changes silently.
   */
  public void SetSelectedIndex(int index, boolean notify) {
    mSelectedIndex = index;

    GetListRenderer().setLabelText(mDescLabel, mListItems.get(mSelectedIndex));
    if (mPopupDialog != null)
      mPopupDialog.setVisible(false);

    if (mChangeListener != null && notify)
      mChangeListener.valueChanged(mListItems.get(mSelectedIndex));
  }

  /**
   * An item not in the list gives indexOf -1, which makes SetSelectedIndex throw; matching uses
   * equals.
   */
  public void SetSelectedObject(Object item) {
    SetSelectedIndex(mListItems.indexOf(item));
  }

  /**
   * Returns null for an empty list rather than reading index -1.
   */
  public Object GetSelectedObject() {
    if (mListItems.size() == 0)
      return null;
    return mListItems.get(mSelectedIndex);
  }

  public int GetSelectedIndex() {
    if (mListItems.size() == 0)
      return -1;
    return mSelectedIndex;
  }

  private void ShowPopup() {
    BuildPopupDialog();
    // Placed at x 0 and y equal to the control's height, so the menu's top edge meets the
    // control's bottom edge.
    mPopupDialog.show(this, 0, getHeight());
  }

  /**
   * The first item added becomes the selection and fills the label; later items leave the label
   * alone but may widen the control.
   */
  public void AddItem(Object item) {
    mListItems.add(item);
    if (mSelectedIndex == -1)
      mSelectedIndex = 0;
    if (mListItems.size() == 1)
      GetListRenderer().setLabelText(mDescLabel, item);
    mDescLabel.repaint();

    RecomputeMaximumSize(item.toString());
  }
  
  /**
   * Leaves mSelectedIndex and the width untouched, so inserting at or before the selected position
   * makes the same index point at a different item while the label still shows the old one.
   */
  public void InsertItemAt(Object item, int index) {
    mListItems.insertElementAt(item, index);
  }

  public int GetItemCount() {
    return mListItems.size();
  }

  public void RemoveAllItems() {
    mSelectedIndex = -1;
    mListItems.removeAllElements();
    mDescLabel.setText("");
    mDescLabel.repaint();

    // With empty text the needed width is just the two caps plus 10, which is normally below the
    // current preferred width, so mWidth is kept and the control does not shrink.
    RecomputeMaximumSize("");
  }

  private void RecomputeMaximumSize(String content) {
    // Text width plus both cap widths plus 10 for the label's 5-pixel side padding; for example,
    // text 80 wide with caps of 6 and 18 needs 114.
    int neededWidth = mDescLabel.getFontMetrics(mDescLabel.getFont()).stringWidth(content) + mButtonLeftHover.getIconWidth() + mButtonRightHover.getIconWidth() + 10;
    // The current preferred width already includes mWidth, so the stored width can only grow.
    if (neededWidth > getPreferredSize().width) {
      mWidth = neededWidth;
      this.repaint();
    }
  }

  public Dimension getMinimumSize() {
    // Minimum equals preferred, so layouts never squeeze the control below the width its widest
    // item needs.
    return getPreferredSize();
  }

  public Dimension getPreferredSize() {
    // Takes the larger of the layout's own width and mWidth and keeps the layout's height; a
    // layout width of 90 with mWidth 114 gives 114.
    if (mWidth != -1)
      return new Dimension(Math.max(super.getPreferredSize().width, mWidth), super.getPreferredSize().height);
    return super.getPreferredSize();
  }

  public void SetListRenderer(WListRenderer renderer) {
    mListRenderer = renderer;
  }

  private WListRenderer GetListRenderer() {
    // Created on first use, so SetListRenderer works any time before an item is first shown.
    if (mListRenderer == null)
      mListRenderer = new DefaultWListRenderer();
    return mListRenderer;
  }

  private void BuildPopupDialog() {
    // The menu is made once and reused; each later opening clears it and rebuilds every item
    // panel, so new items appear and the selected flag is current.
    if (mPopupDialog == null) {
      mPopupDialog = new JPopupMenu();
      mPopupDialog.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, new Color(0xCCCCCC)));
    }
    else
      mPopupDialog.removeAll();

    WListRenderer renderer = GetListRenderer();
    for (int i = 0; i < mListItems.size(); i++) {
      // The renderer receives this combo, the item, its index, and true only for the selected one.
      WPanel panel = renderer.createItemPanel(this, mListItems.get(i), i, i == mSelectedIndex);
      mPopupDialog.add(panel);
    }

  }

  private void InitColor() {
    mButtonLeftHover = kLeftHover;
    mButtonRightHover = kRightHover;
    mButtonRepeatHover = kRepeatHover;

    mButtonLeftPushed = kLeftPushed;
    mButtonRightPushed = kRightPushed;
    mButtonRepeatPushed = kRepeatPushed;

    mButtonLeft = kLeftNormal;
    mButtonRight = kRightNormal;
    mButtonRepeat = kRepeatNormal;
  }

  public void SetIcon(Icon icon) {
    mDescLabel.setIcon(icon);
    repaint();
  }

  private void SetHover() {
    mLeft.SetImage(mButtonLeftHover);
    mRight.SetImage(mButtonRightHover);
    mCenter.SetImage(mButtonRepeatHover);
    mLeft.repaint();
    mRight.repaint();
    mCenter.repaint();
    this.repaint();
  }

  private void SetNormal() {
    mLeft.SetImage(mButtonLeft);
    mRight.SetImage(mButtonRight);
    mCenter.SetImage(mButtonRepeat);
    mLeft.repaint();
    mRight.repaint();
    mCenter.repaint();
    this.repaint();
  }

  private void SetPushed() {
    mLeft.SetImage(mButtonLeftPushed);
    mRight.SetImage(mButtonRightPushed);
    mCenter.SetImage(mButtonRepeatPushed);
    mLeft.repaint();
    mRight.repaint();
    mCenter.repaint();
    this.repaint();
  }

  public void setEnabled(boolean enabled) {
    // Recolours the label before the base call; every mouse handler checks isEnabled, so a
    // disabled combo ignores hover and presses.
    if (enabled)
      mDescLabel.setForeground(mForeground);
    else
      mDescLabel.setForeground(Color.LIGHT_GRAY);
    super.setEnabled(enabled);
  }

  public void SetChangeListener(ValueListener mChangeListener) {
    this.mChangeListener = mChangeListener;
  }
}
