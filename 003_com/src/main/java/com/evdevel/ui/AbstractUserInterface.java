/*
 * Provides the shared base for the application's main window. Static fields hold the one main
 * frame, the active instance, the status-log handler and the product strings, and other code reads
 * them through static getters. Helpers here set up Swing tables, text fields, menus, tab panes and
 * balloon tips, and build the header/footer, bookmark and user-profile menus. Each menu item is
 * wired to an abstract hook that a subclass implements, such as login, report selection or
 * quitting. Slow loading, as for the scheduler wizard, runs on a GroupThread, and the result is
 * handed back to the event thread with SwingUtilities.invokeLater. Nothing in this class assigns
 * mainFrame or instance, and most helpers use mainFrame without a null check, so subclasses must
 * set it first.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationBase2;
import com.evdevel.GroupThread;
import com.evdevel.awrserver.db.ProjectOperationFailed;
import com.evdevel.bookmarks.Bookmark;
import com.evdevel.bookmarks.BookmarkSaver;
import com.evdevel.bookmarks.BookmarkStore;
import com.evdevel.bookmarks.BookmarksManagerDialog;
import com.evdevel.charts.ChartStyleProvider;
import com.evdevel.charts.CsvExporter;
import com.evdevel.db.TaskStatus;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectBase;
import com.evdevel.resultset.ReportTemplatesResultSet;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.settings2.ScheduleTemplate;
import com.evdevel.ui.features.FeaturesDialog;
import com.evdevel.ui.features.FeaturesManager;
import com.evdevel.ui.profiles.ProfileManager;
import com.evdevel.ui.quickaction.QuickActionsPanel;
import com.evdevel.ui.wizard.StepByStepWizard;
import com.evdevel.ui.wizard.WizardPage;
import com.evdevel.ui.wizard.scheduler.SchedulerWizard;
import com.evdevel.userlogger.LogSink;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.JulianDay;
import com.evdevel.util.OsDetector;
import com.evdevel.util.UserProfile;
import com.evdevel.util.browsers.BrowserUIManager;
import com.evdevel.util.StatusLogHandler;

import static com.evdevel.util.LocalizedStrings.getString;
import static com.evdevel.util.LocalizedStrings.format;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import net.java.balloontip.BalloonTip;
import net.java.balloontip.positioners.Right_Above_Positioner;
import net.java.balloontip.positioners.Right_Below_Positioner;
import net.java.balloontip.utils.TimingUtils;
import net.java.balloontip.utils.ToolTipUtils;

import org.jfree.ui.ExtensionFileFilter;

/**
 * Base class of the application's user interface.
 * Defines the shared UI actions and helper methods used by the main application window.
 */
public abstract class AbstractUserInterface
{
    /**
     * Loaded once, when the class is initialised, through the system class loader, so these images
     * must be on the system classpath rather than only on a child loader's path; transparentIcon
     * below is loaded the same way.
     */
    public static final ImageIcon addApiIcon = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/add-api.png"));
    public static final ImageIcon removeApiIcon = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/remove-api.png"));

    /**
     * Returned as is by getStatusLogHandler; being static, it is shared by every instance and is
     * not assigned anywhere in this class.
     */
    static protected StatusLogHandler storage;
    /**
     * Only read and written through isUiEnabled and setUiEnabled; no method in this class consults
     * it itself.
     */
    private static boolean uiEnabled = true; //by default , the UI should be available
    /**
     * The single owner window that every dialog, chooser and message box opened here is parented
     * to; all the frame getters below return this same field.
     */
    protected static JFrame mainFrame;
    /**
     * Set by NewHeadersFooters' constructor as well as by subclasses, so building the
     * header/footer menu also replaces the project that getProject, the backup, restore and
     * remove-data actions and the header/footer dialogs work on.
     */
    protected AbstractProject project;
    public static Image appImage = null;
    /**
     * Not read or written by any method in this class.
     */
    protected QuickLaunchDialog quickLaunchDialog;
    /**
     * Created lazily on the first showFeaturesDialog call and reused after that.
     */
    protected FeaturesDialog featuresDialog;
    /**
     * Handed to the FeaturesDialog when it is first built, so a subclass has to assign it before
     * the first showFeaturesDialog call; a later reassignment does not reach a dialog that already
     * exists.
     */
    protected FeaturesManager featuresModel;

    /**
     * Resolved from the application resource bundle during class initialisation, so the bundle
     * must already be loadable when this class is first touched; the upper-case constants below
     * hold the very same strings.
     */
    public static final String okLabel = getString(AbstractApplication.getResourceBundle(), "button.ok");
    public static final String cancelLabel = getString(AbstractApplication.getResourceBundle(), "button.cancel");
    public static final String helpLabel = getString(AbstractApplication.getResourceBundle(), "button.help");
    public static final String OK_LABEL = okLabel;
    public static final String CANCEL_LABEL = cancelLabel;
    public static final String HELP_LABEL = helpLabel;
    /**
     * These button constants are resource keys, not text; callers pass them to getString or
     * GetSimpleResource to get the localized label.
     */
    public static final String activateButtonKey = "buttons.activate";
    public static final String removeButtonKey = "button.remove";
    public static final String renameButtonKey = "button.rename";
    public static final String addButtonKey = "button.add";
    public static final String modifyButtonKey = "button.modify";
    public static final String exportButtonKey = "button.export";
    public static final String importButtonKey = "button.import";
    /**
     * Preference key under which exportRankEvolutionCsv stores the last directory chosen in its
     * save dialog, per project.
     */
    private final static String lastExportPathKey = "UserInterface.LastExportPath";
    /**
     * Stays null until getHelpDialog builds it, and stays null again if that construction throws.
     */
    protected static HelpDialog helpDialog;
    /**
     * getDefaultAction and quit delegate to this object and do nothing useful while it is null.
     */
    protected static AbstractUserInterface instance;
    /**
     * Filled lazily by getTableLeftIcon; because the field is public, anything assigned here
     * directly is returned instead of the classpath image.
     */
    public static ImageIcon tableLeftIcon;
    public static ImageIcon tableRightIcon;
    private static final String tableLeftImagePath = "com/evdevel/ui/images/tableleft.png";
    private static final String tableRightImagePath = "com/evdevel/ui/images/tableright.png";
    /**
     * A Java logical font name, which the runtime maps to a platform font, so it exists on every
     * platform.
     */
    public static final String logicalFontName = "Dialog";
    /**
     * Flipped to true by MyToolBar the first time it paints and polled by waitForUiReady; nothing
     * in this class resets it.
     */
    protected static boolean toolBarPainted = false;

    /**
     * Classpath image paths for callers outside this class; none of these four is loaded here.
     */
    public static final String downArrowPath = "com/evdevel/ui/images/downarrow.png";
    public static final String upArrowPath = "com/evdevel/ui/images/uparrow.png";
    public static final String moveToTopArrowPath = "com/evdevel/ui/images/movetoparrow.png";
    public static final String moveToBottomArrowPath = "com/evdevel/ui/images/movebottomarrow.png";
    public final static ImageIcon transparentIcon = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/transparent.png"));

    protected static String productName;
    protected static String versionString;
    protected static String copyrightText;
    protected static String companyName;
    protected static String supportEmail;
    protected static String helpUrl;
    protected static String buildInfo;
    /**
     * Inserted by wrapLines at each break; its length of four characters enters wrapLines' next
     * search position.
     */
    private static final String lineBreakTag = "<br>";

    /**
     * Custom Action property key for a small menu icon; JMenuItem does not read custom keys, so
     * the menu builders here copy the icon onto the item themselves with setIcon.
     */
    public final static String tinyIconKey = "TINY_ICON";

    /**
     * Lists the caret-movement keys and the pure modifier keys; no method in this class reads the
     * array.
     */
    public final static int[] navigationKeyCodes = {KeyEvent.VK_LEFT,
                                                    KeyEvent.VK_RIGHT,
                                                    KeyEvent.VK_HOME,
                                                    KeyEvent.VK_END,
                                                    KeyEvent.VK_PAGE_DOWN,
                                                    KeyEvent.VK_PAGE_UP,
                                                    KeyEvent.VK_SHIFT,
                                                    KeyEvent.VK_ALT,
                                                    KeyEvent.VK_ALT_GRAPH,
                                                    KeyEvent.VK_CONTROL,
                                                    KeyEvent.VK_CAPS_LOCK};

    /**
     * Key for the frame's extended state, which saveWindowState and restoreWindowState store and
     * read only on Windows.
     */
    private final static String extendedStateKey = "Frame.Extended.State";
    /**
     * Assumed height in pixels of one menu line; getMaxMenuItems divides the usable height by it,
     * e.g. 720 / 25 = 28 lines.
     */
    private static final int rowHeight = 25;

    //--------------------------------------------------------------------------------------

    public AbstractUserInterface()
    {
        //Set larger time for tooltip to be displayed
        ToolTipManager.sharedInstance().setDismissDelay(10000);
    }

    //--------------------------------------------------------------------------------------

    public static JFrame getMainFrame()
    {
        // Returns null until a subclass sets the frame; JOptionPane and JFileChooser accept a null
        // owner and then fall back to a default frame.
        return mainFrame;
    }

    /**
     * The main window under the names the dialogs use for their owner.
     */
    public static JFrame GetMainFrame()
    {
        // Every frame getter in this group returns the same static field, so any of them can be
        // used wherever an owner window is needed.
        return mainFrame;
    }

    /**
     * Same field as getMainFrame; changing the owner requires only assigning mainFrame, not
     * touching these aliases.
     */
    public static JFrame getMainWindow()
    {
        return mainFrame;
    }

    public static JFrame getParentWindow()
    {
        return mainFrame;
    }

    public static JFrame getParentFrame()
    {
        return mainFrame;
    }

    public static JFrame getFrame()
    {
        return mainFrame;
    }

    public static JFrame getDialogParent()
    {
        return mainFrame;
    }

    public static JFrame getDialogContext()
    {
        return mainFrame;
    }

    //--------------------------------------------------------------------------------------

    public static StatusLogHandler getStatusLogHandler()
    {
        // Null until something assigns storage; callers must check before logging through it.
        return storage;
    }

    //--------------------------------------------------------------------------------------

    public AbstractProject getProject()
    {
        return project;
    }

    //--------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------

    protected void newHeaderFooter()
    {
        // The id -1 and an empty name load a blank template; the assign button is disabled in this
        // new-template case but left untouched when showHeaderFooterTemplate opens a stored one.
        HeaderFooterManager managerDialog = new HeaderFooterManager(canEditHeaderFooter(), project);
        managerDialog.loadTemplate(-1, "");
        managerDialog.setAssignButtonEnabled(false);
        managerDialog.showDialog();
    }

    //--------------------------------------------------------------------------------------

    protected void showHeaderFooterTemplate(UITemplate template)
    {
        // Loads the stored template by its id and name; whether the dialog allows editing comes
        // from the subclass hook canEditHeaderFooter, exactly as for a new template.
        HeaderFooterManager managerDialog = new HeaderFooterManager(canEditHeaderFooter(), project);
        managerDialog.loadTemplate(template.GetId(), template.GetName());
        managerDialog.showDialog();
    }

    //--------------------------------------------------------------------------------------

    public void waitForUiReady()
    {
        // Polls the toolbar-painted flag at most 100 times with a 30 ms sleep, so it waits about
        // three seconds in the worst case and then returns silently; a caller cannot tell a
        // timeout from success.
        int count = 0;
        while (count < 100)
        {
            if (toolBarPainted)
                return;
            try
            {
                // An interrupt only cuts this one sleep short; the loop keeps counting and polling
                // afterwards.
                Thread.sleep(30);
            }
            catch (InterruptedException e)
            {
            }
            count++;
        }
    }

    //--------------------------------------------------------------------------------------

    public static ImageIcon getGotoIcon()
    {
        // Both icon getters hand out shared static icons from ResourceIcons rather than new
        // copies, so a caller that changes one affects every user of it.
        return com.evdevel.ui.util.ResourceIcons.iconUp;
    }

    //--------------------------------------------------------------------------------------

    public static ImageIcon getOkIcon()
    {
        return com.evdevel.ui.util.ResourceIcons.iconDown;
    }

    //--------------------------------------------------------------------------------------

    public static ImageIcon getTableLeftIcon()
    {
        // The first call loads the image from the system classpath and caches it in the public
        // field; later calls return the cached icon.
        if (tableLeftIcon != null)
            return tableLeftIcon;
        URL url = ClassLoader.getSystemResource(tableLeftImagePath);
        tableLeftIcon = new ImageIcon(url);
        return tableLeftIcon;
    }

    //--------------------------------------------------------------------------------------

    public static ImageIcon getTableRightIcon()
    {
        // Same lazy caching as getTableLeftIcon, for the right-hand table image.
        if (tableRightIcon != null)
            return tableRightIcon;
        URL url = ClassLoader.getSystemResource(tableRightImagePath);
        tableRightIcon = new ImageIcon(url);
        return tableRightIcon;
    }

    //--------------------------------------------------------------------------------------

    public static boolean isUiEnabled()
    {
        return uiEnabled;
    }

    //--------------------------------------------------------------------------------------

    public static void setUiEnabled(boolean enabled)
    {
        // Only stores the flag; no component is enabled or disabled by this call.
        AbstractUserInterface.uiEnabled = enabled;
    }

    //--------------------------------------------------------------------------------------

    public static HelpDialog getHelpDialog()
    {
        // Built once on first use; a failure is logged at INFO and null is returned, and the next
        // call tries to build it again, so callers such as showSchedulerWizard and RestoreAction
        // may pass on a null help dialog.
        if (helpDialog == null)
        {
            ApplicationBase2 storage = AbstractApplication.GetApplicationStorage();
            try
            {
                helpDialog = new HelpDialog(storage, AbstractApplication.getResourceBundle());
            }
            catch (Exception e)
            {
                AbstractApplication.log(Level.INFO, "Help problem " + e.getMessage());
            }
        }

        return helpDialog;
    }

    //--------------------------------------------------------------------------------------

    public boolean exportRankEvolutionCsv(ProjectBase project, ChartStyleProvider styleProvider)
    {
        // Returns false only when the current ChoiceGroup selection has no settings map;
        // cancelling, picking nothing, declining an overwrite and a finished export all return
        // true, so the result says whether there was data to export, not whether a file was
        // written.
        File file = null;
        ChoiceGroup group = ChoiceGroup.getInstance();
        HashMap settings = group.getSelected().getSettingsMap();

        if (settings == null)
        {
            return false;
        }

        // Preferences are read and written on the project argument, which shadows the project
        // field; with no stored path the chooser opens in the user's home directory.
        String lastPath = project.getPreference(lastExportPathKey, System.getProperty("user.home"));
        JFileChooser fc = new JFileChooser(lastPath);
        ExtensionFileFilter filter = new ExtensionFileFilter("CSV " + getString(AbstractApplication.getResourceBundle(), "files"), ".csv");

        // The filter is both added to the list and made active, so the dialog opens showing only
        // .csv files.
        fc.addChoosableFileFilter(filter);
        fc.setFileFilter(filter);
        fc.setDialogTitle(getString(AbstractApplication.getResourceBundle(), "export.rankevo.csv"));
        if (fc.showSaveDialog(getMainFrame()) == JFileChooser.APPROVE_OPTION)
        {
            file = fc.getSelectedFile();
            // A null selection or a directory is treated like a cancel and returns true without
            // exporting.
            if (file != null && !file.isDirectory())
            {
                // The extension is appended only when missing, case-insensitively, so "Data.CSV" is
                // kept as is. It is added before the overwrite check, so the check sees the final
                // name.
                if (!file.getPath().toLowerCase().endsWith(".csv"))
                {
                    file = new File(file.getPath() + ".csv");
                }
                // The check runs on the name after the extension was added, so picking "report"
                // warns when "report.csv" already exists.
                if (file.exists())
                {
                    int option = JOptionPane.showConfirmDialog(
                            getMainFrame(),
                            getString(AbstractApplication.getResourceBundle(), "prj.targetOverwriteConfirmation"),
                            getString(AbstractApplication.getResourceBundle(), "prj.targetOverwriteTitle"),
                            JOptionPane.YES_NO_OPTION);
                    // Any answer but Yes, including closing the confirmation box, ends the method
                    // without writing.
                    if (option != JOptionPane.YES_OPTION)
                    {
                        //overwrite declined by user
                        return true;
                    }
                }
            }
            else
            {
                //no file selected
                return true;
            }
        }
        else
        {
            //Dialog canceled by user
            return true;
        }
        // Reached only after a confirmed, non-directory file choice; every other path has already
        // returned.
        String fileName = file.getPath();
        CsvExporter.exportCsv(settings, fileName, styleProvider);
        // Saves the chooser's current directory, not the file path, so the next export opens in
        // the same folder.
        project.savePreference(lastExportPathKey, fc.getCurrentDirectory().getPath());
        return true;
    }

    //--------------------------------------------------------------------------------------

    public static String wrapHtml(String text)
    {
        // Swing renders component text as HTML only when it starts with <html>; the text is not
        // escaped, so any < or & inside it is read as markup. Example: "Total" becomes
        // "<html>Total</html>".
        StringBuffer localizedString = new StringBuffer("<html>");
        localizedString.append(text);
        localizedString.append("</html>");
        return localizedString.toString();
    }

    //--------------------------------------------------------------------------------------

    public static String wrapHtmlParagraph(String text, boolean bold)
    {
        // Example: wrapHtmlParagraph("Total", true) gives "<html><p><b>Total</b></p></html>", and
        // with false it gives "<html><p>Total</p></html>"; the text is not escaped.
        String html = "<html><p>";
        if (bold)
        {
            html += "<b>" + text + "</b>";
        }
        else
        {
            html += text;
        }
        html += "</p></html>";
        return html;
    }

    //--------------------------------------------------------------------------------------

    public static Insets getPaddingInsets()
    {
        // On macOS the result is 15 pixels left and right; elsewhere all four sides are zero. A
        // new Insets is built on every call, so a caller may change the one it gets.
        if (OsDetector.isMac())
        {
            return new Insets(0, 15, 0, 15);
        }
        return new Insets(0, 0, 0, 0);
    }

    //--------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------

    public abstract void ShowProjectEmailSettings();

    //--------------------------------------------------------------------------------------

    public abstract void ShowProjectSettings(int pageId);

    //--------------------------------------------------------------------------------------

    public abstract void ShowReportTemplateDialog(AbstractReportTemplate template);

    //--------------------------------------------------------------------------------------

    protected abstract boolean canEditHeaderFooter();

    //--------------------------------------------------------------------------------------

    /**
     * Initializes a menu containing given headers and footers
     *
     * @param menu menu to add items to
     */
    public void populateHeadersFootersMenu(JMenu menu, AbstractProject project)
    {
        // Clearing first lets the method be called again to rebuild the menu instead of appending
        // duplicate items.
        menu.removeAll();
        // Building this action also stores the project argument into the project field, which
        // newHeaderFooter later uses.
        Action newHead = new NewHeadersFooters(project);
        JMenuItem newItem = new JMenuItem(newHead);
        // The small icon lives under the custom tinyIconKey, so it must be copied onto the item by
        // hand.
        ImageIcon icon = (ImageIcon) newHead.getValue(tinyIconKey);
        newItem.setIcon(icon);
        menu.add(newItem);
        // The separator is added only when at least one stored template follows the fixed "new"
        // entry.
        ArrayList templates = AbstractApplication.GetApplicationStorage().getHeaderFooterTemplates();
        if (templates.size() > 0)
            menu.addSeparator();
        for (int j = 0; j < templates.size(); j++)
        {

            // Each element is cast to UITemplate, so the storage list must hold only UITemplate
            // objects or a ClassCastException ends the rebuild part way through.
            Action action = new HeadersFootersAction((UITemplate) templates.get(j), project);
            JMenuItem menuItem = new JMenuItem(action);
            menu.add(menuItem);
        }
    }

    //--------------------------------------------------------------------------------------

    protected abstract LogSink getUserLogger();

    //--------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------

    public static void setBusyCursor(boolean busy)
    {
        // With no main frame yet the call is a no-op, so it can run during start-up; otherwise the
        // frame cursor switches between the wait and default cursors.
        JFrame frame = mainFrame;
        if (frame == null)
        {
            // no main frame yet
            return;
        }
        if (busy)
            frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        else
            frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    //--------------------------------------------------------------------------------------

    public static AbstractUserInterface getInstance()
    {
        // Null until a subclass assigns the static instance.
        return instance;
    }

    //--------------------------------------------------------------------------------------

    public abstract void DisplayNewPreferences(int pageId);

    /**
     * A subclass hook with no shared behaviour; no method in this class calls it.
     */
    public abstract void ShowProxyManager();

    //--------------------------------------------------------------------------------------

    public void showSchedulerDialog(final ScheduleTemplate template,
                                    final SchedulerDialog schedulerDialog,
                                    final JulianDay date)
    {
        (new GroupThread()
        {
            @Override
            public void run()
            {
                // Runs on the GroupThread, so the wizard is created and filled with all report
                // templates and all projects off the event thread, and any override of
                // createSchedulerWizard runs there too.
                final SchedulerWizard wiz = createSchedulerWizard(template, schedulerDialog, date);
                wiz.setTemplates(ApplicationBase2.loadAllReportTemplates(
                        AbstractApplication.GetApplicationStorage().getStorage(), (ReportTemplatesResultSet) null));
                wiz.setProjects(AbstractApplication.GetApplicationStorage().getProjects(null));
                // Only displaying the wizard is posted to the event thread, after loading has
                // finished; wiz is final so the Runnable can capture it.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        showSchedulerWizard(wiz);
                    }
                });
            }
        }).start();

    }

    //--------------------------------------------------------------------------------------

    protected void showSchedulerWizard(SchedulerWizard wiz)
    {
        // Shows the single-page wizard at a size chosen by application type and platform; any
        // exception while building or showing it is logged at INFO and the wizard is not shown.
        StepByStepWizard wizard;

        try
        {
            WizardPage[] pages = new WizardPage[1];
            pages[0] = wiz;
            int widthPc = 520;
            int heightPc = 420;
            int widthPro = 480;
            int heightPro = 360;
            // With application type 1 the first pair, 520 by 420, is kept; any other type uses the
            // smaller 480 by 360.
            if (AbstractApplication.GetApplicationType() != 1)
            {
                widthPc = widthPro;
                heightPc = heightPro;
            }
            // MAC
            if (OsDetector.isMac())
            {
                widthPc = 580;
                heightPc = 460;
                widthPro = 520;
                heightPro = 380;
                if (AbstractApplication.GetApplicationType() != 1)
                {
                    widthPc = widthPro;
                    heightPc = heightPro;
                }
            }
            // The help dialog may be null here when getHelpDialog failed; the string at the end
            // names the context-help entry the wizard passes along.
            wizard = new StepByStepWizard(pages, "", widthPc, heightPc, getMainFrame(),
                                          getString(AbstractApplication.getResourceBundle(),
                                                   "scheduler"),
                                          getHelpDialog(), false, true, false,
                                          "ShowSchedulerContextHelp");
            wizard.showWizard();
        }
        catch (Exception e)
        {
            AbstractApplication.log(Level.INFO, "Scheduler wizard dialog failed to display " + e.getMessage(), e);
        }

    }

    //--------------------------------------------------------------------------------------

    protected SchedulerWizard createSchedulerWizard(ScheduleTemplate template, SchedulerDialog schedulerDialog, JulianDay date)
    {
        // A factory that subclasses can override; showSchedulerDialog calls it on its worker
        // thread, not on the event thread.
        return new SchedulerWizard(template, getProject(), schedulerDialog, date);
    }

    //--------------------------------------------------------------------------------------

    public static void setupTable(final JTable table)
    {
        // A null table is ignored, and a table without a header still gets the row-height and key
        // changes.
        if (table == null)
            return;
        if (table.getTableHeader() != null)
        {
            // Users cannot drag columns into another order, so view column indexes keep matching
            // model column indexes.
            table.getTableHeader().setReorderingAllowed(false);
        }
        // Adds four pixels to the current height, so calling the method twice on one table adds
        // eight.
        table.setRowHeight(table.getRowHeight() + 4);
        // Binding Enter to the action key "none", which has no action, takes away the table's own
        // Enter handling.
        table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "none");
        // Home / End behave like Ctrl+Home / Ctrl+End
        Object o = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 128));
        table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), o);
        // The same rebinding for End, copied from Ctrl+End.
        o = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(KeyStroke.getKeyStroke(KeyEvent.VK_END, 128));
        table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), o);
    }

    //--------------------------------------------------------------------------------------

    public static void applyMenuMargin(JMenu menu)
    {
        // The Vista test comes first so that Vista keeps the default margin while other Windows
        // versions get the application's menu margin; other platforms are left unchanged.
        if (OsDetector.isVista())
            return;
        if (OsDetector.isWindows())
            menu.setMargin(AbstractApplication.menuItemMargin);
    }

    //--------------------------------------------------------------------------------------

    public static void enableOneTouchExpand(JSplitPane split)
    {
        split.setOneTouchExpandable(true);
    }

    //--------------------------------------------------------------------------------------

    public static AbstractAction createSelectAllAction(final JTable aTable)
    {
        // Each call builds a new action bound to the given table; only a localized name is set,
        // with no icon or accelerator.
        AbstractAction selectAll = new AbstractAction()
        {
            public void actionPerformed(ActionEvent evt)
            {
                aTable.selectAll();
            }
        };

        selectAll.putValue(Action.NAME, getString(AbstractApplication.getResourceBundle(), "se.select.all"));
        return selectAll;
    }

    //--------------------------------------------------------------------------------------

    public static void installUndoRedo(JTextComponent c)
    {
        // A null component is ignored; otherwise one UndoManager per call records every edit of
        // the component's current document.
        if (c == null)
            return;
        final UndoManager undo = new UndoManager();
        // The listener is attached to the document present now, so edits are recorded only for
        // this document.
        Document doc = c.getDocument();
        // Listen for undo and redo events
        doc.addUndoableEditListener(new UndoableEditListener()
        {
            public void undoableEditHappened(UndoableEditEvent evt)
            {
                undo.addEdit(evt.getEdit());
            }
        });
        // Create an undo action and add it to the text component
        c.getActionMap().put("Undo",
                             new AbstractAction("Undo")
                             {
                                 public void actionPerformed(ActionEvent evt)
                                 {
                                     try
                                     {
                                         // canUndo is tested first, and a CannotUndoException that
                                         // still escapes is swallowed, so pressing the key with
                                         // nothing left to undo does nothing.
                                         if (undo.canUndo())
                                         {
                                             undo.undo();
                                         }
                                     }
                                     catch (CannotUndoException e)
                                     {
                                     }
                                 }
                             });
        // Bind the undo action to ctl-Z
        c.getInputMap().put(KeyStroke.getKeyStroke("control Z"), "Undo");
        // Create a redo action and add it to the text component
        c.getActionMap().put("Redo",
                             new AbstractAction("Redo")
                             {
                                 public void actionPerformed(ActionEvent evt)
                                 {
                                     try
                                     {
                                         // Mirrors the undo action: nothing happens when there is
                                         // nothing to redo.
                                         if (undo.canRedo())
                                         {
                                             undo.redo();
                                         }
                                     }
                                     catch (CannotRedoException e)
                                     {
                                     }
                                 }
                             });
        // Bind the redo action to ctl-Y
        c.getInputMap().put(KeyStroke.getKeyStroke("control Y"), "Redo");
    }

    //--------------------------------------------------------------------------------------

    public static Insets getDefaultInsets()
    {
        // A fresh two-pixel Insets on every call, so callers may change it without affecting
        // others.
        return new Insets(2, 2, 2, 2);
    }

    //--------------------------------------------------------------------------------------

    protected abstract Action createDefaultAction();

    //--------------------------------------------------------------------------------------

    public static Action getDefaultAction()
    {
        // Each call asks the subclass for a new action; before an instance exists it returns null.
        if (instance != null)
            return instance.createDefaultAction();
        return null;
    }

    //--------------------------------------------------------------------------------------

    public static String getProductName()
    {
        // These product strings are static and remain null until something assigns them; nothing
        // in this class does.
        return productName;
    }

    //------------------------------------------------------------------------------------

    public static String getVersion()
    {
        return AbstractUserInterface.versionString;
    }

    //------------------------------------------------------------------------------------

    public static String getCopyrightText()
    {
        return copyrightText;
    }

    //------------------------------------------------------------------------------------

    public static String getCompanyName()
    {
        return AbstractUserInterface.companyName;
    }

    //------------------------------------------------------------------------------------

    public static String getSupportEmail()
    {
        return supportEmail;
    }

    //--------------------------------------------------------------------------------------

    public static String getHelpUrl()
    {
        return helpUrl;
    }

    //--------------------------------------------------------------------------------------

    public static String getBuildInfo()
    {
        return buildInfo;
    }

    //--------------------------------------------------------------------------------------

    public static String wrapLines(String input, int maxlen)
    {
        // Inserts a <br> before the first space found at or after maxlen, then searches again
        // maxlen characters past the tag. Example with maxlen 5: "aaaa bbbb cccc" gets the tag at
        // index 9, giving "aaaa bbbb<br> cccc", and the next search from index 18 finds nothing.
        // Lines can exceed maxlen because breaks fall only at spaces, and the space stays after
        // the tag.
        if (input.length() <= maxlen)
        {
            return input;
        }
        int pos = -1;
        int start = maxlen;
        StringBuffer sb = new StringBuffer(input);
        while ((pos = sb.toString().indexOf(" ", start)) != -1)
        {
            sb.replace(pos, pos, lineBreakTag);
            start = pos + lineBreakTag.length() + maxlen;
        }
        return sb.toString();
    }

    //--------------------------------------------------------------------------------------

    public static String buildTooltipHtml(AbstractProjectPanel panel)
    {
        // With no description the result is null, and Swing shows no tooltip for a null text;
        // otherwise the title key in bold sits above the description wrapped at 50 characters,
        // neither of them escaped.
        String tooltip = null;
        if (panel.getDescription() == null)
        {
            return tooltip;
        }
        StringBuffer sb = new StringBuffer("<html>");
        sb.append("<b>");
        sb.append(panel.getTitleKey());
        sb.append("</b><br>");
        sb.append(AbstractUserInterface.wrapLines(panel.getDescription(), 50));

        sb.append("</html>");
        tooltip = sb.toString();

        return tooltip;
    }

    //--------------------------------------------------------------------------------------

    public static void setEnabledRecursive(JComponent panel, boolean enabled, boolean initial)
    {
        // With initial false the given panel keeps its own state and only its descendants change;
        // every recursive call passes true. Children that are not JComponents, and everything
        // beneath them, are skipped.
        Component children = null;
        if (initial)
        {
            panel.setEnabled(enabled);
        }
        for (int j = 0; j < panel.getComponentCount(); j++)
        {
            children = panel.getComponent(j);
            if (children instanceof JComponent)
            {
                setEnabledRecursive((JComponent) children, enabled, true);
            }
        }
    }

    //--------------------------------------------------------------------------------------

    public void addBrowserManagerItem(JMenu menu)
    {
        // The blank transparentIcon still occupies the icon slot, as on the bookmarks manager
        // item.
        JMenuItem browserManagerMenuItem = new JMenuItem(getString(AbstractApplication.getResourceBundle(), "browser.manager") + "...");
        browserManagerMenuItem.setIcon(transparentIcon);
        browserManagerMenuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // A new manager is built on every click, so no state carries over between
                // openings.
                BrowserUIManager browserUIManager = new BrowserUIManager();
                browserUIManager.Show();
            }
        });
        menu.add(browserManagerMenuItem);
    }

    //--------------------------------------------------------------------------------------

    public void buildProfileMenu(JMenu menu)
    {
        // Clearing first lets the menu be rebuilt, for example after a user switch, without
        // duplicate items.
        menu.removeAll();
        JMenuItem pmItem = new JMenuItem(getString(AbstractApplication.getResourceBundle(), "user.profile.manager"));
        pmItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // When the subclass says a login is required, only the no-rights warning appears
                // and no profile manager is created.
                if (isLoginRequired())
                {
                    showNoRightsWarning();
                    return;
                }

                ProfileManager pm = new ProfileManager(getProject());
            }
        });
        menu.add(pmItem);

        JMenuItem projectAssignItem = new JMenuItem(getString(AbstractApplication.getResourceBundle(), "assign.projects") + "...");
        projectAssignItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The user-project, profile and project-name lists are read from storage on each
                // click, so the dialog reflects the current data.
                UserProjects userProjects = new UserProjects(AbstractApplication.GetApplicationStorage().getUserProjects(),
                        AbstractApplication.GetApplicationStorage().getUserProfiles(), AbstractApplication.GetApplicationStorage().getAvailableProjectNames());
                userProjects.Show();
            }
        });
        menu.add(projectAssignItem);

        // A null array or exactly one profile ends the menu after the two fixed items; an empty
        // array still gets the separator with nothing after it.
        final UserProfile profiles[] = AbstractApplication.GetApplicationStorage().getUserProfiles();
        if ((profiles == null) || profiles.length == 1)
        {
            return; // We have no other users
        }
        menu.addSeparator();
        for (int i = 0; i < profiles.length; ++i)
        {
            final UserProfile profile = profiles[i];
            // Profiles are compared by id with the logged-in profile, so the current user never
            // gets a switch entry.
            if (profile.GetId() == AbstractApplication.GetUserProfile().GetId())
                continue;
            JMenuItem test = new JMenuItem(profile.GetUserName());
            menu.add(test);
            test.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Switching goes ahead only after the password is confirmed; a cancelled
                    // prompt leaves the current user logged in.
                    if (!confirmPassword(profile))
                        return;
                    rememberLastUser(profile);
                    return;
                }
            });
        }
    }

    private void rememberLastUser(UserProfile profile)
    {
        // The name and the flag go into the user preferences node for the application class's
        // package before the subclass performs the login.
        Preferences prefs = Preferences.userNodeForPackage(AbstractApplication.getAppClass());
        prefs.put("LastUserName", profile.GetUserName());
        prefs.putBoolean("LastUserNameExistsInPrefs", true);
        //Login...
        LoginNewUser(profile);
    }

    //--------------------------------------------------------------------------------------

    public abstract void LoginNewUser(UserProfile newProfile);

    //--------------------------------------------------------------------------------------

    /**
     * @return true if user managed to log in
     */
    private boolean confirmPassword(UserProfile profile)
    {
        // When the profile accepts the empty string as its password, no prompt is shown and true
        // is returned at once.
        if (profile.PasswordMatches(""))
            return true;
        final JPasswordField passwordField = new JPasswordField(10);

        (new GroupThread()
        {
            @Override
            public void run()
            {
                try
                {
                    // showConfirmDialog below blocks this method until the dialog closes, so the
                    // focus request is scheduled beforehand from another thread; the 200 ms pause
                    // lets the dialog open before focus is requested on the event thread.
                    Thread.sleep(200);
                }
                catch (InterruptedException e)
                {
                    //do nothing
                }
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        passwordField.requestFocus();
                    }
                });
            }
        }).start();

        // The message and the password field are passed as an array, so the dialog shows them
        // stacked; only the Cancel answer returns false here.
        if (JOptionPane.CANCEL_OPTION ==
            JOptionPane.showConfirmDialog(getMainFrame(),
                                          new Object[]{
                                              format(AbstractApplication.getResourceBundle(),
                                                              "pass.user",
                                                              profile.GetUserName())
                                              , passwordField},
                                          getString(AbstractApplication.getResourceBundle(),
                                                   "login"),
                                          JOptionPane.OK_CANCEL_OPTION))
        {
            return false;
        }
        // The typed characters are turned into a String only for this comparison.
        if (profile.PasswordMatches(new String(passwordField.getPassword())))
            return true;
        JOptionPane.showMessageDialog(getMainFrame(),
                                      getString(AbstractApplication.getResourceBundle(),
                                               "invalid.pass"),
                                      getString(AbstractApplication.getResourceBundle(),
                                               "error"),
                                      JOptionPane.ERROR_MESSAGE);
        // After the error message the method calls itself, so the prompt repeats, with a new field
        // and focus thread each time, until a password matches or the user cancels.
        return confirmPassword(profile);
    }

    //--------------------------------------------------------------------------------------

    public static void showNoRightsWarning()
    {
        // With a UI the warning appears as a message box; without one it is logged at INFO with a
        // fresh Exception, so the log entry carries the stack trace of the caller.
        if (AbstractApplication.ShowUI())
        {
            JOptionPane.showMessageDialog(getMainFrame(),
                                          getString(AbstractApplication.getResourceBundle(),
                                                   "no.rights"),
                                          getString(AbstractApplication.getResourceBundle(),
                                                   "warning"),
                                          JOptionPane.WARNING_MESSAGE);
        }
        else
        {
            // no UI - log it instead
            AbstractApplication.log(Level.INFO, getString(AbstractApplication.getResourceBundle(),
                                                                  "no.rights"), new Exception("No rights"));
        }
    }

    //--------------------------------------------------------------------------------------

    protected abstract boolean isLoginRequired();

    //--------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------

    protected abstract boolean confirmHeaderFooterChange();

    //--------------------------------------------------------------------------------------

    /**
     * Run a runnable on the event thread. If the event thread the current
     * thread, run it now.
     * @param runnable the code to run
     */
    public static void runOnEventThread(final Runnable runnable)
    {
        // On the event thread the runnable finishes before this method returns; from any other
        // thread it is only queued, so the caller cannot rely on it having run yet.
        if (EventQueue.isDispatchThread())
            runnable.run();
        else
            SwingUtilities.invokeLater(runnable);
    }

    //--------------------------------------------------------------------------------------

    public abstract void SetUpdateAvailableUI(final String url, boolean installUpdate);

    //--------------------------------------------------------------------------------------

    public abstract AbstractAction[] GetLogEvents(TaskStatus status);

    //--------------------------------------------------------------------------------------

    protected abstract void showEnterpriseEvaluation();

    //--------------------------------------------------------------------------------------

    protected void saveWindowState()
    {
        // Only Windows stores the state, and restoreWindowState reads it back only on Windows, so
        // other platforms neither save nor restore it.
        if (!OsDetector.isWindows())
            return;
        AbstractApplication.GetApplicationStorage().setInt(extendedStateKey, getMainFrame().getExtendedState());
    }

    //--------------------------------------------------------------------------------------

    public abstract String GetFeaturesXmlPath();

    //--------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------

    public void showFeaturesDialog()
    {
        // The dialog is built once with the features model and XML path present at that moment;
        // later calls reuse it.
        if (featuresDialog == null)
        {
            featuresDialog =
                new FeaturesDialog(getMainFrame(), featuresModel, GetFeaturesXmlPath());
        }
        // A dialog already on screen is not shown a second time.
        if (featuresDialog.isVisible())
            return;
        featuresDialog.ShowDialog();
    }

    //--------------------------------------------------------------------------------------

    protected void restoreWindowState()
    {
        if (!OsDetector.isWindows())
            return;
        // Without a stored value the frame is set to NORMAL, the not-maximized state.
        getMainFrame().setExtendedState(AbstractApplication.GetApplicationStorage().getInt(extendedStateKey, JFrame.NORMAL));
    }

    //--------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------

    public static void quit()
    {
        // Without an instance the call does nothing, so quitting before start-up has finished is
        // ignored.
        if (instance != null)
            instance.QuitApplication();
    }

    //--------------------------------------------------------------------------------------

    public abstract void QuitApplication();

    //--------------------------------------------------------------------------------------

    public static JPanel wrapInPanel(JComponent component, String constraints)
    {
        // The constraints are BorderLayout positions such as BorderLayout.NORTH, so the component
        // takes that single region of the new panel.
        JPanel panel = new JPanel(new BorderLayout());

        panel.add(component, constraints);

        return panel;
    }

    //------------------------------------------------------------------------------------

    public static ImageIcon GetImageIcon(String url)
    {
        // The argument is a classpath path without a leading slash, as in
        // "com/evdevel/ui/images/bookmark.png".
        URL imgURL = ClassLoader.getSystemResource(url);
        return new ImageIcon(imgURL);
    }

    //------------------------------------------------------------------------------------

    public static String GetSimpleResource(String url)
    {
        // The argument is looked up as a key in the application bundle, as in
        // GetSimpleResource("warning") elsewhere in this class.
        return getString(AbstractApplication.getResourceBundle(), url);
    }

    //------------------------------------------------------------------------------------

    public static ImageIcon getUiImageIcon(String iconRef)
    {
        // Expands a bare image name under the UI image folder, so "restore16" loads
        // "com/evdevel/ui/images/restore16.png".
        URL imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/" + iconRef + ".png");
        return new ImageIcon(imgURL);
    }

    /**
     * Builds a borderless, non-focusable arrow toggle with a two-pixel empty border; with down
     * true it shows an up arrow while unselected and a down arrow while selected, with false the
     * reverse, and the rollover icons follow the same pattern.
     */
    public static JToggleButton createArrowToggle(boolean down)
    {
        JToggleButton toggle = new JToggleButton();

        toggle.setFocusable(false);
        toggle.setContentAreaFilled(false);
        toggle.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        toggle.setMargin(new Insets(2, 2, 2, 2));
        if (down)
        {
            toggle.setIcon(QuickActionsPanel.kUpArrow);
            toggle.setSelectedIcon(QuickActionsPanel.kDownArrow);
            toggle.setRolloverIcon(QuickActionsPanel.kRolloverUpArrow);
            toggle.setRolloverSelectedIcon(QuickActionsPanel.kRolloverDownArrow);
        }
        else
        {
            toggle.setIcon(QuickActionsPanel.kDownArrow);
            toggle.setSelectedIcon(QuickActionsPanel.kUpArrow);
            toggle.setRolloverIcon(QuickActionsPanel.kRolloverDownArrow);
            toggle.setRolloverSelectedIcon(QuickActionsPanel.kRolloverUpArrow);
        }
        toggle.setRolloverEnabled(true);
        return toggle;
    }

    /**
     * Builds a rounded white-and-blue balloon showing the localized expand/collapse hint beside
     * the component; clicks on the balloon are passed on to whatever lies beneath it.
     */
    public static BalloonTip createExpandTip(JComponent component)
    {

        String tipStr = getString(AbstractApplication.getResourceBundle(), "expand.collapse.options");
        BalloonTip tip = new BalloonTip(component, tipStr);
        tip.setAlignmentY(1.0f);
        RoundedBalloonStyle style =
            new RoundedBalloonStyle(5, 5, Color.WHITE, Color.BLUE);
        tip.setStyle(style);

        // Right_Below_Positioner places the balloon below and to the right of the component, using
        // the two offsets given.
        tip.setPositioner(new Right_Below_Positioner(10, 80));

        // forward clicks on the balloon to the component beneath it
        tip.addMouseListener(new MouseListener()
        {
            public void mouseReleased(MouseEvent e)
            {
            }

            public void mousePressed(MouseEvent e)
            {

            }

            public void mouseExited(MouseEvent e)
            {
            }

            public void mouseEntered(MouseEvent e)
            {
            }

            public void mouseClicked(MouseEvent e)
            {
                // Finds the root pane holding the balloon, collects the components in its
                // frame-content layer, which holds the content pane and menu bar, and searches
                // them for the one under the click.
                JComponent comp = (JComponent) e.getComponent();
                JLayeredPane lp = getLayeredPane2(comp);
                Component[] components = lp.getComponentsInLayer(JLayeredPane.POPUP_LAYER);
                components = lp.getComponentsInLayer(JLayeredPane.FRAME_CONTENT_LAYER);

                Component src2 = (Component) e.getSource();
                // The event point is relative to the balloon, so adding the balloon's screen
                // location gives the screen point that findComponentAt expects.
                Point p = new Point(src2.getLocationOnScreen().x + e.getX(), src2.getLocationOnScreen().y + e.getY());
                Component result = findComponentAt(components, p);
                if (result != null)
                {
                    // Buttons are clicked programmatically and combo boxes open their popup; any
                    // other component under the click is left alone.
                    if (result instanceof AbstractButton)
                    {
                        ((AbstractButton) result).doClick();
                    }
                    else if (result instanceof JCheckBox)
                    {
                        ((JCheckBox) result).doClick();
                    }
                    else if (result instanceof JComboBox)
                    {
                        ((JComboBox) result).showPopup();
                    }
                }
            }
        });
        return tip;
    }

    /**
     * Depth-first search over the given components in array order; in a Swing container index 0 is
     * painted on top, so the topmost match is taken first. A hidden component is skipped, and a
     * container with children is searched further down.
     */
    private static Component findComponentAt(Object[] comps, Point p)
    {
        for (int i = 0; i < comps.length; ++i)
        {
            Component c = (Component) comps[i];
            if (c.isShowing())
            {

                // The screen point is translated into the component's own coordinates before
                // contains is asked, and points above or left of it are rejected first.
                Point cp = c.getLocationOnScreen();
                int x = p.x - cp.x;
                int y = p.y - cp.y;
                if ((x >= 0) && (y >= 0) && c.contains(new Point(x, y)))
                {
                    if (c instanceof Container)
                    {
                        Container contain = (Container) c;
                        Component[] comps2 = contain.getComponents();
                        if ((comps2 != null) && (comps2.length > 0))
                            return findComponentAt(comps2, p);
                    }
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * Walks up the parent chain to the first RootPaneContainer, such as a JFrame or JDialog, and
     * returns its layered pane, or null if the chain ends first; notTop is never changed, so the
     * loop ends only through the break or the return.
     */
    private static JLayeredPane getLayeredPane2(JComponent c)
    {
        Component wrk = c;
        boolean notTop = true;

        while (notTop)
        {
            wrk = wrk.getParent();
            if (wrk instanceof RootPaneContainer)
                break;
            if (wrk == null)
                return null;
        }
        return ((RootPaneContainer) wrk).getLayeredPane();
    }

    //------------------------------------------------------------------------------------

    protected JMenu createBookmarksMenu()
    {
        // The menu holds two fixed items, Ctrl+D to add a bookmark and Ctrl+Shift+B to manage
        // them, and rebuilds the bookmark list below them every time it opens.
        final JMenu bookmarksMenu = new JMenu(getString(AbstractApplication.getResourceBundle(), "bookmarks.menu"));

        Action addBookmark = new AddBookmark();
        JMenuItem menuItem = new JMenuItem(addBookmark);
        menuItem.setIcon((ImageIcon) addBookmark.getValue(tinyIconKey));
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_DOWN_MASK));
        bookmarksMenu.add(menuItem);
        JMenuItem manageBookmarks = new JMenuItem(new ShowBookmarksManagerDialog());
        manageBookmarks.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
        manageBookmarks.setIcon(transparentIcon);
        bookmarksMenu.add(manageBookmarks);
        bookmarksMenu.addMenuListener(new MenuListener()
        {
            public void menuDeselected(MenuEvent e)
            {

            }

            public void menuCanceled(MenuEvent e)
            {

            }

            public void menuSelected(MenuEvent e)
            {
                // Rebuilding on each opening makes the list follow the project current at that
                // moment, including bookmarks added or removed since the last opening.
                BookmarkStore store = getProject().getBookmarks();
                JMenu source = (JMenu) e.getSource();
                // Everything after the two fixed items, the separator included, is removed, so
                // repeated openings never duplicate entries.
                while (source.getItemCount() > 2)
                {
                    source.remove(source.getItemCount() - 1);
                }
                Vector items = store.getBookmarks();
                if (items.size() != 0)
                    source.addSeparator();
                // Starts at the first bookmark; addBookmarkItems moves any overflow into nested
                // submenus.
                addBookmarkItems(items, source, 0);
            }
        });
        return bookmarksMenu;
    }

    //--------------------------------------------------------------------------------------

    public void addBookmarkItems(Vector bookmarks, JMenu menu, int startIndex)
    {
        // Items are counted before being added, so with getMaxMenuItems() at 20 the first 21
        // bookmarks go into this menu and the 22nd starts a "more" submenu, where counting
        // restarts at zero.
        int count = 0;
        for (int i = startIndex; i < bookmarks.size(); i++)
        {
            if (count > getMaxMenuItems())
            {
                //We restart counting from 0 for the new menu
                JMenu submenu = new JMenu(GetSimpleResource("more"));
                menu.addSeparator();
                menu.add(submenu);
                addBookmarkItems(bookmarks, submenu, i);
                return;
            }

            // Each element must be a Bookmark; the name becomes the item text.
            final Bookmark bookmark = (Bookmark) bookmarks.get(i);
            JMenuItem item = new JMenuItem(bookmark.getName());
            // A bookmark pointing at a settings panel takes that panel's icon; any other position
            // gets its icon from the subclass.
            AbstractSettingsPanel panel = getProject().getUiItemAt(bookmark.getPosition());
            if (panel != null)
            {
                item.setIcon(panel.getIcon());
            }
            else
            {
                item.setIcon(GetIconsForHelpSubmitterOrProgress(bookmark.getPosition()));
            }
            item.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // The panel is looked up again at click time, so a change in the project's
                    // items since the menu was built is taken into account.
                    AbstractSettingsPanel panel = getProject().getUiItemAt(bookmark.getPosition());
                    if (panel != null)
                    {
                        // The report is selected before its settings table is replaced with the
                        // bookmark's stored properties.
                        SelectBookmarkReport(panel);
                        panel.setSettingsTable(bookmark.getProperties());
                    }
                    else
                    {
                        SelectBookmarkForHelpSubmitterOrProgress(bookmark.getPosition(), bookmark.getProperties());
                    }
                }
            });
            menu.add(item);
            count++;
        }
    }

    //--------------------------------------------------------------------------------------

    protected int getMaxMenuItems()
    {
        // Derives how many items fit in one menu from the window height. Example outside a macOS
        // screen menu bar: a frame 800 pixels tall gives 800 - 30 - 30 - 20 = 720, 720 / 25 = 28
        // lines, and 25 items.
        int mainFrameHeight = getMainFrame().getHeight();
        int cutOffLine = mainFrameHeight;
        String scrSetting = System.getProperty("apple.laf.useScreenMenuBar");
        boolean macSystemMenu = (scrSetting != null) && (scrSetting.equalsIgnoreCase("true"));

        // With macOS and the system property apple.laf.useScreenMenuBar set to "true", the menu
        // hangs from the screen's menu bar, so the screen height less 30 is used; a 900-pixel
        // screen gives 870 / 25 = 34 lines and 31 items.
        if (OsDetector.isMac() && macSystemMenu)
        {
            mainFrameHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
            cutOffLine = mainFrameHeight - 30;
        }
        else
        {
            int titleBarHeight = 30;
            int windowsSetting_WillBeUsedAs_bottomWindowsObjectsHeight = 30;
            int lowerApplicationMargin = 20;
            cutOffLine = mainFrameHeight - titleBarHeight - windowsSetting_WillBeUsedAs_bottomWindowsObjectsHeight
                         - lowerApplicationMargin;
        }

        // Integer division drops any partial line, so 745 / 25 is 29.
        int linesPerMenu = cutOffLine / rowHeight;

        return linesPerMenu - 3;
    }

    //--------------------------------------------------------------------------------------
    public abstract ImageIcon GetIconsForHelpSubmitterOrProgress(int position);

    //--------------------------------------------------------------------------------------
    public abstract void SelectBookmarkForHelpSubmitterOrProgress(int position, Hashtable properties);

    //--------------------------------------------------------------------------------------
    public abstract void SelectBookmarkReport(AbstractSettingsPanel panel);

    //--------------------------------------------------------------------------------------

    public static int showPatchVersionDialog()
    {
        // Returns optionContinue without showing anything when no build was recorded or the build
        // is unchanged; otherwise it returns the option chosen in the modal dialog.
        PatchVersionBeforeError patchVersionDialog;
        patchVersionDialog = new PatchVersionBeforeError();
        return patchVersionDialog.ShowDialog();
    }

    //----------------------------------------------------------------------------------------

    static class PatchVersionBeforeError extends JDialog
    {
        private JButton mContinueToError;
        private JButton mInstallPatch;
        private JButton mCancel;
        private String mCurrentBuild;
        private String mLastBuild;
        /**
         * Starts at optionNone, which is what Cancel or closing the window leaves behind.
         */
        private int mOption = 0;

        public PatchVersionBeforeError()
        {
            // The third constructor argument makes the dialog modal, owned by the main frame and
            // titled with the localized "warning" string.
            super(getMainFrame(), GetSimpleResource("warning"), true);
        }

        public int ShowDialog()
        {
            // The preference key is derived from the current patch version string; without an
            // entry the value is null and the dialog is skipped.
            mLastBuild = AbstractApplication.getPreferences().get(AbstractApplication.GetPatchFileReg(
                    AbstractApplication.GetPatchVersionStr()), null);
            mCurrentBuild = AbstractApplication.GetPatchVersionStr();
            // An empty version string is treated as "0" both for the comparison and for the
            // message text.
            if (mCurrentBuild.length() == 0)
                mCurrentBuild = "0";
            // The comparison ignores case, so versions differing only in letter case count as the
            // same build.
            if (mLastBuild == null || mCurrentBuild.equalsIgnoreCase(mLastBuild))
            {
                return AbstractUserInterface.optionContinue;
            }
            BuildDialog();
            setSize(600, 200);
            setLocationRelativeTo(getMainFrame());
            // Because the dialog is modal, setVisible blocks here until a button hides it; only
            // then is the option chosen by that button returned.
            setVisible(true);
            return mOption;
        }

        private void BuildDialog()
        {
            mContinueToError = new JButton(GetSimpleResource("button.continue.error"));
            mInstallPatch = new JButton(GetSimpleResource("install.patch"));
            mCancel = new JButton(cancelLabel);

            mContinueToError.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    // Records the choice before hiding, so the blocked ShowDialog call returns it.
                    mOption = optionContinue;
                    setVisible(false);
                }
            });

            mInstallPatch.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    mOption = optionInstall;
                    setVisible(false);
                }
            });

            mCancel.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    // Cancel hides the dialog without touching mOption, so ShowDialog returns
                    // optionNone.
                    setVisible(false);
                }
            });

            JPanel dialogPanel = (JPanel) getContentPane();
            dialogPanel.setBorder(BorderFactory.createEmptyBorder(5, 20, 5, 20));
            dialogPanel.setLayout(new BorderLayout(5, 5));

            // The message names the last and current builds and is wrapped in html so the label
            // renders it as HTML.
            JLabel label = new JLabel(
                    "<html>" + format(AbstractApplication.getResourceBundle(),
                    "warn.patch.send.error",
                    mLastBuild, mCurrentBuild)
                    + "</html>");
            dialogPanel.add(label, BorderLayout.CENTER);

            JPanel buttons = new JPanel(new FlowLayout());
            buttons.add(mContinueToError);
            buttons.add(mInstallPatch);
            buttons.add(mCancel);
            dialogPanel.add(buttons, BorderLayout.SOUTH);
        }
    }

    //--------------------------------------------------------------------------------------

    protected void updateUpdateButton()
    {
        // The subclass's createUpdateButton must assign updateButton, since it is used right
        // after.
        if (updateButton == null)
            createUpdateButton();
        BalloonTip updateTip = null;
        String toolTip = null;
        // Only modeFirst shows the up-to-date state; any other value of updateState takes the
        // update-needed branch.
        if (AbstractUserInterface.updateState == AbstractUserInterface.modeFirst)
        {
            updateButton.setIcon(com.evdevel.ui.util.ResourceIcons.iconUpToDate);
            toolTip = getString(AbstractApplication.getResourceBundle(), "app.updtodate");
        }
        else
        {
            updateButton.setIcon(com.evdevel.ui.util.ResourceIcons.iconUpdateNeeded);
            toolTip = getString(AbstractApplication.getResourceBundle(), "app.needsupdate");
            // This alert balloon is shown at once and closed by TimingUtils after 20000 ms, that
            // is 20 seconds; it is not stored, so later calls never close it.
            updateTip = new BalloonTip(updateButton, "<html><body><b>" + getString(AbstractApplication.getResourceBundle(), "latest.update.tooltip") +
                                       "</b></body></html>");

            updateTip.setAlignmentY(1.0f);
            RoundedBalloonStyle style =
                new RoundedBalloonStyle(5, 5, Color.WHITE, Color.BLUE);
            updateTip.setStyle(style);

            updateTip.setPositioner(new Right_Above_Positioner(10, 40));
            updateTip.setVisible(true);
            TimingUtils.showTimedBalloon(updateTip, 20000);
        }

        // The previous hover balloon is closed before a new one is made, so repeated calls do not
        // stack balloons on the button.
        if (updateBalloon != null)
            updateBalloon.closeBalloon();

        RoundedBalloonStyle style =
            new RoundedBalloonStyle(5, 5, Color.WHITE, Color.BLUE);
        updateBalloon = new BalloonTip(updateButton, toolTip,
                                       style,
                                       false);

        updateBalloon.setAlignmentY(1.0f);

        Right_Above_Positioner positioner = new Right_Above_Positioner(10, 10);
        updateBalloon.setPositioner(positioner);
        // Turns the balloon into a hover tooltip that appears after 500 ms and stays for 3000 ms.
        ToolTipUtils.balloonToToolTip(updateBalloon, 500, 3000);

    }

    //--------------------------------------------------------------------------------------

    protected abstract void createUpdateButton();

    //--------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------

    protected JButton updateButton;
    private BalloonTip updateBalloon;
    /**
     * updateState is compared only with modeFirst.
     */
    protected final static int modeFirst = 0, modeSecond = 1;
    /**
     * Static, so every instance shows the same update state.
     */
    protected static int updateState = modeFirst;
    /**
     * The values showPatchVersionDialog returns: optionNone when cancelled, optionContinue to go
     * on, optionInstall to install the patch.
     */
    public static final int optionNone = 0, optionContinue = 1, optionInstall = 2;

    public class AddBookmark extends AbstractAction
    {

        public AddBookmark()
        {
            // The same localized text serves as the item's name and its tooltip; the large and
            // small icons are stored under the standard and the custom key.
            putValue(Action.NAME, getString(AbstractApplication.getResourceBundle(), "bookmarks.menu.add"));
            putValue(Action.SHORT_DESCRIPTION, getString(AbstractApplication.getResourceBundle(), "bookmarks.menu.add"));
            putValue(Action.SMALL_ICON, GetImageIcon("com/evdevel/ui/images/bookmark.png"));
            putValue(tinyIconKey, GetImageIcon("com/evdevel/ui/images/bookmark16.png"));

        }

        public void actionPerformed(ActionEvent e)
        {
            // Prompts for a name that defaults to the active report's title key and repeats until
            // the name is not already a bookmark name or the user cancels; after a duplicate the
            // prompt starts from the name just typed.
            ArrayList bookmarksList = getProject().getBookmarks().getBookmarkNames();
            boolean done = false;
            String nameResult = null;
            String defaultName = AbstractUserInterface.this.project.getActiveReport().getTitleKey();
            String nameValue = null;

            while (!done)
            {
                nameValue =
                        nameResult != null ?
                        nameResult :
                        defaultName;
                // This overload of showInputDialog has no parent component, so the prompt is not
                // owned by the main frame.
                nameResult = JOptionPane.showInputDialog(getString(AbstractApplication.getResourceBundle(),
                        "bookmark.add.dialog"), nameValue);
                if (nameResult == null)
                    return;
                // Names are compared with contains, so the match is exact and case-sensitive, and
                // an empty name is accepted when no bookmark has it.
                if (!bookmarksList.contains(nameResult))
                {
                    done = true;
                }
                else
                    JOptionPane.showMessageDialog(mainFrame, getString(AbstractApplication.getResourceBundle(),
                            "bookmark.add.error"), GetSimpleResource("warning"),
                                                  JOptionPane.WARNING_MESSAGE);

                //!! Cannot bookmark twice the same action
            }
            if (nameResult != null)
            {
                // Reached only with a non-null, unused name, because a cancel has already
                // returned.
                BookmarkSaver saver = new BookmarkSaver(getProject(), nameResult);
            }
        }
    }

    class ShowBookmarksManagerDialog extends AbstractAction
    {
        public ShowBookmarksManagerDialog()
        {
            putValue(Action.NAME, getString(AbstractApplication.getResourceBundle(), "bookmark.menu.manage"));
        }

        public void actionPerformed(ActionEvent e)
        {
            // The user needs the right numbered 5 to open the manager; otherwise only the warning
            // appears.
            if (!AbstractApplication.HasRight(5))
            {
                showNoRightsWarning();
                return;
            }
            // The list is taken at click time; an empty one gets a warning instead of the manager
            // dialog.
            final Vector bookmarks = getProject().getBookmarks().getBookmarks();
            if (bookmarks.isEmpty())
            {
                JOptionPane.showMessageDialog(getMainFrame(), getString(AbstractApplication.getResourceBundle(),
                        "no.bookmarks"), getString(AbstractApplication.getResourceBundle(),
                                                  "warning"), JOptionPane.WARNING_MESSAGE);
                return;
            }
            // The worker thread only posts the work back, so the manager dialog is always created
            // and shown on the event thread.
            new GroupThread()
            {
                @Override
                public void run()
                {
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            BookmarksManagerDialog manager =
                                new BookmarksManagerDialog(bookmarks, getProject());
                            manager.ShowDialog();
                        }
                    });
                }
            }.start();
        }
    }

    //--------------------------------------------------------------------------------------

    protected class EvaluateEnterprisePro extends AbstractAction
    {
        public EvaluateEnterprisePro()
        {
            // The same localized text is the tooltip, and with "..." appended it is the item name;
            // clicking delegates to the subclass.
            String upgradeMsg = getString(AbstractApplication.getResourceBundle(), "upgrade.license.standard.trial");
            putValue(AbstractAction.NAME, upgradeMsg + "...");
            putValue(AbstractAction.SHORT_DESCRIPTION, upgradeMsg);
        }

        public void actionPerformed(ActionEvent e)
        {
            showEnterpriseEvaluation();
        }
    }

    //--------------------------------------------------------------------------------------

    public static class CustomSpinnerEditor extends JPanel implements ChangeListener
    {

        /**
         * Read-only, right-aligned display of the spinner value; text is set only from
         * stateChanged, so it stays empty until the value first changes.
         */
        JTextField mText;

        public CustomSpinnerEditor(JSpinner spinner)
        {
            // Registering on the spinner lets each value change rewrite the text.
            spinner.addChangeListener(this);

            setLayout(new BorderLayout());
            mText = new JTextField();
            mText.setEditable(false);
            add(mText, BorderLayout.CENTER);

            mText.setHorizontalAlignment(SwingConstants.RIGHT);
        }

        public void stateChanged(ChangeEvent e)
        {
            JSpinner spinner = (JSpinner) e.getSource();
            String s = spinner.getValue().toString();
            // The value's toString is placed into the localized "days.ago" pattern.
            mText.setText(format(AbstractApplication.getResourceBundle(), "days.ago", s));
        }
    }

    public static class MyJTabbedPane extends JTabbedPane
    {
        @Override
        public void setSelectedIndex(final int index)
        {
            // Marshals selection onto the event thread; an index at or above the tab count is
            // ignored, while negative values go to JTabbedPane, where -1 clears the selection.
            if (EventQueue.isDispatchThread())
            {
                if (index >= getTabCount())
                {
                    return;
                }
                super.setSelectedIndex(index);
            }
            else
            {
                // The range check is repeated inside the Runnable because the tab count can change
                // before it runs, for example when an addTab queued earlier runs first.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        if (index >= getTabCount())
                        {
                            return;
                        }
                        // Qualifying with MyJTabbedPane.super calls JTabbedPane's version, not
                        // this override, so the call does not post itself again.
                        MyJTabbedPane.super.setSelectedIndex(index);

                    }
                });
            }
        }

        public MyJTabbedPane()
        {
        }

        @Override
        public void addTab(final String title, final Icon icon, final Component component, final String tip)
        {
            // Off the event thread the tab is added later, so code that right after reads the tab
            // count from another thread may not see it yet.
            if (EventQueue.isDispatchThread())
            {
                super.addTab(title, icon, component, tip);
            }
            else
            {

                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        MyJTabbedPane.super.addTab(title, icon, component, tip);
                    }
                });
            }
        }

        @Override
        public void removeTabAt(final int index)
        {
            // Like addTab, removal from another thread is queued and happens after the call
            // returns.
            if (EventQueue.isDispatchThread())
            {
                super.removeTabAt(index);
            }
            else
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        MyJTabbedPane.super.removeTabAt(index);
                    }
                });
            }
        }
    }

    public static class MyToolBar extends JToolBar
    {

        @Override
        public void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            // The first paint releases waitForUiReady; later paints leave the flag at true.
            if (!AbstractUserInterface.toolBarPainted)
                AbstractUserInterface.toolBarPainted = true;
        }
    }

    private class NewHeadersFooters extends AbstractAction
    {
        public NewHeadersFooters(AbstractProject project)
        {
            // Besides setting its texts and icon, constructing this action replaces the outer
            // class's project.
            AbstractUserInterface.this.project = project;
            putValue(Action.NAME, getString(AbstractApplication.getResourceBundle(),
                                           "new.header.footer") + "...");
            putValue(Action.SHORT_DESCRIPTION,
                     getString(AbstractApplication.getResourceBundle(),
                              "new.header.footer"));
            URL url = ClassLoader.getSystemResource("com/evdevel/ui/images/new-header&footer16x16.png");
            ImageIcon icon = new ImageIcon(url);
            putValue(tinyIconKey, icon);
        }

        public void actionPerformed(ActionEvent e)
        {
            // Opens a blank template for the project stored by the constructor.
            newHeaderFooter();
        }
    }

    //--------------------------------------------------------------------------------------

    /**
     * Class representing a header footer action
     *
     */
    private class HeadersFootersAction extends AbstractAction
    {
        /**
         * The template whose name labels the item and which is opened on click.
         */
        UITemplate mTemplate;

        HeadersFootersAction(UITemplate template, AbstractProject project)
        {
            mTemplate = template;
            putValue(Action.NAME, mTemplate.GetName());
            putValue(Action.SHORT_DESCRIPTION, mTemplate.GetName());
        }

        public void actionPerformed(ActionEvent e)
        {
            // The subclass confirms the change first; a refusal leaves the dialog closed.
            if (confirmHeaderFooterChange())
                showHeaderFooterTemplate(mTemplate);
        }
    }
    //--------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------

    protected class RestoreAction extends AbstractAction
    {
        public RestoreAction()
        {
            // The same image is loaded twice, once under the standard small-icon key and once
            // under the custom tiny key used by the menu builders.
            URL url = ClassLoader.getSystemResource("com/evdevel/ui/images/restore16.png");
            ImageIcon icon = new ImageIcon(url);
            putValue(Action.SMALL_ICON, icon);
            URL url2 = ClassLoader.getSystemResource("com/evdevel/ui/images/restore16.png");
            ImageIcon icon2 = new ImageIcon(url2);
            putValue(tinyIconKey, icon2);
            putValue(Action.NAME, getString(AbstractApplication.getResourceBundle(),
                                           "restore.button"));
            putValue(Action.SHORT_DESCRIPTION,
                     getString(AbstractApplication.getResourceBundle(),
                              "restore.tooltip"));

        }

        public void actionPerformed(ActionEvent e)
        {
            // The user needs the right numbered 7, and BackupAction checks the same one; otherwise
            // only the warning appears.
            if (!AbstractApplication.HasRight(7))
            {
                showNoRightsWarning();
                return;
            }
            // The help dialog may be null if it failed to build; buildDialog is called right after
            // construction.
            RestoreDialog restoreDialog =
                new RestoreDialog(project, getHelpDialog(), getUserLogger());
            restoreDialog.buildDialog();
        }
    }

    //--------------------------------------------------------------------------------------

    protected class BackupAction extends AbstractAction
    {
        public BackupAction()
        {
            // Like RestoreAction, the backup image fills both the standard small-icon key and the
            // custom tiny key.
            URL url = ClassLoader.getSystemResource("com/evdevel/ui/images/backup16.png");
            ImageIcon icon = new ImageIcon(url);
            putValue(Action.SMALL_ICON, icon);
            URL url2 = ClassLoader.getSystemResource(
                    "com/evdevel/ui/images/backup16.png");
            ImageIcon icon2 = new ImageIcon(url2);
            putValue(tinyIconKey, icon2);
            putValue(Action.NAME, getString(AbstractApplication.getResourceBundle(),
                                           "backup.button"));
            putValue(Action.SHORT_DESCRIPTION,
                     getString(AbstractApplication.getResourceBundle(),
                              "backup.tooltip"));

        }

        public void actionPerformed(ActionEvent e)
        {

            if (!AbstractApplication.HasRight(7))
            {
                showNoRightsWarning();
                return;
            }
            // Thanks to short-circuit evaluation, checkUpdateRunning is called only when
            // UpdateIsRunning returns false; in either case the action ends silently.
            if (project.UpdateIsRunning() || project.checkUpdateRunning())
            {
                return;
            }
            // The second constructor argument is passed as null here.
            BackupDialog backupDialog = new BackupDialog(project, null);
            backupDialog.showDialog();
        }
    }
    //-----------------------------------------------------------------------------

    protected class RemoveDataAction extends AbstractAction
    {

        public RemoveDataAction()
        {
            // Only the custom tiny icon is set, with no standard small icon, so components that
            // read SMALL_ICON show none.
            URL url2 = ClassLoader.getSystemResource(
                    "com/evdevel/ui/images/remove-data.png");
            ImageIcon icon2 = new ImageIcon(url2);
            putValue(tinyIconKey, icon2);
            putValue(Action.NAME, getString(AbstractApplication.getResourceBundle(),
                                           "removedata.menu"));
            putValue(Action.SHORT_DESCRIPTION,
                     getString(AbstractApplication.getResourceBundle(),
                              "removedata.tooltip"));
        }

        public void actionPerformed(ActionEvent e)
        {
            // Both rights, numbered 5 and 4, are required; lacking either shows the warning.
            if (!AbstractApplication.HasRight(5) || !AbstractApplication.HasRight(4))
            {
                showNoRightsWarning();
                return;
            }
            // A running update makes the action end silently, with the same checks and order as
            // BackupAction.
            if (project.UpdateIsRunning() || project.checkUpdateRunning())
                return;
            // When the last recorded failure had connected clients, an error listing them is shown
            // and the removal dialog does not open.
            ProjectOperationFailed failure = project.getLastOperationFailure();
            if ((failure != null) && (failure.GetConnectedClientCount() > 0))
            {
                JOptionPane.showMessageDialog(mainFrame, format(AbstractApplication.getResourceBundle(),
                        "delete.data.failed.prj.in.use", failure.GetConnectedClientsInfo())
                                              , getString(AbstractApplication.getResourceBundle(),
                        "error"), JOptionPane.ERROR_MESSAGE);
                return;

            }

            // Reached only when the rights hold, no update runs and no earlier failure lists
            // connected clients.
            RemoveDataDialog dataRemover = new RemoveDataDialog(project);
            dataRemover.showDialog();
        }
    }

}
