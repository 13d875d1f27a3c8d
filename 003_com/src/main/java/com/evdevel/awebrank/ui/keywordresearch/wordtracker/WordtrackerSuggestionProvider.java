/*
 * Builds a panel that fetches keyword suggestions for a typed query and lets the user collect some
 * of them and add them to the project as new queries. The fetch runs parseSuggestions on a
 * background GroupThread and hands the sorted list to the upper table on the event thread. Rows
 * chosen there are copied into the lower collected table, which addQueriesToProject turns into
 * project queries. getPanel must run first, because it creates the buttons, field, tables and
 * comparators the other methods use. The fetch thread and the event thread share stopRequested and
 * fetchThread.
 */
package com.evdevel.awebrank.ui.keywordresearch.wordtracker;

import com.evdevel.AbstractApplication;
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
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

public class WordtrackerSuggestionProvider extends WordtrackerProvider {

	private JButton getSuggestionsButton;
	private JButton addToProjectButton;

	private ColumnComparator suggestionComparator;
	private ColumnComparator collectedComparator;
	private JTable collectedTable;

	/**
	 * Project queries read once, when the provider is built; isAlreadyCollected and
	 * isAlreadyExcluded look query IDs up in its secondary key sets 0 and 1.
	 */
	private QueryResultSet existingQueries = project.GetQueries(null);
	/**
	 * Model of the upper table (resultsTable), refilled by each fetch; collectedTableModel backs
	 * the lower table and only grows through addSelectedSuggestions.
	 */
	private SuggestionTableModel suggestionTableModel;
	private SuggestionTableModel collectedTableModel;

	private JTextField queryField;

	/**
	 * The running fetch. A newer fetch replaces it, so an older fetch that is still running can no
	 * longer show its suggestions or stop the newer one.
	 */
	private GroupThread fetchThread;

	public WordtrackerSuggestionProvider(Project aProject, KeywordAPIResearchTool aResearchTool) {
		super(aProject, aResearchTool);
	}

	public String getTitle() {
		return UserInterface.GetSimpleResource("wordtracker.suggest");
	}

	/**
	 * Creates all controls and tables on each call and stores them in fields, so the returned
	 * panel and the fields always refer to the same widgets. The center is a two-row grid: fetched
	 * suggestions with the progress panel above, and the collected table with its add button
	 * below.
	 */
	public JPanel getPanel() {
		JPanel panel = new JPanel(new BorderLayout(3, 3));

		addToProjectButton = new JButton(UserInterface.GetSimpleResource("kw.suggest.add"));
		addToProjectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The tool is closed before the collected queries are written, so the write
				// happens after the dialog is gone.
				researchTool.Close();
				addQueriesToProject();
			}
		});

		getSuggestionsButton = new JButton(UserInterface.GetSimpleResource("get.suggestions"));
		getSuggestionsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fetchSuggestions();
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
		buttonsPanel.add(Box.createHorizontalStrut(20));
		buttonsPanel.add(addToProjectButton);
		buttonsPanel.add(closeButton);

		queryField = new JTextField();
		// Pressing Enter in the field acts like the fetch button.
		queryField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				getSuggestionsButton.doClick();
			}
		});

		initTables();

		JPanel queryPanel = new JPanel(new BorderLayout(3, 3));
		queryPanel.add(queryField, BorderLayout.CENTER);
		queryPanel.add(new JLabel(UserInterface.GetSimpleResource("query.title") + ":"), BorderLayout.WEST);
		queryPanel.add(getSuggestionsButton, BorderLayout.EAST);

		panel.add(queryPanel, BorderLayout.NORTH);
		panel.add(buttonsPanel, BorderLayout.SOUTH);

		JPanel suggestionsPanel = new JPanel(new BorderLayout());
		suggestionsPanel.setBorder(BorderFactory.createTitledBorder(UserInterface.GetSimpleResource("collected.keywords")));

		JPanel collectedPanel = new JPanel(new BorderLayout());
		collectedPanel.setBorder(BorderFactory.createTitledBorder(UserInterface.GetSimpleResource("suggested.keywords")));
		collectedPanel.add(new CustomScrollPane(resultsTable), BorderLayout.CENTER);
		collectedPanel.add(progressPanel, BorderLayout.SOUTH);

		suggestionsPanel.add(new CustomScrollPane(collectedTable), BorderLayout.CENTER);

		JPanel centerPanel = new JPanel(new GridLayout(2, 1, 5, 5));
		centerPanel.add(collectedPanel);

		JPanel suggestionsPanel1 = new JPanel(new BorderLayout());
		suggestionsPanel1.add(suggestionsPanel, BorderLayout.CENTER);

		JPanel addPanel = new JPanel(new FlowLayout());
		addPanel.add(new JButton(new AddToSelected()));

		suggestionsPanel1.add(addPanel, BorderLayout.NORTH);
		centerPanel.add(suggestionsPanel1);
		panel.add(centerPanel, BorderLayout.CENTER);

		return panel;
	}

	/**
	 * Both comparators start on column 1, ascending, which SuggestionComparator treats as priority
	 * with the highest first. Both header renderers and sort listeners get false, so a clicked
	 * header column is used as the sort column without shifting.
	 */
	private void initTables() {
		suggestionComparator = new SuggestionComparator();
		suggestionComparator.setSortColumn(1);
		suggestionComparator.setAscending(true);

		collectedComparator = new SuggestionComparator();
		collectedComparator.setSortColumn(1);
		collectedComparator.setAscending(true);

		suggestionTableModel = new SuggestionTableModel(false);
		resultsTable = new JTable(suggestionTableModel);

		collectedTableModel = new SuggestionTableModel(false);
		collectedTable = new JTable(collectedTableModel);
		collectedTable.addMouseListener(new CollectedPopupListener());

		resultsTable.addMouseListener(new SuggestionPopupListener());

		resultsTable.setDefaultRenderer(Number.class, new NumberRenderer());
		collectedTable.setDefaultRenderer(Number.class, new NumberRenderer());
		resultsTable.setIntercellSpacing(new Dimension(0, 1));
		collectedTable.setIntercellSpacing(new Dimension(0, 1));

		resultsTable.getTableHeader().setDefaultRenderer(new HeaderRenderer(suggestionComparator, false));
		resultsTable.getTableHeader().addMouseListener(new HeaderSortListener(suggestionComparator, false));

		collectedTable.getTableHeader().setDefaultRenderer(new HeaderRenderer(collectedComparator, false));
		collectedTable.getTableHeader().addMouseListener(new HeaderSortListener(collectedComparator, false));

		UserInterface.setupTable(resultsTable);
		UserInterface.setupTable(collectedTable);

		// clicking the first column toggles the suggestion's check state
		resultsTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() != MouseEvent.BUTTON1)
					return;

				// The clicked view row is used directly as an index into the model list, which
				// works because the tables have no row sorter and sorting reorders the list
				// itself.
				if (resultsTable.columnAtPoint(e.getPoint()) == 0) {
					int row = resultsTable.rowAtPoint(e.getPoint());
					if (row == -1)
						return;
					SuggestionItem item = (SuggestionItem) suggestionTableModel.GetData().get(row);
					item.selected = !item.selected;
					resultsTable.repaint();
				}
			}
		});

		resultsTable.setShowVerticalLines(false);
		collectedTable.setShowVerticalLines(false);
	}

	@Override
	protected void setControlsEnabled(boolean enabled) {
		getSuggestionsButton.setEnabled(enabled);
		addToProjectButton.setEnabled(enabled);
		collectedTable.setEnabled(enabled);
		queryField.setEnabled(enabled);
		configureButton.setEnabled(enabled);
	}

	/**
	 * Each collected item becomes a Query with its priority cast to int, wrapped in a
	 * ProjectComponent, unless its ID is already in either secondary key set of existingQueries.
	 * The project is reset and updated only when at least one item survives, and gathering starts
	 * then unless the stored "sekeyshowupdatedialog" flag is true.
	 */
	private void addQueriesToProject() {
		ArrayList<ProjectComponent> list = new ArrayList<ProjectComponent>();
		for (Object element : collectedTableModel.mData) { SuggestionItem item = (SuggestionItem) element;
			if (isAlreadyExcluded(item.query) || isAlreadyCollected(item.query))
				continue;

			Query query = new Query(item.query);
			query.SetPriority((int) item.priority);

			ProjectComponent pc = new ProjectComponent(item.query, 3);
			pc.value = query;
			list.add(pc);
		}

		if (list.size() > 0) {
			project.ResetUpdateTodayStatus();
			project.UpdateQueries(list);
			if (!AbstractApplication.GetApplicationStorage().getBoolean("sekeyshowupdatedialog", false)) {
				project.StartGatheringSEKeyChanged();
			}
		}
	}

	private boolean isAlreadyCollected(String query) {
		if (existingQueries == null)
			return false;
		
		// The ID is looked up before the null check; a query unknown to the project gives whatever
		// GetQueryID returns, and contains then decides.
		Collection data = existingQueries.GetSecondaryKeys(0);
		Integer id = existingQueries.GetQueryID(query);
		if (data == null)
			return false;
	
		return data.contains(id);
	}
	
	private boolean isAlreadyExcluded(String query) {
		if (existingQueries == null)
			return false;
		
		Collection data = existingQueries.GetSecondaryKeys(1);
		Integer id = existingQueries.GetQueryID(query);
		if (data == null)
			return false;
	
		return data.contains(id);
	}

	/**
	 * Uses the table's row selection, not the check state toggled in column 0. An item already in
	 * the collected list (by contains) is skipped, and the lower table is refreshed once after the
	 * loop.
	 */
	private void addSelectedSuggestions() {
		int[] rows = resultsTable.getSelectedRows();
		if (rows == null)
			return;

		for (int i = 0; i < rows.length; i++) {
			SuggestionItem item = (SuggestionItem) suggestionTableModel.GetData().get(rows[i]);
			if (collectedTableModel.mData.contains(item))
				continue;
			collectedTableModel.mData.add(item);
		}
		collectedTableModel.fireTableDataChanged();
	}

	/**
	 * Selecting all spans rows 0 to size minus one of the current suggestion list.
	 */
	private void setAllRowsSelected(boolean select) {
		if (select)
			resultsTable.getSelectionModel().setSelectionInterval(0, suggestionTableModel.GetData().size() - 1);
		else
			resultsTable.getSelectionModel().clearSelection();
	}

	/**
	 * Sorts the model list in place with the comparator's current column and direction, then tells
	 * the table all rows changed.
	 */
	private void sortSuggestions() {
		Collections.sort(suggestionTableModel.GetData(), suggestionComparator);
		suggestionTableModel.fireTableDataChanged();
		resultsTable.repaint();
	}
	
	private void sortCollected() {
		Collections.sort(collectedTableModel.mData, collectedComparator);
		collectedTableModel.fireTableDataChanged();
		collectedTable.repaint();
	}

	private void fetchSuggestions() {
		// The flag is set even when an empty query returns at once, before the progress panel is
		// shown or any thread starts.
		fetching = true;
		if (queryField.getText().trim().length() == 0)
			return;
		
		// Clears a stop left over from an earlier fetch, so the new worker's checks are not
		// tripped by it.
		stopRequested = false;
		progressPanel.mProgressBar.setIndeterminate(true);
		progressPanel.Show();
		progressPanel.SetMessage(LocalizedStrings.format(Application.getResourceBundle(), "retrieving.suggestions.for", queryField.getText().trim()), "");
		fetchThread = new GroupThread() {
			@Override
			public void run() {
				// Captured so the event-thread tasks below can compare it with fetchThread and
				// ignore results from a fetch that a newer one replaced.
				final Thread worker = Thread.currentThread();
				try {
					// The query text is read again on the worker thread, so text edited after the
					// click is what gets fetched.
					final Vector<SuggestionItem> data = parseSuggestions(queryField.getText().trim());

					// Checked after the network parse and again after the sort, so a stop skips
					// the remaining work.
					if (stopRequested)
						return;
					Collections.sort(data, suggestionComparator);

					if (stopRequested)
						return;
					// The model's list is replaced as a whole rather than merged, so earlier
					// suggestions disappear with each new fetch; the table is changed on the event
					// thread, which paints it, and only while this fetch is the current one and not
					// stopped.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (stopRequested || fetchThread != worker)
								return;
							suggestionTableModel.mData = data;
							suggestionTableModel.fireTableDataChanged();
							resultsTable.repaint();
							progressPanel.StopCrawling();
						}
					});
				} catch (Exception e) {
					// Any failure, including a bad API response, is logged and shown as the
					// invalid-API warning; the warning is skipped for a fetch that was replaced.
					Application.log(Level.INFO, "Error occured while accessing Wordtracker API", e);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// A fetch that a newer one replaced leaves the newer one running.
							if (fetchThread != worker)
								return;
							JOptionPane.showMessageDialog(researchTool, UserInterface.GetSimpleResource("wordtracker.api.invalid"), UserInterface.GetSimpleResource("warning"), JOptionPane.WARNING_MESSAGE);
							progressPanel.StopCrawling();
						}
					});
				}
			}
		};
		fetchThread.start();
	}

	/**
	 * Copies the upper table's selected rows into the collected table; used both by the button
	 * above the collected table and by the suggestion popup menu.
	 */
	class AddToSelected extends AbstractAction {

		public AddToSelected() {
			putValue(Action.NAME, UserInterface.GetSimpleResource("kw.add.to.selected"));
			putValue(Action.SHORT_DESCRIPTION, UserInterface.GetSimpleResource("kw.add.to.selected"));
			putValue(Action.SMALL_ICON, UserInterface.getUiImageIcon("add-api"));
		}

		public void actionPerformed(ActionEvent e) {
			addSelectedSuggestions();
		}

	}

	class CollectedPopupListener extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			if (e.isPopupTrigger()) {
				showPopupMenu(e);
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			if (e.isPopupTrigger()) {
				showPopupMenu(e);
			}
		}

		private void showPopupMenu(MouseEvent evt) {
			JPopupMenu menu = new JPopupMenu();
			JMenuItem removeItem = new JMenuItem(UserInterface.GetSimpleResource("remquery.title"));
			removeItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					int[] rows = collectedTable.getSelectedRows();
					if (rows == null)
						return;

					// getSelectedRows is ascending, so removing from the last index down keeps the
					// earlier indices valid; with rows 1 and 3 selected, row 3 goes first, then
					// row 1.
					for (int i = rows.length - 1; i >= 0; i--) {
						collectedTableModel.mData.remove(rows[i]);
						collectedTableModel.fireTableDataChanged();
					}
				}
			});	
			menu.add(removeItem);
			menu.show(evt.getComponent(), evt.getX(), evt.getY());
		}
	}
	
	class SuggestionPopupListener extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			if (e.isPopupTrigger()) {
				showPopupMenu(e);
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			if (e.isPopupTrigger()) {
				showPopupMenu(e);
			}
		}

		/**
		 * Offers select all, select none and the add action on the upper table.
		 */
		private void showPopupMenu(MouseEvent evt) {
			JPopupMenu menu = new JPopupMenu();
			JMenuItem selAllItem = new JMenuItem(UserInterface.GetSimpleResource("sel.all"));
			selAllItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setAllRowsSelected(true);
				}
			});
			menu.add(selAllItem);
			
			JMenuItem selNoneItem = new JMenuItem(UserInterface.GetSimpleResource("sel.none"));
			selNoneItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setAllRowsSelected(false);
				}
			});
			
			menu.add(selNoneItem);
			menu.addSeparator();
			
			menu.add(new JMenuItem(new AddToSelected()));			
			
			menu.show(evt.getComponent(), evt.getX(), evt.getY());
		}
	}
	
	class SuggestionComparator extends ColumnComparator {

		@Override
		protected int compareByColumn(Object obj1, Object obj2, int column, boolean aAscending) {
			SuggestionItem suggestion1 = (SuggestionItem) obj1;
			SuggestionItem suggestion2 = (SuggestionItem) obj2;

			int result = 0;

			// Column 0 orders by query text ignoring case; any other column orders by priority.
			if (column == 0) {
				result = suggestion1.query.compareToIgnoreCase(suggestion2.query);
			} 
			else {
				// Subtracting the first priority from the second puts higher priorities first when
				// ascending: priorities 5 and 2 give 2 - 5 = -3, so the 5 sorts ahead.
				result = (int) (suggestion2.priority - suggestion1.priority);
			}

			return (aAscending) ? result : -result;
		}

	}

	class HeaderSortListener extends MouseAdapter {
		private ColumnComparator sortColumnKey;
		private boolean isSuggestionTable;

		public HeaderSortListener(ColumnComparator acCmp, boolean suggestionTable) {
			sortColumnKey = acCmp;
			isSuggestionTable = suggestionTable;
		}

		/**
		 * Only a left click changes the sort; the column under the pointer becomes the sort
		 * column, while the direction stays as it is.
		 */
		@Override
		public void mouseClicked(MouseEvent evt) {
			if (evt.getButton() != MouseEvent.BUTTON1)
				return;

			JTableHeader header = (JTableHeader) evt.getSource();
			int col = header.columnAtPoint(evt.getPoint());

			// Both tables here pass false, so this skip of column 0 and the shift by one below are
			// not taken.
			if (isSuggestionTable && col == 0)
				return;

			sortColumnKey.setSortColumn((isSuggestionTable) ? col - 1 : col);

			if (isSuggestionTable)
				sortSuggestions();
			else
				sortCollected();
			header.repaint();
		}
	}

	/**
	 * Renders the table header
	 * 
	 */
	class HeaderRenderer extends DefaultTableCellRenderer {

		/**
		 * Read once from the look and feel when the renderer is built, so every header cell gets
		 * the same border.
		 */
		private final Border kHeaderBorder = UIManager.getBorder("TableHeader.cellBorder");
		private ColumnComparator mComparator;
		private boolean mHasSelection;

		public HeaderRenderer(ColumnComparator comparator, boolean hasSelection) {
			super();
			setHorizontalAlignment(CENTER);
			setHorizontalTextPosition(LEFT);

			mComparator = comparator;
			mHasSelection = hasSelection;
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// Colors and font are copied from the header on each call, so the renderer follows the
			// header's look.
			JTableHeader h = table.getTableHeader();
			if (h != null) {
				setForeground(h.getForeground());
				setBackground(h.getBackground());
				setFont(h.getFont());
			}

			// With mHasSelection false, as both tables use it, the sort column is the view column;
			// true would shift it right by one past a leading column.
			int correctedColumn = (mHasSelection) ? mComparator.getSortColumn() + 1 : mComparator.getSortColumn();
			if (correctedColumn == column) {
				// The sorted column shows the goto icon when ascending and the ok icon when
				// descending; other columns have no icon.
				setIcon(mComparator.isAscending() ? UserInterface.getGotoIcon() : UserInterface.getOkIcon());
			} else {
				setIcon(null);
			}

			setText((value == null) ? "" : value.toString());
			setBorder(kHeaderBorder);
			return this;
		}
	}

}
