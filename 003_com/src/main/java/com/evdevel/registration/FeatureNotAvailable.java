/*
 * Shows a modal notice that a feature is not available, with an image on the left, a column of
 * help and licence links and one button that hides the dialog. The constructors choose the owner
 * and title and hand over to BuildPanel, which passes interface strings to the static DialogPanel
 * to build the link column. DialogPanel places each of its last four string arguments behind one
 * link label, and the free flag picks both the link text and which string the first link receives.
 * ShowDialog packs for height and then forces a fixed width.
 */
package com.evdevel.registration;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.SunkenSeparator;
import com.evdevel.util.HyperlinkMouseHandler;
import com.evdevel.util.OsDetector;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class FeatureNotAvailable extends JDialog
{
    /**
     * The only action button; it hides the dialog rather than disposing it.
     */
    private JButton         mNext = new JButton();
    private boolean         mFree;
    private JPanel          mButtonPanel = new JPanel();
    /**
     * Static, so the bundle is fetched once when the class loads.
     */
    private static final ResourceBundle mStrBundle = AbstractApplication.getResourceBundle();

    /**
     * The (JFrame) cast selects the frame constructor, which replaces a null owner with the main
     * frame.
     */
    public FeatureNotAvailable() {
        this((JFrame)null, null, false);
    }
    
    public FeatureNotAvailable(boolean isFree)
    {
        this((JFrame)null, null, isFree);
    }

    /**
     * The title depends on the application type: 0 gives one product name, any other value the
     * other.
     */
    public FeatureNotAvailable(JDialog parent, String help, boolean isFree)
    {
        super(parent,
            AbstractApplication.GetApplicationType() == 0 ? "Advanced Web Ranking" : "Advanced Link Manager");
        setModal(true);
        mFree = isFree;
        BuildPanel(help);
    }
    
    public FeatureNotAvailable(JFrame parent, String help, boolean isFree)
    {
        super(parent == null ? AbstractUserInterface.getMainFrame() : parent,
            AbstractApplication.GetApplicationType() == 0 ? "Advanced Web Ranking" : "Advanced Link Manager");
        setModal(true);
        mFree = isFree;
        BuildPanel(help);
    }
    
    private void BuildPanel(String help)
    {
        JPanel contentsPanel = (JPanel) getContentPane();
        contentsPanel.setLayout(new BorderLayout(3, 3));
    	// A null help string falls back to the interface's help URL; with mFree the version
    	// string, otherwise the product name, becomes the first link's argument.
    	contentsPanel.add(DialogPanel(
    		help != null ? help : AbstractUserInterface.getHelpUrl(),
    		AbstractUserInterface.getSupportEmail(),
    		mFree ? AbstractUserInterface.getVersion() : AbstractUserInterface.getProductName(),
    		AbstractUserInterface.getCopyrightText(),
    		AbstractUserInterface.getBuildInfo(),
    		AbstractUserInterface.getCompanyName(),
    		mFree), BorderLayout.CENTER);
    	
        // Application type 0 uses step4.png; any other type uses step4alm.png.
        URL url = ClassLoader.getSystemResource(
        		AbstractApplication.GetApplicationType() == 0 ? "com/evdevel/ui/images/step4.png" : "com/evdevel/ui/images/step4alm.png");
        ImageIcon icon = new ImageIcon(url);

        JLabel label = new JLabel();
        label.setIcon(icon);
        label.setBorder(BorderFactory.createLineBorder(Color.black));
        label.setHorizontalAlignment(SwingConstants.LEFT);
        label.setAlignmentX(0.0f);
        label.setVerticalAlignment(SwingConstants.TOP);
        JPanel labelPanel = new JPanel(new BorderLayout());
        labelPanel.add(label, BorderLayout.NORTH);
        contentsPanel.add(labelPanel, BorderLayout.WEST);

        // Replaces the panel created by the field initializer.
        mButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        mButtonPanel.setAlignmentX(1f);

        // Read straight from the bundle rather than through LocalizedStrings.
        mNext.setText(mStrBundle.getString("skip.tutorial"));//$NON-NLS-1$
        mNext.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Hiding the modal dialog lets the blocked setVisible call in ShowDialog return.
                setVisible(false);
            }
        });

        mButtonPanel.add(mNext);

        JPanel panel = new JPanel(new BorderLayout(3, 3));
        panel.add(mButtonPanel, BorderLayout.CENTER);
        panel.add(new SunkenSeparator(), BorderLayout.NORTH);
        contentsPanel.add(panel, java.awt.BorderLayout.SOUTH);
        contentsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    }
    
    public void ShowDialog()
    {
        pack();
        int dw = 450;
        // pack sets the natural height, then the width is forced to 450, or 480 off Windows.
        if (!OsDetector.isWindows()) dw += 30;
        setSize(dw, getHeight());
        setLocationRelativeTo(AbstractUserInterface.getMainFrame());
        setVisible(true);
    }
    
    /**
     * Lays out one column: spacer, bold help text, spacer, support text, spacer, then four
     * indented link labels and glue at the bottom.
     */
    public static JPanel DialogPanel(String help, String supp, String entVer, String currency, String build, String company, boolean isFree) 
    {
	      JPanel panel = new JPanel(new GridBagLayout());
	      GridBagConstraints cc = new GridBagConstraints();
	      cc.anchor = GridBagConstraints.WEST;
	      cc.insets = new Insets(0, 15, 3, 3);
	      cc.fill = GridBagConstraints.HORIZONTAL;
	      cc.gridx = 0;
	      cc.gridy = 0;
	      panel.add(Box.createVerticalStrut(10), cc);
	      
	      ++cc.gridy;
	      // help and supp are wrapped in HTML as given.
	      panel.add(new JLabel("<html><b>" + help + "</b></html>"), cc);
	      ++cc.gridy;
	      panel.add(Box.createVerticalStrut(10), cc);
	      JLabel l = new JLabel("<html>" + supp + "</html>");
	      ++cc.gridy;
	      panel.add(l, cc);
	      ++cc.gridy;
	      panel.add(Box.createVerticalStrut(10), cc);
	      
	      // Link labels are indented 30 pixels instead of 15.
	      cc.insets = new Insets(0, 30, 3, 3);
	      l = new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), isFree ? "purchase.license" : "upgrade.my.license"));//$NON-NLS-1$
	      // The free flag chooses between purchase and upgrade text; entVer is handed to this
	      // label's link handler.
	      l.addMouseListener(new HyperlinkMouseHandler(l, AbstractApplication.GetBrowserOpener(), entVer));
	      ++cc.gridy;
	      panel.add(l, cc);
	      l = new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "version.dif"));//$NON-NLS-1$
	      l.addMouseListener(new HyperlinkMouseHandler(l, AbstractApplication.GetBrowserOpener(), currency));
	      ++cc.gridy;
	      panel.add(l, cc);
	      l = new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "lic.policy"));//$NON-NLS-1$
	      l.addMouseListener(new HyperlinkMouseHandler(l, AbstractApplication.GetBrowserOpener(), build));
	      ++cc.gridy;
	      panel.add(l, cc);
	      l = new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "faq"));//$NON-NLS-1$
	      l.addMouseListener(new HyperlinkMouseHandler(l, AbstractApplication.GetBrowserOpener(), company));
	      ++cc.gridy;
	      panel.add(l, cc);
	      // Glue
	      ++cc.gridy;
	      // Glue in the last row takes all spare space so the labels stay at the top left.
	      cc.weightx = 1.0;
	      cc.weighty = 1.0;
	      cc.fill = GridBagConstraints.BOTH;
	      panel.add(Box.createGlue(), cc);
	      return panel;
    }
}
