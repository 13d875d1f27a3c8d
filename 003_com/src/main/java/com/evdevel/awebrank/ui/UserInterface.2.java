package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.dates.IdentifiedItem;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.registration.LicenseExpiredDialog;
import com.evdevel.awebrank.ui.reports.competition.CompetitionChartView;
import com.evdevel.awebrank.ui.reports.competition.CompetitionChart;
import com.evdevel.awebrank.ui.reports.competition.CompetitionOutputPanel;
import com.evdevel.awebrank.ui.reports.competition.CompetitionReport;
import com.evdevel.awebrank.ui.reports.competition.CompetitionTableView;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankChart;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankChartView;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankOutputPanel;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankReport;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankReport2;
import com.evdevel.awebrank.ui.reports.currentrank.ExtendedCurrentRankOutputPanel;
import com.evdevel.awebrank.ui.reports.currentrank.ExtendedCurrentRankView;
import com.evdevel.awebrank.ui.reports.help.HelpReport;
import com.evdevel.awebrank.ui.reports.keywords.ExtendedKeywordRankOutputPanel;
import com.evdevel.awebrank.ui.reports.keywords.ExtendedKeywordRankView;
import com.evdevel.awebrank.ui.reports.keywords.KeywordRankChart;
import com.evdevel.awebrank.ui.reports.keywords.KeywordRankChartView;
import com.evdevel.awebrank.ui.reports.keywords.KeywordRankOutputPanel;
import com.evdevel.awebrank.ui.reports.keywords.KeywordRankReport;
import com.evdevel.awebrank.ui.reports.keywords.KeywordRankView;
import com.evdevel.awebrank.ui.reports.overview.OverviewChartView;
import com.evdevel.awebrank.ui.reports.overview.OverviewRankReport;
import com.evdevel.awebrank.ui.reports.overview.OverviewReportOutputPanel;
import com.evdevel.awebrank.ui.reports.overview.OverviewReportSEView;
import com.evdevel.awebrank.ui.reports.progress.ProgressReport;
import com.evdevel.awebrank.ui.reports.serank.SERankChart;
import com.evdevel.awebrank.ui.reports.serank.SERankChartView;
import com.evdevel.awebrank.ui.reports.serank.SERankOutputPanel;
import com.evdevel.awebrank.ui.reports.serank.SERankReport;
import com.evdevel.awebrank.ui.reports.serank.SERankView;
import com.evdevel.awebrank.ui.reports.submitter.SubmittersPanel;
import com.evdevel.awebrank.ui.reports.topsites.TopSitesReport;
import com.evdevel.awebrank.ui.reports.visibility.VisibilityOutputView;
import com.evdevel.awebrank.ui.reports.visibility.VisibilityReport;
import com.evdevel.awebrank.ui.reports.visibility.VisibilityReportPanel;
import com.evdevel.awebrank.ui.reports.visibility.VisibilityTableOutputPanel;
import com.evdevel.charts.Chart;
import com.evdevel.project.AbstractProject;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.ui.AbstractListItem;
import com.evdevel.ui.AbstractMultipleReportTemplatesDialog;
import com.evdevel.ui.AbstractProjectPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.AbstractViewPanel;
import com.evdevel.ui.InterfaceContext;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.contexthelp.ContextHelpPanel;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.LocalizedStrings;
import java.awt.EventQueue;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Constructor;
import java.util.AbstractList;
import java.util.Collection;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

public class UserInterface extends AbstractUserInterface implements IMacOSXHandlersImpl, IContextHelpListener {
  public static final String UPGRADE_URL = "http://www.product.example/upgrade.html";
  private JProgressBar progressBar;
  private Vector reportTabs;
  private static final ResourceBundle resourceBundle;
  private JTabbedPane tabbedPane;
  private ContextHelpPanel contextHelpPanel;
  private JSplitPane contextHelpSplitPane;
  private Action projectSettingsAction;

  private JButton button1;
  public static final String YES = "Y";
  
  
  private HelpReport helpReport;
  private SubmittersPanel submittersPanel;
  public static final int MAX_TABS = 5;
  private static String contextHelpKey;
  private AbstractListItem updateProject;
  private AbstractListItem generateMultiReports;

  class ReportTemplatesDialog extends AbstractMultipleReportTemplatesDialog {

	public ReportTemplatesDialog(Collection templates, AbstractProject project) {
		super(templates, project);
	}

	@Override
	protected AbstractReportTemplate generateReport(ReportUITemplate template,
			int viewNumber) {
		// View number 2 maps to TRUE, 1 to FALSE, and any other number leaves the flag null for
		// GenerateUIReport.
		Boolean isWhatToEx = null;
		if(viewNumber == 2)
			isWhatToEx = Boolean.TRUE;
		else if(viewNumber == 1)
			isWhatToEx = Boolean.FALSE;
		
		return GenerateUIReport(template, -1, isWhatToEx, false, true, false);
	}

	@Override
	protected boolean validateSelection() {
		// Reports are not generated while a project update is running; the user gets no message in
		// that case.
		if(project.checkUpdateRunning())
			return false;
		
		// A project without valid inputs shows a localized warning and blocks generation.
		if(project.HasValidInputs()) {
			return true;
		} else {
			
			String message = LocalizedStrings
					.format(UserInterface.resourceBundle, "report.empty.warning.text");
			String title = LocalizedStrings.format(UserInterface.resourceBundle, "warning");
			JOptionPane.showMessageDialog(getMainFrame(), message, title,
					JOptionPane.WARNING_MESSAGE);
			return false;
		}
	}
	
  }
  public static void OpenPurchaseURL(){
	  Object parent = null;
	  String purchaseURL;
	  if(LicenseManager.isTrialVersion())
		  purchaseURL = "http://www.product.example/purchase.html";
	  else
		  purchaseURL = LicenseExpiredDialog.GetMantenanceURL();
	  
		Application.GetBrowserOpener().openURL(purchaseURL);
      
  }
  
  public static void OpenUpgradeURL(){
	  Object parent = null;
	  String upgradeURL;
	  if(LicenseManager.isTrialVersion())
		  upgradeURL = UPGRADE_URL;
	  else
		  upgradeURL = LicenseExpiredDialog.GetMantenanceURL();
	  
		Application.GetBrowserOpener().openURL(upgradeURL);
      
  }
  
  /**
   * Check if a report is already in the UI
   * @param key -- key the report to be searched
   * @return true if the report is already in the UI
   */
  public boolean IsReportAddedToUI(String key) {
    int ind = findTabIndex(key);
    return ( ind > -1);
  }
  
  /**
   * Creates the show quick report dialog
   */

  public void ShowQuickReportDialog() {
    Object data = null;

    int selectedTab = tabbedPane.getSelectedIndex();
    InterfaceContext report = (InterfaceContext) reportTabs.get(selectedTab);
    // map the selected report to its quick report kind
    int reportKind = -1;
    // Each report class maps to a quick report kind used by the switch below; a report not listed
    // here gives -1 and nothing happens.
    if (report instanceof CurrentRankReport)
      reportKind = 0;
    else if (report instanceof KeywordRankReport)
      reportKind = 1;
    else if (report instanceof SERankReport)
      reportKind = 2;
    else if (report instanceof VisibilityReport)
      reportKind = 5;
    else if (report instanceof TopSitesReport)
      reportKind = 3;
    else if (report instanceof OverviewRankReport)
      reportKind = 4;
    else if (report instanceof CompetitionReport)
      reportKind = 10;
    if (reportKind == -1)
      return;
    int startDate = -1;
    int endDate = -1;
    int filter = 0;
    int reportType = 0;
    
    boolean invertLines = true;
    boolean[] isWhatToEx = null;
    int view = -1;
    int[] columnsWidth = null;
    boolean addAllision = false;
    ColumnSpec[] columns = null;
    boolean isMultiple = false;
    IdentifiedItem selectedItem = null;
    
    // Chart views save their chart through a dialog and return, so only table and multiple-date
    // views reach the quick report dialog.
    switch (reportKind) {
      case 0:
        reportType = 0;
        view = ( (CurrentRankReport) report).getViewIndex();
        AbstractViewPanel aview = ( (CurrentRankReport) report).getCurrentView();
         // Views 0 and 1 are tables, 2 is a chart, and any other index is treated as a
         // multiple-date view.
         if (view == 1) {
          ExtendedCurrentRankView ev = (ExtendedCurrentRankView) aview;
          columns = ev.getColumns();
          startDate = ev.getStartDate();
          endDate = ev.getEndDate();
          filter = ev.getFilter();
          filter = ev.getFilter();
          data = ( (ExtendedCurrentRankOutputPanel) ev.getActionBar()).getData();
          // The data is checked only when a start date is set; with startDate at -1 the check
          // after the switch handles the case.
          if(startDate > 0){
            // The extended view stores its data in a HashMap, unlike the list-based views.
            if(data == null || ((HashMap) data).size() == 0){
              showNoDataWarning();
              return;
            }
          } 
        } else if (view == 0){
          CurrentRankReport2 rv = (CurrentRankReport2) aview;
          columns = rv.getColumns();
          startDate = rv.getStartDate();
          endDate = rv.getEndDate();
          filter = rv.getFilter();
          CurrentRankOutputPanel op = (CurrentRankOutputPanel)rv.getActionBar();
          if(startDate > 0){
            data = op.getData();
            if(data == null || ((AbstractList)data).size() == 0){
              showNoDataWarning();
              return;
            }
          }
        }else if (view == 2) {
          ((CurrentRankChart)((CurrentRankChartView)aview).getActionBar()).saveChartAs(getMainFrame());
          return;
        }else{
          isMultiple = true;
          
          MultipleDateView rv = (MultipleDateView) aview;
          MultipleSelectDatePanel page = ((MultipleSelectDatePanel)(rv.getPageModel()));
          selectedItem = page.getSelectedDate();
          MultipleDateOutputPanel op = (MultipleDateOutputPanel)rv.getActionBar();
          data = op.getDataStore();
        }
        
        break;
      case 2:
        reportType = 3;
        view = ( (SERankReport) report).getViewIndex();
        aview = ( (SERankReport) report).getCurrentView();
         if (view == 0) {
          SERankView rv = (SERankView) aview;
          startDate = rv.getStartDate();
          columns = rv.getColumns();
          endDate = rv.getEndDate();
          filter = rv.getFilter();
          SERankOutputPanel op = (SERankOutputPanel)rv.getActionBar();
          if(startDate > 0){
            data = op.getData();
            if(data == null || ((AbstractList)data).size() == 0){
              showNoDataWarning();
              return;
            }
          }
        }else{
            // For this report view 1 is the chart; every other non-zero view is a multiple-date
            // view.
            if (view == 1) {
              ((SERankChart)((SERankChartView)aview).getActionBar()).saveChartAs(getMainFrame());
              return;
            }else{
              isMultiple = true;

              MultipleDateView rv = (MultipleDateView) aview;
              MultipleSelectDatePanel page = ((MultipleSelectDatePanel)(rv.getPageModel()));
              selectedItem = page.getSelectedDate();
              MultipleDateOutputPanel op = (MultipleDateOutputPanel)rv.getActionBar();
              data = op.getDataStore();
            }
          }
        
        break;
      case 3:
        reportType = 1;
        TopSitesReport trep = (TopSitesReport)report;
        columns = trep.getColumns();
        startDate = trep.getStartDate();
        endDate = trep.getEndDate();
        data = trep.getData();
        filter = trep.getFilter();
        // Top sites has no views, and an empty or missing data list always stops here.
        if(data == null || ((AbstractList)data).size() == 0){
          showNoDataWarning();
          return;
        }
        
        break;
      case 1:
        reportType = 4;
        view = ((KeywordRankReport)report).getViewIndex();
        aview = ( (KeywordRankReport) report).getCurrentView();
         if (view == 0) {
          KeywordRankView rv = (KeywordRankView) aview;
          columns = rv.getColumns();
          filter = rv.getFilter();
          startDate = rv.getStartDate();
          endDate = rv.getEndDate();
          KeywordRankOutputPanel op = (KeywordRankOutputPanel)rv.getActionBar();
          if(startDate > 0){
            data = op.getData();
            if(data == null || ((AbstractList)data).size() == 0){
              showNoDataWarning();
              return;
            }
          }
        }
        // View 1 sets the show-all flag and breaks out of the switch here, so the later view 1
        // check is never reached.
        if (view == 1) {
           ExtendedKeywordRankView rv = (ExtendedKeywordRankView) aview;
           columns = rv.getColumns();
           filter = rv.getFilter();
           startDate = rv.getStartDate();
           endDate = rv.getEndDate();
           
           ExtendedKeywordRankOutputPanel op = (ExtendedKeywordRankOutputPanel)rv.getActionBar();
           addAllision = true;
           if(startDate > 0){
             data = op.getData();
             if(data == null || ((AbstractList)data).size() == 0){
               showNoDataWarning();
               return;
             }

           }
           break;
         } 
         if (view == 1) {
          return;
        }
        if (view == 2) {
          ((KeywordRankChart)((KeywordRankChartView)aview).getActionBar()).saveChartAs(getMainFrame());
          return;
        }
        if(view == 3){
          isMultiple = true;
          
          MultipleDateView rv = (MultipleDateView) aview;
          MultipleSelectDatePanel page = ((MultipleSelectDatePanel)(rv.getPageModel()));
          selectedItem = page.getSelectedDate();
          MultipleDateOutputPanel op = (MultipleDateOutputPanel)rv.getActionBar();
          data = op.getDataStore();
        }
        break;
      case 5: {
        reportType = 5;
        view = ( (VisibilityReport) report).getViewIndex();
        // Views 2 and 3 of the visibility report are charts and are saved directly.
        if(view == 2 || view == 3){
          Chart chart = (Chart)((VisibilityOutputView)((VisibilityReport) report).getCurrentView()).getActionBar();
          chart.saveChartAs(getMainFrame());
          return;
        }
        
        // Table data is read from the project's visibility item at position 5, not from the
        // selected report object.
        VisibilityReport v = (VisibilityReport)project.getUiItemAt(5);
        VisibilityReportPanel vp = (VisibilityReportPanel) v.getCurrentView();
        vp.getColumns();
        filter = vp.getFilter();
        startDate = vp.getStartDate();
        endDate = vp.getEndDate();
        
        VisibilityTableOutputPanel op = (VisibilityTableOutputPanel) vp.getActionBar();
        if(op.getData() == null || op.getData().size() == 0){
          showNoDataWarning();
          return;
        }
        
        invertLines = vp.isInvertLines();
        columns = vp.getColumns();
        data = op.getData();
        break;
      }
      case 4:
        ((OverviewRankReport) report).refreshView();
        if (((OverviewRankReport) report).getCurrentView() instanceof OverviewReportSEView) {
          OverviewReportSEView ov = (OverviewReportSEView) ((OverviewRankReport) report).getCurrentView();
          columns = ov.getColumns();
          reportType = 2;
          filter = ov.getFilter();
          startDate = ov.getStartDate();
          endDate = ov.getEndDate();
          OverviewReportOutputPanel op = (OverviewReportOutputPanel) ov.getActionBar();
          // Only a null result is treated as no data; an empty result still opens the dialog.
          if (op.getData() == null) {
            showNoDataWarning();
            return;
          }
          data = op.getData();
          break;
        }
        if (((OverviewRankReport) report).getCurrentView() instanceof OverviewChartView) {
          ((OverviewChartView) ((OverviewRankReport) report).getCurrentView()).getChartPanel().saveChartAs();
          return;
        }
        break;
      case 10:
	  reportType = 6;
	  if(((CompetitionReport) report).getViewIndex()==0)
	  {
		  CompetitionTableView v = (CompetitionTableView)((CompetitionReport) report).getCurrentView();
		  // Competition tables pass no column specs and no filter.
		  columns = new ColumnSpec[0]; 
	  	  filter = 0;
	  	  startDate = v.getStartDate();
	  	  endDate = v.getEndDate();
	  	  CompetitionOutputPanel op = (CompetitionOutputPanel) v.getActionBar();
	  	  data = op.getData();
	  }
	  else
	  {
		  ((CompetitionChart)((CompetitionChartView)((CompetitionReport) report).getCurrentView()).getActionBar()).saveChartAs(getMainFrame());
	  	  return;
	  }
	  break;
      default:
        return;
    }
    // The quick report dialog opens only when a start date was read, the selected tab is index 3,
    // or a multiple-date view was chosen; otherwise the no-data warning is shown instead.
    if( startDate == - 1 && selectedTab != 3 && !isMultiple) {//don't allow the quick report dialog to open if there is no data to show
	      showNoDataWarning();
    }else{      
	      QuickReportDialog reportDialog = new QuickReportDialog(GetProject(), report.getOrder(), startDate, endDate, filter, reportType, isMultiple, ColumnSpec.getWidths(columns), data, selectedItem);
	      // Inversion settings are applied only when the selected tab is at index 5; isWhatToEx
	      // and columnsWidth are still null here.
	      if (selectedTab == 5) {
	        reportDialog.setInverted(invertLines,isWhatToEx,columnsWidth);
	      }
	      reportDialog.setShowAll(addAllision);
	      reportDialog.showDialog(getMainFrame());
    }
  }

  
  private void showNoDataWarning() {
    JOptionPane.showMessageDialog(getMainFrame(), LocalizedStrings.format(resourceBundle, "report.quickreports.nodata"),
                                  LocalizedStrings.format(resourceBundle, "warning"), JOptionPane.WARNING_MESSAGE);
  }

  /**
   * Removes a report from the UI
   * @param rep InterfaceContext the report to be removed
   */
  public void RemoveReport(final InterfaceContext rep) {
	  // Tab removal is done on the event dispatch thread; calls from other threads are queued with
	  // invokeLater.
	  if(EventQueue.isDispatchThread())
		  removeTab(rep);
	  else {
		  javax.swing.SwingUtilities.invokeLater(new Runnable() {
			  public void run() {
				  removeTab(rep);
			  }
		  });
	  }
  }
  
  private void removeTab(InterfaceContext rep) {
	  if (rep == null)
		  return;
	  // The tab is found by its title key, so two tabs sharing a key would resolve to the first
	  // match.
	  int ind = findTabIndex(rep.getTitleKey());

	  if (ind < 0 || ind >= tabbedPane.getTabCount())
		  return;

	  // Before removal, selection moves to the previously selected non-removable tab if its index
	  // is in range, or else to tab 0.
	  if (tabbedPane.getTabCount() > 0) {
		  int prevReportIndex = GetProject().GetPreviouslySelectedNonRemovableTab();
		  if (prevReportIndex >= 0 && prevReportIndex < tabbedPane.getTabCount())
			  tabbedPane.setSelectedIndex(prevReportIndex);
		  else
			  tabbedPane.setSelectedIndex(0);
	  }
	  reportTabs.remove(rep);
	  tabbedPane.removeTabAt(ind);
  }
  /**
   * Updates progress bar to value
   * @param value int the value to set in the progress bar
   */
  public void UpdateProgressBar(final int value) {
    // Always queued on the event thread, so this may be called from worker threads; the bar is
    // made visible on first update.
    javax.swing.SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        if (!progressBar.isVisible())
          progressBar.setVisible(true);
        progressBar.setValue(value);
      }
    });
  }
  public JTabbedPane GetReportsTabbedPane(){
	  return tabbedPane;
  }

  /*
   * updates the status bar label
   * */
  public void UpdateStatusHandler(String text) {
    UpdateStatusHandler(text, true);
  }

  /**
   * Pass runLater as false only when already on the event dispatch thread.
   */
  public void UpdateStatusHandler(final String text, boolean runLater) {
    if (runLater) {
      javax.swing.SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          storage.setText(text);
        }
      });
    } else
      storage.setText(text);
  }
  private void registerMacOSXHandlers() {
	    try {
		// The handler class is loaded by name through reflection; any failure, including a missing
		// class, is logged as a warning and ignored.
		Class handlers = Class.forName("com.evdevel.util.MacOSXHandlersImpl");
		Constructor c = handlers.getConstructor(new Class[]{
				IMacOSXHandlersImpl.class
		});
		c.newInstance(new Object[]{
				this
		});
	    } catch (Throwable e) {
		AbstractApplication.log2(Level.WARNING, "macosx.handlers", e);
	    }
	}

  /**
   * Adds a report to the UI
   * @param rep InterfaceContext the report to add
   */
  public boolean AddReportToUI(final InterfaceContext rep) {
    if (rep == null)
      return false;
    // The report is registered with the project even if it is already shown.
    GetProject().AddReport(rep);
    // A report already present is only selected, and false is returned.
    if (reportTabs.contains(rep)) {
      int repInd = findTabIndex(rep.getTitleKey());
      tabbedPane.setSelectedIndex(repInd);
      return false;
    }
    // The report goes into reportTabs at once, while the tab itself may be added later on the
    // event thread.
    reportTabs.add(rep);
    if (!EventQueue.isDispatchThread()) {
      javax.swing.SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          addReportTab(rep);
        }
      });
    } else {
      addReportTab(rep);
    }
    return true;
  }

  private void addReportTab(InterfaceContext rep) {
    tabbedPane.addTab(rep.getTitleKey(), rep.getIcon(),
                      rep.getContentComponent(), AbstractUserInterface.buildTooltipHtml((AbstractProjectPanel) rep));
    int ind = findTabIndex(rep.getTitleKey());
    tabbedPane.setSelectedIndex(ind);
    // The help and submitters tabs get their own icon and a tooltip that replaces the one set
    // above.
    if (rep.equals(helpReport)) {
      SetLeftComponent(helpReport.getLeftPanel());
      GetProject().SetActiveReportAt(rep.getOrder());
      tabbedPane.setIconAt(ind, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/help16.png")));
      tabbedPane.setToolTipTextAt(ind, LocalizedStrings.format(resourceBundle, "help.closetip"));
    }
    if (rep.equals(submittersPanel)) {
      tabbedPane.setIconAt(ind, getSubmissionIcon());
      tabbedPane.setToolTipTextAt(ind, LocalizedStrings.format(resourceBundle, "close.submit"));
    }
  }


  /**
   * Set the selected report by index
   * @param index int to be set
   */
  public void SetSelectedIndex(int index) {
    // Negative indexes are not checked here.
    if (index >= tabbedPane.getTabCount())
      return;
    tabbedPane.setSelectedIndex(index);
    InterfaceContext rep = (InterfaceContext) reportTabs.get(index);
    contextHelpPanel.SetReportContextHelp(rep.getContextHelp());
    tabbedPane.invalidate();
  }

  public void SetSelectedReportIndex(int reportId) {
    int index = -1;
    boolean hasSelected = false;
    for (int i = 0; i < reportTabs.size(); i++) {
      InterfaceContext icontext = (InterfaceContext) reportTabs.get(i);
      if (icontext.getOrder() == reportId) {
        index = i;
        hasSelected = true;
        break;
      }
    }
    if (!hasSelected) {
      if (reportTabs.size() == 0)
        return;
      // When no tab has the requested order, the first tab's order value, not its position,
      // becomes the index to select, so this relies on the first tab's order being a valid tab
      // position.
      index = ( (InterfaceContext) reportTabs.get(0)).getOrder();
    }
    // The loop's position i is used as the tab index, which assumes reportTabs and tabbedPane hold
    // the same reports in the same order.
    tabbedPane.setSelectedIndex(index);
    InterfaceContext rep = (InterfaceContext) reportTabs.get(index);
    contextHelpPanel.SetReportContextHelp(rep.getContextHelp());
    tabbedPane.invalidate();
  }

  private void buildTabbedUI() {
    createMainSplitPane();
    
    contextHelpPanel = new ContextHelpPanel(this);
    tabbedPane = new MyJTabbedPane();

    tabbedPane.addMouseListener(new MouseAdapter() {

      @Override
      public void mousePressed(MouseEvent e) {
        // Popup trigger is checked on both press and release because platforms differ on which
        // event carries it.
        if (!e.isPopupTrigger())
          return;
        showPopup(e);
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        if (!e.isPopupTrigger())
          return;
        showPopup(e);
      }

      private void showPopup(MouseEvent e) {
        final JTabbedPane parent = (JTabbedPane) e.getComponent();

        int ind = parent.indexAtLocation(e.getX(), e.getY());
        if (ind == -1)
          return;

        final JPopupMenu popup = createTabPopupMenu(ind);
        popup.show(parent, e.getX(), e.getY());
      }
    });
    tabbedPane.setRequestFocusEnabled(false);
    tabbedPane.setFocusable(false);

    // Initial tabs are added in project order, so tab positions match reportTabs positions.
    Vector tabs = project.getUiProxyItems();
    for (int i = 0; i < tabs.size(); i++) {
      InterfaceContext c = (InterfaceContext) tabs.get(i);

      reportTabs.add(c);
      tabbedPane.addTab(c.getTitleKey(), c.getIcon(), c.getContentComponent(),
                        AbstractUserInterface.buildTooltipHtml(c));
    }

    SetSelectedReportIndex(this.GetProject().getLastSelectedReport());
    
    SetLeftComponent(new JPanel());

    contextHelpSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    
    // A resize weight of 1.0 gives all extra width to the left component, keeping the help panel's
    // width fixed.
    contextHelpSplitPane.setResizeWeight(1.0);

    // The stored context help visibility defaults to true when no value is saved.
    boolean b = AbstractApplication.
                 GetApplicationStorage().getBoolean(contextHelpKey, true);

    runOnEventThread(b);
    tabbedPane.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // Only double clicks close a tab, and only the help, submitters and progress tabs, matched
        // by their title.
        if (e.getClickCount() < 2) //double click
          return;
        int index = tabbedPane.getSelectedIndex();
        String tabLabel = tabbedPane.getTitleAt(index);
        if (tabLabel.equals(helpLabel)) {
          removeTab(helpReport);
        } else if (tabLabel.equals(SubmittersPanel.panelName)) {
          removeTab(submittersPanel);
        } else if (tabLabel.equals(ProgressReport.reportTitle)) {
          ProgressReport rep = ProgressReport.getInstance((Project) project);
          removeTab(rep);
        }
      }
    });
    installTabChangeListener();
  }

}
