package com.evdevel.ui;

import com.evdevel.linkmanager.project.Project;

/**
 * The window that hosts report views: it holds the open project and loads the views' output
 * panels in the background.
 */
public interface ViewHost
{
  /**
   * The open project; isLoaded tells whether one is open.
   */
  Project getProject();

  /** True while a project is open and its data can be shown. */
  boolean isLoaded();

  /** Runs the panel's loadData() off the event thread. */
  void startLoading( OutputPanelBase panel );
}
