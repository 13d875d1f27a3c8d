/*
 * Modal dialog that shows the JVM system properties in a two-column table of name and value. A
 * second button copies every property to the clipboard as tab-separated lines. The constructor
 * builds the dialog and makes it visible. Property names are captured once when the dialog is
 * built, but values are fetched from System.getProperty each time a cell is asked for, so the
 * table shows current values.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.SystemHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public class SystemPreferencesDialog extends EscapeDialog
{

	public SystemPreferencesDialog()
	{
		super(AbstractUserInterface.getMainFrame(), LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "system.props.title"), true);

		BuildDialog();
	}

	private void BuildDialog()
	{
		JPanel localJPanel = (JPanel) getContentPane();
		localJPanel.setLayout(new BorderLayout(3, 3));
		// Only the property names are kept; PropertiesModel looks values up by name on demand.
		ArrayList localArrayList = new ArrayList();

		Enumeration localEnumeration = System.getProperties().propertyNames();
		while (localEnumeration.hasMoreElements())
		{
			String str = (String) localEnumeration.nextElement();
			if (str != null)
			{
				localArrayList.add(str);
			}
		}

		JTable table = new JTable(new PropertiesModel(localArrayList));
		table.getTableHeader().setDefaultRenderer(new HeaderRenderer());
		// The model reports String for both columns, so this renderer handles every cell.
		table.setDefaultRenderer(String.class, new CellRenderer());
		table.getTableHeader().setReorderingAllowed(false);

		JButton okButton = new JButton(AbstractUserInterface.okLabel);
		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setVisible(false);
			}
		});
		// The button takes its label and behaviour from the action object.
		JButton copyToClipboard = new JButton( new CopyToClipboard());
		
		localJPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		JPanel buttonsContainer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 3, 0));
		buttonsContainer.add(copyToClipboard);
		buttonsContainer.add(okButton);
		localJPanel.add(buttonsContainer, BorderLayout.SOUTH);
		
		localJPanel.add(new CustomScrollPane(table), BorderLayout.CENTER);

		setSize(450, 400);
		setLocationRelativeTo(AbstractUserInterface.getMainFrame());
		
		// The dialog is modal and is shown at the end of construction, so the constructor returns
		// only after the dialog is hidden.
		setVisible(true);
	}

	static class CopyToClipboard extends AbstractAction
	{
		public CopyToClipboard()
		{
			super();
			putValue(NAME, LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "copy.to.clipboard"));
		}

		/**
		 * Builds one "name<TAB>value" line per property, with a missing value written as an empty
		 * string. Lines follow the enumeration order of the properties and are not sorted.
		 */
		public void actionPerformed(ActionEvent e)
		{
			StringBuffer sb = new StringBuffer();
			
			Enumeration localEnumeration = System.getProperties().propertyNames();
			while (localEnumeration.hasMoreElements())
			{
				String str = (String) localEnumeration.nextElement();
				if (str != null)
				{
					String value = System.getProperty(str, "");
					sb.append(str).append('\t').append(value).append('\n');
				}
			}
			SystemHelper.copyToClipboard(sb.toString());
		}
	}

	static class HeaderRenderer extends DefaultTableCellRenderer
	{

		public HeaderRenderer()
		{
			super();
			setHorizontalAlignment(SwingConstants.CENTER);
			setHorizontalTextPosition(SwingConstants.LEFT);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// Header cells take the table header's background and the look-and-feel header border,
			// so the custom renderer still looks like a normal header.
			setBackground(table.getTableHeader().getBackground());
			setBorder(UIManager.getBorder("TableHeader.cellBorder"));
			return c;
		}
	}

	static class CellRenderer extends DefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// The tooltip repeats the full text, so values cut off by the column width can still
			// be read.
			setToolTipText(value == null ? null : value.toString());
			return c;
		}
	}

	static class PropertiesModel extends AbstractTableModel
	{
		private ArrayList mKeys;

		public PropertiesModel(ArrayList keys)
		{
			this.mKeys = keys;
		}

		public int getColumnCount()
		{
			return 2;
		}

		public int getRowCount()
		{
			if (mKeys == null)
			{
				return 0;
			}
			return mKeys.size();
		}

		public Class getColumnClass(int columnIndex)
		{
			return String.class;
		}

		/**
		 * Column 0 is titled with the property label; any other index gets the value label.
		 */
		public String getColumnName(int columnIndex)
		{
			if (columnIndex == 0)
			{
				return LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "system.props.prop");
			}
			return LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "value");
		}

		/**
		 * Column 0 returns the stored name and column 1 queries the live value. A property removed
		 * after the dialog opened therefore shows null.
		 */
		public Object getValueAt(int row, int column)
		{
			if (mKeys == null)
			{
				return null;
			}
			String key = (String) mKeys.get(row);
			if (column == 0)
			{
				return key;
			}
			return System.getProperty(key);
		}
	}
}
