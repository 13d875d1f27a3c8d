/*
 * A window that hosts one ComposeEmail panel, 600x500, centered on the main frame and using its
 * icon. The frame passes itself to the panel, which hides it after a successful send; the setters
 * and the account check forward to that panel.
 */
package com.evdevel.emailclient;

import com.evdevel.project.Project2;
import com.evdevel.ui.AbstractUserInterface;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Displays e-mail composing frame
 * 
 * @see ComposeEmail
 */
public class EmailComposeDialog extends JFrame
{	
	public EmailComposeDialog(String iTitle, Project2 iProject)
	{
		// Passing this frame lets the panel hide it when sending succeeds.
		mEmailPanel = new ComposeEmail(iProject, this);
		
		setTitle(iTitle);
		
		JPanel contentPanel = (JPanel)getContentPane();
		contentPanel.setLayout(new BorderLayout());
		contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		contentPanel.add(mEmailPanel, BorderLayout.CENTER);
		
		setSize(600, 500);
		setLocationRelativeTo(AbstractUserInterface.getMainFrame());
		setIconImage(AbstractUserInterface.getMainFrame().getIconImage());
	}
	public void SetSubject(String iSubject)
	{
		mEmailPanel.SetSubject(iSubject);
	}
	
	public void SetMessage(String iMessage)
	{
		mEmailPanel.SetMessage(iMessage);
	}
	
	public void SetTo(String iDestination)
	{
		mEmailPanel.SetTo(iDestination);
	}
	
	public boolean HasAnyEmailConfigured()
	{
		return mEmailPanel.HasAnyEmailsConfigured();
	}

	private ComposeEmail mEmailPanel;
}
