/*
 * A project-manager tab that lists a project's export-data templates and shows a chosen one as
 * rendered HTML. The constructor loads the status texts, populateTemplateList fills the inherited
 * templateModel from the project information, and selectTemplate looks a template up by id,
 * renders it through renderTemplate into htmlPane and then sets the split pane divider. Every
 * method works on state inherited from ReportsInformationComponent: statusLabel, templateModel,
 * htmlPane, splitPane and dividerLocation.
 */
package com.evdevel.awebrank.ui.projecttabs;

import com.evdevel.ConfigurationException;
import com.evdevel.awebrank.project.AWRProjectInformation;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.project.ProjectInformation;
import com.evdevel.ui.projectmanager.ProjectPanelManager;
import com.evdevel.ui.projectmanager.ReportsInformationComponent;
import com.evdevel.util.LocalizedStrings;

import java.util.ArrayList;
import java.util.Iterator;

public class ExportTemplatesComponent extends ReportsInformationComponent {

  /**
   * The component that shows the export templates
   * 
   * 
   */
  public ExportTemplatesComponent(ProjectPanelManager controller) {
    super(controller);
    // Both texts are read once here and reused by populateTemplateList each time the list is
    // filled.
    noTemplateText = LocalizedStrings.getString(resources, "no.export.templates");
    templateLabelText = LocalizedStrings.getString(resources, "export.template");
  }

  @Override
  public String getTitle() {
    return LocalizedStrings.getString(resources, "export.templates.title");
  }

  /**
   * Renders given template
   */
  @Override
  public String renderTemplate(AbstractReportTemplate template, ProjectInformation information) {
    // Export templates are rendered the same way as report templates, through
    // ReportUtils.reportHtml with the last argument true.
    return ReportUtils
            .reportHtml((AWRProjectInformation) information, (ReportTemplate) template, true);
  }

  @Override
  protected void populateTemplateList() throws ConfigurationException {
    AWRProjectInformation info =
        (AWRProjectInformation) getProjectInformation(4);

    // Without project information the list and the status label are left as they are.
    if (info == null) {
      return;
    }

    ArrayList templates = info.GetExportDataTemplates();
    int index = 0;
    if (templates != null && templates.size() > 0) {
      statusLabel.setText(templateLabelText);
      // Templates are inserted at indexes 0, 1, 2 and so on, so the list keeps the order the
      // project returns them in.
      for (Iterator iter = templates.iterator(); iter.hasNext();) {
        ReportTemplate template = (ReportTemplate) iter.next();
        templateModel.add(index++, template);
      }
    } else {
      statusLabel.setText(noTemplateText);
    }
  }

  /**
   * @param templateType id of the template to show
   */
  public void selectTemplate(ProjectInformation information, int templateType) {
    ArrayList templates = ((AWRProjectInformation) information).GetExportDataTemplates();
    if (templates == null) {
      htmlPane.setText("");
      htmlPane.setCaretPosition(0);
      // The first call uses a 150-pixel divider; later calls keep wherever the user has dragged
      // it.
      if (dividerLocation == -1) {
        dividerLocation = 150;
      } else {
        dividerLocation = splitPane.getDividerLocation();
      }
      splitPane.setDividerLocation(dividerLocation);
      return;
    }

    Iterator templateIter = templates.iterator();
    boolean templateChosen = false;
    // Only the first template whose id equals templateType is rendered; the flag stops the loop
    // after that match.
    while (templateIter.hasNext() && !templateChosen) {
      ReportTemplate template = (ReportTemplate) templateIter.next();
      if (template.getId() != templateType) {
        continue;
      }
      String html = renderTemplate(template, information);
      htmlPane.setText(html);
      htmlPane.setCaretPosition(0);
      templateChosen = true;
    }

    // An id that matches no template leaves the preview empty rather than showing the previous
    // template.
    if (!templateChosen) {
      htmlPane.setText("");
    }

    if (dividerLocation == -1) {
      dividerLocation = 150;
    } else {
      dividerLocation = splitPane.getDividerLocation();
    }
    splitPane.setDividerLocation(dividerLocation);
  }
}
