/*
 * A JLabel whose every constructor applies one shared look: a white background, no opaque
 * painting, and a 13-point plain Arial font.
 */
package com.evdevel.ui.tabbedinterface;

import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;

public class WLabel extends JLabel {
  /**
   * One Font object is shared by all WLabels and set by each constructor.
   */
  public static final Font kFont = new Font("Arial", Font.PLAIN, 13);
  public WLabel() {
    SetColors();
  }

  public WLabel(Icon image, int horizontalAlignment) {
    super(image, horizontalAlignment);
    SetColors();
  }

  public WLabel(Icon image) {
    super(image);
    SetColors();
  }

  public WLabel(String text, Icon icon, int horizontalAlignment) {
    super(text, icon, horizontalAlignment);
    SetColors();
  }

  public WLabel(String text, int horizontalAlignment) {
    super(text, horizontalAlignment);
    SetColors();
  }

  public WLabel(String text) {
    super(text);
    SetColors();
  }

  /**
   * Runs last in every constructor so these values replace JLabel's defaults; since the label is
   * not opaque, the white background shows only if a caller later makes it opaque.
   */
  private void SetColors() {
    setBackground(Color.white);
    setOpaque(false);
    setFont(kFont);
  }
}
