/*
 * Wizard page that shows one radio button per report type and passes the chosen type to the
 * wizard. createPanel calls initialize, which builds the buttons in typeOrder using the full or
 * subset choice arrays depending on the context's isTypeSubset flag. The buttons are then laid
 * out, and the one matching the context's report type is preselected. validatePage reads the
 * selected button back and writes its type into the context or through the wizard.
 */
package com.evdevel.awebrank.ui.reportmanager;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.reports.ReportContext;
import com.evdevel.awebrank.reports.ReportSettings;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.triggermanager.TriggerManagerWizard;
import com.evdevel.ui.contexthelp.ContextHelp;
import com.evdevel.ui.contexthelp.ContextHelp2;
import com.evdevel.ui.wizard.WizardHost;
import com.evdevel.ui.wizard.WizardPage;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Wizard page for selecting the type of the report.
 *
 */
public class SelectReportType implements WizardPage
{

	private WizardHost wizard;
	private int selectedType;
	private SelectRadioButton radioButtons[];
	private ButtonGroup buttonGroup;
	private JPanel panel;
	/**
	 * Report type of each button by position; it needs at least as many entries as the chosen
	 * choice array, because the button loop reads typeOrder[i] for each choice.
	 */
	private int typeOrder[];

	/**
	 * Creates a new instance of the wizard page with default values.
	 *
	 * @param wizard reference to the wizard object that hosts this {@link com.evdevel.ui.wizard.WizardPage WizardPage}
	 */
	public SelectReportType(WizardHost wizard)
	{
		buttonGroup = new ButtonGroup();
		this.wizard = wizard;
		selectedType = 0;
	}


	public Icon getIcon()
	{
		return null;
	}


	/**
	 * Sets the selected report type.
	 * @param reportType type of the report
	 */
	public void setSelectedType(int reportType)
	{
		selectedType = reportType;
	}


	public int getSelectedType()
	{
		return selectedType;
	}


	/**
	 * Takes the first selected button, and the type stays 0 if none is selected; it always returns
	 * true, so this page never blocks navigation.
	 */
	public boolean validatePage()
	{
		int reportType = 0;
		int i = 0;
		do
		{
			if (i >= radioButtons.length)
				break;
			SelectRadioButton srb = radioButtons[i];
			if (srb.isSelected())
			{
				reportType = srb.GetReportType();
				break;
			}
			i++;
		}
		while (true);
		// A TriggerManagerWizard gets the value set directly on its context; other wizards get it
		// through setReportType.
		if (wizard instanceof TriggerManagerWizard)
			wizard.getContext().setReportTypeValue(reportType);
		else
			wizard.setReportType(reportType);
		if (wizard.getContext().getReportType() == -1 &&
			wizard.getContext().getViewType() == 2)
		{
			((ReportContext) wizard.getContext()).setPrefillEnabled(true);
		}
		return true;
	}


	public Object getMessage()
	{
		return "";
	}


	public int getPriority()
	{
		return 0;
	}


	public String getHint()
	{
		return "";
	}


	public boolean isLastPage()
	{
		return false;
	}


	public void initialize()
	{
		int choices[] = null;
		String names[] = null;
		String descriptions[] = null;
		ReportContext context = (ReportContext)wizard.getContext();
		// A null context falls through to the full set of choices.
		if (context != null && context.isTypeSubset())
		{
			choices = ReportUtils.bi;
			// Labels come from positions 0, 2, 3 and 4 of the full arrays; since they are looked
			// up by a type's position in choices, these arrays must follow the subset choice
			// order.
			names = new String[] {
				ReportUtils.aK[0], ReportUtils.aK[2], ReportUtils.aK[3], ReportUtils.aK[4]
			};
			descriptions = new String[] {
				ReportUtils.al[0], ReportUtils.al[2], ReportUtils.al[3], ReportUtils.al[4]
			};
            typeOrder = new int[] {
				0, 4, 3, 2
			};
		}
		else
		{
			choices = ReportUtils.an;
			names = ReportUtils.aK;
			descriptions = ReportUtils.al;
			typeOrder = new int[] {
				0, 4,
				3, 1, 2,
				5
			};
		}
		radioButtons = new SelectRadioButton[choices.length];
		for (int i = 0; i < radioButtons.length; i++)
		{
			// When a type is missing from choices, indexOf returns 0 and the button gets the first
			// label and description.
			int index = indexOf(typeOrder[i], choices);
			radioButtons[i] = new SelectRadioButton(typeOrder[i], names[index], descriptions[index], buttonGroup);
		}

	}


	private int indexOf(int value, int haystack[])
	{
		if (haystack == null)
			return 0;
		for (int i = 0; i < haystack.length; i++)
			if (haystack[i] == value)
				return i;

		return 0;
	}

	public JPanel createPanel()
	{
		// The panel is cached, so initialize runs only on the first call and the buttons keep
		// their group and state across visits.
		if (panel != null)
			return panel;
		initialize();
		panel = new JPanel(new BorderLayout());
		panel.add(buildTypePanel(), BorderLayout.CENTER);
		panel.setBorder(BorderFactory.createEmptyBorder(4, 50, 4, 50));
		return panel;
	}


	private String wrapInHtml(String s)
	{
		StringBuffer buffer = new StringBuffer("<html>");
		buffer.append(s);
		buffer.append("</html>");
		return buffer.toString();
	}


	private JPanel buildTypePanel()
	{
		JPanel panelRoot = new JPanel(new BorderLayout());
		JPanel panel1 = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(0, 0, 0, 0);
		// Each type takes three grid rows: button, description indented 20 pixels, and a 1-pixel
		// strut; the third button therefore sits at row 6.
		for (int i = 0; i < radioButtons.length; i++)
		{
			panel1.add(radioButtons[i], gbc);
			gbc.gridy++;
			JLabel label = new JLabel(wrapInHtml(radioButtons[i].mDescription));
			// ReportSettings contexts get 10 extra pixels below each description.
			if (wizard.getContext() != null && wizard.getContext() instanceof ReportSettings)
			{
				label.setBorder(BorderFactory.createEmptyBorder(0, 20, 10, 0));
			}
			else
			{
				label.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
			}
			panel1.add(label, gbc);
			gbc.gridy++;
			panel1.add(Box.createVerticalStrut(1), gbc);
			gbc.gridy++;
		}

		// Glue with weightx 1 goes in the row after the last strut so the column takes the spare
		// width.
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel1.add(Box.createGlue(), gbc);
		
		ReportContext rt = (ReportContext)wizard.getContext();
		if (rt != null)
		{
			int type = rt.getReportType();
			// Selects the button whose type equals the context's report type, or the first button if
			// none matches.
			radioButtons[indexOfType(type)].setSelected(true);
		} else
		{
			radioButtons[0].setSelected(true);
		}
		panelRoot.add(panel1, BorderLayout.CENTER);

		return panelRoot;
	}

	/**
	 * Maps a report type to its button position and falls back to 0, including before initialize
	 * has set typeOrder.
	 */
	private int indexOfType(int type)
	{
		if (typeOrder == null)
			return 0;
		for (int i = 0; i < typeOrder.length; i++)
			if (typeOrder[i] == type)
				return i;

		return 0;
	}


	public String getSubtitle()
	{
		return "";
	}


	public String getDescription()
	{
		return Messages.get(Application.GetResourceBundle(), "select.rep.type.desc");
	}


	public String getPageId()
	{
		return "reporttype";
	}


	public boolean isNavigable()
	{
		return true;
	}


	public void onActiveChanged(boolean flag)
	{
		// not used
	}

	private ContextHelp2 contextHelp;
	
	/**
	 * Cached after the first call; it holds the general topic plus numbered topics 1 to 6.
	 */
	public ContextHelp2 getContextHelp()
	{
		if (contextHelp != null)
			return contextHelp;

		contextHelp = new ContextHelp2();
        contextHelp.add(ContextHelp.create("repwiz-type", null));
        for(int i=1; i< 7; i++)
            contextHelp.add(ContextHelp.create("repwiz-type"+i, null));
		return contextHelp;
	}

	private static class SelectRadioButton extends JRadioButton
	{

		private int mReportType;
		private String mDescription;


		/**
		 * The label is bold HTML. Joining the shared group here keeps a single type selected, and
		 * the button never takes keyboard focus.
		 */
		public SelectRadioButton(int reportType, String label, String description, ButtonGroup buttonGroup)
		{
			super("<html><b>" + label + "</b></html>");
			mReportType = reportType;
			setFocusable(false);
			buttonGroup.add(this);
			mDescription = description;
		}


		public int GetReportType()
		{
			return mReportType;
		}

	}

}
