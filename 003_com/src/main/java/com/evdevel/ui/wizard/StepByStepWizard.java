/*
 * Runs a wizard window, a dialog or a separate frame, that first lets the user pick one of several
 * WizardPage objects in a combo box and then walks through that page's WizardStep array with Back,
 * Next/Finish and Cancel buttons. Navigation state is the chosen page in currentStep plus
 * currentIndex into its steps, where -1 means the chooser is showing. Steps whose isLastPage() is
 * false are skipped in both directions, and a lone page skips the chooser. The constructor only
 * sizes the window and links each page to the wizard; showWizard must then build the panels and
 * buttons and show the window. An optional context help panel docked on the east widens the window
 * by 200 pixels, and its visibility is stored under the settings key so the next wizard built with
 * that key starts the same way.
 */
package com.evdevel.ui.wizard;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.PleaseWait;
import com.evdevel.ui.SunkenSeparator;
import com.evdevel.ui.contexthelp.ContextHelpPanel;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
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
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.java.balloontip.BalloonTip;

public class StepByStepWizard implements IContextHelpListener {
    /**
     * Either a JFrame or an EscapeDialog, chosen by separateFrame; several methods branch on
     * instanceof to reach its root or content pane.
     */
    private Window window;
    private JFrame parentFrame;
    /**
     * Key under which the help visibility is read in the constructor and written by
     * showContextHelp and HideContextHelp; a null key skips the writes.
     */
    private String storageKey;

    /**
     * Delegates with initSize true, so the given size is also recorded as the aspect reference and
     * the window is resized and centered through applyInitialSize.
     */
    public StepByStepWizard(WizardPage[] startComponents, String title,
            int width, int height, JFrame parent, String menuTitle,
            HelpDialog helpTopics, boolean separateFrame, boolean helpAllowed,
            String settingsKey) {
        this(startComponents, title, width, height, parent, menuTitle,
                helpTopics, separateFrame, helpAllowed, true, settingsKey);
    }

    public StepByStepWizard(WizardPage[] startComponents, String title,
            int width, int height, JFrame parent, String menuTitle,
            HelpDialog helpTopics, boolean separateFrame, boolean helpAllowed,
            boolean initSize, String settingsKey) {
        parentFrame = parent;
        this.storageKey = settingsKey;
        contextHelpAllowed = helpAllowed;
        // Help starts open only when it is allowed and the stored flag, which defaults to
        // helpAllowed, is true.
        helpEnabled = helpAllowed
                && AbstractApplication.GetApplicationStorage().getBoolean(
                        this.storageKey, helpAllowed);
        helpShown = helpEnabled;
        if (separateFrame) {
            window = new JFrame(menuTitle);
        } else {
            window = new EscapeDialog(parent, menuTitle, true);
        }
        // Closing the window through its frame control runs the same page cleanup as Cancel.
        window.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent ev) {
                cleanupCurrentStep();
            }
        });
        steps = startComponents;
        // Each page gets its back reference here; a null array already fails at this loop with a
        // NullPointerException.
        for (int i = 0; i < steps.length; i++) {
            steps[i].setWizard(this);
        }
        chooserTitle = title;
        helpDialog = helpTopics;
        // The size is recorded before the help widening below, so it describes the window without
        // the help panel and serves as the aspect reference for computeSize.
        if (initSize) {
            initialWidth = width;
            initialHeight = height;
        }
        if (helpEnabled) {
            // Room for the help panel that buildButtons docks on the east; showContextHelp and
            // HideContextHelp later add or remove the same 200 pixels.
            width = width + 200;
        }
        if (contextHelpAllowed) {
            // Created whenever help is allowed, even if it starts hidden, so showContextHelp can
            // dock it without building a new one.
            contextHelpPanel = new ContextHelpPanel(this, false);
        }
        window.setSize(width, height);
        // With a recorded size, applyInitialSize keeps the current width and rescales the height.
        // Example: 600 by 400 with help enabled becomes 800 by 400 above, then 800 by 800*400/600
        // = 533.
        if (initSize) {
            applyInitialSize();
        } else {
            window.setLocationRelativeTo(parent);
        }
    }

    /**
     * Records the reference size and aspect mode, resizes only when neither reference value is the
     * -1 marker, and re-centers on the parent frame in every case.
     */
    private void applySize(int width, int minHeight, boolean realWidth) {
        initialHeight = minHeight;
        initialWidth = width;
        keepAspect = realWidth;
        int[] result = computeSize(window.getWidth(), window.getHeight(), initialWidth, initialHeight, keepAspect);
        if (initialWidth != -1 && initialHeight != -1)
            window.setSize(result[0], result[1]);
        window.setLocationRelativeTo(parentFrame);
    }

    /**
     * -1 marks that no reference size was recorded, which holds when the constructor gets initSize
     * false; applyInitialSize then does nothing.
     */
    private int initialWidth = -1;
    private int initialHeight = -1;
    /**
     * Only ever reassigned to its own value through applyInitialSize, so computeSize always keeps
     * the width and derives the height.
     */
    private boolean keepAspect = true;

    private void applyInitialSize() {
        if (initialHeight == -1 || initialWidth == -1) {
            return;
        }
        applySize(initialWidth, initialHeight, keepAspect);
    }

    /**
     * The order matters: buttons and panels must exist before updateNavigation touches them, and
     * any advance count is replayed before the window becomes visible.
     */
    public void showWizard() throws Exception {

        if (steps == null || steps.length == 0) {
            throw new Exception("StartComponents null or length 0");
        }

        buildButtons();
        updateNavigation();

        contentPane.revalidate();
        // Each replayed advance goes through the normal completion checks; once one returns false,
        // the remaining iterations also return false.
        if (advanceCount != -1) {
            for (int i = 0; i < advanceCount; i++) {
                advanceStep();
            }
        }
        window.setVisible(true);

    }

    /**
     * Toggles only Next and Back; both exist only after showWizard has built them.
     */
    public void setButtonsEnabled(boolean enabled) {
        nextButton.setEnabled(enabled);
        backButton.setEnabled(enabled);
    }

    public Window getWindow() {
        return window;
    }

    /**
     * Chooses between finishing and advancing by the button's current text, which
     * updateNextButtonText set from getFinishLabel, so both must give the same label for the
     * current page.
     */
    class NextAction extends AbstractAction {
        public void actionPerformed(ActionEvent vEvent) {
            if (nextButton.getText().equals(getFinishLabel())) {
                finishIfDone();
            } else {
                advanceStep();
            }
        }
    }

    public ActionListener getNextListener() {
        return new NextAction();
    }

    /**
     * Advances as far as possible, stopping at the last shown step or at an incomplete last
     * page. The wizard finishes only when it ends up on the highest-indexed step whose
     * isLastPage() is true.
     */
    protected final void finishIfDone() {
        // Each call either moves forward or returns false, and it returns false at the last
        // qualifying step or on an incomplete one, so the loop ends.
        while (advanceStep()) {
        }

        if (currentIndex == findLastActiveStep()) {
            finishWizard();
        }
    }

    /**
     * Returns -1 when no step qualifies.
     */
    private int findLastActiveStep() {
        // getSteps() is re-read on each test, so the result reflects the page chosen at call time.
        for (int i = currentStep.getSteps().length - 1; i >= 0; i--) {
            if (currentStep.getSteps()[i] != null
                    && currentStep.getSteps()[i].isLastPage()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Every button, both help buttons included, stays blocked while finishing, so no further click
     * can navigate or start another finish.
     */
    private void disableButtons() {
        nextButton.setEnabled(false);
        backButton.setEnabled(false);
        helpButton.setEnabled(false);
        contextHelpButton.setEnabled(false);
        cancelButton.setEnabled(false);
    }

    private void finishWizard() {
        // An incomplete step keeps the wizard open and shows that step's own message, title and
        // message type.
        if (!currentStep.getSteps()[currentIndex].isCompleted()) {
            JOptionPane.showMessageDialog(window,
                    currentStep.getSteps()[currentIndex].getMessage(),
                    currentStep.getSteps()[currentIndex].getMessageTitle(),
                    currentStep.getSteps()[currentIndex].getMessageType());
            return;
        } else {
            // The page's isBackEnabled() decides whether finishing happens at all; when it is
            // false, only a message dialog appears.
            if (currentStep.isBackEnabled()) {
                disableButtons();
                // With a visible parent frame, the finishing work runs on a GroupThread so the
                // event thread stays free to hide the wizard and show the wait dialog.
                if (parentFrame != null && parentFrame.isVisible()) {
                    final PleaseWait ak = new PleaseWait(
                            (window instanceof JDialog) ? (JDialog) window
                                    : null,
                            AbstractUserInterface.getMainFrame(),
                            LocalizedStrings.getString(AbstractApplication
                                    .getResourceBundle(), "reg.send.wait"),
                            false);
                    new GroupThread() {
                        public void run() {
                            try {
                                // The pause lets the event thread hide the wizard and open the
                                // wait dialog before the work starts; an interrupt only shortens
                                // it.
                                Thread.sleep(200);
                            } catch (InterruptedException e5) {
                            }

                            try {
                                // The result is ignored, so the call matters only for what it
                                // does; a failure is printed and logged and the wizard stays
                                // hidden.
                                currentStep.isFinishEnabled();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                AbstractApplication.log(Level.INFO,
                                        "Failed to finish step by step wizard",
                                        ex);
                            } finally {
                                // Swing components must be touched on the event thread, hence
                                // invokeLater; being in finally, the wait dialog closes after
                                // success and after failure alike.
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        ak.closeDialog(false);
                                    }
                                });
                            }
                        }
                    }.start();
                    // Hidden before showHidingParent, so the wait dialog is what the user sees
                    // during the work.
                    window.setVisible(false);
                    ak.showHidingParent();
                } else {
                    // Runs on the calling thread; an exception here leaves finishWizard before the
                    // window is hidden, though the buttons are already disabled.
                    currentStep.isFinishEnabled();
                    disableButtons();
                    window.setVisible(false);
                }
            } else {
                // getHelpTopic, getName and getPageIndex fill the message, title and message type
                // arguments.
                JOptionPane.showMessageDialog(window, currentStep
                        .getHelpTopic(), currentStep.getName(), currentStep
                        .getPageIndex());
            }
        }
    }

    /**
     * Returns true after moving and false when already at the last qualifying step or when the
     * current qualifying step is incomplete. Example with steps A, B, C where only B's
     * isLastPage() is false: from -1, the first call shows A; the second reaches B, skips it by
     * recursing and shows C; the third returns false because 2 equals findLastActiveStep().
     */
    protected boolean advanceStep() {

        // Balloon tips sit in the window's popup layer rather than in the step panel, so clearing
        // the step panel would leave them on screen.
        hideBalloonTips();

        if (currentIndex >= findLastActiveStep()) {
            return false;
        }

        // Only a qualifying step is checked for completion; skipped steps met during recursion
        // pass straight through.
        if (currentIndex > -1
                && (currentStep.getSteps()[currentIndex]
                        .isLastPage())
                && (!(currentStep.getSteps()[currentIndex]
                        .isCompleted()))) {
            JOptionPane.showMessageDialog(window,
                    currentStep.getSteps()[currentIndex].getMessage(),
                    currentStep.getSteps()[currentIndex].getMessageTitle(),
                    currentStep.getSteps()[currentIndex].getMessageType());
            return false;
        }

        // On the first move away from the chooser the header is docked north; buildStepHeader
        // clears showHeader so later advances add no second copy.
        if (showHeader) {
            mainPanel.add(buildStepHeader(), BorderLayout.NORTH);
            mainPanel.revalidate();
        }
        currentIndex++;

        if (currentIndex >= currentStep.getSteps().length) {
            return true;
        }

        stepContentPanel.removeAll();
        WizardStep step = currentStep.getSteps()[currentIndex];
        // Recursion skips this step; it always stops, because the check at the top guarantees a
        // qualifying step at a higher index.
        if (!step.isLastPage()) {
            return this.advanceStep();
        }
        stepContentPanel.add(step.getPanel(), BorderLayout.CENTER);
        if (headerLabel != null) {
            headerLabel.setText(StepByStepWizard.wrapHtml(currentStep
                    .getSteps()[currentIndex].getDescription(), false));
        }
        if (contextHelpPanel != null) {
            // The help panel is updated even while undocked, so it is current when shown again.
            contextHelpPanel.SetReportContextHelp(resolveHelpTopic(step));
        }

        contentPane.updateUI();
        // Runs last so the Back state, Next label and help topic reflect the new index.
        updateNavigation();
        return true;
    }

    /**
     * Wraps text in the wizard's styled HTML for a JLabel; with big true, "Hi" becomes the start
     * markup, then <b>Hi</b>, then </p></html>. Markup inside content is kept and rendered.
     */
    public static String wrapHtml(String content, boolean big) {
        String header = StepByStepWizard.STEP_CONT1_START;
        if (big) {
            header += "<b>" + content + "</b>";
        } else
            header += content;
        header += StepByStepWizard.STEP_CONT1_END;
        return header;
    }

    /**
     * Steps one index down and skips steps whose isLastPage() is false by calling itself again.
     * Example with A, B, C where only A is skipped: Back from B reaches A, recurses and lands on
     * -1, the chooser.
     */
    class PreviousAction extends AbstractAction {
        public void actionPerformed(ActionEvent vEvent) {
            currentIndex--;
            stepContentPanel.removeAll();
            // At -1 the header is removed and showHeader reset, so the next advanceStep docks a
            // newly built header.
            if (currentIndex == -1) {
                if (stepHeaderPanel != null) {
                    mainPanel.remove(stepHeaderPanel);
                    mainPanel.revalidate();
                    showHeader = true;
                }
                // The cached chooser is reused, so the combo still shows the page chosen earlier.
                stepContentPanel.add(buildChooserPanel());
                if (contextHelpPanel != null) {
                    contextHelpPanel.SetReportContextHelp(getDefaultHelpTopic());
                }
            } else {
                WizardStep currentStep2 = currentStep.getSteps()[currentIndex];
                if (!currentStep2.isLastPage()) {
                    // The event argument is never read, so null is acceptable; the recursion ends
                    // at -1 at the latest, because -1 takes the other branch.
                    this.actionPerformed(null);
                    return;
                }
                hideBalloonTips();
                stepContentPanel.add(currentStep2.getPanel(),
                        BorderLayout.CENTER);

                currentStep2 = currentStep.getSteps()[currentIndex];
                headerLabel.setText(StepByStepWizard.wrapHtml(currentStep2
                        .getDescription(), false));
                if (contextHelpPanel != null) {
                    contextHelpPanel.SetReportContextHelp(resolveHelpTopic(currentStep2));
                }
            }

            contentPane.updateUI();
            updateNavigation();
        }
    }

    /**
     * Overridable; buildButtonPanel calls it after buildButtons has created the buttons.
     */
    protected void addBackButton(JPanel jpanel) {
        jpanel.add(backButton);
    }

    /**
     * buildButtonPanel adds the spacer and Cancel to whatever panel this returns.
     */
    protected JPanel addNextButton(JPanel jpanel) {
        jpanel.add(nextButton);
        return jpanel;
    }

    /**
     * The last shown step gets the finish label, even when skipped steps follow it.
     */
    protected void updateNextButtonText() {
        // At the chooser, index -1 matches only when no step qualifies, so Next normally carries
        // the next label there.
        if (currentIndex == findLastActiveStep()) {
            nextButton.setText(getFinishLabel());
        } else {
            nextButton.setText(LocalizedStrings.getString(AbstractApplication
                    .getResourceBundle(), "button.next"));
        }
    }

    /**
     * Recreates every wizard component and picks the first view: a lone page opens at its first
     * qualifying step, and several pages start at the chooser with currentIndex -1.
     */
    private void buildButtons() {
        helpButton = new JButton(LocalizedStrings.getString(AbstractApplication
                .getResourceBundle(), "button.help"));
        helpButton.setFocusable(false);

        backButton = new JButton(LocalizedStrings.getString(AbstractApplication
                .getResourceBundle(), "button.back"));
        nextButton = new JButton(LocalizedStrings.getString(AbstractApplication
                .getResourceBundle(), "button.next"));
        nextButton.addActionListener(new NextAction());
        cancelButton = new JButton(LocalizedStrings.getString(AbstractApplication
                .getResourceBundle(), "button.cancel"));

        backButton.addActionListener(new PreviousAction());

        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent vEvent) {
                // Cancel hides the wizard and runs the page cleanup; if storage then lists no
                // projects, an error is shown over the main frame and AbstractApplication.Exit(0)
                // is called.
                window.setVisible(false);
                cleanupCurrentStep();

                java.util.ArrayList vProjectsFiles = AbstractApplication
                        .GetApplicationStorage().getAvailableProjectNames();
                if (vProjectsFiles == null || vProjectsFiles.size() == 0) {
                    JOptionPane
                            .showMessageDialog(
                                    AbstractUserInterface
                                            .getMainFrame(),
                                    LocalizedStrings
                                            .getString(
                                                    AbstractApplication
                                                            .getResourceBundle(),
                                                    "noprojects"),
                                    LocalizedStrings
                                            .getString(
                                                    AbstractApplication
                                                            .getResourceBundle(),
                                                    "error"),
                                    JOptionPane.ERROR_MESSAGE);
                    AbstractApplication.Exit(0);
                }
            }
        });

        // Cleared first because buildButtonPanel returns any existing panel, which would still
        // hold the previous buttons.
        buttonPanel = null;
        buttonPanel = buildButtonPanel();
        stepContentPanel = new JPanel(new BorderLayout());
        mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        mainPanel.add(stepContentPanel, BorderLayout.CENTER);
        // Docked only when help starts enabled; otherwise it waits for showContextHelp.
        if (helpEnabled && contextHelpPanel != null) {
            mainPanel.add(contextHelpPanel, BorderLayout.EAST);
            contextHelpPanel.SetReportContextHelp(getDefaultHelpTopic());
        }

        // The casts rely on the content pane being a JPanel, which is what Swing's root pane
        // creates by default.
        if (window instanceof JDialog) {
            contentPane = (JPanel) ((JDialog) window).getContentPane();
        }
        if (window instanceof JFrame) {
            contentPane = (JPanel) ((JFrame) window).getContentPane();
        }
        contentPane.setLayout(new BorderLayout());

        stepCombo = new JCombo();
        for (int i = 0; i < steps.length; i++) {
            stepCombo.addItem(steps[i].getTitle());
        }
        // Picking a page switches currentStep and its description at once; currentIndex stays -1
        // until Next.
        stepCombo.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                currentStep = steps[stepCombo.getSelectedIndex()];
                descriptionLabel.setText(StepByStepWizard.wrapHtml(currentStep
                        .getDescription(), false));
            }
        });
        stepCombo.setSelectedIndex(0);
        // Set directly as well, since selecting the already selected index need not fire the item
        // listener.
        currentStep = steps[0];

        descriptionLabel = new JLabel();
        // One page leaves nothing to choose, so its first qualifying step is shown with the
        // header; buildStepHeader clears showHeader, so advanceStep docks no second header.
        if (steps.length == 1) {
            currentIndex = findFirstActiveStep();
            stepContentPanel
                    .add(currentStep.getSteps()[currentIndex].getPanel());
            mainPanel.add(buildStepHeader(), BorderLayout.NORTH);
            mainPanel.revalidate();
            WizardStep step = currentStep.getSteps()[currentIndex];
            headerLabel.setText(StepByStepWizard.wrapHtml(step
                    .getDescription(), false));
            if (contextHelpPanel != null) {
                contextHelpPanel.SetReportContextHelp(resolveHelpTopic(step));
            }
        } else {
            stepContentPanel.add(buildChooserPanel());
        }
        contentPane.add(mainPanel, BorderLayout.CENTER);

        contentPane.updateUI();
    }

    /**
     * Falls back to 0 when no step qualifies, unlike findLastActiveStep's -1, so a non-empty array
     * always yields a usable index.
     */
    private int findFirstActiveStep() {
        for (int i = 0; i < currentStep.getSteps().length; i++) {
            if (currentStep.getSteps()[i].isLastPage()) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Shared by window closing and Cancel; it calls onEntered() on the chosen page and does
     * nothing before buildButtons has set currentStep.
     */
    private void cleanupCurrentStep() {
        if (currentStep != null) {
            currentStep.onEntered();
        }
    }

    /**
     * Cached until buildButtons creates new buttons. Later calls return the same panel so the
     * buttons are not added twice.
     */
    private JPanel buildButtonPanel() {

        if (buttonPanel != null) {
            return buttonPanel;
        }

        JPanel buttonsEast = new JPanel(new BorderLayout());
        JPanel buttons = new JPanel(new FlowLayout());
        JPanel buttons2 = new JPanel(new FlowLayout());
        // Extra side padding applies on Mac only.
        if (OsDetector.isMac()) {
            buttonsEast.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
            buttons2.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
        }
        addBackButton(buttons);
        JPanel buttons1 = addNextButton(buttons);
        buttons1.add(Box.createRigidArea(new Dimension(5, 1)));
        buttons1.add(cancelButton);
        buttonsEast.add(buttons1, BorderLayout.EAST);

        buttons2.add(helpButton);
        // F1 and the small icon button both call showContextHelp, and both exist only when context
        // help is allowed; the button's horizontal margin shrinks to 2 and its vertical margin by
        // 1.
        if (contextHelpAllowed) {
            registerHelpKey();
            contextHelpButton.setToolTipText(LocalizedStrings.getString(
                    AbstractApplication.getResourceBundle(), "dynamic.help"));
            buttons2.add(contextHelpButton);
            Insets margin = contextHelpButton.getMargin();
            contextHelpButton.setMargin(new Insets(margin.top - 1, 2,
                    margin.bottom - 1, 2));
            contextHelpButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    showContextHelp();
                }
            });
        }
        buttonPanel = new JPanel(new BorderLayout());
        buttonPanel.add(buttonsEast, BorderLayout.EAST);
        buttonPanel.add(buttons2, BorderLayout.WEST);
        buttonPanel.add(new SunkenSeparator(), BorderLayout.NORTH);

        return buttonPanel;
    }

    private JPanel buildChooserPanel() {

        // Built once and reused on every return to the chooser.
        if (chooserPanel != null)
            return chooserPanel;

        chooserPanel = new JPanel(new GridBagLayout());
        JLabel cLabel = null;

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        cLabel = new JLabel(chooserTitle);

        JPanel comboPanel = new JPanel(new FlowLayout());
        comboPanel.add(cLabel);
        comboPanel.add(stepCombo);

        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        chooserPanel.add(comboPanel, gridBagConstraints);

        gridBagConstraints.gridy = 1;
        chooserPanel.add(descriptionLabel, gridBagConstraints);
        // Sets the description only on the first build; later changes come from the combo
        // listener.
        descriptionLabel.setText(StepByStepWizard.wrapHtml(currentStep
                .getDescription(), false));

        return chooserPanel;
    }

    /**
     * With f the first qualifying index: when there are several pages, Back works from f upward
     * and leads from f to the chooser; a lone page has no chooser, so Back needs f + 1 or more.
     * Example with one page and f = 0: Back is off on step 0 and on at step 2.
     */
    private void updateNavigation() {
        if (steps.length > 1) {
            backButton.setEnabled(currentIndex >= findFirstActiveStep());
        } else {
            backButton.setEnabled(currentIndex >= 1 + findFirstActiveStep());
        }
        updateNextButtonText();

        // With Back off, as at the chooser, the help button gets the page summary; otherwise it
        // gets the current step's help text. Any exception, a null helpDialog included, is logged
        // and ignored.
        if (!backButton.isEnabled()) {
            try {
                helpDialog.showTopic(currentStep.getSummary());
                helpDialog.enableButtonHelp(currentStep.getSummary(),
                        helpButton);
            } catch (Exception e) {
                AbstractApplication.log(Level.INFO,
                        "Could not set help id", e);
            }
        } else {
            try {
                helpDialog.showTopic(currentStep.getSteps()[currentIndex]
                        .getHelpText());
                helpDialog.enableButtonHelp(currentStep.getSteps()[currentIndex]
                        .getHelpText(), helpButton);
            } catch (Exception e) {
                AbstractApplication.log(Level.INFO,
                        "Could not set help id", e);
            }
        }
    }

    /**
     * Opening markup for wrapHtml: an HTML head whose style colors body and bold text, then an
     * opening paragraph.
     */
    private static final String STEP_CONT1_START = "<html><head><style>body {color:#254EA0} b {color:#FD4A03}</style></head><p>";
    private static final String STEP_CONT1_END = "</p></html>";

    /**
     * Builds a new panel on each call but reuses the lazily created labels, so text set through
     * headerLabel survives; the panel is kept so PreviousAction can remove it.
     */
    private JPanel buildStepHeader() {

        showHeader = false;
        if (headerLabel == null) {
            headerLabel = new JLabel();
            headerLabel.setHorizontalAlignment(SwingConstants.LEFT);
            headerLabel.setVerticalAlignment(SwingConstants.CENTER);
            headerLabel.setBackground(Color.WHITE);
            headerLabel.setOpaque(true);
            headerLabel.setBorder(BorderFactory.createEmptyBorder(5, 20, 5, 0));
        }
        if (iconLabel == null) {
            iconLabel = new JLabel();
        }

        JPanel stepHeaderPanel = new JPanel(new BorderLayout());

        // getNextPageName() serves as a system class path resource name for the icon; a missing
        // resource keeps any earlier icon, and a null name leaves the icon out.
        if (currentStep.getNextPageName() != null) {
            URL u = ClassLoader.getSystemResource(currentStep
                    .getNextPageName());
            if (u != null) {
                iconLabel.setIcon(new ImageIcon(u));
            }
            stepHeaderPanel.add(iconLabel, BorderLayout.EAST);
        }

        stepHeaderPanel.add(headerLabel, BorderLayout.CENTER);
        stepHeaderPanel.add(new SunkenSeparator(), BorderLayout.SOUTH);

        this.stepHeaderPanel = stepHeaderPanel;
        return stepHeaderPanel;
    }

    /**
     * Does nothing while the step panel is not yet inside a window.
     */
    private void hideBalloonTips() {
        JLayeredPane layeredPane = findLayeredPane((JComponent) stepContentPanel);
        if (layeredPane == null)
            return;
        Component[] comps = layeredPane
                .getComponentsInLayer(JLayeredPane.POPUP_LAYER);
        if (comps != null) {
            for (Component comp : comps) {
                if (comp instanceof BalloonTip) {
                    comp.setVisible(false);
                }
            }
        }
    }

    /**
     * Walks up from the parent to the nearest RootPaneContainer, such as a JFrame or JDialog, and
     * returns null when the chain ends first.
     */
    private JLayeredPane findLayeredPane(JComponent component) {
        JLayeredPane layeredPane = null;
        Container c = component.getParent();
        while (!(c instanceof RootPaneContainer)) {
            if (c == null)
                return null;
            c = c.getParent();
        }

        layeredPane = ((RootPaneContainer) c).getLayeredPane();
        return layeredPane;
    }

    /**
     * Only the frame variant takes the main frame's icon, and only when a main frame exists.
     */
    public void applyFrameIcon() {
        if (window instanceof JFrame) {
            JFrame appFrame = AbstractUserInterface.getMainFrame();
            if (appFrame == null) {
                return;
            }
            ((JFrame) window).setIconImage(appFrame.getIconImage());

        }
    }

    public WizardPage[] getSteps() {
        return steps;
    }

    public void addWindowListener(WindowListener listener) {
        if (window != null) {
            window.addWindowListener(listener);
        }
    }

    /**
     * Number of advanceStep calls that showWizard makes before showing the window; -1 means none,
     * so it must be set before showWizard.
     */
    public void setAdvanceCount(int i) {
        advanceCount = i;
    }

    /**
     * Returns null for the dialog variant.
     */
    public JFrame getFrame() {
        if (window instanceof JFrame) {
            return ((JFrame) window);
        } else {
            return null;
        }
    }

    /**
     * Reverses showContextHelp. Example: 800 by 533 shrinks to 600 by 533, then applySize restores
     * 600 by 600*400/600 = 400.
     */
    public void HideContextHelp() {
        mainPanel.remove(contextHelpPanel);
        window.setSize(window.getWidth() - 200, window.getHeight());
        helpShown = false;
        if (storageKey != null) {
            AbstractApplication.GetApplicationStorage().setBoolean(storageKey,
                    helpShown);
        }
        applyInitialSize();
        refreshLayout();
    }

    public void showContextHelp() {
        // Returns early when the panel is already docked, so repeated F1 presses do not widen the
        // window again.
        if (contextHelpPanel != null && contextHelpPanel.getParent() != null) {
            if (this.mainPanel.equals(contextHelpPanel.getParent())) {
                return;
            }
        }

        if (contextHelpPanel == null) {
            contextHelpPanel = new ContextHelpPanel(this, false);
        }
        mainPanel.add(contextHelpPanel, BorderLayout.EAST);
        window.setSize(window.getWidth() + 200, window.getHeight());
        helpShown = true;
        if (storageKey != null) {
            AbstractApplication.GetApplicationStorage().setBoolean(storageKey,
                    helpShown);
        }
        applyInitialSize();
        refreshLayout();
    }

    private void refreshLayout() {
        if (!OsDetector.isJava16OrLater()) {
            // hide and show the window again to force a new layout
            if (window != null) {
                window.setVisible(false);
                window.setVisible(true);
            }
        } else
            contentPane.revalidate();
    }

    // keeps one dimension and scales the other by the initial aspect ratio
    private int[] computeSize(int w, int h, int minw, int minh, boolean useRealWidth) {
        // Example with useRealWidth true and a 600 by 400 reference: a window 900 wide becomes 900
        // by 900*400/600 = 600. Integer division truncates, and a zero reference side throws
        // ArithmeticException.
        int[] arr = new int[2];
        if (useRealWidth) {
            arr[0] = w;
            arr[1] = w * minh / minw;
        } else {
            arr[1] = h;
            arr[0] = h * minw / minh;
        }
        return arr;
    }

    private JButton helpButton;
    private JButton backButton;
    protected JButton nextButton;
    private JButton cancelButton;
    /**
     * Created with every wizard from a class path icon, but placed in the button panel only when
     * context help is allowed.
     */
    private JButton contextHelpButton = new JButton(new ImageIcon(ClassLoader
            .getSystemResource("com/evdevel/ui/images/help16.png")));
    private ContextHelpPanel contextHelpPanel;

    private JPanel mainPanel;
    private JPanel chooserPanel;
    private JPanel contentPane;
    private JComboBox stepCombo;
    private JPanel stepHeaderPanel = null;
    /**
     * True while the step header still has to be docked; buildStepHeader clears it and returning
     * to the chooser sets it again.
     */
    private boolean showHeader = true;
    /**
     * The page chosen in the combo; currentIndex indexes its getSteps() array.
     */
    protected WizardPage currentStep;
    private JLabel descriptionLabel;
    /**
     * Fallback help topic for the chooser and for steps without their own help context.
     */
    private LinkList contextHelpSource;

    private JPanel stepContentPanel;
    protected WizardPage[] steps;
    protected boolean helpEnabled;
    private boolean contextHelpAllowed;
    private boolean helpShown;
    private JPanel buttonPanel;
    private JLabel headerLabel;
    private JLabel iconLabel;
    private int advanceCount = -1;

    private String chooserTitle;
    private HelpDialog helpDialog;
    /**
     * -1 while the chooser shows; otherwise an index into currentStep.getSteps().
     */
    protected int currentIndex = -1;

    /**
     * Binds F1 anywhere in the focused window to showContextHelp, for both window variants.
     */
    private void registerHelpKey() {
        if (window instanceof JDialog) {
            ((JDialog) window).getRootPane().registerKeyboardAction(
                    new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            showContextHelp();
                        }
                    }, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0),
                    JComponent.WHEN_IN_FOCUSED_WINDOW);
        } else if (window instanceof JFrame) {
            ((JFrame) window).getRootPane().registerKeyboardAction(
                    new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            showContextHelp();
                        }
                    }, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0),
                    JComponent.WHEN_IN_FOCUSED_WINDOW);
        }
    }

    /**
     * A non-null getHelpUrl() on the page replaces the localized finish text; NextAction compares
     * against the same call, which keeps the two consistent.
     */
    private String getFinishLabel() {
        if (currentStep != null && currentStep.getHelpUrl() != null)
            return currentStep.getHelpUrl();
        return LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                "finish");
    }

    public void setContextHelpSource(LinkList topic) {
        contextHelpSource = topic;
    }

    protected LinkList getDefaultHelpTopic() {
        return contextHelpSource;
    }

    /**
     * The step's own help context wins; otherwise the setContextHelpSource topic is used, which is
     * null if it was never set.
     */
    private LinkList resolveHelpTopic(WizardStep step) {
        LinkList topic = step.getHelpContext();
        if (topic == null) {
            topic = getDefaultHelpTopic();
        }
        return topic;
    }

}
