package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BaseThread;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.ProjectDefaults;
import com.evdevel.linkmanager.ui.triggers.TriggerTemplateDialog;
import com.evdevel.logging.MultiUpdateEvent;
import com.evdevel.logging.ProjectUpdateEvent;
import com.evdevel.tasks.ReaderTask;
import com.evdevel.tasks.TaskStatus;
import com.evdevel.ui.Report;
import com.evdevel.ui.TreeHolder;
import com.evdevel.ui.icons.Icons;
import com.evdevel.util.Message;
import com.evdevel.util.NetworkUtils;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class UserInterface extends com.evdevel.ui.WindowUtils implements com.evdevel.util.IMacOSXHandlersImpl,
		com.evdevel.ui.contexthelp.IContextHelpListener
{
	private static final String					HOME_PAGE_URL					= "http://www.product.example";

	private Vector								reportList;
	ReportView 									currentReport;

	public static final String					ONE_DAY_PROTECTION_KEY			= "OneDayProtection";

	private JTabbedPane							tabbedPane;
	private JSplitPane							contentSplitPane;

	private Action								checkLinksForcedAction;
	private JButton								refreshButton;
	private JMenuItem							menuItem;
	private ChangeListener						tabChangeListener;
	private com.evdevel.ui.ActionHolder			primaryPanel;

	private com.evdevel.ui.ActionHolder			generateLinkPagesAction;

	public static final String					DEFAULT_TEXT					= "";

	public static final ResourceBundle			resourceBundle					= Application.GetResourceBundle();

	private JMenu								layoutMenu;
	private com.evdevel.ui.layout.Layout currentLayout;

	private boolean								helpVisible						= false;

	private JButton								helpButton;

	static private int							tabCounter;

	class SelectAllAction extends AbstractAction
	{
		private TreeHolder tableHolder;

		public SelectAllAction(TreeHolder tableHolder)
		{
			putValue(Action.SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/select_all.png")));
			putValue(Action.SHORT_DESCRIPTION, Message.Arg(
					Application.GetResourceBundle(), "select.all"));
			this.tableHolder = tableHolder;
		}

		public void actionPerformed(ActionEvent actionEvent)
		{
			if (tableHolder == null)
				return;
			if (tableHolder.getTree() == null)
				return;
			tableHolder.getTree().addSelectionInterval(0, tableHolder.getTree().getRowCount() - 1);
		}

	}

	class NewProjectAction extends AbstractAction
	{
		public NewProjectAction()
		{
			putValue(Action.NAME, Message.Arg(resourceBundle, "new.project") + "...");
			putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "new.project") + "...");
			putValue(Action.SMALL_ICON, new ImageIcon(ClassLoader
					.getSystemResource("com/evdevel/linkmanager/ui/newprj24.png")));
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_DOWN_MASK));
		}

		public void actionPerformed(ActionEvent e)
		{
			ShowNewProjectStepByStep(false);
		}
	}

	class RefreshAction extends AbstractAction
	{
		public RefreshAction()
		{
			putValue(Action.SMALL_ICON, Icons.REFRESH);
			putValue("TINY_ICON", Icons.REFRESH_SMALL);

			putValue(Action.NAME, Message.Arg(resourceBundle, "p.t"));
			putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "p.d"));
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
			putValue(Action.MNEMONIC_KEY, com.evdevel.util.StringUtils.toInteger(KeyEvent.VK_F5));
			setEnabled(false);
		}

		/**
		 * Each press flips the project between paused and running. The toolbar button, the menu
		 * item and TaskStatus are all set from the project's state after the toggle, so they
		 * cannot drift apart.
		 */
		public void actionPerformed(ActionEvent e)
		{
			getProject().toggleUpdate();
			setUpdateButtonsState(getProject().isUpdatePaused());
			TaskStatus.setPaused(getProject().isUpdatePaused());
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
			UpdateOptions opt = new UpdateOptions(false, true, false, true, false);
			TaskMonitor tm = new TaskMonitor();
			tm.setInteractive(false);
			getProject().startUpdate(opt, tm);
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
			UpdateOptions opt = new UpdateOptions(true, false, true, false, false);
			getProject().runUpdate(opt, new TaskMonitor(), false);
		}
	}

	class ButtonHighlightAdapter extends MouseAdapter
	{
		@Override
		public void mouseEntered(MouseEvent e)
		{
			// The cast means this adapter may only be attached to JButtons. A disabled button is
			// never highlighted on hover, but leaving always resets the style.
			JButton btn = (JButton) e.getComponent();
			if (btn.isEnabled())
				applyButtonStyle(btn, false);
		}

		@Override
		public void mouseExited(MouseEvent e)
		{
			JButton btn = (JButton) e.getComponent();
			applyButtonStyle(btn, true);
		}
	}

	/**
	 * true shows the resume look. false restores the refresh icon and copies the tooltip and name
	 * from checkLinksForcedAction, so that action must be created before this is called.
	 */
	private void setUpdateButtonsState(boolean isResume)
	{
		if (isResume)
		{
			refreshButton.setIcon(Icons.RESUME);
			menuItem.setIcon(Icons.RESUME_SMALL);
			refreshButton.setToolTipText(Message.Arg(Application.GetResourceBundle(),
					"resume.update"));
			menuItem.setToolTipText(Message.Arg(Application.GetResourceBundle(), "resume.update"));
			menuItem.setText(Message.Arg(Application.GetResourceBundle(), "resume"));
		}
		else
		{
			refreshButton.setIcon(Icons.REFRESH);
			menuItem.setIcon(Icons.REFRESH_SMALL);
			refreshButton.setToolTipText((String) checkLinksForcedAction
					.getValue(Action.SHORT_DESCRIPTION));
			menuItem.setToolTipText((String) checkLinksForcedAction.getValue(Action.SHORT_DESCRIPTION));
			menuItem.setText((String) checkLinksForcedAction.getValue(Action.NAME));
		}
	}

	@Override
	protected boolean isRestricted()
	{
		return !LicenseManager.isProVersion();
	}

	@Override
	protected boolean checkFeatureAccess()
	{
		// The message is shown on every denied check, and the validity is read a second time for
		// the return value.
		if (!LicenseManager.isLicenseValid())
			DisplayFeatureNotAvailableMessage();
		return LicenseManager.isLicenseValid();
	}

	public static void ShowErrorReport(Project p, UserInterface ui, boolean showDialog)
	{
		// A null event is passed because the report action runs directly, not from a UI event.
		new ErrorReporter(p, ui, showDialog).getReportAction().actionPerformed(
				null);
	}

	public void ShowTrialDialog()
	{
		new TrialAction(true).actionPerformed(null);
	}

	public void ShowProxyManager()
	{
		new com.evdevel.ui.ProxyManagerDialog(
				AbstractApplication.GetApplicationStorage().getProxySettings()).showManager();
	}

	private void addLayoutMenu(JMenu menu)
	{
		currentLayout = com.evdevel.ui.layout.Layout.DEFAULT;
		layoutMenu = new JMenu(Message.Arg(AbstractApplication.GetResourceBundle(),
				"menu.layout"));
		styleMenu(layoutMenu);
		layoutMenu.setIcon(MENU_ICON);
		menu.add(layoutMenu);
		rebuildLayoutMenu();
	}

	/**
	 * Clears and refills the menu each time so saved layouts added or removed elsewhere appear.
	 * DEFAULT is always listed first.
	 */
	private void rebuildLayoutMenu()
	{
		layoutMenu.removeAll();
		JMenuItem manageLayout = new JMenuItem(Message.Arg(
				AbstractApplication.GetResourceBundle(), "layout.manager"));
		manageLayout.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				Vector layoutList = AbstractApplication.GetApplicationStorage().getLayouts();
				new com.evdevel.ui.layout.LayoutManagerDialog(layoutList, getProject()
						.getReports());
				// Rebuilt after the manager dialog so renamed or deleted layouts are reflected.
				rebuildLayoutMenu();
			}
		});
		layoutMenu.add(manageLayout);
		layoutMenu.addSeparator();
		Action action = null;
		Vector layoutList = AbstractApplication.GetApplicationStorage().getLayouts();
		Vector defLayoutList = new Vector();
		defLayoutList.add(com.evdevel.ui.layout.Layout.DEFAULT);
		defLayoutList.addAll(layoutList);
		for (int i = 0; i < defLayoutList.size(); ++i)
		{
			com.evdevel.ui.layout.Layout layout = (com.evdevel.ui.layout.Layout) defLayoutList
					.get(i);
			JCheckBoxMenuItem layoutItem = new JCheckBoxMenuItem(layout.getLayoutName());
			layoutItem.addActionListener(action = createLayoutAction(layout));
			// Selection goes by layout name, not by identity, so a layout reloaded from storage
			// still shows as checked.
			if (currentLayout != null && layout.getLayoutName().equals(currentLayout.getLayoutName()))
				layoutItem.setSelected(true);
			else
				layoutItem.setSelected(false);
			layoutMenu.add(layoutItem);
		}
	}

	private Action createLayoutAction(com.evdevel.ui.layout.Layout layout)
	{
		return new LayoutSelectAction(layout);
	}

	/**
	 * Swing components may only be touched on the event dispatch thread. A call from any other
	 * thread is queued with invokeLater, so it runs later, not before this method returns.
	 */
	private void switchLayout(final com.evdevel.ui.layout.Layout layout)
	{
		if (java.awt.EventQueue.isDispatchThread())
			applyLayout(layout);
		else
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					applyLayout(layout);
				}
			});
		}
	}

	/**
	 * Rebuilds the report tabs for the chosen layout. helpVisible stays true while tabs are
	 * removed and re-added and drops back to false before the selection is restored. The report
	 * marked current is found by title first, so it can be reselected after the rebuild.
	 */
	private void applyLayout(com.evdevel.ui.layout.Layout layout)
	{
		currentLayout = layout;
		helpVisible = true;
		Vector rpt = getProject().getReports();
		if (currentReport != null)
		{
			RemoveReportFromUI(currentReport);
		}
		// The progress report is removed together with the others, so it never remains as a stray
		// tab after a layout change.
		RemoveReportFromUI(ProgressIndicator.getReport((Project) currentDocument));
		String selectedReportName = null;
		for (int i = 0; i < rpt.size(); ++i)
		{
			Report rep = (Report) rpt.get(i);
			if (rep.isCurrentReport())
			{
				selectedReportName = rep.getReportTitle();
				break;
			}
		}
		int indexSelectedComp = -1;
		// Every report is removed first and only those whose type the layout includes are added
		// back. This keeps the tab order the same as the project's report order.
		for (int i = 0; i < rpt.size(); ++i)
		{
			Report rep = (Report) rpt.get(i);
			RemoveReportFromUI(rep);
			if (currentLayout.includes(rep.getReportType()))
				AddReportToUI(rep);
		}
		helpVisible = false;
		if (selectedReportName != null)
			for (int i = 0; i < tabbedPane.getTabCount(); ++i)
			{
				String tabName = tabbedPane.getTitleAt(i);
				// The match is a prefix test because a tab title can carry extra text after the
				// report title.
				if (tabName.startsWith(selectedReportName))
				{
					indexSelectedComp = i;
					break;
				}
			}

		if (tabChangeListener != null)
		{
			// If no tab matched, the listener is called directly. The selected index may not
			// change in that case, so no change event would fire and the dependent panels would
			// not refresh.
			if (indexSelectedComp == -1)
				tabChangeListener.stateChanged(new ChangeEvent(tabbedPane));
			else
				tabbedPane.setSelectedIndex(indexSelectedComp);
		}
		else if (indexSelectedComp != -1)
			tabbedPane.setSelectedIndex(indexSelectedComp);

		// Force update of the selected component in the left panel
		int index = tabbedPane.getSelectedIndex();
		if (index != -1)
		{
			// Tab index i is used as an index into reportList, so both must hold the reports in
			// the same order.
			SetLeftComponent(((Report) reportList.get(index))
					.getLeftPanel());
		}
		// Rebuilt last so the checked item follows the new currentLayout.
		rebuildLayoutMenu();
	}

	/**
	 * Nothing is written while no layout has been chosen.
	 */
	private void saveLastLayout()
	{
		if (currentLayout == null)
			return;
		AbstractApplication.GetApplicationStorage().putString("LastSelectedLayout",
				currentLayout.getLayoutName());
	}

	/**
	 * The default layout needs no switch. A saved name that no longer matches any stored layout is
	 * silently ignored.
	 */
	public void LoadLastLayout()
	{
		String lastLayoutName = AbstractApplication.GetApplicationStorage().getString(
				"LastSelectedLayout", com.evdevel.ui.layout.Layout.DEFAULT.getLayoutName());
		if (lastLayoutName.equals(com.evdevel.ui.layout.Layout.DEFAULT.getLayoutName()))
			return;
		com.evdevel.ui.layout.Layout layout = null;
		Vector layouts = AbstractApplication.GetApplicationStorage().getLayouts();
		for (int i = 0; i < layouts.size(); ++i)
		{
			com.evdevel.ui.layout.Layout tmp = (com.evdevel.ui.layout.Layout) layouts
					.get(i);
			if (tmp.getLayoutName().equals(lastLayoutName))
			{
				layout = tmp;
				break;
			}
		}
		if (layout != null)
			switchLayout(layout);
	}

	class LayoutSelectAction extends AbstractAction
	{
		private com.evdevel.ui.layout.Layout	project;

		public LayoutSelectAction(com.evdevel.ui.layout.Layout p)
		{
			project = p;
			putValue(Action.NAME, project.getLayoutName());
		}

		/**
		 * A switch happens only when the name differs, so choosing the active layout again does
		 * not rebuild the tabs.
		 */
		public void actionPerformed(ActionEvent evt)
		{
			if (currentLayout != null)
			{
				if (!project.getLayoutName().equals(currentLayout.getLayoutName()))
				{
					switchLayout(project);
				}
			}
			else
				switchLayout(project);
		}
	}

	/**
	 * -1 means "no id" for either the project or the multi-update. A multi-update event gets only
	 * the multi-update log. A standalone project update gets only the project log. Every other
	 * event gets both logs, with the multi id taken from the ProjectUpdateEvent.
	 */
	@Override
	public AbstractAction[] GetLogEvents(com.evdevel.logging.LogEvent event)
	{
		AbstractAction[] actions = null;
		if (event instanceof MultiUpdateEvent)
		{
			actions = new AbstractAction[1];
			actions[0] = new LogEventAction(-1, event.getProjectId(), Message
					.Arg("multi.update.log"));
		}
		else if (event instanceof ProjectUpdateEvent
				&& ((ProjectUpdateEvent) event).getMultiUpdateId() == -1)
		{
			actions = new AbstractAction[1];
			actions[0] = new LogEventAction(event.getProjectId(), -1, Message
					.Arg("prj.update.log"));
		}
		else
		{
			actions = new AbstractAction[2];
			actions[0] = new LogEventAction(event.getProjectId(), -1, Message
					.Arg("prj.update.log"));
			actions[1] = new LogEventAction(-1, ((ProjectUpdateEvent) event)
					.getMultiUpdateId(), Message.Arg("multi.update.log"));
		}
		return actions;
	}

	class LogEventAction extends AbstractAction
	{
		private long	projectId;
		private long	multiId;

		public LogEventAction()
		{
			this(-1, -1, Message.Arg(resourceBundle, "events.viewer.title"));
		}

		/**
		 * Only the general viewer, with both ids at -1, gets the logger icons. Entries built from
		 * a log event show text only.
		 */
		public LogEventAction(long pId, long mId, String title)
		{
			super();
			projectId = pId;
			multiId = mId;
			putValue(Action.NAME, title);
			if (pId == -1 && mId == -1)
			{
				URL iconURL24 = ClassLoader.getSystemResource("com/evdevel/ui/logger24x24.png");
				putValue(Action.SMALL_ICON, new ImageIcon(iconURL24));
				URL iconURL16 = ClassLoader.getSystemResource("com/evdevel/ui/logger16x16.png");
				putValue("TINY_ICON", new ImageIcon(iconURL16));
			}
			putValue(Action.SHORT_DESCRIPTION, title);
		}

		public void actionPerformed(ActionEvent arg0)
		{
			com.evdevel.viewer.EventsViewer eventsViewer = new com.evdevel.viewer.EventsViewer(GetFrame(),
					com.evdevel.ui.WindowUtils.getLogSource(), false, projectId, multiId);
			eventsViewer.setDataSource(currentDocument.getDataSource());
			eventsViewer.showViewer();
		}
	}

	/**
	 * tabCounter acts as the update flag: 0 means up to date, anything else means an update is
	 * available. It is set before the queued refresh runs, so the button shows the new state.
	 */
	@Override
	public void SetUpdateAvailableUI(final String SpecifiedPageLink, final boolean ShowTooltip)
	{
		tabCounter = 1;
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				refreshUpdateStatusButton();
				if (ShowTooltip)
					ShowAppUpdateTooltip();
			}
		});
	}

	public void ShowAppUpdateTooltip()
	{
		// The balloon needs an on-screen anchor, so nothing is shown while the button is hidden.
		if (helpButton.isShowing())
		{
			new com.evdevel.ui.BalloonTip(Message.Arg("latest.update.tooltip"), 250, 80, helpButton);
		}
	}

	/**
	 * The flag comes from whether a patch URL is stored in the preferences. The button is created
	 * lazily here and again in refreshUpdateStatusButton, so the order of these calls does not
	 * matter.
	 */
	private void initUpdateStatus()
	{
		String url = AbstractApplication.GetPreferences().get(AbstractApplication.GetPatchFileReg(""), null);
		if (url == null)
			tabCounter = 0;
		else
			tabCounter = 1;
		if (helpButton == null)
			createUpdateStatusButton();
		refreshUpdateStatusButton();
	}

	private void createUpdateStatusButton()
	{
		helpButton = new JButton();
		helpButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		helpButton.setMargin(new Insets(1, 1, 1, 1));
		helpButton.setContentAreaFilled(false);
		helpButton.setBorder(javax.swing.BorderFactory.createEmptyBorder());
		helpButton.setFocusable(false);
		helpButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Clicks do nothing while the application is up to date. Otherwise the stored
				// patch URL is read again at click time, so a URL saved after startup is still
				// used.
				if (tabCounter != 0)
				{
					String url = "";

					url = AbstractApplication.GetPreferences().get(AbstractApplication.GetPatchFileReg(""), null);

					NetworkUtils.openUrl(url, "", null, true);
				}

			}
		});
	}

	private void refreshUpdateStatusButton()
	{
		if (helpButton == null)
			createUpdateStatusButton();
		if (tabCounter == 0)
		{
			helpButton.setIcon(Icons.UP_TO_DATE);
			helpButton.setToolTipText(Message.Arg("app.updtodate"));
		}
		else
		{
			helpButton.setIcon(Icons.NEEDS_UPDATE);
			helpButton.setToolTipText(Message.Arg("app.needsupdate"));
		}
	}

	static public void ShowLanguageWarning(String languageName)
	{
		JOptionPane
				.showMessageDialog(GetFrame(), Message.Arg(resourceBundle, "language.change"), Message
						.Arg(resourceBundle, "warning"), JOptionPane.WARNING_MESSAGE);
	}

	/*
	 * Forwards item events to handleItemChange unless events are currently
	 * being ignored.
	 */
	abstract class GuardedItemListener implements ItemListener
	{
		private boolean	ignoreEvents	= false;

		public abstract void handleItemChange(ItemEvent l);

		public void itemStateChanged(ItemEvent l)
		{
			if (ignoreEvents)
				return;
			handleItemChange(l);
		}

		private void suppressEvents()
		{
			ignoreEvents = true;
		}

		private void resumeEvents()
		{
			ignoreEvents = false;
		}
	}

	class LinkPagesAction extends AbstractAction
	{
		public LinkPagesAction()
		{
			putValue(Action.NAME, Message.Arg(Application.GetResourceBundle(),
					"gen.linkpages"));
		}

		public void actionPerformed(ActionEvent e)
		{
			ShowLinkPage();
		}
	}

	class ManageUsersAction extends AbstractAction
	{
		public ManageUsersAction()
		{
			putValue(Action.NAME, Message.Arg(Application.GetResourceBundle(),
					"status.manager.menu")
					+ "...");
		}

		public void actionPerformed(ActionEvent e)
		{
			// Requires right 5. Without it the user sees the no-rights message and no dialog
			// opens.
			if (!AbstractApplication.HasRight(5))
			{
				showNoRightsMessage();
				return;
			}
			ProjectStatusDialog psd = new ProjectStatusDialog(getProject());
		}
	}

	class ManageCategoriesAction extends AbstractAction
	{
		public ManageCategoriesAction()
		{
			putValue(Action.NAME, Message.Arg(
					Application.GetResourceBundle(), "manage.categories"));
		}

		public void actionPerformed(ActionEvent e)
		{
			if (!AbstractApplication.HasRight(5))
			{
				showNoRightsMessage();
				return;
			}
			// The categories are read on a background thread so the UI does not stall. The dialog
			// is built on the event dispatch thread because it is a Swing component.
			BaseThread bp = new BaseThread()
			{
				@Override
				public void run()
				{
					final Vector cat = ((ProjectDefaults) getProject()
							.getDefaults()).getCategories();
					javax.swing.SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							com.evdevel.linkmanager.ui.categories.CategoryManagerDialog dlg = new com.evdevel.linkmanager.ui.categories.CategoryManagerDialog(
									cat, getProject());
							dlg.display();
						}
					});
				}
			};
			bp.start();
		}
	}

	class TriggerTemplateAction extends AbstractAction
	{
		private com.evdevel.linkmanager.db.TriggerTemplateList	triggerTemplate;

		public TriggerTemplateAction()
		{
			putValue(Action.NAME, GetSimpleResource("trigger.template.title")
					+ "...");
			putValue(Action.SMALL_ICON, com.evdevel.ui.WindowUtils.MENU_ICON);
		}

		public void actionPerformed(ActionEvent evt)
		{
			// The license check comes before the rights check, so unlicensed users see the feature
			// message even when they also lack the right.
			if (!LicenseManager.isProVersion())
			{
				DisplayFeatureNotAvailableMessage();
				return;
			}
			if (!AbstractApplication.HasRight(5))
			{
				showNoRightsMessage();
				return;
			}
			ReaderTask reader = new ReaderTask()
			{

				@Override
				public void execute() throws SQLite.Exception
				{
					triggerTemplate = getProject().getDatabase()
							.readTriggerTemplates(this);
				}

				@Override
				public String getTaskName()
				{
					return "TriggerTemplatesManage Reader";
				}
			};
			// The dialog is given whatever triggerTemplate holds once runReader returns.
			getProject().runReader(reader);
			TriggerTemplateDialog ttd = new TriggerTemplateDialog(getProject(),
					triggerTemplate);
			ttd.setVisible(true);
		}
	}

	class ApplyUpdateAction extends AbstractAction
	{
		public ApplyUpdateAction()
		{
			putValue(Action.NAME, ProgressIndicator.TITLE);
			putValue(Action.SHORT_DESCRIPTION, ProgressIndicator.TITLE);
			putValue(Action.SMALL_ICON, Icons.APPLY_UPDATE);
			putValue("TINY_ICON", Icons.APPLY_UPDATE);
		}

		public void actionPerformed(ActionEvent evt)
		{
			getProject().applyUpdate();
		}
	}

	class AssistantAction extends AbstractAction
	{
		public AssistantAction()
		{
			putValue(Action.NAME, GetSimpleResource("assistant"));
			putValue(Action.SHORT_DESCRIPTION, GetSimpleResource("assistant"));
			putValue(Action.SMALL_ICON, GetImageIcon("com/evdevel/linkmanager/ui/assistant.png"));
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
		}

		public void actionPerformed(ActionEvent e)
		{
			ShowAssistant();
		}
	}

	class MultipleUpdateAction extends AbstractAction
	{
		private UpdateOptions	updateOptions;

		public MultipleUpdateAction()
		{
			putValue(Action.NAME, Message.Arg(Application.GetResourceBundle(),
					"upd.opt"));
		}

		public void actionPerformed(ActionEvent e)
		{
			// Defaults when nothing is stored: steps 1 and 2 on; OnlyCount, GetRank and step 3
			// off.
			UpdateOptions startUpdateOptions = new UpdateOptions(Application.GetApplicationStorage()
					.getBoolean("MultipleUpdateDialog.UpdateStep1", true),
					Application.GetApplicationStorage().getBoolean(
							"MultipleUpdateDialog.UpdateStep2", true), Application.GetApplicationStorage()
							.getBoolean("MultipleUpdateDialog.UpdateStep1.OnlyCount", false),
					Application.GetApplicationStorage().getBoolean("MultipleUpdateDialog.UpdateStep1.GetRank",
							false), Application.GetApplicationStorage().getBoolean("MultipleUpdateDialog.UpdateStep3",
							false));
			updateOptions = new UpdateOptionsDialog(
					startUpdateOptions, GetFrame()).getResult();
			// A null result leaves the stored choices unchanged. The earlier updateOptions value
			// is still replaced by null, so the next getUpdateOptions call reloads from storage.
			if (updateOptions != null)
			{
				Application.GetApplicationStorage().putBoolean("MultipleUpdateDialog.UpdateStep1",
						updateOptions.isUpdateStep1());
				Application.GetApplicationStorage().putBoolean("MultipleUpdateDialog.UpdateStep2",
						updateOptions.isUpdateStep2());
				Application.GetApplicationStorage().putBoolean(
						"MultipleUpdateDialog.UpdateStep1.OnlyCount", updateOptions.isOnlyCount());
				Application.GetApplicationStorage().putBoolean("MultipleUpdateDialog.UpdateStep1.GetRank",
						updateOptions.isGetRank());
				Application.GetApplicationStorage().putBoolean("MultipleUpdateDialog.UpdateStep3",
						updateOptions.isUpdateStep3());
			}
		}

		/**
		 * Built lazily from the stored choices with the same defaults as actionPerformed, so
		 * callers get options even if the dialog was never opened.
		 */
		public UpdateOptions getUpdateOptions()
		{
			if (updateOptions == null)
			{
				updateOptions = new UpdateOptions(Application.GetApplicationStorage()
						.getBoolean("MultipleUpdateDialog.UpdateStep1", true),
						Application.GetApplicationStorage().getBoolean("MultipleUpdateDialog.UpdateStep2",
								true), Application.GetApplicationStorage().getBoolean(
								"MultipleUpdateDialog.UpdateStep1.OnlyCount", false),
						Application.GetApplicationStorage().getBoolean("MultipleUpdateDialog.UpdateStep1.GetRank",
								false), Application.GetApplicationStorage().getBoolean(
								"MultipleUpdateDialog.UpdateStep3", false));
			}
			return updateOptions;
		}
	}
}
