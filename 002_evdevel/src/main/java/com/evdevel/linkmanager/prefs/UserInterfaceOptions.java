package com.evdevel.linkmanager.prefs;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.util.Message;
import com.evdevel.util.prefs.BasePrefsOption;

import java.awt.FlowLayout;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * The user interface page of the link manager's preferences: whether the window shows the
 * context help beside the report tabs (UserInterface.SHOW_CONTEXT_HELP_KEY, which the window
 * reads when it is built). Saving applies the choice to the open window at once.
 */
public class UserInterfaceOptions extends BasePrefsOption {

	private final UserInterface ui;

	private JCheckBox contextHelpBox;

	public UserInterfaceOptions(UserInterface ui) {
		this.ui = ui;
		// built on first display; LoadSets and SaveSets do nothing before then
		built = false;
		URL icon = ClassLoader.getSystemResource("com/evdevel/ui/images/report-prefs.png");
		// All four states use the same icon.
		setStateIconArray(new ImageIcon[] { new ImageIcon(icon), new ImageIcon(icon), new ImageIcon(icon), new ImageIcon(icon) });
	}

	@Override
	protected void buildContent() {
		JPanel root = new JPanel(new FlowLayout(FlowLayout.LEFT));
		contextHelpBox = new JCheckBox(Message.Arg(bundle, "pref.ui.context.help"));
		root.add(contextHelpBox);
		root.setBorder(BorderFactory.createTitledBorder(GetOptionName()));
		built = true;
		showPanel(root);
	}

	public void LoadSets() {
		if (built) {
			// Defaults to true, so context help is shown when no value is stored.
			contextHelpBox.setSelected(AbstractApplication.GetApplicationStorage().getBoolean(UserInterface.SHOW_CONTEXT_HELP_KEY,
					true));
		}
	}

	public boolean Validate() {
		return true;
	}

	public void SaveSets() {
		if (built) {
			// The choice is stored first and then applied to the open window. The window shows it
			// at once, and a window built later reads the same value.
			AbstractApplication.GetApplicationStorage().setBoolean(UserInterface.SHOW_CONTEXT_HELP_KEY, contextHelpBox.isSelected());
			ui.setContextHelpShown(contextHelpBox.isSelected());
		}
	}

	public String GetOptionName() {
		return Message.Arg(bundle, "pref.tab.ui");
	}

	public LinkList GetContextHelp() {
		return new LinkList();
	}

	public String GetHelpID() {
		return "prefui";
	}
}
