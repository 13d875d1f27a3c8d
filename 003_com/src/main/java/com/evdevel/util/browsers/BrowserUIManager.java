/*
 * Shows and edits the external browsers held by the BrowserRegistry singleton, in a dialog whose
 * list has a leading null row for the system default followed by the registry's own Browser
 * objects. Each action that changes data goes through the registry or a Browser inside it, which
 * causes the configuration file to be saved. Most handlers then rebuild the list with SetListData
 * and refresh the buttons with EnableButtons. Adding and editing happen in the inner EditDialog,
 * and the Render class draws each row, marking whichever entry the registry currently treats as
 * default.
 */
package com.evdevel.util.browsers;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class BrowserUIManager extends JDialog {

    private JButton mClose,
            mAdd,
            mEdit,
            mRemove,
            mRename,
            mSetDefault;
    /**
     * Row 0 always holds null for the system default, and row n (n ≥ 1) holds the registry browser
     * at index n-1.
     */
    private JList mList;

    public BrowserUIManager() {
        // Parented on the main application frame, with the title taken from the application's
        // resource bundle; the whole component tree is built here, before the first Show.
        super(AbstractUserInterface.getMainFrame(), LocalizedStrings.
                getString(AbstractApplication.getResourceBundle(),
                "browser.manager"));
        BuildDialog();
    }

    private void BuildDialog() {
        JPanel contentPane = (JPanel) getContentPane();
        contentPane.setLayout(new BorderLayout(3, 3));
        contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        mClose = new JButton(LocalizedStrings.
                getString(AbstractApplication.getResourceBundle(),
                "button.close"));

        mAdd = new JButton(LocalizedStrings.
                getString(AbstractApplication.getResourceBundle(),
                "button.add"));

        mEdit = new JButton(LocalizedStrings.
                getString(AbstractApplication.getResourceBundle(),
                "button.edit"));

        mRemove = new JButton(LocalizedStrings.
                getString(AbstractApplication.getResourceBundle(),
                "button.remove"));

        mRename = new JButton(LocalizedStrings.
                getString(AbstractApplication.getResourceBundle(),
                "button.rename"));

        mSetDefault = new JButton(LocalizedStrings.
                getString(AbstractApplication.getResourceBundle(),
                "set.default"));

        mList = new JList();
        mList.setCellRenderer(new Render());
        // Every selection change recomputes which buttons apply, so the handlers below can expect
        // a suitable selection, though they still check it.
        mList.addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                EnableButtons();
            }
        });

        mClose.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Only hides the dialog; the components and listeners are kept, so a later Show
                // reuses this instance.
                BrowserUIManager.this.setVisible(false);
            }
        });
        mRemove.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The selection may include the null system-default row, which the loop below
                // skips.
                Object[] values = mList.getSelectedValues();
                if (values == null || values.length == 0)
                    return;

                int result = JOptionPane.showConfirmDialog(BrowserUIManager.this,
                        LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                        "browser.rem.conf"), LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                        "warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (result != JOptionPane.YES_OPTION)
                    return;

                // Walks the selection backwards and never passes the null system-default row to
                // removeBrowser. Each removal saves the registry, and removing the current default
                // also clears it, so opening URLs falls back to the system handler.
                for (int i = values.length - 1; i >= 0; i--) {
                    if (values[i] != null)
                        BrowserRegistry.getInstance().removeBrowser((Browser) values[i]);
                }

                // Until it is rebuilt, the list still shows the removed objects and its selection
                // indices no longer match the registry, so rebuild it and recompute the button
                // states.
                SetListData();
                EnableButtons();
            }
        });
        mRename.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                Browser browser = (Browser) mList.getSelectedValue();
                if (browser == null)
                    return;
                
                // Returns null on cancel; otherwise it returns the typed text exactly as entered,
                // without trimming.
                String name = JOptionPane.showInputDialog(BrowserUIManager.this,
                        LocalizedStrings.format(AbstractApplication.getResourceBundle(), 
                        "browser.ren.msg", browser.getName()));
                
                // it was cancelled
                if (name == null)
                    return;
                
                if (name.length() == 0) {
                    JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), 
                            LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "name.not.empty"), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error"),
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
                
                // The duplicate check ignores case and includes the selected browser itself, so
                // renaming "Opera" to "opera" is reported as a duplicate.
                Vector browsers = 
                        BrowserRegistry.getInstance().getBrowsers();
                boolean exists = false;
                for (Iterator it = browsers.iterator(); it.hasNext();) {
                    if ( ((Browser)it.next()).getName().equalsIgnoreCase(name)) {
                        exists = true;
                        break;
                    }
                }
                
                if (exists) {
                    JOptionPane.showMessageDialog(BrowserUIManager.this,
                            LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "browser.ren.duplicate"),
                            LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error"),
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
                
                int result = JOptionPane.showConfirmDialog(BrowserUIManager.this,
                      LocalizedStrings.format(AbstractApplication.getResourceBundle(),
                        "browser.ren.conf", browser.getName(), name), 
                        LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                        "warning"), JOptionPane.YES_NO_OPTION, 
                        JOptionPane.WARNING_MESSAGE);
                if (result != JOptionPane.YES_OPTION)
                    return;
                // Renaming changes the Browser object and then saves the registry, so the new name
                // is written to disk at once.
                browser.setName(name);
                BrowserRegistry.getInstance().save();
                // Rebuilds the list so the renderer picks up the new name.
                SetListData();
                EnableButtons();
            }
        });
        mSetDefault.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Row 0 may be chosen. It holds null, and setDefaultBrowser(null) makes the
                // registry open URLs through UrlOpener instead of a configured browser.
                if (mList.getSelectedIndex() == -1)
                    return;
                // Kept because setListData replaces the model and drops the selection. Restoring
                // it keeps the same row highlighted: choosing row 2 leaves row 2 selected, now
                // showing the default marker.
                int selectedIndex = mList.getSelectedIndex();
                BrowserRegistry.getInstance().setDefaultBrowser(
                        (Browser) mList.getSelectedValue());
                SetListData();
                mList.setSelectedIndex(selectedIndex);
            }
        });
        mEdit.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Row 0 yields null here, so no editor opens for the system-default entry.
                Browser invoke = (Browser) mList.getSelectedValue();
                if (invoke == null)
                    return;
                (new EditDialog(invoke)).Show();
            }
        });
        mAdd.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                (new EditDialog(null)).Show();
                // Runs after Show returns. The dialog's OK handler may have rebuilt the list,
                // which clears the selection, so the button states are recomputed.
                EnableButtons();
            }
        });

        JPanel centerPane = new JPanel(new BorderLayout(3, 3));
        centerPane.add(new JScrollPane(mList), BorderLayout.CENTER);

        // Five rows, one per action button. The grid sits in the NORTH of a BorderLayout panel, so
        // the buttons keep their preferred height at the top instead of stretching down beside the
        // list.
        JPanel southEast = new JPanel(new GridLayout(5, 1, 3, 3));
        JPanel buttons = new JPanel(new BorderLayout());
        buttons.add(southEast, BorderLayout.NORTH);

        southEast.add(mAdd);
        southEast.add(mEdit);
        southEast.add(mRename);
        southEast.add(mRemove);
        southEast.add(mSetDefault);
        centerPane.add(buttons, BorderLayout.EAST);

        JPanel southPane = new JPanel(new FlowLayout());
        southPane.add(mClose);

        // add to the content pane
        contentPane.add(centerPane, BorderLayout.CENTER);
        contentPane.add(southPane, BorderLayout.SOUTH);

        SetListData();
        EnableButtons();
    }

    /**
     * Builds a fresh vector on each call: null first, then the registry browsers in registry
     * order. addAll copies references, so the rows are the same objects the registry holds, which
     * the identity comparisons in Render rely on.
     */
    private void SetListData() {
        Vector list = new Vector();
        // add a null item for the default values
        list.add(null);

        // add the browsers to the list
        list.addAll(BrowserRegistry.getInstance().getBrowsers());
        mList.setListData(list);
    }

    public void Show() {
        // Fixed 400 by 400 size, centred over the main frame.
        setSize(400, 400);
        setLocationRelativeTo(AbstractUserInterface.getMainFrame());
        setVisible(true);
    }

    // activates/disables the buttons of 
    // the application
    public void EnableButtons() {
        boolean singleSelect;
        // getSelectedIndices is empty when nothing is selected. getSelectedIndex below returns the
        // lowest selected row, so any selection that includes row 0 disables edit, rename and
        // remove together.
        int[] selectedIndices = mList.getSelectedIndices();

        // is this null path?
        if (mList.getSelectedIndex() == 0) {
            mEdit.setEnabled(false);
            mRename.setEnabled(false);
            mRemove.setEnabled(false);
        } else {
            // With rows 1 and 3 selected, remove is enabled but edit and rename are disabled,
            // since those act on one browser only.
            singleSelect = (selectedIndices.length == 1);
            mEdit.setEnabled(singleSelect);
            mRemove.setEnabled(selectedIndices.length > 0);
            mRename.setEnabled(singleSelect);
        }
        // Set-default needs exactly one row, and row 0 counts, because choosing it clears the
        // custom default.
        mSetDefault.setEnabled(selectedIndices.length == 1);
    }

    /**
     * Works in two modes chosen by mBrowser: null means add a new browser, otherwise edit the path
     * of that existing browser.
     */
    class EditDialog extends EscapeDialog {

        private JButton mOK,
                mCancel;
        private JTextField mName,
                mPath;
        private JButton mBrowse;
        // this controls which mode the Editor is in
        private Browser mBrowser;

        /**
         * Constructs new dialog box that edit an existing Browser or creates a 
         * new one if a null Browser is passed
         */
        public EditDialog(Browser browser) {
            // Parented on this manager, with a title key that depends on whether a browser was
            // passed in.
            super(BrowserUIManager.this, LocalizedStrings.
                getString(AbstractApplication.getResourceBundle(),
                browser == null ? "browser.add" : "browser.edit"), true);
            // Must be set before BuildEditDialog, which reads it to prefill and lock the name
            // field.
            mBrowser = browser;
            BuildEditDialog();
        }

        /** 
         *  This method will center the dialog relative to the
         *  browser manager and will make dialog visible.
         */
        public void Show() {
            setSize(450, 180);
            setLocationRelativeTo(BrowserUIManager.this);
            setVisible(true);
        }

        /**
         * Creates the components of the edit dialog.
         */
        private void BuildEditDialog() {
            JPanel p;
            GridBagConstraints gbc;
            JPanel southPane;

            JPanel contentPane = (JPanel) getContentPane();
            contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            contentPane.setLayout(new BorderLayout(3, 3));

            mOK = new JButton(AbstractUserInterface.okLabel);
            mCancel = new JButton(AbstractUserInterface.cancelLabel);

            mPath = new JTextField();
            // The path can only be set through Browse. It therefore holds the existing path, a
            // chosen file's absolute path, or stays empty.
            mPath.setEditable(false);

            mName = new JTextField();
            mBrowse = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                    "pref.tab.reportdirbrowse"));

            mBrowse.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    String filter;
                    // Opens the chooser at the current path, or at the user's home directory when
                    // the field is empty.
                    filter = (mPath.getText().length() == 0) ? System.getProperty("user.home") : mPath.getText();
                    JFileChooser fc = new JFileChooser(filter);
                    if (fc.showOpenDialog(EditDialog.this) != JFileChooser.APPROVE_OPTION) {
                        return;
                    }
                    File sf = fc.getSelectedFile();
                    // Cancelling the chooser returns early above, so the path is replaced only
                    // when a file is approved.
                    mPath.setText(sf.getAbsolutePath());
                }

            });
            // In edit mode the name is locked, because renaming has its own button with its own
            // duplicate and confirmation checks.
            if (mBrowser != null) {
                // disable editing the name
                mName.setEditable(false);
                mName.setText(mBrowser.getName());
                mPath.setText(mBrowser.getPath());
            }

            mOK.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Edit mode updates the path and saves the registry. Add mode below adds the
                    // browser to the registry, which saves at once.
                    if (mBrowser != null) {
                        // The name is not checked here, since it cannot change in this mode.
                        mBrowser.setPath(mPath.getText());
                        BrowserRegistry.getInstance().save();
                    } else {
                        // this means that there is a new item to add to list
                        String name = mName.getText().trim();
                        if (name.length() == 0) {
                            JOptionPane.showMessageDialog(BrowserUIManager.this,
                                    LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                                                    "name.not.empty"), LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                                    "error"),
                                    JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                        
                        // Same case-insensitive duplicate rule as rename, so an existing "Firefox"
                        // blocks adding "FIREFOX".
                        Vector browsers = BrowserRegistry.getInstance().getBrowsers();
                        boolean exists = false;
                        for (Iterator it = browsers.iterator(); it.hasNext();) {
                            if (((Browser)it.next()).getName().equalsIgnoreCase(name)) {
                                exists = true;
                                break;
                            }
                        }
                        if (exists) {
                            JOptionPane.showMessageDialog(BrowserUIManager.this, 
                                    LocalizedStrings.getString(AbstractApplication.getResourceBundle(), 
                                                    "browser.ren.duplicate"), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error"),
                                    JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                        
                        // The path is whatever the field holds, which is empty if Browse was never
                        // used. mBrowser now refers to the new browser, so this dialog instance
                        // would take the edit branch from here on.
                        mBrowser = new Browser(name, mPath.getText());
                        // Passing false keeps the current default. addBrowser saves the registry
                        // itself.
                        BrowserRegistry.getInstance().addBrowser(mBrowser, false);
                        SetListData();
                    }

                    // Reached only when either mode succeeds. Validation failures return earlier
                    // and leave the dialog open for correction.
                    EditDialog.this.setVisible(false);
                }
                // end of actionPerformed
            });
            mCancel.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Discards the input: nothing is written to the Browser or the registry until
                    // OK is pressed.
                    EditDialog.this.setVisible(false);
                }
            });

            p = new JPanel(new GridBagLayout());

            // start adding the components to the panel
            gbc = new GridBagConstraints();
            // Row 0 puts a right-aligned label in column 0, then the name field across columns 1
            // and 2, so it lines up with the path field and Browse button below.
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.EAST;
            gbc.insets = new Insets(3, 0, 0, 3);

            p.add(new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                    "browser.manager.name") + ":"), gbc);
            // A weightx of 1 lets the field column take any extra width when the dialog is
            // resized.
            gbc.weightx = 1.0d;
            gbc.gridx++;
            gbc.gridwidth = 2;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.WEST;
            p.add(mName, gbc);

            // Resets the shared constraints before the next row, because GridBagLayout copies them
            // at each add and a leftover span, weight or fill would carry over.
            gbc.gridwidth = 1;
            gbc.weightx = 0d;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.EAST;

            gbc.gridy++;
            gbc.gridx = 0;
            p.add(new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                    "browser.manager.path") + ":"), gbc);
            gbc.gridx++;
            gbc.gridwidth = 1;
            gbc.weightx = 1d;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.WEST;
            p.add(mPath, gbc);

            // Column 2 is left unstretched, so the Browse button keeps its preferred width.
            gbc.gridx++;
            gbc.weightx = 0d;
            gbc.fill = GridBagConstraints.NONE;
            p.add(mBrowse, gbc);

            contentPane.add(p, BorderLayout.CENTER);

            southPane = new JPanel(new FlowLayout());
            southPane.add(mOK);
            southPane.add(mCancel);
            contentPane.add(southPane, BorderLayout.SOUTH);
        }
    }

    /**
     * Reads the default through the registry singleton on every paint, so the marker follows
     * setDefaultBrowser once the list is rebuilt and repainted.
     */
    static class Render extends DefaultListCellRenderer {

        public Render() {
        }

        @Override
        public Component getListCellRendererComponent(JList list,
                Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Component c;
            // DefaultListCellRenderer returns itself, so the setText calls below change the
            // component returned as c, while the selection colours set by super are kept.
            c = super.getListCellRendererComponent(
                    list, value, index, isSelected, cellHasFocus);
            Browser browser;
            browser = (Browser) value;

            // process the null item
            if (browser == null) {
                // The header.normal suffix marks the active choice. On the null row it appears
                // only when no custom default is set.
                if (BrowserRegistry.getInstance().getDefaultBrowser() == null) {
                    setText(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                            "browser.sys.def") + " (" + LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                            "header.normal") + ")");
                } else {
                    setText(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                            "browser.sys.def"));
                }
                return c;
            }

            // need to check if it is the default value
            if (browser == BrowserRegistry.getInstance().getDefaultBrowser()) {
                // Compares by identity, which works because the rows are the registry's own
                // objects; a separate Browser with the same name would not be marked.
                setText(browser.getName() + " (" +
                        LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                        "header.normal") + ")");
            } else {
                setText(browser.getName());
            }
            return c;
        }
    }
}
