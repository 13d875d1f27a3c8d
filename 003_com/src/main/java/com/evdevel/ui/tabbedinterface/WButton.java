/*
 * Draws a push button from three image pieces in a BorderLayout: a fixed left cap, a stretched
 * middle holding a bold 13-point text label with an optional icon, and a fixed right cap. One
 * mouse adapter on every piece tracks whether the pointer is over the button and whether it is
 * held down. It swaps all three pieces between normal, hover and pushed images to match. A
 * primary-button click then calls the single registered ActionListener.
 */
package com.evdevel.ui.tabbedinterface;

import com.evdevel.ui.AbstractUserInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class WButton extends WPanel {
  private ImageIcon mButtonLeftHover;
  private ImageIcon mButtonRightHover;
  private ImageIcon mButtonRepeatHover;
  private ImageIcon mButtonLeftPushed;
  private ImageIcon mButtonRightPushed;
  private ImageIcon mButtonRepeatPushed;
  private ImageIcon mButtonLeft;
  private ImageIcon mButtonRight;
  private ImageIcon mButtonRepeat;
  private ActionListener mListener;
  /**
   * Shared by the mouse adapter: mIsMouseOver decides between hover and normal after a release,
   * and mIsPushed makes re-entering while the button is still held show the pushed look again.
   */
  private boolean mIsMouseOver, mIsPushed = false;
  private JLabel mDescLabel;
  private BackgroundLabel mLeft, mRight, mCenter;
  /**
   * Loaded once when the class is initialised and shared by every button; each instance only
   * points at these objects.
   */
  private static final ImageIcon kLeftNormal, kRightNormal, kRepeatNormal, kLeftHover, kRightHover, kRepeatHover, kLeftPushed, kRightPushed, kRepeatPushed;
  
  static {
    kLeftNormal = AbstractUserInterface.getUiImageIcon("small-button-normal-left");
    kRightNormal = AbstractUserInterface.getUiImageIcon("small-button-normal-right");
    kRepeatNormal = AbstractUserInterface.getUiImageIcon("small-button-normal-repeat");
    kLeftHover = AbstractUserInterface.getUiImageIcon("small-button-hover-left");
    kRightHover = AbstractUserInterface.getUiImageIcon("small-button-hover-right");
    kRepeatHover = AbstractUserInterface.getUiImageIcon("small-button-hover-repeat");
    kLeftPushed = AbstractUserInterface.getUiImageIcon("small-button-pushed-left");
    kRightPushed = AbstractUserInterface.getUiImageIcon("small-button-pushed-right");
    kRepeatPushed = AbstractUserInterface.getUiImageIcon("small-button-pushed-repeat");
  }
  
  public WButton(String desc) {
    this(desc, null);
  }
  
  public WButton(String desc, Icon icon) {
    super(new BorderLayout());
    
    this.setBackground(Color.white);
    
    // Must run before the BackgroundLabels below are built, because they take their first images
    // from the instance fields that InitColor fills.
    InitColor();
    
    mLeft = new BackgroundLabel(mButtonLeft);
    mRight = new BackgroundLabel(mButtonRight);
    mCenter = new BackgroundLabel(mButtonRepeat, -1);
    
    mDescLabel = new ShadowLabel(desc);
    mDescLabel.setHorizontalAlignment(JLabel.CENTER);
    mDescLabel.setFont(mDescLabel.getFont().deriveFont(Font.BOLD).deriveFont(13f));
    mDescLabel.setOpaque(false);
    if (icon != null)
      mDescLabel.setIcon(icon);
    // Wraps whatever border the label already has in 5 pixels of empty space on the left and
    // right.
    mDescLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5), mDescLabel.getBorder()));
    mCenter.add(mDescLabel, BorderLayout.CENTER);
    
    add(mLeft, BorderLayout.WEST);
    add(mCenter, BorderLayout.CENTER);
    add(mRight, BorderLayout.EAST);
    
    // The same adapter goes on every piece so they all share the state fields; moving the pointer
    // from one piece to another fires an exit then an enter, which briefly shows the normal look
    // before hover returns.
    MouseAdapter listener = new MouseAdapter() {

      public void mouseEntered(MouseEvent e) {
        mIsMouseOver = true;
        if (mIsPushed)
          SetPushed();
        else
          SetHover();
      }

      public void mouseExited(MouseEvent e) {
        mIsMouseOver = false;
        SetNormal();
      }

      public void mousePressed(MouseEvent e) {
        mIsPushed = true;
        SetPushed();
      }

      public void mouseReleased(MouseEvent e) {
        mIsPushed = false;
        if (mIsMouseOver) SetHover();
        else SetNormal();
      }

      public void mouseClicked(MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON1) {
          // Only the primary button fires, and the listener receives null instead of an
          // ActionEvent, so it must not read its argument.
          if (mListener != null)
            mListener.actionPerformed(null);
        }
      }
    };
    
    mLeft.addMouseListener(listener);
    mRight.addMouseListener(listener);
    mCenter.addMouseListener(listener);
    mDescLabel.addMouseListener(listener);

    repaint();
  }

  /**
   * The null checks are needed because WPanel's constructor calls setBackground, which repaints
   * before the three pieces have been created.
   */
  public void repaint() {
    if (mLeft != null)
      mLeft.repaint();
    if (mRight != null)
      mRight.repaint();
    if (mCenter != null)
      mCenter.repaint();
    super.repaint();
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

  /**
   * Only one listener is kept; a later call replaces the earlier one, and passing null turns
   * clicks into no-ops.
   */
  public void SetActionListener(ActionListener listener) {
    mListener = listener;
  }
  
  private void SetHover() {
    mLeft.SetImage(mButtonLeftHover);
    mRight.SetImage(mButtonRightHover);
    mCenter.SetImage(mButtonRepeatHover);
    repaint();
  }
  
  private void SetNormal() {
    mLeft.SetImage(mButtonLeft);
    mRight.SetImage(mButtonRight);
    mCenter.SetImage(mButtonRepeat);
    repaint();
  }
  
  private void SetPushed() {
    mLeft.SetImage(mButtonLeftPushed);
    mRight.SetImage(mButtonRightPushed);
    mCenter.SetImage(mButtonRepeatPushed);
    repaint();
  }

}
