/*
 * Runs a multi-step wizard in its own frame or modal dialog over an array of WizardPath objects,
 * each a sequence of WizardPage panels. With more than one path it first shows a selector page
 * (step -1) where a combo box picks currentPath; with one path it opens straight on the first
 * active page. Next and Back swap the page panel into contentPanel, skipping inactive pages, and
 * updateHelpState then refreshes the back button, the next/finish label and the help topic.
 * Finishing validates the page, asks the path whether it can finish and runs its finish. An
 * optional context-help panel on the east side can be toggled, its state persisted under
 * storageKey.
 */
package com.evdevel.ui.wizard;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.PleaseWait;
import com.evdevel.ui.SunkenSeparator;
import com.evdevel.ui.contexthelp.ContextHelpPanel;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class StepByStepWizard implements IContextHelpListener {
  private Window window;
  private JFrame parentFrame;
  private String storageKey;
  /**
   * Requested size used for aspect-ratio resizing; -1 means none, and both stay -1 unless the
   * constructor is told to auto-size.
   */
  private int width = -1, height = -1;
  /**
   * Passed to computeSize as keepUserWidth: true keeps the window's current width and derives the
   * height from the ratio of the fields above.
   */
  private boolean keepAspect = true;
  /**
   * Whether the context-help panel is placed when components are built: requires useContextHelp
   * and the boolean stored under storageKey, which defaults to useContextHelp.
   */
  protected boolean contextHelpEnabled;
  private boolean useContextHelp;
  private boolean showIntro = true;
  /**
   * Number of forward steps show2 replays before the window appears; -1 means none.
   */
  private int initialStep = -1;
  /**
   * Index into currentPath's pages of the page on screen; -1 is the path selector page shown
   * before any page of a multi-path wizard.
   */
  protected int currentStep = -1;
  private JButton backButton;
  protected JButton nextButton;
  private JButton cancelButton;
  private JPanel contentPanel;
  private JPanel buttonPanel;
  private JPanel mainPanel;
  private JPanel rootPanel;
  private JPanel selectionPanel;
  private JComboBox pageSelector;
  protected WizardPath currentPath;
  private JLabel descriptionLabel;
  protected WizardPath[] paths;
  private JLabel titleLabel;
  private JLabel iconLabel;
  private String selectorLabelText;
  private HelpDialog helpDialog;
  private JButton helpButton;
  private JButton dynamicHelpButton = new JButton(new ImageIcon(
      ClassLoader.getSystemResource("com/evdevel/ui/help16.png")));
  private ContextHelpPanel contextHelpPanel;
  /**
   * Tracks whether the context-help panel is currently in the layout; written to storage under
   * storageKey on every show or hide.
   */
  private boolean contextHelpShown;

  public StepByStepWizard(WizardPath[] paths, String selectorLabelText, int width, int height, JFrame parentFrame, String title,
      HelpDialog helpDlg, boolean isFrame, boolean useContextHelp, String storageKey) {
    this(paths, selectorLabelText, width, height, parentFrame, title, helpDlg, isFrame, useContextHelp, true, storageKey);
  }

  public StepByStepWizard(WizardPath[] paths, String selectorLabelText, int width, int height, JFrame parentFrame, String title,
      HelpDialog helpDlg, boolean isFrame, boolean useContextHelp, boolean useAutoSize, String storageKey) {
    this.parentFrame = parentFrame;
    this.storageKey = storageKey;
    this.useContextHelp = useContextHelp;
    this.contextHelpEnabled = useContextHelp && AbstractApplication.GetApplicationStorage().getBoolean(this.storageKey, useContextHelp);
    this.contextHelpShown = this.contextHelpEnabled;
    // a frame, or a modal dialog owned by parentFrame
    if (isFrame) window = new JFrame(title);
    else window = new EscapeDialog(parentFrame, title, true);
    window.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent we) {
        onClose();
      }
    });
    this.paths = paths;
    // Each path receives a back-reference to this wizard before anything else is built.
    for (int index = 0; index < this.paths.length; index++) { this.paths[index].setWizard(this); }
    this.selectorLabelText = selectorLabelText;
    this.helpDialog = helpDlg;
    // Fields are copied before the 200-pixel widening below, so the stored ratio refers to the
    // size without the help panel.
    if (useAutoSize) { this.width = width; this.height = height; }
    // Only the local parameter grows: with 600x400 and help enabled the window becomes 800x400
    // while the fields keep 600x400.
    if (contextHelpEnabled) width += 200;
    if (this.useContextHelp) contextHelpPanel = new ContextHelpPanel(this, false);
    window.setSize(width, height);
    // With auto-size, applyStoredSize rescales from the current width: the 800-wide window above
    // becomes 800 by 800*400/600 = 533, then is centred on parentFrame.
    if (useAutoSize) applyStoredSize();
    else window.setLocationRelativeTo(parentFrame);
  }

  /**
   * Stores the requested size and mode, then resizes only when both dimensions are set; the window
   * is re-centred on parentFrame either way.
   */
  private void applySize(int width, int height, boolean keepAspect) {
    this.height = height; this.width = width; this.keepAspect = keepAspect;
    int[] size = computeSize(window.getWidth(), window.getHeight(), this.width, this.height, this.keepAspect);
    if (this.width != -1 && this.height != -1) window.setSize(size[0], size[1]);
    window.setLocationRelativeTo(parentFrame);
  }

  private void applyStoredSize() {
    if (height != -1 && width != -1) applySize(width, height, keepAspect);
  }

  /**
   * Builds the components, moves to the initial step and shows the wizard window
   * (for a modal dialog the call blocks until the dialog closes).
   */
  public void show2() throws Exception {
    if (this.paths == null || paths.length == 0) throw new Exception("StartComponents null or length 0");
    initComponents();
    updateHelpState();
    rootPanel.revalidate();
    // Each replayed call is a normal Next: for a multi-path wizard the first one leaves the
    // selector for the first path, and an invalid page shows its error dialog instead of
    // advancing.
    if (initialStep != -1) { for (int index = 0; index < initialStep; index++) { goToNextStep(); } }
    window.setVisible(true);
  }

  /**
   * Usable only after show2, since the buttons are created in initComponents.
   */
  public void setButtonsEnabled(boolean enabled) { nextButton.setEnabled(enabled); backButton.setEnabled(enabled); }

  public Window getWindow() { return window; }

  /**
   * Gives pages a fresh listener that behaves like pressing the next/finish button.
   */
  public ActionListener getNextAction() { return new NextAction(); }

  /**
   * Advances until goToNextStep refuses, either at the last active page or at a page whose input
   * is invalid; only in the first case does the wizard finish.
   */
  protected final void finish() {
    while (goToNextStep()) { ; } // go to last
    if (currentStep == this.findLastVisibleStep()) { finishWizard(); }
  }

  /**
   * Searches backward for the highest active page index, treating null entries as inactive; -1 if
   * there is none.
   */
  private int findLastVisibleStep() {
    WizardPage[] pages = this.currentPath.getPages();
    for (int index = pages.length - 1; index >= 0; index--) { if (pages[index] != null && pages[index].isActive()) return index; }
    return -1;
  }

  private void finishWizard() {
    // The last page is validated here because goToNextStep only validates the page it is leaving.
    if (!currentPath.getPages()[currentStep].isInputValid()) {
      JOptionPane.showMessageDialog(window, currentPath.getPages()[currentStep].getErrorMessage(), currentPath.getPages()[currentStep].getErrorTitle(),
          currentPath.getPages()[currentStep].getErrorMessageType());
    } else {
      if (currentPath.canFinish()) {
        // With a visible parent the path's finish runs on a background task behind a wait dialog;
        // otherwise it runs on the calling thread before the window hides.
        if (parentFrame != null && parentFrame.isVisible()) {
          // The wait dialog gets the wizard as its dialog owner when that is a JDialog, else null.
          final PleaseWait waitDialog = new PleaseWait(window instanceof JDialog ? (JDialog) window : null, AbstractUserInterface
              .getMainFrame(), Messages.getString(AbstractApplication.GetResourceBundle(), "reg.send.wait"), false);
          new BackgroundTask() {
            public void run() {
              // The task waits 200 ms before calling finish; an interrupt only cuts the wait
              // short.
              try { Thread.sleep(200); }
              catch (InterruptedException interruptedException) { ; }
              // Exceptions from finish are logged at INFO, and the finally block closes the wait
              // dialog on the Swing event thread whether or not finish succeeded.
              try { StepByStepWizard.this.currentPath.finish(); }
              catch (Exception e) { AbstractApplication.log(Level.INFO, "Failed to finish step by step wizard", e); }
              finally { SwingUtilities.invokeLater(new Runnable() { public void run() { waitDialog.finish(false); } }); }
            }
          }.start();
          window.setVisible(false);
          waitDialog.showDirectly();
        } else {
          currentPath.finish();
          window.setVisible(false);
        }
      } else {
        JOptionPane.showMessageDialog(window, currentPath.getFinishErrorMessage(), currentPath.getFinishErrorTitle(), currentPath.getFinishErrorMessageType());
      }
    }
  }

  protected boolean goToNextStep() {
    // Once on or past the last active page there is nothing to advance to; with no active pages
    // the -1 result also keeps the selector from advancing.
    if (currentStep >= findLastVisibleStep()) return false;
    // Validation applies only when leaving a real, active page, so leaving the selector page (-1)
    // is never blocked.
    if (currentStep > -1 && currentPath.getPages()[currentStep].isActive() && !currentPath.getPages()[currentStep].isInputValid()) {
      JOptionPane.showMessageDialog(window, currentPath.getPages()[currentStep].getErrorMessage(), currentPath.getPages()[currentStep].getErrorTitle(),
          currentPath.getPages()[currentStep].getErrorMessageType());
      return false;
    }
    // The header panel is added once, when leaving the selector page of a multi-path wizard;
    // getHeaderPanel clears showIntro.
    if (currentStep == -1 && showIntro) {
      mainPanel.add(getHeaderPanel(), BorderLayout.NORTH);
      mainPanel.revalidate();
    }
    currentStep++;
    if (currentStep >= currentPath.getPages().length) return true;
    contentPanel.removeAll();
    WizardPage page = currentPath.getPages()[currentStep];
    // Inactive pages are skipped by recursing; this ends because an active page lies ahead and the
    // guard at the top stops at the last one.
    if (!page.isActive()) { return goToNextStep(); }
    contentPanel.add(page.getPanel(), BorderLayout.CENTER);
    titleLabel.setText(toHtml(currentPath.getPages()[currentStep].getTitle(), false));
    // contextHelpPanel exists whenever useContextHelp was set, even while hidden, so its text
    // follows the page either way.
    if (contextHelpPanel != null) { contextHelpPanel.SetReportContextHelp(page.getContextHelp()); }
    this.rootPanel.updateUI();
    updateHelpState();
    return true;
  }

  /**
   * Wraps text in an HTML paragraph with inline colours for body and bold text; the text is
   * inserted as is, so markup inside it is rendered. For example toHtml("Done", true) ends in
   * "<p><b>Done</b></p></html>".
   */
  public static String toHtml(String text, boolean bold) {
    String xhtml = "<html><head><style>body {color:#254EA0} b {color:#FD4A03}</style></head><p>";
    if (bold) { xhtml += "<b>" + text + "</b>"; }
    else xhtml += text;
    return xhtml + "</p></html>";
  }

  /**
   * Subclass hook that places the back button; getButtonPanel calls it before addNextButton.
   */
  protected void addBackButton(JPanel panel) { panel.add(backButton); }

  /**
   * Returns the panel it was given so getButtonPanel keeps adding the spacer and cancel button to
   * the same row.
   */
  protected JPanel addNextButton(JPanel panel) { panel.add(nextButton); return panel; }

  protected void updateNextButtonText() {
    // Compares against the last active page, so a trailing inactive page does not leave the button
    // on "next".
    if (currentStep == findLastVisibleStep()) {
      nextButton.setText(Messages.getString(AbstractApplication.GetResourceBundle(), "finish"));
    } else nextButton.setText(Messages.getString(AbstractApplication.GetResourceBundle(), "button.next"));
  }

  private void initComponents() {
    helpButton = new JButton(Messages.getString(AbstractApplication.GetResourceBundle(), "button.help"));
    helpButton.setFocusable(false);
    backButton = new JButton(Messages.getString(AbstractApplication.GetResourceBundle(), "button.back"));
    nextButton = new JButton(Messages.getString(AbstractApplication.GetResourceBundle(), "button.next"));
    nextButton.addActionListener(new NextAction());
    cancelButton = new JButton(Messages.getString(AbstractApplication.GetResourceBundle(), "button.cancel"));
    backButton.addActionListener(new PreviousAction());
    // Cancel hides the window and cancels the current path; if the application then has no
    // projects it shows an error and exits the whole application with status 0.
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        window.setVisible(false);
        onClose();
        ArrayList _css = AbstractApplication.GetApplicationStorage().getProjects();
        if (_css == null || _css.size() == 0) {
          JOptionPane.showMessageDialog(com.evdevel.ui.AbstractUserInterface.getMainFrame(), Messages.getString(AbstractApplication
              .GetResourceBundle(), "noprojects"), Messages.getString(AbstractApplication.GetResourceBundle(), "error"), JOptionPane.ERROR_MESSAGE);
          AbstractApplication.Exit(0);
        }
      }
    });
    // bottom panel, built anew for the new buttons
    buttonPanel = null;
    buttonPanel = getButtonPanel();
    // content panel
    contentPanel = new JPanel(new BorderLayout());
    // main panel
    mainPanel = new JPanel();
    mainPanel.setLayout(new BorderLayout());
    mainPanel.add(buttonPanel, BorderLayout.SOUTH);
    mainPanel.add(contentPanel, BorderLayout.CENTER);
    // At start the panel is placed only if help was enabled in storage; otherwise showContextHelp
    // adds it later.
    if (contextHelpEnabled) mainPanel.add(contextHelpPanel, BorderLayout.EAST);
    // rootPanel is the window's content pane, cast to JPanel, whichever window type was built.
    if (window instanceof JDialog) rootPanel = ((JPanel) ((JDialog) window).getContentPane());
    if (window instanceof JFrame) rootPanel = ((JPanel) ((JFrame) window).getContentPane());
    rootPanel.setLayout(new BorderLayout());
    // set page selector
    pageSelector = new JComboBox();
    for (int index = 0; index < paths.length; index++) { pageSelector.addItem(paths[index].getName()); }
    pageSelector.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent event) {
        // Selector index i maps to paths[i] because items were added in array order.
        StepByStepWizard.this.currentPath = StepByStepWizard.this.paths[StepByStepWizard.this.pageSelector.getSelectedIndex()];
        StepByStepWizard.this.descriptionLabel
            .setText(toHtml(StepByStepWizard.this.currentPath.getDescription(), false));
      }
    });
    pageSelector.setSelectedIndex(0);
    // currentPath is also set directly, so it names paths[0] before any selection event.
    currentPath = paths[0];
    descriptionLabel = new JLabel();
    // A single path skips the selector: the first active page is shown at once and the header is
    // added now, which clears showIntro so goToNextStep will not add a second header.
    if (paths.length == 1) {
      currentStep = findFirstVisibleStep();
      // No constraint is given, so BorderLayout places the panel in the centre.
      contentPanel.add(currentPath.getPages()[currentStep].getPanel());
      mainPanel.add(getHeaderPanel(), BorderLayout.NORTH);
      mainPanel.revalidate();
      WizardPage page = currentPath.getPages()[currentStep];
      titleLabel.setText(toHtml(page.getTitle(), false));
      if (contextHelpPanel != null) { contextHelpPanel.SetReportContextHelp(page.getContextHelp()); }
    } else contentPanel.add(getSelectionPanel());
    rootPanel.add(mainPanel, BorderLayout.CENTER);
    rootPanel.updateUI();
  }

  /**
   * Returns the first active page index, or 0 when no page is active.
   */
  private int findFirstVisibleStep() {
    for (int index = 0; index < currentPath.getPages().length; index++) { if (currentPath.getPages()[index].isActive()) return index; }
    return 0;
  }

  /**
   * Shared by the window-closing listener and the cancel button; it cancels whichever path is
   * current.
   */
  private void onClose() { if (currentPath != null) currentPath.cancel(); }

  private JPanel getButtonPanel() {
    if (buttonPanel != null) return buttonPanel;
    JPanel panel = new JPanel(new BorderLayout());
    JPanel leftIndent = new JPanel(new FlowLayout());
    JPanel rightIndent = new JPanel(new FlowLayout());
    if (DisplayUtil.needsButtonPanelPadding()) {
      panel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
      rightIndent.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
    }
    // leftIndent collects back, next, a 5-pixel spacer and cancel and ends up on the east side;
    // rightIndent holds the help buttons and goes west.
    addBackButton(leftIndent);
    JPanel tmp = addNextButton(leftIndent);
    tmp.add(Box.createRigidArea(new Dimension(5, 1))); // add some spacing
    tmp.add(cancelButton);
    panel.add(tmp, BorderLayout.EAST);
    rightIndent.add(helpButton);
    if (useContextHelp) {
      // The F1 key and the dynamic help button both call showContextHelp.
      registerHelpKey();
      dynamicHelpButton.setToolTipText(Messages.getString(AbstractApplication.GetResourceBundle(), "dynamic.help"));
      rightIndent.add(dynamicHelpButton);
      Insets insets = dynamicHelpButton.getMargin();
      // Narrows the icon button: one pixel less at top and bottom, 2 pixels on each side.
      dynamicHelpButton.setMargin(new Insets(insets.top - 1, 2, insets.bottom - 1, 2));
      dynamicHelpButton.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent ave) { showContextHelp(); } });
    }
    buttonPanel = new JPanel(new BorderLayout());
    buttonPanel.add(panel, BorderLayout.EAST);
    buttonPanel.add(rightIndent, BorderLayout.WEST);
    buttonPanel.add(new SunkenSeparator(), BorderLayout.NORTH);
    return buttonPanel;
  }

  private JPanel getSelectionPanel() {
    // Built once and reused whenever Back returns to step -1.
    if (selectionPanel != null) return selectionPanel;
    selectionPanel = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0; gbc.gridy = 0; gbc.anchor = GridBagConstraints.CENTER; gbc.fill = GridBagConstraints.NONE;
    JLabel label = new JLabel(selectorLabelText);
    JPanel pagePanel = new JPanel(new FlowLayout());
    pagePanel.add(label);
    pagePanel.add(pageSelector);
    gbc.fill = GridBagConstraints.HORIZONTAL;
    selectionPanel.add(pagePanel, gbc);
    gbc.gridy = 1;
    selectionPanel.add(descriptionLabel, gbc);
    // Shows the description of currentPath at build time; later changes come from the selector's
    // listener.
    descriptionLabel.setText(toHtml(currentPath.getDescription(), false));
    return selectionPanel;
  }

  private void updateHelpState() {
    // With several paths back stays enabled on the first active page so the user can return to the
    // selector; with one path it needs a step beyond the first active page. Example with first
    // active page 0: multi-path step 0 enabled, single-path step 0 disabled, step 1 enabled.
    if (paths.length > 1) {
      backButton.setEnabled(currentStep >= findFirstVisibleStep());
    } else backButton.setEnabled(currentStep >= 1 + findFirstVisibleStep());
    updateNextButtonText();
    // While back is disabled (selector page, or first page of a single path) the help topic is the
    // path's, otherwise the current page's. Any exception, including from a null help dialog, is
    // only logged.
    if (!backButton.isEnabled()) {
      try { helpDialog.setCurrentTopic(currentPath.getHelpId()); helpDialog.enableButtonHelp(currentPath.getHelpId(), helpButton); }
      catch (Exception ex) { AbstractApplication.log(Level.INFO, "Could not set help id", ex); }
    } else {
      try {
        helpDialog.setCurrentTopic(currentPath.getPages()[currentStep].getHelpId());
        helpDialog.enableButtonHelp(currentPath.getPages()[currentStep].getHelpId(), helpButton);
      } catch (Exception ex) { AbstractApplication.log(Level.INFO, "Could not set help id", ex); }
    }
  }

  private JPanel getHeaderPanel() {
    // Clears showIntro on every call, so goToNextStep adds a header at most once.
    showIntro = false;
    // Labels are created once and kept, but each call wraps them in a new header panel.
    if (titleLabel == null) {
      titleLabel = new JLabel();
      titleLabel.setHorizontalAlignment(SwingConstants.LEFT);
      titleLabel.setVerticalAlignment(SwingConstants.CENTER);
      titleLabel.setBackground(Color.WHITE);
      titleLabel.setOpaque(true);
      titleLabel.setBorder(BorderFactory.createEmptyBorder(5, 20, 5, 0));
    }
    if (iconLabel == null) { iconLabel = new JLabel(); }
    JPanel panel = new JPanel(new BorderLayout());
    if (currentPath.getIconPath() != null) {
      // The icon is looked up on the system class path; if it is not found the label is still
      // placed, without an icon.
      URL url = ClassLoader.getSystemResource(currentPath.getIconPath());
      if (url != null) { iconLabel.setIcon(new ImageIcon(url)); }
      panel.add(iconLabel, BorderLayout.EAST);
    }
    panel.add(titleLabel, BorderLayout.CENTER);
    panel.add(new SunkenSeparator(), BorderLayout.SOUTH);
    return panel;
  }

  public void updateIcon() {
    // Only a frame takes over the main frame's icon, and nothing happens while no main frame
    // exists.
    if (window instanceof JFrame) {
      JFrame mainFrame = AbstractUserInterface.getMainFrame();
      if (mainFrame == null) return;
      ((JFrame) window).setIconImage(mainFrame.getIconImage());
    }
  }

  class PreviousAction extends AbstractAction {
    public void actionPerformed(ActionEvent e) {
      // No lower bound is checked; the back button's enabled state set in updateHelpState keeps
      // the step at -1 or above. Input is not validated when going back.
      currentStep--;
      contentPanel.removeAll();
      if (currentStep == -1) contentPanel.add(getSelectionPanel());
      else {
        WizardPage page = currentPath.getPages()[currentStep];
        // Inactive pages are skipped by recursing with a null event until an active page or the
        // selector is reached.
        if (!page.isActive()) { actionPerformed(null); return; }
        contentPanel.add(page.getPanel(), BorderLayout.CENTER);
        WizardPage p = currentPath.getPages()[currentStep];
        titleLabel.setText(toHtml(p.getTitle(), false));
        if (contextHelpPanel != null) { contextHelpPanel.SetReportContextHelp(p.getContextHelp()); }
      }
      rootPanel.updateUI();
      updateHelpState();
    }
  }

  class NextAction extends AbstractAction {
    public void actionPerformed(ActionEvent e) {
      // The button label is the state: when it reads the localized finish text set by
      // updateNextButtonText, the action finishes instead of advancing.
      if (nextButton.getText().equals(Messages.getString(AbstractApplication.GetResourceBundle(), "finish"))) { finish(); return; }
      goToNextStep();
    }
  }

  public WizardPath[] getPaths() { return paths; }

  public void addWindowListener(WindowListener listener) {
    if (window != null) window.addWindowListener(listener);
  }

  /**
   * Takes effect only when set before show2.
   */
  public void setInitialStep(int initialStep) { this.initialStep = initialStep; }

  /**
   * Null when the wizard is a dialog.
   */
  public JFrame getFrame() {
    if (window instanceof JFrame) { return (JFrame) window; }
    return null;
  }

  public void HideContextHelp() {
    // Removes the panel, shrinks by the 200 pixels showContextHelp adds and persists false;
    // applyStoredSize then rescales when a size is stored.
    mainPanel.remove(contextHelpPanel);
    window.setSize(window.getWidth() - 200, window.getHeight());
    contextHelpShown = false;
    if (storageKey != null) { AbstractApplication.GetApplicationStorage().setBoolean(storageKey, contextHelpShown); }
    applyStoredSize();
    refreshWindow();
  }

  public void showContextHelp() {
    // Acts only when the panel is not already in mainPanel, so repeated F1 presses do not widen
    // the window again; the panel is created on demand.
    if (contextHelpPanel == null || contextHelpPanel.getParent() == null || !mainPanel.equals(contextHelpPanel.getParent())) {
      if (contextHelpPanel == null) { contextHelpPanel = new ContextHelpPanel(this, false); }
      mainPanel.add(contextHelpPanel, BorderLayout.EAST);
      window.setSize(window.getWidth() + 200, window.getHeight());
      contextHelpShown = true;
      if (storageKey != null) { AbstractApplication.GetApplicationStorage().setBoolean(storageKey, contextHelpShown); }
      applyStoredSize();
      refreshWindow();
    }
  }

  private void refreshWindow() {
    // Where DisplayUtil reports that in-place revalidation does not work, the window is hidden and
    // shown again to re-lay it out.
    if (!DisplayUtil.canRevalidateInPlace()) { if (window != null) { window.setVisible(false); window.setVisible(true); } }
    else rootPanel.revalidate();
  }

  /**
   * Keeps one current dimension and scales the other by the specified ratio with integer division.
   * Example: current 800x500, specified 600x400: keepUserWidth true gives 800x533, false gives
   * 750x500. A zero divisor dimension throws ArithmeticException.
   */
  private int[] computeSize(int currentWidth, int currentHeight, int specifiedWidth, int specifiedHeight, boolean keepUserWidth) {
    int[] size = new int[2];
    if (keepUserWidth) { size[0] = currentWidth; size[1] = (currentWidth * specifiedHeight / specifiedWidth); }
    else { size[1] = currentHeight; size[0] = (currentHeight * specifiedWidth / specifiedHeight); }
    return size;
  }

  private void registerHelpKey() {
    // Binds F1 on the window's root pane so it works wherever focus is inside the window; the two
    // branches differ only in the cast.
    if (window instanceof JDialog) {
      ((JDialog) window).getRootPane().registerKeyboardAction(new ActionListener() {
        public void actionPerformed(ActionEvent arg0) { showContextHelp(); }
      }, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    } else if (window instanceof JFrame) {
      ((JFrame) window).getRootPane().registerKeyboardAction(new ActionListener() {
        public void actionPerformed(ActionEvent arg0) { showContextHelp(); }
      }, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }
  }
}
