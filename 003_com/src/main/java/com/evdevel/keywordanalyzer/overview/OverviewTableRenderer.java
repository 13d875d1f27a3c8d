package com.evdevel.keywordanalyzer.overview;

import com.evdevel.ui.treetable.TreeTableModelAdapter;
import com.evdevel.util.ReportHtmlHelper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Cell renderer for the overview table. Column 1 gets a blended tint, root rows are shown red and
 * bold, and other non-leaf rows blue and bold.
 */
public class OverviewTableRenderer
	extends DefaultTableCellRenderer
{
	private KeywordOverviewTreeModel mModel;
	private JTree mTree;
	private TreeTableModelAdapter mAdapter;
	
	/**
	 * This renderer is responsible with the data (cells) rendering operation 
	 * of the KeywordOverview table.
	 * This renderer sets the remembered SE column to the rendering color,
	 * uses alternating reports row colors for the class names and default
	 * table settings for the remaining columns
	 * 
	 * @param model - the tree model
	 * @param tree - the tree representing  the first column
	 */
	public OverviewTableRenderer(KeywordOverviewTreeModel model, 
	                                    JTree tree, 
	                                    TreeTableModelAdapter adapter)
	{
		mModel = model;
		mTree = tree;
		mAdapter = adapter;
	}
	
	public Component getTableCellRendererComponent(
		JTable table, Object value, boolean selected, 
		boolean focused, int row, int column)
	{
		JLabel label = (JLabel) super.getTableCellRendererComponent(table,
             value, selected, focused, row, column);
		
				
		if(!selected)
		{
			// Unselected rows use alternating backgrounds so rows stay distinguishable.
			if(column!=1) // if not the remember SE column
			{
				Color crt = ReportHtmlHelper.rowBackgroundColor(row, Color.white);
				label.setBackground(crt);
			}
			else
			{
				//if is remember SE column
				Color crt = ReportHtmlHelper.rowBackgroundColor(row, Color.white);				
				label.setBackground(mModel.blendColor(crt));
			}
		}
		else
		{
			//selected
			Color crt = table.getSelectionBackground();
			if(column!=1) // if not the remember SE column
				label.setBackground(crt);
			else
			{
				//if is remember SE column
				label.setBackground(mModel.blendColor(crt));
			}

		}
		
		
		
		// set foreground colors differently for leaf and non-leaf nodes
		if (value != null)
		{
			if(selected)
				label.setForeground(table.getSelectionForeground());
			else
				label.setForeground(table.getForeground());
			
			
			//by default the font is not bold
			Font f = label.getFont();
			label.setFont(f.deriveFont(Font.PLAIN));
			
			// Assumes every row maps to an OverviewNode.
			OverviewNode on = (OverviewNode)mAdapter.nodeForRow(row);
			
			if(!mModel.isLeaf(on))
			{
				//for non-leaf nodes set a bold font
				label.setFont(f.deriveFont(Font.BOLD));
				
				// A row with no parent path is the root.
				if (mTree.getPathForRow(row).getParentPath() == null) 
					label.setForeground(Color.red);
				else
					label.setForeground(Color.blue);
			}
		}
		
		label.setBorder(noFocusBorder);
		// Set on the renderer itself, which is the returned label.
		setHorizontalAlignment(SwingConstants.CENTER);
		return label;
	}
	
}
