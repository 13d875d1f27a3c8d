package com.evdevel.ui;

import com.evdevel.event.ChangeFlags;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.contexthelp.LinkList;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Base of the report tabs of a project (current rank, keyword rank, the e-mail client ...).
 * <p>
 * A report has a fixed position among the project's reports (its order), builds its panels once,
 * on first use (the input panel on the left, the content component shown in its tab, the options,
 * tool and footer panels), loads its components through the project's background refresh
 * (addActions) and keeps its view settings in a table that bookmarks and layouts save and restore.
 */
public abstract class AbstractSettingsPanel extends AbstractProjectPanel implements InterfaceContext {

	/**
	 * Also the key under which the project queues this report's background refresh.
	 */
	private int order;

	private JPanel mainPanel;

	private JComponent contentComponent;

	private JPanel optionsPanel;

	private JPanel toolPanel;

	private JPanel footerPanel;

	public AbstractSettingsPanel(AbstractProject project, int order) {
		super(project);
		this.order = order;
	}

	public int getOrder() {
		return order;
	}

	protected abstract JPanel createMainPanel();

	protected abstract JComponent createContentComponent();

	protected abstract JPanel createOptionsPanel();

	protected abstract JPanel createToolPanel();

	protected abstract JPanel createFooterPanel();

	public abstract LinkList getContextHelp();

	/**
	 * Zooms the report's output.
	 */
	public abstract void setScale(double scale);

	public abstract void refresh();

	/**
	 * The settings of the report's current view, as saved by bookmarks and layouts.
	 */
	public abstract Hashtable getSettingsTable();

	public abstract void setSettingsTable(Hashtable table);

	/**
	 * The input panel (left side of the window).
	 */
	public JPanel getMainPanel() {
		// The create method runs only on first use. If it returns null, it is called again on the
		// next get.
		if (mainPanel == null) {
			mainPanel = createMainPanel();
		}
		return mainPanel;
	}

	public JPanel getInputPanel() {
		return getMainPanel();
	}

	/**
	 * The component shown in the report's tab.
	 */
	public JComponent getContentComponent() {
		if (contentComponent == null) {
			contentComponent = createContentComponent();
		}
		return contentComponent;
	}

	public JPanel getOptionsPanel() {
		if (optionsPanel == null) {
			optionsPanel = createOptionsPanel();
		}
		return optionsPanel;
	}

	public JPanel getToolPanel() {
		if (toolPanel == null) {
			toolPanel = createToolPanel();
		}
		return toolPanel;
	}

	public JPanel getFooterPanel() {
		if (footerPanel == null) {
			footerPanel = createFooterPanel();
		}
		return footerPanel;
	}

	/**
	 * Cached results of the current view that an export or quick report can use; null for none.
	 */
	public HashMap getSettingsMap() {
		return null;
	}

	/**
	 * Remembers that an event came while the report was not shown: the next refresh reloads it.
	 */
	public void setPendingEventInfo(ChangeFlags flags) {
		// The flags are not kept; only the changed mark is set.
		setChanged(true);
	}

	/**
	 * Called when the report's tab is closed.
	 */
	public void onClose() {
		// Closing the tab ends the report's activity the same way as switching away from it.
		onDeactivate();
	}

	/**
	 * Loads the given components (DatabaseDelegate objects) through the project's background
	 * refresh of this report; a new call replaces the refresh still waiting to run and loads its
	 * components too.
	 * <p>
	 * While the project's databases are not open yet (the report tabs are built as the project
	 * is created, before it is loaded) nothing can be read: the report is only marked changed,
	 * so its refresh loads it once the project is loaded.
	 */
	public void addActions(Vector actions) {
		// Nothing to load: the report is not even marked changed.
		if (actions == null || actions.size() == 0) {
			return;
		}
		if (getProject().GetMonthStorage() == null || getProject().GetProjectStorage() == null) {
			setChanged(true);
			return;
		}
		DatabaseDelegate[] delegates = new DatabaseDelegate[actions.size()];
		for (int i = 0; i < delegates.length; i++) {
			// Every element must be a DatabaseDelegate, or the cast throws.
			delegates[i] = (DatabaseDelegate) actions.get(i);
		}
		// The report's order, boxed, identifies its refresh.
		getProject().refreshReport(Integer.valueOf(order), delegates);
	}

	public void addAction(DatabaseDelegate action) {
		Vector actions = new Vector();
		actions.add(action);
		addActions(actions);
	}
}
