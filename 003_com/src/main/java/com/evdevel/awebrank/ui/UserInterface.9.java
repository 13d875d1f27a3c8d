package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.Project;
import com.evdevel.project.AbstractProject;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.ui.AbstractMultipleReportTemplatesDialog;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.contexthelp.ContextHelpPanel;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.Collection;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class UserInterface extends AbstractUserInterface implements IMacOSXHandlersImpl, IContextHelpListener {

  private Vector reportTabs;
  private JTabbedPane tabbedPane;
  private ContextHelpPanel contextHelpPanel;
  private JSplitPane contextHelpSplitPane;

  // the divider is initially set to -1 and will be read from settings
  // when first displaying the context help
  private int contextHelpDividerLocation = -1;
  private JSplitPane mainSplitPane;

  private static String contextHelpKey;

  /**
   * Restores both buttons' borders whether the popup is cancelled or closed normally; opening it
   * changes nothing.
   */
  class PopupBorderListener implements PopupMenuListener {
    JButton firstButton;
    JButton secondButton;

    PopupBorderListener(JButton first, JButton second) {
      firstButton = first;
      secondButton = second;
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent e) {
      setBorder(firstButton, true);
      setBorder(secondButton, true);
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
      setBorder(firstButton, true);
      setBorder(secondButton, true);
    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {

    }
  }

  class ReportTemplatesDialog extends AbstractMultipleReportTemplatesDialog {

    public ReportTemplatesDialog(Collection availableReportTemplates, AbstractProject project) {
      super(availableReportTemplates, project);
    }

    @Override
    protected boolean validateSelection() {
      // A running update blocks report generation; no warning is shown for that case here.
      if (this.project.checkUpdateRunning()) return false;
      if (!this.project.HasValidInputs()) {
        String message = LocalizedStrings.getString(UserInterface.resourceBundle, "report.empty.warning.text");
        String title = LocalizedStrings.getString(UserInterface.resourceBundle, "warning");
        // Message type 2 is JOptionPane.WARNING_MESSAGE.
        JOptionPane.showMessageDialog(UserInterface.getMainWindow(), message, title, 2);
        return false;
      }
      return true;
    }

    @Override
    protected AbstractReportTemplate generateReport(ReportUITemplate template, int reportCategory) {
      // Category 2 means detailed, 1 means not detailed; any other category passes null.
      Boolean detailed = null;
      if (reportCategory == 2)
        detailed = Boolean.TRUE;
      else if (reportCategory == 1)
        detailed = Boolean.FALSE;
      // -1 is passed as the index argument of GenerateUIReport.
      return GenerateUIReport(template, -1, detailed, false, true, false);

    }
  }

  private void layoutContextHelp(boolean show) {
    // Captured before the right component is swapped, because replacing it can move the main
    // divider; it is restored after relayout.
    final int dividerPosition = mainSplitPane.getDividerLocation();

    if (show) {
      // we remove the tabbed pane so it's not on the right side, followed
      // by adding the context help split pane with context on the right side
      mainSplitPane.remove(tabbedPane);
      contextHelpSplitPane.setRightComponent(contextHelpPanel);
      contextHelpSplitPane.setLeftComponent(tabbedPane);
      mainSplitPane.setRightComponent(contextHelpSplitPane);

      // read context help divider location from settings
      if (contextHelpDividerLocation == -1) {
        contextHelpDividerLocation = Application.GetApplicationStorage().getInt("ContextHelpDivider", -1);

        // default divider location: 85% of the available width
        if (contextHelpDividerLocation == -1) {
          // Default divider is 85% of the main split pane's width, e.g. 1000 px wide gives 850;
          // width is 0 before the pane is laid out.
          int reservedSpace = (mainSplitPane.getWidth() * 85) / 100;
          if (reservedSpace == 0) {
            Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
            int width = Application.GetApplicationStorage().getInt("Width", dimension.width - 100);
            // Unlaid-out fallback: stored window width (or screen width minus 100) less 450, e.g.
            // a 1920 px screen with no stored width gives 1820 - 450 = 1370.
            reservedSpace = width - 250 - 200;
          }
          contextHelpDividerLocation = reservedSpace;
        }
      }

      if (OsDetector.isMac()) {
        new GroupThread() {

          @Override
          public void run() {

            // on Mac OS the divider locations are set asynchronously, after a short delay
            mainSplitPane.revalidate();
            contextHelpSplitPane.revalidate();
            contextHelpPanel.revalidate();
            tabbedPane.revalidate();

            try {
              Thread.sleep(200L);
            } catch (Exception ignored) {
            }
            // Sleep before applying the divider locations so the revalidations above take effect
            // first; this runs off the event thread, so the panes are touched from a background
            // thread here.
            mainSplitPane.setDividerLocation(dividerPosition);
            contextHelpSplitPane.setDividerLocation(contextHelpDividerLocation);
          }
        }.start();
      } else {
        mainSplitPane.revalidate();
        contextHelpSplitPane.revalidate();
        mainSplitPane.setDividerLocation(dividerPosition);
        mainSplitPane.repaint();
        contextHelpSplitPane.setDividerLocation(contextHelpDividerLocation);
      }
    } else {
      int contextHelpDividerLoc = contextHelpSplitPane.getDividerLocation();
      // fall back to the default location when the divider has no valid location
      if (contextHelpDividerLoc <= 0) {
        int reservedSpace = (mainSplitPane.getWidth() * 85) / 100;
        if (reservedSpace == 0) {
          Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
          int width = Application.GetApplicationStorage().getInt("Width", dimension.width - 100);
          reservedSpace = width - 250 - 200;
        }
        contextHelpDividerLoc = reservedSpace;
      }
      // Persisted on every hide so the next session starts with the last divider position.
      Application.GetApplicationStorage().setInt("ContextHelpDivider", contextHelpDividerLoc);
      contextHelpDividerLocation = contextHelpDividerLoc;

      mainSplitPane.remove(contextHelpSplitPane);
      mainSplitPane.setRightComponent(tabbedPane);
      mainSplitPane.revalidate();
      contextHelpSplitPane.revalidate();
      mainSplitPane.setDividerLocation(dividerPosition);
      mainSplitPane.repaint();
    }
  }

  @Override
  public void HideContextHelp() {
    // The visibility flag is stored after the layout change is dispatched, so it reflects the
    // requested state even if layout has not run yet.
    runOnEventThread(false);
    AbstractApplication.GetApplicationStorage().setBoolean(contextHelpKey, false);
  }

  private void showContextHelp() {
    runOnEventThread(true);
    AbstractApplication.GetApplicationStorage().setBoolean(contextHelpKey, true);
  }

  private void editProjectSettings(int tabIndex) {
    ProjectPropertiesDialog details = new ProjectPropertiesDialog(GetProject());
    details.selectTab(tabIndex);

    int result = details.showDialog(this.mainFrame);
    // Result 1 is the dialog's accept value; any other result leaves the project unchanged.
    if (result == 1) {
      // Cursor 3 is WAIT_CURSOR and 0 is DEFAULT_CURSOR; it is reset only if UpdateProject and
      // CheckTopSitesRefresh return normally.
      getMainWindow().setCursor(Cursor.getPredefinedCursor(3));
      boolean siteUpdated = Application.UpdateProject(details.getProjectName(), details.getWebsite(), details.getKeywords(),
          details.getSearchEngines(), details.getCompetitors());
      CheckTopSitesRefresh((Project) currentProject, siteUpdated, details);
      getMainWindow().setCursor(Cursor.getPredefinedCursor(0));
    }
  }

  private AbstractSettingsPanel openReport(int tabSelectionIndex) {

    AbstractSettingsPanel settingsPanel = GetProject().getUiItemAt(tabSelectionIndex);

    // Adds the panel's tab only once; reopening an already shown report just returns the same
    // panel.
    if (!this.reportTabs.contains(settingsPanel)) {
      AddReportToUI(settingsPanel);
    }

    return settingsPanel;
  }
}
