package com.evdevel.ui;

import javax.swing.JPanel;

/**
 * The output of a report view as the main window shows it in the report's tab.
 */
public interface OutputView
{
  /**
   * The panel the main window puts in the report's tab.
   */
  JPanel getPanel();
}
