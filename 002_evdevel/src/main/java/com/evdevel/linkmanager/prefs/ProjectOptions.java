package com.evdevel.linkmanager.prefs;

import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.view.se.SearchEngineOverview;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.util.Message;
import com.evdevel.util.prefs.BasePrefsOption;

import java.awt.FlowLayout;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The project page of the link manager's preferences: which rows the open project's search-engine
 * statistics show when they open (all URLs, those gone up, gone down or changed), the project
 * setting SearchEngineOverview.DISPLAY_FILTER_KEY the view starts with.
 */
public class ProjectOptions extends BasePrefsOption {

	private final Project linkProject;

	private JComboBox filterCombo;

	public ProjectOptions(Project project) {
		linkProject = project;
		// built on first display; LoadSets and SaveSets do nothing before then
		built = false;
		URL icon = ClassLoader.getSystemResource("com/evdevel/ui/images/report-prefs.png");
		// All four states use the same icon.
		setStateIconArray(new ImageIcon[] { new ImageIcon(icon), new ImageIcon(icon), new ImageIcon(icon), new ImageIcon(icon) });
	}

	@Override
	protected void buildContent() {
		JPanel root = new JPanel(new FlowLayout(FlowLayout.LEFT));
		root.add(new JLabel(Message.Arg(bundle, "pref.project.display.filter")));
		filterCombo = new JComboBox(new String[] { Message.Arg(bundle, "filter.allurls"), Message.Arg(bundle, "up"),
				Message.Arg(bundle, "down"), Message.Arg(bundle, "changed") });
		root.add(filterCombo);
		root.setBorder(BorderFactory.createTitledBorder(GetOptionName()));
		built = true;
		showPanel(root);
	}

	public void LoadSets() {
		// The setting is per project, so nothing is read or written while no project is loaded,
		// and the combo then keeps its last selection.
		if (built && linkProject.isLoaded()) {
			// The stored index follows the combo order: 0 all URLs, 1 up, 2 down, 3 changed, with
			// 0 when unset. A stored value outside 0 to 3 makes setSelectedIndex throw
			// IllegalArgumentException.
			filterCombo.setSelectedIndex(linkProject.getSettings().getInt(SearchEngineOverview.DISPLAY_FILTER_KEY, 0));
		}
	}

	public boolean Validate() {
		return true;
	}

	public void SaveSets() {
		if (built && linkProject.isLoaded()) {
			// The stored index is the combo position, so reordering the combo entries changes what
			// existing projects start with.
			linkProject.getSettings().setInt(SearchEngineOverview.DISPLAY_FILTER_KEY, filterCombo.getSelectedIndex());
		}
	}

	public String GetOptionName() {
		return Message.Arg(bundle, "pref.tab.project");
	}

	public LinkList GetContextHelp() {
		return new LinkList();
	}

	public String GetHelpID() {
		return "prefproject";
	}
}
