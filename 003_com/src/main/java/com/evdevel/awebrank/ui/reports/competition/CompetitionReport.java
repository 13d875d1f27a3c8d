/*
 * Builds the competition report: it wires per-project search-engine, keyword and URL input panels
 * to a view manager that holds a table view at index 0 and a chart view at index 1. It also
 * decides which loaders to run when database change events arrive. handleLoadedEvent and
 * handleOtherEvent collect change flags in eventInfo and copy them to every view through
 * setEventInfo. onActivate then reads and clears those flags and passes its chosen loaders to
 * addActions. The selected view index is read from project storage in initialize and written back
 * in onDeactivate under LAST_ACTIVE_VIEW_KEY.
 */
package com.evdevel.awebrank.ui.reports.competition;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.ui.IconSet;
import com.evdevel.awebrank.ui.reports.AWRUIOutputViewManager;
import com.evdevel.awebrank.ui.reports.DateRangePanel;
import com.evdevel.awebrank.ui.reports.inputpanels.KeywordInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.ReportInputPanelManager;
import com.evdevel.awebrank.ui.reports.inputpanels.SEInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.URLInputPanel;
import com.evdevel.event.ChangeFlags;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.AbstractViewPanel;
import com.evdevel.ui.CompletableOutputPanel;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.HelpEntry;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.util.LocalizedStrings;

import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class CompetitionReport extends AbstractSettingsPanel {
	private AWRUIOutputViewManager viewManager;
	public static final String title = Application.getResourceBundle().getString("report.competition.title");
	/**
	 * Preference key under which the selected view index is kept between activations of the
	 * report.
	 */
	public final static String LAST_ACTIVE_VIEW_KEY = "Competition." + "LastActiveView";
	public final static int defaultView = 0;
	/**
	 * Holds the view index last read from or written to storage; setSettingsTable declares a local
	 * of the same name and does not touch this field.
	 */
	public int activeViewIndex;
	/**
	 * Change flags gathered since the last onActivate; null means nothing is pending, and
	 * onActivate sets it back to null once it has chosen its loaders.
	 */
	private DatabaseChangeInfo eventInfo;
	/**
	 * One slot per view, indexed like the view manager; setEventInfo puts the same object into
	 * every slot, so all views see one shared DatabaseChangeInfo.
	 */
	private DatabaseChangeInfo[] viewEventInfos;
	private URLInputPanel urlPanel;
	private SEInputPanel sePanel;
	private KeywordInputPanel keywordPanel;
	private static final ResourceBundle resourceBundle = Application.getResourceBundle();
	private HelpEntry descriptionHelp = ContextHelpCatalog.getContextHelp(
			"competition-description", null);
	private LinkList contextHelp;
	public static final String ACTIVE_VIEW_INDEX_KEY = "active view index";

	public CompetitionReport(AbstractProject project) {
		super(project, 10);
		
		// Registering as a project listener is how project events reach handleLoadedEvent and
		// handleOtherEvent.
		getProject().addProjectListener(this);

		sePanel = SEInputPanel.getInstance((Project)getProject());
		keywordPanel = KeywordInputPanel.getCompetitionPanel((Project)getProject());
		urlPanel = URLInputPanel.getInstance((Project)getProject());
		viewManager = new AWRUIOutputViewManager((Project)getProject(), getTitleKey());

		// Views are added table first and chart second, so the table is index 0 (defaultView) and
		// the chart index 1, which the CHANGE_TYPE_7 branch of onActivate relies on.
		CompetitionTableView tab = new CompetitionTableView(this, viewManager, urlPanel);
		CompetitionChartView chart = new CompetitionChartView(this, urlPanel, viewManager);
		
		viewManager.addView(tab);
		viewManager.addView(chart);
		
		// Sized only after both views are added so there is a slot for each; a view added after
		// this line would have no slot for getEventInfoForView to read.
		viewEventInfos = new DatabaseChangeInfo[viewManager.getViewCount()];
	}
	
	@Override
	protected JPanel createToolPanel() {
		return viewManager.getSelectedView().getHeaderPanel();
	}

	public AbstractViewPanel getActiveView() {
		return viewManager.getSelectedView();
	}

	public int getActiveViewIndex() {
		return viewManager.getSelectedIndex();
	}

	@Override
	protected JPanel createFooterPanel() {
		return viewManager.getSelectedView().getFooterPanel();
	}

	@Override
	protected JPanel createMainPanel() {
		return ReportInputPanelManager.getInstance((Project)getProject()).showPanel(6);
	};
	
	@Override
	public JPanel getMainPanel(){
		// The superclass result is discarded; like createMainPanel, this returns the panel the
		// input panel manager shows for 6.
		super.getMainPanel();
		return ReportInputPanelManager.getInstance((Project)getProject()).showPanel(6);
	};

	@Override
	protected JComponent createContentComponent() {
		return viewManager.getSelectedView().getTitleComponent();
	}

	@Override
	protected JPanel createOptionsPanel() {
		viewManager.setTrailingButton(getProject().GetContextHelpButton());
		return viewManager.buildPanel();
	}

	@Override
	public void refresh() {
	}

	void setActiveView(int viewIndex) {
		viewManager.selectView(viewIndex);
	}

	@Override
	public void setScale(double scale) {
	}

	@Override
	public String getTitleKey() {
		return title;
	}

	@Override
	public void initialize() {
		// Selection is cleared and every view refreshed before the stored index is shown, and the
		// manager is frozen last; CompetitionTableView.isReady needs that frozen state.
		viewManager.clearSelection();
		viewManager.refreshAll();

		activeViewIndex = getProject().GetProjectStorage().getIntPreference(LAST_ACTIVE_VIEW_KEY, defaultView);
		// A negative stored index falls back to the table view at index 0.
		if (activeViewIndex < 0)
			activeViewIndex = defaultView;

		viewManager.showView(activeViewIndex, false);
		viewManager.freeze();
	}

	@Override
	public void handleLoadedEvent(ChangeFlags event) {
		Application.log(Level.FINEST, "\t[CompetitionReport] refresh called");		
		// Unlike handleOtherEvent, this replaces any pending flags with this event's flags alone.
		eventInfo = new DatabaseChangeInfo(event.getFlags());
		setEventInfo(eventInfo);
		ReportInputPanelManager.getInstance((Project)getProject()).setListener(event);
		// Loaders queued here all go to addActions at the end; contains checks stop the action bar
		// and the date loader from being queued twice.
		Vector loaders = new Vector();
		if (event.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_12)
				|| event.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_6)) {
			loaders.add(keywordPanel);
		}
		if (event.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_3))
			loaders.add(sePanel);

		Project project = (Project)getProject();
		// Any of change types 8, 9, 12, 1 or 15 resets the project's selected dates and queues the
		// active view's date loader.
		if (eventInfo != null
				&& (eventInfo
						.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_8)
						|| eventInfo
								.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_9)
						|| eventInfo
								.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_12)
						|| eventInfo
								.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_1) || eventInfo
						.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_15))) 
		{
			project.ResetSelectedDates();
			if (getActiveView() instanceof CompetitionTableView) {
				loaders.add(((CompetitionTableView)getActiveView()).getDataPanel());
			} else if (getActiveView() instanceof CompetitionChartView) {
				loaders.add(((CompetitionChartView)getActiveView()).getPageModel());
			}
			
		}
		// The selected view's action bar and its date loader are always queued, unless already
		// present; e.g. a CHANGE_TYPE_3 event with the table selected yields sePanel, the
		// CompetitionTablePanel controller, then the DateRangePanel.
		CompletableOutputPanel currentPanelModel = viewManager.getSelectedView().getActionBar();
		if (!loaders.contains(currentPanelModel)) {
			loaders.add(currentPanelModel);
		}
		if (getActiveView() instanceof CompetitionTableView) {
			if (!loaders.contains(((CompetitionTableView) viewManager.getSelectedView()).getDataPanel()))
			loaders.add(((CompetitionTableView) viewManager.getSelectedView()).getDataPanel());
		} else if (getActiveView() instanceof CompetitionChartView) {
			if (!loaders.contains(((CompetitionChartView) viewManager.getSelectedView()).getPageModel()))
				loaders.add(((CompetitionChartView) viewManager.getSelectedView()).getPageModel());
		}

		addActions(loaders);
	}

	public void setEventInfo(DatabaseChangeInfo info) {
		int viewsSize = viewManager.getViewCount();
		// Counts down from viewCount-1 to 0 and marks every view refresh-pending, not only the one
		// on screen.
		while (--viewsSize >= 0) {
			viewEventInfos[viewsSize] = info;
			AbstractViewPanel tab = viewManager.getView(viewsSize);
			tab.setRefreshPending(true);
		}
	}

	public DatabaseChangeInfo getEventInfoForView(AbstractViewPanel page) {
		if (page == null)
			return null;

		// page must belong to this view manager, since the index it returns goes straight into
		// viewEventInfos.
		int index = viewManager.indexOfView(page);
		return viewEventInfos[index];
	}

	@Override
	public void onDeactivate() {
		// Views are disposed before the selected index is read, and that index is then saved so
		// initialize can restore it.
		viewManager.disposeAll();
		activeViewIndex = viewManager.getSelectedIndex();
		if (activeViewIndex < -1) {
			activeViewIndex = defaultView;
		}
		((ProjectStorage)getProject().GetProjectStorage()).setIntPreference(LAST_ACTIVE_VIEW_KEY, activeViewIndex);
	}

	@Override
	public void handleOtherEvent(ChangeFlags event) {

		Application.log(Level.FINEST, "[CompetitionReport] SetPendingEventInfo ");		

		// New flags merge into the pending info only if some already exist and the event carries
		// neither CHANGE_TYPE_15 nor CHANGE_TYPE_13; either of those drops earlier flags and
		// starts fresh.
		if (eventInfo != null && 
				!event.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_15) && 
				!event.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_13)){
			eventInfo.addChangeType(event.getFlags());
		}else {
			eventInfo = new DatabaseChangeInfo(event.getFlags());
		}

		setEventInfo(eventInfo);
	}

	@Override
	public void onActivate() {
		Vector loaders = new Vector();	
		// The input panel manager is reset on every activation, before any pending flags are
		// handed to it.
		ReportInputPanelManager.getInstance((Project)getProject()).resetPanel();
	
		boolean updatePerformed = false;
		if (eventInfo != null) {
			ReportInputPanelManager.getInstance((Project)getProject()).setListener(eventInfo);
			// With none of types 15, 12 or 6 pending, the branch is picked by priority: 3 or 4
			// first, then 7, then 8 or 9; any of 15, 12 or 6 goes to the else branch instead.
			if (!eventInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_15)
					&& !eventInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_12)
					&& !eventInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_6)) {
				if (eventInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_3) ||
						eventInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_4)) {
					updatePerformed = true;

					// The keyword panel is reloaded while it does not need a repaint; otherwise
					// the search-engine panel is reloaded in its place.
					if (!keywordPanel.isNeedsRepaint()) {
						loaders.add(keywordPanel);
					} else {
						loaders.add(sePanel);
					}
				} else if (eventInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_7)) {
					updatePerformed = true;
					// Index 1 is the chart view; if it is not the one shown, it is only marked
					// pending so that it reloads when selected.
					if (viewManager.getSelectedIndex() == 1) {
						loaders.add(viewManager.getSelectedView().getPageModel());
					} else
						viewManager.getView(1).setRefreshPending(true);
				} else if (eventInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_8)
						|| eventInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_9)) {
					updatePerformed = true;
					if (eventInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_15)){
						((Project)this.getProject()).ResetSelectedDates();
						((DateRangePanel)viewManager.getSelectedView().getPageModel()).markNeedsRefresh();						
					}
					loaders.add(viewManager.getSelectedView().getPageModel());
				}
			} else {
				// With 15, 12 or 6 pending, the keyword panel is always reloaded, and only type 15
				// also resets the project's selected dates.
				updatePerformed = true;
				if (eventInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_15))
					((Project)this.getProject()).ResetSelectedDates();
					
				loaders.add(keywordPanel);
			}
		}
		
		// With no pending update and a keyword panel that does not need a repaint, the panel is
		// treated as not yet initialized and is loaded.
		if ((!updatePerformed) && (!keywordPanel.isNeedsRepaint())) {
			Application.log(Level.FINEST, "[MainReport] Input panel not initialized yet...");
			loaders.add(keywordPanel);
		}

		if (eventInfo != null) {
			// Pending flags are used up here, so the next activation starts from nothing unless
			// new events arrive.
			eventInfo = null;
		}

		AbstractViewPanel currentView = viewManager.getSelectedView();
		currentView.setSelected(true, true);
		
		// Fallbacks run only when nothing is queued: a pending refresh, or changed settings,
		// reloads the view's page model and clears the pending mark; otherwise the view's own
		// onActivate runs.
		if (currentView.isRefreshPending() && loaders.size() == 0) {
			loaders.add(currentView.getPageModel());
			currentView.setRefreshPending(false);
		} else if (loaders.size() == 0) {
			if(this.isChanged()){
				loaders.add(currentView.getPageModel());
				currentView.setRefreshPending(false);
			}
			if(loaders.size() == 0){
				currentView.onActivate();
			}
		}

		addActions(loaders);

	}

	@Override
	public Icon getIcon() {
		return IconSet.COMPETITION_RANKINGS_ICON;
	}

	@Override
	public String getDescription() {
		return LocalizedStrings.getString(resourceBundle, 
				"reports.competition.tooltip");
	}

	@Override
	public LinkList getContextHelp() {
		// The help list is built on first request and cached, so later calls return the same
		// LinkList.
		if (contextHelp != null) {
			return contextHelp;
		}
		contextHelp = new LinkList();
		contextHelp.addLink(descriptionHelp);
		return contextHelp;
	}

	public void registerHelpComponent(JComponent comp) {
		// Attaches the component to the description entry that the cached context help list links
		// to.
		descriptionHelp.setComponent(comp);
	}

	@Override
	public Hashtable getSettingsTable() {
		// The table comes from the selected view, and the active index is added only when that
		// table is non-null; a null table is returned as it is.
		int activeIndex = viewManager.getSelectedIndex();
		Hashtable settingsTable = null;
		AbstractViewPanel selectedView = viewManager.getSelectedView();
		settingsTable = selectedView.getTable();
		if (settingsTable != null)
			settingsTable.put(ACTIVE_VIEW_INDEX_KEY, Integer.toString(activeIndex));
		return settingsTable;
	}

	@Override
	public void setSettingsTable(Hashtable settings) {
		// The active index must be present as a decimal string, or parseInt throws
		// NumberFormatException; the view is looked up first, selected if needed, then given the
		// settings.
		int activeViewIndex = Integer.parseInt((String)(settings.get(ACTIVE_VIEW_INDEX_KEY)));
		AbstractViewPanel view = viewManager.getView(activeViewIndex);
		int selectedIndex = viewManager.getSelectedIndex();
		// Select view, if needed
		if (selectedIndex != activeViewIndex) {
			viewManager.selectView(activeViewIndex);
		}
		view.setTable(settings);
	}
}
