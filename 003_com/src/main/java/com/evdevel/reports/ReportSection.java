/*
 * Base for report sections run through DatabaseDelegate. Subclasses supply the title, column
 * titles and a prepare step. The final showResults always calls prepare first, then passes the
 * title, the columns and the section itself to the owning report's updateProgress. The enabled and
 * selected values are plain flags that nothing in this class reads.
 */
package com.evdevel.reports;

import com.evdevel.ui.DatabaseDelegate;

public abstract class ReportSection extends DatabaseDelegate {  
    
  public ReportSection(AbstractReportGenerator report) {
    this.report = report;
  }
  
  public abstract String getTitle();
  
  public abstract String[] getColumnTitles();

  public void setEnabled(boolean enabled) {
    this.enabled= enabled;
  }
  
  public boolean isEnabled2() {
    return enabled;
  }
  
  public void setSelected(boolean selected) {
    this.selected = selected;
  }
  
  public boolean isSelected() {
    return selected;
  }
  
  public abstract void prepare();
  
  @Override
  public final void showResults() {
    prepare();
    report.updateProgress(getTitle(), getColumnTitles(), this);
  }
  
  private boolean enabled;
  
  private boolean selected;
  
  protected AbstractReportGenerator report;
}
