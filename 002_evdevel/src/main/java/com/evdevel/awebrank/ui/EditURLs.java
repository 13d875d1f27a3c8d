/*
 * Builds and runs a Swing editor for a project's domains, where each domain carries pages,
 * aliases, a color, a display index and a stop-if-found flag. The constructors copy every incoming
 * DomainValue into domainsByName, keyed by domain name, and leave the caller's list alone until
 * saveChanges. Every edit changes that map: adding from the text field, importing from a text file
 * or a domain source, renaming, removing, reordering, recoloring, editing pages. refreshTable then
 * sorts the map's values with sortComparator and passes them to a tree-table model, whose
 * top-level rows are DomainEntry wrappers and whose children are DomainPage objects.
 * createMainPanel must run before the actions, because it creates the table, model, buttons, URL
 * field and color combo. saveChanges writes the map back into the caller's list and stores column
 * widths, sort, color choice and expand state, either in the preferences map or, when that map is
 * null, in project storage.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.DomainsResultSet;
import com.evdevel.awebrank.db.PageRank;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.reports.ChangePanel;
import com.evdevel.project.ProjectStorage2;
import com.evdevel.ui.ContextHelpProvider;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.treetable.JTreeTable;
import com.evdevel.ui.treetable.TreeTableBaseModel;
import com.evdevel.ui.treetable.TreeTableModel;
import com.evdevel.util.ColorComboBox;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.Messages;
import com.evdevel.util.UrlParser;
import com.evdevel.util.UrlUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import org.jfree.ui.ExtensionFileFilter;

/**
 * Provides the domain editor's panel and its state, and supplies context help topics through
 * GetContextHelp.
 */
public class EditURLs implements ContextHelpProvider
{
	/**
	 * Filled only by saveChanges when a preferences map is in use, from the index aliases dialog
	 * if one was opened.
	 */
	private ArrayList indexAliases;
	/** localized text strings */
	private static final ResourceBundle resourceBundle = Application.GetResourceBundle();
	/**
	 * Set by the four-argument constructor and copied into the URL field at the end of
	 * createMainPanel.
	 */
	private String initialText;
	private JTextField urlField;
	private DomainsJTreeTable domainsTable;
	/**
	 * Loaded lazily by isExistingDomain from the project the first time it is needed, then reused.
	 */
	private DomainsResultSet domainsResultSet;
	/**
	 * Stays null until createMainPanel runs, and refreshTable returns early while it is null.
	 */
	private DomainsTreeTableModel treeModel;
	
	/**
	 * Created lazily, either by isIndexPage to read the index alias list or by showIndexAliases to
	 * show it. Either way, saveChanges only consults it when it exists.
	 */
	private IndexAliasesDialog indexAliasesDialog;
	private PageComparator pageComparator;
	/**
	 * The caller's own list; saveChanges clears and refills it in place, so the caller sees the
	 * edited domains through the same reference.
	 */
	private AbstractList originalDomains;
	
	/**
	 * Working copies of the domains keyed by domain name string; every edit operates on this map,
	 * and replaceDomains and importDomains rebuild it wholesale.
	 */
	private HashMap domainsByName;

	private Action updateAliasesAction;
	private Action updatePagesAction;
	private Action chooseColorAction;
	private Action collapseAllAction;
	private Action expandAllAction;

	/**
	 * Stored as "1"/"0", marking whether the tree should be re-expanded after each refresh.
	 */
	private static final String EXPANDED_TREE_KEY = "expandedcollapsedurltree";

	/**
	 * Being false, every "enabled && !DISABLED_FLAG" expression reduces to enabled.
	 */
	private static final boolean DISABLED_FLAG = false;
	private JButton colorButton;
	private JButton pagesButton;
	private JButton aliasesButton;

	private JButton indexAliasesButton;
	private JButton removeButton;
	private JButton renameButton;
	private JButton importButton;
	private JButton exportButton;
	private JButton moveUpButton;

	private JButton moveDownButton;
	private JButton moveTopButton;
	private JButton moveBottomButton;
	/**
	 * Receives the result of the index aliases dialog's Finish call in saveChanges, only when no
	 * preferences map is in use.
	 */
	private boolean indexAliasesChanged = false;

	private ColorComboBox colorCombo;

	private static final String COLOR_KEY = "URLColor";
	
	/**
	 * Orders domains for both the table and the export file; only when its sort column is 0 are
	 * the move buttons enabled.
	 */
	private DomainComparator sortComparator = new DomainComparator();
	/**
	 * Column widths are applied once, on the first refreshTable after the table exists, then this
	 * flag is cleared.
	 */
	private boolean defaultWidthsPending = true;
	private Project project;
	/**
	 * When non-null, settings are stored here as strings; when null, the project's storage is used
	 * instead.
	 */
	private HashMap preferences;
	/**
	 * When false, the add, rename and import buttons, the URL label, field, panel and color combo
	 * are hidden.
	 */
	private boolean editable;

	/**
	 * When false, the color, pages and aliases buttons stay disabled for a selected domain that
	 * already exists in the project's domain result set.
	 */
	private boolean allowDomainEdit;
	/**
	 * Set by saveChanges from computeNewPages, so it stays null before the first save or when
	 * nothing was added.
	 */
	private ArrayList newPages;
	private JDialog dialog;
	
	/**
	 * Combined with a column position, e.g. "urls.w1" for the second column, giving one width
	 * entry per column.
	 */
	public static final String WIDTH_KEY_PREFIX = "urls.w";
	public static final String SORT_CRITERIA_KEY	= "urls.crit";
	public static final String SORT_ORDER_KEY	= "urls.order";

	/**
	 * Captured in createMainPanel so saveChanges can tell whether the user changed the sort column
	 * or direction.
	 */
	private int initialSortColumn;

	private boolean initialSortAscending;

	private static final String movingDisabledTooltip = Messages.get(resourceBundle, "tooltip.movingdisabled");

	/**
	 * Model column order used throughout: 0 index, 1 domain or page name as the tree, 2
	 * stop-if-found check box, 3 page rank.
	 */
	private static final String[] columnNames = 
	{
		Messages.get(resourceBundle, "help.index"), 
		Messages.get(resourceBundle, "cr.url"), 
		Messages.get(resourceBundle, "url.stopiffound"),
		Messages.get(resourceBundle, "kw.analysis.pagerank")
	};
	
	/**
	 * Column 1 is typed TreeTableModel.class, marking it as the tree column; the other types match
	 * what getValueAt and the renderers handle.
	 */
	private static final Class[] columnClasses =
	{
		Integer.class, 
		TreeTableModel.class, 
		String.class, 
		Integer.class
	};

	/** last import path register key */
	private static final String LAST_IMPORT_PATH_KEY = "EditQueries.ImportURLsFromFileAction.kImportLastPath";
	/**
	 * Default starting folder for the import file chooser when no last import path is stored.
	 */
	private final String userHome = System.getProperty("user.home");

	/**
	 * Uses the shared new-project preferences and turns on both editing and domain editing.
	 */
	public EditURLs (Project project, ArrayList domains, JDialog ownerFrame)
		{ this (project, domains, NewProjectDialog.getPreferences (), true, true, ownerFrame); }
		
	/**
	 * Only records settings and copies domains; no Swing components exist yet, so createMainPanel
	 * has to be called before any action or refresh.
	 */
	public EditURLs (
		Project project, 
		ArrayList domains, 
		HashMap preferences, 
		boolean editable,
		boolean allowDomainEdit,
		JDialog dialog)
	{
		// clear the border of the shared stop-if-found panel
		sharedPanel.setBorder(null);
		
		this.dialog = dialog;
		this.editable = editable;
		this.allowDomainEdit = allowDomainEdit;
		this.preferences = preferences;
		this.project = project;
		domainsByName = new HashMap();
		originalDomains = domains;
		indexAliases = new ArrayList();
		
		// Each domain is rebuilt through DomainValue's copying constructor, so edits change the
		// copies rather than the objects in the caller's list.
		for (DomainValue value : (AbstractList<DomainValue>) originalDomains)
		{
			DomainValue copy = new DomainValue(value);
			domainsByName.put(value.GetDomain(), copy);
		}
	} 

	/**
	 * Same as the three-argument form, plus a URL that createMainPanel places into the text field.
	 */
	public EditURLs (Project project, ArrayList domains, String url, JDialog ownerFrame)
	{
		this (project, domains, ownerFrame);
		initialText = url;
	}

	/** focus the URL text field if visible */
	public void focusUrlField ()
	{
		// give focus to url text field
		if (urlField != null)
			urlField.grabFocus();
	}
	
	/** 
		return the index aliases collected from the index aliases dialog
		when the changes are saved to preferences
	 */
	public ArrayList getIndexAliases() 
	{
		return indexAliases;
	}
	
	/** add a url to the domains */
	public void addUrl(String url)
	{
		// A URL containing a space is dropped without any message.
		if (url.indexOf(" ") != -1)
			return;
			
		Color color = null;
			
		// findDomain matches the exact key first, then any domain's alias, then retries with only
		// the domain part of the URL.
		String domain = findDomain(url);
		
		if (domain != null)
		{
			DomainValue value = (DomainValue) domainsByName .get(domain);
			// resolveDomain can return the domain part of the URL without checking the map when
			// that part is as long as the input, so this lookup can miss; in that case a new black
			// domain is created from the URL's page path and default alias.
			if (value == null)
			{
				String cPage = UrlUtils.getPagePath(url, domain);
				String alias = UrlUtils.getDefaultAlias(domain);

				value = createDomain(domain, cPage, alias, Color.BLACK);
				domainsByName.put(value.GetDomain(), value);
			}
			else
			{
				value = (DomainValue) domainsByName.get(domain);
				
				// normalize
				String normalized = normalizeUrl(url);
				
				String newPageName = null;
				
				try
				{
					UrlParser parser = new UrlParser(normalized);
					newPageName = parser.getPage();
				}
				catch (MalformedURLException ex)
				{
				}
				
				if (newPageName != null)
					value.AddPage(new DomainPage(newPageName, value.GetStopIfFound(), value.GetId()));

			}
			return;
		}
		
		// With no domain resolved, one trailing slash is dropped and the lookup is tried again,
		// e.g. "example.com/shop/" becomes "example.com/shop".
		if (url.endsWith("/"))
		{
			url = url.substring(0, url.length() - 1);
			
			if ((domain = findDomain(url)) != null)
			{
				// The URL is exactly the domain, so there is no page or alias to add.
				if (domain.length() == url.length())
					return;
	
				DomainValue value = (DomainValue) domainsByName.get(domain);
	
				String defaultPage = UrlUtils.getPagePath(url, domain);
				
				if (defaultPage != null)
					value.AddPage(new DomainPage(defaultPage, value.GetStopIfFound(), value.GetId()));
				
				String defaultAlias = UrlUtils.getDefaultAlias(domain);
				
				if (defaultAlias != null)
					value.AddAlias(defaultAlias);
				
				return;
			}
		}
		
		// Nothing matched, so a brand-new domain is created with the combo's color and the next
		// free index; colorCombo exists only after createMainPanel.
		color = colorCombo.GetSelectedColor();

		DomainValue newValue = new DomainValue(url);
		newValue.SetColor(color);
		newValue.SetIndex(nextIndex());
		newValue.CreateDefaultAlias();
		newValue.CreateDefaultPage();
		domainsByName.put(newValue.GetDomain(), newValue);
	}
	

	/**
	Calculates the new pages added by the user using the URLs dialog.
	@return A collection of new DomainPages added by the user, or null if there are none
	*/
	private ArrayList computeNewPages ()
	{
		// Pages are compared by their toString text, so a page counts as new only if no original
		// domain had a page with the same text.
		HashSet oldPages = new HashSet();
	
		for (Object oldDomain : originalDomains)
			for (DomainPage oldPage : (ArrayList<DomainPage>) ((DomainValue)oldDomain).GetPages())
				oldPages.add(oldPage.toString());
	
		// Stays null rather than becoming an empty list when every current page already existed,
		// which is what getNewPages reports.
		ArrayList retval = null;
		
		for (Object newDomain : domainsByName .values ())
		{
			for (DomainPage page : (ArrayList<DomainPage>) ((DomainValue)newDomain).GetPages())
			{
				if (oldPages.contains(page.toString()))
					continue;
					
				if (retval == null)
					retval = new ArrayList();
					
				retval.add(page);
			}
		}
		
		return retval;
	}
	
	/**
	 * Returns the caller's list, which reflects edits only after saveChanges has refilled it.
	 */
	public AbstractList getDomainValues ()
		{ return originalDomains; }
	
	/**
		Returns the pages created by the user, as computed
		when the changes were saved.
	@return A collection of new pages created by the user, or null if there are none.
	*/
	public ArrayList getNewPages()
		{ return newPages; }
	
	/** save user changes */
	public void saveChanges()
	{
		// Text still sitting in the URL field is added first, but addPendingUrl only does so when
		// there are no domains yet.
		addPendingUrl();

		// do this before we replace originalDomains
		newPages = computeNewPages();

		// Clearing and refilling, instead of replacing the reference, keeps the caller's list
		// object current.
		originalDomains.clear();
		originalDomains.addAll(domainsByName.values());

		// Without a preferences map, the dialog's Finish result is remembered in
		// indexAliasesChanged; with one, the dialog's alias list is copied into indexAliases for
		// the caller.
		if (indexAliasesDialog != null) 
		{
			if (preferences == null)
				indexAliasesChanged = indexAliasesDialog.Finish();
			else
				indexAliases.addAll(indexAliasesDialog.GetIndexAliases());
		}

		if (preferences != null)
		{
			HashMap preferences = this.preferences;

			// Records one width per table column under WIDTH_KEY_PREFIX plus its position,
			// mirroring how refreshTable reads them back.
			for (int idx = 0; idx < domainsTable.getColumnCount(); idx ++)
			{
				TableColumn col = domainsTable.getColumnModel().getColumn(domainsTable.convertColumnIndexToModel(idx));
				preferences.put(WIDTH_KEY_PREFIX + idx, Integer.toString(col.getWidth(), 10));
			}

			preferences.put(SORT_CRITERIA_KEY, Integer.toString(sortComparator.getSortColumn(), 10));
			// Direction is saved as "1" for ascending and "0" for descending.
			preferences.put(SORT_ORDER_KEY, Integer.toString(sortComparator.isAscending() ? 1 : 0));
			preferences.put(COLOR_KEY, Integer.toString(colorCombo.GetSelectedIndex()));
			preferences.put(EXPANDED_TREE_KEY, Integer.toString(domainsTable.GetExpandColumnsStatus() ? 1 : 0));
		}
		else if (project != null)
		{
			try
			{
				ProjectStorage2 storage = project.GetProjectStorage();

				for (int idx = 0; idx < domainsTable.getColumnCount(); idx ++)
				{
					TableColumn col = domainsTable.getColumnModel().getColumn(domainsTable.convertColumnIndexToModel(idx));
					storage.putInt(WIDTH_KEY_PREFIX + idx, col.getWidth());
				}
	
				int sortCrit = sortComparator.getSortColumn();
				boolean sortAsc = sortComparator.isAscending();
				
				storage.putInt(SORT_CRITERIA_KEY, sortCrit);
				storage.putBoolean(SORT_ORDER_KEY, sortAsc);
				
				// Only a change of sort column or direction is reported to the project; widths,
				// color and expand state do not set this flag.
				boolean prefsChanged = 
					(sortCrit != initialSortColumn) || 
					(sortAsc != initialSortAscending);

				project.SetURLsPreferencesChanged(prefsChanged);

				storage.putInt(COLOR_KEY, colorCombo.GetSelectedIndex());
				storage.putString(EXPANDED_TREE_KEY, Integer.toString(domainsTable.GetExpandColumnsStatus() ? 1 : 0));
			}
			catch (Exception x)
			{
				// A storage failure is logged at INFO level; the domain list has already been
				// written back by this point.
				AbstractApplication.log(Level.INFO, x.getMessage(), x);
			}
		}
	}
	
	/** 
	 * returns true if index aliases for the current project
	 * were changed by the user
	 */
	public boolean isIndexAliasesChanged()
	{
		return indexAliasesChanged;
	}
	
	/** return changes map */
	public HashMap getDomains()
	{
		return domainsByName;
	}
	
	/** create url data from initial values */
	public void loadValues(Collection urls)
	{
		// An empty or null collection changes nothing.
		if (urls == null || urls.size() == 0)
			return;
	
		// read values
		DomainValue currentDomain = null;
		
		int index = 0;
	
		for (Object urlObject : urls)
		{
			// Non-string elements are skipped, and lines are not split into color tokens, so each
			// string is taken whole as a URL.
			if (! (urlObject instanceof String))
				continue;
	
			String urlLine = (String)urlObject;
			// A line starting with "/" attaches a page to the domain from the previous line, so
			// the running domain is passed along.
			currentDomain = readUrlLine(currentDomain, urlLine, false);
	
			// Every line that yields a domain stamps the counter onto it, so a domain ends up with
			// the number of its last line: for "a.com", "/p", "b.com", a.com gets 0 then 1 and
			// b.com gets 2.
			if (currentDomain != null)
				currentDomain.SetIndex(index ++);
	
		}
	}

	/** 
		create url data from reader source, one url per line
	 */
	public void loadFromReader(BufferedReader reader) throws IOException
	{
		// A null reader changes nothing; otherwise the caller keeps ownership of closing it.
		if (reader == null) return;

		DomainValue currentDomain = null;

		String line;
		int currentIndex = 0;

		while ((line = reader.readLine()) != null)
		{
			// The two-argument form splits each line so a trailing "r g b" or ",r,g,b" sets the
			// color of a new domain.
			currentDomain = readUrlLine(currentDomain, line);
			if (currentDomain != null)
				currentDomain.SetIndex(currentIndex++);
		}
	}

	/** create the main 'base' panel */
	public JPanel createMainPanel()
	{
		// Layout grid: URL panel across row 0, tree pane in rows 2 to 6, the button column at x 3
		// spanning seven rows, and the move buttons in row 7.
		JPanel mainPanel = new JPanel(new GridBagLayout());
		mainPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridheight = 2;
		gbc.gridwidth = 3;
		gbc.weightx = 1;
		gbc.weighty = 0;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(0, 4, 0, 0);
		mainPanel.add(createUrlPanel(), gbc);

		// Arrow icons are loaded through the system class loader from the com/evdevel/ui resource
		// path.
		URL downImage = ClassLoader.getSystemResource("com/evdevel/ui/downarrow.png");
		ImageIcon images = new ImageIcon(downImage);
		moveDownButton = new JButton(images);

		URL upImage = ClassLoader.getSystemResource("com/evdevel/ui/uparrow.png");			
		ImageIcon images1 = new ImageIcon(upImage);
		moveUpButton = new JButton(images1);	
		
		URL upStanding = ClassLoader.getSystemResource("com/evdevel/ui/movetoparrow.png");			
		ImageIcon images2 = new ImageIcon(upStanding);
		moveTopButton = new JButton(images2);	
		
		URL downStanding = ClassLoader.getSystemResource("com/evdevel/ui/movebottomarrow.png");			
		ImageIcon images3 = new ImageIcon(downStanding);
		moveBottomButton = new JButton(images3);
		
		// The model shares the editor's page comparator, so header clicks that change its
		// criterion also change child page order.
		treeModel = new DomainsTreeTableModel(getPageComparator());

		domainsTable = new DomainsJTreeTable(treeModel);
		domainsTable.SetDoNotAlternateColors ();

		// Expand state comes from the preferences string "1" or, when there is no preferences map,
		// from project storage, which then requires a project.
		boolean expandColumns = false;

		if (preferences != null)
		{
			Object value = preferences.get(EXPANDED_TREE_KEY);

			if (value != null)
				expandColumns = Integer.parseInt((String)value) == 1 ? true : false;
		}
		else
		{
			expandColumns = project.GetProjectStorage ().getBoolean(EXPANDED_TREE_KEY, expandColumns);
		}

		domainsTable.SetExpandColumnsStatus (expandColumns);

		// Table clicks handle stop-if-found toggling and the context menu; header clicks change
		// the sort.
		domainsTable.addMouseListener(new DomainsMouseListener());
		domainsTable.getTree().setCellRenderer(new DomainsTreeCellRenderer());
		domainsTable.getTableHeader().setDefaultRenderer(new HeaderRenderer());
		domainsTable.setShowVerticalLines(false);
		domainsTable.getTableHeader().addMouseListener(new HeaderClickListener());

		// Renderers are attached by model column: 0 index in domain color, 2 check box, 3 page
		// rank.
		domainsTable.getColumnModel().getColumn(0).setCellRenderer(new IndexColumnRenderer());
		domainsTable.getColumnModel().getColumn(2).setCellRenderer(new StopIfFoundRenderer());
		domainsTable.getColumnModel().getColumn(3).setCellRenderer(new PageRankRenderer());

		CustomScrollPane treePane = new CustomScrollPane(domainsTable);
		
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.gridwidth = 3;
		gbc.gridheight = 5;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(4, 4, 4, 0);

		mainPanel.add(treePane, gbc);

		gbc.gridx = 3;
		gbc.gridy = 0;
		gbc.gridheight = 7;
		gbc.gridwidth = 1;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.insets = new Insets(0, 0, 0, 0);
		mainPanel.add(createButtonPanel(), gbc);
		
		gbc.gridx = 0;
		gbc.gridy = 7;
		JPanel moveButtons = new JPanel(new GridLayout(1, 2, 2, 0));
		moveButtons.add (moveUpButton);
		moveUpButton.addActionListener(new MoveUpListener());
		moveButtons.add (moveDownButton);
		moveDownButton.addActionListener(new MoveDownListener());
		
		JPanel standingButtons = new JPanel(new GridLayout(1, 2, 2, 0));
		standingButtons.add (moveTopButton);
		moveTopButton.addActionListener(new MoveTopListener());
		standingButtons.add (moveBottomButton);
		moveBottomButton.addActionListener(new MoveBottomListener());
		
		JPanel wholeButtons = new JPanel(new GridLayout(1, 2, 8, 0));
		wholeButtons.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		wholeButtons.add (moveButtons);
		wholeButtons.add (standingButtons);
		
		mainPanel.add(wholeButtons, gbc);

		// Runs after the move buttons exist; it only changes sizes on macOS.
		applyButtonSizes();
		
		// get the sort column from project or local prefs
		int sortColumn = 0;
		boolean ascending = true;
		
		// With a preferences map the stored sort keys are not read here, so the view starts at
		// column 0 ascending.
		if (preferences == null)
		{
			if (project != null)
			{
				try
				{
					ProjectStorage2 storage = project.GetProjectStorage();
					sortColumn = storage.getInt(SORT_CRITERIA_KEY, 0);
					ascending = storage.getBoolean(SORT_ORDER_KEY, true);
				}
				catch (Exception x)
				{
					AbstractApplication.log(Level.INFO, x.getMessage(), x);
				}
			}
		}
		
		// Remembered so saveChanges can report whether the user changed the sort.
		initialSortColumn = sortColumn;
		initialSortAscending = ascending;

		// The comparator must be set before refreshTable, which uses it to order the domains.
		sortComparator.setSortColumn (sortColumn);
		sortComparator.setAscending (ascending);

		// update tree
		refreshTable();

		// The field is reset to empty when no initial URL was given.
		if (initialText != null) // set current url
			urlField.setText(initialText);
		else	// reset url text
			urlField.setText("");
		
		return mainPanel;
	}

	/**
	 * Rebuilds the map in the model's entry order; a HashMap keeps no order, so the visible order
	 * rests on each DomainValue's index set by swapIndexes.
	 */
	private void replaceDomains (ArrayList entries)
	{
		domainsByName.clear();
		
		for (DomainEntry entry : (ArrayList<DomainEntry>) entries)
			domainsByName .put(entry.domain, entry.value);

	}	// replaceDomains ()
		
	private void applyButtonSizes()
	{
		// Only macOS gets fixed 24 by 22 pixel arrow buttons; other platforms keep the layout's
		// sizes.
		if (DisplayUtil.isMac())
		{
			moveUpButton.setMinimumSize(new Dimension(24, 22));
			moveUpButton.setMaximumSize(new Dimension(24, 22));
			moveUpButton.setPreferredSize(new Dimension(24, 22));
			moveUpButton.setSize(new Dimension(24, 22));
			moveDownButton.setMinimumSize(new Dimension(24, 22));
			moveDownButton.setMaximumSize(new Dimension(24, 22));
			moveDownButton.setPreferredSize(new Dimension(24, 22));
			moveDownButton.setSize(new Dimension(24, 22));	
			moveTopButton.setMinimumSize(new Dimension(24, 22));
			moveTopButton.setMaximumSize(new Dimension(24, 22));
			moveTopButton.setPreferredSize(new Dimension(24, 22));
			moveTopButton.setSize(new Dimension(24, 22));	
			moveBottomButton.setMinimumSize(new Dimension(24, 22));
			moveBottomButton.setMaximumSize(new Dimension(24, 22));
			moveBottomButton.setPreferredSize(new Dimension(24, 22));
			moveBottomButton.setSize(new Dimension(24, 22));
		}
	}
	
	/**
	 * Copies existing, appends each added item not already equal to one present, then sorts with c
	 * or, when c is null, by natural order, which needs Comparable items.
	 */
	static Vector mergeSortedPages(ArrayList added, ArrayList existing, Comparator c)
	{
		Vector data = new Vector();
		data.addAll(existing);

		// A null added list just returns a sorted copy of existing.
		if (added != null)
			for (int idx = 0; idx < added.size(); idx ++)
			{
				Object page = added.get(idx);
				
				// don't add duplicates
				if (data.contains(page))
					continue;
					
				data.add(page);
			}

		if (c != null)
		{
			Collections.sort(data, c);
		}
		else
		{
			Collections.sort(data);
		}

		return data;

	}	// mergeSortedPages ()

	/**
	 * One check box and one panel are shared by every stop-if-found cell render, so each render
	 * call must set all of their state again.
	 */
	private static JCheckBox sharedCheckBox = new JCheckBox ();
	private static JPanel sharedPanel = new JPanel (new GridBagLayout ());
	
			
	/**
	 * Turns off only the domain-specific buttons; remove and rename are left as they are.
	 */
	private void setDomainButtonsEnabled(boolean enabled)
	{
		colorButton.setEnabled(enabled && !DISABLED_FLAG);
		pagesButton.setEnabled(enabled && !DISABLED_FLAG);
		aliasesButton.setEnabled(enabled && !DISABLED_FLAG);
	}

	/** 
		parse a line of data from url source;
		@param value is the current DomainValue to apply 
		the domain page found, or null to create one 
			and return it if a domain page was found
	 */
	private DomainValue readUrlLine(DomainValue value, String line)
	{
		// Splits the line into a URL followed by optional r, g and b values.
		return readUrlLine(value, line, true);
	}

	/** 
		parse a line of data from url source;
		@param value is the current DomainValue to apply 
		the domain page found, or null to create one 
			and return it if a domain page was found
		@param tokenize splits the line into the url
		and optional r,g,b color values
	 */
	private DomainValue readUrlLine(DomainValue value, String line, boolean tokenize)
	{
		DomainValue newDomain = value;
	
		// The whole trimmed line decides whether this is a "/" page line, while trimmedUrl is only
		// the first token when tokenizing.
		String trimmedUrlLine = line.trim();
		StringTokenizer tokenizer = null;
		String trimmedUrl = null;
		
		if (tokenize)
		{
			// Commas win as separators when present, e.g. "example.com,255,0,0"; otherwise spaces,
			// as in "example.com 255 0 0".
			if (trimmedUrlLine.indexOf(",") != -1)
				tokenizer = new StringTokenizer(trimmedUrlLine, ",");
			else
				tokenizer = new StringTokenizer(trimmedUrlLine, " ");
			
			// empty line: keep the current domain
			if (! tokenizer.hasMoreTokens())
				return newDomain;	
				
			trimmedUrl = tokenizer.nextToken().trim();
		}
		else
			trimmedUrl = trimmedUrlLine;

		// Blank input keeps the current domain, so following "/" lines still attach to it.
		if (trimmedUrl.length() == 0)
		{
			return newDomain;
		}
	
		if (! trimmedUrlLine.startsWith("/"))
		{
			// A trailing slash marks the domain's index page, turning it into the "/" page below.
			boolean isDefaultPage = trimmedUrl.endsWith("/");
			
			// normalizeUrl returns null for input that cleans to nothing, so this assumes the
			// token cleans to non-empty text.
			String normalized = normalizeUrl(trimmedUrl);
	
			// there should be no spaces!
			if (normalized.indexOf(" ") != -1)
				return newDomain;
				
			UrlParser parser = null;
			
			try
			{
				parser = new UrlParser(normalized);
			}
			catch (MalformedURLException ex)
			{
				// A malformed URL is logged with the offending line and skipped, and the previous
				// domain stays current.
				AbstractApplication.log(Level.SEVERE, Messages.format(resourceBundle, "url.import.error", trimmedUrlLine), ex);
				return newDomain;
			}
	
			// Host names are lower-cased so keys match regardless of how the line was typed.
			String newDomainName = parser.getHost ().toLowerCase ();
			String newDomainPage = parser.getPage();
	
			String newDomainAlias = UrlUtils.getDefaultAlias(newDomainName);
	
			// A provisional domain is built first; it either becomes the new domain or only lends
			// its pages to an existing one.
			DomainValue testDomain = new DomainValue(newDomainName);
			testDomain.CreateDefaultPage();
			
			// A page named in the index alias list, or a trailing slash, is stored as "/".
			if (isIndexPage(newDomainPage) || isDefaultPage)
				newDomainPage = "/";
	
			DomainPage dp = new DomainPage(newDomainPage, testDomain.GetStopIfFound(), testDomain.GetId());
			dp.SetDomain(testDomain);
			testDomain.AddPage(dp);
			
			testDomain.AddAlias(newDomainAlias);
	
			String domainKey = newDomainName;
			String domain = null;
			
			// Existing domains are found by exact key or alias only, without the domain-part retry
			// that findDomain does.
			if ((domain = resolveDomain(domainKey, false)) == null 
				&& trimmedUrlLine.length() > 0)
			{
				newDomain = testDomain;
				int red = 0;
				int green = 0;
				int blue = 0;
				
				// Only tokenized input can carry a color; a missing or unparsable r, g or b token
				// leaves the domain black, 0 0 0.
				if (tokenizer != null)
				{
					try
					{
						red = IntegerUtils.parse(tokenizer.nextToken());
						green = IntegerUtils.parse(tokenizer.nextToken());
						blue = IntegerUtils.parse(tokenizer.nextToken());
					}
					catch (Exception x)
					{
						blue = 0;
						green = 0;
						red = 0;
					}
				}
				
				Color domainColor = new Color(red, green, blue);
				newDomain.SetColor(domainColor);
				Collections.sort(newDomain.GetPages(), getPageComparator());
				domainsByName.put(newDomain.GetDomain(), newDomain);
			}
			else
			{
				// For a known domain, the parsed page is moved onto it and any color tokens on the
				// line are ignored.
				DomainValue realDomainValue = (DomainValue) domainsByName.get(domain);
				
				for (DomainPage page : (ArrayList<DomainPage>) testDomain.GetPages())
				{
					page.SetDomain(realDomainValue);
					realDomainValue.AddPage(page);
				}
				
			}
			
		}
		else // has to begin with "/"
		{
			// we must have a domain to pair this with!
			if (newDomain == null)
				return newDomain;
			
			// by this point it, will start with / so trim it off
			if (trimmedUrl.length() > 1)
				trimmedUrl = trimmedUrl.substring(1, trimmedUrl.length());
			else
				trimmedUrl = "";

			// An index alias such as "/index.html" becomes "/" when "index.html" is in the alias
			// list.
			if (isIndexPage(trimmedUrl))
				trimmedUrl = "/";
			
			DomainPage sp = new DomainPage(trimmedUrl, newDomain.GetStopIfFound(), newDomain.GetId());
			sp.SetDomain(newDomain);
			newDomain.AddPage(sp);
			
			// Pages are re-sorted after each addition so the tree shows them in comparator order.
			Collections.sort(newDomain.GetPages(), getPageComparator());
		}
	
		return newDomain;
	}

	private void saveLastImportPath (String path)
	{
		// Project storage takes priority over the preferences map; with neither, the path is not
		// kept.
		if (project != null)
			project.GetStorage().putString(LAST_IMPORT_PATH_KEY, path);
		else if (preferences != null)
			preferences.put(LAST_IMPORT_PATH_KEY, path);
	}

	private String getLastImportPath ()
	{
		// Falls back to the user's home folder when nothing is stored.
		String lastPath = userHome;

		if (project != null)
			lastPath = project.GetStorage().getString(LAST_IMPORT_PATH_KEY, userHome);
		else if (preferences != null)
		{
			Object value = preferences.get(LAST_IMPORT_PATH_KEY);
			if (value != null)
				lastPath = (String)value;
		}

		return lastPath;
	}

	/** load data from file */
	private void importFromFile()
	{
		String currentWorkingFolderPath = getLastImportPath ();

		JFileChooser chooser = new JFileChooser(currentWorkingFolderPath);
		chooser.addChoosableFileFilter(
			new ExtensionFileFilter("TXT " + Messages.get(resourceBundle, "files"), ".txt"));
	
		// A cancelled chooser leaves selectedFile null.
		File selectedFile = chooser.showOpenDialog(importButton) == JFileChooser.APPROVE_OPTION
			? chooser.getSelectedFile() : null;
	
		BufferedReader reader = null;
		
		try
		{
			if (selectedFile == null)
			{
				// Cancelling still refreshes the table before returning.
				refreshTable();
				return;
			}
		
			// A missing or unreadable file shows a warning and returns without a refresh.
			if (! selectedFile.exists() || ! selectedFile.canRead())
			{
				JOptionPane.showMessageDialog(
					null, 
					resourceBundle.getString("prj.targetErrorText"),
					resourceBundle.getString("prj.targetErrorTitle"),
					JOptionPane.WARNING_MESSAGE);
		
				return;
			}
		
			// The chosen file's absolute path is stored and used as the chooser's starting point
			// next time.
			saveLastImportPath (selectedFile.getAbsolutePath ());
		
			// The file is read as UTF-8, matching the encoding the export action writes.
			reader = new BufferedReader(
				new InputStreamReader(
					new FileInputStream(selectedFile), "UTF-8"));
				
			loadFromReader(reader);
		}
		catch (IOException ex)
		{
			// Read errors are logged with the file path; domains read before the failure stay in
			// the map.
			AbstractApplication.log(
				Level.WARNING, 
				Messages.get(resourceBundle, "file.import.error") + " " + selectedFile.getPath(), 
				ex);
		}
		finally
		{
			// The reader is always closed here, and an error while closing is ignored.
			if (reader != null)
			{
				try
					{ reader.close(); }
				catch (IOException ex)
					{}
			}
		}
		
		// Refreshes so imported domains appear, sorted by the current comparator.
		refreshTable();
	}

	// swap display indexes
	private void swapIndexes (DomainEntry p1, DomainEntry p2)
	{
		// Swaps both the entry's display index and the DomainValue's stored index so the two stay
		// in step.
		int temp = p1.index;
		p1.index = p2.index;
		p2.index = temp;

		p1.value.SetIndex(p1.index);
		p2.value.SetIndex(p2.index);

	}	// swapIndexes ()
	
	// return the highest suitable index 
	private int nextIndex ()
	{
		// Returns one more than the largest index in use, e.g. indexes 1, 4 and 2 give 5, and an
		// empty map gives 1.
		int highest = 0;

		for (DomainValue value : (Collection<DomainValue>)domainsByName.values())
		{
			int index = value.GetIndex();
			
			if (highest < index)
				highest = index;
		}
		
		return highest + 1;
	}	// nextIndex ()

	/** add any pending url entry */
	private void addPendingUrl()
	{
		// Requires createMainPanel to have created the URL field.
		String text = urlField.getText();
		if (text.length() <= 0)
			return;

		// The typed text is added only when there are no domains yet; otherwise it is left in the
		// field.
		if (domainsByName == null || domainsByName.values().size() == 0)
			addUrl(text);
		else
			return;
	}

	 
	
	/* enable/disable selection actions*/
	private void setSelectionActionsEnabled(boolean enabled)
	{
		// Remove and rename follow the selection directly; the domain buttons can be turned off
		// again just below.
		removeButton.setEnabled(enabled);
		renameButton.setEnabled(enabled);
		colorButton.setEnabled(enabled && ! DISABLED_FLAG);
		aliasesButton.setEnabled(enabled && ! DISABLED_FLAG);
		pagesButton.setEnabled(enabled && ! DISABLED_FLAG);
		
		// When domain editing is not allowed, a selected domain that already exists in the project
		// keeps its color, pages and aliases buttons disabled.
		if (! allowDomainEdit && enabled)
		{
			DomainValue value = getSelectedDomain();
			
			if (isExistingDomain(value.GetDomain()))
				setDomainButtonsEnabled(false);
		}
	}
	
	/** returns true if the given domain matches a domain in the domain results set;
	 * returns false when there is no project to read the domains from */
	 
	private boolean isExistingDomain(String domainName)
	{
		// The project's domain result set is fetched only once and cached in the field.
		if (domainsResultSet == null && project != null)
			domainsResultSet = project.GetDomains(null);
			
		if (domainsResultSet == null)
			return false;
			
		return domainsResultSet.GetDomainForString(domainName) != null;
	}
	
	/* enable/disable move buttons */
	private void updateMoveButtonStates()
	{
		// Moving only makes sense when the rows are ordered by index, i.e. sort column 0, and
		// something is selected.
		boolean sortedByIndex = sortComparator.getSortColumn() == 0;
		boolean enabled = true;
		
		if (domainsTable.getSelectedRowCount() == 0)
			enabled = false;
		else
			enabled = sortedByIndex;
		
		moveUpButton.setEnabled(enabled);
		moveDownButton.setEnabled(enabled);

		moveTopButton.setEnabled(enabled);
		moveBottomButton.setEnabled(enabled);
		
		// Disabled buttons get a tooltip saying why moving is unavailable.
		setMoveTooltips(enabled);
	}
	
	private void setMoveTooltips(boolean enabled)
	{
		if (enabled)
		{
			moveUpButton.setToolTipText(Messages.get(resourceBundle, "tooltip.moveup"));
			moveDownButton.setToolTipText(Messages.get(resourceBundle, "tooltip.movedown"));
			moveTopButton.setToolTipText(Messages.get(resourceBundle, "tooltip.movetop"));
			moveBottomButton.setToolTipText(Messages.get(resourceBundle, "tooltip.movebot"));
		}
		else
		{
			moveUpButton.setToolTipText(movingDisabledTooltip);
			moveDownButton.setToolTipText(movingDisabledTooltip);
			moveTopButton.setToolTipText(movingDisabledTooltip);
			moveBottomButton.setToolTipText(movingDisabledTooltip);
		}

	}	// setMoveTooltips ()

	/* returns row value from view */
	private Object getRowValue(int row)
	{
		Object test = null;

		// Yields a DomainValue for a domain row, a DomainPage for a page row, or null for a row
		// with no path.
		return domainsTable.GetValueFor(row);
	}
	
	/** refresh entire table display */
	public void refreshTable()
	{
		// Calls made before createMainPanel do nothing, because the model does not exist yet.
		if (domainsByName == null || treeModel == null)
			return;
	
		/* get previous selection */
		int selectedRow = domainsTable.getSelectedRow();

		// Default preferred widths for the index, URL, stop-if-found and page rank columns, in
		// that order.
		int[]	defaultWidths = {20, 200, 50, 50};

		/* set width columns if not set */
		if (defaultWidthsPending)
		{
			Project project = this.project;

			// With no preferences map, stored widths are read from a project instance looked up
			// again by name, falling back to the defaults for missing keys.
			if (preferences == null && project != null)
			{
				try
				{
					String projectName = project.getName();
					project = Project.GetInstance(projectName);
					ProjectStorage2 storage = project.GetProjectStorage();
					
					for (int idx = 0; idx < domainsTable.getColumnCount(); idx ++)
					{
						TableColumn col = domainsTable.getColumnModel().getColumn(domainsTable.convertColumnIndexToModel(idx));
						col.setPreferredWidth(storage.getInt(WIDTH_KEY_PREFIX + idx, defaultWidths[idx]));
					}
				}
				catch (Exception x)
				{
					AbstractApplication.log(Level.INFO, x.getMessage(), x);
				}
			}
			else
			{
				// With a preferences map, the stored widths are not read back and the defaults are
				// applied.
				for (int idx = 0; idx < domainsTable.getColumnCount(); idx ++)
				{
					TableColumn col = domainsTable.getColumnModel().getColumn(domainsTable.convertColumnIndexToModel(idx));
					col.setPreferredWidth(defaultWidths[idx]);
				}
			}

			defaultWidthsPending = false;
		}
	
		// Sorting a copy leaves the map alone; the model then numbers the entries in this order.
		ArrayList sortedValues = new ArrayList(domainsByName.values());
		Collections.sort(sortedValues, sortComparator);
		treeModel.setDomains(sortedValues);
		
		refreshTableView();
		
		if (treeModel.getEntries() == null || treeModel.getEntries().size() == 0)
		{
			domainsTable.getTree().clearSelection();
			domainsTable.clearSelection();
		}
		else
		{
			// The same row number is reselected, not the same domain, so after a re-sort the
			// selection can move to a different domain.
			boolean selectionvalid = 
				selectedRow >= 0 && 
				selectedRow < domainsTable.getRowCount();
				
			if (selectionvalid)
				domainsTable.changeSelection(selectedRow, 1, false, false);
		}
		
		updateMoveButtonStates();
		// Button states are recomputed from whatever selection survived.
		setSelectionActionsEnabled(domainsTable.getSelectedRowCount() != 0);
	}
	
	private void refreshTableView()
	{
		// updateUI rebuilds the table's UI delegate; the saved expand flag then decides whether
		// every node is opened again.
		domainsTable.updateUI();

		if (domainsTable.GetExpandColumnsStatus ())
			domainsTable.expandAllNodes();
			
		// The custom tree renderer is installed again after updateUI.
		domainsTable.getTree().setCellRenderer(new DomainsTreeCellRenderer());
		domainsTable.repaint();
	}
	
	private String findDomain(String url)
	{
		// Uses resolveDomain with the retry that strips the URL down to its domain part.
		return resolveDomain(url, true);
	}
	
	/** 
	* Returns the key of the domain that matches the given name directly
	* or through one of its aliases. When checkRecursive is set and there
	* is no match, retries with the domain part of the given url and
	* returns that result.
	*/

	private String resolveDomain(String url, boolean checkRecursive)
	{
		// Exact key match comes first, e.g. "example.com" is returned as is when it is already a
		// key.
		boolean found = domainsByName.containsKey(url);
		
		if (found)
			return url;
		
		Iterator iter = domainsByName.keySet().iterator();
		
		DomainValue testValue = null;
		
		// Each domain's alias list is checked for an exact match of the given text.
		while (! found && iter.hasNext())
		{
			Object next = iter.next();
			
			testValue = (DomainValue) domainsByName.get(next);
			found = testValue.GetAliases().contains(url);
		}

		if (found)
			return testValue.GetDomain();
						
		if (checkRecursive)
		{
			// With no match, the domain part of the URL is tried; if it is shorter, e.g.
			// "example.com/a" becomes "example.com", the lookup runs again on it.
			String secondaryUrl = UrlUtils.getDomain(url);
			
			// When the domain part is as long as the input, it is returned without checking the
			// map, so a caller may get a name that is not a key.
			if (secondaryUrl.length() != url.length())
				secondaryUrl = findDomain(secondaryUrl);
			
			return secondaryUrl;
		}
		
		return null;
	} // resolveDomain ()

	/** ensure url begins with http:// */
	public static String normalizeUrl(String url)
	{
		if (url == null)
			return null;
		
		// Cleans first; input that cleans to nothing gives null.
		String normalized = UrlUtils.cleanUrl(url);
		
		if (normalized == null || normalized.length() == 0)
			return null;
		
		if (! UrlUtils.hasProtocol(url))
		{
			normalized = "http://" + normalized;
		}
		
		return normalized;
	}
	
	private static String trimLeadingSlashes(String str)
	{
		if (str == null)
			return null;

		// Removes leading slashes one at a time, trimming after each, and keeps a lone "/":
		// "//index.html" gives "index.html".
		while (str.startsWith("/") && str.length() > 1)
		{
			str = str.substring(1, str.length()).trim();
		}
		
		return str;
	}
	
	/** check index page aliases */
	private boolean isIndexPage(String page)
	{
		// Null or blank names are never index pages.
		if (page == null)
			return false;
		
		page = page.trim();
		if (page.length() == 0)
			return false;

		// Creating the dialog here just to read the alias list gives it the project, even when a
		// preferences map is in use.
		if (indexAliasesDialog == null) 
			indexAliasesDialog = new IndexAliasesDialog(project);

		page = trimLeadingSlashes(page);
		
		// An exact match against the alias list after dropping leading slashes, so "/index.html"
		// matches an alias "index.html".
		return indexAliasesDialog.GetIndexAliases().indexOf(page) != -1;
	}
	
	/** add url from text field */
	private boolean addUrlFromField(Color color)
	{
		// Blank text or text that normalizes to null returns false without a message.
		String url = urlField.getText().trim();
	
		if (url.length() <= 0) 
			return false;
	
		String normalized = normalizeUrl(url);
	
		if (normalized == null) 
			return false;
		
		// Only a space in the domain part is refused, with an error dialog.
		if (UrlUtils.getDomain(normalized).indexOf(" ") != -1)
		{
			JOptionPane.showMessageDialog(
				null, 
				resourceBundle.getString("addurl.space"), 
				resourceBundle.getString("error"), 
				JOptionPane.ERROR_MESSAGE);
	
			return false;
		}

		UrlParser parser = null;

		try 
		{
			parser = new UrlParser(normalized);
		}
		catch (MalformedURLException ex)
		{
			// A malformed URL is logged at INFO and nothing is added.
			AbstractApplication.log(Level.INFO, ex.getMessage(), ex);
			return false;
		}

		// The lower-cased host is the lookup key, so "Example.COM/a" and "example.com/a" resolve
		// the same way.
		String domainKey = parser.getHost ().toLowerCase ();
		String domainPage = parser.getPage();

		String domain = null;

		if ((domain = findDomain(domainKey)) != null)
		{
			DomainValue newValue = (DomainValue) domainsByName.get(domain);
			
			// The resolved name can miss the map when resolveDomain returns the domain part
			// itself, so a new domain is created from the host and page.
			if (newValue == null)
			{
				String cPage = domainPage;
				String alias = null;

				newValue = createDomain(domainKey, cPage, alias, color);
				domainsByName.put(newValue.GetDomain(), newValue);
			}
			else
			{
				// Falls back to the path after the domain in the normalized URL when the parser
				// gives no page.
				if (domainPage == null)
					domainPage = UrlUtils.getPagePath(normalized, UrlUtils.getDomain(normalized));
				
				DomainPage page = null;
				
				if (domainPage != null)
				{
					// Index alias pages are checked as "/", so "/index.html" and "/" count as the
					// same page for the duplicate message.
					if (isIndexPage(domainPage))
					{
						page = new DomainPage("/", newValue.GetStopIfFound(), newValue.GetId());
						if (newValue.ContainsPage(page))
						{
							JOptionPane.showMessageDialog(dialog, Messages.format(resourceBundle, "page.already.exist", page.GetPage()));
						}
						else
							page.SetDomain(newValue);
					}
					else
					{
						page = new DomainPage(domainPage, newValue.GetStopIfFound(), newValue.GetId());
						if (newValue.ContainsPage(page))
						{
							JOptionPane.showMessageDialog(dialog, Messages.format(resourceBundle, "page.already.exist", page.GetPage()));
						}
						else
							page.SetDomain(newValue);
					}
				}
			
				// The host's default alias is added each time a URL for a known domain is entered.
				String alias = UrlUtils.getDefaultAlias(domainKey);

				if (alias != null)
					newValue.AddAlias(alias);

				Collections.sort(newValue.GetPages(), getPageComparator());
			}
		}
		else
		{
			DomainValue newValue = null;

			String alias = null;

			// Unknown hosts become new domains with the combo color and a default alias.
			newValue = createDomain(domainKey, domainPage, alias, color);
			domainsByName.put(newValue.GetDomain(), newValue);
		}

		refreshTable();

		// The field is cleared only after a successful add.
		urlField.setText(null);

		return true;

	}	// addUrlFromField ()

	
	/** create and return a new domain */
	private DomainValue createDomain(
		String domainKey, 
		String defaultPage, 
		String alias,
		Color color)
	{
		// Trimming and lower-casing keep keys consistent with addUrlFromField and readUrlLine; a
		// null key skips both steps.
		String domainName = domainKey;
		if (domainName != null)
			domainName = domainName.trim();
			
		if (domainName != null)
			domainName = domainName.toLowerCase ();

		DomainValue newValue = new DomainValue(domainName);
		newValue.SetColor(color);
		newValue.SetIndex(nextIndex());
		newValue.CreateDefaultAlias();
		newValue.CreateDefaultPage();

		DomainPage page = null;
		
		// No page beyond the default one is added when the page text is null or empty.
		if (defaultPage != null && defaultPage.length() > 0)
		{
			page = null;
			// if entered url points to index page, use "/",
			// otherwise not
			if (! isIndexPage(defaultPage))
			{
				page = new DomainPage(defaultPage, newValue.GetStopIfFound(), newValue.GetId());
				page.SetDomain(newValue);
				newValue.AddPage(page);
			}
			else
			{
				page = new DomainPage("/", newValue.GetStopIfFound(), newValue.GetId());
				page.SetDomain(newValue);
				newValue.AddPage(page);
			}
			page.SetDomain(newValue);
		}

		// A null alias is replaced by the default alias derived from the domain name.
		if (alias == null)
			alias = UrlUtils.getDefaultAlias(domainName);
		
		newValue.AddAlias(alias);
		
		// Pages are sorted so the new domain's children appear in comparator order.
		Collections.sort(newValue.GetPages(), getPageComparator());
		
		return newValue;
	}	// createDomain ()


// <editor-fold defaultstate="collapsed" desc="actions">

	/** do aliases editing */
	private void editAliases()
	{
		DomainValue value = getSelectedDomain();
		
		if (value == null)
			return;
		
		// The alias dialog edits the selected DomainValue directly, and the table is refreshed
		// only when OK was chosen.
		EditURLsDomainAliasDialog dialog = new EditURLsDomainAliasDialog(value, this.dialog);
		dialog.Display();
		
		if (dialog.IsOkActionSelected())
			refreshTable();
	}	// editAliases ()

	private void editPages()
	{
		DomainValue dv = getSelectedDomain();
		
		if (dv == null)
			return;
		
		// The pages dialog reads the current selection itself when Display is called, so no domain
		// is passed in.
		UpdateDomainPagesDialog dialog = new UpdateDomainPagesDialog();
		dialog.Display();
	}
		
		private void removeDomain (DomainValue value)
		{
			if (value == null)
				return;
			
			// Matches by domain name and removes only the first such entry from the map.
			for (Iterator iter = domainsByName.values().iterator(); iter.hasNext();)
			{
				DomainValue domain = (DomainValue)iter.next();
				
				if (value.GetDomain().equals(domain.GetDomain()))
				{
					iter.remove();
					break;
				}
			}
		}	// removeDomain ()

	/** allow index aliases editing */
	public void showIndexAliases()
	{
		if (indexAliasesDialog == null) 
		{
			Project project = null;
			
			// With a preferences map the dialog is created without a project.
			if (preferences == null)
				project = this.project;
				
			indexAliasesDialog = new IndexAliasesDialog(project);
		}

		indexAliasesDialog.ShowDialog();
	}
	
	/** do domains rename */
	private void renameDomain()
	{
		int [] rows = domainsTable.getSelectedRows();
		if (rows == null || rows.length == 0)
			return;
		
		// Only the first selected row is renamed; a page row renames the domain that owns it.
		Object test = getRowValue(rows[0]);

		if (test == null)
			return;
		
		DomainPage page = null;
		DomainValue value = null;
		
		if (test instanceof DomainValue)
			value = (DomainValue)test;
		else
		{
			page = (DomainPage)test;
		}
			
		if (page != null)
		{
			value = (DomainValue)domainsByName.get(page.GetDomainName());
		}
		
		String defaultValue = value.GetDomain();
		String newDomainName = RegisterDialog.promptText(
			Messages.get(resourceBundle, "renurl.menu"), 
			defaultValue,
			Messages.format(resourceBundle, "rename.domain", value.GetDomain()), true);

		if (newDomainName == null)
			return;

		newDomainName = newDomainName.trim();
			
		newDomainName = UrlUtils.cleanUrl(newDomainName);
		
		if (newDomainName.length() == 0)
			return;
		
		newDomainName = UrlUtils.getDomain(newDomainName);
		
		String domainKey = newDomainName;
		String domain = null;
		
		// A name that is already a key or an alias of any domain is refused with a message.
		if ((domain = resolveDomain(domainKey, false)) != null)
		{
			JOptionPane.showMessageDialog(dialog, Messages.format(resourceBundle, "domain.exists", domainKey));
			return;
		}
		
		domainsByName.remove(value.GetDomain());
		
		// The map entry is replaced with a new DomainValue carrying over the color, aliases, pages
		// and index, and every page is pointed at it.
		DomainValue newDomain = new DomainValue(domainKey);
		newDomain.SetColor(value.GetColor());
		ArrayList pages = value.GetPages();
		ArrayList aliases = value.GetAliases();
		newDomain.CreateDefaultAlias();
		newDomain.AddAliases(aliases);
		newDomain.SetPages(pages);
		newDomain.SetIndex(value.GetIndex());

		if (pages != null)
		for (DomainPage p : (ArrayList<DomainPage>) pages)
			p.SetDomain(newDomain);

		domainsByName.put(newDomain.GetDomain(), newDomain);
		
		refreshTable();
	}
	
	/** do domains remove */
	private void removeSelected()
	{
		// Does nothing without a selection.
		int [] rows = domainsTable.getSelectedRows();
		if (rows == null || rows.length == 0)
			return;
			
		int topRow = rows[0];

		// Rows are handled from last to first, and each is resolved to a domain or a page before
		// the map is searched.
		for (int idx = rows.length - 1; idx >= 0; idx --)
		{
			Object test = getRowValue(rows[idx]);

			if (test == null)
				return;
			
			DomainPage page = null;
			DomainValue domain = null;
			
			if (test instanceof DomainValue)
				domain = (DomainValue)test;
			else
				page = (DomainPage)test;
				
			boolean found = false;
			
			Iterator iter = domainsByName.values().iterator();
			
			while (iter.hasNext() && ! found)
			{
				Object next = iter.next();
				
				DomainValue testDomain = (DomainValue) next;
				
				// For a page row, only domains whose id equals the page's domain id are searched.
				if (page != null && testDomain != null && page.GetDomainId() != testDomain.GetId())
					continue;
				
				// Domain names are compared ignoring case, and the matching domain is removed with
				// all its pages.
				if (domain !=  null && domain.GetDomain().compareToIgnoreCase(testDomain.GetDomain()) == 0)
				{
					found = true;
					iter.remove();
				}
				else if (page != null)
				{
					Iterator innerIter = testDomain.GetPages().iterator();
					
					while (innerIter.hasNext() && ! found)
					{
						Object testObj = innerIter.next();

						DomainPage keywordPage = (DomainPage)testObj;
						
						// The first page whose name matches ignoring case is removed, and its
						// domain is removed too once no pages are left.
						if (keywordPage.GetPage().compareToIgnoreCase(page.GetPage()) == 0)
						{
							found = true;
							innerIter.remove();
							domain = getDomainFor(page);
						
							if (domain.GetPages() == null ||
								domain.GetPages().size() == 0) 
								iter.remove();
						}
					}
				
				}
			}

			// The table is refreshed after each removed row, and the row above the first selected
			// row is then selected.
			refreshTable();

			if (domainsTable.getRowCount() > 0)
				domainsTable.changeSelection(topRow - 1, 0, false, false);
				
			setSelectionActionsEnabled(domainsTable.getSelectedRowCount() > 0);
			updateMoveButtonStates();
			urlField.setText("");
		}
	}

	private String stripTrailingSlashes(String pageName)
	{
		// Null or empty gives "", and a one-character name such as "/" is kept as is.
		if (pageName == null || pageName.length() == 0)
			return "";
		
		if (pageName.length() <= 1)
			return pageName;
		
		char c;
		
		c = pageName.charAt(pageName.length() - 1);
		
		// Drops trailing slashes but keeps at least one character: "/a//" gives "/a", "//" gives
		// "/".
		while (c == '/' && pageName.length() > 1)
		{
			pageName = pageName.substring(0, pageName.length() - 1);
			c = pageName.charAt(pageName.length() - 1);
		}
		
		return pageName;
	}
	
// </editor-fold>

	private JPanel createButtonPanel()
	{
		JPanel panel = new JPanel(new GridBagLayout());
	
		GridBagConstraints gbc = new GridBagConstraints();
		JPanel buttonPanel = new JPanel(new GridBagLayout());
		gbc.gridx = 0;
		gbc.gridy = 0;
		// The inner panel gets all the spare height but is anchored north, so the buttons stack at
		// the top.
		gbc.weighty = 1;
		gbc.gridheight = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.NORTH;	
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(buttonPanel, gbc);

		AddAction addAction = new AddAction();

		JButton addButton = new JButton(Messages.get(resourceBundle, "button.add"));
		// Add, rename and import are hidden in read-only mode, while remove stays visible.
		addButton.setVisible(editable);
		addButton.addActionListener(addAction);
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weighty = 0;
		gbc.gridheight = 1;
		gbc.insets = new Insets(4, 8, 0, 4);
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		buttonPanel.add(addButton, gbc);

		removeButton = new JButton(Messages.get(resourceBundle, "button.remove"));
		RemoveAction removeAction = new RemoveAction();
		removeButton.addActionListener(removeAction);
		// RELATIVE places each later button in the next row of the same column.
		gbc.gridy = GridBagConstraints.RELATIVE;
		buttonPanel.add(removeButton, gbc);
	
		renameButton = new JButton(Messages.get(resourceBundle, "button.rename"));
		renameButton.setVisible(editable);
		RenameAction renameAction = new RenameAction();
		renameButton.addActionListener(renameAction);
		buttonPanel.add(renameButton, gbc);

		colorButton = new JButton(new ChooseDomainColor());
		buttonPanel.add(colorButton, gbc);

		// Empty labels placed with these constraints add a 12-pixel gap between groups of buttons.
		GridBagConstraints gbc2 = new GridBagConstraints();
		gbc2.gridx = gbc.gridx;
		gbc2.gridy = GridBagConstraints.RELATIVE;

		gbc2.gridheight = gbc.gridheight;
		gbc2.anchor = gbc.anchor;
		gbc2.fill = gbc.fill;
		gbc2.insets = new Insets(12, 0, 0, 0);
		buttonPanel.add(new JLabel(), gbc2);

		pagesButton = new JButton(Messages.get(resourceBundle, "domain.page")+ "...");
		pagesButton.addActionListener(new UpdateDomainPagesAction());
		buttonPanel.add(pagesButton, gbc);

		aliasesButton = new JButton(Messages.get(resourceBundle, "domain.alias") + "...");
		aliasesButton.addActionListener(new UpdateDomainAliasesAction());
		buttonPanel.add(aliasesButton, gbc);

		// Index alias editing is available even in read-only mode.
		indexAliasesButton = new JButton(Messages.get(Application.GetResourceBundle(), "setup.index.aliases"));

		indexAliasesButton.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					showIndexAliases();
				}
			});

		buttonPanel.add(indexAliasesButton, gbc);
		buttonPanel.add(new JLabel(), gbc2);

		exportButton = new JButton(Messages.get(resourceBundle, "button.export") + "...");
		ExportAction exportAction = new ExportAction();

		exportButton.addActionListener(exportAction);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		buttonPanel.add(exportButton, gbc);

		importButton = new JButton(Messages.get(resourceBundle, "button.import"));
		importButton.setVisible(editable);
		ImportAction importAction = new ImportAction();
		importButton.addActionListener(importAction);
		buttonPanel.add(importButton, gbc);
	
		return panel;
	}
	
	private JPanel createUrlPanel()
	{
		JPanel urlPanel = new JPanel(new GridBagLayout());
		
		// The whole URL entry row is hidden when the editor is not editable.
		urlPanel.setVisible(editable);
		GridBagConstraints gbc = new GridBagConstraints();
		
		JLabel urlLabel = new JLabel(Messages.get(resourceBundle, "url.text"));
		urlLabel.setVisible(editable); 
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(4, 0, 0, 4);
		urlPanel.add(urlLabel, gbc);

		urlField = new JTextField(20);
		urlField.setVisible(editable);
		
		// Native look and feel on macOS wraps the field in an extra one-pixel empty border.
		if (DisplayUtil.isNativeLookAndFeel() && DisplayUtil.isMac())
		{
			urlField.setBorder(BorderFactory.createCompoundBorder(
								   new JTextField().getBorder(),
								   BorderFactory.createEmptyBorder(1, 1, 1, 1)));
		}
		
		AddAction addAction = new AddAction();
		// Pressing Enter in the field adds the URL, the same as the Add button.
		urlField.addActionListener(addAction);
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(4, 4, 0, 4);
		urlPanel.add(urlField, gbc);
		
		urlField.addKeyListener(
			new KeyAdapter()
			{
					@Override
				public void keyReleased(KeyEvent e)
				{
					if (domainsTable.getSelectedRows().length <= 0)
						return;
					
					if (domainsTable.getRowCount() <= 0)
						return;

					Object test = getRowValue(domainsTable.getSelectedRow());
					
					if (test == null)
						return;
				}
			});

		colorCombo = new ColorComboBox(); 

		colorCombo.setVisible(editable);
		gbc.gridx = 2;
		gbc.gridy = 0;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.EAST;
		
		// vertical spacer next to the color combo
		if (DisplayUtil.isNativeLookAndFeel() && DisplayUtil.isMac())
		{
			gbc.gridx = 3;
			urlPanel.add(Box.createVerticalStrut(25), gbc);
		}

		int selected = 0;

		Project project = this.project;

		// The stored color choice is read from project storage only when there is no preferences
		// map; otherwise the first entry is selected.
		if (preferences == null && project != null)
		{
			selected = project.GetProjectStorage().getInt(COLOR_KEY, 0);
		}

		// A stored index of 11 or more falls back to the first color.
		if (selected >= 11)
			selected = 0;
		
		colorCombo.SetSelectedIndex(selected);
		// Picking a color recolors the selected domains as well as setting the color for new ones.
		colorCombo.AddActionListener(new ChangeColorFromComboAction());
		gbc.insets = new Insets(4, 4, 0, 0);
		urlPanel.add(colorCombo, gbc);
	
		return urlPanel;
	}

	// import from domain list
	private void importDomains ()
	{
		DomainsSource source = new DomainsSource ();
		// A null result, e.g. a cancelled source, leaves the domains unchanged.
		HashMap domains = source.loadDomains(); 
		
		if (domains == null)
			return;

		// Current domains are merged into the loaded map: unknown names are added as they are, and
		// pages of known names are appended to the loaded domain, which replaces the current
		// object.
		for (DomainValue value : (Collection<DomainValue>) domainsByName.values())
		{
			DomainValue existing = (DomainValue)domains.get(value.GetDomain());
			
			if (existing == null)
				domains.put(value.GetDomain(), value);
			else
			{
				for (DomainPage page : (ArrayList<DomainPage>) value.GetPages())
					existing.AddPage(page);
			}
		}

		// Every domain's pages are sorted before the map's contents are replaced and the table is
		// refreshed.
		for (DomainValue value : (Collection<DomainValue>) domains.values())
			Collections.sort(value.GetPages(), getPageComparator());

		domainsByName.clear();
		domainsByName.putAll(domains);

		refreshTable();

	}	// importDomains ()

	private DomainValue getDomainFor(DomainPage page)
	{
		// Looks the page's owner up by name, so it returns null if that domain is no longer in the
		// map.
		return (DomainValue) domainsByName.get(page.GetDomainName());
	}
	
	/* return matching object */
	private DomainValue getSelectedDomain()
	{
		// Uses the tree's selection path rather than the table row, and unwraps a DomainEntry or
		// maps a page to its domain.
		TreePath row = domainsTable.getTree().getSelectionPath();

		if (row == null)
			return null;
		
		Object test = row.getLastPathComponent();

		if (test instanceof DomainEntry)
			return ((DomainEntry)test).value;
		else if (test instanceof DomainPage)
		{
			return getDomainFor((DomainPage)test);
		}
		
		return null;
	}
	
	private PageComparator getPageComparator()
	{
		// Created lazily; the pages dialog's constructor also replaces this field with a new
		// comparator.
		if (pageComparator == null)
			pageComparator = new PageComparator();
		
		return pageComparator;
	}
	
	private Action getAliasesAction()
	{
		// Action objects are created once and shared by every popup menu, so enabling them in one
		// menu affects the next.
		if (updateAliasesAction == null)
			updateAliasesAction = new UpdateDomainAliasesAction();
		
		return updateAliasesAction;
	}
	
	private Action getPagesAction()
	{
		if (updatePagesAction == null)
			updatePagesAction = new UpdateDomainPagesAction();
		
		return updatePagesAction;
	}
	
	private Action getColorAction()
	{
		if (chooseColorAction == null)
			chooseColorAction = new ChooseDomainColor();
		
		return chooseColorAction;
	}
	
	private Action getCollapseAction()
	{
		if (collapseAllAction == null)
			collapseAllAction = new CollapseAllAction();
		
		return collapseAllAction;
	}
	
	private Action getExpandAction()
	{
		if (expandAllAction == null)
			expandAllAction = new ExpandAllAction();
		
		return expandAllAction;
	}



	// <editor-fold defaultstate="collapsed" desc="inner classes">

	private static class DomainsTreeTableModel extends TreeTableBaseModel
	{
		/**
		 * Top-level rows, rebuilt on every setDomains call; page children come straight from each
		 * live DomainValue.
		 */
		private ArrayList entries;
		private PageComparator pageComparator;
		
		public DomainsTreeTableModel(PageComparator compp)
		{
			super(null);

			this.pageComparator = compp;
			// The root is a plain empty node, recognised by type in getChildCount, getChild and
			// isLeaf.
			this.root = new DefaultMutableTreeNode();
			entries = new ArrayList();
		}
		
		public ArrayList getEntries()
		{
			return entries;
		}
		
		public void setDomains(ArrayList aDomains)
		{
			entries.clear();
			
			// An empty or null list leaves the tree with no rows.
			if (aDomains == null || aDomains.size() == 0)
				return;
			
			DomainValue value = null;
			int index = 1;

			for (DomainValue dv : (ArrayList<DomainValue>) aDomains)
			{
				// Each domain's page list is sorted in place, so the sort order persists in the
				// DomainValue itself.
				if (this.pageComparator != null)
				{
					value = dv;
					Collections.sort(value.GetPages(), pageComparator);
				}
					
				DomainEntry entry = new DomainEntry(dv.GetDomain(), dv);
				// The shown index is the entry's position after sorting, starting at 1, not the
				// DomainValue's stored index.
				entry.index = index++;
				
				entries.add(entry);
			}
		}

		@Override
		public Object getRoot()
		{
			return root;
		}

			@Override
		public int getColumnCount()
		{
			return columnNames.length;
		}

		@Override
		public String getColumnName(int i)
		{
			return columnNames[i];
		}

		@Override
		public Class getColumnClass(int i)
		{
			return columnClasses[i];
		}
		
			@Override
		public Object getValueAt(Object node, int column)
		{
			if (node instanceof DomainEntry)
			{
				DomainEntry entry = (DomainEntry)node;
				
				// Columns 0, 2 and 3 return the entry itself so their renderers can read the
				// domain; column 1 gives the name shown in the tree.
				switch (column)
				{
					case 0:
						return entry;

					case 1:
						return entry.value.GetDomain();
					
					case 2:
						return entry;
					
					case 3:
						return entry;
				}

			}
			
			if (node instanceof DomainPage)
			{
				DomainPage page = (DomainPage)node;
				// Page rows give the page name for the tree column and the page object for the
				// renderers of the other columns.
				if (column == 1)
					return page.GetPage();
				else
					return page;
			}

			return null;
		}

			@Override
		public int getChildCount (Object node)
		{
			// The root's children are the entries, a domain's children are its pages, and pages
			// have none.
			if (node instanceof DefaultMutableTreeNode)
				return entries.size();
				
			if (node instanceof DomainEntry)
				return ((DomainEntry)node).value.GetPages().size();
			
			return 0;
		}

			@Override
		public Object getChild (Object node, int index)
		{
			if (node instanceof DefaultMutableTreeNode)
				return entries.get(index);
			
			if (node instanceof DomainEntry)
				return ((DomainEntry)node).value.GetPages().get(index);
			
			return null;
		}

		@Override
		public boolean isLeaf (Object node)
		{
			// Domains and the root are never leaves, even with no pages; anything else is.
			if (node instanceof DomainEntry)
				return false;

			if (node instanceof DefaultMutableTreeNode)
				return false;
				
			return true;
		}
	}
	
	private static class DomainEntry
	{
		/**
		 * Display number assigned by the model and swapped by the move buttons; -1 until numbered.
		 */
		public int index = -1;
		public String domain;
		public DomainValue value;
		
		DomainEntry(String domain, DomainValue value)
		{
			this.domain = domain;
			this.value = value;
		}
		
		@Override
		public int hashCode()
		{
			// A constant hash is consistent with equals whatever the fields hold; lookups such as
			// entries.indexOf rely on equals.
			return 0;
		}
		
		@Override
		public boolean equals (Object another)
		{
			if (another == null)
				return false;
			
			if (! (another instanceof DomainEntry))
				return false;
			
			DomainEntry dp = (DomainEntry)another;
			
			// Two entries are equal when both the name and the DomainValue are equal, which lets
			// the move listeners find an entry through a freshly built one.
			return domain.equals(dp.domain) && value.equals(dp.value);
		}
		
		@Override
		public String toString()
		{
			// Gives e.g. "3 example.com" for the third entry.
			return this.index + " " + domain;
		}
	}
	
	class DomainsTreeCellRenderer extends DefaultTreeCellRenderer
	{
		/**
		 * Selected rows use a text field's selected-text color for their foreground.
		 */
		private final Color kSelForeground = 
			(new JTextField()).getSelectedTextColor();
		
		public DomainsTreeCellRenderer()
		{
			setFont(ChangePanel.kPlainFont);
			setText(null);
			setIcon(null);
		}
		
			@Override
		public Component getTreeCellRendererComponent(
			JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
			int row, boolean hasFocus)
		{
			// The default renderer's text and icon are cleared after super so only the text set
			// below appears.
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			
			setFont(ChangePanel.kPlainFont);
			setText(null);
			setIcon(null);
			
			if (value instanceof DefaultMutableTreeNode)
			{
				// don't bother trying to show this data
				return this;
			}
			else if (value instanceof DomainEntry)
			{
				DomainValue dv = ((DomainEntry)value).value;
				
				if (dv == null)
					return this;
				
				setText(dv.GetDomain());
				
				// reverse foreground and background colors if the values
				// are selected
				if (! sel)
				{
					// Unselected domain and page names are drawn in the domain's color.
					setForeground(dv.GetColor());
				}
				else
				{
					setForeground(kSelForeground);
					// On selection, the selection background is set to the tree's own background.
					setBackgroundSelectionColor(tree.getBackground());
				}
			}
			else if (value instanceof DomainPage)
			{
				DomainPage dp = (DomainPage) value;
				String page = dp.GetPage();
				// An empty page name shows the all-pages label and "/" shows the index-pages
				// label.
				if (page.length() == 0)
					page = DomainPage.kAllPages;
				else if (page.equals("/"))
					page = DomainPage.kIndexPages;
					
				setText(page);

				if (!sel)
				{
					DomainValue dv = getDomainFor(dp);
					if (dv != null)
						setForeground(dv.GetColor());
				}
				else
				{
					setForeground(kSelForeground);
					setBackgroundSelectionColor(tree.getBackground());
				}
			}
			
			return this;
		}
	}

	private class DomainsJTreeTable extends JTreeTable
	{
		private boolean mExpandAllNodeAfterUpdate;

		public DomainsJTreeTable (TreeTableModel tableModel)
		{
			super(tableModel, null);
			// The empty root is hidden, so the domains appear as the top level.
			tree.setRootVisible(false);
		}

		public void SetExpandColumnsStatus (boolean expandNodes)
		{
			// Read by refreshTableView to re-expand after updates, and saved by saveChanges.
			this.mExpandAllNodeAfterUpdate = expandNodes;
		}

		public boolean GetExpandColumnsStatus ()
		{
			return this.mExpandAllNodeAfterUpdate;
		}

		public Object GetValueFor (int row)
		{
			// Works through the tree's row-to-path mapping, so rows follow expansion state; a
			// domain entry is unwrapped to its DomainValue.
			TreePath path = EditURLs.this.domainsTable.getTree().getPathForRow(row);

			if (path == null)
				return null;
		
			Object test = path.getLastPathComponent();

			if (test instanceof DomainEntry)
				return ((DomainEntry)test).value;
			else if (test instanceof DomainPage)
				return (DomainPage)test;
		
			return null;
		}

	}	// DomainsJTreeTable

	/** handles clicks and the context menu on the domains table */
	class DomainsMouseListener extends MouseAdapter
	{
			@Override
		public void mouseClicked(MouseEvent e)
		{
			// A popup-trigger click is left to mouseReleased.
			if (e.isPopupTrigger())
				return;

			int selectedRow = domainsTable.getSelectedRow();
			Object test = getRowValue(selectedRow);

			if (test == null)
				return;

			DomainPage page = null;

			// a click in the stop-if-found column toggles the flag
			if (domainsTable.getSelectedColumn() == domainsTable.convertColumnIndexToView(2))
			{
				DomainValue value;

				// Toggling a domain flips its flag and copies the new value to every page.
				if (test instanceof DomainValue)
				{
					value = (DomainValue)test;
					value.SetStopIfFound(! value.GetStopIfFound());

					boolean stop = value.GetStopIfFound();

					for (DomainPage p : (ArrayList<DomainPage>) value.GetPages())
						p.SetStopIfItFound(stop);
				}
				else
				{
					// Toggling a page flips only that page; unchecking it also unchecks the
					// domain, but checking every page does not set the domain flag.
					page = (DomainPage)test;
					value = (DomainValue)domainsByName.get(page.GetDomainName());
					page.SetStopIfItFound(! page.GetStopIfFound());

					if (! page.GetStopIfFound())
						value.SetStopIfFound(false);
				}

				showInUrlField(value, page);
				updateMoveButtonStates();
				// Only the view is refreshed, so the row order and selection stay put.
				refreshTableView();
				return;
			}

			DomainValue value;

			if (test instanceof DomainValue)
				value = (DomainValue)test;
			else
			{
				page = (DomainPage)test;
				value = (DomainValue)domainsByName.get(page.GetDomainName());
			}

			showInUrlField(value, page);
			setSelectionActionsEnabled(domainsTable.getSelectedRowCount() != 0);
			updateMoveButtonStates();
		}

			@Override
		public void mouseReleased(MouseEvent e)
		{
			// The popup is shown on release, then the button states follow the selection the press
			// made.
			showPopup(e);
			setSelectionActionsEnabled(domainsTable.getSelectedRowCount() != 0);
			updateMoveButtonStates();
		}

		/** show the clicked page or domain in the url field */
		private void showInUrlField(DomainValue value, DomainPage page)
		{
			if (value == null && page == null)
				return;

			// A page shows as its full URL in display form; a domain shows its own text.
			if (page != null)
				urlField.setText(UrlUtils.toDisplayUrl(page.toURL()));
			else if (value != null)
				urlField.setText(value.toString());
		}

		private void showPopup(MouseEvent e)
		{
			// macOS relies on the popup trigger, other platforms on the right mouse button.
			if (DisplayUtil.isMac() && e.isPopupTrigger() ||
				! DisplayUtil.isMac() && e.getButton() == MouseEvent.BUTTON3)
			{
				createPopupMenu().show(e.getComponent(), e.getX(), e.getY());
			}
		}

		private JPopupMenu createPopupMenu()
		{
			JPopupMenu menu = new JPopupMenu();

			// Pages, aliases and color entries are enabled only when a domain or page is selected.
			boolean hasSelection = getSelectedDomain() != null;

			menu.add(getCollapseAction());
			menu.add(getExpandAction());
			menu.addSeparator();

			menu.add(getPagesAction());
			getPagesAction().setEnabled(hasSelection);

			menu.add(getAliasesAction());
			getAliasesAction().setEnabled(hasSelection);

			menu.addSeparator();

			menu.add(getColorAction());
			getColorAction().setEnabled(hasSelection);

			return menu;
		}
	}

	private class StopIfFoundRenderer implements TableCellRenderer
	{
			@Override
		public Component getTableCellRendererComponent(
			JTable table, 
			Object value, 
			boolean sel, 
			boolean foc, 
			int row, 
			int column)
		{
			// Returns the shared static panel, so the table paints each cell from it in turn.
			JPanel mainPanel = sharedPanel;

			// Null cells show an empty panel in selection or normal colors.
			if (value == null)
			{
				if (sel)
				{
				   mainPanel.setForeground(domainsTable.getSelectionForeground());
				   mainPanel.setBackground(domainsTable.getSelectionBackground());
				}
				else
				{
					mainPanel.setForeground(domainsTable.getForeground());
					mainPanel.setBackground(domainsTable.getBackground());
				}
				return mainPanel;
			}
			else if (value instanceof DomainPage)
			{
				return renderCheckCell(
						   sel, 
						   mainPanel, 
						   ((DomainPage)value).GetStopIfFound(), 
						   true);
			}
		
			// Anything other than null or a page is assumed to be a DomainEntry.
			DomainEntry entry = (DomainEntry)value;
			DomainValue domain = entry.value;
			
			if (domain == null)
				return null;
		
			return renderDomainCell(
				domain, 
				sel, 
				mainPanel, 
				domain.GetStopIfFound());
		}

		/** render domain cell with value calculations */
		private JPanel renderDomainCell(
			DomainValue domain, 
			boolean sel, 
			JPanel mainPanel, 
			boolean checked)
		{
			boolean enabled = true;
			boolean showAsPartial = false;
			
			// sync domain with all pages if they're all set
			// t: t t	f: f f	p: t f		f: f t
			if (! domain.GetStopIfFound())
			{
				boolean allpages = true;

				for (Iterator iter = domain.GetPages().iterator(); iter.hasNext() && allpages;)
				{
					if (! ((DomainPage)iter.next()).GetStopIfFound())
						allpages = false;
				}
			
				if (! allpages)
				{
					for (Iterator iter = domain.GetPages().iterator(); iter.hasNext() && ! showAsPartial;)
					{
						if (((DomainPage)iter.next()).GetStopIfFound())
							showAsPartial = true;
					}
				}
				
				if (allpages)
	
					checked = true;
			
			}
			
			// Domain cells are always enabled.
			return renderCheckbox(sel, mainPanel, checked, enabled, showAsPartial);
		}
		
		/** render child cell */
		private JPanel renderCheckCell(
			boolean sel, 
			JPanel mainPanel, 
			boolean checked, 
			boolean enabled)
		{
			// Page cells never show the partial state.
			return renderCheckbox(sel, mainPanel, checked, enabled, false);
		}
		
		/** render the checkbox state and return the panel used */
		private JPanel renderCheckbox(
			boolean sel, 
			JPanel mainPanel, 
			boolean checked,
			boolean enabled, 
			boolean showAsPartial)
		{
			JCheckBox check = sharedCheckBox;
			// Set here and again below, because the shared box keeps state from the previous cell.
			check.setSelected(checked);

			GridBagConstraints gbc = new GridBagConstraints();
			
			if (sel)
			{
				mainPanel.setForeground(domainsTable.getSelectionForeground());
				mainPanel.setBackground(domainsTable.getSelectionBackground());
				check.setForeground(domainsTable.getSelectionForeground());
				check.setBackground(domainsTable.getSelectionBackground());
			}
			else
			{
				mainPanel.setForeground(domainsTable.getForeground());
				mainPanel.setBackground(domainsTable.getBackground());
				
				check.setForeground(domainsTable.getForeground());
				check.setBackground(domainsTable.getBackground());
			}
			
			check.setBorderPainted(false);
			
			// The partial state is a disabled box shown as selected.
			if (! checked && showAsPartial)
			{
				check.setEnabled(false);
				check.setSelected(true);
			}
			else
			{
				check.setBorder(null);
				check.setEnabled(enabled);
			}
			
			gbc.gridheight = 1;
			gbc.weighty = 1;
			// Adding the shared box again keeps a single child, since Swing removes a component
			// from its previous parent when it is added.
			mainPanel.add(check, gbc);
			mainPanel.setEnabled (enabled);
			
			return mainPanel;
		}
	}

	private static class PageRankRenderer extends DefaultTableCellRenderer
	{
		/**
		 * Shown when there is no rank or the rank is negative.
		 */
		private static final String kNAStr = "-";
		
		public PageRankRenderer()
		{
			setHorizontalTextPosition (SwingConstants.CENTER);
			setHorizontalAlignment (SwingConstants.CENTER);
		}
		
			@Override
		public Component getTableCellRendererComponent (
			JTable table, 
			Object value, 
			boolean sel, 
			boolean foc, 
			int row, 
			int column)
		{
			// get label used by parent renderer
			JLabel renderer = (JLabel)super.getTableCellRendererComponent (
								  table, 
								  value, 
								  sel, 
								  foc, 
								  row, 
								  column);
			
			PageRank obj = null;
			
			if (value == null)
				renderer.setText(kNAStr);
			else if (value instanceof DomainEntry)
			{
				obj = ((DomainEntry)value).value.GetGooglePageRank();
			
				if (obj == null || obj.GetPageRank() < 0)
					renderer.setText(kNAStr);
				else 
					renderer.setText(String.valueOf(obj.GetPageRank()));
				
			}
			else if (value instanceof DomainPage)
			{
				obj = ((DomainPage)value).GetGooglePageRank();
			
				if (obj == null || obj.GetPageRank() < 0)
					renderer.setText(kNAStr);
				else 
					renderer.setText(String.valueOf(obj.GetPageRank()));
				
			}
			else
				renderer.setText(kNAStr);
			
			// The colors are set explicitly so the centered label matches the row's selection
			// state.
			if (sel)
			{
				renderer.setBackground(table.getSelectionBackground()); 
				renderer.setForeground(table.getSelectionForeground());
			}
			else
			{
				renderer.setBackground(table.getBackground ());
				renderer.setForeground(table.getForeground ());
			}

			return renderer;
		}
		
	}

	class HeaderRenderer extends DefaultTableCellRenderer
	{
		public HeaderRenderer()
		{
			setHorizontalAlignment(SwingConstants.CENTER);
			setHorizontalTextPosition(SwingConstants.LEFT);
		}
		
			@Override
		public Component getTableCellRendererComponent(
			JTable table, 
			Object value, 
			boolean isSelected, 
			boolean hasFocus, 
			int row, 
			int column)
		{
			JTableHeader header = table.getTableHeader();
			
			setForeground(header.getForeground());
			setBackground(header.getBackground());
			Font f = header.getFont();
			
			// The sort icon goes on the model column the comparator sorts by, pointing up for
			// ascending.
			int modelIndex = table.convertColumnIndexToModel(column);
			
			if (modelIndex != sortComparator.getSortColumn())
				setIcon(null);
			else
			{
				setIcon(sortComparator.isAscending() ? 
						UserInterface.getUpIcon() : UserInterface.getDownIcon());
			}
			
			setFont(f);
			setText(value == null ? "" : value.toString());
			// Uses the look and feel's header border so the custom renderer looks like the default
			// header.
			setBorder(UIManager.getBorder("TableHeader.cellBorder"));
			return this;
		}
	}

	/** renders the domain index in the domain color */
	public class IndexColumnRenderer extends DefaultTableCellRenderer
	{
			@Override
		public Component getTableCellRendererComponent(
			JTable table, 
			Object value, 
			boolean selected, 
			boolean hasFocus, 
			int row, 
			int column)
		{
			if (selected)
			{
				setBackground (table.getSelectionBackground ());
				setForeground(Color.white);
			}
			else
			{
				setBackground(table.getBackground ());
				setForeground(Color.white	);
			}
			
			// Page rows, and anything that is not an entry, show no index.
			if (! (value instanceof DomainEntry))
			{
				setText (null);
				return this;
			}

			// Centered, except when used in the tree column.
			if (column != table.convertColumnIndexToView(1))
				setHorizontalAlignment (SwingConstants.CENTER);
			else
				setHorizontalAlignment (SwingConstants.LEFT);
			
			int rowCount = table.getRowCount();
			
			if (rowCount <= 0)
				return this;

			if (domainsByName.isEmpty())
				return this;
			
			Color domainColor = null;

			DomainEntry entry = (DomainEntry)value;
			DomainValue dv = entry.value;

			if (dv != null)
				domainColor = dv.GetColor();

			// Unselected domain rows show their index number in the domain's color; selected rows
			// keep white on the selection background.
			if (! selected)
			{
				setBackground(table.getBackground());
				setForeground(domainColor);
			}

			setText(Integer.toString(entry.index, 10));
			
			return this;
		}
	}
	
	class ChangeColorFromComboAction extends AbstractAction
	{
		public void actionPerformed (ActionEvent e)
		{
			// Does nothing without rows and a selection.
			if (domainsTable.getRowCount() > 0 && domainsTable.getSelectedRow() >= 0)
			{
				int[] selected = domainsTable.getSelectedRows();
				
				if (selected == null)
					return;
				
				if (selected.length == 0)
					return;
				
				Color color = colorCombo.GetSelectedColor();

				if (color == null)
					return;

				// With several rows selected, only domain rows are recolored; with one, a page row
				// recolors its domain.
				if (selected.length > 1)
				{
					for (int idx = selected.length - 1; idx >= 0; idx --)
					{
						Object test = getRowValue(selected[idx]);

						if (test instanceof DomainValue)
						{
							((DomainValue)test).SetColor(new Color(
								color.getRed(), 
								color.getGreen(), 
								color.getBlue()));
						}
					}
				}
				else
				{
					Object test = getRowValue(selected[0]);
					
					if (test == null)
						return;
					
					DomainValue dv = null;
					
					if (test instanceof DomainValue)
						dv = (DomainValue)test;
					else
					{
						DomainPage page = (DomainPage)test;
						dv = getDomainFor(page);
					}
					
					if (dv != null)
						dv.SetColor(new Color(
							color.getRed(), 
							color.getGreen(), 
							color.getBlue()));
				}
				
				// Only the view is repainted; order and selection are unchanged.
				refreshTableView();
			}
		}
	}

	class HeaderClickListener extends MouseAdapter
	{
			@Override
		public void mouseClicked(MouseEvent e)
		{
			JTableHeader header = (JTableHeader ) e.getSource();
			JTable table = header.getTable();
			int column = table.getColumnModel().getColumnIndexAtX(e.getX());
			
			if (column == -1)
				return;
			
			column = table.convertColumnIndexToModel(column);
			
			// The stop-if-found column cannot be sorted.
			if (column == 2)	// stopiffound
				return;
				
			sortComparator.setSortColumn(column);

			// Sorting by page rank also switches the page comparator to criterion 1; every other
			// column uses criterion 0.
			if (column == 3)
			{
				getPageComparator().setSortCriterion (1);
			}
			else
			{
				getPageComparator().setSortCriterion (0);
			}

			// Clicking the column the comparator reports as previous flips the direction.
			if (column == sortComparator.getPreviousSortColumn())
				sortComparator.setAscending(! sortComparator.isAscending());

			table.getTableHeader().repaint();						
			refreshTable();
		}
	}


	static class ListRender extends DefaultListCellRenderer
	{
			@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			
			if (value != null)
			{
				String page = ((DomainPage)value).GetPage();
				
				// Blank names show the all-pages label and "/" the index-pages label, with a
				// leading space.
				if (page.trim().length() == 0)
					setText(" " + DomainPage.kAllPages);
				else if (page.equals("/"))
					setText(" " + DomainPage.kIndexPages);
				else
					setText(page);
			}
			
			return comp;
		}
		
	}
	
	/**
	This editor is used to add and remove Domain Pages as Strings
	to/from the selected Domain Value in the main dialog.
	*/
	class UpdateDomainPagesDialog extends EscapeDialog
	{
		private JTextField mPageText;
		private DomainValue mSelectedDomain;
		/**
		 * Pages the domain had when the dialog opened; removals change this copy only until OK.
		 */
		private ArrayList mDomainPages = new ArrayList();
		/**
		 * Pages added in this dialog session, merged with the originals on OK.
		 */
		private ArrayList mAddedPages = new ArrayList();
		private JList mPagesList = new JList();
		
		public UpdateDomainPagesDialog()
		{
			// The dialog is modal, so Display blocks until it is hidden.
			super(EditURLs.this.dialog, true);

			setTitle(Messages.get(Application.GetResourceBundle(), "addurl.title"));
			
			// Replaces the editor's shared page comparator with a new one, which later
			// getPageComparator calls return.
			pageComparator = new PageComparator();
			
			JPanel contentPanel = (JPanel) getContentPane();
			contentPanel.setLayout(new BorderLayout());
			contentPanel.add(GetDomainPagesPanel(this));

			setSize(300, 200);
			setLocationRelativeTo(EditURLs.this.dialog);
		}
		
		/**
		This method populates the list with the current pages for the
		selected domain value
		*/
		void Display ()
		{
			// Reads the selection at display time; with nothing selected the list starts empty.
			mSelectedDomain = getSelectedDomain();
			
			if (mSelectedDomain != null)
			{
				ArrayList pages = mSelectedDomain.GetPages();
				mDomainPages.addAll(pages);
			}
			
			Vector data = new Vector(mDomainPages);
			Collections.sort(data, getPageComparator());
			mPagesList.setListData(data);

			setVisible(true);
		}
		
		/**
		Performs a match against the current page names in the page list.
		@return true if the list of old and added pages contain a page
		with the given name
		*/
		private boolean ContainsPageName (String pageName)
		{
			// Index alias names are compared as "/", and matching is exact against both original
			// and added pages.
			if (isIndexPage(pageName))
				pageName = "/";
							
			if (mDomainPages != null)	
				for (DomainPage oldPage : (ArrayList<DomainPage>) mDomainPages)
					if (oldPage.GetPage().equals(pageName))
						return true;
	
			if (mAddedPages != null)
				for (DomainPage newPage : (ArrayList<DomainPage>) mAddedPages)
					if (newPage.GetPage().equals(pageName))
						return true;
						
			return false;
		}
		
		/**
		This method constructs the panel for adding / removing domain pages.
		@param owner The owner dialog
		@return JPanel
		*/
		private JPanel GetDomainPagesPanel (final JDialog owner)
		{
			// Must set the list renderer so that special page names
			// display properly!
			
			mPagesList.setCellRenderer(new ListRender());
			
			JPanel panel = new JPanel(new BorderLayout(5, 0));
			mPageText = new JTextField();
			
			panel.setBorder(BorderFactory.createTitledBorder(Messages.get(Application.GetResourceBundle(), "domain.page")));
			
			JButton addButton = new JButton(Messages.get(Application.GetResourceBundle(), "button.add"));
			JButton removeButton = new JButton(Messages.get(Application.GetResourceBundle(), "button.remove"));
			
			ActionListener addListener = new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Input is trimmed, trailing slashes are dropped, and a leading slash is
					// added, e.g. "about/" becomes "/about".
					String newPageName = mPageText.getText().trim();
					
					newPageName = stripTrailingSlashes(newPageName);
					
					if (newPageName == null)
					{
						mPageText.setText("");
						return;
					}
		
					// Empty input keeps an empty name, which becomes the all-pages entry if not
					// already present.
					if (newPageName.length() > 0)
					{
						if (newPageName.charAt(0) != '/')
							newPageName = '/' + newPageName;
					}
						
					if (!mAddedPages.contains(newPageName) && !ContainsPageName(newPageName))
					{
						String realNewPageName = newPageName.trim();
						
						// Index aliases are stored as "/".
						if (isIndexPage(realNewPageName))
							realNewPageName = "/";

						DomainPage dp = new DomainPage(realNewPageName, false, mSelectedDomain.GetId());
						
						dp.SetDomain(mSelectedDomain);
						// The new page takes the domain's stop-if-found flag.
						dp.SetStopIfItFound(mSelectedDomain.GetStopIfFound());
						mAddedPages.add(dp);
					}
					
					mPagesList.setListData(mergeSortedPages(mAddedPages, mDomainPages, getPageComparator()));
					mPageText.setText("");
				}
			};
			
			addButton.addActionListener(addListener);
			mPageText.addActionListener(addListener);
			
			removeButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					Object[] selections = mPagesList.getSelectedValues();
					
					if (selections == null || 
						selections.length == 0) return;
					
					// Selecting every page, counting originals and additions, means the domain
					// itself is about to go.
					boolean deletingLastPage = 
						(mDomainPages.size() + mAddedPages.size()) == 
						(selections.length);
						
					if (deletingLastPage)
					{
						String message = Messages.get(Application.GetResourceBundle(), "domain.pages.delete.message.last");
						int result = JOptionPane.showConfirmDialog(EditURLs.this.dialog, message, Messages.get(Application.GetResourceBundle(), "domain.pages.delete.title"), JOptionPane.YES_NO_OPTION);
						
						// Declining the confirmation removes nothing.
						if (result != JOptionPane.YES_OPTION)
							return;
					}

					for (int i = 0; i < selections.length; i ++)
					{
						DomainPage page = (DomainPage)selections[i];
						
						if (page != null)
						{
							// Pages are removed from the dialog's own lists; the domain is
							// unchanged until OK.
							if (! mDomainPages.contains(page) &&
								! mAddedPages.contains(page))
								continue;
							
							mDomainPages.remove(page);
							mAddedPages.remove(page);
						}
					}
					
					// Deleting the last page removes the domain from the editor at once and closes
					// the dialog, without waiting for OK.
					if (deletingLastPage)
					{
						removeDomain(mSelectedDomain);
						refreshTable();
						setVisible(false);
						return;
					}
					
					mPagesList.setListData(mergeSortedPages(mAddedPages, mDomainPages, getPageComparator()));
				}
			});
			
			JButton okButton = new JButton(Messages.get(Application.GetResourceBundle(), "button.ok"));
			JButton cancelButton = new JButton(Messages.get(Application.GetResourceBundle(), "button.cancel"));
			
			okButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// The domain's page list is replaced by the merged, sorted originals and
					// additions.
					mSelectedDomain.SetPages(mergeSortedPages(mAddedPages, mDomainPages, getPageComparator()));
					// modifies tree so refresh
					refreshTable();
					owner.setVisible(false);
				}
			});
			
			cancelButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Cancel drops the dialog's changes, except a domain already removed by
					// deleting its last page.
					owner.setVisible(false);
				}
			});
			
			JPanel bp = new JPanel(new GridLayout(2, 1, 3, 3));
			
			bp.add(addButton);
			bp.add(removeButton);
			
			JPanel ep = new JPanel(new BorderLayout());
			
			ep.add(bp, BorderLayout.NORTH);
				
			JPanel bottomPane = new JPanel(new FlowLayout());
			
			bottomPane.add(okButton);
			bottomPane.add(cancelButton);
			
			JPanel cp = new JPanel(new BorderLayout(0, 3));
			
			cp.add(mPageText, BorderLayout.NORTH);
			cp.add(new CustomScrollPane(mPagesList), BorderLayout.CENTER);
			
			panel.add(ep, BorderLayout.EAST);
			panel.add(cp, BorderLayout.CENTER);
			
			panel.add(bottomPane, BorderLayout.SOUTH);
			
			return panel;
		}
	}
	/**
	This action invokes and configures a UpdateDomainPagesDialog,
	which is a modal dialog for adding and removing pages
	*/
	class UpdateDomainPagesAction extends AbstractAction
	{
		public UpdateDomainPagesAction()
		{
			putValue(NAME, Messages.get(resourceBundle, "domain.page") + "...");
		}

		public void actionPerformed(ActionEvent event)
		{
			editPages();
		}
	}

	/** edit domain aliases action */
	class UpdateDomainAliasesAction extends AbstractAction
	{
		public UpdateDomainAliasesAction()
		{
			putValue(NAME, Messages.get(resourceBundle, "domain.alias") + "...");
		}

		public void actionPerformed(ActionEvent event)
		{
			editAliases();
		}
	}

	/** rename domain action */
	class RenameAction extends AbstractAction
	{
		public RenameAction()
		{
			putValue(NAME, Messages.get(resourceBundle, "button.rename"));
		}

		public void actionPerformed(ActionEvent event)
		{
			renameDomain();
		}
	}

	/** remove the selected domains and pages */
	class RemoveAction extends AbstractAction
	{
		public RemoveAction()
		{
			putValue(NAME, Messages.get(resourceBundle, "button.remove"));
		}

		public void actionPerformed(ActionEvent event)
		{
			removeSelected();
		}
	}

	/** add domain action */
	class AddAction extends AbstractAction
	{
		public AddAction()
		{
			putValue(NAME, Messages.get(resourceBundle, "button.add"));
		}

		public void actionPerformed(ActionEvent event)
		{
			addUrlFromField(colorCombo.GetSelectedColor());
		}
	}

	class MoveTopListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			
			// Needs a selected row; a page row moves its owning domain.
			if (domainsTable.getSelectedRow() < 0)
				return;

			ArrayList entries = treeModel.getEntries();
			
			Object test = getRowValue(domainsTable.getSelectedRow());

			DomainPage page = null;
			DomainValue value = null;
			
			if (! (test instanceof DomainValue))
			{
				page = (DomainPage)test;
				value = (DomainValue)domainsByName.get(page.GetDomainName());
			}
			else
				value = (DomainValue)test;
				
			// Found through DomainEntry.equals with a freshly built entry.
			int top = entries.indexOf(
				new DomainEntry(value.GetDomain(), value));
			
			DomainEntry p1 = (DomainEntry)entries.get(top);
			
			// Swapping with each entry above rotates the indexes: with 1, 2, 3 and the third
			// moved, the result is moved 1, first 2, second 3.
			for (int i = top - 1; i >= 0; i--)
			{
				DomainEntry p2 = (DomainEntry) entries.get(i);
				swapIndexes(p1, p2);
			}
			
			// The list is reordered to match the indexes, then written back into the map.
			entries.remove(top);
			entries.add(0, p1);

			replaceDomains(entries);
			refreshTableView();
		}
	}
	
	class MoveBottomListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			
			if (domainsTable.getSelectedRow() < 0)
				return;
			
			ArrayList entries = treeModel.getEntries();
			Object test = getRowValue(domainsTable.getSelectedRow());

			DomainPage page = null;
			DomainValue value = null;
			
			if (! (test instanceof DomainValue))
			{
				page = (DomainPage)test;
				value = (DomainValue)domainsByName.get(page.GetDomainName());
			}
			else
				value = (DomainValue)test;

			int top = entries.indexOf(new DomainEntry(value.GetDomain(), value));
			DomainEntry p1 = (DomainEntry)entries.get(top);
			
			// Mirrors the move to top: swapping with every entry below gives the moved domain the
			// largest index.
			for (int i = top + 1, s = entries.size(); i < s; i++)
			{
				DomainEntry p2 = (DomainEntry) entries.get(i);
				swapIndexes(p1, p2);
			}
			
			entries.remove(top);
			entries.add(p1);

			replaceDomains(entries);
			refreshTableView();
		}
	}
	
	class MoveDownListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			// grab currently selected one
			if (domainsTable.getSelectedRow() < 0 || 
				domainsTable.getSelectedRow() == domainsTable.getRowCount() - 1)
				return;
				
			ArrayList entries = treeModel.getEntries();
			
			Object test = getRowValue(domainsTable.getSelectedRow());
			
			if (test == null)
				return;
			
			DomainPage page = null;
			DomainValue value = null;
			
			if (! (test instanceof DomainValue))
			{
				page = (DomainPage)test;
				value = (DomainValue)domainsByName.get(page.GetDomainName());
			}
			else
				value = (DomainValue)test;

			int curPos = entries.indexOf(new DomainEntry(value.GetDomain(), value));

			// can't go past the bottom
			if (curPos + 1 >= entries.size())
				return;

			DomainEntry p1 = (DomainEntry) entries.get(curPos); 
			DomainEntry p2 = (DomainEntry) entries.get(curPos + 1); 

			// Indexes and list positions are swapped together so the model stays consistent until
			// the next full refresh.
			swapIndexes(p1, p2);

			Collections.swap(entries, curPos, curPos + 1);

			replaceDomains(entries);
			refreshTableView();
		}
	}
	
	class MoveUpListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			// grab currently selected one
			if (domainsTable.getSelectedRow() < 0 || domainsTable.getSelectedRow() == 0)
				return;
				
			ArrayList entries = treeModel.getEntries();
			
			Object test = getRowValue(domainsTable.getSelectedRow());
			
			if (test == null)
				return;
			
			DomainPage page = null;
			DomainValue value = null;
			
			if (! (test instanceof DomainValue))
			{
				page = (DomainPage)test;
				value = (DomainValue)domainsByName.get(page.GetDomainName());
			}
			else
				value = (DomainValue)test;

			int curPos = entries.indexOf(
					new DomainEntry(value.GetDomain(), value));

			// can't be less than top
			if (curPos - 1 < 0)
				return;

			DomainEntry p1 = (DomainEntry) entries.get(curPos); 
			DomainEntry p2 = (DomainEntry) entries.get(curPos - 1); 

			swapIndexes(p1, p2);

			Collections.swap(entries, curPos, curPos - 1);

			replaceDomains(entries);
			refreshTableView();
		}
	}
	
	/** action to invoke import menu actions if any */
	class ImportAction extends AbstractAction
	{
		public void actionPerformed(ActionEvent event)
		{
			JButton sourceButton = (JButton) event.getSource();
			// The menu opens just below the button, offset by its height.
			int posY = sourceButton.getHeight();

			JPopupMenu menu = new JPopupMenu();

			JMenuItem importFile = new JMenuItem(Messages.get(resourceBundle, "keyimport.fromfile"));
			JMenuItem importDomains = new JMenuItem(Messages.get(resourceBundle, "keyimport.fromurl"));
			
			menu.add(importFile);
			menu.add(importDomains);

			importFile.addActionListener(new ImportFromFileListener());
			
			importDomains.addActionListener(new ActionListener()
			{
				public void actionPerformed (ActionEvent e)
				{
					importDomains ();
				}
			});

			menu.show(sourceButton, 0, posY);
		}
	}

	private class ImportFromFileListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			importFromFile();
		}
	}

	/** action to export urls to file */
	class ExportAction extends AbstractAction
	{
		/** last export path register key */
		private static final String kLastExportPath =
			"EditURLs.ExportAction.kExportLastPath";
		
		private final String kDefaultLastExportPath = System.getProperty("user.home");

		public ExportAction()
		{
		}

		public void SetLastExportPath(String path)
		{
			// Project storage takes priority over the preferences map, as for the import path.
			if (project != null)
				project.GetStorage().putString(kLastExportPath, path);
			else if (preferences != null)
				preferences.put(kLastExportPath, path);
		}

		public String GetLastExportPath()
		{
			String currentWorkingFolder = kDefaultLastExportPath;

			if (project != null)
				currentWorkingFolder = project.GetStorage().getString(kLastExportPath, currentWorkingFolder);
			else if (preferences != null)
			{
				Object value = preferences.get(kLastExportPath);
				if (value != null)
					currentWorkingFolder = (String)value;
			}

			return currentWorkingFolder;

		}	// GetLastExportPath ()

		public void actionPerformed(ActionEvent event)
		{
			String currentWorkingFolderPath = GetLastExportPath ();

			JFileChooser chooser = new JFileChooser(currentWorkingFolderPath);
			chooser.addChoosableFileFilter(
				new ExtensionFileFilter("TXT " + Messages.get(resourceBundle, "files"), ".txt"));

			File selectedFile = chooser.showSaveDialog(exportButton) == JFileChooser.APPROVE_OPTION
				? chooser.getSelectedFile() : null;

			BufferedWriter writer = null;

			try
			{
				if (selectedFile == null)
					return;

				String path = selectedFile.getPath();

				// A missing ".txt" suffix is added to the chosen name.
				if (!path.endsWith(".txt"))
					selectedFile = new File(path + ".txt");

				boolean overwrite = true;

				// An existing file is overwritten only after the user confirms.
				if (selectedFile.exists())
				{
					overwrite = JOptionPane.showConfirmDialog(
						null,
						resourceBundle.getString("prj.targetOverwriteConfirmation"),
						resourceBundle.getString("prj.targetOverwriteTitle"),
						JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
				}

				if (! overwrite)
					return;

				SetLastExportPath (selectedFile.getAbsolutePath ());

				// Written as UTF-8 so importFromFile can read it back.
				writer = new BufferedWriter(
					new OutputStreamWriter(
						new FileOutputStream(selectedFile), "UTF-8"));

				// Domains are written in the table's current sort order.
				ArrayList values = new ArrayList(domainsByName.values());
				Collections.sort(values, sortComparator);

				for (DomainValue domain : (ArrayList<DomainValue>) values)
					WriteDomainPages(writer, domain);

				writer.close();
			}
			catch (IOException ex)
			{
				AbstractApplication.log(
					Level.WARNING,
					Messages.get(resourceBundle, "file.export.error") + " " + selectedFile.getPath(),
					ex);
			}
		}

		/** writes the page urls and their alias urls, each followed by the domain color */
		private void WriteDomainPages(BufferedWriter writer, DomainValue domain) throws IOException
		{
			if (domain == null) return;

			Color color = domain.GetColor();
			// A domain without a color is written as black.
			if (color == null)
				color = Color.BLACK;

			ArrayList pages = domain.GetPages();

			if (pages == null) return;

			String rgbPostfix = " " + color.getRed() + " " + color.getGreen() + " " + color.getBlue();

			for (DomainPage page : (ArrayList<DomainPage>) pages)
			{
				StringBuilder buffer = new StringBuilder();

				// write the full url
				String line = page.toURL();

				buffer.append(line);
				buffer.append(rgbPostfix);

				writer.write(buffer.toString());
				writer.write(Application.kLineSeparator);
			}

			// write alias urls for each page
			ArrayList aliases = domain.GetAliases();
			if (aliases == null) 
				return;

			for (String alias : (ArrayList<String>) aliases)
			{
				// if alias has wildcard then don't write it, otherwise continue
				if (alias.indexOf('*') != -1) continue;

				for (DomainPage page : (ArrayList<DomainPage>) pages)
				{
					StringBuilder buffer = new StringBuilder(32);

					buffer.append(alias).append(page.GetPage());

					String line = buffer.toString();
					if (! line.startsWith("http://") && ! line.startsWith("https://"))
						line = "http://" + line;

					writer.write(line);
					writer.write(rgbPostfix);
					writer.write(Application.kLineSeparator);

				}	// for page

			}	// for alias

		}	// WriteDomainPages ()
	}
	
	public com.evdevel.ui.contexthelp.ContextHelp2 GetContextHelp()
	{
		// Built once and cached in the contextHelp field.
		if (contextHelp != null)
			return contextHelp;
	
		contextHelp = new com.evdevel.ui.contexthelp.ContextHelp2();
	
		// Five help topics: URLs, pages, aliases, index aliases and import.
		contextHelp.add(com.evdevel.ui.contexthelp.ContextHelp.create("project-settings-url",						null));
		contextHelp.add(com.evdevel.ui.contexthelp.ContextHelp.create("project-settings-url-pages",				null));
		contextHelp.add(com.evdevel.ui.contexthelp.ContextHelp.create("project-settings-url-aliases",			null));
		contextHelp.add(com.evdevel.ui.contexthelp.ContextHelp.create("project-settings-url-index-aliases",	null));
		contextHelp.add(com.evdevel.ui.contexthelp.ContextHelp.create("project-settings-url-import",			null));

		return contextHelp;
	
	}	// GetContextHelp ()

	private com.evdevel.ui.contexthelp.ContextHelp2 contextHelp;

	// </editor-fold>

	/* collapse all nodes in structure */
	private class CollapseAllAction extends AbstractAction
	{
		public CollapseAllAction ()
		{
			putValue (NAME, Messages.get (Application.GetResourceBundle (), "collapse"));
		}

		public void actionPerformed (ActionEvent e)
		{
			if (domainsTable == null)
				return;

			// Clearing the flag stops refreshTableView from re-expanding after later updates.
			domainsTable.SetExpandColumnsStatus (false);

			TreePath row = domainsTable.getTree ().getSelectionPath ();

			domainsTable.CollapseAllNodes ();

			// The same path is selected again at its new row after collapsing.
			int newIndex = domainsTable.getTree ().getRowForPath (row);
			domainsTable.getSelectionModel ().setSelectionInterval (newIndex, newIndex);
			domainsTable.repaint ();

		}
	}

	/* expand all nodes in tree */
	private class ExpandAllAction extends AbstractAction
	{
		public ExpandAllAction ()
		{
			putValue (NAME, Messages.get (Application.GetResourceBundle (), "expand"));
		}

		public void actionPerformed (ActionEvent e)
		{
			// Setting the flag makes later refreshes keep every node expanded.
			domainsTable.SetExpandColumnsStatus (true);

			if (domainsTable == null)
				return;

			TreePath row = domainsTable.getTree ().getSelectionPath ();

			domainsTable.expandAllNodes ();

			int newIndex = domainsTable.getTree ().getRowForPath (row);

			domainsTable.getSelectionModel ().setSelectionInterval (newIndex, newIndex);

			domainsTable.repaint ();

		}
	}

	/** update domain color action */
	class ChooseDomainColor extends AbstractAction
	{
		public ChooseDomainColor()
		{
			putValue(NAME, Messages.get(Application.GetResourceBundle(), "keywords.choose.title") + "...");
		}

		public void actionPerformed(ActionEvent event)
		{
			String title = Messages.get(Application.GetResourceBundle(), "keywords.choose.title");
			DomainValue value = getSelectedDomain();
			
			if (value == null)
				return;

			Color color = value.GetColor();
			Color initialColor = color == null ? Color.BLACK : color;

			// Starts from the domain's color, or black; cancelling returns null and the color is
			// kept.
			Color resultColor = JColorChooser.showDialog(dialog, title, initialColor);
			if (resultColor != null)
				value.SetColor(resultColor);
			
			refreshTableView();
		}
	}

}
