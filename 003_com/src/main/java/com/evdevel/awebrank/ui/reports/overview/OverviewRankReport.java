/*
 * Runs the overview rank report. It builds three output views inside an AWRUIOutputViewManager:
 * two OverviewReportSEView instances that differ by a boolean flag, and one OverviewChartView. It
 * also holds the keyword, URL and search-engine input panels. Change flags from handleLoadedEvent
 * and handleOtherEvent are gathered in pendingEvent and stored for every view with a
 * refresh-pending mark; onActivate turns the gathered flags into components passed to addActions.
 * initialize and onDeactivate restore and save the active view and input selection in project
 * storage, and static helpers map rank and value changes to indexes of a shared icon table.
 */
package com.evdevel.awebrank.ui.reports.overview;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.IconSet;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.AWRUIOutputViewManager;
import com.evdevel.awebrank.ui.reports.inputpanels.KeywordInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.ReportInputPanelManager;
import com.evdevel.awebrank.ui.reports.inputpanels.SEInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.SpecialItemType;
import com.evdevel.awebrank.ui.reports.inputpanels.URLInputPanel;
import com.evdevel.awebrank.ui.reports.overview.rows.DomainRow;
import com.evdevel.awebrank.ui.reports.overview.rows.QueryRow;
import com.evdevel.awebrank.ui.reports.overview.rows.ValueRow;
import com.evdevel.event.ChangeFlags;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.AbstractViewPanel;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.HelpEntry;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.util.IntHashTable;
import com.evdevel.util.LocalizedStrings;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class OverviewRankReport extends AbstractSettingsPanel {
	public static final int KIND_RANK = 0;
	public static final int KIND_ALEXA = 1;
	public static final int KIND_MOZ = 2;

	/**
	 * Holds the same keys that getLabelKey returns for indexes 0 and 1.
	 */
	public static final String[] SHORT_KEYS = { "filter.rank", "alexarank" };

	public static final String[] ALL_KEYS = { "filter.rank", "alexarank", "googleimport.competition",
			"keywords.title.custom" };

	/**
	 * Column numbers are the indexes whose keys getLabelKey returns in cases 0 to 5.
	 */
	public static final int COLUMN_RANK = 0;
	public static final int COLUMN_ALEXA = 1;
	public static final int COLUMN_MOZ = 2;
	public static final int COLUMN_DOMAIN_MOZ = 3;
	public static final int COLUMN_COMPETITION = 4;
	public static final int COLUMN_CUSTOM = 5;

	public static int[] SHORT_INDEXES = { COLUMN_RANK, COLUMN_ALEXA };

	public static int[] ALL_INDEXES = { COLUMN_RANK, COLUMN_ALEXA, COLUMN_MOZ, COLUMN_DOMAIN_MOZ, COLUMN_COMPETITION,
			COLUMN_CUSTOM };

	public static int[] RANK_INDEXES = { COLUMN_RANK };

	/**
	 * Created on first use by getLabelKey and keeps the key found for each index, so each switch
	 * runs once per index.
	 */
	private static IntHashTable labelCache;

	/**
	 * Change flags gathered since the last onActivate; onActivate reads them and then sets this
	 * back to null.
	 */
	private DatabaseChangeInfo pendingEvent;

	private URLInputPanel urlPanel;

	private KeywordInputPanel keywordPanel;
	private SEInputPanel sePanel;

	private AWRUIOutputViewManager viewManager;

	/**
	 * Remembers which input panel is chosen; buildInputItems reads 0 as search engine, 1 as
	 * keyword and 2 as URL.
	 */
	private InputSelector inputState;

	/**
	 * Set to true by initialize; selectInputPanel does nothing while it is false.
	 */
	private boolean reportActive;

	/**
	 * One slot per view, indexed like the view manager; the constructor sizes it after all three
	 * views are added.
	 */
	private DatabaseChangeInfo[] eventsPerView;
	/**
	 * Stays -1 until initialize reads the stored preference; saveSelectedInput uses -1 to decide
	 * where to save the input.
	 */
	private int activeViewIndex = -1;

	public static final String PREF_ACTIVE_VIEW = "Overview.LastActiveView";
	public static final String PREF_SELECTED_INPUT = "Overview.LastSelectedInput";

	public static final int INPUT_SE_INDEX = 0;
	/**
	 * The input constants match buildInputItems, which treats 0 as search engine and 1 as keyword
	 * input.
	 */
	public static final int INPUT_KEYWORD_INDEX = 1;
	/**
	 * The bundle and the labels below are resolved once, when the class loads.
	 */
	private static final ResourceBundle bundle = Application.getResourceBundle();
	public static final String title = bundle.getString("report4.title");
	/**
	 * Each of these labels fills one shared pattern with the label of a single dimension:
	 * keywords, search engines or URLs.
	 */
	public static final String netGainLossKeywords = LocalizedStrings.format(bundle, "net.gain.loss",
			LocalizedStrings.getString(bundle, "keywords.modify.lbl"));
	public static final String netGainLossSe = LocalizedStrings.format(bundle, "net.gain.loss",
			LocalizedStrings.getString(bundle, "cr.se"));
	public static final String netGainLossUrl = LocalizedStrings.format(bundle, "net.gain.loss",
			LocalizedStrings.getString(bundle, "url.title"));
	public static final String gainLossPerKeywords = LocalizedStrings.format(bundle, "gain.loss.per",
			LocalizedStrings.getString(bundle, "keywords.modify.lbl"));
	public static final String gainLossPerSe = LocalizedStrings.format(bundle, "gain.loss.per",
			LocalizedStrings.getString(bundle, "cr.se"));
	public static final String gainLossPerUrl = LocalizedStrings.format(bundle, "gain.loss.per",
			LocalizedStrings.getString(bundle, "url.title"));

	private OverviewChartView overviewView;
	private HelpEntry overviewHelp;
	private HelpEntry keywordHelp;
	private HelpEntry urlHelp;
	private HelpEntry seHelp;
	private HelpEntry outputHelp;
	private HelpEntry filterHelp;
	private HelpEntry dateHelp;
	private LinkList contextHelpGroup;
	public static final String KEY_ACTIVE_VIEW = "active view index";
	public static final String KEY_INPUT_INDEX = "input index";

	/**
	 * Order matters here: the panels must exist before the views that take urlPanel, and
	 * eventsPerView is sized only after the three views are added, so its length is 3.
	 */
	public OverviewRankReport(AbstractProject project) {
		super(project, 4);

		overviewHelp = ContextHelpCatalog.getContextHelp("overview-desc", null);
		keywordHelp = ContextHelpCatalog.getContextHelp("kwinput", null);
		urlHelp = ContextHelpCatalog.getContextHelp("urlinput", null);
		seHelp = ContextHelpCatalog.getContextHelp("seinput", null);
		outputHelp = ContextHelpCatalog.getContextHelp("overview-output", null);
		filterHelp = ContextHelpCatalog.getContextHelp("filterpanel", null);
		dateHelp = ContextHelpCatalog.getContextHelp("comparisondateinput", null);
		// Registers this report with the project so that it receives project change notifications.
		getProject().addProjectListener(this);

		this.keywordPanel = KeywordInputPanel.getSelectionPanel((Project) getProject());
		this.urlPanel = URLInputPanel.getInstance((Project) getProject());
		this.sePanel = SEInputPanel.getInstance((Project) getProject());
		this.viewManager = new AWRUIOutputViewManager((Project) getProject(), getTitleKey());

		OverviewReportSEView view1 = new OverviewReportSEView(this, this.urlPanel, this.viewManager, true);
		OverviewReportSEView view2 = new OverviewReportSEView(this, this.urlPanel, this.viewManager, false);
		this.overviewView = new OverviewChartView(this, this.urlPanel, this.viewManager);
		this.inputState = new InputSelector(this);

		this.viewManager.addView(view1);
		this.viewManager.addView(view2);
		this.viewManager.addView(this.overviewView);

		this.eventsPerView = new DatabaseChangeInfo[this.viewManager.getViewCount()];
	}

	/**
	 * Only the chart view's mode selection is refreshed; the two search-engine views are left as
	 * they are.
	 */
	public void updateOutputView() {
		this.overviewView.updateModeSelection();
	}

	/**
	 * Replaces pendingEvent with the new flags, marks every view refresh-pending, then queues the
	 * components to reload. KEYWORDS_MODIFIED and PROJECT_RELOADED each add the keyword panel on
	 * their own. The else-if chain after them runs in order, so only the first matching group
	 * applies: with URLS_ADDED and RANKS_UPDATED both set, only urlPanel is queued.
	 */
	@Override
	public void handleLoadedEvent(ChangeFlags event) {
		Vector actions = new Vector();
		this.pendingEvent = new DatabaseChangeInfo(event.getFlags());
		setEventForAllViews(this.pendingEvent);
		ReportInputPanelManager.getInstance((Project) getProject()).setListener(event);

		if (event.hasFlags(DatabaseChangeInfo.KEYWORDS_MODIFIED)) {
			actions.add(this.keywordPanel);
		}

		if (event.hasFlags(DatabaseChangeInfo.PROJECT_RELOADED)) {
			actions.add(this.keywordPanel);

			if ((this.viewManager.getSelectedView() instanceof OverviewReportSEView)) {
				((OverviewReportSEView) this.viewManager.getSelectedView()).getDateRangePanel().reset2();
				((Project) getProject()).ResetSelectedDates();
			}
		}

		if (event.hasFlags(DatabaseChangeInfo.DISPLAY_CHANGED)) {
			actions.add(this.viewManager.getSelectedView().getPageModel());
			if ((this.viewManager.getSelectedView() instanceof OverviewReportSEView)) {
				((OverviewReportSEView) this.viewManager.getSelectedView()).getDateRangePanel().reset2();
			}
		} else if ((event.hasFlags(DatabaseChangeInfo.URLS_ADDED))
				|| (event.hasFlags(DatabaseChangeInfo.URLS_REMOVED))
				|| (event.hasFlags(DatabaseChangeInfo.URLS_MODIFIED))) {
			// The URL panel's data is reset only when URLs are added or removed; a plain
			// modification keeps the current selection.
			if (!event.hasFlags(DatabaseChangeInfo.URLS_MODIFIED)) {
				this.urlPanel.setData(new SpecialItemType(-5));
			}
			actions.add(this.urlPanel);
		} else if ((event.hasFlags(DatabaseChangeInfo.KEYWORDS_ADDED))
				|| (event.hasFlags(DatabaseChangeInfo.KEYWORDS_REMOVED))) {
			actions.add(this.keywordPanel);
		} else if ((event.hasFlags(DatabaseChangeInfo.ENGINES_ADDED))
				|| (event.hasFlags(DatabaseChangeInfo.ENGINES_REMOVED))) {
			// Any engine addition or removal resets the search-engine panel's data before it is
			// queued.
			this.sePanel.setData(new SpecialItemType(-5));
			actions.add(this.sePanel);
		} else if ((event.hasFlags(DatabaseChangeInfo.RANKS_UPDATED))
				|| (event.hasFlags(DatabaseChangeInfo.RANKS_IMPORTED))
				|| (event.hasFlags(DatabaseChangeInfo.RANKS_DELETED))) {
			// Deleted ranks clear the project's selected dates, and the date range panel is reset
			// when an SE view is showing.
			if (event.hasFlags(DatabaseChangeInfo.RANKS_DELETED)) {
				((Project) getProject()).ResetSelectedDates();
				if ((this.viewManager.getSelectedView() instanceof OverviewReportSEView)) {
					((OverviewReportSEView) this.viewManager.getSelectedView()).getDateRangePanel().reset2();
				}
			}

			actions.add(this.viewManager.getSelectedView().getPageModel());
		} else if (event.hasFlags(DatabaseChangeInfo.ACTIONS_CHANGED)) {
			actions.add(this.viewManager.getSelectedView().getActionBar());
		}

		addActions(actions);
	}

	public int getActiveViewIndex() {
		return this.viewManager.getSelectedIndex();
	}

	public AbstractViewPanel getActiveView() {
		return this.viewManager.getSelectedView();
	}

	/**
	 * Merges incoming flags into pendingEvent. A PROJECT_RELOADED event, or no pending event,
	 * starts a new set of flags; otherwise the new flags are ORed in. For example, a pending
	 * URLS_ADDED followed by RANKS_UPDATED holds both, and onActivate then takes its URL branch
	 * and skips the rank branch.
	 */
	@Override
	public void handleOtherEvent(ChangeFlags event) {
		Application.log(Level.FINEST, "[OverviewRankReport] SetPendingEventInfo ");

		if ((this.pendingEvent == null) || (event.hasFlags(DatabaseChangeInfo.PROJECT_RELOADED)))
			this.pendingEvent = new DatabaseChangeInfo(event.getFlags());
		else {
			this.pendingEvent.addFlags(event.getFlags());
		}
		setEventForAllViews(this.pendingEvent);
	}

	public DatabaseChangeInfo getPendingEvent() {
		return this.pendingEvent;
	}

	/**
	 * Applies the gathered flags when the report becomes visible. The branches are tested in
	 * order: reload, then structural changes to URLs, engines or keywords, then rank changes.
	 * After that, the selected view is reselected and refreshed only when nothing else was queued.
	 */
	@Override
	public void onActivate() {
		Application.log(Level.FINE, "[" + getTitleKey() + "] Trying to refresh...");

		Vector actions = new Vector();
		boolean bShouldUpdateURLPanelAndViewPage = false;

		if (this.pendingEvent != null) {
			// The input panel manager receives the gathered flags before any component is queued.
			ReportInputPanelManager.getInstance((Project) getProject()).setListener(this.pendingEvent);

			if (this.pendingEvent.hasFlags(DatabaseChangeInfo.PROJECT_RELOADED)) {
				actions.add(this.keywordPanel);
				((Project) getProject()).ResetSelectedDates();
				bShouldUpdateURLPanelAndViewPage = true;
			} else if ((this.pendingEvent.hasFlags(DatabaseChangeInfo.URLS_ADDED))
					|| (this.pendingEvent.hasFlags(DatabaseChangeInfo.URLS_REMOVED))
					|| (this.pendingEvent.hasFlags(DatabaseChangeInfo.ENGINES_ADDED))
					|| (this.pendingEvent.hasFlags(DatabaseChangeInfo.KEYWORDS_ADDED))
					|| (this.pendingEvent.hasFlags(DatabaseChangeInfo.KEYWORDS_REMOVED))) {
				actions.add(this.keywordPanel);
				bShouldUpdateURLPanelAndViewPage = true;
			} else if ((this.pendingEvent.hasFlags(DatabaseChangeInfo.RANKS_UPDATED))
					|| (this.pendingEvent.hasFlags(DatabaseChangeInfo.RANKS_DELETED))
					|| (this.pendingEvent.hasFlags(DatabaseChangeInfo.RANKS_IMPORTED))) {
				if (this.pendingEvent.hasFlags(DatabaseChangeInfo.RANKS_DELETED)) {
					((Project) getProject()).ResetSelectedDates();

					if ((this.viewManager.getSelectedView() instanceof OverviewReportSEView)) {
						((OverviewReportSEView) this.viewManager.getSelectedView()).getDateRangePanel().reset2();
					}
				}

				actions.add(this.viewManager.getSelectedView().getPageModel());
			}
		}

		// The rank branch does not set the flag, so when ranks changed and an input panel is not
		// yet loaded, both the page model and the keyword panel are queued.
		if ((!bShouldUpdateURLPanelAndViewPage) && ((!this.urlPanel.isLoaded()) || (!this.keywordPanel.isReady())
				|| (!this.sePanel.isLoaded())))
			actions.add(this.keywordPanel);

		// Cleared in every case; the views still hold the flags through eventsPerView.
		this.pendingEvent = null;

		if ((this.viewManager.getSelectedView() instanceof OverviewReportSEView)) {
			OverviewReportSEView view = (OverviewReportSEView) this.viewManager.getSelectedView();

			view.setSelected(true, true);

			// The view's own page refresh is queued only when no input panel or page model is
			// already queued, and its pending mark is cleared with it.
			if ((view.isRefreshPending()) && (actions.size() == 0)) {
				actions.add(view.getPageModel());
				view.setRefreshPending(false);
			}

			// view.onActivate runs only when nothing at all was queued.
			if (actions.size() == 0)
				view.onActivate();
		} else if ((this.viewManager.getSelectedView() instanceof OverviewChartView)) {
			OverviewChartView view = (OverviewChartView) this.viewManager.getSelectedView();

			view.setSelected(true, true);

			if ((view.isRefreshPending()) && (actions.size() == 0)) {
				actions.add(view.getPageModel());
				view.setRefreshPending(false);
			}

			if (actions.size() == 0)
				view.onActivate();
		}
		addActions(actions);
	}

	/**
	 * A null view gives null; otherwise the slot for the view's index in the view manager is
	 * returned.
	 */
	public DatabaseChangeInfo getEventForView(AbstractViewPanel view) {
		if (view == null) {
			return null;
		}
		int index = this.viewManager.indexOfView(view);
		return this.eventsPerView[index];
	}

	/**
	 * Every slot gets the same object, so a later addFlags on pendingEvent in handleOtherEvent is
	 * seen by all views without calling this again.
	 */
	public void setEventForAllViews(DatabaseChangeInfo event) {
		int i = this.viewManager.getViewCount();

		while (--i >= 0) {
			this.eventsPerView[i] = event;
			this.viewManager.getView(i).setRefreshPending(true);
		}
	}

	/**
	 * Unlike setEventForAllViews, this does not change the view's refresh-pending mark.
	 */
	public void setEventForView(AbstractViewPanel view, DatabaseChangeInfo event) {
		if (view == null) {
			return;
		}
		int index = this.viewManager.indexOfView(view);
		this.eventsPerView[index] = event;
	}

	@Override
	public String getTitleKey() {
		return title;
	}

	/**
	 * Clears the selection and refreshes every view, restores the input choice, then shows the
	 * view stored under Overview.LastActiveView. The stored value defaults to 0, and a negative
	 * value is raised to 0. The manager is frozen before the view buttons are relabelled.
	 */
	@Override
	public void initialize() {
		this.reportActive = true;
		this.viewManager.clearSelection();
		this.viewManager.refreshAll();
		this.inputState.restoreSelection();

		this.activeViewIndex = getProject().GetProjectStorage().getIntPreference("Overview.LastActiveView", 0);

		if (this.activeViewIndex < 0) {
			this.activeViewIndex = 0;
		}
		this.viewManager.showView(this.activeViewIndex, false);
		this.viewManager.freeze();
		refreshViewNames();
	}

	/**
	 * Disposes every view, saves the input choice, and stores the selected view index under the
	 * key that initialize reads, followed by the filter state.
	 */
	@Override
	public void onDeactivate() {
		this.viewManager.disposeAll();
		this.inputState.saveSelection();

		this.activeViewIndex = this.viewManager.getSelectedIndex();

		if (this.activeViewIndex < -1) {
			this.activeViewIndex = 0;
		}
		getProject().GetProjectStorage().setIntPreference("Overview.LastActiveView", this.activeViewIndex);
		this.viewManager.saveFilterState(getProject().GetProjectStorage(), getTitleKey());
	}

	@Override
	public void setScale(double scaleX) {
	}

	@Override
	public void refresh() {
	}

	/**
	 * Calls super first, then registers the chosen input panel under its index with the shared
	 * panel manager and returns that panel as shown.
	 */
	@Override
	public JPanel getMainPanel() {
		super.getMainPanel();
		ReportInputPanelManager panelManager = ReportInputPanelManager.getInstance((Project) getProject());
		int selectedIndex = this.inputState.getSelectedIndex();
		panelManager.setPanel(selectedIndex, this.inputState.getPanel());
		updateOutputView();
		return panelManager.showPanel(selectedIndex);
	}

	public int getInputIndex() {
		return this.inputState.getSelectedIndex();
	}

	/**
	 * Builds the row list for the current input choice. Choice 0 gives one ValueRow for the
	 * selected engine, or an empty list when the engine id is -1. Choice 1 gives one QueryRow per
	 * non-null query, and choice 2 gives one DomainRow per selected page. Any other choice returns
	 * null.
	 */
	public ArrayList buildInputItems() {
		int index = this.inputState.getSelectedIndex();

		ArrayList inputItems = null;

		switch (index) {
		case 0:
			ValueRow seValue = null;
			inputItems = new ArrayList();
			int seId = SEInputPanel.getInstance((Project) getProject()).getSelectedSEID();

			if (seId == -1) {
				break;
			}

			seValue = new ValueRow((Project) getProject(), Integer.valueOf(seId));
			inputItems.add(seValue);
			break;
		case 1:
			QueryRow query = null;
			inputItems = new ArrayList();
			Collection queries = KeywordInputPanel.getSelectionPanel((Project) getProject()).getQueriesCopy();

			if (queries == null) {
				break;
			}

			Iterator it = queries.iterator();

			while (it.hasNext()) {
				Query inputValue = (Query) it.next();

				if (inputValue == null) {
					continue;
				}

				query = new QueryRow((Project) getProject(), Integer.valueOf(inputValue.GetID()), inputValue);
				inputItems.add(query);
			}

			break;
		case 2:
			DomainRow count = null;
			inputItems = new ArrayList();
			Collection pages = URLInputPanel.getInstance((Project) getProject()).getSelectedPages();

			if (pages == null) {
				break;
			}

			Iterator iterator = pages.iterator();

			while (iterator.hasNext()) {
				DomainPage inputValue = (DomainPage) iterator.next();

				count = new DomainRow((Project) getProject(), Integer.valueOf(inputValue.GetId()), inputValue);
				inputItems.add(count);
			}
			break;
		}

		return inputItems;
	}

	/**
	 * Slot indexes match the codes from getRankChangeType, getValueChangeType and
	 * getRowChangeType. Slots 0 and 3 reuse ReportUtils icons, slot 2 stays null, and slots 1 and
	 * 4 to 7 are loaded from images on the class path. A code below 0 or above 7 returns null.
	 */
	public static ImageIcon getChangeIcon(int changeType) {
		// the shared icon table is built on first use
		if (ReportUtils.reportIcons == null) {
			ReportUtils.reportIcons = new ImageIcon[8];
			ReportUtils.reportIcons[0] = ReportUtils.notUpdatedIcon;

			// Application's class loader resolves the image paths from the class-path root.
			ClassLoader clsLoader = Application.class.getClassLoader();

			URL notFoundIconUrl = clsLoader.getResource("com/evdevel/ui/images/notfound.png");
			ImageIcon notFoundIcon = new ImageIcon(notFoundIconUrl);
			ReportUtils.reportIcons[1] = notFoundIcon;
			ReportUtils.reportIcons[2] = null;

			ReportUtils.reportIcons[3] = ReportUtils.notChangedIcon;
			URL addedIconUrl = clsLoader.getResource("com/evdevel/ui/images/added.png");
			ImageIcon addedIcon = new ImageIcon(addedIconUrl);
			ReportUtils.reportIcons[4] = addedIcon;
			URL droppedIconUrl = clsLoader.getResource("com/evdevel/ui/images/dropped.png");
			ImageIcon droppedIcon = new ImageIcon(droppedIconUrl);
			ReportUtils.reportIcons[5] = droppedIcon;
			URL movedUpIconUrl = clsLoader.getResource("com/evdevel/ui/images/moved-up.png");
			ImageIcon movedUpIcon = new ImageIcon(movedUpIconUrl);
			ReportUtils.reportIcons[6] = movedUpIcon;
			URL movedDownIconUrl = clsLoader.getResource("com/evdevel/ui/images/moved-down.png");
			ImageIcon movedDownIcon = new ImageIcon(movedDownIconUrl);
			ReportUtils.reportIcons[7] = movedDownIcon;
		}

		if (changeType < 0) {
			return null;
		}

		if (changeType >= ReportUtils.reportIcons.length) {
			return null;
		}

		return ReportUtils.reportIcons[changeType];
	}

	/**
	 * Maps a pair of positions to an icon slot. Both values negative gives 1, and only the
	 * previous value negative gives 4, except that a previous of -2 with the
	 * show-new-as-not-changed preference set gives 3. Only the current value negative gives 5.
	 * Otherwise the sign of the difference decides: previous 5 and current 3 gives -2, so 6; a
	 * larger current gives 7; an equal one gives 3.
	 */
	public static int getRankChangeType(int current, int previous) {
		int changeType = -1;

		int prev = previous;
		int curr = current;

		if (prev < 0) {
			if (curr < 0) {
				changeType = 1;
			} else {
				boolean b = prev != -2;

				// This condition is true only when prev equals -2 and the preference flag is set.
				if ((!b) && ((b) || (ReportPreferencesPanel.isShowNewAsNotChangedFlag()))) {
					changeType = 3;
				} else {
					changeType = 4;
				}
			}
		} else if (curr < 0) {
			changeType = 5;
		}

		if (changeType >= 0) {
			return changeType;
		}
		int delta = curr - prev;

		if (delta < 0) {
			changeType = 6;
		} else if (delta > 0) {
			changeType = 7;
		} else {
			changeType = 3;
		}
		return changeType;
	}

	/**
	 * Applies the same rules as getRankChangeType to float values. For example, previous 2.5 and
	 * current 3.0 give a difference of 0.5, so 7.
	 */
	public static int getValueChangeType(float current, float previous) {
		int change = -1;

		float prev = previous;
		float curr = current;

		if (prev < 0.0F) {
			if (curr < 0.0F) {
				change = 1;
			} else {
				boolean b = prev != -2.0F;

				if ((!b) && ((b) || (ReportPreferencesPanel.isShowNewAsNotChangedFlag()))) {
					change = 3;
				} else {
					change = 4;
				}
			}
		} else if (curr < 0.0F) {
			change = 5;
		}

		if (change >= 0) {
			return change;
		}
		float delta = curr - prev;

		if (delta < 0.0F) {
			change = 6;
		} else if (delta > 0.0F) {
			change = 7;
		} else {
			change = 3;
		}
		return change;
	}

	/**
	 * A null row gives 0. A row whose URL equals the URL of ReportUtils.emptyRankData gives 2, the
	 * null icon slot. Any other row is classified by its current and previous positions.
	 */
	public static int getRowChangeType(OverviewRankData row) {
		if (row == null) {
			return 0;
		}

		if (ReportUtils.emptyRankData.GetURL().equals(row.GetURL())) {
			return 2;
		}

		return getRankChangeType(row.GetPosition(), row.GetPrevPosition());
	}

	/**
	 * The tool, footer and content parts are all taken from whichever view is selected when the
	 * panel is built.
	 */
	@Override
	protected JPanel createToolPanel() {
		return this.viewManager.getSelectedView().getHeaderPanel();
	}

	@Override
	protected JPanel createFooterPanel() {
		return this.viewManager.getSelectedView().getFooterPanel();
	}

	/**
	 * Starts with the input panel at index 2 of the panel manager.
	 */
	@Override
	protected JPanel createMainPanel() {
		return ReportInputPanelManager.getInstance((Project) getProject()).showPanel(2);
	}

	@Override
	protected JComponent createContentComponent() {
		return this.viewManager.getSelectedView().getTitleComponent();
	}

	/**
	 * The help button must be set as the trailing button before buildPanel lays out the view
	 * buttons.
	 */
	@Override
	protected JPanel createOptionsPanel() {
		this.viewManager.setTrailingButton(getProject().GetContextHelpButton());
		return this.viewManager.buildPanel();
	}

	void setReportActive(boolean active) {
		this.reportActive = active;
	}

	boolean isReportActive() {
		return this.reportActive;
	}

	/**
	 * Shows the chosen input panel and brings the selected view in line with it. An SE view
	 * updates its columns, filters, sorting and chart, in that order. The view labels are then
	 * refreshed and the view's page model is queued for reload.
	 */
	void selectInputPanel(int index) {
		if (!this.reportActive) {
			return;
		}
		showInputPanel(ReportInputPanelManager.getInstance((Project) getProject()).showPanel(index));

		AbstractViewPanel view = this.viewManager.getSelectedView();

		if ((view instanceof OverviewReportSEView)) {
			OverviewReportSEView seView = (OverviewReportSEView) view;

			seView.updateColumns();
			seView.updateFilters();
			seView.updateSorting();
			seView.updateChart();
		} else if ((view instanceof OverviewChartView)) {
			((OverviewChartView) view).updateModeSelection();
		}
		refreshViewNames();
		Vector actions = new Vector();
		actions.add(view.getPageModel());
		addActions(actions);
	}

	/**
	 * Before initialize has run, activeViewIndex is -1 and the choice goes straight into project
	 * storage; afterwards it only updates inputState, which onDeactivate saves.
	 */
	public void saveSelectedInput(int inputIndex) {
		if (this.activeViewIndex == -1) {
			getProject().GetProjectStorage().setIntPreference(PREF_SELECTED_INPUT, inputIndex);
		} else
			this.inputState.setSelectedIndex(inputIndex);
	}

	boolean isOutputReady() {
		return this.viewManager.isFilterEnabledForProject();
	}

	void setActiveViewIndex(int index) {
		this.viewManager.selectView(index);
	}

	/**
	 * Uses each view's help topic as its button label; for an SE view the topic is read before
	 * updateCaption runs.
	 */
	private void refreshViewNames() {
		String[] names = new String[this.viewManager.getViewCount()];

		for (int i = 0; i < names.length; i++) {
			if ((this.viewManager.getView(i) instanceof OverviewReportSEView)) {
				OverviewReportSEView seView = (OverviewReportSEView) this.viewManager.getView(i);

				String caption = seView.getHelpTopic();

				seView.updateCaption();

				names[i] = caption;
			} else if ((this.viewManager.getView(i) instanceof OverviewChartView)) {
				names[i] = ((OverviewChartView) this.viewManager.getView(i)).getHelpTopic();
			}
		}

		this.viewManager.setButtonLabels(names);
	}

	/**
	 * A null panel is logged and ignored. getMainPanel is called so that the selected input panel
	 * is registered before it becomes the left component.
	 */
	private void showInputPanel(JPanel inputPanel) {
		if (inputPanel == null) {
			Application.log(Level.INFO, "Invalid input panel (null)");
			return;
		}
		getMainPanel();
		((UserInterface) ((Project) getProject()).GetUserInterface()).SetLeftComponent(inputPanel);
	}

	/**
	 * Keys are looked up in labelCache first; a miss runs the switch once and stores the result.
	 */
	public static String getLabelKey(int index) {
		if (labelCache == null) {
			labelCache = new IntHashTable();
		}

		String key = (String) labelCache.get(index);

		if (key != null) {
			return key;
		}
		switch (index) {
		case 0:
			key = "filter.rank";
			break;
		case 1:
			key = "alexarank";
			break;
		case 2:
			key = "mozRank";
			break;
		case 3:
			key = "Domain mozRank";
			break;
		case 4:
			key = "googleimport.competition";
			break;
		case 5:
			key = "keywords.title.custom";
		}

		labelCache.put(index, key);
		return key;
	}

	/**
	 * Returns the position of kind within ALL_INDEXES; because that array lists 0 to 5 in order,
	 * kind 3 gives 3.
	 */
	public static int getDataKindIndex(int kind) {
		return ReportUtils.indexOf(ALL_INDEXES, kind);
	}

	/**
	 * Built once and then returned from the cache. The input panels' list and tree components are
	 * attached to their help entries only during that first build, and the links are added in a
	 * fixed order.
	 */
	@Override
	public LinkList getContextHelp() {
		if (this.contextHelpGroup != null) {
			return this.contextHelpGroup;
		}
		this.contextHelpGroup = new LinkList();

		this.contextHelpGroup.addLink(this.overviewHelp);
		this.keywordHelp.setComponent(this.keywordPanel.getList());
		this.contextHelpGroup.addLink(this.keywordHelp);
		this.urlHelp.setComponent(this.urlPanel.getTreeView());
		this.contextHelpGroup.addLink(this.urlHelp);
		this.seHelp.setComponent(this.sePanel.getTreeView());
		this.contextHelpGroup.addLink(this.seHelp);
		this.contextHelpGroup.addLink(this.dateHelp);
		this.contextHelpGroup.addLink(this.filterHelp);
		this.contextHelpGroup.addLink(this.outputHelp);
		return this.contextHelpGroup;
	}

	/**
	 * The output and overview help entries point at the same component.
	 */
	public void setOutputHelpContext(JComponent component) {
		this.outputHelp.setComponent(component);
		this.overviewHelp.setComponent(component);
	}

	public void setDateHelpContext(JComponent component) {
		this.dateHelp.setComponent(component);
	}

	public void setFilterHelpContext(JComponent component) {
		this.filterHelp.setComponent(component);
	}

	@Override
	public Icon getIcon() {
		return IconSet.REP_OVERVIEW_ICON;
	}

	@Override
	public String getDescription() {
		return UserInterface.GetSimpleResource("overview.tooltip");
	}

	/**
	 * Takes the selected view's table and adds the input index and active view index as decimal
	 * strings. A null table is returned as is, without these keys.
	 */
	@Override
	public Hashtable getSettingsTable() {
		int activeIndex = this.viewManager.getSelectedIndex();
		Hashtable state = null;

		state = this.viewManager.getSelectedView().getTable();

		if (state != null) {
			state.put(KEY_INPUT_INDEX, Integer.toString(this.inputState.getSelectedIndex()));
			state.put(KEY_ACTIVE_VIEW, Integer.toString(activeIndex));
		}

		return state;
	}

	/**
	 * Both keys must hold decimal strings, or Integer.parseInt throws. The input index is set
	 * before any view switch, and the table is applied to the view only after it is selected.
	 */
	@Override
	public void setSettingsTable(Hashtable table) {
		int viewIndex = Integer.parseInt((String) table.get(KEY_ACTIVE_VIEW));
		this.inputState.setSelectedIndex(Integer.parseInt((String) table.get(KEY_INPUT_INDEX)));

		AbstractViewPanel view = this.viewManager.getView(viewIndex);

		if (this.viewManager.getSelectedIndex() != viewIndex) {
			this.viewManager.selectView(viewIndex);
		}

		view.setTable(table);
	}
}
