package com.evdevel.util.prefs;

import com.evdevel.AbstractApplication;
import com.evdevel.event.ChangeFlags;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.AbstractUserInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;

/**
 * Base abstract class for options panels in preferences dialog.
 * @see PreferencesDialog
 */
public abstract class BasePrefsOption implements PrefsOption {

	protected static final ResourceBundle bundle = AbstractApplication.getResourceBundle();
	protected boolean built;
	protected AbstractProject project;
	/**
	 * The preference dialog to which this option is added.
	 */
	private JDialog dialog;
	/**
	 * The panel that holds the option's component<br>
	 * Ensures lazy construction of the options GUI comps.
	 */
	private JPanel contentPanel;
	private JToggleButton toggleButton = null;

	/**The accumulated info about changes made to the project data*/
	private ChangeFlags changeInfo;

	
	
	/**
	 * Constructor.
	 * @param project project for which this option was added
	 */
	public BasePrefsOption(AbstractProject project) {
		this();
		this.project = project;
	}

	/**
	 * Sets the preference dialog which holds this option.
	 * @param dialog preferences dialog
	 */
	public void setDialog(JDialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * Gets the preferences dialog which holds this option.
	 * @return preferences dialog
	 */
	public JDialog getDialog() {
		return dialog;
	}
	
	public BasePrefsOption() {
		// Content starts as built, so getContent returns the shared panel without calling
		// buildContent until setBuilt(false) is called.
		built = true;//contains the (built) state of this panel
		contentPanel = new JPanel(new BorderLayout());
		toggleButton = new JToggleButton();
		toggleButton.setMargin(AbstractUserInterface.getDefaultInsets());
		toggleButton.setForeground(Color.WHITE);
		toggleButton.setBackground(Color.WHITE);
		toggleButton.setBorder(BorderFactory.createEmptyBorder());
		
		// Not focusable, so clicking an option does not take focus from the option's fields.
		toggleButton.setFocusable(false);
		toggleButton.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e) {
				  // A left click always leaves the button selected, so clicking the active option
				  // again does not toggle it off.
				  if(e.getButton()==MouseEvent.BUTTON1){
					toggleButton.setSelected(true);
				  }
			}
		});	
		
	}

	/**
	 * Returns the panel's content.
	 * @see PreferencesDialog
	 */
	public JPanel getContent() {
		// Builds once on demand and reloads settings into the new components; on failure an empty
		// panel is shown and built stays false, so the next call tries again.
		if (!built)
			try {
				buildContent();
				LoadSets();
				built = true;
			} catch (Exception e) {
				AbstractApplication.log(Level.INFO, "Option failed to build " + e.getMessage(), e);
				return new JPanel();
			}
		return contentPanel;
	}

	public void setBuilt(boolean built) {
		this.built = built;
	}

	public boolean isBuilt() {
		return built;
	}

	public JToggleButton getToggleButton() {
		return toggleButton;
	}

	protected void setStateIcons(ImageIcon disabledIcon, ImageIcon enabledIcon,
			ImageIcon rollOverIcon, ImageIcon pressedIcon) {

		if (disabledIcon != null)
			toggleButton.setDisabledIcon(disabledIcon);

		if (enabledIcon != null)
			toggleButton.setIcon(enabledIcon);

		if (rollOverIcon != null)
			toggleButton.setRolloverIcon(rollOverIcon);

		// The pressed icon also serves as the selected icon, and the content area is no longer
		// filled so the icon alone marks the state.
		if (pressedIcon != null) {
			toggleButton.setSelectedIcon(pressedIcon);
			toggleButton.setPressedIcon(pressedIcon);
			toggleButton.setContentAreaFilled(false);
		}
	}

	protected void setStateIconArray(ImageIcon[] iconArray) {
		// Order is disabled, enabled, rollover, pressed; the array must hold at least four
		// entries, and null entries are skipped.
		setStateIcons(iconArray[0], iconArray[1], iconArray[2], iconArray[3]);
	}

	public void showTabbedPane(JTabbedPane tabbedPane) {
		showTabbedPaneAt(tabbedPane, BorderLayout.NORTH);
	}

	public void showTabbedPaneAt(JTabbedPane tabbedPane, Object position) {
		contentPanel.removeAll();
		contentPanel.add(tabbedPane, position);
	}

	public void showPanel(JPanel panel) {
		showPanelAt(panel, BorderLayout.NORTH);
	}

	public void showPanelAt(JPanel panel, Object position) {
		contentPanel.removeAll();
		contentPanel.add(panel, position);
	}

	/**
	 * Builds the panel's display content.
	 * @throws Exception if any error occured, the exception isn't caught.
	 *
	 */
	protected abstract void buildContent() throws Exception;

	
	/**
	 * @return Returns the changeInfo.
	 */
	public ChangeFlags getChangeInfo() {
		return changeInfo;
	}
	

	/**
	 * Adds the specified changes to the current changes, if any.
	 * @param newChanges The changes to add.
	 */
	public void mergeChangeInfo(ChangeFlags newChanges) {
		// A null argument, or no earlier changes, replaces the stored value, so passing null
		// resets it.
		if (changeInfo != null && newChanges != null) {
			changeInfo.addFlags(newChanges.getFlags());
		} else {
			changeInfo = newChanges;
		}
	}
	
	

}
