/*
 * A project-manager tab that previews report templates, inheriting list handling and display from
 * ReportsInformationComponent and supplying only the HTML rendering.
 */
package com.evdevel.awebrank.ui.projecttabs;

import com.evdevel.awebrank.project.AWRProjectInformation;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.project.ProjectInformation;
import com.evdevel.ui.projectmanager.ProjectPanelManager;
import com.evdevel.ui.projectmanager.ReportsInformationComponent;

public class ReportPreviewComponent extends ReportsInformationComponent {

  /**
   * The component that shows reports
   * 
   * 
   */
  public ReportPreviewComponent(ProjectPanelManager controller) {
    super(controller);
  }

  /**
   * Renders given template
   */
  @Override
  public String renderTemplate(AbstractReportTemplate template, ProjectInformation information) {
    // Casts both arguments to the ranking-specific types and delegates to ReportUtils.reportHtml
    // with its last argument true.
    return ReportUtils
            .reportHtml((AWRProjectInformation) information, (ReportTemplate) template, true);
  }

}
