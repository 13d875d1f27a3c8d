package com.evdevel.ui;

import com.evdevel.linkmanager.project.Project;

/**
 * The window a report view works in: it holds the open project, loads the views' results from
 * the project database and shows their output.
 */
public interface Workspace
{
  /**
   * The project whose database ResultView.load reads its results from.
   */
  Project getProject();

  boolean isProjectOpen();

  /** Runs the result view's load() off the event thread. */
  void loadResults( ResultView view );

  /** Shows the output view's panel as the content of the current report. */
  void showOutput( OutputView output );
}
