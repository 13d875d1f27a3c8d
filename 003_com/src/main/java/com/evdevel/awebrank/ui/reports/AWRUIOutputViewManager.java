/*
 * Extends the generic output-view manager for one named report of a project by adding a toolbar
 * toggle that shows or hides the filter panels of its views. The toggle's state is kept as a
 * boolean project preference whose key is SHOW_FILTER_PANELS_KEY plus a suffix, which is the
 * report name inside this class. That preference is read when the toolbar is first built and
 * written back in disposeAll. isFilterEnabledForProject re-reads it into the button whenever the
 * project ID changes, and applyFilterVisibility pushes the chosen state to each view whose
 * canClose() differs from it. Clicking the toggle runs FilterAction, which chains these two calls.
 */
package com.evdevel.awebrank.ui.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.project.ProjectBase;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.AbstractViewPanel;
import com.evdevel.ui.ChoiceGroup;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

public class AWRUIOutputViewManager extends UIOutputViewManager
{
    /**
     * Created by rebuildPanel and null until then, so setFilterSelected, isFilterSelected and
     * syncFilterState need rebuildPanel to have run first.
     */
    private JToggleButton filterButton;
    /**
     * Key prefix only; the stored key appends a suffix, e.g. "ShowReportsFilterPanels" followed by
     * the report name.
     */
    public final static String SHOW_FILTER_PANELS_KEY = "ShowReportsFilterPanels";

    private String reportName;

    /**
     * ID of the project whose preference was last loaded into the button, or -1 before any load; a
     * different current ID makes isFilterEnabledForProject reload the preference.
     */
    private int lastProjectId;
    protected Project project;

    public AWRUIOutputViewManager(Project sProject, String sReportName)
    {
        super();
        reportName = sReportName;
        lastProjectId = -1;
        project = sProject;
    }


    @Override
    public void selectView(int anIdx)
    {
        super.selectView(anIdx);

        // The newly selected view is activated after the base selection. The log line prints an
        // empty project name when project is null.
        getSelectedView().onActivate();

        Project pProject = project;
        Application.log(Level.CONFIG, "Selected index " + anIdx + " in the "
                    + reportName + " report of the project " + ((pProject == null)? "" : pProject.GetName()) );
    }

    /**
     * Labels become tooltips in button-group order, and the button text copies the tooltip only
     * when display of view text is on; otherwise it is cleared. A null array changes nothing,
     * buttons past the end of the array keep their old labels, and surplus labels are ignored.
     */
    public void setButtonLabels(String[] labels)
    {
        if (labels == null)
        {
            return;
        }

        Enumeration e = buttonGroup.getElements();
        int i = 0;

        while (e.hasMoreElements())
        {
            JToggleButton button = (JToggleButton) e.nextElement();

            //weaponry against exceptions
            //every configure report should know the strings for
            //its tool bar buttons
            //but if we have a missmatch, so be it
            if (i >= labels.length)
            {
                break;
            }

            // i advances only when a label is used, so label k always goes to the k-th button of
            // the group.
            button.setToolTipText(labels[i++]);

            //just to be sure
            if (AbstractApplication.GetDisplayViewText())
            {
              button.setText(button.getToolTipText());
              continue;
            }
            button.setText("");
        }
    }

    public void loadFilterState(final ProjectBase theProjectStorage, final String theSuffix)
    {
        // A missing preference defaults to true, so filter panels are shown for projects that
        // never stored a choice.
        final boolean visible = theProjectStorage.getBooleanPreference(SHOW_FILTER_PANELS_KEY + theSuffix, true);

        // On the event dispatch thread the views are updated directly. From any other thread
        // invokeAndWait blocks until Swing has applied the change, and it cannot be called from
        // the dispatch thread itself.
        if (EventQueue.isDispatchThread())
        {
            applyFilterVisibility(visible);
        }
        else
        {
            try
            {
                SwingUtilities.invokeAndWait(new Runnable()
                {
                    public void run()
                    {
                        applyFilterVisibility(visible);
                    }
                });
            }
            catch (Exception e)
            {

            }
        }
    }

    public void saveFilterState(ProjectBase theProjectStorage, String theSuffix)
    {
        // Goes through isFilterEnabledForProject, so if the project ID changed, the stored
        // preference is reloaded and saved back rather than the stale button state.
        boolean show = isFilterEnabledForProject();
        theProjectStorage.setBooleanPreference(SHOW_FILTER_PANELS_KEY + theSuffix, show);
    }


    @Override
    public JPanel rebuildPanel() {
        JPanel panel = super.rebuildPanel();

        // The button is built once, so later rebuilds do not add a second separator and toggle.
        // Its initial state comes from the report's preference, and recording lastProjectId keeps
        // the next isFilterEnabledForProject call from reloading it.
        if (filterButton == null)
        {
            filterButton = new JToggleButton(new FilterAction());
       
            // When OsDetector reports a Mac, the toggle gets ToggleMouseHandler and an initial
            // border refresh; FilterAction refreshes the border again after each click.
            if (OsDetector.isMac())
			{
				filterButton.addMouseListener(new ToggleMouseHandler());
                refreshToggleBorder(filterButton);
			}

            filterButton.setMargin(UserInterface.getDefaultInsets());

            toolBar.addSeparator();
            toolBar.add(filterButton);

            boolean bSelected = project.GetProjectStorage().getBooleanPreference(SHOW_FILTER_PANELS_KEY + reportName, true);
            filterButton.setSelected(bSelected);
            lastProjectId = project.GetID();
        }

        return panel;
    }

    /**
     * Index of the selected view; -1 while none is selected.
     */
    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    /**
     * There are three cases: before the button exists, only the preference is read. If the project
     * ID changed, the preference is reloaded and copied into the button. Otherwise the button's
     * own state is returned. Example: the button is off, the ID goes from 4 to 7, and project 7
     * stored true, so the button is switched on, lastProjectId becomes 7, and true is returned.
     */
    public boolean isFilterEnabledForProject()
    {
        Project pProject = project;

        if (filterButton == null)
        {
            boolean bEnabled = pProject.GetProjectStorage().getBooleanPreference(SHOW_FILTER_PANELS_KEY + reportName, true);
            lastProjectId =  pProject.GetID();

            return bEnabled;
        }

        int iProjectId = pProject.GetID();
        if (lastProjectId != iProjectId)
        {
            lastProjectId = iProjectId;

            boolean bEnabled = pProject.GetProjectStorage().getBooleanPreference(SHOW_FILTER_PANELS_KEY + reportName, true);
            
            if (bEnabled != filterButton.isSelected())
            {
                filterButton.setSelected(bEnabled); 
            }
            
            return bEnabled;
        }
        else
        {
            return filterButton.isSelected();
        }
    }

    public void setFilterSelected(boolean selected)
    {
        filterButton.setSelected(selected);
    }

    public boolean isFilterSelected()
    {
        return filterButton.isSelected();
    }

    @Override
    public void disposeAll()
    {
        super.disposeAll();

        // Persists the toggle under the report name only when the button was built; otherwise
        // nothing is written.
        if (filterButton != null)
            project.GetProjectStorage().setBooleanPreference(SHOW_FILTER_PANELS_KEY + reportName, filterButton.isSelected());
    }
    
    /**
     * Views whose canClose() already equals visible are left alone. Each other view gets
     * onFocusChanged(visible). The view that is selected here and belongs to the application
     * currently selected in ChoiceGroup is re-selected to force a repaint, and the rest only
     * request a refresh.
     */
    public void applyFilterVisibility(boolean visible) {
        int iViewCount = getViewCount();
        AbstractViewPanel pSelected = getSelectedView();
        AbstractSettingsPanel pSelectedApp = ChoiceGroup.getInstance().getSelected();
        for (int i = 0; i < iViewCount; i++) {
            AbstractViewPanel pView = getView(i);

            //only attempt to set/unset the flag if it is different that the current state
            if (visible != pView.canClose()) {
                pView.onFocusChanged(visible);
                //force the repaint of the selected view
                if (pView.equals(pSelected) &&
                        pSelected.getApplication().equals(pSelectedApp)) {
                    pView.setSelected(true, true);
                } else {
                    pView.requestRefresh();
                }
            }
        }

    }

    /**
     * Acts only when the requested state differs from the button, then sets both the button and
     * the views. The Boolean is unboxed, so it must be non-null.
     */
    public void syncFilterState(Boolean paIsFilteringEnabled)
    {
        if (paIsFilteringEnabled && !isFilterSelected())
        {
            setFilterSelected(true);
            applyFilterVisibility(true);
        }
        if (!paIsFilteringEnabled && isFilterSelected())
        {
            setFilterSelected(false);
            applyFilterVisibility(false);
        }
    }
    
    /**
     * Icon shared by all FilterAction instances, loaded through the system class loader by the
     * first constructor call.
     */
    static private ImageIcon filterIcon = null;
    class FilterAction extends AbstractAction
    {
        private ResourceBundle mStrBundle = Application.getResourceBundle();


        public FilterAction()
        {
            if (filterIcon == null) {
                URL url = ClassLoader.getSystemResource("com/evdevel/ui/images/filter-big.png");
                filterIcon = new ImageIcon(url);
            }
            putValue(Action.SMALL_ICON, filterIcon);
            putValue(Action.SHORT_DESCRIPTION , LocalizedStrings.getString(mStrBundle, "report.filter"));
        }

        public void actionPerformed(ActionEvent e)
        {
            // A toggle button flips its selected state before firing its action, so this usually
            // reads the new state. If the project ID changed, the stored preference wins and the
            // button is reset to match.
            applyFilterVisibility(isFilterEnabledForProject());
            if (OsDetector.isMac())
            {
                UIOutputViewManager.refreshToggleBorder(filterButton);
            }
        }
    }
}
