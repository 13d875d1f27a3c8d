/*
 * Renders Query items in a list. The text comes from Application.GetQueryUIDisplay. When not
 * selected, the foreground is the query's own color or else the list's, and a selected row uses
 * the list's selection colors. Delimiter queries get a black bottom rule, and the preferred size
 * is fitted to the text.
 */
package com.evdevel.awebrank.ui.reports.inputpanels;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.Query;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.border.Border;

/**
 * Class KeywordListRenderer - List renderer class responsible with the keyword lists' rendering
 */
@SuppressWarnings("serial")
public class KeywordListRenderer extends DefaultListCellRenderer {

	/**
	 * Empty constructor
	 */
	public KeywordListRenderer(Project project) {
	}

	@Override
	public Component getListCellRendererComponent(JList list,
			Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
	
		// DefaultListCellRenderer returns this same label, so the setText, colors and borders
		// below apply to the returned c.
		Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		setBorder(BorderFactory.createCompoundBorder(null, BorderFactory.createEmptyBorder(1, 3, 1, 3)));

		// The cast assumes every list element is a Query; any other value throws
		// ClassCastException.
		Query query = (Query) value;
		Image res = null;
		Color keywordColor = query.GetColor();

		setText(Application.GetQueryUIDisplay(query));
		if(isSelected) {
			this.setBackground(list.getSelectionBackground());
			this.setForeground(list.getSelectionForeground());
		} else {
			this.setBackground(list.getBackground());
			// A query without its own color falls back to the list foreground.
			if (keywordColor != null)
			{
				this.setForeground(keywordColor);
			}
			else
				this.setForeground(list.getForeground());
		}

		if (query.IsDelimiter())
		{
			// A one-pixel black line along the bottom edge marks a delimiter query as a separator
			// between groups.
			Border matte = BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLACK);
			setBorder(BorderFactory.createCompoundBorder(matte, BorderFactory.createEmptyBorder(0, 3, 0, 0)));
		}
		else
		{
			setBorder(BorderFactory.createEmptyBorder(0, 3, 1, 0));
		}


		// determine the size
		FontMetrics metrics = this.getFontMetrics(this.getFont());
		// Width is the text width plus 10 pixels and height is one font line; for example, text 80
		// pixels wide gives a preferred width of 90.
		c.setPreferredSize(new Dimension (metrics.stringWidth(getText()) + 10, 
				metrics.getHeight()));
		return c;
	}

}
