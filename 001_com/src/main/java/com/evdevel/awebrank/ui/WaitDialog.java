/*
 * Builds a non-modal dialog with a wait icon and a localized message, sized to a 300 by 50 content
 * area and centred on the calling frame. The constructor packs the dialog but does not show it, so
 * the caller must make it visible and later hide or dispose it.
 */
package com.evdevel.awebrank.ui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class WaitDialog extends JDialog {

    WaitDialog(ResourceBundle messages, JFrame callerWindow) {
        super(callerWindow, messages.getString("wait.title"));
        
        JPanel contentPane = new JPanel();
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        
        contentPane.setLayout(layout);
        
        // The icon is loaded through the system class loader, using a path from the classpath
        // root.
        URL imgURL = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/wait24.png");
        ImageIcon icon = new ImageIcon(imgURL);
        
        JLabel label = new JLabel(icon);
        label.setText(messages.getString("wait.text"));
        
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.fill = GridBagConstraints.VERTICAL;
        constraints.weightx = 0;
        constraints.weighty = 1;
        constraints.anchor = GridBagConstraints.NORTH;
        
        layout.setConstraints(label, constraints);
        
        contentPane.add(label);
        
        // pack uses this preferred size, so the content stays at 300 by 50 whatever the message
        // length.
        contentPane.setPreferredSize(new Dimension(300,50));
        contentPane.setSize(300,50);
        setContentPane(contentPane);
        pack();
        setLocationRelativeTo(callerWindow);
    }
}
