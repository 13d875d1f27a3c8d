package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/**
 * This is just a basic JTable which holds the projects into table
 * 
 */
public class ProjectsTable {

	/** The table that displays the projects */
	protected JTable table;

	/** Header of the table */
	protected JTableHeader header;

	/** The table model for AbstractProjectsTableModel */
	protected AbstractProjectsTableModel model;

	/**
	 * Resolved once when the class loads, so the resource bundle must already be available by
	 * then.
	 */
	protected static final String neverUpdatedText = LocalizedStrings.getString(
			AbstractApplication.getResourceBundle(), "never.updated");

	public static final int COLUMN_NAME = 0;

	public static final int COLUMN_UPDATED = 1;

	/**
	 * Creates the table over the given model
	 */
	public ProjectsTable(AbstractProjectsTableModel projModel) {
		model = projModel;
		table = new JTable(model);
		// Zero horizontal spacing with no grid lets adjacent cells in a row read as a single band;
		// the one pixel vertical gap separates rows.
		table.setIntercellSpacing(new Dimension(0, 1));
		// The renderer is registered by the ProjectRow class, so it applies only when the model
		// reports ProjectRow as the column class.
		table.setDefaultRenderer(ProjectRow.class, new ProjectsRenderer());
		table.setShowGrid(false);
		header = table.getTableHeader();
	}

	/**
	 * Get the JTable object
	 * 
	 * @return the table
	 */
	public JTable getTable() {
		return table;
	}

	/**
	 * This objects corresponds to a table row. In order not to subclass the table
	 * model and do some manual works we declare a custom row 'type' which will be
	 * passed to the table model
	 */
	static class ProjectRow {

		private String name;

		private JulianDay updateDate;

		private int id;

		private int status;

		/**
		 * Default contructor
		 * 
		 * @param name
		 *            the project name
		 * @param id
		 *            the project id
		 * @param sts
		 *            the status of this row
		 * @param updateDate
		 *            the last update date of the project
		 */
		public ProjectRow(String name, int id, int sts, JulianDay updateDate) {
			this.id = id;
			this.name = name;
			this.status = sts;
			this.updateDate = updateDate;
		}

		/**
		 * Set the status of this item
		 * 
		 * @param stat
		 *            the status of this row
		 */
		public void setStatus(int stat) {
			this.status = stat;
		}

		/**
		 * Return the status
		 * 
		 * @return the status of this row
		 */
		public int getStatus() {
			return (this.status);
		}

		/**
		 * Return the id of the project
		 * 
		 * @return the id
		 */
		public int getId() {
			return id;
		}

		/**
		 * Return the project name
		 * 
		 * @return the name of the project
		 */
		public String getName() {
			return name;
		}

		/**
		 * Get the project's last update date
		 */
		public JulianDay getUpdateDate() {
			return (updateDate);
		}
	}

	/**
	 * The renderer for the projects table
	 * 
	 */
	public class ProjectsRenderer extends DefaultTableCellRenderer {
		/**
		 * Renders a project row cell
		 * 
		 * @param jTable
		 *            the table where this renderer will be used
		 * @param value
		 *            the value of the cell which has to be painted
		 * @param isSelected
		 *            specify if the cell is selected or not
		 * @param hasFocus
		 *            specify if the cells has focus
		 * @param row
		 *            the row number of the cell
		 * @param column
		 *            the column number of the cell
		 */
		public Component getTableCellRendererComponent(JTable jTable,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			// map the view column to the model column
			column = table.convertColumnIndexToModel(column);

			// Cells are rendered from whole ProjectRow objects, so the model must return a
			// ProjectRow for every column; a null value blanks the cell and clears any icon left
			// over from a previous render.
			ProjectRow qry = (ProjectRow) value;

			if (qry == null) {
				setText(null);
				setIcon(null);
				return this;
			}

			// Any column index other than name or updated renders as empty text instead of
			// failing.
			switch (column) {
			case COLUMN_NAME:
				setText(qry.getName());
				break;
			case COLUMN_UPDATED:
				JulianDay lastUpd = qry.getUpdateDate();
				// Julian day values -1 and -2 are treated the same as a missing date and shown as
				// the "never updated" text rather than as a date.
				if (lastUpd == null
						|| lastUpd.GetJulianDay() == -2
						|| lastUpd.GetJulianDay() == -1) {
					setText(neverUpdatedText);
				} else {
					setText(qry.getUpdateDate().toString());
				}
				break;
			default:
				setText(null);
				break;
			}

			// Colors are set on both branches because the renderer component is reused for every
			// cell; setting them only for selected cells would leave selection colors on later
			// unselected ones.
			if (!isSelected) {
				setForeground(Color.BLACK);
				setBackground(Color.WHITE);
			} else {
				setBackground(jTable.getSelectionBackground());
				setForeground(jTable.getSelectionForeground());
			}

			return this;
		}

	}
}
