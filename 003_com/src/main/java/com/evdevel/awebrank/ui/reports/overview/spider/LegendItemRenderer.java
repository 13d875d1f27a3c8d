/*
 * Renders the Integer cells of a LegendTable: each value is an id, and the table's SelectableModel
 * turns it into the text shown. When drawColors is set, the renderer also paints an 8 by 8 color
 * dot from the model as the label's icon.
 */
package com.evdevel.awebrank.ui.reports.overview.spider;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * 
 *
 * Table cell renderer for the legend in a spider chart.
 * 
 */
class LegendItemRenderer extends DefaultTableCellRenderer
{
	private boolean mDrawColors = false;
	
	public LegendItemRenderer(boolean drawColors)
	{
		super();
		
		mDrawColors = drawColors;
	}
	
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,int row, int column)
	{	
		// Throws ClassCastException if used in any table other than a LegendTable, or for a value
		// that is not an Integer.
		LegendTable spiderTable = (LegendTable)table;
		SelectableModel model = spiderTable.GetModel();
		JLabel label =(JLabel)super.getTableCellRendererComponent(table,model.GetStringForID((Integer)value),isSelected,hasFocus,row,column);
		
		if(mDrawColors)
		{
	        int radius = 8;
			BufferedImage icon = new BufferedImage(radius, radius,BufferedImage.TYPE_INT_RGB);
			
			Graphics2D g2 = icon.createGraphics();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
			
			// TYPE_INT_RGB has no transparency, so the square is first filled with the cell
			// background to make the corners around the oval match the cell.
			g2.setColor(super.getBackground());
			g2.fillRect(0,0,radius,radius);
			
			Color color = model.GetColorFor((Integer)value);		
			g2.setColor(color);		
			g2.fillOval(0,0,radius,radius);		
			
			label.setIcon(new ImageIcon(icon));
		}
		
		return label;
	}
	
}
