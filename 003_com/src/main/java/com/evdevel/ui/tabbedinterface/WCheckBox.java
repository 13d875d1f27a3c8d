/*
 * Shows a text label with a checked or unchecked image as its icon and toggles it on
 * primary-button clicks, notifying one ChangeListener after each toggle. While the pointer is over
 * an unchecked box, it shows a hover image instead.
 */
package com.evdevel.ui.tabbedinterface;

import com.evdevel.ui.AbstractUserInterface;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class WCheckBox extends WLabel {
  /**
   * mChecked starts false and mEnabled true; mEnabled only gates the mouse handlers below and
   * leaves Swing's own enabled state and look unchanged.
   */
  private boolean mChecked, mEnabled = true;
  private ChangeListener mListener;
  
  private static final ImageIcon kChecked, kUnchecked, kUncheckedHover;
  static {
    kChecked = AbstractUserInterface.getUiImageIcon("checked");
    kUnchecked = AbstractUserInterface.getUiImageIcon("unchecked");
    kUncheckedHover = AbstractUserInterface.getUiImageIcon("unchecked-hover");
  }
  
  public WCheckBox(String desc, boolean checked) {
    super(desc);
    mChecked = checked;
    setIcon(mChecked ? kChecked : kUnchecked);
    
    addMouseListener(new MouseAdapter() {
      
      public void mouseClicked(MouseEvent e) {
        
        if(!mEnabled)
          return;
        
        if (e.getButton() == MouseEvent.BUTTON1) {
          // The new state is set before the listener runs, so calling GetSelected inside
          // stateChanged returns the toggled value.
          SetSelected(!mChecked);
          if (mListener != null)
            mListener.stateChanged(new ChangeEvent(WCheckBox.this));
        }
      }

      public void mouseEntered(MouseEvent e) {
        
        if(!mEnabled)
          return;
        
        // A checked box keeps its checked image on hover, so only unchecked boxes change.
        if (mChecked) return;
        setIcon(kUncheckedHover);
      }

      public void mouseExited(MouseEvent e) {
        
        if(!mEnabled)
          return;
        
        if (mChecked) return;
        setIcon(kUnchecked);
      }

    });
  }
  
  public WCheckBox(String desc) {
    this(desc, false);
  }

  public boolean GetSelected() {
    return mChecked;
  }

  /**
   * Changing the state from code fires no ChangeListener, since only clicks do; unchecking sets
   * the plain image even if the pointer is still over the box.
   */
  public void SetSelected(boolean selectd) {
    mChecked = selectd;
    setIcon(mChecked ? kChecked : kUnchecked);
  }

  public void SetChangeListener(ChangeListener listener) {
    mListener = listener;
  }

  public void SetEnabled(boolean enable) {
    this.mEnabled = enable;
  }
  
}
