package com.evdevel.ui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/**
 * This class instances are the viewer of the selected projects.
 */
public class SelectedProjectsTable extends ProjectsTable
{
	/**
	 * The constructor.
	 */
	public SelectedProjectsTable( AbstractProjectsTableModel tableModel )
	{
		super( tableModel );
		
		// header is a field inherited from ProjectsTable and must already be set by the super
		// constructor.
		header.setDefaultRenderer(new HeaderRenderer());
	}
	


	/**
	 * This class is used to customize the header rendering.
	 */
	class HeaderRenderer extends DefaultTableCellRenderer 
	{
		/**
		 * The constructor.
		 */
		public HeaderRenderer()
		{
			this.setHorizontalAlignment(CENTER);
			this.setHorizontalTextPosition(LEFT);
		}
		

	
		/**
	 	 * Returns the renderer for the indicated cell.
	 	 */
		@Override
		public Component getTableCellRendererComponent (JTable table, Object value,
						boolean isSelected, boolean isFocus, int row, int column)
		{
			// Takes its colours and font from the table's header when one exists. Otherwise it
			// keeps its previous settings. A null value is shown as an empty string.
			if ( table != null )
			{
				JTableHeader header = table.getTableHeader();
			
				if (header != null) 
				{
			    	setForeground(header.getForeground());
			   	setBackground(header.getBackground());
			   	setFont(header.getFont());
				}
			}
			
			setText((value == null) ? "" : value.toString());
			setBorder(UIManager.getBorder("TableHeader.cellBorder") );

			return this;
		}
	}
	

}
