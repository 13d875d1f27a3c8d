/*
 * Modal dialog, owned by the main frame, that tells the user a feature is not available and offers
 * links for upgrading and further reading. The constructor reads six strings from
 * AbstractUserInterface and passes them to the static DialogPanel. DialogPanel lays out a bold
 * title, a subtitle and four clickable labels, and the constructor places that panel beside an
 * application-specific picture with a single button below. The application type decides both the
 * window title and the picture: type 0 gets one pair, any other value the other. ShowDialog must
 * be called after construction to size and display the dialog, and the button only hides it.
 */
package com.evdevel.registration;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.SunkenSeparator;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.LinkMouseListener;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class FeatureNotAvailable
                extends JDialog
{
    private JButton                next            = new JButton();

    private JPanel                 buttonPanel     = new JPanel();

    /**
     * Fetched once when the class is loaded, so every dialog uses the bundle returned at that
     * moment.
     */
    private final static ResourceBundle mStrBundle = AbstractApplication.GetResourceBundle();

    public FeatureNotAvailable()
    {
        super( AbstractUserInterface.getMainFrame(), AbstractApplication.GetApplicationType() == 0 ? "Advanced Web Ranking"
                        : "Advanced Link Manager", true );

        String title = null;
        String subTitle = null;
        String header = null;
        String footer = null;
        String date = null;
        String page = null;

        // Values are mapped as written: title comes from getPageNumberText and page from getTitle;
        // DialogPanel receives all six by position.
        title = AbstractUserInterface.getPageNumberText();
        subTitle = AbstractUserInterface.getSubtitle();
        header = AbstractUserInterface.getHeaderText();
        footer = AbstractUserInterface.getFooterText();
        date = AbstractUserInterface.getDateText();
        page = AbstractUserInterface.getTitle();

        JPanel content = (JPanel) getContentPane();
        content.setLayout( new BorderLayout( 3, 3 ) );

        content.add( DialogPanel( title, subTitle, header, footer, date, page ), BorderLayout.CENTER );

        // Add left panel with image
        String imagePath = "com/evdevel/registration/";
        // Same choice as for the window title: type 0 loads step4.png and any other type loads
        // step4alm.png, both from this package's folder on the class path.
        if ( AbstractApplication.GetApplicationType() == 0 )
        {
            imagePath += "step4.png";
        }
        else
        {
            imagePath += "step4alm.png";
        }
        URL turl = ClassLoader.getSystemResource( imagePath );
        ImageIcon topIcon = new ImageIcon( turl );

        JLabel topPic = new JLabel();
        topPic.setIcon( topIcon );
        topPic.setBorder( BorderFactory.createLineBorder( Color.black ) );
        // Aligned top-left and placed NORTH of its own panel, so the picture stays at the top of
        // the WEST area instead of being stretched vertically.
        topPic.setHorizontalAlignment( SwingConstants.LEFT );
        topPic.setAlignmentX( Component.LEFT_ALIGNMENT );
        topPic.setVerticalAlignment( SwingConstants.TOP );
        JPanel picPanel = new JPanel( new BorderLayout() );
        picPanel.add( topPic, BorderLayout.NORTH );

        content.add( picPanel, BorderLayout.WEST );

        // A right-aligned flow with no gaps holds the single button; the separator added above it
        // divides it from the content.
        buttonPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT, 0, 0 ) );
        buttonPanel.setAlignmentX( Component.RIGHT_ALIGNMENT );
        next.setText( mStrBundle.getString( "skip.tutorial" ) );
        next.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e )
            {
                // Only hides the dialog, which makes the blocking setVisible call in ShowDialog
                // return.
                setVisible( false );
            }
        } );

        buttonPanel.add( next );

        JPanel p = new JPanel( new BorderLayout( 3, 3 ) );
        p.add( buttonPanel, BorderLayout.CENTER );
        p.add( new SunkenSeparator(), BorderLayout.NORTH );

        content.add( p, BorderLayout.SOUTH );
        content.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );

    }

    public void ShowDialog()
    {
        // pack computes the preferred height, and the width is then overridden. Example: with
        // normal fonts the width is 450 + 30 = 480; with large fonts it stays 450.
        pack();

        int newWidth = 450;

        if ( !DisplayUtil.isLargeFont() )
        {
            newWidth += 30;
        }
        setSize( newWidth, getHeight() );

        setLocationRelativeTo( AbstractUserInterface.getMainFrame() );
        setVisible( true );
    }

    /**
     * Builds a single-column GridBag panel from top to bottom; gridy is increased before each add,
     * so every component gets its own row. Title and subtitle are shown as text, the title in
     * bold. Header, footer, date and page are not shown; they become the targets of four links
     * whose texts come from fixed bundle keys and which open through the browser opener.
     */
    public static JPanel DialogPanel( final String title, final String subtitle,
                    final String header, final String footer, final String date, final String page )
    {
        JPanel buttonPanel = new JPanel( new GridBagLayout() );
        GridBagConstraints gc = new GridBagConstraints();
        gc.anchor = GridBagConstraints.WEST;

        gc.insets = new Insets( 0, 15, 3, 3 );
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.gridx = 0;
        gc.gridy = 0;
        buttonPanel.add( Box.createVerticalStrut( 10 ), gc );
        gc.gridy += 1;
        // Wrapping the text in html lets JLabel render the bold tag; any markup inside the title
        // is rendered as markup too.
        buttonPanel.add( new JLabel( "<html><b>" + title + "</b></html>" ), gc );
        gc.gridy += 1;
        buttonPanel.add( Box.createVerticalStrut( 10 ), gc );
        JLabel subtitleLbl = new JLabel( "<html>" + subtitle + "</html>" );

        gc.gridy += 1;
        buttonPanel.add( subtitleLbl, gc );

        gc.gridy += 1;
        buttonPanel.add( Box.createVerticalStrut( 10 ), gc );
        // From here on the left inset is 30 instead of 15, indenting the four links under the
        // subtitle.
        gc.insets = new Insets( 0, 30, 3, 3 );
        JLabel headerLabel = new JLabel( Messages.getMessage(
                        AbstractApplication.GetResourceBundle(),
                        "upgrade.my.license" ) );
        headerLabel.addMouseListener( new LinkMouseListener( headerLabel, AbstractApplication
                        .GetBrowserOpener(), header ) );
        gc.gridy += 1;
        buttonPanel.add( headerLabel, gc );

        JLabel footerLabel = new JLabel( Messages.getMessage(
                        AbstractApplication.GetResourceBundle(),
                        "version.dif" ) );
        footerLabel.addMouseListener( new LinkMouseListener( footerLabel, AbstractApplication
                        .GetBrowserOpener(), footer ) );
        gc.gridy += 1;
        buttonPanel.add( footerLabel, gc );

        JLabel dateLabel = new JLabel( Messages.getMessage(
                        AbstractApplication.GetResourceBundle(),
                        "lic.policy" ) );
        dateLabel.addMouseListener( new LinkMouseListener( dateLabel, AbstractApplication
                        .GetBrowserOpener(), date ) );
        gc.gridy += 1;
        buttonPanel.add( dateLabel, gc );

        JLabel title1Label = new JLabel( Messages.getMessage(
                        AbstractApplication.GetResourceBundle(),
                        "faq" ) );
        title1Label.addMouseListener( new LinkMouseListener( title1Label, AbstractApplication
                        .GetBrowserOpener(), page ) );
        gc.gridy += 1;
        buttonPanel.add( title1Label, gc );

        gc.gridy += 1;
        gc.weightx = 1.0;
        gc.weighty = 1.0;
        gc.fill = GridBagConstraints.BOTH;
        // The final row of glue takes all extra space in both directions, pushing the content to
        // the top when the panel is taller than needed.
        buttonPanel.add( Box.createGlue(), gc );

        return buttonPanel;
    }

}
