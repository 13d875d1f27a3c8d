/*
 * Defines the Swing actions, mouse and popup listeners and list renderer behind the main window's
 * toolbar, menus and split buttons. Most actions load icons from the system class loader under
 * SMALL_ICON and a "TINY_ICON" key and take labels from the shared resource bundle. In
 * actionPerformed they check rights, feature flags or whether the project is updating or busy, and
 * then hand off to the Project or to window methods. The split-button classes share one first
 * button, one arrow button and one popup menu: the arrow's click opens the menu, mouse exit leaves
 * the pair in its hover state while the menu shows, and the popup listener restores both when the
 * menu closes. A component listener keeps windowBounds in step with the frame while it is in its
 * normal state.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.FeatureFlags;
import com.evdevel.awebrank.imports.ImportOldPrjDialog;
import com.evdevel.awebrank.imports.ImportPrjDialog;
import com.evdevel.awebrank.imports.csv.CsvImporter;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.reports.progress.ProgressReport;
import com.evdevel.project.PauseController;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.PageRankDownload;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.ui.util.ButtonIcons;
import com.evdevel.userlogger.LoggerDialog;
import com.evdevel.util.ConnectionState;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

// The nested listeners, renderer and action classes that drive the main window's buttons,
// menus and toolbar.
// Members used here, declared elsewhere in the class:
// private Rectangle windowBounds
// public Project GetProject()
// private void showSubmittersTab()
// public void ShowHelpTab()
// public void ShowSchedulerTemplate(..., SchedulerDialog dialog)
// public void DisplayAddressBook()
// public void DisplayFtpProfiles()
// public static void DisplayFeatureNotAvailableMessage()
// private ImageIcon getSubmissionIcon()
// private void updateResumeIcons(boolean enabled)
public class UserInterface extends AbstractUserInterface implements IMacOSXHandlersImpl, IContextHelpListener {
  /**
   * Shared bundle that every label, tooltip and confirmation text in these nested classes is
   * looked up in through Messages.get.
   */
  private static final ResourceBundle resourceBundle;
  /**
   * Replaced by a new dialog on every ViewLogAction run; only the most recent one is referenced.
   */
  private LoggerDialog loggerDialog;
  public static final String DIVIDER_HORIZONTAL1_KEY = "Divider.Horizontal1";

  /**
   * One panel and one label are reused for every cell, so each call must set both colours and the
   * text again, or a cell would keep the previous cell's look.
   */
  static class LabelCellRenderer implements ListCellRenderer {
    private final JPanel panel = new JPanel(new BorderLayout());
    private final JLabel label = new JLabel();

    public LabelCellRenderer() {
      super();

      this.panel.add(this.label, BorderLayout.CENTER);
      // Five pixels of empty space on the left and right keep the text off the list's edges.
      this.panel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
    }

    /**
     * Picks the list's selection colours or its normal colours and applies them to both the label
     * and the panel. The cell text comes from value.toString(), so the value must not be null.
     */
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      if (isSelected) {
        Color foreground = list.getSelectionForeground();
        Color background = list.getSelectionBackground();

        this.label.setForeground(foreground);
        this.label.setBackground(background);

        this.panel.setForeground(foreground);
        this.panel.setBackground(background);
      } else {
        Color foreground = list.getForeground();
        Color background = list.getBackground();

        this.label.setForeground(foreground);
        this.label.setBackground(background);

        this.panel.setForeground(foreground);
        this.panel.setBackground(background);
      }

      this.label.setText(value.toString());

      return this.panel;
    }
  }

  /**
   * Restores both buttons of a split button when their popup menu closes. This is needed because
   * PopupButtonMouseAdapter skips its reset on mouse exit while the menu is showing.
   */
  class PopupMenuButtonListener implements PopupMenuListener {
    JButton firstButton;
    JButton secondButton;

    PopupMenuButtonListener(JButton firstButton, JButton secondButton) {
      this.firstButton = firstButton;
      this.secondButton = secondButton;
    }

    /**
     * Cancelling and hiding make the same call that a mouse exit makes, so the pair ends in its
     * resting state however the menu closes.
     */
    public void popupMenuCanceled(PopupMenuEvent e) {
      setButtonHighlight(this.firstButton, true);
      setButtonHighlight(this.secondButton, true);
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
      setButtonHighlight(this.firstButton, true);
      setButtonHighlight(this.secondButton, true);
    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent arg0) {
    }
  }

  /**
   * Hover handling for plain buttons. The component of the event is cast to JButton, so this
   * listener must only be attached to buttons.
   */
  class ButtonHoverListener extends MouseAdapter {
    public void mouseEntered(MouseEvent e) {
      JButton btn = (JButton) e.getComponent();

      // Disabled buttons never enter the hover state, but mouseExited resets them regardless.
      if (btn.isEnabled())
        setButtonHighlight(btn, false);
    }

    public void mouseExited(MouseEvent e) {
      JButton btn = (JButton) e.getComponent();

      setButtonHighlight(btn, true);
    }
  }

  /**
   * Tracks the window's bounds only while the frame is in Frame.NORMAL state, so bounds from a
   * maximized or iconified frame are never recorded.
   */
  class WindowBoundsTracker extends ComponentAdapter {
    public void componentResized(ComponentEvent e) {
      if (mainFrame.getExtendedState() == Frame.NORMAL) {
        // Fills the existing windowBounds rectangle in place, unlike componentMoved, which
        // replaces the reference.
        e.getComponent().getBounds(windowBounds);
      }
    }

    public void componentMoved(ComponentEvent e) {
      if (mainFrame.getExtendedState() == Frame.NORMAL) {
        Rectangle mywindowBounds = new Rectangle();
        e.getComponent().getBounds(mywindowBounds);

        // A move that reports x or y of exactly -4 is ignored, and the previously recorded bounds
        // stay. For example, (-4, 120) is dropped while (0, 120) is kept.
        if (mywindowBounds.x == -4 || mywindowBounds.y == -4) {
          return;
        }

        windowBounds = mywindowBounds;
      }
    }
  }

  /**
   * Opens a blank scheduler template. It loads a 24-pixel-style and a 16x16 icon and uses the S
   * key as mnemonic.
   */
  class SchedulerAction extends AbstractAction {
    public SchedulerAction() {
      super();

      URL url = ClassLoader.getSystemResource("com/evdevel/ui/scheduler.png");
      putValue(AbstractAction.SMALL_ICON, new ImageIcon(url));

      url = ClassLoader.getSystemResource("com/evdevel/ui/scheduler-16x16.png");
      putValue("TINY_ICON", new ImageIcon(url));

      putValue(AbstractAction.NAME, Messages.get(resourceBundle, "new.sch"));
      putValue(AbstractAction.MNEMONIC_KEY, IntegerUtils.valueOf(KeyEvent.VK_S));
    }

    public void actionPerformed(ActionEvent e) {
      // Does nothing while an update runs or the project is busy, so a template cannot be opened
      // mid-operation.
      if (GetProject().UpdateIsRunning() || GetProject().isBusy())
        return;

      ShowSchedulerTemplate(null, null);

    }
  }

  /**
   * Opens the event log viewer. Start times of -1 mean none is given. The no-argument form uses -1
   * for both and the standard title.
   */
  class ViewLogAction extends AbstractAction {
    private long mPrjStartAt;
    private long mMultiStartAt;

    public ViewLogAction() {
      this(-1L, -1L, Messages.get(resourceBundle, "events.viewer.title"));
    }

    public ViewLogAction(long aPrjStartAt, long aMultiStartAt, String aTitle) {
      super();

      this.mPrjStartAt = aPrjStartAt;
      this.mMultiStartAt = aMultiStartAt;

      putValue(AbstractAction.NAME, aTitle);

      // Icons are set only when both start times are -1. Entries built with real start times get
      // just a name and a tooltip.
      if (aPrjStartAt == -1 && aMultiStartAt == -1) {
        URL url = ClassLoader.getSystemResource("com/evdevel/ui/logger24x24.png");
        putValue(AbstractAction.SMALL_ICON, new ImageIcon(url));

        url = ClassLoader.getSystemResource("com/evdevel/ui/logger16x16.png");
        putValue("TINY_ICON", new ImageIcon(url));
      }

      putValue(AbstractAction.SHORT_DESCRIPTION, aTitle);
    }

    public void actionPerformed(ActionEvent e) {
      // Builds a fresh dialog on every run with the current start times and the project's name,
      // then shows it.
      loggerDialog = new LoggerDialog(getMainFrame(), getHelpDialog(), false, mPrjStartAt, mMultiStartAt);
      loggerDialog.SetProjectName(project.getName());
      loggerDialog.Show();
    }
  }

  private class AddressBookAction extends AbstractAction {
    public AddressBookAction() {
      super();

      URL url = ClassLoader.getSystemResource("com/evdevel/ui/addressbook.png");
      putValue(AbstractAction.SMALL_ICON, new ImageIcon(url));

      url = ClassLoader.getSystemResource("com/evdevel/ui/addressbook16.png");
      putValue("TINY_ICON", new ImageIcon(url));

      putValue(AbstractAction.NAME, Messages.get(resourceBundle, "addressbook.button"));
      putValue(AbstractAction.SHORT_DESCRIPTION, Messages.get(resourceBundle, "addressbook.tooltip"));
      putValue(AbstractAction.MNEMONIC_KEY, IntegerUtils.valueOf(KeyEvent.VK_A));
    }

    public void actionPerformed(ActionEvent e) {

      // Without the feature flag, a "not available" message is shown instead of the address book.
      if (!FeatureFlags.isEnabled()) {
        DisplayFeatureNotAvailableMessage();
        return;
      }
      DisplayAddressBook();
    }
  }

  private class FtpBookAction extends AbstractAction {
    public FtpBookAction() {
      super();

      URL url = ClassLoader.getSystemResource("com/evdevel/ui/ftp-book-ftp24x24.png");
      putValue(AbstractAction.SMALL_ICON, new ImageIcon(url));

      url = ClassLoader.getSystemResource("com/evdevel/ui/ftp-book-ftp16x16.png");
      putValue("TINY_ICON", new ImageIcon(url));

      putValue(AbstractAction.NAME, Messages.get(resourceBundle, "ftpbook.button"));
      putValue(AbstractAction.SHORT_DESCRIPTION, Messages.get(resourceBundle, "ftpbook.tooltip"));
    }

    public void actionPerformed(ActionEvent e) {
      // Same gate as the address book: without the flag, only the "not available" message appears.
      if (!FeatureFlags.isEnabled()) {
        DisplayFeatureNotAvailableMessage();
        return;
      }
      DisplayFtpProfiles();
    }
  }

  class OpenProgressAction extends AbstractAction {
    public OpenProgressAction() {
      // The progress report's title is read once, at construction, for both the name and the
      // tooltip.
      putValue(AbstractAction.NAME, ProgressReport.title);
      putValue(AbstractAction.SHORT_DESCRIPTION, ProgressReport.title);
      putValue(AbstractAction.SMALL_ICON, ButtonIcons.progressIcon);
      putValue("TINY_ICON", ButtonIcons.progressIcon);
    }

    public void actionPerformed(ActionEvent e) {
      Project prj;
      prj = GetProject();

      prj.ShowProgress();
    }
  }

  class OpenSubmitterAction extends AbstractAction {
    public OpenSubmitterAction() {
      putValue(AbstractAction.NAME, Messages.get(resourceBundle, "submitter"));
      // The small icon is loaded here, while the tiny icon comes from getSubmissionIcon().
      URL submissionIconUrl = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/submission.png");
      putValue(AbstractAction.SHORT_DESCRIPTION, Messages.get(resourceBundle, "submitter"));
      putValue(AbstractAction.SMALL_ICON, new ImageIcon(submissionIconUrl));
      putValue("TINY_ICON", getSubmissionIcon());
    }

    public void actionPerformed(ActionEvent e) {
      if (FeatureFlags.isEnabled()) {
        showSubmittersTab();
      } else {
        DisplayFeatureNotAvailableMessage();
      }
    }
  }

  /**
   * Mouse handler for a split button's two halves. Entering either half puts both into the hover
   * state, so they look like one control.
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

    public void mouseEntered(MouseEvent e) {
      JButton btn = (JButton) e.getComponent();

      if (btn.isEnabled()) {
        setButtonHighlight(this.firstButton, false);
        setButtonHighlight(this.arrowButton, false);

      }

    }

    public void mouseExited(MouseEvent e) {
      // While the popup is open, leaving the buttons keeps their hover state;
      // PopupMenuButtonListener resets them once the menu closes.
      if (this.popupMenu.isShowing() == false) {
        setButtonHighlight(this.firstButton, true);
        setButtonHighlight(this.arrowButton, true);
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
     * Reacts only to the arrow button. Clicks on the first button reach this listener too but
     * return at once.
     */
    public void actionPerformed(ActionEvent e) {
      JButton b = (JButton) e.getSource();

      if (b != this.arrowButton)
        return;

      setButtonHighlight(this.firstButton, false);
      setButtonHighlight(this.arrowButton, false);
      // Open the menu just below the main button
      this.popupMenu.show(this.firstButton, 0, this.firstButton.getY() + (int) this.firstButton.getSize().getHeight());
    }
  }

  /**
   * Stops data gathering with F8 as accelerator and mnemonic. It starts disabled and nothing in
   * this class enables it.
   */
  class StopAction extends AbstractAction {
    public StopAction() {
      super();

      URL url = ClassLoader.getSystemResource("com/evdevel/ui/Stop.png");
      putValue(AbstractAction.SMALL_ICON, new ImageIcon(url));

      url = ClassLoader.getSystemResource("com/evdevel/ui/Stop16.png");
      putValue("TINY_ICON", new ImageIcon(url));

      putValue(AbstractAction.NAME, Messages.get(resourceBundle, "o.t"));

      putValue(AbstractAction.SHORT_DESCRIPTION, Messages.get(resourceBundle, "o.d"));

      putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
      putValue(AbstractAction.MNEMONIC_KEY, IntegerUtils.valueOf(KeyEvent.VK_F8));

      this.setEnabled(false);
    }

    public void actionPerformed(ActionEvent e) {
      Project prj;
      prj = GetProject();
      prj.StopGathering();
      // The progress report title is refreshed after stopping so it reflects the new project
      // state.
      ProgressReport.refreshTitle();
    }
  }

  /**
   * Opens the help tab on Shift+F1, with H as mnemonic.
   */
  private class HelpAction extends AbstractAction {
    public HelpAction() {
      super();

      putValue(AbstractAction.SMALL_ICON, ButtonIcons.helpIcon);

      putValue("TINY_ICON", ButtonIcons.helpIconSmall);
      putValue(AbstractAction.NAME, Messages.get(resourceBundle, "help.item"));
      putValue(AbstractAction.SHORT_DESCRIPTION, Messages.get(resourceBundle, "help.tooltip"));

      putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F1, InputEvent.SHIFT_DOWN_MASK));
      putValue(AbstractAction.MNEMONIC_KEY, IntegerUtils.valueOf(KeyEvent.VK_H));
    }

    public void actionPerformed(ActionEvent e) {
      ShowHelpTab();
    }
  }

  /**
   * Pauses gathering on F5. Like StopAction, it starts disabled.
   */
  class PauseAction extends AbstractAction {
    public PauseAction() {
      super();

      URL url = ClassLoader.getSystemResource("com/evdevel/ui/Pause.png");
      putValue(AbstractAction.SMALL_ICON, new ImageIcon(url));

      url = ClassLoader.getSystemResource("com/evdevel/ui/Pause16.png");
      putValue("TINY_ICON", new ImageIcon(url));

      putValue(AbstractAction.NAME, Messages.get(resourceBundle, "p.t"));
      putValue(AbstractAction.SHORT_DESCRIPTION, Messages.get(resourceBundle, "p.d"));

      putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
      putValue(AbstractAction.MNEMONIC_KEY, IntegerUtils.valueOf(KeyEvent.VK_F5));

      this.setEnabled(false);
    }

    public void actionPerformed(ActionEvent e) {
      Project prj;
      prj = GetProject();
      prj.PauseGathering();
      // The pause state is read back from the project after the call, so the global pause flag and
      // the resume icons match what the project reports rather than an assumed toggle.
      PauseController.setPaused(prj.IsPaused());
      updateResumeIcons(prj.IsPaused());
    }
  }

  /**
   * A menu entry that starts gathering with a fixed type code. Codes 5, 1, 2, 4 and 0 each get
   * their own label. Any other code is only logged, gets no name, and is still passed on when the
   * action runs.
   */
  class StartCustomAction extends AbstractAction {
    int mType;

    public StartCustomAction(int aType) {
      this.mType = aType;
      // Every entry uses the transparent icon as a spacer, since none has its own picture.
      putValue(AbstractAction.SMALL_ICON, transparentIcon);

      if (this.mType == 5) {
        putValue(AbstractAction.NAME, Messages.get(resourceBundle, "update.all"));
      } else if (this.mType == 1) {
        putValue(AbstractAction.NAME, Messages.get(resourceBundle, "update.oneseq"));
      } else if (this.mType == 2) {
        putValue(AbstractAction.NAME, Messages.get(resourceBundle, "update.oneseallq"));
      } else if (this.mType == 4) {
        putValue(AbstractAction.NAME, Messages.get(resourceBundle, "update.allseselq"));
      } else if (this.mType == 0) {
        putValue(AbstractAction.NAME, Messages.get(resourceBundle, "update.remaining"));
      } else {
        AbstractApplication.log(Level.INFO, "Invalid start action type!");
      }

    }

    public void actionPerformed(ActionEvent e) {
      // The order of checks matters: the access right comes first, then the running or busy check,
      // then the optional PageRank dialog, and gathering starts only after that.
      if (!AbstractApplication.HasRight(6)) {
        showNoAccessMessage();
        return;
      }
      if (GetProject().UpdateIsRunning() || GetProject().isBusy())
        return;
      AbstractApplication.log(Level.FINE, "Update action");
      // The PageRank dialog runs only when the connection is not offline and its feature flag is
      // set. Either condition alone skips it, and gathering still starts.
      if (!ConnectionState.isOffline()) {
        if (FeatureFlags.isPageRankEnabled()) {
          PageRankDownload prDlg = new PageRankDownload(project.GetUIFrame());
          prDlg.ShowDialog();
        }
      }
      GetProject().StartGathering(mType);
    }
  }

  /**
   * Toolbar start button on F4. It runs the same steps as StartCustomAction, but without a rights
   * check and always with type code 0.
   */
  class StartUpdateAction extends AbstractAction {
    public StartUpdateAction() {
      super();

      URL url = ClassLoader.getSystemResource("com/evdevel/ui/Play.png");
      putValue(AbstractAction.SMALL_ICON, new ImageIcon(url));

      url = ClassLoader.getSystemResource("com/evdevel/ui/Play16.png");
      putValue("TINY_ICON", new ImageIcon(url));

      putValue(AbstractAction.NAME, Messages.get(resourceBundle, "s.t"));
      putValue(AbstractAction.SHORT_DESCRIPTION, Messages.get(resourceBundle, "s.d"));

      putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
    }

    public void actionPerformed(ActionEvent e) {
      // Casts the shared project field, while other actions call GetProject(). Both are used for
      // the same project checks here.
      Project aProject = (Project) project;

      if (aProject.UpdateIsRunning() || aProject.isBusy())
        return;
      if (!ConnectionState.isOffline()) {
        if (FeatureFlags.isPageRankEnabled()) {
          PageRankDownload prDlg = new PageRankDownload(project.GetUIFrame());
          prDlg.ShowDialog();
        }
      }
      AbstractApplication.log(Level.FINE, "Update action");
      aProject.StartGathering(0);
    }
  }

  class ResetProjectAction extends AbstractAction {
    public ResetProjectAction() {
      super();

      URL url = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/reset16.png");
      putValue(AbstractAction.SMALL_ICON, new ImageIcon(url));

      url = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/reset24.png");
      putValue("TINY_ICON", new ImageIcon(url));

      putValue(AbstractAction.NAME, Messages.get(resourceBundle, "resprj.button"));
      putValue(AbstractAction.SHORT_DESCRIPTION, Messages.get(resourceBundle, "resprj.tooltip"));
    }

    public void actionPerformed(ActionEvent e) {
      // Both rights 5 and 6 are required. Missing either shows the no-access message.
      if (!AbstractApplication.HasRight(5) || !AbstractApplication.HasRight(6)) {
        showNoAccessMessage();
        return;
      }
      Project aProject = (Project) project;
      if (aProject.UpdateIsRunning() || aProject.isBusy())
        return;

      // Only an explicit yes resets the project; closing the dialog or answering no does nothing.
      if (JOptionPane.showConfirmDialog(getMainFrame(), Messages.get(resourceBundle, "resprj.warning.text"), Messages.get(resourceBundle, "resprj.warning.title"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {

        // A wait cursor is set before the reset and the default cursor after it, because
        // ResetProject runs on the calling thread.
        getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        GetProject().ResetProject();
        getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

      }

    }
  }

  /**
   * Imports an old-format project through ImportOldPrjDialog. It needs rights 3 and 6, and no
   * project update may be running.
   */
  class ImportOldAWRAction extends AbstractAction {
    public ImportOldAWRAction() {
      super();

      URL url = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/import-project.png");
      // Only a tiny icon is set, so this entry shows no icon on a toolbar.
      putValue("TINY_ICON", new ImageIcon(url));

      putValue(AbstractAction.NAME, Messages.get(resourceBundle, "import.old.menu.item"));
      putValue(AbstractAction.SHORT_DESCRIPTION, Messages.get(resourceBundle, "import.old.menu.tooltip"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!AbstractApplication.HasRight(3) || !AbstractApplication.HasRight(6)) {
        showNoAccessMessage();
        return;
      }
      Project aProject = (Project) project;
      if (aProject.UpdateIsRunning() || aProject.isBusy())
        return;
      new ImportOldPrjDialog((Project) project).Show();
    }
  }

  /**
   * Starts a CSV import for the current project. It uses the same rights and busy checks as the
   * old-format import.
   */
  class ImportFromCSVAction extends AbstractAction {
    public ImportFromCSVAction() {
      super();

      URL url = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/import-project.png");
      putValue("TINY_ICON", new ImageIcon(url));

      // The ellipsis is added in code, not in the bundle text, to show that a further dialog
      // follows.
      putValue(AbstractAction.NAME, Messages.get(resourceBundle, "import.from.csv.menu.item") + "...");
      putValue(AbstractAction.SHORT_DESCRIPTION, Messages.get(resourceBundle, "import.project.from.csv.tooltip"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!AbstractApplication.HasRight(3) || !AbstractApplication.HasRight(6)) {
        showNoAccessMessage();
        return;
      }
      Project aProject = (Project) project;
      if (aProject.UpdateIsRunning() || aProject.isBusy())
        return;
      new CsvImporter(GetProject()).start();
    }
  }

  /**
   * Opens the project import dialog. Unlike the other two imports, it checks no rights, only that
   * no update is running and the project is not busy.
   */
  class ImportProjectAction extends AbstractAction {
    public ImportProjectAction() {
      super();

      URL url = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/import-project.png");
      putValue("TINY_ICON", new ImageIcon(url));

      putValue(AbstractAction.NAME, Messages.get(resourceBundle, "import.wpg2.menu.item"));
      putValue(AbstractAction.SHORT_DESCRIPTION, Messages.get(resourceBundle, "import.wpg2.menu.tooltip"));
    }

    public void actionPerformed(ActionEvent e) {
      Project aProject = (Project) project;
      if (aProject.UpdateIsRunning() || aProject.isBusy())
        return;
      new ImportPrjDialog((Project) project).Show();
    }
  }

}
