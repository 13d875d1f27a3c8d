/*
 * Shows a project's client email list in a Swing panel and edits it in memory: the list is loaded
 * once from project storage, and changes are written back only when SaveData is called. The one
 * model is mListData, the Vector shown in the JList. The add popup (new-email dialog, address book
 * import, comma-separated file import), the remove button and SaveData all work on it. Each add
 * path re-sorts the Vector, hands it back to the JList and then sets the remove button's enabled
 * state from whether the list is empty.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ClientEmail;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.FileUtils;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.SystemHelper;
import com.evdevel.util.ToStringComparator;
import com.evdevel.util.mail.Mailer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * This class shows and updates the client email list in the project.
 * 
 * There is a dialog used to add a new client email; emails can also be
 * imported from the address book (ImportFromAddressBookDialog) or from a file.
 * 
 * There is an JList used to display the client emails for the project.
 * 
 * There is a remove button which removes the selected client emails.
 * 
 * There is an add button which if clicked shows a pop up menu with the items:
 * new (email), from address book and from file
 * 
 */

public class ManageClientEmails extends JPanel implements ContextHelpProvider {
    /**
     * Bundle used for the popup labels and the file import error texts.
     */
    private static final ResourceBundle mStrBundle = AbstractApplication.getResourceBundle();
    /**
     * Preferences key under which the absolute path of the last imported file is stored.
     */
    private static final String kClientEmailsLastImportPath = "ClientEmails.ImportFromFileAction.kClientEmailsLastImportPath";
    /**
     * Starting location for the file chooser until a first import has stored a path.
     */
    private static final String kDefaultClientEmailsImportPath = System.getProperty("user.home");
    /**
     * Bundle keys for the warning shown when the chosen file is missing or unreadable.
     */
    private static final String kTargetError = "prj.targetErrorText";
    private static final String kTargetErrorTitle = "prj.targetErrorTitle";
    /**
     * Bundle key for the text logged with the file path when an import throws.
     */
    private static final String kImportError = "file.import.error";
    /**
     * Charset used when the file is all ASCII, or when the user dismisses the encoding chooser
     * without a choice.
     */
    private static final String kEncoding = "UTF-8";

    /**
     * Remove is enabled only while the list has entries; Add is always enabled.
     */
    private JButton mAdd, mRemove;
    /**
     * Target of SaveData; may be null, in which case the panel edits a list that is never stored.
     */
    private AbstractProject mProject;
    private JDialog mParent;
    /**
     * Displays mListData, which is handed in again through setListData after each change.
     */
    private JList mUIList;
    /**
     * GetClientEmails returns this same Vector, so callers see the live, unsaved list.
     */
    private Vector mListData;

    // true if the mListData is not empty; else false
    private boolean mListDataNotEmpty;

    /**
     * Built lazily by GetContextHelp and then reused.
     */
    private LinkList mContextHelp;

    /**
     * Creates a new instance of ManageClientEmails
     */
    public ManageClientEmails(AbstractProject prj, JDialog parent) {
        super(new BorderLayout(3, 3));
        setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        mProject = prj;
        mParent = parent;
        // With a project, the storage emails are copied into a new Vector, so edits stay local
        // until SaveData; without one the list starts empty.
        mListData = (mProject == null) ? new Vector() : new Vector(mProject.GetProjectStorage().getClientEmails(null));
        mUIList = new JList();
        // Sorted with ToStringComparator so the display order follows each entry's string form.
        Collections.sort(mListData, new ToStringComparator());
        mUIList.setListData(mListData);
        mAdd = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "button.add"));
        mRemove = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "button.remove"));
        // The popup and its three items are rebuilt on every click of Add.
        mAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JButton src = (JButton) e.getSource();
                // The button height is used to open the popup directly below the button.
                int h = src.getHeight();
                JPopupMenu popup = new JPopupMenu();
                JMenuItem newClientEmail = new JMenuItem(LocalizedStrings.getString(mStrBundle, "manager.button.new"));
                JMenuItem importFromAddressBook = new JMenuItem(LocalizedStrings.getString(mStrBundle, "clientemail.import.fromaddressbook"));
                JMenuItem importFromFile = new JMenuItem(LocalizedStrings.getString(mStrBundle, "keyimport.fromfile"));
                popup.add(newClientEmail);
                popup.add(importFromAddressBook);
                popup.add(importFromFile);
                newClientEmail.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // The modal dialog blocks here; its DoOk adds the entry and refreshes the
                        // list itself.
                        AddEmail dialog = new AddEmail();
                        dialog.Show();
                    }
                });
                importFromAddressBook.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        ImportFromAddressBookDialog dialog = new ImportFromAddressBookDialog();
                        // Blocks until the dialog closes; a null or empty selection leaves the
                        // list untouched.
                        dialog.showDialog(AbstractUserInterface.getMainFrame());
                        ArrayList emails = dialog.getSelectedEmails();
                        if (emails == null || emails.size() == 0) {
                            return;
                        }
                        // The JList is given an empty Vector while the shared Vector is appended
                        // to and sorted, then given the sorted Vector again.
                        mUIList.setListData(new Vector());
                        mListData.addAll(emails);
                        Collections.sort(mListData, new ToStringComparator());
                        mUIList.setListData(mListData);

                        mListDataNotEmpty = (mListData.size() == 0) ? false : true;
                        mRemove.setEnabled(mListDataNotEmpty);
                    }
                });
                // A new ImportFromFileAction is attached for each popup.
                importFromFile.addActionListener(new ImportFromFileAction());
                popup.show(src, 0, h);
            }
        });

        mRemove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                DoRemove();
            }
        });

        // The list fills the centre; the two buttons are stacked in a grid pinned to the top of
        // the right side.
        add(new JScrollPane(mUIList), BorderLayout.CENTER);

        JPanel p1 = new JPanel(new GridLayout(2, 1, 3, 3));
        p1.add(mAdd);
        p1.add(mRemove);
        JPanel p2 = new JPanel(new BorderLayout());
        p2.add(p1, BorderLayout.NORTH);
        add(p2, BorderLayout.EAST);

        // With an empty initial list the remove button starts disabled.
        mListDataNotEmpty = (mListData.size() == 0) ? false : true;
        mRemove.setEnabled(mListDataNotEmpty);
    }

    /**
     * Remove the selected client emails.
     * 
     */
    private void DoRemove() {
        // Returns the selected entries themselves, so they can be removed from mListData by
        // equality.
        Object[] items = mUIList.getSelectedValues();
        if (items == null || items.length == 0)
            return;

        // Any answer other than Yes, including closing the confirmation, cancels the removal.
        if (JOptionPane
                .showConfirmDialog(mParent, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "client.email.del.confirm"),
                        LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }

        // Vector.remove(Object) drops only the first equal element per selected item.
        for (Object item : items) {
            mListData.remove(item);
        }
        // Removal keeps the remaining order, so no re-sort is needed before showing the list
        // again.
        mUIList.setListData(mListData);
        mListDataNotEmpty = (mListData.size() == 0) ? false : true;
        mRemove.setEnabled(mListDataNotEmpty);

    }

    /**
     * Save the emails in the list in the project.
     * 
     */
    public void SaveData() {
        // postcondition :mProject.GetProjectStorage().getClientEmails =
        // mListData
        if (mProject != null) {
            // A fresh ArrayList is stored, so the project does not share the panel's Vector; with
            // no project nothing is saved.
            mProject.GetProjectStorage().setClientEmails(new ArrayList(mListData));
        }
    }

    /**
     * Sets the project whose client emails are managed.
     * 
     */
    public void SetProject(AbstractProject prj) {
        // Only changes where SaveData writes; the displayed list is not reloaded from the new
        // project.
        mProject = prj;
    }

    /**
     * Get the client emails in the class.
     * 
     */
    public Vector GetClientEmails() {
        return mListData;
    }

    /**
     * get links to help
     */
    public LinkList GetContextHelp() {
        // Built on first request with one catalog link for client emails.
        if (mContextHelp == null) {
            mContextHelp = new LinkList();

            mContextHelp.addLink(ContextHelpCatalog.getContextHelp("clientemails", null));
        }
        return mContextHelp;
    }

    /**
     * Dialog for adding a new client email.
     * 
     */
    class AddEmail extends EscapeDialog {
        /**
         * Modal dialog owned by the main frame; a new instance is created for each New click.
         */
        private JButton mOK, mCancel;
        private JTextField mName, mEmail;

        public AddEmail() {
            super(AbstractUserInterface.getMainFrame(), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "client.email.title"), true);
            mOK = new JButton(AbstractUserInterface.okLabel);
            mCancel = new JButton(AbstractUserInterface.cancelLabel);
            mName = new JTextField();
            mEmail = new JTextField();
            JPanel p = (JPanel) getContentPane();
            p.setLayout(new BorderLayout(3, 3));
            p.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            JPanel buttons = new JPanel(new FlowLayout());
            buttons.add(mOK);
            buttons.add(mCancel);
            mOK.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    DoOk();
                }
            });
            mCancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Cancel just hides the dialog; nothing is added.
                    setVisible(false);
                }
            });
            p.add(BuildPanel(), BorderLayout.CENTER);
            p.add(buttons, BorderLayout.SOUTH);
        }

        public void Show() {
            // Fixed size, centred on the owning dialog when there is one, otherwise on the main
            // frame.
            setSize(300, 150);
            if (mParent != null) {
                setLocationRelativeTo(mParent);
            } else {
                setLocationRelativeTo(AbstractUserInterface.getMainFrame());
            }
            setVisible(true);
        }

        /**
         * Builds two rows: a right-aligned label in column 0 and a text field in column 1 that
         * stretches horizontally.
         */
        private JPanel BuildPanel() {
            JPanel p = new JPanel(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(2, 2, 2, 2);
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.anchor = GridBagConstraints.EAST;
            p.add(new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "name") + ":"), gbc);
            gbc.gridx += 1;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.weightx = 1.0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            p.add(mName, gbc);
            gbc.gridx = 0;
            gbc.gridy += 1;
            // weightx and fill are reset so the second label column does not take the extra width.
            gbc.weightx = 0.0;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.EAST;
            p.add(new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "addressbook.email") + ":"), gbc);
            gbc.gridx += 1;
            gbc.weightx = 1.0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            p.add(mEmail, gbc);
            return p;
        }

        /**
         * Both fields are trimmed; the name may be empty, but the email must be non-empty and pass
         * Mailer.isValidEmail, or a warning is shown and the dialog stays open.
         */
        private void DoOk() {
            String email = mEmail.getText().trim();
            String name = mName.getText().trim();
            if (email.length() == 0) {
                JOptionPane.showMessageDialog(this, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "person.warning.text"),
                        LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);
                return;
            }
            if (!Mailer.isValidEmail(email)) {
                JOptionPane.showMessageDialog(mParent, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "email.notvalid"),
                        LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);
                return;
            }

            // Hidden before the add, so the list refresh happens with the dialog closed;
            // duplicates are not checked.
            setVisible(false);

            ClientEmail dest = new ClientEmail(name, email);
            mListData.add(dest);
            Collections.sort(mListData, new ToStringComparator());
            mUIList.setListData(mListData);
            mListDataNotEmpty = (mListData.size() == 0) ? false : true;
            mRemove.setEnabled(mListDataNotEmpty);
        }

    }

    /**
     * Reads client emails from a text file chosen by the user and appends them to mListData.
     */
    class ImportFromFileAction extends AbstractAction {
        private void Import() {
            // each line of the file is read as: email,first name,last name

            JFileChooser chooser = new JFileChooser(this.GetLastClientEmailsImportPath());
            // The dialog starts in the last import folder. Cancelling imports nothing.
            if (chooser.showOpenDialog((mParent == null) ? AbstractUserInterface.getMainFrame() : mParent) != JFileChooser.APPROVE_OPTION)
                return;

            File targetFile = chooser.getSelectedFile();

            BufferedReader in = null;

            try {
                if (targetFile != null) {
                    // A missing or unreadable file shows a warning and imports nothing.
                    if (!targetFile.exists() || !targetFile.canRead()) {
                        JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), mStrBundle.getString(kTargetError), mStrBundle.getString(kTargetErrorTitle),
                                JOptionPane.WARNING_MESSAGE);
                        return;
                    }

                    String encoding = ManageClientEmails.kEncoding;
                    // Only files that FileUtils.isAscii rejects prompt for an encoding; for the
                    // others UTF-8 is kept.
                    if (!FileUtils.isAscii(targetFile)) {
                        String sel = SystemHelper.chooseEncoding(mParent);
                        if (sel != null)
                            encoding = sel;
                    }

                    String name, email, firstName, lastName;

                    // The path is stored before reading, so it is remembered even if the read
                    // fails.
                    SetLastClientEmailsImportPath(targetFile.getAbsolutePath());
                    in = new BufferedReader(new InputStreamReader(new FileInputStream(targetFile), encoding));

                    String key;
                    while ((key = in.readLine()) != null) {
                        // trim the key
                        key = key.trim();
                        // if the key is empty continue
                        if (key.length() == 0) {
                            continue;
                        }

                        firstName = "";
                        lastName = "";

                        email = "";
                        StringTokenizer st = new StringTokenizer(key, ",");
                        // get the first token
                        if (st.hasMoreTokens()) {
                            try {
                                email = st.nextToken();
                                // check to see if it's empty
                                if (email.length() == 0) {
                                    // A skipped line adds nothing; the loop moves on to the next
                                    // line.
                                    continue;
                                }

                                // skip lines whose first token is not a valid
                                // email address
                                if (email.length() != 0 && !Mailer.isValidEmail(email)) {
                                    continue;
                                }
                            } catch (Exception e) {
                                // do nothing
                            }
                        }

                        // get the second token
                        if (st.hasMoreTokens()) {
                            // Tokens are not trimmed, so spaces around a comma stay in the name
                            // parts.
                            try {
                                firstName = st.nextToken();
                            } catch (Exception e) {
                                // do nothing
                            }
                        }

                        // get the third token
                        if (st.hasMoreTokens()) {
                            try {
                                lastName = st.nextToken();
                            } catch (Exception e) {
                                // do nothing
                            }
                        }

                        name = firstName + " " + lastName;
                        if (name != null) {
                            name = name.trim();
                        }

                        // A line of only commas yields no tokens, leaves email empty and is
                        // dropped here. Tokens after the third are ignored.
                        if (email.length() != 0 && Mailer.isValidEmail(email)) {
                            ClientEmail dest = new ClientEmail(name, email);
                            mListData.add(dest);
                        }
                    }
                    // Sorted once after all lines have been read rather than per line.
                    Collections.sort(mListData, new ToStringComparator());
                    mUIList.setListData(mListData);
                    mListDataNotEmpty = (mListData.size() == 0) ? false : true;
                    mRemove.setEnabled(mListDataNotEmpty);
                }

            }
            catch (Exception ex) {
                // Any exception during the read is only logged with the file path; no dialog is
                // shown to the user.
                AbstractApplication.log(Level.WARNING, LocalizedStrings.getString(mStrBundle, kImportError) + " " + targetFile.getPath(), ex);
            } finally {
                // The reader is closed whether the import finished or threw; a failure to close is
                // ignored.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }

        public void SetLastClientEmailsImportPath(String path) {
            // Stores the file's absolute path under the preferences key read by
            // GetLastClientEmailsImportPath.
            AbstractApplication.getPreferences().put(ManageClientEmails.kClientEmailsLastImportPath, path);
        }

        public String GetLastClientEmailsImportPath() {
            String defaultPath = ManageClientEmails.kDefaultClientEmailsImportPath;
            // Returns the stored path, or the user's home directory when none has been stored yet.
            return AbstractApplication.getPreferences().get(ManageClientEmails.kClientEmailsLastImportPath, ManageClientEmails.kDefaultClientEmailsImportPath);
        }

        public void actionPerformed(ActionEvent e) {
            // Triggered from the Add popup's file item.
            Import();
        }

    }// end of ImportFromFileAction
}// end of ManageClientEmails
