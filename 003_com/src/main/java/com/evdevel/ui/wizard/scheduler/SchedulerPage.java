/*
 * Base for scheduler wizard steps, keeping the shared wizard in settings.
 */
package com.evdevel.ui.wizard.scheduler;

import com.evdevel.ui.wizard.WizardStep;

public abstract class SchedulerPage implements WizardStep
{
	protected SchedulerWizard settings;

	public SchedulerPage(SchedulerWizard settings)
	{
		this.settings = settings;
	}
}
