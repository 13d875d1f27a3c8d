/*
 * Renders a change cell in a report table by refilling and returning this same panel on each call.
 * An OverviewRankData value supplies the icon and text, a null value gives an empty cell, and any
 * other non-null value keeps the previous icon and text. The colors follow selection and row
 * striping.
 */
package com.evdevel.awebrank.ui.reports;

import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.reports.ReportUtils;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;

public class ChangeCellComponent extends ChangePanel  {

    public Component GetTableCellRendererComponent(JTable table, Object value, boolean isSelected, int row,
                                                  boolean paBold, Color paForegroundColor)
    {
        

        // A null value gets an empty cell. Unselected rows are striped when the alternate color is
        // on, with even rows white and odd rows the alternate color; otherwise every row is white.
        // Font and opacity are left unchanged.
        if (value == null)
        {
            setIcon(null);
            setText("");
        
            if (!isSelected) 
            {
                if (ReportPreferencesPanel.isUseAlternateColor())
                {
                    SetBackground(row % 2 == 0 ? ReportPreferencesPanel.whiteColor : ReportPreferencesPanel.getAlternateColor());
                } else {
                    SetBackground(ReportPreferencesPanel.whiteColor);
                }
            }
            else
            {
                setSelectionColor(table.getSelectionBackground());
                setTextColor(table.getSelectionForeground());
            }
            return this;
        }

        if (value instanceof OverviewRankData) {
            OverviewRankData pData = (OverviewRankData)value;

            setIcon(pData.GetChangeIcon());

            setText(pData.GetChangeText());
        }

        if (isSelected)
        {
            setSelectionColor(table.getSelectionBackground());
            setTextColor(table.getSelectionForeground());
        }
        else
        {
            // The table background set first is then overwritten on all four parts by
            // ReportUtils.getRowColor(row), and the text uses the caller's foreground color.
            setSelectionColor(table.getBackground());
            setTextColor(paForegroundColor);
            SetBackground(ReportUtils.getRowColor(row));
        }

        SetFont(paBold);
        setOpaque(true);

        return this;
    }

}
