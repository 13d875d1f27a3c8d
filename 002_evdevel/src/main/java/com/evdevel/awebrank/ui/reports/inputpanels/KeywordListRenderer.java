/*
 * Renders each Query cell, using the query's own color when it is not selected, drawing a black
 * bottom line under queries the project marks as delimiters, and fixing the row height to one line
 * of the current font.
 */
package com.evdevel.awebrank.ui.reports.inputpanels;

import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.Query;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.border.Border;

public class KeywordListRenderer extends DefaultListCellRenderer
{
	private Project mProject;
	
	public KeywordListRenderer(Project project)
	{
		mProject = project;
	}
	
	
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
      Component ret = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      
      // This padding is replaced by one of the borders set further down.
      setBorder(BorderFactory.createCompoundBorder(null, BorderFactory.createEmptyBorder(1, 3, 1, 3)));
      
      // Every list value must be a Query; any other type fails this cast.
      Query query = (Query) value;
      Border border = null;
		Color color = query.GetColor();
		if (isSelected == true)
		{
			setBackground(list.getSelectionBackground());
			setForeground(list.getSelectionForeground());
		}
		else
		{
			setBackground(list.getBackground());
			if (color != null)
			{
				// Selected rows always use the list's selection colors, even when the query has
				// its own color.
				setForeground(color);
			}
			else
			{
				setForeground(list.getForeground());
			}
		}
		if (mProject.IsQueryDelimiter(query))
		{
			border = BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLACK),
		                                               BorderFactory.createEmptyBorder(0, 3, 0, 0));
			
			setBorder(border);
			
		}
		else 
		{
			border = BorderFactory.createEmptyBorder(0, 3, 1, 0);
			setBorder(border);
		}
		 
		 FontMetrics fm = getFontMetrics(getFont());
      
      // A zero preferred width leaves the width to the list; the height fits exactly one text
      // line.
      ret.setPreferredSize(new Dimension(0, fm.getHeight()));
      
      return ret;
      
	}
	
}
