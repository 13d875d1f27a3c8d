package com.evdevel.linkmanager.ui.view.linktext;

import com.evdevel.event.DatabaseChangedEvent;
import com.evdevel.linkmanager.ui.MainView;
import com.evdevel.ui.ComparisonOutput;
import com.evdevel.ui.OutputPanelBase;
import com.evdevel.ui.ReportPanel;
import com.evdevel.ui.ViewHost;
import com.evdevel.ui.ViewSettings;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A view of the link text report: a toolbar, an output panel and a comparison header. The view
 * in front is the current view; it takes the link type shared by the main window when it comes
 * to the front and hands it back when it leaves.
 */
public abstract class LinkTextView
{
  protected MainView     hostView;

  protected JPanel       toolbarPanel;

  private boolean        currentView;

  private boolean        tabChanged;

  public LinkTextView( ViewHost parent, ViewSettings settings )
  {
    // The host must be a MainView; any other ViewHost makes the constructor throw
    // ClassCastException.
    this.hostView = (MainView)parent;
  }

  public abstract OutputPanelBase getOutputPanel();

  public abstract JComponent createContent();

  public abstract JPanel createToolbar();

  public abstract void restoreSettings();

  public abstract void storeSettings();

  /** Hands the view's link type to the main window. */
  protected abstract void applyLinkType();

  /** Takes the main window's link type when it differs from the view's. */
  protected abstract void syncLinkType();

  protected abstract boolean isLinkTypeChanged();

  protected abstract void onActivate();

  protected abstract void onDeactivate();

  public abstract void onDataEvent( DatabaseChangedEvent event );

  public abstract void dataChanged( DatabaseChangedEvent event );

  public abstract String getIconPath();

  public abstract String getTitle();

  protected abstract boolean matchesTextFilter( String text );

  protected abstract boolean canExport();

  protected abstract boolean canCompare();

  protected abstract void compare();

  public abstract ComparisonOutput getComparisonOutput();

  public abstract JPanel getHeaderPanel();

  public abstract JPanel createPrintHeader();

  protected abstract boolean isBusy();

  protected abstract ReportPanel getComparisonPanel();

  public abstract ReportPanel getReportPanel();

  public abstract void updateStatus();

  public boolean isCurrentView()
  {
    return currentView;
  }

  /**
   * Brings the view to the front or takes it away. A view coming to the front is marked as a tab
   * change (its output reuses loaded data when only the tab changed), takes the shared link type
   * and is activated; a view leaving hands its link type back.
   */
  public void setCurrentView( boolean current )
  {
    // Setting the state the view already has does nothing, so the link type moves and onActivate
    // or onDeactivate runs only once per change.
    if( current == currentView )
      return;
    currentView = current;
    if( current )
    {
      // Only setTabChanged clears this flag; coming to the front only sets it.
      tabChanged = true;
      // The shared link type is taken before onActivate, so the activation work sees the main
      // window's type.
      syncLinkType();
      onActivate();
      // A comparison starts on activation only when the view is idle and able to compare.
      if( !isBusy() && canCompare() )
        compare();
    }
    else
    {
      // The link type goes back to the main window before the deactivation work runs.
      applyLinkType();
      onDeactivate();
    }
  }

  public boolean isTabChanged()
  {
    return tabChanged;
  }

  public void setTabChanged( boolean tabChanged )
  {
    this.tabChanged = tabChanged;
  }
}
