package com.evdevel.linkmanager.ui;

import com.evdevel.event.DatabaseChangedEvent;
import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.PeriodOutputView.Period;
import com.evdevel.linkmanager.ui.PeriodOutputView.PeriodSelector;
import com.evdevel.linkmanager.ui.view.linktext.LinkTextView;
import com.evdevel.search.SearchCriteria;
import com.evdevel.ui.ComparisonOutput;
import com.evdevel.ui.OutputPanelBase;
import com.evdevel.ui.ReportPanel;
import com.evdevel.ui.ViewHost;
import com.evdevel.ui.ViewTabs;
import com.evdevel.util.Message;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The comparison header of a link view: the day of the current link data and the day it is
 * compared with, chosen from the days the project holds link data for. A change of either day
 * makes the view's output panel compare again.
 */
public class ComparisonView extends ReportPanel implements ComparisonOutput
{
  private LinkTextView    view;

  /**
   * An index into the newest-first list. With days d3, d2, d1 and an offset of 1, d2 is compared.
   * It is capped at the oldest day.
   */
  private int             compareOffset;

  private OutputPanelBase outputPanel;

  private PeriodSelector  currentSelector = new PeriodSelector();

  private PeriodSelector  compareSelector = new PeriodSelector();

  private JPanel          headerPanel;

  private boolean         periodsLoaded   = false;

  /**
   * Cleared while the combos are refilled, so the events from removeAllItems and addItem start no
   * comparison on half-filled lists.
   */
  private boolean         listening       = true;

  /**
   * Guards against a selector event during onDataChanged starting a nested comparison.
   */
  private boolean         comparing       = false;

  /**
   * @param compareOffset how many days before the current (newest) day the compared day starts
   */
  public ComparisonView( ViewHost parent, ViewTabs viewTabs, LinkTextView view, int compareOffset )
  {
    super( parent );
    this.view = view;
    this.compareOffset = compareOffset;

    ActionListener listener = new ActionListener()
    {
      public void actionPerformed( ActionEvent e )
      {
        if( listening && canCompare() )
          compare();
      }
    };
    currentSelector.addActionListener( listener );
    compareSelector.addActionListener( listener );
  }

  public void setOutputPanel( OutputPanelBase outputPanel )
  {
    this.outputPanel = outputPanel;
  }

  public JPanel getHeaderPanel()
  {
    if( headerPanel == null )
    {
      FlowLayout layout = new FlowLayout( FlowLayout.LEFT );
      layout.setVgap( 0 );
      headerPanel = new JPanel( layout );
      headerPanel.add( new JLabel( Message.Arg( Application.GetResourceBundle(), "date" ) ) );
      headerPanel.add( currentSelector );
      headerPanel.add( new JLabel( Message.Arg( Application.GetResourceBundle(), "compare.to" ) ) );
      headerPanel.add( compareSelector );
    }
    // The days can only be read once the owner has loaded its project. Until then, each call tries
    // again.
    if( !periodsLoaded && getOwner().isLoaded() )
      loadPeriods();
    return headerPanel;
  }

  /** Fills both day combos from the project, keeping the chosen days where they still exist. */
  private void loadPeriods()
  {
    Vector days = new Vector();
    try
    {
      // If reading fails, the combos are left empty.
      days = getOwner().getProject().getUpdateDays();
    }
    catch( SQLite.Exception e )
    {
      AbstractApplication.log( Level.INFO, "Cannot read the update days: " + e.getMessage() );
    }
    // Read before the combos are cleared, so the same days can be chosen again.
    Period current = currentSelector.getSelectedPeriod();
    Period compared = compareSelector.getSelectedPeriod();

    listening = false;
    currentSelector.removeAllItems();
    compareSelector.removeAllItems();
    // the project lists its days oldest first; the combos show the newest first
    for( int i = days.size() - 1; i >= 0; i-- )
    {
      int day = ( (Integer)days.get( i ) ).intValue();
      currentSelector.addItem( new Period( day ) );
      compareSelector.addItem( new Period( day ) );
    }
    int count = currentSelector.getItemCount();
    if( count > 0 )
    {
      // select fails when the day no longer exists; the newest day is taken instead.
      if( !currentSelector.select( current ) )
        currentSelector.setSelectedIndex( 0 );
      if( !compareSelector.select( compared ) )
        compareSelector.setSelectedIndex( Math.min( compareOffset, count - 1 ) );
    }
    listening = true;
    // Also set after a failed read, with empty combos.
    periodsLoaded = true;
  }

  /** Ready once the days are known. */
  @Override
  public boolean isReady()
  {
    return periodsLoaded;
  }

  /** A comparison can start when the days are known, the view is in front and nothing runs. */
  public boolean canCompare()
  {
    return periodsLoaded && outputPanel != null && view.isCurrentView() && !isComparing();
  }

  /** Makes the output panel compare the two chosen days. */
  public void compare()
  {
    comparing = true;
    try
    {
      outputPanel.onDataChanged();
    }
    finally
    {
      // Reset in finally, so an exception from onDataChanged does not block later comparisons.
      comparing = false;
    }
  }

  public boolean isComparing()
  {
    return comparing;
  }

  /** The project's link data changed: the days are read again and the view compares again. */
  public void dataChanged( DatabaseChangedEvent event )
  {
    // If the owner is not loaded, canCompare stays false until getHeaderPanel loads the days.
    periodsLoaded = false;
    if( getOwner().isLoaded() )
      loadPeriods();
    if( canCompare() )
      compare();
  }

  public SearchCriteria getCurrentCriteria()
  {
    return criteriaFor( currentSelector );
  }

  public SearchCriteria getComparedCriteria()
  {
    return criteriaFor( compareSelector );
  }

  private SearchCriteria criteriaFor( PeriodSelector selector )
  {
    Project project = getOwner().getProject();
    // Needs a selected day. Empty combos have none.
    return new SearchCriteria( project, selector.getSelectedPeriod().getId() );
  }
}
