/*
 * Wires the main window's shortcuts and dialogs around the current project's report tabs. Each
 * shortcut is a HelpPanel with a localized title, description and icon, built once by
 * createActions. Its perform method either switches the tabbed pane to a report view or opens a
 * dialog such as project settings, the report manager or the scheduler. Report views are fetched
 * by index through getReport, which adds a report's tab the first time it is asked for; the tab to
 * select is then found from the report's position in the reports vector. Most shortcuts start a
 * BackgroundTask, and those that change a report hand the Swing work back to the event thread with
 * SwingUtilities.invokeLater. Inner classes handle the project combo's focus, delay combo
 * filtering by one second, gate the multi-project update and multi-report generation behind a
 * feature flag, and adapt the multiple-report-templates dialog.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.FeatureFlags;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankColumns;
import com.evdevel.awebrank.ui.reports.keywords.KeywordRankController;
import com.evdevel.awebrank.ui.reports.overview.OverviewReport;
import com.evdevel.awebrank.ui.reports.serank.ReportController;
import com.evdevel.awebrank.ui.reports.visibility.ReportVisibility;
import com.evdevel.f.RecipientSource;
import com.evdevel.project.Project2;
import com.evdevel.ui.AbstractMultipleReportTemplatesDialog;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.HelpPanel;
import com.evdevel.ui.ReportPanel;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.Messages;
import com.evdevel.util.ProjectComboEdit;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Relies on the inherited project, projectCombo and main frame. Its own state is the reports
 * vector and tabbedPane, whose positions must line up because tabs are selected with
 * reports.indexOf. It also holds the lazily built shortcut panels and actions.
 */
public class UserInterface extends AbstractUserInterface implements IMacOSXHandlersImpl, IContextHelpListener
{
	/** This will keep the report tabs */
	private Vector reports;
	/** Action showing the report manager */
	private Action reportManagerAction;
	/** The resource bundle where we extract the resources from */
	private static final ResourceBundle resourceBundle = Application.GetResourceBundle();
	/** The tabbed pane that holds the report tabs */
	private JTabbedPane tabbedPane;
	/** Update multiple projects */
	private Action updateMultipleProjectsAction;

	/** The key under which the width is saved */
	public final static String WIDTH_KEY = "Width";

	/**
	 * Static, so the first GenerateMultipleReports created by generateMultiReportsState is kept
	 * for the life of the class and reused on every later click. As an inner-class instance it
	 * stays tied to the UserInterface that created it.
	 */
	private static GenerateMultipleReports generateMultipleReportsAction;

	/**
	 * Storage key for the context help visibility flag; HideContextHelp writes false and
	 * showContextHelp writes true under it in the application storage.
	 */
	private static String contextHelpKey;
	/** Shortcut showing the website rankings */
	private HelpPanel leftPanelSplitter;
	/** Shortcut showing the website evolution */
	private HelpPanel rightPanelSplitter;
	/** Shortcut showing the website overview */
	private HelpPanel topPanelSplitter;
	/** Shortcut showing the website visibility */
	private HelpPanel bottomPanelSplitter;
	/** Shortcut showing the add website page */
	private HelpPanel addWebsiteAction;
	/** Shortcut showing the keyword rankings */
	private HelpPanel filterPanelSplitter;
	/** Shortcut showing the keyword evolution */
	private HelpPanel keywordEvolutionAction;
	/** Shortcut showing the keyword overview */
	private HelpPanel keywordOverviewAction;
	/** Shortcut showing the add keyword page */
	private HelpPanel addKeywordAction;
	/** Shortcut for the quick import of Google keywords */
	private HelpPanel chartPanelSplitter;
	/** Shortcut showing the search engine rankings */
	private HelpPanel searchEngineRankState;
	/** Shortcut showing the search engine evolution */
	private HelpPanel searchEngineEvolutionAction;
	/** Shortcut showing the search engine overview */
	private HelpPanel detailSplitter;
	/** Shortcut showing the submit tab */
	private HelpPanel historySplitter;
	/** Shortcut showing the add search engine page */
	private HelpPanel addSearchEngineAction;
	/** Shortcut updating the project */
	private HelpPanel toolbarSplitter;
	/** Shortcut updating multiple projects */
	private HelpPanel frameLayout;
	/** Shortcut showing the project manager */
	private HelpPanel dialogSplitter;
	/** Shortcut showing the report manager */
	private HelpPanel importWpgState;
	/** Shortcut showing the filter manager */
	private HelpPanel filtersState;
	/** Shortcut generating multiple reports */
	private HelpPanel generateMultiReportsState;
	/** Shortcut showing the project settings */
	private HelpPanel filterSplitter;
	/** Shortcut creating a report template */
	private HelpPanel createReportAction;
	/** Shortcut creating a scheduler task */
	private HelpPanel createSchedulerAction;
	/** Shortcut showing the help tab */
	private HelpPanel helpAction2;

	/** Handles the focus events of the project combo box */
	private class ComboFocusHandler implements FocusListener
	{
		/** Select the editor text when focus comes from another component */
		public void focusGained(FocusEvent e)
		{
			// FocusEvent reports a null opposite component when focus comes from outside this Java
			// application or from no component. The editor text is therefore selected only when
			// focus moves in from another component of this application.
			if (e.getComponent() != null && e.getOppositeComponent() != null)
				((ProjectComboEdit) projectCombo.getEditor()).SelectText();
		}

		/** Reset the combo when it loses focus */
		public void focusLost(FocusEvent e)
		{
			// comboFocusActive reads false exactly while this handler resets the editor text and
			// restores the size, and is set back to true at the end.
			comboFocusActive = false;

			// reset the editor for when the combo is reselected
			resetComboText();

			// Marks the combo inactive on every focus loss, after the editor text has been reset
			// and before any saved size is restored.
			comboInactive = true;

			// savedComboSize holds a size recorded before the combo was enlarged. It is applied
			// back once and then cleared, so a later focus loss with no new saved size leaves the
			// current size alone.
			if (savedComboSize != null)
			{
				// Dropping the minimum size to zero first lets the layout honour the smaller saved
				// preferred size instead of being held at a larger minimum.
				projectCombo.setMinimumSize(new Dimension(0, 0));
				projectCombo.setPreferredSize(savedComboSize);
				projectCombo.setSize(savedComboSize);
				savedComboSize = null;
			}

			// deselect the text
			((ProjectComboEdit) projectCombo.getEditor()).DeselectText();

			// Re-enabled only after the text is deselected, closing the span opened at the start
			// of this method.
			comboFocusActive = true;
		}
	}

	/** A background task that filters the combo items after a delay unless cancelled */
	class DelayedRefreshTask extends BackgroundTask
	{
		/**
		 * Set by cancel and read once, after the one-second wait, to decide whether to filter.
		 */
		boolean cancelled = false;

		/**
		 * Only raises the flag and does not interrupt the sleeping thread. A cancelled task still
		 * waits out its second, then returns without filtering.
		 */
		public void cancel()
		{
			this.cancelled = true;
		}

		public DelayedRefreshTask()
		{

		}

		/**
		 * Runs on the task's own thread: it sleeps for 1000 ms, then checks the flag and calls
		 * filterComboItems. Filtering therefore happens at least one second after the task starts,
		 * unless the sleep is interrupted.
		 */
		@Override
		public void run()
		{
			// An interrupt ends the wait early and is swallowed. The cancel check still runs
			// afterwards, so an interrupted task that was not cancelled filters at once.
			try
			{
				// wait 1 sec
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
			}

			// A cancel that arrives after this check has no effect; the filtering below still
			// runs.
			if (cancelled)
				return;

			// Called from the background thread itself, not through invokeLater.
			filterComboItems();
		}

	}

	/** Start the update multiple projects dialog */
	class StartUpdateMultipleProjectsAction extends AbstractAction
	{
		/** Construct the start update multiple projects action*/
		public StartUpdateMultipleProjectsAction()
		{
			// The localized label gets an ellipsis appended, the usual Swing hint that the action
			// opens a dialog.
			putValue(Action.NAME, Messages.getString(resourceBundle, "update.multiple.projects") + "...");
			// ClassLoader.getSystemResource looks the image up on the system class path, not
			// through this class's own loader.
			putValue(SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/multiple-updates.png")));
		}

		/** Show the dialog*/
		public void actionPerformed(ActionEvent e)
		{
			// Feature gate: when the flag is off the user only sees the not-available message and
			// no dialog opens. Callers such as frameLayout pass a null event, which is fine
			// because e is never read.
			if (!FeatureFlags.isFeatureEnabled())
			{
				DisplayFeatureNotAvailableMessage();
				return;
			}
			UpdateMultipleProjects();
		}
	}

	/**
	 * Generate multiple reports, that is show the
	 * AbstractMultipleReportTemplatesDialog
	 */
	class GenerateMultipleReports extends AbstractAction
	{
		/**
		 * Built on the first click that gets past the checks and reused afterwards. It keeps the
		 * project it was constructed with, and later clicks only replace its template list.
		 */
		private AbstractMultipleReportTemplatesDialog mDialog;

		/** Construct the action*/
		public GenerateMultipleReports()
		{
			// The same localized text serves as both the action name and its tooltip.
			String text = Messages.getString(resourceBundle, "generate.multiple.templates");
			putValue(Action.NAME, text);
			putValue(Action.SHORT_DESCRIPTION, text);
		}

		/** Show the dialog**/
		public void actionPerformed(ActionEvent e)
		{
			// Same feature gate as the multi-project update; the null event passed by
			// generateMultiReportsState is never read.
			if (!FeatureFlags.isFeatureEnabled())
			{
				DisplayFeatureNotAvailableMessage();
				return;
			}

			// With an empty project the click returns silently, without a message or a dialog.
			if (project.isEmpty())
				return;

			// Templates are reloaded from storage by the project's ID on every click, so templates
			// added since the last click appear in the dialog.
			ArrayList availableTemplates = Application.GetStorage().getReportTemplates(project.GetID());

			// The first click builds the dialog with the current project; later clicks reuse it
			// and only swap in the fresh template list.
			if (mDialog == null)
				mDialog = new MultipleReportsDialog(availableTemplates, project);
			else
				mDialog.setTemplates(availableTemplates);

			mDialog.showDialog();

		}
	}

	/** Just overwrite some methods */
	class MultipleReportsDialog extends AbstractMultipleReportTemplatesDialog
	{
		/** Override the constructor */
		public MultipleReportsDialog(Collection availableTemplates, Project2 pro)
		{
			// Hands the templates and project straight to AbstractMultipleReportTemplatesDialog.
			// This subclass changes only how a report is generated and how inputs are checked.
			super(availableTemplates, pro);
		}

		/** Generate the specified report */
		@Override
		protected RecipientSource generateReport(ReportUITemplate template, int sta)
		{
			// Maps sta to a three-state flag: 2 gives TRUE, 1 gives FALSE, and any other value,
			// such as 0, leaves it null. For example, sta = 1 reaches GenerateUIReport with
			// Boolean.FALSE.
			Boolean showTemplatePreferences = null;
			if (sta == 2)
				showTemplatePreferences = Boolean.TRUE;
			else if (sta == 1)
				showTemplatePreferences = Boolean.FALSE;

			// Every report is generated with -1 as the second argument and the fixed flags false,
			// true, false. Only the template and the preferences flag vary between calls.
			return GenerateUIReport(template, -1, showTemplatePreferences, false, true, false);
		}

		/** Override verifyInputs */
		@Override
		protected boolean verifyInputs()
		{
			// A cancelled input form fails verification silently, with no warning dialog.
			if (reportInputs.isCancelled())
				return false;

			// Inputs that are not valid get a warning dialog, parented on the main frame, before
			// verification fails.
			if (!reportInputs.HasValidInputs())
			{
				String message = Messages.getString(resourceBundle, "report.empty.warning.text");
				String title = Messages.getString(resourceBundle, "warning");
				JOptionPane.showMessageDialog(getMainFrame(), message, title, JOptionPane.WARNING_MESSAGE);
				return false;
			}
			// Reached only when the inputs are neither cancelled nor invalid.
			return true;
		}
	}

	/** Hide the context help and save this setting */
	public void HideContextHelp()
	{
		// Both this method and showContextHelp write the same contextHelpKey, so whichever ran
		// last decides the stored value. The visibility change and the save run on every call,
		// even if help is already hidden.
		setContextHelpVisibleLater(false);
		AbstractApplication.GetApplicationStorage().setBoolean(contextHelpKey, false);
	}

	/** Show the context help again and save this setting */
	private void showContextHelp()
	{
		// Writes true under the key HideContextHelp uses, undoing its stored setting.
		setContextHelpVisibleLater(true);
		AbstractApplication.GetApplicationStorage().setBoolean(contextHelpKey, true);
	}

	/**
	 * Open the project dialog and update the project when the dialog is finished
	 *
	 * @param index the index of the dialog page to start
	 */
	private void editProject(int index)
	{

		// The dialog edits the project returned by GetProject and opens at the requested page;
		// chartPanelSplitter, for example, opens it at page 2.
		NewProjectDialog dialog = new NewProjectDialog(GetProject());
		dialog.setStartPage(index);

		// Only a dialog result of 1 applies the edits; any other result leaves the project and the
		// cursor untouched.
		if (dialog.showDialog(mainFrame) == 1)
		{
			// The wait cursor covers both the project update and the top-sites check, and is reset
			// to the default once both return.
			getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			// UpdateProject receives the edited project with the added, removed and changed items
			// and the update options. Its boolean result goes to CheckTopSitesRefresh as
			// disableNagForm, along with the inherited project cast to Project.
			boolean disableNagForm = Application.UpdateProject(dialog.getEditedProject(), dialog.getAddedItems(),
					dialog.getRemovedItems(), dialog.getChangedItems(), dialog.getUpdateOptions());


			// check the top site ranking again
			CheckTopSitesRefresh((Project) project, disableNagForm, dialog);

			getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}

	}

	/**
	 * Get the report with the given index from the project. If the report
	 * is not shown yet then it is added to the UI
	 *
	 * @param index the index of the report to return
	 */
	private ReportPanel getReport(int index)
	{
		// The shortcuts rely on fixed report positions. They cast index 0 to CurrentRankColumns, 1
		// to KeywordRankController, 2 to ReportController, 4 to OverviewReport and 5 to
		// ReportVisibility. A project holding another type at one of those positions makes that
		// shortcut throw ClassCastException.
		ReportPanel report = GetProject().getReport(index);

		// A report is added to the UI only the first time it is requested; later calls find it in
		// reports and skip AddReportToUI, so repeated clicks never add duplicate tabs. Callers
		// then select the tab with reports.indexOf, which works because the report is in the
		// vector by this point.
		if (!reports.contains(report))
		{
			AddReportToUI(report);
		}
		return report;
	}

	/** Create the shortcut actions once */
	private void createActions()
	{
		// leftPanelSplitter is the first panel assigned below, so a non-null value means the set
		// was already built and a repeat call returns without rebuilding it.
		if (leftPanelSplitter != null)
			return;
		// report
		ImageIcon evolutionIcon = GetImageIcon("com/evdevel/ui/reports16.png");
		// add
		ImageIcon addIcon = GetImageIcon("com/evdevel/awebrank/ui/pick.png");
		// update project
		ImageIcon playIcon = GetImageIcon("com/evdevel/ui/Play16.png");
		// rankings
		ImageIcon rankingsIcon = GetImageIcon("com/evdevel/awebrank/ui/view_rankings.png");
		// report overview
		ImageIcon overviewIcon = GetImageIcon("com/evdevel/ui/rep-overview.png");
		// keyword image
		ImageIcon keywordIcon = GetImageIcon("com/evdevel/awebrank/ui/keyword.png");
		// search engine
		ImageIcon searchEngineIcon = GetImageIcon("com/evdevel/awebrank/ui/search-engine.png");
		// url
		ImageIcon urlIcon = GetImageIcon("com/evdevel/awebrank/ui/url.png");

		// website rankings
		this.leftPanelSplitter = new HelpPanel(Messages.getString(Application.GetResourceBundle(), "view.website.rankings"),
				Messages.getString(Application.GetResourceBundle(), "view.website.rankings.desc"), urlIcon)
		{

			// Website rankings: shows report 0 with setReportType(0, false). The BackgroundTask
			// only queues the work with invokeLater, so the Swing calls run on the event thread.
			@Override
			public boolean perform()
			{
				new BackgroundTask()
				{
					public void run()
					{
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								CurrentRankColumns currentReport = (CurrentRankColumns) getReport(0);
								currentReport.setReportType(0, false);
								// Selects tab 0 directly instead of using reports.indexOf, so it
								// relies on the report at index 0 occupying the first tab.
								tabbedPane.setSelectedIndex(0);
							}
						});
					}
				}.start();
				return true;
			}
		};

		// website evolution
		this.rightPanelSplitter = new HelpPanel(Messages.getString(Application.GetResourceBundle(),
				"view.website.evolution"), Messages.getString(Application.GetResourceBundle(),
				"view.website.evolution.desc"), evolutionIcon)
				{

			// Website evolution: the same report 0, switched with setReportType(2, true), with its
			// tab looked up by position in reports.
			@Override
			public boolean perform()
			{
				new BackgroundTask()
				{
					public void run()
					{
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{

								CurrentRankColumns currentReport = (CurrentRankColumns) getReport(0);
								currentReport.setReportType(2, true);
								tabbedPane.setSelectedIndex(reports.indexOf(currentReport));
							}
						});
					}
				}.start();
				return true;
			}
				};

				// website overview
				this.topPanelSplitter = new HelpPanel(Messages.getString(Application.GetResourceBundle(), "report4.title"),
						Messages.getString(Application.GetResourceBundle(), "view.website.overview.desc"), overviewIcon)
						{

					// Website overview: delegates to showOverviewReport with target 2.
					@Override
					public boolean perform()
					{
						new BackgroundTask()
						{
							public void run()
							{
								SwingUtilities.invokeLater(new Runnable()
								{
									public void run()
									{

										// showOverviewReport queues its own invokeLater, so the
										// overview switch happens on a second event-thread pass
										// after this runnable.
										showOverviewReport(2);
									}
								});
							}
						}.start();
						return true;
					}
						};

						// website visibility
						this.bottomPanelSplitter = new HelpPanel(Messages.getString(Application.GetResourceBundle(), "view.website.visibility"),
								Messages.getString(Application.GetResourceBundle(), "view.website.visibility.desc"), rankingsIcon)
								{

							// Website visibility: shows report 5 without changing any report type;
							// getReport adds its tab first if needed.
							@Override
							public boolean perform()
							{

								new BackgroundTask()
								{
									public void run()
									{
										SwingUtilities.invokeLater(new Runnable()
										{
											public void run()
											{

												ReportVisibility currentReport = (ReportVisibility) getReport(5);
												tabbedPane.setSelectedIndex(reports.indexOf(currentReport));
											}
										});
									}
								}.start();
								return true;
							}
								};
								// add website
								this.addWebsiteAction = new HelpPanel(Messages.getString(Application.GetResourceBundle(), "add.website"),
										Messages.getString(Application.GetResourceBundle(), "add.website.desc"), addIcon)
										{

									// Add website: opens project settings at page 2, called
									// directly from the background task rather than through
									// invokeLater.
									@Override
									public boolean perform()
									{
										new BackgroundTask()
										{
											public void run()
											{
												ShowProjectSettings(2);
											}
										}.start();
										return true;

									}
										};

										// keyword rankings
										this.filterPanelSplitter = new HelpPanel(Messages.getString(Application.GetResourceBundle(),
												"view.website.rankings"), Messages.getString(Application.GetResourceBundle(),
												"view.kw.rankings.desc"), keywordIcon)
												{

											// Keyword rankings: report 1 with setReportType(0). It
											// shares the title key view.website.rankings with the
											// website and search engine rank shortcuts; only the
											// description key differs.
											@Override
											public boolean perform()
											{
												new BackgroundTask()
												{
													public void run()
													{
														SwingUtilities.invokeLater(new Runnable()
														{
															public void run()
															{
																KeywordRankController keywordreport = (KeywordRankController) getReport(1);
																keywordreport.setReportType(0);
																tabbedPane.setSelectedIndex(reports.indexOf(keywordreport));
															}
														});
													}
												}.start();
												return true;
											}
												};

												// keyword evolution
												this.keywordEvolutionAction = new HelpPanel(Messages.getString(Application.GetResourceBundle(),
														"view.website.evolution"), Messages.getString(Application.GetResourceBundle(), "view.kw.evo.desc"),
														evolutionIcon)
														{

													// Keyword evolution: the same report 1 switched to
													// type 1.
													@Override
													public boolean perform()
													{
														new BackgroundTask()
														{
															public void run()
															{
																SwingUtilities.invokeLater(new Runnable()
																{
																	public void run()
																	{

																		KeywordRankController keywordreport = (KeywordRankController) getReport(1);
																		keywordreport.setReportType(1);
																		tabbedPane.setSelectedIndex(reports.indexOf(keywordreport));
																	}
																});
															}
														}.start();
														return true;
													}
														};

														// keyword overview
														this.keywordOverviewAction = new HelpPanel(Messages.getString(
																Application.GetResourceBundle(), "report4.title"), Messages.getString(
																		Application.GetResourceBundle(), "view.kw.ovr.desc"), overviewIcon)
																{

															// Keyword overview: showOverviewReport with target
															// 1.
															@Override
															public boolean perform()
															{
																new BackgroundTask()
																{
																	public void run()
																	{
																		SwingUtilities.invokeLater(new Runnable()
																		{
																			public void run()
																			{

																				showOverviewReport(1);
																			}
																		});
																	}
																}.start();
																return true;
															}
																};

																// add keywors
																this.addKeywordAction = new HelpPanel(Messages.getString(
																		Application.GetResourceBundle(), "add.kw"), Messages.getString(
																				Application.GetResourceBundle(), "add.kw.desc"), addIcon)
																		{

																	// Add keywords: project settings at page 1, opened
																	// from the background thread.
																	@Override
																	public boolean perform()
																	{
																		new BackgroundTask()
																		{
																			public void run()
																			{
																				ShowProjectSettings(1);
																			}
																		}.start();

																		return true;
																	}
																		};
																		// quick import google keywords
																		this.chartPanelSplitter = new HelpPanel(Messages.getString(Application.GetResourceBundle(), "import.kw.google"),
																				Messages.getString(Application.GetResourceBundle(), "import.kw.google.desc"),
																				SearchEngineRegistry.getInstance().getSearchEngine("Google").GetImage("Google"))
																				{

																			// Opens the project edit dialog at page 2 through
																			// editProject, so a confirmed dialog updates the
																			// project and rechecks top sites. The icon is the
																			// image the registry returns for its Google search
																			// engine, fetched once when the panel is built.
																			@Override
																			public boolean perform()
																			{
																				new BackgroundTask()
																				{
																					public void run()
																					{
																						// Edit Project Command
																						editProject(2);
																					}
																				}.start();
																				return true;
																			}
																				};

																				/* se states: rank,evolution,submit*/

																				// rank
																				this.searchEngineRankState = new HelpPanel(Messages.getString(
																						Application.GetResourceBundle(), "view.website.rankings"), Messages.getString(
																								Application.GetResourceBundle(), "view.se.rankings.desc"), searchEngineIcon)
																						{

																					// Search engine rankings: report 2 with
																					// setReportType(0).
																					@Override
																					public boolean perform()
																					{
																						new BackgroundTask()
																						{
																							public void run()
																							{
																								SwingUtilities.invokeLater(new Runnable()
																								{
																									public void run()
																									{

																										ReportController sereport = (ReportController) getReport(2);
																										sereport.setReportType(0);
																										tabbedPane.setSelectedIndex(reports.indexOf(sereport));
																									}
																								});
																							}
																						}.start();
																						return true;
																					}
																						};

																						// evolution
																						this.searchEngineEvolutionAction = new HelpPanel(Messages.getString(
																								Application.GetResourceBundle(), "view.website.evolution"), Messages.getString(
																										Application.GetResourceBundle(), "view.se.evo.desc"), evolutionIcon)
																								{

																							// Search engine evolution: report 2 with
																							// setReportType(1).
																							@Override
																							public boolean perform()
																							{
																								new BackgroundTask()
																								{
																									public void run()
																									{
																										SwingUtilities.invokeLater(new Runnable()
																										{
																											public void run()
																											{

																												ReportController sereport = (ReportController) getReport(2);
																												sereport.setReportType(1);
																												tabbedPane.setSelectedIndex(reports.indexOf(sereport));
																											}
																										});
																									}
																								}.start();
																								return true;
																							}
																								};

																								// submission
																								this.historySplitter = new HelpPanel(Messages.getString(
																										Application.GetResourceBundle(), "submitter"),
																										Messages.getString(Application.GetResourceBundle(), "submit.se.desc"),
																										GetImageIcon("com/evdevel/awebrank/ui/submission16x16.png"))
																										{

																									// Submission: showSubmittersTab is called from the
																									// background thread. Its icon is loaded here rather
																									// than with the shared icons above.
																									@Override
																									public boolean perform()
																									{
																										new BackgroundTask()
																										{
																											public void run()
																											{
																												showSubmittersTab();
																											}
																										}.start();
																										return true;
																									}
																										};
																										this.addSearchEngineAction = new HelpPanel(
																												Messages.getString(Application.GetResourceBundle(),
																														"add.se"), Messages.getString(
																																Application.GetResourceBundle(), "add.se.desc"),
																																addIcon)
																																{

																											// Add search engine: project settings at page 0, the
																											// same page filterSplitter opens, but deferred to a
																											// background task.
																											@Override
																											public boolean perform()
																											{
																												new BackgroundTask()
																												{
																													public void run()
																													{
																														ShowProjectSettings(0);
																													}
																												}.start();

																												return true;
																											}
																																};
																																this.detailSplitter = new HelpPanel(
																																		Messages.getString(Application.GetResourceBundle(),
																																				"report4.title"), Messages.getString(
																																						Application.GetResourceBundle(), "view.se.ovr.desc"),
																																						overviewIcon)
																																						{

																															// Search engine overview: showOverviewReport with
																															// target 0.
																															@Override
																															public boolean perform()
																															{
																																new BackgroundTask()
																																{
																																	public void run()
																																	{
																																		SwingUtilities.invokeLater(new Runnable()
																																		{
																																			public void run()
																																			{

																																				showOverviewReport(0);
																																			}
																																		});
																																	}
																																}.start();
																																return true;
																															}
																																				};

																																				this.toolbarSplitter = new HelpPanel(
																																						Messages.getString(Application.GetResourceBundle(),
																																								"upd.prj"), Messages.getString(
																																										Application.GetResourceBundle(), "upd.prj.desc"),
																																										playIcon)
																																										{

																																					// Update project: StartGathering(0) on the current
																																					// project, run from the background task.
																																					@Override
																																					public boolean perform()
																																					{
																																						new BackgroundTask()
																																						{
																																							public void run()
																																							{
																																								GetProject().StartGathering(0);
																																							}
																																						}.start();
																																						return true;
																																					}
																																										};

																																										this.frameLayout = new HelpPanel(
																																												Messages.getString(Application.GetResourceBundle(),
																																														"upd.multi.prj"), Messages.getString(
																																																Application.GetResourceBundle(), "upd.multi.prj.desc"),
																																																GetImageIcon("com/evdevel/ui/multiple-updates.png"))
																																																{

																																							// Update multiple projects: a
																																							// StartUpdateMultipleProjectsAction is created on
																																							// first use and kept in
																																							// updateMultipleProjectsAction. It is then invoked
																																							// with a null event, which its actionPerformed never
																																							// reads, and the feature gate still applies.
																																							@Override
																																							public boolean perform()
																																							{
																																								new BackgroundTask()
																																								{
																																									public void run()
																																									{
																																										if (updateMultipleProjectsAction == null)
																																											updateMultipleProjectsAction = new StartUpdateMultipleProjectsAction();
																																										updateMultipleProjectsAction.actionPerformed(null);
																																									}
																																								}.start();
																																								return true;
																																							}
																																												};

																																												this.dialogSplitter = new HelpPanel(
																																														Messages.getString(Application.GetResourceBundle(),
																																																"prj.man"), Messages.getString(
																																																		Application.GetResourceBundle(), "prj.man.desc"),
																																																		GetImageIcon("com/evdevel/awebrank/ui/prjmanager16.png"))
																																																		{

																																									// Project manager: a fresh ManageProjectsAction is
																																									// created on every click and invoked with a null
																																									// event from the background task.
																																									@Override
																																									public boolean perform()
																																									{
																																										new BackgroundTask()
																																										{
																																											public void run()
																																											{
																																												new ManageProjectsAction().actionPerformed(null);
																																											}
																																										}.start();
																																										return true;
																																									}
																																														};

																																														this.importWpgState = new HelpPanel(
																																																Messages.getString(Application.GetResourceBundle(),
																																																		"manage.reports"), Messages.getString(
																																																				Application.GetResourceBundle(), "manage.reports.desc"),
																																																				GetImageIcon("com/evdevel/ui/report-manager.png"))
																																																				{

																																											// Report manager: runs directly on the calling
																																											// thread and returns false, as do the next five
																																											// panels. The ShowReportManager action is cached in
																																											// reportManagerAction after the first click.
																																											@Override
																																											public boolean perform()
																																											{
																																												if (reportManagerAction == null)
																																													reportManagerAction = new ShowReportManager();
																																												reportManagerAction.actionPerformed(null);
																																												return false;
																																											}
																																																};

																																																this.filtersState = new HelpPanel(
																																																		Messages.getString(Application.GetResourceBundle(),
																																																				"show.filters"), Messages.getString(
																																																						Application.GetResourceBundle(), "show.filters.desc"),
																																																						GetImageIcon("com/evdevel/ui/custom-filter.png"))
																																																						{

																																													@Override
																																													public boolean perform()
																																													{
																																														// Filter manager: a new ShowFilterManager on each
																																														// click, invoked directly with a null event.
																																														new ShowFilterManager().actionPerformed(null);
																																														return false;
																																													}
																																																		};

																																																		this.generateMultiReportsState = new HelpPanel(
																																																				Messages.getString(Application.GetResourceBundle(),
																																																						"gen.multi.rep"), Messages.getString(
																																																								Application.GetResourceBundle(), "gen.multi.rep.desc"),
																																																								GetImageIcon("com/evdevel/ui/report-manager.png"))
																																																								{

																																															@Override
																																															public boolean perform()
																																															{
																																																// Cached in the static field, so once created this
																																																// action is shared by every UserInterface instance.
																																																// Its actionPerformed applies the feature gate and
																																																// the empty-project check.
																																																if (generateMultipleReportsAction == null)
																																																	generateMultipleReportsAction = new GenerateMultipleReports();
																																																generateMultipleReportsAction.actionPerformed(null);
																																																return false;
																																															}
																																																				};

																																																				this.filterSplitter = new HelpPanel(Messages.getString(
																																																						Application.GetResourceBundle(), "prjset.button"),
																																																						Messages.getString(Application.GetResourceBundle(), "prjset.button.desc"),
																																																						GetImageIcon("com/evdevel/awebrank/ui/prjset16.png"))
																																																						{

																																															@Override
																																															public boolean perform()
																																															{
																																																// Project settings at page 0, opened directly rather
																																																// than from a background task.
																																																ShowProjectSettings(0);
																																																return false;
																																															}
																																																				};

																																																				// Title and description come from GetSimpleResource
																																																				// instead of Messages.getString, as they do for the
																																																				// scheduler panel below.
																																																				this.createReportAction = new HelpPanel(
																																																						GetSimpleResource("reports.custom.new.tooltip"),
																																																						GetSimpleResource("create.report.desc"),
																																																						GetImageIcon("com/evdevel/ui/report-manager.png"))
																																																						{

																																															// Opens the report template dialog on the outer
																																															// UserInterface with null and 0.
																																															@Override
																																															public boolean perform()
																																															{
																																																// create a new report template
																																																UserInterface.this.ShowReportTemplateDialog(null, 0);
																																																return false;
																																															}
																																																				};

																																																				this.createSchedulerAction = new HelpPanel(
																																																						GetSimpleResource("create.sch"),
																																																						GetSimpleResource("create.sch.desc"),
																																																						GetImageIcon("com/evdevel/ui/scheduler-16x16.png"))
																																																						{

																																															@Override
																																															public boolean perform()
																																															{
																																																// Opens the scheduler template with both arguments
																																																// null, on the calling thread.
																																																UserInterface.this.ShowSchedulerTemplate(null, null);
																																																return false;
																																															}
																																																				};

																																																				this.helpAction2 = new HelpPanel(Messages.getString(
																																																						resourceBundle, "help.item"), Messages.getString(
																																																								resourceBundle, "help.tooltip"), GetImageIcon("com/evdevel/ui/help16.png"))
																																																								{

																																															// Help: ShowHelpTab from a background task. Its
																																															// title and description use the class-level
																																															// resourceBundle field instead of a fresh
																																															// GetResourceBundle call.
																																															@Override
																																															public boolean perform()
																																															{
																																																new BackgroundTask()
																																																{
																																																	public void run()
																																																	{
																																																		ShowHelpTab();
																																																	}
																																																}.start();
																																																return true;
																																															}
																																																				};
	}

	/** Given the showing type this shows the Overview Report on the right page */
	private void showOverviewReport(final int type)
	{
		// Always defers through invokeLater, even when called from the event thread. Callers
		// already inside a queued runnable therefore get one more pass before the tab switches.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{

				// Report 4 serves all three overview shortcuts: setTarget receives 2 from the
				// website panel, 1 from the keyword panel and 0 from the search engine panel. The
				// tab is then selected by the report's position in reports.
				OverviewReport report = (OverviewReport) getReport(4);
				report.setTarget(type);
				tabbedPane.setSelectedIndex(reports.indexOf(report));
			}
		});
	}

}
