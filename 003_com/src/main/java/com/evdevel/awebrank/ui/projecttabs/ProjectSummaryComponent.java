package com.evdevel.awebrank.ui.projecttabs;

import com.evdevel.awebrank.project.AWRProjectInformation;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.project.ProjectInformation;
import com.evdevel.ui.projectmanager.HtmlInfoPanel;
import com.evdevel.ui.projectmanager.ProjectPanelManager;
import com.evdevel.util.LocalizedStrings;

public class ProjectSummaryComponent extends HtmlInfoPanel {

  /**
   * The panel that displays the project summary
   * 
   * 
   */
  public ProjectSummaryComponent(ProjectPanelManager controller) {
    super(controller);
  }

  /**
   * Generates the HTML to be displayed
   * 
   * @param information Populated project information
   */
  @Override
  public String buildHtml(ProjectInformation information) {
    // Null information renders as an empty page.
    if (information == null) {
      return "";
    }

    // different page when the database version has changed
    if (information.HasDBVersionChanged()) {
      // The cast assumes AWR project information; a migrated database gets the not-migrated page
      // instead of the summary.
      return ReportUtils.buildNotMigratedHtml((AWRProjectInformation) information);
    }

    return ReportUtils.projectInfoHtml((AWRProjectInformation) information);
  }

  /**
   * Initial text
   */
  @Override
  public String getInitialText() {
    // Shown as the summary placeholder until the real information has loaded.
    String waitText = LocalizedStrings.getString(resources, "reg.send.wait");
    // Generate some initial text
    StringBuffer sb = new StringBuffer("<html>");
    sb.append(ReportUtils.buildStyleHeadHtml());
    sb.append("<body>");
    sb.append(waitText);
    sb.append("</body>");
    sb.append("</html>");
    return sb.toString();
  }
}
