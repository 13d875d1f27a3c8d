/*
 * Modal dialog in which the user marks bookmarks for removal and then confirms. It works on copies
 * of the given bookmarks, held in mAllBookmarks. Remove and Remove all only set the deleted flag
 * on those copies, and FillList rebuilds the shown list from the unflagged ones. Ok passes all the
 * copies to the project's store on a background thread while a modal progress dialog waits. Cancel
 * only hides the dialog and never calls the store. ShowDialog must run first, because it builds
 * the components that the list and button methods use.
 */
package com.evdevel.bookmarks;

import com.evdevel.AbstractApplication;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ProgressDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Bookmarks Manager dialog
 */
public class BookmarksManagerDialog extends EscapeDialog {

    private Vector mAllBookmarks;
    private AbstractProject mProject;
    private Vector mDisplayBookmarks;
    private JList mDisplayList;
    private JButton mRemove;
    private JButton mRemoveAll;
    private JButton mOk;
    private JButton mCancel;

    public BookmarksManagerDialog(Vector bookmarks, AbstractProject project) {
        super(AbstractUserInterface.getMainFrame(), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "bookmarks.menu"), true);
        mAllBookmarks = GetCloneList(bookmarks);
        mProject = project;
    }

    /*
     * The dialog works on a copy of the bookmarks, so that removals
     * are applied only by the Ok action.
     */
    private Vector GetCloneList(Vector initial) {
        Vector clone = new Vector();
        // A null list gives an empty copy, so the dialog opens with nothing listed.
        if (initial == null) {
            return clone;
        }
        Bookmark bookmark;
        Bookmark cloneBookmark;
        for (int i = 0; i < initial.size(); i++) {
            bookmark = (Bookmark) initial.get(i);
            // A copy starts with its deleted flag unset, whatever the original had, and shares the
            // original's property table rather than copying it.
            cloneBookmark = new Bookmark(
                    bookmark.getId(),
                    bookmark.getName(),
                    bookmark.getProperties(),
                    bookmark.getPosition()
            );
            clone.add(cloneBookmark);
        }
        return clone;
    }

    public void ShowDialog() {
        BuildDialog();
        FillList();
        setVisible(true);
    }

    private void EnableButtons() {
        // getSelectedValue is null when nothing is selected. Remove all is not handled here and
        // stays enabled even when the list is empty.
        Object selected = mDisplayList.getSelectedValue();
        if (selected == null) {
            mRemove.setEnabled(false);
        } else {
            mRemove.setEnabled(true);
        }
    }

    /**
     * Construct components
     */
    private void BuildDialog() {
        mDisplayList = new JList();
        // Multiple selection lets Remove flag several bookmarks at once, and RemoveBookmarks then
        // asks with a different message.
        mDisplayList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // The renderer shows each bookmark by its name instead of its toString.
        mDisplayList.setCellRenderer(this.new ListRender());
        mDisplayList.addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                EnableButtons();
            }
        });

        mRemove = new JButton(this.new RemoveAction());
        mRemoveAll = new JButton(this.new RemoveAllAction());
        mOk = new JButton(this.new OkAction());
        mCancel = new JButton(this.new CancelAction());

        // Two rows 3 pixels apart put Remove above Remove all.
        JPanel left = new JPanel(new GridLayout(2, 1, 0, 3));
        left.add(mRemove);
        left.add(mRemoveAll);

        JPanel mainPanel = new JPanel(new BorderLayout());
        // At NORTH the buttons keep their preferred height at the top of the east column instead
        // of stretching down its full height.
        mainPanel.add(left, BorderLayout.NORTH);

        JPanel centerPanel = new JPanel(new BorderLayout());
        centerPanel.add(new JScrollPane(mDisplayList), BorderLayout.CENTER);
        centerPanel.setBorder(BorderFactory.createTitledBorder(
                LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "bookmarks.menu")));

        JPanel southPanel = new JPanel(new FlowLayout());
        southPanel.add(mOk);
        southPanel.add(mCancel);

        JPanel panel = (JPanel) getContentPane();
        panel.setLayout(new BorderLayout());
        panel.add(centerPanel, BorderLayout.CENTER);
        panel.add(mainPanel, BorderLayout.EAST);
        panel.add(southPanel, BorderLayout.SOUTH);
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // The size is set before setLocationRelativeTo, which centres the dialog on the main frame
        // using its current size.
        setSize(400, 300);
        this.setLocationRelativeTo(AbstractUserInterface.getMainFrame());
    }

    /**
     * Fill the list with the bookmarks not marked as deleted
     */
    private void FillList() {
        // The shown list is created once and reused, and clearing it before refilling keeps the
        // same order as mAllBookmarks.
        if (mDisplayBookmarks == null) {
            mDisplayBookmarks = new Vector();
        } else {
            mDisplayBookmarks.clear();
        }
        for (int i = 0; i < mAllBookmarks.size(); i++) {
            Bookmark bookmark = (Bookmark) mAllBookmarks.get(i);
            if (!bookmark.isDeleted()) {
                mDisplayBookmarks.add(bookmark);
            }
        }
        mDisplayList.setListData(mDisplayBookmarks);
        mDisplayList.revalidate();
        // Setting new list data clears the selection, so EnableButtons runs again and disables
        // Remove.
        EnableButtons();
    }

    public BookmarksManagerDialog GetInstance() {
        return this;
    }

    /**
     * Remove selected bookmarks
     */
    private void RemoveBookmarks() {
        Object[] selected = mDisplayList.getSelectedValues();
        if (selected == null) {
            return;
        }
        // One selected bookmark and several get different warning texts. Any answer other than
        // Yes, including closing the box, leaves every flag as it was. With nothing selected,
        // neither prompt shows and the loop flags nothing.
        if (selected.length == 1 && JOptionPane.showConfirmDialog(this,
                LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "bookmark.remove.warn"),
                LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"),
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        } else if (selected.length > 1 && JOptionPane.showConfirmDialog(this,
                LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                        "bookmark.remove.selected.warn"),
                LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"),
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }
        // Only the copies are flagged here, and the database changes only when Ok is pressed.
        for (int i = 0; i < selected.length; i++) {
            ((Bookmark) selected[i]).setDeleted(true);
        }
        FillList();
    }

    /**
     * Remove all bookmarks
     */
    private void RemoveAllBookmarks() {
        // With nothing shown there is nothing to flag, so no warning appears.
        if (mDisplayBookmarks.size() == 0) {
            return;
        }
        if (JOptionPane.showConfirmDialog(this,
                LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "bookmark.remove.warn.all"),
                LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"),
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }
        // Only the bookmarks still shown are flagged, and those flagged earlier keep their flag.
        for (int i = 0; i < mDisplayBookmarks.size(); i++) {
            ((Bookmark) mDisplayBookmarks.get(i)).setDeleted(true);
        }
        FillList();
    }

    class RemoveAllAction extends AbstractAction {

        public RemoveAllAction() {
            putValue(Action.NAME, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "bookmark.remove.all"));
        }

        public void actionPerformed(ActionEvent e) {
            RemoveAllBookmarks();
        }
    }

    class RemoveAction extends AbstractAction {

        public RemoveAction() {
            putValue(Action.NAME, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "button.remove"));
        }

        public void actionPerformed(ActionEvent e) {
            RemoveBookmarks();
        }
    }

    class CancelAction extends AbstractAction {

        public CancelAction() {
            putValue(Action.NAME, AbstractUserInterface.cancelLabel);
        }

        public void actionPerformed(ActionEvent e) {
            // Hiding without calling the store leaves the database and the store's bookmarks as
            // they were, whatever was flagged.
            setVisible(false);
        }
    }

    /**
     * Do ok action
     */
    class OkAction extends AbstractAction {

        public OkAction() {
            putValue(Action.NAME, AbstractUserInterface.okLabel);
        }

        public void actionPerformed(ActionEvent e) {
            // GetInstance gives the dialog itself, since this inside the action would be the
            // action.
            final BookmarksManagerDialog dialog = GetInstance();
            final ProgressDialog progress = new ProgressDialog(dialog,
                    LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "reg.send.wait"), false,
                    AbstractApplication.getResourceBundle());
            progress.setSize(300, 150);
            progress.setLocationRelativeTo(dialog);
            // The progress dialog offers no Cancel and stays up until the removal thread hides it.
            progress.DisableCancel();
            progress.setModal(true);
            progress.setIndeterminate(true);
            Thread removeThread = new Thread(new Runnable() {

                public void run() {
                    // Runs off the event thread so that the modal progress dialog can show while
                    // the store deletes the flagged rows and rebuilds its list.
                    mProject.getBookmarks().removeBookmarks(mAllBookmarks);
                    // The progress dialog is hidden on the event thread, which ends its modal
                    // setVisible(true) call.
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            progress.setVisible(false);
                        }
                    });
                }
            });
            removeThread.start();
            // If the thread has already finished, the progress dialog is never shown. Otherwise
            // setVisible(true) blocks here, because the dialog is modal, until the thread hides
            // it.
            if (removeThread.isAlive()) {
                progress.setVisible(true);
            }
            // The manager dialog closes once the progress dialog is hidden, or at once if the
            // thread had already finished.
            setVisible(false);
        }
    }

    class ListRender extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus) {
            Component label = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // The superclass call sets the colours and selection look, and only the text is
            // replaced with the bookmark's name.
            setText(((Bookmark) value).getName());
            return label;
        }
    }
}
