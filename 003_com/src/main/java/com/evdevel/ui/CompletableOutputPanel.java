package com.evdevel.ui;

/**
 * Base class for <code>AbstractOutputPanel</code>s that can be marked as
 * completed.
 */
public abstract class CompletableOutputPanel extends AbstractOutputPanel {
  private boolean completed;

  public CompletableOutputPanel(InterfaceContext settingsPanel) {
    super(settingsPanel);    
  }

  public boolean isCompleted() {
    return completed;
  }

  /**
   * The panel's vote: ready once its output is completed.
   */
  public boolean isReady() {
    return isCompleted();
  }

  /**
   * The user asked to go forth: the output is loaded again through the report.
   */
  public void commit() {
    refreshOutput();
  }
  
  /**
   * Hook for subclasses; it does nothing here and is not called from this class.
   */
  public void onComplete() {
    // Nothing to do
  }

  public boolean canComplete() {
    return false;
  }
  
  /**
   * Completion is one-way; nothing in this class clears the flag.
   */
  public void markCompleted() {
    if(!completed) {
      this.completed = true;
    }
  }
}
