package com.evdevel.ui.contexthelp;

/**
 * Context help made of the topics of a page, added one at a time.
 */
public class HelpContext extends LinkList
{
	public HelpContext()
	{
		super();
	}

	/**
	 * Adds the topic through addLink, as the class comment says; the name "set" does not mean that
	 * earlier topics are replaced.
	 */
	public void setTopic(HelpEntry topic)
	{
		addLink(topic);
	}
}
