/*
 * Implements a dialog for browsing, adding, editing, moving, removing, testing, importing and
 * exporting proxy settings arranged in groups, shown as a tree table with groups as parent rows
 * and proxies as leaf rows. Every edit acts directly on the group Vector passed to the
 * constructor, whose last element is the default group that absorbs proxies from removed groups
 * and receives imported ones. Removed proxies and groups are only collected in two lists until OK
 * is pressed, when DoClose writes the groups and then the removals to application storage. After
 * each change RefreshTreeTable gives the tree table a fresh model built from the same Vector, and
 * EnableButtons recomputes which buttons apply to the current selection. Context menus are
 * assembled on each right-click from the selection, and import and export use a comma-separated
 * UTF-8 text format.
 */
package com.evdevel.ui.proxies;

import com.evdevel.AbstractApplication;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.FileUtils;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.ProxySettingsGroup;
import com.evdevel.util.ProxyValidator;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/**
 * Dialog over a caller-owned Vector of groups; construct it, call Show, and close through DoClose
 * so that table preferences are saved and, on OK, storage is updated.
 */
public class ProxyManager extends EscapeDialog {

    // The following constants are used to set and get the proxy tree table
    // the column widhts values
    public static final String kTreeTableColumnWidth = "ProxiesManager.kColumnWidth"; //$NON-NLS-1$

    // The following constants are used to set and get the selected comparator
    // in the proxy tree table
    public static final String kTreeTableComparatorCriteria = "ProxiesManager.kComparatorCriteria"; //$NON-NLS-1$
    /**
     * Preference keys are handed to the tree table, which stores its own sort column and direction
     * under them.
     */
    public static final String kTreeTableComparatorOrder = "ProxiesManager.kComparatorOrder"; //$NON-NLS-1$
    /**
     * Preference key for which groups are expanded or collapsed, registered with the tree table
     * before LoadPrefs reads it.
     */
    public static final String kExpandedCollapsedTreeTable = "ProxiesManager.kExpandedCollapsedTree"; //$NON-NLS-1$

    private ProxiesTreeTable mProxiesTreeTable;
    private ProxiesTableModel mProxiesTableModel;
    /**
     * The caller's Vector itself, not a copy, so additions, removals, moves and sorting done here
     * change the caller's data even when Cancel is pressed.
     */
    private Vector mProxiesCategories;
    /**
     * Taken from the last element at construction; SortProxiesCategories puts it back at the end
     * after every sort so that it stays last.
     */
    private ProxySettingsGroup mDefaultProxiesCategory;
    /**
     * Proxies removed in this session, passed to storage only when OK succeeds; Cancel leaves them
     * unused.
     */
    private Vector mDeletedProxies = new Vector();
    /**
     * Groups removed in this session, passed to storage deleteProxyCategories only when OK
     * succeeds.
     */
    private Vector mDeletedProxiesCategories = new Vector();
    private ProxySettings mSelectedProxy;

    private JButton mEdit;
    private JButton mNewProxy;
    private JButton mNewCategory;
    private JButton mOk;
    private JButton mCancel;
    private JButton mRemove;
    private JButton mHelp;
    private JButton mSetDefault;

    private JButton mExport;
    private JButton mImport;
    private JButton mTest;

    /**
     * Replaced with a new menu on each right-click over proxies, because its move submenu lists
     * the current groups.
     */
    protected JPopupMenu mPoxyPopupMenu;
    /**
     * Built once on first use and then reused; only the three group actions it holds are pointed
     * at the clicked group through SetCategory.
     */
    protected JPopupMenu mCategoryPopupMenu;
    private JMenu mSelectDestCategMenu;
    private RenameCategoryAction mRenameCategoryAction;
    private RemoveCategoryAction mRemoveCategoryAction;
    private EditCategoryAction mEditCategoryAction;

    /**
     * Holds the proxy being built for the current import line; a new instance is created for each
     * line.
     */
    private ProxySettings mProxySettings;
    /**
     * True while the group Vector has any element; recomputed after import and group removal to
     * enable or disable Export.
     */
    private boolean mProxiesCategoriesNotEmpty;

    /**
     * Replaced by a new validator on each Test click.
     */
    private ProxyValidator mProxiesValidator;

    /**
     * Group index that marks the default group; compared with getGroupIndex to block its removal
     * and renaming and to leave it out of selection counts.
     */
    public static int kDefaultProxiesCategoryId = -1;
    public static int kNewProxiesCategoryId = -2;
    public static int kNewProxyId = -1;

    private static final String kOverwriteMsg = "prj.targetOverwriteConfirmation"; //$NON-NLS-1$
    private static final String kOverwriteTitle = "prj.targetOverwriteTitle"; //$NON-NLS-1$

    private static final String kExportError = "file.export.error"; //$NON-NLS-1$
    private static final String kTargetError = "prj.targetErrorText"; //$NON-NLS-1$
    private static final String kTargetErrorTitle = "prj.targetErrorTitle"; //$NON-NLS-1$
    private static final String kFileError = "proxy.fileFormatErrorText"; //$NON-NLS-1$
    private static final String kImportError = "file.import.error"; //$NON-NLS-1$

    /**
     * Charset used both to read imported files and to write exported ones.
     */
    private static final String kEncoding = "UTF-8"; //$NON-NLS-1$
    private static final ResourceBundle mStrBundle = com.evdevel.AbstractApplication.getResourceBundle();

    /**
     * Preferences key for the absolute path of the file last imported or exported; the user's home
     * directory is used while no value is stored.
     */
    private static final String kLastProxyImportExportPath = "ProxyManager.ImportAction.kLastProxyImportExportPath"; //$NON-NLS-1$
    private static final String kDefaultLastProxyImportExportPath = System.getProperty("user.home"); //$NON-NLS-1$

    private static final String kExportInformation = "proxymanager.exportSuccessfully.text"; //$NON-NLS-1$
    private static final String kExportInformationTitle = "event.log.type.Info"; //$NON-NLS-1$

    /**
     * Precondition: the Vector must not be empty, because lastElement throws
     * NoSuchElementException on an empty Vector before any UI is built.
     */
    public ProxyManager(Vector proxiesCategories) {
        super(com.evdevel.ui.AbstractUserInterface.getMainFrame(), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "proxy.manager.title"), true); //$NON-NLS-1$
        mProxiesCategories = proxiesCategories;

        // Get the default category
        mDefaultProxiesCategory = (ProxySettingsGroup) proxiesCategories.lastElement();

        // The model and tree table must exist before the listeners and buttons below, which refer
        // to them.
        mProxiesTableModel = new ProxiesTableModel(proxiesCategories);
        mProxiesTreeTable = new ProxiesTreeTable(mProxiesTableModel);
        mProxiesTreeTable.SetColumnWidthKey(kTreeTableColumnWidth);
        mProxiesTreeTable.SetComparatorCriteriaKey(kTreeTableComparatorCriteria);
        mProxiesTreeTable.SetComparatorOrderKey(kTreeTableComparatorOrder);
        mProxiesTreeTable.SetExpandedCollapsedTreeKey(kExpandedCollapsedTreeTable);
        // The four keys must be set before LoadPrefs, which reads the stored widths, sort settings
        // and expansion state under them.
        mProxiesTreeTable.LoadPrefs();

        // Right-click handling; the separate listener below handles double-clicks.
        mProxiesTreeTable.addMouseListener(new PopupMouseHandler());

        mProxiesTreeTable.addTreeSelectionListener(new TreeSelectionListener() {

            public void valueChanged(TreeSelectionEvent e) {
                // Every selection change re-evaluates which of Edit, Remove and Set default apply.
                EnableButtons();
            }
        });
        mProxiesTreeTable.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // A double-click opens the editor for whatever Edit finds selected, a proxy or a
                // group.
                if (e.getClickCount() == 2) {
                    Edit();
                }
            }
        });

        // Create ui components
        mTest = new JButton(LocalizedStrings.getString(mStrBundle, "button.test")); //$NON-NLS-1$
        mTest.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Test the proxies
                mProxiesValidator = new ProxyValidator();
                // The validator receives the tree table as well as the groups, so it can act on
                // the displayed rows.
                mProxiesValidator.validateProxiesTree(mProxiesCategories, mProxiesTreeTable);

                // Refresh the tree
                mProxiesTableModel.setHideFirstColumn(false);
                // Re-setting the same model after setHideFirstColumn(false), followed by updateUI,
                // makes the table show the first column; DoClose hides it again.
                mProxiesTreeTable.setModel(mProxiesTableModel);
                mProxiesTreeTable.updateUI();
                mProxiesTreeTable.expandAllNodes();
            }
        });

        mSetDefault = new JButton(LocalizedStrings.getString(mStrBundle, "set.default")); //$NON-NLS-1$
        mSetDefault.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Only the lead selection path is read, and the button returns silently when
                // nothing is selected.
                TreePath treePath = mProxiesTreeTable.getTree().getSelectionPath();
                if (treePath == null) {
                    return;
                }
                // The cast relies on EnableButtons, which enables this button only when exactly
                // one proxy row and no non-default group is selected.
                ProxySettings proxySettings = (ProxySettings) treePath.getLastPathComponent();

                // Remove default setting from all proxies
                for (Iterator iterator = mProxiesCategories.iterator(); iterator.hasNext();) {
                    ProxySettingsGroup proxiesCategory = (ProxySettingsGroup) iterator.next();

                    for (Iterator iterator2 = proxiesCategory.getSettings().iterator(); iterator2.hasNext();) {
                        ProxySettings tempProxySetting = (ProxySettings) iterator2.next();
                        if (tempProxySetting.equals(proxySettings)) {
                            tempProxySetting.setConfigured(true);
                        } else {
                            tempProxySetting.setConfigured(false);
                        }
                    }
                }

                // Rebuilds the model so the changed marker is displayed.
                RefreshTreeTable();
            }
        });

        mRemove = new JButton(LocalizedStrings.getString(mStrBundle, "button.remove")); //$NON-NLS-1$
        mRemove.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                Remove();
            }
        });

        mNewProxy = new JButton(LocalizedStrings.getString(mStrBundle, "new.proxy") + " ..."); //$NON-NLS-1$

        mNewProxy.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                NewProxy();
            }
        });

        mNewCategory = new JButton(LocalizedStrings.getString(mStrBundle, "new.category") + " ..."); //$NON-NLS-1$

        mNewCategory.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                NewProxyCategory();
            }
        });

        mEdit = new JButton(LocalizedStrings.getString(mStrBundle, "button.edit")); //$NON-NLS-1$
        mEdit.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                Edit();
            }
        });

        mExport = new JButton(LocalizedStrings.getString(mStrBundle, "button.export") + "..."); //$NON-NLS-1$

        mExport.addActionListener(new ExportAction());

        mImport = new JButton(LocalizedStrings.getString(mStrBundle, "button.import")); //$NON-NLS-1$

        mImport.addActionListener(new ImportAction());

        // Cancel only hides the dialog and skips storage; edits already made to the Vector stay in
        // memory.
        mCancel = new JButton(com.evdevel.ui.AbstractUserInterface.cancelLabel);
        mCancel.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                DoClose(false);
            }
        });

        mOk = new JButton(com.evdevel.ui.AbstractUserInterface.okLabel);
        mOk.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                DoClose(true);
            }
        });

        mHelp = new JButton(com.evdevel.ui.AbstractUserInterface.helpLabel);

        try {
            // Any Throwable from help setup is caught and logged at INFO, so a bad help id never
            // stops the dialog from being built.
            com.evdevel.ui.AbstractUserInterface.getHelpDialog().enableButtonHelp("proxyman", mHelp); //$NON-NLS-1$

        } catch (Throwable odjbe) {
            AbstractApplication.log(Level.INFO, "Bad help id", odjbe); //$NON-NLS-1$
        }

        // Must follow the creation of every button, since BuildPanel adds them all to panels.
        BuildPanel();

        // Export is only enabled while there is at least one group to write.
        mProxiesCategoriesNotEmpty = mProxiesCategories.size() != 0;
        mExport.setEnabled(mProxiesCategoriesNotEmpty);

        // With no selection yet, this disables Edit, Remove and Set default.
        EnableButtons();
    }

    /**
     * With save, Validate must pass or a warning is shown and the dialog stays open; otherwise it
     * hides and writes to storage. Both paths end by hiding the first column and saving the
     * table's preferences.
     */
    public void DoClose(boolean save) {

        if (save) {
            if (!Validate()) {
                JOptionPane.showMessageDialog(this,
                        LocalizedStrings.getString(mStrBundle, "def.proxy"), //$NON-NLS-1$
                        LocalizedStrings.getString(mStrBundle, "warning"), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
                return;
            }

            setVisible(false);

            // Groups are saved first, then removed proxies, then removed groups; an empty removal
            // list skips its storage call.
            com.evdevel.AbstractApplication.GetApplicationStorage().saveProxyCategories(mProxiesCategories);
            if (mDeletedProxies.size() > 0) {
                com.evdevel.AbstractApplication.GetApplicationStorage().removeProxies(mDeletedProxies);
            }
            if (mDeletedProxiesCategories.size() > 0) {
                com.evdevel.AbstractApplication.GetApplicationStorage().deleteProxyCategories(mDeletedProxiesCategories);
            }
        } else {
            setVisible(false);
        }

        // Hides the column that Test revealed, so the next time the dialog is shown it starts
        // without it.
        mProxiesTableModel.setHideFirstColumn(true);

        mProxiesTreeTable.SavePrefs();
    }

    /**
     * Builds a new model from the current Vector on each call and expands every node, so any
     * collapse done by the user is lost after each change.
     */
    public void RefreshTreeTable() {
        // Refresh the tree
        mProxiesTableModel = new ProxiesTableModel(mProxiesCategories);
        mProxiesTreeTable.setModel(mProxiesTableModel);
        mProxiesTreeTable.expandAllNodes();
    }

    /**
     * Opens the proxy editor or the group editor depending on the type of the lead selected node;
     * with nothing selected it does nothing.
     */
    public void Edit() {
        TreePath treePath = mProxiesTreeTable.getTree().getSelectionPath();
        if (treePath == null) {
            return;
        }

        Object node = treePath.getLastPathComponent();

        if (node instanceof ProxySettings) {
            EditProxy((ProxySettings) node);
        } else if (node instanceof ProxySettingsGroup) {
            EditCategory((ProxySettingsGroup) node);
        }
    }

    public void EditProxy(ProxySettings proxySettings) {
        // Passing this manager as owner lets the editor dialog call back into it; NewProxy passes
        // null instead of a proxy.
        EditProxyDialog dlg = new EditProxyDialog(this, proxySettings);
        dlg.Show();
    }

    public void NewProxy() {
        EditProxyDialog dlg = new EditProxyDialog(this, null);
        dlg.Show();
    }

    public void EditCategory(ProxySettingsGroup proxiesCategory) {
        EditProxiesCategoryDialog dlg = new EditProxiesCategoryDialog(this, proxiesCategory);
        dlg.Show();
    }

    public void NewProxyCategory() {
        // Null asks the group editor for a new group, as opposed to EditCategory which passes the
        // group to change.
        EditProxiesCategoryDialog dlg = new EditProxiesCategoryDialog(this, null);
        dlg.Show();
    }

    /**
     * Asks once for all selected rows, then removes each node by type. The path array is read
     * before the loop, so the model rebuilds done by each removal do not change which nodes get
     * processed.
     */
    public void Remove() {
        TreePath[] selectedPaths = mProxiesTreeTable.getTree().getSelectionPaths();
        if (selectedPaths == null || selectedPaths.length == 0) {
            return;
        }

        int n = JOptionPane.showConfirmDialog(this, LocalizedStrings.getString(mStrBundle, "del.proxy"), //$NON-NLS-1$
            LocalizedStrings.getString(mStrBundle, "warning"), JOptionPane.YES_NO_OPTION, //$NON-NLS-1$
            JOptionPane.WARNING_MESSAGE);
        if (n != JOptionPane.YES_OPTION) {
            return;
        }

        // A group and its own proxies may both be selected; whichever path comes first in the
        // array decides whether those proxies are deleted or moved to the default group.
        for (int i = 0; i < selectedPaths.length; i++) {
            TreePath treePath = selectedPaths[i];

            Object node = treePath.getLastPathComponent();
            if (node instanceof ProxySettingsGroup) {
                RemoveCategory((ProxySettingsGroup) node);
            } else if (node instanceof ProxySettings) {
                // Proxies sit directly under their group, so the parent path's last component is
                // the group holding this proxy.
                RemoveProxy((ProxySettings) node, (ProxySettingsGroup) treePath.getParentPath().getLastPathComponent());
            }
        }
    }

    /**
     * Returns at once for the default group. Example: removing a group holding two proxies moves
     * both into the default group, so only the group is recorded for deletion and the proxies
     * survive.
     */
    public void RemoveCategory(ProxySettingsGroup proxiesCategory) {
        if (proxiesCategory.getGroupIndex() == kDefaultProxiesCategoryId) {
            return;
        }

        mDefaultProxiesCategory.addAllSettings(proxiesCategory.getSettings());
        // The group leaves the Vector after its proxies are copied out, so no proxy is lost with
        // it.
        mProxiesCategories.remove(proxiesCategory);

        mDeletedProxiesCategories.add(proxiesCategory);

        RefreshTreeTable();

        mProxiesCategoriesNotEmpty = mProxiesCategories.size() != 0;

        mExport.setEnabled(mProxiesCategoriesNotEmpty);
        EnableButtons();
    }

    /**
     * Takes the proxy out of its group and records it so storage drops it on OK.
     */
    public void RemoveProxy(ProxySettings proxySettings, ProxySettingsGroup proxiesCategory) {
        proxiesCategory.removeSettings(proxySettings);
        mDeletedProxies.add(proxySettings);

        RefreshTreeTable();
    }

    /**
     * Bulk form of RemoveProxy: removeAll drops every element equal to one in the given Vector,
     * and each given proxy is recorded for deletion.
     */
    public void RemoveProxies(Vector proxies, ProxySettingsGroup proxiesCategory) {
        proxiesCategory.getSettings().removeAll(proxies);
        mDeletedProxies.addAll(proxies);

        RefreshTreeTable();
    }

    /**
     * Lays out the tree table in the centre with a column of action buttons on its right, and
     * Help, OK and Cancel along the bottom.
     */
    public void BuildPanel() {
        JPanel contentPane = (JPanel) getContentPane();
        contentPane.setLayout(new BorderLayout(3, 3));
        contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        JPanel buttonsPanel1 = new JPanel(new BorderLayout(3, 3));
        JPanel buttonsPanel = new JPanel(new BorderLayout(3, 3));
        JPanel buttonsPanel2 = new JPanel(new BorderLayout());
        // Eight rows for the eight buttons added below; a ninth button would make GridLayout add a
        // second column.
        JPanel buttonsPanel3 = new JPanel(new GridLayout(8, 1, 3, 3));

        buttonsPanel3.add(mNewProxy);
        buttonsPanel3.add(mNewCategory);
        buttonsPanel3.add(mEdit);

        buttonsPanel3.add(mRemove);
        buttonsPanel3.add(mSetDefault);
        buttonsPanel3.add(mExport);
        buttonsPanel3.add(mImport);
        buttonsPanel3.add(mTest);

        // Placing the grid at NORTH keeps the buttons at their preferred height instead of
        // stretching them down the whole side.
        buttonsPanel2.add(buttonsPanel3, BorderLayout.NORTH);
        buttonsPanel1.add(buttonsPanel2, BorderLayout.EAST);

        buttonsPanel1.add(new JScrollPane(mProxiesTreeTable), BorderLayout.CENTER);

        // OK and Cancel sit together at the right, separated by a 3-pixel strut, while Help goes
        // to the left.
        JPanel buttonsPanelBottom = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        buttonsPanelBottom.add(mOk);
        buttonsPanelBottom.add(Box.createHorizontalStrut(3));
        buttonsPanelBottom.add(mCancel);

        buttonsPanel.add(buttonsPanelBottom, BorderLayout.EAST);
        buttonsPanel.add(mHelp, BorderLayout.WEST);

        contentPane.add(buttonsPanel1, BorderLayout.CENTER);
        contentPane.add(buttonsPanel, BorderLayout.SOUTH);
    }

    /**
     * Sizes the dialog to 550 by 350, centres it over the main frame and makes it visible.
     */
    public void Show() {
        setSize(550, 350);
        setLocationRelativeTo(com.evdevel.ui.AbstractUserInterface.getMainFrame());
        setVisible(true);
    }

    /**
     * Valid when the only group is the empty default group, or when any proxy in any group is
     * configured. Example: two groups holding proxies with none configured gives false, so DoClose
     * warns and keeps the dialog open.
     */
    public boolean Validate() {
        boolean valid = false;

        if (mProxiesCategories.size() == 1
                && mDefaultProxiesCategory.getSettings().size() == 0) {
            valid = true;
        } else {
            // The break below only leaves the inner loop; the outer loop keeps going, but valid is
            // never set back to false.
            for (Iterator iterator = mProxiesCategories.iterator(); iterator.hasNext();) {
                ProxySettingsGroup proxiesCategory = (ProxySettingsGroup) iterator.next();

                for (Iterator iterator2 = proxiesCategory.getSettings().iterator(); iterator2.hasNext();) {
                    ProxySettings proxySettings = (ProxySettings) iterator2.next();

                    if (proxySettings.isConfigured()) {
                        valid = true;
                        break;
                    }
                }
            }
        }

        return valid;
    }

    /**
     * Counts selected proxy rows and selected non-default groups. Example: one proxy selected
     * enables Edit, Remove and Set default; one proxy plus one ordinary group enables Edit and
     * Remove but not Set default; only the default group selected disables all three.
     */
    public void EnableButtons() {
        int nNewProxies = 0;
        int nCategories = 0;

        TreePath[] selectedPaths = mProxiesTreeTable.getTree().getSelectionPaths();
        if (selectedPaths != null && selectedPaths.length > 0) {
            for (int i = 0; i < selectedPaths.length; i++) {
                TreePath treePath = selectedPaths[i];
                Object node = treePath.getLastPathComponent();
                if (node instanceof ProxySettingsGroup) {
                    // The default group is not counted, so selecting it alone enables nothing.
                    if (((ProxySettingsGroup) node).getGroupIndex() != kDefaultProxiesCategoryId) {
                        nCategories++;
                    }
                } else if (node instanceof ProxySettings) {
                    nNewProxies++;
                }
            }
        }

        // Edit is enabled when either count is exactly one, so one group plus several proxies
        // still enables it and Edit acts on the lead path.
        mEdit.setEnabled(nCategories == 1 || nNewProxies == 1);
        mRemove.setEnabled(nNewProxies > 0 || nCategories > 0);
        mSetDefault.setEnabled(nCategories == 0 && nNewProxies == 1);
    }

    public void SetLastProxyImportExportPath(String filePath) {
        // Stored in application preferences so the next import or export chooser opens at the same
        // place.
        AbstractApplication.getPreferences().put(kLastProxyImportExportPath, filePath);
    }

    public String GetLastProxyImportExportPath() {
        String defaultFilePath = kDefaultLastProxyImportExportPath;
        // Falls back to the user's home directory when nothing has been stored yet.
        return AbstractApplication.getPreferences().get(kLastProxyImportExportPath, defaultFilePath);
    }

    public Vector GetProxiesCategories() {
        // Returns the live Vector, so callers such as the editor dialogs change the same data this
        // dialog shows.
        return mProxiesCategories;
    }

    /**
     * Sorts groups by name, then moves the default group to the end so it remains the last element
     * that the constructor reads.
     */
    public void SortProxiesCategories() {
        Collections.sort(mProxiesCategories, new ProxiesTreeTable.GroupNameComparator());
        mProxiesCategories.remove(mDefaultProxiesCategory);
        mProxiesCategories.add(mDefaultProxiesCategory);
    }

    public ProxySettingsGroup GetDefaultProxiesCategory() {
        return mDefaultProxiesCategory;
    }

    /**
     * Prompt with an empty starting value; see the two-argument form.
     */
    String GetNewProxiesCategoryName(Window owner) {
        return GetNewProxiesCategoryName(owner, null);
    }

    /**
     * Returns the trimmed name, or null when the user cancels. An empty or duplicate entry shows a
     * warning and asks again with the rejected text prefilled, so only cancel or a valid name ends
     * the prompting.
     */
    String GetNewProxiesCategoryName(Window owner, String defaultName) {

        String newName = JOptionPane.showInputDialog(owner, LocalizedStrings.getString(mStrBundle, "proxy.categories.name"), defaultName);//$NON-NLS-1$
        if (newName == null) {
            return null;
        }

        if (newName.trim().length() == 0) {
            JOptionPane.showMessageDialog(owner, LocalizedStrings.getString(mStrBundle, "proxy.categories.name.empty"), //$NON-NLS-1$
                LocalizedStrings.getString(mStrBundle, "warning"), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
            // Each retry is a nested call, so the stack grows with every rejected entry until a
            // valid name or cancel.
            return GetNewProxiesCategoryName(owner, newName);
        }

        boolean duplicate = false;
        for (Iterator iterator = mProxiesCategories.iterator(); iterator.hasNext();) {
            ProxySettingsGroup proxySettingsGroup = (ProxySettingsGroup) iterator.next();
            // Case-insensitive against the trimmed input and against every group, including one
            // being renamed. Example: " Work " clashes with an existing "work".
            if (proxySettingsGroup.getGroupName().equalsIgnoreCase(newName.trim())) {
                duplicate = true;
            }
        }

        if (duplicate) {
            JOptionPane.showMessageDialog(owner, LocalizedStrings.getString(mStrBundle, "proxy.categories.name.duplicate"), //$NON-NLS-1$
                LocalizedStrings.getString(mStrBundle, "warning"), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
            return GetNewProxiesCategoryName(owner, newName);
        }

        return newName.trim();
    }

    /**
     * Returns true when any proxy in any group has getUsername exactly equal to the argument,
     * compared case-sensitively; every proxy is checked without stopping early.
     */
    public boolean IsProxyServerDuplicated(String proxyServer) {
        boolean duplicated = false;
        for (Iterator iterator = mProxiesCategories.iterator(); iterator.hasNext();) {
            ProxySettingsGroup proxiesCategory = (ProxySettingsGroup) iterator.next();

            for (Iterator iterator2 = proxiesCategory.getSettings().iterator(); iterator2.hasNext();) {
                ProxySettings proxySettings = (ProxySettings) iterator2.next();

                if (proxySettings.getUsername().equals(proxyServer)) {
                    duplicated = true;
                }
            }
        }

        return duplicated;
    }

    /**
     * Adds a move submenu with one item per group other than the source; its title is singular for
     * one proxy and plural otherwise.
     */
    protected void CreateSelectDestCategSubMenu(JPopupMenu popupMenu, Vector proxies, ProxySettingsGroup sourceProxiesCategory) {
        if (proxies.size() == 1) {
            mSelectDestCategMenu = new JMenu(LocalizedStrings.getString(mStrBundle, "move.proxy.to.category")); //$NON-NLS-1$
        } else {
            mSelectDestCategMenu = new JMenu(LocalizedStrings.getString(mStrBundle, "move.proxies.to.category")); //$NON-NLS-1$
        }

        com.evdevel.ui.AbstractUserInterface.applyMenuMargin(mSelectDestCategMenu);
        // Removes any icon applyMenuMargin may have set, so the submenu shows text only.
        mSelectDestCategMenu.setIcon(null);

        popupMenu.add(mSelectDestCategMenu);

        for (Iterator iterator = mProxiesCategories.iterator(); iterator.hasNext();) {
            ProxySettingsGroup destProxiesCategory = (ProxySettingsGroup) iterator.next();
            // The source group is left out so proxies cannot be moved onto the group that already
            // holds them.
            if (sourceProxiesCategory.equals(destProxiesCategory)) {
                continue;
            }
            mSelectDestCategMenu.add(new SelectDestinationCategoryAction(proxies, sourceProxiesCategory, destProxiesCategory));
        }
    }

    /**
     * Builds the group menu on first call and later only points its rename, remove and edit
     * actions at the given group. Those three are disabled when the group is the default one,
     * while new, expand and collapse stay available.
     */
    protected JPopupMenu GetCategoryPopupMenu(ProxySettingsGroup proxiesCategory) {
        boolean defaultCategorySelected = (proxiesCategory.getGroupIndex() == kDefaultProxiesCategoryId);

        if (mCategoryPopupMenu == null) {
            mCategoryPopupMenu = new JPopupMenu();

            mCategoryPopupMenu.add(new NewCategoryAction());
            mCategoryPopupMenu.addSeparator();

            mRenameCategoryAction = new RenameCategoryAction(proxiesCategory);
            mCategoryPopupMenu.add(mRenameCategoryAction);

            mRemoveCategoryAction = new RemoveCategoryAction(proxiesCategory);
            mCategoryPopupMenu.add(mRemoveCategoryAction);

            mEditCategoryAction = new EditCategoryAction(proxiesCategory);
            mCategoryPopupMenu.add(mEditCategoryAction);

            mCategoryPopupMenu.addSeparator();

            mCategoryPopupMenu.add(new ExpandAllAction());
            mCategoryPopupMenu.add(new CollapseAllAction());
        } else {
            mRenameCategoryAction.SetCategory(proxiesCategory);
            mRemoveCategoryAction.SetCategory(proxiesCategory);
            mEditCategoryAction.SetCategory(proxiesCategory);
        }

        // Enabled state is set on every call, since the reused actions keep whatever state the
        // previous group left.
        mRenameCategoryAction.setEnabled(!defaultCategorySelected);
        mRemoveCategoryAction.setEnabled(!defaultCategorySelected);
        mEditCategoryAction.setEnabled(!defaultCategorySelected);

        return mCategoryPopupMenu;
    }

    /**
     * Built anew each time: one proxy gets Edit and Remove items, several get a single bulk
     * remove, and both get the move submenu.
     */
    protected JPopupMenu GetProxyPopupMenu(Vector proxies, ProxySettingsGroup sourceProxiesCategory) {
        mPoxyPopupMenu = new JPopupMenu();

        mPoxyPopupMenu.add(new NewCategoryAction());
        mPoxyPopupMenu.add(new NewProxyAction());
        mPoxyPopupMenu.addSeparator();

        CreateSelectDestCategSubMenu(mPoxyPopupMenu, proxies, sourceProxiesCategory);
        mPoxyPopupMenu.addSeparator();

        if (proxies.size() == 1) {
            mPoxyPopupMenu.add(new EditProxyAction((ProxySettings) proxies.get(0)));
            mPoxyPopupMenu.add(new RemoveProxyAction((ProxySettings) proxies.get(0), sourceProxiesCategory));
        } else {
            mPoxyPopupMenu.add(new RemoveProxiesAction(proxies, sourceProxiesCategory));
        }

        mPoxyPopupMenu.addSeparator();

        mPoxyPopupMenu.add(new ExpandAllAction());
        mPoxyPopupMenu.add(new CollapseAllAction());

        return mPoxyPopupMenu;
    }

    /**
     * Used for mixed selections and for an empty one; offers one action that removes all selected
     * proxies and groups together.
     */
    protected JPopupMenu GetCategoriesAndProxiesPopupMenu(Hashtable proxies, Vector proxiesCategories) {
        mPoxyPopupMenu = new JPopupMenu();

        mPoxyPopupMenu.add(new NewCategoryAction());
        mPoxyPopupMenu.add(new NewProxyAction());
        mPoxyPopupMenu.addSeparator();

        mPoxyPopupMenu.add(new RemoveProxiesAndCategoriesAction(proxies, proxiesCategories));

        mPoxyPopupMenu.addSeparator();

        mPoxyPopupMenu.add(new ExpandAllAction());
        mPoxyPopupMenu.add(new CollapseAllAction());

        return mPoxyPopupMenu;
    }

    /**
     * Sorts the selection into proxies grouped by parent group and non-default groups, then picks
     * the matching menu. Example: two proxies from one group give the proxy menu; one ordinary
     * group gives the group menu; proxies from two groups, or a proxy plus a group, or an empty
     * selection give the mixed menu.
     */
    protected JPopupMenu GetPopupMenu() {

        JPopupMenu popupMenu = new JPopupMenu();
        Hashtable selectedProxiesTable = new Hashtable();
        Vector selectedCategoriesList = new Vector();

        TreePath[] selectedPaths = mProxiesTreeTable.getTree().getSelectionPaths();
        if (selectedPaths != null) {
            for (int i = 0; i < selectedPaths.length; i++) {
                TreePath treePath = selectedPaths[i];

                Object node = treePath.getLastPathComponent();

                if (node instanceof ProxySettings) {
                    ProxySettings proxySettings = (ProxySettings) node;
                    ProxySettingsGroup proxiesCategory = (ProxySettingsGroup) treePath.getParentPath().getLastPathComponent();

                    // The Hashtable is keyed by the parent group, each value a Vector of the
                    // selected proxies under it, created on the first proxy seen for that group.
                    if (selectedProxiesTable.get(proxiesCategory) == null) {
                        Vector selectedProxies = new Vector();
                        selectedProxies.add(proxySettings);

                        selectedProxiesTable.put(proxiesCategory, selectedProxies);
                    } else {

                        ((Vector) selectedProxiesTable.get(proxiesCategory)).add(proxySettings);
                    }
                } else if (node instanceof ProxySettingsGroup) {

                    // The default group is not added, so right-clicking it alone leads to the
                    // mixed menu rather than the group menu.
                    if (((ProxySettingsGroup) node).getGroupIndex() != kDefaultProxiesCategoryId) {
                        selectedCategoriesList.add((ProxySettingsGroup) node);
                    }
                }
            }
        }

        // Exactly one group key and no groups means all selected proxies share one parent, so the
        // loop just reads that single entry and stops.
        if (selectedProxiesTable.size() == 1 && selectedCategoriesList.size() == 0) {
            for (Iterator iterator = selectedProxiesTable.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry entry = (Map.Entry) iterator.next();

                popupMenu = GetProxyPopupMenu((Vector) entry.getValue(), (ProxySettingsGroup) entry.getKey());
                break;
            }
        } else if (selectedProxiesTable.size() == 0 && selectedCategoriesList.size() == 1) {
            popupMenu = GetCategoryPopupMenu((ProxySettingsGroup) selectedCategoriesList.get(0));
        } else {
            popupMenu = GetCategoriesAndProxiesPopupMenu(selectedProxiesTable, selectedCategoriesList);
        }

        return popupMenu;
    }

    /**
     * On a popup trigger, keeps the current selection when the clicked row is part of it and
     * otherwise selects just that row, then shows the menu built from the selection.
     */
    protected class PopupMouseHandler extends com.evdevel.ui.util.PopupTriggerAdapter {

        @Override
        public void onPopupTrigger(MouseEvent event) {

            if (event.isPopupTrigger()) {
                // Select only that row if no row is selected
                int target = mProxiesTreeTable.rowAtPoint(event.getPoint());
                // Example: rows 2 and 5 selected and a right-click on row 5 keeps both; a
                // right-click on row 3 replaces the selection with row 3 alone.
                int[] rows = mProxiesTreeTable.getSelectedRows();
                if (rows == null) {
                    // no row is selected, select that row
                    mProxiesTreeTable.getSelectionModel().setSelectionInterval(target, target);
                } else {
                    // see if target is in selection, if not, select target
                    // only
                    boolean found = false;
                    for (int i = 0; i < rows.length; i++) {
                        if (target == rows[i]) {
                            found = true;
                        }
                    }
                    if (!found) {
                        mProxiesTreeTable.getSelectionModel().setSelectionInterval(target, target);
                    }
                }
                JPopupMenu popupMenu = GetPopupMenu();

                if (popupMenu == null) {
                    return;
                }

                // Clearing the selection when the menu closes means the next right-click starts
                // from the clicked row; through the selection listener this also disables Edit,
                // Remove and Set default.
                popupMenu.addPopupMenuListener(new PopupMenuListener() {

                    public void popupMenuCanceled(PopupMenuEvent event) {
                        mProxiesTreeTable.getSelectionModel().clearSelection();
                    }

                    public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
                        mProxiesTreeTable.getSelectionModel().clearSelection();
                    }

                    public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
                        // NOP
                    }
                });

                // Shown at the click position on the component that raised the event.
                popupMenu.show(event.getComponent(), event.getX(), event.getY());
            }
        }
    }

    /**
     * Menu action that expands every node; does nothing while the tree table is null.
     */
    protected class ExpandAllAction extends AbstractAction {

        public ExpandAllAction() {
            putValue(NAME, LocalizedStrings.getString(mStrBundle, "expand")); //$NON-NLS-1$
        }

        public void actionPerformed(ActionEvent e) {
            if (mProxiesTreeTable == null) {
                return;
            }

            mProxiesTreeTable.expandAllNodes();
        }
    }

    /**
     * Menu action that collapses every node; does nothing while the tree table is null.
     */
    protected class CollapseAllAction extends AbstractAction {

        public CollapseAllAction() {
            putValue(NAME, LocalizedStrings.getString(mStrBundle, "collapse")); //$NON-NLS-1$
        }

        public void actionPerformed(ActionEvent e) {
            if (mProxiesTreeTable == null) {
                return;
            }

            mProxiesTreeTable.CollapseAllNodes();
        }
    }

    /**
     * Moves the given proxies from one group to another without recording deletions; the new
     * placement reaches storage through saveProxyCategories on OK.
     */
    protected class SelectDestinationCategoryAction extends AbstractAction {

        private Vector mProxies;
        private ProxySettingsGroup mSourceCategory;
        private ProxySettingsGroup mDestinationCategory;

        public SelectDestinationCategoryAction(Vector proxies, ProxySettingsGroup sourceCategory, ProxySettingsGroup destinationCategoty) {
            mProxies = proxies;
            mSourceCategory = sourceCategory;
            mDestinationCategory = destinationCategoty;

            // The menu item is labelled with the destination group's name.
            putValue(NAME, destinationCategoty.getGroupName());
        }

        public void actionPerformed(ActionEvent e) {
            // Removing from the source before adding to the destination keeps each proxy in
            // exactly one group after the move.
            mSourceCategory.getSettings().removeAll(mProxies);
            mDestinationCategory.getSettings().addAll(mProxies);

            RefreshTreeTable();
        }
    }

    /**
     * Removes the mixed selection after one confirmation, proxies first and groups second.
     * Example: if a group and one of its proxies are both selected, that proxy is recorded as
     * deleted and the group's other proxies move to the default group.
     */
    protected class RemoveProxiesAndCategoriesAction extends AbstractAction {

        Hashtable mSelectedProxiesTable;
        Vector mSelectedCategoriesList;

        public RemoveProxiesAndCategoriesAction(Hashtable selectedProxiesTable, Vector selectedCategoriesList) {
            mSelectedProxiesTable = selectedProxiesTable;
            mSelectedCategoriesList = selectedCategoriesList;

            putValue(NAME, LocalizedStrings.getString(mStrBundle, "remove.proxies.and.categories")); //$NON-NLS-1$
        }

        public void actionPerformed(ActionEvent e) {
            int n = JOptionPane.showConfirmDialog(ProxyManager.this, LocalizedStrings.getString(mStrBundle, "del.proxies.and.categories"), //$NON-NLS-1$
                LocalizedStrings.getString(mStrBundle, "warning"), //$NON-NLS-1$
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (n != JOptionPane.YES_OPTION) {
                return;
            }

            for (Iterator iterator = mSelectedProxiesTable.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry entry = (Map.Entry) iterator.next();
                RemoveProxies((Vector) entry.getValue(), (ProxySettingsGroup) entry.getKey());
            }

            for (Iterator iterator = mSelectedCategoriesList.iterator(); iterator.hasNext();) {
                ProxySettingsGroup proxiesCategory = (ProxySettingsGroup) iterator.next();

                RemoveCategory(proxiesCategory);
            }
        }
    }

    /**
     * Holds the group to remove; the reused group menu retargets it through SetCategory before
     * each showing.
     */
    protected class RemoveCategoryAction extends AbstractAction {

        ProxySettingsGroup mCategory;

        public RemoveCategoryAction(ProxySettingsGroup category) {
            mCategory = category;

            putValue(NAME, LocalizedStrings.getString(mStrBundle, "remove.category")); //$NON-NLS-1$
        }

        public void SetCategory(ProxySettingsGroup category) {
            mCategory = category;
        }

        public void actionPerformed(ActionEvent e) {
            int n = JOptionPane.showConfirmDialog(ProxyManager.this, LocalizedStrings.getString(mStrBundle, "del.proxies.category"), //$NON-NLS-1$
                LocalizedStrings.getString(mStrBundle, "warning"), //$NON-NLS-1$
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (n != JOptionPane.YES_OPTION) {
                return;
            }

            // RemoveCategory itself still refuses the default group, even if this action were
            // enabled for it.
            RemoveCategory(mCategory);
        }
    }

    /**
     * Removes one proxy from its parent group after a yes answer.
     */
    protected class RemoveProxyAction extends AbstractAction {

        ProxySettings mProxy;
        ProxySettingsGroup mParentCategory;

        public RemoveProxyAction(ProxySettings proxy, ProxySettingsGroup parentCategory) {
            mProxy = proxy;
            mParentCategory = parentCategory;

            putValue(NAME, LocalizedStrings.getString(mStrBundle, "remove.proxy")); //$NON-NLS-1$
        }

        public void actionPerformed(ActionEvent e) {
            int n = JOptionPane.showConfirmDialog(ProxyManager.this, LocalizedStrings.getString(mStrBundle, "del.proxy"), //$NON-NLS-1$
                LocalizedStrings.getString(mStrBundle, "warning"), //$NON-NLS-1$
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (n != JOptionPane.YES_OPTION) {
                return;
            }
            RemoveProxy(mProxy, mParentCategory);
        }
    }

    /**
     * Removes several proxies of one group after a single yes answer.
     */
    protected class RemoveProxiesAction extends AbstractAction {

        Vector mProxies;
        ProxySettingsGroup mParentCategory;

        public RemoveProxiesAction(Vector proxies, ProxySettingsGroup parentCategory) {
            mProxies = proxies;
            mParentCategory = parentCategory;

            putValue(NAME, LocalizedStrings.getString(mStrBundle, "remove.proxies")); //$NON-NLS-1$

        }

        public void actionPerformed(ActionEvent e) {
            int n = JOptionPane.showConfirmDialog(ProxyManager.this, LocalizedStrings.getString(mStrBundle, "del.proxies"), //$NON-NLS-1$
                LocalizedStrings.getString(mStrBundle, "warning"), //$NON-NLS-1$
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (n != JOptionPane.YES_OPTION) {
                return;
            }
            RemoveProxies(mProxies, mParentCategory);
        }
    }

    /**
     * Holds the group to rename; the reused group menu retargets it through SetCategory.
     */
    protected class RenameCategoryAction extends AbstractAction {

        ProxySettingsGroup mCategory;

        public RenameCategoryAction(ProxySettingsGroup category) {
            mCategory = category;

            putValue(NAME, LocalizedStrings.getString(mStrBundle, "rename.category")); //$NON-NLS-1$
        }

        public void SetCategory(ProxySettingsGroup category) {
            mCategory = category;
        }

        public void actionPerformed(ActionEvent e) {
            // getParent here is the dialog's own parent component, used as the owner of the name
            // prompt.
            String newName = GetNewProxiesCategoryName((Window) getParent());
            if (newName == null) {
                return;
            }

            mCategory.setGroupName(newName);
            // The new name can change the group's place in name order, so the list is re-sorted
            // before the tree is rebuilt.
            SortProxiesCategories();
            RefreshTreeTable();
        }
    }

    /**
     * Opens the group editor for the held group, retargeted through SetCategory like the rename
     * and remove actions.
     */
    protected class EditCategoryAction extends AbstractAction {

        ProxySettingsGroup mCategory;

        public EditCategoryAction(ProxySettingsGroup category) {
            mCategory = category;

            putValue(NAME, LocalizedStrings.getString(mStrBundle, "edit.category")); //$NON-NLS-1$
        }

        public void SetCategory(ProxySettingsGroup category) {
            mCategory = category;
        }

        public void actionPerformed(ActionEvent e) {
            EditCategory(mCategory);
        }
    }

    /**
     * Opens the proxy editor for the held proxy; the no-argument constructor leaves that proxy
     * null.
     */
    protected class EditProxyAction extends AbstractAction {

        ProxySettings mProxy;

        public EditProxyAction() {
            putValue(NAME, LocalizedStrings.getString(mStrBundle, "edit.proxy")); //$NON-NLS-1$
        }

        public EditProxyAction(ProxySettings proxy) {
            mProxy = proxy;

            putValue(NAME, LocalizedStrings.getString(mStrBundle, "edit.proxy")); //$NON-NLS-1$
        }

        public void actionPerformed(ActionEvent e) {
            EditProxy(mProxy);
        }
    }

    /**
     * Menu action that opens the editor for a new proxy.
     */
    protected class NewProxyAction extends AbstractAction {

        public NewProxyAction() {
            putValue(NAME, LocalizedStrings.getString(mStrBundle, "new.proxy")); //$NON-NLS-1$
        }

        public void actionPerformed(ActionEvent e) {
            NewProxy();
        }
    }

    /**
     * Menu action that opens the editor for a new group.
     */
    protected class NewCategoryAction extends AbstractAction {

        public NewCategoryAction() {
            putValue(NAME, LocalizedStrings.getString(mStrBundle, "new.category")); //$NON-NLS-1$
        }

        public void actionPerformed(ActionEvent e) {
            NewProxyCategory();
        }
    }

    /**
     * Reads a text file with one proxy per line as server:port,user,password and adds each new
     * server to the default group. Example: "host:8080,u,p" gives server host, port 8080, user u,
     * password p and authentication on.
     */
    class ImportAction extends AbstractAction {

        public ImportAction() {
        }

        public void actionPerformed(ActionEvent e) {
            JFileChooser txtFileDialog = new JFileChooser(GetLastProxyImportExportPath());
            if (txtFileDialog.showOpenDialog(mImport) != JFileChooser.APPROVE_OPTION) {
                return;
            }

            BufferedReader txtReader = null;
            File txtFile = txtFileDialog.getSelectedFile();
            try {
                if (txtFile != null) {
                    // A missing or unreadable file shows a warning and stops before anything is
                    // read.
                    if (!txtFile.exists() || !txtFile.canRead()) {
                        JOptionPane.showMessageDialog(com.evdevel.ui.AbstractUserInterface.getMainFrame(),
                            mStrBundle.getString(kTargetError), mStrBundle.getString(kTargetErrorTitle),
                            JOptionPane.WARNING_MESSAGE);
                        return;
                    }

                    // Files for which FileUtils.isAscii returns false are rejected with a format
                    // warning instead of being parsed.
                    if (FileUtils.isAscii(txtFile)) {
                        // The path is stored before parsing, so the next chooser opens here even
                        // if parsing fails.
                        SetLastProxyImportExportPath(txtFile.getAbsolutePath());

                        txtReader = new BufferedReader(new InputStreamReader(new FileInputStream(txtFile), kEncoding));

                        String currentLine = null;
                        String proxyServer = null;
                        int proxyPort = 0;
                        String username = ""; //$NON-NLS-1$
                        String password = ""; //$NON-NLS-1$

                        // Add used proxies
                        ArrayList proxiesList = new ArrayList();

                        while ((currentLine = txtReader.readLine()) != null) {

                            currentLine = currentLine.trim();

                            if (currentLine.length() == 0) {
                                continue;
                            }

                            // Reset at the start of each line so fields missing on this line do
                            // not keep values from the previous one.
                            proxyServer = null;
                            proxyPort = 0;
                            username = ""; //$NON-NLS-1$
                            password = ""; //$NON-NLS-1$

                            // StringTokenizer skips empty fields, so "host:8080,,p" makes p the
                            // user and leaves the password empty.
                            StringTokenizer strTokTxt1 = new StringTokenizer(currentLine, ","); //$NON-NLS-1$

                            if (strTokTxt1.hasMoreTokens()) {
                                try {
                                    String _tmp = strTokTxt1.nextToken().trim();
                                    // A first field without a colon skips the whole line.
                                    if (_tmp.indexOf(":") == -1) { //$NON-NLS-1$
                                        continue;
                                    }

                                    StringTokenizer strTokTxt = new StringTokenizer(_tmp, ":"); //$NON-NLS-1$

                                    if (strTokTxt.hasMoreTokens()) {
                                        proxyServer = strTokTxt.nextToken();
                                    }
                                    if (strTokTxt.hasMoreTokens()) {
                                        // A non-numeric port throws inside this try and is
                                        // swallowed, leaving the server set and the port at 0.
                                        proxyPort = Integer.valueOf(strTokTxt.nextToken()).intValue();
                                    }
                                } catch (Exception eee) {
                                    // Nothing to do if the proxy settings
                                    // nots contain
                                    // contains all fields
                                }
                            }

                            if (strTokTxt1.hasMoreTokens()) {
                                try {
                                    username = strTokTxt1.nextToken();
                                } catch (Exception eee) {
                                    // Nothing to do if the proxy settings
                                    // nots contain
                                    // contains all fields
                                }
                            }

                            if (strTokTxt1.hasMoreTokens()) {
                                try {
                                    password = strTokTxt1.nextToken();
                                } catch (Exception eee) {
                                    // Nothing to do if the proxy settings
                                    // nots contain
                                    // contains all fields
                                }
                            }

                            mProxySettings = new ProxySettings();
                            // Servers with no text are skipped; the ProxySettings created just
                            // above is then discarded.
                            if (proxyServer.length() == 0) {
                                continue;
                            }
                            // Exact, case-sensitive match against servers already read from this
                            // file only; proxies already in the groups are not checked.
                            if (proxiesList.contains(proxyServer)) {
                                // already added to default category
                                continue;
                            }
                            // memorize proxy already added
                            proxiesList.add(proxyServer);

                            mProxySettings.setProxyServer(proxyServer);

                            // Authentication is turned on only when both user and password are
                            // non-empty; otherwise the flag is left as the new ProxySettings has
                            // it.
                            if (!(username.length() == 0 || password.length() == 0)) {
                                mProxySettings.setUseProxyAuth(true);
                            }

                            mProxySettings.setProxyPort(proxyPort);
                            mProxySettings.setProxyUser(username);
                            mProxySettings.setProxyPass(password);

                            // Every accepted line lands in the default group, whichever group the
                            // proxy was exported from.
                            mDefaultProxiesCategory.addSettings(mProxySettings);
                        }
                        // The table, Export state and buttons are refreshed once after the whole
                        // file, not per line.
                        RefreshTreeTable();

                        mProxiesCategoriesNotEmpty = mProxiesCategories.size() != 0;
                        mExport.setEnabled(mProxiesCategoriesNotEmpty);
                        EnableButtons();

                    } else {
                        JOptionPane.showMessageDialog(com.evdevel.ui.AbstractUserInterface.getMainFrame(),
                            mStrBundle.getString(kFileError), mStrBundle.getString(kTargetErrorTitle),
                            JOptionPane.WARNING_MESSAGE);
                    }

                }
            } catch (Exception exception) {
                // Any failure while reading is logged at WARNING with the file path; no message is
                // shown to the user.
                AbstractApplication.log(Level.WARNING,
                    LocalizedStrings.getString(mStrBundle, kImportError) + " " + txtFile.getPath(), exception); //$NON-NLS-1$
            } finally {
                // The reader is closed in finally whether parsing finished, returned early or
                // failed; a failing close is ignored.
                if (txtReader != null) {
                    try {
                        txtReader.close();
                    } catch (IOException exc) {
                        // Not important
                    }
                }
            }
        }
    }

    /**
     * Writes every proxy of every group, one per line, to a file chosen in a save dialog, then
     * reports success.
     */
    class ExportAction extends AbstractAction {

        public ExportAction() {
        }

        public void actionPerformed(ActionEvent e) {
            String txtFilePath = null;
            JFileChooser txtFileDialog = new JFileChooser(GetLastProxyImportExportPath());
            txtFileDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);

            if (txtFileDialog.showSaveDialog(mExport) != JFileChooser.APPROVE_OPTION) {
                return;
            }

            BufferedWriter txtWriter = null;
            File txtFile = txtFileDialog.getSelectedFile();
            try {
                if (txtFile != null) {
                    txtFilePath = txtFile.getPath();
                    // The extension is added when the whole path has no dot. Example:
                    // "/home/u/list" becomes "/home/u/list.csv", while "/home/u.v/list" has a dot
                    // in a directory name and stays as it is.
                    if (txtFilePath.indexOf(".") == -1) { //$NON-NLS-1$
                        txtFile = new File(txtFilePath + ".csv"); //$NON-NLS-1$
                    }
                    // The overwrite question is asked only when the file exists; Cancel writes
                    // nothing and shows no message.
                    if (!txtFile.exists() || JOptionPane.showConfirmDialog(com.evdevel.ui.AbstractUserInterface.getMainFrame(),
                        mStrBundle.getString(kOverwriteMsg), mStrBundle.getString(kOverwriteTitle),
                        JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                        SetLastProxyImportExportPath(txtFile.getAbsolutePath());
                        txtWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(txtFile), kEncoding));

                        for (Iterator iterator = mProxiesCategories.iterator(); iterator.hasNext();) {
                            ProxySettingsGroup group = (ProxySettingsGroup) iterator.next();

                            for (Iterator iterator2 = group.getSettings().iterator(); iterator2.hasNext();) {
                                ProxySettings proxySettings = (ProxySettings) iterator2.next();

                                // Realm and scheme are written only for preemptive proxies with
                                // both values non-empty; otherwise the line ends with two empty
                                // fields.
                                if (proxySettings.isPreemptive()
                                        && proxySettings.getRealm().length() != 0
                                        && proxySettings.getScheme().length() != 0) {
                                    txtWriter.write(proxySettings.getUsername() + ":" + proxySettings.getTimeout() //$NON-NLS-1$
                                            + "," + proxySettings.getRealm() + "," //$NON-NLS-1$ //$NON-NLS-2$
                                            + proxySettings.getScheme() + AbstractApplication.LINE_SEPARATOR);
                                } else {
                                    txtWriter.write(proxySettings.getUsername() + ":" + proxySettings.getTimeout() + ",," //$NON-NLS-1$ //$NON-NLS-2$
                                            + AbstractApplication.LINE_SEPARATOR);
                                }
                            }
                        }

                        // invokeLater runs the message after this handler returns, so the finally
                        // block has already closed and flushed the file when the user sees it.
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                JOptionPane.showMessageDialog(com.evdevel.ui.AbstractUserInterface.getMainFrame(),
                                    mStrBundle.getString(kExportInformation),
                                    mStrBundle.getString(kExportInformationTitle) + " !",
                                    JOptionPane.INFORMATION_MESSAGE);

                            }
                        });
                    }
                }
            } catch (IOException exception) {
                // Only IOException is caught here; it is logged at WARNING with the file path and
                // no dialog is shown.
                AbstractApplication.log(Level.WARNING,
                    LocalizedStrings.getString(mStrBundle, kExportError) + " " + txtFile.getPath(), exception); //$NON-NLS-1$
            } finally {
                // The writer is closed in finally so buffered lines reach the file; a failing
                // close is ignored.
                if (txtWriter != null) {
                    try {
                        txtWriter.close();
                    } catch (IOException exc) {
                        // Not important
                    }
                }
            }

        }
    }

}
