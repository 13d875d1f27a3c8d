/*
 * Shows a modal project-selection dialog whose list gains a right-click menu for renaming the
 * selected project. ShowDialog decides whether to appear from the stored ShowProjectChooser
 * preference and from how many projects there are, then builds and shows the window. A rename
 * looks up the project ID by its old name in storage, renames it there, and refreshes the list
 * with the new name.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.Splash;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.ui.AbstractProjectChooserDialog;
import com.evdevel.util.LocalizedStrings;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

public class ProjectChooser extends AbstractProjectChooserDialog {

    public ProjectChooser(Image img) {
        this(img, false);
    }

    public ProjectChooser(Image img, boolean force) {
        super(img);
    }

    @Override
    public boolean ShowDialog(boolean force, boolean singleProj) {
        boolean showDialog = true;

        if (!force) {
            showDialog = mPrefs.getBoolean("ShowProjectChooser", true);
        }

        if (!showDialog) {
            return false;
        }

        if (mFileModel.getSize() == 0) {
            return false;
        } else if (mFileModel.getSize() == 1) {
            if (!singleProj) {
                return false;
            }
            mProjectsList.setSelectedIndex(0);
        }
        // A new popup listener is added every time the dialog is shown.
        mProjectsList.addMouseListener(new PopupMouseListener());
        getContentPane().add(GetMainPanel());
        setModal(true);
        setSize(270, 300);
        setLocationRelativeTo(UserInterface.getMainFrame());
        mProjectsList.ensureIndexIsVisible(mProjectsList.getSelectedIndex());
        // The splash screen is hidden before the modal window appears, so it does not stay on
        // screen while the dialog blocks.
        Splash.HideSplash();
        setVisible(true);
        return true;
    }

    /**
     * Uses the stored preference and never shows the dialog for a single project.
     */
    public void Show() {
        ShowDialog(false, false);
    }

    public boolean WasClosed() {
        return false;
    }

    private class PopupMouseListener extends MouseAdapter {
        private JPopupMenu popupMenu;

        public PopupMouseListener() {
        }

        @Override
        public void mousePressed(MouseEvent e)  {
            showPopupMenu(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            showPopupMenu(e);
        }


        /**
         * Both mouse press and release come here. Primary-button and no-button events are ignored.
         * The menu is built on the first other click and then reused.
         */
        private void showPopupMenu(MouseEvent e) {
            // do nothing on "left click"
            if (e.getButton() == MouseEvent.BUTTON1 || e.getButton() == MouseEvent.NOBUTTON) {
                return;
            }
            if (popupMenu == null) {
                popupMenu = new JPopupMenu();
                RenameProjectAction rename = new RenameProjectAction();
                popupMenu.add(rename);

            }
            if (popupMenu != null)
                popupMenu.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    private class RenameProjectAction extends AbstractAction {
        public RenameProjectAction() {
            putValue(NAME, LocalizedStrings.getString(mStrBundle, "rename.project"));
            putValue(SHORT_DESCRIPTION, LocalizedStrings.getString(mStrBundle, "rename.project"));
        }

        public void actionPerformed(ActionEvent e) {
            Object selectedValue = mProjectsList.getSelectedValue();
            if (selectedValue == null)
                return;

            String sel_proj_name = selectedValue.toString();
            String newName = (String)JOptionPane.showInputDialog(
                    ProjectChooser.this, LocalizedStrings.getString(mStrBundle, "rename.project.msg"),
                    LocalizedStrings.getString(mStrBundle, "rename.project"),
                    JOptionPane.INFORMATION_MESSAGE, null, null, sel_proj_name);
            // A cancel, which returns null, ends the action. So does a name that matches the old
            // one after trimming and ignoring case: for example, " Alpha " against "alpha" does
            // nothing. Otherwise the trimmed name is used.
            if (newName == null || newName.trim().equalsIgnoreCase(sel_proj_name))
                return;
            else
                newName = newName.trim();

            ProjectResultSet  rs = Application.GetStorage().getProjects((com.evdevel.db.DatabaseAccess)null);

            // The project ID comes from a fresh project list, looked up by the old name. If
            // renameProject returns false, the list is not refreshed.
            if (!com.evdevel.project.AbstractProject.renameProject(rs.GetProjectId(sel_proj_name), newName, rs, Application.GetStorage()))
                return;

            RefreshFromDB(newName);
        }
    }
}
