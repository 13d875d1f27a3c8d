/*
 * A modal error dialog shown when too many copies of the application are running. It has a picture
 * on the left, a message with licensing-policy and store links in the centre, and an exit or skip
 * button at the bottom. Its owner is one shared, undecorated, zero-size FalseFrame, created in the
 * static initializer. The overridden setVisible shows and hides that frame together with the
 * dialog. The button hides the dialog and, only when exit-on-close was requested, ends the
 * application.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.LinkMouseListener;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class TooManyAppsRunningDialog extends JDialog
{
    /**
     * One frame is shared by every instance. The static initializer creates it when the class is
     * initialized, which happens before any constructor can pass it to super.
     */
    private static FalseFrame mFalseFrame;
    private JPanel            mPanel;

    private String            mPurchaseURL;
    private String            mLicensingPolicyURL;

    /**
     * Number used to choose and fill in the message text in SetMessageAndLinks.
     */
    private int               mCount;

    private boolean           mExitOnClose;

    
    public TooManyAppsRunningDialog(String pLicensingPolicyURL, String pPurchaseURL, int pCount, boolean pExitOnClose)
    {
        // The invisible shared frame owns this modal dialog, and the title comes from the "error"
        // resource key.
        super(mFalseFrame, Messages.getString(AbstractApplication.GetResourceBundle(), "error"), true);

        mPurchaseURL = pPurchaseURL;
        mLicensingPolicyURL = pLicensingPolicyURL;
        mCount = pCount;
        mExitOnClose = pExitOnClose;
        
        mPanel = (JPanel)getContentPane();
        mPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        mPanel.setLayout(new BorderLayout(5, 5));

        // add image on the left
        SetImage();

        // add exit/skip button
        JButton l_Skip = new JButton(mExitOnClose ? Messages.getString(AbstractApplication.GetResourceBundle(), "menu.exit") :
                Messages.getString(AbstractApplication.GetResourceBundle(), "skip.tutorial"));
        // Hides the dialog and, through the override, the owner frame. Only when mExitOnClose is
        // set does the application then exit, with status -7.
        l_Skip.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setVisible(false);
                if (mExitOnClose)
                {
                    AbstractApplication.Exit(-7);
                }
            }
        });

        // create a panel to hold the button
        JPanel l_SouthPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        l_SouthPanel.add(l_Skip);
        
        // panel holding the button row below a separator
        JPanel l_Bottom = new JPanel(new BorderLayout(3, 3));
        l_Bottom.add(l_SouthPanel, BorderLayout.CENTER);
        // The separator in NORTH draws a line between the message area and the button row.
        l_Bottom.add(new SunkenSeparator(), BorderLayout.NORTH);

        // add bottom panel in dialog
        mPanel.add(l_Bottom, BorderLayout.SOUTH);

        SetMessageAndLinks();

        // pack fixes the height needed by the content. The width is then forced to 470 pixels
        // while the packed height is kept.
        pack();

        // set dialog size
        setSize(470, getHeight());

        // center in screen
        Dimension l_ScreenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the dialog on the screen. For example, a 1920×1080 screen and a 470×300 dialog
        // give the location (725, 390).
        setLocation((l_ScreenSize.width - getWidth()) / 2, (l_ScreenSize.height - getHeight()) / 2);
    }

    private void SetImage()
    {
        // pick the image for the application type
        String l_ImagePath = "com/evdevel/registration/";
        // Application type 0 uses step4.png, and every other type uses step4alm.png.
        if (AbstractApplication.GetApplicationType() == 0)
            l_ImagePath += "step4.png";
        else
            l_ImagePath += "step4alm.png";

        // Loaded through the system class loader, so the image has to be on the application class
        // path.
        URL l_ImageUrl = ClassLoader.getSystemResource(l_ImagePath);
        ImageIcon l_ImageIcon = new ImageIcon(l_ImageUrl);

        JLabel l_ImageLabel = new JLabel();
        l_ImageLabel.setIcon(l_ImageIcon);
        l_ImageLabel.setBorder(BorderFactory.createLineBorder(Color.black));

        l_ImageLabel.setHorizontalAlignment(SwingConstants.LEFT);
        l_ImageLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        l_ImageLabel.setVerticalAlignment(SwingConstants.TOP);

        // Putting the label in NORTH of its own panel keeps the image at its natural height at the
        // top, instead of stretching it to the dialog's height.
        JPanel l_BorderNorth = new JPanel(new BorderLayout());
        l_BorderNorth.add(l_ImageLabel, BorderLayout.NORTH);

        mPanel.add(l_BorderNorth, BorderLayout.WEST);
    }

    private void SetMessageAndLinks()
    {
        JPanel l_Panel = new JPanel();
        l_Panel.setLayout(new GridBagLayout());

        GridBagConstraints l_Constraints = new GridBagConstraints();
        // Everything sits in column 0, one component per row, and gridy is increased before each
        // add. Fill and weightx let the rows take the full width.
        l_Constraints.anchor = GridBagConstraints.WEST;
        l_Constraints.fill = GridBagConstraints.HORIZONTAL;
        l_Constraints.weightx = 1;

        l_Constraints.gridx = 0;
        l_Constraints.gridy = 0;
        // A 15-pixel left inset for text rows. The links below use 30 and then switch back to 15.
        l_Constraints.insets = new Insets(0, 15, 3, 3);

        l_Panel.add(Box.createVerticalStrut(10), l_Constraints);

        // add title
        JLabel l_Title = new JLabel("<html><b><font color=red>" + Messages.getString(AbstractApplication.GetResourceBundle(), "too.many.users.title")
                + "</font></b></html>");

        l_Constraints.gridy++;
        l_Panel.add(l_Title, l_Constraints);

        l_Constraints.gridy++;
        l_Panel.add(Box.createVerticalStrut(5), l_Constraints);

        // add message
        String l_Message = null;
        
        // A count of 1 inserts the singular text into "too.many.users". Any other count, for
        // example 3, first formats "too.many.users.more" with IntegerUtils.format(3) and then
        // inserts that result.
        if (mCount == 1)
        {
            l_Message = Messages.format(AbstractApplication.GetResourceBundle(),
                    "too.many.users", Messages.getString(AbstractApplication.GetResourceBundle(), "too.many.users.one"));
        }
        else
        {
            l_Message = Messages.format(AbstractApplication.GetResourceBundle(), "too.many.users", 
                    Messages.format(AbstractApplication.GetResourceBundle(), "too.many.users.more",
                    IntegerUtils.format(mCount)));
        }
        
        JLabel l_Label = new JLabel(AbstractUserInterface.wrapInHtml(l_Message));

        l_Constraints.gridy++;
        l_Panel.add(l_Label, l_Constraints);

        l_Constraints.gridy++;
        l_Panel.add(Box.createVerticalStrut(5), l_Constraints);

        // add message
        l_Label = new JLabel(AbstractUserInterface.wrapInHtml(
                Messages.getString(AbstractApplication.GetResourceBundle(), "too.many.users1")));

        l_Constraints.gridy++;
        l_Panel.add(l_Label, l_Constraints);

        // add link - see licensing policy
        l_Label = new JLabel(Messages.getString(AbstractApplication.GetResourceBundle(), "lic.policy"));
        // Clicking the label goes through LinkMouseListener with the application's browser opener
        // and the licensing-policy URL.
        l_Label.addMouseListener(new LinkMouseListener(l_Label, AbstractApplication.GetBrowserOpener(), mLicensingPolicyURL));

        l_Constraints.gridy++;
        l_Constraints.insets = new Insets(0, 30, 3, 3); // indent link
        l_Panel.add(l_Label, l_Constraints);

        l_Constraints.gridy++;
        l_Panel.add(Box.createVerticalStrut(10), l_Constraints);

        // Restores the text inset so the next message lines up with the earlier ones and not with
        // the indented link.
        l_Constraints.insets = new Insets(0, 15, 3, 3);

        // add message
        l_Label = new JLabel(AbstractUserInterface.wrapInHtml(
                Messages.getString(AbstractApplication.GetResourceBundle(), "too.many.users2")));

        l_Constraints.gridy++;
        l_Panel.add(l_Label, l_Constraints);
        // Together with the increment before the store link is added, this leaves one row empty.
        // GridBagLayout gives an empty row zero height, so no gap appears.
        l_Constraints.gridy++;

        // add link - buy now
        l_Constraints.insets = new Insets(0, 30, 3, 3); // indent link
        l_Label = new JLabel(Messages.getString(AbstractApplication.GetResourceBundle(), "online.store"));
        l_Label.addMouseListener(new LinkMouseListener(l_Label, AbstractApplication.GetBrowserOpener(), mPurchaseURL));

        l_Constraints.gridy++;
        l_Panel.add(l_Label, l_Constraints);

        l_Constraints.insets = new Insets(0, 15, 3, 3);

        // add a vertical strut
        l_Constraints.gridy++;
        l_Panel.add(Box.createVerticalStrut(5), l_Constraints);

        // glue everything on top
        l_Constraints.weightx = 1;
        // The glue is the only component with a vertical weight, so it takes all the extra height
        // and keeps the rows above packed at the top.
        l_Constraints.weighty = 1;
        l_Constraints.fill = GridBagConstraints.BOTH;
        l_Panel.add(Box.createGlue(), l_Constraints);

        mPanel.add(l_Panel, BorderLayout.CENTER);
    }

    /**
     * Shows or hides the owner frame before the dialog itself, so both change visibility together.
     */
    @Override
    public void setVisible(boolean pVisible)
    {
        mFalseFrame.setVisible(pVisible);
        super.setVisible(pVisible);
    }

    /** Invisible owner frame that gives the dialog a title and an icon. */
    public static class FalseFrame extends javax.swing.JFrame
    {
        /**
         * The title comes from "too.many.users.title", and the icon is chosen by application type
         * in the same way as the dialog image. Undecorated at 0×0, the frame has no visible area
         * when shown.
         */
        public FalseFrame()
        {
            super(Messages.getString(AbstractApplication.GetResourceBundle(), "too.many.users.title"));

            Image l_IconImage = null;

            // set the frame icon
            if (AbstractApplication.GetApplicationType() == 0)
                l_IconImage = Toolkit.getDefaultToolkit().createImage(
                        ClassLoader.getSystemResource("com/evdevel/awebrank/ui/logo.png"));
            else
                l_IconImage = Toolkit.getDefaultToolkit().createImage(
                        ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/logo.png"));

            setIconImage(l_IconImage);

            setUndecorated(true);
            setSize(0, 0);
        }
    }

    static
    {
        // Runs once, at class initialization, so every dialog gets the same owner frame.
        if (mFalseFrame == null)
        {
            mFalseFrame = new FalseFrame();
        }
    }
}
