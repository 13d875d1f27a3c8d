/*
 * Shows a modal error dialog when the license check fails, offering Register and Exit buttons plus
 * five clickable help links. The dialog is owned by one hidden, undecorated, zero-size frame that
 * the static initializer creates once for all instances. The overridden setVisible shows and hides
 * that frame together with the dialog. The constructor stores the link URLs, then lays out three
 * regions: an image on the west, the message and links in the centre, and the buttons on the
 * south. Subclasses supply Register(), and a true result closes the dialog.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.LinkMouseListener;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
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

/**
 * Dialog shown when the license is invalid
 */
public abstract class InvalidLicenseDialog extends JDialog
{
    /**
     * Content pane cast to JPanel; SetImage and SetMessageAndLinks add their regions to it, so it
     * must be assigned before either is called.
     */
    private JPanel mPanel;

    /**
     * Link targets passed unchanged to each LinkMouseListener in SetMessageAndLinks.
     */
    private String mPurchaseURL, mWhyPurchaseURL, mLicensingPolicyURL, mFAQURL, mContactUsURL;

    // the hidden frame used as owner of the dialog
    private static FalseFrame mFalseFrame;

    /**
     * Runs once when the class loads, before any constructor, so the super call always receives a
     * non-null owner frame.
     */
    static
    {
        if (mFalseFrame == null)
        {
            mFalseFrame = new FalseFrame();
        }
    }

    /**
     * Public ctor
     */
    public InvalidLicenseDialog(String purchaseURL, String whyPurchaseURL, String licensingPolicyURL, String FAQURL, String contactUsURL)
    {
        // Passing true makes the dialog modal, so setVisible(true) blocks its caller until the
        // dialog is hidden.
        super(mFalseFrame, Messages.GetString(AbstractApplication.GetResourceBundle(), "error"), true);

        // These must be set before SetMessageAndLinks runs below, because it reads them to build
        // the link listeners.
        mPurchaseURL = purchaseURL;
        mWhyPurchaseURL = whyPurchaseURL;
        mLicensingPolicyURL = licensingPolicyURL;
        mFAQURL = FAQURL;
        mContactUsURL = contactUsURL;

        mPanel = (JPanel) this.getContentPane();
        mPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        mPanel.setLayout(new BorderLayout(5, 5));

        SetImage();

        JButton exit = new JButton(Messages.GetString(AbstractApplication.GetResourceBundle(), "menu.exit"));
        exit.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Hides the dialog and, through the override, the owner frame before the
                // application exits with status -7.
                InvalidLicenseDialog.this.setVisible(false);
                AbstractApplication.Exit(-7);
            }
        });

        JButton register = new JButton(Messages.GetString(AbstractApplication.GetResourceBundle(), "register.menu"));
        JPanel panel1 = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        register.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // When Register returns false the dialog stays open, so the user can try again or
                // exit.
                if (Register())
                {
                    setVisible(false);
                }
            }
        });
        panel1.add(register);
        panel1.add(Box.createHorizontalStrut(3));
        panel1.add(exit);

        JPanel panel = new JPanel(new BorderLayout(3, 3));
        panel.add(panel1, BorderLayout.CENTER);
        // The separator sits above the button row.
        panel.add(new SunkenSeparator(), BorderLayout.NORTH);
        mPanel.add(panel, BorderLayout.SOUTH);

        SetMessageAndLinks();
        // pack computes the preferred height; the width is then fixed at 450 while the packed
        // height is kept.
        pack();
        setSize(450, getHeight());
        Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres on the screen; for example, a 1920x1080 screen and a 450x300 dialog give (735,
        // 390).
        setLocation((size.width - this.getWidth()) / 2, (size.height - this.getHeight()) / 2);
    }

    /**
     * performs the registration
     * @return <b>true</b> if registration is made
     *         <b>false</b> otherwise
     */
    protected abstract boolean Register();

    /**
     * Sets the left image
     */
    private void SetImage()
    {
        String path = "com/evdevel/registration/";
        String imageName;
        // Application type 0 selects step4.png; any other value selects step4alm.png, both under
        // the same resource path.
        if (AbstractApplication.GetApplicationType() == 0)
        {
            imageName = path + "step4.png";
        }
        else
        {
            imageName = path + "step4alm.png";
        }

        // The image is looked up on the classpath through the system class loader.
        URL url = ClassLoader.getSystemResource(imageName);
        ImageIcon icon = new ImageIcon(url);

        JLabel picLabel = new JLabel();
        picLabel.setIcon(icon);
        picLabel.setBorder(BorderFactory.createLineBorder(Color.black));
        picLabel.setHorizontalAlignment(SwingConstants.LEFT);
        picLabel.setAlignmentX(0.0F);
        picLabel.setVerticalAlignment(SwingConstants.TOP);

        // Placing the label at NORTH of a wrapper keeps the image at its natural size at the top,
        // instead of stretching it over the whole west region.
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(picLabel, BorderLayout.NORTH);

        mPanel.add(panel, BorderLayout.WEST);
    }

    /**
     * sets the panel that contains the text and the links
     */
    private void SetMessageAndLinks()
    {
        JPanel topLabel = new JPanel();

        topLabel.setLayout(new GridBagLayout());

        // One constraints object is reused for every row: each component goes in column 0 at the
        // next gridy. gridy is advanced twice before the first link, which leaves an empty row
        // that takes no space.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 15, 3, 3);

        topLabel.add(Box.createVerticalStrut(10), gbc);

        // The session warning is rendered bold and red through Swing's HTML label support.
        JLabel attention = new JLabel("<html><b><font color=red>" + Messages.GetString(AbstractApplication.GetResourceBundle(), "invalid.license.ses") + "</font></b></html>");

        gbc.gridy++;
        topLabel.add(attention, gbc);

        gbc.gridy++;
        topLabel.add(Box.createVerticalStrut(5), gbc);

        JLabel title = new JLabel(AbstractUserInterface.wrapInHtml(Messages.GetString(AbstractApplication.GetResourceBundle(), "invalid.license.msg")));
        gbc.gridy++;
        topLabel.add(title, gbc);

        gbc.gridy++;
        topLabel.add(Box.createVerticalStrut(5), gbc);

        title = new JLabel(AbstractUserInterface.wrapInHtml(Messages.GetString(AbstractApplication.GetResourceBundle(), "invalid.license.msg2")));
        gbc.gridy++;
        topLabel.add(title, gbc);

        gbc.gridy++;
        topLabel.add(Box.createVerticalStrut(10), gbc);

        gbc.gridy++;

        // Links are indented 30 pixels, against 15 for the message rows.
        gbc.insets = new Insets(0, 30, 3, 3);

        JLabel link = new JLabel(Messages.GetString(AbstractApplication.GetResourceBundle(), "app.purchase"));
        // Each link label gets its own listener that pairs the shared browser opener with that
        // link's URL.
        link.addMouseListener(new LinkMouseListener(link, AbstractApplication.GetBrowserOpener(), mPurchaseURL));
        gbc.gridy++;
        topLabel.add(link, gbc);

        link = new JLabel(Messages.GetString(AbstractApplication.GetResourceBundle(), "why.purchase"));
        link.addMouseListener(new LinkMouseListener(link, AbstractApplication.GetBrowserOpener(), mWhyPurchaseURL));
        gbc.gridy++;
        topLabel.add(link, gbc);

        link = new JLabel(Messages.GetString(AbstractApplication.GetResourceBundle(), "lic.policy"));
        link.addMouseListener(new LinkMouseListener(link, AbstractApplication.GetBrowserOpener(), mLicensingPolicyURL));
        gbc.gridy++;
        topLabel.add(link, gbc);

        link = new JLabel(Messages.GetString(AbstractApplication.GetResourceBundle(), "faq"));
        link.addMouseListener(new LinkMouseListener(link, AbstractApplication.GetBrowserOpener(), mFAQURL));
        gbc.gridy++;
        topLabel.add(link, gbc);

        link = new JLabel(Messages.GetString(AbstractApplication.GetResourceBundle(), "contact.us.lbl"));
        link.addMouseListener(new LinkMouseListener(link, AbstractApplication.GetBrowserOpener(), mContactUsURL));
        gbc.gridy++;
        topLabel.add(link, gbc);

        // Restores the 15-pixel indent for the trailing strut.
        gbc.insets = new Insets(0, 15, 3, 3);

        gbc.gridy++;
        topLabel.add(Box.createVerticalStrut(5), gbc);

        // The glue row has weighty 1.0, so it absorbs any extra vertical space and the rows above
        // stay packed at the top.
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;

        topLabel.add(Box.createGlue(), gbc);

        mPanel.add(topLabel, BorderLayout.CENTER);
    }

    /**
     * show/hides the dialog and the false frame
     * @param visible
     *          Indicates if the dialog should be shown or hidden
     */
    public void setVisible(boolean visible)
    {
        // The frame is shown first because super.setVisible(true) blocks on a modal dialog. On
        // hide, both the frame and the dialog are hidden.
        mFalseFrame.setVisible(visible);
        super.setVisible(visible);
    }

    /**
     * Undecorated zero-size frame used as owner of the dialog
     */
    public static class FalseFrame extends JFrame
    {

        /**
         * Takes the session warning text as its title and one of two logo images as its icon,
         * chosen by the same application-type test as SetImage. It is undecorated and sized 0x0,
         * so no window area appears on screen.
         */
        public FalseFrame()
        {
            super(Messages.GetString(AbstractApplication.GetResourceBundle(), "invalid.license.ses"));

            Image image = null;;
            if (AbstractApplication.GetApplicationType() == 0)
            {
                image = Toolkit.getDefaultToolkit().createImage(ClassLoader.getSystemResource("com/evdevel/awebrank/ui/logo.png"));
            }
            else
            {
                image = Toolkit.getDefaultToolkit().createImage(ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/logo.png"));
            }

            setIconImage(image);
            setUndecorated(true);
            setSize(0, 0);
        }
    }
}
