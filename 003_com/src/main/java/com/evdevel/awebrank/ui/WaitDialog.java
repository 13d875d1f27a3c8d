/*
 * Builds a small wait dialog holding one label with both the wait24 icon and the localized wait
 * text, centered over its owner.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.Application;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class WaitDialog extends JDialog{
	WaitDialog(JFrame owner)
	{
		// This JDialog constructor makes the dialog modeless.
		super(owner, Application.getResourceBundle().getString("wait.title"));

		JPanel panel = new JPanel();

		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		panel.setLayout(gridbag);
		URL bigImage = ClassLoader.getSystemResource("com/evdevel/ui/images/wait24.png");
		ImageIcon image = new ImageIcon(bigImage);
		JLabel label = new JLabel(image);


		label.setText(Application.getResourceBundle().getString("wait.text"));

		c.gridx = 0;
		c.gridy = 0;
		c.fill=GridBagConstraints.VERTICAL;
		c.weightx = 0.0;
		c.weighty = 1.0;
		c.anchor = GridBagConstraints.NORTH;
		gridbag.setConstraints(label, c);
		panel.add(label);

		panel.setPreferredSize(new Dimension(300, 50));

		panel.setSize(300, 50);
		setContentPane(panel);
		// pack sizes the dialog from the panel's 300 by 50 preferred size plus the window
		// decorations, replacing the earlier setSize.
		pack();
		setLocationRelativeTo(owner);
	}
}
