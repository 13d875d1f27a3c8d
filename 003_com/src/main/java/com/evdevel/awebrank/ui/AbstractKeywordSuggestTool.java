/*
 * Builds a keyword-suggestion window in which a page from a chosen suggestion source is loaded,
 * its keyword rows are extracted into a "suggested" table, and the user ticks entries into a
 * "collected" table that can go to the current project or to a new one. Subclasses supply the page
 * view and window handling through the abstract hooks; this class owns the two tables, their sort
 * state, the actions and the persisted settings. Extraction runs on a background GroupThread and
 * hands the sorted list back to the Swing event thread with invokeLater. The selectedKeywords map,
 * keyed by query name, is the single record of what is collected: the collected table is rebuilt
 * from it and the suggested table's checkboxes are drawn from it. The constructor requires
 * initComponents to create the combo, tables, comparators and actions before sources and settings
 * are applied.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.KeywordSuggestRegistry;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.SunkenSeparator;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

public abstract class AbstractKeywordSuggestTool
{
	/** The project which receives the collected keywords. **/
	private Project						project;
	/**
	 * Cached result of getTopPanel; once set, later calls return the same panel instead of
	 * building new tables.
	 */
	private JPanel						mainPanel;
	/**
	 * Filled only by snapshotCollected with an unsorted copy of the collected keywords; it stays
	 * null until Add Keywords is first used.
	 */
	protected ArrayList 				suggestions;

	/**
	 * Static, so every tool instance shares the one session flag that startSession sets and
	 * endSession clears.
	 */
	protected static boolean			newSession			= false;
	/**
	 * Window geometry read from storage by loadSettings; subclasses can use these when sizing and
	 * placing the window.
	 */
	protected int						windowWidth;
	protected int						windowHeight;
	protected int						windowX;
	protected int						windowY;
	/**
	 * Created in createNavigationPanel; its items are source keys from KeywordSuggestRegistry,
	 * shown through ProviderRenderer.
	 */
	protected JComboBox					sourceCombo;
	protected JFrame					frame;

	/**
	 * Both tables use one KeywordsTableModel type; the suggest model holds the extracted rows and
	 * the collected model holds a sorted copy of selectedKeywords.
	 */
	protected KeywordsTableModel		collectedModel;
	protected KeywordsTableModel		suggestModel;
	protected KeywordComparator			collectedComparator;
	protected KeywordComparator			suggestComparator;
	protected JTable					suggestTable;
	protected JTable					collectedTable;

	protected JProgressBar				progressBar;
	protected JLabel					statusLabel;

	/**
	 * Source key used by the extraction threads and saveParsePage; it is set only by
	 * sourceListener, so it stays null until the combo's selection first changes after
	 * construction.
	 */
	protected String					selectedSource;
	protected StopAction				stopAction;
	protected ReloadAction				reloadAction;
	protected BackAction				backAction;
	protected ForwardAction				forwardAction;
	protected RemoveAllAction			removeAllAction;
	protected RemoveAction				removeAction;
	protected SelectAllAction			selectAllAction;
	protected DeselectAllAction			deselectAllAction;
	
	protected ItemListener				sourceListener;
	protected JTextField				urlField;
	protected JButton					extractButton;
	protected JButton					extractStrippedButton;
	protected JButton					extractSelectionButton;
	/**
	 * Keyed by query name, so two queries with the same name count as one collected keyword; the
	 * first Query stored for a name is the one kept.
	 */
	protected HashMap<String, Query>	selectedKeywords	= new HashMap<String, Query>();

	/**
	 * Shared bundle used to resolve every localized label, tooltip and status text in this class.
	 */
	protected final static ResourceBundle	bundle	= AbstractApplication.getResourceBundle();
	//STORAGE KEYS
	protected final static String			SOURCE_KEY		= "Keyword.Source";
	/**
	 * Storage keys for the last window size and position; X_KEY and Y_KEY default to -1 when
	 * nothing was stored.
	 */
	protected final static String			WIDTH_KEY		= "Keyword.Suggest.Width";
	protected final static String			HEIGHT_KEY		= "Keyword.Suggest.Height";
	protected final static String			X_KEY			= "Keyword.Suggest.X";
	protected final static String			Y_KEY			= "Keyword.Suggest.Y";
	protected final static String			SUGGEST_CRITERIA_KEY	= "Keyword.Suggest.Comparator.Suggest.Criteria";
	protected final static String			SUGGEST_ORDER_KEY		= "Keyword.Suggest.Comparator.Suggest.Order";
	protected final static String			COLLECTED_CRITERIA_KEY	= "Keyword.Suggest.Comparator.Collected.Criteria";
	protected final static String			COLLECTED_ORDER_KEY		= "Keyword.Suggest.Comparator.Collected.Order";
	protected final static String           SUGGEST_COLUMN_SIZE_KEY     = "Keyword.Suggest.Query.Column.Size";
	protected final static String           COLLECTED_COLUMN_SIZE_KEY	= "Keyword.Collected.Query.Column.Size";
	
	protected final static String 			WINDOW_STATE_KEY = "Keyword.Suggest.Window.State";
	
	/**
	 * Set by the back and forward actions before navigation and cleared by StopAction; they are
	 * protected so subclasses can read them.
	 */
	protected boolean						goingBack		= false;
	protected boolean						goingForward	= false;
	/* Empty border for cel renderers */
	private static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder(0, 4, 0, 4);

	/**
	 * Set the project that will receive this keyword suggest. tool.
	 * @param p
	 */
	public void setProject(Project p)
	{
		// Used only by AddKeywordsAction, which needs this to have been called before it runs.
		project = p;
	}

	/**
	 * The call order matters: populateSources and loadSettings dereference the combo, tables and
	 * comparators that initComponents is expected to create, and loadSettings can only restore a
	 * source after populateSources has filled the combo.
	 */
	public AbstractKeywordSuggestTool()
	{
		// Must build the navigation and top panels, since those create sourceCombo, both tables
		// and both comparators.
		initComponents();
		populateSources();
		loadSettings();

		// A JComboBox raises itemStateChanged for both the deselected and the newly selected item,
		// so one change of source arrives here twice.
		sourceListener = new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				String choice = (String)sourceCombo.getSelectedItem();
				
				// The second event of a change, or a reselect of the current source, finds the
				// same key and returns, so the page is loaded once per change.
				if(selectedSource != null && selectedSource.equals(choice))
					return;
				
				selectedSource = choice;
				
				// The registry maps the source key to its suggestion page address, which the
				// subclass then loads.
				String suggestPage = KeywordSuggestRegistry.getInstance().getUrl(selectedSource);
				loadUrl(suggestPage);
			} //itemStateChanged()

		};
		// Attached only after loadSettings, so restoring the saved source during construction does
		// not load a page from here.
		sourceCombo.addItemListener(sourceListener);
	} //consturctor

	/**
	 * Writes every persisted setting in one pass: source, window geometry and state, each table's
	 * sort criteria and direction, and the first column width of each table.
	 */
	protected void saveSettings()
	{
		Application.GetApplicationStorage().setString(SOURCE_KEY, (String)sourceCombo.getSelectedItem());
		// getWindowSize packs width into x and height into y, which is why x and y go to the width
		// and height keys.
		Application.GetApplicationStorage().setInt(WIDTH_KEY, getWindowSize().x);
		Application.GetApplicationStorage().setInt(HEIGHT_KEY, getWindowSize().y);
		Application.GetApplicationStorage().setInt(X_KEY, getWindowLocation().x);
		Application.GetApplicationStorage().setInt(Y_KEY, getWindowLocation().y);
		Application.GetApplicationStorage().setInt(WINDOW_STATE_KEY, getWindowState());
		
		Application.GetApplicationStorage().setInt(SUGGEST_CRITERIA_KEY, suggestComparator.getCriteria());
		Application.GetApplicationStorage().setBoolean(SUGGEST_ORDER_KEY, suggestComparator.isAscending());
		Application.GetApplicationStorage().setInt(COLLECTED_CRITERIA_KEY, collectedComparator.getCriteria());
		Application.GetApplicationStorage().setBoolean(COLLECTED_ORDER_KEY, collectedComparator.isAscending());
		Application.GetApplicationStorage().setInt(SUGGEST_COLUMN_SIZE_KEY,
				suggestTable.getColumnModel().getColumn(0).getPreferredWidth());
		Application.GetApplicationStorage().setInt(COLLECTED_COLUMN_SIZE_KEY,
				collectedTable.getColumnModel().getColumn(0).getPreferredWidth());
	}

	/**
	 * Runs once from the constructor after populateSources; each read falls back to a default when
	 * nothing is stored.
	 */
	private void loadSettings()
	{		
		// The source is changed only when the stored key differs from what populateSources already
		// selected, and the default is used when no key is stored.
		String value = Application.GetApplicationStorage().getString(SOURCE_KEY, "Google");
		if (value != null && !value.equals((String)sourceCombo.getSelectedItem()))
			sourceCombo.setSelectedItem(value);

		windowWidth = Application.GetApplicationStorage().getInt(WIDTH_KEY, 1024);
		windowHeight = Application.GetApplicationStorage().getInt(HEIGHT_KEY, 768);
		// Window size defaults to 1024 by 768 and the stored position defaults to -1.
		windowX = Application.GetApplicationStorage().getInt(X_KEY, -1);
		windowY = Application.GetApplicationStorage().getInt(Y_KEY, -1);

		int savedCriteria = Application.GetApplicationStorage().getInt(SUGGEST_CRITERIA_KEY,
				KeywordComparator.CRITERIA_PRIORITY);
		boolean savedOrder = Application.GetApplicationStorage().getBoolean(SUGGEST_ORDER_KEY, true);
		// setCriteria is called before setAscending because setCriteria flips direction when the
		// criteria repeats; setting the direction afterwards restores the saved order either way.
		suggestComparator.setCriteria(savedCriteria);
		suggestComparator.setAscending(savedOrder);

		savedCriteria = Application.GetApplicationStorage().getInt(COLLECTED_CRITERIA_KEY,
				KeywordComparator.CRITERIA_PRIORITY);
		savedOrder = Application.GetApplicationStorage().getBoolean(COLLECTED_ORDER_KEY, true);
		collectedComparator.setCriteria(savedCriteria);
		collectedComparator.setAscending(savedOrder);
		
		// Only column 0 (the keyword column) has its preferred width saved and restored; the
		// default is 200 pixels.
		int suggestColSize = Application.GetApplicationStorage().getInt(SUGGEST_COLUMN_SIZE_KEY,200);
		int collectedColSize = Application.GetApplicationStorage().getInt(COLLECTED_COLUMN_SIZE_KEY,200);
		
		suggestTable.getColumnModel().getColumn(0).setPreferredWidth(suggestColSize);
		collectedTable.getColumnModel().getColumn(0).setPreferredWidth(collectedColSize);
	} //loadSettings()
	
	/**
	 * Called with the registry address whenever the user picks a different source.
	 */
	protected abstract void loadUrl(String suggestPage);

	/**
	 * Returns width in x and height in y, as saveSettings reads it.
	 */
	protected abstract Point getWindowSize();
	
	protected abstract Point getWindowLocation();
	
	protected abstract int getWindowState();

	/**
	 * Invoked first by the constructor, before any field it creates is used.
	 */
	protected abstract void initComponents();

	/**
	 * Returns the loaded page's content for extraction; a null return makes extractFromPage do
	 * nothing.
	 */
	protected abstract String getSuggestPage();

	/**
	 * Returns text the user selected, as tab-separated lines; null makes extractFromSelection do
	 * nothing.
	 */
	protected abstract String getCollectedText();

	protected abstract String getCurrentUrl();

	protected abstract void goBack();

	protected abstract void goForward();

	protected abstract void reload();

	protected abstract void stopLoading();

	protected abstract void hideWindow();

	protected abstract void showWindow();
	
	public abstract boolean isWindowVisible();

	/**
	 * Returns the list made by the last snapshotCollected, or null if none was made.
	 */
	public ArrayList getSuggestions()
	{
		return suggestions;
	}

	/**
	 * The static flag is raised before the window is shown, so isNewSession already reports true
	 * while showWindow runs.
	 */
	public void startSession()
	{
		newSession = true;
		showWindow();
	} //startSession()

	/**
	 * The reverse order of startSession: the window is hidden first, then the flag is lowered.
	 */
	public void endSession()
	{
		hideWindow();
		newSession = false;
	} //endSession()

	/**
	 * The strip flag selects the stripped variant: one leading "-", or one enclosing pair of
	 * double quotes or square brackets, is removed from each keyword name.
	 */
	protected void extractFromPage(final boolean strip)
	{
		(new GroupThread()
		{
			public void run()
			{
				// The page is fetched on the worker thread, so getSuggestPage is called off the
				// Swing event thread.
				final String page = getSuggestPage();
				if(page == null)
					return;

				// The raw page is written to disk before parsing, so the last page handed to the
				// parser stays available as a file.
				saveParsePage(page);
				
				// The source's parser returns rows as String arrays: index 0 is the keyword text
				// and index 1 is the count text.
				final ArrayList queryList = KeywordSuggestRegistry.getInstance().getSuggest(selectedSource)
						.GetResultsFromPage(page, selectedSource);
				final ArrayList queries = new ArrayList();
				
				if(queryList != null && queryList.size() > 0)
				{
					String[] column;
					for(int i = 0; i < queryList.size(); i++)
					{
						column = (String[])queryList.get(i);
						// A count that cannot be parsed leaves priority at 0; for example eleven
						// digits such as "99999999999" pass digitsOnly but exceed the int range,
						// so parseInt throws and the row keeps 0.
						int priority = 0;
						Integer hostCount = null;
						try
						{
							priority = Integer.parseInt(digitsOnly(column[1]));
						}
						catch(NumberFormatException ex)
						{
						}

						String queryName = column[0];
						
						// Only the first matching rule applies: "-shoes" gives "shoes", "\"red
						// shoes\"" gives "red shoes", "[shoes]" gives "shoes", and "-[shoes]"
						// gives "[shoes]".
						if(strip)
						{
							if(queryName.startsWith("-"))
								queryName = queryName.substring(1);
							else if(queryName.charAt(0) == '"' && queryName.charAt(queryName.length() - 1) == '"')
								queryName = queryName.substring(1, queryName.length() - 1);
							else if(queryName.charAt(0) == '[' && queryName.charAt(queryName.length() - 1) == ']')
								queryName = queryName.substring(1, queryName.length() - 1);
						}
						
						queries.add(new Query(queryName, priority));
					} //for		
				}

				// Sorting runs on the worker thread with the suggest table's current comparator,
				// so new rows appear in the order the header shows.
				Collections.sort(queries, suggestComparator);

				// The model swap, the action enabling and the change event all run on the event
				// thread, where Swing models and components must be updated.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						suggestModel.mKeywords = queries;
						boolean sel = suggestModel.mKeywords.size() > 0;
						selectAllAction.setEnabled(sel);
						deselectAllAction.setEnabled(sel);
						
						suggestModel.fireTableDataChanged();
					}
				});
			} //run()

		}).start();
	} //extractFromPage()

	/**
	 * Reads rows from the user's selected text instead of the parser, then follows the same sort
	 * and hand-off path as extractFromPage, without stripping and without saving the page.
	 */
	protected void extractFromSelection()
	{
		(new GroupThread()
		{
			public void run()
			{
				// The text is fetched on the worker thread; a null result ends the thread with the
				// suggest table unchanged.
				final String page = getCollectedText();
				
				if(page == null)
					return;
				
				ArrayList queryList = new ArrayList();
				
				// Some sources list the count before the keyword; this flag decides which tab
				// column is the name and which the count.
				boolean hasPriorityFirst = KeywordSuggestRegistry.getInstance().getSuggest(selectedSource)
					.HasPriorityFirst();
				
				// Each line is one row and tabs separate its columns, so "shoes\t1,200" gives the
				// columns "shoes" and "1,200".
				String[] lines = page.split("\n");
				for(String line : lines)
				{
					String[] columns = line.split("\t");
					String[] queryData = new String[2];
					// Lines whose first column is empty or only whitespace are skipped, which
					// drops blank lines and trailing newlines.
					if(columns.length <= 0 || columns[0].trim().length() <= 0){
						continue;
					}
					queryData[0] = columns[0];
					// A line with no tab gets an empty second column, which digitsOnly turns into
					// "0".
					if(columns.length > 1)
					{
						queryData[1] = columns[1];
					}
					else
					{
						queryData[1] = "";
					}
					queryList.add(queryData);
				}
				
				final ArrayList queries = new ArrayList();
				
				if(queryList != null && queryList.size() > 0)
				{
					String[] column;
					for(int i = 0; i < queryList.size(); i++)
					{
						column = (String[])queryList.get(i);
						int priority = 0;
						Integer hostCount = null;
						int queryN = 0;
						int priorityN = 1;
						// With the count first, "1,200\tshoes" gives name "shoes" and priority
						// 1200; otherwise column 0 is the name and column 1 the count.
						if(hasPriorityFirst)
						{
							priorityN = 0;
							queryN = 1;
						}
						
						try
						{
							// A count that cannot be parsed, for example one beyond the int range,
							// leaves priority at 0.
							priority = Integer.parseInt(digitsOnly(column[priorityN]));
						}
						catch(NumberFormatException ex)
						{
						}
						
						queries.add(new Query(column[queryN], priority));
					} //for		
				}
				
				Collections.sort(queries, suggestComparator);
				
				// As in extractFromPage, the new list replaces the suggest model only on the Swing
				// event thread.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						suggestModel.mKeywords = queries;
						boolean sel = suggestModel.mKeywords.size() > 0;
						selectAllAction.setEnabled(sel);
						deselectAllAction.setEnabled(sel);
						
						suggestModel.fireTableDataChanged();
					}
				});
				
			} //run()
			
		}).start();
	} //extractFromSelection()
	
	/**
	 * Puts the controls back into the idle state that onLoadStarted left: extraction and reload
	 * enabled, stop disabled, progress hidden and the ready text shown.
	 */
	protected void onLoadComplete()
	{
		extractButton.setEnabled(true);
		extractStrippedButton.setEnabled(true);
		extractSelectionButton.setEnabled(true);
		stopAction.setEnabled(false);
		reloadAction.setEnabled(true);
		progressBar.setVisible(false);
		statusLabel.setText(LocalizedStrings.format(bundle, "import.wpg.confirm.ok.but"));
	} //onLoadComplete()

	/**
	 * Empties only the suggested table; selectedKeywords is untouched, so collected keywords
	 * survive page loads and source changes.
	 */
	private void clearSuggestions()
	{
		suggestModel.mKeywords = new ArrayList();
		boolean sel = suggestModel.mKeywords.size() > 0;
		selectAllAction.setEnabled(sel);
		deselectAllAction.setEnabled(sel);
		suggestModel.fireTableDataChanged();
	} //clearSuggestions()

	/**
	 * Part of the dump file name; with source key "abc" the file is
	 * "abc_keywordsuggest_ParseExceptionPage.html".
	 */
	private static final String suggestprefix = "keywordsuggest_";
	
	/**
	 * Each call overwrites the previous dump for the same source, so only the latest page per
	 * source is kept in the application folder.
	 */
	protected void saveParsePage(String page)
	{
		String provider = selectedSource;
		// The source key becomes part of the file name; a null selectedSource yields a name that
		// starts with "null_".
		File parsePageFile = new File(Application.GetApplicationFolder(), provider + "_" + suggestprefix + "ParseExceptionPage.html");
		BufferedWriter writer = null;
		try
		{
			writer = new BufferedWriter(new FileWriter(parsePageFile));
			writer.write(page);
		}
		catch(IOException ex)
		{
		}
		finally
		{
			if(writer != null)
				try
				{
					writer.close();
				}
				catch(IOException e)
				{
				}
		}
	} //saveParsePage()
	
	/**
	 * Adds the registry's source keys in registry order; the first item added to an empty combo
	 * becomes its selection, before sourceListener exists.
	 */
	private void populateSources()
	{
		ArrayList sources = KeywordSuggestRegistry.getInstance().getSources();
		for(String source : (ArrayList<String>)sources)
			sourceCombo.addItem(source);
	} //populateSources()

	/**
	 * Puts the UI into the loading state and clears the old suggestions, so rows from the previous
	 * page cannot be mixed with the new one.
	 */
	protected void onLoadStarted(String url)
	{
		// The extract buttons exist only after getTopPanel has run, hence these null checks; the
		// stop action, progress bar and status label are used without checks, so their panels must
		// already be built.
		if(extractButton != null)
			extractButton.setEnabled(false);
		if(extractSelectionButton != null)
			extractSelectionButton.setEnabled(false);
		if(extractStrippedButton != null)
			extractStrippedButton.setEnabled(false);
		stopAction.setEnabled(true);
		progressBar.setVisible(true);
		statusLabel.setText(LocalizedStrings.format(bundle, "url.loading", url));

		// Runs before the new page arrives, so Select All and Deselect All are disabled until an
		// extraction yields rows.
		clearSuggestions();
	} //onLoadStarted()

	/**
	 * Builds on the first call and returns the cached panel afterwards, so both tables and their
	 * models are created only once.
	 */
	protected JPanel getTopPanel()
	{
		if(mainPanel != null)
			return mainPanel;
		
		// One row with two equal columns: suggested keywords on the left and collected keywords on
		// the right.
		JPanel panel = new JPanel(new GridLayout(1, 2, 5, 5));

		panel.add(createSuggestPanel());
		panel.add(createCollectedPanel());

		JPanel buttonsPanel = new JPanel(new BorderLayout());
		
		buttonsPanel.add(new SunkenSeparator(), BorderLayout.SOUTH);
		
		JPanel centerPanel = new JPanel(new FlowLayout());
		extractButton = new JButton(new ExtractAction());
		extractButton.setIconTextGap(10);
		extractButton.setFont(extractButton.getFont().deriveFont(Font.BOLD).deriveFont(12f));
		// The three extract buttons share the same bold 12 pt font and icon gap; only the margin
		// depends on the platform, 10 pixels on every side on a Mac and 5 vertically elsewhere.
		if(!OsDetector.isMac())
			extractButton.setMargin(new Insets(5, 10, 5, 10));
		else
			extractButton.setMargin(new Insets(10, 10, 10, 10));
		centerPanel.add(extractButton);
		
		extractStrippedButton = new JButton(new ExtractStrippedAction());
		extractStrippedButton.setIconTextGap(10);
		extractStrippedButton.setFont(extractStrippedButton.getFont().deriveFont(Font.BOLD).deriveFont(12f));
		if(!OsDetector.isMac())
			extractStrippedButton.setMargin(new Insets(5, 10, 5, 10));
		else
			extractStrippedButton.setMargin(new Insets(10, 10, 10, 10));
		centerPanel.add(extractStrippedButton);
		extractSelectionButton = new JButton(new ExtractSelectionAction());
		extractSelectionButton.setIconTextGap(10);
		extractSelectionButton.setFont(extractSelectionButton.getFont().deriveFont(Font.BOLD).deriveFont(12f));
		if(!OsDetector.isMac())
			extractSelectionButton.setMargin(new Insets(5, 10, 5, 10));
		else
			extractSelectionButton.setMargin(new Insets(10, 10, 10, 10));
		centerPanel.add(extractSelectionButton);

		buttonsPanel.add(centerPanel, BorderLayout.CENTER);
		// The 36-pixel strut fixes a minimum height for the button bar.
		buttonsPanel.add(Box.createVerticalStrut(36), BorderLayout.WEST);

		mainPanel = new JPanel(new BorderLayout());
		
		mainPanel.add(buttonsPanel, BorderLayout.NORTH);
		mainPanel.add(panel, BorderLayout.CENTER);
		
		return mainPanel;
	} //getTopPanel()

	/**
	 * Builds the collected table and wires its Delete key, header sort and selection listener; it
	 * also creates collectedComparator, which loadSettings uses.
	 */
	protected JPanel createCollectedPanel()
	{
		JPanel panel = new JPanel(new BorderLayout());

		panel.add(createCollectedHeader(), BorderLayout.NORTH);

		collectedModel = new KeywordsTableModel();
		collectedTable = new JTable(collectedModel);
		// Delete runs the same confirmed removal as the Remove label.
		collectedTable.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				if(e.getKeyCode() == KeyEvent.VK_DELETE)
					removeSelectedKeywords();
			}
		});
		
		collectedTable.setShowGrid(false);

		collectedTable.setDefaultRenderer(String.class, new TableRenderer());
		collectedTable.setDefaultRenderer(Integer.class, new TableRenderer());
		collectedTable.setRowHeight(20);
		
		JTableHeader header = collectedTable.getTableHeader();
		collectedComparator = new KeywordComparator();
		// The same comparator drives both the header icon and sorting, so a header click changes
		// what the renderer shows.
		header.setDefaultRenderer(new HeaderRenderer(collectedComparator));
		header.addMouseListener(new HeaderSortListener(collectedComparator, collectedTable, collectedModel));

		UserInterface.setupTable(collectedTable);

		collectedTable.setIntercellSpacing(new Dimension(0, 1));
		
		panel.add(new CustomScrollPane(collectedTable), BorderLayout.CENTER);
		
		// Remove is enabled only while at least one collected row is selected.
		collectedTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				removeAction.setEnabled(collectedTable.getSelectedRowCount() > 0);
			}
		});

		return panel;
	} //createCollectedPanel()

	/**
	 * Builds the suggested table; it also creates suggestComparator, which the extraction threads
	 * and loadSettings use.
	 */
	protected JPanel createSuggestPanel()
	{
		JPanel panel = new JPanel(new BorderLayout());
		
		panel.add(createSuggestHeader(), BorderLayout.NORTH);		
		
		suggestModel = new KeywordsTableModel();
		suggestTable = new JTable(suggestModel);

		suggestTable.setDefaultRenderer(Integer.class, new TableRenderer());
		suggestTable.setRowHeight(20);

		JTableHeader header = suggestTable.getTableHeader();
		suggestComparator = new KeywordComparator();
		header.setDefaultRenderer(new HeaderRenderer(suggestComparator));
		header.addMouseListener(new HeaderSortListener(suggestComparator, suggestTable, suggestModel));
		
		UserInterface.setupTable(suggestTable);
		
		suggestTable.setShowGrid(false);
		// The table does not take keyboard focus; rows are ticked with the mouse through
		// KeywordSelectListener.
		suggestTable.setFocusable(false);
		suggestTable.setIntercellSpacing(new Dimension(0, 1));
		
		// The keyword column draws a checkbox whose state comes from selectedKeywords, so
		// repainting the table is enough to show collection changes.
		suggestTable.setDefaultRenderer(String.class, new QuerySelectCellRenderer());
		suggestTable.addMouseListener(new KeywordSelectListener());
		
		panel.add(new CustomScrollPane(suggestTable), BorderLayout.CENTER);

		return panel;
	} //createSuggestPanel()

	/**
	 * Creates the Select All and Deselect All actions, which start disabled until an extraction or
	 * a page load sets them.
	 */
	protected JPanel createSuggestHeader()
	{
		JPanel actionsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		actionsPanel.add(Box.createVerticalStrut(20));
		
		selectAllAction = new SelectAllAction();
		// Built with the one-argument constructor, so the icon and mouse handler are attached here
		// rather than by the label itself.
		UnderLineLabel selectAllLabel = new UnderLineLabel(selectAllAction);
		selectAllLabel.addMouseListener(new LabelMouseHandler(selectAllLabel, selectAllAction));
		selectAllLabel.setIcon((Icon)selectAllAction.getValue(Action.SMALL_ICON));
		
		actionsPanel.add(selectAllLabel);

		deselectAllAction = new DeselectAllAction();
		UnderLineLabel deselectAllLabel = new UnderLineLabel(deselectAllAction);
		deselectAllLabel.addMouseListener(new LabelMouseHandler(deselectAllLabel, deselectAllAction));
		deselectAllLabel.setIcon((Icon)deselectAllAction.getValue(Action.SMALL_ICON));

		actionsPanel.add(deselectAllLabel);
		
		JPanel headerPanel = new JPanel(new BorderLayout());

		headerPanel.add(actionsPanel, BorderLayout.EAST);
		
		JLabel MyLabel = new JLabel(LocalizedStrings.format(bundle,"suggested.keywords"));
		styleHeaderLabel(MyLabel);
		headerPanel.add(MyLabel, BorderLayout.CENTER);
		
		headerPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		return headerPanel;
	} //createSuggestHeader()

	/**
	 * Creates Remove and Remove All, both disabled at start; selection changes and
	 * refreshCollected enable them later.
	 */
	protected JPanel createCollectedHeader()
	{
		JPanel actionsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		actionsPanel.add(Box.createVerticalStrut(20));
		
		removeAction = new RemoveAction();
		UnderLineLabel removeLabel = new UnderLineLabel(removeAction);
		removeLabel.addMouseListener(new LabelMouseHandler(removeLabel, removeAction));
		removeLabel.setIcon((Icon)removeAction.getValue(Action.SMALL_ICON));
		actionsPanel.add(removeLabel);

		removeAllAction = new RemoveAllAction();
		UnderLineLabel removeAllLabel = new UnderLineLabel(removeAllAction);
		removeAllLabel.addMouseListener(new LabelMouseHandler(removeAllLabel, removeAllAction));
		removeAllLabel.setIcon((Icon)removeAllAction.getValue(Action.SMALL_ICON));
		actionsPanel.add(removeAllLabel);
		
		JPanel headerPanel = new JPanel(new BorderLayout());

		headerPanel.add(actionsPanel, BorderLayout.EAST);
		JLabel MyLabel = new JLabel(LocalizedStrings.format(bundle,"collected.keywords"));
		styleHeaderLabel(MyLabel);

		headerPanel.add(MyLabel, BorderLayout.CENTER);
		
		headerPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		return headerPanel;
	} //createCollectedHeader()

	/**
	 * The progress bar is indeterminate and hidden until onLoadStarted shows it.
	 */
	protected JPanel createStatusPanel()
	{
		JPanel statusPanel = new JPanel(new BorderLayout());
		statusPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		statusLabel = new JLabel(LocalizedStrings.format(bundle, "import.wpg.confirm.ok.but"));
		progressBar = new JProgressBar();
		// Indeterminate mode animates without a known length, which suits page loads that report
		// no progress.
		progressBar.setIndeterminate(true);
		statusPanel.add(statusLabel, BorderLayout.CENTER);
		JPanel progressPanel = new JPanel(new BorderLayout());

		progressPanel.add(progressBar, BorderLayout.WEST);
		statusPanel.add(progressPanel, BorderLayout.EAST);
		progressBar.setVisible(false);
		return statusPanel;
	} //createStatusPanel()

	/**
	 * Builds the white strip of Add, Create Project and Close links shown beside the header image.
	 */
	protected JPanel createActionPanel()
	{
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		// The glue in column 0 has weight 1, so it takes the spare width.
		gbc.weightx = 1;
		panel.add(Box.createHorizontalGlue(), gbc);

		gbc.weightx = 0;
		gbc.gridx = GridBagConstraints.RELATIVE;
		gbc.insets = new Insets(2,2,2,2);
		// The second argument is true, so each label installs its own icon and mouse handler.
		panel.add(new UnderLineLabel(new AddKeywordsAction(), true));
		panel.add(new UnderLineLabel(new CreateNewProjectWithKeywords(), true));
		panel.add(new UnderLineLabel(new CloseAction(), true));

		panel.setBackground(Color.WHITE);
		return panel;
	} //createActionPanel()

	/**
	 * Copies the current collected keywords in HashMap order, not in table order.
	 */
	private void snapshotCollected()
	{
		this.suggestions = new ArrayList(selectedKeywords.values());
	}
	
	/**
	 * Lays out, left to right, the source label, the source combo and the stop, reload, back and
	 * forward links, above a sunken separator and below the header panel.
	 */
	protected JPanel createNavigationPanel()
	{
		JPanel innerPanel = new JPanel(new GridBagLayout());
		GridBagConstraints navigationGBC = new GridBagConstraints();
		navigationGBC.insets = new Insets(3, 5, 3, 5);
		navigationGBC.gridx = 0;
		navigationGBC.gridy = 0;
		JLabel selSource = new JLabel(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "sel.kw.suggest.tool"));
		styleHeaderLabel(selSource);
		innerPanel.add(selSource, navigationGBC);
		navigationGBC.gridx++;
		// The combo must exist before populateSources and loadSettings run, so this method has to
		// be called from initComponents.
		sourceCombo = new JCombo();
		sourceCombo.setRenderer(new ProviderRenderer());
		sourceCombo.setFocusable(false);
		innerPanel.add(sourceCombo, navigationGBC);
		navigationGBC.gridx++;

		// Each navigation action is kept in a field so the load callbacks can enable or disable it
		// later.
		stopAction = new StopAction();
		innerPanel.add(createActionLabel(stopAction), navigationGBC);

		navigationGBC.gridx++;
		reloadAction = new ReloadAction();
		innerPanel.add(createActionLabel(reloadAction), navigationGBC);

		navigationGBC.gridx++;
		backAction = new BackAction();
		innerPanel.add(createActionLabel(backAction), navigationGBC);

		navigationGBC.gridx++;
		forwardAction = new ForwardAction();

		innerPanel.add(createActionLabel(forwardAction), navigationGBC);

		navigationGBC.gridx++;

		innerPanel.add(Box.createVerticalStrut(36), navigationGBC);

		urlField = new JTextField();
		urlField.setFont(new Font("Arial", Font.PLAIN, 12));
		urlField.setEditable(false);

		JPanel navigationPanel = new JPanel(new BorderLayout());
		
		navigationPanel.add(createHeaderPanel(), BorderLayout.NORTH);
		navigationPanel.add(new SunkenSeparator(), BorderLayout.SOUTH);

		navigationPanel.add(innerPanel, BorderLayout.CENTER);
		
		return navigationPanel;
	} //createNavigationPanel()
	
	/**
	 * Places the header image on the left and the action strip on the right, with a separator
	 * underneath.
	 */
	private JPanel createHeaderPanel()
	{
		ImageIcon imageIcon = UserInterface.GetImageIcon("com/evdevel/ui/images/kwst-upper.png");
		
		JLabel label = new JLabel();
		label.setIcon(imageIcon);
		label.setOpaque(true);
		label.setBackground(Color.white);

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(label, BorderLayout.CENTER);
		
		panel.add(new SunkenSeparator(), BorderLayout.SOUTH);
		
		// The header panel is where the action strip, and so the Add, Create Project and Close
		// links, is shown.
		panel.add(createActionPanel(), BorderLayout.EAST);
		
		return panel;
	} //createHeaderPanel()
	
	/**
	 * The collected table is always rebuilt from selectedKeywords and sorted with its own
	 * comparator; Remove All is enabled only when the result is non-empty.
	 */
	private void refreshCollected()
	{
		ArrayList coll = new ArrayList(selectedKeywords.values());
		Collections.sort(coll, collectedComparator);
		collectedModel.mKeywords = coll;
		removeAllAction.setEnabled(collectedModel.mKeywords.size() > 0);
		collectedModel.fireTableDataChanged();
	}

	/**
	 * Removes the selected keywords.
	 */
	private void removeSelectedKeywords()
	{
		// Option type 0 is JOptionPane.YES_NO_OPTION; anything other than Yes, including closing
		// the dialog, cancels the removal.
		if(JOptionPane.showConfirmDialog(null, LocalizedStrings.format(bundle, "remove.keywords.warning"),
			LocalizedStrings.format(bundle, "warning"), 0) != JOptionPane.YES_OPTION)
			return;

		// Row indices are used straight as model indices, since the table has no row sorter.
		int[] selectedRows = collectedTable.getSelectedRows();

		if(selectedRows == null || selectedRows.length == 0)
			return;

		// The row above the first removed one is selected afterwards: removing rows 3 and 4
		// selects row 2, and removing row 0 leaves 0.
		int selected = selectedRows[0] - 1;
		if(selected < 0)
			selected = 0;

		ArrayList l = new ArrayList();

		// The rows are read from a copy of the model list, so the removals below index the list as
		// it was when the rows were selected.
		if(collectedModel.mKeywords != null)
			l.addAll(collectedModel.mKeywords); 

		for(int i = 0; i < selectedRows.length; i++)
		{
			// Removal is by name from the map; refreshCollected then rebuilds the table from what
			// remains.
			Query q = (Query)l.get(selectedRows[i]);
			selectedKeywords.remove(q.GetName());
		}
		
		refreshCollected();

		// The new selection is made only when something is left, and the row is scrolled into
		// view.
		if(selectedKeywords.size() > 0)
		{
			collectedTable.getSelectionModel().setSelectionInterval(selected, selected);
			Rectangle rct = collectedTable.getCellRect(selected, 0, true);
			collectedTable.scrollRectToVisible(rct);
		}
		
		// Repainting the suggested table clears the checkboxes of the removed keywords.
		suggestTable.repaint();
	} //removeSelectedKeywords()

	/**
	 * Adds a keyword to the list of selected keywords.
	 * @param query The new keyword
	 */
	private void addKeyword(Query query)
	{
		// A keyword whose name is already collected is ignored, so duplicates never enter the
		// collected list.
		if(selectedKeywords.containsKey(query.GetName()))
			return;
		
		selectedKeywords.put(query.GetName(), query);
		refreshCollected();
		suggestTable.repaint();
	} //addKeyword()

	/**
	 * Removes keywords from the list of selected keywords
	 * @param query The keyword to remove.
	 */
	private void removeKeyword(Query query)
	{
		// Removing a name that is not collected does nothing and skips the refresh.
		if(!selectedKeywords.containsKey(query.GetName()))
			return;

		selectedKeywords.remove(query.GetName());
		refreshCollected();
		suggestTable.repaint();
	} //removeKeyword()

	/**
	 * Drops everything before the first "-" character and returns the digits of the rest,
	 * or "0" when there are none.
	 */
	public static String digitsOnly(String s)
	{
		// Null or empty input yields "0", so parseInt on the result never sees an empty string.
		if(s == null || s.length() == 0)
			return "0";

		// The hyphen is kept in the substring but then dropped as a non-digit: "1,000 - 5,000"
		// becomes "- 5,000" and then "5000", while "12,300" gives "12300".
		int lastIndexOfHyphen = s.indexOf('-');
		if(lastIndexOfHyphen != -1)
			s = s.substring(lastIndexOfHyphen);

		StringBuffer buffer = new StringBuffer(s.length());
		for(int i = 0; i < s.length(); i++)
			if(s.charAt(i) >= '0' && s.charAt(i) <= '9')
				buffer.append(s.charAt(i));

		// Input with no digits, such as "n/a", also returns "0".
		if(buffer.toString().length() == 0)
			return "0";
		
		return buffer.toString();
	} //digitsOnly()

	/**
	 * Wraps a navigation action in a link label with its icon and hover handling; the BorderLayout
	 * panel lets the label fill its grid cell.
	 */
	private JComponent createActionLabel(AbstractAction action)
	{
		UnderLineLabel label = new UnderLineLabel(action);

		label.addMouseListener(new LabelMouseHandler(label, action));
		
		label.setIcon((Icon)action.getValue(Action.SMALL_ICON));
		
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(label, BorderLayout.CENTER);
		return panel;
	} //createActionLabel()

	/**
	 * Reads the static flag shared by all instances.
	 */
	public static boolean isNewSession()
	{
		return newSession;
	} //isNewSession()

	private void styleHeaderLabel(JLabel label)
	{
		label.setFont(label.getFont().deriveFont(Font.BOLD).deriveFont(13f));
		label.setForeground(Color.gray);
	} //styleHeaderLabel()

	/**
	 * frame is not assigned in this class, so a subclass must set it before this is called.
	 */
	public JComponent getContentComponent()
	{
		return (JComponent)frame.getContentPane();
	} //getContentComponent()

	/**
	 * Renderer for both tables' cells apart from the suggested keyword column: alternating row
	 * colours when not selected, and numbers right aligned.
	 */
	static class TableRenderer extends DefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int col)
		{
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);

			// ReportUtils picks the background by row index, giving the striped rows.
			if (!isSelected)
				setBackground(ReportUtils.getRowColor(row));
			else
				setBackground(table.getSelectionBackground());
			
			// The count column holds Integer values and is right aligned so the digits line up.
			if(value instanceof Number)
				setHorizontalAlignment(RIGHT);
			
			setBorder(EMPTY_BORDER);
			
			return c;
		}
	} //TableRenderer

	/**
	 * Shows each source key in the combo with its display name and icon from the registry instead
	 * of the raw key.
	 */
	static class ProviderRenderer extends DefaultListCellRenderer
	{
		public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus)
		{
			Component c = super.getListCellRendererComponent(list, value, index, isSelected,
					cellHasFocus);
			// A null value, as when the combo has no selection, keeps the default rendering.
			if(value == null)
				return c;
			
			setText(KeywordSuggestRegistry.getInstance().getDisplay(value.toString()));
			setIcon(KeywordSuggestRegistry.getInstance().getImage(value.toString()));
			return c;
		} //getListCellRendererComponent()
	} //ProviderRenderer

	
	/**
	 * A JLabel which handles the mouse events and paints with underline.
	 */
	static class UnderLineLabel extends JLabel
	{
		/**
		 * The action this label shows; its name is the label text and its enabled state is
		 * mirrored onto the label.
		 */
		private AbstractAction	mAction;
		/**
		 * Turned on and off by LabelMouseHandler on hover; paint draws the line only while it is
		 * true.
		 */
		private boolean			mUnderLine	= false;

		/**
		 * The one-argument form adds neither icon nor mouse handler, so callers attach a
		 * LabelMouseHandler themselves.
		 */
		public UnderLineLabel(AbstractAction action)
		{
			this(action, false);
		} //constructor

		public UnderLineLabel(AbstractAction action, boolean enable)
		{
			// The action's NAME becomes the label text, so the action must set NAME before a label
			// is made from it.
			super((String)action.getValue(AbstractAction.NAME));
			mAction = action;
			
			Font f = getFont();
			setFont(new Font(f.getName(), Font.PLAIN, 12));
			setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
			// The label starts in the action's current enabled state, so actions that start
			// disabled give greyed labels.
			setEnabled(mAction.isEnabled());

			// With enable true, the label adds its own icon and mouse handler; callers must not
			// add a second handler or one release would fire the action twice.
			if(enable)
			{
				setIcon((Icon)mAction.getValue(Action.SMALL_ICON));
				addMouseListener(new LabelMouseHandler(this, mAction));
			}
			
			// Keeps the label greyed in step with the action whenever code calls setEnabled on the
			// action.
			mAction.addPropertyChangeListener(new PropertyChangeListener()
			{
				public void propertyChange(PropertyChangeEvent e)
				{
					if(e.getPropertyName().equals("enabled"))
						setEnabled(mAction.isEnabled());
				}
			});
		} //constructor

		/**
		 * Specifies if underline must be painted.
		 * @param underline True if the text must be underlined; false otherwise.
		 */
		public void SetUnderLine(boolean underline)
		{
			// The repaint makes the line appear or vanish at once.
			mUnderLine = underline;
			repaint();
		} //SetUnderLine()

		/**
		 * Draws the label normally, then adds a line under the text when hovered.
		 */
		public void paint(Graphics g)
		{
			super.paint(g);
			if(mUnderLine)
			{
				Graphics2D g2 = (Graphics2D)g;
				// The line is as long as the text in the current font.
				int width = getFontMetrics(getFont()).stringWidth(getText());
				int x = 0, y = 0;
				// With an icon the line starts after the icon and gap, plus 4: a 16-pixel icon
				// with gap 4 gives x 24, at the font height.
				if(getIcon() != null)
				{
					x = getIcon().getIconWidth() + getIconTextGap();
					if(getIcon().getIconWidth() > 16)
					{
						x += 4;
						y = getFontMetrics(getFont()).getHeight() + 3;
					} //if
					else
					{
						x += 4;
						y = getFontMetrics(getFont()).getHeight();
					} //else
				} //if
				g2.setColor(getForeground());
				g2.drawLine(x, y, x + width, y);
			} //if
		} //paint()

	} //UnderLineLabel

	/**
	 * A mouse handler for the under line label.
	 */
	public static class LabelMouseHandler extends MouseAdapter
	{
		/**
		 * The cursor in use before the hand cursor was set, restored on exit.
		 */
		private Cursor			savedCursor;
		private UnderLineLabel	label;
		private AbstractAction	action;

		/**
		 * Colouring the label dark blue here makes every label with this handler look like a link.
		 */
		public LabelMouseHandler(UnderLineLabel label, AbstractAction action)
		{
			this.label = label;
			this.label.setForeground(Color.blue.darker());
			this.action = action;
		} //constructor

		/**
		 * Fires on release even when the label is disabled; Remove, Remove All, Select All and
		 * Deselect All check isEnabled themselves.
		 */
		public void mouseReleased(MouseEvent e)
		{
			// The event is passed as null, so actions run from labels must not read it.
			action.actionPerformed(null);
		} //mouseReleased()

		public void mouseEntered(MouseEvent e)
		{
			// Underline only when the label is enabled
			if(label.isEnabled())
				label.SetUnderLine(true);

			JComponent c = (JComponent)e.getSource();
			// The cursor is saved before the hand cursor replaces it, so mouseExited can put back
			// the earlier one.
			savedCursor = c.getCursor();
			c.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		} //mouseEntered()

		public void mouseExited(MouseEvent e)
		{
			// The underline is cleared on every exit, even for a disabled label that never showed
			// one.
			JComponent c = (JComponent)e.getSource();
			label.SetUnderLine(false);
			if(savedCursor != null)
				c.setCursor(savedCursor);
			else
				// If the cursor has never been set to something else, use the system wide default
				c.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		} //mouseExited()
	} //LabelMouseHandler

	/**
	 * Runs extraction on the user's selected text; the icon is loaded through the system class
	 * loader.
	 */
	private class ExtractSelectionAction extends AbstractAction
	{
		public ExtractSelectionAction()
		{
			// The three extract actions use the same icon and differ only in text and in the
			// extraction they start.
			java.net.URL url = ClassLoader
					.getSystemResource("com/evdevel/ui/images/extract-keywords.png");
			putValue(SMALL_ICON, new ImageIcon(url));
			putValue(NAME, LocalizedStrings.format(bundle, "extract.sel.keywords"));
			putValue(SHORT_DESCRIPTION, LocalizedStrings.format(bundle, "extract.sel.keywords"));
		} //constructor

		public void actionPerformed(ActionEvent e)
		{
			extractFromSelection();
		} //actionPerformed()

	} //ExtractSelectionAction
	
	private class ExtractStrippedAction extends AbstractAction
	{
		public ExtractStrippedAction()
		{
			java.net.URL url = ClassLoader
					.getSystemResource("com/evdevel/ui/images/extract-keywords.png");
			putValue(SMALL_ICON, new ImageIcon(url));
			putValue(NAME, LocalizedStrings.format(bundle, "extract.keywords.stripped"));
			putValue(SHORT_DESCRIPTION, LocalizedStrings.format(bundle, "extract.keywords.stripped.tooltip"));
		} //constructor

		public void actionPerformed(ActionEvent e)
		{
			extractFromPage(true);
		} //actionPerformed()

	} //ExtractStrippedAction
	
	/**
	 * Extracts from the loaded page with keyword names unchanged.
	 */
	private class ExtractAction extends AbstractAction
	{
		public ExtractAction()
		{
			java.net.URL url = ClassLoader
					.getSystemResource("com/evdevel/ui/images/extract-keywords.png");
			putValue(SMALL_ICON, new ImageIcon(url));
			putValue(NAME, LocalizedStrings.format(bundle, "extract.keywords"));
			putValue(SHORT_DESCRIPTION, LocalizedStrings.format(bundle, "extract.keywords"));
		} //constructor

		public void actionPerformed(ActionEvent e)
		{
			extractFromPage(false);
		} //actionPerformed()

	} //ExtractAction

	/**
	 * A keyword comparator for sorting keywords.
	 */
	private static class KeywordComparator implements Comparator
	{
		/**
		 * Kept as +1 or -1 so compare can multiply a result by it to reverse the order.
		 */
		private int	ascending	= 1;
		/**
		 * -1 matches no criteria constant, so until a criteria is set compare returns 0 and the
		 * sort keeps the list as it was.
		 */
		private int	criteria	= -1;

		public KeywordComparator()
		{
		} //constructor

		/**
		 * Set the ascending mode to true (ascending) or false (descending).
		 * @param ascending True for ascending mode; false for descending mode.
		 */
		public void setAscending(boolean ascending)
		{
			// Sets the direction outright, unlike setCriteria, which only flips it.
			if (ascending)
				this.ascending = 1;
			else
				this.ascending = -1;
		} //setAscending()

		/**
		 * Gets the mode of the comparator.
		 * @return True if in ascending mode; false if in descending mode.
		 */
		public boolean isAscending()
		{
			if (ascending == 1)
				return true;
			return false;
		} //isAscending()

		/**
		 * Sets the criteria to the new criteria. If the two criterias are identical, the ascending
		 * mode is toggled.
		 * @param newCriteria The new criteria.
		 */
		public void setCriteria(int newCriteria)
		{
			// Clicking the header of the sorted column sets the same criteria again and so
			// reverses the order; a different column keeps the current direction.
			if (criteria == newCriteria)
				ascending = -ascending;

			criteria = newCriteria;
		} //setCriteria()

		/**
		 * Gets the current criteria set for comparison.
		 * @return the current criteria.
		 */
		public int getCriteria()
		{
			return criteria;
		} //getCriteria()

		/**
		 * Non-Query or null arguments compare as equal, so they keep their relative places in the
		 * stable sort.
		 */
		public int compare(Object o1, Object o2)
		{
			if (o1 == null || o2 == null)
				return 0;

			// Both arguments are cast once o1 is a Query; the lists this is used on hold only
			// Query objects.
			Query k1 = null, k2 = null;
			if (o1 instanceof Query)
			{
				k1 = (Query)o1;
				k2 = (Query)o2;
			} //if

			if (k1 == null || k2 == null)
				return 0;

			// The criteria values equal model column indices: 0 is the keyword column and 1 the
			// count column.
			switch (criteria)
			{
				case CRITERIA_NAME:
					if (k1.GetName().equals(k2.GetName()))
						return 0;

					return k1.GetName().compareToIgnoreCase(k2.GetName()) * ascending;
				// In ascending mode larger counts come first: with 500 and 100, 500 sorts first;
				// equal counts fall back to case-insensitive name order.
				case CRITERIA_PRIORITY:
					if (k1.GetPriority() == k2.GetPriority())
						return ascending * k1.GetName().compareToIgnoreCase(k2.GetName());

					// The sign is reversed from the name case, which is why the ascending default
					// shows the highest counts at the top.
					if (k1.GetPriority() > k2.GetPriority())
						return -ascending;
					else
						return ascending;
				default:
					break;
			} //switch

			return 0;
		} //compare()

		/**
		 * Also used as the default criteria when loadSettings finds nothing stored for
		 * CRITERIA_PRIORITY.
		 */
		public static final int	CRITERIA_NAME		= 0;
		public static final int	CRITERIA_PRIORITY	= 1;
	} //KeywordComparator

	/**
	 * A listener for the table header click.
	 */
	static class HeaderSortListener extends MouseAdapter
	{
		private KeywordComparator	comparator;
		private JTable				table;
		private KeywordsTableModel	model;

		/**
		 * Holds the same comparator, table and model the header renderer uses, so a click re-sorts
		 * the data the header describes.
		 */
		HeaderSortListener(KeywordComparator comparator, JTable table, KeywordsTableModel model)
		{
			this.comparator = comparator;
			this.table = table;
			this.model = model;
		} //constructor

		/**
		 * Sorts by the clicked column; clicking it again reverses the direction through
		 * setCriteria.
		 */
		public void mouseClicked(MouseEvent e)
		{
			// The x position is turned into a view column and then into a model column, so sorting
			// stays right after columns are dragged.
			int col = table.getColumnModel().getColumnIndexAtX(e.getX());
			int realcol = table.convertColumnIndexToModel(col);
			// The header is repainted at once so the sort icon moves even when there is no data.
			comparator.setCriteria(realcol);
			table.getTableHeader().repaint();

			if (model.mKeywords == null)
				return;

			// The sorted copy replaces the model's list, so other holders of the old list do not
			// see it reordered.
			ArrayList l = new ArrayList();
			l.addAll(model.mKeywords);
			Collections.sort(l, comparator);
			model.mKeywords = l;
			model.fireTableDataChanged();
		} //mouseClicked()

	} //HeaderSortListener

	/**
	 * A table header renderer for the collected table and suggested table.
	 */
	static class HeaderRenderer extends DefaultTableCellRenderer
	{
		private KeywordComparator	mComparator;

		/**
		 * Centres header text with the sort icon after the text.
		 */
		public HeaderRenderer(KeywordComparator comparator)
		{
			mComparator = comparator;
			setHorizontalAlignment(SwingConstants.CENTER);
			setHorizontalTextPosition(SwingConstants.LEFT);
		} //constructor

		public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, 
				boolean focus, int row, int column)
		{
			JTableHeader header = table.getTableHeader();
			this.setForeground(header.getForeground());
			this.setBackground(header.getBackground());
			Font headerFont = header.getFont();
			// Only the column matching the comparator's criteria gets an icon, with one icon for
			// ascending and another for descending.
			if (table.convertColumnIndexToModel(column) != mComparator.getCriteria())
				this.setIcon(null);
			else
				this.setIcon(mComparator.isAscending() ? UserInterface.getGotoIcon() : UserInterface.getOkIcon());
			setFont(headerFont);
			setText(value == null ? "" : value.toString());
			setBorder(UIManager.getBorder("TableHeader.cellBorder"));
			return this;
		}
	} //HeaderRenderer

	/**
	 * A listener for mouse clicks on the suggested keywords, which selects or deselects a
	 * keyword when the click falls on its checkbox.
	 */
	class KeywordSelectListener extends MouseAdapter
	{
		/**
		 * Toggles collection of the clicked suggestion when the click falls in the checkbox area;
		 * clicks elsewhere in the row only select it.
		 */
		public void mouseClicked(MouseEvent e)
		{
			if(e.getSource() == suggestTable)
			{
				// The row comes from the table's selection, which the click has already set, not
				// from the click point.
				int selectedRow = suggestTable.getSelectedRow();
				if(selectedRow == -1)
					return;

				Query query = (Query)suggestModel.mKeywords.get(selectedRow);
				if(query == null)
					return;

				// The first 40 pixels of the row count as the checkbox.
				if(e.getX() <= 40)
				{
					if(!selectedKeywords.containsKey(query.GetName()))
						addKeyword(query);
					else
						// If the keyword is selected
						removeKeyword(query);
				} //if
			} //if
		} //mouseClicked()
	} //KeywordSelectListener

	/**
	 * A cell renderer for rendering the query names cells. It uses a CheckBoxLabelPanel to render
	 * the cells.
	 */
	class QuerySelectCellRenderer extends CheckBoxLabelPanel implements TableCellRenderer
	{
		/**
		 * One instance draws every keyword cell of the suggested table.
		 */
		QuerySelectCellRenderer()
		{
			super();
		} //constructor

		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int col)
		{
			if(value == null)
				return this;

			// The keyword name is both the checkbox text and the key looked up in
			// selectedKeywords.
			String queryName = (String)value;

			setText(queryName);
			// The tick reflects whether the name is collected, so any change to selectedKeywords
			// shows after a repaint.
			setSelected(selectedKeywords.containsKey(queryName));

			if (!isSelected)
			{
				setTextColor(Color.BLACK);
				setBackgroundColor(Color.WHITE);
				setBackground(ReportUtils.getRowColor(row));
			} //if
			else
			{
				setTextColor(table.getSelectionForeground());
				setBackgroundColor(table.getSelectionBackground());
				setBackground(table.getSelectionBackground());
			} //else
			return this;
		} //getTableCellRendererComponent()

	} //QuerySelectCellRenderer

	/**
	 * A checkbox in the centre with an icon label on the left; the setters pass text, colours and
	 * icon to the children.
	 */
	public class CheckBoxLabelPanel extends JPanel
	{
		/**
		 * Both children are created in field initialisers, before the constructor body runs.
		 */
		private final JCheckBox	mCheckBox	= new JCheckBox();
		private final JLabel	mIconLabel	= new JLabel();

		CheckBoxLabelPanel()
		{
			setLayout(new BorderLayout());
			add(BorderLayout.CENTER, mCheckBox);
			add(BorderLayout.WEST, mIconLabel);
			mCheckBox.setBackground(Color.WHITE);
			mIconLabel.setBackground(Color.WHITE);
			this.mIconLabel.setOpaque(true);
		} //constructor

		public void setText(String text)
		{
			mCheckBox.setText(text);
		} //setText()

		public void setSelected(boolean selected)
		{
			mCheckBox.setSelected(selected);
		} //setSelected()

		public void setBackgroundColor(Color color)
		{
			mCheckBox.setBackground(color);
		} //setBackgroundColor()

		public void setTextColor(Color color)
		{
			mCheckBox.setForeground(color);
		} //setTextColor()

		public void setIcon(ImageIcon icon)
		{
			mIconLabel.setIcon(icon);
		} //setIcon()

		/**
		 * The super constructor can call setBackground before the child fields are assigned, hence
		 * the null checks.
		 */
		public void setBackground(Color background)
		{
			super.setBackground(background);

			if(mCheckBox != null)
				mCheckBox.setBackground(background);

			if(mIconLabel != null)
				mIconLabel.setBackground(background);
		} //setBackground()
	} //CheckBoxLabelPanel

	/**
	 * The model for both collected and suggested table.
	 */
	static class KeywordsTableModel extends AbstractTableModel
	{
		/**
		 * Swapped whole by callers rather than edited in place; null counts as zero rows.
		 */
		protected ArrayList		mKeywords;

		/**
		 * Column 0 is a String keyword and column 1 an Integer count, which picks the renderers
		 * the tables use.
		 */
		private final Class		kColumnClass[]	= new Class[]
												{
				String.class, Integer.class
		  										};

		/**
		 * Bundle keys, looked up on each getColumnName call.
		 */
		private static final String kColumnNames[] = new String[]
                                     	{
				"keywords.modify.lbl","number.searches"
                                     	};

		public int getColumnCount()
		{
			return 2;
		} //getColumnCount()

		public int getRowCount()
		{
			if (mKeywords == null)
				return 0;

			return mKeywords.size();
		} //getRowCount()

		public String getColumnName(int col)
		{
			return LocalizedStrings.format(bundle, kColumnNames[col]);
		}

		/**
		 * Column 0 returns the name and every other index returns the count as an Integer.
		 */
		public Object getValueAt(int rowIndex, int colIndex)
		{
			Query query = (Query)mKeywords.get(rowIndex);

			if (colIndex == 0)
				return query.GetName();

			return Integer.valueOf(query.GetPriority());
		} //getValueAt()

		public Class getColumnClass(int col)
		{
			return kColumnClass[col];
		} //getColumnClass()

	} //KeywordsTableModel

	/**
	 * Starts disabled; the collected table's selection listener enables it while rows are
	 * selected.
	 */
	private class RemoveAction extends AbstractAction
	{
		public RemoveAction()
		{
			java.net.URL url = ClassLoader.getSystemResource("com/evdevel/ui/images/deselect.png");
			putValue(SMALL_ICON, new ImageIcon(url));
			putValue(NAME, LocalizedStrings.format(bundle, "button.remove"));
			putValue(SHORT_DESCRIPTION, LocalizedStrings.format(bundle, "button.remove"));
			
			setEnabled(false);
		} //constructor

		public void actionPerformed(ActionEvent e)
		{
			// The isEnabled check stops label clicks, which fire even on disabled labels, from
			// running the removal.
			if(!isEnabled())
				return;
			removeSelectedKeywords();
		} //actionPerformed()

	} //RemoveAction

	/**
	 * Enabled by refreshCollected whenever at least one keyword is collected.
	 */
	private class RemoveAllAction extends AbstractAction
	{
		public RemoveAllAction()
		{
			java.net.URL url = ClassLoader.getSystemResource("com/evdevel/ui/images/deselectall.png");
			putValue(SMALL_ICON, new ImageIcon(url));
			putValue(NAME, LocalizedStrings.format(bundle, "remove.all"));
			putValue(SHORT_DESCRIPTION, LocalizedStrings.format(bundle, "remove.all"));
			setEnabled(false);
		} //constructor

		public void actionPerformed(ActionEvent e)
		{
			if(!isEnabled())
				return;
			
			// Option type 0 is YES_NO_OPTION; only Yes clears the collection.
			if(JOptionPane.showConfirmDialog(null, LocalizedStrings.format(bundle, "remove.keywords.warning1"),
				LocalizedStrings.format(bundle, "warning"), 0) != JOptionPane.YES_OPTION)
				return;

			selectedKeywords.clear();
			refreshCollected();
			suggestTable.repaint();
			
			// refreshCollected has already disabled the action since the map is empty; this
			// repeats that state.
			setEnabled(false);
		} //actionPerformed()

	} //RemoveAllAction
	
	/**
	 * Removes from the collection only the keywords shown in the current suggested list; keywords
	 * collected from earlier pages stay.
	 */
	private class DeselectAllAction extends AbstractAction
	{
		public DeselectAllAction()
		{
			java.net.URL url = ClassLoader.getSystemResource("com/evdevel/ui/images/deselectall.png");
			putValue(SMALL_ICON, new ImageIcon(url));
			putValue(NAME, LocalizedStrings.format(bundle, "sel.none"));
			putValue(SHORT_DESCRIPTION, LocalizedStrings.format(bundle, "sel.none"));
			setEnabled(false);
		} //constructor

		public void actionPerformed(ActionEvent e)
		{
			if(!isEnabled())
				return;
			
			ArrayList suggestedQueries = new ArrayList();
			
			if (suggestModel.mKeywords != null)
				suggestedQueries.addAll(suggestModel.mKeywords);
			
			// Iterates a copy of the suggest model's list and removes matching names from
			// selectedKeywords.
			for(Query q : (ArrayList<Query>)suggestedQueries)
			{
				if(!selectedKeywords.containsKey(q.GetName()))
					continue;

				selectedKeywords.remove(q.GetName());
			}
			
			refreshCollected();
			suggestModel.fireTableDataChanged();
		} //actionPerformed()

	} //DeselectAllAction

	/**
	 * Collects every keyword of the current suggested list; names already collected keep their
	 * existing Query.
	 */
	private class SelectAllAction extends AbstractAction
	{
		public SelectAllAction()
		{
			java.net.URL url = ClassLoader.getSystemResource("com/evdevel/ui/images/selectall.png");
			putValue(SMALL_ICON, new ImageIcon(url));
			putValue(NAME, LocalizedStrings.format(bundle, "sel.all"));
			putValue(SHORT_DESCRIPTION, LocalizedStrings.format(bundle, "sel.all"));
			setEnabled(false);
		} //constructor

		public void actionPerformed(ActionEvent e)
		{
			if(!isEnabled())
				return;
			
			ArrayList suggestedQueries = new ArrayList();
			if (suggestModel.mKeywords != null)
				suggestedQueries.addAll(suggestModel.mKeywords);
			for(Query q : (ArrayList<Query>)suggestedQueries)
			{
				// Existing names are skipped, so a Query collected earlier is not replaced by one
				// with the same name and another count.
				if(selectedKeywords.containsKey(q.GetName()))
					continue;
				selectedKeywords.put(q.GetName(),q);
			} //for
			refreshCollected();
			suggestModel.fireTableDataChanged();
		} //actionPerformed()
		
	} //SelectAllAction


	/**
	 * Sets goingForward before asking the subclass to navigate, so the flag is already true while
	 * goForward runs.
	 */
	protected class ForwardAction extends AbstractAction
	{
		public ForwardAction()
		{
			java.net.URL url = ClassLoader.getSystemResource("com/evdevel/ui/images/fwd.png");
			putValue(SMALL_ICON, new ImageIcon(url));
			putValue(NAME, LocalizedStrings.format(bundle, "go.forward"));
			putValue(SHORT_DESCRIPTION, LocalizedStrings.format(bundle, "go.forward"));
		} //constructor

		public void actionPerformed(ActionEvent e)
		{
			// StopAction is the only place in this class that resets this flag.
			goingForward = true;
			goForward();
		} //actionPerformed()

	} //ForwardAction

	protected class BackAction extends AbstractAction
	{
		public BackAction()
		{
			java.net.URL url = ClassLoader.getSystemResource("com/evdevel/ui/images/back.png");
			putValue(SMALL_ICON, new ImageIcon(url));
			putValue(NAME, LocalizedStrings.format(bundle, "go.back"));
			putValue(SHORT_DESCRIPTION, LocalizedStrings.format(bundle, "go.back"));
		} //constructor

		public void actionPerformed(ActionEvent e)
		{
			// Like ForwardAction, the flag is set before navigation starts.
			goingBack = true;
			goBack();
		} //actionPerformed()

	} //BackAction

	/**
	 * Starts disabled and is enabled by onLoadComplete after the first page finishes loading.
	 */
	private class ReloadAction extends AbstractAction
	{
		public ReloadAction()
		{
			java.net.URL url = ClassLoader.getSystemResource("com/evdevel/ui/images/reload.png");
			putValue(SMALL_ICON, new ImageIcon(url));
			putValue(NAME, LocalizedStrings.format(bundle, "reload"));
			putValue(SHORT_DESCRIPTION, LocalizedStrings.format(bundle, "reload"));
			setEnabled(false);
		} //constructor

		public void actionPerformed(ActionEvent e)
		{
			reload();
		} //actionPerformed()

	} //ReloadAction

	/**
	 * Enabled by onLoadStarted and disabled by onLoadComplete, so it is active only while a page
	 * is loading.
	 */
	private class StopAction extends AbstractAction
	{
		public StopAction()
		{
			java.net.URL url = ClassLoader.getSystemResource("com/evdevel/ui/images/Stop.png");
			putValue(SMALL_ICON, new ImageIcon(url));
			putValue(NAME, LocalizedStrings.format(bundle, "o.t"));
			putValue(SHORT_DESCRIPTION, LocalizedStrings.format(bundle, "o.d"));
			setEnabled(false);
		} //constructor

		public void actionPerformed(ActionEvent e)
		{
			stopLoading();
			// Both navigation flags are cleared, so a stopped back or forward step is not treated
			// as pending.
			if (goingBack)
				goingBack = false;
			if (goingForward)
				goingForward = false;
			statusLabel.setText(LocalizedStrings.format(bundle, "import.wpg.confirm.ok.but"));
			progressBar.setVisible(false);
		} //actionPerformed()

	} //StopAction
	
	/**
	 * Closes the tool, keeping the collected keywords in selectedKeywords.
	 */
	class CloseAction extends AbstractAction
	{
		public CloseAction()
		{
			putValue(NAME, LocalizedStrings.format(AbstractApplication.getResourceBundle(), "button.close"));
			putValue(SMALL_ICON, UserInterface.GetImageIcon("com/evdevel/ui/images/kws-close.png"));
		} //constructor()

		public void actionPerformed(ActionEvent e)
		{
			// Settings are saved before endSession, so the window size, location and state are
			// read before hideWindow runs.
			saveSettings();
			endSession();
		}// actionPerformed()

	} //CloseAction()

	/**
	 * Starts the new-project flow with the collected keywords after three checks: no project
	 * update running, a new project allowed, and at least one keyword collected.
	 */
	class CreateNewProjectWithKeywords extends AbstractAction
	{
		public CreateNewProjectWithKeywords()
		{
			putValue(NAME, LocalizedStrings.format(AbstractApplication.getResourceBundle(), "kw.suggest.createprj"));
			putValue(SMALL_ICON, UserInterface.GetImageIcon("com/evdevel/ui/images/add-prj.png"));
		} //constructor()

		public void actionPerformed(ActionEvent e)
		{
			// IsUpdateRunning is given the frame, and this action returns at once when it reports
			// a running update.
			if(Project.IsUpdateRunning(frame))
				return;
			
			if(!UserInterface.CanCreateNewProject())
			{
				// The dialog is parented two levels above the top panel.
				JOptionPane.showMessageDialog(getTopPanel().getParent().getParent(), LocalizedStrings.format(AbstractApplication.getResourceBundle(), "kw.suggest.cannot.create"),
					LocalizedStrings.format(AbstractApplication.getResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			// An empty collection shows a warning and leaves the window open.
			if(selectedKeywords.values().size() == 0)
			{
				JOptionPane.showMessageDialog(frame, UserInterface.GetSimpleResource("no.collected.keywords"),
					UserInterface.GetSimpleResource("warning"), JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			saveSettings();
			endSession();
			// A new list of the collected Query objects is passed, in HashMap order, after the
			// window is closed.
			UserInterface.ShowNewProjectStepByStep((new ArrayList(selectedKeywords.values())));
			
		} //actionPerformed()

	} //CreateNewProjectWithKeywords
	
	/**
	 * Adds the collected keywords to the project given to setProject and closes the tool;
	 * setProject must have been called first.
	 */
	class AddKeywordsAction extends AbstractAction
	{
		public AddKeywordsAction()
		{
			putValue(NAME, LocalizedStrings.format(AbstractApplication.getResourceBundle(), "kw.suggest.add"));
			putValue(SMALL_ICON, UserInterface.GetImageIcon("com/evdevel/ui/images/add-big.png"));
		} //constructor()

		public void actionPerformed(ActionEvent e)
		{
			if(Project.IsUpdateRunning(frame))
				return;
			
			// The snapshot is taken first so getSuggestions returns the current collection rather
			// than an earlier one.
			snapshotCollected();
			ArrayList keywords = getSuggestions();
			
			if(keywords == null || keywords.size() == 0)
			{
				JOptionPane.showMessageDialog(frame, UserInterface.GetSimpleResource("no.collected.keywords"),
					UserInterface.GetSimpleResource("warning"), JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			saveSettings();
			endSession();
			// The collected Query list goes through project.GetSavedQueries before being passed to
			// Update.
			project.Update(null, project.GetSavedQueries(keywords), null, false, false);
		} //actionPerformed()
		
	} //AddKeywordsAction
	
} //AbstractKeywordSuggestTool
