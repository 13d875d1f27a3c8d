/*
 * Fills a table cell with a rank change's icon and text and picks its colours from the selection
 * state and row index, returning the same component for every cell.
 */
package com.evdevel.awebrank.ui.reports;

import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.prefs.ReportColors;
import com.evdevel.awebrank.reports.ReportUtils;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;

public class ChangeCellComponent extends ChangePanel
{

  public ChangeCellComponent()
  {
    super();
  }

  public Component GetTableCellRendererComponent(JTable table,
                                                  Object value,
                                                  boolean isSelected, // true if the cell is selected
                                                  int row,  // the row index of the cell being drawn
                                                  boolean isFirstColor,
                                                  Color col2nd) // text color of an unselected cell
  {
    if( value == null )
    {
      setIcon( null );
      setText( "" );
      // An unselected empty cell is striped by row parity when alternate colours are on: even rows
      // get rowBackground, odd rows the alternate colour.
      if( !isSelected )
      {
        if (ReportColors.useAlternateRowColors())
          SetBackground(row % 2 == 0 ? ReportColors.rowBackground : ReportColors.getAlternateRowBackground());
        else
          SetBackground( ReportColors.rowBackground );
      }
      else
      {
        setSelectionColor( table.getSelectionBackground() );
        setTextColor( table.getSelectionForeground() );
      }
      return this;
    }

    // Prepare this cell
    OverviewRankData data = null;
    // Any other value type leaves the icon and text from the previously rendered cell, because
    // this component is reused.
    if( value instanceof OverviewRankData )
    {
      data = (OverviewRankData)value;
      setIcon( data.GetChangeIcon() );
      setText( data.GetChangeText() );
    }

    if( isSelected )
    {
      setSelectionColor( table.getSelectionBackground() );
      setTextColor( table.getSelectionForeground() );
    }
    else
    {
      setSelectionColor( table.getBackground() );
      setTextColor( col2nd );
      // Unselected cells take their row colour from ReportUtils.rowColor and their text colour
      // from col2nd.
      SetBackground( ReportUtils.rowColor(row) );
    }

    SetFont(isFirstColor);
    setOpaque( true );
    return this;
  }
}
