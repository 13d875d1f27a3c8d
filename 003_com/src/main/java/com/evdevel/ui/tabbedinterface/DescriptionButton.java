/*
 * Draws a button skinned from three images: a left cap, a right cap and a tiled centre that holds
 * an icon beside a bold title and a plain description. Hovering over any part swaps all three
 * images to their hover versions and leaving restores them. A left click calls the single listener
 * set through SetActionListener, passing a null event. The height is fixed to the left cap image's
 * height.
 */
package com.evdevel.ui.tabbedinterface;

import com.evdevel.ui.AbstractUserInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DescriptionButton extends JPanel {

    private ActionListener mActionListener;

    /**
     * These instance fields use static icons declared further down; static fields are set when the
     * class is initialised, before any instance, so the icons already exist here.
     */
    private BackgroundLabel mLeft = new BackgroundLabel(kButtonLeft);
    private BackgroundLabel mRight = new BackgroundLabel(kButtonRight);
    /**
     * The centre part tiles its image across whatever width the layout gives it.
     */
    private BackgroundLabel mCenter = new BackgroundLabel(kButtonRepeat, BackgroundLabel.kExtendAsNeeded);

    private JLabel mText;
    private JLabel mDesc;
    private JLabel mIcon;

    private JPanel mDescAndIconPane;
    private JPanel mDescriptionPane;
    
    private Color mBackground;


    private static final ImageIcon kButtonLeft = AbstractUserInterface.getUiImageIcon("button-left");
    private static final ImageIcon kButtonRight = AbstractUserInterface.getUiImageIcon("button-right");
    private static final ImageIcon kButtonRepeat = AbstractUserInterface.getUiImageIcon("button-repeat");

    private static final ImageIcon kButtonLeftHover = AbstractUserInterface.getUiImageIcon("button-left-hover");
    private static final ImageIcon kButtonRightHover = AbstractUserInterface.getUiImageIcon("button-right-hover");
    private static final ImageIcon kButtonRepeatHover = AbstractUserInterface.getUiImageIcon("button-repeat-hover");

    public DescriptionButton(String title, String description, Icon icon) {

        super(new BorderLayout(0, 0));

        mText = new ShadowLabel(title);
        mText.setOpaque(false);
        mText.setFont(mText.getFont().deriveFont(Font.BOLD).deriveFont(14.0f));
        
        mDesc = new ShadowLabel(description);
        mDesc.setFont(mDesc.getFont().deriveFont(Font.PLAIN));
        mDesc.setOpaque(false);
        mIcon = new JLabel(icon);
        mIcon.setOpaque(false);
        // The empty border adds a 10-pixel gap to the right of the icon, wrapped outside the
        // label's existing border.
        mIcon.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0,0,0,10), mIcon.getBorder()));
        mDescAndIconPane = new JPanel(new BorderLayout());
        mDescAndIconPane.setOpaque(false);
        mDescriptionPane = new JPanel(new GridBagLayout());
        mDescriptionPane.setOpaque(false);
        
        mDescAndIconPane.add(mIcon, BorderLayout.WEST);
        mDescAndIconPane.add(mDescriptionPane, BorderLayout.CENTER);
        
        // One column: the title sits in row 0 and the description in row 1, each stretched across
        // the width with a 3-pixel inset.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.insets = new Insets(3, 3, 3, 3);
        constraints.weightx = 1.0d;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        
        mDescriptionPane.add(mText, constraints);
        constraints.gridy++;
        mDescriptionPane.add(mDesc, constraints);
        
        mCenter.add(mDescAndIconPane, BorderLayout.CENTER);
        
        add(mLeft, BorderLayout.WEST);
        add(mRight, BorderLayout.EAST);
        add(mCenter, BorderLayout.CENTER);
        
        
        MouseAdapter mouseListener = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
            	// Only the primary button fires, and the listener gets null instead of the mouse
            	// event, so listeners must not read the event.
            	if (e.getButton() == MouseEvent.BUTTON1 && mActionListener != null)
                    mActionListener.actionPerformed(null);
            }

            // All three parts change together, so the skin never shows mixed normal and hover
            // pieces.
            public void mouseEntered(MouseEvent e) {
                mLeft.SetImage(kButtonLeftHover);
                mRight.SetImage(kButtonRightHover);
                mCenter.SetImage(kButtonRepeatHover);
                mLeft.repaint();
                mRight.repaint();
                mCenter.repaint();

            }
            
            public void mouseExited(MouseEvent e) {
                mLeft.SetImage(kButtonLeft);
                mRight.SetImage(kButtonRight);
                mCenter.SetImage(kButtonRepeat);
                mLeft.repaint();
                mRight.repaint();
                mCenter.repaint();
            }
            
        };
       
        // The listener goes on every child as well as on the skin parts, so a click over the text
        // or icon still fires and hover covers the whole button.
        mLeft.addMouseListener(mouseListener);
        mRight.addMouseListener(mouseListener);
        mCenter.addMouseListener(mouseListener);
        mText.addMouseListener(mouseListener);
        mDesc.addMouseListener(mouseListener);
        mIcon.addMouseListener(mouseListener);
        mDescAndIconPane.addMouseListener(mouseListener);
        mDescriptionPane.addMouseListener(mouseListener);

    }
    
    
    /**
     * Only one listener is kept; a later call replaces the earlier one, and null disables clicks.
     */
    public void SetActionListener(ActionListener listener) {
        mActionListener = listener;
    }
    
    /**
     * The width comes from the layout, but the height is the left cap's height, e.g. a 40-pixel
     * cap gives a 40-pixel-high button at any text size.
     */
    public Dimension getPreferredSize() {
        Dimension preferredSize = super.getPreferredSize();
        return new Dimension(preferredSize.width, kButtonLeft.getIconHeight());
    }
    
    /**
     * Width may range from 100 to 1000 pixels, while the height stays fixed at the cap's height.
     */
    public Dimension getMaximumSize() {
        return new Dimension(1000, kButtonLeft.getIconHeight());
    }

    public Dimension getMinimumSize() {
        return new Dimension(100, kButtonLeft.getIconHeight());
    }

}
