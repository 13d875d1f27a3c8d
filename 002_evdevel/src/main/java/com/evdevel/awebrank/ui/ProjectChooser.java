/*
 * Shows a modal dialog for picking a project, first deciding from a stored preference and the
 * number of projects whether to show it at all. When it is shown, the project list gets a
 * right-click popup with a single rename action. Renaming asks for a new name and looks up the
 * project ID by its old name from storage. Project2.renameProject then decides whether the rename
 * goes ahead, and the list is reloaded through RefreshFromDB with the new name.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.Splash;
import com.evdevel.db.ProgressFilter;
import com.evdevel.project.Project2;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.ui.AbstractProjectChooserDialog;
import com.evdevel.util.Messages;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

public class ProjectChooser extends AbstractProjectChooserDialog {

    public ProjectChooser(Image img){
        this(img,false);
    }

    public ProjectChooser(Image img,boolean smallScreen){
        super(img);
    }

    /**
     * Displays the dialog with options to select a project to open or create a new one.
     * @param  alwaysShow - if false, method checks to see if dialog must be shown
     * @param  automSelectSingleProject - if false and there is a single project in the collection, then do not show dialog;
     *         if true, the single project is selected
     * @return true if a dialog was shown. false otherwise
     */
    @Override
    public boolean ShowDialog(boolean alwaysShow,boolean automSelectSingleProject){

        // alwaysShow skips the stored ShowProjectChooser preference, which defaults to true.
        boolean showOnStartup =(alwaysShow)?true:
                    mPrefs.getBoolean("ShowProjectChooser",true);

        if(!showOnStartup)
            return false;

        // No projects: not shown. One project: shown only when automSelectSingleProject is true,
        // with that project preselected. Two or more: always shown.
        if(mFileModel.getSize() == 0){
            return false;
        }else if(mFileModel.getSize() == 1){
            if(!automSelectSingleProject)
                return false;
            else{
                mProjectsList.setSelectedIndex(0);
            }
        }

        // The list popup and the content are attached only after the dialog is known to be shown.
        mProjectsList.addMouseListener(new ProjectListPopupListener());
        getContentPane().add(GetMainPanel());

        // Modal, so setVisible below blocks until the dialog closes; the splash is hidden just
        // before.
        setModal(true);
        setSize(270, 300);
        setLocationRelativeTo(UserInterface.getMainFrame());
        // Scrolls the list to the selected entry, such as the preselected single project.
        mProjectsList.ensureIndexIsVisible(mProjectsList.getSelectedIndex());

        Splash.HideSplash();

        setVisible(true);
        return true;
    }

    public void Show(){
        // Shows the dialog subject to the preference, and never when only one project exists.
        ShowDialog(false,false);
    }

    public boolean WasClosed(){
        return false;
    }
    
    /**
     * Shows a popup menu allowing renaming the selected project
     */
    private class ProjectListPopupListener extends MouseAdapter{

        private JPopupMenu popupMenu;

        public ProjectListPopupListener() {          
        }        

        @Override
        public void mousePressed(MouseEvent evt){
            showPopupMenu(evt);
        }

        @Override
        public void mouseReleased(MouseEvent evt){
            showPopupMenu(evt);
        }

        private void showPopupMenu(MouseEvent evt) {
            int evtButton = evt.getButton();
            // Any button other than the left one opens the menu; NOBUTTON events are skipped, and
            // both press and release come through here.
            if ((evt.getButton() != MouseEvent.BUTTON1) && (evtButton != MouseEvent.NOBUTTON))  {

                // The menu is built on the first qualifying click and reused after that.
                if (popupMenu == null)
                {
                    popupMenu = new JPopupMenu();
                    RenameProjectAction rpAct = new RenameProjectAction();
                    popupMenu.add(rpAct);
                }
                if (popupMenu != null)
                    popupMenu.show(evt.getComponent(), evt.getX(), evt.getY());
            }
        }
    }

    private class RenameProjectAction extends AbstractAction {        

        public RenameProjectAction() {
            putValue(Action.NAME, Messages.getString(mStrBundle, "rename.project"));
            putValue(Action.SHORT_DESCRIPTION, Messages.getString(mStrBundle, "rename.project"));
        }

        public void actionPerformed(ActionEvent e) {
        	
            // With nothing selected, the action does nothing.
            Object selVal = mProjectsList.getSelectedValue();
            if (selVal == null)
                return;
            
            String origName = selVal.toString();
            
            // The input dialog is prefilled with the current name and returns null on cancel.
            String inputValue=(String)JOptionPane.showInputDialog(ProjectChooser.this,
                    Messages.getString(mStrBundle,"rename.project.msg"),Messages.getString(mStrBundle, "rename.project"),
                    JOptionPane.INFORMATION_MESSAGE,null,null, origName);
            // Cancel, or a name equal to the old one when trimmed and compared ignoring case, ends
            // without change; for example " Alpha " against "alpha".
            if(inputValue==null || inputValue.trim().equalsIgnoreCase(origName))
                return;
            
            inputValue=inputValue.trim();
            
            // am I allowed to rename it?
            ProjectResultSet projects = Application.GetStorage().listProjects((ProgressFilter)null);
            // The project ID is found by its old name in a fresh listing from storage.
            int projectId = projects.GetProjectId(origName);
            // renameProject decides whether the rename may go ahead; when it returns false, the
            // list is not refreshed.
            if (!Project2.renameProject(projectId, inputValue, projects, Application.GetStorage()))
            	return;

            RefreshFromDB(inputValue);
            
        }
    }
}
