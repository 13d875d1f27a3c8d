/*
 * Builds the shared pages of a report wizard: a destination step where the user picks
 * save-to-folder, e-mail and FTP targets, two follow-up steps for e-mail and FTP details, and a
 * finish step. The abstract outer page holds the checkboxes, the report template and
 * destinationPanel, and the inner WizardStep classes read and write that shared state.
 * DestinationPage.getPanel creates the destination checkboxes and calls applySelections, which
 * marks EmailPage and FtpPage active so that their isLastPage reports whether each follow-up step
 * is in use. savePreferences and loadPreferences copy the option checkboxes to and from the
 * template.
 */
package com.evdevel.ui.wizard;

import com.evdevel.AbstractApplication;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectBase;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.ui.AbstractDestinationPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.AntialiasEditorPane;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.FileUtils;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

import net.java.balloontip.BalloonTip;

/**
 * Common code for report wizards
 */
public abstract class ReportWizardBase extends WizardPage {
    /**
     * Stored and returned as-is through its accessors; no other code in this class reads it.
     */
    private ProjectResultSet resultSet;
    protected AbstractReportTemplate preferences;
    protected AbstractProject project;
    protected ProjectBase projectStorage;
    protected AbstractUserInterface userInterface;
    /**
     * Created by DestinationPage.getPanel; each of its item events flips the more-options state of
     * the destination step.
     */
    protected JToggleButton expandToggle;
    /**
     * Visible only while the extra options are collapsed; updateVisibility switches it on and off.
     */
    private BalloonTip expandTip;
    /**
     * Created by DestinationPage.getPanel and read by applySelections, checkEmailSettings and
     * DestinationPage.isCompleted, so it is null until that panel is built.
     */
    protected JCheckBox emailCheckBox;
    protected static final ResourceBundle bundle = AbstractApplication
            .getResourceBundle();
    protected JCheckBox optionCheckBox;
    protected JCheckBox secondCheckBox;
    protected JCheckBox newCheckBox;

    /**
     * May be null: savePreferences and loadPreferences skip it, while optionCheckBox has no null
     * check and must exist before either runs.
     */
    protected JCheckBox templateCheckBox;
    protected JCheckBox ftpCheckBox;
    protected TempletizedPathPanel templatePathPanel;
    /**
     * Created by DestinationPage.getPanel before bindSaveToListener is called there, because that
     * method reads the field directly.
     */
    protected JCheckBox saveToCheckBox;
    /**
     * applySelections dereferences both pages without a null check, so both must be set before it
     * runs.
     */
    protected EmailPage emailPage;
    protected FtpPage ftpPage;
    /**
     * Shared by every step: DestinationPage lays out its path, profile and format panels,
     * EmailPage and FtpPage show its e-mail and FTP panels, and its e-mail and FTP counts decide
     * whether those steps are complete.
     */
    protected AbstractDestinationPanel destinationPanel;
    protected JPanel deployPanel;

    public abstract void initControls();

    public abstract void prepareControls();

    protected abstract String getHelpText();

    /**
     * The project must be non-null, because its storage is fetched here once and kept in
     * projectStorage for the lifetime of the page.
     */
    public ReportWizardBase(AbstractProject project,
            AbstractUserInterface userInterface,
            AbstractReportTemplate preferences) {
        super(null);
        this.preferences = preferences;
        this.project = project;
        this.projectStorage = this.project.GetProjectStorage();
        this.userInterface = userInterface;
    }

    public abstract void setPage(int currentPage);

    public AbstractReportTemplate getPreferences() {
        return preferences;
    }

    public AbstractProject getProject() {
        return project;
    }

    public ProjectResultSet getResultSet() {
        return resultSet;
    }

    public void setResultSet(ProjectResultSet resultSet) {
        this.resultSet = resultSet;
    }

    public AbstractUserInterface getUserInterface() {
        return userInterface;
    }

    /**
     * Returning false keeps the deploy button off the destination step. If an override returns
     * true, createDeployPanel must also return a panel, because createDeployDialog installs its
     * result as the dialog content pane.
     */
    protected boolean supportsTemplateDeploy() {
        return false;
    }

    @Override
    public String getNextPageName() {
        return "com/evdevel/ui/images/new-report.png";
    }

    @Override
    public int getPageIndex() {
        return 2;
    }

    @Override
    public String getHelpTopic() {
        return LocalizedStrings.getString(bundle, "new.report.name.none"); //$NON-NLS-1$
    }

    /**
     * Copies the two checkbox states into the follow-up steps, and each step's setActive stores
     * the flag that its isLastPage returns. For example, e-mail checked and FTP unchecked makes
     * emailPage.isLastPage() true and ftpPage.isLastPage() false.
     */
    public void applySelections() {
        emailPage.setActive(emailCheckBox.isSelected());
        ftpPage.setActive(ftpCheckBox.isSelected());
    }

    @Override
    public String getName() {
        return LocalizedStrings.getString(bundle, "warning");
    }

    /**
     * Every existing action listener is removed first, so repeated calls leave one handler instead
     * of stacking copies that would each run per click. The handler enables or disables the
     * project path and the templatized path controls together, following the checkbox.
     */
    protected void bindSaveToListener() {
        ActionListener[] listeners = saveToCheckBox.getActionListeners();
        for (int i = 0; i < listeners.length; i++) {
            saveToCheckBox.removeActionListener(listeners[i]);
        }
        saveToCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                boolean enabled = saveToCheckBox.isSelected();
                destinationPanel.setProjectPathEnabled(enabled);
                destinationPanel.setTemplatizedEnabled(enabled);
            }

        });
    }

    /**
     * Writes the optional templateCheckBox to the zip flag and always writes optionCheckBox to the
     * open flag. loadPreferences reads the same two flags back into the checkboxes.
     */
    protected void savePreferences() {

        if (templateCheckBox != null) {
            preferences.setRankGenerateAsZip(templateCheckBox.isSelected());
        }

        preferences.setOpen(optionCheckBox.isSelected());
    }

    protected void loadPreferences() {
        if (templateCheckBox != null) {
            templateCheckBox.setSelected(preferences.isRankGenerateAsZip());
        }

        optionCheckBox.setSelected(preferences.isOpen());
    }

    /**
     * First wizard step, where the user chooses any mix of the save-to-folder, e-mail and FTP
     * destinations. hostKey and userKey name the application storage entries that
     * checkEmailSettings reads.
     */
    public class DestinationPage implements WizardStep {
        private String hostKey;
        private String userKey;
        private JPanel contentPanel;
        private String errorMessage;
        private LinkList contextHelp;
        /**
         * Preference key under which the expanded or collapsed state of the extra options
         * persists. defaultExpanded is the fallback passed to getBoolean with it.
         */
        protected final static String moreOptionsKey = "DestinationMoreOptionsExpanded";
        protected final static boolean defaultExpanded = false;
        private boolean moreOptionsExpanded;

        public Icon getIcon() {
            return null;
        }

        public DestinationPage(String hostKey, String userKey) {
            this.userKey = userKey;
            this.hostKey = hostKey;
        }

        /**
         * The file name check runs before the destination check, so an invalid name is reported
         * even when no destination is chosen. The error message is set before the result is known,
         * and getMessage returns it either way.
         */
        public boolean isCompleted() {
            // validate report name
            if (!FileUtils.isValidFileName(destinationPanel
                    .getReportFileName())) {
                errorMessage = LocalizedStrings.format(bundle,
                        "report.name.invalid", FileUtils.getInvalidChars());
                return false;
            }

            errorMessage = LocalizedStrings.getString(bundle, "select.dest.error");
            // Any one checked destination is enough: with save-to unchecked and only FTP checked
            // the step is complete, and with all three unchecked it fails with the
            // select.dest.error text.
            return saveToCheckBox.isSelected()
                    || emailCheckBox.isSelected()
                    || ftpCheckBox.isSelected();
        }

        public Object getMessage() {
            return errorMessage;
        }

        public int getMessageType() {
            return 2;
        }

        public String getMessageTitle() {
            return LocalizedStrings.getString(bundle, "warning");
        }

        public boolean isVisible() {
            return true;
        }

        public void onActivate() {

        }

        /**
         * The panel is built once and cached, and later calls only reapply the more-options
         * visibility before returning the same instance. So the checkboxes are filled from the
         * preferences only on the first call.
         */
        public JPanel getPanel() {
            if (contentPanel != null) {
                updateVisibility();
                return contentPanel;
            }

            destinationPanel.setChanged(true);

            contentPanel = new JPanel(new GridBagLayout());
            JPanel pathPanel = new JPanel(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.anchor = GridBagConstraints.WEST;

            c.fill = GridBagConstraints.HORIZONTAL;

            JPanel topPanel = destinationPanel.getPathPanel();
            destinationPanel
                    .setReportsFolderText(project.GetReportsSaveFolder());
            c.gridx = 0;
            c.gridy = 0;

            saveToCheckBox = new JCheckBox(
                    LocalizedStrings.getString(bundle, "pref.tab.saveto"));
            bindSaveToListener();
            // setSelected fires no ActionEvent, so the listener bound above does not run here. The
            // project path state is therefore applied by hand on the next line, and the
            // templatized control is left as destinationPanel had it.
            saveToCheckBox.setSelected(preferences.isSave());
            destinationPanel.setProjectPathEnabled(saveToCheckBox.isSelected());

            JPanel m_templateLine = new JPanel(new GridBagLayout());

            JPanel m_templateLeft = new JPanel(new GridBagLayout());
            m_templateLeft.setBorder(BorderFactory.createEmptyBorder());

            GridBagConstraints tc = new GridBagConstraints();
            tc.anchor = GridBagConstraints.WEST;
            tc.gridx = 0;
            tc.gridy = 0;
            // The default fill is saved so the first cell can stretch horizontally, and it is
            // restored before tc is reused for later cells.
            int constraintsFill = tc.fill;
            tc.weightx = 1;
            tc.fill = GridBagConstraints.HORIZONTAL;

            m_templateLine.add(m_templateLeft, tc);

            tc.fill = constraintsFill;

            GridBagConstraints leftConstraints = new GridBagConstraints();
            leftConstraints.gridx = 0;
            leftConstraints.gridy = 0;
            leftConstraints.weightx = 1;
            leftConstraints.fill = GridBagConstraints.HORIZONTAL;

            m_templateLeft.add(saveToCheckBox, leftConstraints);

            // The deploy button is added only when supportsTemplateDeploy returns true, and each
            // click builds and shows a new dialog from createDeployDialog.
            if (supportsTemplateDeploy()) {
                String label = LocalizedStrings.getString(bundle,
                        "summary.template.deploy")
                        + "...";
                JButton loadTemplateButton = new JButton(label);

                loadTemplateButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        EscapeDialog dialog = createDeployDialog();
                        dialog.setVisible(true);
                    }
                });

                // The button goes in the next column with zero weight and no fill, so the checkbox
                // keeps all the extra width.
                leftConstraints.gridx++;
                leftConstraints.weightx = 0;
                leftConstraints.fill = GridBagConstraints.NONE;
                m_templateLeft.add(loadTemplateButton, leftConstraints);
            }

            tc.gridx = 0;
            tc.gridy = 1;
            tc.fill = GridBagConstraints.HORIZONTAL;
            tc.weightx = 1.0;
            m_templateLine.add(topPanel, tc);

            // The toggle starts in the stored state, so the wizard reopens with the options
            // expanded or collapsed as the user last left them.
            moreOptionsExpanded = preferences.getBoolean(
                    moreOptionsKey, defaultExpanded);
            expandToggle = AbstractUserInterface
                    .createArrowToggle(moreOptionsExpanded);
            expandToggle.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent ev) {
                    // The flag is flipped on each item event instead of being read from the
                    // toggle, so it stays in step only if every event is one state change.
                    // Example: stored false, one click makes it true, shows the e-mail, FTP,
                    // template path and format controls, hides the tip and stores true.
                    moreOptionsExpanded = !moreOptionsExpanded;
                    updateVisibility();
                    preferences.putBoolean(moreOptionsKey,
                            moreOptionsExpanded);
                }
            });
            expandTip = AbstractUserInterface.createExpandTip(expandToggle);

            tc.weightx = 0;
            tc.gridx = 1;
            tc.fill = GridBagConstraints.NONE;
            tc.anchor = GridBagConstraints.NORTHEAST;
            m_templateLine.add(expandToggle, tc);

            c.weightx = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.WEST;
            pathPanel.add(m_templateLine, c);

            emailCheckBox = new JCheckBox(LocalizedStrings.getString(bundle,
                    "emails.email")); //$NON-NLS-1$
            ftpCheckBox = new JCheckBox(LocalizedStrings.getString(bundle,
                    "ftp.send"));
            templatePathPanel = new TempletizedPathPanel(
                    ReportWizardBase.this,
                    ReportWizardBase.this.getPreferences(), null, true);

            // When the box becomes checked, checkEmailSettings runs first and may uncheck it again
            // if the account settings are empty. applySelections runs afterwards, so emailPage is
            // activated from the final checkbox state rather than from the click.
            emailCheckBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (emailCheckBox.isSelected()) {
                        checkEmailSettings();
                    }
                    applySelections();
                }
            });
            // applySelections updates the FTP step, and the templatized FTP path panel is enabled
            // only while FTP is checked.
            ftpCheckBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    applySelections();
                    templatePathPanel.SetEnabled(ftpCheckBox.isSelected());

                }
            });

            // Initial states come from the preferences. Because setSelected fires no ActionEvent,
            // the listeners above do not run, so SetEnabled and applySelections are called by hand
            // below, and checkEmailSettings is not run for a stored e-mail choice.
            emailCheckBox.setSelected(preferences.isEmail());
            ftpCheckBox.setSelected(preferences.isUseFtp());
            templatePathPanel.SetUseTempletized(preferences
                    .isCreateFtpTempletizedPath());
            templatePathPanel.SetEnabled(ftpCheckBox.isSelected());

            applySelections();

            c.gridy++;
            pathPanel.add(emailCheckBox, c);

            c.gridy++;
            pathPanel.add(ftpCheckBox, c);

            c.gridy++;
            pathPanel.add(templatePathPanel, c);

            deployPanel = destinationPanel.createFormatPanel();

            c.gridy++;
            // A 10 pixel top inset separates the format panel from the checkboxes, and it stays on
            // c for the filler row that follows.
            c.insets = new Insets(10, 0, 0, 0);
            pathPanel.add(deployPanel, c);

            c.weightx = 1.0;

            // add a filler
            c.gridy++;
            c.fill = GridBagConstraints.VERTICAL;
            // The empty box takes all the vertical weight, pushing the rows above it to the top of
            // the titled panel.
            c.weighty = 1.0;
            pathPanel.add(Box.createVerticalBox(), c);

            pathPanel.setBorder(BorderFactory
                    .createTitledBorder(LocalizedStrings.getString(
                            AbstractApplication.getResourceBundle(),
                            "report.destination.settings")));

            // Fresh constraints for the outer panel: the profile row goes on top with no vertical
            // weight, and the destination group below it fills the remaining space both ways.
            c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1.0f;
            c.anchor = GridBagConstraints.WEST;
            contentPanel.add(destinationPanel.createProfilePanel(), c);

            c.gridy++;
            c.fill = GridBagConstraints.BOTH;
            c.weighty = 1;
            contentPanel.add(pathPanel, c);

            // The argument is ftpPage.isLastPage(), which is the FTP checkbox state after
            // applySelections, or true when there is no FTP page.
            destinationPanel.showPanel((ftpPage != null) ? ftpPage.isLastPage()
                    : true);

            // Runs only after every component it touches has been created, which also hides or
            // shows the extra options to match the stored state.
            updateVisibility();

            return contentPanel;
        }

        /**
         * Each extra option shares the single moreOptionsExpanded flag, and the tip is shown only
         * while they are hidden. This needs getPanel's first build to have created deployPanel,
         * expandTip and the checkboxes.
         */
        private void updateVisibility() {
            destinationPanel.getUseProjectPathCheckBox().setVisible(
                    moreOptionsExpanded);
            destinationPanel.getPathTemplatePanel().setVisible(
                    moreOptionsExpanded);
            emailCheckBox.setVisible(moreOptionsExpanded);
            ftpCheckBox.setVisible(moreOptionsExpanded);
            templatePathPanel.setVisible(moreOptionsExpanded);
            deployPanel.setVisible(moreOptionsExpanded);
            expandTip.setVisible(!moreOptionsExpanded);
        }

        private EscapeDialog createDeployDialog() {
            // The cast requires the wizard window to be a JDialog, otherwise it throws
            // ClassCastException.
            JDialog owner = (JDialog) getWizard().getWindow();
            EscapeDialog dialog = new EscapeDialog(owner, true);
            dialog.setTitle(LocalizedStrings.getString(bundle,
                    "summary.template.deploy"));

            JPanel contentPanel = createDeployPanel(dialog);
            dialog.setContentPane(contentPanel);
            // pack runs before setLocationRelativeTo so the dialog has its final size when it is
            // positioned over the owner.
            dialog.pack();
            dialog.setLocationRelativeTo(owner);

            return dialog;
        }

        /**
         * Returns null here, and createDeployDialog passes that result straight to setContentPane.
         * An override is needed whenever supportsTemplateDeploy returns true.
         */
        protected JPanel createDeployPanel(final JDialog dialog) {
            return null;
        }

        /**
         * Reads the user and host entries named by userKey and hostKey, using an empty string when
         * either is absent. On failure it warns, requests the preferences display, unchecks e-mail
         * and returns false. Unchecking fires no action event, so the e-mail listener calls
         * applySelections afterwards.
         */
        protected boolean checkEmailSettings() {
            String userName;

            userName = AbstractApplication.GetApplicationStorage()
                    .getString(userKey, ""); //$NON-NLS-1$

            String smtpName = AbstractApplication.GetApplicationStorage()
                    .getString(hostKey, ""); //$NON-NLS-1$

            // An empty host fails only while e-mail is checked, but an empty user name fails
            // alone. For example, a stored user with an empty host and e-mail checked triggers the
            // warning, and a stored host with an empty user triggers it as well.
            if ((emailCheckBox.isSelected() && (smtpName.length() == 0))
                    || userName.length() == 0) {
                String message = LocalizedStrings.getString(bundle,
                        "emails.warning.text"); //$NON-NLS-1$
                String title = LocalizedStrings.getString(bundle, "warning"); //$NON-NLS-1$

                JOptionPane.showMessageDialog(
                        AbstractUserInterface.getMainFrame(), message, title,
                        JOptionPane.WARNING_MESSAGE);

                userInterface.DisplayNewPreferences(1);

                emailCheckBox.setSelected(false);
                return false;
            }

            return true;
        }

        public String getTitle() {
            return ""; //$NON-NLS-1$
        }

        public String getDescription() {
            return LocalizedStrings.getString(bundle, "select.rep.dest"); //$NON-NLS-1$
        }

        public String getHelpText() {
            return "destination"; //$NON-NLS-1$
        }

        public boolean isLastPage() {
            return true;
        }

        public void setActive(boolean isActive) {
        }

        /**
         * The link list is built on the first call and cached, so the same instance and the same
         * topic order are returned every time after that.
         */
        public LinkList getHelpContext() {
            if (contextHelp != null) {
                return contextHelp;
            }
            contextHelp = new LinkList();
            contextHelp.addLink(ContextHelpCatalog.getContextHelp(
                    "repwiz-dest", null)); //$NON-NLS-1$
            contextHelp.addLink(ContextHelpCatalog.getContextHelp(
                    "repwiz-dest-desc", null)); //$NON-NLS-1$
            contextHelp.addLink(ContextHelpCatalog.getContextHelp(
                    "repwiz-dest-savetofolder", null)); //$NON-NLS-1$
            contextHelp
                    .addLink(ContextHelpCatalog.getContextHelp(
                            "repwiz-dest-createseparate", null)); //$NON-NLS-1$
            contextHelp.addLink(ContextHelpCatalog.getContextHelp(
                    "repwiz-dest-email", null)); //$NON-NLS-1$
            contextHelp.addLink(ContextHelpCatalog.getContextHelp(
                    "repwiz-dest-ftp", null)); //$NON-NLS-1$

            return contextHelp;
        }
    }

    /**
     * Follow-up step for e-mail recipients. It is complete only when destinationPanel reports at
     * least one address, and isLastPage returns the flag that applySelections sets from the e-mail
     * checkbox.
     */
    public class EmailPage implements WizardStep {
        private boolean emailSelected = false;
        private LinkList helpTopics;

        public Icon getIcon() {
            return null;
        }

        public boolean isCompleted() {
            return destinationPanel.getEmailCount() > 0;
        }

        public Object getMessage() {
            return LocalizedStrings.getString(bundle, "email.not.selected"); //$NON-NLS-1$
        }

        public int getMessageType() {
            return 2;
        }

        public String getMessageTitle() {
            return LocalizedStrings.getString(bundle, "warning");
        }

        public boolean isVisible() {
            return true;
        }

        public void onActivate() {
            // do nothing
        }

        /**
         * A new wrapper is built on each call around the panel returned by
         * destinationPanel.showPanel, passing the same FTP argument as DestinationPage.
         */
        public JPanel getPanel() {
            JPanel contentPanel = new JPanel(new BorderLayout());
            contentPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
            JPanel emailPanel = destinationPanel
                    .showPanel((ftpPage != null) ? ftpPage.isLastPage() : true);
            contentPanel.add(emailPanel, BorderLayout.CENTER);

            return contentPanel;
        }

        public String getTitle() {
            return ""; //$NON-NLS-1$
        }

        public String getDescription() {
            return LocalizedStrings.getString(bundle, "dest.email.desc"); //$NON-NLS-1$
        }

        public String getHelpText() {
            return "destination";
        }

        public boolean isLastPage() {
            return emailSelected;
        }

        public void setActive(boolean isActive) {
            emailSelected = isActive;
        }

        public LinkList getHelpContext() {
            if (helpTopics != null) {
                return helpTopics;
            }
            helpTopics = new LinkList();
            helpTopics.addLink(ContextHelpCatalog.getContextHelp(
                    "repwiz-email-sendzip", null)); //$NON-NLS-1$
            helpTopics.addLink(ContextHelpCatalog.getContextHelp(
                    "repwiz-email-notifyupload", null)); //$NON-NLS-1$
            helpTopics.addLink(ContextHelpCatalog.getContextHelp(
                    "repwiz-email-ask", null)); //$NON-NLS-1$
            helpTopics.addLink(ContextHelpCatalog.getContextHelp(
                    "repwiz-email-address", null)); //$NON-NLS-1$
            helpTopics.addLink(ContextHelpCatalog.getContextHelp(
                    "repwiz-email-set", null)); //$NON-NLS-1$

            return helpTopics;
        }
    }

    /**
     * Follow-up step for FTP targets. It is complete only when destinationPanel reports at least
     * one FTP entry, and isLastPage returns the flag that applySelections sets from the FTP
     * checkbox.
     */
    public class FtpPage implements WizardStep {
        private boolean ftpSelected = false;
        private LinkList helpTopics;

        public Icon getIcon() {
            return null;
        }

        public boolean isCompleted() {
            return (destinationPanel.getFtpCount() > 0);
        }

        public Object getMessage() {
            return LocalizedStrings.getString(bundle, "ftp.not.selected"); //$NON-NLS-1$
        }

        public int getMessageType() {
            return 2;
        }

        public String getMessageTitle() {
            return LocalizedStrings.getString(bundle, "warning"); //$NON-NLS-1$
        }

        public boolean isVisible() {
            return true;
        }

        public void onActivate() {
            // do nothing
        }

        /**
         * Wraps destinationPanel's FTP panel in a new padded container on each call, with no
         * caching.
         */
        public JPanel getPanel() {
            JPanel contentPanel = new JPanel(new BorderLayout());
            contentPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
            JPanel ftpPanel = destinationPanel.getFtpPanel();
            contentPanel.add(ftpPanel, BorderLayout.CENTER);

            return contentPanel;
        }

        public String getTitle() {
            return ""; //$NON-NLS-1$
        }

        public String getDescription() {
            return LocalizedStrings.getString(bundle, "dest.ftp.desc"); //$NON-NLS-1$
        }

        public String getHelpText() {
            return "destination";
        }

        public boolean isLastPage() {
            return ftpSelected;
        }

        public void setActive(boolean isActive) {
            ftpSelected = isActive;
        }

        public LinkList getHelpContext() {
            if (helpTopics != null) {
                return helpTopics;
            }

            helpTopics = new LinkList();
            helpTopics.addLink(ContextHelpCatalog.getContextHelp(
                    "repwiz-ftp", null)); //$NON-NLS-1$

            return helpTopics;
        }
    }

    /**
     * Closing step, always complete, with a generate checkbox above an HTML help text supplied by
     * the outer page.
     */
    public class ReportFinishPage implements WizardStep {
        private JPanel rootPanel;
        private JCheckBox generateCheckBox;
        private LinkList helpTopics;

        public Icon getIcon() {
            return null;
        }

        public boolean isCompleted() {
            return true;
        }

        public Object getMessage() {
            return LocalizedStrings.getString(bundle, "new.report.name.none"); //$NON-NLS-1$
        }

        public boolean isLastPage() {
            return true;
        }

        public void setActive(boolean isActive) {
            // do nothing
        }

        public int getMessageType() {
            return 2;
        }

        public String getMessageTitle() {
            return LocalizedStrings.getString(bundle, "warning"); //$NON-NLS-1$
        }

        public boolean isVisible() {
            return true;
        }

        public void onActivate() {
            // do nothing
        }

        /**
         * prepareControls runs before the options panel is built, and each call rebuilds the panel
         * and replaces generateCheckBox, so isGenerateSelected reads the checkbox from the latest
         * build.
         */
        public JPanel getPanel() {
            JPanel optionsPanel = new JPanel(new GridBagLayout());

            GridBagConstraints c = new GridBagConstraints();

            c.gridy = 0;
            c.gridx = 0;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 2;
            prepareControls();
            optionsPanel.add(buildOptionsPanel(), c);

            rootPanel = new JPanel(new BorderLayout(0, 5));
            rootPanel.add(optionsPanel, BorderLayout.NORTH);
            rootPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

            // The outer qualifier is needed because this step's own getHelpText returns the fixed
            // topic name and would otherwise be called.
            JEditorPane editorPane = new AntialiasEditorPane(
                    "text/html", ReportWizardBase.this.getHelpText()); //$NON-NLS-1$
            editorPane.setEditable(false);
            JScrollPane scrollPane = new JScrollPane(editorPane);
            scrollPane
                    .setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
            rootPanel.add(scrollPane, BorderLayout.CENTER);

            return rootPanel;
        }

        /**
         * Creates a new generate checkbox on every call and stores it in generateCheckBox, which
         * isGenerateSelected reads.
         */
        protected JPanel buildOptionsPanel() {
            JPanel optionsPanel = new JPanel(new GridBagLayout());

            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.anchor = GridBagConstraints.WEST;
            c.weightx = 2;

            generateCheckBox = new JCheckBox(
                    LocalizedStrings.getString(bundle, "gen.finish"));

            optionsPanel.add(generateCheckBox, c);
            c.gridy++;

            return optionsPanel;
        }

        public String getTitle() {
            return ""; //$NON-NLS-1$
        }

        public String getDescription() {
            return LocalizedStrings.getString(bundle, "finish.report.wiz"); //$NON-NLS-1$
        }

        public String getHelpText() {
            return "summary"; //$NON-NLS-1$
        }

        /**
         * Returns false until getPanel has built the checkbox, so asking before the finish page is
         * shown never selects generation.
         */
        public boolean isGenerateSelected() {
            if (generateCheckBox != null) {
                return generateCheckBox.isSelected();
            } else {
                return false;
            }
        }

        /**
         * Builds the two finish topics on the first call and returns the cached list afterwards.
         */
        public LinkList getHelpContext() {
            if (helpTopics != null) {
                return helpTopics;
            }

            helpTopics = new LinkList();
            helpTopics.addLink(ContextHelpCatalog.getContextHelp(
                    "repwiz-finish", null)); //$NON-NLS-1$
            helpTopics.addLink(ContextHelpCatalog.getContextHelp(
                    "repwiz-finish-generate", null)); //$NON-NLS-1$

            return helpTopics;
        }
    }
}
