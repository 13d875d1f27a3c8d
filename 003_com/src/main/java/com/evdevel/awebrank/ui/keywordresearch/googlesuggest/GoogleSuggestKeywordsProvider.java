/*
 * Runs Google Suggest lookups for a typed query and lets the user move chosen suggestions into a
 * collected list, then adds those keywords to the project as queries. getPanel builds the
 * controls: the query field and country combo feed fetchSuggestions, which fetches on a
 * GroupThread and fills the upper table. Rows selected there are copied into the lower, collected
 * table through AddToSelected. The Add button closes the research tool and then calls
 * saveSelectedKeywords, which filters the collected list against the project queries read once in
 * the constructor. Both tables are sorted by clicking their headers, each with its own comparator,
 * by sorting the model data in place.
 */
package com.evdevel.awebrank.ui.keywordresearch.googlesuggest;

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
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/**
 * Enhances the Google Suggest provider with features that enable keywords to be added to projects.
 *
 */
public class GoogleSuggestKeywordsProvider extends GoogleSuggestProvider
{
	
	/**
	 * One comparator per table, so sorting one table leaves the other's column and direction
	 * unchanged.
	 */
	private ColumnComparator suggestionComparator;
	private ColumnComparator collectedComparator;
	
	private JButton getSuggestionsButton;
	private JButton addButton;

	/**
	 * Taken once when the provider is built; queries added to the project later are not seen by
	 * isAlreadyTracked or isMarkedDeleted.
	 */
	private QueryResultSet existingQueries;
	private JTextField queryField;
	private JTable collectedTable;
	private SuggestionTableModel suggestionModel;
	private SuggestionTableModel collectedModel;

	
	public GoogleSuggestKeywordsProvider(Project project, KeywordAPIResearchTool tool)
	{
		super(project, tool);
		this.existingQueries = this.project.GetQueries(null);
	}
	
	public String getTitle()
	{
		return UserInterface.GetSimpleResource("google.suggest.keywords");
	}
	
	/**
	 * Builds new buttons and tables on each call; setControlsEnabled and the listeners use the
	 * fields set here, so this must run before them.
	 */
	public JPanel getPanel()
	{
		JPanel panel = new JPanel(new BorderLayout(3, 3));

		addButton = new JButton(UserInterface.GetSimpleResource("kw.suggest.add"));
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// The tool is closed before the keywords are saved, so saving runs after the
				// window is gone.
				researchTool.Close();
				saveSelectedKeywords();
			}
		});
		getSuggestionsButton = new JButton(UserInterface.GetSimpleResource("get.suggestions"));
		getSuggestionsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// The country choice is saved before fetching, and the cancel button restores it,
				// so leaving through cancel drops a country change made here.
				saveCountrySelection();
				fetchSuggestions();
			}});
		
		closeButton = new JButton(UserInterface.cancelLabel);
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				restoreCountrySelection();
				researchTool.Close();
			}
		});
		
		JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(addButton);
		buttonPanel.add(closeButton);
		
		queryField = new JTextField();
		// Pressing Enter in the query field clicks the get-suggestions button, so it also saves
		// the country first.
		queryField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				getSuggestionsButton.doClick();
			}
		});

		// Must run before the layout below, which wraps suggestionTable and collectedTable in
		// scroll panes.
		initTables();
		JPanel topPanel = new JPanel(new BorderLayout(3,3));
		topPanel.add(queryField, BorderLayout.CENTER);
		topPanel.add(new JLabel(UserInterface.GetSimpleResource("query.title")+":"), BorderLayout.WEST);

		JPanel pnl = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		pnl.add(new JLabel(LocalizedStrings.format(AbstractApplication.getResourceBundle(),"selectse.country") + ":"));
		pnl.add(getCountryCombo());
		pnl.add(getSuggestionsButton);
		
		topPanel.add(pnl, BorderLayout.EAST);
		
		panel.add(topPanel, BorderLayout.NORTH);
		panel.add(buttonPanel, BorderLayout.SOUTH);
		
		JPanel collectedPanel = new JPanel(new BorderLayout());
		collectedPanel.setBorder(BorderFactory.createTitledBorder(UserInterface.GetSimpleResource("collected.keywords")));
		JPanel suggestedPanel = new JPanel(new BorderLayout());
		suggestedPanel.setBorder(BorderFactory.createTitledBorder(UserInterface.GetSimpleResource("suggested.keywords")));
		suggestedPanel.add(new CustomScrollPane(suggestionTable), BorderLayout.CENTER);
		suggestedPanel.add(progressPanel, BorderLayout.SOUTH);
		collectedPanel.add(new CustomScrollPane(collectedTable), BorderLayout.CENTER);
		// A two-row grid gives the suggestions and the collected keywords equal height.
		JPanel tablesPanel = new JPanel(new GridLayout(2,1,5,5));
		tablesPanel.add(suggestedPanel);
		
		JPanel p2 = new JPanel(new BorderLayout());
		p2.add(collectedPanel, BorderLayout.CENTER);
		JPanel topp2Panel = new JPanel(new FlowLayout());
		topp2Panel.add(new JButton(new AddToSelected()));
		p2.add(topp2Panel, BorderLayout.NORTH);
		tablesPanel.add(p2);

		panel.add(tablesPanel, BorderLayout.CENTER);
		
		return panel;
	}

	private void initTables()
	{
		// Both comparators start on column 1 (priority), so new results list the highest priority
		// first.
		suggestionComparator = new SuggestionComparator();
		suggestionComparator.setSortColumn(1);
		suggestionComparator.setAscending(true);
		
		collectedComparator = new SuggestionComparator();
		collectedComparator.setSortColumn(1);
		collectedComparator.setAscending(true);
		
		suggestionModel = new SuggestionTableModel(false);
		suggestionTable = new JTable( suggestionModel );
		
		collectedModel = new SuggestionTableModel(false);
		collectedTable = new JTable(collectedModel);
		collectedTable.addMouseListener(new SelectedKeywordsPopupListener());
		suggestionTable.addMouseListener(new SuggestionsPopupListener());
		suggestionTable.setDefaultRenderer(Number.class, new NumberRenderer());
		collectedTable.setDefaultRenderer(Number.class, new NumberRenderer());
		
		suggestionTable.setIntercellSpacing(new Dimension(0, 1));
		collectedTable.setIntercellSpacing(new Dimension(0, 1));
		suggestionTable.getTableHeader().setDefaultRenderer(new HeaderRenderer(suggestionComparator,true));
		suggestionTable.getTableHeader().addMouseListener(new HeaderClickListener(suggestionComparator,true));
		collectedTable.getTableHeader().setDefaultRenderer(new HeaderRenderer(collectedComparator,false));
		collectedTable.getTableHeader().addMouseListener(new HeaderClickListener(collectedComparator,false));
		
		UserInterface.setupTable(suggestionTable);
		UserInterface.setupTable(collectedTable);
		
		// A left click in column 0 flips the Suggestion's own selected flag. This flag is separate
		// from the table's row selection, which is what AddToSelected and the select all or none
		// menu use.
		suggestionTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent me)
			{
				if (me.getButton() != MouseEvent.BUTTON1)
					return;
				int col = suggestionTable.columnAtPoint(me.getPoint());
				if (col != 0)
					return;
				int row = suggestionTable.rowAtPoint(me.getPoint());
				// rowAtPoint returns -1 for a click below the last row, so such a click is
				// ignored.
				if (row == -1)
					return;
				Suggestion sug = (Suggestion) suggestionModel.GetData().get(row);
				sug.selected = !sug.selected;
				suggestionTable.repaint();
			}
		});

		
		suggestionTable.setShowVerticalLines(false);
		collectedTable.setShowVerticalLines(false);
	}

	/**
	 * Turns off the fetch and add buttons, the collected table and the query field together. The
	 * fields are null until getPanel has run.
	 */
	@Override
	protected void setControlsEnabled(boolean enabled)
	{
		getSuggestionsButton.setEnabled(enabled);
		addButton.setEnabled(enabled);
		collectedTable.setEnabled(enabled);
		queryField.setEnabled(enabled);
	}

	@SuppressWarnings("unchecked")
	private void saveSelectedKeywords()
	{
		ArrayList<ProjectComponent> selectedComponents = new ArrayList<ProjectComponent>();
		for (Suggestion sugg: (Vector<Suggestion>)collectedModel.mData)
		{
			if (!isMarkedDeleted(sugg.keyword) && !isAlreadyTracked(sugg.keyword))
			{
				Query query = new Query(sugg.keyword);
				query.SetPriority((int) sugg.priority);

				ProjectComponent qComponent = new ProjectComponent(sugg.keyword, 3);
				qComponent.value = query;
				selectedComponents.add(qComponent);
			}
		}

		if (selectedComponents.size() > 0)
		{
			this.project.ResetUpdateTodayStatus();
			this.project.UpdateQueries(selectedComponents);
			// Gathering starts at once unless the stored sekeyshowupdatedialog flag is true; the
			// flag defaults to false when it is absent.
			if (!AbstractApplication.GetApplicationStorage().getBoolean("sekeyshowupdatedialog",
					false))
			{
				this.project.StartGatheringSEKeyChanged();
			}
		}
	}

	/**
	 * Looks up the keyword's id and checks it against secondary key set 0 of the query snapshot;
	 * with no snapshot or no key set, the keyword counts as untracked and gets added.
	 */
	private boolean isAlreadyTracked(String keyword)
	{
		if (this.existingQueries == null)
			return false;
		Collection<Integer> sekHash = this.existingQueries.GetSecondaryKeys(0);
		Integer hash = this.existingQueries.GetQueryID(keyword);

		if (sekHash == null)
			return false;

		return sekHash.contains(hash);
	}

	/**
	 * Same lookup as isAlreadyTracked, but against secondary key set 1.
	 */
	private boolean isMarkedDeleted(String keyword)
	{
		if (this.existingQueries == null)
			return false;
		Collection<Integer> sekHash = this.existingQueries.GetSecondaryKeys(1);
		Integer hash = this.existingQueries.GetQueryID(keyword);

		if (sekHash == null)
			return false;

		return sekHash.contains(hash);
	}

	/*
	 * Action that adds the selected suggestions to the collected keywords.
	 */
	class AddToSelected extends AbstractAction 
	{
		public AddToSelected()
		{
			this.putValue("Name", UserInterface.GetSimpleResource("kw.add.to.selected"));
			this.putValue("ShortDescription", UserInterface.GetSimpleResource("kw.add.to.selected"));
			this.putValue("SmallIcon", UserInterface.getUiImageIcon("add-api"));
		}

		public void actionPerformed(ActionEvent evt) 
		{
			addSelectedSuggestions();
		}
	}
	
	@SuppressWarnings("unchecked")
	private void addSelectedSuggestions()
	{
		int[] rows = suggestionTable.getSelectedRows( );
		if (rows == null)
			return;
		for (int i=0;i<rows.length;i++)
		{
			Suggestion sugg = (Suggestion) suggestionModel.GetData().get(rows[i]);
			if (!collectedModel.mData.contains(sugg))
				collectedModel.mData.add(sugg);
		}
		collectedModel.fireTableDataChanged();
	}
	
	/**
	 * Selecting all sets the range 0 to size-1, so with 10 suggestions rows 0 to 9 are
	 * highlighted.
	 */
	private void setAllSuggestionsSelected( boolean selected )
	{
		if (selected)
			suggestionTable.getSelectionModel().setSelectionInterval(0,suggestionModel.GetData().size()-1);
		else
			suggestionTable.getSelectionModel().clearSelection( );
	}
	
	/**
	 * The model data is sorted in place, so a view row index always equals the model index, and
	 * the row lookups in the listeners depend on this.
	 */
	private void sortSuggestions()
	{
		Collections.sort(suggestionModel.GetData(), suggestionComparator);
		suggestionModel.fireTableDataChanged();
		suggestionTable.repaint();
	}
	
	private void sortCollected()
	{
		Collections.sort(collectedModel.mData, collectedComparator);
		collectedModel.fireTableDataChanged();
		collectedTable.repaint();
	}

	@SuppressWarnings("unchecked")
	private void fetchSuggestions()
	{
		// fetching is set even when the query is empty and the method returns early.
		fetching = true;
		if (queryField.getText().trim().length() == 0)
			return;
		// Clears a stop from an earlier run; the thread below checks stopped after the fetch and
		// again after the sort, and drops the results if a stop came in between.
		stopped = false;
		progressPanel.mProgressBar.setIndeterminate(true);
		progressPanel.Show();
		progressPanel.SetMessage(LocalizedStrings.format(Application.getResourceBundle(), "retrieving.suggestions.for", queryField.getText().trim()), "");
		// retrieve the suggestions in the background, the user may cancel meanwhile
		new GroupThread() {
			@Override
			public void run() {
				try {
					// Runs off the event thread and reads the query field again at this point, so
					// text edited after the click is what gets fetched.
					Vector suggestions = fetchSuggestions(queryField.getText().trim());
					if (stopped)
						return;
					Collections.sort(suggestions, suggestionComparator);
					if (stopped)
						return;
					// The whole list is replaced, so the previous suggestions are dropped along
					// with any row selection in them.
					suggestionModel.mData = suggestions;
					suggestionModel.fireTableDataChanged();
					suggestionTable.repaint();
					progressPanel.StopCrawling();
				} catch (Exception e) {
					Application.log(Level.INFO, "Error occured while accessing Google Suggest API", e);
					JOptionPane.showMessageDialog(researchTool,
							UserInterface.GetSimpleResource("adwords.conf.invalid"),
							UserInterface.GetSimpleResource("warning"),
							JOptionPane.WARNING_MESSAGE);
					progressPanel.StopCrawling();
				}
			}
		}.start();
	}
	
	/**
	 * The popup check runs on both press and release, since platforms differ on which event is the
	 * popup trigger.
	 */
	class SuggestionsPopupListener extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			if (e.isPopupTrigger())
				showPopup(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			if (e.isPopupTrigger()) {
				showPopup(e);
			}
		}

		private void showPopup(MouseEvent e) {

			JPopupMenu popupMenu = new JPopupMenu();

			JMenuItem deleteTrackingItem = new JMenuItem(UserInterface.GetSimpleResource("sel.all"));
			deleteTrackingItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					setAllSuggestionsSelected(true);
				}
			});
			popupMenu.add(deleteTrackingItem);
			JMenuItem deleteRankingItem = new JMenuItem(UserInterface.GetSimpleResource("sel.none"));
			deleteRankingItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					setAllSuggestionsSelected(false);
				}
			});
			popupMenu.add(deleteRankingItem);

			popupMenu.addSeparator();
			popupMenu.add(new JMenuItem(new AddToSelected()));
			
			popupMenu.show(e.getComponent(), e.getX(), e.getY());
		}
	}
	
	class SelectedKeywordsPopupListener extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			if (e.isPopupTrigger())
				showPopup(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			if (e.isPopupTrigger()) {
				showPopup(e);
			}
		}

		private void showPopup(MouseEvent e) {

			JPopupMenu popupMenu = new JPopupMenu();

			JMenuItem deleteTrackingItem = new JMenuItem(UserInterface.GetSimpleResource("remquery.title"));
			deleteTrackingItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					int[] rows = collectedTable.getSelectedRows( );
					if (rows == null) return;
					// Rows are removed from the highest index down, so each removal leaves the
					// indices still to be removed unchanged: for selected rows 1 and 3, row 3 goes
					// first, and row 1 is still row 1.
					for (int i=rows.length-1;i>=0;i--)
					{
						collectedModel.mData.remove(rows[i]);
						collectedModel.fireTableDataChanged( );
					}
				}
			});
			popupMenu.add(deleteTrackingItem);
			popupMenu.show(e.getComponent(), e.getX(), e.getY());
		}
	}
	
	class HeaderClickListener extends MouseAdapter
	{
		private ColumnComparator comparator;
		private boolean suggestions;
		public HeaderClickListener(ColumnComparator comparator, boolean suggestion)
		{
			this.comparator = comparator;
			this.suggestions = suggestion;
		}
		
		@Override
		public void mouseClicked(MouseEvent evt)
		{
			if (evt.getButton() != MouseEvent.BUTTON1)
			{
				return;
			}
			JTableHeader header = (JTableHeader) evt.getSource();
			int col = header.columnAtPoint(evt.getPoint());
			// The clicked view column becomes the sort column, and only the table this listener
			// was built for is re-sorted.
			comparator.setSortColumn(col);
			if (suggestions)
				sortSuggestions();
			else
				sortCollected();
			header.repaint();
		}
	}
	class HeaderRenderer extends DefaultTableCellRenderer
	{
		private final Border kHeaderBorder = UIManager.getBorder("TableHeader.cellBorder");

		private ColumnComparator mComparator;
		
		public HeaderRenderer(ColumnComparator comparator, boolean highlight)
		{
			super();
			setHorizontalAlignment(CENTER);
			setHorizontalTextPosition(LEFT);
			mComparator = comparator;
		}
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column)
		{
			JTableHeader header = table.getTableHeader();
			if (header != null)
			{
				setForeground(header.getForeground());
				setBackground(header.getBackground());
				setFont(header.getFont());
			}
			// The sorted column shows getGotoIcon when ascending and getOkIcon otherwise; every
			// other header cell has no icon.
			if (mComparator.getSortColumn() == column)
			{
				setIcon(mComparator.isAscending() ? UserInterface.getGotoIcon() : UserInterface.getOkIcon());
			}
			else
			{
				setIcon(null);
			}
			setText((value == null) ? "" : value.toString());
			setBorder(kHeaderBorder);
			return this;
		}
	}
	
	/**
	 * Column 0 compares keywords without regard to case; every other column compares by priority,
	 * reversed, so with priorities 5 and 3 the result is 3 minus 5 = -2 and the higher priority
	 * sorts first when ascending. Descending negates the result.
	 */
	class SuggestionComparator extends ColumnComparator 
	{
		@Override
		protected int compareByColumn( Object o1, Object o2, int column, boolean ascending )
		{
			Suggestion s1 = (Suggestion) o1;
			Suggestion s2 = (Suggestion) o2;
			
			int result = 0;
			
			switch (column)
			{
				case 0:
					result = s1.keyword.compareToIgnoreCase(s2.keyword);
					break;
				default:
					result = (int) (s2.priority-s1.priority);
			}
			return ascending? result : -result;
		}
	}
	
}
