package com.evdevel.linkmanager.prefs;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationBase2;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.util.Message;
import com.evdevel.util.prefs.BasePrefsOption;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The reports page of the link manager's preferences: which of the open project's report
 * templates are generated again after each update of the project. The choice is the framework's
 * "generate after update" list (ReportSettings.setGenerateAfterUpdateTemplate), which the
 * project reads when its update ends (Project.startReportsRebuild).
 */
public class ReportOptions extends BasePrefsOption {

	private final Project linkProject;

	private JPanel templatesPanel;

	/** The check boxes shown, one a template, in the order of templateIds. */
	private final ArrayList boxes = new ArrayList();

	/** The ids of the templates shown. */
	private final ArrayList templateIds = new ArrayList();

	/** Whether each template was on the list when the page was loaded. */
	private final ArrayList loadedStates = new ArrayList();

	/** The project id the page was loaded for. */
	private int loadedProjectId = -1;

	public ReportOptions(Project project) {
		linkProject = project;
		// built on first display; LoadSets and SaveSets do nothing before then
		built = false;

		// The first two states share the normal icon.
		ImageIcon[] icons = new ImageIcon[4];
		URL normal = ClassLoader.getSystemResource("com/evdevel/ui/images/report-prefs.png");
		icons[0] = new ImageIcon(normal);
		icons[1] = new ImageIcon(normal);
		icons[2] = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/report-prefs-mouse-over.png"));
		icons[3] = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/report-prefs-selected.png"));
		setStateIconArray(icons);
	}

	@Override
	protected void buildContent() {
		JPanel root = new JPanel(new BorderLayout());
		root.add(new JLabel(Message.Arg(bundle, "reports.generate.after.update")), BorderLayout.NORTH);
		templatesPanel = new JPanel(new GridBagLayout());
		JScrollPane scroll = new JScrollPane(templatesPanel);
		scroll.setPreferredSize(new Dimension(300, 200));
		root.add(scroll, BorderLayout.CENTER);
		root.setBorder(BorderFactory.createTitledBorder(Message.Arg(bundle, "pref.tab.reports")));
		built = true;
		showPanel(root);
	}

	/**
	 * Lists the project's templates again, since templates come and go between two showings of
	 * the dialog, and ticks those on the project's list.
	 */
	public void LoadSets() {
		if (!built) {
			return;
		}
		// Everything is rebuilt on each load. boxes, templateIds and loadedStates are filled
		// together, so index i refers to one template in all three.
		boxes.clear();
		templateIds.clear();
		loadedStates.clear();
		templatesPanel.removeAll();

		GridBagConstraints gc = new GridBagConstraints();
		gc.insets = new Insets(2, 4, 2, 4);
		gc.anchor = GridBagConstraints.NORTHWEST;
		gc.gridx = 0;
		gc.gridy = 0;
		gc.weightx = 1;

		ApplicationBase2 storage = AbstractApplication.GetApplicationStorage();
		// Records the project the boxes are read for, so SaveSets writes to that project. The
		// value is -1 when no project is loaded, which shows the "none" label and makes SaveSets
		// do nothing.
		loadedProjectId = linkProject != null && linkProject.isLoaded() ? linkProject.getId() : -1;
		if (storage != null && loadedProjectId != -1) {
			Collection after = storage.getGenerateAfterUpdateTemplateIds(loadedProjectId);
			ArrayList afterIds = new ArrayList();
			if (after != null) {
				// the framework keeps the ids as text
				for (Iterator it = after.iterator(); it.hasNext();) {
					// Ids are compared as text, so template id 7 matches a stored 7 whether the
					// framework holds it as a String or an Integer.
					afterIds.add(it.next().toString());
				}
			}
			for (Iterator it = linkProject.getReportTemplates().iterator(); it.hasNext();) {
				ReportUITemplate template = (ReportUITemplate) it.next();
				boolean on = afterIds.contains(String.valueOf(template.GetId()));
				JCheckBox box = new JCheckBox(template.GetName(), on);
				boxes.add(box);
				templateIds.add(Integer.valueOf(template.GetId()));
				loadedStates.add(Boolean.valueOf(on));
				templatesPanel.add(box, gc);
				gc.gridy++;
			}
		}
		// The list is also empty when storage is missing, no project is loaded, or the project has
		// no templates.
		if (boxes.isEmpty()) {
			templatesPanel.add(new JLabel(Message.Arg(bundle, "reports.none")), gc);
			gc.gridy++;
		}
		// keeps the rows at the top
		gc.weighty = 1;
		templatesPanel.add(new JPanel(), gc);
		// The panel's children changed after it may already be shown, so the layout and painting
		// must be redone.
		templatesPanel.revalidate();
		templatesPanel.repaint();
	}

	public boolean Validate() {
		return true;
	}

	public void SaveSets() {
		ApplicationBase2 storage = AbstractApplication.GetApplicationStorage();
		// Nothing is saved unless a load recorded a project.
		if (!built || storage == null || loadedProjectId == -1) {
			return;
		}
		// only the templates whose box changed are written
		for (int i = 0; i < boxes.size(); i++) {
			boolean on = ((JCheckBox) boxes.get(i)).isSelected();
			if (on != ((Boolean) loadedStates.get(i)).booleanValue()) {
				storage.setGenerateAfterUpdateTemplate(loadedProjectId, ((Integer) templateIds.get(i)).intValue(), on);
				// Updating the loaded state means a second save without a new load writes nothing
				// again.
				loadedStates.set(i, Boolean.valueOf(on));
			}
		}
	}

	public String GetOptionName() {
		return Message.Arg(bundle, "pref.tab.reports");
	}

	public LinkList GetContextHelp() {
		return new LinkList();
	}

	public String GetHelpID() {
		return "prefreports";
	}
}
