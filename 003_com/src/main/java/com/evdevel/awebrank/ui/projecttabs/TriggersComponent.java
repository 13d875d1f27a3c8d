/*
 * A project-manager tab that lists a project's trigger templates and shows a chosen one rendered
 * as HTML. The constructor sets reportType and the status texts, populateTemplateList fills
 * templateModel from the triggers of the inherited projectInfo, and showTemplateForType renders
 * the trigger with a given id into htmlPane and sets the split pane divider.
 */
package com.evdevel.awebrank.ui.projecttabs;

import com.evdevel.ConfigurationException;
import com.evdevel.awebrank.project.AWRProjectInformation;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.TriggerReportTemplate;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.project.ProjectInformation;
import com.evdevel.ui.projectmanager.ProjectPanelManager;
import com.evdevel.ui.projectmanager.ReportsInformationComponent;
import com.evdevel.util.LocalizedStrings;

import java.util.ArrayList;
import java.util.Iterator;

public class TriggersComponent extends ReportsInformationComponent {

  /**
   * The component that shows the trigger templates
   * 
   * 
   */
  public TriggersComponent(ProjectPanelManager controller) {
    super(controller);
    // reportType is set to 3 before the texts so the inherited state is complete once construction
    // ends.
    reportType = 3;
    noTemplateText = LocalizedStrings.getString(resources, "no.triggers.template");
    templateLabelText = LocalizedStrings.getString(resources, "trigger.template");
  }

  @Override
  public String getTitle() {
    return LocalizedStrings.getString(resources, "edit.triggers");
  }

  /**
   * Renders given template
   */
  @Override
  public String renderTemplate(AbstractReportTemplate template, ProjectInformation information) {
    return ReportUtils
            .reportHtml((AWRProjectInformation) information, (ReportTemplate) template, true);
  }

  @Override
  protected void populateTemplateList() throws ConfigurationException {
    // Unlike the export tab, the list comes from the inherited projectInfo field rather than a new
    // lookup.
    AWRProjectInformation info = (AWRProjectInformation) projectInfo;

    ArrayList templates = info.GetTriggers();
    int index = 0;
    if (templates != null && templates.size() > 0) {
      statusLabel.setText(templateLabelText);
      // Triggers are added at indexes 0, 1, 2 and so on, keeping their project order; each element
      // must be a TriggerReportTemplate.
      for (Iterator iter = templates.iterator(); iter.hasNext();) {
        TriggerReportTemplate template = (TriggerReportTemplate) iter.next();
        templateModel.add(index++, template);
      }
    } else {
      statusLabel.setText(noTemplateText);
    }
  }

  /**
   * @param templateType id of the template to show
   */
  @Override
  public void showTemplateForType(int templateType) {
    // With no trigger list the preview is cleared and the divider still set, then the method ends.
    ArrayList templates = ((AWRProjectInformation) projectInfo).GetTriggers();
    if (templates == null) {
      htmlPane.setText("");
      htmlPane.setCaretPosition(0);
      // The first call uses a 150-pixel divider; later calls keep the position the user chose.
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
    // Only the first trigger whose id equals templateType is rendered; the flag ends the loop
    // after that match.
    while (templateIter.hasNext() && !templateChosen) {
      ReportTemplate template = (ReportTemplate) templateIter.next();
      if (template.getId() != templateType) {
        continue;
      }
      String html = renderTemplate(template, projectInfo);
      htmlPane.setText(html);
      htmlPane.setCaretPosition(0);
      templateChosen = true;
    }

    // An id matching no trigger leaves the preview empty.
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
