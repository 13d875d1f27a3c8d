/*
 * Builds and coordinates the main Swing window of the application: the frame's close and bounds
 * listeners, a toolbar whose start button is paired with an arrow button that drops down a
 * data-gathering popup, the Options and Tools menus, and the dialogs those menus open. The
 * data-gathering Action fields are created lazily and then shared by CreateDataGathererPopupMenu
 * and CreateDataGathererJMenu, so the popup and the menu bar use the same Action objects. Toolbar
 * buttons get their look from setButtonHighlight, which the hover and popup listeners call to
 * switch between a flat and a raised border. Static icon fields are filled by
 * InitializeFiltersIcons and getSubmissionIcon and are shared by every instance.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.FeatureFlags;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.ReportSettings;
import com.evdevel.awebrank.ui.reports.ReportTemplateAction;
import com.evdevel.awebrank.ui.reports.progress.ProgressReport;
import com.evdevel.awebrank.ui.reports.topsites.TopSitesReport;
import com.evdevel.registration.FeatureNotAvailable;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.FtpProfilesBookDialog;
import com.evdevel.ui.HeaderFooterManager;
import com.evdevel.ui.PageRankDownload;
import com.evdevel.ui.ReportPanel;
import com.evdevel.ui.UIManager2;
import com.evdevel.ui.UITemplate;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.ui.profiles.AccessGroupManager;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.Messages;
import com.evdevel.util.SingleBevelBorder;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * This is the central part of the application and has the task
 * of providing and coordinating the user interface.
 * This seperates the GUI part from the application logic.
 *
 */
public class UserInterface extends AbstractUserInterface implements IMacOSXHandlersImpl, IContextHelpListener {
    public static int counters[];

    private final static ResourceBundle resourceBundle = AbstractApplication.GetResourceBundle();

    /**
     * Holds the toolbar button bound to a StartUpdateAction; it is also the anchor the
     * data-gathering popup opens under.
     */
    private JButton exportButton;



    /**
     * Built once in addToolBarButtons and filled by CreateDataGathererPopupMenu; the arrow
     * button's listeners show it and check whether it is showing.
     */
    private JPopupMenu popupMenu;
    private JButton downstartButton;



    private Action chartAction;

    private Action exitAction;

    private Action aboutAction;

    private JButton closeButton;


    /**
     * The data-gathering actions below stay null until the first popup or menu build creates them,
     * and both builders then reuse the same instances.
     */
    private Action customStartAction5;

    private Action customStartAction1;
    private Action customStartAction2;
    private Action customStartAction4;



    private Action comboAction;



    private Action updateMultipleProjectsAction;

    private Action helpAction;

    /**
     * Stay null until InitializeFiltersIcons finds the matching resource, so callers must allow
     * for a missing icon.
     */
    public static ImageIcon urlIcon = null;
    public static ImageIcon searchEngineIcon = null;
    public static ImageIcon keywordIcon = null;

    private static ImageIcon helpIcon = null;

    private MainWindowClosingAdapter windowCloseListener;

    /**
     * Runs the ProjectSettings action directly with a null event instead of through a button,
     * opening the settings on the given page index.
     */
    public void ShowProjectSettings(int activePage) {
        Action a = new ProjectSettings(this.GetProject(), activePage);

        a.actionPerformed(null);

    }

    /**
     * Gives an icon-only, non-focusable toolbar button with no filled background; it starts with
     * the flat border and turns raised on hover through ButtonHoverListener.
     */
    private JButton createToolbarButton(Action a) {
        JButton b = new JButton(a);
        b.setText(null);
        b.setFocusable(false);
        b.setContentAreaFilled(false);
        b.addMouseListener(new ButtonHoverListener());

        setButtonHighlight(b, true);

        return b;
    }

    /**
     * Each action is created on first use and kept in its field, so a later
     * CreateDataGathererJMenu call binds its items to the same objects and an enabled-state change
     * on one Action reaches both menus. The numbers passed to StartCustomAction give five separate
     * entries.
     */
    public void CreateDataGathererPopupMenu(JPopupMenu p) {
        if (customStartAction5 == null) {
            customStartAction5 = new StartCustomAction(5);
        }
        p.add(new JMenuItem(customStartAction5));

        if (customStartAction1 == null) {
            customStartAction1 = new StartCustomAction(1);
        }
        p.add(new JMenuItem(customStartAction1));

        if (customStartAction2 == null) {
            customStartAction2 = new StartCustomAction(2);
        }
        p.add(new JMenuItem(customStartAction2));

        if (customStartAction4 == null) {
            customStartAction4 = new StartCustomAction(4);
        }

        p.add(new JMenuItem(customStartAction4));

        if (comboAction == null) {
            comboAction = new StartCustomAction(0);
        }
        p.add(new JMenuItem(comboAction));

        if (updateMultipleProjectsAction == null) {
            updateMultipleProjectsAction = new StartUpdateMultipleProjectsAction();
        }
        // Unlike the other entries, the action is added through JPopupMenu.add(Action), which
        // builds the menu item itself.
        p.add(updateMultipleProjectsAction);

        if (helpAction == null) {
            helpAction = new UpdatePageRankAction();
        }
        p.add(new JMenuItem(helpAction));
    }

    /**
     * Same entries and lazy creation as CreateDataGathererPopupMenu, with a separator added before
     * the multiple-projects item; whichever of the two runs first creates the shared actions.
     */
    public void CreateDataGathererJMenu(JMenu m) {
        if (customStartAction5 == null) {
            customStartAction5 = new StartCustomAction(5);
        }
        m.add(new JMenuItem(customStartAction5));

        if (customStartAction1 == null) {
            customStartAction1 = new StartCustomAction(1);
        }
        m.add(new JMenuItem(customStartAction1));

        if (customStartAction2 == null) {
            customStartAction2 = new StartCustomAction(2);
        }
        m.add(new JMenuItem(customStartAction2));

        if (customStartAction4 == null) {
            customStartAction4 = new StartCustomAction(4);
        }

        m.add(new JMenuItem(customStartAction4));

        if (comboAction == null) {
            comboAction = new StartCustomAction(0);
        }
        m.add(new JMenuItem(comboAction));

        m.addSeparator();

        if (updateMultipleProjectsAction == null) {
            updateMultipleProjectsAction = new StartUpdateMultipleProjectsAction();
        }

        m.add(new JMenuItem(updateMultipleProjectsAction));

        if (helpAction == null) {
            helpAction = new UpdatePageRankAction();
        }
        m.add(new JMenuItem(helpAction));
    }

    /**
     * Close requests do nothing by default, so closing the window goes only through
     * MainWindowClosingAdapter and QuitApplication. The same adapter is also registered as a
     * window state listener. The content pane is returned with a BorderLayout for the caller to
     * fill.
     */
    private Container setupWindow() {
        mainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        windowCloseListener = new MainWindowClosingAdapter();
        mainFrame.addWindowListener(windowCloseListener);
        mainFrame.addWindowStateListener(windowCloseListener);

        mainFrame.addComponentListener(new WindowBoundsTracker());

        Container container = mainFrame.getContentPane();
        container.setLayout(new BorderLayout());
        return container;
    }

    /**
     * Adds four toolbar controls in order: start-update, the arrow that opens the data-gathering
     * popup, pause and stop. The arrow is a plain JButton rather than one from
     * createToolbarButton, so it gets its icon, tooltip and margin set by hand here.
     */
    private void addToolBarButtons(JToolBar toolbar) {
        // buttons + icons here
        exitAction = new StartUpdateAction();
        exportButton = createToolbarButton(exitAction);
        toolbar.add(exportButton);

        URL downstartUrl = this.getClass().getClassLoader().getResource("com/evdevel/ui/downstart.gif");
        downstartButton = new JButton(new ImageIcon(downstartUrl));
        downstartButton.setFocusable(false);
        downstartButton.setContentAreaFilled(false);
        downstartButton.setToolTipText(Messages.getString(resourceBundle, "downstart.tooltip"));
        downstartButton.setMargin(getDefaultInsets());

        toolbar.add(downstartButton);
        setButtonHighlight(downstartButton, true);

        popupMenu = new JPopupMenu();
        CreateDataGathererPopupMenu(popupMenu);

        // Both listeners go on the arrow button only. The action listener opens the popup, and the
        // mouse adapter highlights the start and arrow buttons together so they read as one split
        // control.
        ActionListener dsal = new PopupButtonActionListener(exportButton, downstartButton, popupMenu);
        downstartButton.addActionListener(dsal);
        downstartButton.addMouseListener(new PopupButtonMouseAdapter(exportButton, downstartButton, popupMenu));

        // When the popup closes or is cancelled, both buttons go back to the flat border.
        // PopupButtonMouseAdapter leaves them raised while the popup is showing, so this listener
        // is what clears that state.
        popupMenu.addPopupMenuListener(new PopupMenuListener() {

            public void popupMenuWillBecomeVisible(PopupMenuEvent event) {}


            public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
                setButtonHighlight(downstartButton, true);
                setButtonHighlight(exportButton, true);
            }


            public void popupMenuCanceled(PopupMenuEvent event) {
                setButtonHighlight(downstartButton, true);
                setButtonHighlight(exportButton, true);
            }
        });

        setButtonHighlight(downstartButton, true);
        setButtonHighlight(exportButton, true);


        // chartAction holds a PauseAction and aboutAction further down holds a StopAction; the
        // fields are used only to build these buttons.
        chartAction = new PauseAction();
        closeButton = createToolbarButton(chartAction);
        toolbar.add(closeButton);
        setButtonHighlight(closeButton, true);


        aboutAction = new StopAction();
        JButton aboutButton = createToolbarButton(aboutAction);
        toolbar.add(aboutButton);
        setButtonHighlight(aboutButton, true);
    }


    /**
     * Opens the FTP profiles dialog, passing the help dialog to its constructor and the main frame
     * to createDialog.
     */
    public void DisplayFtpProfiles() {
        new FtpProfilesBookDialog(getHelpDialog()).createDialog(getMainFrame());
    }

    /**
     * Options menu includes Address Book, .....
     */
    private void addOptionsMenu(JMenuBar menuBar) {
        JMenu m = new JMenu(Messages.getString(resourceBundle, "options.menu"));
        m.setMnemonic(KeyEvent.VK_O);

        Action action = new PrefsAction();
        JMenuItem mi = new JMenuItem(action);
        mi.setIcon((ImageIcon) action.getValue("TINY_ICON"));
        m.add(mi);

        action = new AddressBookAction();
        mi = new JMenuItem(action);
        mi.setIcon((ImageIcon) action.getValue("TINY_ICON"));
        m.add(mi);


        action = new FtpBookAction();
        mi = new JMenuItem(action);
        mi.setIcon((ImageIcon) action.getValue("TINY_ICON"));
        m.add(mi);

        // The headers/footers submenu is rebuilt from the current project every time it is
        // selected, so templates added or removed since the last opening show up without a rebuild
        // of the menu bar.
        final JMenu headersMenu = new JMenu(resourceBundle.getString("headers.footers"));

        applyMenuMargin(headersMenu);

        URL url1 = ClassLoader.getSystemResource("com/evdevel/ui/headerfooter.png");
        headersMenu.setIcon(new ImageIcon(url1));
        headersMenu.addMenuListener(new MenuListener() {

            public void menuSelected(MenuEvent event) {
                populateHeadersFootersMenu(headersMenu, project);
            }


            public void menuDeselected(MenuEvent event) {}


            public void menuCanceled(MenuEvent event) {}
        });

        m.add(headersMenu);
        m.addSeparator();
        createLayoutMenu(m);

        // Profile entries are likewise filled each time the submenu is selected, rather than once
        // when the menu is built.
        final JMenu profilesMenu = new JMenu(Messages.getString(resourceBundle, "user.profiles"));

        applyMenuMargin(profilesMenu);
        profilesMenu.setIcon(transparentIcon);

        m.add(profilesMenu);
        profilesMenu.addMenuListener(new MenuListener() {

            public void menuSelected(MenuEvent event) {
                populateProfileMenu(profilesMenu);
            }


            public void menuDeselected(MenuEvent event) {}


            public void menuCanceled(MenuEvent event) {}
        });

        m.addSeparator();

        addBrowserManagerItem(m);

        JMenuItem plm = new JMenuItem(Messages.getString(resourceBundle, "manage.project.list") + "...");
        plm.setIcon(transparentIcon);
        plm.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ev) {
                // When the multi-project feature flag is off, the feature-not-available dialog is
                // shown and the project list manager is never opened.
                if (!FeatureFlags.isMultiProjectEnabled()) {
                    DisplayFeatureNotAvailableMessage();
                    return;
                }

                ShowProjectListManager();
            }
        });
        m.add(plm);

        JMenuItem mdm = new JMenuItem(Messages.getString(resourceBundle, "multi.sel.dates.man.menu") + "...");
        mdm.setIcon(transparentIcon);

        mdm.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Loads the project's multiple-date templates and all days with a null filter, and
                // passes both to the manager. Listeners get NotifyMultipleDateTemplatesChanged
                // only when the manager reports a change after Show returns.
                Vector templates = GetProject().GetMultipleSelectDateTemplates(null);
                MultipleSelectDateManager dm = new MultipleSelectDateManager(
                    GetProject().GetAllDays((com.evdevel.db.ProgressFilter) null), templates,
                    GetProject());
                dm.Show();

                if (dm.GetTemplatesChanged()) {
                    ((Project) project).NotifyMultipleDateTemplatesChanged();
                }
            }
        });

        m.add(mdm);

        JMenuItem selmt = new JMenuItem(Messages.getString("selist.manager") + "...");
        selmt.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // The manager is told whether the project is read-only. Because any edit inside it
                // can't be seen from here, NotifyAllChanged runs after every opening, whether or
                // not anything changed.
                SEListManager sem = new SEListManager(GetProject(), GetProject().IsReadOnly(AbstractUserInterface.getMainFrame()));
                sem.Show();

                // something may have changed inside, notify others
                GetProject().NotifyAllChanged();
            }
        });
        selmt.setIcon(transparentIcon);
        m.add(selmt);

        JMenuItem accessgroupmt = new JMenuItem(Messages.getString(AbstractApplication.GetResourceBundle(), "accessgroup.manager") + "...");
        accessgroupmt.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                if (canManageProfiles()) {
                    AbstractUserInterface.showRestrictionMessage();
                } else {
                    // Past the profile check, a user access group whose id is not 0 gets a warning
                    // dialog, and only id 0 constructs AccessGroupManager.
                    if (AbstractApplication.GetUserAccessGroup().GetId() != 0) {
                        JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(),
                                                      Messages.getString(AbstractApplication.GetResourceBundle(),
                                                             "accessgroup.cannot.edit"),
                                                      Messages.getString(AbstractApplication.GetResourceBundle(),
                                                             "warning"), JOptionPane.WARNING_MESSAGE);
                    } else {
                        new AccessGroupManager();
                    }
                }
            }
        });
        accessgroupmt.setIcon(transparentIcon);
        m.add(accessgroupmt);

        // The variable is reused for a second item, which opens the proxy manager.
        accessgroupmt = new JMenuItem(Messages.getString(AbstractApplication.GetResourceBundle(), "manage.proxies") + "...");
        accessgroupmt.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                ShowProxyManager();
            }
        });
        accessgroupmt.setIcon(transparentIcon);
        m.add(accessgroupmt);

        menuBar.add(m);
    }

    /**
     * Tools menu which contains progress, submit, view log ... and so on.
     */
    private void addToolsMenu(JMenuBar menuBar) {
        // Each item takes its icon from the action's TINY_ICON value. The visibility item has no
        // such value and uses transparentIcon instead.
        JMenu m = new JMenu(Messages.getString(resourceBundle, "tools.menu"));
        m.setMnemonic(KeyEvent.VK_T);

        Action action = new OpenProgressAction();
        JMenuItem mi = new JMenuItem(action);
        mi.setIcon((ImageIcon) action.getValue("TINY_ICON"));
        m.add(mi);

        action = new OpenSubmitterAction();
        mi = new JMenuItem(action);
        mi.setIcon((ImageIcon) action.getValue("TINY_ICON"));
        m.add(mi);

        action = new ViewLogAction();
        mi = new JMenuItem(action);
        mi.setIcon((ImageIcon) action.getValue("TINY_ICON"));
        m.add(mi);

        action = new ShowUserNotesDialogAction();
        mi = new JMenuItem(action);
        mi.setIcon((ImageIcon) action.getValue("TINY_ICON"));
        m.add(mi);

        Action a3 = new UpdateVisibilityAction();
        mi = new JMenuItem(a3);
        mi.setIcon(transparentIcon);
        m.add(mi);

        action = new OpenLocalSettings();
        mi = new JMenuItem(action);
        mi.setIcon((ImageIcon) action.getValue("TINY_ICON"));
        m.add(mi);


        menuBar.add(m);
    }

    /**
     * Static, so the three icons are shared across instances. A resource that is not found leaves
     * its field as it was (null on first call) instead of failing.
     */
    public static void InitializeFiltersIcons() {
        URL url = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/search-engine.png");
        if (url != null) {
            searchEngineIcon = new ImageIcon(url);
        }

        url = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/keyword.png");

        if (url != null) {
            keywordIcon = new ImageIcon(url);
        }
        url = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/url.png");

        if (url != null) {
            urlIcon = new ImageIcon(url);
        }
    }

    /**
     * true gives the flat look: an empty outer border plus 5,4,3,4 padding. false gives the raised
     * look: a raised single bevel plus 4,3,2,3 padding, one pixel less on each side. Every call
     * also resets the margin to the default insets.
     */
    private void setButtonHighlight(JButton button, boolean noHighlight) {
        if (noHighlight) {
            button.setBorder(
                BorderFactory.createCompoundBorder(
                    BorderFactory.createEmptyBorder(), BorderFactory.createEmptyBorder(5, 4, 3, 4)));
        } else {
            button.setBorder(
                BorderFactory.createCompoundBorder(
                    SingleBevelBorder.CreateRaised(), BorderFactory.createEmptyBorder(4, 3, 2, 3)));
        }

        button.setMargin(getDefaultInsets());
    }

    /**
     * Acts only when force is false and either no dialog is given or its settings report a
     * top-sites change, so a true force skips the loop entirely. Panels are walked from the last
     * index down to 0. A visible TopSitesReport is shown only when the project's top-sites depth
     * is not -1, and a hidden one is marked to refresh later. For example, with three panels where
     * index 1 is a hidden TopSitesReport, only that panel gets markForRefresh(true).
     */
    public static void CheckTopSitesRefresh(Project project, boolean force, NewProjectDialog dialog) {
        if (!force && (dialog == null || dialog.getSettings().isTopSitesChanged())) {
            Vector v = UIManager2.getInstance().getReportPanels();
            int vc = v.size() - 1;
            com.evdevel.ui.ReportPanel rp;

            while (vc >= 0) {
                rp = (ReportPanel) v.get(vc--);
                if (rp instanceof TopSitesReport) {
                    if (rp.isVisible()) {
                        ((TopSitesReport) rp).setReportVisible(
                            project.GetProjectTopSitesInTimeDepth() != -1);
                    } else {
                        rp.markForRefresh(true);
                    }
                }
            }
        }
    }

    /**
     * Returns a new borderless, hand-cursor help button on every call; clicking it runs
     * showContextHelp.
     */
    public JButton GetContextHelpButton() {
        JButton btn = new JButton(GetImageIcon("com/evdevel/ui/help16.png"));
        btn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ev) {
                showContextHelp();
            }
        });

        btn.setToolTipText(GetSimpleResource("dynamic.help"));
        btn.setFocusable(false);
        btn.setMargin(new Insets(0, 0, 0, 0));
        btn.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 3));
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btn.setContentAreaFilled(false);

        return btn;
    }

    /**
     * Loads the icon on the first call and caches it in a static field, so later calls on any
     * instance return the same ImageIcon.
     */
    private ImageIcon getSubmissionIcon() {
        if (helpIcon == null) {
            helpIcon = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/awebrank/ui/submission16x16.png"));
        }
        return helpIcon;
    }
    
    @Override
    protected void createNewHeaderFooter() {
        HeaderFooterManager mgr = new HeaderFooterManager(canEditHeaders(), project);
        mgr.loadTemplate(-1, "");
        mgr.addReportTemplateAction(new ReportTemplateAction(mgr.getDialog(), mgr.getTemplate(), project));
        mgr.setAssignButtonEnabled(false);
        mgr.show();
    }
    
    @Override
    protected void editHeaderFooter(UITemplate template){
        HeaderFooterManager mgr = new HeaderFooterManager(canEditHeaders(), project);
        mgr.loadTemplate(template.GetId(), template.GetName());
        mgr.addReportTemplateAction(new ReportTemplateAction(mgr.getDialog(), mgr.getTemplate(), project));
        mgr.show();
    }
    
    @Override
    protected boolean canEditHeaders() {
        return true;
    }


    public void DisplayAboutBox() {
        (new AboutBox()).getAboutAction().actionPerformed(null);
    }

    public static void DisplayFeatureNotAvailableMessage() {
        (new FeatureNotAvailable()).ShowDialog();
    }

    /**
     * Both overloads forward to the three-argument form with a fixed mode value: 0 here for report
     * templates, and 2 in the export variant below.
     */
    public void ShowReportTemplateDialog(ReportSettings initialSettings, int activeAccumulator) {
        ShowReportTemplateDialog(initialSettings, activeAccumulator, 0);
    }

    // export templates
    public void ShowExportTemplateDialog(ReportSettings inis, int activeAcc) {
        ShowReportTemplateDialog(inis, activeAcc, 2);
    }

    class OpenProgressAction extends AbstractAction {
        /**
         * The progress report title serves as both the label and the tooltip; the same icon is
         * stored as SMALL_ICON and as the TINY_ICON key that addToolsMenu reads.
         */
        public OpenProgressAction() {
            putValue(AbstractAction.NAME, ProgressReport.title);
            putValue(AbstractAction.SHORT_DESCRIPTION, ProgressReport.title);
            putValue(AbstractAction.SMALL_ICON, com.evdevel.ui.util.ButtonIcons.progressIcon);
            putValue("TINY_ICON", com.evdevel.ui.util.ButtonIcons.progressIcon);
        }

        public void actionPerformed(ActionEvent ev) {
            UserInterface.this.GetProject().ShowProgress();
        }
    } 

    /**
     * Treats the start and arrow buttons as one control: entering an enabled button raises both,
     * and leaving flattens them only when the popup is not showing, so the highlight stays while
     * the menu is open.
     */
    class PopupButtonMouseAdapter extends MouseAdapter {
        JButton firstButton;
        JButton arrowButton;
        JPopupMenu popupMenu;

        PopupButtonMouseAdapter(JButton firstButton, JButton arrowButton, JPopupMenu popupMenu) {
            this.firstButton = firstButton;
            this.arrowButton = arrowButton;
            this.popupMenu = popupMenu;
        }

        @Override
        public void mouseEntered(MouseEvent mouseEvent) {
            JButton objet = (JButton) mouseEvent.getComponent();
            if (objet.isEnabled()) {
                setButtonHighlight(firstButton, false);
                setButtonHighlight(arrowButton, false);
            }
        }

        @Override
        public void mouseExited(MouseEvent mouseEvent) {
            if (popupMenu.isShowing() == false) {
                setButtonHighlight(firstButton, true);
                setButtonHighlight(arrowButton, true);
            }
        }
    }

    class PopupButtonActionListener implements ActionListener {
        JButton firstButton;
        JButton arrowButton;
        JPopupMenu popupMenu;

        PopupButtonActionListener(JButton firstButton, JButton arrowButton, JPopupMenu popupMenu) {
            this.firstButton = firstButton;
            this.arrowButton = arrowButton;
            this.popupMenu = popupMenu;
        }

        /**
         * Events from any source other than the arrow button are ignored. Otherwise both buttons
         * are raised and the popup opens at x 0 of the start button, with y equal to its getY()
         * plus its height; for example, getY() 2 and height 24 give y 26.
         */
        public void actionPerformed(ActionEvent actionEvent) {
            if ((JButton) actionEvent.getSource() != arrowButton) {
                return;
            }

            setButtonHighlight(firstButton, false);
            setButtonHighlight(arrowButton, false);

            popupMenu.show(firstButton,
                           0,
                           (int) firstButton.getY() + (int) firstButton.getSize().getHeight());

        }
    }

    /**
     * Raises an enabled button on entry. On exit the button is flattened whether or not it is
     * enabled.
     */
    class ButtonHoverListener extends MouseAdapter {
        @Override
        public void mouseEntered(MouseEvent mouseEvent) {
            JButton objet = (JButton) mouseEvent.getComponent();

            if (objet.isEnabled()) {
                setButtonHighlight(objet, false);
            }
        }

        @Override
        public void mouseExited(MouseEvent mouseEvent) {
            JButton objet = (JButton) mouseEvent.getComponent();
            setButtonHighlight(objet, true);
        }
    }

    class StartUpdateMultipleProjectsAction extends AbstractAction {
        public StartUpdateMultipleProjectsAction() {
            putValue(NAME, Messages.getString(resourceBundle, "update.multiple.projects") + "...");

            putValue(SMALL_ICON,
                     new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/multiple-updates.png")));
        }

        /**
         * When the multi-project flag is off, only the feature-not-available dialog is shown.
         */
        public void actionPerformed(ActionEvent ev) {
            if (!FeatureFlags.isMultiProjectEnabled()) {
                DisplayFeatureNotAvailableMessage();
                return;
            }

            UpdateMultipleProjects();
        }
    }

    class UpdatePageRankAction extends AbstractAction {
        public UpdatePageRankAction() {
            putValue(NAME, Messages.getString(resourceBundle, "update.page.rank"));
            putValue(SMALL_ICON, transparentIcon);
        }

        /**
         * Returns silently while a normal update or a PageRank update is running. If PageRank
         * support is missing, the download dialog is offered first. Availability is then checked
         * again, so the update starts only if support is present after the dialog; if the download
         * did not happen, nothing starts. With the flag off, the method falls through to the
         * feature-not-available message.
         */
        public void actionPerformed(ActionEvent ev) {
            if (FeatureFlags.isPageRankEnabled()) {
                // if busy, don't mess with update
                Project p = (Project) GetProject();

                if (p.UpdateIsRunning() || p.PageRankUpdateIsRunning()) {
                    return;
                }

                // offer the download first when it is not available yet
                if (
                        (!com.evdevel.util.PageRankSupport.isAvailable()) &&
                                (FeatureFlags.isPageRankEnabled())) {
                    PageRankDownload prd = new PageRankDownload(project.GetUIFrame());
                    prd.ShowDialog();
                }

                if (com.evdevel.util.PageRankSupport.isAvailable()) {
                    ((Project) project).StartUpdatePageRankFromThread(6, null);
                }

                return;
            } // feature available


            // feature not available, let the user know about it
            DisplayFeatureNotAvailableMessage();
        }
    }

    /**
     * Because the frame uses DO_NOTHING_ON_CLOSE, this is the only path from the close button, and
     * whether the window actually goes away depends on QuitApplication.
     */
    class MainWindowClosingAdapter extends WindowAdapter {

        @Override
        public void windowClosing(WindowEvent e) {
            QuitApplication();
        }
    }

    /**
     * Bounds are recorded only while the frame is in NORMAL state, so bounds from maximized or
     * iconified states do not overwrite windowBounds.
     */
    class WindowBoundsTracker extends ComponentAdapter {

        @Override
        public void componentResized(ComponentEvent e) {
            if (mainFrame.getExtendedState() == Frame.NORMAL) {
                // getBounds(Rectangle) writes into the existing windowBounds object, while
                // componentMoved below swaps in a new Rectangle.
                e.getComponent().getBounds(windowBounds);
            }
        }

        @Override
        public void componentMoved(ComponentEvent e) {
            if (mainFrame.getExtendedState() == Frame.NORMAL) {
                Rectangle testBounds = new Rectangle();
                e.getComponent().getBounds(testBounds);

                // bounds with a -4 coordinate are ignored
                if (testBounds.x == -4 || testBounds.y == -4) {
                    return;
                }

                windowBounds = testBounds;
            }
        }
    }
}
