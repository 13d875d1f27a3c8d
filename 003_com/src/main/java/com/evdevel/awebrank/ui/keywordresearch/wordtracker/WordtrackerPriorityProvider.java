/*
 * Builds a panel that lists each query of the project with its stored priority. It can look up a
 * popularity figure for every row from the Wordtracker service on a background thread, then write
 * the figures of the ticked rows back as query priorities. getPanel must run before anything else,
 * because it creates the buttons and the table that setControlsEnabled, the listeners and the
 * lookup all use. Rows are SuggestionItem objects in the model's Vector. Sorting reorders that
 * Vector in place with one shared comparator, which the header renderer also reads to pick its
 * sort icon.
 */
package com.evdevel.awebrank.ui.keywordresearch.wordtracker;

import com.evdevel.GroupThread;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.QueryResultSet;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectComponent;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.keywordresearch.KeywordAPIResearchTool;
import com.evdevel.sorting.ColumnComparator;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

public class WordtrackerPriorityProvider extends WordtrackerProvider {

	private JButton updateButton;

	private JButton suggestButton;

	private SuggestionTableModel tableModel;

	private SuggestionComparator comparator;

	/**
	 * Field initializers run after the superclass constructor has assigned project, so this reads
	 * the query set of the given project; findQuery searches it when priorities are saved.
	 */
	private QueryResultSet queries = project.GetQueries(null);

	public WordtrackerPriorityProvider(Project project, KeywordAPIResearchTool tool) {
		super(project, tool);
	}

	/**
	 * The progress panel calls this from Show and StopCrawling, so all four controls must already
	 * exist, which getPanel ensures.
	 */
	protected void setControlsEnabled(boolean b) {
		suggestButton.setEnabled(b);
		updateButton.setEnabled(b);
		resultsTable.setEnabled(b);
		closeButton.setEnabled(b);
	}

	/**
	 * Sort column 1 selects the priority branch of SuggestionComparator, whose reversed
	 * subtraction makes ascending order list the highest priority first.
	 */
	private void initTable() {

		comparator = new SuggestionComparator();
		comparator.setSortColumn(1);
		comparator.setAscending(true);
		tableModel = new SuggestionTableModel(true);

		Collection keyphrases = project.GetQueries(null).GetValues(1);
		Vector items = new Vector();
		for (Iterator iterator = keyphrases.iterator(); iterator.hasNext();) {
			Query item = (Query) iterator.next();
			// Each row starts ticked because SuggestionItem.selected defaults to true, and starts
			// with the priority already stored for that query.
			items.add(new SuggestionItem(item.GetName(), item.GetPriority()));
		}
		Collections.sort(items, comparator);
		// The Vector is swapped in before the JTable exists, so no change event is needed.
		tableModel.mData = items;
		resultsTable = new JTable(tableModel);
		// Table column 0 is the check-box column added by the model's selection flag; it is pinned
		// to 20 pixels.
		resultsTable.getTableHeader().getColumnModel().getColumn(0).setMaxWidth(20);
		resultsTable.getTableHeader().getColumnModel().getColumn(0).setMinWidth(20);
		resultsTable.addMouseListener(new PopupMenuListener2());
		// The popularity column's class is Long, so the table resolves it to this Number renderer
		// through its class-hierarchy lookup.
		resultsTable.setDefaultRenderer(Number.class, new NumberRenderer());
		resultsTable.setIntercellSpacing(new Dimension(0, 1));
		resultsTable.getTableHeader().setDefaultRenderer(new HeaderRenderer(comparator));
		resultsTable.getTableHeader().addMouseListener(new HeaderClickListener());

		UserInterface.setupTable(resultsTable);

		// clicking the first column toggles the row's selection
		resultsTable.addMouseListener(new MouseAdapter() {

			// Only a left click in column 0 flips a tick; rowAtPoint returns -1 for a click below
			// the last row, which is ignored.
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() != MouseEvent.BUTTON1)
					return;
				if (resultsTable.columnAtPoint(e.getPoint()) == 0) {
					int row = resultsTable.rowAtPoint(e.getPoint());
					if (row == -1)
						return;
					SuggestionItem si = (SuggestionItem) tableModel.GetData().get(row);
					si.selected = !si.selected;
					resultsTable.repaint();
				}
			}
		});

		resultsTable.setShowVerticalLines(false);
	}

	public String getTitle() {
		return UserInterface.GetSimpleResource("wordtracker.prio");
	}

	/**
	 * Builds the buttons before initTable; configureButton and progressPanel already come from the
	 * superclass constructor.
	 */
	public JPanel getPanel() {
		JPanel bigPanel = new JPanel(new BorderLayout());

		updateButton = new JButton(UserInterface.GetSimpleResource("update.priority.selected"));
		updateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Saving runs before the tool closes, so ticked priorities are written even though
				// the dialog disappears right after.
				saveSelectedPriorities();
				researchTool.Close();
			}
		});
		suggestButton = new JButton(UserInterface.GetSimpleResource("get.prio.suggest"));
		suggestButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				startSuggestionLookup();
			}
		});
		closeButton = new JButton(UserInterface.cancelLabel);
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				researchTool.Close();
			}
		});
		JPanel buttonsPanel = new JPanel(new FlowLayout());

		buttonsPanel.add(configureButton);
		buttonsPanel.add(suggestButton);
		buttonsPanel.add(Box.createHorizontalStrut(20));
		buttonsPanel.add(updateButton);
		buttonsPanel.add(closeButton);

		initTable();

		JPanel buttonSouthPane = new JPanel(new BorderLayout(3, 3));
		buttonSouthPane.add(buttonsPanel, BorderLayout.SOUTH);
		// The progress panel sits above the buttons and stays hidden until a lookup calls Show.
		buttonSouthPane.add(progressPanel, BorderLayout.NORTH);

		bigPanel.add(buttonSouthPane, BorderLayout.SOUTH);
		bigPanel.add(new CustomScrollPane(resultsTable), BorderLayout.CENTER);
		return bigPanel;
	}

	/**
	 * Ticks or unticks only the rows highlighted in the table; with nothing highlighted the array
	 * is empty and nothing changes.
	 */
	private void setSelectedRowsSelection(boolean b) {
		int rows[] = resultsTable.getSelectedRows();

		if (rows == null)
			return;

		for (int i = 0; i < rows.length; i++) {
			((SuggestionItem) tableModel.GetData().get(rows[i])).selected = b;
		}
		resultsTable.repaint();
	}

	private void setAllRowsSelection(boolean b) {
		for (Iterator iterator = tableModel.GetData().iterator(); iterator.hasNext();) {
			SuggestionItem si = (SuggestionItem) iterator.next();
			si.selected = b;
		}
		resultsTable.repaint();
	}

	/**
	 * Both press and release are checked because platforms differ in which of the two events is
	 * the popup trigger.
	 */
	class PopupMenuListener2 extends MouseAdapter {

		public void mousePressed(final MouseEvent e) {
			if (e.isPopupTrigger()) {
				showPopupMenu(e);
			}
		}

		public void mouseReleased(MouseEvent e) {
			if (e.isPopupTrigger()) {
				showPopupMenu(e);
			}
		}

		private void showPopupMenu(final MouseEvent event) {
			final JPopupMenu pm = new JPopupMenu();

			JMenuItem item = new JMenuItem(UserInterface.GetSimpleResource("button.select"));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setSelectedRowsSelection(true);
				}
			});
			pm.add(item);
			item = new JMenuItem(UserInterface.GetSimpleResource("deselect"));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setSelectedRowsSelection(false);
				}
			});
			pm.add(item);
			pm.addSeparator();
			item = new JMenuItem(UserInterface.GetSimpleResource("sel.all"));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setAllRowsSelection(true);
				}
			});
			pm.add(item);
			item = new JMenuItem(UserInterface.GetSimpleResource("sel.none"));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setAllRowsSelection(false);
				}
			});
			pm.add(item);

			pm.show(event.getComponent(), event.getX(), event.getY());
		}
	}

	/**
	 * Draws the column headings and marks the sorted column with an icon chosen by the shared
	 * comparator's direction.
	 */
	class HeaderRenderer extends DefaultTableCellRenderer {
		private final Border kHeaderBorder;

		private ColumnComparator mComparator;

		public HeaderRenderer(ColumnComparator columnComparator) {
			kHeaderBorder = UIManager.getBorder("TableHeader.cellBorder");
			setHorizontalAlignment(CENTER);
			setHorizontalTextPosition(LEFT);
			mComparator = columnComparator;
		}

		/**
		 * Gets the table cell renderer component
		 */
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			JTableHeader header = table.getTableHeader();
			if (header != null) {
				setForeground(header.getForeground());
				setBackground(header.getBackground());
				setFont(header.getFont());
			}

			// Comparator columns exclude the check-box column, so comparator column 1 (priority)
			// marks table column 2.
			if (mComparator.getSortColumn() + 1 == column)
				if (mComparator.isAscending())
					setIcon(UserInterface.getGotoIcon());
				else
					setIcon(UserInterface.getOkIcon());
			else
				setIcon(null);
			setText((value == null) ? "" : value.toString());
			setBorder(kHeaderBorder);

			return this;
		}
	}

	/**
	 * Clicking a heading makes that column the comparator's sort column and re-sorts the rows.
	 */
	class HeaderClickListener extends MouseAdapter {
		public HeaderClickListener() {

		}

		/**
		 * Mouse event handler method
		 * 
		 * @param event
		 */
		public void mouseClicked(MouseEvent event) {
			if (event.getButton() != MouseEvent.BUTTON1)
				return;

			JTableHeader header = (JTableHeader) event.getSource();
			int column = header.columnAtPoint(event.getPoint());

			// the selection column is not sortable
			if (column == 0)
				return;

			// Table column 2 becomes comparator column 1, undoing the shift caused by the
			// check-box column.
			comparator.setSortColumn(column - 1);
			sortAndRefresh();
			header.repaint();
		}
	}

	/**
	 * Sorts the model's Vector in place, then fires a full data change so the table re-reads every
	 * row; it runs on the event thread.
	 */
	private void sortAndRefresh() {
		Collections.sort(tableModel.GetData(), comparator);
		tableModel.fireTableDataChanged();
		resultsTable.repaint();
	}

	private void startSuggestionLookup() {
		// hasUnsavedChanges returns this flag.
		fetching = true;

		progressPanel.mProgressBar.setIndeterminate(false);
		progressPanel.mProgressBar.setValue(0);
		// The bar advances one step per row, so 8 rows give a maximum of 8.
		progressPanel.mProgressBar.setMaximum(tableModel.GetData().size());

		// Show also disables the buttons and table through setControlsEnabled.
		progressPanel.Show();

		new GroupThread() {
			public void run() {
				try {
					int i = 0;
					// Runs on a background thread over a copy of the rows, so a sort on the event
					// thread cannot break the loop; each row's priority is overwritten with the
					// fetched popularity, and the Swing components are updated on the event thread.
					for (Iterator iterator = new Vector(tableModel.GetData()).iterator(); iterator.hasNext();) {
						final SuggestionItem item = (SuggestionItem) iterator.next();
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								progressPanel.SetMessage(LocalizedStrings.format(Application.getResourceBundle(), "retrieving.information.for", item.query.toString()), "");
							}
						});
						// This is a blocking network call per row. An exception on any row ends
						// the whole loop in the catch below, and rows already fetched keep their
						// new values without being re-sorted.
						item.priority = fetchPriority(item.query);
						// done is a final copy of the count, so the queued Runnable shows this
						// row's progress rather than a later value of i.
						final int done = ++i;
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								progressPanel.mProgressBar.setValue(done);
							}
						});

					}
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							sortAndRefresh();
							progressPanel.StopCrawling();
						}
					});
				} catch (Exception e) {
					// Logs the failure, then shows a warning and hides the progress panel on the
					// event thread.
					Application.log(Level.INFO, "Error occured while accessing Wordtracker API", e);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							JOptionPane.showMessageDialog(researchTool, UserInterface.GetSimpleResource("wordtracker.api.invalid"), UserInterface.GetSimpleResource("warning"), JOptionPane.WARNING_MESSAGE);
							progressPanel.StopCrawling();
						}
					});
				}
			}
		}.start();

	}

	/**
	 * Writes back only the ticked rows. The long priority is narrowed to int for SetPriority, and
	 * UpdateQueries is skipped when nothing is ticked.
	 */
	private void saveSelectedPriorities() {
		ArrayList tbUpd = new ArrayList();
		for (Iterator iterator = tableModel.GetData().iterator(); iterator.hasNext();) {
			SuggestionItem item = (SuggestionItem) iterator.next();
			if (!item.selected)
				continue;
			// Rows are matched to queries by name in the set loaded when this provider was built.
			Query q = findQuery(item.query);
			q.SetPriority((int) item.priority);
			ProjectComponent comp = new ProjectComponent(q.GetID(), -1);
			comp.value = q;
			tbUpd.add(comp);
		}
		if (tbUpd.size() > 0)
			project.UpdateQueries(tbUpd);
	}

	/**
	 * Returns null when that set was null, otherwise whatever GetQuery finds for the name.
	 */
	private Query findQuery(String query) {
		if (queries == null)
			return null;
		return queries.GetQuery(query);
	}
}
