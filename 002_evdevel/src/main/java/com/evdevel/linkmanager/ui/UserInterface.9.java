package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BaseThread;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.report.Report;
import com.evdevel.linkmanager.ui.update.UpdateDialog;
import com.evdevel.linkmanager.ui.update.model.UpdateModel;
import com.evdevel.registration.TrialDialog;
import com.evdevel.state.StateTracker;
import com.evdevel.ui.TableHolder;
import com.evdevel.ui.ViewPanel;
import com.evdevel.ui.WindowUtils;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.ui.icons.Icons;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.Message;
import com.evdevel.util.StringUtils;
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
import java.util.logging.Level;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class UserInterface extends com.evdevel.ui.WindowUtils implements IMacOSXHandlersImpl, IContextHelpListener
{
    public static final ResourceBundle resourceBundle = com.evdevel.linkmanager.Application.GetResourceBundle();
    public static final int DEFAULT_MODE = 1;
    private Action editAction;
    public static final String UPDATE_STEP3_KEY = "MultipleUpdateDialog.UpdateStep3";
    private ViewPanel mainPanel;
    private ViewPanel detailPanel;

    class NewProjectAction extends AbstractAction
    {
        public NewProjectAction()
        {
            putValue(Action.NAME, Message.Arg(resourceBundle, "new.project") + "...");
            putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "new.project") + "...");
            putValue(Action.SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource(
                "com/evdevel/linkmanager/ui/newprj24.png")));
            // Ctrl+N opens the new-project wizard; the false argument is passed through to
            // ShowNewProjectStepByStep.
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_N, KeyEvent.CTRL_DOWN_MASK));
        }

        public void actionPerformed(ActionEvent e)
        {
            ShowNewProjectStepByStep(false);
        }
    }

    class RenameProjectAction extends AbstractAction
    {
        public RenameProjectAction()
        {
            putValue(Action.NAME, Message.Arg(resourceBundle, "rename.project"));
            putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "rename.project"));
        }

        public void actionPerformed(ActionEvent e)
        {
            // Renaming needs both rights 3 and 4; lacking either shows the no-rights message.
            if (!com.evdevel.AbstractApplication.HasRight(3) ||
                !com.evdevel.AbstractApplication.HasRight(4))
            {
                showNoRightsMessage();
                return;
            }

            // Rename is ignored while the project is updating.
            if (getProject().isUpdating())
                return;

            String value = (String)JOptionPane.showInputDialog(com.evdevel.linkmanager.ui.UserInterface.GetFrame(),
                Message.Arg(resourceBundle, "rename.newname"),
                Message.Arg(resourceBundle, "rename.project"),
                JOptionPane.INFORMATION_MESSAGE, null, null, getProject().getName());
            // Null means the dialog was cancelled; the name is left unchanged.
            if (value == null)
                return;
            // Surrounding whitespace is trimmed before renaming; an all-blank entry reaches rename
            // as an empty string.
            String newName = value.trim();
            getProject().rename(newName, false);
        }
    }

    class ExitAction extends AbstractAction
    {
        public ExitAction()
        {
            putValue(Action.NAME, Message.Arg(resourceBundle, "menu.exit"));
            putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "menu.exit"));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Q, KeyEvent.CTRL_DOWN_MASK));
            // The mnemonic is X while the accelerator is Ctrl+Q.
            putValue(Action.MNEMONIC_KEY, StringUtils.toInteger(KeyEvent.VK_X));
        }

        public void actionPerformed(ActionEvent e)
        {
            QuitApplication();
        }
    }

    class FirstUpdateAction extends AbstractAction
    {
        public FirstUpdateAction()
        {
            putValue(Action.NAME, Message.Arg(resourceBundle, "first.update.secount"));
        }

        public void actionPerformed(ActionEvent e)
        {
            AbstractApplication.Log(Level.FINE, "First update action");
            // Same flag set as the second update but inverted; the last flag is false in every
            // update action here.
            com.evdevel.linkmanager.ui.UpdateOptions options = new com.evdevel.linkmanager.ui.UpdateOptions(true,
                false, true, false, false);
            // Passes a trailing false that the second and forced updates omit.
            getProject().update(options, new TaskMonitor(), false);
        }
    }

    class SecondUpdateAction extends AbstractAction
    {
        public SecondUpdateAction()
        {
            putValue(Action.NAME, Message.Arg(resourceBundle, "update.check.links"));
        }

        public void actionPerformed(ActionEvent e)
        {
            AbstractApplication.Log(Level.FINE, "Second update action");
            com.evdevel.linkmanager.ui.UpdateOptions options = new com.evdevel.linkmanager.ui.UpdateOptions(false,
                true, false, true, false);
            TaskMonitor monitor = new TaskMonitor();
            // Non-forced link check; ForcedUpdateAction differs only by setForced(true).
            monitor.setForced(false);
            getProject().update(options, monitor);
        }
    }

    class ForcedUpdateAction extends AbstractAction
    {
        public ForcedUpdateAction()
        {
            putValue(Action.NAME, Message.Arg(resourceBundle, "update.check.links") + " (" +
                Message.Arg(resourceBundle, "forced") + ")");
        }

        public void actionPerformed(ActionEvent e)
        {
            // Logs the same message as the non-forced check, so the log does not tell the two
            // apart.
            AbstractApplication.Log(Level.FINE, "Second update action");
            com.evdevel.linkmanager.ui.UpdateOptions options = new com.evdevel.linkmanager.ui.UpdateOptions(false,
                true, false, true, false);
            TaskMonitor monitor = new TaskMonitor();
            monitor.setForced(true);
            getProject().update(options, monitor);
        }
    }


    class UpdateMenuAction extends AbstractAction
    {
        public UpdateMenuAction()
        {
            putValue(Action.NAME, Message.Arg(resourceBundle, "update.menu"));
            putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "update.menu"));
        }

        public void actionPerformed(ActionEvent e)
        {
            Project project = getProject();
            // No update dialog opens while an update is running or the project is locked.
            if (project.isUpdating() || project.isLocked())
                return;
            new UpdateDialog(
                new UpdateModel(getProject()), true, null,
                Message.Arg(resourceBundle, "update.menu"),
                true, 0, 0, 0, settings,
                    null);
        }
    }

    class ReportWizardAction extends AbstractAction
    {
        private Report template;

        public ReportWizardAction(Report template)
        {
            putValue(Action.NAME, "Show wizard");
            // The tiny icon is set only when no template is given, i.e. for the plain "new report"
            // entry.
            if (template == null)
                putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource(
                    "com/evdevel/ui/newreport.png")));
            this.template = template;
        }

        public void actionPerformed(ActionEvent e)
        {
            // The feature check comes before the lock check, so an unlicensed user sees the
            // message even on a locked project.
            if (!LicenseManager.isFeatureAvailable())
            {
                DisplayFeatureNotAvailableMessage();
                return;
            }

            // Reads currentProject directly rather than through getProject().
            if (UserInterface.this.currentProject.isLocked())
                return;

            ShowReportTemplateDialog(template);
        }
    }

    class LinkPagesAction extends AbstractAction
    {
        public LinkPagesAction()
        {
            putValue(Action.NAME, Message.Arg(Application.GetResourceBundle(), "gen.linkpages"));
        }

        public void actionPerformed(ActionEvent e)
        {
            ShowLinkPage();
        }
    }

    class NewReportAction extends AbstractAction
    {
        public NewReportAction()
        {
            putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource(
                "com/evdevel/ui/newreport.png")));
        }

        public void actionPerformed(ActionEvent e)
        {
            CreateReportTemplate();
        }
    }

    class SelectAllAction extends AbstractAction
    {
        private TableHolder tableHolder;


        public SelectAllAction(TableHolder tableHolder)
        {
            putValue(Action.SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource(
                "com/evdevel/ui/select_all.png")));
            putValue(Action.SHORT_DESCRIPTION, Message.Arg(Application.GetResourceBundle(), "select.all"));
            this.tableHolder = tableHolder;
        }

        public void actionPerformed(ActionEvent e)
        {
            // Does nothing without a holder or table; on an empty table the interval is (0, -1).
            if (tableHolder == null)
                return;
            if (tableHolder.getTable() == null)
                return;
            // Extends the current selection to every row rather than replacing it.
            tableHolder.getTable().addSelectionInterval(0, tableHolder.getTable().getRowCount() - 1);
        }
    }

    class DropdownButtonAction implements ActionListener
    {
        JButton toggleButton, dropdownButton;
        JPopupMenu popupMenu;
        AbstractAction[] modeOneActions, modeZeroActions;
        JMenuItem[] modeOneMenuItems, modeZeroMenuItems;
        JSeparator modeOneSep = new JSeparator(), modeZeroSep = new JSeparator();


        DropdownButtonAction(JButton toggleBtn, JButton dropdown, AbstractAction[] modeOneActions,
            AbstractAction[] modeZeroActions, JPopupMenu popup)
        {
            toggleButton = toggleBtn;
            dropdownButton = dropdown;
            popupMenu = popup;
            this.modeOneActions = modeOneActions;
            this.modeZeroActions = modeZeroActions;

            // A null action array adds neither the separator nor any items for that mode, and the
            // null checks in actionPerformed keep it skipped there too.
            if (this.modeOneActions != null)
            {
                popupMenu.add(modeOneSep);
                modeOneMenuItems = new JMenuItem[this.modeOneActions.length];
                for (int i = 0; i < modeOneActions.length; i++)
                {
                    modeOneMenuItems[i] = new JMenuItem(this.modeOneActions[i]);
                    popupMenu.add(modeOneMenuItems[i]);
                }
            }
            if (this.modeZeroActions != null)
            {
                popupMenu.add(modeZeroSep);
                modeZeroMenuItems = new JMenuItem[this.modeZeroActions.length];
                for (int i = 0; i < modeZeroActions.length; i++)
                {
                    modeZeroMenuItems[i] = new JMenuItem(this.modeZeroActions[i]);
                    popupMenu.add(modeZeroMenuItems[i]);
                }
            }
        }

        public void actionPerformed(ActionEvent e)
        {
            JButton button = (JButton)e.getSource();
            // Only the dropdown half opens the menu; clicks from any other button reaching this
            // listener are ignored.
            if (button != dropdownButton)
                return;

            // Keeps both halves of the split button highlighted while the popup is open;
            // PopupMenuButtonsListener restores them when it closes.
            applyButtonStyle(toggleButton, false);
            applyButtonStyle(dropdownButton, false);

            // Items of both modes are built once in the constructor; each click only toggles
            // visibility to match the current mode, so the menu never needs rebuilding.
            if (modeOneActions != null)
            {
                modeOneSep.setVisible(isModeOne());
                for (int i = 0; i < modeOneActions.length; i++)
                {
                    modeOneMenuItems[i].setVisible(isModeOne());
                }
            }
            if (modeZeroActions != null)
            {
                modeZeroSep.setVisible(isModeZero());
                for (int i = 0; i < modeZeroActions.length; i++)
                {
                    modeZeroMenuItems[i].setVisible(isModeZero());
                }
            }
            // Shows the popup under the toggle button; the y offset is the toggle button's own y
            // plus its height.
            popupMenu.show(toggleButton, 0, toggleButton.getY() + (int)toggleButton.getSize().getHeight());
        }

    }

    class PopupMenuButtonsListener implements PopupMenuListener
    {
        JButton firstButton, secondButton;

        PopupMenuButtonsListener(JButton first, JButton second)
        {
            firstButton = first;
            secondButton = second;
        }

        /**
         * Cancel and hide both reset the styles, so either path that closes the menu clears the
         * highlight.
         */
        public void popupMenuCanceled(PopupMenuEvent e)
        {
            applyButtonStyle(firstButton, true);
            applyButtonStyle(secondButton, true);
        }

        public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
        {
            applyButtonStyle(firstButton, true);
            applyButtonStyle(secondButton, true);
        }

        public void popupMenuWillBecomeVisible(PopupMenuEvent e)
        {
        }

    }

    class ButtonHoverAdapter extends MouseAdapter
    {
        JButton firstButton, secondButton;
        JPopupMenu popupMenu;

        ButtonHoverAdapter(JButton first, JButton second, JPopupMenu menu)
        {
            firstButton = first;
            secondButton = second;
            popupMenu = menu;
        }

        /**
         * Highlights both buttons while the mouse is over them; the highlight
         * stays while the popup menu is showing.
         */

        public void mouseEntered(MouseEvent e)
        {
            JButton button = (JButton)e.getComponent();
            // Disabled buttons are not highlighted on hover.
            if (!button.isEnabled())
                return;

            applyButtonStyle(firstButton, false);
            applyButtonStyle(secondButton, false);
        }

        public void mouseExited(MouseEvent e)
        {
            // While the popup is showing, the highlight stays when the mouse leaves; the popup
            // listener resets it once the menu closes.
            if (popupMenu.isShowing())
                return;

            applyButtonStyle(firstButton, true);
            applyButtonStyle(secondButton, true);
        }
    }

    class HelpAction extends AbstractAction
    {
        public HelpAction()
        {
            putValue(Action.SMALL_ICON, Icons.helpIcon);
            putValue("TINY_ICON", Icons.helpTinyIcon);
            putValue(Action.NAME, Message.Arg(resourceBundle, "help.item"));
            putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "help.tooltip"));

            // Help is bound to Shift+F1, leaving plain F1 for the assistant action.
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F1, KeyEvent.SHIFT_DOWN_MASK));
            putValue(Action.MNEMONIC_KEY, StringUtils.toInteger(KeyEvent.VK_H));
        }

        public void actionPerformed(ActionEvent e)
        {
            // Help is started from a background thread but shown via invokeLater, so showHelpHome
            // still runs on the event dispatch thread.
            new BaseThread()
            {
                public void run()
                {
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            showHelpHome();
                        }
                    });

                }
            }.start();

        }
    }

    class PreferencesAction extends AbstractAction
    {
        public PreferencesAction()
        {
            URL iconPrefsURL = ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/prefs.png");
            putValue(Action.SMALL_ICON, new ImageIcon(iconPrefsURL));

            URL iconTinyPrefs = ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/prefs16.png");
            putValue("TINY_ICON", new ImageIcon(iconTinyPrefs));

            putValue(Action.NAME, Message.Arg(resourceBundle, "prefs.button"));
            putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "prefs.tooltip"));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_MASK));
            putValue(Action.MNEMONIC_KEY, StringUtils.toInteger(KeyEvent.VK_P));
        }

        public void actionPerformed(ActionEvent e)
        {
            openPreferences();
        }
    }


    class ApplyUpdateAction extends AbstractAction
    {
        public ApplyUpdateAction()
        {
            putValue(Action.NAME, ProgressIndicator.applyLabel);
            putValue(Action.SHORT_DESCRIPTION, ProgressIndicator.applyLabel);
            putValue(Action.SMALL_ICON, Icons.applyIcon);
            putValue("TINY_ICON", Icons.applyIcon);
        }

        public void actionPerformed(ActionEvent e)
        {
            getProject().applyUpdate();
        }
    }

    /**
     * Highlights a single button while the mouse is over it.
     */
    class ButtonHighlightAdapter extends MouseAdapter
    {

        public void mouseEntered(MouseEvent e)
        {
            JButton button = (JButton)e.getComponent();
            if (!button.isEnabled())
                return;

            applyButtonStyle(button, false);
        }

        public void mouseExited(MouseEvent e)
        {
            JButton button = (JButton)e.getComponent();
            applyButtonStyle(button, true);
        }
    }


    class UpdateFromSessionAction extends AbstractAction
    {
        public UpdateFromSessionAction()
        {
            putValue(Action.NAME, Message.Arg(resourceBundle, "update.from.ses"));
        }

        public void actionPerformed(ActionEvent e)
        {
            AbstractApplication.Log(Level.FINE, "First update action");
            // Like the first update but with the third flag off as well.
            com.evdevel.linkmanager.ui.UpdateOptions options = new com.evdevel.linkmanager.ui.UpdateOptions(
                    true, false, false, false, false);
            getProject().update(options, new TaskMonitor(), false);
        }
    }

    class PlayAction extends AbstractAction
    {
        public PlayAction()
        {
            URL iconPlayURL = ClassLoader.getSystemResource("com/evdevel/ui/Play.png");
            putValue(Action.SMALL_ICON, new ImageIcon(iconPlayURL));

            URL iconTinyPlayURL = ClassLoader.getSystemResource("com/evdevel/ui/Play16.png");
            putValue("TINY_ICON", new ImageIcon(iconTinyPlayURL));

            putValue(Action.NAME, Message.Arg(resourceBundle, "s.t"));
            putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "s.d"));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
        }

        public void actionPerformed(ActionEvent e)
        {
            // Play needs right 6, then reuses the update-menu action, including its updating and
            // locked checks.
            if (!com.evdevel.AbstractApplication.HasRight(6))
            {
                showNoRightsMessage();
                return;
            }

            // A null event is passed; UpdateMenuAction.actionPerformed does not read it.
            new UserInterface.UpdateMenuAction().actionPerformed(null);
        }
    }

    class StopAction extends AbstractAction
    {
        public StopAction()
        {
            URL iconStopURL = ClassLoader.getSystemResource("com/evdevel/ui/Stop.png");
            putValue(Action.SMALL_ICON, new ImageIcon(iconStopURL));

            URL iconTinyStopURL = ClassLoader.getSystemResource("com/evdevel/ui/Stop16.png");
            putValue("TINY_ICON", new ImageIcon(iconTinyStopURL));

            putValue(Action.NAME, Message.Arg(resourceBundle, "o.t"));
            putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "o.d"));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
            putValue(Action.MNEMONIC_KEY, StringUtils.toInteger(KeyEvent.VK_F8));
            // Starts disabled; setUpdateButtonsState is expected to enable it once the project is
            // running.
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e)
        {
            getProject().stop();
        }
    }

    class RefreshAction extends AbstractAction
    {
        public RefreshAction()
        {
            putValue(Action.SMALL_ICON, Icons.refreshIcon);
            putValue("TINY_ICON", Icons.refreshTinyIcon);
            putValue(Action.NAME, Message.Arg(resourceBundle, "p.t"));
            putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "p.d"));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
            putValue(Action.MNEMONIC_KEY, StringUtils.toInteger(KeyEvent.VK_F5));
            // Starts disabled like the stop action.
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e)
        {
            // After refreshing, button states and the state tracker are synced to whether the
            // project is still running.
            getProject().refresh();
            setUpdateButtonsState(getProject().isRunning());
            StateTracker.update(getProject().isRunning());
        }
    }

    class AssistantAction extends AbstractAction
    {
        public AssistantAction()
        {
            putValue(Action.NAME, GetSimpleResource("assistant"));
            putValue(Action.SHORT_DESCRIPTION, GetSimpleResource("assistant"));
            putValue(Action.SMALL_ICON, GetImageIcon("com/evdevel/linkmanager/ui/assistant.png"));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        }

        public void actionPerformed(ActionEvent e)
        {
            ShowAssistant();
        }
    }

    private static class TrialAction  extends AbstractAction
    {
        private boolean trialOnly;

        TrialAction(boolean trialOnly)
        {
            putValue(Action.NAME, Message.Arg(AbstractApplication.GetResourceBundle(), "trial.type") + "...");
            putValue(Action.SHORT_DESCRIPTION, Message.Arg(AbstractApplication.GetResourceBundle(), "trial.type"));
            this.trialOnly = trialOnly;
        }

        public void actionPerformed(ActionEvent e)
        {
            // The dialog shows itself on construction; the instance is not kept.
            new TrialDialog("com/evdevel/linkmanager/ui/trial-alm.png",
               LicenseManager.getProductInfo(), trialOnly, LicenseManager.getTrialState())
            {
                @Override
                public void onRegister()
                {
                    // Hides the trial dialog before showing the user agreement, then hides it
                    // again after that action returns.
                    setVisible(false);
                    new UserAgreementDialog(UserInterface.GetFrame()).getAction()
                        .actionPerformed(null);
                    setVisible(false);
                }

                @Override
                public void onClosed()
                {
                    setVisible(false);
                    // A cancelled dialog changes nothing; the license state is left as it was.
                    if (getResult() == getCancelResult())
                        return;
                    // Updates are disabled around the refresh and title change and enabled again
                    // afterwards; an exception in between would leave them disabled.
                    LicenseManager.setUpdatesEnabled(false);
                    LicenseManager.refresh();
                    // Reaches the running UI through the static instance, since this nested class
                    // is static and has no enclosing UserInterface.
                    UserInterface ui = (UserInterface)UserInterface.instance;
                    // -1 is passed as the second title argument after the license refresh.
                    ui.SetTitle(ui.getProject(), -1);
                    LicenseManager.setUpdatesEnabled(true);
                }

                @Override
                public void onBuy()
                {
                    OpenPurchaseURL();
                }
            };
        }
    }

    class WindowCloseHandler extends WindowAdapter
    {
        public void windowClosing(WindowEvent e)
        {
            // Closing the window goes through the same quit path as the Exit action.
            QuitApplication();
        }
    }

    class WindowSizeTracker extends ComponentAdapter
    {
        public void componentResized(ComponentEvent e)
        {
            // Bounds are recorded only in the NORMAL state, so maximizing or minimizing never
            // overwrites the stored window size.
            if (mainFrame.getExtendedState() == JFrame.NORMAL)
                e.getComponent().getBounds(windowBounds);
        }

        /**
         * Stores a fresh Rectangle instead of filling windowBounds in place, so a skipped move
         * leaves the previous bounds untouched.
         */
        public void componentMoved(ComponentEvent e)
        {
            if (mainFrame.getExtendedState() == JFrame.NORMAL)
            {
                Rectangle bounds = new Rectangle();
                e.getComponent().getBounds(bounds);
                // Skips recording bounds whose x or y is exactly -4, so such a position never
                // replaces the last stored window bounds.
                if (bounds.x == -4 || bounds.y == -4)
                    return;

                windowBounds = bounds;
            }
        }
    }
}
