package com.evdevel.ui;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A report view of the main window: a header (the period choice), an options bar and a content
 * component that shows the results of its result view. The view keeps its settings in the
 * project and is told when it becomes the active view.
 */
public abstract class ReportView
{
  private Workspace workspace;

  private boolean   active;

  /**
   * Only stored here; setReloadPending both sets and clears it.
   */
  private boolean   reloadPending;

  public ReportView( Workspace workspace )
  {
    this.workspace = workspace;
  }

  public Workspace getWorkspace()
  {
    return workspace;
  }

  public abstract JPanel getHeaderPanel();

  public abstract JPanel createOptionsPanel();

  public abstract JComponent createContent();

  public abstract void loadSettings();

  public abstract void saveSettings();

  public abstract OutputView getOutputView();

  public abstract ResultView getResultView();

  /** Puts the header panel into the main window and returns it. */
  public abstract JPanel installHeaderPanel();

  /** Puts the content into the main window and returns it. */
  public abstract JComponent installContent();

  /** Puts the options bar into the main window and returns it. */
  public abstract JPanel installOptionsPanel();

  public abstract String getIconPath();

  public abstract ViewContext getViewContext();

  public abstract String getViewName();

  /** Called when the view becomes the active one. */
  public abstract void activate();

  public boolean isActive()
  {
    return active;
  }

  /** Making an inactive view active activates it. */
  public void setActive( boolean val )
  {
    // activate runs only on a change from inactive to active: setting true twice calls it once,
    // and setting false calls nothing.
    boolean wasActive = active;
    active = val;
    if( val && !wasActive )
      activate();
  }

  /** True when the project's data changed and the results must be read again on the next reload. */
  public boolean isReloadPending()
  {
    return reloadPending;
  }

  public void setReloadPending( boolean reloadPending )
  {
    this.reloadPending = reloadPending;
  }
}
