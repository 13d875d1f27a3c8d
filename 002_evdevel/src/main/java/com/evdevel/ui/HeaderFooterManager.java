/*
 * Builds and drives a Swing dialog for editing header and footer templates: company and client
 * details, logos, web addresses, footer text, an optional raw HTML header and, when customizing is
 * allowed, XSL header and footer paths. Data moves between one HeaderFooterTemplate held in
 * currentTemplate and the widgets: applyTemplate loads a template by id, refreshTemplates copies
 * its values into the fields, and saveTemplate copies the fields back and saves. The panel
 * builders create every widget, so refreshTemplates and saveTemplate may only run after they have.
 * Changing the combo selection saves the current edits and then loads the chosen template, while
 * programmatic combo changes first disable selectionAction so they do not trigger that save and
 * reload. Preview writes the unsaved field values to a temporary HTML file and opens it in a
 * browser.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.project.Project2;
import com.evdevel.template.HeaderFooterTemplate;
import com.evdevel.util.ColorUtil;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.FileUtil;
import com.evdevel.util.Messages;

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
 * Supplies the header/footer hooks to the base template manager. A templateName that is null or
 * empty marks a new, unsaved template, which saveTemplate names from nameField.
 */
public class HeaderFooterManager extends AbstractUITemplateManager
{

	private JButton clientBrowseButton;
	private AbstractButton clientLogoCheckBox;
	private JCheckBox clientUseWebCheckBox;
	private JTextField clientCrUrlField;
	private JLabel clientCrUrlLabel;
	/**
	 * Only handed on to the assign dialog when openAssignDialog creates it.
	 */
	private Project2 project;
	/**
	 * May be null; openAssignDialog then creates it on first use and keeps it for later calls.
	 */
	private AssignHeaderFooterTemplateDialog assignDialog;
	/**
	 * Set to null by newTemplate and to the loaded name by applyTemplate; refreshTemplates shows a
	 * blank template whenever it is null.
	 */
	private String templateName;
	private JButton previewButton;
	private JButton assignTemplateButton;

	private JCheckBox addCompanyWebCheckBox;

	private JTextArea footerTextArea;

	/**
	 * Starts as a placeholder with id -1 and is replaced on every applyTemplate and on every
	 * refresh of a new template.
	 */
	private HeaderFooterTemplate currentTemplate = new HeaderFooterTemplate(-1);

	private JTextField headerLogoField;
	private JTextField clientLogoField;
	private JCheckBox headerUseLogoWebCheckBox;
	private JTextField headerCrUrlField;
	private JLabel headerCrUrlLabel;
	private JCheckBox headerLogoCheckBox;
	private JTextField companyNameField;
	private JTextField clientNameField;
	private JTextField companyWebField;
	private JTextField clientWebField;
	private JTextField companyAddressField;
	private JButton companyLogoBrowseButton;
	private JCheckBox useHtmlHeaderCheckBox;
	private JTextArea htmlHeaderArea;
	private JButton getNormalHeaderButton;

	/**
	 * Column count used as the preferred width of the single-line text fields.
	 */
	private static final int TEXT_FIELD_COLUMNS = 25;

	/**
	 * Read-only; filled only through the browse buttons. Always created, even when the customize
	 * tab is not shown, because refreshTemplates and saveTemplate read it unconditionally.
	 */
	private JTextField headerTemplatePathField;
	private JTextField footerTemplatePathField;
	private boolean customizeEnabled;
	/**
	 * Created once by createComboAction and reused. It is switched off around programmatic combo
	 * changes so that those changes are not treated as a user selection.
	 */
	private ConditionalAction selectionAction;

	/**
	 * Leaves the assign dialog unset; it is created the first time the assign button is used.
	 */
	public HeaderFooterManager(boolean customizeEnabled, Project2 project)
	{
		this(customizeEnabled, project, null);
	}

	/**
	 * The fields are assigned before the layout is built, because createTabbedPane reads
	 * customizeEnabled to decide whether the customize tab appears.
	 */
	public HeaderFooterManager(boolean customizeEnabled, Project2 project, AssignHeaderFooterTemplateDialog assignDialog)
	{
		super(AbstractUserInterface.getMainFrame(), AbstractUserInterface.getHelpBroker(),
				AbstractUserInterface.getHelpSet());
		this.assignDialog = assignDialog;
		this.customizeEnabled = customizeEnabled;
		this.project = project;
		showHelp("headerfooter");
		buildLayout();
		// Runs last, so the dialog is packed with every panel already in place.
		adjustDialogSize();
	}

	public void setAssignDialog(AssignHeaderFooterTemplateDialog assignDialog)
	{
		this.assignDialog = assignDialog;
	}

	/**
	 * The button exists only after createSidePanel has run, so this must not be called before the
	 * layout is built.
	 */
	public void setAssignButtonEnabled(boolean enabled)
	{
		assignTemplateButton.setEnabled(enabled);
	}

	public boolean isAssignButtonEnabled()
	{
		return assignTemplateButton.isEnabled();
	}

	/**
	 * Places the preview and assign buttons in a two-row grid with 4-pixel gaps; each button's
	 * listener just delegates to showPreview or openAssignDialog.
	 */
	@Override
	protected JPanel createSidePanel()
	{
		JPanel buttonsPanel = new JPanel(new GridLayout(2, 1, 4, 4));

		previewButton = new JButton(Messages.getString(AbstractApplication.GetResourceBundle(), "button.preview"));
		buttonsPanel.add(previewButton);
		previewButton.setToolTipText(Messages.getString(AbstractApplication.GetResourceBundle(), "pref.custom.report.preview"));
		previewButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				showPreview();
			}
		});

		assignTemplateButton = new JButton(Messages.getString(AbstractApplication.GetResourceBundle(), "assign.headerfooter.template"));
		assignTemplateButton.setToolTipText(Messages.getString(AbstractApplication.GetResourceBundle(),
				"assign.headerfooter.template.tooltip"));
		assignTemplateButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				openAssignDialog();
			}
		});
		buttonsPanel.add(assignTemplateButton);

		return buttonsPanel;
	}

	@Override
	protected void refreshTemplates()
	{
		// A new template has no name, so a blank one with empty strings and false flags is shown
		// and the template selection is hidden.
		if (templateName == null)
		{
			currentTemplate = new HeaderFooterTemplate("", "", "", "", "", "", "", "", false, false,
					"", "", false, "");
			setTemplateSelectionVisible(false);
		}
		setTextOrEmpty(currentTemplate.getCompanyName(), companyNameField);
		setTextOrEmpty(currentTemplate.getCompanyAddress(), companyAddressField);
		setTextOrEmpty(currentTemplate.getClientName(), clientNameField);
		setTextOrEmpty(currentTemplate.getFooterText(), footerTextArea);
		setTextOrEmpty(currentTemplate.getHtmlHeader(), htmlHeaderArea);
		headerTemplatePathField.setText(currentTemplate.getHeaderTemplatePath());
		footerTemplatePathField.setText(currentTemplate.getFooterTemplatePath());
		String url;
		url = currentTemplate.getCompanyWebAddress();
		if (url != null && !url.toLowerCase().matches("\\w+://.*") && url.length() != 0)
			url = "http://" + url;
		setTextOrEmpty(url, companyWebField);
		url = currentTemplate.getClientWebAddress();
		if (url != null && !url.toLowerCase().matches("\\w+://.*") && url.length() != 0)
			url = "http://" + url;
		setTextOrEmpty(url, clientWebField);

		// setLogoField checks the stored path again; a path that is not an image clears the field.
		setLogoField(currentTemplate.getCompanyLogo(), headerLogoField);
		setLogoField(currentTemplate.getClientLogo(), clientLogoField);
		// The footer's add-company-web checkbox follows the stored flag.
		addCompanyWebCheckBox.setSelected(currentTemplate.isAddCompanyWebAddress());
		url = currentTemplate.getCompanyLogoUrl();
		if (url != null && !url.toLowerCase().matches("\\w+://.*") && url.length() != 0)
			url = "http://" + url;
		setTextOrEmpty(url, headerCrUrlField);

		// The browse button and path field follow the logo flag, so a template without a logo
		// shows them disabled.
		boolean headerLogoSelected = currentTemplate.isUseCompanyLogo();
		headerLogoCheckBox.setSelected(headerLogoSelected);
		companyLogoBrowseButton.setEnabled(headerLogoSelected);
		headerLogoField.setEnabled(headerLogoSelected);
		boolean headerLogoCrSelected = currentTemplate.isUseCompanyLogoUrl();
		headerUseLogoWebCheckBox.setSelected(headerLogoCrSelected);
		// Called after the web checkbox has been set, because it reads that checkbox to decide
		// whether the URL field is editable.
		setHeaderWebLogoEnabled(headerLogoSelected);
		headerCrUrlField.setText(currentTemplate.getCompanyLogoUrl());

		boolean clientLogoSelected = currentTemplate.isUseClientLogo();
		clientLogoCheckBox.setSelected(clientLogoSelected);
		clientBrowseButton.setEnabled(clientLogoSelected);
		clientLogoField.setEnabled(clientLogoSelected);

		boolean clientLogoCrSelected = currentTemplate.isUseClientLogoUrl();
		clientUseWebCheckBox.setSelected(clientLogoCrSelected);
		// Same order as for the header: the web checkbox is set first, because
		// setClientLogoEnabled reads its selection.
		setClientLogoEnabled(clientLogoSelected);
		clientCrUrlField.setText(currentTemplate.getClientLogoUrl());

		// In HTML-header mode the HTML area becomes editable and the normal header fields are
		// disabled; setFieldsEnabled does the reverse when the mode is off.
		useHtmlHeaderCheckBox.setSelected(currentTemplate.isUseHtmlHeader());
		htmlHeaderArea.setEditable(currentTemplate.isUseHtmlHeader());
		setFieldsEnabled(!currentTemplate.isUseHtmlHeader());

	}

	/**
	 * Packing fixes the preferred width, and the height is then forced to 550 pixels regardless of
	 * the content.
	 */
	private void adjustDialogSize()
	{
		JDialog dialog = getDialog();
		dialog.pack();
		Dimension size = dialog.getSize();
		size.height = 550;
		dialog.setSize(size);
	}

	/**
	 * Returns false, leaving the dialog open, when a new template's name is empty or already
	 * taken, or when a chosen logo path fails in setLogoField. Otherwise it copies every field
	 * into currentTemplate, saves it and returns true.
	 */
	private boolean saveTemplate()
	{
		if (templateName == null || templateName.length() == 0)
		{
			// nameField belongs to the base manager; it is only consulted for a template that has
			// no name yet.
			String newName = nameField.getText().trim();
			if (newName == null || (newName = newName.trim()).length() == 0)
			{
				JOptionPane.showMessageDialog(getDialog(), Messages.getString(
						AbstractApplication.GetResourceBundle(),
						"manager.emptyname"));
				return false;
			}
			// containsTemplate compares against the names already known to the manager, so
			// duplicates are refused before anything is saved.
			if (containsTemplate(newName))
			{
				JOptionPane.showMessageDialog(getDialog(), Messages.getString(
						AbstractApplication.GetResourceBundle(),
						"template.already.exists"));
				return false;
			}
			templateName = nameField.getText();
		}

		currentTemplate.setName(templateName);
		currentTemplate.setCompanyName(companyNameField.getText());
		currentTemplate.setCompanyAddress(companyAddressField.getText());
		currentTemplate.setFooterText(footerTextArea.getText());
		currentTemplate.setHtmlHeader(htmlHeaderArea.getText());
		currentTemplate.setHeaderTemplatePath(headerTemplatePathField.getText());
		currentTemplate.setFooterTemplatePath(footerTemplatePathField.getText());
		String url = companyWebField.getText();
		if (url != null && !url.toLowerCase().matches("\\w+://.*") && url.length() != 0)
			url = "http://" + url;
		currentTemplate.setCompanyWebAddress(url);
		url = clientWebField.getText();
		if (url != null && !url.toLowerCase().matches("\\w+://.*") && url.length() != 0)
			url = "http://" + url;
		currentTemplate.setClientWebAddress(url);
		// A selected logo is validated only when a path was entered; with an empty path the
		// template keeps whatever logo it already held.
		if (headerLogoCheckBox.isSelected())
		{
			if (headerLogoField.getText().length() != 0)
			{
				// setLogoField returns false only when loading the file throws. A readable file
				// that is not an image clears the field but returns true, so the save goes on with
				// an empty logo.
				if (!setLogoField(headerLogoField.getText(), headerLogoField))
				{
					showLogoError(headerLogoField.getText());
					return false;
				}
				currentTemplate.setCompanyLogo(headerLogoField.getText());
			}
		} else
		{
			// With the logo unchecked the path is stored without validation, so it is still there
			// if the logo is switched on again.
			currentTemplate.setCompanyLogo(headerLogoField.getText());
		}

		currentTemplate.setAddCompanyWebAddress(addCompanyWebCheckBox.isSelected());
		url = headerCrUrlField.getText();
		if (url != null && !url.toLowerCase().matches("\\w+://.*") && url.length() != 0)
			url = "http://" + url;
		currentTemplate.setCompanyLogoUrl(url);
		currentTemplate.setUseCompanyLogo(headerLogoCheckBox.isSelected());
		currentTemplate.setUseCompanyLogoUrl(headerUseLogoWebCheckBox.isSelected());
		currentTemplate.setCompanyLogoUrl(headerCrUrlField.getText());
		currentTemplate.setUseHtmlHeader(useHtmlHeaderCheckBox.isSelected());
		currentTemplate.setClientName(clientNameField.getText());
		currentTemplate.setClientLogoUrl(clientCrUrlField.getText());

		if (clientLogoCheckBox.isSelected())
		{
			if (clientLogoField.getText().length() != 0)
			{
				if (!setLogoField(clientLogoField.getText(), clientLogoField))
				{
					showLogoError(clientLogoField.getText());
					return false;
				}
				currentTemplate.setClientLogo(clientLogoField.getText());
			}
		} else
		{
			currentTemplate.setClientLogo(clientLogoField.getText());
		}

		currentTemplate.setUseClientLogo(clientLogoCheckBox.isSelected());
		currentTemplate.setUseClientLogoUrl(clientUseWebCheckBox.isSelected());

		// Everything above only changes the in-memory template; this call writes it out.
		currentTemplate.save();
		return true;
	}

	/**
	 * Shows the path as part of the message so the user can see which logo file was rejected.
	 */
	private void showLogoError(String path)
	{
		ResourceBundle bundle = AbstractApplication.GetResourceBundle();
		String msg = Messages.format(bundle, "err.logo.notimg", path);
		String ttl = Messages.getString(bundle, "error");
		JOptionPane.showMessageDialog(getDialog(), msg, ttl, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Closes the dialog only when saveTemplate succeeds, so validation messages leave it open for
	 * correction.
	 */
	@Override
	protected Action createOkAction()
	{
		return new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (saveTemplate())
					hideDialog();
			}
		};
	}

	/**
	 * Hides the dialog without copying any field into the template or saving.
	 */
	@Override
	protected Action createCancelAction()
	{
		return new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				hideDialog();
			}
		};
	}

	/**
	 * On a user selection, first saves the edits to the template being left, then loads the chosen
	 * one. An empty combo, which gives a null selection, hides the dialog instead.
	 */
	@Override
	protected ConditionalAction createComboAction(final JComboBox templateCombo)
	{
		if (selectionAction == null)
		{
			selectionAction = new ConditionalAction(true)
			{
				@Override
				public void ActionPerformed(ActionEvent e)
				{
					if (currentTemplate != null)
					{
						saveTemplate();
						currentTemplate.save();
					}
					// This local variable hides the field of the same name; the field itself is
					// replaced inside applyTemplate.
					UITemplate currentTemplate = (UITemplate) templateCombo
							.getSelectedItem();
					if (currentTemplate == null)
					{
						if (getDialog() != null)
						{
							getDialog().setVisible(false);
						}
						return;
					}
					// Passes fromCombo as true so applyTemplate does not try to reselect the combo
					// it was just called from; the refresh is done right after.
					applyTemplate(currentTemplate.GetId(),
							currentTemplate.GetName(), true);
					refreshTemplates();
				}
			};
		}
		return selectionAction;
	}

	@Override
	protected void initTemplateCombo()
	{
		// Reloads the list from application storage on each call, so additions and deletions made
		// elsewhere show up.
		templates = AbstractApplication.GetApplicationStorage().getHeaderFooterTemplates();
		if (selectionAction != null)
		{
			// removeAllItems and addItem fire selection events, so the action is disabled while
			// the combo is refilled. The null checks cover a call made before createComboAction
			// has run.
			selectionAction.SetEnabled(false);
		}
		templateComboBox.removeAllItems();
		for (int i = 0; i < templates.size(); i++)
		{
			templateComboBox.addItem(templates.get(i));
		}
		if (selectionAction != null)
		{
			selectionAction.SetEnabled(true);
		}

	}

	/**
	 * Returns the in-memory template, which reflects the fields only as of the last load or save.
	 */
	public HeaderFooterTemplate getTemplate()
	{
		return currentTemplate;
	}

	@Override
	public void loadTemplate(int templateId, String TemplateName)
	{
		applyTemplate(templateId, TemplateName, false);
	}

	/**
	 * Id -1 means no stored template, so the selection is hidden and the actions are disabled. A
	 * new HeaderFooterTemplate is loaded by id, and templateName takes the loaded name. Outside a
	 * combo event the combo is moved to the entry with the same id while selectionAction is off,
	 * so createComboAction must already have run. If no entry matches, the selection stays where
	 * it was.
	 */
	private void applyTemplate(int templateId, String TemplateName,
			boolean fromCombo)
	{
		setTemplateSelectionVisible(templateId != -1);
		setActionsEnabled(templateId != -1);
		currentTemplate = new HeaderFooterTemplate(templateId);
		currentTemplate.setName(TemplateName);
		currentTemplate.load();
		templateName = currentTemplate.getName();
		if (!fromCombo)
		{
			int index;
			selectionAction.SetEnabled(false);
			for (index = 0; index < templateComboBox.getItemCount(); index++)
			{
				if (((UITemplate) templateComboBox.getItemAt(index)).GetId() == templateId)
				{
					templateComboBox.setSelectedIndex(index);
					break;
				}
			}
			refreshTemplates();
			selectionAction.SetEnabled(true);
		}
	}

	@Override
	public boolean newTemplate()
	{
		// Clearing the name makes refreshTemplates show a blank template, and disabling assign
		// stops an unsaved template from being assigned.
		templateName = null;
		setActionsEnabled(false);
		refreshTemplates();
		setAssignButtonEnabled(false);
		return true;
	}

	/**
	 * Asks for confirmation first; anything other than OK returns false and keeps the template.
	 * After deletion the combo is rebuilt and its first template is loaded.
	 */
	@Override
	public boolean deleteTemplate()
	{
		UITemplate template = (UITemplate) templateComboBox.getSelectedItem();
		String message = Messages.getString(AbstractApplication.GetResourceBundle(),
				"template.hf.delete");
		int confirm = JOptionPane.showConfirmDialog(getDialog(), message, Messages
				.getString(AbstractApplication.GetResourceBundle(), "warning"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
		if (confirm != JOptionPane.OK_OPTION)
		{
			return false;
		}
		AbstractApplication.GetApplicationStorage().deleteHeaderFooterTemplate(template.GetId());

		selectFirstTemplate();
		return true;
	}

	/**
	 * Rebuilds the combo from storage. With no templates left the dialog is closed; otherwise the
	 * first one is loaded and selected.
	 */
	private void selectFirstTemplate()
	{
		initTemplateCombo();
		if (templates.size() <= 0)
		{
			hideDialog();
		} else
		{
			UITemplate template = (UITemplate) templates.get(0);
			applyTemplate(template.GetId(), template.GetName(), false);
		}
	}

	/**
	 * Suggests the current name plus " - Copy", so "Std" becomes "Std - Copy". A name that already
	 * exists shows a message and asks again. Cancel or an empty answer returns false. The copy is
	 * saved and the combo reloaded, but the original template stays selected.
	 */
	@Override
	public boolean duplicateTemplate()
	{
		String name = Messages.getString(AbstractApplication.GetResourceBundle(),
				"manager.duplicate");
		String newName = JOptionPane.showInputDialog(getDialog(), name, templateName
				+ " - Copy");
		if (newName != null && newName.length() != 0)
		{
			if (containsTemplate(newName))
			{
				JOptionPane.showMessageDialog(getDialog(), Messages.getString(
						AbstractApplication.GetResourceBundle(),
						"template.already.exists"));
				duplicateTemplate();
				return true;
			}
			// Built from currentTemplate, so the copy holds the values from the last load or save,
			// not unsaved edits in the fields.
			HeaderFooterTemplate duplicate = new HeaderFooterTemplate(currentTemplate);
			duplicate.setName(newName);
			duplicate.save();
			initTemplateCombo();
			applyTemplate(currentTemplate.getId(), currentTemplate.getName(), false);
			return true;
		}
		return false;
	}

	/**
	 * Renames only in memory and in the combo entry. The new name reaches storage through
	 * templateName the next time saveTemplate runs. Names already in use trigger a message and a
	 * new prompt.
	 */
	@Override
	public boolean renameTemplate()
	{
		String name = Messages.getString(AbstractApplication.GetResourceBundle(),
				"enter.new.name");
		String newName = JOptionPane.showInputDialog(getDialog(), name);
		if (newName != null && newName.length() != 0)
		{
			if (containsTemplate(newName))
			{
				JOptionPane.showMessageDialog(getDialog(), Messages.getString(
						AbstractApplication.GetResourceBundle(),
						"template.already.exists"));
				renameTemplate();
				return true;
			}
			templateName = newName;
			currentTemplate.setName(newName);
			((UITemplate) templateComboBox.getSelectedItem()).SetName(newName);
			// The combo entry object was renamed in place, so a repaint is enough to show the new
			// text.
			templateComboBox.repaint();
			return true;
		}
		return false;
	}

	/**
	 * Null becomes an empty field, so callers can pass template values that were never set.
	 */
	public static void setTextOrEmpty(String text, JTextComponent comp)
	{
		if (text != null)
			comp.setText(text);
		else
			comp.setText("");
	}

	/**
	 * Called with false while the HTML header is in use. That disables the normal header fields
	 * and enables the HTML area and the button that generates HTML from the normal header. The
	 * logo browse button is re-enabled only if the logo checkbox is also selected.
	 */
	private void setFieldsEnabled(boolean enable)
	{
		companyAddressField.setEnabled(enable);
		companyNameField.setEnabled(enable);
		companyWebField.setEnabled(enable);
		clientNameField.setEnabled(enable);
		clientWebField.setEnabled(enable);
		companyLogoBrowseButton.setEnabled(enable && headerLogoCheckBox.isSelected());
		headerLogoCheckBox.setEnabled(enable);
		htmlHeaderArea.setEnabled(!enable);
		getNormalHeaderButton.setEnabled(!enable);
	}

	/**
	 * Fills the field with the path when it loads as an image, or when ColorUtil accepts the file
	 * name as an image file. Any other file clears the field, logs a warning and still returns
	 * true. Null or empty input clears the field and returns false, and so does any exception
	 * while loading, which is logged.
	 */
	private boolean setLogoField(String fileName, JTextField loc)
	{
		if (fileName == null)
		{
			loc.setText("");
			return false;
		}
		if (fileName.length() == 0)
		{
			loc.setText("");
			return false;
		}
		File file = new File(fileName);
		boolean result = true;
		try
		{
			URL fileUrl = FileUtil.toUrl(file);
			ImageIcon icon = new ImageIcon(fileUrl);
			// ImageIcon reports a width and height above zero only when the image data was
			// actually decoded; the name check is the fallback for files it cannot decode.
			if (icon.getIconHeight() > 0 && icon.getIconWidth() > 0)
				loc.setText(file.getPath());
			else if (ColorUtil.isImageFile(fileName))
				loc.setText(fileName);
			else
			{
				AbstractApplication.log(Level.WARNING, Messages.getString(AbstractApplication
						.GetResourceBundle(), "logo.notimg"));
				loc.setText("");
			}
		} catch (Exception ex)
		{
			AbstractApplication.log(Level.INFO, Messages.format(AbstractApplication
					.GetResourceBundle(), "header.footer.logo", fileName), ex);
			result = false;
		}
		return result;
	}

	/**
	 * The URL field is editable only when the section is enabled and the use-web box is checked,
	 * so unchecking the logo locks the URL even if use-web stays checked.
	 */
	private void setClientLogoEnabled(boolean enable)
	{
		clientUseWebCheckBox.setEnabled(enable);
		clientCrUrlField.setEditable(enable && clientUseWebCheckBox.isSelected());
	}

	/**
	 * Same rule as setClientLogoEnabled, applied to the company logo.
	 */
	private void setHeaderWebLogoEnabled(boolean enable)
	{
		headerUseLogoWebCheckBox.setEnabled(enable);
		headerCrUrlField.setEditable(enable && headerUseLogoWebCheckBox.isSelected());
	}

	private void openAssignDialog()
	{
		// Created on first use with the current template and project, then reused. It is handed
		// currentTemplate on every call because applyTemplate may have replaced that object since
		// the last call.
		if (assignDialog == null)
		{
			assignDialog = new AssignHeaderFooterTemplateDialog(getDialog(), currentTemplate, project);
			assignDialog.setTemplate(currentTemplate);
		} else
			assignDialog.setTemplate(currentTemplate);
		assignDialog.show();
	}

	/**
	 * Writes preview.html under the application folder's temp directory, creating that directory
	 * if needed. The file holds a UTF-8 page with the header, ten line breaks and the footer,
	 * built from the current field values including unsaved edits. It is then opened in the
	 * browser. Write failures are logged, not shown, and opening the file is still attempted.
	 */
	private void showPreview()
	{
		PrintWriter writer = null;

		String baseFolder = AbstractApplication.GetApplicationFolder();
		File tmp = new File(baseFolder + File.separator + "temp");
		if (!tmp.exists() || !tmp.isDirectory())
			tmp.mkdirs();

		String fileName = tmp.getPath() + File.separator + "preview.html";

		try
		{
			writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(fileName), "utf-8")));
			writer
					.println("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\"><title>"
							+ ColorUtil.TITLE + "</title>");
			writer.println("<STYLE TYPE=\"text/css\">" + ColorUtil.NEW_LINE + "<!--");
			writer
					.println(".style-header { font-family:'Arial'; font-size:10pt; color:black; vertical-align:bottom; border-bottom: 1px solid #666666;} ");
			writer.println(".style-footer { font-family:'Arial'; font-size:10pt; color:black; vertical-align:bottom;} ");
			writer.println(".style-headerfooterlink {text-decoration:none;}");
			writer.println("-->" + ColorUtil.NEW_LINE + "</STYLE>" + ColorUtil.NEW_LINE
					+ "</head><body>");

			// An unchecked logo is blanked so the preview matches what the template would print.
			String logo = headerLogoField.getText();
			if (!headerLogoCheckBox.isSelected())
				logo = "";

			HeaderFooterTemplate template = new HeaderFooterTemplate(templateName,
					companyNameField.getText(), companyAddressField.getText(),
					companyWebField.getText(), logo, clientNameField.getText(),
					clientWebField.getText(), footerTextArea.getText(),
					addCompanyWebCheckBox.isSelected(), headerLogoCheckBox
							.isSelected(), headerCrUrlField.getText(), clientLogoField
							.getText(), clientLogoCheckBox.isSelected(), clientCrUrlField
							.getText());

			template.setUseHtmlHeader(useHtmlHeaderCheckBox.isSelected());
			template.setHtmlHeader(htmlHeaderArea.getText());
			// The header web URL counts only when its checkbox is also enabled, which happens only
			// while the company logo is checked; the client flag uses the selection alone.
			template.setUseCompanyLogoUrl(headerUseLogoWebCheckBox.isSelected()
					&& headerUseLogoWebCheckBox.isEnabled());
			template.setCompanyLogoUrl(headerCrUrlField.getText());

			template.setUseClientLogoUrl(clientUseWebCheckBox.isSelected());
			writer.print(ColorUtil.createHeaderHtml(template, baseFolder + File.separator + "temp"
					+ File.separator + "temp", false));
			for (int i = 0; i < 10; i++)
				writer.println("<br>");
			writer.print(ColorUtil.createFooterHtml(template));
			writer.print("</body></html>");
		} catch (Exception ex)
		{
			AbstractApplication.log(Level.SEVERE, Messages.format(AbstractApplication
					.GetResourceBundle(), "header.footer.preview", fileName), ex);
		} finally
		{
			// Closing in finally releases the file even when HTML generation throws halfway.
			if (writer != null)
				writer.close();
		}

		try
		{
			// On macOS and Linux the file is opened as a file URL, and elsewhere by path.
			if (DisplayUtil.isMac() || DisplayUtil.isLinux())
			{
				String path = FileUtil.toUrl(new File(fileName)).toString();
				AbstractApplication.GetBrowserOpener().openUrl(path);
			} else
			{
				AbstractApplication.GetBrowserOpener().openFile(fileName, false);
			}
		} catch (Exception ex)
		{
			AbstractApplication.log(Level.SEVERE, Messages.format(AbstractApplication
					.GetResourceBundle(), "header.footer.preview.open", fileName), ex);
		}
	}

	/**
	 * The path panel is always built so its fields exist for refreshTemplates and saveTemplate; it
	 * is added as a tab only when customizing is enabled.
	 */
	@Override
	protected JTabbedPane createTabbedPane()
	{
		JTabbedPane tabbedPane = new JTabbedPane();
		String headerString = Messages.getString(AbstractApplication.GetResourceBundle(),
				"header");
		tabbedPane.addTab(headerString, createHeaderPanel());

		String footerString = Messages.getString(AbstractApplication.GetResourceBundle(),
				"footer");
		tabbedPane.addTab(footerString, createFooterPanel());
		JPanel templatePathPanel = createTemplatePathPanel();
		if (customizeEnabled)
		{
			String pathString = Messages.getString(AbstractApplication.GetResourceBundle(),
					"customize");
			tabbedPane.addTab(pathString, templatePathPanel);
		}
		return tabbedPane;
	}

	/**
	 * Lays out a three-column grid with the label, the path field and the browse button for the
	 * header in row 0 and for the footer in row 1. Components are added first and placed
	 * afterwards with addLayoutComponent. GridBagLayout copies each constraints object, so c can
	 * be changed between calls. The weight and fill are set last so that only the path fields
	 * stretch.
	 */
	public JPanel createTemplatePathPanel()
	{
		GridBagLayout layout = new GridBagLayout();
		JPanel panel = new JPanel(layout);

		panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

		JLabel headerLabel = new JLabel(Messages.getString(AbstractApplication
				.GetResourceBundle(), "header"));
		JLabel footerLabel = new JLabel(Messages.getString(AbstractApplication
				.GetResourceBundle(), "footer"));

		headerTemplatePathField = new JTextField(30);
		headerTemplatePathField.setEditable(false);
		footerTemplatePathField = new JTextField(30);
		footerTemplatePathField.setEditable(false);

		String browseText = Messages.getString(AbstractApplication.GetResourceBundle(),
				"pref.tab.reportdirbrowse");

		JButton headerBrowseButton = new JButton(browseText);
		JButton footerBrowseButton = new JButton(browseText);

		panel.add(headerLabel);
		panel.add(footerLabel);

		panel.add(headerTemplatePathField);
		panel.add(footerTemplatePathField);

		panel.add(headerBrowseButton);
		panel.add(footerBrowseButton);

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(4, 4, 4, 4);
		layout.addLayoutComponent(headerLabel, c);

		c.gridx = 0;
		c.gridy = 1;
		layout.addLayoutComponent(footerLabel, c);

		c.gridx = 2;
		c.gridy = 0;
		layout.addLayoutComponent(headerBrowseButton, c);

		c.gridx = 2;
		c.gridy = 1;
		layout.addLayoutComponent(footerBrowseButton, c);

		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		layout.addLayoutComponent(headerTemplatePathField, c);

		c.gridx = 1;
		c.gridy = 1;
		layout.addLayoutComponent(footerTemplatePathField, c);

		headerBrowseButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The chooser starts at the currently chosen path and offers XSL and XSLT filters;
				// the field changes only when the user approves a selection.
				JFileChooser fileChooser = new JFileChooser(headerTemplatePathField
						.getText());
				fileChooser.addChoosableFileFilter(new ExtensionFileFilter("XSL "
						+ Messages.getString(AbstractApplication.GetResourceBundle(), "files"),
						".xsl"));
				fileChooser.addChoosableFileFilter(new ExtensionFileFilter("XSLT "
						+ Messages.getString(AbstractApplication.GetResourceBundle(), "files"),
						".xslt"));
				fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

				int option = fileChooser.showOpenDialog(getDialog());
				fileChooser.setFileHidingEnabled(true);

				File selection = fileChooser.getSelectedFile();
				if (option == JFileChooser.APPROVE_OPTION && selection != null)
					headerTemplatePathField.setText(selection.getPath());
			}
		});

		footerBrowseButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				JFileChooser fileChooser = new JFileChooser(footerTemplatePathField
						.getText());

				fileChooser.addChoosableFileFilter(new ExtensionFileFilter("XSL "
						+ Messages.getString(AbstractApplication.GetResourceBundle(), "files"),
						".xsl"));
				fileChooser.addChoosableFileFilter(new ExtensionFileFilter("XSLT "
						+ Messages.getString(AbstractApplication.GetResourceBundle(), "files"),
						".xslt"));
				fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

				int option = fileChooser.showOpenDialog(AbstractUserInterface.getMainFrame());
				fileChooser.setFileHidingEnabled(true);

				File selection = fileChooser.getSelectedFile();
				if (option == JFileChooser.APPROVE_OPTION && selection != null)
					footerTemplatePathField.setText(selection.getPath());
			}
		});

		return panel;
	}

	/**
	 * The footer text area spans both columns and takes all spare space. Row 1 holds the
	 * add-company-web checkbox on the left and the default-text button on the right.
	 */
	public JPanel createFooterPanel()
	{
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		GridBagConstraints c = new GridBagConstraints();

		footerTextArea = new JTextArea();
		JScrollPane scroller = new JScrollPane(footerTextArea);
		c.gridy = 0;
		c.gridx = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.fill = GridBagConstraints.BOTH;
		panel.add(scroller, c);

		addCompanyWebCheckBox = new JCheckBox(Messages.getString(AbstractApplication
				.GetResourceBundle(), "add.company.web.address"));
		c.gridy = GridBagConstraints.RELATIVE;
		c.gridheight = 1;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		panel.add(addCompanyWebCheckBox, c);

		JButton resetButton = new JButton(Messages.getString(AbstractApplication
				.GetResourceBundle(), "default.footer.text"));
		c.gridx = 1;
		c.gridy = 1;
		c.gridheight = 1;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		panel.add(resetButton, c);
		resetButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				StringBuffer sb = new StringBuffer();

				sb.append(Messages.getString(AbstractApplication.GetResourceBundle(),
						"copyright")
						+ " " + ColorUtil.getCopyrightSymbol());
				Calendar now = Calendar.getInstance();
				sb.append(" " + now.get(Calendar.YEAR));
				sb.append(" " + companyNameField.getText());
				footerTextArea.setText(sb.toString());
			}
		});

		return panel;
	}

	/**
	 * Nests a second tab pane: the normal tab stacks the company and client panels, and the HTML
	 * tab holds the raw-header editor.
	 */
	private JPanel createHeaderPanel()
	{
		JTabbedPane headerPane = new JTabbedPane();

		JPanel normalPanel = new JPanel(new GridBagLayout());
		normalPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

		GridBagConstraints c = new GridBagConstraints();

		c.gridy = 0;
		c.gridx = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.fill = GridBagConstraints.BOTH;
		normalPanel.add(createCompanyInfoPanel(), c);

		c.gridy = GridBagConstraints.RELATIVE;
		normalPanel.add(createClientInfoPanel(), c);
		headerPane.addTab(Messages.getString(AbstractApplication.GetResourceBundle(),
				"header.normal"), normalPanel);
		headerPane.addTab(Messages.getString(AbstractApplication.GetResourceBundle(),
				"header.html"), createHtmlHeaderPanel());

		JPanel headerPanel = new JPanel(new BorderLayout());
		headerPanel.add(headerPane, BorderLayout.CENTER);
		return headerPanel;
	}

	/**
	 * Column 0 holds the name, address and web labels and the logo checkbox in rows 0 to 3. The
	 * text fields span columns 1 and 2, except the logo path, which takes only column 1 so the
	 * browse button fits at column 2, row 3. Row 4 holds the use-web checkbox, and row 5 a
	 * subpanel with the URL label and field.
	 */
	private JPanel createCompanyInfoPanel()
	{
		JPanel companyPanel = new JPanel(new GridBagLayout());
		companyPanel.setBorder(new TitledBorder(AbstractApplication
				.GetResourceBundle().getString("company.info")));
		GridBagConstraints c = new GridBagConstraints();
		JLabel companyNameLabel = new JLabel(AbstractApplication.GetResourceBundle()
				.getString("name"));
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 0;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(4, 0, 4, 4);
		companyPanel.add(companyNameLabel, c);
		JLabel companyAddressLabel = new JLabel(AbstractApplication
				.GetResourceBundle().getString("address"));
		c.gridy = GridBagConstraints.RELATIVE;
		companyPanel.add(companyAddressLabel, c);

		JLabel companyWebLabel = new JLabel(AbstractApplication.GetResourceBundle()
				.getString("web.address"));
		companyPanel.add(companyWebLabel, c);
		headerLogoCheckBox = new JCheckBox(AbstractApplication.GetResourceBundle()
				.getString("logo"));
		companyPanel.add(headerLogoCheckBox, c);
		GridBagConstraints c1 = new GridBagConstraints();
		companyNameField = new JTextField(TEXT_FIELD_COLUMNS);
		c1.gridx = 1;
		c1.gridy = 0;
		c1.gridwidth = 1;
		c1.weightx = 1;
		c1.weighty = 0;
		c1.fill = GridBagConstraints.HORIZONTAL;
		c1.gridwidth = 2;
		companyPanel.add(companyNameField, c1);
		companyAddressField = new JTextField(TEXT_FIELD_COLUMNS);
		// RELATIVE places each following component in the row below the previous one, in the same
		// column.
		c1.gridy = GridBagConstraints.RELATIVE;
		companyPanel.add(companyAddressField, c1);
		companyWebField = new JTextField(TEXT_FIELD_COLUMNS);
		companyPanel.add(companyWebField, c1);
		headerLogoField = new JTextField(TEXT_FIELD_COLUMNS);
		headerLogoField.setEditable(false);
		c1.gridwidth = 1;
		companyPanel.add(headerLogoField, c1);
		companyLogoBrowseButton = new JButton(AbstractApplication.GetResourceBundle()
				.getString("pref.tab.reportdirbrowse"));
		c1.gridx = 2;
		c1.gridy = 3;
		c1.weightx = 0;
		c1.fill = GridBagConstraints.NONE;
		c1.anchor = GridBagConstraints.EAST;
		companyPanel.add(companyLogoBrowseButton, c1);
		companyLogoBrowseButton.addActionListener(new BrowseLogoAction());

		headerLogoCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				boolean checked = headerLogoCheckBox.isSelected();
				headerLogoField.setEnabled(checked);
				companyLogoBrowseButton.setEnabled(checked);
				setHeaderWebLogoEnabled(checked);
			}
		});

		c1.gridx = 1;
		c1.gridy = 4;
		c1.weightx = 1;
		c1.weighty = 0;
		c1.gridwidth = 1;
		c1.anchor = GridBagConstraints.WEST;
		c1.fill = GridBagConstraints.HORIZONTAL;
		headerUseLogoWebCheckBox = new JCheckBox(Messages.getString(AbstractApplication
				.GetResourceBundle(), "use.logo.web"));
		headerUseLogoWebCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				boolean checked = headerUseLogoWebCheckBox.isSelected();
				headerCrUrlField.setEditable(checked);
			}
		});
		companyPanel.add(headerUseLogoWebCheckBox, c1);
		JPanel subpanel = new JPanel(new GridBagLayout());
		c1.gridx = 1;
		c1.gridy = 5;
		c1.gridwidth = GridBagConstraints.REMAINDER;
		c1.weightx = 1;
		c1.fill = GridBagConstraints.HORIZONTAL;
		companyPanel.add(subpanel, c1);
		headerCrUrlLabel = new JLabel(Messages.getString(AbstractApplication
				.GetResourceBundle(), "cr.url"));
		GridBagConstraints c2 = new GridBagConstraints();
		c2.gridx = 0;
		c2.gridy = 0;
		c2.insets = new Insets(4, 4, 4, 4);
		subpanel.add(headerCrUrlLabel, c2);
		headerCrUrlField = new JTextField(TEXT_FIELD_COLUMNS);
		c2.gridx = 1;
		c2.weightx = 1;
		c2.fill = GridBagConstraints.HORIZONTAL;
		subpanel.add(headerCrUrlField, c2);
		return companyPanel;
	}

	/**
	 * The generate button fills the area from currentTemplate, meaning the values from the last
	 * load or save, not unsaved field edits.
	 */
	private JPanel createHtmlHeaderPanel()
	{
		getNormalHeaderButton = new JButton(Messages.getString(AbstractApplication
				.GetResourceBundle(), "header.getnormal"));
		getNormalHeaderButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				htmlHeaderArea.setText(ColorUtil.createNormalHeaderHtml(currentTemplate));
			}
		});
		htmlHeaderArea = new JTextArea();
		useHtmlHeaderCheckBox = new JCheckBox(Messages.getString(AbstractApplication
				.GetResourceBundle(), "use.html.header"));
		// Toggling the checkbox switches between the HTML area and the normal fields in one step,
		// the same way refreshTemplates does on load.
		useHtmlHeaderCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				htmlHeaderArea.setEditable(useHtmlHeaderCheckBox.isSelected());
				setFieldsEnabled(!useHtmlHeaderCheckBox.isSelected());
			}
		});

		JPanel panel = new JPanel(new BorderLayout());
		JPanel upperPanel = new JPanel(new BorderLayout());
		upperPanel.add(useHtmlHeaderCheckBox, BorderLayout.WEST);
		upperPanel.add(getNormalHeaderButton, BorderLayout.EAST);
		panel.add(upperPanel, BorderLayout.NORTH);
		panel.add(new JScrollPane(htmlHeaderArea), BorderLayout.CENTER);
		return panel;
	}

	/**
	 * Opens the chooser at the field's current path. Only an approved, non-directory selection is
	 * passed to setLogoField, which validates it and fills the field.
	 */
	private void browseLogo(JTextField field)
	{
		JFileChooser fileChooser = new JFileChooser(field.getText());
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		int option = fileChooser.showOpenDialog(getDialog());
		fileChooser.setFileHidingEnabled(true);
		File selection = fileChooser.getSelectedFile();
		if (option == JFileChooser.APPROVE_OPTION && selection != null && !selection.isDirectory())
		{
			setLogoField(selection.getPath(), field);
		}
	}

	/**
	 * Binds the company browse button to the header logo field.
	 */
	class BrowseLogoAction extends AbstractAction
	{

		public void actionPerformed(ActionEvent e)
		{
			browseLogo(headerLogoField);
		}
	}

	/**
	 * Binds the client browse button to the client logo field.
	 */
	class BrowseClientLogoAction extends AbstractAction
	{

		public void actionPerformed(ActionEvent e)
		{
			browseLogo(clientLogoField);
		}
	}

	/**
	 * Rows are counted with gridy++: name in row 0 and web address in row 1, then the logo
	 * checkbox, logo path and browse button in row 2. The use-web checkbox goes in row 3 and the
	 * URL subpanel in row 4. The web label reaches row 1 through RELATIVE.
	 */
	private JPanel createClientInfoPanel()
	{
		JPanel clientPanel = new JPanel(new GridBagLayout());
		clientPanel.setBorder(new TitledBorder(AbstractApplication
				.GetResourceBundle().getString("client.info")));
		GridBagConstraints constraints = new GridBagConstraints();
		JLabel clientNameLabel = new JLabel(AbstractApplication.GetResourceBundle()
				.getString("name"));
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 0;
		constraints.weighty = 0;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new Insets(4, 0, 4, 4);
		clientPanel.add(clientNameLabel, constraints);
		JLabel clientWebLabel = new JLabel(AbstractApplication.GetResourceBundle()
				.getString("web.address"));
		constraints.gridy = GridBagConstraints.RELATIVE;
		clientPanel.add(clientWebLabel, constraints);
		clientNameField = new JTextField(TEXT_FIELD_COLUMNS);
		constraints.gridx = 1;
		constraints.gridy = 0;
		constraints.gridwidth = 1;
		constraints.weightx = 1;
		constraints.weighty = 0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		clientPanel.add(clientNameField, constraints);
		clientWebField = new JTextField(TEXT_FIELD_COLUMNS);
		constraints.gridy++;
		clientPanel.add(clientWebField, constraints);
		constraints.gridx = 0;
		constraints.gridy++;
		clientLogoCheckBox = new JCheckBox(AbstractApplication.GetResourceBundle()
				.getString("logo"));

		clientPanel.add(clientLogoCheckBox, constraints);
		clientLogoField = new JTextField(TEXT_FIELD_COLUMNS);
		clientLogoField.setEditable(false);
		constraints.gridwidth = 1;
		constraints.gridx++;
		clientPanel.add(clientLogoField, constraints);
		clientBrowseButton = new JButton(AbstractApplication.GetResourceBundle()
				.getString("pref.tab.reportdirbrowse"));
		constraints.gridx++;
		constraints.weightx = 0;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.EAST;
		clientPanel.add(clientBrowseButton, constraints);
		clientBrowseButton.addActionListener(new BrowseClientLogoAction());
		clientLogoCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				boolean checked = clientLogoCheckBox.isSelected();
				clientLogoField.setEnabled(checked);
				clientBrowseButton.setEnabled(checked);
				setClientLogoEnabled(checked);
			}
		});

		constraints.gridx = 1;
		constraints.gridy++;
		constraints.weightx = 1;
		constraints.weighty = 0;
		constraints.gridwidth = 1;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		clientUseWebCheckBox = new JCheckBox(Messages.getString(AbstractApplication
				.GetResourceBundle(), "use.client.logo.web"));

		clientUseWebCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				boolean checked = clientUseWebCheckBox.isSelected();
				clientCrUrlField.setEditable(checked);
			}
		});
		clientPanel.add(clientUseWebCheckBox, constraints);

		JPanel subpanel = new JPanel(new GridBagLayout());
		constraints.gridx = 1;
		constraints.gridy++;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.weightx = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		clientPanel.add(subpanel, constraints);
		clientCrUrlLabel = new JLabel(Messages.getString(AbstractApplication
				.GetResourceBundle(), "cr.url"));
		GridBagConstraints c3 = new GridBagConstraints();
		c3.gridx = 0;
		c3.gridy = 0;
		c3.insets = new Insets(0, 4, 0, 4);
		subpanel.add(clientCrUrlLabel, c3);
		clientCrUrlField = new JTextField(TEXT_FIELD_COLUMNS);
		c3.gridx = 1;
		c3.weightx = 1;
		c3.fill = GridBagConstraints.HORIZONTAL;
		subpanel.add(clientCrUrlField, c3);
		return clientPanel;
	}

	@Override
	protected String getTitle()
	{
		return Messages.getString(AbstractApplication.GetResourceBundle(),
				"manage.header.footer");
	}

	/**
	 * Supplies no extra panel for this template type.
	 */
	@Override
	public JPanel createTemplateExtraPanel()
	{
		return null;
	}
}
