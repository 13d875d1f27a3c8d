package com.evdevel.ui;

import com.evdevel.project.AbstractProject;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;

import java.util.Vector;

import javax.swing.JDialog;

/**
 * Date panel for backups whose combos use 0 for the project start and -1 for today.
 */
public class BackupDatePanel extends DatePanel {

	// renderer for the start and stop date combo boxes
	private DatePanel.DateComboBoxRenderer dateRenderer;

	/**
	 * Instantiates a backup date panel with the given project and parent dialog
	 * 
	 * @param project: the project
	 * @param parent: parent dialog
	 */
	public BackupDatePanel(AbstractProject project, JDialog parent) {
		super(project, parent);

		String beginText = LocalizedStrings.getString(messages, "backup.beginning");
		String todayText = LocalizedStrings.getString(messages, "backup.today");
		String customText = DEFAULT_CUSTOM_TEXT;
		dateRenderer = new DateComboBoxRenderer(beginText, todayText, customText);
	}

	/**
	 * Returns the start day; 0 means the project's first update day, -1 means today
	 */
	@Override
	public int getStartDay() {
		// 0 is replaced by the first update day and cached, so later calls return that day
		// directly.
		if (startDay == 0) {
			startDay = project.GetFirstUpdateDay();
		} else if (startDay == -1) {
			// -1 is not cached; today's Julian day is computed on every call, so it stays current
			// across midnight.
			return new JulianDay().GetJulianDay();
		}
		return startDay;
	}

	/**
	 * Returns the stop day; -1 means today
	 */
	@Override
	public int getStopDay() {
		if (stopDay == -1) {
			return new JulianDay().GetJulianDay();
		}
		return stopDay;
	}

	/**
	 * Sets the renderer of the start date combo box
	 */
	@Override
	protected void initStartRenderer() {
		startCombo.setRenderer(dateRenderer);
	}

	@Override
	protected void initStopRenderer() {
		stopCombo.setRenderer(dateRenderer);
	}

	@Override
	protected void initStartModel() {
		Vector startModel = new Vector();
		// The 0 sentinel comes first, then today's Julian day, captured when the model is built.
		startModel.add(0);
		startModel.add(new JulianDay().GetJulianDay());
		DatePanel.VectorComboModel model = new DatePanel.VectorComboModel(startModel);
		startCombo.setModel(model);
	}

	@Override
	protected void initStopModel() {
		Vector stopModel = new Vector();
		// The -1 "today" sentinel comes first, then today's date fixed at build time.
		stopModel.add(-1);
		stopModel.add(new JulianDay().GetJulianDay());
		DatePanel.VectorComboModel model = new DatePanel.VectorComboModel(stopModel);
		stopCombo.setModel(model);
	}

}
