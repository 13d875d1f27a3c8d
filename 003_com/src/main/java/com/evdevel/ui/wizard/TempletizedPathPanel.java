/*
 * A Swing panel with a checkbox and a Setup button that edit either the disk or the FTP path
 * settings of a report template, chosen once by the useFTP flag at construction. Toggling the
 * checkbox writes the matching templetized flag on the template and enables or disables Setup.
 * Setup reads the current order and selection, or the template class defaults when there is no
 * template, and opens an item-ordering dialog whose result is written back. Disk changes notify
 * the optional destination panel, while FTP changes refresh the path tooltip shown on both
 * controls.
 */
package com.evdevel.ui.wizard;

import com.evdevel.AbstractApplication;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.ui.AbstractDestinationPanel;
import com.evdevel.ui.SelectItemsAndOrder;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Panel for setting and handling report path on disk / FTP
 */
public class TempletizedPathPanel extends JPanel
{
	/**
	 * Its selected state is what GetUseTemplatized reports; that value is not read back from the
	 * template.
	 */
	private JCheckBox mUseTempletizedCheck;
	private JButton mSetupTempletizedPathButton;
	/**
	 * Fixed at construction; every handler branches on it to pick the disk or FTP accessors of the
	 * template.
	 */
	private boolean mUseFTP;
	private AbstractReportTemplate mTemplate;
	private AbstractDestinationPanel mDestinationPanel;
	private ReportWizardBase mParent;

	public TempletizedPathPanel(ReportWizardBase parent,
								AbstractReportTemplate template,
								AbstractDestinationPanel destinationPanel)
	{
		// Delegates with useFTP false, so this constructor always builds the disk variant.
		this(parent, template, destinationPanel, false);
	}

	/**
	 * Creates a new TempletizedPathPanel for disk or FTP
	 * 
	 * @param destinationPanel
	 *            can be null
	 */
	public TempletizedPathPanel(ReportWizardBase parent,
								AbstractReportTemplate template,
								AbstractDestinationPanel destinationPanel,
								boolean useFTP)
	{
		mTemplate = template;
		mDestinationPanel = destinationPanel;
		mUseFTP = useFTP;
		mParent = parent;
		// BuildPanel must run after the fields are set, because in FTP mode it reads mTemplate to
		// build the initial tooltip.
		BuildPanel();
	}

	/**
	 * Sets the new report template
	 */
	public void SetTemplate(AbstractReportTemplate template)
	{
		// Only the reference changes; the checkbox, the button state and the FTP tooltip are not
		// refreshed here.
		mTemplate = template;
	}

	public AbstractReportTemplate GetReportTemplate()
	{
		return mTemplate;
	}

	private void BuildPanel()
	{
		setLayout(new BorderLayout());
		JPanel topPanel = new JPanel();
		topPanel.setBorder(BorderFactory.createEmptyBorder());
		ResourceBundle res = AbstractApplication.getResourceBundle();
		mUseTempletizedCheck = new JCheckBox(LocalizedStrings.getString(res, "customreport.savetempletized"));
		topPanel.add(mUseTempletizedCheck);

		mSetupTempletizedPathButton = new JButton(LocalizedStrings.getString(res, "setup"));
		topPanel.add(mSetupTempletizedPathButton);

		mUseTempletizedCheck.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				boolean useTemplatized = mUseTempletizedCheck.isSelected();

				// The checkbox writes to the disk flag or the FTP flag, never both, when there is a
				// template; only the disk case notifies the destination panel.
				if (!mUseFTP)
				{
					if (mTemplate != null)
						mTemplate.setSaveTempletized(useTemplatized);
					if (mDestinationPanel != null)
						mDestinationPanel.onReportPathChanged();
				}
				else if (mTemplate != null)
				{
					mTemplate.setCreateFtpTempletizedPath(useTemplatized);
				}
				// Setup is enabled exactly when the box is checked, whether or not a template
				// exists to receive the flag.
				mSetupTempletizedPathButton.setEnabled(useTemplatized);
			}
		});

		mSetupTempletizedPathButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				// Both start null and are replaced in every branch below, by the template's values
				// or the shared defaults, before the dialog opens.
				int[] pathOrder = null;
				boolean[] pathSelection = null;

				if (!mUseFTP)
				{
					if (mTemplate != null)
						pathOrder = mTemplate.getPathOrder();
					else
						pathOrder = AbstractReportTemplate.PATH_DEFAULT_ORDER;
					if (mTemplate != null)
						pathSelection = mTemplate.getPathSelection();
					else
						pathSelection = AbstractReportTemplate.PATH_DEFAULT_SELECTION;
				}
				else
				{
					if (mTemplate != null)
						pathOrder = mTemplate.getFtpPathOrder();
					else
						pathOrder = AbstractReportTemplate.PATH_DEFAULT_ORDER;
					if (mTemplate != null)
						pathSelection = mTemplate.getFtpPathSelection();
					else
						pathSelection = AbstractReportTemplate.PATH_DEFAULT_SELECTION;
				}

				ResourceBundle resources = AbstractApplication.getResourceBundle();
				// The cast requires the wizard's window to be a JDialog.
				JDialog parent = (JDialog) mParent.getWizard().getWindow();
				SelectItemsAndOrder dlg = new SelectItemsAndOrder(parent,
																  resources,
																  AbstractReportTemplate.PARAM_NAMES,
																  pathOrder,
																  pathSelection,
																  LocalizedStrings.getString(resources,
																						   "customize.path"),
																  AbstractReportTemplate.PATH_DEFAULT_ORDER);
				// A result of 0 from Show() is taken as acceptance; any other result, or no
				// template, leaves the template unchanged.
				if (dlg.Show() == 0 && mTemplate != null)
				{
					pathOrder = dlg.GetOrder();
					pathSelection = dlg.GetSelect();
					if (!mUseFTP)
					{
						mTemplate.setPathOrder(pathOrder);
						mTemplate.setPathSelection(pathSelection);
						if (mDestinationPanel != null)
							mDestinationPanel.onReportPathChanged();
					}
					else
					{
						mTemplate.setFtpPathOrder(pathOrder);
						mTemplate.setFtpPathSelection(pathSelection);
						// Shows the newly stored FTP path in the tooltip; the disk branch keeps no
						// tooltip to update.
						UpdateFtpTooltip();
					}
				}
			}
		});

		// Only FTP mode gets an initial tooltip, built from the template passed to the
		// constructor.
		if (mUseFTP)
			UpdateFtpTooltip();

		add(topPanel, BorderLayout.WEST);

		// A 16-pixel left inset and no padding on the other sides.
		setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 0));

	}

	public void SetEnabled(boolean isEnabled)
	{
		mUseTempletizedCheck.setEnabled(isEnabled);
		// Enabling the panel enables Setup only if the box is also checked, e.g. SetEnabled(true)
		// with an unchecked box leaves Setup disabled.
		mSetupTempletizedPathButton.setEnabled(isEnabled && mUseTempletizedCheck.isSelected());
	}

	public void SetUseTempletized(boolean useTempletized)
	{
		mUseTempletizedCheck.setSelected(useTempletized);
		// setSelected does not fire the checkbox's action listener, so the template flag is not
		// written here; only the button state is synced.
		mSetupTempletizedPathButton.setEnabled(mUseTempletizedCheck.isSelected());
	}

	public boolean GetUseTemplatized()
	{
		return mUseTempletizedCheck.isSelected();
	}

	private void UpdateFtpTooltip()
	{
		// The same string becomes the tooltip of both the button and the checkbox.
		String s = AbstractReportTemplate.buildPathWith(mTemplate,
														mTemplate.getFtpPathOrder(),
														mTemplate.getFtpPathSelection(),
														"/");
		mSetupTempletizedPathButton.setToolTipText(s);
		mUseTempletizedCheck.setToolTipText(s);
	}
}
