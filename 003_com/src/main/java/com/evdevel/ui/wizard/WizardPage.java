package com.evdevel.ui.wizard;

/**
 * <p>
 * This abstract class defines the base for one page of a StepByStepWizard.
 * </p>
 * 
 */
public abstract class WizardPage
{
	/**
	 * Left null until setWizard is called, so getWizard returns null before that.
	 */
	private StepByStepWizard wizard;

	private WizardStep[] steps;

	/**
	 * The steps array is kept as given; later changes to it by the caller show through getSteps.
	 */
	public WizardPage(WizardStep[] steps)
	{
		this.steps = steps;
	}

	/**
	 * Returns the array of steps that constitute this page
	 * 
	 * @return steps
	 */
	public WizardStep[] getSteps()
	{
		return steps;
	}

	/**
	 * Sets the array of wizard steps that constitute this page
	 */
	public void setSteps(WizardStep[] steps)
	{
		// Replaces the whole step set for this page; the array is stored as passed, not copied.
		this.steps = steps;
	}

	/**
	 * Gets the wizard this page belongs to.
	 * 
	 * @return instance of StepByStepWizard
	 */
	public StepByStepWizard getWizard()
	{
		return wizard;
	}

	/**
	 * Sets the wizard this page belongs to
	 */
	public void setWizard(StepByStepWizard wizard)
	{
		this.wizard = wizard;
	}

	/**
	 * Indicates whether the Back button is enabled or not on this page
	 */
	abstract public boolean isBackEnabled();

	/**
	 * Indicates whether the Finish button is enabled or not on this page
	 */
	abstract public boolean isFinishEnabled();

	/**
	 * The title of this page
	 */
	abstract public String getTitle();

	/**
	 * The description text of the page
	 */
	abstract public String getDescription();

	/**
	 * Indicates whether this page has Help button or not
	 */
	abstract public boolean isHelpEnabled();

	/**
	 * The help topic to be displayed for this page
	 */
	abstract public String getHelpTopic();

	/**
	 * The name of this page (identification name)
	 */
	abstract public String getName();

	/**
	 * The index of this page in the wizard
	 */
	abstract public int getPageIndex();

	/**
	 * The name of the next page to be displayed.
	 */
	abstract public String getNextPageName();

	/**
	 * The summary of this page
	 */
	abstract public String getSummary();

	/**
	 * The method can be overridden to do some specific action when the page is entered.
	 */
	public void onEntered()
	{
	}

	/**
	 * The method can be overridden to provide a help url for this page.
	 * 
	 * @return {@code null} by default
	 */
	public String getHelpUrl()
	{
		return null;
	}
}
