package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.OutputContainer;
import com.evdevel.ui.OutputView;
import com.evdevel.ui.ReportView;
import com.evdevel.ui.ResultView;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The header of a report view that compares two periods: a combo of the days that hold link
 * counts for the current period and one for the period compared with. A change of either tells
 * the result view to reload.
 */
public class PeriodOutputView implements OutputView
{
  private MainFrame       frame;

  private OutputContainer container;

  private ReportView      view;

  /**
   * An index into the newest-first combo. It is clamped to the last day when fewer days exist.
   */
  private int             currentIndex;

  private ResultView      resultView;

  private PeriodSelector  currentSelector  = new PeriodSelector();

  private PeriodSelector  compareSelector  = new PeriodSelector();

  private JPanel          panel;

  private boolean         initialized      = false;

  /**
   * Off while loadPeriods refills the combos, so clearing and adding items fires no reloads.
   */
  private boolean         listening        = true;

  /**
   * @param currentIndex index of the day first selected as the current period (0 = the newest);
   *          the compared period starts on the day before it
   */
  public PeriodOutputView( MainFrame frame, OutputContainer container, ReportView view,
      int currentIndex )
  {
    this.frame = frame;
    this.container = container;
    this.view = view;
    this.currentIndex = currentIndex;

    ActionListener reload = new ActionListener()
    {
      public void actionPerformed( ActionEvent e )
      {
        // A reload happens only once a result view is set and the report view is active.
        if( listening && resultView != null && PeriodOutputView.this.view.isActive() )
          resultView.onReload();
      }
    };
    currentSelector.addActionListener( reload );
    compareSelector.addActionListener( reload );
  }

  public void setResultView( ResultView resultView )
  {
    this.resultView = resultView;
  }

  public PeriodSelector getCurrentPeriodSelector()
  {
    return currentSelector;
  }

  public PeriodSelector getComparePeriodSelector()
  {
    return compareSelector;
  }

  /** True once the period combos were filled from the project. */
  public boolean isInitialized()
  {
    return initialized;
  }

  public JPanel getPanel()
  {
    if( panel == null )
    {
      FlowLayout layout = new FlowLayout( FlowLayout.LEFT );
      layout.setVgap( 0 );
      panel = new JPanel( layout );
      panel.add( new JLabel( Message.Arg( Application.GetResourceBundle(), "date" ) ) );
      panel.add( currentSelector );
      panel.add( new JLabel( Message.Arg( Application.GetResourceBundle(), "compare.to" ) ) );
      panel.add( compareSelector );
    }
    // The combos are filled on the first getPanel with a project open. After that, only
    // loadPeriods refills them.
    if( !initialized && frame.isProjectOpen() )
      loadPeriods();
    return panel;
  }

  /**
   * Fills both combos with the project's days, newest first, keeping the selected days where
   * they still exist, and shows the output in its container.
   */
  public void loadPeriods()
  {
    // If the read fails, days stays empty. Both combos are then cleared and report the id -1
    // period.
    Vector days = new Vector();
    try
    {
      days = frame.getProject().getUpdateDays();
    }
    catch( SQLite.Exception e )
    {
      AbstractApplication.log( Level.INFO, "Cannot read the update days: " + e.getMessage() );
    }
    // Taken before clearing, so the same days can be selected again.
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
      // Example with 5 days, currentIndex 0 and the old days gone: current is index 0 (newest),
      // compare is index 1. With 1 day, both are index 0.
      if( !currentSelector.select( current ) )
        currentSelector.setSelectedIndex( Math.min( currentIndex, count - 1 ) );
      if( !compareSelector.select( compared ) )
        compareSelector.setSelectedIndex( Math.min( currentSelector.getSelectedIndex() + 1, count - 1 ) );
    }
    listening = true;
    initialized = true;
    container.showOutput( this );
  }

  /** A day of link counts; its id is the julian day the counts are stored under. */
  public static class Period
  {
    private int id;

    public Period( int id )
    {
      this.id = id;
    }

    public int getId()
    {
      return id;
    }

    @Override
    public boolean equals( Object o )
    {
      // Equal by id alone, matching hashCode, so a new Period for the same day selects the old
      // entry.
      return o instanceof Period && ( (Period)o ).id == id;
    }

    @Override
    public int hashCode()
    {
      return id;
    }

    @Override
    public String toString()
    {
      return new JulianDay( id ).toString();
    }
  }

  /** A combo of periods; with none to choose, the selected period is the empty one (id -1). */
  @SuppressWarnings( "serial" )
  public static class PeriodSelector extends JCombo
  {
    /**
     * Returned in place of null when nothing is selected.
     */
    private static final Period NONE = new Period( -1 );

    public Period getSelectedPeriod()
    {
      Object item = getSelectedItem();
      return item instanceof Period ? (Period)item : NONE;
    }

    /**
     * Selects the first equal item. Returns false and leaves the selection as it was when there is
     * none.
     */
    public boolean select( Period period )
    {
      for( int i = 0; i < getItemCount(); i++ )
        if( getItemAt( i ).equals( period ) )
        {
          setSelectedIndex( i );
          return true;
        }
      return false;
    }
  }
}
