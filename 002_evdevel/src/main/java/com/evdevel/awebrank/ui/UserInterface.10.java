/*
 * Supplies the main window's Swing helpers and menu or toolbar actions: a cell renderer and key
 * listener for the project combo box, hover and popup listeners that toggle button highlighting, a
 * tracker that remembers the normal window bounds, and a set of AbstractAction subclasses. Most
 * actions follow one pattern: check a FeatureFlags tier (basic or advanced), show the
 * not-available message and stop if it is off, return quietly when the project is busy, then open
 * a dialog or start work through methods of the enclosing interface. Ordinary keys typed into the
 * project combo call restartFilterTask, while DelayedRefreshTask waits one second and then calls
 * filterComboItems unless it was cancelled.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.FeatureFlags;
import com.evdevel.awebrank.db.TriggerTemplatesResultSet;
import com.evdevel.awebrank.filters.ComplexFilterDialog;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.ChartReportSettings;
import com.evdevel.awebrank.reports.ReportSettings;
import com.evdevel.awebrank.ui.notes.NotesDialog;
import com.evdevel.mail.RecipientSource;
import com.evdevel.project.BaseProject;
import com.evdevel.ui.AbstractMultipleReportTemplatesDialog;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.HelpPanel;
import com.evdevel.ui.PageRankDownload;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.Messages;
import com.evdevel.util.PageRankSupport;
import com.evdevel.util.ProjectComboEdit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ResourceBundle;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Nested classes that are not static reach into this instance's project, projectCombo, mainFrame
 * and windowBounds; the static ones use only static members such as resourceBundle, getMainFrame
 * and DisplayFeatureNotAvailableMessage.
 */
public class UserInterface extends AbstractUserInterface implements IMacOSXHandlersImpl, IContextHelpListener {
	private JComboBox projectCombo;

	/**
	 * Loaded once at class initialization and shared by every action, including the static nested
	 * ones, for their labels and tooltips.
	 */
	private final static ResourceBundle resourceBundle = Application.GetResourceBundle();

	private HelpPanel filtersState;
	private HelpPanel generateMultiReportsState;

	/**
	 * Renders each combo entry as its toString text inside a panel with a 5-pixel empty border on
	 * the left and right.
	 */
	static class LabelCellRenderer implements ListCellRenderer {
		// The panel is used for borders and insets
		private final JPanel panel;
		private final JLabel label;

		public LabelCellRenderer() {
			panel = new JPanel(new BorderLayout());
			label = new JLabel();
			panel.add(label, BorderLayout.CENTER);
			panel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		}

		/**
		 * Overriding of the function used for displaying project cell
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// One panel and label are reused for every cell, so both branches must set the colors
			// of both components on each call; otherwise a cell would keep the colors of the cell
			// painted before it.
			Color fg, bg;
			if (isSelected) {
				fg = list.getSelectionForeground();
				bg = list.getSelectionBackground();
				label.setForeground(fg);
				label.setBackground(bg);
				panel.setForeground(fg);
				panel.setBackground(bg);
			} else {
				fg = list.getForeground();
				bg = list.getBackground();
				label.setForeground(fg);
				label.setBackground(bg);
				panel.setForeground(fg);
				panel.setBackground(bg);
			}
			// The value must not be null, because toString is called on it directly.
			label.setText(value.toString());
			return panel;
		}
	}

	/**
	 * Waits one second on its own thread and then refills the project combo through
	 * filterComboItems.
	 */
	class DelayedRefreshTask extends BackgroundTask {

		boolean cancelled = false;

		public void cancel() {
			// Only sets the flag: the task still sleeps its full second and checks the flag
			// afterwards, so cancelling stops the refresh but not the wait.
			cancelled = true;
		}

		public DelayedRefreshTask() {
		}

		public void run() {
			try {
				// An interrupt ends the wait early and is swallowed, so the cancelled check below
				// still decides whether the refresh runs.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			if (cancelled)
				return;
			filterComboItems();
		}
	}

	/**
	 * Passes false to setButtonHighlight when the pointer enters an enabled button and true when
	 * it leaves any button.
	 */
	class ButtonHoverListener extends MouseAdapter {
		public void mouseEntered(MouseEvent e) {
			JButton button = (JButton) e.getComponent();
			if (button.isEnabled()) {
				setButtonHighlight(button, false);
			}
		}

		public void mouseExited(MouseEvent e) {
			JButton button = (JButton) e.getComponent();
			// No enabled check here, so a button that was disabled while hovered still gets true
			// on exit.
			setButtonHighlight(button, true);
		}
	}

	/**
	 * Remembers the frame's last normal-state bounds; while the frame is maximized or iconified,
	 * events are ignored so that geometry never replaces the stored bounds.
	 */
	class WindowBoundsTracker extends ComponentAdapter {
		public void componentResized(ComponentEvent e) {
			if (mainFrame.getExtendedState() == JFrame.NORMAL)
				e.getComponent().getBounds(windowBounds);
		}

		public void componentMoved(ComponentEvent e) {
			if (mainFrame.getExtendedState() == JFrame.NORMAL) {
				// Move builds a fresh rectangle, unlike resize, which writes into windowBounds in
				// place, so a rejected position never touches the stored bounds.
				Rectangle newBounds = new Rectangle();
				e.getComponent().getBounds(newBounds);
				// A position with x or y equal to -4 is not recorded, and the earlier bounds stay
				// in place.
				if ((newBounds.x==-4) || (newBounds.y==-4))
					return;
				else
					windowBounds = newBounds;
			}
		}
	}

	/**
	 * Replicates the standard combo box navigation/auto-completion for the project combo box.
	 */
	class ComboKeyListener extends KeyAdapter {
		/**
		 * Cached combo position; -1 means not yet read, and currentIndex then loads the combo's
		 * selected index.
		 */
		private int index;

		public ComboKeyListener() {
			// Without combo key navigation the field keeps Java's default of 0 instead of -1, but
			// in that mode Up and Down skip every path that reads it.
			if (DisplayUtil.isComboKeyNavigation())
				reset();
		}

		public void reset() {
			index = -1;
		}

		/**
		 * Alt, Ctrl and Meta combinations and action keys other than Up and Down are dropped
		 * first. Enter, Escape, Up and Down are handled before KeyIsIgnored is asked, and only the
		 * keys left after that restart the filter task.
		 */
		public void keyPressed(KeyEvent e) {
			// ignore action keys other than Up and Down, and modifier combinations
			if ((e.isActionKey() && e.getKeyCode() != KeyEvent.VK_UP && e.getKeyCode() != KeyEvent.VK_DOWN)
					|| e.isAltDown() || e.isControlDown() || e.isMetaDown())
				return;

			int keyCode = e.getKeyCode();

			// Cancel completion if enter pressed
			if (keyCode == KeyEvent.VK_ENTER)
				return;
			else if (keyCode == KeyEvent.VK_ESCAPE) {
				reloadProjectsFromStorage();
				return;
			} else if (keyCode == KeyEvent.VK_UP) {
				// On key press Up and Down only move the cached index; the item at that index is
				// shown and selected on key release.
				if (DisplayUtil.isComboKeyNavigation())
					selectPrevious();
				return;
			} else if (keyCode == KeyEvent.VK_DOWN) {
				if (DisplayUtil.isComboKeyNavigation())
					selectNext();
				return;
			}

			// Ignore invalid keys
			if (KeyIsIgnored(keyCode))
				return;

			// Valid key - restart the filter task
			restartFilterTask();
		}

		/**
		 * Puts the item at the cached index into the ProjectComboEdit editor and makes it the
		 * combo's selection, so the text matches the selection the press chose.
		 */
		public void keyReleased(KeyEvent e) {
			int keyCode = e.getKeyCode();

			if (keyCode == KeyEvent.VK_UP) {
				if (DisplayUtil.isComboKeyNavigation()) {
					int index = currentIndex();
					// getItemAt returns null for an index outside the model, for example -1 when
					// nothing is selected, and that null is then passed to the editor and to
					// setSelectedItem.
					String item = (String) projectCombo.getItemAt(index);

					ProjectComboEdit edit = (ProjectComboEdit) projectCombo.getEditor();
					edit.setText(item);
					projectCombo.setSelectedItem(item);
				}
				return;
			} else if (keyCode == KeyEvent.VK_DOWN) {
				if (DisplayUtil.isComboKeyNavigation()) {
					int index = currentIndex();
					String item = (String) projectCombo.getItemAt(index);

					ProjectComboEdit edit = (ProjectComboEdit) projectCombo.getEditor();
					edit.setText(item);

					projectCombo.setSelectedItem(item);
				}
				return;
			}
		}

		/**
		 * Reads the combo selection only while the cache holds -1; after that the cached value
		 * wins, even if the selection changes elsewhere.
		 */
		private int currentIndex() {
			if (index == -1)
				index = projectCombo.getSelectedIndex();

			return index;
		}

		/**
		 * The index moves only while the popup is visible, and a step past the end is undone.
		 * Example with 5 items and index 3: Down with the popup open gives 4, and Down again gives
		 * 5, which is 5 >= 5, so it steps back to 4. With the popup closed it stays 3.
		 */
		private int selectNext() {
			index = currentIndex();
			if (index >= projectCombo.getModel().getSize())
				return --index;

			// Don't select next item if no dropdown popup visible
			if (projectCombo.isPopupVisible()) {
				index++;
				if (index >= projectCombo.getModel().getSize())
					return --index;

				return index;
			}

			return index;
		}

		/**
		 * Stops at 0 and moves only while the popup is visible. Example: index 2 with the popup
		 * open gives 1, then 0, and further Up presses keep it at 0.
		 */
		private int selectPrevious() {
			index = currentIndex();
			if (index == 0)
				return index;

			// Don't select prev item if no dropdown popup visible
			if (projectCombo.isPopupVisible()) {
				if (index - 1 == 0)
					return --index;

				return --index;
			}

			return index;
		}
	}

	/**
	 * When the popup closes or is cancelled, both buttons get setButtonHighlight(true), the same
	 * call the hover listener makes on exit.
	 */
	class PopupMenuButtonListener implements PopupMenuListener {
		JButton firstButton;
		JButton secondButton;

		PopupMenuButtonListener(JButton b1, JButton b2) {
			firstButton = b1;
			secondButton = b2;
		}

		public void popupMenuCanceled(PopupMenuEvent arg0) {
			setButtonHighlight(firstButton, true);
			setButtonHighlight(secondButton, true);
		}

		public void popupMenuWillBecomeInvisible(PopupMenuEvent arg0) {
			setButtonHighlight(firstButton, true);
			setButtonHighlight(secondButton, true);
		}

		/**
		 * Showing the popup leaves the highlight unchanged.
		 */
		public void popupMenuWillBecomeVisible(PopupMenuEvent arg0) {

		}
	}

	class QuickReportsAction extends AbstractAction {
		public QuickReportsAction() {
			URL url = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/quickreport24.png");
			putValue(Action.SMALL_ICON, new ImageIcon(url));
			putValue(Action.NAME, Messages.getString(resourceBundle, "quick.report"));
			putValue(Action.SHORT_DESCRIPTION, Messages.getString(resourceBundle, "quick.report"));
			// The mnemonic is built by IntegerUtils.toKeyCode from the integer 81.
			putValue(Action.MNEMONIC_KEY, IntegerUtils.toKeyCode(81));
		}

		public void actionPerformed(ActionEvent e) {
			if (!FeatureFlags.isBasicEnabled()) {
				DisplayFeatureNotAvailableMessage();
				return;
			}
			ShowQuickReportDialog();
		}
	}

	class ShowUserNotesDialogAction extends AbstractAction {
		public ShowUserNotesDialogAction() {

			URL url24 = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/notes24x24.png");
			putValue(Action.SMALL_ICON, new ImageIcon(url24));

			URL url16 = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/chartnotes16x16.png");
			// TINY_ICON is a custom key next to the standard Swing ones; the 16x16 icon is stored
			// under it in addition to SMALL_ICON.
			putValue("TINY_ICON", new ImageIcon(url16));

			putValue(Action.NAME, Messages.getString(resourceBundle, "notes.dialog.title") + "...");
			putValue(SHORT_DESCRIPTION, Messages.getString(resourceBundle, "notes.tooltip"));
		}

		public void actionPerformed(ActionEvent e) {
			Project p = (Project) project;
			// The project is cast to Project, and the dialog is not opened while it is busy or
			// locked; no message is shown in that case.
			if (p.isBusy() || p.isLocked())
				return;

			new NotesDialog(GetProject()).ShowDialog();
		}
	}

	class StartUpdateMultipleProjectsAction extends AbstractAction {
		public StartUpdateMultipleProjectsAction() {
			putValue(Action.NAME, Messages.getString(resourceBundle, "update.multiple.projects") + "...");
			URL url = ClassLoader.getSystemResource("com/evdevel/ui/multiple-updates.png");
			putValue(Action.SMALL_ICON, new ImageIcon(url));
		}

		public void actionPerformed(ActionEvent e) {
			if (!FeatureFlags.isBasicEnabled()) {
				DisplayFeatureNotAvailableMessage();
				return;
			}
			UpdateMultipleProjects();
		}
	}

	class UpdatePageRankAction extends AbstractAction {
		public UpdatePageRankAction() {
			putValue(Action.NAME, Messages.getString(resourceBundle, "update.page.rank"));
			putValue(Action.SMALL_ICON, transparentIcon);
		}

		public void actionPerformed(ActionEvent e) {
			if (!FeatureFlags.isAdvancedEnabled()) {
				DisplayFeatureNotAvailableMessage();
				return;
			}
			// Refuses to start while an update is already running or the project is busy.
			if (GetProject().UpdateIsRunning() || GetProject().isBusy())
				return;

			// If page rank support is missing, the download dialog is shown first; availability is
			// checked again afterwards, so the update starts only when support is present by then.
			if (!PageRankSupport.isAvailable() && FeatureFlags.isAdvancedEnabled()) {
				new PageRankDownload(project.GetUIFrame()).ShowDialog();
			}
			if (PageRankSupport.isAvailable()) {
				((Project) project).StartUpdatePageRankFromThread(6, null);
			}
		}
	}

	class NewReportsAction extends AbstractAction {
		NewReportsAction() {
			URL url = ClassLoader.getSystemResource("com/evdevel/ui/reports.png");
			putValue(Action.SMALL_ICON, new ImageIcon(url));

			URL tinyurl = ClassLoader.getSystemResource("com/evdevel/ui/newreport.png");
			putValue("TINY_ICON", new ImageIcon(tinyurl));

			putValue(Action.NAME, Messages.getString(resourceBundle, "reports.custom.new"));
			putValue(Action.SHORT_DESCRIPTION, Messages.getString(resourceBundle, "reports.custom.new.tooltip"));
		}

		public void actionPerformed(ActionEvent e) {
			if (!FeatureFlags.isBasicEnabled()) {
				DisplayFeatureNotAvailableMessage();
				return;
			}
			if (((Project) project).isBusy())
				return;
			// Opens the report template dialog with no settings and option 0.
			ShowReportTemplateDialog(null, 0);
		}
	}

	class NewTriggerAction extends AbstractAction {
		NewTriggerAction() {
			putValue(Action.NAME, Messages.getString(resourceBundle, "new.trigger"));
			putValue(Action.SHORT_DESCRIPTION, Messages.getString(resourceBundle, "new.trigger.tooltip"));
		}

		public void actionPerformed(ActionEvent e) {
			if (!FeatureFlags.isAdvancedEnabled()) {
				DisplayFeatureNotAvailableMessage();
				return;
			}
			if (((Project) project).isBusy())
				return;
			// The third argument, 1, is the only difference from the plain new-report call.
			ShowReportTemplateDialog(null, 0, 1);
		}
	}

	/**
	 * Edit filter action. Shows the filter dialog for an existing filter.
	 */
	static class EditFilterAction extends AbstractAction {
		private Filter mFilter;

		EditFilterAction(Filter f) {
			mFilter = f;
			// The filter's own name is looked up as a resource key for the menu label, and it is
			// also passed as the parameter for the edit.filter tooltip.
			putValue(Action.NAME, Messages.getString(resourceBundle, mFilter.GetName()));
			putValue(Action.SHORT_DESCRIPTION, Messages.getString(resourceBundle, "edit.filter", mFilter.GetName()));
		}

		public void actionPerformed(ActionEvent e) {
			if (!FeatureFlags.isAdvancedEnabled()) {
				DisplayFeatureNotAvailableMessage();
				return;
			}

			// The dialog is given the filter this action was built with; DefineFilterAction below
			// opens the same dialog without a filter.
			ComplexFilterDialog dialog = new ComplexFilterDialog(getMainFrame(), mFilter);
			dialog.ShowDialog();
		}
	}

	/**
	 * Define new filter action. Show edit filter dialog for a custom filter.
	 */
	static class DefineFilterAction extends AbstractAction {
		DefineFilterAction() {
			putValue(Action.NAME, Messages.getString(resourceBundle, "create.filter"));
			putValue(Action.SHORT_DESCRIPTION, Messages.getString(resourceBundle, "create.filter.tooltip"));
		}

		public void actionPerformed(ActionEvent e) {
			if (!FeatureFlags.isAdvancedEnabled()) {
				DisplayFeatureNotAvailableMessage();
				return;
			}
			ComplexFilterDialog dialog = new ComplexFilterDialog(getMainFrame());
			dialog.ShowDialog();
		}
	}

	class NewExportRankReportAction extends AbstractAction {
		NewExportRankReportAction() {
			putValue(Action.NAME, Messages.getString(resourceBundle, "reports.export.rank.new"));
			putValue(Action.SHORT_DESCRIPTION, Messages.getString(resourceBundle, "reports.custom.new.tooltip"));
		}

		public void actionPerformed(ActionEvent e) {
			if (!FeatureFlags.isAdvancedEnabled()) {
				DisplayFeatureNotAvailableMessage();
				return;
			}
			if (((Project) project).isBusy())
				return;
			// Opens the export template dialog with no settings and option 8.
			ShowExportTemplateDialog(null, 8);

		}
	}

	class ReportsPreviewAction extends AbstractAction {
		private ReportUITemplate mTemplate;
		private int mOption;
		private boolean mTrigger;

		ReportsPreviewAction(ReportUITemplate template, int option, boolean isTrigger) {
			mTemplate = template;
			mOption = option;
			mTrigger = isTrigger;
			// For triggers the template must be a TriggerTemplatesResultSet.TriggerUITemplate, or
			// the cast throws. A disabled trigger gets the localized item.disabled text in
			// parentheses after its name, while an enabled one gets an empty suffix.
			if (!mTrigger)
				putValue(Action.NAME, mTemplate.GetMenuDisplayName());
			else {
				//Trigger
				putValue(Action.NAME, template.GetMenuDisplayName()
						+ ((((TriggerTemplatesResultSet.TriggerUITemplate) template).IsEnabled()) ? ""
								: " (" + Messages.getString(resourceBundle, "item.disabled") + ")"));
			}

			String descr = mTemplate.GetDescription();
			// A tooltip is set only for a non-null, non-empty description; otherwise the action
			// has none.
			if (descr != null && descr.length() > 0)
				putValue(SHORT_DESCRIPTION, descr);
		}

		public void actionPerformed(ActionEvent e) {
			// Preview runs with no feature-flag or busy check and always passes Boolean.TRUE,
			// unlike the multi-report path, which chooses that argument per option.
			GenerateUIReport(mTemplate, mOption, Boolean.TRUE, mTrigger);
		}
	}

	/**
	 * The dialog is built on first use and kept; every later click reloads the project's templates
	 * from storage and hands them to the same dialog.
	 */
	class GenerateMultipleReports extends AbstractAction {
		private AbstractMultipleReportTemplatesDialog mDialog;

		public GenerateMultipleReports() {
			String name = Messages.getString(resourceBundle, "generate.multiple.templates");
			putValue(Action.NAME, name);
			putValue(Action.SHORT_DESCRIPTION, name);
		}

		public void actionPerformed(ActionEvent e) {
			if (!FeatureFlags.isBasicEnabled()) {
				DisplayFeatureNotAvailableMessage();
				return;
			}
			if (project.isBusy())
				return;

			ArrayList templates = Application.GetStorage().getTemplatesFor(project.GetID());
			if (mDialog == null) {
				mDialog = new MultipleReportsDialog(templates, project);
			} else {
				mDialog.setTemplates(templates);
			}
			mDialog.showDialog();
		}
	}

	class MultipleReportsDialog extends AbstractMultipleReportTemplatesDialog {
		public MultipleReportsDialog(Collection mReportTemplates, BaseProject project) {
			super(mReportTemplates, project);
		}

		@Override
		protected RecipientSource generateReport(ReportUITemplate template, int option) {
			// Maps the dialog option to the mail argument: 2 gives TRUE, 1 gives FALSE, and any
			// other value gives null. The call always passes -1 as the option and false, true,
			// false as the remaining flags.
			Boolean sendMail = null;
			if (option == 2) {
				sendMail = Boolean.TRUE;
			} else if (option == 1) {
				sendMail = Boolean.FALSE;
			}
			return GenerateUIReport(template, -1, sendMail, false, true, false);
		}

		@Override
		protected boolean validateInput() {
			// An empty template list fails with no message, while invalid inputs show a warning
			// box over the main frame before failing.
			if (templatesPanel.hasNoTemplates())
				return false;

			if (!templatesPanel.HasValidInputs()) {
				String message = Messages.getString(resourceBundle, "report.empty.warning.text");
				String title = Messages.getString(resourceBundle, "warning");
				JOptionPane.showMessageDialog(getMainFrame(), message, title, JOptionPane.WARNING_MESSAGE);
				return false;
			}
			return true;
		}
	}

	class ShowExportReportManager extends AbstractAction {
		public ShowExportReportManager() {
			putValue(Action.NAME, Messages.getString(Application.GetResourceBundle(), "manager.reports"));
		}

		public void actionPerformed(ActionEvent e) {
			if (!FeatureFlags.isAdvancedEnabled()) {
				DisplayFeatureNotAvailableMessage();
				return;
			}
			// The three manager actions differ only in the mode passed here (2 for export, 0 for
			// reports, 1 for triggers) and in the flag tier they need.
			new ReportTemplateUIManager(GetProject(), 2).ShowDialog();
		}
	}

	class ShowReportManager extends AbstractAction {
		public ShowReportManager() {
			URL url = ClassLoader.getSystemResource("com/evdevel/ui/report-manager.png");
			putValue("TINY_ICON", new ImageIcon(url));
			putValue(Action.NAME, Messages.getString(Application.GetResourceBundle(), "manager.reports"));
		}

		public void actionPerformed(ActionEvent e) {
			if (!FeatureFlags.isBasicEnabled()) {
				DisplayFeatureNotAvailableMessage();
				return;
			}
			new ReportTemplateUIManager(GetProject(), 0).ShowDialog();
		}
	}

	class ShowTriggerManager extends AbstractAction {
		public ShowTriggerManager() {
			putValue(Action.NAME, Messages.getString(Application.GetResourceBundle(), "manage.triggers"));
		}

		public void actionPerformed(ActionEvent e) {
			if (!FeatureFlags.isAdvancedEnabled()) {
				DisplayFeatureNotAvailableMessage();
				return;
			}
			new ReportTemplateUIManager(GetProject(), 1).ShowDialog();
		}
	}

	static class ShowFilterManager extends AbstractAction {
		public ShowFilterManager() {
			URL url = ClassLoader.getSystemResource("com/evdevel/ui/custom-filter.png");
			putValue("TINY_ICON", new ImageIcon(url));
			putValue(Action.NAME, Messages.getString(Application.GetResourceBundle(), "manage.filters"));
		}

		public void actionPerformed(ActionEvent e) {
			if (!FeatureFlags.isAdvancedEnabled()) {
				DisplayFeatureNotAvailableMessage();
				return;
			}
			// A new FilterManager is built on each click instead of being reused.
			FilterManager manager = new FilterManager();
			manager.ShowDialog();
		}
	}

	class ReportsAction extends AbstractAction {
		ReportUITemplate mTemplate;
		/**
		 * 1 marks a trigger template, which gets ChartReportSettings and must be a
		 * TriggerUITemplate; 2 needs the advanced tier as well; any other value gets plain
		 * ReportSettings. The one-argument constructor uses 0.
		 */
		int mTemplateType;

		ReportsAction(ReportUITemplate template) {
			this(template, 0);
		}

		ReportsAction(ReportUITemplate template, int templateType) {
			this.mTemplate = template;
			this.mTemplateType = templateType;
			putValue(Action.NAME, mTemplate.GetMenuDisplayName());
			String descr = mTemplate.GetDescription();
			if (descr != null && descr.length() > 0)
				putValue(SHORT_DESCRIPTION, descr);
		}

		public void actionPerformed(ActionEvent e) {
			if (!FeatureFlags.isBasicEnabled()) {
				DisplayFeatureNotAvailableMessage();
				return;
			}
			if (((Project) project).isBusy())
				return;

			ReportSettings settings = null;
			if (mTemplateType == 1) {
				settings = new ChartReportSettings(mTemplate.GetId(), mTemplate.GetName(), mTemplate.IsGlobal(),
						mTemplate.GetDescription(),
						((TriggerTemplatesResultSet.TriggerUITemplate) mTemplate).IsEnabled());
			} else {
				settings = new ReportSettings(mTemplate.GetId(), mTemplate.GetName(), mTemplate.IsGlobal(), mTemplate
						.GetDescription());
			}

			// The settings object is built before the advanced-tier check for types 1 and 2, so
			// when that check fails it is simply discarded.
			if ((mTemplateType == 1 || mTemplateType == 2)
					&& !FeatureFlags.isAdvancedEnabled()) {
				DisplayFeatureNotAvailableMessage();
				return;
			}

			// The settings must be initialized from application settings, template storage,
			// project filters and project ID before the dialog reads their option type and filter
			// state.
			settings.initialize(AbstractApplication.GetApplicationStorage().getSettings(), project.GetProjectStorage()
					.getTemplateStorage(), project.getFilters(), project.GetID());

			// Example: an unfiltered type-0 template opens the dialog with its own option type and
			// 0 as the last argument; a filtered one passes 1.
			ShowReportTemplateDialog(settings, settings.getOptionType(), settings.isFiltered() ? 1 : 0);
		}
	}

	/**
	 * Open Schedule Dialog
	 */
	class ScheduleDialogAction extends AbstractAction {
		public ScheduleDialogAction() {
			URL url = ClassLoader.getSystemResource("com/evdevel/ui/scheduler.png");
			putValue(Action.SMALL_ICON, new ImageIcon(url));

			URL tinyurl = ClassLoader.getSystemResource("com/evdevel/ui/scheduler-16x16.png");
			putValue("TINY_ICON", new ImageIcon(tinyurl));

			putValue(Action.NAME, Messages.getString(resourceBundle, "view.schedulers"));
			putValue(Action.SHORT_DESCRIPTION, Messages.getString(resourceBundle, "view.schedulers"));
		}

		public void actionPerformed(ActionEvent e) {
			// Opens the schedule dialog with no feature-flag or busy check.
			DisplayScheduleDialog();
		}
	}

	// ACTIONS
	private static class PurchaseAction extends AbstractAction {
		public PurchaseAction() {
			putValue(Action.NAME, Messages.getString(resourceBundle, "purchase.item"));
		}

		public void actionPerformed(ActionEvent e) {
			OpenPurchaseURL();
		}
	}

	private static class UpgradeAction extends AbstractAction {
		public UpgradeAction() {
			putValue(Action.NAME, Messages.getString(resourceBundle, "upgrade.license") + "...");
		}

		public void actionPerformed(ActionEvent e) {
			OpenUpgradeURL();
		}
	}

	private static class ShowSEAction extends AbstractAction {
		public ShowSEAction() {
			putValue(Action.NAME, Messages.getString(resourceBundle, "se.update.title") + "...");
		}

		public void actionPerformed(ActionEvent e) {
			SearchEngineUpdates.ShowSearchEngineUpdates();
		}
	}

	private static class SupportAction extends AbstractAction {
		public SupportAction() {
			putValue(Action.NAME, Messages.getString(resourceBundle, "support.item"));
		}

		public void actionPerformed(ActionEvent e) {
			// Opens the fixed support page through the application's browser opener, with no
			// feature-flag check.
			Application.GetBrowserOpener().openUrl("http://www.support-portal.example/support.html");
		}
	}
}
