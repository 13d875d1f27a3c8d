package com.evdevel.ui.wizard;

import com.evdevel.ui.contexthelp.LinkList;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * A wizard step
 */
public interface WizardStep
{
	/**
	 * Result codes for a step; 0 means cancel, 1 ok and 2 next.
	 */
	public final static int	RESULT_CANCEL	= 0;
	public final static int	RESULT_OK		= 1;
	public final static int	RESULT_NEXT		= 2;

	/**
	 * Return true if this step is completed and the wizard can proceed.
	 * 
	 * @return Is Step Completed
	 */
	public boolean isCompleted();

	/**
	 * Return data associated with this step.
	 * 
	 * @return The Data
	 */
	public Object getMessage();

	/**
	 * Return the id of the page of this step
	 * 
	 * @return PageId
	 */
	public int getMessageType();

	/**
	 * Return the name of the step (the title of the message shown while it is not completed)
	 * 
	 * @return The Name
	 */
	public String getMessageTitle();

	/**
	 * Return the result of the visibility condition
	 */
	public boolean isVisible();

	/**
	 * Method is called when wizard activates this step
	 */
	public void onActivate();

	/**
	 * The panel of this step
	 * 
	 * @return The Panel
	 */
	public JPanel getPanel();

	/**
	 * Title
	 * 
	 * @return The Title
	 */
	public String getTitle();

	/**
	 * Description
	 * 
	 * @return The Description
	 */
	public String getDescription();

	/**
	 * Text to be displayed as short help for the current page
	 */
	public String getHelpText();

	/**
	 * Return true if the step is last to be shown.
	 * 
	 * @return Is Last Page
	 */
	public boolean isLastPage();

	/**
	 * Sets whether this step is active
	 */
	public void setActive(boolean active);

	/**
	 * This method returns a LinkList object which will be used to build the UI
	 * 
	 * @return The contextHelp
	 */
	public LinkList getHelpContext();

	/**
	 * Returns the icon that is displayed along with the description
	 * 
	 * @return The icon
	 */
	public Icon getIcon();
}
