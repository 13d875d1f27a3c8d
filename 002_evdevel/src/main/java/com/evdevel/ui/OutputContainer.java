package com.evdevel.ui;

/**
 * What holds a report view's output (the report tab): it is told to show the output again when
 * the output's selection changes.
 */
public interface OutputContainer
{
  /**
   * Shows the output again; called when its selection changes.
   */
  void showOutput( OutputView output );
}
