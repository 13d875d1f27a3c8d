package com.evdevel.awebrank.ui.reports.competition.table;

import com.evdevel.awebrank.ui.reports.competition.CompetitionTablePanel;
import com.evdevel.ui.FixedColumnsTable;

import java.awt.Dimension;

/**
 * Widget used to display the information for the competition report.
 * 
 * The LEFT HEADER of the table is fixed, the user only can
 * scroll though the other columns. 
 * This LEFT HEADER may display Search Engines or Queries on it, depending on the
 * value retrieved with GetKeysOnHeaders from the model
 * 
 * This table can be sorted by clicking on the header on every not fixed column.
 *
 */
public class CompetitionTable extends FixedColumnsTable
{
    private CompetitionModel mModel;
    private CompetitionTablePanel mOutputPanel;

    public CompetitionTable( CompetitionModel _model, CompetitionTablePanel _outputPanel )
    {
        // Freezes one column, the ID column, on the left while the rest scroll.
        super( _model, 1 );
        mModel = _model;
        mOutputPanel = _outputPanel;

        //set the table renderer for cells
        setDefaultRenderer(Object.class, new CompetitionCellRenderer( this, _model ));
        setShowGrid(false);
        setIntercellSpacing(new Dimension(0,1));
        
        //set header renderer
        SetHeaderRenderer(new CompetitionHeaderRenderer( mModel ));
        
        //set the listener for columns by clicking on header
        AddHeaderListener(new SortListener( this, mModel ));        
    }

    public CompetitionModel GetCompetitionModel()
    {
        return mModel;
    }

    public CompetitionTablePanel GetOutputPanel()
    {
        return mOutputPanel;
    }
}
