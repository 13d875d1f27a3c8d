package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.prefs.BasePrefsOption;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The appearance page of the preferences: how dates and charts are shown. The week's first day
 * is what JulianDay's week periods start on (AbstractApplication.IsMondayFirstDay); the legend
 * share is the part of a chart's height its legend may take (AbstractApplication
 * .GetChartLegendPercent, read by the charts' legend).
 */
public class AppearanceOptions extends BasePrefsOption {

	private JCheckBox mondayFirstBox;
	private JSpinner legendPercentSpinner;

	public AppearanceOptions() {
		// built on first display; LoadSets and SaveSets do nothing before then
		built = false;

		ImageIcon[] icons = new ImageIcon[4];
		URL normal = ClassLoader.getSystemResource("com/evdevel/ui/images/report-ps.png");
		icons[0] = new ImageIcon(normal);
		icons[1] = new ImageIcon(normal);
		icons[2] = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/report-ps-mouse-over.png"));
		icons[3] = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/report-ps-selected.png"));
		setStateIconArray(icons);
	}

	@Override
	protected void buildContent() {
		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
		gc.insets = new Insets(4, 4, 4, 4);
		gc.anchor = GridBagConstraints.WEST;
		gc.gridx = 0;
		gc.gridy = 0;
		gc.gridwidth = 2;

		mondayFirstBox = new JCheckBox(LocalizedStrings.getString(bundle, "appearance.monday.first"));
		p.add(mondayFirstBox, gc);

		gc.gridy++;
		gc.gridwidth = 1;
		p.add(new JLabel(LocalizedStrings.getString(bundle, "appearance.legend.percent")), gc);
		gc.gridx = 1;
		gc.weightx = 1;
		// SpinnerNumberModel rejects an initial value outside 10..90, so defaultLegendPercent must
		// lie in that range. The step is 5, but values typed or loaded need not be multiples of
		// it.
		legendPercentSpinner = new JSpinner(new SpinnerNumberModel(AbstractApplication.defaultLegendPercent, 10, 90, 5));
		p.add(legendPercentSpinner, gc);

		p.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(bundle, "pref.tab.appearance")));
		built = true;
		showPanel(p);
	}

	public void LoadSets() {
		if (!built) {
			return;
		}
		mondayFirstBox.setSelected(AbstractApplication.IsMondayFirstDay());
		int percent = AbstractApplication.GetChartLegendPercent();
		// a stored share outside the spinner's range shows as the nearest bound
		legendPercentSpinner.setValue(Integer.valueOf(Math.max(10, Math.min(90, percent))));
	}

	public boolean Validate() {
		return true;
	}

	public void SaveSets() {
		if (!built) {
			return;
		}
		AbstractApplication.SetModayFirstDay(mondayFirstBox.isSelected());
		// The model was built with int values, so the spinner's value is an Integer.
		AbstractApplication.GetApplicationStorage().setInt(AbstractApplication.ReportLegendPercentKey,
				((Integer) legendPercentSpinner.getValue()).intValue());
	}

	public String GetOptionName() {
		return LocalizedStrings.getString(bundle, "pref.tab.appearance");
	}

	public LinkList GetContextHelp() {
		return new LinkList();
	}

	public String GetHelpID() {
		return "prefappearance";
	}
}
