/*
 * Wraps one ComposeEmail panel in a frame with a 5-pixel empty border, sizes it 600x500 and
 * centres it on the main frame, reusing the main frame's icon. The setters and
 * HasAnyEmailConfigured pass straight through to the panel.
 */
package com.evdevel.emailclient;

import com.evdevel.project.AbstractProject;
import com.evdevel.ui.AbstractUserInterface;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class EmailComposeDialog extends JFrame {
	private ComposeEmail mEmailPanel;	

	public EmailComposeDialog(String s, AbstractProject p)
	{
		// Passes this frame as the parent so the panel can hide it after a successful send.
		mEmailPanel  = new ComposeEmail(p, this);
		setTitle(s);
		JPanel contentPanel = (JPanel) getContentPane();
		contentPanel.setLayout(new BorderLayout());
		contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		contentPanel.add(mEmailPanel, BorderLayout.CENTER);
		setSize(600, 500);
		setLocationRelativeTo(AbstractUserInterface.getMainFrame());
		setIconImage(AbstractUserInterface.getMainFrame().getIconImage());
	}

    public void SetSubject(String s)
    {
    	mEmailPanel.SetSubject(s);
    }

    public void SetMessage(String s)
    {
		mEmailPanel.SetMessage(s);
    }

    public void SetTo(String s)
    {
		mEmailPanel.SetTo(s);
    }

    public boolean HasAnyEmailConfigured()
    {
        return mEmailPanel.HasAnyEmailsConfigured();
    }
}
