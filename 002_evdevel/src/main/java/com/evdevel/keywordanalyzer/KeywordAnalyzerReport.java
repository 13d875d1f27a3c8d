/*
 * Compares keyword analyses of two pages side by side. Two site trees pick a primary and a
 * secondary page, and an output panel loads each page's stored analysis for a chosen date, shows
 * its page details and fills six phrase tables per side. The tables pass through one shared
 * display filter and are marked where they differ from the other side. Their row selection, tab
 * choice and splitters are mirrored between the sides. Updates and history imports run as progress
 * panels tracked in a static field; controls stay disabled until resetAnalysis restores the
 * results view.
 */
package com.evdevel.keywordanalyzer;

import com.evdevel.AbstractApplication;
import com.evdevel.data.DataFilterSetting;
import com.evdevel.event.EventArgs;
import com.evdevel.event.InputChangedEvent;
import com.evdevel.event.InputPanelListener;
import com.evdevel.keywordanalyzer.wayback.WayBackInTimeMachineProgress;
import com.evdevel.keywordanalyzer.wayback.WaybackAnalysisListener;
import com.evdevel.project.Project2;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.sorting.ColumnComparator;
import com.evdevel.ui.AbstractReportPanel;
import com.evdevel.ui.AbstractUITreeInputPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.ReportPanel;
import com.evdevel.ui.UITreeNode;
import com.evdevel.ui.contexthelp.ContextHelp;
import com.evdevel.ui.contexthelp.ContextHelp2;
import com.evdevel.ui.quickaction.QuickActionsPanel;
import com.evdevel.ui.util.VerticalScrollablePanel;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Messages;
import com.evdevel.util.SimpleFilterPane;
import com.evdevel.util.SingleBevelBorder;
import com.evdevel.util.UrlUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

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
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;
import javax.swing.tree.TreePath;

/**
 * Most settings and the running analysis are static fields, so every instance of this report reads
 * and writes the same values. Inputs are chained through setSecondaryInput: primaryInput, then
 * secondaryInput, then outputPanel.
 */
public class KeywordAnalyzerReport extends ReportPanel implements ProgressListener
{

	/**
	 * Built on first request by getContextHelp and reused afterwards.
	 */
	private ContextHelp2 contextHelp;
	/**
	 * Holds only the most recent queued project, website or reset event; a later queued event
	 * replaces an earlier one until processQueuedEvent consumes and clears it.
	 */
	private EventArgs pendingEvent;

	// variabile membru
	private JPanel outputContainer; // panourile de output si legend
	/**
	 * Created once by OutputPanel.getLegendPanel and cached here, so showResults puts back the
	 * same legend instance after a progress panel has replaced it.
	 */
	private JPanel legendPanel;
	/**
	 * The primary tree's reload sets useTargetSites to true and the secondary tree's reload sets
	 * it to false; KeywordInputPanel2.inputChanged reads that flag to decide where a change goes.
	 */
	private KeywordInputPanel2 primaryInput;
	private KeywordInputPanel2 secondaryInput;
	private JSplitPane mainSplitter;
	private OutputPanel outputPanel;
	/**
	 * Filled by whichever input panel reloaded last; runUpdateAll and runWayBackImportAll process
	 * every group in it, while the "selected" variants use only the tree selections.
	 */
	private PageGroup[] websites;

	private SimpleFilterPane filterPane;
	/**
	 * Index 0 shows analyzed phrases, index 1 shows original entries and index 2 filters by the
	 * keyword list; matchesDisplayFilter and the combo's PerformSelection both rely on this order.
	 */
	private PausableCombo displayCombo;
	private WordCountFilter wordCountFilter;
	private JButton editKeywordsButton;
	/**
	 * Static, so it is shared by all report instances. It is non-null while an update or import
	 * runs, which is what isAnalysisRunning reports, and resetAnalysis sets it back to null.
	 */
	private static WaybackAnalysisListener currentAnalysis; // analiza curenta

	// setari
	private static double minDensity;
	private static double maxDensity;
	private static int minLetters;
	/**
	 * Zero means the whole history, a negative value counts months and a positive value counts
	 * years; getWayBackSinceJulianDay turns it into a Julian day.
	 */
	private static int sinceDate;
	private static int maxWords;
	/**
	 * When true, the get* helpers return these static fields, which are saved in project storage.
	 * When false they read application storage and use these fields only as fallbacks, and
	 * onProjectEvent then reacts to settings events as well.
	 */
	private static boolean useAppSettings = true; // foloseste setarile proiect
	private static boolean showSuggestions;
	private static boolean useDensity;
	private static boolean useOccurences;
	private static boolean useProeminence;

	/**
	 * Set by KeywordInputPanel2.reload; true after the primary tree reloads and false after the
	 * secondary one does.
	 */
	private boolean useTargetSites;

	// menu items si butoane
	private JMenuItem updateMenuItem;
	private JMenuItem updateSelectedMenuItem;
	private JMenuItem importSelectedMenuItem;
	private JMenuItem importMenuItem;
	private JButton updateButton;
	private JButton updateDropButton;

	// constante
	public final static String[] columnNames = {
		" ",
		Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.phrase"),
		Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.occ"),
		Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.density"),
		Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.proeminence")};

	private final static String verticalSplitterKey = "KeywordAnalyzer.VerticalSplitterPos";
	private final static String inputSplitterKey = "KeywordAnalyzer.InputSplitterPos";
	/**
	 * These defaults are percentages, so phrases between 5% and 10% density are drawn in
	 * optimalColor unless storage overrides the limits.
	 */
	public final static double defaultMaxDensity = 10.0;
	public final static double defaultMinDensity = 5.0;
	/**
	 * Density is stored as a fraction and shown as a percentage, so 0.0753 is printed as "7.53".
	 */
	public final static NumberFormat densityFormat = new DecimalFormat("0.00");

	// cheile
	public final static String maxDensityKey = "MaximumDensity";
	public final static String minDensityKey = "MinimumDensity";
	public final static String minLettersKey = "MinimumLetters";
	public final static String sinceKey = "WayBackInTimeMachine.Since";
	public final static String maxWordsKey = "KeywordAnalyzer.MaxWordsInPhrase";
	public final static String useProjectSettingsKey = "KeywordAnalyzer.UseProjectSettings";
	public final static String useDensityKey = "Use.Density";
	public final static String useOccurencesKey = "Use.Occurences";
	public final static String useProeminenceKey = "Use.Proeminence";
	// culori schimbari
	public final static Color colorChanged = new Color(251, 255, 180);
	public final static Color colorAdded = new Color(207, 233, 255);
	public final static Color colorRemoved = new Color(255, 205, 205);

	/**
	 * Density foregrounds: above the maximum uses tooMuchColor, inside the range optimalColor, and
	 * below the minimum the table's default foreground.
	 */
	private final static Color tooMuchColor = Color.RED.darker();
	private final static Color optimalColor = Color.GREEN.darker();
	public final static String showSuggestionsKey = "KeywordAnalyzer.ShowSuggestions";
	/**
	 * Holds the trimmed, non-blank lines kept by setKeywordList; when it is empty,
	 * matchesKeywordList accepts every phrase.
	 */
	private Vector keywordList = new Vector();
	private boolean exactMatch; // pt editarea listei
	private final static String keywordListKey = "KeywordAnalysis.KeywordList";
	private final static String exactMatchKey = "KeywordAnalysis.KeywordList.ExactMatch";
	/**
	 * These indexes follow the order of tabTitles; the tab, table and export code index the arrays
	 * with literal numbers in the same order.
	 */
	private final static int TAB_BODY = 0;
	private final static int TAB_TITLE = 1;
	private final static int TAB_LINK = 2;
	private final static int TAB_ALT = 3;
	private final static int TAB_META_KEYWORDS = 4;
	private final static int TAB_META_DESC = 5;
	/**
	 * The length of this array fixes how many tabs, tables, data lists and comparators each
	 * AnalyzerTabs creates.
	 */
	private final static String[] tabTitles = {
		Messages.get(AbstractApplication.GetResourceBundle(), "kw.tab.body"),
		Messages.get(AbstractApplication.GetResourceBundle(), "kw.tab.title"),
		Messages.get(AbstractApplication.GetResourceBundle(), "kw.tab.link"),
		Messages.get(AbstractApplication.GetResourceBundle(), "kw.tab.alt"),
		Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.mkeywords"),
		Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.mdesc")};

	/**
	 * Creates the two tree inputs and the output panel, chains them, and builds the toolbar
	 * controls that the output panel later places. Nothing is laid out here; buildMainPanel and
	 * createInputPanel do that later.
	 */
	public KeywordAnalyzerReport(Project2 p, int groupType)
	{
		super(p, groupType);
		// Registers the report with the user interface before its panels exist.
		getUserInterface().registerReport(this);
		// creez componentele
		primaryInput = this.new KeywordInputPanel2(this, true);
		secondaryInput = this.new KeywordInputPanel2(this, false);
		outputPanel = this.new OutputPanel(this);

		// Chains the inputs: primary, then secondary, then the output panel.
		// OutputPanel.inputChanged tells the two sides apart by comparing the event source with
		// primaryInput.
		primaryInput.setSecondaryInput(secondaryInput);
		secondaryInput.setSecondaryInput(outputPanel);

		// aranjez panourile de input
		mainSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		mainSplitter.setBorder(BorderFactory.createEmptyBorder());

		// filter pane
		filterPane = new SimpleFilterPane(AbstractApplication.GetResourceBundle())
		{
			@Override
			public void FilterData()
			{
				outputPanel.refilterTabs();
			}
		};

		// Enables the word-count filter only in mode 0 and the keyword-list edit button only in
		// mode 2, and disables the text filter in mode 2, where matchesDisplayFilter ignores it.
		displayCombo = this.new PausableCombo()
		{
			@Override
			public void PerformSelection()
			{
				wordCountFilter.setEnabled(displayCombo.getSelectedIndex() == 0);
				filterPane.setEnabled(displayCombo.getSelectedIndex() != 2);
				editKeywordsButton.setEnabled(displayCombo.getSelectedIndex() == 2);
				outputPanel.refilterTabs();
			}
		};
		// Adding the first item selects it and fires an item event. Pausing keeps PerformSelection
		// from running, because it uses wordCountFilter and editKeywordsButton, which are only
		// created further down.
		displayCombo.Pause();
		displayCombo.addItem(Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis"));
		displayCombo.addItem(Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.orig"));
		displayCombo.addItem(Messages.get(AbstractApplication.GetResourceBundle(), "filter.by.key.list"));
		displayCombo.Resume();

		editKeywordsButton = new JButton(com.evdevel.ui.util.ButtonIcons.EDIT);
		editKeywordsButton.setFocusable(false);
		editKeywordsButton.setMargin(new Insets(2, 2, 2, 2));
		editKeywordsButton.setToolTipText(Messages.get(AbstractApplication.GetResourceBundle(), "edit.key.list"));
		// Opens the modal keyword-list editor; its OK button stores the new list and refilters the
		// tables.
		editKeywordsButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// invoc edit keywords
					EditKeywords edit = KeywordAnalyzerReport.this.new EditKeywords();

					edit.setVisible(true);
				}
			});

		// word count filter
		wordCountFilter = new WordCountFilter(true)
		{
			// sunt notificat cand se schimba
			@Override
			public void RefreshAfterFilterSelection()
			{
				outputPanel.refilterTabs();
			}
		};

		// Holds either the legend or a progress panel; buildMainPanel puts it at the bottom of the
		// output, and showProgress and showResults swap its content.
		outputContainer = new JPanel(new BorderLayout());

	}

	/**
	 * Progress values are ignored here.
	 */
	@Override
	public void setProgress(double d)
	{
	}

	/**
	 * Handled like a RESET event, so onProjectEvent reloads the primary input.
	 */
	@Override
	public void resetReport()
	{
		onProjectEvent(new EventArgs(EventArgs.RESET));
	}

	/**
	 * This report adds no options panel of its own.
	 */
	@Override
	protected JPanel createOptionsPanel()
	{
		return new JPanel();
	}

	/**
	 * This report adds no footer content.
	 */
	@Override
	protected JPanel createFooterPanel()
	{
		return new JPanel();
	}

	/* se creeaza panoul de input */
	@Override
	protected JPanel createInputPanel()
	{
		// Stacks the primary site tree above the secondary one in mainSplitter. Each tree gets a
		// raised header label with a button for editing websites; the result goes into a panel so
		// the splitter fills it.
		JPanel toReturn = new JPanel(new BorderLayout());

		// sus principalul
		toReturn.add(primaryInput.getInputPanel(com.evdevel.ui.util.ButtonIcons.WEBSITES), BorderLayout.CENTER);
		JLabel primaryLabel = new JLabel(Messages.get(AbstractApplication.GetResourceBundle(), 
			"kw.analysis.domains1"));

		primaryLabel.setBorder(BorderFactory.createCompoundBorder(
							       SingleBevelBorder.CreateRaised(),
							       BorderFactory.createEmptyBorder(3, 5, 3, 3)));

		JPanel primaryPanel = new JPanel(new BorderLayout());
		primaryPanel.add(primaryLabel, BorderLayout.CENTER);

		JPanel bp = new JPanel(new GridLayout(1, 1));

		bp.add(getUserInterface().GetEditWebsites());
		primaryPanel.add(bp, BorderLayout.EAST);
		toReturn.add(primaryPanel, BorderLayout.NORTH);

		// si pt al doilea panou
		JPanel secondaryPanel = new JPanel(new BorderLayout());

		JLabel secondaryLabel = new JLabel(Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.domains2"));

		secondaryLabel.setBorder(BorderFactory.createCompoundBorder(
							         SingleBevelBorder.CreateRaised(),
							         BorderFactory.createEmptyBorder(3, 5, 3, 3)));

		JPanel secondaryPanel2 = new JPanel(new BorderLayout());
		secondaryPanel2.add(secondaryLabel, BorderLayout.CENTER);

		JPanel bp2 = new JPanel(new GridLayout(1, 1));
		bp2.add(getUserInterface().GetEditWebsites());
		secondaryPanel2.add(bp2, BorderLayout.EAST);
		secondaryPanel
			.add(secondaryInput.getInputPanel(com.evdevel.ui.util.ButtonIcons.WEBSITES), BorderLayout.CENTER);
		secondaryPanel.add(secondaryPanel2, BorderLayout.NORTH);
		mainSplitter.setTopComponent(toReturn);
		mainSplitter.setBottomComponent(secondaryPanel);

		mainSplitter.setDividerLocation(mainSplitter.getDividerLocation());

		JPanel finalPanel = new JPanel(new BorderLayout());
		finalPanel.add(mainSplitter, BorderLayout.CENTER);
		return finalPanel;
	}

	/** creem obiectul pt meniul update */
	public JMenuItem createUpdateSelectedMenuItem()
	{
		// Builds a fresh item on every call; buildMainPanel stores the returned item in the field
		// of the same name, which setControlsEnabled then toggles.
		JMenuItem updateSelectedMenuItem = new JMenuItem(
			Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.updsel"),
			com.evdevel.ui.util.ButtonIcons.UPDATE);

		updateSelectedMenuItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					runUpdateSelected();
				}
			});
		updateSelectedMenuItem
			.setToolTipText(Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.updsel"));

		return updateSelectedMenuItem;
	}

	/** si import */
	public JMenuItem createImportSelectedMenuItem()
	{
		// Builds a fresh item on every call; buildMainPanel keeps it in importSelectedMenuItem,
		// which setControlsEnabled toggles.
		JMenuItem importSelectedMenuItem = new JMenuItem(
			Messages.get(AbstractApplication.GetResourceBundle(), "kw.wbtm.import.selected"),
			com.evdevel.ui.util.ButtonIcons.IMPORT);

		importSelectedMenuItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					runWayBackImportSelected();
				}
			});
		importSelectedMenuItem.setToolTipText(
			Messages.get(AbstractApplication.GetResourceBundle(), "kw.wbtm.import.selected"));
		return importSelectedMenuItem;
	}

	/* afiseaza dialogul */
	private void showSetupDialog()
	{
		// SetupDialog is modal, so this returns after the user closes it; PressOk applies the
		// choices.
		SetupDialog setupDialog = this.new SetupDialog();
		setupDialog.setVisible(true);
	}

	/**
	 * Reports whether the keyword data folder exists, or can be created, and is writable. Any
	 * exception, for example from a security check, counts as not writable.
	 */
	private boolean isFolderWritable()
	{
		File folder;
		try
		{
			folder = new File(Project2.getKeywordDataFolder());

			// daca nu exista incerc sa il creez
			if (!folder.exists())
			{
				// The mkdirs result is not used; the exists check below decides instead.
				folder.mkdirs();
			}
			if (!folder.exists())
			{
				return false; // nu se poate crea
			}
			// verific dreptul de scriere
			if (!folder.canWrite())
			{
				return false;
			}
			return true;
		}
		catch (Throwable t)
		{
			return false;
		}

	}

	/**
	 * Shows a yes/no warning when the folder cannot be used; answering yes opens the keyword
	 * analysis options.
	 */
	private boolean checkFolderWritable()
	{
		// verific daca pot scrie
		if (!isFolderWritable())
		{

			// The message is filled with the application title and the folder path.
			if (JOptionPane.showConfirmDialog(
				    AbstractUserInterface.getMainFrame(),
				    Messages.format(AbstractApplication.GetResourceBundle(), 
					    "cannot.create.kwdf", Messages.get(AbstractApplication.GetResourceBundle(), "mf.title"),
					    Project2.getKeywordDataFolder()),
				    Messages.get(AbstractApplication.GetResourceBundle(), "warning"),
				    JOptionPane.YES_NO_OPTION,
				    JOptionPane.INFORMATION_MESSAGE) == JOptionPane.YES_OPTION)
			{
				getUserInterface().DisplayKeywordAnalysisOptions();
			}
			// Returns false even after the options were opened, so the caller never starts an
			// analysis in this call; the user has to start it again.
			return false;
		}
		return true;
	}

	/* actualizeaza toate siteurile */
	private void runUpdateAll()
	{

		// verific daca pot scrie
		if (!checkFolderWritable())
		{
			return;
		}

		// Analyzes every loaded group after the folder check; an empty or missing list leaves the
		// UI untouched and shows no progress panel.
		PageGroup[] websites = this.websites;
		if ((websites == null) || (websites.length == 0))
		{
			return;
		}

		// The progress object is both the panel shown in place of the legend and the listener kept
		// in currentAnalysis.
		KeywordAnalyzerProgress analyzer =
			new KeywordAnalyzerProgress(getUserInterface(), this);

		// currentAnalysis is set before Analyze starts, so saveProjectSettings and
		// cancelCurrentAnalysis can reach the task as soon as it runs.
		currentAnalysis = analyzer;
		showProgress(analyzer);
		// The UI stays locked until resetAnalysis unlocks it and brings the results back.
		getUserInterface().lockUI();

		analyzer.Analyze(websites);
	}

	/* actualizeaza doar cele selectate */
	public void runUpdateSelected()
	{

		// verific daca pot scrie
		if (!checkFolderWritable())
		{
			return;
		}

		// Same flow as runUpdateAll, limited to the tree selections merged by
		// collectSelectedSites, so a group selected in both trees is analyzed once.
		PageGroup[] websites = collectSelectedSites();

		if ((websites == null) || (websites.length == 0))
		{
			return;
		}

		KeywordAnalyzerProgress analyzer =
			new KeywordAnalyzerProgress(getUserInterface(), this);

		currentAnalysis = analyzer;
		showProgress(analyzer);
		getUserInterface().lockUI();

		analyzer.Analyze(websites);
	}

	/* importa istoricul pt cele selectate */
	public void runWayBackImportSelected()
	{
		// The history import is gated by the license check first, then the folder check, then the
		// selection; any failure returns without changing the UI.
		if (!getUserInterface().HasEnterpriseLicense(true))
		{
			return;
		}

		// verific daca pot scrie
		if (!checkFolderWritable())
		{
			return;
		}

		PageGroup[] websites = collectSelectedSites();

		if ((websites == null) || (websites.length == 0))
		{
			return;
		}

		WayBackInTimeMachineProgress analyzer =
			new WayBackInTimeMachineProgress(this, getWayBackSinceJulianDay());

		currentAnalysis = analyzer;
		showProgress(analyzer);
		getUserInterface().lockUI();

		analyzer.Analyze(websites);
	}

	/* importa istoricul pt toate siteurile */
	public void runWayBackImportAll()
	{
		// Same as runWayBackImportSelected, but imports history for every loaded group.
		if (!getUserInterface().HasEnterpriseLicense(true))
		{
			return;
		}
		// verific daca pot scrie
		if (!checkFolderWritable())
		{
			return;
		}
		PageGroup[] websites = this.websites;
		if ((websites == null) || (websites.length == 0))
		{
			return;
		}

		WayBackInTimeMachineProgress analyzer =
			new WayBackInTimeMachineProgress(this, getWayBackSinceJulianDay());

		currentAnalysis = analyzer;
		showProgress(analyzer);
		getUserInterface().lockUI();
		analyzer.Analyze(websites);
	}

	/* in locul legendei se afiseaza progresul */
	public void showProgress(JPanel panel)
	{
		// Disables the controls before swapping in the progress panel. setControlsEnabled uses
		// items created in buildMainPanel, so this needs the output panel to have been built.
		setControlsEnabled(false);
		outputContainer.removeAll();
		outputContainer.add(panel, BorderLayout.CENTER);
		outputContainer.revalidate();
	}

	/* se reintoarce la legend */
	public void showResults()
	{
		// Puts back the cached legend, then re-enables the controls that showProgress disabled.
		outputContainer.removeAll();
		outputContainer.add(outputPanel.getLegendPanel(), BorderLayout.CENTER);
		outputContainer.revalidate();
		setControlsEnabled(true);

	}

	/* pornesc si stopez controalele */
	public void setControlsEnabled(boolean b)
	{
		// Toggles the update and import entry points, both trees and both date combos, so no new
		// selection or analysis can start while one runs.
		updateMenuItem.setEnabled(b);
		updateSelectedMenuItem.setEnabled(b);
		updateButton.setEnabled(b);
		importMenuItem.setEnabled(b);
		importSelectedMenuItem.setEnabled(b);
		primaryInput.getTree().setEnabled(b);
		secondaryInput.getTree().setEnabled(b);
		outputPanel.primaryDates.setEnabled(b);
		outputPanel.secondaryDates.setEnabled(b);
	}

	// reunesc selectiile din primary si secondary
	private PageGroup[] collectSelectedSites()
	{
		// Merges the two tree selections by domain. For example, a page of domain 7 picked on the
		// left and a group of domain 7 picked on the right give one group holding the left page
		// plus any right-side pages not already there.
		PageGroup primaryGroup = primaryInput.getSelectedGroup();
		PageGroup secondaryGroup = secondaryInput.getSelectedGroup();
		ArrayList finalCollection = new ArrayList();
		mergeSite(finalCollection, primaryGroup);
		mergeSite(finalCollection, secondaryGroup);
		PageGroup[] toReturn = new PageGroup[finalCollection.size()];

		for (int i = 0; i < toReturn.length; i++)
		{
			toReturn[i] = (PageGroup) finalCollection.get(i);
		}
		return toReturn;
	}

	/**
	 * Skips a null selection. When a group with the same domain id is already collected, the
	 * missing pages are added to it; otherwise the group itself is appended.
	 */
	private void mergeSite(ArrayList finalCollection, PageGroup f)
	{
		if (f == null)
		{
			return;
		}
		boolean known = false;
		for (int i = 0; i < finalCollection.size(); i++)
		{
			PageGroup k = (PageGroup) finalCollection.get(i);
			// verific domeniile

			if (k.getDomainId() != f.getDomainId())
			{
				continue;
			}

			// domeniul exista deja, adaug paginile lipsa
			known = true;

			for (int j = 0; (j < f.getPages().size()); j++)
			{

				Page p = (Page) f.getPages().get(j);

				// Pages are compared with contains, so a page already present by equality is not
				// added twice.
				if (!k.getPages().contains(p))
				{
					// Pages are added into the page list of the group collected first, not into a
					// copy, so that group object grows.
					k.getPages().add(p);
				}

			}
			break;
		}
		if (!known)
		{
			finalCollection.add(f);
		}

	}

	/**
	 * Both accessors return the same cached panel built once by buildMainPanel.
	 */
	@Override
	protected JComponent getOutputComponent()
	{ return outputPanel.buildMainPanel(); }

	@Override
	protected JPanel getOutputPanel()
	{ return outputPanel.buildMainPanel(); }

	@Override
	public ContextHelp2 getContextHelp()
	{
		// The four help topics are built once and reused on later calls.
		if (contextHelp != null)
		{
			return contextHelp;
		}

		this.contextHelp = new ContextHelp2();
		contextHelp.add(ContextHelp.create("kw-analysis", null));
		contextHelp.add(ContextHelp.create("kw-analysis-priinput", null));
		contextHelp.add(ContextHelp.create("kw-analysis-secinput", null));
		contextHelp.add(ContextHelp.create("kw-analysis-output", null));
		return contextHelp;
	}

	@Override
	public void onProjectEvent(EventArgs e)
	{

		// Project, website and reset events always reload the primary tree, whatever the settings
		// mode.
		if (e.isType(EventArgs.PROJECT_CHANGED)
		    || e.isType(EventArgs.WEBSITES_CHANGED)
		    || e.isType(EventArgs.RESET))
		{
			Vector changedPanels = new Vector();
			changedPanels.add(primaryInput);
			analyzePanels(changedPanels);
			return;
		}

		// While the report uses its own settings, changes to stemming, stop words, unicode,
		// keywords or display in the shared settings are ignored.
		if (useAppSettings)
		{
			return;
		}

		if (e.isType(EventArgs.STEMMING_CHANGED)
		    || e.isType(EventArgs.STOP_WORDS_CHANGED)
		    || e.isType(EventArgs.UNICODE_CHANGED)
		    || e.isType(EventArgs.KEYWORDS_CHANGED)
		    || e.isType(EventArgs.DISPLAY_CHANGED))
		{
			// fortez repaint pe panou
			outputPanel.repaintTabs();
			outputPanel.setSuggestionsVisible(getShowSuggestions());
			if (e.isType(EventArgs.UNICODE_CHANGED)
			    || e.isType(EventArgs.DATA_CHANGED)
			    || e.isType(EventArgs.ANALYSIS_CHANGED)
			    || e.isType(EventArgs.KEYWORDS_CHANGED))
			{

				// Resetting both dates sets primaryPage and secondaryPage to null, so the next
				// updateSelection treats both pages as changed and reloads their phrase data.
				outputPanel.resetPrimaryDates();
				outputPanel.resetSecondaryDates();
				analyzePanel(outputPanel);
			}

			else if (e.isType(EventArgs.STOP_WORDS_CHANGED))
			{
				// Only the filter result changes for stop words, so the existing phrases are
				// refiltered without reloading.
				outputPanel.refilterTabs();
			}
		}

	}

	@Override
	public void queueProjectEvent(EventArgs e)
	{
		// Only project, website and reset events are kept for later; other event types are dropped
		// here.
		if (e.isType(EventArgs.PROJECT_CHANGED)
		    || e.isType(EventArgs.WEBSITES_CHANGED)
		    || e.isType(EventArgs.RESET))
		{
			pendingEvent = e;
		}

	}

	@Override
	public void processQueuedEvent()
	{
		// With nothing queued, only a primary tree that has not loaded yet is analyzed; otherwise
		// nothing happens.
		if (pendingEvent == null)
		{
			Vector changedPanels = new Vector();
			if (!primaryInput.isLoaded())
			{
				changedPanels.add(primaryInput);
			}

			if (changedPanels.size() > 0)
			{
				analyzePanels(changedPanels);
			}

			return;
		}

		// This mirrors onProjectEvent, so a queued event has the same effect as one delivered
		// directly.
		if (pendingEvent.isType(EventArgs.PROJECT_CHANGED)
		    || pendingEvent.isType(EventArgs.WEBSITES_CHANGED)
		    || pendingEvent.isType(EventArgs.RESET))
		{
			Vector changedPanels = new Vector();
			changedPanels.add(primaryInput);

			analyzePanels(changedPanels);
		}
		else if (!useAppSettings
			 && (pendingEvent.isType(EventArgs.STEMMING_CHANGED)
			     || pendingEvent.isType(EventArgs.STOP_WORDS_CHANGED)
			     || pendingEvent.isType(EventArgs.UNICODE_CHANGED)))
		{
			// fortez repaint pe panou
			outputPanel.repaintTabs();
			outputPanel.setSuggestionsVisible(getShowSuggestions());
			
			if (pendingEvent.isType(EventArgs.UNICODE_CHANGED)
			    || pendingEvent.isType(EventArgs.KEYWORDS_CHANGED)
			    || pendingEvent.isType(EventArgs.DATA_CHANGED)
			    || pendingEvent.isType(EventArgs.ANALYSIS_CHANGED))
			{
				outputPanel.resetPrimaryDates();
				outputPanel.resetSecondaryDates();
				analyzePanel(outputPanel);
			}

			else if (pendingEvent.isType(EventArgs.STOP_WORDS_CHANGED))
			{
				outputPanel.refilterTabs();
			}
		}

		// Cleared after handling so the same event is not processed twice.
		pendingEvent = null;

	}

	@Override
	public String getReportName()
	{ return  Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis"); }

	/* citesc setarile proiectului */
	@Override
	public void loadProjectSettings()
	{
		// The combo is reset with events paused, so no refilter runs before the settings below are
		// loaded; the dependent controls are then set by hand to match mode 0.
		displayCombo.Pause();
		displayCombo.setSelectedIndex(0);
		displayCombo.Resume();
		wordCountFilter.setEnabled(true);
		filterPane.setEnabled(true);
		editKeywordsButton.setEnabled(false);

		// Restores splitter positions, column widths and the suggestions flag from project
		// storage, and clears both date combos.
		outputPanel.restoreLayout();

		// evitam sa forteze o analiza de fiecare data
		primaryInput.ignoreSelection();
		secondaryInput.ignoreSelection();

		// filter
		filterPane.SetFilterText("");

		// citesc setarile curente...

		maxWords = getUserInterface().GetProjectStorage().getInt(maxWordsKey, 3);
		wordCountFilter.SetSelectedIndex(-100);

		minDensity = getUserInterface().GetProjectStorage().getDouble(minDensityKey, defaultMinDensity);
		maxDensity = getUserInterface().GetProjectStorage().getDouble(maxDensityKey, defaultMaxDensity);
		minLetters = getUserInterface().GetProjectStorage().getInt(minLettersKey, 1);
		sinceDate = getUserInterface().GetProjectStorage().getInt(sinceKey, 0);
		useAppSettings = getUserInterface().GetProjectStorage().getBoolean(useProjectSettingsKey, false);
		useDensity = getUserInterface().GetProjectStorage().getBoolean(useDensityKey, true);
		useOccurences = getUserInterface().GetProjectStorage().getBoolean(useOccurencesKey, true);
		useProeminence = getUserInterface().GetProjectStorage().getBoolean(useProeminenceKey, true);

		// A stored -1 means no saved position, so the splitter is placed at half height.
		int splitValue = getUserInterface().GetProjectStorage().getInt(inputSplitterKey, -1);
		if (splitValue == -1)
		{
			mainSplitter.setDividerLocation(0.5d);
		}
		else
		{
			mainSplitter.setDividerLocation(splitValue);
		}

		// With no stored list, the project's keywords, one per line, become the filter list;
		// setKeywordList also writes the list back to project storage.
		setKeywordList(getUserInterface().GetProjectStorage().getString(keywordListKey, getUserInterface().
				    GetKeywordsSeparatedByNewLine()),
			    getUserInterface().GetProjectStorage().getBoolean(exactMatchKey, false));
	}

	@Override
	public void saveProjectSettings()
	{

		// opresc analiza curenta
		if (currentAnalysis != null)
		{
			// A running update or import is cancelled before the settings are written.
			currentAnalysis.Cancel();
			
		}

		// Writes the output splitter position and the suggestions flag; the values below go to the
		// same project storage.
		outputPanel.saveLayout();

		// scriu setarile
		getUserInterface().GetProjectStorage().setInt(inputSplitterKey, mainSplitter.getDividerLocation());
		getUserInterface().GetProjectStorage().setInt(maxWordsKey, maxWords);
		getUserInterface().GetProjectStorage().setDouble(maxDensityKey, maxDensity);
		getUserInterface().GetProjectStorage().setDouble(minDensityKey, minDensity);
		getUserInterface().GetProjectStorage().setInt(minLettersKey, minLetters);
		getUserInterface().GetProjectStorage().setInt(sinceKey, sinceDate);
		getUserInterface().GetProjectStorage().setBoolean(useProjectSettingsKey, useAppSettings);
		getUserInterface().GetProjectStorage().setBoolean(useDensityKey, useDensity);
		getUserInterface().GetProjectStorage().setBoolean(useOccurencesKey, useOccurences);
		getUserInterface().GetProjectStorage().setBoolean(useProeminenceKey, useProeminence);

	}

	// nu mai avem analiza
	public void resetAnalysis()
	{
		// Ends a run: clears the running-analysis marker, unlocks the UI, brings back the legend
		// and reloads the output for the current selections with freshly reset dates.
		currentAnalysis = null;
		getUserInterface().unlockUI();
		showResults();
		outputPanel.resetPrimaryDates();
		outputPanel.resetSecondaryDates();
		Vector changedInputs = new Vector();
		changedInputs.add(outputPanel);
		analyzePanels(changedInputs);
	}

	/*
	 * --------------------------------------------------------------------------------
	 * SINCRONIZARE SPLITTERE
	 * --------------------------------------------------------------------------------
	 */

	private static class SplitterSync implements ComponentListener
	{
		/**
		 * The listener on the other splitter, switched off while this one moves it so the two
		 * resize listeners do not keep triggering each other.
		 */
		private SplitterSync peer;
		private boolean enabled = true;
		private JSplitPane sourceSplit;
		private JSplitPane targetSplit;

		public SplitterSync(JSplitPane primarySplit, JSplitPane secondarySplit)
		{
			this.sourceSplit = primarySplit;
			this.targetSplit = secondarySplit;
		}

		public void setPeer(SplitterSync peer)
		{
			this.peer = peer;
		}

		private void disable()
		{
			enabled = false;
		}

		private void enable()
		{
			enabled = true;
		}

		/**
		 * Only resizes of the watched component start a sync; moves, shows and hides are ignored.
		 */
		public void componentResized(ComponentEvent e)
		{
			sync();
		}

		public void componentMoved(ComponentEvent e)
		{
		}

		public void componentShown(ComponentEvent e)
		{
		}

		public void componentHidden(ComponentEvent e)
		{
		}

		/**
		 * Copies the divider of the source splitter into the target splitter. A disabled listener
		 * returns at once, which breaks the loop when moving the target fires the peer.
		 */
		private void sync()
		{
			if (!enabled)
			{
				return;
			}

			/* dezactivez pe celalalt listener */
			peer.disable();

			/* actualizez valorile in celalalt */
			targetSplit.setDividerLocation(sourceSplit.getDividerLocation());

			/* reactivez celalalt listener */
			peer.enable();
		}
	}

	/*
	 * --------------------------------------------------------------------------------
	 * SINCRONIZARE TABELE
	 * --------------------------------------------------------------------------------
	 */
	public void linkSplitPanes(JSplitPane primarySplit, JComponent primaryTabs, JSplitPane secondarySplit, JComponent secondaryTabs)
	{
		/* sincronizare splitere */
		SplitterSync primarySplitLink = new SplitterSync(primarySplit, secondarySplit);
		// Each link watches one component and copies its own source splitter into the other
		// splitter. buildMainPanel passes primaryScroll and primaryTabs, so a resize on either
		// side moves the other splitter to match.
		SplitterSync secondarySplitLink = new SplitterSync(secondarySplit, primarySplit);

		primarySplitLink.setPeer(secondarySplitLink);
		secondarySplitLink.setPeer(primarySplitLink);

		/* listener de resize pe fiecare componenta */
		primaryTabs.addComponentListener(primarySplitLink);
		secondaryTabs.addComponentListener(secondarySplitLink);
	}

	/**
	 * Links the tables tab by tab, then the tab panes, so both sides show the same tab and the
	 * matching row. Both panes must have the same number of tables.
	 */
	public void linkTabs(AnalyzerTabs primaryTab, AnalyzerTabs secondaryTab)
	{
		/* sync tabele */
		for (int i = 0; i < primaryTab.mTable.length; i++)
		{
			linkTables(primaryTab.mTable[i], secondaryTab.mTable[i]);
		}

		/* sync taburi */
		linkTabbedPanes((JTabbedPane) primaryTab, (JTabbedPane) secondaryTab);
	}

	/**
	 * Two listeners, one per direction, each holding the other as peer so one side's selection
	 * change is not echoed back.
	 */
	public void linkTables(JTable primaryTable, JTable secondaryTable)
	{
		TableSelectionSync primarySync = new TableSelectionSync(primaryTable, secondaryTable);
		TableSelectionSync secondarySync = new TableSelectionSync(secondaryTable, primaryTable);

		primaryTable.getSelectionModel().addListSelectionListener(primarySync);
		secondaryTable.getSelectionModel().addListSelectionListener(secondarySync);

		// fac legaturile
		primarySync.setPeer(secondarySync);
		secondarySync.setPeer(primarySync);
	}

	/**
	 * A tab change on either side selects the same index on the other, with the peer switched off
	 * during the copy.
	 */
	public void linkTabbedPanes(JTabbedPane primaryTab, JTabbedPane secondaryTab)
	{
		TabSelectionSync primarySync = new TabSelectionSync(primaryTab, secondaryTab);
		TabSelectionSync secondarySync = new TabSelectionSync(secondaryTab, primaryTab);

		primaryTab.addChangeListener(primarySync);
		secondaryTab.addChangeListener(secondarySync);

		// fac legaturile
		primarySync.setPeer(secondarySync);
		secondarySync.setPeer(primarySync);
	}

	@Override
	public Icon getReportIcon()
	{ return com.evdevel.ui.util.ButtonIcons.KEYWORD_ANALYSIS; }

	@Override
	public String getReportDescription()
	{ return Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.desc"); }

	/**
	 * Selects the row holding the same phrase in the other table whenever the selection of this
	 * table changes.
	 */
	private static class TableSelectionSync implements ListSelectionListener
	{
		private TableSelectionSync peer;
		private boolean enabled = true;
		private JTable sourceTable;
		private JTable targetTable;

		public TableSelectionSync(JTable sourceTable, JTable targetTable)
		{
			this.sourceTable = sourceTable;
			this.targetTable = targetTable;
		}

		public void setPeer(TableSelectionSync peer)
		{
			this.peer = peer;
		}

		private void disable()
		{
			enabled = false;
		}

		private void enable()
		{
			enabled = true;
		}

		private void sync()
		{
			if (!enabled)
			{
				return;
			}
			// Nothing is copied while the source has no selection, so clearing one side leaves the
			// other side's selection as it was.
			int sourceRow = sourceTable.getSelectedRow();

			// nimic de facut
			if (sourceRow < 0)
			{
				return;
			}

			/* dezactivez pe celalalt listener */
			peer.disable();

			// Rows are looked up in the displayed, filtered list, so only phrases visible on both
			// sides can be matched.
			WordCountEntry phrase = ((PhrasesTableModel) sourceTable.
				getModel()).GetPhraseAt(sourceRow);

			// caut in tabelul al doilea

			PhrasesTableModel secondaryModel = (PhrasesTableModel) targetTable.
				getModel();

			// Phrases are matched ignoring case. When none matches, the target keeps its current
			// selection.
			for (int i = 0; (i < secondaryModel.getRowCount()); i++)
			{
				// caut fara case sensitive
				if (!secondaryModel.
					GetPhraseAt(i).getPhrase().equalsIgnoreCase(phrase.
							    getPhrase()))
				{
					continue;
				}

				Rectangle rect = targetTable.getCellRect(i, 0, false);
				// am gasit randul
				targetTable.getSelectionModel().addSelectionInterval(i, i);
				if (rect != null)
				{
					targetTable.scrollRectToVisible(rect);
				}
				break;
			}

			/* reactivez celalalt listener */
			peer.enable();
		}

		public void valueChanged(ListSelectionEvent e)
		{
			sync();
		}

	}

	/**
	 * Keeps both tab panes on the same tab index; an index below zero, meaning no tab is selected,
	 * is not copied.
	 */
	private static class TabSelectionSync implements ChangeListener
	{
		private TabSelectionSync peer;
		private boolean enabled = true;
		private JTabbedPane sourcePane;
		private JTabbedPane targetPane;

		public TabSelectionSync(JTabbedPane sourcePane, JTabbedPane targetPane)
		{
			this.sourcePane = sourcePane;
			this.targetPane = targetPane;
		}

		public void setPeer(TabSelectionSync peer)
		{
			this.peer = peer;
		}

		private void disable()
		{
			enabled = false;
		}

		private void enable()
		{
			enabled = true;
		}

		private void sync()
		{
			if (!enabled)
			{
				return;
			}
			int selIndex = sourcePane.getSelectedIndex();

			// nimic de facut
			if (selIndex < 0)
			{
				return;
			}
			/* dezactivez pe celalalt listener */
			peer.disable();

			targetPane.setSelectedIndex(selIndex);

			/* reactivez celalalt listener */
			peer.enable();
		}

		public void stateChanged(ChangeEvent e)
		{
			sync();
		}

	}

	/*
	 * ================================================================================
	 * METODE DE SUPORT
	 * ================================================================================
	 */

	private boolean matchesDisplayFilter(WordCountEntry entry)
	{
		// filtrare dupa lista de cuvinte cheie
		if (displayCombo.getSelectedIndex() == 2)
		{
			// In keyword-list mode original entries are always hidden, and the text filter and
			// word-count filter are ignored; only the minimum length and the keyword list apply.
			if (entry.isOriginal())
			{
				return false;
			}
			return isLongEnough(entry) && matchesKeywordList(entry.getPhrase());
		}
		else
		{
			// Mode 1 shows only original entries and skips the word-count filter; mode 0 shows
			// only analyzed entries that pass it. Both modes also need the text filter and the
			// minimum length. For example, an analyzed phrase is hidden in mode 1 whatever its
			// text.
			boolean displayOriginal = entry.isOriginal()
			                          && (displayCombo.getSelectedIndex() == 1);

			boolean displayAnalyzed = !entry.isOriginal()
			                          && (displayCombo.getSelectedIndex() == 0)
			                          && matchesCountFilter(entry);

			return matchesTextFilter(entry) && (displayAnalyzed || displayOriginal) && isLongEnough(entry);
		}
	}

	/**
	 * The length must be strictly greater than the minimum, so with the default of 1 a one-letter
	 * phrase is hidden and "ab" is shown.
	 */
	private boolean isLongEnough(WordCountEntry entry)
	{
		return (entry.getPhrase().length() > getMinLetters());
	}

	private boolean matchesCountFilter(WordCountEntry entry)
	{
		return wordCountFilter.MatchesFilter(entry);
	}

	/**
	 * An empty filter accepts everything; otherwise the match is a case-insensitive substring
	 * test, so "Shoe" matches "running shoes".
	 */
	private boolean matchesTextFilter(WordCountEntry entry)
	{
		String filterText = filterPane.GetFilterText();

		if (filterText.length() == 0)
		{
			return true;
		}
		return (entry.getPhrase().toLowerCase().indexOf(filterText.toLowerCase()) != -1);
	}

	/**
	 * With the report's own settings the static value is returned; otherwise application storage
	 * is read, with the static value as fallback. The other getters below follow the same pattern.
	 */
	private double getMaxDensity()
	{
		if (useAppSettings)
		{
			return maxDensity;
		}
		return AbstractApplication.GetApplicationStorage().getDouble(maxDensityKey,
										       maxDensity);

	}

	private double getMinDensity()
	{
		if (useAppSettings)
		{
			return minDensity;
		}
		return AbstractApplication.GetApplicationStorage().getDouble(minDensityKey,
										   minDensity);

	}

	private int getMinLetters()
	{
		if (useAppSettings)
		{
			return minLetters;
		}
		return AbstractApplication.GetApplicationStorage().getInt(minLettersKey,
										 minLetters);
	}

	private int getMaxWords()
	{
		if (useAppSettings)
		{
			return maxWords;
		}
		return AbstractApplication.GetApplicationStorage().getInt(maxWordsKey,
										 maxWords);
	}

	private int getWayBackSince()
	{
		if (useAppSettings)
		{
			return sinceDate;
		}
		return AbstractApplication.GetApplicationStorage().getInt(sinceKey,
										 sinceDate);
	}

	private boolean getShowSuggestions()
	{
		if (useAppSettings)
		{
			return showSuggestions;
		}
		return AbstractApplication.GetApplicationStorage().getBoolean(showSuggestionsKey,
				showSuggestions);
	}

	private boolean getUseDensity()
	{
		if (useAppSettings)
		{
			return useDensity;
		}
		// In application mode the three change criteria fall back to true, not to the static
		// fields.
		return AbstractApplication.GetApplicationStorage().getBoolean(useDensityKey,
				true);
	}

	private boolean getUseOccurences()
	{
		if (useAppSettings)
		{
			return useOccurences;
		}
		return AbstractApplication.GetApplicationStorage().getBoolean(useOccurencesKey,
				true);
	}

	private boolean getUseProeminence()
	{
		if (useAppSettings)
		{
			return useProeminence;
		}
		return AbstractApplication.GetApplicationStorage().getBoolean(useProeminenceKey,
				true);
	}

	/* ziua iuliana de la care se importa istoricul; pozitiv = ani, negativ = luni */
	private int getWayBackSinceJulianDay()
	{
		// Zero means no start limit. Otherwise years count 365 days and months 30 days: with
		// today's Julian day D, a value of 2 gives D - 730 and a value of -3 gives D - 90.
		if (getWayBackSince() == 0)
		{
			return 0;
		}
		JulianDay todayJD = new JulianDay(new Date());

		int day = todayJD.GetJulianDay();

		if (getWayBackSince() > 0)
		{
			return (day - (getWayBackSince() * 365));
		}
		else
		{
			return (day - (-getWayBackSince() * 30));
		}

	}

	/**
	 * Seteaza modelul tabelului pe event dispatch thread.
	 * @param table tabelul
	 * @param modelToUse modelul nou
	**/
	private static void setTableModelSafely(final JTable table, final TableModel modelToUse)
	{
		// Swing models must change on the event dispatch thread, so calls from other threads are
		// posted there with invokeLater instead of running now.
		if (EventQueue.isDispatchThread())
		{
			applyTableModel(table, modelToUse);
		}
		else
		{

			SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						applyTableModel(table, modelToUse);
					}
				});
		}
	}

	/* setModel reseteaza latimea coloanelor, asa ca le salvez si le refac */
	private static void applyTableModel(JTable table, TableModel modelToUse)
	{
		// Widths are saved by index from the old column model and put back by index, which assumes
		// the new model has the same column count; every PhrasesTableModel has columnNames.length
		// columns.
		int widths[] = new int[table.getColumnModel().getColumnCount()];

		// salvez latimile
		for (int i = 0; i < widths.length; i++)
		{
			widths[i] = table.getColumnModel().getColumn(i).getWidth();
		}

		table.setModel(modelToUse);
		// Signals a full table change so rows and headers are rebuilt from the new model.
		table.tableChanged(new TableModelEvent(modelToUse));

		// refac latimile
		for (int i = 0; i < widths.length; i++)
		{
			table.getColumnModel().getColumn(i).setWidth(widths[i]);
			table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
		}

		// Column 0 is fixed at 16 pixels whatever was saved, since it only holds the selection
		// icon.
		table.getColumnModel().getColumn(0).setPreferredWidth(16);
		table.getColumnModel().getColumn(0).setWidth(16);
		table.getColumnModel().getColumn(0).setMinWidth(16);
		table.getColumnModel().getColumn(0).setMaxWidth(16);
	}

	/**
	 * Static, so it can cancel the shared running analysis without a report instance; it does
	 * nothing when no analysis runs.
	 */
	public static void cancelCurrentAnalysis()
	{
		if (currentAnalysis != null)
		{
			currentAnalysis.Cancel();
		}
	}

	/* ================================================================================
	 * Hover pe butoane
	 * ================================================================================
	 */

	class PopupButtonHoverListener extends MouseAdapter
	{
		/**
		 * Hovering the drop-down arrow highlights both halves of the update split button; leaving
		 * keeps the highlight while the popup is open, and the popup listener in buildMainPanel
		 * clears it when the popup closes.
		 */
		JButton updateButton;
		JButton updateDropButton;
		JPopupMenu popupMenu;

		PopupButtonHoverListener(JButton updateButton, JButton updateDropButton, JPopupMenu popupMenu)
		{
			this.updateButton = updateButton;
			this.updateDropButton = updateDropButton;
			this.popupMenu = popupMenu;
		}

		@Override
		public void mouseEntered(MouseEvent e)
		{
			JButton button = (JButton) e.getComponent();
			if (!button.isEnabled())
			{
				return;
			}
			setHoverBorder(updateButton, false);
			setHoverBorder(updateDropButton, false);
		}

		@Override
		public void mouseExited(MouseEvent e)
		{
			if (popupMenu.isShowing())
			{
				return;
			}
			setHoverBorder(updateButton, true);
			setHoverBorder(updateDropButton, true);
		}
	}

	/**
	 * Highlights a single enabled button while the mouse is over it; leaving always clears the
	 * highlight, even on a disabled button.
	 */
	class ButtonHoverListener extends MouseAdapter
	{
		@Override
		public void mouseEntered(MouseEvent e)
		{
			JButton button = (JButton) e.getComponent();
			if (!button.isEnabled())
			{
				return;
			}
			setHoverBorder(button, false);
		}

		@Override
		public void mouseExited(MouseEvent e)
		{
			JButton button = (JButton) e.getComponent();
			setHoverBorder(button, true);
		}
	}

	/** returneaza daca ruleaza o analiza */
	static public boolean isAnalysisRunning()
	{
		// True from the moment a run* method stores its task until resetAnalysis clears it.
		return (currentAnalysis != null);
	}

	/**
	 * isOff draws a flat border with 5,4,3,4 inner padding; otherwise a raised bevel with 4,3,2,3
	 * padding is drawn. The margin is reset after the border change.
	 */
	private void setHoverBorder(JButton button, boolean isOff)
	{
		if (isOff)
		{
			button.setBorder(
				BorderFactory.createCompoundBorder(
					BorderFactory.createEmptyBorder(),
					BorderFactory.createEmptyBorder(5, 4, 3, 4)));
		}
		else
		{
			button.setBorder(BorderFactory.createCompoundBorder(
				                 SingleBevelBorder.CreateRaised(), BorderFactory.createEmptyBorder(
					4, 3, 2, 3)));
		}
		button.setMargin(AbstractUserInterface.getButtonMargin());
	}

	/**
	 * Saves the raw text and the match mode to project storage first, then rebuilds the list from
	 * the lines. For example, "shoes\n\n  red boots \n" keeps "shoes" and "red boots".
	 */
	private void setKeywordList(String txt, boolean isExactMatch)
	{
		getUserInterface().GetProjectStorage().setString(keywordListKey, txt);
		getUserInterface().GetProjectStorage().setBoolean(exactMatchKey, isExactMatch);
		exactMatch = isExactMatch;
		keywordList.clear();
		String[] parts = txt.split("\n");

		for (int i = 0; i < parts.length; i++)
		{
			if (parts[i].trim().length() > 0)
			{
				keywordList.add(parts[i].trim());
			}
		}
	}

	/**
	 * An empty list accepts every phrase. Exact mode compares whole phrases ignoring case;
	 * otherwise any key found as a substring is enough, so the key "shoe" matches "running shoes".
	 */
	private boolean matchesKeywordList(String phrase)
	{
		if (keywordList.size() == 0)
		{
			return true;
		}
		for (int i = 0; i < keywordList.size(); i++)
		{
			String key = (String) keywordList.get(i);

			if (exactMatch)
			{
				if (phrase.equalsIgnoreCase(key.toLowerCase()))
				{
					return true;
				}
			}
			else
			{
				if (phrase.toLowerCase().indexOf(key.toLowerCase()) != -1)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Export is gated by the license check; the dialog opens and runs from its own constructor.
	 */
	public JMenuItem createExportMenuItem()
	{
		JMenuItem exportItem = new JMenuItem(Messages.get(AbstractApplication.GetResourceBundle(), "kw.export"));

		exportItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					if (!getUserInterface().HasEnterpriseLicense(true))
					{
						return;
					}

					// incep exportul
					new KeywordAnalysisExport();
				}
			});
		return exportItem;

	}

	/* ================================================================================
	 * Export CSV
	 * ================================================================================
	 */

	class KeywordAnalysisExport extends EscapeDialog
	{
		/**
		 * Option checkboxes start checked; Load then replaces each state with the value saved in
		 * project storage.
		 */
		private JCheckBox mIncludeGeneralInfo;
		private JCheckBox mIncludeLeftSide = new JCheckBox(Messages.get(AbstractApplication.GetResourceBundle(),
			"kw.export.left"), true);
		private JCheckBox mIncludeRightSide = new JCheckBox(Messages.get(AbstractApplication.GetResourceBundle(),
			"kw.export.right"), true);
		private JCheckBox mIncludeBodyPhrases;
		private JCheckBox mIncludeTitlePhrases;
		private JCheckBox mIncludeLinksPhrases;
		private JCheckBox mIncludeImgAltPhrases;
		private JCheckBox mIncludeMetaKWPhrases;
		private JCheckBox mIncludeMetaDescPhrases;
		private JButton mOk;
		private JButton mCancel;
		private static final String kLastExportPath = "LastKW.Export.Path";

		/**
		 * The dialog is modal and made visible at the end of the constructor, so creating it
		 * blocks until OK or Cancel closes it.
		 */
		public KeywordAnalysisExport()
		{
			super(AbstractUserInterface.getMainFrame(),
			      Messages.get(AbstractApplication.GetResourceBundle(), "kw.export"), true);
			mIncludeGeneralInfo = new JCheckBox(Messages.get(AbstractApplication.GetResourceBundle(), "kw.export.geninfo"), true);
			mIncludeBodyPhrases = new JCheckBox(Messages.get(AbstractApplication.GetResourceBundle(), "kw.export.body"), true);
			mIncludeTitlePhrases = new JCheckBox(Messages.get(AbstractApplication.GetResourceBundle(), "kw.export.title"), true);
			mIncludeLinksPhrases = new JCheckBox(Messages.get(AbstractApplication.GetResourceBundle(), "kw.export.links"), true);
			mIncludeImgAltPhrases = new JCheckBox(Messages.get(AbstractApplication.GetResourceBundle(), "kw.export.alt"), true);
			mIncludeMetaKWPhrases = new JCheckBox(Messages.get(AbstractApplication.GetResourceBundle(), "kw.export.metakw"),
				true);
			mIncludeMetaDescPhrases = new JCheckBox(Messages.get(AbstractApplication.GetResourceBundle(), "kw.export.metadesc"),
				true);
			Load();
			mOk = new JButton(AbstractUserInterface.OK_TEXT);
			mCancel = new JButton(AbstractUserInterface.CANCEL_TEXT);
			mOk.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						// OK hides the dialog, stores the choices and then writes the file, so the
						// settings are kept even if the export is cancelled in the file chooser.
						KeywordAnalysisExport.this.setVisible(false);
						KeywordAnalysisExport.this.Save();
						KeywordAnalysisExport.this.Export();
					}
				});
			mCancel.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						KeywordAnalysisExport.this.setVisible(false);
					}
				});
			JPanel optionsPanel = new JPanel(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1.0;
			optionsPanel.add(mIncludeLeftSide, c);
			c.gridy++;
			optionsPanel.add(mIncludeRightSide, c);
			c.gridy++;
			optionsPanel.add(mIncludeGeneralInfo, c);
			c.gridy++;
			optionsPanel.add(mIncludeBodyPhrases, c);
			c.gridy++;
			optionsPanel.add(mIncludeTitlePhrases, c);
			c.gridy++;
			optionsPanel.add(mIncludeLinksPhrases, c);
			c.gridy++;
			optionsPanel.add(mIncludeImgAltPhrases, c);
			c.gridy++;
			optionsPanel.add(mIncludeMetaKWPhrases, c);
			c.gridy++;
			optionsPanel.add(mIncludeMetaDescPhrases, c);
			optionsPanel.setBorder(BorderFactory.createTitledBorder(
				Messages.get(AbstractApplication.GetResourceBundle(), "options.menu")));
			JPanel buttonPanel = new JPanel(new FlowLayout());
			buttonPanel.add(mOk);
			buttonPanel.add(mCancel);
			JPanel contentPanel = (JPanel) getContentPane();
			contentPanel.setLayout(new BorderLayout());
			contentPanel.add(optionsPanel, BorderLayout.CENTER);
			contentPanel.add(buttonPanel, BorderLayout.SOUTH);
			contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			setSize(400, 330);
			setLocationRelativeTo(AbstractUserInterface.getMainFrame());
			setVisible(true);
		}

		/**
		 * Each checkbox restores its state from a project key built from its own label, defaulting
		 * to checked.
		 */
		private void Load()
		{
			LoadSettings(mIncludeLeftSide);
			LoadSettings(mIncludeRightSide);
			LoadSettings(mIncludeGeneralInfo);
			LoadSettings(mIncludeBodyPhrases);
			LoadSettings(mIncludeTitlePhrases);
			LoadSettings(mIncludeLinksPhrases);
			LoadSettings(mIncludeImgAltPhrases);
			LoadSettings(mIncludeMetaKWPhrases);
			LoadSettings(mIncludeMetaDescPhrases);
		}

		/**
		 * Writes each checkbox state under the same label-based key that Load reads.
		 */
		private void Save()
		{
			SaveSettings(mIncludeLeftSide);
			SaveSettings(mIncludeRightSide);
			SaveSettings(mIncludeGeneralInfo);
			SaveSettings(mIncludeBodyPhrases);
			SaveSettings(mIncludeTitlePhrases);
			SaveSettings(mIncludeLinksPhrases);
			SaveSettings(mIncludeImgAltPhrases);
			SaveSettings(mIncludeMetaKWPhrases);
			SaveSettings(mIncludeMetaDescPhrases);
		}

		/**
		 * The key is "sel" followed by the label text, so saved choices depend on the display
		 * language in use.
		 */
		private void LoadSettings(JCheckBox box)
		{
			box.setSelected(KeywordAnalyzerReport.this.getUserInterface().GetProjectStorage()
				.getBoolean("sel" + box.getText(), true));
		}

		private void SaveSettings(JCheckBox box)
		{
			KeywordAnalyzerReport.this.getUserInterface().GetProjectStorage()
				.setBoolean("sel" + box.getText(), box.isSelected());
		}

		/**
		 * Asks for a file starting in the last export folder, then writes the left side followed
		 * by the right side into the same file.
		 */
		private void Export()
		{
			String lastPath = AbstractApplication.GetApplicationStorage()
				.getString(kLastExportPath, AbstractApplication.GetApplicationFolder());
			JFileChooser chooser = new JFileChooser(lastPath);
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			if (chooser.showSaveDialog(AbstractUserInterface.getMainFrame()) != JFileChooser.APPROVE_OPTION)
			{
				return;
			}
			File selectedFile = chooser.getSelectedFile();
			if (selectedFile == null)
			{
				return;
			}
			String parent = selectedFile.getParent();
			// adaug extensia daca lipseste
			if (!selectedFile.getName().toLowerCase().endsWith(".csv") && selectedFile.getName().indexOf(".") == -1)
			{
				selectedFile = new File(selectedFile.getParent(), selectedFile.getName() + ".csv");
			}
			if (selectedFile.exists() && !Overwrite())
			{
				return;
			}
			// The folder is remembered only once the user has agreed to overwrite, or the file is
			// new.
			AbstractApplication.GetApplicationStorage().setString(kLastExportPath, parent);
			// The first side written truncates the file and the second appends. With only the
			// right side checked, that side truncates the file.
			boolean append = false;
			if (mIncludeLeftSide.isSelected())
			{
				ExportSide(true, selectedFile, append);
				append = true;
			}
			if (mIncludeRightSide.isSelected())
			{
				ExportSide(false, selectedFile, append);
			}
		}

		private boolean Overwrite()
		{
			if (JOptionPane.showConfirmDialog(AbstractUserInterface.getMainFrame(),
				    Messages.get(AbstractApplication.GetResourceBundle(), "file.overwrite"),
				    Messages.get(AbstractApplication.GetResourceBundle(), "warning"),
				    JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION)
			{
				return false;
			}
			return true;
		}

		/**
		 * Writes the URL row, then the optional general-information rows, then the phrase sections
		 * of the chosen side. Any exception is shown as an error message and the streams are
		 * closed in the finally block.
		 */
		private void ExportSide(boolean primary, File file, boolean append)
		{
			FileOutputStream stream = null;
			PrintWriter writer = null;
			String separator = KeywordAnalyzerReport.this.getUserInterface().GetCSVSeparator();
			try
			{
				stream = new FileOutputStream(file, append);
				writer = new PrintWriter(stream);
				// Rows are label, separator, value, using the CSV separator configured in the user
				// interface.
				writer.print(Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.url"));
				writer.print(separator);
				writer.print(outputPanel.urlSection.getValue(primary));
				writer.println();
				if (mIncludeGeneralInfo.isSelected())
				{
					writer.print(Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.parentdomain"));
					writer.print(separator);
					writer.print(outputPanel.parentDomainSection.getValue(primary));
					writer.println();
					writer.print(Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.ip"));
					writer.print(separator);
					writer.print(outputPanel.ipSection.getValue(primary));
					writer.println();
					writer.print(Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.count"));
					writer.print(separator);
					writer.print(outputPanel.countSection.getValue(primary));
					writer.println();
					writer.print(Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.nofollow"));
					writer.print(separator);
					writer.print(outputPanel.nofollowSection.getValue(primary));
					writer.println();
					writer.print(Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.pagerank"));
					writer.print(separator);
					writer.print(outputPanel.pagerankSection.getValue(primary));
					writer.println();
					writer.print(Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.alexarank"));
					writer.print(separator);
					writer.print(outputPanel.alexaSection.getValue(primary));
					writer.println();
					writer.print(Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.pagesize"));
					writer.print(separator);
					writer.print(outputPanel.pageSizeSection.getValue(primary));
					writer.println();
					writer.print(Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.title"));
					writer.print(separator);
					writer.print(outputPanel.titleSection.getValue(primary));
					writer.println();
					writer.print(Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.mkeywords"));
					writer.print(separator);
					writer.print(outputPanel.metaKeywordsSection.getValue(primary));
					writer.println();
					writer.print(Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.mauthor"));
					writer.print(separator);
					writer.print(outputPanel.metaAuthorSection.getValue(primary));
					writer.println();
					writer.print(Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.mdesc"));
					writer.print(separator);
					writer.print(outputPanel.metaDescSection.getValue(primary));
					writer.println();
					writer.print(Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.mrobots"));
					writer.print(separator);
					writer.print(outputPanel.metaRobotsSection.getValue(primary));
					writer.println();
					writer.print(Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.mdesc"));
					writer.print(separator);
					writer.print(outputPanel.metaDescSection.getValue(primary));
					writer.println();
				}
				// Phrase tables are taken from the tabs of the side being exported.
				AnalyzerTabs tabs = primary ? outputPanel.primaryTabs : outputPanel.secondaryTabs;
				if (mIncludeBodyPhrases.isSelected())
				{
					// The exported phrases are the table's displayed rows, so the current text,
					// word-count, display and keyword-list filters and the current sort order
					// apply.
					ArrayList list = tabs.GetDisplayData(0);
					WritePhrases(tabTitles[0], list, writer, separator);
				}
				if (mIncludeTitlePhrases.isSelected())
				{
					ArrayList list = tabs.GetDisplayData(1);
					WritePhrases(tabTitles[1], list, writer, separator);
				}
				if (mIncludeLinksPhrases.isSelected())
				{
					ArrayList list = tabs.GetDisplayData(2);
					WritePhrases(tabTitles[2], list, writer, separator);
				}
				if (mIncludeImgAltPhrases.isSelected())
				{
					ArrayList list = tabs.GetDisplayData(3);
					WritePhrases(tabTitles[3], list, writer, separator);
				}
				if (mIncludeMetaKWPhrases.isSelected())
				{
					ArrayList list = tabs.GetDisplayData(4);
					WritePhrases(tabTitles[4], list, writer, separator);
				}
				if (mIncludeMetaDescPhrases.isSelected())
				{
					ArrayList list = tabs.GetDisplayData(5);
					WritePhrases(tabTitles[5], list, writer, separator);
				}
			}
			catch (Exception e)
			{
				JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), e.toString(),
					Messages.get(AbstractApplication.GetResourceBundle(), "warning"), JOptionPane.ERROR_MESSAGE);
			}
			finally
			{
				if (writer != null)
				{
					try
					{
						writer.close();
					}
					catch (Exception e)
					{
					}
				}
				if (stream != null)
				{
					try
					{
						stream.close();
					}
					catch (Exception e)
					{
					}
				}
			}
		}

		/**
		 * An empty or missing list writes nothing, not even its title, so a side without phrases
		 * in a tab leaves no section.
		 */
		private void WritePhrases(String title, ArrayList list, PrintWriter writer, String separator)
		{
			if (list != null && list.size() != 0)
			{
				writer.println(title);
				writer.print(Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.phrase"));
				writer.print(separator);
				writer.print(Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.occ"));
				writer.print(separator);
				writer.print(Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.density"));
				writer.print(separator);
				writer.print(Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.proeminence"));
				writer.println();
				for (int i = 0; i < list.size(); i++)
				{
					WordCountEntry entry = (WordCountEntry) list.get(i);
					writer.print(entry.getPhrase());
					writer.print(separator);
					writer.print(entry.getOccurrences());
					writer.print(separator);
					// Density is written as a percentage with two decimals, as in the table;
					// prominence is written as a plain number without the "%" sign the table
					// shows.
					writer.print(densityFormat.format(entry.getDensity() * 100.0));
					writer.print(separator);
					writer.print(entry.getProminence());
					writer.println();
				}
			}
		}
	}

	/* ================================================================================
	   OPTIUNILE PENTRU LISTA DE FRAZE
	   ================================================================================ */

	class SetupDialog extends EscapeDialog
	{
		/**
		 * Spinners, combo and checkboxes are filled from the static settings when the dialog is
		 * built; PressOk copies them back.
		 */
		private DoubleSpinner mMinDensitySpinner;
		private DoubleSpinner mMaxDensitySpinner;
		private CustomSpinner mMinLetters;
		private JComboBox mSinceDate;
		private JSpinner mMaxWords;
		private JCheckBox mUseAppSettings;
		private JCheckBox mShowSuggestionsCheck;
		private JCheckBox mOccurencesChanged;
		private JCheckBox mDensityChanged;
		private JCheckBox mProeminenceChanged;

		/**
		 * Builds the whole panel at once; showSetupDialog shows it.
		 */
		public SetupDialog()
		{
			super(AbstractUserInterface.getMainFrame(),
				  Messages.get(AbstractApplication.GetResourceBundle(), "options.menu"), true
				  );

			BuildPanel();
			setSize(450, 420);
			setLocationRelativeTo(AbstractUserInterface.getMainFrame());
		}

		public void BuildPanel()
		{
			mShowSuggestionsCheck = new JCheckBox(Messages.get(AbstractApplication.GetResourceBundle(), 
				                  "kw.analysis.showsuggestions"));

			// The checkbox shows the static flag, not the application-storage value that
			// getShowSuggestions would give in application mode.
			mShowSuggestionsCheck.setSelected(showSuggestions);
			mUseAppSettings = new JCheckBox(Messages.get(AbstractApplication.GetResourceBundle(), 
				                "kw.analysis.use.project"));
			// The checkbox is the inverse of useAppSettings: checked means the get* helpers read
			// application storage.
			mUseAppSettings.setSelected(!useAppSettings);

			mMaxWords = new CustomSpinner();

			mMinDensitySpinner = new DoubleSpinner(100.0);
			mMaxDensitySpinner = new DoubleSpinner(100.0);

			// The density values are shown as they are, so a stored 5.5 shows in the spinner as 5.5.
			mMinDensitySpinner.setValue(Double.valueOf(minDensity));
			mMaxDensitySpinner.setValue(Double.valueOf(maxDensity));

			mMaxWords.setValue(IntegerUtils.valueOf(maxWords));
			// Letters range from 1 to 100; maxWords uses the default spinner range of 1 to 10.
			mMinLetters = new CustomSpinner(100);
			mMinLetters.setValue(IntegerUtils.valueOf(minLetters));
			mSinceDate = new JComboBox();
			// 0 = tot istoricul, negativ = luni, pozitiv = ani
			mSinceDate.addItem(IntegerUtils.valueOf(0));
			mSinceDate.addItem(IntegerUtils.valueOf(-3));
			mSinceDate.addItem(IntegerUtils.valueOf(-6));
			mSinceDate.addItem(IntegerUtils.valueOf(1));
			mSinceDate.addItem(IntegerUtils.valueOf(2));
			mSinceDate.addItem(IntegerUtils.valueOf(3));

			mSinceDate.setRenderer(new SinceRenderer());
			// A stored value not in this list leaves the combo's selection unchanged.
			mSinceDate.setSelectedItem(IntegerUtils.valueOf(sinceDate));

			this.mDensityChanged = new JCheckBox(Messages.get(AbstractApplication.GetResourceBundle(), 
				                     "kw.analysis.density"));
			this.mOccurencesChanged = new JCheckBox(Messages.get(AbstractApplication.GetResourceBundle(), 
				                        "kw.analysis.occ"));
			this.mProeminenceChanged = new JCheckBox(Messages.get(AbstractApplication.GetResourceBundle(), 
				                         "kw.analysis.proeminence"));

			this.mDensityChanged.setSelected(useDensity);
			this.mOccurencesChanged.setSelected(useOccurences);
			this.mProeminenceChanged.setSelected(useProeminence);

			// panelul central
			final JPanel limitsPanel = new JPanel(new GridBagLayout());
			GridBagConstraints centralPanelConstraints = new GridBagConstraints();
			centralPanelConstraints.gridx = 0;
			centralPanelConstraints.gridy = 0;
			centralPanelConstraints.insets = new Insets(0, 0, 3, 3);
			centralPanelConstraints.anchor = GridBagConstraints.EAST;
			limitsPanel.add(new JLabel(
						Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.maxwords")),
					centralPanelConstraints);

			centralPanelConstraints.gridx++;
			centralPanelConstraints.anchor = GridBagConstraints.WEST;
			centralPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
			limitsPanel.add(mMaxWords, centralPanelConstraints);
			centralPanelConstraints.fill = GridBagConstraints.NONE;
			centralPanelConstraints.gridx = 0;
			centralPanelConstraints.gridy++;
			centralPanelConstraints.anchor = GridBagConstraints.EAST;
			limitsPanel.add(new JLabel(Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.minden") + ":"),
					centralPanelConstraints);

			centralPanelConstraints.gridx++;
			centralPanelConstraints.anchor = GridBagConstraints.WEST;
			limitsPanel.add(mMinDensitySpinner, centralPanelConstraints);
			centralPanelConstraints.gridx = 0;
			centralPanelConstraints.gridy++;
			centralPanelConstraints.anchor = GridBagConstraints.EAST;
			limitsPanel.add(new JLabel(Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.maxden") + ":"),
					centralPanelConstraints);
			centralPanelConstraints.gridx++;
			centralPanelConstraints.anchor = GridBagConstraints.WEST;
			limitsPanel.add(mMaxDensitySpinner, centralPanelConstraints);
			// butoanele sunt in partea de jos

			JPanel buttonPanel = new JPanel(new FlowLayout());
			JButton okButton = new JButton(AbstractUserInterface.OK_TEXT);
			JButton cancelButton = new JButton(AbstractUserInterface.CANCEL_TEXT);

			okButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{

						// trebuie bifat cel putin un criteriu
						if (!mDensityChanged.isSelected()
						    && !mOccurencesChanged.isSelected()
						    && !mProeminenceChanged.isSelected())
						{

							JOptionPane.showMessageDialog(
								SetupDialog.this,
								Messages.get(AbstractApplication.GetResourceBundle(), "kw.changes.invalid"),
								Messages.get(AbstractApplication.GetResourceBundle(), "warning"),
								JOptionPane.WARNING_MESSAGE);

							return;
						}

						setVisible(false);

						PressOk();

					}
				});

			cancelButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						setVisible(false);
					}
				});

			buttonPanel.add(okButton);
			buttonPanel.add(cancelButton);
			JPanel contentPanel = (JPanel) this.getContentPane();

			contentPanel.setLayout(new BorderLayout());

			limitsPanel.setBorder(BorderFactory.createTitledBorder(
						      Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.phrase")));
			contentPanel.add(limitsPanel, BorderLayout.CENTER);

			JPanel philter = new JPanel(new BorderLayout());
			philter.add(buttonPanel, BorderLayout.SOUTH);

			final JPanel upPanel = new JPanel(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(0, 0, 3, 3);

			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1.0;
			c.gridwidth = 3;
			upPanel.add(mShowSuggestionsCheck, c);
			mShowSuggestionsCheck.setBorder(BorderFactory.createEmptyBorder());

			c.gridy++;
			c.gridwidth = 1;
			c.fill = GridBagConstraints.NONE;
			c.weightx = 0.0;
			upPanel.add(new JLabel(
					    Messages.get(AbstractApplication.GetResourceBundle(), "kw.hide.letters") + ":"), c);
			c.gridx++;
			upPanel.add(mMinLetters, c);
			c.gridx++;
			upPanel.add(new JLabel(
					    Messages.get(AbstractApplication.GetResourceBundle(), "kw.hide.letters1")), c);

			c.gridy++;
			c.gridx = 0;
			c.gridwidth = 3;
			JPanel snakePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

			snakePanel.add(new JLabel(
					       Messages.get(AbstractApplication.GetResourceBundle(), "kw.wbtm.since")), c);
			snakePanel.add(Box.createHorizontalStrut(3));
			snakePanel.add(this.mSinceDate);
			upPanel.add(snakePanel, c);

			upPanel.setBorder(BorderFactory.createTitledBorder(
					          Messages.get(AbstractApplication.GetResourceBundle(), "options.menu")));

			final JPanel changesPanel = new JPanel(new GridBagLayout());
			c = new GridBagConstraints();
			c.anchor = GridBagConstraints.WEST;

			c.weightx = 1.0;
			c.fill = GridBagConstraints.BOTH;
			c.gridx = 0;
			c.gridy = 0;
			changesPanel.add(new JLabel(
						 Messages.get(AbstractApplication.GetResourceBundle(), "kw.diff.change")), c);
			c.gridy++;
			changesPanel.add(mOccurencesChanged, c);
			c.gridy++;
			changesPanel.add(mDensityChanged, c);
			c.gridy++;
			changesPanel.add(mProeminenceChanged, c);

			changesPanel.setBorder(BorderFactory.createTitledBorder(
						       Messages.get(AbstractApplication.GetResourceBundle(), "kw.changes")));

			philter.add(upPanel, BorderLayout.NORTH);

			philter.add(changesPanel, BorderLayout.CENTER);

			contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			contentPanel.add(philter, BorderLayout.SOUTH);
			contentPanel.add(mUseAppSettings, BorderLayout.NORTH);

			// Opened in application mode, the report's own fields are disabled, because they would
			// be ignored.
			if (!useAppSettings)
			{
				AbstractUserInterface.setEnabledRecursively(limitsPanel, false, false);
				AbstractUserInterface.setEnabledRecursively(upPanel, false, false);
				AbstractUserInterface.setEnabledRecursively(changesPanel, false, false);
			}

			// Ticking or clearing the checkbox enables or disables the three option groups right
			// away, before OK is pressed.
			mUseAppSettings.addChangeListener(new ChangeListener()
				{
					public void stateChanged(ChangeEvent ev)
					{
						AbstractUserInterface.setEnabledRecursively(limitsPanel,
								!mUseAppSettings.isSelected(), false);
						AbstractUserInterface
						.setEnabledRecursively(upPanel, !mUseAppSettings.isSelected(),
						   false);

						AbstractUserInterface.setEnabledRecursively(changesPanel, !mUseAppSettings.isSelected(), false);
					}
				});
		}

		/** aplica modificarile dupa apasarea ok */
		public void PressOk()
		{
			// Copies the dialog values into the static settings and then picks the cheapest
			// refresh. Density limits and suggestions need only a repaint, letters only a
			// refilter, and a new phrase word limit or new change criteria need a full reanalysis.
			Number maxDensitySelected = (Number) mMaxDensitySpinner
				                        .getValue();
			Number minDensitySelected = (Number) mMinDensitySpinner
				                        .getValue();
			Number minLettersSelected = (Number) mMinLetters.getValue();
			Number maxWordsSelected = (Number) mMaxWords.getValue();
			boolean oldUseAppSettings = useAppSettings;
			useAppSettings = !mUseAppSettings.isSelected();
			maxDensity = maxDensitySelected.doubleValue();
			minDensity = minDensitySelected.doubleValue();
			showSuggestions = mShowSuggestionsCheck.isSelected();
			// The change is checked before the new value is assigned, because a different word
			// limit changes which phrases loadAnalysis returns.
			boolean maxWordsChanged = (maxWords != maxWordsSelected
						   .intValue());
			maxWords = maxWordsSelected.intValue();

			// The "since" value only affects later history imports through
			// getWayBackSinceJulianDay; no refresh depends on it.
			sinceDate = ((Integer) mSinceDate.getSelectedItem()).intValue();

			minLetters = minLettersSelected.intValue();

			// Computed before the criteria fields are overwritten; these criteria feed
			// PhraseDiff.computeChanges, so changing any of them changes the row markings.
			boolean diffChanged = maxWordsChanged
						  || (useDensity != mDensityChanged.isSelected())
						  || (useOccurences != mOccurencesChanged.isSelected())
						  || (useProeminence != mProeminenceChanged.isSelected());

			useDensity = mDensityChanged.isSelected();
			useOccurences = mOccurencesChanged.isSelected();
			useProeminence = mProeminenceChanged.isSelected();

			if (useAppSettings)
			{

				// totdeauna trebuie sa fac repaint
				outputPanel.repaintTabs();
				outputPanel
				.setSuggestionsVisible(mShowSuggestionsCheck
                       .isSelected());
				
				// The report keeps its own settings and nothing that affects the diff changed, so
				// refiltering is enough.
				if ((!diffChanged) && oldUseAppSettings)
				{
					outputPanel.refilterTabs();
				}
				else
				{
					// Resetting the dates nulls both pages, so analyzePanel reloads the phrase
					// data and recomputes changes with the new values.
					outputPanel.resetPrimaryDates();
					outputPanel.resetSecondaryDates();
					analyzePanel(outputPanel);

				}
			}
			else
			{
				// In application mode the effective values may have changed with the switch, so a
				// full reload always runs.
				outputPanel.repaintTabs();
				outputPanel
				.setSuggestionsVisible(getShowSuggestions());
				outputPanel.resetPrimaryDates();
				outputPanel.resetSecondaryDates();
				analyzePanel(outputPanel);

			}

		}

	}

	/* ================================================================================
	 * RENDERER DE SINCE
	 * ================================================================================
	 */

	static class SinceRenderer extends DefaultListCellRenderer
	{

		/**
		 * Renders a "since" number as text: 0 means the whole history, 1 a single year, larger
		 * positives that many years, and negatives months, so -6 becomes the message formatted
		 * with "6".
		 */
		@Override
		public Component getListCellRendererComponent(JList list,
							      Object value,
							      int index,
							      boolean isSelected,
							      boolean cellHasFocus)
		{
			Component superComp = super
				                  .getListCellRendererComponent(list, value,
								  index,
								  isSelected, cellHasFocus);

			Integer sinceValue = (Integer) value;

			if (sinceValue.intValue() == 0)
			{
				setText(Messages.get(AbstractApplication.GetResourceBundle(), 
					"kw.wbtm.since.all"));
			}
			else if (sinceValue.intValue() > 0)
			{
				if (sinceValue.intValue() == 1)
				{
					setText(Messages.get(AbstractApplication.GetResourceBundle(), 
						"kw.wbtm.since.year"));
				}
				else
				{
					setText(
						Messages.format(AbstractApplication.GetResourceBundle(), 
							"kw.wbtm.since.years", sinceValue));
				}

			}
			else
			{

				setText(Messages.format(AbstractApplication.GetResourceBundle(), "kw.wbtm.since.month",
								 "" + (-sinceValue.intValue())));

			}
			return superComp;
		}

	};

	/* ================================================================================
	 * Editare cuvinte cheie
	 * ================================================================================
	 */

	class EditKeywords extends EscapeDialog
	{
		/**
		 * Pre-filled with the current keyword list, one entry per line.
		 */
		private JTextArea mKeywords = new JTextArea();
		private JButton mOk;
		private JButton mCancel;
		private JCheckBox mExactMatch = new JCheckBox(
			Messages.get(AbstractApplication.GetResourceBundle(), "exact.match"));

		/**
		 * Construction only prepares the dialog; the edit button's listener makes it visible.
		 */
		private EditKeywords()
		{
			super(AbstractUserInterface.getMainFrame(),
			      Messages.get(AbstractApplication.GetResourceBundle(), "edit.key.list"), true);
			mExactMatch.setSelected(exactMatch);

			mOk = new JButton(AbstractUserInterface.OK_TEXT);
			mCancel = new JButton(AbstractUserInterface.CANCEL_TEXT);
			mOk.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						setVisible(false);
						// Stores the edited text and match mode, which also saves them to project
						// storage, then refilters so keyword-list mode shows the new result.
						setKeywordList(mKeywords.getText(),
							       mExactMatch.isSelected());
						outputPanel.refilterTabs();
					}

				});
			mCancel.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						setVisible(false);
					}
				});

			// Each entry is followed by a newline, so the text ends with an empty line that
			// setKeywordList skips when read back.
			for (int i = 0; i < keywordList.size(); i++)
			{
				mKeywords.append((String) keywordList.get(i));
				mKeywords.append("\n");
			}

			JPanel contentPanel = (JPanel) getContentPane();

			contentPanel.setLayout(new BorderLayout(3, 3));
			contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			contentPanel.add(new JScrollPane(mKeywords), BorderLayout.CENTER);

			JPanel p1 = new JPanel(new BorderLayout());

			JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER,
					3, 0));

			buttonPanel.add(mOk);
			buttonPanel.add(mCancel);
			p1.add(buttonPanel, BorderLayout.SOUTH);

			p1.add(mExactMatch, BorderLayout.NORTH);

			contentPanel.add(p1, BorderLayout.SOUTH);
			setSize(300, 300);
			setLocationRelativeTo(AbstractUserInterface.getMainFrame());
		}

	}

	/* combo care poate ignora temporar schimbarile de selectie */
	abstract class PausableCombo extends JComboBox
	{
		/**
		 * While paused, item events are ignored, so items can be added or the selection set
		 * without running PerformSelection.
		 */
		private boolean mPaused = false;

		public abstract void PerformSelection();

		public void Pause()
		{
			mPaused = true;
		}

		public void Resume()
		{
			mPaused = false;
		}

		/**
		 * PerformSelection runs only for the newly selected item, not for the deselection event
		 * that comes with it, so one change triggers one call.
		 */
		public PausableCombo()
		{
			addItemListener(new ItemListener()
				{
					public void itemStateChanged(ItemEvent e)
					{
						if (!mPaused && e.getStateChange() != ItemEvent.DESELECTED)
						{
							PerformSelection();
						}
					}
				});
		}
	}

	/* ================================================================================
	 * Taburile cu frazele
	 * ================================================================================
	 */

	class AnalyzerTabs extends JTabbedPane
	{
		/**
		 * Per tab: the comparator sorting its table, the table itself, the panel holding the
		 * change-navigation buttons, and the unfiltered phrase list kept for diffing against the
		 * other side.
		 */
		private PhraseComparator[] mComparator;
		private JTable[] mTable;
		private JPanel[] mChanges;
		private ArrayList[] mData = new ArrayList[tabTitles.length];

		/**
		 * Tabs sit at the bottom, one per entry of tabTitles, each with its own table, comparator
		 * and data list so sorting and filtering are independent per tab.
		 */
		public AnalyzerTabs()
		{
			super(JTabbedPane.BOTTOM);
			for (int i = 0; i < mData.length; i++)
			{
				mData[i] = new ArrayList();
			}
			mChanges = new JPanel[tabTitles.length];
			for (int i = 0; i < mChanges.length; i++)
			{
				mChanges[i] = new JPanel(new FlowLayout(FlowLayout.RIGHT, 3, 0));
			}
			mTable = new JTable[tabTitles.length];
			for (int i = 0; i < mTable.length; i++)
			{
				mTable[i] = CreatePhrasesTable();
			}
			mComparator = new PhraseComparator[tabTitles.length];
			for (int i = 0; i < mComparator.length; i++)
			{
				mComparator[i] = new PhraseComparator();
				// The comparator starts with two sortBy calls and ascending order; for column 3
				// ascending order puts the densest phrases first, because compareColumn subtracts
				// the first entry from the second.
				mComparator[i].sortBy(1);
				mComparator[i].sortBy(3);
				mComparator[i].setAscending(true);
				mTable[i].getTableHeader().setDefaultRenderer(new HeaderRenderer(mComparator[i]));
				mTable[i].getTableHeader().addMouseListener(new HeaderClickListener(mComparator[i], mTable[i]));
			}
			for (int i = 0; i < tabTitles.length; i++)
			{
				addTab(tabTitles[i], GetPanel(mTable[i], mChanges[i]));
			}
		}

		/**
		 * Returns the model's live display list rather than a copy; the export reads it in the
		 * order shown on screen.
		 */
		public ArrayList GetDisplayData(int tab)
		{
			return ((PhrasesTableModel) mTable[tab].getModel()).GetDisplayData();
		}

		/**
		 * Wraps a table in a scroll pane with next and previous change buttons above it;
		 * ComputeStatusesAndEnable enables those buttons only on tabs that have changes.
		 */
		private JPanel GetPanel(JTable table, JPanel changesPanel)
		{
			JButton nextButton = new JButton();
			nextButton.setFocusable(false);
			nextButton.setContentAreaFilled(false);
			nextButton.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			nextButton.setMargin(new Insets(2, 2, 2, 2));
			nextButton.setIcon(QuickActionsPanel.kDownArrow);
			nextButton.setRolloverEnabled(true);
			nextButton.setRolloverIcon(QuickActionsPanel.kRolloverDownArrow);
			nextButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			nextButton.setToolTipText(Messages.get(AbstractApplication.GetResourceBundle(), "kw.change.next"));
			JButton prevButton = new JButton();
			prevButton.setFocusable(false);
			prevButton.setContentAreaFilled(false);
			prevButton.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			prevButton.setMargin(new Insets(2, 2, 2, 2));
			prevButton.setIcon(QuickActionsPanel.kUpArrow);
			prevButton.setRolloverEnabled(true);
			prevButton.setRolloverIcon(QuickActionsPanel.kRolloverUpArrow);
			prevButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			prevButton.setToolTipText(Messages.get(AbstractApplication.GetResourceBundle(), "kw.change.prev"));
			SetNextPrevAction(nextButton, table, 0);
			SetNextPrevAction(prevButton, table, 1);
			changesPanel.add(nextButton);
			changesPanel.add(prevButton);
			JPanel panel = new JPanel(new BorderLayout());
			panel.add(changesPanel, BorderLayout.NORTH);
			panel.add(new CustomScrollPane(table), BorderLayout.CENTER);
			return panel;
		}

		/* direction 0 = urmatoarea schimbare, altfel precedenta */
		private void SetNextPrevAction(JButton button, final JTable table, final int direction)
		{
			// Direction 0 searches down from the row after the selection and direction 1 searches
			// up from the row before it, stopping at the first row whose change status is not 0.
			// With no selection, next starts at row 0 and previous finds nothing.
			button.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						if (direction == 0)
						{
							PhrasesTableModel model = (PhrasesTableModel) table.getModel();
							for (int i = table.getSelectedRow() + 1; i < table.getRowCount(); i++)
							{
								if (model.GetPhraseAt(i).getChangeStatus() != 0)
								{
									table.clearSelection();
									table.getSelectionModel().addSelectionInterval(i, i);
									Rectangle rect = table.getCellRect(i, 0, true);
									if (rect != null)
									{
										table.scrollRectToVisible(rect);
									}
									return;
								}
							}
						}
						else
						{
							PhrasesTableModel model = (PhrasesTableModel) table.getModel();
							for (int i = table.getSelectedRow() - 1; i >= 0; i--)
							{
								if (model.GetPhraseAt(i).getChangeStatus() != 0)
								{
									table.clearSelection();
									table.getSelectionModel().addSelectionInterval(i, i);
									Rectangle rect = table.getCellRect(i, 0, true);
									if (rect != null)
									{
										table.scrollRectToVisible(rect);
									}
									return;
								}
							}
						}
					}
				});
		}

		/**
		 * The body tab is always index 0.
		 */
		public JTable GetBodyTable()
		{
			return mTable[0];
		}

		/**
		 * Fixes the selection-marker column at 16 pixels and gives the phrase column 200 pixels on
		 * every table of this side.
		 */
		public void LoadWidths()
		{
			LoadWidths(mTable);
		}

		private void LoadWidths(JTable[] tables)
		{
			for (int i = 0; i < tables.length; i++)
			{
				tables[i].getColumnModel().getColumn(0).setPreferredWidth(16);
				tables[i].getColumnModel().getColumn(0).setWidth(16);
				tables[i].getColumnModel().getColumn(0).setMinWidth(16);
				tables[i].getColumnModel().getColumn(0).setMaxWidth(16);
				tables[i].getColumnModel().getColumn(1).setPreferredWidth(200);
				tables[i].getColumnModel().getColumn(1).setWidth(200);
				tables[i].getColumnModel().getColumn(1).setPreferredWidth(200);
				tables[i].getColumnModel().getColumn(1).setWidth(200);
			}
		}

		/**
		 * Starts with an empty model; SetData replaces it with real data. One renderer, registered
		 * for the entry class, draws every column.
		 */
		private JTable CreatePhrasesTable()
		{
			final JTable table = new JTable(new PhrasesTableModel(null, null));
			table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table.setDefaultRenderer(WordCountEntry.ENTRY_CLASS, new CellRenderer());
			table.getTableHeader().setReorderingAllowed(false);
			table.setShowVerticalLines(false);
			table.setIntercellSpacing(new Dimension(0, 1));
			table.addMouseListener(new MouseListener()
				{
					public void mouseClicked(MouseEvent e)
					{
					}

					// The popup is checked on both press and release because platforms raise the
					// popup trigger on different events.
					public void mousePressed(MouseEvent e)
					{
						showPopup(e);
					}

					public void mouseReleased(MouseEvent e)
					{
						showPopup(e);
					}

					public void mouseEntered(MouseEvent e)
					{
					}

					public void mouseExited(MouseEvent e)
					{
					}

					/* meniu pentru adaugarea frazei ca si cuvant cheie */
					public void showPopup(MouseEvent e)
					{
						if (!e.isPopupTrigger())
						{
							return;
						}
						PhrasesTableModel model = (PhrasesTableModel) table.getModel();
						int selectedRow = table.getSelectedRow();
						// The menu acts on the selected row, not on the row under the mouse, and
						// appears only when a row is selected and the interface provides an
						// add-keyword action.
						if (selectedRow == -1)
						{
							return;
						}
						WordCountEntry entry = model.GetPhraseAt(selectedRow);
						Action action = KeywordAnalyzerReport.this.getUserInterface().GetAddKeywordAction(entry.getPhrase());
						if (action == null)
						{
							return;
						}
						JPopupMenu menu = new JPopupMenu();
						menu.add(action);
						menu.show(e.getComponent(), e.getX(), e.getY());
					}
				});
			return table;
		}

		/**
		 * Re-applies the display filter and sort to each existing model in place, then sets it
		 * again so the table refreshes with its column widths kept.
		 */
		public void FilterWords()
		{
			for (int i = 0; i < mTable.length; i++)
			{
				PhrasesTableModel model = (PhrasesTableModel) mTable[i].getModel();
				model.FilterPhrases(mComparator[i]);
				setTableModelSafely(mTable[i], model);
			}
		}

		private void ClearAllData()
		{
			for (int i = 0; i < mData.length; i++)
			{
				mData[i].clear();
			}
		}

		/**
		 * Copies the result's phrase lists into mData, which ComputeStatus diffs later, and builds
		 * a new filtered and sorted model per tab. Link phrases go to index 2 and title phrases to
		 * index 1, matching tabTitles.
		 */
		public void SetData(PageResult result)
		{
			ClearAllData();
			mData[0].addAll(result.getBodyPhrases());
			setTableModelSafely(mTable[0], new PhrasesTableModel(mData[0], mComparator[0]));
			mData[2].addAll(result.getLinkPhrases());
			setTableModelSafely(mTable[2], new PhrasesTableModel(mData[2], mComparator[2]));
			mData[1].addAll(result.getTitlePhrases());
			setTableModelSafely(mTable[1], new PhrasesTableModel(mData[1], mComparator[1]));
			mData[3].addAll(result.getAltPhrases());
			setTableModelSafely(mTable[3], new PhrasesTableModel(mData[3], mComparator[3]));
			mData[5].addAll(result.getMetaDescriptionPhrases());
			setTableModelSafely(mTable[5], new PhrasesTableModel(mData[5], mComparator[5]));
			mData[4].addAll(result.getMetaKeywordsPhrases());
			setTableModelSafely(mTable[4], new PhrasesTableModel(mData[4], mComparator[4]));
		}

		/**
		 * Empty models with a null list skip FilterPhrases entirely, so the null comparator is
		 * never used for sorting.
		 */
		public void ClearData()
		{
			ClearAllData();
			for (int i = 0; i < mTable.length; i++)
			{
				setTableModelSafely(mTable[i], new PhrasesTableModel(null, null));
			}
		}

		/**
		 * The diff always runs from the older list to the newer one, so when the primary side is
		 * newer the lists are swapped and the two result flags swapped back. Element 0 is this
		 * side's flag and element 1 the other side's.
		 */
		private boolean[] ComputeStatus(ArrayList primaryList, ArrayList secondaryList)
		{
			// comparatia se face mereu de la data veche la cea noua
			boolean newer = outputPanel.primaryDateIsNewer();
			boolean[] statuses = PhraseDiff.computeChanges(newer ? secondaryList : primaryList,
				newer ? primaryList : secondaryList,
				outputPanel.isSameSiteDifferentDate(), getUseOccurences(),
				getUseDensity(), getUseProeminence());
			if (newer)
			{
				return new boolean[] {statuses[1], statuses[0]};
			}
			return statuses;
		}

		/**
		 * The diff runs on the calling thread; the title and button updates are posted to the
		 * event dispatch thread when needed.
		 */
		public void ComputeStatuses(final AnalyzerTabs other)
		{
			final boolean[][] statuses = new boolean[mTable.length][];
			for (int i = 0; i < mTable.length; i++)
			{
				statuses[i] = ComputeStatus(mData[i], other.mData[i]);
			}
			if (EventQueue.isDispatchThread())
			{
				ComputeStatusesAndEnable(other, statuses);
			}
			else
			{
				SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							ComputeStatusesAndEnable(other, statuses);
						}
					});
			}
		}

		/**
		 * Repaints both tables so the change colors show, then marks a tab red and enables its
		 * change buttons only where its side has a change flag.
		 */
		private void ComputeStatusesAndEnable(AnalyzerTabs other, boolean[][] statuses)
		{
			for (int i = 0; i < mTable.length; i++)
			{
				mTable[i].repaint();
				other.mTable[i].repaint();
				if (statuses[i][0])
				{
					setTitleAt(i, GetRedTitle(tabTitles[i]));
					AbstractUserInterface.setEnabledRecursively(mChanges[i], true, false);
				}
				else
				{
					setTitleAt(i, tabTitles[i]);
					AbstractUserInterface.setEnabledRecursively(mChanges[i], false, false);
				}
				if (statuses[i][1])
				{
					other.setTitleAt(i, GetRedTitle(tabTitles[i]));
					AbstractUserInterface.setEnabledRecursively(other.mChanges[i], true, false);
				}
				else
				{
					other.setTitleAt(i, tabTitles[i]);
					AbstractUserInterface.setEnabledRecursively(other.mChanges[i], false, false);
				}
			}
		}

		/**
		 * Swing tab titles accept HTML, so this draws the title in bold red.
		 */
		private String GetRedTitle(String title)
		{
			return "<html><font color=RED><b>" + title + "</b></font></html>";
		}
	}

	/**
	 * A read-only field with the same foreground and background color, which the legend uses as a
	 * color swatch.
	 */
	private static class ColorLabel extends JTextField
	{
		public ColorLabel(Color color)
		{
			super(5);
			setEditable(false);
			setForeground(color);
			setFocusable(false);
			setBackground(color);
			setBorder(BorderFactory.createLineBorder(Color.BLACK));
		}
	}

	/* afiseaza datele analizelor; -1 = fara analiza */
	static class Renderer extends DefaultListCellRenderer
	{
		/**
		 * -1 stands for "no analysis" and shows the no-action text; any other value is a Julian
		 * day formatted as a date.
		 */
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
							      boolean cellHasFocus)
		{
			Component superComp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if (value != null)
			{
				Integer date = (Integer) value;
				if (date.intValue() == -1)
				{
					setText(Messages.get(AbstractApplication.GetResourceBundle(), "afterupdate.noaction"));
				}
				else
				{
					setText(AbstractApplication.GetDateFormatter()
						.format(new JulianDay(date.intValue()).GetGregorianDate()));
				}
			}
			return superComp;
		}
	}

	abstract class AnalysisDatesCombo extends JComboBox
	{
		/**
		 * The dates last given to SetDates, in the order they are shown in the combo.
		 */
		private ArrayList mDates = new ArrayList();
		private boolean mPauseActions = false;
		/**
		 * Set by Clear(false): GetDate then reports -1 until the next SetDates call, without
		 * changing the items.
		 */
		private boolean mClear = false;

		public AnalysisDatesCombo()
		{
			addItemListener(new DateSelectionListener());
			setRenderer(new Renderer());
		}

		/* returneaza true daca lista de date s-a schimbat */
		public boolean SetDates(ArrayList dates)
		{
			// Clears the cleared-state flag even when nothing changes. The comparison ignores
			// order, so [5,3] and [3,5] count as the same dates and return false without touching
			// the items.
			mClear = false;
			if (mDates.containsAll(dates) && dates.containsAll(mDates))
			{
				return false;
			}
			mDates.clear();
			mDates.addAll(dates);
			if (EventQueue.isDispatchThread())
			{
				SetDates();
			}
			else
			{
				SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							SetDates();
						}
					});
			}
			return true;
		}

		/**
		 * Returns -1 when cleared or when nothing is selected; callers treat -1 as no date.
		 */
		public int GetDate()
		{
			if (mClear)
			{
				return -1;
			}
			Number selectedItem = (Number) getSelectedItem();
			if (selectedItem == null)
			{
				return -1;
			}
			return selectedItem.intValue();
		}

		/**
		 * Rebuilds the items with actions paused, so removing and adding items does not run
		 * PerformSelection and start another analysis. An empty list gets the -1 "no analysis"
		 * item, and the first item is selected.
		 */
		private void SetDates()
		{
			mPauseActions = true;
			removeAllItems();
			if (mDates.size() == 0)
			{
				mDates.add(Integer.valueOf(-1));
			}
			for (int i = 0; i < mDates.size(); i++)
			{
				addItem(mDates.get(i));
			}
			if (getItemCount() > 0)
			{
				setSelectedIndex(0);
			}
			mPauseActions = false;
		}

		/**
		 * Clear(true) shows only the -1 item; Clear(false) keeps the items but makes GetDate
		 * return -1.
		 */
		public void Clear(boolean reset)
		{
			if (reset)
			{
				ArrayList dates = new ArrayList();
				dates.add(Integer.valueOf(-1));
				SetDates(dates);
			}
			else
			{
				mClear = true;
			}
		}

		public abstract void PerformSelection();

		class DateSelectionListener implements ItemListener
		{
			public void itemStateChanged(ItemEvent e)
			{
				if (mPauseActions)
				{
					return;
				}
				if (e.getStateChange() == ItemEvent.DESELECTED)
				{
					return;
				}
				PerformSelection();
			}
		}
	}

	/**
	 * OutputPanel: rezultatele analizei pentru cele doua selectii
	**/
	class OutputPanel extends AbstractReportPanel implements InputPanelListener
	{
		/**
		 * Output for both sides: the tab sets, date combos, selected groups and pages, and the
		 * detail sections shown above the tables.
		 */
		private AnalyzerTabs primaryTabs;
		private AnalyzerTabs secondaryTabs;

		private AnalysisDatesCombo primaryDates;
		private AnalysisDatesCombo secondaryDates;

		private JPanel mainPanel;
		private CustomScrollPane primaryScroll;
		private CustomScrollPane secondaryScroll;
		private JSplitPane primarySplit;
		private JSplitPane secondarySplit;
		private JSplitPane mainSplit;

		private PageGroup primaryGroup;
		private PageGroup secondaryGroup;
		private Page primaryPage;
		private Page secondaryPage;

		/**
		 * Tracks which view each scroll pane shows, so the viewport is only swapped when the shown
		 * view changes.
		 */
		private boolean primaryShowingEmpty = true;

		private boolean secondaryShowingEmpty = true;

		private AnalysisPanel.AnalysisSection urlSection;
		private AnalysisPanel.AnalysisSection parentDomainSection;
		private AnalysisPanel.AnalysisSection ipSection;

		private AnalysisPanel.AnalysisSection pageSizeSection;
		private AnalysisPanel.AnalysisSection titleSection;
		private AnalysisPanel.AnalysisSection metaKeywordsSection;
		private AnalysisPanel.AnalysisSection metaAuthorSection;
		private AnalysisPanel.AnalysisSection metaDescSection;
		private AnalysisPanel.AnalysisSection metaRobotsSection;
		private AnalysisPanel.AnalysisSection countSection;
		private AnalysisPanel.AnalysisSection nofollowSection;
		private AnalysisPanel.AnalysisSection pagerankSection;
		private AnalysisPanel.AnalysisSection alexaSection;

		private JPanel primaryEmptyPanel;
		private JPanel secondaryEmptyPanel;
		private JPanel primaryDetailsPanel;
		private JPanel secondaryDetailsPanel;

		private AnalysisPanel.ExtendedLabel primaryNoSelectionLabel;
		private AnalysisPanel.ExtendedLabel secondaryNoSelectionLabel;

		/**
		 * Picking a date nulls that side's page, so updateSelection sees a changed page and
		 * reloads its phrase data for the new date.
		 */
		public OutputPanel(ReportPanel primaryReport)
		{
			super(primaryReport);

			primaryScroll = new CustomScrollPane((JComponent) null,
							     Color.WHITE);

			primaryScroll
			.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

			secondaryScroll = new CustomScrollPane((JComponent) null,
							       Color.WHITE);
			secondaryScroll
			.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

			primaryTabs = new AnalyzerTabs();

			primaryDates = new AnalysisDatesCombo()
			{
				@Override
				public void PerformSelection()
				{
					primaryPage = null;
					KeywordAnalyzerReport.this.analyzePanel(outputPanel);
				}
			};

			secondaryTabs = new AnalyzerTabs();
			secondaryDates = new AnalysisDatesCombo()
			{
				@Override
				public void PerformSelection()
				{
					secondaryPage = null;
					KeywordAnalyzerReport.this.analyzePanel(outputPanel);
				}
			};

			// The two tab sets are linked right away, so row and tab selections mirror from the
			// start.
			KeywordAnalyzerReport.this.linkTabs(primaryTabs, secondaryTabs);

			primarySplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			// A resize weight of 0.5 gives each side half of any added width.
			primarySplit.setResizeWeight(0.5d);

			secondarySplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			secondarySplit.setResizeWeight(0.5d);

			mainSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

		}

		public void repaintTabs()
		{
			primaryTabs.repaint();
			secondaryTabs.repaint();
		}

		/**
		 * True only when both pages and both dates exist, both pages belong to the same site and
		 * the dates differ; this tells PhraseDiff it is comparing one page over time.
		 */
		public boolean isSameSiteDifferentDate()
		{
			if ((primaryPage == null) || (secondaryPage == null))
			{
				return false;
			}

			int primaryDate = primaryDates.GetDate();
			int secondaryDate = secondaryDates.GetDate();

			// nu am date selectate
			if ((primaryDate == -1) || (secondaryDate == -1))
			{
				return false;
			}
			return (primaryPage.getSiteId() == secondaryPage
				.getSiteId()
				&& datesDiffer());
		}

		/**
		 * Reports false when either combo has no date, shown as -1.
		 */
		public boolean datesDiffer()
		{
			int primaryDate = primaryDates.GetDate();
			int secondaryDate = secondaryDates.GetDate();

			// nu am date selectate
			if ((primaryDate == -1) || (secondaryDate == -1))
			{
				return false;
			}

			if (primaryDate == secondaryDate)
			{
				return false;
			}

			return true; // ambele date si diferite
		}

		
		/**
		 * Compares Julian days, so a larger number is newer: 120 against 100 gives true, and equal
		 * days or a missing date give false.
		 */
		public boolean primaryDateIsNewer()
		{
			int primaryDate = primaryDates.GetDate();
			int secondaryDate = secondaryDates.GetDate();

			// nu am date selectate
			if ((primaryDate == -1) || (secondaryDate == -1))
			{
				return false;
			}

			if (primaryDate > secondaryDate)
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		/* creez combo box-urile pt date */
		public JPanel createDatesPanel()
		{
			// The primary date combo sits on the left and the secondary on the right, matching the
			// two halves of the output.
			JPanel datesPanel = new JPanel(new BorderLayout());

			JPanel primaryPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
			primaryPanel.add(new JLabel(Messages.get(AbstractApplication.GetResourceBundle(), 
				"current.date")));
			primaryPanel.add(Box.createHorizontalStrut(3));
			primaryPanel.add(primaryDates);

			JPanel secondaryPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
			secondaryPanel.add(new JLabel(Messages.get(AbstractApplication.GetResourceBundle(), 
				"current.date")));
			secondaryPanel.add(Box.createHorizontalStrut(3));
			secondaryPanel.add(secondaryDates);

			datesPanel.add(primaryPanel, BorderLayout.WEST);
			datesPanel.add(secondaryPanel, BorderLayout.EAST);

			datesPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			return datesPanel;
		}

		/**
		 * A saved value of -1 means no stored position, so the top detail area takes 30% of the
		 * height. Both horizontal splitters go back to half.
		 */
		public void restoreLayout()
		{
			int verticalSplitterPos = KeywordAnalyzerReport.this.getUserInterface().GetProjectStorage().getInt(verticalSplitterKey,
										       -1);

			if (verticalSplitterPos == -1)
			{
				mainSplit.setDividerLocation(0.3d);
			}
			else
			{
				mainSplit.setDividerLocation(verticalSplitterPos);
			}
			primarySplit.setDividerLocation(0.5d);
			secondarySplit.setDividerLocation(0.5d);

			// latimi
			primaryTabs.LoadWidths();
			secondaryTabs.LoadWidths();
			// The suggestions flag is read from project storage with a default of true, then
			// applied through getShowSuggestions, which may read application storage instead.
			showSuggestions = KeywordAnalyzerReport.this.getUserInterface().GetProjectStorage().getBoolean(showSuggestionsKey,
										   true);

			setSuggestionsVisible(getShowSuggestions());

			resetPrimaryDates();
			resetSecondaryDates();

		}

		public void saveLayout()
		{
			KeywordAnalyzerReport.this.getUserInterface().GetProjectStorage().setInt(verticalSplitterKey,
						       mainSplit.getDividerLocation());
			KeywordAnalyzerReport.this.getUserInterface().GetProjectStorage().setBoolean(showSuggestionsKey, showSuggestions);

		}

		/* construieste panoul principal */
		public JPanel buildMainPanel()
		{

			// Built once and cached; the legend, toolbar, update split button and menu items are
			// created here, so setControlsEnabled needs this method to have run.
			if (mainPanel != null)
			{
				return mainPanel;
			}

			mainPanel = new JPanel(new BorderLayout());

			primarySplit.setLeftComponent(primaryScroll);
			primarySplit.setRightComponent(secondaryScroll);

			secondarySplit.setLeftComponent(primaryTabs);
			secondarySplit.setRightComponent(secondaryTabs);

			createAnalysisPanels();

			primaryScroll.setViewportView(primaryEmptyPanel);
			secondaryScroll.setViewportView(secondaryEmptyPanel);

			// The details scroll pane and the primary tabs are the components watched for resizes,
			// keeping the top and bottom splitters at the same position.
			KeywordAnalyzerReport.this.linkSplitPanes(primarySplit, primaryScroll, secondarySplit, primaryTabs);

			mainSplit.setTopComponent(primarySplit);
			mainSplit.setBottomComponent(secondarySplit);

			mainPanel.add(mainSplit, BorderLayout.CENTER);

			// The legend is placed in the shared container that showProgress and showResults swap.
			outputContainer.add(getLegendPanel(), BorderLayout.CENTER);
			mainPanel.add(outputContainer, BorderLayout.SOUTH);

			primarySplit.setDividerLocation(0.5d);
			secondarySplit.setDividerLocation(0.5d);

			// butoanele de sus
			JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

			JButton options = new JButton(
				Messages.get(AbstractApplication.GetResourceBundle(), "options.menu") + "...");
			options.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						showSetupDialog();
					}
				});
			options.setIcon(com.evdevel.ui.util.ButtonIcons.OPTIONS);
			options.setMargin(new Insets(2, 3, 2, 2));
			options.setFocusable(false);

			// popup button update
			final JPopupMenu updatePopup = new JPopupMenu();

			// The drop-down arrow image is loaded through the system class loader from the
			// classpath.
			URL url = ClassLoader.getSystemResource("com/evdevel/ui/downstart16.gif");

			updateDropButton = new JButton(new ImageIcon(url));
			updateDropButton.setText(null);
			updateDropButton.setToolTipText(Messages.get(AbstractApplication.GetResourceBundle(), 
				"kw.analysis.update"));
			updateDropButton.setFocusable(false);
			updateDropButton.setContentAreaFilled(false);
			setHoverBorder(updateDropButton, true);
			updateDropButton.setMargin(AbstractUserInterface.getButtonMargin());
			updateDropButton.revalidate();

			updateDropButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent arg0)
					{
						// The popup opens under the main update button, not under the arrow, so it
						// lines up with the whole split button.
						updatePopup.show(updateButton,
								 0, updateButton.getHeight());
					}
				});

			updatePopup.addPopupMenuListener(new PopupMenuListener()
				{

					public void popupMenuCanceled(PopupMenuEvent e)
					{
						setHoverBorder(updateDropButton, true);
						setHoverBorder(updateButton, true);
					}

					public void popupMenuWillBecomeInvisible(
						PopupMenuEvent evt)
					{
						setHoverBorder(updateDropButton, true);
						setHoverBorder(updateButton, true);
					}

					public void popupMenuWillBecomeVisible(PopupMenuEvent e)
					{
					}
				});

			updateButton = new JButton();
			updateButton
			.setIcon(com.evdevel.ui.util.ButtonIcons.UPDATE);
			updateButton.setText(null);
			updateButton.setFocusable(false);
			updateButton.setContentAreaFilled(false);
			updateButton.addMouseListener(new ButtonHoverListener());
			setHoverBorder(updateButton, true);
			updateButton.setMargin(AbstractUserInterface.getButtonMargin());
			updateButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						runUpdateAll();
					}
				});

			updateMenuItem = new JMenuItem(
				Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.update"));
			updateMenuItem
			.setIcon(com.evdevel.ui.util.ButtonIcons.UPDATE);
			updateMenuItem.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						runUpdateAll();
					}
				});

			updateDropButton.addMouseListener(new PopupButtonHoverListener(
					updateButton, updateDropButton, updatePopup));

			updateButton.revalidate();

			updatePopup.add(updateMenuItem);

			JToolBar updateSplitToolbar = new JToolBar();
			updateSplitToolbar.setFloatable(false);
			updateSplitToolbar.add(updateButton);
			updateSplitToolbar.add(updateDropButton);

			buttonPanel.add(updateSplitToolbar);

			buttonPanel.add(Box.createHorizontalStrut(3));

			importMenuItem = new JMenuItem(Messages.get(AbstractApplication.GetResourceBundle(), 
				"kw.wbtm.import"));
			importMenuItem.setIcon(com.evdevel.ui.util.ButtonIcons.IMPORT);
			importMenuItem.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						runWayBackImportAll();
					}
				});
			updatePopup.add(importMenuItem);

			updateSelectedMenuItem = createUpdateSelectedMenuItem();
			importSelectedMenuItem = createImportSelectedMenuItem();

			updatePopup.addSeparator();
			updatePopup.add(updateSelectedMenuItem);
			updatePopup.add(importSelectedMenuItem);
			updatePopup.addSeparator();
			JMenuItem exportItem = createExportMenuItem();

			updatePopup.add(exportItem);
			// filtru text
			buttonPanel.add(filterPane);
			// combo afisare
			buttonPanel.add(Box.createHorizontalStrut(6));
			buttonPanel.add(new JLabel(
					       Messages.get(AbstractApplication.GetResourceBundle(), "display") + ":"));
			buttonPanel.add(displayCombo);
			buttonPanel.add(Box.createHorizontalStrut(2));
			buttonPanel.add(editKeywordsButton);

			// filtru numar de cuvinte
			buttonPanel.add(Box.createHorizontalStrut(6));
			buttonPanel.add(new JLabel(
					       Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.count") + ":"));
			buttonPanel.add(wordCountFilter);
			buttonPanel.add(Box.createHorizontalStrut(6));
			buttonPanel.add(options);
			
			JPanel helpPanel = new JPanel(new BorderLayout());
			helpPanel.add(KeywordAnalyzerReport.this.getUserInterface().GetContextHelpButton(), BorderLayout.NORTH);
			
			JPanel topOfAll = new JPanel(new BorderLayout());
			
			topOfAll.add(buttonPanel, BorderLayout.WEST);
			topOfAll.add(helpPanel, BorderLayout.EAST);
			topOfAll.add(createDatesPanel(), BorderLayout.SOUTH);
			
			mainPanel.add(topOfAll, BorderLayout.NORTH);

			return mainPanel;

		}

		/* returneaza panelul de legend */
		public JPanel getLegendPanel()
		{
			// Built once and cached in the report field, so showResults always gets the same
			// instance.
			if (legendPanel != null)
			{
				return legendPanel;
			}

			JPanel legend = new JPanel(new GridLayout(1, 2));

			// panou 1 schimbari

			JPanel col1panel = new JPanel(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets(0, 0, 3, 3);
			c.gridx = 0;
			c.gridy = 0;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			col1panel.add(new JLabel(
					      Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.backcolor")),
				      c);
			c.gridx++;
			c.anchor = GridBagConstraints.EAST;
			col1panel.add(new JLabel(
					      Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.changed") + ":"),
				      c);
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			col1panel.add(new ColorLabel(colorChanged), c);

			c.gridx = 1;
			c.gridy++;
			c.anchor = GridBagConstraints.EAST;
			col1panel.add(new JLabel(
					      Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.removed") + ":"),
				      c);
			c.anchor = GridBagConstraints.WEST;
			c.gridx++;
			col1panel.add(new ColorLabel(colorRemoved), c);

			c.gridx = 1;
			c.gridy++;
			c.anchor = GridBagConstraints.EAST;
			col1panel.add(new JLabel(
					      Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.added") + ":"),
				      c);
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			col1panel.add(new ColorLabel(colorAdded), c);
			legend.add(col1panel);

			// celalalt panou culori
			JPanel col2panel = new JPanel(new GridBagLayout());
			c = new GridBagConstraints();
			c.insets = new Insets(0, 0, 3, 3);
			c.gridx = 0;
			c.gridy = 0;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			col2panel.add(new JLabel(
					      Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.forecolor")),
				      c);
			c.gridx++;
			c.anchor = GridBagConstraints.EAST;
			col2panel
			.add(new JLabel(
				     Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.toomuch") + ":"),
			     c);
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			col2panel.add(new ColorLabel(tooMuchColor), c);

			c.gridx = 1;
			c.gridy++;
			c.anchor = GridBagConstraints.EAST;
			col2panel.add(new JLabel(
					      Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.optimal") + ":"),
				      c);
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			col2panel.add(new ColorLabel(optimalColor), c);

			c.gridx = 1;
			c.gridy++;
			c.anchor = GridBagConstraints.EAST;
			col2panel.add(new JLabel(
					      Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.toosmall") + ":"),
				      c);
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			// Phrases below the minimum density keep the table's default foreground; black stands
			// in for it in the legend.
			col2panel.add(new ColorLabel(Color.BLACK), c);

			legend.add(col2panel);
			legend.setBorder(BorderFactory.createTitledBorder(
						 Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.legend")));

			KeywordAnalyzerReport.this.legendPanel = legend;
			return KeywordAnalyzerReport.this.legendPanel;
		}

		/**
		 * Only re-applies filter and sort to both sides; no data is reloaded.
		 */
		public void refilterTabs()
		{
			primaryTabs.FilterWords();
			secondaryTabs.FilterWords();

		}

		@Override
		public String getHeaderText()
		{
			return null;
		}

		@Override
		public String getPanelName()
		{
			return null;
		}

		@Override
		public AbstractResultSet getResultSet()
		{
			return null;
		}

		/* reincarc paginile selectate */
		@Override
		public void reload()
		{
			// Turns each tree selection into a page and its group: a selected group stands for its
			// first page, and a selected page takes its parent node's group.
			TreePath primarySelection = ((KeywordInputPanel2) primaryInput)
				                    .getTree().getSelectionPath();

			TreePath secondarySelection = ((KeywordInputPanel2) secondaryInput)
				                      .getTree().getSelectionPath();

			Page primaryPageSel = null;
			Page secondaryPageSel = null;

			if (primarySelection != null)
			{

				UITreeNode node = (UITreeNode) primarySelection
						  .getLastPathComponent();
				if (node.getUserObject() instanceof PageGroup)
				{
					primaryGroup = (PageGroup) node
						       .getUserObject();
					primaryPageSel = (Page) primaryGroup
							 .getPages().get(0);
				}
				else if (node.getUserObject() instanceof Page)
				{

					primaryPageSel = (Page) node.getUserObject();
					node = (UITreeNode) primarySelection
					       .getParentPath().getLastPathComponent();
					primaryGroup = (PageGroup) node.getUserObject();
				}

			}

			if (secondarySelection != null)
			{
				UITreeNode node = (UITreeNode) secondarySelection
						  .getLastPathComponent();
				if (node.getUserObject() instanceof PageGroup)
				{
					secondaryGroup = (PageGroup) node
							 .getUserObject();
					secondaryPageSel = (Page) secondaryGroup
							   .getPages().get(0);
				}
				else if (node.getUserObject() instanceof Page)
				{
					secondaryPageSel = (Page) node.getUserObject();
					node = (UITreeNode) secondarySelection
					       .getParentPath().getLastPathComponent();
					secondaryGroup = (PageGroup) node.getUserObject();
				}

			}
			// daca ele sunt null nu mai afisez nimic
			if ((primaryPageSel == null) && (secondaryPageSel == null))
			{
				clearSelection();
				return;
			}
			updateSelection(primaryPageSel, secondaryPageSel, false);

		}

		/**
		 * For each side, finds the analysis dates of the selected page, picks a date, loads that
		 * date's analysis and replaces the phrase tables only if the page changed; then recomputes
		 * changes and refreshes the detail views. fullClean forces both pages to count as changed.
		 */
		private void updateSelection(Page primaryPageSel,
					     Page secondaryPageSel, boolean fullClean)
		{
			PageResult primaryResult = null;
			PageResult secondaryResult = null;

			boolean primaryBLocked = true;
			boolean secondaryBLocked = true;

			// primary

			boolean primaryPageChanged = !(primaryPage == primaryPageSel);

			if (fullClean)
			{
				primaryPageChanged = true;
			}

			primaryPage = primaryPageSel;

			Integer primaryDate = null;

			if (primaryPage != null)
			{
				ArrayList dates = KeywordAnalyzerReport.this.getUserInterface()
						  .getAnalysisDates(primaryGroup, primaryPage);
				// Despite its name, this flag is true when the page has stored analysis dates; it
				// is passed to updateView, where false shows the "no update" message.
				primaryBLocked = (dates != null) && (dates.size() > 0);
				boolean primarySet = primaryBLocked ? primaryDates
						     .SetDates(dates)
						     : false;

				// Same dates as before: keep the user's current choice. A combo showing only -1 is
				// reset to the no-analysis item and nothing is loaded.
				if (!primarySet)
				{
					if (primaryDates.GetDate() == -1)
					{
						primaryDates.Clear(true);
					}
					else
					{
						primaryDate = primaryDates.GetDate();
					}
				}
				else
				{
					// New dates were set: the first date in the list, which SetDates also selects,
					// is loaded.
					if (primaryBLocked)
					{
						primaryDate = (Integer) dates
							      .get(0);
					}
					else
					{
						primaryDates.Clear(true);
					}

				}
			}
			else
			{
				primaryDates.Clear(true);
			}

			if ((primaryPage != null) && (primaryDate != null))
			{
				// Loads the stored analysis by site id, date and "domain/path", limited to the
				// current maximum phrase length in words.
				primaryResult = KeywordAnalyzerReport.this.getUserInterface()
						.loadAnalysis(primaryPage.getSiteId(),
						   primaryDate.intValue(),
						   primaryGroup.getDomain() + "/"
						   + primaryPage.getPath(),
						   getMaxWords(), this);

			}

			if (primaryResult != null)
			{
				if (primaryPageChanged)
				{
					primaryTabs.SetData(primaryResult);
				}
			}
			else
			{
				// Without a result this side's tables are emptied, so nothing stale is diffed
				// against the other side.
				primaryTabs.ClearData();
			}

			// The secondary side repeats the primary steps with its own page, dates and tables.
			boolean secondaryPageChanged = !(secondaryPage == secondaryPageSel);

			if (fullClean)
			{
				secondaryPageChanged = true;
			}

			secondaryPage = secondaryPageSel;

			Integer secondaryDate = null;

			if (secondaryPage != null)
			{
				ArrayList dates = KeywordAnalyzerReport.this.getUserInterface()
						  .getAnalysisDates(secondaryGroup, secondaryPage);
				secondaryBLocked = (dates != null) && (dates.size() > 0);
				boolean secondarySet = secondaryBLocked ? secondaryDates
						       .SetDates(dates)
						       : false;

				if (!secondarySet)
				{
					if (secondaryDates.GetDate() == -1)
					{
						secondaryDates.Clear(true);
					}
					else
					{
						secondaryDate = secondaryDates.GetDate();
					}
				}
				else
				{

					if (secondaryBLocked)
					{
						secondaryDate = (Integer) dates
								.get(0);
					}
					else
					{
						secondaryDates.Clear(true);
					}
				}
			}
			else
			{
				secondaryDates.Clear(true);
			}

			if ((secondaryPage != null) && (secondaryDate != null))
			{
				secondaryResult = KeywordAnalyzerReport.this.getUserInterface()
						  .loadAnalysis(secondaryPage.getSiteId(),
						     secondaryDate.intValue(),
						     secondaryGroup.getDomain() + "/"
						     + secondaryPage.getPath(),
						     getMaxWords(), this);
			}

			if (secondaryResult != null)
			{
				if (secondaryPageChanged)
				{
					secondaryTabs.SetData(secondaryResult);
				}
			}
			else
			{
				secondaryTabs.ClearData();
			}

			// Changes are computed only after both sides are loaded, since each side's markings
			// depend on the other side.
			primaryTabs.ComputeStatuses(secondaryTabs);
			updateView(primaryResult, secondaryResult, primaryBLocked,
				   secondaryBLocked);
		}

		/**
		 * Passing true for both flags makes the empty panels show their "no selection" text.
		 */
		public void clearSelection()
		{
			updateView(null, null, true, true);
			primaryTabs.ClearData();
			secondaryTabs.ClearData();
			primaryDates.Clear(true);
			secondaryDates.Clear(true);
		}

		/**
		 * Forces the next updateSelection to reload this side and marks its date as cleared
		 * without changing the combo's items.
		 */
		public void resetPrimaryDates()
		{
			primaryPage = null;
			primaryDates.Clear(false);
		}

		public void resetSecondaryDates()
		{
			secondaryPage = null;
			secondaryDates.Clear(false);
		}

		/**
		 * Same as the reset methods, but lets the caller choose a full reset of the combo items.
		 */
		public void clearPrimaryDates(boolean blocked)
		{
			primaryPage = null;
			primaryDates.Clear(blocked);

		}

		public void clearSecondaryDates(boolean blocked)
		{
			secondaryPage = null;
			secondaryDates.Clear(blocked);

		}

		@Override
		public int getWebsiteIndex()
		{
			return -1;
		}

		@Override
		public JulianDay getStartDate()
		{
			return null;
		}

		@Override
		public JulianDay getEndDate()
		{
			return null;
		}

		@Override
		public int getInputType()
		{
			return 1;
		}

		@Override
		public void clearInput()
		{
		}

		/**
		 * Any input update re-analyzes the output panel.
		 */
		public void inputUpdated()
		{
			KeywordAnalyzerReport.this.analyzePanel(this);
		}

		/**
		 * Clears the date of the side whose tree changed, so its page reloads with the newest
		 * date, then re-analyzes.
		 */
		public void inputChanged(InputChangedEvent evt)
		{
			if (evt.getSource().equals(primaryInput))
			{
				primaryDates.Clear(false);
			}
			else
			{
				secondaryDates.Clear(false);
			}
			KeywordAnalyzerReport.this.analyzePanel(this);

		}

		/* actualizeaza vederea pe event dispatch thread */
		public void updateView(final PageResult primary, final PageResult secondary,
				       final boolean primaryEmpty, final boolean secondaryEmpty)
		{
			// Shows a wait cursor while the detail views are rebuilt, running on the event
			// dispatch thread directly or through invokeLater.
			if (EventQueue.isDispatchThread())
			{
				AbstractUserInterface.getMainFrame().setCursor(Cursor
								 .getPredefinedCursor(Cursor.WAIT_CURSOR));

				applyAnalysisViews(primary, secondary, primaryEmpty,
						   secondaryEmpty);
				AbstractUserInterface.getMainFrame().setCursor(Cursor
								 .getPredefinedCursor(Cursor.DEFAULT_CURSOR));

			}
			else
			{
				SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							AbstractUserInterface
							.getMainFrame()
							.setCursor(
							Cursor
							.getPredefinedCursor(Cursor.WAIT_CURSOR));
							applyAnalysisViews(primary, secondary,
									   primaryEmpty,
									   secondaryEmpty);

							AbstractUserInterface
							.getMainFrame()
							.setCursor(
							Cursor
							.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

						}
					});
			}

		}

		/**
		 * The flags decide between detail view and message per side: details show only when the
		 * flag is true and a result exists. A true flag without a result means nothing is
		 * selected, and a false flag means the page has no stored analysis.
		 */
		public void applyAnalysisViews(PageResult primary,
					       PageResult secondary,
					       boolean primaryEmpty, boolean secondaryEmpty)
		{
			// Sections are highlighted when both results have the same URL; the parent domain
			// section is never highlighted.
			boolean samePage = (primary != null) && (secondary != null)
					   && primary.getUrl().equals(secondary.getUrl());
			setPrimaryNoSelectionText(primaryEmpty);
			setSecondaryNoSelectionText(secondaryEmpty);

			if (primaryEmpty && (primary != null))
			{
				// afisez detaliile
				if (primaryShowingEmpty)
				{
					primaryScroll.setViewportView(primaryDetailsPanel);
					primaryScroll.revalidate();
				}
				primaryShowingEmpty = false;
			}
			else
			{
				// afisez mesajul
				if (!primaryShowingEmpty)
				{
					this.primaryScroll
					.setViewportView(primaryEmptyPanel);
					primaryScroll.revalidate();
				}
				primaryShowingEmpty = true;
			}

			if (secondaryEmpty && (secondary != null))
			{
				if (secondaryShowingEmpty)
				{
					this.secondaryScroll
					.setViewportView(secondaryDetailsPanel);
					secondaryScroll.revalidate();
				}
				secondaryShowingEmpty = false;
			}
			else
			{
				if (!secondaryShowingEmpty)
				{
					this.secondaryScroll
					.setViewportView(secondaryEmptyPanel);
					secondaryScroll.revalidate();
				}
				secondaryShowingEmpty = true;
			}

			// With no result on either side, only the message views change and the section values
			// stay as they were.
			if ((primary == null) && (secondary == null))
			{
				return;
			}

			// url

			this.urlSection.setHighlighted(samePage);

			String text1 = (primary == null) ? null : primary.getUrl();
			String text2 = (secondary == null) ? null : secondary
				       .getUrl();
			this.urlSection.setValues(text1, text2);

			// domeniul

			this.parentDomainSection.setHighlighted(false);

			text1 = (primary == null) ? null : UrlUtils.getDomain(primary.getUrl());
			text2 = (secondary == null) ? null : UrlUtils
				.getDomain(secondary.getUrl());
			this.parentDomainSection.setValues(text1, text2);

			// ip

			this.ipSection.setHighlighted(samePage);

			text1 = (primary == null) ? null : primary.getIp();
			text2 = (secondary == null) ? null : secondary.getIp();
			this.ipSection.setValues(text1, text2);

			// dimensiunea paginii
			pageSizeSection.setHighlighted(samePage);
			// Page size uses integer division, so 1536 bytes shows as "1 KB" and anything under
			// 1024 bytes as "0 KB".
			text1 = (primary == null) ? null : (primary.getPageSize() / 1024) + " KB";
			text2 = (secondary == null) ? null : (secondary.getPageSize() / 1024) + " KB";

			pageSizeSection.setValues(text1, text2);

			Color primaryForegroundColor = null;
			Color secondaryForegroundColor = null;

			String primaryFormatTexts[] = null;
			String secondaryFormatTexts[] = null;

			if (primary != null)
			{
				primaryFormatTexts = ResultFormatter.formatPageSize(primary
						     .getPageSize());
				primaryForegroundColor = ResultFormatter
							 .getPageSizeColor(primary.getPageSize());
			}

			if (secondary != null)
			{
				secondaryFormatTexts = ResultFormatter
						       .formatPageSize(secondary
							  .getPageSize());
				secondaryForegroundColor = ResultFormatter
							   .getPageSizeColor(secondary
								.getPageSize());
			}

			pageSizeSection.setFormattedTexts(primaryFormatTexts,
							  primaryForegroundColor,
							  secondaryFormatTexts,
							  secondaryForegroundColor);

			// titlu
			titleSection.setHighlighted(samePage);
			text1 = (primary == null) ? null : "" + primary.getTitle();
			text2 = (secondary == null) ? null : "" + secondary.getTitle();

			titleSection.setValues(text1, text2);

			primaryForegroundColor = null;
			secondaryForegroundColor = null;

			primaryFormatTexts = null;
			secondaryFormatTexts = null;

			if (primary != null)
			{
				primaryFormatTexts = ResultFormatter
						     .formatTitle(primary.getTitle());
				primaryForegroundColor = Color.RED;
			}

			if (secondary != null)
			{
				secondaryFormatTexts = ResultFormatter
						       .formatTitle(secondary
							     .getTitle());
				secondaryForegroundColor = Color.RED;
			}

			titleSection.setFormattedTexts(primaryFormatTexts,
						       primaryForegroundColor,
						       secondaryFormatTexts,
						       secondaryForegroundColor);
			// meta keywords
			this.metaKeywordsSection.setHighlighted(samePage);
			text1 = (primary == null) ? null : "" + primary.getMetaKeywords();
			text2 =
				(secondary == null) ? null : "" + secondary.getMetaKeywords();

			metaKeywordsSection.setValues(text1, text2);

			primaryForegroundColor = null;
			secondaryForegroundColor = null;

			primaryFormatTexts = null;
			secondaryFormatTexts = null;
			if (primary != null)
			{
				primaryFormatTexts = ResultFormatter
						     .formatKeywords(primary.getMetaKeywords());
				primaryForegroundColor = Color.RED;
			}
			if (secondary != null)
			{
				secondaryFormatTexts = ResultFormatter
						       .formatKeywords(secondary
							    .getMetaKeywords());
				secondaryForegroundColor = Color.RED;
			}

			metaKeywordsSection.setFormattedTexts(primaryFormatTexts,
							      primaryForegroundColor,
							      secondaryFormatTexts,
							      secondaryForegroundColor);

			// meta author
			this.metaAuthorSection.setHighlighted(samePage);
			text1 = (primary == null) ? null : "" + primary.getMetaAuthor();
			text2 = (secondary == null) ? null : "" + secondary.getMetaAuthor();

			metaAuthorSection.setValues(text1, text2);

			primaryForegroundColor = null;
			secondaryForegroundColor = null;
			primaryFormatTexts = null;
			secondaryFormatTexts = null;
			if (primary != null)
			{
				primaryFormatTexts = ResultFormatter
						     .formatAuthor(primary.getMetaAuthor());
				primaryForegroundColor = Color.RED;
			}
			if (secondary != null)
			{
				secondaryFormatTexts = ResultFormatter
						       .formatAuthor(secondary
							      .getMetaAuthor());
				secondaryForegroundColor = Color.RED;
			}

			metaAuthorSection.setFormattedTexts(primaryFormatTexts,
							    primaryForegroundColor, secondaryFormatTexts,
							    secondaryForegroundColor);

			// meta description
			this.metaDescSection.setHighlighted(samePage);
			text1 = (primary == null) ? null : "" + primary.getMetaDescription();
			text2 = (secondary == null) ? null : "" + secondary.getMetaDescription();

			metaDescSection.setValues(text1, text2);

			// meta robots
			this.metaRobotsSection.setHighlighted(samePage);
			text1 = (primary == null) ? null : "" + primary.getMetaRobots();
			text2  =
				(secondary == null) ? null : "" + secondary.getMetaRobots();

			metaRobotsSection.setValues(text1, text2);

			primaryForegroundColor = null;
			secondaryForegroundColor = null;
			primaryFormatTexts = null;
			secondaryFormatTexts = null;
			if (primary != null)
			{
				primaryFormatTexts = ResultFormatter
						     .formatRobots(primary.getMetaRobots());
				primaryForegroundColor = Color.RED;
			}
			if (secondary != null)
			{
				secondaryFormatTexts =
					ResultFormatter.formatRobots(secondary.getMetaRobots());
				secondaryForegroundColor = Color.RED;
			}

			metaRobotsSection.setFormattedTexts(primaryFormatTexts,
							    primaryForegroundColor,
							    secondaryFormatTexts,
							    secondaryForegroundColor);

			// numarul de linkuri

			this.countSection.setHighlighted(samePage);
			text1 = (primary == null) ? null : "" + primary.getLinkCount();
			text2 = (secondary == null) ? null : "" + secondary.getLinkCount();

			countSection.setValues(text1, text2);

			// nofollow
			this.nofollowSection.setHighlighted(samePage);
			
			text1 = (primary == null) ? null :
				Messages.get(AbstractApplication.GetResourceBundle(), 
					primary.isNoFollow() ? "yes" : "no");

			text2 = (secondary == null) ? null :
				Messages.get(AbstractApplication.GetResourceBundle(), 
					secondary.isNoFollow() ? "yes" : "no");

			nofollowSection.setValues(text1, text2);

			// pagerank
			pagerankSection.setHighlighted(samePage);
			// A negative rank is shown as "n.a" instead of the number; the Alexa rank below
			// follows the same rule.
			text1 = (primary == null) ? null :
				(primary.getPageRank() >= 0) ? ("" + primary.getPageRank()) :
				Messages.get(AbstractApplication.GetResourceBundle(), "n.a");
			text2 = (secondary == null) ? null :
				(secondary.getPageRank() >= 0) ? ("" + secondary
							  .getPageRank())
				: Messages.get(AbstractApplication.GetResourceBundle(), "n.a");

			pagerankSection.setValues(text1, text2);

			// alexa

			this.alexaSection.setHighlighted(samePage);
			text1 = (primary == null) ? null
				: primary.getAlexaRank() >= 0 ? ("" + primary
							  .getAlexaRank()) : Messages.get(AbstractApplication.GetResourceBundle(), 
								       "n.a");

			text2 = (secondary == null) ? null : (secondary
							      .getAlexaRank() >= 0) ? ("" + secondary
										.getAlexaRank()) : Messages.get(AbstractApplication.GetResourceBundle(), 
											     "n.a");

			alexaSection.setValues(text1, text2);

			// Revalidating makes both detail panels lay out again after the section contents
			// changed.
			primaryDetailsPanel.revalidate();
			secondaryDetailsPanel.revalidate();

		}

		/**
		 * Shows or hides the suggestion labels of all thirteen sections at once.
		 */
		public void setSuggestionsVisible(boolean b)
		{
			urlSection.setLabelsVisible(b);
			parentDomainSection.setLabelsVisible(b);
			ipSection.setLabelsVisible(b);
			pageSizeSection.setLabelsVisible(b);
			titleSection.setLabelsVisible(b);
			metaKeywordsSection.setLabelsVisible(b);
			metaAuthorSection.setLabelsVisible(b);
			metaDescSection.setLabelsVisible(b);

			metaRobotsSection.setLabelsVisible(b);
			countSection.setLabelsVisible(b);
			nofollowSection.setLabelsVisible(b);
			pagerankSection.setLabelsVisible(b);
			alexaSection.setLabelsVisible(b);

		}

		/**
		 * True shows the "nothing selected" text and false the "no analysis yet" text; the label
		 * sits in primaryEmptyPanel.
		 */
		public void setPrimaryNoSelectionText(boolean primaryEmpty)
		{
			if (primaryEmpty)
			{
				primaryNoSelectionLabel.setText(
					"<html>"
					+
					Messages.get(AbstractApplication.GetResourceBundle(), 
						"kw.analysis.noselection1")
					+ "</html>");
			}
			else
			{
				primaryNoSelectionLabel.setText(
					"<html>"
					+ Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.noupdate")
					+ "</html>");
			}

		}

		public void setSecondaryNoSelectionText(boolean secondaryEmpty)
		{
			if (secondaryEmpty)
			{
				secondaryNoSelectionLabel.setText(
					"<html>"
					+
					Messages.get(AbstractApplication.GetResourceBundle(), 
						"kw.analysis.noselection2")
					+ "</html>");
			}
			else
			{
				secondaryNoSelectionLabel.setText(
					"<html>"
					+ Messages.get(AbstractApplication.GetResourceBundle(), "kw.analysis.noupdate")
					+ "</html>");
			}

		}

		/* creeaza panourile cu detaliile analizei */
		public void createAnalysisPanels()
		{
			// Builds, for each side, a white message panel and a details panel. The details panel
			// stacks a top box with URL, domain, IP, links, nofollow and ranks, then the page
			// size, title and meta sections, then a filler that takes the spare height.
			primaryEmptyPanel = new JPanel(new BorderLayout());
			secondaryEmptyPanel = new JPanel(new BorderLayout());

			primaryEmptyPanel.setBackground(Color.WHITE);
			secondaryEmptyPanel.setBackground(Color.WHITE);

			primaryNoSelectionLabel = new AnalysisPanel.ExtendedLabel(
				Messages.get(AbstractApplication.GetResourceBundle(), 
					"kw.analysis.noselection1"));

			primaryEmptyPanel.add(primaryNoSelectionLabel, BorderLayout.NORTH);

			secondaryNoSelectionLabel = new AnalysisPanel.ExtendedLabel(Messages.get(AbstractApplication.GetResourceBundle(), 
				"kw.analysis.noselection2"));
			secondaryEmptyPanel.add(secondaryNoSelectionLabel, BorderLayout.NORTH);

			// panourile cu continut

			primaryDetailsPanel = new VerticalScrollablePanel(new GridBagLayout());
			primaryDetailsPanel.setBackground(Color.WHITE);
			secondaryDetailsPanel = new VerticalScrollablePanel(new GridBagLayout());
			secondaryDetailsPanel.setBackground(Color.WHITE);

			JPanel primaryTopPanel = new JPanel(new GridBagLayout());
			JPanel secondaryTopPanel = new JPanel(new GridBagLayout());

			primaryTopPanel.setBackground(Color.WHITE);
			secondaryTopPanel.setBackground(Color.WHITE);

			// constrangeri pentru panourile de sus
			GridBagConstraints primaryTopPanelConstraints = new GridBagConstraints();
			primaryTopPanelConstraints.gridx = 0;
			primaryTopPanelConstraints.gridy = 0;
			primaryTopPanelConstraints.anchor = GridBagConstraints.WEST;
			primaryTopPanelConstraints.weightx = 1.0;
			primaryTopPanelConstraints.weighty = 1.0;
			primaryTopPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
			primaryTopPanelConstraints.insets = new Insets(0, 3, 3, 3);

			// constrangeri pentru panourile de detalii
			GridBagConstraints secondaryTopPanelConstraints = new GridBagConstraints();
			secondaryTopPanelConstraints.gridx = 0;
			secondaryTopPanelConstraints.gridy = 0;
			secondaryTopPanelConstraints.anchor = GridBagConstraints.WEST;
			secondaryTopPanelConstraints.weightx = 1.0;
			secondaryTopPanelConstraints.weighty = 1.0;
			secondaryTopPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
			secondaryTopPanelConstraints.insets = new Insets(0, 3, 3, 3);

			// url
			urlSection =
				new AnalysisPanel.AnalysisSection("kw.analysis.url", true,
						   primaryTopPanel, secondaryTopPanel);

			// Both top boxes reuse primaryTopPanelConstraints, so each section lands on the same
			// row on both sides.
			primaryTopPanel.add(urlSection.getTopPanel(), primaryTopPanelConstraints);
			secondaryTopPanel
			.add(urlSection.getBottomPanel(), primaryTopPanelConstraints);

			// The row is advanced after each section so the sections stack vertically.
			primaryTopPanelConstraints.gridy++;

			// domeniul
			parentDomainSection =
				new AnalysisPanel.AnalysisSection("kw.analysis.parentdomain", true,
									    primaryTopPanel, secondaryTopPanel);

			primaryTopPanel.add(parentDomainSection.getTopPanel(),
					    primaryTopPanelConstraints);
			secondaryTopPanel
			.add(parentDomainSection.getBottomPanel(), primaryTopPanelConstraints);

			primaryTopPanelConstraints.gridy++;

			// ip
			ipSection =
				new AnalysisPanel.AnalysisSection("kw.analysis.ip", true,
							   primaryTopPanel, secondaryTopPanel);

			primaryTopPanel.add(ipSection.getTopPanel(), primaryTopPanelConstraints);
			secondaryTopPanel.add(
				ipSection.getBottomPanel(),
				primaryTopPanelConstraints);

			primaryTopPanelConstraints.gridy++;

			// numarul de linkuri
			countSection =
				new AnalysisPanel.AnalysisSection("kw.analysis.count", true,
							   primaryTopPanel, secondaryTopPanel);

			primaryTopPanel.add(countSection.getTopPanel(), primaryTopPanelConstraints);
			secondaryTopPanel
			.add(countSection.getBottomPanel(), primaryTopPanelConstraints);

			primaryTopPanelConstraints.gridy++;
			nofollowSection =
				new AnalysisPanel.AnalysisSection("kw.analysis.nofollow", true,
							   primaryTopPanel, secondaryTopPanel);

			primaryTopPanel.add(nofollowSection.getTopPanel(),
					    primaryTopPanelConstraints);
			secondaryTopPanel.add(nofollowSection.getBottomPanel(),
					      primaryTopPanelConstraints);

			primaryTopPanelConstraints.gridy++;

			pagerankSection =
				new AnalysisPanel.AnalysisSection("kw.analysis.pagerank", true,
							   primaryTopPanel, secondaryTopPanel);

			primaryTopPanel.add(pagerankSection.getTopPanel(),
					    primaryTopPanelConstraints);
			secondaryTopPanel.add(pagerankSection.getBottomPanel(),
					      primaryTopPanelConstraints);

			primaryTopPanelConstraints.gridy++;

			alexaSection =
				new AnalysisPanel.AnalysisSection("kw.analysis.alexarank", true,
							   primaryTopPanel, secondaryTopPanel);

			primaryTopPanel.add(alexaSection.getTopPanel(),
					    primaryTopPanelConstraints);
			secondaryTopPanel.add(alexaSection.getBottomPanel(),
					      primaryTopPanelConstraints);

			primaryTopPanelConstraints.gridy++;

			// borduri
			TitledBorder topBorder = BorderFactory
						 .createTitledBorder(Messages.get(AbstractApplication
										.GetResourceBundle(), "project.general.info"));

			Font f = topBorder.getTitleFont();
			topBorder.setTitleFont(
				new Font(f.getName(), Font.BOLD, f.getSize() + 1));

			primaryTopPanel.setBorder(topBorder);

			topBorder = BorderFactory
				    .createTitledBorder(Messages.get(
								AbstractApplication.GetResourceBundle(), "project.general.info"));

			f = topBorder.getTitleFont();
			topBorder.setTitleFont(new Font(f.getName(), Font.BOLD, f.getSize() + 1));

			secondaryTopPanel.setBorder(topBorder);

			primaryDetailsPanel.add(primaryTopPanel, secondaryTopPanelConstraints);
			secondaryDetailsPanel.add(secondaryTopPanel, secondaryTopPanelConstraints);

			// urmeaza restul panourilor

			secondaryTopPanelConstraints.gridy++;

			pageSizeSection =
				new AnalysisPanel.AnalysisSection("kw.analysis.pagesize", false,
							   primaryDetailsPanel, secondaryDetailsPanel);

			primaryDetailsPanel.add(pageSizeSection.getTopPanel(),
						secondaryTopPanelConstraints);

			secondaryDetailsPanel.add(pageSizeSection.getBottomPanel(),
						  secondaryTopPanelConstraints);

			secondaryTopPanelConstraints.gridy++;

			titleSection =
				new AnalysisPanel.AnalysisSection("kw.analysis.title", false,
									    primaryDetailsPanel, secondaryDetailsPanel);

			primaryDetailsPanel.add(titleSection.getTopPanel(),
						secondaryTopPanelConstraints);

			secondaryDetailsPanel.add(titleSection.getBottomPanel(),
						  secondaryTopPanelConstraints);
			
			secondaryTopPanelConstraints.gridy++;
			
			metaKeywordsSection =
				new AnalysisPanel.AnalysisSection("kw.analysis.mkeywords", false,
								primaryDetailsPanel, secondaryDetailsPanel);

			primaryDetailsPanel.add(metaKeywordsSection.getTopPanel(),
						secondaryTopPanelConstraints);

			secondaryDetailsPanel.add(metaKeywordsSection.getBottomPanel(),
						  secondaryTopPanelConstraints);
			
			secondaryTopPanelConstraints.gridy++;

			metaAuthorSection =
				new AnalysisPanel.AnalysisSection("kw.analysis.mauthor", false,
									    primaryDetailsPanel, secondaryDetailsPanel);

			primaryDetailsPanel.add(metaAuthorSection.getTopPanel(),
						secondaryTopPanelConstraints);

			secondaryDetailsPanel.add(metaAuthorSection.getBottomPanel(),
						  secondaryTopPanelConstraints);
			
			secondaryTopPanelConstraints.gridy++;
			
			metaDescSection =
				new AnalysisPanel.AnalysisSection("kw.analysis.mdesc", false,
							   primaryDetailsPanel, secondaryDetailsPanel);

			primaryDetailsPanel.add(metaDescSection.getTopPanel(),
					    secondaryTopPanelConstraints);
			secondaryDetailsPanel.add(metaDescSection.getBottomPanel(),
					  secondaryTopPanelConstraints);
			
			secondaryTopPanelConstraints.gridy++;

			metaRobotsSection =
				new AnalysisPanel.AnalysisSection("kw.analysis.mrobots", false,
							   primaryDetailsPanel, secondaryDetailsPanel);

			primaryDetailsPanel.add(metaRobotsSection.getTopPanel(),
					    secondaryTopPanelConstraints);

			secondaryDetailsPanel.add(metaRobotsSection.getBottomPanel(),
						  secondaryTopPanelConstraints);

			// spatiu gol care ocupa restul inaltimii
			secondaryTopPanelConstraints.gridy++;
			// The filler gets all the extra vertical weight, keeping the sections pinned to the
			// top when the panel is taller than its content.
			secondaryTopPanelConstraints.weighty = 1.0d;
			secondaryTopPanelConstraints.fill = GridBagConstraints.VERTICAL;

			JPanel primaryExtraStrut = new JPanel();
			JPanel secondaryExtraStrut = new JPanel();

			primaryExtraStrut.setBackground(Color.WHITE);
			secondaryExtraStrut.setBackground(Color.WHITE);

			primaryDetailsPanel.add(primaryExtraStrut, secondaryTopPanelConstraints);
			secondaryDetailsPanel.add(secondaryExtraStrut, secondaryTopPanelConstraints);
		}

	}

	/**
	 * Range 1 to max in steps of 1, starting at 1; the preferred size is smaller in small layouts.
	 */
	static class DoubleSpinner extends JSpinner
	{
		public DoubleSpinner(double max)
		{
			super(new SpinnerNumberModel(1.0d, 1.0d, max, 1.0d));

			if (DisplayUtil.isSmallLayout())
			{
				setPreferredSize(new Dimension(50, 20));
			}
			else
			{
				setPreferredSize(new Dimension(60, 25));
			}

		}

	};

	/**
	 * Integer spinner from 1 to max, 10 by default; the preferred size follows the layout size.
	 */
	static class CustomSpinner extends JSpinner
	{
		public CustomSpinner()
		{
			this(10);
		}

		public CustomSpinner(int max)
		{
			super(new SpinnerNumberModel(1, 1, max, 1));

			if (DisplayUtil.isSmallLayout())
			{
				setPreferredSize(new Dimension(40, 20));
			}
			else
			{
				setPreferredSize(new Dimension(50, 25));
			}
		}
	}

	/* sortare la click pe header */
	class HeaderClickListener extends MouseAdapter
	{
		/**
		 * Sorts the clicked column by rebuilding the model from its full phrase list, so the
		 * filter runs again as well. Clicks on column 0 are ignored.
		 */
		private ColumnComparator comparator;
		private JTable table;

		public HeaderClickListener(ColumnComparator comparator, JTable table)
		{
			this.comparator = comparator;
			this.table = table;
		}

		@Override
		public void mouseClicked(MouseEvent e)
		{
			JTable headerTable = ((JTableHeader) e.getSource()).getTable();
			int column = headerTable.columnAtPoint(e.getPoint());
			if (column == 0)
			{
				return;
			}
			comparator.sortBy(column);
			headerTable.getTableHeader().repaint();
			PhrasesTableModel model = (PhrasesTableModel) table.getModel();
			setTableModelSafely(table, new PhrasesTableModel(model.mPhrases, comparator));
		}
	}

	/**
	 * Draws the header with the platform header border and shows the ascending or descending icon
	 * only on the comparator's sort column.
	 */
	static class HeaderRenderer extends DefaultTableCellRenderer
	{
		private ColumnComparator mComparator;

		public HeaderRenderer(ColumnComparator mComparator)
		{
			this.mComparator = mComparator;
			setHorizontalAlignment(JLabel.CENTER);
			setHorizontalTextPosition(JLabel.LEFT);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
							       boolean hasFocus, int row, int column)
		{
			if (table != null)
			{
				JTableHeader header = table.getTableHeader();
				if (header != null)
				{
					header.setMinimumSize(new Dimension(1, 20));
					setForeground(header.getForeground());
					setBackground(header.getBackground());
					Font font = header.getFont();
					// sageata doar pe coloana sortata
					if (column != mComparator.getSortColumn())
					{
						setIcon(null);
					}
					else
					{
						setIcon(mComparator.isAscending() ? AbstractUserInterface.getAscendingIcon()
							: AbstractUserInterface.getDescendingIcon());
					}
					setFont(font);
				}
			}
			setText(value == null ? "" : value.toString());
			setBorder(UIManager.getBorder("TableHeader.cellBorder"));
			return this;
		}
	}

	/**
	 * Compares phrases alphabetically ignoring case, and occurrences, density and prominence with
	 * the second entry first. Ascending order therefore lists the largest values first:
	 * occurrences 5 and 3 give 3 - 5 = -2, so 5 comes first.
	 */
	static class PhraseComparator extends ColumnComparator
	{
		@Override
		protected int compareColumn(Object first, Object second, int column, boolean ascending)
		{
			WordCountEntry entry1 = (WordCountEntry) first;
			WordCountEntry entry2 = (WordCountEntry) second;
			int result = 0;
			switch (column)
			{
			case 1:
				result = entry1.getPhrase().compareToIgnoreCase(entry2.getPhrase());
				break;
			case 2:
				result = entry2.getOccurrences() - entry1.getOccurrences();
				break;
			case 3:
			{
				double diff = entry2.getDensity() - entry1.getDensity();
				// The density difference is reduced to -1, 0 or 1 because a fractional gap such as
				// 0.004 would truncate to 0 when cast to int.
				result = diff == 0.0 ? 0 : diff > 0.0 ? 1 : -1;
				break;
			}
			case 4:
				result = entry2.getProminence() - entry1.getProminence();
				break;
			default:
				break;
			}
			return ascending ? result : -result;
		}
	}

	/**
	 * Ignores Swing's selection colors by passing false to the parent renderer; selection shows
	 * only as the icon in column 0, and backgrounds follow the change status.
	 */
	class CellRenderer extends DefaultTableCellRenderer
	{
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
							       boolean hasFocus, int row, int column)
		{
			Component component = super.getTableCellRendererComponent(table, value, false, hasFocus, row, column);
			if (value == null)
			{
				return component;
			}
			WordCountEntry entry = (WordCountEntry) value;
			setIcon(null);
			switch (column)
			{
			case 0:
				setText("");
				if (isSelected)
				{
					setIcon(com.evdevel.ui.util.ButtonIcons.SELECTED_ROW);
				}
				else
				{
					setIcon(null);
				}
				break;
			case 1:
			{
				setForeground(Color.BLACK);
				Color color = entry.getHighlightColor();
				if (color != null)
				{
					setText("<html><b><font color=\"" + UrlUtils.toHtmlColor(color) + "\">" + entry.getPhrase()
						+ "</font></b></html>");
				}
				else
				{
					setText(entry.getPhrase());
				}
				setHorizontalAlignment(JLabel.LEFT);
				setToolTipText(entry.getPhrase());
				break;
			}
			case 2:
				setText("" + entry.getOccurrences());
				setForeground(Color.BLACK);
				setHorizontalAlignment(JLabel.RIGHT);
				setToolTipText(null);
				break;
			case 3:
				if (!entry.isOriginal())
				{
					setText(densityFormat.format(entry.getDensity() * 100.0));
				}
				else
				{
					setText(Messages.get(AbstractApplication.GetResourceBundle(), "n.a"));
				}
				// culoarea dupa pragurile de densitate
				if (entry.isOriginal())
				{
					setForeground(table.getForeground());
				}
				else if (entry.getDensity() * 100.0 > getMaxDensity())
				{
					setForeground(tooMuchColor);
				}
				else if (entry.getDensity() * 100.0 < getMinDensity())
				{
					setForeground(table.getForeground());
				}
				else
				{
					setForeground(optimalColor);
				}
				setHorizontalAlignment(JLabel.RIGHT);
				setToolTipText(null);
				break;
			case 4:
				if (!entry.isOriginal())
				{
					setText(entry.getProminence() + "%");
				}
				else
				{
					setText(Messages.get(AbstractApplication.GetResourceBundle(), "n.a"));
				}
				setForeground(table.getForeground());
				setHorizontalAlignment(JLabel.RIGHT);
				setToolTipText(null);
				break;
			default:
				break;
			}
			// Status 1 means changed, 2 added and 3 removed; 0 and any other value give white, and
			// column 0 is always white.
			int status = entry.getChangeStatus();
			if (column != 0)
			{
				switch (status)
				{
				case 0:
					setBackground(Color.WHITE);
					break;
				case 1:
					setBackground(colorChanged);
					break;
				case 2:
					setBackground(colorAdded);
					break;
				case 3:
					setBackground(colorRemoved);
					break;
				default:
					setBackground(Color.WHITE);
					break;
				}
			}
			else
			{
				setBackground(Color.WHITE);
			}
			return component;
		}
	}

	/**
	 * Modelul tabelului de fraze
	**/

	class PhrasesTableModel extends AbstractTableModel
	{
		/**
		 * Keeps the full phrase list and the filtered, sorted list shown as rows; row indexes
		 * always refer to the filtered list.
		 */
		private ArrayList mPhrases = new ArrayList();
		private ArrayList mDisplayPhrases = new ArrayList();

		/**
		 * A null list leaves the model empty and skips filtering, so a null comparator is never
		 * used.
		 */
		public PhrasesTableModel(ArrayList phrases, Comparator comparator)
		{
			if (phrases != null)
			{
				mPhrases.addAll(phrases);
				FilterPhrases(comparator);
			}
		}

		/**
		 * Returns the model's own unfiltered list, not a copy.
		 */
		public ArrayList GetAllData()
		{
			return mPhrases;
		}

		/* returneaza lista filtrata */
		public ArrayList GetDisplayData()
		{
			return mDisplayPhrases;
		}

		/** filtrez si sortez */
		public void FilterPhrases(Comparator comparator)
		{

			// Rebuilds the visible rows from the full list through the report's display filter,
			// then sorts them; the filter reads the live combo, text and keyword-list state at the
			// moment of the call.
			mDisplayPhrases.clear();

			for (int i = 0; i < mPhrases.size(); i++)
			{
				WordCountEntry wce = (WordCountEntry) mPhrases.get(i);

				if (!matchesDisplayFilter(wce))
				{
					continue;
				}
				mDisplayPhrases.add(wce);
			}
			Collections.sort(mDisplayPhrases, comparator);
		}

		public WordCountEntry GetPhraseAt(int row)
		{
			return (WordCountEntry) mDisplayPhrases.get(row);
		}

		public int getRowCount()
		{
			return mDisplayPhrases.size();
		}

		public int getColumnCount()
		{
			return columnNames.length;
		}

		/* toate coloanele primesc intrarea, renderer-ul alege ce afiseaza */
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			// Every column receives the whole entry, and CellRenderer picks what to draw from the
			// column index.
			return (WordCountEntry) mDisplayPhrases.get(rowIndex);
		}

		/**
		 * Every column reports the entry class, so the renderer registered for that class in
		 * CreatePhrasesTable draws all cells.
		 */
		@Override
		public Class getColumnClass(int columnIndex)
		{
			switch (columnIndex)
			{
			default:
				return WordCountEntry.ENTRY_CLASS;
			}

		}

		@Override
		public String getColumnName(int columnIndex)
		{
			return columnNames[columnIndex];
		}

	}

	/**
	 * Panoul de input cu arborele de siteuri
	**/

	class KeywordInputPanel2 extends AbstractUITreeInputPanel implements InputPanelListener
	{
		/**
		 * Marks which tree this is; it decides the panel name, the useTargetSites value set on
		 * reload and how inputChanged behaves.
		 */
		private boolean primary;

		private boolean ignoreSelection = false;

		/**
		 * Passes input type 1 to the shared tree panel and sets the text shown when no targets are
		 * available.
		 */
		public KeywordInputPanel2(ReportPanel report, boolean primary)
		{
			super(report, 1);

			this.primary = primary;
			setEmptyText(Messages.get(AbstractApplication.GetResourceBundle(), 
				"targets.not.available"));
		}

		@Override
		public void loadFilter(DataFilterSetting setting)
		{
		}

		@Override
		public void saveFilter(DataFilterSetting setting)
		{
		}

		@Override
		public String getHeaderText()
		{
			return null;
		}

		public void ignoreSelection()
		{
			ignoreSelection = true;
		}

		@Override
		public String getPanelName()
		{
			return "KeywordAnalyzerInputPanel" + (primary ? "1" : "2");
		}

		@Override
		public AbstractResultSet getResultSet()
		{
			return null;
		}

		/* grupul selectat; pentru o pagina se creeaza un grup doar cu ea */
		public PageGroup getSelectedGroup()
		{

			// Returns the selected group as it is. A selected page is wrapped in a new group with
			// only that page, copying the parent's domain, id and properties.
			TreePath sel = getTree().getSelectionPath();

			if (sel == null)
			{
				return null;
			}
			PageGroup toReturn = null;
			UITreeNode node = (UITreeNode) sel.getLastPathComponent();
			if (node.getUserObject() instanceof PageGroup)
			{
				toReturn = (PageGroup) node.getUserObject();
			}
			else
			{
				ArrayList pages = new ArrayList();
				pages.add(node.getUserObject());
				PageGroup parent = (PageGroup) ((UITreeNode) sel
						   .getParentPath().getLastPathComponent()).getUserObject();
				toReturn = new PageGroup(parent.getDomain(), parent
							 .getDomainId(), pages, parent.getProperties());
			}
			return toReturn;
		}

		/**
		 * Fetches the websites on the calling thread, then rebuilds the tree on the event dispatch
		 * thread with the tree disabled. It keeps the selection by domain and path unless told to
		 * ignore it, otherwise selects the first row, and fires a selection change at the end.
		 */
		@Override
		public void reload()
		{

			if (primary)
			{
				useTargetSites = true;
			}
			else
			{
				useTargetSites = false;
			}

			// The fetch overwrites the shared websites field, which the "update all" and "import
			// all" actions then use.
			websites =
				KeywordAnalyzerReport.this.getUserInterface().GetWebsites(this);

			setTreeEnabled(false);

			SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
				
						String selectedDomain = null;
						String selectedPage = null;

						TreePath sel =
							getTree().getSelectionPath();

						// retin selectia curenta
						if ((sel != null)
						    && !ignoreSelection)
						{
							UITreeNode node =
								(UITreeNode) sel
								.getLastPathComponent();

							if (node.getUserObject() instanceof PageGroup)
							{
								PageGroup pg =
									(PageGroup) node
									.getUserObject();
								selectedDomain =
									pg.getDomain();

								Page lP =
									(Page) pg
									.getPages()
									.get(0);
								selectedPage =
									lP
									.getPath();
							}
							else if (node.getUserObject() instanceof Page)
							{
								selectedPage =
									((Page) node
									 .getUserObject())
									.getPath();
								node =
									(UITreeNode)
									sel
									.getParentPath()
									.getLastPathComponent();
								selectedDomain =
									((PageGroup) node
									 .getUserObject())
									.getDomain();
							}

						}

						// Clearing the tree also resets this side's dates, so the page picked
						// afterwards is reloaded from storage.
						clearTree();
						if (primary)
						{
							outputPanel
							.resetPrimaryDates();
						}
						else
						{
							outputPanel
							.resetSecondaryDates();

						}
						for (int i = 0; i < websites.length; i++)
						{
							addGroup(
								websites[i],
								websites[i]
								.getPages(),
								websites[i]
								.getProperties());
						}
						expandAll();

						// refac selectia, altfel selectez primul rand
						if ((sel != null)
						    && !ignoreSelection)
						{
							selectPage(
								selectedDomain,
								selectedPage);
						}
						else
						{
							try
							{
								// getPathForRow is wrapped because an empty tree may throw here;
								// sel then stays null and nothing is selected.
								sel =
									getTree()
									.getPathForRow(0);
							}
							catch (Throwable t)
							{
							}

							if (sel != null)
							{
								UITreeNode node =
									(UITreeNode) sel
									.getLastPathComponent();

								if (node.getUserObject() instanceof PageGroup)
								{
									PageGroup pg =
										(PageGroup) node
										.getUserObject();
									selectedDomain =
										pg.getDomain();

									Page lP =
										(Page) pg
										.getPages()
										.get(0);
									selectedPage =
										lP
										.getPath();
								}
								else if (node
									 .getUserObject() instanceof Page)
								{
									selectedPage =
										((Page) node
										 .getUserObject())
										.getPath();
									node =
										(UITreeNode)
										sel
										.getParentPath()
										.getLastPathComponent();
									selectedDomain =
										((PageGroup) node
										 .getUserObject())
										.getDomain();
								}

								selectPage(
									selectedDomain,
									selectedPage);
							}
						}
                                                
						setTreeEnabled(true);
						fireSelectionChanged();

					}
				});
                
		}

		@Override
		public int getWebsiteIndex()
		{
			return -1;
		}

		@Override
		public int getInputType()
		{
			return 1;
		}

		@Override
		public JulianDay getStartDate()
		{

			return null;
		}

		@Override
		public JulianDay getEndDate()
		{
			return null;
		}

		@Override
		public void clearInput()
		{
		}

		public void inputUpdated()
		{
		}

		/**
		 * Changes reported to the primary tree stop here. For the secondary tree, the
		 * useTargetSites value left by the last reload decides whether the change goes to the
		 * output panel or re-analyzes this panel.
		 */
		public void inputChanged(InputChangedEvent evt)
		{
			if (primary)
			{

				return;
			}

			if (!useTargetSites)
			{
				outputPanel.inputChanged(evt);
			}
			else
			{
				KeywordAnalyzerReport.this.analyzePanel(this);
			}
		}
		

	}
}
