/*
 * Builds a panel of four image buttons (up, to top, down and to bottom), each wired to one
 * abstract move method that a subclass applies to its own list. The constructor places the buttons
 * in the center of a BorderLayout panel that getPanel returns, and setButtonsEnabled switches all
 * four at once. On Windows each button is given a fixed 24 by 22 size.
 */
package com.evdevel.ui;

import com.evdevel.util.OsDetector;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Shows a set of arrow buttons that move elements of a list up, down, to the
 * top or to the bottom.
 * <p>
 * The class is not coupled with the list itself; the concrete movements are
 * delegated to the abstract methods implemented by subclasses.
 *
 */
public abstract class ListReorderPanel {

    /**
     * A default constructor that basically calls a <code>createButtons()</code>.
     */
    public ListReorderPanel() {
        super();
        // The panel field initializer has already run by this point, because field initializers
        // run before the rest of the constructor body, so panel is ready to receive the buttons.
        Component buttons = createButtons();
        panel.add(buttons, BorderLayout.CENTER);
    }

    /**
     * Returns the <code>Component</code> holding the arrow buttons.
     *
     * @return the <code>Component</code> content of the containing panel of
     *         this class.
     */
    public Component getPanel() {
        return this.panel;
    }

    /**
     * All four buttons share one enabled state; this class offers no way to switch a single
     * button.
     */
    public void setButtonsEnabled(boolean enabled) {
        bottomButton.setEnabled(enabled);
        downButton.setEnabled(enabled);
        topButton.setEnabled(enabled);
        upButton.setEnabled(enabled);
    }

    protected abstract void moveUp();

    protected abstract void moveTop();

    protected abstract void moveDown();

    protected abstract void moveBottom();

    private Component createButtons() {
        // Icons are looked up on the classpath through the system class loader, using these
        // resource paths.
        URL downArrowURL = ClassLoader.getSystemResource(
                "com/evdevel/ui/images/downarrow.png");
        ImageIcon downArrow = new ImageIcon(downArrowURL);
        URL upArrowURL = ClassLoader.getSystemResource(
                "com/evdevel/ui/images/uparrow.png");
        ImageIcon upArrow = new ImageIcon(upArrowURL);

        // Start with the up button
        this.upButton = new JButton(upArrow);

        // Now Move To Top Button
        URL moveTopArrowURL = ClassLoader.getSystemResource(
                "com/evdevel/ui/images/movetoparrow.png");
        ImageIcon moveTopArrow = new ImageIcon(moveTopArrowURL);
        this.topButton = new JButton(moveTopArrow);

        // Now Move To Bottom Button
        URL moveBottomArrowURL = ClassLoader.getSystemResource(
                "com/evdevel/ui/images/movebottomarrow.png");
        ImageIcon moveBottomArrow = new ImageIcon(moveBottomArrowURL);
        this.bottomButton = new JButton(moveBottomArrow);

        // Set up the action handlers

        this.upButton.setIconTextGap(0);        
        // Each listener only forwards the click to the matching abstract move method, so the
        // subclass decides what moving means.
        this.topButton.addActionListener(new TopAction());
        this.bottomButton.addActionListener(new BottomAction());

        // A one-row grid holds two smaller grids: one for up and down, the other for top and
        // bottom.
        JPanel toolBar = new JPanel(new GridLayout(1, 3, 8, 0));
        this.downButton = new JButton(downArrow);
        this.downButton.setIconTextGap(0);

        JPanel centerPanel = new JPanel(new GridLayout(1, 2, 2, 0));
        JPanel toolBar2 = new JPanel(new GridLayout(1, 2, 2, 0));
        centerPanel.add(this.upButton);
        centerPanel.add(this.downButton);
        toolBar2.add(this.topButton);
        toolBar2.add(this.bottomButton);
        toolBar.add(centerPanel);
        toolBar.add(toolBar2);
        this.upButton.addActionListener(new UpAction());
        this.downButton.addActionListener(new DownAction());
        toolBar.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        // Minimum, maximum, preferred and current size are all pinned to 24 by 22 so the four
        // buttons keep the same small size under any layout manager.
        if(OsDetector.isWindows()) {
        this.upButton.setMinimumSize(new Dimension(24, 22));
        this.upButton.setMaximumSize(new Dimension(24, 22));
        this.upButton.setPreferredSize(new Dimension(24, 22));
        this.upButton.setSize(new Dimension(24, 22));

        this.downButton.setMinimumSize(new Dimension(24, 22));
        this.downButton.setMaximumSize(new Dimension(24, 22));
        this.downButton.setPreferredSize(new Dimension(24, 22));
        this.downButton.setSize(new Dimension(24, 22));

        this.topButton.setMinimumSize(new Dimension(24, 22));
        this.topButton.setMaximumSize(new Dimension(24, 22));
        this.topButton.setPreferredSize(new Dimension(24, 22));
        this.topButton.setSize(new Dimension(24, 22));
        this.bottomButton.setMinimumSize(new Dimension(24, 22));
        this.bottomButton.setMaximumSize(new Dimension(24, 22));
        this.bottomButton.setPreferredSize(new Dimension(24, 22));
        this.bottomButton.setSize(new Dimension(24, 22));
        }

        // Adding a component to a container removes it from its earlier parent, so all four
        // buttons end up in this flow panel in the order up, top, down, bottom.
        JPanel upDownPanel = new JPanel(new FlowLayout());
        upDownPanel.add(this.upButton);
        upDownPanel.add(this.topButton);
        upDownPanel.add(this.downButton);
        upDownPanel.add(this.bottomButton);
        // Placing the flow panel at WEST keeps the buttons at their preferred width on the left
        // instead of stretching them across the full width.
        JPanel upDownPanel2 = new JPanel(new BorderLayout());
        upDownPanel2.add(upDownPanel, BorderLayout.WEST);
        return upDownPanel2;
    }

    /**
     * Inner listeners call the abstract methods on the enclosing instance, so they need no
     * reference to the list.
     */
    private class UpAction implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            moveUp();
        }
    }

    private class TopAction implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            moveTop();
        }
    }

    private class DownAction implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            moveDown();
        }
    }

    private class BottomAction implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            moveBottom();
        }
    }

    private JPanel panel = new JPanel(new BorderLayout());
    private JButton upButton;
    private JButton topButton;
    private JButton bottomButton;
    private JButton downButton;
}
