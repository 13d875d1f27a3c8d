package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.project.AbstractProject;
import com.evdevel.settings2.CompanyInfo;
import com.evdevel.util.FileUtils;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;
import com.evdevel.util.ReportHtmlHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

import org.jfree.ui.ExtensionFileFilter;

/**
 * Supplies the tabs, the extra buttons and the OK/Cancel actions through the hooks of
 * AbstractUITemplateManager. The template field is the single CompanyInfo being edited, and each
 * selection replaces it.
 */
@SuppressWarnings("serial")
public class HeaderFooterManager extends AbstractUITemplateManager {

	/**
	 * Company logo path. The field is made read-only, so its text changes only through browseLogo,
	 * validateLogoPath or loadTemplates.
	 */
	private JTextField headerLogoField;

	/**
	 * Client logo path, read-only like headerLogoField and set through the same routes.
	 */
	private JTextField clientLogoField;

	/**
	 * Turns on the company web logo URL. It is enabled only while companyLogoCheckBox is selected
	 * (see setCompanyLogoWebEnabled).
	 */
	private JCheckBox companyLogoWebCheckBox;

	/**
	 * Company web logo URL. It is editable only when both the logo checkbox and
	 * companyLogoWebCheckBox are selected.
	 */
	private JTextField companyLogoWebField;

	private JLabel companyCrUrlLabel;

	private JCheckBox companyLogoCheckBox;

	private JTextField companyNameField, clientNameField;

	private JTextField companyAddressField, companyWebAddressField, clientWebAddressField;

	private JButton companyLogoBrowseButton;

	private JButton clientLogoButton;

	private AbstractButton clientLogoCheckBox;

	private JCheckBox clientLogoWebCheckBox;

	private JTextField clientLogoWebField;

	private JLabel clientCrUrlLabel;

	private JButton assignButton;

	/**
	 * Either passed to the constructor or created on first use by showAssignDialog, then reused
	 * with its template refreshed each time.
	 */
	private AssignHeaderFooterTemplateDialog assignDialog;

	/**
	 * Name of the template being edited. Null marks a new, unsaved template: loadTemplates then
	 * starts from blank values and saveFields asks for a name.
	 */
	private String templateName;

	private JTextArea footerTextArea;

	private JCheckBox addCompanyWebCheckBox;

	/**
	 * Starts with id -1, which selectTemplate treats as having no saved template (combo hidden,
	 * buttons disabled).
	 */
	private CompanyInfo template = new CompanyInfo(-1);

	private JButton previewButton;

	private JCheckBox htmlHeaderCheckBox;

	private JTextArea htmlHeaderArea;

	private JButton getNormalHeaderButton;

	/**
	 * Preferred width, in columns, of the single-line text fields.
	 */
	private static final int FIELD_COLUMNS = 25;

	/**
	 * Decides only whether the XSL customize tab is added. createTabs builds the panel either way.
	 */
	private boolean showCustomize;

	/**
	 * Read-only. Set from the template or from the header file chooser on the customize panel.
	 */
	private JTextField xslHeaderPathField;

	/**
	 * Read-only. Set from the template or from the footer file chooser on the customize panel.
	 */
	private JTextField xslFooterPathField;

	private AbstractProject project;

	/**
	 * Browse handler for the company logo. The chosen file goes through validateLogoPath into
	 * headerLogoField.
	 */
	class BrowseLogoAction extends AbstractAction {

		public void actionPerformed(ActionEvent arg0) {
			browseLogo(headerLogoField);
		}
	}

	/**
	 * Browse handler for the client logo. The chosen file goes through validateLogoPath into
	 * clientLogoField.
	 */
	class BrowseClientLogoAction extends AbstractAction {

		public void actionPerformed(ActionEvent arg0) {
			browseLogo(clientLogoField);
		}

	}

	public HeaderFooterManager(boolean customizable, AbstractProject project) {
		this(customizable, project, null);
	}

	/**
	 * dialog may be null; showAssignDialog then creates one the first time Assign is pressed. The
	 * flags and project are stored before the dialog is built, and packDialog runs only after the
	 * components exist.
	 */
	public HeaderFooterManager(boolean customizable, AbstractProject project, AssignHeaderFooterTemplateDialog dialog) {
		super(AbstractUserInterface.getMainFrame(), AbstractUserInterface.getPaddingInsets(), AbstractUserInterface
			.getHelpDialog());

		this.assignDialog = dialog;
		this.showCustomize = customizable;
		this.project = project;
		showHelp("headerfooter");
		buildDialog();
		packDialog();
	}

	public void setAssignDialog(AssignHeaderFooterTemplateDialog dialog) {
		this.assignDialog = dialog;
	}

	/**
	 * assignButton exists only after createExtraPanel has built it, so this needs that panel to
	 * have been created.
	 */
	public void setAssignButtonEnabled(boolean enabled) {
		this.assignButton.setEnabled(enabled);
	}

	public boolean isAssignButtonEnabled() {
		return this.assignButton.isEnabled();
	}

	/**
	 * Stacks the preview and assign buttons in a two-row grid with 4-pixel gaps. The assign button
	 * is kept in a field so setAssignButtonEnabled and createTemplate can toggle it.
	 */
	@Override
	protected JPanel createExtraPanel() {

		// jpanel with preview & assign buttons
		JPanel extraPanel = new JPanel(new GridLayout(2, 1, 4, 4));

		// preview button
		this.previewButton = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
			"button.preview"));
		extraPanel.add(previewButton);
		this.previewButton.setToolTipText(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
			"pref.custom.report.preview"));
		this.previewButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				showPreview();
			}
		});

		// assign button
		this.assignButton = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
			"assign.headerfooter.template"));
		this.assignButton.setToolTipText(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
			"assign.headerfooter.template.tooltip"));
		this.assignButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				showAssignDialog();
			}
		});
		extraPanel.add(this.assignButton);

		return extraPanel;
	}

	/**
	 * Fills the widgets from the current template. With no templateName it first swaps in a blank
	 * CompanyInfo and hides the combo, which is how createTemplate starts a new template. Null
	 * strings become empty text through setTextOrEmpty.
	 */
	@Override
	protected void loadTemplates() {
		if (this.templateName == null) {
			this.template = new CompanyInfo("", "", "", "", "", "", "", "", false, false, "", "", false, "");
			setComboVisible(false);
		}

		setTextOrEmpty(template.getCompanyName(), companyNameField);
		setTextOrEmpty(template.getCompanyAddress(), companyAddressField);
		setTextOrEmpty(template.getClientName(), clientNameField);
		setTextOrEmpty(template.getFooterText(), footerTextArea);

		setTextOrEmpty(this.template.getHTMLHeader(), this.htmlHeaderArea);

		// XSL Headers
		this.xslHeaderPathField.setText(this.template.getHtmlHeaderFile());
		this.xslFooterPathField.setText(this.template.getHtmlFooterFile());

		String acwa = template.getCompanyWebAddress();
		if (acwa != null && !acwa.toLowerCase().matches("\\w+://.*")) {
			if (acwa.length() != 0) {
				acwa = "http://" + acwa;
			}
		}
		setTextOrEmpty(acwa, companyWebAddressField);

		String acnWA = template.getClientWebAddress();
		if (acnWA != null && !acnWA.toLowerCase().matches("\\w+://.*")) {
			if (acnWA.length() != 0) {
				acnWA = "http://" + acnWA;
			}
		}
		setTextOrEmpty(acnWA, clientWebAddressField);
		setTextOrEmpty(template.getCompanyLogo(), headerLogoField);
		setTextOrEmpty(template.getClientLogo(), clientLogoField);

		this.addCompanyWebCheckBox.setSelected(template.getAddCompanyWebAddress());

		String logoWebUrl = template.getCompanyWebLogo();

		if (logoWebUrl != null && !logoWebUrl.toLowerCase().matches("\\w+://.*")) {
			if (logoWebUrl.length() != 0) {
				logoWebUrl = "http://" + logoWebUrl;
			}
		}
		setTextOrEmpty(logoWebUrl, companyLogoWebField);

		// The company logo checkbox drives the browse button, the path field and, through
		// setCompanyLogoWebEnabled, the web logo checkbox. This mirrors the checkbox listener in
		// createCompanyInfoPanel.
		boolean selected = template.getSelectCompanyLogo();

		this.companyLogoCheckBox.setSelected(selected);
		this.companyLogoBrowseButton.setEnabled(selected);
		this.headerLogoField.setEnabled(selected);

		boolean selectedWeb = template.getSelectCompanyWebLogo();

		this.companyLogoWebCheckBox.setSelected(selectedWeb);
		setCompanyLogoWebEnabled(selected);
		this.companyLogoWebField.setText(template.getCompanyWebLogo());

		// Same state chain for the client logo: its checkbox gates the path field, the browse
		// button and the client web logo checkbox.
		boolean logoselected = template.getSelectClientLogo();
		this.clientLogoCheckBox.setSelected(logoselected);
		this.clientLogoButton.setEnabled(logoselected);
		this.clientLogoField.setEnabled(logoselected);

		boolean webselected = template.getSelectClientWebLogo();
		this.clientLogoWebCheckBox.setSelected(webselected);
		setClientLogoWebEnabled(logoselected);
		this.clientLogoWebField.setText(template.getClientWebLogo());

		// set html header info
		this.htmlHeaderCheckBox.setSelected(template.getUseHTMLHeader());
		// HTML header mode makes the HTML area editable and disables the normal header fields
		// through setFieldsEnabled.
		this.htmlHeaderArea.setEditable(template.getUseHTMLHeader());
		setFieldsEnabled(!template.getUseHTMLHeader());
	}

	/**
	 * Packs the dialog to its preferred size, then forces the height to 550 pixels while keeping
	 * the packed width.
	 */
	private void packDialog() {
		JDialog dialog = getDialog();
		dialog.pack();
		Dimension size = dialog.getSize();
		size.height = 550;
		dialog.setSize(size);
	}

	/**
	 * Writes the widgets into the template and saves it, or returns false when a check fails. The
	 * checks are a blank or already-used name for a new template, and a selected logo whose path
	 * fails validateLogoPath. On failure nothing is saved, but values copied before the failing
	 * check are already in the in-memory template.
	 */
	private boolean saveFields() {
		String name;

		// A template that already has a name skips the name checks. For a new template the name
		// comes from nameField, which is inherited from the base class.
		if (this.templateName == null || this.templateName.length() == 0) {
			name = this.nameField.getText().trim();
			if (name == null || (name = name.trim()).length() == 0) {
				JOptionPane.showMessageDialog(getDialog(), LocalizedStrings.getString(
					AbstractApplication.getResourceBundle(), "manager.emptyname"));
				return false;
			}
			// The uniqueness check uses the trimmed name.
			if (hasTemplate(name)) {
				JOptionPane.showMessageDialog(getDialog(), LocalizedStrings.getString(
					AbstractApplication.getResourceBundle(), "template.already.exists"));
				return false;
			}
			this.templateName = this.nameField.getText();
		}

		// set the common info
		this.template.setName(this.templateName);
		this.template.setCompanyName(this.companyNameField.getText());
		this.template.setCompanyAddress(this.companyAddressField.getText());
		this.template.setFooterText(this.footerTextArea.getText());
		this.template.setHTMLHeader(this.htmlHeaderArea.getText());

		// set XSL HEADERS
		this.template.setHtmlHeaderFile(this.xslHeaderPathField.getText());
		this.template.setHtmlFooterFile(this.xslFooterPathField.getText());

		String acwa = this.companyWebAddressField.getText();
		if (acwa != null && !acwa.toLowerCase().matches("\\w+://.*")) {
			if (acwa.length() != 0) {
				acwa = "http://" + acwa;
			}
		}
		this.template.setCompanyWebAddress(acwa);

		String acnWA = this.clientWebAddressField.getText();
		if (acnWA != null && !acnWA.toLowerCase().matches("\\w+://.*")) {
			if (acnWA.length() != 0) {
				acnWA = "http://" + acnWA;
			}
		}
		this.template.setClientWebAddress(acnWA);

		// A selected logo with text must pass validateLogoPath, which may also rewrite the field
		// to the normalized file path before it is stored. An unselected logo keeps its path
		// unchecked, so the path is still there if the box is ticked again.
		if (this.companyLogoCheckBox.isSelected()) {
			if (headerLogoField.getText().length() != 0) {
				if (!validateLogoPath(headerLogoField.getText(), this.headerLogoField)) {
					showLogoError(headerLogoField.getText());
					return false;
				}
				else {
					this.template.setCompanyLogo(this.headerLogoField.getText());
				}
			}
		}
		else {
			this.template.setCompanyLogo(headerLogoField.getText());
		}

		this.template.setAddCompanyWebAddress(this.addCompanyWebCheckBox.isSelected());

		String logoWebUrl = this.companyLogoWebField.getText();

		if (logoWebUrl != null && !logoWebUrl.toLowerCase().matches("\\w+://.*")) {
			if (logoWebUrl.length() != 0) {
				logoWebUrl = "http://" + logoWebUrl;
			}
		}

		this.template.setCompanyWebLogo(logoWebUrl);

		this.template.setSelectCompanyLogo(this.companyLogoCheckBox.isSelected());

		this.template.setSelectCompanyWebLogo(this.companyLogoWebCheckBox.isSelected());

		this.template.setCompanyWebLogo(this.companyLogoWebField.getText());

		this.template.setUseHTMLHeader(this.htmlHeaderCheckBox.isSelected());

		this.template.setClientName(this.clientNameField.getText());

		this.template.setClientWebLogo(this.clientLogoWebField.getText());

		if (this.clientLogoCheckBox.isSelected()) {
			if (this.clientLogoField.getText().length() != 0) {
				if (!validateLogoPath(clientLogoField.getText(), this.clientLogoField)) {
					showLogoError(clientLogoField.getText());
					return false;
				}
				else {
					this.template.setClientLogo(this.clientLogoField.getText());
				}
			}
		}
		else {
			this.template.setClientLogo(this.clientLogoField.getText());
		}

		this.template.setSelectClientLogo(this.clientLogoCheckBox.isSelected());

		this.template.setSelectClientWebLogo(this.clientLogoWebCheckBox.isSelected());

		// Saving happens only after every check above has passed.
		this.template.save();

		return true;
	}

	/**
	 * Shows the localized not-an-image error containing the rejected path.
	 */
	private void showLogoError(String logoPath) {
		ResourceBundle bundle = AbstractApplication.getResourceBundle();
		String message = LocalizedStrings.format(bundle, "err.logo.notimg", logoPath);
		String title = LocalizedStrings.getString(bundle, "error");
		JOptionPane.showMessageDialog(getDialog(), message, title, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * OK closes the dialog only when saveFields succeeds, so a failed check keeps the user's edits
	 * on screen.
	 */
	@Override
	protected Action createOkAction() {
		return new AbstractAction() {
			public void actionPerformed(ActionEvent event) {
				if (saveFields()) {
					hideDialog();
				}
			}
		};
	}

	/**
	 * Cancel hides the dialog without saving. Edits stay in the widgets until the next
	 * loadTemplates overwrites them.
	 */
	@Override
	protected Action createCancelAction() {
		return new AbstractAction() {

			public void actionPerformed(ActionEvent arg0) {
				hideDialog();

			}
		};
	}

	/**
	 * Created once by createComboAction and reused. selectTemplate and createComponents switch it
	 * off while they change the combo themselves.
	 */
	private ConditionalAction templateAction;

	/**
	 * When the user picks a template, the current one is saved first. The picked one is then
	 * loaded with onlySelection true, and loadTemplates fills the fields. A null selection hides
	 * the dialog.
	 */
	@Override
	protected ConditionalAction createComboAction(final JComboBox aTemplateCombo) {
		if (this.templateAction == null) {
			this.templateAction = new ConditionalAction(true) {
				@Override
				public void ActionPerformed(ActionEvent arg0) {
					if (template != null) {
						saveFields();
						template.save();
					}

					UITemplate selected = (UITemplate) aTemplateCombo.getSelectedItem();

					if (selected == null) {
						if (getDialog() != null) {
							getDialog().setVisible(false);
						}
					}
					else {
						selectTemplate(selected.GetId(), selected.GetName(), true);
						loadTemplates();
					}
				}
			};
		}

		return templateAction;
	}

	/**
	 * Fetches the header/footer templates from application storage and refills the combo in
	 * storage order.
	 */
	@Override
	protected void createComponents() {

		templates = AbstractApplication.GetApplicationStorage().getHeaderFooterTemplates();
		// The combo action is disabled around the refill, as selectTemplate does around
		// setSelectedIndex. It is re-enabled only if it has already been created.
		if (this.templateAction != null) {
			this.templateAction.SetEnabled(false);
		}

		templateCombo.removeAllItems();
		for (int i = 0; i < templates.size(); i++) {
			templateCombo.addItem(templates.get(i));
		}

		if (this.templateAction != null) {
			this.templateAction.SetEnabled(true);
		}
	}

	public CompanyInfo getTemplate() {
		return this.template;
	}

	@Override
	public void loadTemplate(int id, String name) {
		selectTemplate(id, name, false);
	}

	/**
	 * Replaces the template with a fresh CompanyInfo loaded by id; an id of -1 hides the combo and
	 * disables the buttons. With onlySelection false, it also selects the matching combo item and
	 * fills the fields. With true, the caller (the combo action) is already on that item and calls
	 * loadTemplates itself. The false path needs templateAction, so createComboAction must have
	 * run first.
	 */
	private void selectTemplate(int id, String name, boolean onlySelection) {

		setComboVisible(id != -1);
		setButtonsEnabled(id != -1);

		this.template = new CompanyInfo(id);
		template.setName(name);
		this.template.load();
		// templateName is read back after load, so it is non-null for an existing template and
		// saveFields skips the name checks.
		this.templateName = template.getName();
		if (!onlySelection) {
			this.templateAction.SetEnabled(false);
			// Linear search by id. If no item matches, the combo keeps its current selection.
			for (int i = 0; i < this.templateCombo.getItemCount(); i++) {
				if (((UITemplate) this.templateCombo.getItemAt(i)).GetId() == id) {
					this.templateCombo.setSelectedIndex(i);
					break;
				}
			}
			loadTemplates();
			this.templateAction.SetEnabled(true);
		}
	}

	/**
	 * Starts a new template by clearing templateName, so loadTemplates installs blank values and
	 * hides the combo, and saveFields will require a unique name. Assign is disabled while the
	 * template is new.
	 */
	@Override
	public boolean createTemplate() {
		this.templateName = null;
		setButtonsEnabled(false);
		this.loadTemplates();

		setAssignButtonEnabled(false);

		return true;
	}

	/**
	 * Deletes the template selected in the combo after an OK/Cancel confirmation and returns false
	 * on Cancel. reloadTemplates then picks the first remaining template or hides the dialog when
	 * none are left.
	 */
	@Override
	public boolean deleteTemplate() {
		UITemplate selected = (UITemplate) templateCombo.getSelectedItem();

		String message = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "template.hf.delete");

		if (JOptionPane.showConfirmDialog(getDialog(), message, LocalizedStrings.getString(AbstractApplication
			.getResourceBundle(), "warning"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION) {

			AbstractApplication.GetApplicationStorage().deleteHeaderFooter(selected.GetId());
			reloadTemplates();
			return true;
		}

		return false;
	}

	/**
	 * Rebuilds the combo from storage and opens the first template, keeping the dialog usable
	 * after a delete. With an empty list it hides the dialog instead.
	 */
	private void reloadTemplates() {
		createComponents();
		if (this.templates.size() > 0) {
			UITemplate toSelect = (UITemplate) this.templates.get(0);
			selectTemplate(toSelect.GetId(), toSelect.GetName(), false);
		}
		else {
			hideDialog();
		}
	}

	/**
	 * Asks for a name prefilled with "<current name> - Copy"; Cancel or an empty answer returns
	 * false. A name that already exists shows an error and asks again through a recursive call.
	 * Otherwise a copy of the in-memory template is saved under the new name, the combo is
	 * rebuilt, and the original template stays selected.
	 */
	@Override
	public boolean duplicateTemplate() {

		String message = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "manager.duplicate");

		String answer = JOptionPane.showInputDialog(getDialog(), message, this.templateName + " - Copy");
		if (answer == null || answer.length() == 0) {
			return false;
		}

		if (hasTemplate(answer)) {
			JOptionPane.showMessageDialog(getDialog(), LocalizedStrings.getString(AbstractApplication
				.getResourceBundle(), "template.already.exists"));
			duplicateTemplate();
			return true;
		}
		else {
			CompanyInfo other = new CompanyInfo(this.template);
			other.setName(answer);
			other.save();
			createComponents();
			selectTemplate(this.template.getId(), this.template.getName(), false);

			return true;
		}
	}

	/**
	 * Renames only in memory: templateName, the template and the combo item's label change, and
	 * the repaint shows the new label. The name reaches storage when saveFields next runs, on OK
	 * or a combo change. A name that already exists asks again through recursion, and Cancel
	 * returns false.
	 */
	@Override
	public boolean renameTemplate() {
		String message = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "enter.new.name");

		String answer = JOptionPane.showInputDialog(this.getDialog(), message);
		if (answer != null && answer.length() != 0) {
			if (hasTemplate(answer)) {
				JOptionPane.showMessageDialog(getDialog(), LocalizedStrings.getString(AbstractApplication
					.getResourceBundle(), "template.already.exists"));
				renameTemplate();
				return true;
			}

			this.templateName = answer;
			this.template.setName(answer);
			((UITemplate) this.templateCombo.getSelectedItem()).SetName(answer);
			this.templateCombo.repaint();
			return true;
		}

		return false;
	}

	/**
	 * Null becomes empty text, so a value from the previously shown template is never left in the
	 * widget.
	 */
	public static void setTextOrEmpty(String value, JTextComponent field) {
		if (value != null) {
			field.setText(value);
		}
		else {
			field.setText("");
		}
	}

	/**
	 * Switches between the normal header fields and the HTML header editor. true enables the
	 * normal fields and disables the HTML area and its get-normal-header button, and false does
	 * the reverse. The logo browse button also needs the logo checkbox selected, and the logo path
	 * and web logo widgets are left as they are.
	 */
	private void setFieldsEnabled(boolean enabled) {
		this.companyAddressField.setEnabled(enabled);
		this.companyNameField.setEnabled(enabled);
		this.companyWebAddressField.setEnabled(enabled);
		this.clientNameField.setEnabled(enabled);
		this.clientWebAddressField.setEnabled(enabled);
		this.companyLogoBrowseButton.setEnabled(enabled && this.companyLogoCheckBox.isSelected());
		this.companyLogoCheckBox.setEnabled(enabled);

		this.htmlHeaderArea.setEnabled(!enabled);
		this.getNormalHeaderButton.setEnabled(!enabled);
	}

	/**
	 * Checks a logo path and writes the accepted form into field. A file that loads as an image
	 * with positive width and height is written back as its path. Otherwise the text is kept if
	 * ReportHtmlHelper.isValidUrl accepts it as a URL; if not, a warning is logged and the field
	 * is cleared. Null or empty input clears the field and returns false, and an exception while
	 * building the URL or icon is logged and returns false.
	 */
	private boolean validateLogoPath(String logoPath, JTextField field) {
		if (logoPath == null) {
			field.setText("");
			return false;
		}

		if (logoPath.length() == 0) {
			field.setText("");
			return false;
		}

		// ImageIcon reports a size of -1 for data it cannot load, which the positive-size check
		// relies on.
		File newLogo = new File(logoPath);
		try {
			URL url = FileUtils.toUrl(newLogo);
			ImageIcon img = new ImageIcon(url);
			if (img.getIconHeight() > 0 && img.getIconWidth() > 0) {
				field.setText(newLogo.getPath());
			}
			else {
				if (ReportHtmlHelper.isValidUrl(logoPath)) {
					field.setText(logoPath);
				}
				else {
					AbstractApplication.log(Level.WARNING, LocalizedStrings.getString(AbstractApplication
						.getResourceBundle(), "logo.notimg"));
					field.setText("");
				}
			}

		}
		catch (Exception e) {
			AbstractApplication.log(Level.INFO, LocalizedStrings.format(AbstractApplication.getResourceBundle(),
				"header.footer.logo", logoPath), e);
			return false;
		}
		return true;
	}

	/**
	 * The client web logo checkbox is usable only when the logo box is on. The URL field is
	 * editable only when both boxes are selected.
	 */
	private void setClientLogoWebEnabled(boolean val) {
		this.clientLogoWebCheckBox.setEnabled(val);
		this.clientLogoWebField.setEditable(val && this.clientLogoWebCheckBox.isSelected());
	}

	/**
	 * Same rule as setClientLogoWebEnabled, applied to the company web logo checkbox and URL
	 * field.
	 */
	private void setCompanyLogoWebEnabled(boolean val) {
		this.companyLogoWebCheckBox.setEnabled(val);
		this.companyLogoWebField.setEditable(val && this.companyLogoWebCheckBox.isSelected());
	}

	/**
	 * Creates the assign dialog on first use and reuses it afterwards. Its template is reset on
	 * every call, so it acts on the template currently being edited.
	 */
	private void showAssignDialog() {
		if (this.assignDialog == null) {
			this.assignDialog = new AssignHeaderFooterTemplateDialog(this.getDialog(), this.template, this.project);
			this.assignDialog.setTemplate(this.template);
		}
		else {
			this.assignDialog.setTemplate(this.template);
		}
		this.assignDialog.show();
	}

	/**
	 * Builds a throwaway CompanyInfo from the current widget values without saving anything. It
	 * writes an HTML page containing the header table, ten line breaks and the footer to
	 * temp/preview.html under the application folder, replacing the previous preview each time.
	 * The file is written as UTF-8 to match the page's meta charset.
	 */
	private void showPreview() {
		String appFolder = AbstractApplication.GetApplicationFolder();

		File tempDir = new File(appFolder + File.separator + "temp");
		// The mkdirs result is not checked. If the folder cannot be made, the FileOutputStream
		// below throws, and that exception is logged.
		if (!tempDir.exists() || !tempDir.isDirectory()) {
			tempDir.mkdirs();
		}

		String filename = tempDir.getPath() + File.separator + "preview.html";

		// preview the header
		PrintWriter out = null;
		try {
			out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), "utf-8")));
			out.println("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\"><title>"
				+ ReportHtmlHelper.reportTitle + "</title>");
			out.println("<STYLE TYPE=\"text/css\">" + ReportHtmlHelper.LINE_SEPARATOR + "<!--");
			out
				.println(".style-header { font-family:'Arial'; font-size:10pt; color:black; vertical-align:bottom; border-bottom: 1px solid #666666;} ");
			out.println(".style-footer { font-family:'Arial'; font-size:10pt; color:black; vertical-align:bottom;} ");
			out.println(".style-headerfooterlink {text-decoration:none;}");
			out.println("-->" + ReportHtmlHelper.LINE_SEPARATOR + "</STYLE>" + ReportHtmlHelper.LINE_SEPARATOR
				+ "</head><body>");

			// save this logo path since it can be modified
			String saveLogo = this.headerLogoField.getText();

			// An unticked company logo is previewed as no logo, while the path field keeps its
			// text.
			if (!this.companyLogoCheckBox.isSelected()) {
				saveLogo = "";
			}

			CompanyInfo previewTemplate = new CompanyInfo(this.templateName, this.companyNameField.getText(),
				this.companyAddressField.getText(), this.companyWebAddressField.getText(), saveLogo,
				this.clientNameField.getText(), this.clientWebAddressField.getText(), this.footerTextArea.getText(),
				this.addCompanyWebCheckBox.isSelected(), this.companyLogoCheckBox.isSelected(),
				this.companyLogoWebField.getText(), this.clientLogoField.getText(),
				this.clientLogoCheckBox.isSelected(), this.clientLogoWebField.getText());

			previewTemplate.setUseHTMLHeader(this.htmlHeaderCheckBox.isSelected());
			previewTemplate.setHTMLHeader(this.htmlHeaderArea.getText());
			// The company web logo is used only when its checkbox is both ticked and enabled,
			// which requires the company logo checkbox to be on as well.
			previewTemplate.setSelectCompanyWebLogo(this.companyLogoWebCheckBox.isSelected()
				&& this.companyLogoWebCheckBox.isEnabled());
			previewTemplate.setCompanyWebLogo(this.companyLogoWebField.getText());
			previewTemplate.setSelectClientWebLogo(this.clientLogoWebCheckBox.isSelected());

			// write the header html
			out.print(ReportHtmlHelper.buildHeaderTableHtml(previewTemplate, appFolder
				+ File.separator + "temp" + File.separator + "temp", false));

			// Ten blank lines separate the header from the footer so the preview shows them apart.
			for (int i = 0; i < 10; i++) {
				out.println("<br>");
			}

			// write the footer html
			out.print(ReportHtmlHelper.buildFooterHtml(previewTemplate));

			out.print("</body></html>");
		}
		catch (Exception e) {
			String mess = LocalizedStrings.format(AbstractApplication.getResourceBundle(),
				"header.footer.preview", filename);
			AbstractApplication.log(Level.SEVERE, mess, e);
		}
		finally {
			// Closing in finally flushes the buffered writer even after an error, so the file is
			// not left half-written in the buffer.
			if (out != null) {
				out.close();
			}
		}

		try {
			// Windows and Linux get a file URL from FileUtils.toUrl, and other systems get the
			// plain path with a false flag. Opening is attempted even if writing failed, and
			// errors are logged rather than shown.
			if (OsDetector.isWindows() || OsDetector.isLinux()) {
				String url = FileUtils.toUrl(new File(filename)).toString();
				AbstractApplication.GetBrowserOpener().open(url);
			}
			else {
				AbstractApplication.GetBrowserOpener().open(filename, false);
			}
		}
		catch (Exception ex) {
			String mess = LocalizedStrings.format(AbstractApplication.getResourceBundle(),
				"header.footer.preview.open", filename);
			AbstractApplication.log(Level.SEVERE, mess, ex);
		}
	}

	/**
	 * The customize panel is always created because it builds xslHeaderPathField and
	 * xslFooterPathField, which loadTemplates and saveFields read. showCustomize only decides
	 * whether the tab is shown.
	 */
	@Override
	protected JTabbedPane createTabs() {
		JTabbedPane tabs = new JTabbedPane();

		tabs.addTab(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "header"), createHeaderPanel());
		tabs.addTab(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "footer"), createFooterPanel());

		JPanel panel = createCustomizePanel();
		if (this.showCustomize) {
			tabs.addTab(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "customize"), panel);
		}

		return tabs;
	}

	/**
	 * Lays out two rows, header and footer. Each row has a label in column 0, a stretching
	 * read-only path field in column 1 and a browse button in column 2. Constraints are registered
	 * through addLayoutComponent after the components were added, reusing one GridBagConstraints
	 * object, which GridBagLayout copies on each call.
	 */
	public JPanel createCustomizePanel() {

		GridBagLayout gridBag = new GridBagLayout();
		JPanel panel = new JPanel(gridBag);
		panel
			.setBorder(BorderFactory
				.createEmptyBorder(4, 4, 4, 4));

		JLabel labelHeader = new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "header"));
		JLabel labelFooter = new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "footer"));

		this.xslHeaderPathField = new JTextField(30);
		this.xslHeaderPathField.setEditable(false);

		this.xslFooterPathField = new JTextField(30);
		this.xslFooterPathField.setEditable(false);

		String browseText = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "pref.tab.reportdirbrowse");
		JButton browseButtonHeader = new JButton(browseText);
		JButton browseButtonFooter = new JButton(browseText);

		panel.add(labelHeader);
		panel.add(labelFooter);
		panel.add(this.xslHeaderPathField);
		panel.add(this.xslFooterPathField);
		panel.add(browseButtonHeader);
		panel.add(browseButtonFooter);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(4, 4, 4, 4);
		gridBag.addLayoutComponent(labelHeader, gbc);

		gbc.gridx = 0;
		gbc.gridy = 1;
		gridBag.addLayoutComponent(labelFooter, gbc);

		gbc.gridx = 2;
		gbc.gridy = 0;
		gridBag.addLayoutComponent(browseButtonHeader, gbc);

		gbc.gridx = 2;
		gbc.gridy = 1;
		gridBag.addLayoutComponent(browseButtonFooter, gbc);

		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gridBag.addLayoutComponent(this.xslHeaderPathField, gbc);

		gbc.gridx = 1;
		gbc.gridy = 1;
		gridBag.addLayoutComponent(this.xslFooterPathField, gbc);

		// add action listeners

		browseButtonHeader.addActionListener(new ActionListener() {
			// The chooser opens at the path in the field and offers .xsl and .xslt filters. Only
			// an approved file selection replaces the text.
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser(xslHeaderPathField.getText());
				chooser.addChoosableFileFilter(new ExtensionFileFilter("XSL "
					+ LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "files"), ".xsl"));
				chooser.addChoosableFileFilter(new ExtensionFileFilter("XSLT "
					+ LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "files"), ".xslt"));
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

				int option = chooser.showOpenDialog(getDialog());
				chooser.setFileHidingEnabled(true);

				File selFile = chooser.getSelectedFile();
				if (option == JFileChooser.APPROVE_OPTION && selFile != null) {
					xslHeaderPathField.setText(selFile.getPath());
				}
			}
		});

		browseButtonFooter.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser(xslFooterPathField.getText());
				chooser.addChoosableFileFilter(new ExtensionFileFilter("XSL "
					+ LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "files"), ".xsl"));
				chooser.addChoosableFileFilter(new ExtensionFileFilter("XSLT "
					+ LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "files"), ".xslt"));
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

				// This chooser is parented on the main frame, while the header chooser is parented
				// on the manager dialog.
				int option = chooser.showOpenDialog(AbstractUserInterface.getMainFrame());
				chooser.setFileHidingEnabled(true);

				File selFile = chooser.getSelectedFile();
				if (option == JFileChooser.APPROVE_OPTION && selFile != null) {
					xslFooterPathField.setText(selFile.getPath());
				}
			}
		});

		return panel;
	}

	/**
	 * The text area spans two columns and takes all extra space. Below it, in row 1, the company
	 * web checkbox sits at the left of column 0 and the default-text button at the right of column
	 * 1.
	 */
	public JPanel createFooterPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel
			.setBorder(BorderFactory
				.createEmptyBorder(4, 4, 4, 4));

		GridBagConstraints gbc = new GridBagConstraints();
		this.footerTextArea = new JTextArea();
		JScrollPane scrollable = new JScrollPane(this.footerTextArea);
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.gridwidth = 2;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.BOTH;
		panel.add(scrollable, gbc);

		this.addCompanyWebCheckBox = new JCheckBox(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
			"add.company.web.address"));

		gbc.gridy = GridBagConstraints.RELATIVE;
		gbc.gridheight = 1;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.WEST;

		panel.add(addCompanyWebCheckBox, gbc);

		JButton defaultButton = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
			"default.footer.text"));
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.gridheight = 1;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.EAST;
		panel.add(defaultButton, gbc);

		defaultButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent arg0) {

				StringBuffer footer = new StringBuffer();

				footer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "copyright") + " "
					+ ReportHtmlHelper.copyrightSymbol());

				Calendar calendar = new GregorianCalendar();
				footer.append(" " + calendar.get(Calendar.YEAR));
				footer.append(" " + companyNameField.getText());

				HeaderFooterManager.this.footerTextArea.setText(footer.toString());

			}
		});

		return panel;
	}

	/**
	 * Puts two nested tabs inside the Header tab. The first holds the company and client forms
	 * stacked vertically, each taking an equal share of extra space; the second holds the HTML
	 * header editor.
	 */
	private JPanel createHeaderPanel() {
		JTabbedPane tabs = new JTabbedPane();

		JPanel normalPanel = new JPanel(new GridBagLayout());
		normalPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.BOTH;

		normalPanel.add(createCompanyInfoPanel(), gbc);

		gbc.gridy = GridBagConstraints.RELATIVE;
		normalPanel.add(createClientInfoPanel(), gbc);

		tabs.addTab(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "header.normal"), normalPanel);

		// create html header panel
		JPanel htmlHeaderPanel = createHtmlHeaderPanel();

		tabs.addTab(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "header.html"), htmlHeaderPanel);

		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(tabs, BorderLayout.CENTER);

		return mainPanel;
	}

	/**
	 * Labels fill column 0 in rows 0 to 3, with the logo checkbox acting as the fourth label. The
	 * name, address and web fields span columns 1 and 2. The logo path field takes only column 1,
	 * with its browse button at column 2 in row 3. The web logo checkbox is in row 4 and the URL
	 * panel in row 5.
	 */
	private JPanel createCompanyInfoPanel() {
		JPanel companyInfoPanel = new JPanel(new GridBagLayout());

		companyInfoPanel.setBorder(new TitledBorder(AbstractApplication.getResourceBundle().getString("company.info")));

		GridBagConstraints gbc = new GridBagConstraints();

		JLabel companyName = new JLabel(AbstractApplication.getResourceBundle().getString("name"));
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 0.0;
		gbc.weighty = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(4, 0, 4, 4);
		companyInfoPanel.add(companyName, gbc);

		JLabel companyAddress = new JLabel(AbstractApplication.getResourceBundle().getString("address"));
		gbc.gridy = GridBagConstraints.RELATIVE;
		companyInfoPanel.add(companyAddress, gbc);

		JLabel companyWebAddressLabel = new JLabel(AbstractApplication.getResourceBundle().getString("web.address"));
		companyInfoPanel.add(companyWebAddressLabel, gbc);

		this.companyLogoCheckBox = new JCheckBox(AbstractApplication.getResourceBundle().getString("logo"));
		companyInfoPanel.add(this.companyLogoCheckBox, gbc);

		GridBagConstraints gbcField = new GridBagConstraints();

		this.companyNameField = new JTextField(FIELD_COLUMNS);
		gbcField.gridx = 1;
		gbcField.gridy = 0;
		gbcField.gridwidth = 1;
		gbcField.weightx = 1.0;
		gbcField.weighty = 0.0;
		gbcField.fill = GridBagConstraints.HORIZONTAL;

		gbcField.gridwidth = 2;

		companyInfoPanel.add(this.companyNameField, gbcField);

		this.companyAddressField = new JTextField(FIELD_COLUMNS);
		gbcField.gridy = GridBagConstraints.RELATIVE;
		companyInfoPanel.add(this.companyAddressField, gbcField);

		this.companyWebAddressField = new JTextField(FIELD_COLUMNS);
		companyInfoPanel.add(this.companyWebAddressField, gbcField);

		this.headerLogoField = new JTextField(FIELD_COLUMNS);
		this.headerLogoField.setEditable(false);
		gbcField.gridwidth = 1;
		companyInfoPanel.add(this.headerLogoField, gbcField);

		this.companyLogoBrowseButton = new JButton(AbstractApplication.getResourceBundle().getString(
			"pref.tab.reportdirbrowse"));
		gbcField.gridx = 2;
		gbcField.gridy = 3;
		gbcField.weightx = 0.0;
		gbcField.fill = GridBagConstraints.NONE;
		gbcField.anchor = GridBagConstraints.EAST;

		companyInfoPanel.add(this.companyLogoBrowseButton, gbcField);
		this.companyLogoBrowseButton.addActionListener(new BrowseLogoAction());
		// Ticking the logo enables its path field and browse button and makes the web logo
		// checkbox available. Unticking also makes the URL field read-only.
		this.companyLogoCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				boolean enabled = companyLogoCheckBox.isSelected();
				headerLogoField.setEnabled(enabled);
				companyLogoBrowseButton.setEnabled(enabled);
				setCompanyLogoWebEnabled(enabled);
			}
		});

		gbcField.gridx = 1;
		gbcField.gridy = 4;
		gbcField.weightx = 1.0;
		gbcField.weighty = 0.0;
		gbcField.gridwidth = 1;
		gbcField.anchor = GridBagConstraints.WEST;
		gbcField.fill = GridBagConstraints.HORIZONTAL;
		this.companyLogoWebCheckBox = new JCheckBox(LocalizedStrings.getString(
			AbstractApplication.getResourceBundle(), "use.logo.web"));
		// Only the URL field's editability changes here. Whether this checkbox is enabled is
		// governed by the logo checkbox.
		this.companyLogoWebCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				boolean enabled = companyLogoWebCheckBox.isSelected();
				companyLogoWebField.setEditable(enabled);
			}
		});
		companyInfoPanel.add(this.companyLogoWebCheckBox, gbcField);

		JPanel logoWebPanel = new JPanel(new GridBagLayout());
		gbcField.gridx = 1;
		gbcField.gridy = 5;
		gbcField.gridwidth = GridBagConstraints.REMAINDER;
		gbcField.weightx = 1.0;
		gbcField.fill = GridBagConstraints.HORIZONTAL;
		companyInfoPanel.add(logoWebPanel, gbcField);

		this.companyCrUrlLabel = new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
			"cr.url"));
		GridBagConstraints gbcPanel = new GridBagConstraints();
		gbcPanel.gridx = 0;
		gbcPanel.gridy = 0;
		gbcPanel.insets = new Insets(4, 4, 4, 4);
		logoWebPanel.add(this.companyCrUrlLabel, gbcPanel);

		this.companyLogoWebField = new JTextField(FIELD_COLUMNS);
		gbcPanel.gridx = 1;
		gbcPanel.weightx = 1.0;
		gbcPanel.fill = GridBagConstraints.HORIZONTAL;
		logoWebPanel.add(this.companyLogoWebField, gbcPanel);

		return companyInfoPanel;
	}

	/**
	 * The get-normal-header button fills the area from the template object's last loaded or saved
	 * values, not from unsaved widget edits.
	 */
	private JPanel createHtmlHeaderPanel() {
		this.getNormalHeaderButton = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
			"header.getnormal"));
		this.getNormalHeaderButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				String header = ReportHtmlHelper.buildHeaderInfoHtml(template);
				htmlHeaderArea.setText(header);
			}
		});

		this.htmlHeaderArea = new JTextArea();
		this.htmlHeaderCheckBox = new JCheckBox(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
			"use.html.header"));
		// Toggling HTML mode swaps which side is active through setFieldsEnabled. The area's text
		// is kept either way.
		this.htmlHeaderCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				boolean enabled = htmlHeaderCheckBox.isSelected();
				htmlHeaderArea.setEditable(enabled);
				setFieldsEnabled(!enabled);
			}
		});
		JPanel htmlPanel = new JPanel(new BorderLayout());
		JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.add(this.htmlHeaderCheckBox, BorderLayout.WEST);
		topPanel.add(this.getNormalHeaderButton, BorderLayout.EAST);
		htmlPanel.add(topPanel, BorderLayout.NORTH);

		htmlPanel.add(new JScrollPane(this.htmlHeaderArea), BorderLayout.CENTER);

		return htmlPanel;
	}

	/**
	 * Opens a chooser at the field's current path. An approved file that is not a directory goes
	 * through validateLogoPath, which writes the accepted path or clears the field.
	 */
	private void browseLogo(JTextField field) {
		JFileChooser fc = new JFileChooser(field.getText());

		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

		int option = fc.showOpenDialog(getDialog());
		fc.setFileHidingEnabled(true);

		File f = fc.getSelectedFile();
		// Cancel leaves the field as it was.
		if (option == JFileChooser.APPROVE_OPTION && f != null && !f.isDirectory()) {
			validateLogoPath(f.getPath(), field);
		}
	}

	/**
	 * The name is in row 0 and the web address in row 1. Row 2 has the logo checkbox in column 0,
	 * the path in column 1 and browse in column 2. The web logo checkbox is in row 3 and the URL
	 * panel in row 4. Rows are counted with ++ on one shared constraints object, so the order of
	 * these calls decides the layout.
	 */
	private JPanel createClientInfoPanel() {
		JPanel clientInfoPanel = new JPanel(new GridBagLayout());
		clientInfoPanel
			.setBorder(new TitledBorder(AbstractApplication.getResourceBundle().getString("client.info")));

		GridBagConstraints gbc = new GridBagConstraints();

		JLabel clientName = new JLabel(AbstractApplication.getResourceBundle().getString("name"));
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 0.0;
		gbc.weighty = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(4, 0, 4, 4);
		clientInfoPanel.add(clientName, gbc);

		JLabel clientWebLabel = new JLabel(AbstractApplication.getResourceBundle().getString("web.address"));
		gbc.gridy = GridBagConstraints.RELATIVE;
		clientInfoPanel.add(clientWebLabel, gbc);

		this.clientNameField = new JTextField(FIELD_COLUMNS);
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		clientInfoPanel.add(this.clientNameField, gbc);

		this.clientWebAddressField = new JTextField(FIELD_COLUMNS);
		gbc.gridy++;
		clientInfoPanel.add(this.clientWebAddressField, gbc);

		gbc.gridx = 0;
		gbc.gridy++;

		this.clientLogoCheckBox = new JCheckBox(AbstractApplication.getResourceBundle().getString("logo"));
		clientInfoPanel.add(this.clientLogoCheckBox, gbc);

		this.clientLogoField = new JTextField(FIELD_COLUMNS);
		this.clientLogoField.setEditable(false);
		gbc.gridwidth = 1;
		gbc.gridx++;
		clientInfoPanel.add(this.clientLogoField, gbc);

		this.clientLogoButton = new JButton(AbstractApplication.getResourceBundle()
			.getString("pref.tab.reportdirbrowse"));
		gbc.gridx++;
		gbc.weightx = 0.0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.EAST;

		clientInfoPanel.add(this.clientLogoButton, gbc);
		this.clientLogoButton.addActionListener(new BrowseClientLogoAction());
		// Same behaviour as the company logo checkbox: it gates the client path field, the browse
		// button and, through setClientLogoWebEnabled, the client web logo widgets.
		this.clientLogoCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				boolean enabled = clientLogoCheckBox.isSelected();
				clientLogoField.setEnabled(enabled);
				clientLogoButton.setEnabled(enabled);
				setClientLogoWebEnabled(enabled);
			}
		});

		gbc.gridx = 1;
		gbc.gridy++;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		this.clientLogoWebCheckBox = new JCheckBox(LocalizedStrings.getString(AbstractApplication
			.getResourceBundle(), "use.client.logo.web"));
		// Changes only the client URL field's editability. Whether this checkbox is enabled
		// depends on the client logo checkbox.
		this.clientLogoWebCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				boolean enabled = clientLogoWebCheckBox.isSelected();
				clientLogoWebField.setEditable(enabled);
			}
		});
		clientInfoPanel.add(this.clientLogoWebCheckBox, gbc);

		JPanel logoWebPanel = new JPanel(new GridBagLayout());
		gbc.gridx = 1;
		gbc.gridy++;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		clientInfoPanel.add(logoWebPanel, gbc);

		this.clientCrUrlLabel = new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
			"cr.url"));
		GridBagConstraints gbcPanel = new GridBagConstraints();
		gbcPanel.gridx = 0;
		gbcPanel.gridy = 0;
		gbcPanel.insets = new Insets(0, 4, 0, 4);
		logoWebPanel.add(this.clientCrUrlLabel, gbcPanel);

		this.clientLogoWebField = new JTextField(FIELD_COLUMNS);
		gbcPanel.gridx = 1;
		gbcPanel.weightx = 1.0;
		gbcPanel.fill = GridBagConstraints.HORIZONTAL;
		logoWebPanel.add(this.clientLogoWebField, gbcPanel);

		return clientInfoPanel;
	}

	@Override
	protected String getTitle() {
		return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "manage.header.footer");
	}

	@Override
	public JPanel createToolbar() {
		return null;
	}
}
