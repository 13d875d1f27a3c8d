/*
 * Shows a modal dialog that lists a project's report templates as check boxes, each next to the
 * header and footer template it currently uses. The user assigns one given header and footer
 * template to the checked rows, or takes it off unchecked rows. The constructor builds the layout,
 * restores the stored sort column, sort order and column widths, and then fills a sortable table
 * model with one row per report template. Check-box clicks and the multiple-selection menu change
 * only the rows held in memory. The assign button writes the changed sources to application
 * storage in one call, saves the view settings and hides the dialog, while cancel reloads the
 * stored settings and hides it.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.templates.HeaderFooterTemplate;
import com.evdevel.templates.RecipientSource;
import com.evdevel.project.Project2;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class AssignHeaderFooterTemplateDialog {
	private static final ResourceBundle resourceBundle = AbstractApplication
			.GetResourceBundle();

	private JDialog dialog;
	/**
	 * The template being assigned. The constructor and setTemplate keep it non-null, and its id
	 * decides which rows start checked.
	 */
	protected HeaderFooterTemplate template;
	private JTable templatesTable;
	/**
	 * The model's sort, the header renderer's arrow icon and the settings load and save all use
	 * this one comparator, so they stay in step.
	 */
	private RowComparator sorter;
	private JButton multipleSelectionButton;
	private JPopupMenu multipleSelectionMenu;
	private JButton assignButton;
	private JButton cancelButton;
	private Project2 project;
	private JLabel templateLabel;

	private static final String columnWidthKeyPrefix = "AssignHeaderFooterTemplateDialog.kColumnWidth";
	private static final String comparatorCriteriaKey = "AssignHeaderFooterTemplateDialog.kComparatorCriteria";
	private static final int defaultCriteria = 0;
	private static final String comparatorOrderKey = "AssignHeaderFooterTemplateDialog.kComparatorOrder";
	private static final boolean defaultAscending = true;

	public AssignHeaderFooterTemplateDialog(Dialog owner, HeaderFooterTemplate template,
			Project2 project) {
		if (template == null) {
			throw new IllegalArgumentException(
					"Header and footer template cannot be null");
		}

		this.project = project;
		String title = Messages.getMessage(resourceBundle,
				"assign.headerfooter.dialog.title");
		// On every window event, opening and closing included, the stored sort and column widths
		// are reapplied before the default handling. Changes made in the table therefore persist
		// only if applyTemplate has saved them first.
		dialog = new JDialog(owner, title, true) {
			@Override
			protected void processWindowEvent(WindowEvent e) {
				loadSettings();
				super.processWindowEvent(e);
			}
		};
		this.template = template;

		// initLayout must run first because loadSettings uses the sorter and table it creates.
		// Rows are set after loadSettings so the first sort follows the stored column and order.
		initLayout();
		loadSettings();
		((TemplatesTableModel) templatesTable.getModel()).SetRows(buildRows());
	}

	public void show() {
		dialog.pack();
		// The fixed 400 by 300 size replaces the packed size.
		dialog.setSize(new Dimension(400, 300));
		dialog.setLocationRelativeTo(dialog.getParent());
		dialog.setVisible(true);
	}

	/**
	 * Rebuilds every row against the new template so that checks and assigned names reflect it,
	 * then refreshes the label and the table. Unapplied edits to the old rows are discarded.
	 */
	public void setTemplate(HeaderFooterTemplate template) {
		if (template == null) {
			throw new IllegalArgumentException(
					"Header and footer template cannot be null");
		}
		this.template = template;
		updateTemplateLabel();

		TemplatesTableModel model = (TemplatesTableModel) templatesTable
				.getModel();

		model.SetRows(buildRows());
		model.fireTableDataChanged();
	}

	public HeaderFooterTemplate getTemplate() {
		return template;
	}

	public void hide() {
		dialog.setVisible(false);
	}

	/**
	 * Returns null for a null project, which buildRows and SetRows turn into an empty table. It is
	 * protected, so a subclass can supply other sources.
	 */
	protected Collection getReportTemplates(Project2 project) {
		if (project == null) {
			return null;
		}
		return project.GetReportTemplates();
	}

	/**
	 * A row starts checked only when its source's assigned template has the same id as the
	 * dialog's template. With no assigned template the name is null, the row is unchecked, and the
	 * trigger flag always starts false.
	 */
	protected TemplateRow createRow(RecipientSource source) {
		HeaderFooterTemplate sourceTemplate = source.getAssignedTemplate();
		String name = null;
		boolean selected = false;
		if (sourceTemplate != null) {
			name = sourceTemplate.getName();
			selected = sourceTemplate.getId() == template
					.getId();
		}
		return new TemplateRow(source, name, selected, false, source
				.isGlobal());
	}

	/**
	 * Reads the sort column and order, falling back to column 0 ascending. It then reads one width
	 * per column under the prefix plus the column index, for example the prefix followed by 1 for
	 * the second column. A missing width keeps the column's current width.
	 */
	private void loadSettings() {
		ApplicationStorage applicationStorage = AbstractApplication
				.GetApplicationStorage();

		// sorter
		int criteria = applicationStorage.getInt(comparatorCriteriaKey,
				defaultCriteria);
		boolean ascending = applicationStorage.getBoolean(comparatorOrderKey,
				defaultAscending);
		sorter.setColumn(criteria);
		sorter.setAscending(ascending);

		// column widths
		JTableHeader tableHeader = templatesTable.getTableHeader();
		String key;
		for (int column = 0, columnCount = tableHeader.getColumnModel()
				.getColumnCount(); column < columnCount; ++column) {
			key = columnWidthKeyPrefix + column;
			TableColumn tableColumn = tableHeader.getColumnModel().getColumn(
					column);
			tableColumn.setPreferredWidth(applicationStorage.getInt(key,
					tableColumn.getWidth()));
		}
	}

	/**
	 * Uses the same keys as loadSettings. Only applyTemplate calls it, so cancelling leaves the
	 * stored sort and widths unchanged.
	 */
	private void saveSettings() {
		ApplicationStorage applicationStorage = AbstractApplication
				.GetApplicationStorage();

		// sorter
		applicationStorage.setInt(comparatorCriteriaKey, sorter.getColumn2());
		applicationStorage.setBoolean(comparatorOrderKey, sorter.isAscending());

		// column widths
		JTableHeader tableHeader = templatesTable.getTableHeader();
		String key;
		for (int column = 0, columnCount = tableHeader.getColumnModel()
				.getColumnCount(); column < columnCount; ++column) {
			key = columnWidthKeyPrefix + column;

			TableColumn tableColumn = tableHeader.getColumnModel().getColumn(
					column);
			applicationStorage.setInt(key, tableColumn.getWidth());
		}
	}

	/**
	 * Creates the label on the first call and afterwards only changes its text, so the instance
	 * already placed in the label panel keeps updating.
	 */
	private JLabel updateTemplateLabel() {
		if (templateLabel == null) {
			templateLabel = new JLabel(Messages.getMessage(resourceBundle,
					"assign.headerfooter.template.template.to", template
							.getName()));
		} else {
			templateLabel.setText(Messages.getMessage(resourceBundle,
					"assign.headerfooter.template.template.to", template
							.getName()));
		}

		return templateLabel;
	}

	private void initLayout() {
		JPanel contentPane = (JPanel) dialog.getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(createLabelPanel(), BorderLayout.NORTH);
		contentPane.add(createTablePanel(), BorderLayout.CENTER);
		contentPane.add(createBottomPanel(), BorderLayout.SOUTH);
	}

	private Component createLabelPanel() {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panel.setBorder(BorderFactory.createEmptyBorder(3, 1, 3, 0));

		templateLabel = updateTemplateLabel();
		panel.add(templateLabel);
		return panel;
	}

	private Component createBottomPanel() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(createSelectionPanel(), BorderLayout.WEST);
		panel.add(createActionButtons(), BorderLayout.EAST);
		return panel;
	}

	private Component createActionButtons() {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));

		assignButton = new JButton(Messages.getMessage(resourceBundle,
				"assign.headerfooter.template"));
		assignButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				applyTemplate();
			}
		});

		cancelButton = new JButton(Messages.getMessage(resourceBundle,
				"button.cancel"));
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				loadSettings();
				hide();
			}
		});

		panel.add(assignButton);
		panel.add(cancelButton);
		return panel;
	}

	private Component createSelectionPanel() {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));

		multipleSelectionButton = new JButton(Messages.getMessage(
				resourceBundle, "multiple.selection"));
		multipleSelectionButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// The popup is created on the first click and reused afterwards.
				if (multipleSelectionMenu == null) {
					multipleSelectionMenu = new JPopupMenu();
					multipleSelectionMenu.add(new SelectAllAction());
					multipleSelectionMenu.add(new DeselectAllAction());
					multipleSelectionMenu.add(new InvertSelectionAction());
				}

				JComponent component = (JComponent) event.getSource();
				multipleSelectionMenu.show(component, component.getX(),
						component.getY());
			}
		});

		panel.add(multipleSelectionButton);
		return panel;
	}

	/**
	 * Returns null rather than an empty list when there are no sources; SetRows treats null as no
	 * rows.
	 */
	private ArrayList buildRows() {
		ArrayList rows = null;

		Collection templates = getReportTemplates(project);
		if (templates != null) {
			for (Iterator iter = templates.iterator(); iter.hasNext();) {
				RecipientSource source = (RecipientSource) iter.next();

				if (rows == null) {
					rows = new ArrayList();
				}

				rows.add(createRow(source));
			}
		}

		return rows;
	}

	private Component createTablePanel() {
		// The model is built before the sorter exists, so its constructor's sort is skipped by the
		// null check in Sort. Every column reports TemplateRow.rowClass, so this single renderer
		// draws both columns.
		templatesTable = new JTable(new TemplatesTableModel(null));
		templatesTable.addMouseListener(new CheckBoxClickListener());
		templatesTable.setDefaultRenderer(TemplateRow.rowClass,
				new TemplateCellRenderer());

		JTableHeader tableHeader = templatesTable.getTableHeader();
		sorter = new RowComparator();
		tableHeader.setDefaultRenderer(new HeaderRenderer());
		tableHeader.addMouseListener(new HeaderClickListener());

		return new CustomScrollPane(templatesTable);
	}

	/**
	 * Flips each row's check. A newly checked row shows this template's name. A newly unchecked
	 * row that was showing that name reverts to its stored assignment's name, or to null (drawn as
	 * the not-available text) when there is none or the stored one is this same template.
	 */
	private void invertSelection() {
		TemplatesTableModel model = (TemplatesTableModel) templatesTable
				.getModel();
		for (Iterator iter = model.getRows().iterator(); iter.hasNext();) {
			TemplateRow row = (TemplateRow) iter.next();
			row.setSelected(!row.isSelected());

			if (row.isSelected()) {
				row.setAssignedName(template.getName());
			} else {
				if (template.getName().equals(row.getAssignedName())) {
					HeaderFooterTemplate rowTemplate = row.getTemplate()
							.getAssignedTemplate();
					if (rowTemplate != null) {
						if (rowTemplate.getId() == template
								.getId()) {
							row.setAssignedName(null);
						} else {
							row.setAssignedName(rowTemplate.getName());
						}
					} else {
						row.setAssignedName(null);
					}
				}
			}
		}

		model.fireTableDataChanged();
	}

	/**
	 * Applies the same name rules as invertSelection but forces every row to the given state. For
	 * example, deselecting a row that is stored with another template but shows this one's name
	 * brings back that other template's name.
	 */
	private void setAllSelected(boolean allSelected) {
		TemplatesTableModel model = (TemplatesTableModel) templatesTable
				.getModel();
		for (Iterator iter = model.getRows().iterator(); iter.hasNext();) {
			TemplateRow row = (TemplateRow) iter.next();
			row.setSelected(allSelected);

			if (allSelected) {
				row.setAssignedName(template.getName());
			} else {
				if (template.getName().equals(row.getAssignedName())) {
					HeaderFooterTemplate rowTemplate = row.getTemplate()
							.getAssignedTemplate();
					if (rowTemplate == null) {
						row.setAssignedName(null);
					} else if (rowTemplate.getId() == template.getId()) {
						row.setAssignedName(null);
					} else {
						row.setAssignedName(rowTemplate.getName());
					}
				}
			}
		}

		model.fireTableDataChanged();
	}

	/**
	 * Compares each row's check with its source's stored assignment by id and skips rows that
	 * already match: checked and already using this template, or unchecked and using none or
	 * another. The remaining sources get this template's id and a global flag and are stored in
	 * one call under the project's id. For example, with rows checked/no template, unchecked/this
	 * template and checked/this template, the first two are stored and the third is skipped.
	 */
	private void applyTemplate() {
		TemplatesTableModel model = (TemplatesTableModel) templatesTable
				.getModel();
		ArrayList templates = null;

		Collection rows = model.getRows();
		int templateId = template.getId();

		int count = 0;
		for (Iterator iter = rows.iterator(); iter.hasNext();) {
			TemplateRow row = (TemplateRow) iter.next();

			boolean toRemove = false;
			if (!row.isSelected()) {
				HeaderFooterTemplate rowTemplate = row.getTemplate()
						.getAssignedTemplate();
				if (rowTemplate == null) {
					continue;
				}
				if (rowTemplate.getId() == templateId) {
					// remove template
					toRemove = true;
				} else {
					continue;
				}
			} else {
				HeaderFooterTemplate rowTemplate = row.getTemplate()
						.getAssignedTemplate();
				if (rowTemplate == null
						|| rowTemplate.getId() != templateId) {

					// assign template
				} else {
					continue;
				}
			}
			RecipientSource source = row.getTemplate();

			source.setTemplateId(templateId);

			// removed templates become local, assigned ones global
			if (toRemove) {
				source.setGlobal(false);
			} else {
				source.setGlobal(true);
			}

			if (templates == null) {
				templates = new ArrayList();
			}

			templates.add(source);
		}

		// Nothing is written when no row changed, but the settings are still saved and the dialog
		// is still hidden.
		if (templates != null) {
			// store the changed templates
			AbstractApplication.GetApplicationStorage().setRecipients(
					project.GetID(), templates);
		}

		saveSettings();
		hide();
	}

	/**
	 * One label and one check box are reused for all cells and reconfigured on each call, so every
	 * property must be set on every call.
	 */
	private static class TemplateCellRenderer implements TableCellRenderer {
		private JLabel label;
		private JCheckBox checkBox;

		private static final String notAvailableText = Messages.getMessage(
				resourceBundle, "n.a");

		public TemplateCellRenderer() {
			label = new JLabel();
			label.setOpaque(true);
			label.setBorder(BorderFactory.createEmptyBorder());
			checkBox = new JCheckBox();
		}

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			TemplateRow templateRow = (TemplateRow) value;

			// The column value is the view index. The second view column shows the assigned
			// template name, and every other column shows the check box.
			if (column == 1) {
				return renderLabel(table, templateRow, isSelected, hasFocus,
						row);
			}

			return renderCheckBox(table, templateRow, isSelected, hasFocus, row);
		}

		private JCheckBox renderCheckBox(JTable table, TemplateRow templateRow,
				boolean isSelected, boolean hasFocus, int row) {
			RecipientSource source = templateRow.getTemplate();

			String text = templateRow.getDisplayName();
			checkBox.setText(text);

			// The check box is shared between rows, so the tooltip must be cleared when the text
			// is empty or the previous row's tooltip would stay.
			String tooltip = source.getTooltip();
			if ((tooltip != null) && (tooltip.length() > 0)) {
				checkBox.setToolTipText(tooltip);
			} else {
				checkBox.setToolTipText(null);
			}

			checkBox.setSelected(templateRow.isSelected());

			if (isSelected) {
				checkBox.setForeground(table.getSelectionForeground());
				checkBox.setBackground(table.getSelectionBackground());
			} else {
				checkBox.setForeground(table.getForeground());
				checkBox.setBackground(table.getBackground());
			}
			return checkBox;
		}

		private JLabel renderLabel(JTable table, TemplateRow templateRow,
				boolean isSelected, boolean hasFocus, int row) {
			// A null name, meaning nothing is assigned or shown, is drawn as the not-available
			// message.
			String s = templateRow.getAssignedName();
			if (s != null) {
				label.setText(s);
			} else {
				label.setText(notAvailableText);
			}

			if (isSelected) {
				label.setForeground(table.getSelectionForeground());
				label.setBackground(table.getSelectionBackground());
			} else {
				label.setForeground(table.getForeground());
				label.setBackground(table.getBackground());
			}
			return label;
		}
	}

	/**
	 * Marks the sort column with an arrow: the down icon when ascending, the up icon when
	 * descending, and no icon on other columns.
	 */
	private class HeaderRenderer extends DefaultTableCellRenderer {
		public HeaderRenderer() {
			super();

			setBorder(UIManager.getBorder("TableHeader.cellBorder"));
			setHorizontalAlignment(SwingConstants.CENTER);
			setHorizontalTextPosition(LEFT);
		}

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			// A column the table cannot map returns the renderer unchanged, so it keeps whatever
			// text and icon it last had.
			int modelColumn = ConvertColumnIndexToModel(table, column);
			if (modelColumn == -1) {
				return this;
			}

			setText(value.toString());
			setFont(table.getTableHeader().getFont());

			if (modelColumn == sorter.getColumn2()) {
				if (sorter.isAscending()) {
					setIcon(AbstractUserInterface.getDownIcon());
				} else {
					setIcon(AbstractUserInterface.getUpIcon());
				}
			} else {
				setIcon(null);
			}

			return this;
		}

		/**
		 * Maps a view index to the model. A null table, a negative index, or an index the table
		 * rejects with ArrayIndexOutOfBoundsException gives -1.
		 */
		private int ConvertColumnIndexToModel(JTable table, int modelIndex) {
			if ((table != null) && (modelIndex >= 0)) {
				try {
					return table.convertColumnIndexToModel(modelIndex);
				} catch (ArrayIndexOutOfBoundsException ex) {
					return -1;
				}
			}

			return -1;
		}
	}

	/**
	 * Clicking a new column sorts by it ascending, and clicking the current sort column again
	 * flips the order. For example, sorted by column 0 ascending, a click on column 0 gives
	 * descending, and then a click on column 1 gives column 1 ascending.
	 */
	private class HeaderClickListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			int column = templatesTable.getColumnModel().getColumnIndexAtX(
					e.getX());
			column = templatesTable.convertColumnIndexToModel(column);
			if ((e.getClickCount() < 1) || (column == -1)) {
				return;
			}

			// Determine order
			if (column != sorter.getColumn2()) {
				sorter.setColumn(column);
				sorter.setAscending(true);
			} else {
				sorter.setAscending(!sorter.isAscending());
			}

			// Sort data
			TemplatesTableModel model = (TemplatesTableModel) templatesTable
					.getModel();
			model.Sort(sorter);
			model.fireTableDataChanged();
			// The header is repainted so its renderer moves the arrow to the new sort column.
			templatesTable.getTableHeader().repaint();
		}
	}

	/**
	 * Keeps the rows in one list that is re-sorted whenever the rows are replaced. Every cell
	 * returns the whole TemplateRow, and the renderer picks what to show by column.
	 */
	private class TemplatesTableModel extends AbstractTableModel {
		private ArrayList mData;
		private String[] mColumns;

		public TemplatesTableModel(Collection collection) {
			SetRows(collection);
			mColumns = new String[] {
					Messages.getMessage(resourceBundle, "manager.templates"),
					Messages.getMessage(resourceBundle, "assigned.header.footer") };
		}

		/**
		 * Clears and reuses the same list, then sorts it with the current sorter. Callers must
		 * still fire a change event, as setTemplate does.
		 */
		public void SetRows(Collection collection) {
			if (mData == null) {
				mData = new ArrayList();
			} else {
				mData.clear();
			}

			if (collection != null) {
				mData.addAll(collection);
			}

			Sort(sorter);
		}

		public boolean isCellEditable(int row, int column) {
			return false;
		}

		public void Sort(Comparator comparator) {
			if (comparator == null) {
				return;
			}
			Collections.sort(mData, comparator);
		}

		public Collection getRows() {
			return mData;
		}

		public Class getColumnClass(int column) {
			return TemplateRow.rowClass;
		}

		public String getColumnName(int column) {
			return mColumns[column];
		}

		public int getColumnCount() {
			return mColumns.length;
		}

		public int getRowCount() {
			return mData.size();
		}

		public Object getValueAt(int row, int column) {
			return mData.get(row);
		}
	}

	/**
	 * Holds one source's in-memory state: its check, the name shown in the assigned column, the
	 * trigger and global flags, and a cached display name.
	 */
	public static class TemplateRow {
		/**
		 * Built from a throwaway row with a null source, which getDisplayName handles by using an
		 * empty name.
		 */
		public static final Class rowClass = new TemplateRow(null, null, false,
				false, false).getClass();

		private RecipientSource template;
		private String assignedName;
		private boolean selected;
		private boolean trigger;
		private boolean global;

		private String displayName;

		public TemplateRow(RecipientSource template, String assignedName,
				boolean selected, boolean trigger, boolean isGlobal) {
			this.template = template;
			this.assignedName = assignedName;
			this.selected = selected;
			this.global = isGlobal;
			this.trigger = trigger;
			this.displayName = getDisplayName();
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public boolean isSelected() {
			return selected;
		}

		/**
		 * Changing the flag clears the cached display name, so the next getDisplayName rebuilds
		 * the suffix.
		 */
		public void setTrigger(boolean trigger) {
			if (trigger != this.trigger) {
				displayName = null;
			}
			this.trigger = trigger;
		}

		public boolean isTrigger() {
			return trigger;
		}

		public void setGlobal(boolean isGlobal) {
			if (isGlobal != this.global) {
				displayName = null;
			}
			this.global = isGlobal;
		}

		public boolean isGlobal() {
			return global;
		}

		/**
		 * Appends a bracketed suffix to the source name for the global and trigger flags. With
		 * both set the result is the name, " ( ", the global message, a space, the trigger message
		 * and " )"; with neither set it is the plain name. The text is cached until a flag
		 * changes, so a later rename of the source is not picked up.
		 */
		public String getDisplayName() {
			if (displayName == null) {
				StringBuffer sb = new StringBuffer(
						(template != null) ? template.getName() : "");
				boolean suffix = false;
				if (isGlobal()) {
					sb.append(" ( ");
					suffix = true;
					sb.append(Messages.getMessage(resourceBundle,
							"global.template"));
				}
				if (isTrigger()) {
					if (suffix) {
						sb.append(" ");
					} else {
						sb.append(" ( ");
						suffix = true;
					}
					sb.append(Messages.getMessage(resourceBundle,
							"trigger.template"));
				}
				if (suffix) {
					sb.append(" )");
				}
				displayName = sb.toString();
			}

			return displayName;
		}

		public RecipientSource getTemplate() {
			return template;
		}

		public void setAssignedName(String assignedName) {
			this.assignedName = assignedName;
		}

		public String getAssignedName() {
			return assignedName;
		}
	}

	private static class RowComparator implements Comparator {
		private int column;
		private boolean ascending;

		public RowComparator() {
			column = 0;
			ascending = true;
		}

		public void setColumn(int column) {
			this.column = column;
		}

		public int getColumn2() {
			return column;
		}

		public void setAscending(boolean ascending) {
			this.ascending = ascending;
		}

		public boolean isAscending() {
			return ascending;
		}

		/**
		 * Column 0 compares display names ignoring case. Other columns compare assigned names with
		 * null before any name, and break ties by display name unless both names are the same
		 * object or both are null. The result is negated when descending; for example, null
		 * against a name gives -1 ascending and 1 descending.
		 */
		public int compare(Object object1, Object object2) {
			TemplateRow row1 = (TemplateRow) object1;
			TemplateRow row2 = (TemplateRow) object2;

			int weight = ascending ? 1 : -1;

			int result = 0;
			if (column == 0) {
				result = row1.getDisplayName().compareToIgnoreCase(
						row2.getDisplayName());
			} else {
				String s1 = row1.getAssignedName();
				String s2 = row2.getAssignedName();

				if ((s1 == null) && (s2 != null)) {
					result = -1;
				} else if ((s1 != null) && (s2 == null)) {
					result = 1;
				} else if ((s1 == null) && (s2 == null)) {
					result = 0;
				} else {
					if (s1.equals(s2)) {
						result = 0;
					} else {
						result = s1.compareToIgnoreCase(s2);
					}
				}

				if ((result == 0) && (s1 != s2)) {
					result = row1.getDisplayName().compareToIgnoreCase(
							row2.getDisplayName());
				}
			}
			return result * weight;
		}
	}

	private class SelectAllAction extends AbstractAction {
		public SelectAllAction() {
			super();
			putValue(
					NAME,
					Messages.getMessage(resourceBundle,
							"sel.all"));
		}

		public void actionPerformed(ActionEvent e) {
			setAllSelected(true);
		}
	}

	private class DeselectAllAction extends AbstractAction {
		public DeselectAllAction() {
			super();
			putValue(
					NAME,
					Messages.getMessage(resourceBundle,
							"reports.custom.deselect"));
		}

		public void actionPerformed(ActionEvent e) {
			setAllSelected(false);
		}
	}

	private class InvertSelectionAction extends AbstractAction {
		public InvertSelectionAction() {
			super();
			putValue(
					NAME,
					Messages.getMessage(resourceBundle,
							"sel.invert"));
		}

		public void actionPerformed(ActionEvent e) {
			invertSelection();
		}
	}

	/**
	 * Acts only when the selected column is 0, the check-box column. The selected row index is
	 * used directly on the model because sorting reorders the model list itself rather than using
	 * a row sorter. Toggling and name handling follow the same rules as invertSelection.
	 */
	private class CheckBoxClickListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			if (templatesTable.getSelectedColumn() != 0) {
				return;
			}

			int row = templatesTable.getSelectedRow();
			if (row == -1) {
				return;
			}
			TemplatesTableModel model = (TemplatesTableModel) templatesTable
					.getModel();

			TemplateRow templateRow = (TemplateRow) model.getValueAt(row, 0);
			if (templateRow == null) {
				return;
			}

			templateRow.setSelected(!templateRow.isSelected());

			if (templateRow.isSelected()) {
				templateRow.setAssignedName(template.getName());
			} else {
				if (template.getName().equals(templateRow.getAssignedName())) {
					HeaderFooterTemplate rowTemplate = templateRow
							.getTemplate().getAssignedTemplate();
					if (rowTemplate != null) {
						if (rowTemplate.getId() == template
								.getId()) {
							templateRow.setAssignedName(null);
						} else {
							templateRow.setAssignedName(rowTemplate.getName());
						}

					} else {
						templateRow.setAssignedName(null);
					}
				}
			}

			model.fireTableDataChanged();
		}
	}
}
