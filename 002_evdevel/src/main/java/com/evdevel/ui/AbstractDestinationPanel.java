/*
 * Builds the Swing panels a report wizard uses to choose where output goes: an e-mail section with
 * an address book list, a destinations table and subject and body settings; an FTP section that
 * moves profiles between an available list and a chosen list; an output folder section; and a
 * report name and description section. The constructor builds the e-mail, FTP, templated-path and
 * name panels at once, while the output panel is built on first request. Values come from the
 * wizard's RecipientSource, and getPanel and getFtpPanel each load theirs only on their first
 * call. Chosen e-mail destinations and FTP profiles are each held both in a model shown on screen
 * and in a parallel ArrayList, and every add and remove path updates both. Subclasses supply the
 * options panel and respond to path and name-option changes through abstract callbacks.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.project.Project2;
import com.evdevel.report.RecipientSource;
import com.evdevel.ui.util.ButtonPanelLayout;
import com.evdevel.ui.wizard.TempletizedPathPanel;
import com.evdevel.ui.wizard.WizardHost;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.FileUtil;
import com.evdevel.util.Messages;
import com.evdevel.util.addressbook.AddressBookEntry;
import com.evdevel.util.addressbook.AddressBookStore;
import com.evdevel.util.ftp.FtpProfile;
import com.evdevel.util.ftp.FtpProfileStore;
import com.evdevel.util.validation.EmailDestination;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.ResourceBundle;

import javax.mail.Message;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Base class for destination panels that contain the output sections: e-mail, FTP and output path
 */
public abstract class AbstractDestinationPanel {
    /**
     * Main panel containing the e-mail address bar and the e-mail tabs
     */
    private JPanel mainPanel;
    /**
     * Main panel containing the FTP profiles
     */
    private JPanel ftpTabPanel;
    /**
     * Flag to mark if the e-mail settings were loaded from the recipient source
     */
    private boolean settingsLoaded = false;
    /**
     * Set by getFtpPanel after its first call loads the insert-file settings and the FTP
     * selections. Later calls return the panel as the user left it.
     */
    private boolean reportDataLoaded = false;
    /**
     * Custom report/event name and description panel
     */
    protected JPanel reportNamePanel;
    /**
     * The output path panel
     */
    protected JPanel outputPathPanel;
    
    /**
     * Gives access to the RecipientSource that load and save steps read and write, and to the
     * dialog window used as parent for choosers. The constructor assigns it before building any
     * panel because the e-mail and FTP builders query it straight away.
     */
    protected WizardHost wizard;
    /**
     * Email tab controls
     */
    protected JTextArea emailTextArea;
    /**
     * Greyed together with the table by setEmailControlsEnabled.
     */
    protected JLabel emailListLabel;

    /**
     * Multi-selection list of address book entries. Selecting an entry enables the "<" button, and
     * a double click adds the entry directly.
     */
    protected JList addressList;
    /**
     * Element 0 is always a null placeholder that stands for the default "Email Tab" recipient,
     * followed by the sorted address book entries. The list renderer and both add paths treat null
     * as this placeholder.
     */
    protected DefaultListModel addressListModel;
    protected JLabel addressListLabel;

    /**
     * While selected, setEmailControlsEnabled clears and disables the zip option.
     */
    protected JCheckBox notifyEmailCheckBox;

    /**
     * Created by the constructor after the e-mail and FTP panels, and receives this panel as its
     * owner. The output panel places it below the folder row.
     */
    protected TempletizedPathPanel templatePathPanel;
    /**
     * Null until createOutputPanel runs. isUseProjectPath falls back to the recipient source while
     * it is null, but setOutputEnabled uses it without a check, so the output panel must exist
     * first.
     */
    protected JCheckBox useProjectPathCheckBox;
    /**
     * Read only through getReportDescription, which turns null into an empty string. getPanel uses
     * it as the e-mail body when the recipient source has no text.
     */
    protected String reportDescription;


    /**
     * FTP tab controls
     */
    protected JButton ftpBookButton;
    /**
     * Read and set through isFtpZip and setFtpZip; its enabled state is set only through
     * setFtpZipEnabled.
     */
    protected JCheckBox ftpZipCheckBox;
    protected JLabel ftpListLabel;
    protected JLabel ftpProfilesLabel;
    /**
     * Profiles chosen for upload. Kept in step with ftpSelectedProfiles by addFtpProfile and by
     * both removal paths.
     */
    protected DefaultListModel ftpListModel;
    /**
     * Double click removes the clicked profile; selecting one enables the ">" button.
     */
    protected JList ftpList;
    protected JTextField customNameField;
    protected JTextField reportTitleField;
    protected JCheckBox defaultNameCheckBox;
    protected JCheckBox dateCheckBox;
    protected JButton addFtpButton;
    protected JButton removeFtpButton;
    /**
     * All profiles from the store, sorted by name. Refilled by loadFtpProfiles.
     */
    protected DefaultListModel ftpProfilesModel;
    /**
     * Case-insensitive name order used both for the available profiles and for the chosen profiles
     * loaded from stored indexes.
     */
    protected ProfileNameComparator profileComparator;
    protected JList ftpProfilesList;

    /**
     * Output path panel controls
     */
    protected JButton selectFolderButton;
    /**
     * No assignment in this class; it is left to subclasses.
     */
    protected JCheckBox emailOptionCheckBox;
    protected JTextField outputPathField;
    /**
     * Null until a folder is chosen with the select button. Each choice is also written to the
     * recipient source.
     */
    protected String outputFolder;

    protected JPanel ftpHeaderPanel;
    protected JPanel placeholderPanel;
    protected JPanel spacerPanel;
    /**
     * Email tabs controls
     */
    protected JTabbedPane emailTabs;
    protected JCheckBox defaultSubjectCheckBox;
    protected JTextField subjectField;
    protected JLabel subjectLabel;
    protected JTable emailTable;
    /**
     * Rows are EmailDestination objects. The model raises no change events itself, so every change
     * is followed by refreshEmailTable.
     */
    protected EmailDestTableModel emailTableModel;
    protected JButton addEmailButton;
    protected JButton removeEmailButton;
    /**
     * Parallel to emailTableModel and used by containsAddress to block duplicates. It is null
     * until the first load, and the add helpers create it if needed. loadEmailDestinations leaves
     * DEFAULT_RECIPIENT out of it, but addNewEmailRow adds it.
     */
    protected ArrayList emailDestinations;
    /**
     * Resource bundle for the UI texts
     */
    protected ResourceBundle resourceBundle = AbstractApplication.GetResourceBundle();
    /**
     * Email insert file controls
     */
    protected JCheckBox insertFileCheckBox;
    protected JTextField filePathField;
    protected JButton browseButton;
    /**
     * Selected FTP profiles
     */
    protected ArrayList ftpSelectedProfiles;
    /**
     * Used only when the project path option is on, to get the reports save folder after
     * updateProjectFolder has run.
     */
    protected Project2 projectInfo;
    protected AbstractUserInterface userInterface;
    protected String reportName;
    protected String dialogTitle;
    /**
     * Only read and written through isChanged and setChanged in this class.
     */
    protected boolean changed;
    protected static final String COLUMN_WIDTH_KEY = "AddressBook.ColumnWidth";
    /**
     * Four resource keys for the address book columns. Their count gives ADDRESS_BOOK_KEY_COUNT of
     * 4 and SORT_COLUMN_LIMIT of 8, and both are passed to the address book comparator.
     */
    protected static final String[] ADDRESS_BOOK_KEYS = {"addressbook.firstname", "addressbook.lastname",
            "addressbook.email",
            "addressbook.company"};
    protected static final Class[] COLUMN_CLASSES = {String.class, String.class, String.class, String.class};
    protected static final int ADDRESS_BOOK_KEY_COUNT = ADDRESS_BOOK_KEYS.length;
    protected static final int SORT_COLUMN_LIMIT = 2 * ADDRESS_BOOK_KEYS.length;
    /**
     * Passed to the address book comparator together with the key count and the sort limit.
     */
    protected static final int TYPE_COLUMN_INDEX = 3;
    protected static final String SORT_BY_COLUMN_KEY = "AddressBook.SortByColumn";
    /**
     * Every term is zero or multiplied by zero, so the value is 0. loadAddressBook uses it when
     * storage has no saved SORT_BY_COLUMN_KEY setting.
     */
    protected int defaultSortColumn = 0 * SORT_COLUMN_LIMIT * SORT_COLUMN_LIMIT + 0 * SORT_COLUMN_LIMIT + 0;
    protected int[] profileIndexes;

    /**
     * Builds the e-mail, FTP, output path and report name panels.
     */
    public AbstractDestinationPanel(final Project2 projectInfo, final AbstractUserInterface userInterface,
                                    final String reportName, final String dialogTitle,
                                    WizardHost host) {
        // The wizard must be assigned before the panel builders below run, because createMainPanel
        // and createFtpPanel call wizard.getRecipientSource() while they build.
        wizard = host;
        this.projectInfo = projectInfo;
        this.userInterface = userInterface;
        this.reportName = reportName;
        this.dialogTitle = dialogTitle;

        resourceBundle = AbstractApplication.GetResourceBundle();

        // Builds the address bar and e-mail tabs, and in doing so loads the address book and the
        // source's e-mail destinations into their models.
        mainPanel = createMainPanel();
        ftpTabPanel = createFtpPanel();
        // Must follow the e-mail and FTP panels only in that it needs wizard to be set. It
        // receives this panel so it can call back.
        templatePathPanel = new TempletizedPathPanel(wizard, wizard.getRecipientSource(), this);
        // Creates customNameField, reportTitleField and the name option checkboxes. getOutputPanel
        // and the name getters and setters depend on these fields.
        reportNamePanel = createReportNamePanel();

    }


    /**
     * Always true in this class; a subclass can return false to report that the destination cannot
     * be used.
     */
    public boolean isAvailable() {
        return true;
    }


    /**
     * Provides the output path panel for the report, creating it on first use.
     */
    public JPanel getOutputPanel() {
        // The output panel is built once. Only on that first build is the custom name field filled
        // from the recipient source; later calls return the panel with whatever the user has
        // typed.
        if (outputPathPanel != null)
            return outputPathPanel;
        outputPathPanel = createOutputPanel();
        // customNameField already exists because the constructor built the report name panel.
        setCustomName(wizard.getRecipientSource().getCustomName());
        return outputPathPanel;

    }

    /**
     * provides the BE/ReportTab options
     */
    public abstract JPanel getOptionsPanel();


    /**
     * Builds the top bar of the e-mail section: on the left, the address book label and button
     * above the notify checkbox; on the right, the zip and send-once checkboxes. It assigns
     * notifyEmailCheckBox, emailZipCheckBox and sendOnceCheckBox, which the getters, setters and
     * setEmailControlsEnabled use.
     */
    private JPanel createAddressBar() {
        JPanel addressBarPanel = new JPanel(new GridBagLayout());

        JPanel upperPanel;
        GridBagConstraints gridBagConstraints = new GridBagConstraints();

        upperPanel = new JPanel(new GridBagLayout());
        JPanel leftUpperPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        upperPanel.add(leftUpperPanel, gbc);

        GridBagConstraints addressBookConstraints = new GridBagConstraints();
        addressBookConstraints.gridy = 0;
        addressBookConstraints.gridx = 0;
        addressBookConstraints.anchor = GridBagConstraints.WEST;
        // The icon is loaded through the system class loader, so the image must be on the
        // application classpath under this path.
        URL url = ClassLoader.getSystemResource("com/evdevel/ui/addressbook16.png");
        ImageIcon open = new ImageIcon(url);
        AddressBookAction action = new AddressBookAction();
        JButton addressBookButton = new JButton(action);
        addressBookButton.setIcon(open);
        // With large fonts the button is pinned to 24x22 in every size property, so it stays
        // icon-sized whichever size the layout manager consults.
        if (DisplayUtil.isLargeFonts()) {
            addressBookButton.setMinimumSize(new Dimension(24, 22));
            addressBookButton.setMaximumSize(new Dimension(24, 22));
            addressBookButton.setPreferredSize(new Dimension(24, 22));
            addressBookButton.setSize(new Dimension(24, 22));
        }

        JPanel panel = new JPanel(new FlowLayout());
        panel.add(new JLabel(Messages.getMessage(AbstractApplication.GetResourceBundle(), "addressbook.dialog.title")));
        panel.add(addressBookButton);
        leftUpperPanel.add(panel, addressBookConstraints);

        addressBookConstraints.gridy = 1;
        notifyEmailCheckBox = new JCheckBox(Messages.getMessage(resourceBundle, "emails.notifyemail"));
        leftUpperPanel.add(notifyEmailCheckBox, addressBookConstraints);

        GridBagConstraints gbc2 = new GridBagConstraints();
        gbc2.gridx = 2;
        gbc2.anchor = GridBagConstraints.EAST;
        gbc2.gridwidth = 2;

        gbc2.weightx = 2;
        JPanel panelC = new JPanel(new GridBagLayout());
        panelC.setBorder(BorderFactory.createEmptyBorder());
        upperPanel.add(panelC, gbc2);

        GridBagConstraints gbc1 = new GridBagConstraints();
        gbc1.gridy = 0;
        gbc1.gridx = 0;
        gbc1.anchor = GridBagConstraints.WEST;

        emailZipCheckBox = new JCheckBox(Messages.getMessage(resourceBundle, "emails.zip"));
        emailZipCheckBox.setFocusable(false);
        panelC.add(emailZipCheckBox, gbc1);

        gbc1.gridy = 1;
        sendOnceCheckBox = new JCheckBox(Messages.getMessage(resourceBundle, "emails.sendonce"));
        sendOnceCheckBox.setFocusable(false);
        panelC.add(sendOnceCheckBox, gbc1);

        // Only the values in place at the add call count: gridy is overwritten to 1, so the upper
        // panel goes in row 1, spans two columns and stretches horizontally.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.weightx = 2;
        gridBagConstraints.weighty = 0.0;
        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        gridBagConstraints.insets = new Insets(0, 2, 0, 2);
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;


        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;

        addressBarPanel.add(upperPanel, gridBagConstraints);


        return addressBarPanel;

    }


    /**
     * E-mail zip and send-once options
     */
    protected JCheckBox emailZipCheckBox;

    /**
     * Enabled through setEmailControlsEnabled. Its state is read by isSendOnce and restored by
     * getPanel.
     */
    protected JCheckBox sendOnceCheckBox;

    /**
     * Create the tabs Email and Settings
     */
    private JTabbedPane createEmailTabs() {
        // The two tabs are built first because they create addressListModel and emailTableModel.
        // The two load calls below then fill those models.
        emailTabs = new JTabbedPane();
        emailTabs.add(Messages.getMessage(resourceBundle, "email.address"), createEmailAddressPanel());
        emailTabs.add(Messages.getMessage(resourceBundle, "email.settings.tab"), createSubjectPanel());
        loadAddressBook();
        refreshEmailDestinations();
        return emailTabs;
    }

    /**
     * The address bar goes at the top and the tabs fill the rest, so the tabs take any extra
     * space.
     */
    protected JPanel createMainPanel() {
        JPanel panel = new JPanel(new BorderLayout());

        panel.add(createAddressBar(), BorderLayout.NORTH);
        panel.add(createEmailTabs(), BorderLayout.CENTER);

        return panel;
    }

    /**
     * Settings tab: a subject row with its label, field and default-subject checkbox, above the
     * body text panel. Checking "default subject" disables the custom subject field.
     */
    protected JPanel createSubjectPanel() {
        JPanel emailSettingsPanel = new JPanel(new BorderLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        JPanel emailSubjectPanel = new JPanel(new GridBagLayout());
        TitledBorder subjectTitledBorder = BorderFactory.createTitledBorder(Messages.getMessage(resourceBundle,
                "email.subject"));
        emailSubjectPanel.setBorder(subjectTitledBorder);

        defaultSubjectCheckBox = new JCheckBox(Messages.getMessage(resourceBundle, "default.email.subject"));
        defaultSubjectCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The checkbox means "use the default subject", so the custom field is enabled
                // only while it is unchecked.
                boolean isEnabled = !defaultSubjectCheckBox.isSelected();
                setSubjectEnabled(isEnabled);
            }
        });
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.anchor = GridBagConstraints.WEST;


        JPanel subjectLabelField = new JPanel(new GridBagLayout());
        GridBagConstraints gbc1 = new GridBagConstraints();
        subjectLabel = new JLabel(Messages.getMessage(resourceBundle, "subject"));
        subjectField = new JTextField(20);

        gbc1.gridy = 0;
        gbc1.gridx = 0;
        gbc1.insets = new Insets(0, 4, 0, 0);
        subjectLabelField.add(subjectLabel, gbc1);

        emailSubjectPanel.add(subjectLabelField, gbc);

        gbc1.gridx = 1;
        gbc1.fill = GridBagConstraints.HORIZONTAL;
        gbc1.weightx = 1;
        subjectLabelField.add(subjectField, gbc1);

        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        emailSubjectPanel.add(defaultSubjectCheckBox, gbc);
        emailSettingsPanel.add(emailSubjectPanel, BorderLayout.NORTH);
        emailSettingsPanel.add(createEmailTextPanel(), BorderLayout.CENTER);

        return emailSettingsPanel;
    }


    /**
     * Opens the chooser at the current path. If no file is selected, the path and body text stay
     * unchanged. Otherwise the absolute path is stored and the body is reloaded from that file.
     */
    protected void browseFile() {
        String oldPath = filePathField.getText();

        JFileChooser jfc = new JFileChooser(oldPath);

        jfc.showOpenDialog(wizard.getDialog().getWindow());
        File f = jfc.getSelectedFile();
        if (f == null)
            return;
        String newPath = f.getAbsolutePath();

        filePathField.setText(newPath);
        refreshFileContent();
    }

    /**
     * Turning insert-file on enables the path and browse controls, reloads the body from the file,
     * and makes the text area read-only because its content then comes from the file. Turning it
     * off keeps the text that was last shown and makes the area editable again.
     */
    protected void setFileFieldsEnabled(boolean val) {
        filePathField.setEnabled(val);
        browseButton.setEnabled(val);

        if (val)
            refreshFileContent();

        emailTextArea.setEditable(!val);
    }

    /**
     * A path that readFileText cannot read gives null, which is shown as an empty body. The caret
     * moves to 0 so the start of the file is in view.
     */
    protected void refreshFileContent() {
        if (emailTextArea == null)
            return;
        String s = readFileText(filePathField.getText());
        if (s != null)
            emailTextArea.setText(s);
        else
            emailTextArea.setText("");
        emailTextArea.setCaretPosition(0);
    }

    /**
     * A null path gives null without touching the file system. Otherwise the read is left to
     * FileUtil.readText.
     */
    protected String readFileText(String path) {
        if (path == null)
            return null;
        return FileUtil.readText(new File(path));
    }

    /**
     * Restores the insert-file state and path. When insert-file is on, setFileFieldsEnabled
     * reloads the body from the file, which replaces any text that getPanel loaded. A null source
     * leaves every control as it is.
     */
    protected void loadReportSettings(RecipientSource recipientSource) {
        if (recipientSource == null)
            return;
        boolean isInsertFile = recipientSource.isInsertFile();
        insertFileCheckBox.setSelected(isInsertFile);
        filePathField.setText(recipientSource.getFilePath());
        setFileFieldsEnabled(isInsertFile);
        emailTextArea.setEditable(!isInsertFile);

    }

    /**
     * Create the Insert file check box
     */
    private JPanel createFileInsertPanel() {
        // Row with the insert-file checkbox, a path field that stretches, and a browse button. The
        // field is not editable, so a path can only come from the browse dialog or from loaded
        // settings.
        JPanel fileInsertPanel = new JPanel(new GridBagLayout());
        fileInsertPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;

        // Each toggle goes through setFileFieldsEnabled, which switches the controls and reloads
        // the file when turned on.
        insertFileCheckBox = new JCheckBox(Messages.getMessage(resourceBundle, "insert.file.to.email") + ":");
        insertFileCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setFileFieldsEnabled(insertFileCheckBox.isSelected());
            }
        });

        fileInsertPanel.add(insertFileCheckBox, gbc);

        gbc.gridx++;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        filePathField = new JTextField();
        filePathField.setEditable(false);
        fileInsertPanel.add(filePathField, gbc);

        gbc.gridx++;
        gbc.weightx = 0.0;
        gbc.insets = new Insets(0, 4, 0, 0);
        gbc.fill = GridBagConstraints.NONE;

        browseButton = new JButton(Messages.getMessage(resourceBundle, "pref.tab.reportdirbrowse"));
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                browseFile();
            }
        });
        fileInsertPanel.add(browseButton, gbc);

        return fileInsertPanel;
    }


    /**
     * Row 0 holds the file insert row and stretches only horizontally. Row 1 holds the body text
     * area with weighty 1, so it takes all extra vertical space.
     */
    private JPanel createEmailTextPanel() {
        JPanel emailTextPanel = new JPanel(new GridBagLayout());
        TitledBorder textTitledBorder = BorderFactory.createTitledBorder(Messages.getMessage(resourceBundle,
                "email.text"));
        emailTextPanel.setBorder(textTitledBorder);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        emailTextPanel.add(createFileInsertPanel(), gbc);

        gbc.anchor = GridBagConstraints.CENTER;
        gbc.weighty = 1.0d;
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.BOTH;


        emailTextArea = new JTextArea();
        emailTextArea.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        emailTextPanel.add(new JScrollPane(emailTextArea), gbc);

        return emailTextPanel;
    }

    /**
     * Turns null into an empty string and stores that, so later calls return the same empty
     * string.
     */
    private String getReportDescription() {
        if (reportDescription == null)
            reportDescription = "";
        return reportDescription;
    }

    /**
     * Switches the whole e-mail section on or off. The arrow buttons come on only when enabled and
     * their side has a selection: for example, 2 table rows selected and no address selected gives
     * remove on and add off. The subject field follows setSubjectEnabled as well. The zip box is
     * never re-enabled here; callers use setZipEmailEnabled for that.
     */
    protected void setEmailControlsEnabled(boolean enabled) {
        emailTable.setEnabled(enabled);
        addressList.setEnabled(enabled);

        emailListLabel.setEnabled(enabled);
        addressListLabel.setEnabled(enabled);

        emailTextArea.setEnabled(enabled);

        if (enabled) {
            if (emailTable.getSelectedRowCount() > 0)
                removeEmailButton.setEnabled(true);
            else
                removeEmailButton.setEnabled(false);

            if (addressList.getSelectedIndices().length > 0)
                addEmailButton.setEnabled(true);
            else
                addEmailButton.setEnabled(false);
        } else {
            addEmailButton.setEnabled(false);
            removeEmailButton.setEnabled(false);
        }
        emailTabs.setEnabled(enabled);

        defaultSubjectCheckBox.setEnabled(enabled);
        // The subject field is usable only when the default-subject box is enabled and unchecked.
        setSubjectEnabled(defaultSubjectCheckBox.isEnabled() && !defaultSubjectCheckBox.isSelected());

        // Runs whatever the enabled argument is: with notify chosen, zip is forced off and greyed.
        if (notifyEmailCheckBox.isSelected()) {
            emailZipCheckBox.setSelected(false);
            emailZipCheckBox.setEnabled(false);
        }

        sendOnceCheckBox.setEnabled(enabled);

    }

    /**
     * Switches the subject label and field together.
     */
    protected void setSubjectEnabled(boolean enabled) {
        subjectLabel.setEnabled(enabled);
        subjectField.setEnabled(enabled);
    }

    //Force a UI update
    private void refreshEmailTable() {
        // The model's row methods fire no events, so the table is handed an all-rows change event
        // directly and re-reads every row.
        emailTable.tableChanged(new TableModelEvent(emailTableModel));
    }

    /**
     * Address book side: a label over the entries list. The null placeholder at index 0 is
     * rendered with the "client.email.tab" message.
     */
    private JPanel createAddressBookPanel() {
        JPanel panel = new JPanel(new BorderLayout());

        addressListLabel = new JLabel(Messages.getMessage(resourceBundle, "emails.profileslist"));
        panel.add(addressListLabel, BorderLayout.NORTH);

        addressListModel = new DefaultListModel();
        addressList = new JList(addressListModel);
        // The default rendering is kept; only the text of the null entry is replaced, because that
        // entry has nothing of its own to display.
        addressList.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                          boolean cellHasFocus) {
                Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value == null) {
                    setText(Messages.getMessage("client.email.tab"));
                }
                return c;
            }
        });

        // A double click adds the entry, or the default recipient for the placeholder, without
        // using the "<" button.
        addressList.addMouseListener(new AddressBookMouseListener());
        // Any non-empty selection enables "<". The button is not disabled when the whole list is
        // greyed, since setEmailControlsEnabled handles that.
        addressList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                addEmailButton.setEnabled(addressList.getSelectedIndex() != -1);
            }
        });

        panel.add(new CustomScrollPane(addressList), BorderLayout.CENTER);

        return panel;
    }

    /**
     * Holds the destinations table, the arrow buttons and the address book list, in that order.
     * "<" copies address book entries into the table and ">" removes table rows.
     */
    private JPanel createEmailAddressPanel() {
        JPanel emailPanel = new JPanel(new ButtonPanelLayout());

        emailPanel.add(createEmailListPanel());
        emailPanel.add(createAddRemoveEmailButtons());
        emailPanel.add(createAddressBookPanel());

        return emailPanel;
    }

    /**
     * Both buttons start disabled. Selection listeners and the table click listener enable them
     * later.
     */
    private JPanel createAddRemoveEmailButtons() {
        JPanel ar = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridy = 0;
        gbc.gridx = 0;

        addEmailButton = new JButton("<");
        addEmailButton.setEnabled(false);
        AddEmailAction addA = new AddEmailAction();

        addEmailButton.addActionListener(addA);
        ButtonPanelLayout.styleButton(addEmailButton);
        ar.add(addEmailButton, gbc);

        removeEmailButton = new JButton(">");
        removeEmailButton.setEnabled(false);
        RemoveEmailAction removeA = new RemoveEmailAction();

        removeEmailButton.addActionListener(removeA);
        gbc.gridy = 1;
        ButtonPanelLayout.styleButton(removeEmailButton);
        ar.add(removeEmailButton, gbc);

        return ar;
    }

    /**
     * Destinations table with no header. Column 0 is the recipient type, edited through a
     * TO/BCC/CC combo. Column 1 shows the address.
     */
    private JPanel createEmailListPanel() {
        JPanel panel = new JPanel(new BorderLayout());

        emailListLabel = new JLabel(Messages.getMessage(resourceBundle, "emails.emailslist"));
        panel.add(emailListLabel, BorderLayout.NORTH);

        emailTableModel = new EmailDestTableModel();

        emailTable = new JTable(emailTableModel);
        // With a null header the columns can only be told apart by width, which is set below.
        emailTable.setTableHeader(null);

        // The model reports String for every column, so this renderer draws both columns.
        // Unselected text turns light grey while the table is disabled, which is how the disabled
        // state shows; selected rows keep the table's selection colours.
        emailTable.setDefaultRenderer(String.class, new DefaultTableCellRenderer() {

            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                           boolean hasFocus, int row, int column) {
                Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

                if (!isSelected) {
                    if (!emailTable.isEnabled()) {
                        setForeground(Color.lightGray);
                    } else {
                        setForeground(Color.BLACK);
                    }
                    setBackground(Color.WHITE);
                } else {
                    setForeground(emailTable.getSelectionForeground());
                    setBackground(emailTable.getSelectionBackground());
                }
                return c;
            }
        });

        TableColumn checkedColumn = emailTable.getColumnModel().getColumn(0);
        final JComboBox combo = new JComboBox();
        // The chosen RecipientType is passed to the model's setValueAt, which stores its toString
        // as the type.
        combo.addItem(Message.RecipientType.TO);
        combo.addItem(Message.RecipientType.BCC);
        combo.addItem(Message.RecipientType.CC);
        combo.setFocusable(false);

        checkedColumn.setCellEditor(new DefaultCellEditor(combo));

        // Double-clicking the address column removes that row.
        emailTable.addMouseListener(new EmailTableMouseListener());

        // After a click on a non-empty table, ">" follows whether any row is selected.
        emailTable.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent e) {
                if (emailTable.getRowCount() > 0) {
                    removeEmailButton.setEnabled(!(emailTable.getSelectedRowCount() == 0));
                }
            }
        });


        // The type column stays narrow and the address column takes the rest, both as preferred
        // widths only.
        emailTable.getColumnModel().getColumn(0).setPreferredWidth(10);
        emailTable.getColumnModel().getColumn(1).setPreferredWidth(140);

        panel.add(new CustomScrollPane(emailTable), BorderLayout.CENTER);

        return panel;
    }

    /**
     * enableFlag only enables or disables the notify checkbox, and this happens on every call. On
     * the first call only, the subject, body text, notify, send-once, zip and default-subject
     * settings and the destinations are copied from the recipient source. Later calls return the
     * same panel with the user's edits intact.
     */
    public JPanel getPanel(final boolean enableFlag) {
        setNotifyEmailEnabled(enableFlag);

        if (!settingsLoaded) {
            setSubject(wizard.getRecipientSource().getSubject());
            String txt = wizard.getRecipientSource().getEmailText();
            // An empty or missing stored body falls back to the report description, which itself
            // is never null here.
            if (txt == null || txt.length() == 0) {
                txt = getReportDescription();
            }
            setEmailText(txt);
            setNotifyEmail(wizard.getRecipientSource().isNotifyEmail());
            setSendOnce(wizard.getRecipientSource().isSendOnce());
            setZipEmail(wizard.getRecipientSource().isZipEmail());
            setDefaultSubject(wizard.getRecipientSource().isDefaultSubject());
            setSubjectEnabled(!wizard.getRecipientSource().isDefaultSubject());

            loadEmailDestinations(wizard.getRecipientSource());
            settingsLoaded = true;
        }
        return mainPanel;
    }

    /**
     * FTP panel tab.
     * The header of the FTP panel hosts the FTP Book button and the Zip checkbox
     *
     * @return the FTP tab panel
     */
    protected JPanel createFtpPanel() {
        // The comparator must exist before loadFtpProfiles and loadFtpSelections below, because
        // both sort with it.
        profileComparator = new ProfileNameComparator();

        JPanel panel = new JPanel(new BorderLayout());

        panel.add(createFtpHeader(), BorderLayout.NORTH);
        panel.add(createFtpTabPanel(), BorderLayout.CENTER);

        loadFtpProfiles();
        loadFtpSelections(wizard.getRecipientSource());

        return panel;
    }

    /**
     * Header of the FTP section: the FTP book label and button on the left, the zip checkbox on
     * the right.
     */
    private JPanel createFtpHeader() {
        JPanel ftpHeader = new JPanel(new BorderLayout());
        JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        leftPanel.add(new JLabel(Messages.getMessage(AbstractApplication.GetResourceBundle(),
                "ftpbook.dialog.title")));
        URL url1 = ClassLoader.getSystemResource("com/evdevel/ui/ftp-book-ftp16x16.png");
        ImageIcon open = new ImageIcon(url1);
        ftpBookButton = new JButton(new FtpBookAction());
        ftpBookButton.setIcon(open);
        if (DisplayUtil.isLargeFonts()) {
            ftpBookButton.setMinimumSize(new Dimension(24, 22));
            ftpBookButton.setMaximumSize(new Dimension(24, 22));
            ftpBookButton.setPreferredSize(new Dimension(24, 22));
            ftpBookButton.setSize(new Dimension(24, 22));
        }
        leftPanel.add(ftpBookButton);
        ftpHeader.add(leftPanel, BorderLayout.WEST);
        ftpZipCheckBox = new JCheckBox(Messages.getMessage(resourceBundle, "ftp.zip"));
        ftpZipCheckBox.setFocusable(false);
        ftpHeader.add(ftpZipCheckBox, BorderLayout.EAST);
        return ftpHeader;
    }

    /**
     * Chosen profiles list. Double click removes a profile, and selecting one enables ">".
     */
    private JPanel createFtpListPanel() {
        JPanel panel = new JPanel(new BorderLayout());

        ftpListLabel = new JLabel(Messages.getMessage(resourceBundle, "ftp.ftplist"));
        JPanel panel1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel1.add(ftpListLabel);
        panel.add(panel1, BorderLayout.NORTH);

        ftpListModel = new DefaultListModel();
        ftpList = new JList(ftpListModel);

        ftpList.addMouseListener(new FtpListMouseListener());
        ftpList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                removeFtpButton.setEnabled(ftpList.getSelectedIndex() != -1);
            }
        });

        panel.add(new JScrollPane(ftpList), BorderLayout.CENTER);

        return panel;
    }

    /**
     * Available profiles list. Double click adds a profile, and selecting one enables "<".
     */
    private JPanel createFtpProfilesPanel() {
        JPanel panel = new JPanel(new BorderLayout());

        ftpProfilesLabel = new JLabel(Messages.getMessage(resourceBundle, "ftp.profileslist"));
        JPanel panel1 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        panel1.add(ftpProfilesLabel);
        panel.add(panel1, BorderLayout.NORTH);

        ftpProfilesModel = new DefaultListModel();
        ftpProfilesList = new JList(ftpProfilesModel);
        ftpProfilesList.addMouseListener(new FtpProfilesMouseListener());
        ftpProfilesList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                addFtpButton.setEnabled(ftpProfilesList.getSelectedIndex() != -1);
            }
        });

        panel.add(new JScrollPane(ftpProfilesList), BorderLayout.CENTER);

        return panel;
    }

    /**
     * Both buttons start disabled until their list has a selection.
     */
    private JPanel createFtpButtons() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.insets = new Insets(0, 2, 1, 2);
        addFtpButton = new JButton("<");
        addFtpButton.setEnabled(false);
        AddFtpAction addA = new AddFtpAction();

        addFtpButton.addActionListener(addA);
        ButtonPanelLayout.styleButton(addFtpButton);
        panel.add(addFtpButton, gbc);

        removeFtpButton = new JButton(">");
        removeFtpButton.setEnabled(false);
        RemoveFtpAction removeE = new RemoveFtpAction();

        removeFtpButton.addActionListener(removeE);
        gbc.gridy++;
        ButtonPanelLayout.styleButton(removeFtpButton);
        panel.add(removeFtpButton, gbc);

        return panel;
    }

    /**
     * Holds the chosen list, the arrow buttons and the available list. The arrows move profiles
     * between the two.
     */
    private JPanel createFtpTabPanel() {
        JPanel buttonPanel = new JPanel(new ButtonPanelLayout());

        buttonPanel.add(createFtpListPanel());
        buttonPanel.add(createFtpButtons());
        buttonPanel.add(createFtpProfilesPanel());

        return buttonPanel;
    }

    /**
     * Refills the available list from the store, sorted by name without regard to case.
     */
    private void loadFtpProfiles() {
        ftpProfilesModel.clear();
        FtpProfileStore bookStore = AbstractApplication.GetApplicationStorage().getFtpProfileStore();
        // Sorting a new list leaves the store's own collection in its order.
        ArrayList profiles = new ArrayList(bookStore.getProfiles());

        Collections.sort(profiles, profileComparator);

        for (Object profile : profiles) {
            try {
                FtpProfile bp = (FtpProfile) profile;

                ftpProfilesModel.addElement(bp);
            } catch (ClassCastException ignoredE) {
            }
        }
    }

    /**
     * Load the address book from the store (settings) into a local addresses list.
     * The addresses are added to the DefaultModel used by the JList
     * - a null addresses is added first for "Email Tab" to display
     */
    private void loadAddressBook() {
        // Clears the list first so a reload after the address book dialog does not duplicate
        // entries.
        addressListModel.clear();

        AddressBookStore bookStore = AbstractApplication.GetApplicationStorage().getAddressBookStore();

        ArrayList emailaddresses = new ArrayList();

        if (bookStore.getEntries() != null) {
            // If the store has no entries, the model ends up holding only the null placeholder.
            for (AddressBookEntry entry : (HashSet<AddressBookEntry>) bookStore.getEntries()) {
                emailaddresses.add(entry);
            }
        }

        // The saved sort key overrides the default of 0, so the list follows the order last chosen
        // in the address book dialog.
        int sortKey = defaultSortColumn;
        sortKey = AbstractApplication.GetApplicationStorage().getIntSetting(SORT_BY_COLUMN_KEY, sortKey);
        Collections.sort(emailaddresses, new AddressBookDialog.ColumnComparator(sortKey, TYPE_COLUMN_INDEX,
                ADDRESS_BOOK_KEY_COUNT, SORT_COLUMN_LIMIT));
        /**
         * Add "Email Tab" in list
         */
        addressListModel.addElement(null);

        // With three stored entries the model holds four elements: the null placeholder at index 0
        // and the entries at 1 to 3.
        for (AddressBookEntry email : (ArrayList<AddressBookEntry>) emailaddresses) {
            addressListModel.addElement(email);

        }

    }

    /**
     * Reloads from the wizard's current recipient source. Called while the tabs are built.
     */
    private void refreshEmailDestinations() {
        loadEmailDestinations(wizard.getRecipientSource());
    }

    /**
     * Load the email destinations of the recipient source into a local collection and into the table
     * - when the default email (email tab) is enabled, its row comes first
     */
    @SuppressWarnings("unused")
    protected void loadEmailDestinations(RecipientSource recipientSource) {
        // The local list is replaced before the null checks, so a null source or null destination
        // list leaves it empty while the table keeps its previous rows.
        emailDestinations = new ArrayList();

        ArrayList emailDest = null;
        if (recipientSource != null) {
            emailDest = recipientSource.getEmailDestinations();
        }
        if (emailDest == null)
            return;

        if (emailDestinations != null)
            emailDestinations.clear();

        for (EmailDestination emails : (ArrayList<EmailDestination>) emailDest) {
            emailDestinations.add(emails);
        }

        // The table is rebuilt: the DEFAULT_RECIPIENT row comes first when the source has a
        // default e-mail, then each stored destination in source order. DEFAULT_RECIPIENT goes
        // only into the table here, not into emailDestinations.
        emailTableModel.RemoveAllRows();
        if (recipientSource.hasDefaultEmail())
            emailTableModel.AddRow(EmailDestination.DEFAULT_RECIPIENT);

        for (EmailDestination email : (ArrayList<EmailDestination>) emailDestinations) {
            System.out.println(email.getAddress() == null);
            emailTableModel.AddRow(email);

        }

        refreshEmailTable();

    }

    /**
     * Loads the FTP Profile selections in the list used by FTP tab
     */

    public void loadFtpSelections(RecipientSource path) {
        // A null source leaves the chosen list unchanged; otherwise the source's stored profile
        // indexes are loaded.
        if (path == null)
            return;
        loadFtpSelections(path.getFtpProfileIndexes());
    }

    /**
     * Both the chosen list and ftpSelectedProfiles are emptied before the null check, so a null
     * index array leaves no profile chosen.
     */
    private void loadFtpSelections(int[] profileIndexes1) {
        if (ftpListModel != null)
            ftpListModel.clear();

        if (ftpSelectedProfiles != null)
            ftpSelectedProfiles.clear();

        // The profile indexes are looked up in the store. Indexes with no matching profile are
        // dropped without notice, and the survivors are sorted by name before they are listed.
        if (profileIndexes1 == null)
            return;

        // For example, indexes {5, 2, 9} where the store has no profile 9 give two profiles,
        // listed by name.
        ArrayList profiles = new ArrayList();
        FtpProfileStore profileStore = AbstractApplication.GetApplicationStorage().getFtpProfileStore();
        FtpProfile profile;

        for (int i = 0; i < profileIndexes1.length; i++) {
            profile = profileStore.getProfile(profileIndexes1[i]);
            if (profile != null)
                profiles.add(profile);

        }

        Collections.sort(profiles, profileComparator);

        for (Object profiles1 : profiles) {
            addFtpProfile((FtpProfile) profiles1);
        }

    }

    /**
     * Loads the report settings and the FTP selections once and returns the FTP tab panel
     *
     * @return The FTP tab panel
     */

    public JPanel getFtpPanel() {
        // On the first call the insert-file settings come from the source's settings object, and
        // the FTP selections are reloaded from the source. If insert-file is on, this replaces the
        // e-mail body that getPanel loaded with the file's text.
        if (!reportDataLoaded) {
            loadReportSettings(wizard.getRecipientSource().getSettings());
            loadFtpSelections(wizard.getRecipientSource());

            reportDataLoaded = true;
        }
        return ftpTabPanel;
    }

    // getters/setters
    public boolean isChanged() {
        // Only this getter and setChanged touch the flag in this class.
        return changed;
    }

    public void setChanged(boolean c) {
        changed = c;
    }

    /**
     * Reads the field built with the report name panel in the constructor.
     */
    public String getReportTitle() {
        return reportTitleField.getText();
    }

    /**
     * outputPathField exists only after getOutputPanel has built the output panel.
     */
    public String getOutputPath() {
        return outputPathField.getText();
    }

    public boolean isNotifyEmail() {
        return notifyEmailCheckBox.isSelected();
    }

    public boolean isSendOnce() {
        return sendOnceCheckBox.isSelected();
    }

    public boolean isZipEmail() {
        return emailZipCheckBox.isSelected();
    }

    public boolean isInsertFile() {
        return insertFileCheckBox.isSelected();
    }

    public String getFilePath() {
        return filePathField.getText();
    }

    public boolean isDefaultSubject() {
        return defaultSubjectCheckBox.isSelected();
    }

    public String getSubject() {
        return subjectField.getText();
    }

    public String getEmailText() {
        return emailTextArea.getText();
    }

    public boolean isFtpZip() {
        return ftpZipCheckBox.isSelected();
    }

    public boolean isDateIncluded() {
        return dateCheckBox.isSelected();
    }

    public boolean hasDefaultName() {
        return defaultNameCheckBox.isSelected();
    }

    public String getCustomName() {
        return customNameField.getText();
    }

    public TempletizedPathPanel getTemplatePathPanel() {
        return templatePathPanel;
    }

    public boolean isUseTemplatized() {
        return templatePathPanel.GetUseTemplatized();
    }

    /**
     * Before the output panel exists, the stored source value is returned instead of the checkbox
     * state.
     */
    public boolean isUseProjectPath() {
        if (useProjectPathCheckBox != null)
            return useProjectPathCheckBox.isSelected();
        return wizard.getRecipientSource().isUseProjectPath();
    }

    public void setOutputPath(String p) {
        outputPathField.setText(p);
    }

    public void setNotifyEmail(boolean b) {
        notifyEmailCheckBox.setSelected(b);
    }

    public void setNotifyEmailEnabled(boolean b) {
        notifyEmailCheckBox.setEnabled(b);
    }

    public void setSendOnce(boolean b) {
        sendOnceCheckBox.setSelected(b);
    }

    public void setZipEmail(boolean b) {
        emailZipCheckBox.setSelected(b);
    }

    public void setZipEmailEnabled(boolean val) {
        emailZipCheckBox.setEnabled(val);
    }

    public void setFtpZipEnabled(boolean val) {
        ftpZipCheckBox.setEnabled(val);
    }

    public void setDefaultSubject(boolean b) {
        defaultSubjectCheckBox.setSelected(b);
    }

    public void setSubject(String s) {
        subjectField.setText(s);
    }

    public void setEmailText(String s) {
        emailTextArea.setText(s);
    }

    public void setFtpZip(boolean b) {
        ftpZipCheckBox.setSelected(b);
    }


    public void setDateIncluded(boolean b) {
        dateCheckBox.setSelected(b);
    }


    public void setHasDefaultName(boolean b) {
        defaultNameCheckBox.setSelected(b);
    }

    public void setCustomName(String s) {
        customNameField.setText(s);
    }


    public void setUseTemplatized(boolean b) {
        templatePathPanel.SetUseTempletized(b);
    }


    /**
     * Null until a folder is chosen through the select button.
     */
    public String getOutputFolder() {
        return outputFolder;
    }

    // enable controls
    public void setTemplateEnabled(boolean val) {
        // Does nothing while the template panel is null.
        if (templatePathPanel != null)
            templatePathPanel.SetEnabled(val);
    }


    /**
     * The select button is checked for null, but the project path checkbox is not, so this
     * requires the output panel to have been built.
     */
    public void setOutputEnabled(boolean val) {
        if (selectFolderButton != null)
            selectFolderButton.setEnabled(val);

        useProjectPathCheckBox.setEnabled(val);

        setTemplateEnabled(val);
    }

    /**
     * Called after the new folder or project-path flag has been written to the recipient source.
     */
    public abstract void onPathChanged();


    /**
     * Called just before the project's reports save folder is read, so an implementation can
     * refresh it first.
     */
    protected abstract void updateProjectFolder();


    /**
     * Builds the output section: a path field with the select button, then the project-path
     * checkbox, the templated path panel and a glue row, one below the other.
     */
    protected JPanel createOutputPanel() {
        useProjectPathCheckBox = new JCheckBox(Messages.getMessage(resourceBundle, "use.report.project.path"));
        useProjectPathCheckBox.addActionListener(new ProjectPathListener(wizard.getRecipientSource()));

        outputPathField = new JTextField();
        outputPathField.setEditable(false);

        selectFolderButton = new JButton(resourceBundle.getString("button.select") + "...");
        selectFolderButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // With the project path option on, no chooser opens: the project's reports save
                // folder becomes the output folder.
                if (useProjectPathCheckBox.isSelected()) {
                    updateProjectFolder();
                    String projectPath = projectInfo.GetReportsSaveFolder();


                    outputFolder = projectPath;
                    wizard.getRecipientSource().setOutputFolder(outputFolder);
                    onPathChanged();
                } else {
                    // Directory-only chooser parented on the main frame. If no folder is selected,
                    // the previous folder stays.
                    JFileChooser fc = new JFileChooser();
                    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    fc.showOpenDialog(AbstractUserInterface.getMainFrame());

                    File f = fc.getSelectedFile();
                    if (f != null) {
                        String newPath = f.getAbsolutePath();
                        outputFolder = newPath;
                        wizard.getRecipientSource().setOutputFolder(outputFolder);
                        onPathChanged();
                    }
                }
            }
        });

        JPanel outputPanel;
        GridBagConstraints gridBagConstraints = new GridBagConstraints();

        outputPanel = new JPanel(new GridBagLayout());

        JPanel outputRow = createOutputRow();

        gridBagConstraints.gridx = 0;
        // Starting at -1 and incrementing before each add places the first row at 0 and each later
        // component one row lower.
        gridBagConstraints.gridy = -1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        double weightx = gridBagConstraints.weightx;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.gridy++;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        outputPanel.add(outputRow, gridBagConstraints);

        gridBagConstraints.weightx = weightx;

        // The checkbox is indented 25 pixels, the same as the output row, so the two line up.
        if (useProjectPathCheckBox != null) {
            useProjectPathCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 25, 0, 0));
            gridBagConstraints.gridy++;
            outputPanel.add(useProjectPathCheckBox, gridBagConstraints);
        }

        gridBagConstraints.gridy++;
        outputPanel.add(templatePathPanel, gridBagConstraints);

        gridBagConstraints.gridy++;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        outputPanel.add(Box.createGlue(), gridBagConstraints);

        return outputPanel;
    }

    /**
     * The field takes the centre and stretches, and the button sits to its right. The 25-pixel
     * left indent matches the project-path checkbox.
     */
    protected JPanel createOutputRow() {
        JPanel row = new JPanel(new BorderLayout(5, 0));

        row.add(outputPathField, BorderLayout.CENTER);
        row.add(selectFolderButton, BorderLayout.EAST);

        row.setBorder(BorderFactory.createEmptyBorder(0, 25, 3, 0));

        return row;
    }


    /**
     * Only the panel's direct children are switched, not components nested inside them. A titled
     * border has its title drawn grey when disabled and black when enabled.
     */
    protected void setPanelEnabled(JPanel panel, boolean flag) {
        Component messelements[] = panel.getComponents();

        Border b = panel.getBorder();
        Color c = Color.GRAY;
        if (flag) {
            c = Color.BLACK;
        }
        if (TitledBorder.class.isInstance(b))
            ((TitledBorder) b).setTitleColor(c);
        panel.repaint();

        for (int i = 0; i < messelements.length; i++) {
            messelements[i].setEnabled(flag);
        }
    }

    /**
     * Matches by AddressBookEntry.equals against each destination's address, skipping the default
     * recipient, whose address is null. A null list gives false.
     */
    private boolean containsAddress(AddressBookEntry e) {
        if (emailDestinations == null)
            return false;

        for (EmailDestination email : (ArrayList<EmailDestination>) emailDestinations) {
            if (email.getAddress() != null && email.getAddress().equals(e))
                return true;
        }

        return false;
    }

    /**
     * Add Email Action
     */
    private class AddEmailAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            // Handles a multiple selection. The null placeholder turns on the source's
            // default-email flag and adds its row, but only if the flag was off, so it is added at
            // most once. Other entries are added as TO recipients unless they are already present.
            Object[] emails = addressList.getSelectedValues();

            for (int i = 0; i < emails.length; i++) {
                if (emails[i] == null) {
                    if (!wizard.getRecipientSource().hasDefaultEmail()) {
                        wizard.getRecipientSource().setDefaultEmail(true);
                        addNewEmailRow();
                    }

                } else {
                    AddressBookEntry emailDestination = (AddressBookEntry) emails[i];
                    if (!containsAddress(emailDestination))
                        addAddressEmail(emailDestination);
                }
            }
        }
    }

    /**
     * Remove Email Action
     */
    private class RemoveEmailAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            // Rows are collected first and then removed as objects, because removing by index
            // would shift the rows still to be removed: removing row 1 of selected rows 1 and 2
            // would move the old row 2 to index 1.
            int[] ids = emailTable.getSelectedRows();
            ArrayList sel = new ArrayList();
            for (int i = 0; i < ids.length; i++) {
                sel.add(emailTableModel.GetRow(ids[i]));
            }

            Object o = null;
            // Each row is removed from both the table and the local list. Removing the default row
            // also clears the source's default-email flag.
            for (int i = 0; i < sel.size(); i++) {
                o = sel.get(i);
                emailTableModel.RemoveRow(o);

                if (o == EmailDestination.DEFAULT_RECIPIENT) {
                    wizard.getRecipientSource().setDefaultEmail(false);
                }
                emailDestinations.remove(o);
            }

            refreshEmailTable();
            // ">" stays enabled while any row is left, even if none is selected.
            removeEmailButton.setEnabled(!(emailTableModel.getRowCount() == 0));

        }
    }

    /**
     * Adds the default recipient to the table and to the local list, unlike loadEmailDestinations,
     * which puts it only in the table.
     */
    private void addNewEmailRow() {
        emailTableModel.AddRow(EmailDestination.DEFAULT_RECIPIENT);
        if (emailDestinations == null)
            emailDestinations = new ArrayList();
        emailDestinations.add(EmailDestination.DEFAULT_RECIPIENT);
        refreshEmailTable();
    }

    /**
     * New destinations always start as TO recipients. The type can then be changed in column 0.
     */
    private void addAddressEmail(AddressBookEntry entry) {
        EmailDestination email = new EmailDestination(entry, Message.RecipientType.TO.toString());
        emailTableModel.AddRow(email);
        if (emailDestinations == null)
            emailDestinations = new ArrayList();
        emailDestinations.add(email);
        refreshEmailTable();
    }

    /**
     * Profiles match when their toString values are equal ignoring case, not by identity. A null
     * list gives false.
     */
    private boolean containsFtpProfile(FtpProfile p) {
        if (ftpSelectedProfiles == null)
            return false;

        for (FtpProfile b : (ArrayList<FtpProfile>) ftpSelectedProfiles) {
            if (b.toString().compareToIgnoreCase(p.toString()) == 0)
                return true;
        }

        return false;
    }

    /**
     * Keeps the chosen list and ftpSelectedProfiles in step; ftpSelectedProfiles is created on
     * first use.
     */
    private void addFtpProfile(FtpProfile p) {
        ftpListModel.addElement(p);
        if (ftpSelectedProfiles == null)
            ftpSelectedProfiles = new ArrayList();
        ftpSelectedProfiles.add(p);
    }

    /**
     * Returns one store index per chosen profile, in list order, with -1 for a null element. For
     * example, a list of A with index 3 and B with index 7 gives {3, 7}.
     */
    public int[] getFtpProfileIndexes() {
        int size = ftpListModel.getSize();

        int[] indexes = new int[size];

        for (int i = 0; i < size; i++) {
            FtpProfile p = (FtpProfile) ftpListModel.elementAt(i);
            if (p == null)
                indexes[i] = -1;
            else
                indexes[i] = p.getIndex();
        }

        return indexes;
    }

    /**
     * Called when the default name or the date option of the report name changes
     */
    protected abstract void onNameOptionsChanged();

    /**
     * Grid: row 0 holds the title label, field and description button; row 1 the custom name label
     * and field; row 2 the default-name and date checkboxes. Both checkboxes report changes
     * through onNameOptionsChanged.
     */
    private JPanel createReportNamePanel() {
        GridBagConstraints gbc = new GridBagConstraints();
        customNameField = new JTextField();
        JLabel customNameLabel = new JLabel(Messages.getMessage(resourceBundle, "customreport.customname"));
        defaultNameCheckBox = new JCheckBox(Messages.getMessage(resourceBundle, "customreport.hasdefaultname"));
        dateCheckBox = new JCheckBox(Messages.getMessage(resourceBundle, "customreport.hasdate"));
        JLabel titleLabel = new JLabel(Messages.getMessage(AbstractApplication.GetResourceBundle(),
                "report.title.lbl"));
        reportTitleField = new JTextField();
        JPanel panel = new JPanel(new GridBagLayout());

        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.insets = new Insets(3, 5, 3, 5);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        panel.add(titleLabel, gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(reportTitleField, gbc);

        gbc.gridy++;
        gbc.gridx = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        panel.add(customNameLabel, gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(customNameField, gbc);

        gbc.gridy++;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridwidth = 1;
        gbc.gridx = 1;
        panel.add(createNameOptionsPanel(), gbc);

        double weightx = gbc.weightx;
        gbc.weightx = 1;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(Box.createGlue(), gbc);
        gbc.weightx = weightx;

        // Only the last assignments count: the description button goes to column 2 of row 0,
        // beside the title field, and does not stretch.
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 2;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.NONE;

        JButton descriptionButton = new JButton(Messages.getMessage(resourceBundle, "event.description") + "...");
        descriptionButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The wizard window is cast to JDialog, so it must be one. The dialog starts with
                // the description stored in the source, and OK writes the text back there;
                // reportDescription is not touched.
                JDialog parent = (JDialog) wizard.getDialog().getWindow();
                ReportDescriptionDialog dialog = new ReportDescriptionDialog(parent);
                dialog.SetReportDescrText(wizard.getRecipientSource().getReportDescription());
                dialog.Show();
            }
        });
        panel.add(descriptionButton, gbc);

        // One listener serves both checkboxes, so either change runs the same callback.
        ActionListener nameOptionsListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onNameOptionsChanged();
            }
        };
        defaultNameCheckBox.addActionListener(nameOptionsListener);
        dateCheckBox.addActionListener(nameOptionsListener);

        panel.setBorder(BorderFactory.createTitledBorder(Messages.getMessage(AbstractApplication.GetResourceBundle(),
                "rep.desc")));
        return panel;
    }

    /**
     * Default name and date check boxes of the report name panel
     */
    private JPanel createNameOptionsPanel() {
        // Must run after createReportNamePanel has created both checkboxes. Their borders are
        // removed so they line up with the fields above.
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 0, 0, 5);

        defaultNameCheckBox.setBorder(BorderFactory.createEmptyBorder());
        dateCheckBox.setBorder(BorderFactory.createEmptyBorder());
        panel.add(defaultNameCheckBox, gbc);
        gbc.gridx++;
        panel.add(dateCheckBox, gbc);

        panel.setBorder(BorderFactory.createEmptyBorder());
        return panel;
    }

    /**
     * Read from the table model, so the result includes the DEFAULT_RECIPIENT row when present and
     * follows table order. A new list is made each call.
     */
    public ArrayList getEmailDestinations() {
        ArrayList destinations = new ArrayList();
        int rowCount = emailTableModel.getRowCount();
        for (int i = 0; i < rowCount; i++) {
            destinations.add((EmailDestination) emailTableModel.GetRow(i));
        }
        return destinations;
    }

    /**
     * Counts table rows, including the default recipient row.
     */
    public int getEmailDestinationCount() {
        return emailTableModel.getRowCount();
    }

    /**
     * Counts chosen profiles, not available ones.
     */
    public int getFtpProfileCount() {
        return ftpListModel.size();
    }


    /**
     * Table model over a list of EmailDestination. Column 0 shows and edits the recipient type;
     * column 1 shows the address, or the e-mail tab message when the address is null. Listeners
     * are held in its own list and the row methods raise no events, so the panel pushes updates
     * through refreshEmailTable.
     */
    static class EmailDestTableModel extends AbstractTableModel {

        /**
         * Both names are empty, so the columns have no titles.
         */
        private final String[] mColumnsNames = new String[]{"", ""};

        //EmailDestination objects
        private ArrayList mData;

        private EventListenerList mListenerList = new EventListenerList();

        public EmailDestTableModel() {
            mData = new ArrayList();
        }

        public int getColumnCount() {
            return mColumnsNames.length;
        }

        public int getRowCount() {
            return mData.size();
        }

        public boolean isCellEditable(int row, int col) {
            return col == 0; //only TYPE column is editable
        }

        public Class getColumnClass(int col) {
            return String.class;
        }

        /**
         * Any column beyond 1 gives null.
         */
        public Object getValueAt(int row, int col) {
            EmailDestination email = (EmailDestination) mData.get(row);

            switch (col) {
                case 0:
                    return email.getType().toString();
                case 1:
                    if (email.getAddress() == null)
                        return Messages.getMessage("client.email.tab");
                    else
                        return email.getAddress().toString();
            }

            return null;
        }

        /**
         * Only column 0 is stored, as the toString of the value chosen in the combo editor.
         */
        public void setValueAt(Object value, int row, int col) {
            EmailDestination email = (EmailDestination) mData.get(row);
            if (col == 0) {
                email.setType(value.toString());
            }

        }

        public String getColumnName(int index) {
            return mColumnsNames[index];
        }

        public void addTableModelListener(TableModelListener l) {
            mListenerList.add(TableModelListener.class, l);
        }

        public void removeTableModelListener(TableModelListener l) {
            mListenerList.remove(TableModelListener.class, l);
        }

        public TableModelListener[] getTableModelListeners() {
            TableModelListener[] result = (TableModelListener[]) (TableModelListener[]) mListenerList
                    .getListeners(TableModelListener.class);
            return result;
        }

        /**
         * An out-of-range index gives null instead of an exception. EmailTableMouseListener relies
         * on this when no row is selected, since getSelectedRow is then -1.
         */
        public Object RemoveRow(int rowIndex) {
            try {
                return mData.remove(rowIndex);
            } catch (IndexOutOfBoundsException e) {
                return null;
            }
        }

        /**
         * Removes the first element equal to the given row; a row that is not present changes
         * nothing.
         */
        public void RemoveRow(Object row) {
            mData.remove(row);
        }

        public void AddRow(EmailDestination row) {
            mData.add(row);
        }

        public void RemoveAllRows() {
            mData.clear();
        }

        /**
         * An out-of-range index gives null instead of an exception.
         */
        public Object GetRow(int rowIndex) {
            try {
                return mData.get(rowIndex);
            } catch (IndexOutOfBoundsException e) {
                return null;
            }
        }
    }

    /**
     * Add Action of the add/remove buttons from the FTP list
     */
    private class AddFtpAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            // Each selected profile is added unless containsFtpProfile finds one with the same
            // name, so repeated adds make no duplicates.
            Object[] sel = ftpProfilesList.getSelectedValues();

            FtpProfile p;
            for (int i = 0; i < sel.length; i++) {
                p = (FtpProfile) sel[i];
                if (!containsFtpProfile(p))
                    addFtpProfile(p);
            }
        }
    }

    /**
     * Remove Action of the add/remove button
     */
    private class RemoveFtpAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            // ftpSelectedProfiles is non-null whenever the list has elements, because
            // addFtpProfile creates it before adding the first one.
            Object[] sel = ftpList.getSelectedValues();
            for (int i = 0; i < sel.length; i++) {
                ftpListModel.removeElement(sel[i]);
                ftpSelectedProfiles.remove(sel[i]);
            }
        }
    }

    /**
     * dialog to display a text area used for the description of the report (usually)
     */

    class ReportDescriptionDialog extends EscapeDialog {

        /**
         * Edited text is stored in the recipient source only when OK is pressed.
         */
        private JTextArea mReportDescrText;

        public ReportDescriptionDialog(JDialog parent) {
            super(parent, Messages.getMessage(resourceBundle, "rep.desc"), true);
            BuildUI();
        }

        /**
         * pack is followed by a fixed 300x160 size, so the set size wins over the packed one.
         */
        public void Show() {
            pack();
            setSize(300, 160);
            setLocationRelativeTo(getParent());
            setVisible(true);
        }

        /**
         * Null and the literal text "null", in any case, are ignored, leaving the area empty in a
         * new dialog.
         */
        public void SetReportDescrText(String text) {
            if (text != null && !text.equalsIgnoreCase("null"))
                mReportDescrText.setText(text);
        }

        public String GetReportDescrText() {
            return mReportDescrText.getText();
        }

        private void BuildUI() {
            JPanel pane = (JPanel) getContentPane();
            pane.setLayout(new GridBagLayout());

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridy = 0;
            gbc.gridx = 0;
            gbc.insets = new Insets(4, 4, 4, 4);
            gbc.fill = GridBagConstraints.BOTH;
            gbc.weightx = 2;
            gbc.weighty = 2;

            // Wrapping keeps long descriptions inside the narrow dialog without horizontal
            // scrolling.
            mReportDescrText = new JTextArea(4, 4);
            mReportDescrText.setLineWrap(true);
            CustomScrollPane scroll = new CustomScrollPane(mReportDescrText);
            scroll.setBorder(BorderFactory.createLoweredBevelBorder());
            pane.add(scroll, gbc);

            JPanel buttonsPane = new JPanel();
            GridBagConstraints gbc1 = new GridBagConstraints();
            gbc1.gridy = 1;
            gbc1.insets = new Insets(4, 4, 4, 4);
            gbc1.anchor = GridBagConstraints.SOUTH;
            pane.add(buttonsPane, gbc1);

            JButton okButton = new JButton(Messages.getMessage(resourceBundle, "button.ok"));
            // OK hides the dialog and then saves the text; cancel only hides it, so nothing is
            // saved.
            okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setVisible(false);
                    wizard.getRecipientSource().setReportDescription(mReportDescrText.getText());
                }
            });
            buttonsPane.add(okButton);
            JButton cancelButton = new JButton(Messages.getMessage(resourceBundle, "button.cancel"));
            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setVisible(false);
                }
            });
            buttonsPane.add(cancelButton);
        }
    }


    /**
     * Writes the project-path checkbox state to the recipient source it was given, then calls
     * onPathChanged.
     */
    class ProjectPathListener implements ActionListener {

        private RecipientSource recipientSource;

        /**
         * The source is the one the wizard held when the output panel was built.
         */
        public ProjectPathListener(RecipientSource recipientSource) {
            super();
            this.recipientSource = recipientSource;
        }

        public void actionPerformed(ActionEvent e) {
            boolean isSelected = useProjectPathCheckBox.isSelected();
            recipientSource.setUseProjectPath(isSelected);
            onPathChanged();

        }
    }

    /**
     * Opens the address book dialog, then reloads the list and drops destinations whose e-mail is
     * no longer in the book.
     */
    private class AddressBookAction extends AbstractAction {

        AddressBookAction() {
            putValue(SHORT_DESCRIPTION, Messages.getMessage(resourceBundle, "addressbook.button"));
        }

        public void actionPerformed(ActionEvent e) {
            AddressBookDialog abdialog = new AddressBookDialog(AbstractUserInterface.getHelpDialog());
            abdialog.showDialog(AbstractUserInterface.getMainFrame());

            // The address book is reloaded first, so the pruning below compares against the
            // entries as edited in the dialog. The table keeps its current rows, minus those whose
            // address is no longer in the address book.
            loadAddressBook();
            // The source's stored list is pruned first, then the table and the local list.
            UpdateReportTemplateEmails(wizard.getRecipientSource());
            removeStaleTableRows();

        }

        /**
         * remove table rows whose e-mail is no longer in the address book
         */
        private void removeStaleTableRows() {
            // Iterates over a copy taken from the table, so removing rows from the model does not
            // disturb the loop. Rows with a null address, the default recipient, are kept.
            ArrayList rows = getEmailDestinations();
            for (Object row : rows) {
                AddressBookEntry dAddr = ((EmailDestination) row).getAddress();
                if (dAddr == null)
                    continue;
                boolean exists = false;
                // E-mails are compared ignoring case, and the null placeholder is skipped. For
                // example, a row for "A@x" survives while the book still holds "a@x".
                for (int i = 0; i < addressListModel.getSize() && !exists; i++) {
                    AddressBookEntry addr = (AddressBookEntry) addressListModel.get(i);
                    exists = addr != null && addr.getEmail() != null
                            && addr.getEmail().equalsIgnoreCase(dAddr.getEmail());
                }
                if (!exists) {
                    emailTableModel.RemoveRow(row);
                    if (emailDestinations != null)
                        emailDestinations.remove(row);
                }
            }
            refreshEmailTable();
        }

        /**
         * remove inexistent emails from current report template
         */
        private void UpdateReportTemplateEmails(RecipientSource recipientSource) {
            // Works on the list object the source returns, removing in place the destinations
            // whose e-mail no longer matches any address book entry, ignoring case.
            ArrayList emailDestinations = recipientSource.getEmailDestinations();

            if (emailDestinations == null)
                return;
            int addressListSize = addressListModel.getSize();
            if (addressListSize == 0) {
                emailDestinations.clear();
                return;
            }

            int emailDestinationsSize = emailDestinations.size();
            ArrayList toDelete = null;
            AddressBookEntry addr, dAddr;
            String email, emailInList;
            int i;
            boolean exists;
            // Addresses to drop are only collected here, because removing from the list during
            // this for-each would break the iteration.
            for (EmailDestination destination : (ArrayList<EmailDestination>) emailDestinations) {
                dAddr = destination.getAddress();
                if (dAddr == null)
                    continue;
                email = dAddr.getEmail();
                exists = false;
                for (i = 0; i < addressListSize && !exists; i++) {
                    addr = (AddressBookEntry) addressListModel.get(i);
                    if (addr != null) {
                        emailInList = addr.getEmail();
                        if (emailInList != null)
                            exists = emailInList.equalsIgnoreCase(email);
                    }
                }
                if (!exists) {
                    if (toDelete == null)
                        toDelete = new ArrayList();
                    toDelete.add(dAddr);
                }
            }
            if (toDelete == null)
                return;

            AddressBookEntry delAddress;
            // For each collected address, the first destination with the same e-mail, ignoring
            // case, is removed by index. For example, destinations "a@x" and "b@y" with only "B@Y"
            // in the book leave just "b@y".
            for (Object aToDelete : toDelete) {
                delAddress = (AddressBookEntry) aToDelete;
                if (delAddress == null)
                    continue;
                int index = -1;
                String eMail;
                emailDestinationsSize = emailDestinations.size();
                for (i = 0; i < emailDestinationsSize && index == -1; i++) {
                    dAddr = ((EmailDestination) emailDestinations.get(i)).getAddress();
                    if (dAddr == null)
                        continue;
                    eMail = dAddr.getEmail();

                    if (delAddress.getEmail().equalsIgnoreCase(eMail))
                        index = i;
                }

                if (index != -1)
                    emailDestinations.remove(index);

            }

        }
    }

    private class FtpBookAction extends AbstractAction {

        /**
         * The button's tooltip text comes from the resource bundle.
         */
        FtpBookAction() {
            putValue(SHORT_DESCRIPTION, Messages.getMessage(resourceBundle, "ftpbook.button"));
        }

        public void actionPerformed(ActionEvent e) {
            FtpProfilesBookDialog dialog = new FtpProfilesBookDialog(AbstractUserInterface.getHelpDialog());
            dialog.createDialog(AbstractUserInterface.getMainFrame());
            // The chosen indexes are captured before the reloads, because loadFtpSelections
            // empties the chosen list before refilling it.
            int[] indexes = getFtpProfileIndexes();
            loadFtpProfiles();
            // After the FTP book dialog closes, both lists are rebuilt from the store and the
            // current selections, so profiles edited in the dialog show up.
            loadFtpSelections(indexes);

        }
    }


    /**
     * Orders profiles by name ignoring case. Both arguments must be FtpProfile, or the cast fails.
     */
    static class ProfileNameComparator implements Comparator {

        public int compare(Object o1, Object o2) {
            FtpProfile b1 = (FtpProfile) o1;
            FtpProfile b2 = (FtpProfile) o2;

            return b1.getName().compareToIgnoreCase(b2.getName());
        }
    }

    private class EmailTableMouseListener extends MouseAdapter {
        /**
         * A double click on the address column removes the selected row. getSelectedColumn returns
         * a view index, so model column 1 is converted to its view position before comparing.
         */
        public void mousePressed(MouseEvent e) {
            if (emailTable.getRowCount() == 0)
                return;

            // With no selected row, RemoveRow(-1) returns null and the removals and default check
            // that follow change nothing.
            if (emailTable.getSelectedColumn() == emailTable.convertColumnIndexToView(1) && e.getClickCount() > 1) //Name column is selected
            {
                int ind = emailTable.getSelectedRow();
                Object o = emailTableModel.RemoveRow(ind);
                emailDestinations.remove(o);

                if (o == EmailDestination.DEFAULT_RECIPIENT) {
                    wizard.getRecipientSource().setDefaultEmail(false);
                }
                refreshEmailTable();
                removeEmailButton.setEnabled(!(emailTableModel.getRowCount() == 0));

            }

        }
    }

    private class FtpListMouseListener extends MouseAdapter {
        public void mousePressed(MouseEvent e) {
            // A double click removes the selected chosen profile from both the list and
            // ftpSelectedProfiles.
            if (e.getClickCount() > 1) {
                Object sel = ftpList.getSelectedValue();

                if (sel != null) {
                    ftpListModel.removeElement(sel);
                    ftpSelectedProfiles.remove(sel);
                }

            }
        }
    }

    private class AddressBookMouseListener extends MouseAdapter {
        public void mousePressed(MouseEvent e) {
            // Does the same as the "<" button for one entry: the placeholder turns on the default
            // recipient once, and other entries are added as TO unless already present.
            if (e.getClickCount() > 1) {
                AddressBookEntry email = (AddressBookEntry) addressList.getSelectedValue();
                if (email == null) {
                    if (!wizard.getRecipientSource().hasDefaultEmail()) {
                        wizard.getRecipientSource().setDefaultEmail(true);
                        addNewEmailRow();
                    }
                } else {
                    if (!containsAddress(email))
                        addAddressEmail(email);
                }
            }
        }
    }

    private class FtpProfilesMouseListener extends MouseAdapter {
        public void mousePressed(MouseEvent e) {
            // A double click adds the selected available profile unless one with the same name is
            // already chosen.
            if (e.getClickCount() > 1) {
                FtpProfile sel = (FtpProfile) ftpProfilesList.getSelectedValue();
                if (sel != null) {
                    if (!containsFtpProfile(sel))
                        addFtpProfile(sel);
                }

            }
        }
    }


}
