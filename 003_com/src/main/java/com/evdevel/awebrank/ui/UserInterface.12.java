package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.db.TriggerTemplatesResultSet;
import com.evdevel.awebrank.filters.ComplexFilterDialog;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.project.ImportOptions;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.TriggerReportTemplate;
import com.evdevel.awebrank.ui.notes.NotesDialog;
import com.evdevel.project.AbstractProject;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.ui.AbstractMultipleReportTemplatesDialog;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.ui.wizard.WizardPage;
import com.evdevel.ui.wizard.report.ReportTemplateStepByStepWizard;
import com.evdevel.userlogger.LoggerDialog;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.LocalizedStrings;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ResourceBundle;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class UserInterface extends AbstractUserInterface implements
		IMacOSXHandlersImpl, IContextHelpListener {

	public static final String PURCHASE_URL = "http://www.product.example/purchase.html";

    private static final ResourceBundle resourceBundle = Application.getResourceBundle();
	private LoggerDialog loggerDialog;

	class WindowCloseListener extends WindowAdapter
	{
		@Override
		public void windowClosing(WindowEvent e)
		{
			// Closing the window goes through QuitApplication instead of disposing the frame
			// directly.
			QuitApplication();
		}
	}

    class WindowBoundsListener extends ComponentAdapter
    {
        @Override
        public void componentResized(ComponentEvent evt)
        {
            // Bounds are recorded only in the normal window state. Maximized or iconified geometry
            // would otherwise replace the size the window should return to.
            if (mainFrame.getExtendedState() == JFrame.NORMAL)
            {
                Component c = evt.getComponent();
                // This writes into the existing bounds rectangle in place. componentMoved instead
                // replaces the reference with a new Rectangle, so both paths must stay consistent
                // about which object is kept.
                c.getBounds(bounds);
            }
        }
        @Override
        public void componentMoved(ComponentEvent evt)
        {
            if (mainFrame.getExtendedState() == JFrame.NORMAL)
            {
                // A fresh rectangle is used so that a rejected position leaves the stored bounds
                // untouched.
                Rectangle r = new Rectangle();
                Component c = evt.getComponent();
                c.getBounds(r);
                // ignore positions reported as -4
                if (r.x != -4 && r.y != -4)
                {
                    UserInterface.this.bounds = r;
                }
            }
        }
    }

    class PopupBorderListener implements PopupMenuListener {

        JButton firstButton;
        JButton secondButton;

        PopupBorderListener(JButton firstButton, JButton secondButton) {
            this.firstButton = firstButton;
            this.secondButton = secondButton;
        }

        /**
         * Borders on both buttons are restored on cancel and again when the popup hides. A popup
         * that closes either way leaves the buttons with their border set.
         */
        public void popupMenuCanceled(PopupMenuEvent e) {
            setBorder(firstButton, true);
            setBorder(secondButton, true);
        }

        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            setBorder(firstButton, true);
            setBorder(secondButton, true);
        }

        /**
         * Nothing happens when the popup opens. Changing border state here would conflict with the
         * restore done on close.
         */
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}
    }

	class ShowUserNotesDialogAction extends AbstractAction {

		public ShowUserNotesDialogAction() {
			String dialogTitle = LocalizedStrings.getString(resourceBundle, "notes.dialog.title");
    		// The icon resources are looked up on the system class loader.
    		URL res = ClassLoader.getSystemResource("com/evdevel/ui/images/notes24x24.png");
			putValue(AbstractAction.SMALL_ICON, new ImageIcon(res));
			URL ic = ClassLoader.getSystemResource("com/evdevel/ui/images/chartnotes16x16.png");
			putValue("TINY_ICON", new ImageIcon(ic));
			// The ellipsis marks that the action opens a dialog.
			putValue(Action.NAME, dialogTitle + "...");
			putValue(Action.SHORT_DESCRIPTION, LocalizedStrings.getString(resourceBundle, "notes.tooltip"));
		}

		public void actionPerformed(ActionEvent e) {
			Project abs = (Project) project;
			// Opening notes is refused while an update or restore is running on the project.
			if (abs.checkUpdateRunning() || abs.checkRestoreRunning()) {
				return;
			}
			new NotesDialog(GetProject()).ShowDialog();
		}
	};

	class StartUpdateMultipleProjectsAction extends AbstractAction {
		public StartUpdateMultipleProjectsAction()
		{
			// The ellipsis marks that the action opens a dialog.
			putValue(Action.NAME, LocalizedStrings.getString(resourceBundle, "update.multiple.projects") + "...");
	        putValue(AbstractAction.SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/multiple-updates.png")));
		}
		public void actionPerformed(ActionEvent e)
		{
            // Updating multiple projects requires at least a Professional license.
            if( !LicenseManager.isAtLeastProfessional() )
            {
                DisplayFeatureNotAvailableMessage();
                return;
            }
	    	UpdateMultipleProjects();
    	}
	}

    class UpdateRankAction extends AbstractAction {
        public UpdateRankAction()
        {
            putValue(Action.NAME, LocalizedStrings.getString(resourceBundle, "update.rank"));
            putValue(AbstractAction.SMALL_ICON, transparentIcon);
        }
        public void actionPerformed(ActionEvent e) {
            // Rank updates require an Enterprise or Server license.
            if( !LicenseManager.isEnterpriseOrServer() )
            {
                DisplayFeatureNotAvailableMessage();
                return;
            }

            // Both the running flag and checkUpdateRunning are consulted. Either one being true
            // blocks a new rank update.
            if (GetProject().UpdateIsRunning() || GetProject().checkUpdateRunning()) {
                return;
            }

            GetRankDialog updateRankDialog = new GetRankDialog(getOwnerFrame(), GetProject());
            ImportOptions importOptions = updateRankDialog.ShowEditDialog();

             // A null result means the dialog was dismissed, so no update is started.
             if (importOptions != null)
             {
                 ((Project) project).StartUpdatePageRankFromThread(importOptions);
             }
        }
    }

	// Opens the report template dialog for the given template
	class ReportsAction extends AbstractAction {

		ReportUITemplate mTemplate;
		int mTemplateType;

		/**
		 * Defaults to kind 0, an ordinary report template.
		 */
		ReportsAction(ReportUITemplate template) {
			this(template, 0);
		}

		ReportsAction(ReportUITemplate template, int type) {
			super();
			mTemplate = template;
			mTemplateType = type;
			putValue(Action.NAME, mTemplate.GetMenuDisplayName());
			String description = mTemplate.GetDescription();
			// An empty or null description leaves the tooltip unset.
			if (description != null && description.length() > 0) {
				putValue(Action.SHORT_DESCRIPTION, description);
			}
		}

        public void actionPerformed(ActionEvent e) {

            if( !LicenseManager.isAtLeastProfessional() )
            {
                DisplayFeatureNotAvailableMessage();
                return;
            }

			// Configuring a template is refused while a project update is running.
			if (((Project) project).checkUpdateRunning())
				return;

			ReportTemplate newTemplate = null;
			// Kind 1 casts mTemplate to TriggerUITemplate. Building this action with type 1 for
			// any other template class throws ClassCastException here.
			if ( mTemplateType == 1 )
			{
				newTemplate = new TriggerReportTemplate(mTemplate.GetId(), mTemplate.GetName(), mTemplate.IsGlobal(), mTemplate.GetDescription(), ((TriggerTemplatesResultSet.TriggerUITemplate)mTemplate).IsEnabled());
			} else if ( mTemplateType == 2)
			{
                // Kind 2 reuses the plain ReportTemplate class and is marked only by its template
                // kind. The dialog below is opened with getTemplateKind(), so removing this call
                // would open it as kind 0.
                newTemplate = new ReportTemplate(mTemplate.GetId(), mTemplate.GetName(), mTemplate.IsGlobal(), mTemplate.GetDescription());
                newTemplate.setTemplateKind(2);
			} else
			{
				newTemplate = new ReportTemplate(mTemplate.GetId(), mTemplate.GetName(), mTemplate.IsGlobal(), mTemplate.GetDescription());
			}

            // Kinds 1 and 2 need an Enterprise or Server license. Every other kind is covered by
            // the Professional check at the top. The template is configured against application
            // and project storage only when that rule passes.
            if (!((mTemplateType == 1 ||
                    mTemplateType == 2) && !LicenseManager.isEnterpriseOrServer()) ){

                newTemplate.configure(AbstractApplication.GetApplicationStorage().getStorage(),
                        project.GetProjectStorage().getSettingsStorage(), project.getProjectName(), project.GetID());

                ShowReportTemplateDialog(newTemplate, newTemplate.getTemplateKind());

            }else
            {
                DisplayFeatureNotAvailableMessage();
            }
        }

	}

	class SchedulerAction extends AbstractAction {
	    public SchedulerAction() {
		URL res = ClassLoader.getSystemResource("com/evdevel/ui/images/scheduler.png");
		putValue(SMALL_ICON, new ImageIcon(res));
		URL ic = ClassLoader.getSystemResource("com/evdevel/ui/images/scheduler-16x16.png");
		putValue("TINY_ICON", new ImageIcon(ic));
		putValue(AbstractAction.NAME, LocalizedStrings.getString(resourceBundle, "new.sch"));
		putValue(AbstractAction.MNEMONIC_KEY,new Integer(KeyEvent.VK_S));

	    }
	    public void actionPerformed(ActionEvent e) {
            // The scheduler needs only a Standard license, the lowest tier checked in this class.
            if( !LicenseManager.isAtLeastStandard() )
            {
                DisplayFeatureNotAvailableMessage();
                return;
            }
		// No new scheduler is offered while an update is in progress.
		if(GetProject().UpdateIsRunning() || GetProject().checkUpdateRunning())
		    return;
		ShowSchedulerTemplate(null, null);
	    }
	}

	private class AddressBookAction extends AbstractAction {
		public AddressBookAction() {
			URL res = ClassLoader.getSystemResource("com/evdevel/ui/images/addressbook.png");
			putValue(SMALL_ICON, new ImageIcon(res));
			URL ic = ClassLoader.getSystemResource("com/evdevel/ui/images/addressbook16.png");
			putValue("TINY_ICON", new ImageIcon(ic));
			putValue(NAME, LocalizedStrings.getString(resourceBundle, "addressbook.button"));
			putValue(SHORT_DESCRIPTION, LocalizedStrings.getString(resourceBundle, "addressbook.tooltip"));
			putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_A));
		}

        public void actionPerformed(ActionEvent e) {
            if( !LicenseManager.isAtLeastProfessional() )
            {
                DisplayFeatureNotAvailableMessage();
                return;
            }
            DisplayAddressBook();
        }

	}

	class ReportTemplatesDialog extends AbstractMultipleReportTemplatesDialog
	{

		public ReportTemplatesDialog(Collection templates, AbstractProject project) {

			super(templates, project);

		}

		@Override
		protected boolean validateSelection() {

			// Returning false keeps the dialog from generating while a project update is running.
			if (currentProject.checkUpdateRunning()) {
	    		return false;
		    }

			// A project without valid inputs shows a warning and blocks generation.
			if (!currentProject.HasValidInputs())
			{
				String str = LocalizedStrings.getString(resourceBundle, "report.empty.warning.text");
				String title = LocalizedStrings.getString(resourceBundle, "warning");
				JOptionPane.showMessageDialog(UserInterface.getOwnerFrame(), str, title, JOptionPane.WARNING_MESSAGE);
				return false;
			}
			return true;
		}

		@Override
		protected AbstractReportTemplate generateReport(ReportUITemplate template, int withHistory)
		{
			Boolean forHistory = null;

			// Maps the dialog's history choice to a tri-state value: 2 gives TRUE, 1 gives FALSE,
			// and any other value leaves it null.
			if (withHistory == 2 )
			{
				forHistory = Boolean.TRUE;
			} else if (withHistory == 1)
			{
				forHistory = Boolean.FALSE;
			}


	    	// Reports from this dialog are generated with option -1 and the fixed flags false,
	    	// true, false.
	    	return GenerateUIReport(template, -1, forHistory, false, true, false);
		}

	}

	class GenerateMultipleReports extends AbstractAction {

		private AbstractMultipleReportTemplatesDialog mDialog;

		public GenerateMultipleReports() {
			String name = LocalizedStrings.getString(resourceBundle, "generate.multiple.templates");
			putValue(NAME, name);
			putValue(SHORT_DESCRIPTION,	name);
		}

		public void actionPerformed(ActionEvent e) {

	        if( !LicenseManager.isAtLeastProfessional() )
	        {
	            DisplayFeatureNotAvailableMessage();
	            return;
	        }

			// No dialog is opened while a project update is running.
			if (project.checkUpdateRunning()) {
				return;
			}

			ArrayList templates = Application.GetStorage().getProjectTemplates(project.GetID());

			// The dialog is created once and then reused. Its template list is reloaded from
			// storage on every open, so templates added since the last open still appear.
			if (mDialog == null)
			{
				mDialog = new ReportTemplatesDialog(templates, project);
			} else
			{
				mDialog.setTemplates(templates);
			}

			mDialog.showDialog();

		}

	}

    private static class SupportAction extends AbstractAction
    {
        public SupportAction()
        {
            super();
            putValue(Action.NAME, LocalizedStrings.getString(resourceBundle, "support.item"));
        }

        public void actionPerformed(ActionEvent e) {
            Application.GetBrowserOpener().openUrl("http://www.product.example/support.html");
        }
    }

    private static class PurchaseAction extends AbstractAction
    {
        public PurchaseAction()
        {
            super();
            putValue(Action.NAME, LocalizedStrings.getString(resourceBundle, "purchase.item"));
        }

        public void actionPerformed(ActionEvent e) {
            OpenPurchaseURL();
        }
    }

    private static class UpgradeAction extends AbstractAction
    {
        public UpgradeAction()
        {
            super();
            putValue(Action.NAME, LocalizedStrings.getString(resourceBundle, "upgrade.license"));
        }

        public void actionPerformed(ActionEvent e) {
            OpenUpgradeURL();
        }
    }

    private static class ShowSEAction extends AbstractAction
    {
        public ShowSEAction()
        {
            super();
            putValue(Action.NAME, LocalizedStrings.getString(resourceBundle, "se.update.title") + "...");
        }

        public void actionPerformed(ActionEvent e) {
            SearchEngineUpdates.ShowSearchEngineUpdates();
        }
    }

    class ViewLogAction extends AbstractAction
	{

        private long mPrjStartAt;
        private long mMultiStartAt;

        public ViewLogAction() {
			// -1 for both start values is the default form, which also triggers the icon setup
			// below.
			this(-1, -1, LocalizedStrings.getString(resourceBundle, "events.viewer.title"));
		}

		public ViewLogAction(long projectStartAt, long multipleStartAt, String title) {
            this.mPrjStartAt = projectStartAt;
            this.mMultiStartAt = multipleStartAt;
            putValue(Action.NAME, title);
            // Icons are attached only for the default -1/-1 form used in menus and toolbars.
            // Instances given start positions carry only a name and tooltip.
            if (projectStartAt == -1 && multipleStartAt == -1) {
    			putValue(SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/logger24x24.png")));
    			putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/logger16x16.png")));
            }
            putValue(AbstractAction.SHORT_DESCRIPTION, title);
		}

		public void actionPerformed(ActionEvent e) {

            // A new LoggerDialog is built on every invocation and replaces the stored reference.
            // Earlier instances are not reused.
            loggerDialog = new LoggerDialog(getOwnerFrame(), AbstractUserInterface.getHelpDialog(), false, mPrjStartAt, mMultiStartAt );
            loggerDialog.SetProjectName(project.getProjectName());
            loggerDialog.Show();

		}
	}

    /* Action Display Scheduler Dialog */

    class ScheduleDialogAction extends AbstractAction{

        public ScheduleDialogAction(){
            URL res = ClassLoader.getSystemResource("com/evdevel/ui/images/scheduler.png");
            putValue(SMALL_ICON, new ImageIcon(res));
            URL ic = ClassLoader.getSystemResource("com/evdevel/ui/images/scheduler-16x16.png");
            putValue("TINY_ICON", new ImageIcon(ic));
            putValue(NAME, LocalizedStrings.getString(resourceBundle, "view.schedulers"));
            putValue(SHORT_DESCRIPTION, LocalizedStrings.getString(resourceBundle, "view.schedulers"));
        }

        public void actionPerformed(ActionEvent e){
            DisplayScheduleDialog();
        }
    }

	/* Action for Generating Report from a template */

	class ReportsPreviewAction extends AbstractAction
	{

		private ReportUITemplate mTemplate;
        private int mOption;
        private boolean mTrigger;

		ReportsPreviewAction(ReportUITemplate template, int option, boolean trigger)
        {
			super();

            mTemplate = template;
            mOption = option;
            mTrigger = trigger;

            if (!trigger)
            {
    			putValue(Action.NAME, mTemplate.GetMenuDisplayName());
            }
            else
            {
                String name = mTemplate.GetMenuDisplayName();
                // A trigger template must be a TriggerUITemplate. Disabled triggers get a
                // localized suffix appended to their menu name.
                if (!((TriggerTemplatesResultSet.TriggerUITemplate)mTemplate).IsEnabled())
                {
                    name += " (" + LocalizedStrings.getString(resourceBundle, "item.disabled") + ")";
                }

                putValue(Action.NAME, name);
            }
                
			// An empty or null description leaves the tooltip unset.
			String description = mTemplate.GetDescription();
			if (description != null && description.length() > 0) {
				putValue(Action.SHORT_DESCRIPTION, description);
			}

		}

        public void actionPerformed(ActionEvent e) {

            // Preview always passes TRUE for history, together with the option and trigger flag
            // given at construction.
            GenerateUIReport(mTemplate, mOption, Boolean.TRUE ,mTrigger);

		}

	}

	static class ShowFilterManager extends AbstractAction
	{
	    public ShowFilterManager()
	    {
	        super();
	        URL res = ClassLoader.getSystemResource("com/evdevel/ui/images/custom-filter.png");
	        putValue("TINY_ICON", new ImageIcon(res));
	        putValue(AbstractAction.NAME, LocalizedStrings.getString(Application.getResourceBundle(), "manage.filters"));
	    }

	    public void actionPerformed(ActionEvent e)
	    {
            if( !LicenseManager.isEnterpriseOrServer() )
            {
                DisplayFeatureNotAvailableMessage();

                return;
            }

	        new FilterManager().ShowDialog();
	    }
	}

	class ShowReportManager extends AbstractAction
	{
	    public ShowReportManager()
	    {
	        super();

            URL res = ClassLoader.getSystemResource("com/evdevel/ui/images/report-manager.png");
            putValue("TINY_ICON", new ImageIcon(res));
	        putValue(Action.NAME, LocalizedStrings.getString(Application.getResourceBundle(), "manager.reports"));
	    }

	    public void actionPerformed(ActionEvent e)
	    {
            if ( !LicenseManager.isAtLeastProfessional() )
            {
                DisplayFeatureNotAvailableMessage();

                return;
            }

	        // Kind 0 selects ordinary report templates, matching the kind codes used by
	        // ReportsAction.
	        new ReportTemplateUIManager(GetProject(),
	                0).ShowDialog();
	    }
	}

	class ShowTriggerManager extends AbstractAction
	{
	    public ShowTriggerManager()
	    {
	        super();
	        putValue(Action.NAME, LocalizedStrings.getString(Application.getResourceBundle(), "manage.triggers"));
	    }

	    public void actionPerformed(ActionEvent e)
	    {
            if ( !LicenseManager.isEnterpriseOrServer() )
            {
                DisplayFeatureNotAvailableMessage();

                return;
            }

	        // Kind 1 selects triggers and needs an Enterprise or Server license.
	        new ReportTemplateUIManager(GetProject(),
	                1).ShowDialog();
	    }
	}

	class ShowExportReportManager extends AbstractAction
	{
	    public ShowExportReportManager()
	    {
	        super();
	        // This shares its display name key with the report manager, so both menu entries show
	        // the same text.
	        putValue(Action.NAME, LocalizedStrings.getString(Application.getResourceBundle(), "manager.reports"));
	    }

	    public void actionPerformed(ActionEvent e)
	    {
            if ( !LicenseManager.isEnterpriseOrServer() )
            {
                DisplayFeatureNotAvailableMessage();

                return;
            }

	        // Kind 2 selects export templates and is gated like triggers.
	        new ReportTemplateUIManager(GetProject(),
	                2).ShowDialog();
	    }
	}

    static class ReportTemplateWizard extends ReportTemplateStepByStepWizard
    {
        public ReportTemplateWizard(WizardPage[] steps, String key,
                int buttonPanelMargin, int defaultPanelHeight,
                JFrame frame, String title, HelpDialog helpDialog,
                boolean resizeable, boolean noTemplate)
        {
            // The superclass always receives false for its last argument. This subclass's
            // noTemplate value is assigned only after the superclass constructor has run.
            super(steps, key, buttonPanelMargin, defaultPanelHeight, frame,
                    title, helpDialog, resizeable, false);

            this.noTemplate = noTemplate;
        }

        /**
         * If noTemplate is false, the next button is disabled on the last step.
         * If noTemplate is true, the next button reads "finish" on the last step
         * and "next" on the others.
         */
        @Override
        protected void updateNextButtonText()
        {
            if (noTemplate == false )
            {
                // The last step is length - 1. With three steps, index 2 disables Next.
                if (currentIndex == currentStep.getSteps().length - 1)
                {
                    nextButton.setEnabled(false);
                }
                else
                {
                    nextButton.setEnabled(true);
                }
            }
            else
            {
                if (currentIndex == currentStep.getSteps().length - 1)
                {
                    nextButton.setText(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                            "finish"));
                }
                else
                {
                    nextButton.setText(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                            "button.next"));
                }
            }

            // The preview button may be absent. When it exists, it is enabled from the second step
            // (index 1) onward.
            if (previewButton != null)
            {
                if (currentIndex >= 1)
                {
                    previewButton.setEnabled(true);
                }
                else
                {
                    previewButton.setEnabled(false);
                }
            }
        }
    }

    class NewReportsAction extends AbstractAction {
    	NewReportsAction() {
    		super();
    		URL res = ClassLoader.getSystemResource("com/evdevel/ui/images/reports.png");
    		putValue(Action.SMALL_ICON, new ImageIcon(res));
    		URL ic = ClassLoader.getSystemResource("com/evdevel/ui/images/newreport.png");
    		putValue("TINY_ICON", new ImageIcon(ic));
    		putValue(Action.NAME, LocalizedStrings.getString(resourceBundle,"reports.custom.new"));
    		putValue(Action.SHORT_DESCRIPTION, LocalizedStrings.getString(resourceBundle,"reports.custom.new.tooltip"));
    	}

    	public void actionPerformed(ActionEvent ev) {
    		CreateReportTemplate();
    	}

    }

    class NewExportRankReportAction extends AbstractAction {
    	NewExportRankReportAction() {
    		super();
    		putValue(Action.NAME, LocalizedStrings.getString(resourceBundle,"reports.export.rank.new"));
    		putValue(Action.SHORT_DESCRIPTION, LocalizedStrings.getString(resourceBundle,"reports.custom.new.tooltip"));
    	}

    	public void actionPerformed(ActionEvent ev) {
            if( !LicenseManager.isEnterpriseOrServer() )
            {
                DisplayFeatureNotAvailableMessage();
                return;
            }

	        // Creating an export template is blocked while a project update runs.
	        if (((Project) project).checkUpdateRunning()) {
				return;
			}

    		// Passing null opens the export template dialog without an existing template.
    		ShowExportTemplateDialog(null);
    	}

    }

    class NewTriggerAction extends AbstractAction {
    	NewTriggerAction() {
    		super();
    		putValue(Action.NAME, LocalizedStrings.getString(resourceBundle,"new.trigger"));
    		putValue(Action.SHORT_DESCRIPTION, LocalizedStrings.getString(resourceBundle,"new.trigger.tooltip"));
    	}

    	public void actionPerformed(ActionEvent ev) {
            if( !LicenseManager.isEnterpriseOrServer() )
            {
                DisplayFeatureNotAvailableMessage();
                return;
            }

            // Creating a trigger is blocked while a project update runs.
            if (((Project) project).checkUpdateRunning()) {
				return;
			}

    		// Passing null opens the template dialog with no existing template, as kind 1.
    		ShowReportTemplateDialog(null, 1);
    	}

    }

    static class DefineFilterAction extends AbstractAction    {
		DefineFilterAction() {
			super();
			putValue(Action.NAME, LocalizedStrings.getString(resourceBundle,"create.filter"));
			putValue(Action.SHORT_DESCRIPTION, LocalizedStrings.getString(resourceBundle,"create.filter.tooltip"));
		}

		public void actionPerformed(ActionEvent ev) {
            if( !LicenseManager.isEnterpriseOrServer() )
            {
                DisplayFeatureNotAvailableMessage();

                return;
            }

	        new ComplexFilterDialog(getOwnerFrame()).ShowDialog();
		}
	}

    static class EditFilterAction extends AbstractAction
    {
        private Filter mFilter;

        /**
         * The filter is kept so the edit dialog opens on this same instance.
         */
        EditFilterAction(Filter filter)
        {
            super();
            mFilter = filter;
            // The filter's own name is looked up as a resource key. The tooltip formats the same
            // name into the "edit.filter" message.
            putValue(Action.NAME, LocalizedStrings.getString(resourceBundle,mFilter.GetName()));
            putValue(Action.SHORT_DESCRIPTION, LocalizedStrings.format(resourceBundle,"edit.filter",mFilter.GetName()));
        }

        public void actionPerformed(ActionEvent ev)
        {
            if( !LicenseManager.isEnterpriseOrServer() )
            {
                DisplayFeatureNotAvailableMessage();
                return;
            }

            new ComplexFilterDialog(getOwnerFrame(), mFilter).ShowDialog();
        }
    }

}
