package com.evdevel.keywordanalyzer.overview;

import com.evdevel.util.ReportHtmlHelper;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Tree column renderer without icons, taking its colors from the owning table so the tree matches
 * the other columns.
 */
public class OverviewTreeRenderer 
	extends DefaultTreeCellRenderer 
{
	private JTable mTable;
	
	/**
	 * This renderer is responsible with the class names rendering operation 
	 * of the KeywordOverview table.
	 * This renderer does not have icons and the default foreground for this 
	 * renderer is the same as the superior table.
	 * @param table - the table for which this renderer is used
	 */
	public OverviewTreeRenderer(JTable table) 
	{ 
	     // Needed for the background color to be painted at all.
	     setOpaque(true); 
	     setText(null);
	     setIcon(null);
	     mTable=table;
	}

	public Component getTreeCellRendererComponent(JTree tree, 
						  Object value,
						  boolean selected, 
						  boolean expanded,
						  boolean leaf, 
						  int row, 
						  boolean hasFocus) 
	{
		JLabel label= (JLabel)(super.getTreeCellRendererComponent(
	         tree, value, selected, expanded, leaf, row, hasFocus
	    ));
		
		// Cleared on each call because the superclass sets an icon every time.
		label.setIcon(null);
		
		if(!selected)
		{
			//if not selected use the alternating row background based on white
			Color backgroundColor = ReportHtmlHelper.rowBackgroundColor(row, Color.white);
			label.setBackground(backgroundColor);
			label.setForeground(mTable.getForeground());
		}
		else
		{
			//if selected use the selection color both for foreground
			//anb background
			label.setForeground(mTable.getSelectionForeground());
			label.setBackground(mTable.getSelectionBackground());
		}
		
		return label;
	}
	
}
