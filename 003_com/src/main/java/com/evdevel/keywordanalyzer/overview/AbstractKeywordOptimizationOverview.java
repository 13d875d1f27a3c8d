/*
 * Provides a Swing panel where the user enters a site URL and a keyword, gets the top-ranked URLs
 * for that keyword from the subclass's GetTopURLs, then downloads and analyzes each site on a
 * background thread. Results go into a tree table: factor groups are rows, their factors are child
 * rows, and there is one column per site. The entered URL is always the first site column, and its
 * rank among the top URLs is kept as the model's group column. The last URL, keyword, site
 * position and site list are saved to project storage, so the panel can rebuild the last result
 * from saved analyses when it is constructed. Column widths are saved to application storage when
 * the parent window closes.
 */
package com.evdevel.keywordanalyzer.overview;

import com.evdevel.AbstractApplication;
import com.evdevel.keywordanalyzer.AnalysisSaver;
import com.evdevel.keywordanalyzer.ChooseString;
import com.evdevel.keywordanalyzer.SiteDownloader;
import com.evdevel.keywordanalyzer.WebsiteAnalysisDialog;
import com.evdevel.keywordanalyzer.overview.progress.ProgressDialog;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.FixedColumnsTreeTable;
import com.evdevel.ui.treetable.JTreeTable;
import com.evdevel.ui.treetable.TreeTableModelAdapter;
import com.evdevel.ui.util.ResourceIcons;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.TextEscaper;
import com.evdevel.util.keywordanalyzer.AnalysisFactor;
import com.evdevel.util.keywordanalyzer.ExcludedFactor;
import com.evdevel.util.keywordanalyzer.FactorGroup;
import com.evdevel.util.keywordanalyzer.KeywordAnalysis;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 * Subclasses supply the ranking lookup and the search-engine selection panel. GetSESelectionPanel
 * is called from this constructor, so it runs before any of the subclass's own field initializers.
 */
public abstract class AbstractKeywordOptimizationOverview extends JPanel {
	private WebsiteAnalysisDialog mKeyOptimization;
	private JButton mOverviewAnalyze;
	private JTextField mOverviewURL;
	private JTextField mOverviewKeyword;
	/**
	 * The fixed-column wrapper and the scrolling tree table share one model and one adapter. They
	 * are public, so outside code can reach both tables.
	 */
	public FixedColumnsTreeTable mFixedTreeTable;
	public JTreeTable mTreeTable;
	private TreeTableModelAdapter mTableModelAdapter;
	private KeywordOverviewTreeModel mTableModel;
	private JButton mOverviewURLSelectButton;
	private JButton mOverviewKeywordSelectButton;
	private JPanel mOverviewNorthPanel = null;
	private JPanel mOverviewBottomPanel = null;
	/**
	 * Either list may be null. The first entry seeds the text field when no preference is stored,
	 * and the whole list is handed to the matching ChooseString dialog.
	 */
	private ArrayList mProjectURLs;
	private ArrayList mProjectKeywords;
	/**
	 * The URL and keyword keys get the application type appended when used, so each application
	 * type keeps its own values. The site-position and top-sites keys are used as they are.
	 */
	private String kLastURL = "WebsiteAnalysis.Overview.LastURL";
	private String kLastKeyword = "WebsiteAnalysis.Overview.LastKeyword";
	private String kLastSitePos = "WebsiteAnalysis.Overview.LastSitePosition";
	private String kLastTopSites = "WebsiteAnalysis.Overview.LastTopSites";
	/**
	 * Shown in every cell of a site column that is flagged as bad.
	 */
	public static final String kNotAvailable = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "n.a");
	private ResizeTableMode mResizeMenu;
	private ScoreValueSwitchMenu mSwitchScoreValueMenu;
	/**
	 * A column index, "0" or "1", is appended to this prefix to store each fixed column width.
	 */
	private final String kFixedColSizesString = "KeywordOptimizationOverviewFixedColSize";

	/**
	 * Construction order matters. The top panel creates the text fields, and the bottom panel's
	 * first-time load reads the keyword field. The close listener then saves column widths.
	 */
	public AbstractKeywordOptimizationOverview(ArrayList projectURLs, ArrayList projectKeywords, Window parentWindow, WebsiteAnalysisDialog keyOptimization) {
		mKeyOptimization = keyOptimization;
		mProjectURLs = projectURLs;
		mProjectKeywords = projectKeywords;
		
		BuildOverviewTopPanel();
		BuildOverviewBottomPanel();
		
		parentWindow.addWindowListener(new WindowAdapter() {

			public void windowClosing(WindowEvent e) {
				SavePrefs();
			}
		});
	}
	
	private void BuildOverviewTopPanel() {
		setLayout(new BorderLayout());
		
		String urlDefaultValue = "";
		// Fallback values, used only when project storage has no saved URL or keyword for this
		// application type.
		if(mProjectURLs != null && mProjectURLs.size() > 0) {
			urlDefaultValue = (String) mProjectURLs.get(0);
		} 
		String keywordDefaultValue = "";
		if(mProjectKeywords != null && mProjectKeywords.size() > 0) {
			keywordDefaultValue = (String) mProjectKeywords.get(0);
		} 
		String storedUrl = AbstractApplication.GetCurrentProject().GetProjectStorage().getPreference(kLastURL + AbstractApplication.GetApplicationType(), urlDefaultValue);
		String storedKeyword = AbstractApplication.GetCurrentProject().GetProjectStorage().getPreference(kLastKeyword + AbstractApplication.GetApplicationType(), keywordDefaultValue);
		mOverviewURL = new JTextField(storedUrl);
		mOverviewKeyword = new JTextField(storedKeyword);
		
		// Pressing Enter in either field runs GetAndSetData directly, without the empty-field
		// warning that the Analyze button shows.
		ActionListener retreiveData = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				GetAndSetData();
			}
		};
		mOverviewURL.addActionListener(retreiveData);
		mOverviewKeyword.addActionListener(retreiveData);
		
		// analyze
        mOverviewAnalyze = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "analyze"));
        mOverviewAnalyze.setFocusable(false);
        mOverviewAnalyze.setIcon(ResourceIcons.iconAnalyze);
        mOverviewAnalyze.setFont(mOverviewAnalyze.getFont().deriveFont(15f).deriveFont(Font.BOLD));
        mOverviewAnalyze.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	String keyword = mOverviewKeyword.getText().trim();
        		String URL = mOverviewURL.getText().trim();
        		// Both fields are trimmed first, so input made only of whitespace also counts as
        		// empty and shows the warning.
        		if(keyword.equals("") || URL.equals("")) {
        			JOptionPane.showMessageDialog(AbstractKeywordOptimizationOverview.this, AbstractUserInterface.GetSimpleResource("wa.single.warn"));
        			return;
        		}
            	GetAndSetData();
            }
        });
		
		String chooseString = GetChooseString();
		mOverviewURLSelectButton = new JButton(chooseString);
		mOverviewURLSelectButton.setFocusable(false);
		mOverviewURLSelectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new ChooseString(mProjectURLs, mOverviewURL, AbstractKeywordOptimizationOverview.this, true);
            }});
		
		mOverviewKeywordSelectButton = new JButton(chooseString);
		mOverviewKeywordSelectButton.setFocusable(false);
		mOverviewKeywordSelectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new ChooseString(mProjectKeywords, mOverviewKeyword,AbstractKeywordOptimizationOverview.this, true);
			}});
    
        
        if (mOverviewNorthPanel == null) {
        	mOverviewNorthPanel = new JPanel(new GridBagLayout());
        	mOverviewNorthPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			JPanel p = new JPanel(new GridBagLayout());
			GridBagConstraints constr = new GridBagConstraints();
			// The grid has two rows, each with a label, a text field and a choose button. Only the
			// text fields get weightx 1.0, so they take up all extra width.
			constr.gridx = 0; constr.gridy = 0;
			constr.anchor = GridBagConstraints.WEST;
			constr.fill = GridBagConstraints.HORIZONTAL;
			constr.insets = new Insets(2,2,2,2);
			constr.anchor = GridBagConstraints.WEST;
			p.add(new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "wa.url")), constr);
			constr.fill = GridBagConstraints.HORIZONTAL;
			constr.gridx++;
			constr.weightx = 1.0;
			p.add(mOverviewURL, constr);
			constr.weightx = 0;
			constr.gridx++;
			p.add(mOverviewURLSelectButton, constr);
			constr.gridy++;
			constr.gridx = 0;
			p.add(new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "wa.keyword")), constr);
			constr.gridx++;
			constr.weightx = 1.0;
			p.add(mOverviewKeyword, constr);
			constr.weightx = 0;
			constr.gridx++;
			p.add(mOverviewKeywordSelectButton, constr);
			
			JPanel p2 = new JPanel(new BorderLayout(5, 3));
			p2.add(p, BorderLayout.NORTH);
			// The subclass's selection panel sits under the URL and keyword rows.
			p2.add(GetSESelectionPanel(), BorderLayout.CENTER);

			mOverviewNorthPanel.setLayout(new BorderLayout(5, 5));
			mOverviewNorthPanel.add(p2, BorderLayout.CENTER);
			JPanel panBtn = new JPanel(new BorderLayout(0, 10));
			panBtn.add(mOverviewAnalyze, BorderLayout.CENTER);
			mOverviewNorthPanel.add(panBtn, BorderLayout.EAST);
        }
		add(mOverviewNorthPanel, BorderLayout.NORTH);
	}
	
	
	private void BuildOverviewBottomPanel() {
		if (mOverviewBottomPanel == null) {
			mOverviewBottomPanel = new JPanel(new BorderLayout());
			
			mTableModel = new KeywordOverviewTreeModel();
			int h = 2;
			mTreeTable = new JTreeTable(mTableModel, null) {
				// Tooltips appear only over column 0, the tree column, and show the node's title.
				// For factor rows, AddToTable sets this title to the factor's description.
				public String getToolTipText(MouseEvent e) {
					TreeTableModelAdapter model = (TreeTableModelAdapter) getModel();
					int colAt = columnAtPoint(e.getPoint());
					if (colAt != 0) {
						return null;
					}
					int rowAt = rowAtPoint(e.getPoint());
					Object obj = model.nodeForRow(rowAt);
					if (obj instanceof OverviewNode) {
						OverviewNode node = (OverviewNode) obj;
						return node.getTitle();
					}
					return null;
				}
			};
			mTreeTable.getTree().setCellRenderer(new OverviewTreeRenderer(mTreeTable));
			mTableModelAdapter = new TreeTableModelAdapter(mTableModel, mTreeTable.getTree());
			mFixedTreeTable = new FixedColumnsTreeTable(mTreeTable, mTableModel, mTableModelAdapter, h);
			mTreeTable.getTree().setRootVisible(true);
			mTreeTable.setDefaultRenderer(String.class, new OverviewTableRenderer(mTableModel, mTreeTable.getTree(), mTableModelAdapter));
			mFixedTreeTable.setDefaultRenderer(String.class, new OverviewTableRenderer(mTableModel, mTreeTable.getTree(), mTableModelAdapter));
			mFixedTreeTable.SetHeaderRenderer(new OverviewHeaderRenderer());
			mFixedTreeTable.setIntercellSpacing(new Dimension(0, 0));
			mFixedTreeTable.setShowGrid(false);
			
			// Single selection keeps the popup's expand and collapse actions working on one row.
			mFixedTreeTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // One listener instance serves both tables, so they share one lazily built popup menu.
            TablePopupListener listener = new TablePopupListener();
    		mFixedTreeTable.addMouseListener(listener);
    		mTreeTable.addMouseListener(listener);
    		
    		mFixedTreeTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    		    
    		
			mTreeTable.getTableHeader().addMouseListener(new MouseAdapter(){
				
				/**
				 * Opens the site of a corresponding column when its header is double clicked.
				 */
				
                public void mouseClicked(MouseEvent e){					    	
					if(e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {	
                         
						// In the scrolling table, only column 1 opens a page, and it uses name
						// index 0.
						int colAt = mTreeTable.getColumnModel().getColumnIndexAtX(e.getX());
						if (colAt != -1 && colAt == 1) {
							AbstractApplication.GetBrowserOpener().open(TextEscaper.toBrowsableUrl(mTableModel.getNextColumnName(0)));
						}
                    }
				}
			});
			
			mFixedTreeTable.getTableHeader().addMouseListener(new MouseAdapter(){
				
				/**
				 * Opens the site of a corresponding column when its header is double clicked.
				 */
                public void mouseClicked(MouseEvent e){					    	
					if(e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {	
                         
						// In the fixed table, column index colAt maps to name index 1 + colAt. For
						// example, a double click on fixed column 0 opens getNextColumnName(1).
						int colAt = mFixedTreeTable.getColumnModel().getColumnIndexAtX(e.getX());
						if (colAt != -1) {
							AbstractApplication.GetBrowserOpener().open(TextEscaper.toBrowsableUrl(mTableModel.getNextColumnName(1 + colAt)));
						}
                    }
				}
			});
			
			mOverviewBottomPanel.add(mFixedTreeTable.GetDisplayComponent(), BorderLayout.CENTER);
			// The steps below depend on their order. The ScoreValueSwitchMenu constructor
			// refreshes the table, and every refresh calls reapplyMode on the resize menu, so the
			// resize menu must be created first. Column widths are loaded before the first-time
			// data load starts its thread.
			add(mOverviewBottomPanel, BorderLayout.CENTER);
			
			// init the resize menu
			mResizeMenu = new ResizeTableMode(mFixedTreeTable);
			
			// init the score/value menu
			mSwitchScoreValueMenu = new ScoreValueSwitchMenu();
			
			// load preferences for table columns
			LoadPrefs();
			
			// pre-load the last result
			GetAndSetDataForFirstTime();
			
			mOverviewBottomPanel.revalidate();
		}
	}
	

	public KeywordOverviewTreeModel GetOverviewTreeTableModel() {
		return mTableModel;
	}


	/**
	 * Gather threads call this, so on any other thread the refresh is queued on the event dispatch
	 * thread and the caller returns without waiting.
	 */
	public void RefreshTable(boolean emptyTable) {
		if (!SwingUtilities.isEventDispatchThread()) {
			final boolean isEmpty = emptyTable;
			SwingUtilities.invokeLater(new Runnable() { public void run() { RefreshTheTable(isEmpty); } });
		} else {
			RefreshTheTable(emptyTable);
		}
	}

	/**
	 * With emptyTable set, the table shows the shared empty model instance and an empty adapter
	 * while mTableModel is refilled in the background. With it clear, the real model and adapter
	 * are put back. Expanding all nodes and reapplying the sizing mode must follow each model
	 * swap.
	 */
	private synchronized void RefreshTheTable(boolean emptyTable) {
		KeywordOverviewTreeModel model = (emptyTable) ? KeywordOverviewTreeModel.getInstance() : mTableModel;
		TreeTableModelAdapter adapter = (emptyTable) ? TreeTableModelAdapter.GetEmptyModelFor(model) : mTableModelAdapter;
		
		mFixedTreeTable.SetModel(model, adapter);
		mTreeTable.expandAllNodes();

		// reapply the current column sizing mode
		mResizeMenu.reapplyMode();
	}
	
	/**
	 * Called on the gather thread, not the event thread. A null or empty list means no results.
	 * The returned list is changed in place by set, remove and add, so it must be mutable.
	 */
	public abstract ArrayList GetTopURLs(String keyword);
	
	public String GetCurrentKeyword() {
		return mOverviewKeyword.getText().trim();
	}
	
	public abstract JPanel GetSESelectionPanel();
	
	/**
	 * Only logs a warning under the localized title, with the throwable attached when there is
	 * one. No dialog is shown.
	 */
	protected void ShowURLsError(Throwable error) {
		String title = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "keyword.optimization.overview.url.error");
		if (error != null) {
			AbstractApplication.log(Level.WARNING, title, error);
		} else {
			AbstractApplication.log(Level.WARNING, title);
		}
	}
	
	public void GetAndSetDataForFirstTime() {
		// -2 means no run has been saved yet. GetAndSetData only ever stores -1 or a position of 1
		// or more, so the sentinel cannot clash with a real value.
		final int sitePos = AbstractApplication.GetCurrentProject().GetProjectStorage().getIntPreference(kLastSitePos, -2);
		if (sitePos == -2) {
			return;
		}

		final String keyword = mOverviewKeyword.getText().trim();
		
		final ArrayList topSites = new ArrayList();
		// The saved list is joined with "\n" and ends with one. String.split drops trailing empty
		// strings, so "a\nb\n" gives just [a, b].
		String[] sites = AbstractApplication.GetCurrentProject().GetProjectStorage().getPreference(kLastTopSites, "").split("[\\n\\r]");
		for (String site : sites) {
			topSites.add(site);
		}
		
		Thread initialGatherThread = new Thread() {
			public void run() {
				// Restores the saved position of the user's site before the rows are built.
				GetOverviewTreeTableModel().setGroupColumn(sitePos);
				final ArrayList colNames = new ArrayList();
				// Column 0 is the localized results label, followed by one column per site in the
				// same order as items and error.
				colNames.add(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "nr.results"));
				for (int i = 0; i < topSites.size(); i++) {
					colNames.add(topSites.get(i));
				}

				final boolean[] error = new boolean[topSites.size()];

				ArrayList keywords = mKeyOptimization.getLoadedKeywords();
				HashMap lastSavedKeywordResults = new HashMap();
				// Indexes the loaded analyses by URL, keeping only those for the current keyword.
				// When a URL has several, the first one in the loaded list is kept.
				for (int i=0; i<keywords.size(); i++) {
					String d = ((KeywordAnalysis) keywords.get(i)).getUrl();
					if (((KeywordAnalysis) keywords.get(i)).getKeyword().equals(keyword)) {
						if (!lastSavedKeywordResults.containsKey(d)) {
							lastSavedKeywordResults.put(d, i);
						}
					}
				}

				final ArrayList items = new ArrayList();
				for (int i = 0; i < topSites.size(); i++) {
					KeywordAnalysis r = null;

					// The lookup is an exact string match. The stored sites were already
					// normalized by GetAndSetData, so they match only analyses saved under that
					// same normalized URL.
					Integer index = (Integer) lastSavedKeywordResults.get(topSites.get(i));
					if (index != null) {
						r = (KeywordAnalysis) keywords.get(index);
					}
					// A site with no saved analysis is flagged as an error, so its column shows
					// the not-available text. It gets a placeholder analysis with rank 0 and no
					// file so the column still exists.
					if (r == null) {
						error[i] = true;
						try {
							r = new KeywordAnalysis(keyword, (String) topSites.get(i),
								  AbstractApplication.GetDefaultProxySettings(), (byte) 0, null, AbstractApplication.getLogBridge(), AbstractApplication.getResourceBundle());
						} catch (Exception e) {

						}
					}
					items.add(r);
				}

				AddToTable(items, error, colNames);
			}
		};
		
		// The table is cleared before the thread starts, so earlier data is not shown while the
		// rows are rebuilt.
		RefreshTable(true);
		initialGatherThread.start();
	}

	public void GetAndSetData() {
		final String keyword = mOverviewKeyword.getText().trim();	
		// The normalized URL is written back into the field and saved, so the stored value, the
		// column header and the comparison below all use the same form.
		final String url = TextEscaper.normalizeUrl(mOverviewURL.getText().trim());
		mOverviewURL.setText(url);
		
		int applicationType = AbstractApplication.GetApplicationType();
		AbstractApplication.GetCurrentProject().GetProjectStorage().savePreference(kLastURL + applicationType, url);
		AbstractApplication.GetCurrentProject().GetProjectStorage().savePreference(kLastKeyword + applicationType, keyword);
		
		final ProgressDialog progress = new ProgressDialog((Frame) SwingUtilities.getRoot(this));
		
		Thread gatherThread = new Thread() {
			public void run() {
				// Runs on the worker thread started through the progress dialog, so the ranking
				// lookup does not block the UI.
				ArrayList topURLs = GetTopURLs(keyword);
				
				// With no results, the progress dialog is stopped and the user is told. The
				// gathering then ends here.
				if(topURLs == null || topURLs.size() == 0) {
					progress.Stop();
					JOptionPane.showMessageDialog(AbstractKeywordOptimizationOverview.this, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "wa.noresults"));
					return;
				}
				
				// -1 means the entered URL is not among the ranked URLs.
				GetOverviewTreeTableModel().setGroupColumn(-1);
				int i;
				if (topURLs.size() > 0) {
					// Each ranked URL is normalized, and any entry equal to the entered URL is
					// removed, with its position + 1 recorded. The i-- re-checks the element that
					// shifts into the freed slot. For example, [a, u, b] with url u sets group
					// column 2 and leaves [a, b]. If u appears again later, the later position
					// overwrites the earlier one.
					for (i = 0; i < topURLs.size(); i++) {
						topURLs.set(i, TextEscaper.normalizeUrl((String) topURLs.get(i)));
						if (url.equals(topURLs.get(i))) {
							GetOverviewTreeTableModel().setGroupColumn(i + 1);
							topURLs.remove(i);
							i--;
						}
					}
				}
				AbstractApplication.GetCurrentProject().GetProjectStorage().setIntPreference(kLastSitePos, GetOverviewTreeTableModel().getGroupColumn());
				// The entered URL is always put first, so it gets the first site column whether or
				// not it was ranked. For example, [a, b] becomes [u, a, b].
				topURLs.add(0, url);
				// Joined with a trailing "\n" per site. GetAndSetDataForFirstTime reads this back
				// with its split.
				StringBuffer topSitesStore = new StringBuffer();
				for (Iterator iter = topURLs.iterator(); iter.hasNext();) {
					String site = (String) iter.next();
					topSitesStore.append(site).append("\n");
				}
				AbstractApplication.GetCurrentProject().GetProjectStorage().savePreference(kLastTopSites, topSitesStore.toString());
				
				// create the column header, containing the sites
				final ArrayList colNames = new ArrayList();
				colNames.add(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "nr.results"));
				for (i = 0; i < topURLs.size(); i++) {
					colNames.add(topURLs.get(i));
				}
				// A stop is checked between steps and before each site. Returning early skips
				// AddToTable, so the table stays the empty one set before the thread started.
				if (progress.IsStopped()) {
					return;
				}
				progress.SetURLItems(topURLs);
				
				final ArrayList items = new ArrayList();
				for (i = 0; i < topURLs.size(); i++) {
					if (progress.IsStopped()) {
						return;
					}
					String siteURL = (String) topURLs.get(i);
					KeywordAnalysis r = null;
					try {
						// download the site
						progress.SetPageStep(i, 0);
						SiteDownloader siteDownloader = new SiteDownloader(-1, siteURL, false);
						
						siteDownloader.downloadWithTimeout(20);
						
						// A missing file is thrown as an exception so that the catch below treats
						// it like any other download failure.
						if(siteDownloader.getDownloadedFile() == null) {
							throw new NullPointerException("The downloaded file is null for webpage: "+siteURL);
						}
						
						progress.SetPageStep(i, 1);
						
						if (progress.IsStopped()) {
							return;
						}
						
						// analyze the site
						r = new KeywordAnalysis(keyword, siteURL, AbstractApplication.GetDefaultProxySettings(), (byte) siteDownloader.getDomainRank(), siteDownloader.getDownloadedFile(), AbstractApplication.getLogBridge(), AbstractApplication.getResourceBundle());
						// Only successful analyses are added here and written to the project
						// database.
						items.add(r);
						
						AnalysisSaver webAnalysis = new AnalysisSaver();
						webAnalysis.setAnalysis(r);
						AbstractProject.updateDatabase(AbstractApplication.GetCurrentProject().GetProjectStorage().getDatabase(), webAnalysis);
					} catch (Exception e) {
						progress.AddBadColumn(i);
						try {
							items.add(new KeywordAnalysis(keyword, siteURL, AbstractApplication.GetDefaultProxySettings(), (byte) 0, null, AbstractApplication.getLogBridge(), AbstractApplication.getResourceBundle()));
						} catch (Exception ex) {
							items.add(null);
						}
					}
				}
				
				// The progress dialog's bad-column flags are used as the per-site error array,
				// alongside items and colNames.
				AddToTable(items, progress.GetBadColumns(), colNames);
				progress.Stop();
				
				// Asks the owning dialog to reload keyword data once the table has been filled.
				mKeyOptimization.loadKeywordData();

				
			}
		};
		
		RefreshTable(true);
		// The table is cleared first, then the progress dialog is given the gather thread to run.
		progress.Start(gatherThread);
	}
	
	/**
	 * Returns the localized "choose" label followed by "...".
	 */
	
	public String GetChooseString(){
		return  LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "button.choose")+"...";
	}
	

	/**
	 * Merges all analyses into rows. allNodes is keyed by localized name for both groups and
	 * factors, so a name that shows up again, for any site or group, reuses the first node and
	 * appends its cell there. Each site appends one cell to each of its groups and factors, so
	 * cells line up with columns only when every analysis has the same groups and factors.
	 */
	private void AddToTable(ArrayList items, boolean[] bad, ArrayList colNames) {
		HashMap allNodes = new HashMap();
		ArrayList rows = new ArrayList();
		ArrayList rowParams = new ArrayList();
		
		// The root row starts with the localized totals label, followed by one total per site.
		rowParams.add(new OverviewCell(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "totals")));
		
		// With no items, the model is left as it is and the table stays empty.
		if (items == null || items.size() == 0) {
			return;
		}
		
		for (int i = 0; i < items.size(); i++) {
			KeywordAnalysis r = (KeywordAnalysis) items.get(i);
			ArrayList gr = r.getGroups();
			for (int j = 0; j < gr.size(); j++) {
				FactorGroup g = ((FactorGroup) gr.get(j));
				String key = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), g.getName());
				OverviewNode node = (OverviewNode) allNodes.get(key);
				if (node == null) {
					node = new OverviewNode();
					node.addCell(new OverviewCell(key));
					rows.add(node);
					allNodes.put(key, node);
				}
				// bad[i] must line up with items. A bad site gets the not-available text, and a
				// good one gets its group value with no score.
				if (bad[i]) {					
					node.addCell(new OverviewCell(kNotAvailable));
				} else {
					node.addCell(new OverviewCell(new Integer(g.getValue()), null));
				}
				ArrayList them = g.getFactors();
				for (int l = 0; l < them.size(); l++) {
					
					// Excluded factors get neither a row nor a cell.
					if(them.get(l) instanceof ExcludedFactor) {
						continue;
					}
					
					String key2 = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), ((AnalysisFactor) them.get(l)).getName());
					OverviewNode node2 = (OverviewNode) allNodes.get(key2);
					if (node2 == null) {
						node2 = new OverviewNode();
						node2.addCell(new OverviewCell(key2));
						allNodes.put(key2, node2);
						// A factor node is attached to the group where its name first appears, and
						// its title is set only then.
						node.addChild(node2);
						node2.setTitle(((AnalysisFactor) them.get(l)).getDescription());
					}
					
					if (bad[i]) {					
						node2.addCell(new OverviewCell(kNotAvailable));
					} else {
						// The factor value is cast to int, which truncates it, and is stored
						// together with the factor's score.
						node2.addCell(new OverviewCell(new Integer((int) ((AnalysisFactor) them.get(l)).getValue()), ((AnalysisFactor) them.get(l)).getScore()));
					}						
				}
			}
			
			if (bad[i]) {
				rowParams.add(new OverviewCell(kNotAvailable));
			} else {
				rowParams.add(new OverviewCell(new Integer(r.getTotal()), null));
			}
		}
		
		// Column names, rows and root cells are all set before RefreshTable(false) swaps the real
		// model back into view on the event thread.
		GetOverviewTreeTableModel().setColumnNames(colNames);
		GetOverviewTreeTableModel().setItems(rows);
		((OverviewNode) GetOverviewTreeTableModel().getRoot()).setCells(rowParams);
		
		RefreshTable(false);
	}
	
	/**
	 * Only fixed columns 0 and 1 are saved.
	 */
	public void SavePrefs() {
		AbstractApplication.GetApplicationStorage().setInt(kFixedColSizesString+"0", mFixedTreeTable.GetColumnWidth(0));
		AbstractApplication.GetApplicationStorage().setInt(kFixedColSizesString+"1", mFixedTreeTable.GetColumnWidth(1));
	}
	
	public void LoadPrefs() {
		// Defaults are 300 and 180 when nothing is stored yet.
		mFixedTreeTable.SetColumnWidth(0, AbstractApplication.GetApplicationStorage().getInt(kFixedColSizesString+"0", 300));
		mFixedTreeTable.SetColumnWidth(1, AbstractApplication.GetApplicationStorage().getInt(kFixedColSizesString+"1", 180));
	}
	
	/**
	 * Shows the popup for the right mouse button on both press and release, since platforms differ
	 * in which of the two triggers a popup. The press is ignored unless it is a single click.
	 */
	private class TablePopupListener  extends MouseAdapter {
	    private JPopupMenu popupMenu;
		private ExpandAllAction expandAll = null;
		private CollapseAllAction collapseAll = null;
		
		public void mousePressed(MouseEvent e) {
			int clickCount = e.getClickCount();
			int button = e.getButton();
			if (clickCount != 1 || button != MouseEvent.BUTTON3) {
				return;
			}
			showPopup(e);	
		}

		public void mouseReleased(MouseEvent e) {
			int button = e.getButton();
			if (button != MouseEvent.BUTTON3) {
				return;
			}
			showPopup(e);	        
		}
		
		private void showPopup(MouseEvent e) {
			Point p = e.getPoint();
			// The row is found in the scrolling tree table. A click below the last row gives no
			// path, so no popup appears.
			int selRow = mTreeTable.rowAtPoint(p);
			TreePath path = mTreeTable.getTree().getPathForRow(selRow);
			if (path == null) {
				return;
			}
			
			// The menu is built on first use and reused afterwards, so the same score/value and
			// resize menu instances stay in it.
			if (popupMenu == null) {
				popupMenu = new JPopupMenu();
				popupMenu.add(mSwitchScoreValueMenu);
				
				popupMenu.addSeparator();
				
				addExpandCollapseItems(popupMenu);
				popupMenu.addSeparator();
				
				popupMenu.add(mResizeMenu.getMenu());
			}
			popupMenu.show(e.getComponent(), e.getX(), e.getY());
			// The clicked row is selected so that the expand and collapse actions work on it.
			mTreeTable.changeSelection(selRow, 0, false, false);
		}
		
		private void addExpandCollapseItems(JPopupMenu popupMenu) {
			if (expandAll == null) {
				expandAll = new ExpandAllAction();
			}
			popupMenu.add(expandAll);

			if (collapseAll == null) {
				collapseAll = new CollapseAllAction();
			}
			popupMenu.add(collapseAll);
		}		
			
	}
	
	private class ExpandAllAction extends javax.swing.AbstractAction {
		public ExpandAllAction() {
			this.putValue(Action.NAME, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "expand"));
		}
		
		public void actionPerformed(ActionEvent e) {
			JTreeTable t = mTreeTable;
			if (t == null) {
				return;
			}
			
			mTreeTable.expandAllNodes();
			
			
			// The selection path is read so the same node can be reselected by its new row once
			// all nodes are expanded.
			TreePath tp = mTreeTable.getTree().getSelectionPath();
			mTreeTable.expandAllNodes();
			
			int selRow = mTreeTable.getTree().getRowForPath(tp);
			
			// reselect the last selected path 
			mTreeTable.getSelectionModel().setSelectionInterval(selRow, selRow);

			// repaint the whole table
			mTreeTable.repaint();
		}
	}
	
	/**
	 * Collapses the selected node's subtree, or its parent's subtree when a leaf is selected, and
	 * reselects that node.
	 */
	private class CollapseAllAction extends javax.swing.AbstractAction {
		public CollapseAllAction() {
			this.putValue(Action.NAME, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "collapse"));
		}
		
		public void actionPerformed(ActionEvent e) {
			JTreeTable t = mTreeTable;
			if (t == null) {
				return;
			}
			
			
			JTree tree = t.getTree();
			if (tree == null) {
				return;
			}
			
			TreePath tp = tree.getSelectionPath();
			// Does nothing when no row is selected.
			if (tp == null) {
				return;
			}
			// if user clicks a leaf, collapse its entire parent
			boolean doIt = mTableModel.isLeaf(tp.getLastPathComponent());
			
			if (doIt) {
				tp = tp.getParentPath();
			}
				
			int selRow = t.getTree().getRowForPath(tp);
			// -1 means the target path is not currently shown.
			if (selRow == -1) {
				return;
			}
			
			// Rows are collapsed from the bottom up so that the rows still to be visited keep
			// their indices. For example, with 10 rows and selRow 3, rows 9 down to 3 are
			// collapsed.
			for (int i = tree.getRowCount() - 1; i >= selRow; i--) {
				tree.collapseRow(i);
			}
			
			// select the parent path
			tree.setSelectionPath(tp);
			// The same row is also selected in the table's selection model so the table highlight
			// matches the tree.
			t.getSelectionModel().setSelectionInterval(selRow, selRow);
			
			// repaint the whole table
			t.repaint();
		}
}

	// used to choose if we want to display score or value in the overview
	private class ScoreValueSwitchMenu extends JMenu {
		/**
		 * The two check boxes act as a pair: SaveValue always selects exactly one of them.
		 */
		private JCheckBoxMenuItem score = new JCheckBoxMenuItem(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "score"));
		private JCheckBoxMenuItem value = new JCheckBoxMenuItem(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "value"));
		private String KScoreValueSwitchString = "KeyOptimizOvervScoreValueSwitchMode";
		
		public ScoreValueSwitchMenu() {
			super(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "view.menu"));
			BuildUI();
			
			// Applies the stored choice through SaveValue, which writes it back and refreshes the
			// table. This runs during construction, so mTableModel and mResizeMenu must already
			// exist.
			SaveValue(AbstractApplication.GetApplicationStorage().getBoolean(KScoreValueSwitchString, false));
		}
		
		/**
		 * true selects score and false selects value. The flag is stored, passed to the model's
		 * setIncludeUnavailable, and the real model is then redisplayed.
		 */
		private void SaveValue(boolean val) {
			AbstractApplication.GetApplicationStorage().setBoolean(KScoreValueSwitchString, val);
			score.setSelected(val);
			value.setSelected(!val);
			
			mTableModel.setIncludeUnavailable(val);
			RefreshTable(false);
		}
		
		private void BuildUI() {
			AbstractUserInterface.applyMenuMargin(this);
			score.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SaveValue(true);
				}
			}
			);

			value.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SaveValue(false);
				}
			}
			);
			
			this.add(score);
			this.add(value);
		}
	}
	
}
