/*
 * Builds a small non-modal dialog, centred on its parent, that shows a wait image beside a message
 * taken from the resource bundle.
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

public class WaitDialog extends JDialog {
    WaitDialog(JFrame parent) {
        super (parent, Application.GetResourceBundle().getString("wait.title"));
        JPanel pan = new JPanel();
        GridBagLayout panlay = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        pan.setLayout(panlay);
        URL urlImage = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/wait24.png");
        ImageIcon imagew = new ImageIcon(urlImage);
        JLabel labw = new JLabel(imagew);
        labw.setText(Application.GetResourceBundle().getString("wait.text"));
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.VERTICAL;
        c.weightx = 0;
        c.weighty = 1;
        c.anchor = GridBagConstraints.NORTH;
        panlay.setConstraints(labw, c);
        pan.add(labw);
        // Fixes the panel at 300 by 50 pixels, so pack sizes the dialog around that box rather
        // than around the label.
        pan.setPreferredSize (new Dimension (300, 50));
        pan.setSize(300, 50);
        setContentPane(pan);
        pack();
        setLocationRelativeTo(parent);
    }
}
