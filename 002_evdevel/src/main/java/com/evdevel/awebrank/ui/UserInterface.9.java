/*
 * Builds part of the main Swing window: a quick-launch assistant dialog, an application-update
 * button, layout persistence, and the helpers and actions the window uses. The assistant and the
 * public getters read the same set of HelpPanel fields, and each of them calls createActions()
 * before reading those fields. The static instanceCount drives the update button: initUpdateStatus
 * sets it from a stored preference, SetUpdateAvailableUI sets it later, and refreshUpdateButton
 * shows it. Inner classes handle combo focus, button hover highlighting, window-bounds tracking,
 * report wizards and dialogs, a delayed combo refresh, and actions gated by FeatureFlags.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.FeatureFlags;
import com.evdevel.awebrank.project.Project;
import com.evdevel.db.GroupStatusText;
import com.evdevel.db.ProjectStatusText;
import com.evdevel.db.StatusText;
import com.evdevel.project.Project2;
import com.evdevel.report.RecipientSource;
import com.evdevel.ui.AbstractMultipleReportTemplatesDialog;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.Category;
import com.evdevel.ui.HelpPanel;
import com.evdevel.ui.PointyTooltip;
import com.evdevel.ui.ProxyManager;
import com.evdevel.ui.QuickLaunchDialog;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.ui.layout.LayoutItem;
import com.evdevel.ui.util.ButtonIcons;
import com.evdevel.ui.wizard.WizardPath;
import com.evdevel.ui.wizard.report.ReportTemplateStepByStepWizard;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.JarLocator;
import com.evdevel.util.Messages;
import com.evdevel.util.ProjectComboEdit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.Collection;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class UserInterface extends AbstractUserInterface implements IMacOSXHandlersImpl, IContextHelpListener {
    /**
     * Layout whose name saveLastLayout stores; when it is null, nothing is saved.
     */
    private LayoutItem layout;
    private JComboBox projectCombo;
    /**
     * Set back to true by ComboFocusHandler.focusLost after the combo text has been reset.
     */
    private boolean comboInactive = true;
    /**
     * Combo size to restore when focus leaves the combo; focusLost clears it after applying it, so
     * the restore happens once per saved size.
     */
    private Dimension savedComboSize;
    /**
     * Held false only while focusLost resets the combo, then set back to true.
     */
    private boolean comboFocusActive = true;
    /**
     * Loaded once, when the class loads; it is static so the static OpenLocalSettings action can
     * read it.
     */
    private static final ResourceBundle resourceBundle = AbstractApplication.GetResourceBundle();
    private Action aboutAction;
    private JButton closeButton;
    private JMenuItem aboutMenuItem;
    public static final String heightKey = "Height";
    private HelpPanel leftPanelSplitter;
    private HelpPanel rightPanelSplitter;
    private HelpPanel topPanelSplitter;
    private HelpPanel bottomPanelSplitter;
    private HelpPanel addWebsiteAction;
    private HelpPanel filterPanelSplitter;
    private HelpPanel keywordEvolutionAction;
    private HelpPanel keywordOverviewAction;
    private HelpPanel addKeywordAction;
    private HelpPanel chartPanelSplitter;
    private HelpPanel searchEngineRankState;
    private HelpPanel searchEngineEvolutionAction;
    private HelpPanel detailSplitter;
    private HelpPanel historySplitter;
    private HelpPanel addSearchEngineAction;
    private HelpPanel toolbarSplitter;
    private HelpPanel frameLayout;
    private HelpPanel dialogSplitter;
    private HelpPanel importWpgState;
    private HelpPanel filtersState;
    private HelpPanel generateMultiReportsState;
    private HelpPanel filterSplitter;
    private HelpPanel createReportAction;
    private HelpPanel createSchedulerAction;
    private HelpPanel helpAction2;
    private JButton appUpdateButton;
    // 0 when no application patch is pending, 1 when one is available
    private static int instanceCount;

    /**
     * The isEnabled2() guard comes first, so a disabled interface builds nothing.
     */
    public void ShowAssistant()
    {
        if(!isEnabled2())
            return;

        // Must run before the categories are built, because every addAction below reads a
        // HelpPanel field.
        createActions();
        ImageIcon backgroundImage = GetImageIcon("com/evdevel/awebrank/ui/dialog-assistant.png");
        ImageIcon logo = GetImageIcon("com/evdevel/awebrank/ui/info.png");
        QuickLaunchDialog dialog = new QuickLaunchDialog(UserInterface.getMainFrame(), backgroundImage, logo);

        // Four categories of five actions each, shown in the order they are added to the dialog.
        Category siteOrINet = new Category(GetSimpleResource("url.title"));
        siteOrINet.addAction(leftPanelSplitter);
        siteOrINet.addAction(rightPanelSplitter);
        siteOrINet.addAction(topPanelSplitter);
        siteOrINet.addAction(bottomPanelSplitter);
        siteOrINet.addAction(addWebsiteAction);

        Category keywords = new Category(GetSimpleResource("query.title"));
        keywords.addAction(filterPanelSplitter);
        keywords.addAction(keywordEvolutionAction);
        keywords.addAction(keywordOverviewAction);
        keywords.addAction(chartPanelSplitter);
        keywords.addAction(addKeywordAction);

        Category searchEngines = new Category(GetSimpleResource("se.title"));
        searchEngines.addAction(searchEngineRankState);
        searchEngines.addAction(searchEngineEvolutionAction);
        searchEngines.addAction(detailSplitter);
        searchEngines.addAction(historySplitter);
        searchEngines.addAction(addSearchEngineAction);

        Category tools = new Category(GetSimpleResource("tools.menu"));
        tools.addAction(toolbarSplitter);
        tools.addAction(frameLayout);
        tools.addAction(importWpgState);
        tools.addAction(filtersState);
        tools.addAction(generateMultiReportsState);

        dialog.AddCategory(siteOrINet);
        dialog.AddCategory(keywords);
        dialog.AddCategory(searchEngines);
        dialog.AddCategory(tools);


        // Five actions listed apart from the categories, at the dialog's top.
        dialog.AddTopAction(filterSplitter);
        dialog.AddTopAction(dialogSplitter);
        dialog.AddTopAction(createReportAction);
        dialog.AddTopAction(createSchedulerAction);
        dialog.AddTopAction(helpAction2);


        // Swing components must be shown on the event dispatch thread: show directly when already
        // on it, otherwise queue the call.
        if(EventQueue.isDispatchThread())
            dialog.ShowDialog();
        else
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    dialog.ShowDialog();
                }
            });
        }
    }

    /**
     * Reads the bundle from AbstractApplication on each call instead of using the static
     * resourceBundle field.
     */
    public static String GetSimpleResource(String key)
    {
        return Messages.getString(AbstractApplication.GetResourceBundle(), key);
    }

    public static ImageIcon GetImageIcon(String filename){
        // Looks the path up from the root of the system class path; getSystemResource returns null
        // when nothing is found there.
        URL url = ClassLoader.getSystemResource(filename);
        return new ImageIcon(url);
    }

    /**
     * Each getter calls createActions() and then returns one HelpPanel field, so the field is read
     * only after that call; the getter names do not always match the field names.
     */
    public HelpPanel GetAddKeyword() {
        createActions();

        return addKeywordAction;
    }

    public HelpPanel GetAddSearchEngine() {
        createActions();

        return addSearchEngineAction;
    }

    public HelpPanel GetAddWebsite() {
        createActions();

        return addWebsiteAction;
    }

    public HelpPanel GetFilters() {
        createActions();

        return filtersState;
    }

    public HelpPanel GetGenerateMultiReports() {
        createActions();

        return generateMultiReportsState;
    }

    public HelpPanel GetHelp() {
        createActions();

        return helpAction2;
    }

    public HelpPanel GetImportFromWPG() {
        createActions();

        return importWpgState;
    }

    /**
     * Returns chartPanelSplitter, the same object the assistant lists under the keywords category.
     */
    public HelpPanel GetImportKeywordsFromGoogle() {
        createActions();

        return chartPanelSplitter;
    }

    public HelpPanel GetNewReport() {
        createActions();

        return createReportAction;
    }

    public HelpPanel GetNewScheduler() {
        createActions();

        return createSchedulerAction;
    }

    /**
     * GetProjectManager returns dialogSplitter and GetProjectSettings returns filterSplitter, and
     * both also appear among the assistant's top actions.
     */
    public HelpPanel GetProjectManager() {
        createActions();

        return dialogSplitter;
    }

    public HelpPanel GetProjectSettings() {
        createActions();

        return filterSplitter;
    }

    public HelpPanel GetSubmitToSearchEngines() {
        createActions();

        return historySplitter;
    }

    public HelpPanel GetUpdateMultiProject() {
        createActions();

        return frameLayout;
    }

    public HelpPanel GetUpdateProject() {
        createActions();

        return toolbarSplitter;
    }

    public HelpPanel GetViewKeywordEvolution() {
        createActions();

        return keywordEvolutionAction;
    }

    public HelpPanel GetViewKeywordOverview() {
        createActions();

        return keywordOverviewAction;
    }

    public HelpPanel GetViewKeywordRank() {
        createActions();

        return filterPanelSplitter;
    }

    public HelpPanel GetViewSearchEngineEvolution() {
        createActions();

        return searchEngineEvolutionAction;
    }

    public HelpPanel GetViewSearchEngineOverview() {
        createActions();

        return detailSplitter;
    }

    public HelpPanel GetViewSearchEngineRank() {
        createActions();

        return searchEngineRankState;
    }

    public HelpPanel GetViewWebsiteRankingEvolution() {
        createActions();

        return rightPanelSplitter;
    }

    public HelpPanel GetViewWebsiteRankingOverview() {
        createActions();

        return topPanelSplitter;
    }

    public HelpPanel GetViewWebsiteRankings() {
        createActions();

        return leftPanelSplitter;
    }

    public HelpPanel GetViewWebsiteVisibiliy() {
        createActions();

        return bottomPanelSplitter;
    }

    /**
     * Every cell reuses one panel and one label; getListCellRendererComponent restyles them before
     * each cell is painted.
     */
    static class LabelCellRenderer implements ListCellRenderer {
        private final JPanel panel = new JPanel(new BorderLayout());
        private final JLabel label = new JLabel();

        public LabelCellRenderer() {
            panel.add(label, BorderLayout.CENTER);
            // Five pixels of horizontal padding around the label inside the cell.
            panel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        }

        /**
         * Copies the list's selection colors or its normal colors onto both the label and the
         * panel; value must be non-null because toString() is called on it.
         */
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            if (isSelected) {
                Color fg = list.getSelectionForeground();
                Color bg = list.getSelectionBackground();
                label.setForeground(fg);
                label.setBackground(bg);

                panel.setForeground(fg);
                panel.setBackground(bg);
            } else {
                Color fg = list.getForeground();
                Color bg = list.getBackground();
                label.setForeground(fg);
                label.setBackground(bg);

                panel.setForeground(fg);
                panel.setBackground(bg);
            }
            label.setText(value.toString());
            return panel;
        }
    }

    /**
     * With isResume true, the button and the menu item take resume icons and "resume" strings;
     * otherwise they take update icons and text and tooltip read from aboutAction. closeButton,
     * aboutMenuItem and aboutAction must already be set.
     */
    private void updateResumeIcons(boolean isResume) {
        if (isResume) {
            closeButton.setIcon(ButtonIcons.resumeIcon);
            aboutMenuItem.setIcon(ButtonIcons.resumeMenuIcon);
            closeButton.setToolTipText(Messages.getString(Application.GetResourceBundle(), "resume.update"));
            aboutMenuItem.setToolTipText(Messages.getString(Application.GetResourceBundle(), "resume.update"));
            aboutMenuItem.setText(Messages.getString(Application.GetResourceBundle(), "resume"));
        } else {
            closeButton.setIcon(ButtonIcons.updateIcon);
            aboutMenuItem.setIcon(ButtonIcons.updateMenuIcon);
            closeButton.setToolTipText((String) aboutAction.getValue(Action.SHORT_DESCRIPTION));
            aboutMenuItem.setToolTipText((String) aboutAction.getValue(Action.SHORT_DESCRIPTION));
            aboutMenuItem.setText((String) aboutAction.getValue(Action.NAME));
        }
    }

    /**
     * Selects the editor text when the combo gains focus and restores the combo's state when it
     * loses focus.
     */
    private class ComboFocusHandler implements FocusListener {
        public void focusGained(FocusEvent event) {
            Component gotFocus = event.getComponent();
            Component lostFocus = event.getOppositeComponent();
            // The opposite component is null when focus comes from another window or application,
            // so text is selected only for moves inside this window.
            if (gotFocus == null || lostFocus == null)
                return;

            ProjectComboEdit editField = (ProjectComboEdit) projectCombo.getEditor();
            editField.SelectText();
        }

        public void focusLost(FocusEvent event) {
            // Cleared while the combo is being reset and set again at the end of focusLost.
            comboFocusActive = false;

            resetComboText();
            comboInactive = true;

            // Sets the minimum size to zero first, so the saved preferred size can shrink the
            // combo back.
            if (savedComboSize != null) {
                projectCombo.setMinimumSize(new Dimension(0, 0));
                projectCombo.setPreferredSize(savedComboSize);
                projectCombo.setSize(savedComboSize);
                savedComboSize = null;
            }

            ProjectComboEdit editField = (ProjectComboEdit) projectCombo.getEditor();
            editField.DeselectText();

            comboFocusActive = true;

        }
    }

    /**
     * Calls setButtonHighlight with false on entry, only for enabled buttons, and with true on
     * exit for every button.
     */
    class ButtonHoverListener extends MouseAdapter {
        public void mouseEntered(MouseEvent event) {
            JButton button = (JButton) event.getComponent();
            if (button.isEnabled()) {
                setButtonHighlight(button, false);
            }
        }

        public void mouseExited(MouseEvent event) {
            JButton button = (JButton) event.getComponent();
            setButtonHighlight(button, true);
        }
    }

    /**
     * Applies setButtonHighlight(true) to both buttons whenever the popup closes, whether it is
     * cancelled or simply becomes invisible.
     */
    class PopupMenuButtonListener implements PopupMenuListener {

        JButton firstButton;
        JButton secondButton;

        PopupMenuButtonListener(JButton firstButton, JButton secondButton) {
            this.firstButton = firstButton;
            this.secondButton = secondButton;
        }

        public void popupMenuCanceled(PopupMenuEvent e) {
            setButtonHighlight(firstButton, true);
            setButtonHighlight(secondButton, true);
        }

        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            setButtonHighlight(firstButton, true);
            setButtonHighlight(secondButton, true);
        }

        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        }
    }

    /**
     * Records window bounds only while the frame is in the NORMAL extended state.
     */
    class WindowBoundsTracker extends ComponentAdapter {
        public void componentResized(ComponentEvent event) {
            if (ui.getExtendedState() == ui.NORMAL) {
                Component c = event.getComponent();
                // A resize writes into the existing windowBounds rectangle.
                c.getBounds(windowBounds);
            }
        }

        public void componentMoved(ComponentEvent event) {
            if (ui.getExtendedState() == ui.NORMAL) {
                Component c = event.getComponent();
                Rectangle r = new Rectangle();
                c.getBounds(r);
                // A move replaces windowBounds with a new rectangle, and skips any position where
                // x or y equals -4.
                if (r.x != -4 && r.y != -4) {
                    windowBounds = r;
                }
            }
        }
    }


    /**
     * The superclass always receives false as its last argument; the createReport value is kept in
     * templateMissing instead.
     */
    static class ReportTemplateWizard extends ReportTemplateStepByStepWizard {
        public ReportTemplateWizard(WizardPath[] paths, String title, int w, int h, JFrame frame, String registryKey, HelpDialog hd, boolean autoSizeToContent, boolean createReport) {
            super(paths, title, w, h, frame, registryKey, hd, autoSizeToContent, false);
            this.templateMissing = createReport;
        }

        @Override
        protected void updateNextButtonText() {
            // With templateMissing false, Next is disabled on the last step; with 3 steps,
            // currentStep 2 disables it and steps 0 and 1 enable it.
            if (!templateMissing) {
                if (currentStep == currentPath.getSteps().length - 1)
                    nextButton.setEnabled(false);
                else nextButton.setEnabled(true);
            } else {
                // With templateMissing true, Next stays enabled and its label reads "finish" on
                // the last step and "button.next" before it.
                if (currentStep == currentPath.getSteps().length - 1) {
                    nextButton.setText(Messages.getString(AbstractApplication.GetResourceBundle(), "finish"));
                } else {
                    nextButton.setText(Messages.getString(AbstractApplication.GetResourceBundle(), "button.next"));
                }
            }
            // Preview is enabled from the second step (index 1) on, and only when the wizard has a
            // preview button.
            if (previewButton != null) {
                if (currentStep >= 1)
                    previewButton.setEnabled(true);
                else previewButton.setEnabled(false);
            }
        }
    }

    class MultipleReportsDialog extends AbstractMultipleReportTemplatesDialog {

        public MultipleReportsDialog(Collection<ReportUITemplate> templates, Project2 prj) {
            super(templates, prj);
        }

        @Override
        protected RecipientSource generateReport(ReportUITemplate rtemplate, int action) {
            Boolean send = null;
            if (action == 2) {
                send = true;
            } else if (action == 1) {
                send = false;
            }
            return GenerateUIReport(rtemplate, -1, send, false, true, false);
        }

        @Override
        protected boolean validateInputs() {
            // Returns false with no message when the template panel already reports errors; empty
            // inputs show a warning dialog and also return false.
            if (templatePanel.hasErrors()) {
                return false;
            }
            if (!templatePanel.HasValidInputs()) {
                String msg = Messages.getString(resourceBundle, "report.empty.warning.text");
                String title = Messages.getString(resourceBundle, "warning");
                JOptionPane.showMessageDialog(getMainFrame(), msg, title, JOptionPane.WARNING_MESSAGE);
                return false;
            }

            return true;
        }

    }

    /**
     * Stores the current layout's name under "LastSelectedLayout"; LoadLastLayout reads the same
     * key.
     */
    private void saveLastLayout()
    {
        if (layout == null)
            return;

        AbstractApplication.GetApplicationStorage().putString("LastSelectedLayout", layout.getName());
    }

    public void LoadLastLayout()
    {
        // Returns early when the stored name equals the default layout's name, or when nothing is
        // stored, because the default name is the fallback.
        String lastLayoutName = AbstractApplication.GetApplicationStorage().getString("LastSelectedLayout", LayoutItem.DEFAULT.getName());
        if (lastLayoutName.equals(LayoutItem.DEFAULT.getName()))
            return;

        LayoutItem lastLayout = null;
        Vector<LayoutItem> layouts = AbstractApplication.GetApplicationStorage().getLayouts();
        // Linear search by name, where the first match wins; with no match the current layout is
        // left unchanged.
        for (int i=0; i<layouts.size(); i++)
        {
            LayoutItem l = layouts.get(i);
            if (l.getName().equals(lastLayoutName))
            {
                lastLayout = l;
                break;
            }
        }

        if (lastLayout != null) changeLayout(lastLayout);
    }

    public void ShowProxyManager()
    {
        new ProxyManager(AbstractApplication.GetApplicationStorage().getProxySettings()).Show();
    }

    /**
     * Builds a flat, borderless, non-focusable button with a hand cursor; the click handler reads
     * instanceCount when it runs.
     */
    private void createUpdateButton()
    {
        appUpdateButton = new JButton();
        appUpdateButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        appUpdateButton.setMargin(new Insets(1, 1, 1, 1));
        appUpdateButton.setContentAreaFilled(false);
        appUpdateButton.setBorder(BorderFactory.createEmptyBorder());
        appUpdateButton.setFocusable(false);
        appUpdateButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Runs the patch file whose path is stored in preferences only while an update is
                // flagged; otherwise the click does nothing.
                if (instanceCount != 0)
                {
                    JarLocator.execute(AbstractApplication.GetPreferences().get(
                            AbstractApplication.GetPatchFileReg(""), null), "", null, true);
                }
            }
        });
    }

    /**
     * Creates the button on first use, then sets its icon and tooltip from instanceCount: 0 shows
     * the up-to-date state, anything else shows the update-available state.
     */
    private void refreshUpdateButton()
    {
        if(appUpdateButton == null)
            createUpdateButton();

        if(instanceCount == 0)
        {
            appUpdateButton.setIcon(ButtonIcons.upToDateIcon);
            appUpdateButton.setToolTipText(Messages.getString("app.updtodate"));
        }
        else
        {
            appUpdateButton.setIcon(ButtonIcons.updateAvailableIcon);
            appUpdateButton.setToolTipText(Messages.getString("app.needsupdate"));
        }
    }

    /**
     * Expects appUpdateButton to exist already; the tooltip is shown only while the button is on
     * screen.
     */
    public void ShowAppUpdateTooltip()
    {
        if(appUpdateButton.isShowing())
            new PointyTooltip(Messages.getString("latest.update.tooltip"), 250, 80, appUpdateButton);
    }

    @Override
    public void SetUpdateAvailableUI(String newVersion, final boolean nextStartup)
    {
        instanceCount = 1;
        javax.swing.SwingUtilities.invokeLater(new Runnable()
        {

            public void run()
            {
                refreshUpdateButton();

                if(nextStartup)
                {
                    ShowAppUpdateTooltip();
                }
            }
        });
    }

    private void initUpdateStatus()
    {
        // A stored patch-file preference means an update is pending, so instanceCount becomes 1;
        // no stored value gives 0.
        if (AbstractApplication.GetPreferences().get(AbstractApplication.GetPatchFileReg(""), null) == null)
            instanceCount = 0;
        else instanceCount = 1;
        if(appUpdateButton == null)
            createUpdateButton();
        refreshUpdateButton();
    }

    /**
     * Waits one second before filtering the combo items, so cancel() has that long to stop the
     * refresh.
     */
    class DelayedRefreshTask extends BackgroundTask
    {

        boolean cancelled = false;

        public void cancel()
        {
            cancelled = true;
        }

        public DelayedRefreshTask()
        {
        }

        public void run()
        {
            try
            {
                // An interrupt only shortens the wait; filtering still runs unless cancel() was
                // called.
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                //do nothing
            }

            // Checked once, after the sleep; a cancel() that arrives after this check does not
            // stop the filtering.
            if (cancelled)
                return;

            filterComboItems();
        }
    }

    /**
     * Opens the assistant; F1 with no modifier keys is its accelerator.
     */
    class AssistantAction extends AbstractAction
    {
        public AssistantAction()
        {
            putValue(Action.NAME, GetSimpleResource("assistant"));
            putValue(Action.SHORT_DESCRIPTION, GetSimpleResource("assistant"));
            putValue(Action.SMALL_ICON, GetImageIcon("com/evdevel/awebrank/ui/assistant.png"));
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        }
        public void actionPerformed(ActionEvent e)
        {
            ShowAssistant();
        }
    }

    /**
     * Static, so its strings come from the static resourceBundle field; the transparent icon is
     * stored both as SMALL_ICON and under the custom "TINY_ICON" key.
     */
    static class OpenLocalSettings extends AbstractAction
    {
        public OpenLocalSettings()
        {
            putValue(Action.NAME, Messages.getString(resourceBundle, "local.settings.manager") + "...");
            putValue(Action.SHORT_DESCRIPTION, Messages.getString(resourceBundle, Messages.getString(resourceBundle, "local.settings.desc")));
            putValue(SMALL_ICON, AbstractUserInterface.transparentIcon);
            putValue("TINY_ICON", AbstractUserInterface.transparentIcon);
        }

        public void actionPerformed(ActionEvent event)
        {
            // Only the full version opens the local settings manager; other versions get the
            // feature-not-available message.
            if(FeatureFlags.isFullVersion())
            {
                new LocalSettingsManager().setVisible(true);
            }
            else
                DisplayFeatureNotAvailableMessage();
        }
    }

    public void ShowErrorReport()
    {
        // Runs the dialog's action directly with a null event, for the current project.
        new ErrorReportingDialog(GetProject()).getAction().actionPerformed(null);
    }

    public static void ShowErrorReport(Project project, boolean showExceptionDetails)
    {
        // The static form takes the project explicitly and forwards the flag for showing exception
        // details.
        new ErrorReportingDialog(project, showExceptionDetails).getAction().actionPerformed(null);
    }

    public void ShowTrialDialog()
    {
        new ChangeTrialType(true).actionPerformed(null);
    }

    @Override
    public AbstractAction[] GetLogEvents(StatusText status)
    {
        AbstractAction[] actions;
        if (status instanceof GroupStatusText)
        {
            actions = new AbstractAction[1];
            actions[0] = new ViewLogAction(-1L, status.getId(), Messages.getString("multi.update.log"));
        }
        else if (status instanceof ProjectStatusText && ((ProjectStatusText) status).getGroupId() == -1L)
        {
            actions = new AbstractAction[1];
            actions[0] = new ViewLogAction(status.getId(), -1L, Messages.getString("prj.update.log"));
        }
        else
        {
            actions = new AbstractAction[2];
            actions[0] = new ViewLogAction(status.getId(), -1L, Messages.getString("prj.update.log"));
            actions[1] = new ViewLogAction(-1L, ((ProjectStatusText) status).getGroupId(),
                    Messages.getString("multi.update.log"));
        }
        return actions;
    }

    @Override
    protected boolean canManageProfiles()
    {
        // Profiles can be managed in every version except the lite version.
        return !FeatureFlags.isLiteVersion();
    }

    @Override
    protected boolean canEditTemplates()
    {
        // Shows the feature-not-available message as a side effect before returning false for
        // versions other than the full one.
        if(!FeatureFlags.isFullVersion())
        {
            DisplayFeatureNotAvailableMessage();
        }
        return FeatureFlags.isFullVersion();
    }
}
