/*
 * Builds and switches the input area of the reports view. The area holds keyword, search engine
 * and URL lists arranged in three vertical split panes inside one BorderLayout content panel, with
 * a quick actions panel at the bottom. showPanel picks a layout by mode number, and the private
 * layout methods move the same shared list panels between the splits and the content panel.
 * Divider locations and which list sits on top are kept in fields and in application storage under
 * the Divider keys, so they survive layout switches and restarts. One instance is shared through
 * getInstance.
 */
package com.evdevel.awebrank.ui.reports.inputpanels;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.AwebrankApplication;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.visibility.VisibilityReportView;
import com.evdevel.event.ChangeFlags;
import com.evdevel.ui.ChoiceGroup;
import com.evdevel.ui.util.ResourceIcons;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class ReportInputPanelManager {

	/**
	 * Single key object handed out by getKey; its fields are updated in place, so every caller
	 * holding it sees the latest selection.
	 */
	private Project.SEKey cachedKey;

	private static ReportInputPanelManager instance;

	private JSplitPane topSplit;
	private JSplitPane middleSplit;
	private JSplitPane competitionSplit;

	private JPanel contentPanel;
	/**
	 * Id from ChoiceGroup recorded at the end of each showPanel; saveDividerPositions skips
	 * writing locations while it equals MODE_COMPARE.
	 */
	private int lastCase = -1;
	/**
	 * Remembered divider locations, filled from storage on build and from the splits before each
	 * relayout, and pushed back to the splits by applyDividerLocations.
	 */
	private int topDividerLocation, competitionDividerLocation;
	private int middleDividerLocation;
	/**
	 * -1 means no size recorded yet, and applyDividerLocations then leaves that split's divider
	 * size untouched.
	 */
	private int middleDividerSize = -1;
	private int topDividerSize = -1;
	/**
	 * Has the same value, 4, as MODE_TREE; it is only compared against lastCase in
	 * saveDividerPositions.
	 */
	private static final int MODE_COMPARE = 4;
	public static final int MODE_URL = 2;
	public static final int MODE_SEARCH_ENGINE = 0;
	public static final int MODE_KEYWORD = 1;
	public static final int MODE_COMPETITION = 3;
	public static final int MODE_TREE = 4;
	public static final int MODE_URL_TREE = 6;

	private JPanel seListPanel;
	private JPanel queryListPanel;

	// bottom panel
	private AWRQuickActionsPanel quickActionsPanel;

	// third splitter pane
	private JPanel urlTreePanel;

	// panels used in the competition mode
	private JPanel competitionSEPanel;
	private JPanel competitionQueryPanel;
	private JPanel topQueryPanel;
	/**
	 * Flags describing the layout; showPanel assigns them after its layout switch, so the layout
	 * methods read the values left by the previous call.
	 */
	private boolean competitionMode;
	private ChangeFlags listener;

	/**
	 * Mode last passed to showPanel; MIN_VALUE makes the first call never match, so it always lays
	 * out.
	 */
	private int currentCase = Integer.MIN_VALUE;
	private boolean singleMode;
	private boolean urlMode;

	private static final ResourceBundle bundle = Application
			.getResourceBundle();

	/**
	 * Indexed by mode number: 0 is MODE_SEARCH_ENGINE, 1 MODE_KEYWORD, 2 MODE_URL.
	 */
	public static final String[] TITLES = {
			LocalizedStrings.getString(bundle, "se.title"),
			LocalizedStrings.getString(bundle, "query.title"),
			LocalizedStrings.getString(bundle, "url.title") };

	private Project project;

	/**
	 * Lazily creates the shared instance; the project is used only on the first call, and later
	 * calls return the instance bound to that first project whatever the argument.
	 */
	public static ReportInputPanelManager getInstance(Project project) {
		if (instance == null) {
			instance = new ReportInputPanelManager(project);
		}

		return instance;
	}

	/**
	 * Builds the key from the current keyword selection and the selected search engine id, using
	 * -1 for the keyword when no query is selected. Example: engine 5 with no query gives seId 5
	 * and keyId -1.
	 */
	public Project.SEKey getKey() {
		Query query = KeywordInputPanel.getSelectionPanel(project).getCurrentQuery();
		int keywId = query != null ? query.GetID()
				: -1;
		int seId = SEInputPanel.getInstance(project).getSelectedSEID();
		if (cachedKey == null) {
			cachedKey = new Project.SEKey(seId, keywId);
		} else {
			if (cachedKey.seId != seId)
				cachedKey.seId = seId;
			if (cachedKey.keyId != keywId)
				cachedKey.keyId = keywId;
		}

		return cachedKey;
	}

	/**
	 * Saves the divider locations and the top panel order in the storage
	 * 
	 */
	public void saveDividerPositions() {
		// Location writes are skipped while lastCase is MODE_COMPARE, but the top panel order is
		// saved in every case.
		AwebrankApplication storage = Application.GetStorage();
		if (lastCase != MODE_COMPARE) {
			// The null checks cover a call made before showPanel has built the splits.
			if (topSplit != null) {
				storage.putInt("Divider.Horizontal",
						topSplit.getDividerLocation());
			}

			if (middleSplit != null) {
				storage.putInt("Divider.Horizontal1",
						middleSplit.getDividerLocation());
			}

			if (competitionSplit != null) {
				storage.putInt(
						"Divider.Horizontal.Competition",
						competitionSplit.getDividerLocation());
			}
		}
		saveTopPanelOrder();
	}

	/**
	 * restores divider positions from the storage
	 * 
	 */
	public void restoreDividerPositions() {
		AwebrankApplication storage = Application.GetStorage();
		// Each stored location falls back to the split's current location when its key is missing.
		// All three splits must exist, which buildPanel ensures before calling here.
		topDividerLocation = storage.getInt(
				"Divider.Horizontal",
				topSplit.getDividerLocation());

		competitionDividerLocation = storage.getInt(
				"Divider.Horizontal.Competition",
				competitionSplit.getDividerLocation());

		middleDividerLocation = storage.getInt(
				"Divider.Horizontal1",
				middleSplit.getDividerLocation());

		// Divider sizes are taken from the splits themselves, not from storage.
		topDividerSize = topSplit.getDividerSize();
		middleDividerSize = middleSplit.getDividerSize();
		applyDividerLocations();
	}

	public void setListener(ChangeFlags listener) {

		this.listener = listener;
	}

	public ChangeFlags getListener() {
		return listener;
	}

	/**
	 * Modes 0, 1 and 2 hand the panel to one input panel; any other mode, such as -1 from
	 * resetPanel, sets a null component on all three.
	 */
	public void setPanel(int mode, JPanel panel) {
		switch (mode) {

		case MODE_SEARCH_ENGINE:
			SEInputPanel.getInstance(project).setComponent(panel);
			break;
		case MODE_KEYWORD:
			KeywordInputPanel.getSelectionPanel(project).setComponent(panel);
			break;

		case MODE_URL:
			URLInputPanel.getInstance(project).setComponent(panel);
			break;

		default:
			URLInputPanel.getInstance(project).setComponent((Component) null);
			SEInputPanel.getInstance(project).setComponent((Component) null);
			KeywordInputPanel.getSelectionPanel(project).setComponent((Component) null);
			break;

		}
	}

	public void resetPanel() {
		setPanel(-1, null);
	}

	/**
	 * Shows the panel specified by the constant
	 * 
	 * @param display
	 */
	public JPanel showPanel(int display) {
		// The first call builds everything and then goes on to lay out the requested mode; later
		// calls with the mode already shown return without relayout.
		if (contentPanel == null) {

			// lazy instantiation of the panels and the splitters
			buildPanel();

		} else if (currentCase == display) {
			return contentPanel;
		}
		currentCase = display;

		// Index selected in the visibility report view; 2 turns the competition mode into the
		// plain URL list.
		final int whatToWatch = VisibilityReportView.getInstance(project)
				.getSelectedIndex();

		switch (display) {

			case MODE_SEARCH_ENGINE:

				showSearchEnginePanel();
				break;

			case MODE_KEYWORD:

				showQueryPanel();
				break;

			case MODE_URL:

				showUrlPanel();
				break;

			case MODE_TREE:

				showTreePanel();
				break;

			case MODE_COMPETITION:

				if (whatToWatch == 2) {
					showUrlPanel();
					// Recording MODE_URL keeps a later showPanel(MODE_COMPETITION) from being
					// short-circuited by the equality check, so the visibility index is looked at
					// again.
					currentCase = MODE_URL;
					break;
				}

			// Reached for MODE_COMPETITION when the visibility index is not 2.
			showCompetitionLayout();
			break;

			case MODE_URL_TREE:

				layoutTopMode();
				break;

			default:

				// Any other value, including -1 from getCurrentPanel, gives the stacked three-pane
				// layout.
				layoutStacked();
				break;
		}

		// Example: display 3 with visibility index 2 gives competitionMode false, singleMode false
		// and urlMode false.
		competitionMode = display == MODE_COMPETITION
				&& whatToWatch != 2;
		singleMode = display == MODE_URL || display == MODE_SEARCH_ENGINE
				|| display == MODE_KEYWORD;
		urlMode = display == MODE_URL_TREE;
		// Stores the choice group's selected id, not the display mode.
		lastCase = ChoiceGroup.getInstance().getSelectedId();

		return contentPanel;
	}

	public JPanel getCurrentPanel() {
		// Passing -1 shows the stacked layout, unless -1 was already the last mode, in which case
		// the panel is returned as is.
		return showPanel(-1);
	}

	private ReportInputPanelManager(Project project) {
		this.project= project;
	}

	/**
	 * Swaps the two lists in the split that holds them and saves the new order. In URL-tree mode
	 * that is competitionSplit with topQueryPanel and seListPanel; in competition mode it is
	 * topSplit with the competition lists; otherwise it is topSplit with the main lists. The
	 * current top component is checked with equals.
	 */
	void swapPanels() {
		JSplitPane pane = (urlMode ? competitionSplit : topSplit);

		if (!competitionMode) {
			if (urlMode) {
				if (pane.getTopComponent().equals(topQueryPanel)) {
					// Both sides are cleared before reinserting, because each panel is at this
					// point a child of this split on the other side.
					pane.removeAll();
					pane.setTopComponent(seListPanel);
					pane.setBottomComponent(topQueryPanel);
				} else {
					pane.removeAll();
					pane.setTopComponent(topQueryPanel);
					pane.setBottomComponent(seListPanel);
				}
			} else {
				if (pane.getTopComponent().equals(queryListPanel)) {
					pane.removeAll();
					pane.setTopComponent(seListPanel);
					pane.setBottomComponent(queryListPanel);
				} else {
					pane.removeAll();
					pane.setTopComponent(queryListPanel);
					pane.setBottomComponent(seListPanel);
				}
			}
		} else {
			// swap panels on the competition mode
			if (pane.getTopComponent().equals(competitionQueryPanel)) {
				pane.removeAll();
				pane.setTopComponent(competitionSEPanel);
				pane.setBottomComponent(competitionQueryPanel);
			} else {
				pane.removeAll();
				pane.setTopComponent(competitionQueryPanel);
				pane.setBottomComponent(competitionSEPanel);
			}
		}

		saveTopPanelOrder();
		// updateUI refreshes the split so the swapped panels are drawn.
		pane.updateUI();
	}

	/**
	 * Saves to the storage whether a query panel is the top component of the
	 * split pane that holds the lists (the competition split in URL mode)
	 * 
	 */
	private void saveTopPanelOrder() {
		// Writes 0 when any query list is on top and 1 otherwise; the layout methods read this
		// with a default of 0, meaning a query list on top. Nothing is written before the split
		// exists or while its top side is empty.
		AwebrankApplication storage = Application.GetStorage();
		JSplitPane pane = (urlMode ? competitionSplit : topSplit);
		if (pane != null) {
			Component cmp = pane.getTopComponent();
			if (cmp == null) {
				return;
			}

			if (cmp.equals(queryListPanel) || cmp.equals(competitionQueryPanel)
					|| cmp.equals(topQueryPanel)) {
				storage.putInt("Divider.TopPanel", 0);
			} else {
				storage.putInt("Divider.TopPanel", 1);
			}
		}
	}

	/**
	 * Update divider locations
	 */
	private void applyDividerLocations() {

		if (middleDividerSize != -1) {
			middleSplit.setDividerSize(middleDividerSize);
		}
		if (topDividerSize != -1) {
			topSplit.setDividerSize(topDividerSize);
		}
		// Needs all three splits; the locations come from the remembered fields, not from storage.
		topSplit.setDividerLocation(topDividerLocation);
		competitionSplit.setDividerLocation(competitionDividerLocation);
		middleSplit.setDividerLocation(middleDividerLocation);

	}

	/**
	 * Store the divider locations and sizes to the corresponding variables
	 */
	private void storeDividerLocations() {

		topDividerLocation = topSplit.getDividerLocation();
		middleDividerLocation = middleSplit.getDividerLocation();
		competitionDividerLocation = competitionSplit.getDividerLocation();
		middleDividerSize = middleSplit.getDividerSize();
		topDividerSize = topSplit.getDividerSize();
	}

	/**
	 * Insert the panels into the content panel
	 * 
	 */
	private void layoutTopMode() {

		layoutTopDivided();
	}

	/**
	 * Put the panels in the split pane
	 * 
	 */
	private void layoutTopDivided() {

		// After a single-list view the splits were not on screen, so their locations are not
		// copied over the remembered ones.
		if (!singleMode) {
			storeDividerLocations();
		}

		AwebrankApplication storage = Application.GetStorage();

		contentPanel.removeAll();

		// splitter doar cu query panel si search engine panel
		int panelAsezare = storage.getInt("Divider.TopPanel",
				0);
		// 0, the default, puts topQueryPanel above seListPanel; any other value puts it below.
		if (panelAsezare == 0) {
			competitionSplit.setTopComponent(topQueryPanel);
			competitionSplit.setBottomComponent(seListPanel);
		} else {
			competitionSplit.setBottomComponent(topQueryPanel);
			competitionSplit.setTopComponent(seListPanel);
		}

		// Adding the split to the content panel moves seListPanel and topQueryPanel out of any
		// container that held them before, since a Swing component has only one parent.
		contentPanel.add(competitionSplit, BorderLayout.CENTER);

		contentPanel.add(getQuickActionsPanel(), BorderLayout.SOUTH);

		applyDividerLocations();
		contentPanel.revalidate();
	}

	/**
	 * Put the panels in the third split pane
	 * 
	 */
	private void layoutStacked() {

		if (!singleMode) {
			storeDividerLocations();
		}

		// Tracks whether any split content moved; when nothing changed, the content panel is left
		// alone.
		boolean change = false;
		AwebrankApplication storage = Application.GetStorage();

		int panelAsezare = storage.getInt("Divider.TopPanel",
				0);

		if (panelAsezare == 0) {
			if (topSplit.getTopComponent() == null
					|| !topSplit.getTopComponent().equals(queryListPanel)) {
				topSplit.setTopComponent(queryListPanel);
				change = true;
			}
			if (topSplit.getBottomComponent() == null
					|| !topSplit.getBottomComponent().equals(seListPanel)) {
				topSplit.setBottomComponent(seListPanel);
				change = true;
			}
		} else {
			if (topSplit.getTopComponent() == null
					|| !topSplit.getTopComponent().equals(seListPanel)) {
				topSplit.setTopComponent(seListPanel);
				change = true;
			}
			if (topSplit.getBottomComponent() == null
					|| !topSplit.getBottomComponent().equals(queryListPanel)) {
				topSplit.setBottomComponent(queryListPanel);
				change = true;
			}
		}

		// for competition mode in table mode
		if (competitionMode || singleMode) {
			// After a competition or single view the main lists are put back unconditionally,
			// because those views took them out of topSplit.
			if (storage.getInt("Divider.TopPanel", 0) == 0) {
				topSplit.setTopComponent(queryListPanel);
				topSplit.setBottomComponent(seListPanel);
			} else {
				topSplit.setTopComponent(seListPanel);
				topSplit.setBottomComponent(queryListPanel);
			}
			if (singleMode) {
				// Leaving a single view also sets a null component on all three input panels.
				resetPanel();
			}
			change = true;
		}

		// third pane
		if (urlMode || singleMode) {
			// urlTreePanel may have been shown alone in the content panel, so the middle split is
			// refilled.
			change = true;
			middleSplit.setTopComponent(topSplit);
			middleSplit.setBottomComponent(urlTreePanel);
		}

		// third pane (for performance)
		if (middleSplit.getBottomComponent() == null
				|| !middleSplit.getBottomComponent().equals(urlTreePanel)) {
			middleSplit.setBottomComponent(urlTreePanel);
			change = true;
		}
		if (middleSplit.getTopComponent() != null
				&& middleSplit.getTopComponent().equals(competitionSEPanel)) {

			middleSplit.setTopComponent(topSplit);
			change = true;
		}

		if (change) {
			// Rebuilds the content panel only when something moved, then reapplies the remembered
			// divider locations.
			contentPanel.removeAll();
			contentPanel.add(middleSplit, BorderLayout.CENTER);
			contentPanel.add(getQuickActionsPanel(), BorderLayout.SOUTH);

			applyDividerLocations();
			contentPanel.revalidate();
		}
	}

	/**
	 * Put the query list panel in the content panel
	 * 
	 */
	private void showQueryPanel() {

		// Locations are taken before the splits leave the screen, so the next split layout can
		// restore them.
		storeDividerLocations();

		contentPanel.removeAll();

		contentPanel.add(queryListPanel, BorderLayout.CENTER);

		contentPanel.add(getQuickActionsPanel(), BorderLayout.SOUTH);

		contentPanel.revalidate();
	}

	/**
	 * Creates the quick actions panel on first use and returns it
	 * 
	 * @return AWRank Quick Actions panel
	 */
	private synchronized AWRQuickActionsPanel getQuickActionsPanel() {

		// Built on first use and reused by every layout; synchronized so that concurrent first
		// calls create only one panel.
		if (quickActionsPanel != null) {
			return quickActionsPanel;
		}

		quickActionsPanel = new AWRQuickActionsPanel();

		// Three categories, for website, keyword and search engine, each filled with the project's
		// report views for that subject.
		ExpandableCategory category = new ExpandableCategory(
				UserInterface.GetSimpleResource("url.title"));
		category.addStyle(project.GetViewWebsiteRankings());
		category.addStyle(project.GetViewWebsiteRankingEvolution());
		category.addStyle(project.GetViewWebsiteRankingOverview());
		category.addStyle(project.GetViewWebsiteVisibiliy());

		ExpandableCategory category2 = new ExpandableCategory(
				UserInterface.GetSimpleResource("query.title"));
		category2.addStyle(project.GetViewKeywordRank());
		category2.addStyle(project.GetViewKeywordEvolution());
		category2.addStyle(project.GetViewKeywordOverview());

		ExpandableCategory category3 = new ExpandableCategory(
				UserInterface.GetSimpleResource("se.title"));
		category3.addStyle(project.GetViewSearchEngineRank());
		category3.addStyle(project.GetViewSearchEngineEvolution());
		category3.addStyle(project.GetViewSearchEngineOverview());

		quickActionsPanel.AddCategory(category);
		quickActionsPanel.AddCategory(category2);
		quickActionsPanel.AddCategory(category3);

		return quickActionsPanel;
	}

	/**
	 * Put the search engine selection panel in the content panel
	 * 
	 */
	private void showSearchEnginePanel() {

		storeDividerLocations();

		contentPanel.removeAll();
		contentPanel.add(seListPanel, BorderLayout.CENTER);
		contentPanel.add(getQuickActionsPanel(), BorderLayout.SOUTH);

		contentPanel.revalidate();
	}

	/**
	 * Put the URL selection panel in the content panel
	 * 
	 */
	private void showUrlPanel() {

		storeDividerLocations();

		contentPanel.removeAll();
		contentPanel.add(urlTreePanel, BorderLayout.CENTER);
		contentPanel.add(getQuickActionsPanel(), BorderLayout.SOUTH);

		contentPanel.revalidate();
	}

	/**
	 * Sets the content panel layout to tree mode
	 */
	private void showTreePanel() {

		storeDividerLocations();

		contentPanel.removeAll();
		// Tree mode puts the multi-select search engine list above the URL tree, without topSplit.
		middleSplit.setTopComponent(competitionSEPanel);
		middleSplit.setBottomComponent(urlTreePanel);
		contentPanel.add(middleSplit, BorderLayout.CENTER);

		contentPanel.add(getQuickActionsPanel(), BorderLayout.SOUTH);

		applyDividerLocations();
		contentPanel.revalidate();
	}

	/**
	 * Build the panel with the panels specific to the Competition view in order
	 * of appearance and add to the content panel
	 * 
	 */
	private void showCompetitionLayout() {

		if (!singleMode) {
			storeDividerLocations();
		}
		contentPanel.removeAll();

		// put the panels in order
		if (Application.GetStorage().getInt(
				"Divider.TopPanel", 0) == 0) {
			// Storage value 0 puts the competition keyword list on top; any other value puts the
			// search engine list on top.
			topSplit.setTopComponent(competitionQueryPanel);
			topSplit.setBottomComponent(competitionSEPanel);
		} else {
			topSplit.setTopComponent(competitionSEPanel);
			topSplit.setBottomComponent(competitionQueryPanel);
		}
		// The competition layout nests topSplit above the URL tree inside the middle split.
		middleSplit.setTopComponent(topSplit);
		middleSplit.setBottomComponent(urlTreePanel);
		contentPanel.add(middleSplit, BorderLayout.CENTER);

		contentPanel.add(getQuickActionsPanel(), BorderLayout.SOUTH);

		applyDividerLocations();

		contentPanel.revalidate();
	}

	/**
	 * Creates all the display panels
	 * 
	 * @return main panel
	 */
	private JPanel buildPanel() {

		ResourceBundle bundle = Application.getResourceBundle();

		// Every split is created with continuous layout on (the true argument), and a resize
		// weight of 0.5 shares extra height evenly.
		topSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
		topSplit.setBorder(BorderFactory.createEmptyBorder());

		topSplit.setResizeWeight(.5);

		// The main lists come from the selection keyword panel and the single search engine panel,
		// the competition lists from the visibility keyword panel and the multi-select search
		// engine panel, and topQueryPanel from the competition keyword panel.
		queryListPanel = KeywordInputPanel.getSelectionPanel(project).createPanel(
				LocalizedStrings.getString(bundle, "query.title"),
				new KeywordListRenderer(project), ResourceIcons.imageKey);
		seListPanel = SEInputPanel.getInstance(project).createPanelWithRenderer(
				new SEListRenderer(), ResourceIcons.imageSearchEngines);

		competitionQueryPanel = KeywordInputPanel.getVisibilityPanel(project)
				.createPanel(
						LocalizedStrings.getString(ReportInputPanelManager.bundle, "query.title"),
						new KeywordListRenderer(project), ResourceIcons.imageKey);
		competitionSEPanel = SEInputPanel.getMultiSelectInstance(project).createPanelWithRenderer(
				new SEListRenderer(), ResourceIcons.imageSearchEngines);

		topQueryPanel = KeywordInputPanel.getCompetitionPanel(project).createPanel(
				LocalizedStrings.getString(ReportInputPanelManager.bundle, "query.title"),
				new KeywordListRenderer(project), ResourceIcons.imageKey);

		middleSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
		middleSplit.setBorder(BorderFactory.createEmptyBorder());
		middleSplit.setTopComponent(topSplit);

		urlTreePanel = URLInputPanel.getInstance(project).createPanelWithRenderer(
				new URLTreeRenderer(), ResourceIcons.imageDomains);

		middleSplit.setBottomComponent(urlTreePanel);

		middleSplit.setResizeWeight(0.5);

		competitionSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
		competitionSplit.setBorder(BorderFactory.createEmptyBorder());

		competitionSplit.setResizeWeight(0.5);

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(middleSplit, BorderLayout.CENTER);

		// Restoring needs all three splits, so it runs after they are created and before
		// contentPanel is set; showPanel then lays out the requested mode.
		restoreDividerPositions();
		contentPanel = panel;

		return contentPanel;
	}
}
