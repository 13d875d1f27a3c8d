/*
 * Builds the destination part of a report wizard: an email panel with a recipients table, an
 * address book list, subject and message text, an FTP panel that moves profiles between an
 * available list and a chosen list, a report name and options panel, and a path panel built on
 * first request. The constructor builds every panel except the path panel, in an order where later
 * builders rely on fields set by earlier ones. Preferences from the wizard's
 * AbstractReportTemplate are copied into the widgets on the first showPanel or getFtpPanel call,
 * and the getters read the widget state back. Chosen recipients and FTP profiles live both in
 * Swing models and in the parallel lists emailEntries and ftpEntries. A null FTP entry or a
 * Recipient.DEFAULT row stands for the project's client FTPs or emails, and adding or removing one
 * sets or clears the matching flag in the preferences.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.project.AbstractProject;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.ui.util.ThreeColumnLayout;
import com.evdevel.ui.wizard.ReportWizardBase;
import com.evdevel.ui.wizard.TempletizedPathPanel;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.FileUtils;
import com.evdevel.util.FtpSettings;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;
import com.evdevel.util.ReportHtmlHelper;
import com.evdevel.util.address.MailAddress;
import com.evdevel.util.address.AddressBook;
import com.evdevel.util.ftp.FtpBook;
import com.evdevel.util.mail.Recipient;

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
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;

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
 * Subclasses supply the profile and format panels, make sure the project is saved before its
 * reports folder is read, and react to a new report path; everything else is wired here.
 */
public abstract class AbstractDestinationPanel {
    /**
     * Set by the first showPanel call, so email preferences are copied into the widgets only once
     * and later calls keep what the user typed.
     */
    private boolean initialized = false;
    /**
     * Plays the same role as initialized, for getFtpPanel and the FTP preferences.
     */
    private boolean profilesLoaded = false;
    private JPanel emailPanel;
    private JPanel ftpPanel;
    protected JPanel reportNamePanel;
    protected JPanel reportOptionsPanel;
    protected JPanel pathPanel;
    protected ReportWizardBase wizardContext;
    protected JTextArea emailTextArea;
    protected JLabel emailsLabel;
    protected JList addressBookList;
    protected DefaultListModel addressBookModel;
    protected JLabel profilesLabel;
    protected JCheckBox notifyEmailCheckBox;
    protected TempletizedPathPanel templatePathPanel;
    protected JCheckBox useProjectPathCheckBox;
    /**
     * Used by showPanel as the email text when the stored text is null or empty; getReportsFolder
     * turns null into an empty string.
     */
    protected String defaultReportsFolder;
    protected JButton ftpBookButton;
    protected JCheckBox ftpZipCheckBox;
    protected JLabel ftpListLabel;
    protected JLabel ftpProfilesLabel;
    protected DefaultListModel ftpListModel;
    protected JList ftpList;
    protected JLabel customNameLabel;
    protected JTextField customNameField;
    protected JPanel optionsPanel;
    protected JTextField reportTitleField;
    protected JCheckBox hasDefaultNameCheckBox;
    protected JCheckBox hasDateCheckBox;
    protected JCheckBox hasTimeCheckBox;
    protected JCheckBox appendProjectCheckBox;
    protected JButton addFtpButton;
    protected JButton removeFtpButton;
    protected DefaultListModel ftpProfilesModel;
    protected NameComparator nameComparator;
    protected JList ftpProfilesList;
    protected JCheckBox zipCheckBox;
    protected JCheckBox sendOnceCheckBox;
    protected JCheckBox extraCheckBox;
    protected JButton selectFolderButton;
    protected JTextField reportsFolderField;
    /**
     * Holds the last folder chosen with the select button, or the project's reports folder when
     * the project path box is ticked; it stays null until one of those happens.
     */
    protected String selectedReportsFolder;
    protected JPanel emptyPanel;
    protected JPanel buttonPanel;
    protected JPanel unusedProfilesPanel;
    protected JTabbedPane tabbedPane;
    protected JCheckBox defaultSubjectCheckBox;
    protected JCheckBox subjectProjectCheckBox;
    protected JTextField subjectField;
    protected JLabel subjectLabel;
    protected JTable emailTable;
    protected EmailDestTableModel emailTableModel;
    protected JButton addEmailButton;
    protected JButton removeEmailButton;
    /**
     * Recipients added by the user or loaded from the template, kept next to the table rows. A
     * Recipient.DEFAULT row loaded from the preferences goes only into the table, so this list can
     * be shorter than the table.
     */
    protected ArrayList emailEntries;
    protected ResourceBundle resources = AbstractApplication.getResourceBundle();
    protected JCheckBox insertFileCheckBox;
    protected JTextField insertFileField;
    protected JButton browseFileButton;
    /**
     * Mirrors ftpListModel in the same order, including a null element for the project's client
     * FTPs. It is created lazily by addFtpEntry.
     */
    protected ArrayList ftpEntries;
    protected AbstractProject project;
    protected AbstractUserInterface userInterface;
    /**
     * Only changed through setChanged; nothing in this class sets it on its own.
     */
    protected boolean changed;
    protected static final String COLUMN_WIDTH_PREF = "AddressBook.ColumnWidth";
    protected static final String ADDRESS_BOOK_COLUMNS[] = {
        "addressbook.firstname", "addressbook.lastname", "addressbook.email", "addressbook.company"
    };
    protected static final Class ADDRESS_BOOK_COLUMN_CLASSES[] = {
        java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.String.class
    };
    /**
     * Both counts are assigned in the static block near the end of the class: 4 and 8 for the four
     * address book columns.
     */
    protected static final int COLUMN_COUNT;
    protected static final int DOUBLE_COLUMN_COUNT;
    protected static final int EMAIL_COLUMN = 3;
    protected static final String SORT_BY_COLUMN_PREF = "AddressBook.SortByColumn";
    /**
     * Used as the fallback when the address book has no stored sort column preference.
     */
    protected int defaultSortColumn;
    protected int profileIndices[];

    /**
     * The call order matters. createEmailPanel needs resources, createFtpPanel sets nameComparator
     * before it sorts, the path template panel receives this half-built instance, and
     * createReportNamePanel must run before createReportOptions because it creates customNameField
     * and the four name check boxes that createReportOptions lays out.
     */
    public AbstractDestinationPanel(AbstractProject project, AbstractUserInterface userInterface, ReportWizardBase wizardContext) {
        // Every term is multiplied by 0 or is 0, so the default sort column is 0.
        defaultSortColumn = 0 * DOUBLE_COLUMN_COUNT * DOUBLE_COLUMN_COUNT + 0 * DOUBLE_COLUMN_COUNT + 0;
        this.wizardContext = wizardContext;
        this.project = project;
        this.userInterface = userInterface;
        resources = AbstractApplication.getResourceBundle();
        emailPanel = createEmailPanel();
        ftpPanel = createFtpPanel();
        templatePathPanel = new TempletizedPathPanel(this.wizardContext, this.wizardContext.getPreferences(), this);
        reportNamePanel = createReportNamePanel();
        reportOptionsPanel = createReportOptions();
    }

    public boolean isValid() {
        return true;
    }

    /**
     * The path panel is built on the first call and cached. The custom file name is copied from
     * the preferences only at that first build, after createPathPanel, because customNameField
     * already exists from the constructor.
     */
    public JPanel getPathPanel() {
        if (pathPanel != null) {
            return pathPanel;
        }
        pathPanel = createPathPanel();
        setCustomName(wizardContext.getPreferences().getCustomFileName());
        return pathPanel;
    }

    public abstract JPanel createProfilePanel();

    public abstract JPanel createFormatPanel();

    /**
     * Builds the strip above the tabs: the address book button with its label and the notify check
     * box on the left, and the zip and send-once check boxes on the right. These check boxes are
     * created here, so setRecipientsEnabled and the getters depend on this method having run.
     */
    private JPanel createRecipientHeader() {
        JPanel mainPanel = new JPanel(new GridBagLayout());
        GridBagConstraints c2 = new GridBagConstraints();
        JPanel mainPanel2 = new JPanel(new GridBagLayout());
        JPanel emailPnl = new JPanel(new GridBagLayout());
        GridBagConstraints _c = new GridBagConstraints();
        _c.gridy = 0;
        _c.gridx = 0;
        _c.fill = GridBagConstraints.NONE;
        _c.anchor = GridBagConstraints.WEST;
        mainPanel2.add(emailPnl, _c);
        GridBagConstraints c1 = new GridBagConstraints();
        c1.gridy = 0;
        c1.gridx = 0;
        c1.anchor = GridBagConstraints.WEST;
        URL imagePath = ClassLoader.getSystemResource("com/evdevel/ui/images/addressbook16.png");
        ImageIcon icon = new ImageIcon(imagePath);
        JButton addressBookButton = new JButton(new AddressBookAction());
        addressBookButton.setIcon(icon);
        // On Windows the icon button is pinned to 24 by 22 pixels through every size setter, so
        // the layout cannot stretch it.
        if (OsDetector.isWindows()) {
            addressBookButton.setMinimumSize(new Dimension(24, 22));
            addressBookButton.setMaximumSize(new Dimension(24, 22));
            addressBookButton.setPreferredSize(new Dimension(24, 22));
            addressBookButton.setSize(new Dimension(24, 22));
        }
        JPanel addressBookPanel = new JPanel(new FlowLayout());
        addressBookPanel.add(new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "addressbook.dialog.title")));
        addressBookPanel.add(addressBookButton);
        emailPnl.add(addressBookPanel, c1);
        c1.gridy = 1;
        notifyEmailCheckBox = new JCheckBox(LocalizedStrings.getString(resources, "emails.notifyemail"));
        emailPnl.add(notifyEmailCheckBox, c1);
        GridBagConstraints c4 = new GridBagConstraints();
        c4.gridx = 2;
        c4.anchor = GridBagConstraints.EAST;
        c4.gridwidth = 2;
        c4.weightx = 2D;
        JPanel checkBoxPanel = new JPanel(new GridBagLayout());
        checkBoxPanel.setBorder(BorderFactory.createEmptyBorder());
        mainPanel2.add(checkBoxPanel, c4);
        GridBagConstraints c5 = new GridBagConstraints();
        c5.gridy = 0;
        c5.gridx = 0;
        c5.anchor = GridBagConstraints.WEST;
        zipCheckBox = new JCheckBox(LocalizedStrings.getString(resources, "emails.zip"));
        zipCheckBox.setFocusable(false);
        checkBoxPanel.add(zipCheckBox, c5);
        c5.gridy = 1;
        sendOnceCheckBox = new JCheckBox(LocalizedStrings.getString(resources, "emails.sendonce"));
        sendOnceCheckBox.setFocusable(false);
        checkBoxPanel.add(sendOnceCheckBox, c5);
        c2.gridx = 0;
        c2.gridy = 0;
        c2.gridheight = 1;
        c2.weightx = 2D;
        c2.weighty = 0.0D;
        c2.anchor = GridBagConstraints.CENTER;
        c2.insets = new Insets(0, 2, 0, 2);
        c2.fill = GridBagConstraints.HORIZONTAL;
        c2.gridy = 1;
        c2.gridwidth = 2;
        mainPanel.add(mainPanel2, c2);
        return mainPanel;
    }

    /**
     * Both tabs are built before the refresh calls. The email tab creates addressBookModel and
     * emailTableModel, and the settings tab creates emailTextArea, so filling the models earlier
     * would hit null fields.
     */
    private JTabbedPane createTabs() {
        tabbedPane = new JTabbedPane();
        JPanel emailTab = createEmailTab();
        tabbedPane.add(LocalizedStrings.getString(resources, "email.address"), emailTab);
        JPanel subjectPanel = createSubjectPanel();
        tabbedPane.add(LocalizedStrings.getString(resources, "email.settings.tab"), subjectPanel);
        refreshAddressBook();
        refreshEmailEntries();
        return tabbedPane;
    }

    protected JPanel createEmailPanel() {
        JPanel mainPanel = new JPanel(new BorderLayout());
        JPanel rowOne = createRecipientHeader();
        mainPanel.add(rowOne, BorderLayout.NORTH);
        JTabbedPane rowTwo = createTabs();
        mainPanel.add(rowTwo, BorderLayout.CENTER);
        return mainPanel;
    }

    /**
     * Lays out a subject row with a label, a field and two check boxes above the email text panel.
     * Ticking the default subject box disables the subject label and field, and unticking it
     * enables them.
     */
    protected JPanel createSubjectPanel() {
        JPanel mainPanel = new JPanel(new BorderLayout());
        GridBagConstraints _c = new GridBagConstraints();
        JPanel subjectPanel = new JPanel(new GridBagLayout());
        subjectPanel.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(resources, "email.subject")));
        defaultSubjectCheckBox = new JCheckBox(LocalizedStrings.getString(resources, "default.email.subject"));
        subjectProjectCheckBox = new JCheckBox(LocalizedStrings.getString(resources, "email.subject.project"));
        defaultSubjectCheckBox.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                boolean result = !defaultSubjectCheckBox.isSelected();
                setSubjectEnabled(result);
            }
        });
        _c.gridy = 0;
        _c.gridx = 0;
        _c.insets = new Insets(0, 0, 0, 0);
        _c.anchor = GridBagConstraints.WEST;
        _c.weightx = 1.0D;
        _c.fill = GridBagConstraints.HORIZONTAL;
        JPanel subjectRow = new JPanel(new BorderLayout(3, 3));
        subjectLabel = new JLabel(LocalizedStrings.getString(resources, "subject"));
        subjectField = new JTextField();
        subjectPanel.add(subjectRow, _c);
        // FlowLayout alignment 0 is LEFT, with no horizontal or vertical gaps, so the two check
        // boxes sit tight at the left of their cell.
        JPanel boxesPanel = new JPanel(new FlowLayout(0, 0, 0));
        int xspace = 3;
        subjectRow.add(subjectLabel, BorderLayout.WEST);
        subjectRow.add(subjectField, BorderLayout.CENTER);
        boxesPanel.add(defaultSubjectCheckBox);
        boxesPanel.add(Box.createHorizontalStrut(xspace));
        boxesPanel.add(subjectProjectCheckBox);
        subjectRow.add(boxesPanel, BorderLayout.EAST);
        mainPanel.add(subjectPanel, BorderLayout.NORTH);
        JPanel filePanel = createTextPanel();
        mainPanel.add(filePanel, BorderLayout.CENTER);
        return mainPanel;
    }

    /**
     * Opens a file chooser at the path currently in insertFileField, which is also used as the
     * starting point when it names a file or is empty.
     */
    protected void browseFile() {
        String oldFolder = insertFileField.getText();
        JFileChooser fileChooser = new JFileChooser(oldFolder);
        fileChooser.showOpenDialog(wizardContext.getWizard().getWindow());
        File selectedFolder = fileChooser.getSelectedFile();
        // When the chooser returns no file, the field and the email text stay unchanged. Otherwise
        // the absolute path is stored and the text area is reloaded from it.
        if (selectedFolder == null) {
            return;
        } else {
            String newFolder = selectedFolder.getAbsolutePath();
            insertFileField.setText(newFolder);
            loadFileText();
            return;
        }
    }

    /**
     * With a file chosen as the email body, the path controls are enabled, the text area is filled
     * from the file and made read-only. Unticking the box makes the area editable again but keeps
     * the text that was loaded.
     */
    protected void setFileEnabled(boolean set) {
        insertFileField.setEnabled(set);
        browseFileButton.setEnabled(set);
        if (set) {
            loadFileText();
        }
        emailTextArea.setEditable(!set);
    }

    /**
     * Fills the email text area from the file named in insertFileField. A missing or unreadable
     * file gives an empty area rather than keeping stale text.
     */
    protected void loadFileText() {
        // createFileRow runs before the text area is created in createTextPanel, so this guard
        // keeps an early call from failing on a null area.
        if (emailTextArea == null) {
            return;
        }
        String insertFile = insertFileField.getText();
        String fileText = readTextFile(insertFile);
        if (fileText != null) {
            emailTextArea.setText(fileText);
        } else {
            emailTextArea.setText("");
        }
        // The caret is moved to the start so a long file is shown from its first line.
        emailTextArea.setCaretPosition(0);
    }

    /**
     * Returns null for a null path or any IOException; the failure is logged at INFO level with
     * the absolute path and not shown to the user.
     */
    protected String readTextFile(String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        String fileText = null;
        try {
            fileText = FileUtils.readFile(file);
        } catch(IOException ex) {
            AbstractApplication.log(Level.INFO, "Cannot read email text file " + file.getAbsolutePath(), ex);
        }
        return fileText;
    }

    /**
     * Copies the insert-file settings from a template into the check box and path field, then
     * applies the enabled state. A null template leaves the widgets as they are.
     */
    protected void loadEmailSettings(AbstractReportTemplate settings) {
        if (settings == null) {
            return;
        }
        boolean useFileText = settings.isUseInsertEmailFileText();
        insertFileCheckBox.setSelected(useFileText);
        insertFileField.setText(settings.getInsertEmailFileTextPath());
        setFileEnabled(useFileText);
        emailTextArea.setEditable(!useFileText);
    }

    /**
     * The path field is read-only, so a path can only be set through the browse button or
     * loadEmailSettings.
     */
    private JPanel createFileRow() {
        JPanel fileRow = new JPanel(new GridBagLayout());
        fileRow.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));
        GridBagConstraints _c = new GridBagConstraints();
        _c.gridx = _c.gridy = 0;
        _c.anchor = GridBagConstraints.WEST;
        insertFileCheckBox = new JCheckBox(LocalizedStrings.getString(resources, "insert.file.to.email") + ":");
        insertFileCheckBox.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                setFileEnabled(insertFileCheckBox.isSelected());
            }
        });
        fileRow.add(insertFileCheckBox, _c);
        _c.gridx++;
        _c.weightx = 1.0D;
        _c.fill = GridBagConstraints.HORIZONTAL;
        insertFileField = new JTextField();
        insertFileField.setEditable(false);
        fileRow.add(insertFileField, _c);
        _c.gridx++;
        _c.weightx = 0.0D;
        _c.insets = new Insets(0, 4, 0, 0);
        _c.fill = GridBagConstraints.NONE;
        browseFileButton = new JButton(LocalizedStrings.getString(resources, "pref.tab.reportdirbrowse"));
        browseFileButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                browseFile();
            }
        });
        fileRow.add(browseFileButton, _c);
        return fileRow;
    }

    /**
     * Stacks the insert-file row above the email text area. Only the text area gets vertical
     * weight, so it takes all the extra height.
     */
    private JPanel createTextPanel() {
        JPanel filePanel = new JPanel(new GridBagLayout());
        filePanel.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(resources, "email.text")));
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = c.gridy = 0;
        c.weightx = 1.0D;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        filePanel.add(createFileRow(), c);
        c.anchor = GridBagConstraints.CENTER;
        c.weighty = 1.0D;
        c.gridy = 1;
        c.fill = GridBagConstraints.BOTH;
        emailTextArea = new JTextArea();
        emailTextArea.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        filePanel.add(new JScrollPane(emailTextArea), c);
        return filePanel;
    }

    /**
     * Replaces a null defaultReportsFolder with an empty string, so callers never receive null.
     */
    private String getReportsFolder() {
        if (defaultReportsFolder == null) {
            defaultReportsFolder = "";
        }
        return defaultReportsFolder;
    }

    /**
     * Turns all recipient controls on or off together. When turning them on, each arrow button is
     * enabled only if its source has a selection, so a button is never active with nothing to
     * move.
     */
    protected void setRecipientsEnabled(boolean value) {
        emailTable.setEnabled(value);
        addressBookList.setEnabled(value);
        emailsLabel.setEnabled(value);
        profilesLabel.setEnabled(value);
        emailTextArea.setEnabled(value);
        if (value) {
            	if (emailTable.getSelectedRowCount() > 0)
            		removeEmailButton.setEnabled(true);
            	else
            		removeEmailButton.setEnabled(false);
            
        		if (addressBookList.getSelectedIndices().length > 0)
            		addEmailButton.setEnabled(true);
            	else
            		addEmailButton.setEnabled(false);
        } else {
            addEmailButton.setEnabled(false);
            removeEmailButton.setEnabled(false);
        }
        tabbedPane.setEnabled(value);
        defaultSubjectCheckBox.setEnabled(value);
        subjectProjectCheckBox.setEnabled(value);
        // The subject field is enabled only when the default subject box is enabled and not
        // ticked. Disabling the recipients therefore also disables the subject field.
        setSubjectEnabled(defaultSubjectCheckBox.isEnabled() && !defaultSubjectCheckBox.isSelected());


        // While notify is ticked, the zip box is unticked and disabled. This method never turns
        // the zip box back on, so callers use setZipEnabled for that.
        if(notifyEmailCheckBox.isSelected())
        {
            zipCheckBox.setSelected(false);
            zipCheckBox.setEnabled(false);
        }

        sendOnceCheckBox.setEnabled(value);
    }

    protected void setSubjectEnabled(boolean set) {
        subjectLabel.setEnabled(set);
        subjectField.setEnabled(set);
    }

    /**
     * The table model keeps its own listener list and never fires events, so every change to its
     * rows must be followed by this direct tableChanged call or the table keeps showing the old
     * rows.
     */
    private void refreshEmailTable() {
        emailTable.tableChanged(new TableModelEvent(emailTableModel));
    }

    /**
     * The address book list starts with a null element, added by refreshAddressBook. The renderer
     * shows that element as the localized client email label.
     */
    private JPanel createProfilesPanel() {
        JPanel profilesPanel = new JPanel(new BorderLayout());
        profilesLabel = new JLabel(LocalizedStrings.getString(resources, "emails.profileslist"));
        profilesPanel.add(profilesLabel, BorderLayout.NORTH);
        addressBookModel = new DefaultListModel();
        addressBookList = new JList(addressBookModel);
        addressBookList.setCellRenderer(new DefaultListCellRenderer() {

            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value == null) {
                    setText(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "client.email.tab"));
                }
                return c;
            }
        });
        addressBookList.addMouseListener(new AddressBookMouseListener());
        addressBookList.addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                // The add arrow follows the selection: it is enabled whenever any address book
                // row, including the null client row, is selected.
                addEmailButton.setEnabled(addressBookList.getSelectedIndex() != -1);
            }
        });
        profilesPanel.add(new CustomScrollPane(addressBookList), BorderLayout.CENTER);
        return profilesPanel;
    }

    /**
     * ThreeColumnLayout receives the chosen recipients table, the arrow buttons and the address
     * book list, in that order of adding.
     */
    private JPanel createEmailTab() {
        JPanel emailPanel = new JPanel(new ThreeColumnLayout());
        emailPanel.add(createEmailTablePanel());
        emailPanel.add(createEmailButtons());
        emailPanel.add(createProfilesPanel());
        return emailPanel;
    }

    /**
     * The "<" button moves selected address book entries into the table, and ">" removes selected
     * table rows. Both start disabled until a selection exists.
     */
    private JPanel createEmailButtons() {
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        GridBagConstraints _c = new GridBagConstraints();
        _c.gridy = 0;
        _c.gridx = 0;
        addEmailButton = new JButton("<");
        addEmailButton.setEnabled(false);
        AddEmailAction addEmailAction = new AddEmailAction();
        addEmailButton.addActionListener(addEmailAction);
        ThreeColumnLayout.styleButton(addEmailButton);
        buttonPanel.add(addEmailButton, _c);
        removeEmailButton = new JButton(">");
        removeEmailButton.setEnabled(false);
        RemoveEmailAction removeEmailAction = new RemoveEmailAction();
        removeEmailButton.addActionListener(removeEmailAction);
        _c.gridy = 1;
        ThreeColumnLayout.styleButton(removeEmailButton);
        buttonPanel.add(removeEmailButton, _c);
        return buttonPanel;
    }

    /**
     * Builds the two-column recipients table with no header. Column 0 holds the recipient type and
     * is edited with a combo box; column 1 shows the address.
     */
    private JPanel createEmailTablePanel() {
        JPanel emailPanel = new JPanel(new BorderLayout());
        emailsLabel = new JLabel(LocalizedStrings.getString(resources, "emails.emailslist"));
        emailPanel.add(emailsLabel, BorderLayout.NORTH);
        emailTableModel = new EmailDestTableModel();
        emailTable = new JTable(emailTableModel);
        emailTable.setTableHeader(null);
        // This renderer sets colours on every cell. Unselected cells are black on white when the
        // table is enabled and light grey when it is disabled; selected cells use the table's
        // selection colours.
        emailTable.setDefaultRenderer(String.class, new DefaultTableCellRenderer() {

            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if (!isSelected) {
                    if (emailTable.isEnabled()) {
                        setForeground(Color.BLACK);
                    } else {
                        setForeground(Color.lightGray);
                    }
                    setBackground(Color.WHITE);
                } else {
                    setForeground(emailTable.getSelectionForeground());
                    setBackground(emailTable.getSelectionBackground());
                }
                return c;
            }
        });
        // The combo offers the TO, BCC and CC recipient types. EmailDestTableModel.setValueAt
        // stores the chosen item's toString form on the Recipient.
        TableColumn col1 = emailTable.getColumnModel().getColumn(0);
        JComboBox cbox = new JCombo();
        cbox.addItem(Message.RecipientType.TO);
        cbox.addItem(Message.RecipientType.BCC);
        cbox.addItem(Message.RecipientType.CC);
        cbox.setFocusable(false);
        col1.setCellEditor(new DefaultCellEditor(cbox));
        // Two mouse listeners are added: one removes a row on a double press in the address
        // column, and the other updates the remove button on each click while the table has rows.
        emailTable.addMouseListener(new EmailRemoveMouseListener());
        emailTable.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent e) {
            	if (emailTable.getRowCount() > 0)
            		removeEmailButton.setEnabled(emailTable.getSelectedRowCount() != 0);
            }
        });
        // Preferred widths of 10 and 140 give the extra width mostly to the address column.
        emailTable.getColumnModel().getColumn(0).setPreferredWidth(10);
        emailTable.getColumnModel().getColumn(1).setPreferredWidth(140);
        emailPanel.add(new CustomScrollPane(emailTable), BorderLayout.CENTER);
        return emailPanel;
    }

    /**
     * The notify box is enabled from isEmail on every call. The stored preferences are copied into
     * the email widgets only on the first call.
     */
    public JPanel showPanel(boolean isEmail) {
        setNotifyEmailEnabled(isEmail);
        if (!initialized) {
            AbstractReportTemplate settings = wizardContext.getPreferences();
            setSubject(settings.getEmailSubjectText());
            String text = settings.getEmailText();
            // An empty stored email body falls back to defaultReportsFolder, or to an empty string
            // when that is unset.
            if (text == null || text.length() == 0) {
                text = getReportsFolder();
            }
            setEmailText(text);
            setNotifyEmail(settings.isNotifyEmail());
            setSendOnce(settings.isSendEmailConfirmation());
            setZip(settings.isZip());
            setDefaultSubject(settings.isUseDefaultEmailSubject());
            setSubjectFromProject(settings.isAppendProjectNameSubject());
            setSubjectEnabled(!settings.isUseDefaultEmailSubject());
            loadEmailEntries(settings);
            initialized = true;
        }
        return emailPanel;
    }

    /**
     * nameComparator must exist before refreshFtpProfiles and loadFtpEntries sort with it. The
     * chosen list is filled from the preferences here and again, after clearing, on the first
     * getFtpPanel call.
     */
    protected JPanel createFtpPanel() {
        nameComparator = new NameComparator();
        JPanel ftpPanel = new JPanel(new BorderLayout());
        JPanel buttonRow = createFtpBookRow();
        ftpPanel.add(buttonRow, BorderLayout.NORTH);
        JPanel twoColPanel = createFtpTab();
        ftpPanel.add(twoColPanel, BorderLayout.CENTER);
        refreshFtpProfiles();
        loadFtpEntries(wizardContext.getPreferences());
        return ftpPanel;
    }

    private JPanel createFtpBookRow() {
        JPanel rowPanel = new JPanel(new BorderLayout());
        // FlowLayout alignment 0 is LEFT, so the FTP book label and its button sit at the left of
        // the row.
        JPanel labelPanel = new JPanel(new FlowLayout(0));
        labelPanel.add(new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "ftpbook.dialog.title")));
        URL imagePath = ClassLoader.getSystemResource("com/evdevel/ui/images/ftp-book-ftp16x16.png");
        ImageIcon icon = new ImageIcon(imagePath);
        ftpBookButton = new JButton(new FtpBookAction());
        ftpBookButton.setIcon(icon);
        if (OsDetector.isWindows()) {
            ftpBookButton.setMinimumSize(new Dimension(24, 22));
            ftpBookButton.setMaximumSize(new Dimension(24, 22));
            ftpBookButton.setPreferredSize(new Dimension(24, 22));
            ftpBookButton.setSize(new Dimension(24, 22));
        }
        labelPanel.add(ftpBookButton);
        rowPanel.add(labelPanel, BorderLayout.WEST);
        ftpZipCheckBox = new JCheckBox(LocalizedStrings.getString(resources, "ftp.zip"));
        ftpZipCheckBox.setFocusable(false);
        rowPanel.add(ftpZipCheckBox, BorderLayout.EAST);
        return rowPanel;
    }

    private JPanel createFtpListPanel() {
        JPanel ftpPanel = new JPanel(new BorderLayout());
        ftpListLabel = new JLabel(LocalizedStrings.getString(resources, "ftp.ftplist"));
        JPanel ftpLabelPanel = new JPanel(new FlowLayout(0));
        ftpLabelPanel.add(ftpListLabel);
        ftpPanel.add(ftpLabelPanel, BorderLayout.NORTH);
        ftpListModel = new DefaultListModel();
        ftpList = new JList(ftpListModel);
        ftpList.addMouseListener(new FtpRemoveMouseListener());
        ftpList.setCellRenderer(new DefaultListCellRenderer() {

            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                JLabel component = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value == null) {
                    component.setText(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "client.ftp.tab"));
                }
                return component;
            }
        });
        ftpList.addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                removeFtpButton.setEnabled(ftpList.getSelectedIndex() != -1);
            }
        });
        ftpPanel.add(new JScrollPane(ftpList), BorderLayout.CENTER);
        return ftpPanel;
    }

    private JPanel createFtpProfilesPanel() {
        JPanel profilesPanel = new JPanel(new BorderLayout());
        ftpProfilesLabel = new JLabel(LocalizedStrings.getString(resources, "ftp.profileslist"));
        // FlowLayout alignment 2 is RIGHT, so the available profiles label lines up with the
        // right-hand column.
        JPanel tempPanel = new JPanel(new FlowLayout(2));
        tempPanel.add(ftpProfilesLabel);
        profilesPanel.add(tempPanel, BorderLayout.NORTH);
        ftpProfilesModel = new DefaultListModel();
        ftpProfilesList = new JList(ftpProfilesModel);
        ftpProfilesList.addMouseListener(new FtpAddMouseListener());
        ftpProfilesList.setCellRenderer(new DefaultListCellRenderer() {

            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                JLabel component = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value == null) {
                    component.setText(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "client.ftp.tab"));
                }
                return component;
            }
        });
        ftpProfilesList.addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                addFtpButton.setEnabled(ftpProfilesList.getSelectedIndex() != -1);
            }
        });
        profilesPanel.add(new JScrollPane(ftpProfilesList), BorderLayout.CENTER);
        return profilesPanel;
    }

    /**
     * The "<" button copies the selected available profiles into the chosen list, and ">" removes
     * the selected chosen ones. Both start disabled until their list has a selection.
     */
    private JPanel createFtpButtons() {
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        GridBagConstraints _c = new GridBagConstraints();
        _c.gridy = 0;
        _c.gridx = 0;
        _c.insets = new Insets(0, 2, 1, 2);
        addFtpButton = new JButton("<");
        addFtpButton.setEnabled(false);
        AddFtpAction addFtpAction = new AddFtpAction();
        addFtpButton.addActionListener(addFtpAction);
        ThreeColumnLayout.styleButton(addFtpButton);
        buttonPanel.add(addFtpButton, _c);
        removeFtpButton = new JButton(">");
        removeFtpButton.setEnabled(false);
        RemoveFtpAction removeFtpAction = new RemoveFtpAction();
        removeFtpButton.addActionListener(removeFtpAction);
        _c.gridy++;
        ThreeColumnLayout.styleButton(removeFtpButton);
        buttonPanel.add(removeFtpButton, _c);
        return buttonPanel;
    }

    private JPanel createFtpTab() {
        JPanel dualPanel = new JPanel(new ThreeColumnLayout());
        dualPanel.add(createFtpListPanel());
        dualPanel.add(createFtpButtons());
        dualPanel.add(createFtpProfilesPanel());
        return dualPanel;
    }

    /**
     * Rebuilds the available FTP list from the application's FTP book, sorted by name with a null
     * entry for the project's client FTPs.
     */
    private void refreshFtpProfiles() {
        ftpProfilesModel.clear();
        FtpBook store = AbstractApplication.GetApplicationStorage().getFtpProfiles();
        ArrayList sorted = new ArrayList(store.getProfiles());
        // The null entry is added before sorting, and NameComparator orders null before any
        // profile, so the client FTP row is at the top.
        sorted.add(null);
        Collections.sort(sorted, nameComparator);
        for (Iterator i = sorted.iterator(); i.hasNext();) {
            Object entry = i.next();
            // A stored object that is not an FtpSettings raises ClassCastException and is left
            // out; casting null succeeds, so the client row stays.
            try {
                FtpSettings profile = (FtpSettings) entry;
                ftpProfilesModel.addElement(profile);
            } catch (ClassCastException cex) {
                // entries that are not FTP profiles are skipped
            }
        }
    }

    /**
     * Rebuilds the address book list from the application's address book. A missing book or a null
     * address set yields a list holding only the null client row.
     */
    private void refreshAddressBook() {
        addressBookModel.clear();
        AddressBook addressBook = AbstractApplication.GetApplicationStorage().getAddressBook();
        ArrayList sorted = new ArrayList();
        if (addressBook != null && addressBook.getAddresses() != null) {
            MailAddress address;
            for (Iterator i = ((HashSet) addressBook.getAddresses()).iterator(); i.hasNext(); sorted.add(address)) {
                address = (MailAddress) i.next();
            }
        }

        // The key is the same string as SORT_BY_COLUMN_PREF. The stored value goes to
        // AddressBookDialog.ColumnComparator unchanged.
        int sortColumn = AbstractApplication.GetApplicationStorage().getInt("AddressBook.SortByColumn", defaultSortColumn);
        Collections.sort(sorted, new AddressBookDialog.ColumnComparator(sortColumn, 3, COLUMN_COUNT, DOUBLE_COLUMN_COUNT));
        // The null element goes first so the client email row heads the list; the sorted addresses
        // follow it.
        addressBookModel.addElement(null);
        MailAddress _address;
        for (Iterator i = sorted.iterator(); i.hasNext(); addressBookModel.addElement(_address)) {
            _address = (MailAddress) i.next();
        }

    }

    private void refreshEmailEntries() {
        loadEmailEntries(wizardContext.getPreferences());
    }

    /**
     * Rebuilds emailEntries from the template's client files and rebuilds the table as an optional
     * Recipient.DEFAULT row followed by those recipients in stored order.
     */
    protected void loadEmailEntries(AbstractReportTemplate settings) {
        emailEntries = new ArrayList();
        ArrayList entries = null;
        if (settings != null) {
            entries = settings.getClientFiles();
        }
        // With no template or no client file list, the method returns after replacing emailEntries
        // with an empty list but before clearing the table, so rows already in the table stay.
        if (entries == null) {
            return;
        }
        if (emailEntries != null) {
            emailEntries.clear();
        }
        Recipient recipient;
        for (Iterator i = entries.iterator(); i.hasNext(); emailEntries.add(recipient)) {
            recipient = (Recipient) i.next();
        }
        emailTableModel.RemoveAllRows();
        // The DEFAULT row goes only into the table, not into emailEntries. Removal code therefore
        // works on the row object rather than on matching indices.
        if (settings.isUseProjectClientEmails()) {
            emailTableModel.AddRow(Recipient.DEFAULT);
        }
        for (Iterator i = emailEntries.iterator(); i.hasNext(); ) {
            recipient = (Recipient) i.next();
            emailTableModel.AddRow(recipient);
        }

        refreshEmailTable();
    }

    /**
     * A null template is ignored. Otherwise the chosen FTP list is reloaded from the template's
     * stored ids.
     */
    public void loadFtpEntries(AbstractReportTemplate settings) {
        if (settings == null) {
            return;
        }
        loadFtpEntries(settings, settings.getFtpIds());
    }

    /**
     * Both ftpListModel and ftpEntries are cleared first, so a second call rebuilds the list
     * instead of appending duplicates.
     */
    private void loadFtpEntries(AbstractReportTemplate settings, int[] ids) {
        if (ftpListModel != null) {
            ftpListModel.clear();
        }
        if (ftpEntries != null) {
            ftpEntries.clear();
        }
        ArrayList entries = new ArrayList();
        // A null entry is placed first when the template uses the project's client FTPs.
        if (settings.isUseProjectClientFtps()) {
            entries.add(null);
        }
        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                FtpSettings profile = AbstractApplication.GetApplicationStorage().getFtpProfileById(ids[i]);
                if (profile != null) {
                    entries.add(profile);
                }
            }

            // Ids with no matching profile are dropped. Sorting by name keeps the null entry at
            // the front; with null ids the list is empty or holds only the null entry, so no sort
            // is needed.
            Collections.sort(entries, nameComparator);
        }
        FtpSettings profile;
        for (Iterator i = entries.iterator(); i.hasNext(); addFtpEntry(profile)) {
            profile = (FtpSettings) i.next();
        }

    }

    /**
     * On the first call the zip flag and the chosen profiles are reloaded from the preferences;
     * later calls return the panel as the user left it.
     */
    public JPanel getFtpPanel() {
        if (!profilesLoaded) {
            AbstractReportTemplate settings = wizardContext.getPreferences();
            setFtpZip(settings.isUploadAsZip());
            loadFtpEntries(settings);
            profilesLoaded = true;
        }
        return ftpPanel;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean c) {
        changed = c;
    }

    public String getReportTitle() {
        return reportTitleField.getText();
    }

    public String getReportsFolderText() {
        return reportsFolderField.getText();
    }

    public boolean isNotifyEmail() {
        return notifyEmailCheckBox.isSelected();
    }

    public boolean isSendOnce() {
        return sendOnceCheckBox.isSelected();
    }

    public boolean isZip() {
        return zipCheckBox.isSelected();
    }

    public boolean isInsertFile() {
        return insertFileCheckBox.isSelected();
    }

    public String getInsertFilePath() {
        return insertFileField.getText();
    }

    public boolean isDefaultSubject() {
        return defaultSubjectCheckBox.isSelected();
    }

    public boolean isSubjectFromProject() {
        return subjectProjectCheckBox.isSelected();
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

    public boolean isHasDate() {
        return hasDateCheckBox.isSelected();
    }

    public boolean isHasTime() {
        return hasTimeCheckBox.isSelected();
    }

    public boolean isHasDefaultName() {
        return hasDefaultNameCheckBox.isSelected();
    }

    public boolean isAppendProject() {
        return appendProjectCheckBox.isSelected();
    }

    /**
     * Returns the name in the custom field. With the default name box ticked the text is returned
     * whole; otherwise the project and date suffixes, when their boxes are ticked, are cut off so
     * the base name remains.
     */
    public String getReportFileName() {
        String fileName = customNameField.getText();
        if (hasDefaultNameCheckBox != null && hasDefaultNameCheckBox.isSelected()) {
            return fileName;
        }
        // The cut starts at the last occurrence of the underscore plus project name and drops
        // everything after it. For project Alpha, "Status_Alpha" gives index 6 and returns
        // "Status"; a date that followed the project name is dropped with it.
        if (appendProjectCheckBox != null && appendProjectCheckBox.isSelected()) {
            int index = fileName.lastIndexOf("_" + project.getProjectName());
            if (index != -1) {
                fileName = fileName.substring(0, index);
            }
        }
        // A date id of -1 means the current date; any other value is converted from a Julian day.
        // The format includes hours and minutes when the stored preference, not hasTimeCheckBox,
        // asks for time.
        if (hasDateCheckBox != null && hasDateCheckBox.isSelected()) {
            Date date = null;
            if (wizardContext.getPreferences().getDateId() == -1) {
                date = new Date();
            } else {
                date = (new JulianDay(wizardContext.getPreferences().getDateId())).GetGregorianDate();
            }
            SimpleDateFormat dateFormat = null;
            if (wizardContext.getPreferences().isCustomHasTimeInName()) {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd_HHmm");
            } else {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            }
            // lastIndexOf finds the suffix only when the formatted date matches the text exactly,
            // so a name made on another day or minute is returned unchanged.
            int index = fileName.lastIndexOf("_" + dateFormat.format(date));
            if (index != -1) {
                fileName = fileName.substring(0, index);
            }
        }
        return fileName;
    }

    /**
     * Runs whenever one of the four name check boxes is clicked. It saves the base custom name
     * from the old flags, writes the new flags to the preferences, and refills the name field.
     */
    protected void updateReportName() {
        AbstractReportTemplate settings = wizardContext.getPreferences();
        // The base name is saved only when the previous settings were not using the default name,
        // because only then does the field hold a user-made name.
        if (!settings.isCustomHasDefaultName()) {
            String report = customNameField.getText();
            // The project suffix is cut at its first occurrence. For project Alpha,
            // "Weekly_Alpha_x" gives index 6 and stores "Weekly"; a date after the project name
            // goes with it.
            if (settings.isCustomHasProjectInName()) {
                int index = report.indexOf("_" + project.getProjectName());
                if (index >= 0) {
                    report = report.substring(0, index);
                }
            } else if (settings.isCustomHasDateInName()) {
                SimpleDateFormat dateFormat = null;
                if (settings.isCustomHasTimeInName()) {
                    dateFormat = new SimpleDateFormat("yyyy-MM-dd_HHmm");
                } else {
                    dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                }
                Date date = settings.getDateId() == -1 ? new Date() : new JulianDay(settings.getDateId()).GetGregorianDate();
                int index = report.indexOf("_" + dateFormat.format(date));
                if (index >= 0) {
                    report = report.substring(0, index);
                }
            }
            settings.setCustomFileName(report);
        }
        boolean hasDate = hasDateCheckBox.isSelected();
        // Time in the name needs a date, so unticking the date box also unticks the time box
        // before the flags are stored.
        if (!hasDate) {
            hasTimeCheckBox.setSelected(false);
        }
        boolean hasTime = hasTimeCheckBox.isSelected();
        boolean hasDefaultName = hasDefaultNameCheckBox.isSelected();
        boolean hasProjectName = appendProjectCheckBox.isSelected();
        settings.setCustomHasDateInName(hasDate);
        settings.setCustomHasTimeInName(hasTime);
        settings.setCustomHasDefaultName(hasDefaultName);
        settings.setCustomHasProjectInName(hasProjectName);
        // With the default name the field is generated and read-only. Otherwise it shows the
        // stored custom file name and can be edited.
        if (hasDefaultName) {
            String fileName = ReportHtmlHelper.buildReportFileName(settings);
            customNameField.setText(fileName);
            customNameField.setEditable(false);
        } else {
            customNameField.setText(settings.getCustomFileName());
            customNameField.setEditable(true);
        }
    }

    public TempletizedPathPanel getTemplatePanel() {
        return templatePathPanel;
    }

    public boolean isUseTemplatized() {
        return templatePathPanel.GetUseTemplatized();
    }

    /**
     * Before the path panel is built the check box is null, so the answer comes from the stored
     * preference.
     */
    public boolean isUseProjectPath() {
        if (useProjectPathCheckBox != null) {
            return useProjectPathCheckBox.isSelected();
        } else {
            return wizardContext.getPreferences().isUseProjectReportsPath();
        }
    }

    public void setReportsFolderText(String string) {
        reportsFolderField.setText(string);
    }

    public void setNotifyEmail(boolean notify) {
        notifyEmailCheckBox.setSelected(notify);
    }

    public void setNotifyEmailEnabled(boolean enabled) {
        notifyEmailCheckBox.setEnabled(enabled);
    }

    public void setSendOnce(boolean set) {
        sendOnceCheckBox.setSelected(set);
    }

    public void setZip(boolean set) {
        zipCheckBox.setSelected(set);
    }

    public void setZipEnabled(boolean value) {
        zipCheckBox.setEnabled(value);
    }

    public void setFtpZipEnabled(boolean value) {
        ftpZipCheckBox.setEnabled(value);
    }

    public void setDefaultSubject(boolean set) {
        defaultSubjectCheckBox.setSelected(set);
    }

    public void setSubjectFromProject(boolean set) {
        subjectProjectCheckBox.setSelected(set);
    }

    public void setSubject(String subject) {
        subjectField.setText(subject);
    }

    public void setEmailText(String text) {
        emailTextArea.setText(text);
    }

    public void setFtpZip(boolean set) {
        ftpZipCheckBox.setSelected(set);
    }

    public void setHasDefaultName(boolean set) {
        hasDefaultNameCheckBox.setSelected(set);
    }

    public void setAppendProject(boolean set) {
        appendProjectCheckBox.setSelected(set);
    }

    public void setCustomName(String settings) {
        customNameField.setText(settings);
    }

    public void setUseTemplatized(boolean set) {
        templatePathPanel.SetUseTempletized(set);
    }

    public String getSelectedReportsFolder() {
        return selectedReportsFolder;
    }

    public void setTemplatizedEnabled(boolean enabled) {
        if (templatePathPanel != null) {
            templatePathPanel.SetEnabled(enabled);
        }
    }

    /**
     * useProjectPathCheckBox is created in createPathPanel, so getPathPanel must have run before
     * this is called.
     */
    public void setProjectPathEnabled(boolean enabled) {
        if (selectFolderButton != null) {
            selectFolderButton.setEnabled(enabled);
        }
        useProjectPathCheckBox.setEnabled(enabled);
        setTemplatizedEnabled(enabled);
    }

    protected abstract void ensureProjectSaved();

    /**
     * Creates the folder field and buttons before createReportsFolderRow, which adds them to its
     * row. The rows are, top to bottom: folder row, project path box, template path panel, then
     * filler glue.
     */
    protected JPanel createPathPanel() {
        useProjectPathCheckBox = new JCheckBox(LocalizedStrings.getString(resources, "use.report.project.path"));
        useProjectPathCheckBox.addActionListener(new UseProjectPathListener(wizardContext.getPreferences()));
        reportsFolderField = new JTextField();
        reportsFolderField.setEditable(false);
        selectFolderButton = new JButton(resources.getString("button.select") + "...");
        selectFolderButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // With the project path ticked, the button skips the chooser. The subclass saves
                // the project first so its reports folder can be read, and that folder becomes
                // both selectedReportsFolder and the stored path.
                if (useProjectPathCheckBox.isSelected()) {
                    ensureProjectSaved();
                    String projectPath = project.GetReportsSaveFolder();
                    selectedReportsFolder = projectPath;
                    wizardContext.getPreferences().setPath(selectedReportsFolder);
                    onReportPathChanged();
                    return;
                }
                // The chooser accepts only directories. If the dialog is cancelled nothing is
                // stored and onReportPathChanged is not called.
                JFileChooser folderChooser = new JFileChooser();
                folderChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                folderChooser.showOpenDialog(AbstractUserInterface.getMainFrame());
                File selFolder = folderChooser.getSelectedFile();
                if (selFolder != null) {
                    String reportsDir = selFolder.getAbsolutePath();
                    selectedReportsFolder = reportsDir;
                    wizardContext.getPreferences().setPath(selectedReportsFolder);
                    onReportPathChanged();
                }
            }
        });
        JPanel pathPanel = new JPanel(new GridBagLayout());
        JPanel reportsFolderRow = createReportsFolderRow();
        GridBagConstraints _c = new GridBagConstraints();
        _c.gridx = 0;
        // RELATIVE is -1, so the first increment makes the row 0 and the later increments place
        // the rows at 1, 2 and 3.
        _c.gridy = GridBagConstraints.RELATIVE;
        _c.anchor = GridBagConstraints.WEST;
        // The original weight is saved and restored so only the folder row stretches across the
        // width.
        double weightx = _c.weightx;
        _c.weightx = 1.0D;
        _c.gridy++;
        _c.fill = GridBagConstraints.HORIZONTAL;
        pathPanel.add(reportsFolderRow, _c);
        _c.weightx = weightx;
        if (useProjectPathCheckBox != null) {
            useProjectPathCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 25, 0, 0));
            _c.gridy++;
            pathPanel.add(useProjectPathCheckBox, _c);
        }
        _c.gridy++;
        pathPanel.add(templatePathPanel, _c);
        _c.gridy++;
        _c.gridwidth = 2;
        _c.weightx = 1.0D;
        _c.fill = GridBagConstraints.HORIZONTAL;
        pathPanel.add(Box.createGlue(), _c);
        return pathPanel;
    }

    /**
     * reportsFolderField and selectFolderButton must exist before this runs; createPathPanel
     * creates them first.
     */
    protected JPanel createReportsFolderRow() {
        JPanel rowPanel = new JPanel(new BorderLayout(5, 0));
        rowPanel.add(reportsFolderField, BorderLayout.CENTER);
        rowPanel.add(selectFolderButton, BorderLayout.EAST);
        rowPanel.setBorder(BorderFactory.createEmptyBorder(0, 25, 3, 0));
        return rowPanel;
    }

    /**
     * Only the panel's direct children are enabled or disabled; nested panels keep their own
     * children's state. A titled border's text turns black or grey to match.
     */
    protected void setPanelEnabled(JPanel panel, boolean enabled) {
        Component components[] = panel.getComponents();
        Border border = panel.getBorder();
        TitledBorder titledBorder = null;
        Color color = null;
        if (enabled) {
            color = Color.BLACK;
        } else {
            color = Color.GRAY;
        }
        if (TitledBorder.class.isInstance(border)) {
            titledBorder = (TitledBorder) border;
            titledBorder.setTitleColor(color);
        }
        panel.repaint();
        for (int i = 0; i < components.length; i++) {
            components[i].setEnabled(enabled);
        }

    }

    /**
     * Matches with MailAddress.equals against emailEntries only. Entries with a null address, such
     * as DEFAULT, never match.
     */
    private boolean isAddressBookEntryAdded(MailAddress mailAddress) {
        if (emailEntries == null) {
            return false;
        }
        Recipient recipient;
        for (Iterator i = emailEntries.iterator(); i.hasNext();) {
            recipient = (Recipient) i.next();
            if (recipient.getAddress() != null && recipient.getAddress().equals(mailAddress)) {
            	return true;
            }
        }
        return false;
    }

    /**
     * Adds the shared Recipient.DEFAULT object to both the table and emailEntries, so removal by
     * object finds it in either place.
     */
    private void addNewEmailRow() {
        emailTableModel.AddRow(Recipient.DEFAULT);
        if (emailEntries == null) {
            emailEntries = new ArrayList();
        }
        emailEntries.add(Recipient.DEFAULT);
        refreshEmailTable();
    }

    /**
     * A new recipient from the address book starts as TO; the user can change the type in the
     * table's first column.
     */
    private void addAddressBookEmail(MailAddress mailAddress) {
        Recipient recipient = new Recipient(mailAddress, Message.RecipientType.TO.toString());
        emailTableModel.AddRow(recipient);
        if (emailEntries == null) {
        	emailEntries = new ArrayList();
        }
        emailEntries.add(recipient);
        refreshEmailTable();
    }

    /**
     * A null profile is found only by an identical null entry. Other profiles match when their
     * toString forms are equal ignoring case, so two profiles with the same display text count as
     * one.
     */
    private boolean containsFtpEntry(FtpSettings profile) {
        if (ftpEntries == null) {
            return false;
        }
        if (profile == null) {
            for (Iterator i = ftpEntries.iterator(); i.hasNext();) {
                if (i.next() == null) {
                    return true;
                }
            }

        } else {
            for (Iterator i = ftpEntries.iterator(); i.hasNext();) {
                FtpSettings p = (FtpSettings) i.next();
                if (p != null && p.toString().compareToIgnoreCase(profile.toString()) == 0) {
                    return true;
                }
            }
        }
		return false;
    }

    /**
     * Appends to the visible model and to ftpEntries together, keeping both in the same order.
     */
    private void addFtpEntry(FtpSettings profile) {
        ftpListModel.addElement(profile);
        if (ftpEntries == null) {
            ftpEntries = new ArrayList();
        }
        ftpEntries.add(profile);
    }

    public int[] getFtpProfileIndices() {
        IntHashSet set = new IntHashSet();
        int size = ftpListModel.getSize();
        for (int i = 0; i < size; i++) {
            FtpSettings profile = (FtpSettings) ftpListModel.elementAt(i);
            if (profile != null) {
                set.add(profile.getSocketTimeout());
            }
        }

        return set.getKeys();
    }

    /**
     * Creates customNameField and the four name check boxes used later by createReportOptions and
     * createReportCheckRow, and lays out the title row with a description button.
     */
    private JPanel createReportNamePanel() {
        customNameField = new JTextField();
        hasDefaultNameCheckBox = new JCheckBox(LocalizedStrings.getString(resources, "customreport.hasdefaultname"));
        appendProjectCheckBox = new JCheckBox(LocalizedStrings.getString(resources, "append.project"));
        hasDateCheckBox = new JCheckBox(LocalizedStrings.getString(resources, "customreport.hasdate"));
        hasTimeCheckBox = new JCheckBox(LocalizedStrings.getString(resources, "has.time"));
        JPanel namePanel = new JPanel(new GridBagLayout());
        GridBagConstraints _c = new GridBagConstraints();
        JLabel titleLbl = new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "report.title.lbl"));
        _c.gridx = 0;
        _c.gridy = 0;
        _c.insets = new Insets(3, 5, 3, 5);
        _c.anchor = GridBagConstraints.WEST;
        _c.fill = GridBagConstraints.NONE;
        namePanel.add(titleLbl, _c);
        reportTitleField = new JTextField();
        _c.gridx = 1;
        _c.weightx = 1.0D;
        _c.fill = GridBagConstraints.HORIZONTAL;
        namePanel.add(reportTitleField, _c);
        _c.gridx = 2;
        _c.weightx = 0.0D;
        _c.fill = GridBagConstraints.NONE;

        JButton addDescriptionButton = new JButton(LocalizedStrings.getString(resources, "event.description") + "...");
        addDescriptionButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                // The wizard window is cast to JDialog to own the dialog. The dialog is loaded
                // from the preferences' base path, and its OK button writes the text back there.
                JDialog owner = (JDialog) wizardContext.getWizard().getWindow();
                ReportDescriptionDialog descrDlg = new ReportDescriptionDialog(owner);
                descrDlg.SetReportDescrText(wizardContext.getPreferences().getBasePath());
                descrDlg.Show();
            }
        });
        namePanel.add(addDescriptionButton, _c);
        namePanel.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
        return namePanel;
    }

    /**
     * Lays out the custom name field above the row of name check boxes, with glue taking the spare
     * width.
     */
    public JPanel createReportOptions() {
        JPanel reportPanel = new JPanel(new GridBagLayout());
        GridBagConstraints _c = new GridBagConstraints();
        _c.gridy = 0;
        customNameLabel = new JLabel(LocalizedStrings.getString(resources, "customreport.customname"));
        _c.gridx = 0;
        _c.anchor = GridBagConstraints.WEST;
        _c.fill = GridBagConstraints.NONE;
        reportPanel.add(customNameLabel, _c);
        _c.gridx = 1;
        _c.fill = GridBagConstraints.HORIZONTAL;
        reportPanel.add(customNameField, _c);
        _c.gridy++;
        optionsPanel = createReportCheckRow();
        _c.gridx = 1;
        _c.fill = GridBagConstraints.NONE;
        _c.anchor = GridBagConstraints.WEST;
        _c.gridwidth = 1;
        _c.insets = new Insets(5, 0, 0, 0);
        reportPanel.add(optionsPanel, _c);
        _c.weightx = 1.0D;
        _c.gridwidth = 2;
        _c.fill = GridBagConstraints.HORIZONTAL;
        reportPanel.add(Box.createGlue(), _c);
        // One listener is shared by all four check boxes, so every click recomputes the name and
        // stores all four flags at once.
        ActionListener actionListener = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                updateReportName();
            }
        };
        hasDefaultNameCheckBox.addActionListener(actionListener);
        hasDateCheckBox.addActionListener(actionListener);
        hasTimeCheckBox.addActionListener(actionListener);
        appendProjectCheckBox.addActionListener(actionListener);
        return reportPanel;
    }

    private JPanel createReportCheckRow() {
        JPanel rowPanel = new JPanel(new GridBagLayout());
        GridBagConstraints _c = new GridBagConstraints();
        _c.anchor = GridBagConstraints.NORTHWEST;
        _c.gridx = 0;
        _c.gridy = 0;
        _c.insets = new Insets(0, 0, 0, 10);
        hasDefaultNameCheckBox.setBorder(BorderFactory.createEmptyBorder());
        hasDateCheckBox.setBorder(BorderFactory.createEmptyBorder());
        hasTimeCheckBox.setBorder(BorderFactory.createEmptyBorder());
        appendProjectCheckBox.setBorder(BorderFactory.createEmptyBorder());
        rowPanel.add(hasDefaultNameCheckBox, _c);
        _c.gridx++;
        rowPanel.add(appendProjectCheckBox, _c);
        _c.gridx++;
        rowPanel.add(hasDateCheckBox, _c);
        _c.gridx++;
        rowPanel.add(hasTimeCheckBox, _c);
        rowPanel.setBorder(BorderFactory.createEmptyBorder());
        return rowPanel;
    }

    public abstract void onReportPathChanged();

    /**
     * Returns a new list of the table rows in display order, including a DEFAULT row; this can
     * differ from emailEntries, which may lack that row.
     */
    public ArrayList getEmailEntries() {
        ArrayList v = new ArrayList();
        int count = emailTableModel.getRowCount();
        for (int i = 0; i < count; i++) {
            v.add(emailTableModel.GetRow(i));
        }
        return v;
    }

    /**
     * Counts table rows, so a DEFAULT row counts as one recipient.
     */
    public int getEmailCount() {
        return emailTableModel.getRowCount();
    }

    public int getFtpCount() {
        return ftpListModel.size();
    }

    public JCheckBox getUseProjectPathCheckBox() {
        return useProjectPathCheckBox;
    }

    public JPanel getPathTemplatePanel() {
        return templatePathPanel;
    }

    static {
        // Static initializers run in textual order, so ADDRESS_BOOK_COLUMNS is already set here;
        // class initialization finishes before any constructor reads DOUBLE_COLUMN_COUNT.
        COLUMN_COUNT = ADDRESS_BOOK_COLUMNS.length;
        DOUBLE_COLUMN_COUNT = 2 * ADDRESS_BOOK_COLUMNS.length;
    }

    /**
     * Stores the check box state in the template passed at creation and tells the subclass the
     * report path changed.
     */
    class UseProjectPathListener implements ActionListener {

        private AbstractReportTemplate settings;

        public UseProjectPathListener(AbstractReportTemplate settings) {
            this.settings = settings;
        }

        public void actionPerformed(ActionEvent e) {
            boolean useProjectPath = useProjectPathCheckBox.isSelected();
            settings.setUseProjectReportsPath(useProjectPath);
            onReportPathChanged();
        }
    }

    /**
     * Edits a description text that is loaded from and saved to the preferences' base path.
     */
    class ReportDescriptionDialog extends EscapeDialog {

        private JTextArea mReportDescrText;

        public ReportDescriptionDialog(JDialog d) {
            super(d, LocalizedStrings.getString(resources, "rep.desc"), true);
            BuildUI();
        }

        /**
         * pack lays out the content, and the fixed 300 by 160 size then replaces the packed size
         * before the dialog is centred on its parent.
         */
        public void Show() {
            pack();
            setSize(300, 160);
            setLocationRelativeTo(getParent());
            setVisible(true);
        }

        public void SetReportDescrText(String txt) {
            // A null value or the literal word "null" in any case leaves the area empty.
            if (txt != null && !txt.equalsIgnoreCase("null")) {
                mReportDescrText.setText(txt);
            }
        }

        public String GetReportDescrText() {
            return mReportDescrText.getText();
        }

        private void BuildUI() {
            JPanel contentPane = (JPanel) getContentPane();
            contentPane.setLayout(new GridBagLayout());
            GridBagConstraints _c = new GridBagConstraints();
            _c.gridy = 0;
            _c.gridx = 0;
            _c.insets = new Insets(4, 4, 4, 4);
            _c.fill = GridBagConstraints.BOTH;
            _c.weightx = 2.0D;
            _c.weighty = 2.0D;
            mReportDescrText = new JTextArea(4, 4);
            mReportDescrText.setLineWrap(true);
            CustomScrollPane scrPane = new CustomScrollPane(mReportDescrText);
            scrPane.setBorder(BorderFactory.createLoweredBevelBorder());
            contentPane.add(scrPane, _c);
            JPanel panel = new JPanel();
            GridBagConstraints _d = new GridBagConstraints();
            _d.gridy = 1;
            _d.insets = new Insets(4, 4, 4, 4);
            _d.anchor = GridBagConstraints.SOUTH;
            contentPane.add(panel, _d);
            JButton ok = new JButton(LocalizedStrings.getString(resources, "button.ok"));
            ok.addActionListener(new ActionListener() {

                // Only OK saves the text into the preferences; Cancel hides the dialog without
                // saving.
                public void actionPerformed(ActionEvent e) {
                    setVisible(false);
                    wizardContext.getPreferences().setBasePath(mReportDescrText.getText());
                }
            });
            panel.add(ok);
            JButton cancel = new JButton(LocalizedStrings.getString(resources, "button.cancel"));
            cancel.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    setVisible(false);
                }
            });
            panel.add(cancel);
        }
    }

    /**
     * Orders FTP profiles by name ignoring case, with null before any profile so the client FTP
     * row sorts first.
     */
    public static class NameComparator
            implements Comparator {

        public int compare(Object o1, Object o2) {
            FtpSettings profile1 = (FtpSettings) o1;
            FtpSettings profile2 = (FtpSettings) o2;
            // The casts come before the null checks; casting null is allowed, so a null argument
            // reaches these checks safely.
            if (o1 == null) {
                return -1;
            }
            if (o2 == null) {
                return 1;
            } else {
                return profile1.getName().compareToIgnoreCase(profile2.getName());
            }
        }
    }

    /**
     * A double press on the address book list adds the selected entry to the table; single presses
     * are ignored.
     */
    private class AddressBookMouseListener extends MouseAdapter {

        public void mousePressed(MouseEvent e) {
            if (e.getClickCount() <= 1) {
                return;
            }
            MailAddress profile = (MailAddress) addressBookList.getSelectedValue();
            if (profile == null) {
                // The null row adds the DEFAULT recipient only when the preference flag is not yet
                // set, so repeated double presses add it at most once.
                if (!wizardContext.getPreferences().isUseProjectClientEmails()) {
                    wizardContext.getPreferences().setUseProjectClientEmails(true);
                    addNewEmailRow();
                }
            } else if (!isAddressBookEntryAdded(profile)) {
                addAddressBookEmail(profile);
            }
        }

        private AddressBookMouseListener() {
        }
    }

    /**
     * A double press on a chosen FTP entry removes its first equal occurrence from both the model
     * and ftpEntries.
     */
    private class FtpRemoveMouseListener extends MouseAdapter {

        public void mousePressed(MouseEvent e) {
            if (e.getClickCount() <= 1) {
                return;
            }
            Object profile = ftpList.getSelectedValue();
        	ftpListModel.removeElement(profile);
        	ftpEntries.remove(profile);
            // Removing the null entry clears the preference that uses the project's client FTPs.
            if (profile == null) {
                wizardContext.getPreferences().setUseProjectClientFtps(false);
            }
        }

        private FtpRemoveMouseListener() {
        }
    }

    /**
     * A double press on a cell in the address column removes that row; presses in the type column
     * are left to the combo editor.
     */
    private class EmailRemoveMouseListener extends MouseAdapter {

        public void mousePressed(MouseEvent e) {
        	if (emailTable.getRowCount() == 0) return;
            // convertColumnIndexToView maps model column 1 to its current view position, so the
            // check holds if the columns are reordered.
            if (emailTable.getSelectedColumn() == emailTable.convertColumnIndexToView(1) && e.getClickCount() > 1) {
                int row = emailTable.getSelectedRow();
                Object email = emailTableModel.RemoveRow(row);
                // emailEntries can be shorter than the table, for example when the DEFAULT row
                // came from preferences and was never added to the list. The entry is therefore
                // removed by object, not by row index.
                emailEntries.remove(email);
                if (email == Recipient.DEFAULT) {
                    wizardContext.getPreferences().setUseProjectClientEmails(false);
                }
                refreshEmailTable();
                removeEmailButton.setEnabled(emailTableModel.getRowCount() != 0);
            }
        }

        private EmailRemoveMouseListener() {
        }
    }

    /**
     * Holds Recipient rows for the two-column table. Only column 0, the recipient type, is
     * editable.
     */
    static class EmailDestTableModel extends AbstractTableModel {

        private final String mColumnsNames[] = {
        		"", ""
        };
        private ArrayList mData;
        /**
         * Listeners are stored here instead of in AbstractTableModel's own list, and no fire
         * method is called, which is why the panel calls refreshEmailTable after each change.
         */
        private EventListenerList mListenerList;

        public int getColumnCount() {
            return mColumnsNames.length;
        }

        public int getRowCount() {
            return mData.size();
        }

        public boolean isCellEditable(int row, int column) {
            return column == 0;
        }

        public Class getColumnClass(int col) {
            return java.lang.String.class;
        }

        /**
         * A row outside the list returns null instead of throwing. A null address shows as the
         * localized client email label.
         */
        public Object getValueAt(int row, int column) {
            Recipient data = null;
            try {
                data = (Recipient) mData.get(row);
            } catch (IndexOutOfBoundsException indEx) {
                return null;
            }
            switch (column) {
                case 1:
                    if (data.getAddress() == null) {
                        return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "client.email.tab");
                    } else {
                        return data.getAddress().toString();
                    }

                case 0:
                    return data.getRecipientType().toString();
            }
            return null;
        }

        public void setValueAt(Object aValue, int row, int column) {
            if (column != 0) {
                return;
            }
            Recipient data = null;
            try {
                data = (Recipient) mData.get(row);
            } catch (IndexOutOfBoundsException indEx) {
                return;
            }
            // Stores the toString form of the edited value, which for the combo items is the
            // recipient type's name.
            data.setRecipientType(aValue.toString());
        }

        public String getColumnName(int col) {
            return mColumnsNames[col];
        }

        public void addTableModelListener(TableModelListener l) {
            mListenerList.add(javax.swing.event.TableModelListener.class, l);
        }

        public void removeTableModelListener(TableModelListener l) {
            mListenerList.remove(javax.swing.event.TableModelListener.class, l);
        }

        public TableModelListener[] getTableModelListeners() {
            return mListenerList.getListeners(javax.swing.event.TableModelListener.class);
        }

        /**
         * Returns the removed row, or null for an index outside the list.
         */
        public Object RemoveRow(int row) {
            try {
                return mData.remove(row);
            } catch (IndexOutOfBoundsException ex) {
                return null;
            }
        }

        /**
         * Removes the first row equal to obj; callers pass the row objects themselves, including
         * the shared DEFAULT instance.
         */
        public void RemoveRow(Object obj) {
            mData.remove(obj);
        }

        public void AddRow(Recipient obj) {
            mData.add(obj);
        }

        public void RemoveAllRows() {
            mData.clear();
        }

        public Object GetRow(int row) {
            try {
                return mData.get(row);
            } catch (IndexOutOfBoundsException indEx) {
                return null;
            }
        }

        public EmailDestTableModel() {
            mListenerList = new EventListenerList();
            mData = new ArrayList();
        }
    }

    private class FtpBookAction extends AbstractAction {

        FtpBookAction() 
        {
            // The "ShortDescription" key is the value of Action.SHORT_DESCRIPTION, so this text
            // becomes the button's tooltip.
            putValue("ShortDescription", LocalizedStrings.getString(resources, "ftpbook.button"));
        }

        public void actionPerformed(ActionEvent e) {
            FtpProfilesBookDialog dialog = new FtpProfilesBookDialog(AbstractUserInterface.getHelpDialog());
            dialog.showDialog(AbstractUserInterface.getMainFrame());
            // Both the profile list and the chosen entries are rebuilt after the dialog, from the
            // entries chosen now, so renamed or deleted profiles are reflected.
            int[] ids = getFtpProfileIndices();
            refreshFtpProfiles();
            loadFtpEntries(wizardContext.getPreferences(), ids);
        }
    }

    /**
     * Opens the address book editor, then reloads the list and prunes recipients whose addresses
     * were deleted.
     */
    private class AddressBookAction extends AbstractAction {

        AddressBookAction() {
            putValue("ShortDescription", LocalizedStrings.getString(resources, "addressbook.button"));
        }

        public void actionPerformed(ActionEvent e) {
            AddressBookDialog dialog = new AddressBookDialog(AbstractUserInterface.getHelpDialog());
            dialog.showDialog(AbstractUserInterface.getMainFrame());
            refreshAddressBook();
            // The template and the table are pruned of recipients deleted from the address book.
            // The table keeps the other rows as the user left them.
            UpdateReportTemplateEmails(wizardContext.getPreferences());
            removeStaleEmailRows();
        }

        // Drops table rows whose address is no longer in the address book.
        private void removeStaleEmailRows() {
            // getEmailEntries returns a copy, so rows can be removed from the model while this
            // loop runs. Rows with a null address, such as DEFAULT, are kept.
            ArrayList rows = getEmailEntries();
            for (Iterator i = rows.iterator(); i.hasNext();) {
                Object row = i.next();
                MailAddress rowAddress = ((Recipient) row).getAddress();
                if (rowAddress == null) {
                    continue;
                }
                if (!isInAddressBook(rowAddress.getEmail())) {
                    emailTableModel.RemoveRow(row);
                    if (emailEntries != null) {
                        emailEntries.remove(row);
                    }
                }
            }
            refreshEmailTable();
        }

        // Emails match ignoring case; address book entries without an email match nothing.
        private boolean isInAddressBook(String email) {
            for (int j = 0; j < addressBookModel.getSize(); j++) {
                MailAddress address = (MailAddress) addressBookModel.get(j);
                if (address != null && address.getEmail() != null
                        && address.getEmail().equalsIgnoreCase(email)) {
                    return true;
                }
            }
            return false;
        }

        // Drops template recipients whose address is no longer in the address book.
        private void UpdateReportTemplateEmails(AbstractReportTemplate template) {
            ArrayList ts = template.getClientFiles();
            if (ts == null) {
                return;
            }
            int count = addressBookModel.getSize();
            if (count == 0) {
                ts.clear();
                return;
            }
            ArrayList addressesToDelete = null;
            Recipient to;
            // Addresses to delete are collected first and removed in a second pass, so the
            // template list is not changed while its iterator is in use.
            for (Iterator i = ts.iterator(); i.hasNext();) {
                to = (Recipient) i.next();
                MailAddress toAddress = to.getAddress();
                if (toAddress == null) {
                    continue;
                }
                if (!isInAddressBook(toAddress.getEmail())) {
                    if (addressesToDelete == null) {
                        addressesToDelete = new ArrayList();
                    }
                    addressesToDelete.add(toAddress);
                }
            }

            if (addressesToDelete == null) {
                return;
            }
            // Each collected address removes only the first template recipient whose email matches
            // ignoring case. With recipients A and B and only A left in the book, B is collected,
            // found at index 1, and removed.
            for (Iterator i = addressesToDelete.iterator(); i.hasNext();) {
                MailAddress toRemove = (MailAddress) i.next();
                if (toRemove == null) {
                    continue;
                }
                int foundIndex = -1;
                int count2 = ts.size();
                for (int j = 0; j < count2 && foundIndex == -1; j++) {
                    MailAddress address = ((Recipient) ts.get(j)).getAddress();
                    if (address == null) {
                        continue;
                    }
                    String email = address.getEmail();
                    if (toRemove.getEmail().equalsIgnoreCase(email)) {
                        foundIndex = j;
                    }
                }

                if (foundIndex != -1) {
                    ts.remove(foundIndex);
                }
            }

        }
    }

    /**
     * Removes every selected chosen profile from the model and from ftpEntries; a selected null
     * entry also clears the client FTP preference.
     */
    private class RemoveFtpAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            Object profiles[] = ftpList.getSelectedValues();
            for (int i = 0; i < profiles.length; i++) {
            	ftpListModel.removeElement(profiles[i]);
                ftpEntries.remove(profiles[i]);
                if (profiles[i] == null) {
                    wizardContext.getPreferences().setUseProjectClientFtps(false);
                }
            }

        }

        private RemoveFtpAction() {
        }
    }

    /**
     * Removes every selected table row and clears the client email preference when the DEFAULT row
     * is among them.
     */
    private class RemoveEmailAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            int[] rows = emailTable.getSelectedRows();
            ArrayList rowObjects = new ArrayList();
            // Row objects are collected before any removal because removing by index shifts later
            // rows. With rows 1 and 2 selected, removing row 1 first would move the old row 2 to
            // index 1.
            for (int i = 0; i < rows.length; i++) {
                Object obj = emailTableModel.GetRow(rows[i]);
                rowObjects.add(obj);
            }

            for (int i = 0; i < rowObjects.size(); i++) {
                Object obj = rowObjects.get(i);
                emailTableModel.RemoveRow(obj);
                if (obj == Recipient.DEFAULT) {
                    wizardContext.getPreferences().setUseProjectClientEmails(false);
                }
                emailEntries.remove(obj);
            }

            refreshEmailTable();
            removeEmailButton.setEnabled(emailTableModel.getRowCount() != 0);
        }

        private RemoveEmailAction() {
        }
    }

    /**
     * Copies each selected available profile into the chosen list unless containsFtpEntry already
     * finds it.
     */
    private class AddFtpAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            Object[] profiles = ftpProfilesList.getSelectedValues();
            for (int i = 0; i < profiles.length; i++)
            {
            	FtpSettings profile = (FtpSettings) profiles[i];
                if (!containsFtpEntry(profile)) {
                    addFtpEntry(profile);
                }
                // Selecting the null row sets the client FTP preference even when that row is
                // already in the chosen list.
                if (profile == null) {
                    wizardContext.getPreferences().setUseProjectClientFtps(true);
                }
            }
        }

        private AddFtpAction() {
        }
    }

    /**
     * Handles a multiple selection the same way as a double press: the null row adds DEFAULT once,
     * and addresses already in emailEntries are skipped.
     */
    private class AddEmailAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            Object[] selectedProfiles = addressBookList.getSelectedValues();
            for (int i = 0; i < selectedProfiles.length; i++) {
                if (selectedProfiles[i] == null) {
                    if (!wizardContext.getPreferences().isUseProjectClientEmails()) {
                        wizardContext.getPreferences().setUseProjectClientEmails(true);
                        addNewEmailRow();
                    }
                } else {
                    MailAddress profile = (MailAddress) selectedProfiles[i];
                    if (!isAddressBookEntryAdded(profile)) {
                        addAddressBookEmail(profile);
                    }
                }
            }

        }

        private AddEmailAction() {
        }
    }

    /**
     * A double press adds the selected available profile unless it is already chosen; a null
     * selection also sets the client FTP preference.
     */
    private class FtpAddMouseListener extends MouseAdapter {

        public void mousePressed(MouseEvent e) {
            if (e.getClickCount() <= 1) {
                return;
            }
            FtpSettings profile = (FtpSettings) ftpProfilesList.getSelectedValue();
            if (!containsFtpEntry(profile)) {
            	addFtpEntry(profile);
            }
            if (profile == null) {
                wizardContext.getPreferences().setUseProjectClientFtps(true);
            }
        }

        private FtpAddMouseListener() {
        }
    }
}
