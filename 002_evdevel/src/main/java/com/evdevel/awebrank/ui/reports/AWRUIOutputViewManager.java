/*
 * Adds to a report's view manager a toolbar toggle that shows or hides the filter panels of every
 * view. It keeps the on/off state in project storage under filterPanelsKey plus the report name,
 * and a missing key counts as shown. refreshMainPanel creates the button once and seeds it from
 * storage. currentFilterState reads the button, or reads storage when no button exists yet or the
 * project ID has changed since the last read. applyFilterVisibility pushes a state into all views,
 * saveFilterState and resetAllViews write the state back, and restoreFilterState reads it and
 * applies it on the event dispatch thread.
 */
package com.evdevel.awebrank.ui.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.project.ProjectStorage2;
import com.evdevel.ui.OutputView;
import com.evdevel.ui.ReportPanel;
import com.evdevel.ui.UIManager2;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.Messages;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * Manages the views of a report and the filter toggle button in its toolbar.
 */
public class AWRUIOutputViewManager extends UIOutputViewManager
{
  /**
   * Null until the first refreshMainPanel call; currentFilterState and resetAllViews both test for
   * that.
   */
  private JToggleButton filterButton;
  public static final String filterPanelsKey = "ShowReportsFilterPanels";
  private String mReportName; 
  /**
   * Starts at -1 and is compared with mProj.GetID() in currentFilterState to tell whether the
   * button still reflects the stored state of this project.
   */
  private int mCurrentProjectId;
  protected Project mProj;

  /**
   * Shared by all instances and loaded by the first FilterAction built.
   */
  private static ImageIcon filterIcon;
  
  public AWRUIOutputViewManager(Project proj, String reportName) 
  {
    super();
    mReportName = reportName;
    mCurrentProjectId = -1;
    mProj = proj;
  }
  
  @Override
  public void selectView(int viewNo)
  {
    super.selectView(viewNo);
    
    // onViewSelected is called on whatever getCurrentView returns after the superclass has handled
    // the selection.
    getCurrentView().onViewSelected();
    Project lProj = mProj;
    Application.log(Level.CONFIG, "Selected index "+viewNo+" in the "+mReportName+" report of the project "+(lProj == null ? "" : lProj.GetName()));
  }
 
  /**
   * @param toolTipLabels
   */
  public void setButtonLabels(String[] toolTipLabels)
  {
    // A null array leaves every button unchanged.
    if (toolTipLabels == null) return;

    //------------------------------------------------------------------------- 
    // loop through the buttons and set the tool tip text and the text 
    //------------------------------------------------------------------------- 
    JToggleButton         button;
    Enumeration           buttonEnum = buttonGroup.getElements();
    int                   count = 0;
    while(buttonEnum.hasMoreElements()) 
    { 
        button = (JToggleButton)buttonEnum.nextElement();
        // Buttons beyond the label count keep their old tooltip and text; with four buttons and
        // two labels, only the first two change.
        if (count >= toolTipLabels.length) break;
        button.setToolTipText(toolTipLabels[count++]);
        // Text either mirrors the tooltip or is cleared so the button shows only its icon.
        if (AbstractApplication.GetDisplayViewText())
          button.setText(button.getToolTipText());
        else
          button.setText("");
    }

  }

  /**
   * Restore filter panel state from project file and apply it immediately. static settings
   * @param ps
   */
  public void restoreFilterState(ProjectStorage2 ps, String reportName)
  {
    // Uses the reportName argument, not mReportName, and defaults to true so a report with no
    // saved value shows its filters.
    final boolean state = ps.getBoolean(filterPanelsKey+reportName, true); 
    // applyFilterVisibility changes Swing components, so off the dispatch thread it runs through
    // invokeAndWait, which blocks this caller until it finishes; any exception from that wait is
    // swallowed.
    if (EventQueue.isDispatchThread())
      applyFilterVisibility(state);
    else
    {
      //--- Apply the state on the event dispatch thread and wait for it
      try 
      { SwingUtilities.invokeAndWait(new Runnable(){
                                        public void run() { applyFilterVisibility(state); }
                                     });
      }
      catch (Exception e) {}
    }
      
  }
  
  /**
   * Save filter state in project file. Dynamic settings.
   * @param ps
   */
  public void saveFilterState(ProjectStorage2 ps, String reportName)
  {
    // currentFilterState may reload from storage first if the project changed, in which case the
    // value written back is the one just read.
    boolean filterOn = currentFilterState();
    ps.setBoolean(filterPanelsKey+reportName, filterOn);
  }
  
  /**
   * Adds the filter button to the toolbar the first time it is called.
   */
  @Override
  public JPanel refreshMainPanel()
  {
    JPanel panel = super.refreshMainPanel();
    
    // The guard keeps the separator and button from being added again when refreshMainPanel is
    // called repeatedly.
    if (filterButton == null)
    {
      filterButton = new JToggleButton(new FilterAction());
      
      if (DisplayUtil.useRolloverButtons()) 
      {
        filterButton.addMouseListener(new ToggleHoverListener());
        updateToggleBorder(filterButton);
      }
      
      filterButton.setMargin(UserInterface.getDefaultInsets());
      toolBar.addSeparator();
      toolBar.add(filterButton);
      
      boolean state = mProj.GetProjectStorage().getBoolean(filterPanelsKey+mReportName, true); 
      filterButton.setSelected(state);
      // Recording the ID here lets the next currentFilterState trust the button instead of
      // rereading storage.
      mCurrentProjectId = mProj.GetID();
    }
    
    return panel;
  }
  
  public boolean currentFilterState()
  {
    boolean filterOn;
    
    Project lProj = mProj; 
    if (filterButton == null)
    {
      // With no button yet, storage is the only source of the state.
      filterOn = lProj.GetProjectStorage().getBoolean(filterPanelsKey+mReportName, true);
      mCurrentProjectId = lProj.GetID();
      return filterOn;
    }
    
    //--- the button is there, but we might have changed the project
    int lastId = lProj.GetID();
    // If the button was seeded while project 3 was loaded and GetID() now returns 7, the stored
    // value for project 7 wins and the button is set to match it.
    if (mCurrentProjectId != lastId)
    {
      filterOn = lProj.GetProjectStorage().getBoolean(filterPanelsKey+mReportName, true);
      //--- Ensure the button is synchronized
      if (filterOn != filterButton.isSelected())
        filterButton.setSelected(filterOn);
      
      mCurrentProjectId = lastId;
    }
    else
      filterOn = filterButton.isSelected();
    
    return filterOn;
  }
  
  /**
   * Saves the filter button state to the project storage.
   */
  @Override
  public void resetAllViews()
  {
    super.resetAllViews();
    
    // Without a button there is no state to save and storage is left untouched.
    if (filterButton != null)
      mProj.GetProjectStorage().setBoolean(filterPanelsKey+mReportName, filterButton.isSelected());
  }
  
  /**
   * Shows or hides the filter panels in all views.
   */
  public void applyFilterVisibility(boolean isVisible)
  {
    //--- Update all views
    int viewCount = getViewCount();
    OutputView currentOutputView = getCurrentView();
    // Used below to tell whether a view belongs to the report panel currently on screen.
    ReportPanel currentReportView = UIManager2.getInstance().getCurrentReportPanel();
    
    for (int i=0; i<viewCount; i++)
    {
      OutputView outputView = getView(i);
      // Views already in the requested state are skipped, so they are neither refreshed nor
      // marked.
      if (isVisible != outputView.isFilterVisible())  
      {
        // Only the current view of the displayed report panel is refreshed at once; the others are
        // just marked for refresh.
        outputView.setFilterVisible(isVisible);
        //--- The current view of the displayed report is refreshed directly
        if (outputView.equals(currentOutputView) && currentOutputView.getReportPanel().equals(currentReportView))
          outputView.refreshNow();
        else
          outputView.markForRefresh();
      }
    }
  }
  
  //----------------------------------------------------------------
  
  class FilterAction extends AbstractAction
  {
    private ResourceBundle mStrBundle = Application.GetResourceBundle();
   
    public FilterAction()
    {
      // The icon is loaded through the system class loader on first construction and reused by
      // later actions.
      if (filterIcon == null)
      {
        URL imgURL = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/filter.png");
        filterIcon = new ImageIcon(imgURL);
      }
      
      putValue(SMALL_ICON, filterIcon);
      putValue(SHORT_DESCRIPTION, Messages.getString(mStrBundle, "report.filter"));
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
       // Swing flips the toggle's selection before firing the action, so this reads the new state,
       // unless a project change makes currentFilterState take the stored value instead.
       applyFilterVisibility(currentFilterState());
       if (DisplayUtil.useRolloverButtons()) 
       {  
         UIOutputViewManager.updateToggleBorder(filterButton);
       }
    }
    
  }

}
