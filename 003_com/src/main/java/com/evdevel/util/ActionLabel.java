/*
 * A clickable Swing label that runs the subclass's PerformAction when pressed. It is styled like a
 * link: a hand cursor, dark blue text that turns dark red while the mouse is over it, and by
 * default an underline drawn under the text.
 */
package com.evdevel.util;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

/*
 * A lable on which an action can be performed
 */
public abstract class ActionLabel extends JLabel
{
  private boolean mUnderLine;
  
  public ActionLabel(String aLabel)
  {
    this(aLabel, true);
  }
  
  public ActionLabel(String aLabel, boolean theJustForm)
  {
    super(aLabel);
    mUnderLine = theJustForm;
    addMouseListener(new LabelMouseHandler(this));
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
  }

  /*
   * The action to be performed
   */
  public abstract void PerformAction();
  
  
  /**
   * (non-Javadoc)
   *
   * @see javax.swing.JLabel#paint(java.awt.Graphics)
   */
  public void paint(Graphics g)
  {
    super.paint(g);
    if (mUnderLine)
    {
      Graphics2D g2 = (Graphics2D)g;

      // The underline spans the text width and starts after the icon and its gap when there is an
      // icon. It is drawn at a y equal to one font line height, in the current foreground colour,
      // so it follows the hover colour.
      int nWdth  = getFontMetrics(getFont()).stringWidth(getText());
      int nStart = 0;
      if (getIcon() != null)
        nStart = getIcon().getIconWidth()+getIconTextGap();
      int xx = getFontMetrics(getFont()).getHeight();
      g2.setColor(getForeground());
      g2.drawLine(nStart, xx, nStart + nWdth , xx);
    }
  }
  
  private class LabelMouseHandler extends MouseAdapter
  {
    public LabelMouseHandler(JLabel theLabel)
    {
      mLabel = theLabel;
      mNormalColor = Color.blue.darker();
      mLabel.setForeground(mNormalColor);
      
    }
    public void mousePressed(MouseEvent theEvent)
    {
      // Fires on mouse press rather than on a full click.
      PerformAction();
    }
    
    public void mouseEntered(MouseEvent me)
    {
      mLabel.setForeground(Color.red.darker());
    }
    public void mouseExited(MouseEvent me)
    {
      mLabel.setForeground(mNormalColor);
    }
    
    private JLabel mLabel;
    private Color mNormalColor;
  }
}
