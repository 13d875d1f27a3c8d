/*
 * Displays a full-size report preview image in a dialog owned by the main frame, with the image in
 * a black-bordered label above a single OK button that hides the dialog. The constructor builds
 * and packs the layout, so the window size follows the icon's size, and Show only makes it
 * visible.
 */
package com.evdevel.ui.simplereportwizard;

import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.EscapeDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PreviewImage
    extends EscapeDialog
{
    public PreviewImage(ImageIcon icon, String title)
    {
        super(AbstractUserInterface.getMainFrame(), title, true);

        JPanel panel = new JPanel(new BorderLayout());
        JButton OK = new JButton(AbstractUserInterface.okLabel);
        OK.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                setVisible(false);
            }
        });

        JPanel okPanel = new JPanel(new FlowLayout());
        okPanel.add(OK);

        JLabel label = new JLabel(icon);
        label.setBorder(BorderFactory.createLineBorder(Color.BLACK));

        panel.add(okPanel, BorderLayout.SOUTH);
        panel.add(label, BorderLayout.NORTH);

        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        setContentPane(panel);

        // Packing before centring means setLocationRelativeTo works from the image-driven size
        // rather than an empty one.
        pack();
        setLocationRelativeTo(AbstractUserInterface.getMainFrame());
    }

    public void Show()
    {
        setVisible(true);
    }
}
