package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.imports.ImportOldPrjDialog;
import com.evdevel.awebrank.imports.ImportPrjDialog;
import com.evdevel.awebrank.imports.csv.CsvImportWizard;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.keywordresearch.KeywordAPIResearchTool;
import com.evdevel.awebrank.ui.reports.progress.ProgressReport;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectUpdateTracker;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.ui.AbstractMultipleReportTemplatesDialog;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.ui.util.ResourceIcons;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.LocalizedStrings;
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
import java.util.Collection;
import java.util.ResourceBundle;
import java.util.logging.Level;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

public class UserInterface extends AbstractUserInterface implements IMacOSXHandlersImpl, IContextHelpListener
{

	private static final ResourceBundle resourceBundle = Application.getResourceBundle();
	public KeywordSuggestTool keywordSuggestTool;

	public final static int REMAINING_TYPE = 0;

	// Runs the delayed action one second after start, unless cancelled before.
	class DelayedRunner extends GroupThread
	{
		boolean cancelled = false;

		public void cancel()
		{
			cancelled = true;
		}

		public DelayedRunner()
		{
		}

		@Override
		public void run()
		{
			try
			{
				Thread.sleep(1000L);
			}
			catch(InterruptedException e)
			{
			}

			// The flag is read only once, after the sleep, so a cancel that arrives after the
			// check still lets the action run. An interrupt ends the sleep early and falls through
			// to this same check.
			if(cancelled)
				return;

			performDelayedAction();
		}
	}

	private class HelpAction extends AbstractAction
	{
		public HelpAction()
		{
			putValue(SMALL_ICON, ResourceIcons.iconHelp);
			putValue("TINY_ICON", ResourceIcons.iconHelp16);
			putValue(NAME, LocalizedStrings.format7(resourceBundle, "help.item"));
			putValue(SHORT_DESCRIPTION, LocalizedStrings.format7(resourceBundle, "help.tooltip"));
			// Shift+F1 opens the help tab; plain F1 is not bound by this action.
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F1, InputEvent.SHIFT_DOWN_MASK));
			putValue(MNEMONIC_KEY, KeyEvent.VK_H);
		}

		public void actionPerformed(ActionEvent e)
		{
			ShowHelpTab();
		}
	};

	class PauseAction extends AbstractAction
	{
		public PauseAction()
		{
			java.net.URL imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/Pause.png");
			putValue(SMALL_ICON, new ImageIcon(imgURL));

			imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/Pause16.png");
			putValue("TINY_ICON", new ImageIcon(imgURL));

			putValue(NAME, LocalizedStrings.format7(resourceBundle, "p.t"));
			putValue(SHORT_DESCRIPTION, LocalizedStrings.format7(resourceBundle, "p.d"));
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
			putValue(MNEMONIC_KEY, KeyEvent.VK_F5);

			// Pause and stop start disabled; updateResumeControls and the gathering code are
			// expected to enable them.
			setEnabled(false);
		}

		public void actionPerformed(ActionEvent e)
		{
			// The pause state is read back from the project after PauseGathering rather than
			// assumed, so the tracker and controls follow whatever state the project reports.
			GetProject().PauseGathering();
			ProjectUpdateTracker.setPaused(GetProject().IsPaused());
			updateResumeControls(GetProject().IsPaused());
		}
	};

	class StartUpdateAction extends AbstractAction
	{
		public StartUpdateAction()
		{
			java.net.URL imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/Play.png");
			putValue(SMALL_ICON, new ImageIcon(imgURL));

			imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/Play16.png");
			putValue("TINY_ICON", new ImageIcon(imgURL));

			putValue(NAME, LocalizedStrings.format7(resourceBundle, "s.t"));
			putValue(SHORT_DESCRIPTION, LocalizedStrings.format7(resourceBundle, "s.d"));
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
		}

		public void actionPerformed(ActionEvent e)
		{
			Project prj = (Project)project;

			// Both the local running flag and checkUpdateRunning must be false before a new
			// gathering starts; either one being true makes the click do nothing.
			if(prj.UpdateIsRunning() || prj.checkUpdateRunning())
				return;

			AbstractApplication.log5(Level.FINE, "Update action");

			// Type 0 matches REMAINING_TYPE, the same gathering type the custom "remaining" action
			// uses.
			prj.StartGathering(0);
		}
	};

	class StartCustomAction extends AbstractAction
	{
		int mType;

		public StartCustomAction(int type)
		{
			mType = type;
			putValue(SMALL_ICON, transparentIcon);

			// Types 1, 2, 4, 5 and REMAINING_TYPE get a label. Any other type is only logged,
			// leaves the action without a name and still starts gathering with that type.
			if(type == 5)
				putValue(NAME, LocalizedStrings.format7(resourceBundle, "update.all"));
			else if(type == 1)
				putValue(NAME, LocalizedStrings.format7(resourceBundle, "update.oneseq"));
			else if(type == 2)
				putValue(NAME, LocalizedStrings.format7(resourceBundle, "update.oneseallq"));
            else if(type == 4)
                putValue(NAME, LocalizedStrings.format7(resourceBundle, "update.allseselq"));
			else if(type == REMAINING_TYPE)
				putValue(NAME, LocalizedStrings.format7(resourceBundle, "update.remaining"));
			else
				AbstractApplication.log5(Level.INFO, "Invalid start action type!");
		}

		public void actionPerformed(ActionEvent e)
		{
				// Right 6 is required for every start type, unlike the toolbar start action, which
				// checks no rights.
				if(!AbstractApplication.HasRight(6))
				{
					showNoRightsWarning();
					return;
				}

				if(GetProject().UpdateIsRunning() || GetProject().checkUpdateRunning())
					return;

				AbstractApplication.log5(Level.FINE, "Update action");
				GetProject().StartGathering(mType);
		}
	};

	class OpenProgressAction extends AbstractAction
	{
		public OpenProgressAction()
		{
			putValue(NAME, ProgressReport.reportTitle);
			putValue(SHORT_DESCRIPTION, ProgressReport.reportTitle);
			putValue(SMALL_ICON, ResourceIcons.iconPlay16);
			putValue("TINY_ICON", ResourceIcons.iconPlay16);
		}

		public void actionPerformed(ActionEvent e)
		{
			GetProject().ShowProgress();
		}
	};

	class OpenSubmitterAction extends AbstractAction
	{
		public OpenSubmitterAction()
		{
			putValue(NAME, LocalizedStrings.format7(resourceBundle, "submitter"));
			java.net.URL imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/submission.png");
			putValue(SHORT_DESCRIPTION, LocalizedStrings.format7(resourceBundle, "submitter"));
			putValue(SMALL_ICON, new ImageIcon(imgURL));
			putValue("TINY_ICON", getSubmitterIcon16());
		}

		public void actionPerformed(ActionEvent e)
		{
			openSubmitter();
		}
	};

	private class FtpBookAction extends AbstractAction
	{
		public FtpBookAction()
		{
			java.net.URL imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/ftp-book-ftp24x24.png");
			putValue(SMALL_ICON, new ImageIcon(imgURL));

			imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/ftp-book-ftp16x16.png");
			putValue("TINY_ICON", new ImageIcon(imgURL));

			putValue(NAME, LocalizedStrings.format7(resourceBundle, "ftpbook.button"));
			putValue(SHORT_DESCRIPTION, LocalizedStrings.format7(resourceBundle, "ftpbook.tooltip"));
		}

		public void actionPerformed(ActionEvent e)
		{
			if(!LicenseManager.isFtpBookAvailable())
			{
				DisplayFeatureNotAvailableMessage();
				return;
			}

			DisplayFtpProfiles();
		}
	};

	class StopAction extends AbstractAction
	{
		public StopAction()
		{
			java.net.URL imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/Stop.png");
			putValue(SMALL_ICON, new ImageIcon(imgURL));

			imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/Stop16.png");
			putValue("TINY_ICON", new ImageIcon(imgURL));

			putValue(NAME, LocalizedStrings.format7(resourceBundle, "o.t"));
			putValue(SHORT_DESCRIPTION, LocalizedStrings.format7(resourceBundle, "o.d"));
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
			putValue(MNEMONIC_KEY, KeyEvent.VK_F8);

			setEnabled(false);
		}

		public void actionPerformed(ActionEvent e)
		{
			// The progress title is reset after stopping, so the report no longer shows the
			// stopped run's title.
			GetProject().StopGathering();
			ProgressReport.resetTitle();
		}
	};

	class ResetProjectAction extends AbstractAction
	{
		public ResetProjectAction()
		{
			java.net.URL imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/reset16.png");
			putValue(SMALL_ICON, new ImageIcon(imgURL));

			imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/reset24.png");
			putValue("TINY_ICON", new ImageIcon(imgURL));

			putValue(NAME, LocalizedStrings.format7(resourceBundle, "resprj.button"));
			putValue(SHORT_DESCRIPTION, LocalizedStrings.format7(resourceBundle, "resprj.tooltip"));
		}

		public void actionPerformed(ActionEvent e)
		{
			// Resetting needs both right 5 and right 6; missing either shows the same warning.
			if(!AbstractApplication.HasRight(5) || !AbstractApplication.HasRight(6))
			{
				showNoRightsWarning();
				return;
			}

			Project prj = (Project)project;

			if(prj.UpdateIsRunning() || prj.checkUpdateRunning())
				return;

			if(JOptionPane.showConfirmDialog(getParentWindow(), LocalizedStrings.format7(resourceBundle, "resprj.warning.text"),
					LocalizedStrings.format7(resourceBundle, "resprj.warning.title"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
			{
				// The wait cursor is set only around the reset itself and only after the user
				// confirms. An exception from ResetProject would leave the wait cursor showing.
				getParentWindow().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				GetProject().ResetProject();
				getParentWindow().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}
	};

	class ImportOldAWRAction extends AbstractAction
	{
		public ImportOldAWRAction()
		{
			java.net.URL imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/import-project.png");
			putValue("TINY_ICON", new ImageIcon(imgURL));

			putValue(NAME, LocalizedStrings.format7(resourceBundle, "import.old.menu.item"));
			putValue(SHORT_DESCRIPTION, LocalizedStrings.format7(resourceBundle, "import.old.menu.tooltip"));
		}

		public void actionPerformed(ActionEvent e)
		{
			if(!AbstractApplication.HasRight(3) || !AbstractApplication.HasRight(6))
			{
				showNoRightsWarning();
				return;
			}

			Project prj = (Project)project;

			if(prj.UpdateIsRunning() || prj.checkUpdateRunning())
				return;

			new ImportOldPrjDialog((Project)project).Show();
		}
	};

	class ImportFromCSVAction extends AbstractAction
	{
		public ImportFromCSVAction()
		{
			java.net.URL imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/import-project.png");
			putValue("TINY_ICON", new ImageIcon(imgURL));

			// The ellipsis is appended here rather than taken from the resource text.
			putValue(NAME, LocalizedStrings.format7(resourceBundle, "import.from.csv.menu.item") + "...");
			putValue(SHORT_DESCRIPTION, LocalizedStrings.format7(resourceBundle, "import.project.from.csv.tooltip"));
		}

		public void actionPerformed(ActionEvent e)
		{
			// The license tier is checked before user rights, so an unlicensed user sees the
			// feature message even without rights.
			if(!LicenseManager.isAtLeastStandard())
			{
				DisplayFeatureNotAvailableMessage();
				return;
			}

			if(!AbstractApplication.HasRight(3) || !AbstractApplication.HasRight(6))
			{
				showNoRightsWarning();
				return;
			}

			Project prj = (Project)project;

			if(prj.UpdateIsRunning() || prj.checkUpdateRunning())
				return;

			new CsvImportWizard(GetProject()).open();
		}
	};

	class ImportProjectAction extends AbstractAction
	{
		public ImportProjectAction()
		{
			java.net.URL imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/import-project.png");
			putValue("TINY_ICON", new ImageIcon(imgURL));

			putValue(NAME, LocalizedStrings.format7(resourceBundle, "import.wpg2.menu.item"));
			putValue(SHORT_DESCRIPTION, LocalizedStrings.format7(resourceBundle, "import.wpg2.menu.tooltip"));
		}

		public void actionPerformed(ActionEvent e)
		{
			if(!LicenseManager.isAtLeastStandard())
			{
				DisplayFeatureNotAvailableMessage();
				return;
			}

			Project prj = (Project)project;

			if(prj.UpdateIsRunning() || prj.checkUpdateRunning())
				return;

			new ImportPrjDialog((Project)project).Show();
		}
	};

	class KeywordResearchAction extends AbstractAction
	{
		public KeywordResearchAction()
		{
			URL imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/keywordsuggest24x24.png");
			putValue(SMALL_ICON, new ImageIcon(imgURL));

			imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/keywordsuggest16x16.png");
			putValue("TINY_ICON", new ImageIcon(imgURL));

			putValue(NAME, LocalizedStrings.format7(resourceBundle, "kw.research"));
			putValue(SHORT_DESCRIPTION, LocalizedStrings.format7(resourceBundle, "kw.research"));
		}

		public void actionPerformed(ActionEvent e)
		{
			final JPopupMenu resposeMenu = new JPopupMenu();

			JMenuItem mi = new JMenuItem(new KeywordToolAction());
			mi.setIcon(transparentIcon);
			resposeMenu.add(mi);

			// The second item checks the license only when clicked, so it is always listed in the
			// menu.
			mi = new JMenuItem(GetSimpleResource("api.research.tool"));
			mi.setIcon(transparentIcon);
 
			mi.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e)
				{
					if(!LicenseManager.isAtLeastStandard())
					{
						DisplayFeatureNotAvailableMessage();
						return;
					}

					KeywordAPIResearchTool apiResearchTool = new KeywordAPIResearchTool(GetProject());
				}
			});

			resposeMenu.add(mi);

			Component source = (Component)e.getSource();
        	// The menu opens just below the clicked component, using the source's own height as
        	// the y offset.
        	resposeMenu.show(source, 0, source.getHeight());
		}
	};

	class WebsiteOptimizationAction extends AbstractAction
	{
		public WebsiteOptimizationAction()
		{
			java.net.URL imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/wo24.png");
			putValue(SMALL_ICON, new ImageIcon(imgURL));

			imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/wo16.png");
			putValue("TINY_ICON", new ImageIcon(imgURL));

			putValue(NAME, LocalizedStrings.format7(resourceBundle, "website.optimisation"));
			putValue(SHORT_DESCRIPTION, LocalizedStrings.format7(resourceBundle, "website.optimisation"));
		}

		public void actionPerformed(ActionEvent e)
		{
			DisplayWebsiteOptimisation(null, true);
		}
	};

	class KeywordToolAction extends AbstractAction
	{
		public KeywordToolAction()
		{
			java.net.URL imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/keywordsuggest24x24.png");
			putValue(SMALL_ICON, new ImageIcon(imgURL));

			imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/keywordsuggest16x16.png");
			putValue("TINY_ICON", new ImageIcon(imgURL));

			putValue(NAME, LocalizedStrings.format7(resourceBundle, "keyword.tool"));
			putValue(SHORT_DESCRIPTION, LocalizedStrings.format7(resourceBundle, "keyword.tool.description"));
		}

		public void actionPerformed(ActionEvent e)
		{
			if(!LicenseManager.isEnterpriseOrServer())
			{
				DisplayFeatureNotAvailableMessage();
				return;
			}

			// A new session already open elsewhere blocks the tool with a warning, before any
			// instance is created or shown.
			if(AbstractKeywordSuggestTool.isNewSession())
			{
				JOptionPane.showMessageDialog(getParentWindow(), LocalizedStrings.format7(AbstractApplication.getResourceBundle(), "kw.suggest.alreadyopen"), LocalizedStrings.format7(AbstractApplication.getResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);
				return;
			}

			// One tool instance is kept and reused; only the first use creates it and starts the
			// session, later uses just show its window.
			if(keywordSuggestTool == null)
			{
				keywordSuggestTool = new KeywordSuggestTool();
				keywordSuggestTool.startSession();
			}
			else
				keywordSuggestTool.showWindow();

			// The project is set on every invocation, so a reused tool follows the currently open
			// project.
			keywordSuggestTool.setProject((Project)project);
		}
	};




	public class ProjectSettings extends AbstractAction
	{
		private int mIndex;

		public ProjectSettings(Project project, int index)
		{
			// Building this action replaces the outer interface's current project with the one
			// passed in.
			UserInterface.this.project = project;
			mIndex = index;
			putValue(NAME, LocalizedStrings.format7(Application.getResourceBundle(), "prjset.button"));
			putValue(SHORT_DESCRIPTION, LocalizedStrings.format7(Application.getResourceBundle(), "prjset.tooltip"));
			putValue(SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/prjset.png")));
			putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/pick.png")));
		}

		public void actionPerformed(ActionEvent e)
		{
			if(!AbstractApplication.HasRight(5))
			{
				showNoRightsWarning();
				return;
			}

			ProjectDialog prjDlg = new ProjectDialog(GetProject());

			int res = 0;

			// A negative index opens the dialog on its default tab; zero or more opens it at that
			// tab.
			if(mIndex >= 0)
				res = prjDlg.showDialogAtTab(mainFrame, mIndex);
			else
				res = prjDlg.showDialog(mainFrame);

			// Only a result of 1 applies the changes; any other result discards the dialog's
			// edits.
			if(res == 1)
			{
				getParentWindow().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

				boolean bUpdateNeeded = Application.UpdateProject(prjDlg.getQueries(),
						prjDlg.getSites(), prjDlg.getSearchEngines(), prjDlg.getCompetitors(), prjDlg.getSettings());

				// Runs even when UpdateProject reports no update is needed, passing that flag on
				// so the refresh can decide.
				CheckTopSitesRefresh((Project)project, bUpdateNeeded, prjDlg);				
				getParentWindow().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));	
			}
		}

	}

    class ReportTemplatesDialog extends AbstractMultipleReportTemplatesDialog
    {
        public ReportTemplatesDialog(Collection templates, AbstractProject project)
        {
            super(templates, project);
        }

        @Override
        protected AbstractReportTemplate generateReport(ReportUITemplate selectedTemplate, int value)
        {
            // value 2 asks for HTML output and 1 for the other format. Any other value leaves
            // isHTML null and passes that choice on to GenerateUIReport.
            Boolean isHTML = null;

            if(value == 2)
                isHTML = Boolean.TRUE;
            else if(value == 1)
                isHTML = Boolean.FALSE;

            // The -1 is passed as the report index argument whatever template is selected.
            return GenerateUIReport(selectedTemplate, -1, isHTML, false, true, false);
        }

        @Override
        protected boolean validateSelection()
        {
        	// An update in progress blocks report generation silently, with no message; only empty
        	// inputs produce a warning.
        	if(project.checkUpdateRunning())
        		return false;

            if(!project.HasValidInputs())
            {
                String warnMsg = LocalizedStrings.format7(resourceBundle, "report.empty.warning.text");
                String warnTitle = LocalizedStrings.format7(resourceBundle, "warning");
                JOptionPane.showMessageDialog(getParentWindow(), warnMsg, warnTitle, JOptionPane.WARNING_MESSAGE);
                return false;
            }

            return true;
        }

    }

	static class ButtonHoverBorderListener extends MouseAdapter
	{
		public void mouseEntered(MouseEvent e)
		{	
			JButton b = (JButton)e.getComponent();
			// A disabled button never gets the hover border, but leaving always restores the flat
			// border, whatever the enabled state.
			if(b.isEnabled()) setBorder(b, false);
		}

		public void mouseExited(MouseEvent e)
		{
			setBorder((JButton)e.getComponent(), true);
		}		
	}

	// Remembers the window bounds while the frame is in its normal (not maximized) state.
	class WindowBoundsListener extends ComponentAdapter
	{
		@Override
		public void componentResized(ComponentEvent e)
		{
			// Bounds are only recorded while the frame is in the normal state, so maximizing or
			// iconifying never overwrites the size to restore later.
			if(mainFrame.getExtendedState() == Frame.NORMAL)
				e.getComponent().getBounds(bounds);
		}

		@Override
		public void componentMoved(ComponentEvent e)
		{
			if(mainFrame.getExtendedState() == Frame.NORMAL)
			{
				Rectangle rect = new Rectangle();
				e.getComponent().getBounds(rect);

				// A move that lands at x or y equal to -4 is not stored, so the last bounds seen
				// in the normal state are kept instead; any other position replaces the stored
				// rectangle.
				if(rect.x != -4 && rect.y != -4)
					bounds = rect;
			}
		}
	}

	class SplitButtonHoverListener extends MouseAdapter
	{
		JButton mainButton;
		JButton arrowButton;
		JPopupMenu popupMenu;

		SplitButtonHoverListener(JButton mainButton, JButton arrowButton, JPopupMenu popupMenu)
		{
			this.mainButton = mainButton;
			this.arrowButton = arrowButton;
			this.popupMenu = popupMenu;
		}

		@Override
		public void mouseEntered(MouseEvent e)
		{
			// Only the entered component's enabled state is checked, and it decides the highlight
			// for both halves.
			if(((JButton)e.getComponent()).isEnabled())
			{
				setBorder(mainButton, false);
				setBorder(arrowButton, false);
			}
		}

		@Override
		public void mouseExited(MouseEvent e)
		{
			// Borders stay highlighted while the popup is open, so moving the mouse onto the menu
			// does not drop the hover look.
			if(!popupMenu.isShowing())
			{
				setBorder(mainButton, true);
				setBorder(arrowButton, true);
			}
		}
	}

	class SplitButtonPopupListener implements ActionListener
	{
		JButton mainButton;
		JButton arrowButton;
		JPopupMenu popupMenu;

		SplitButtonPopupListener(JButton mainButton, JButton arrowButton, JPopupMenu popupMenu)
		{
			this.mainButton = mainButton;
			this.arrowButton = arrowButton;
			this.popupMenu = popupMenu;
		}

		public void actionPerformed(ActionEvent e)
		{
			// The listener may be attached to both buttons; only a click on the arrow opens the
			// menu, and the main button's own action is left alone.
			if((JButton)e.getSource() != arrowButton)
				return;

			setBorder(mainButton, false);
			setBorder(arrowButton, false);
			// The menu is placed relative to mainButton, so it opens under the whole split button
			// rather than under the arrow. For a button at y = 4 with height 24 the menu appears
			// at y = 28.
			popupMenu.show(mainButton, 0, mainButton.getY() + (int)mainButton.getSize().getHeight());
		}
	}

}
