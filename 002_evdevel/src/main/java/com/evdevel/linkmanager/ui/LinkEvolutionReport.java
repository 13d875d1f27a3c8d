/*
 * Lets the user pick two days and shows the pages linking to the project that are new, lost or
 * kept between them, with a count of each. createOptionsPanel builds the two day combos and a
 * summary label above the referrers view, then calls refresh. refresh reads the days in a
 * background loader and fills both combos, then calls loadReferrers. loadReferrers reads the rows
 * for the chosen pair in a second loader and shows them with the counts. The listening flag tells
 * a refill of the combos apart from a choice made by the user.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.PeriodOutputView.Period;
import com.evdevel.linkmanager.ui.PeriodOutputView.PeriodSelector;
import com.evdevel.util.Message;
import com.evdevel.linkmanager.Application;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The link evolution report tab: how the pages linking to the project's domains changed from one
 * day to another (the referrers view: new, lost and kept linking pages), with the count of each.
 */
public class LinkEvolutionReport extends LinkReportTab
{
    private ReferrersView referrersView;

    private PeriodSelector currentSelector;

    private PeriodSelector compareSelector;

    private JLabel summary;

    /**
     * False while show() refills the combos, so the action events fired by removeAllItems, addItem
     * and select start no reads; loadReferrers then runs once after the refill.
     */
    private boolean listening = true;

    public LinkEvolutionReport( Project project )
    {
        super( project, 1, "analyze.link.evolution", "analyze.link.evolution.desc", "com/evdevel/ui/reports16.png" );
        referrersView = new ReferrersView( project );
    }

    /** The referrers view (its menu actions are offered in the Update menu). */
    public ReferrersView getReferrersView()
    {
        return referrersView;
    }

    @Override
    protected JPanel createOptionsPanel()
    {
        JPanel panel = new JPanel( new BorderLayout() );
        JPanel top = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
        currentSelector = new PeriodSelector();
        compareSelector = new PeriodSelector();
        top.add( new JLabel( text( "date" ) ) );
        top.add( currentSelector );
        top.add( new JLabel( text( "compare.to" ) ) );
        top.add( compareSelector );
        summary = new JLabel();
        top.add( summary );
        panel.add( top, BorderLayout.NORTH );
        // Registering the table lets the base class's setScale resize its font and row height when
        // the view is zoomed.
        addTable( referrersView.getTable() );
        panel.add( referrersView, BorderLayout.CENTER );

        ActionListener reload = new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                if( listening )
                    loadReferrers();
            }
        };
        currentSelector.addActionListener( reload );
        compareSelector.addActionListener( reload );
        // Calling refresh works only from this point, because currentSelector is set above; before
        // that, refresh returns at once.
        refresh();
        return panel;
    }

    /**
     * Reads the days again (keeping the chosen ones, else the newest and the one before it) and
     * the referrers of the chosen days.
     */
    @Override
    public void refresh()
    {
        // The panel is not built yet, so there are no combos to fill; createOptionsPanel calls
        // refresh itself once it has built them.
        if( currentSelector == null )
            return;
        new Loader()
        {
            @Override
            protected Object read()
            {
                return referrersView.readDays();
            }

            @Override
            protected void show( Object data )
            {
                Vector days = (Vector)data;
                Period current = currentSelector.getSelectedPeriod();
                Period compared = compareSelector.getSelectedPeriod();
                // The selections are saved before the combos are emptied, so select() can restore
                // them once the new days are in.
                listening = false;
                currentSelector.removeAllItems();
                compareSelector.removeAllItems();
                for( int i = 0; i < days.size(); i++ )
                {
                    int day = ( (Integer)days.get( i ) ).intValue();
                    currentSelector.addItem( new Period( day ) );
                    compareSelector.addItem( new Period( day ) );
                }
                int count = days.size();
                if( count > 0 )
                {
                    if( !currentSelector.select( current ) )
                        currentSelector.setSelectedIndex( 0 );
                    // If the compared day is gone, the default is the second item, or the first
                    // when only one day exists: with 3 days, index min(1, 2) = 1; with 1 day,
                    // min(1, 0) = 0.
                    if( !compareSelector.select( compared ) )
                        compareSelector.setSelectedIndex( Math.min( 1, count - 1 ) );
                    // With no days, neither combo has a selection and no referrers are read.
                    loadReferrers();
                }
                listening = true;
            }
        }.start();
    }

    private void loadReferrers()
    {
        // Both ids are read here, so the background read uses the pair chosen when this loader
        // starts.
        final int day = currentSelector.getSelectedPeriod().getId();
        final int comparedDay = compareSelector.getSelectedPeriod().getId();
        new Loader()
        {
            @Override
            protected Object read()
            {
                return referrersView.readRows( day, comparedDay );
            }

            @Override
            protected void show( Object data )
            {
                referrersView.setRows( (Vector)data );
                // The three counts come from the rows just set in the view, so the summary always
                // matches the table beside it.
                summary.setText( Message.Arg( Application.GetResourceBundle(), "referrers.summary",
                        Integer.valueOf( referrersView.count( "referrers.new" ) ),
                        Integer.valueOf( referrersView.count( "referrers.lost" ) ),
                        Integer.valueOf( referrersView.count( "referrers.kept" ) ) ) );
            }
        }.start();
    }
}
