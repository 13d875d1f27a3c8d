package com.evdevel.awebrank.ui;

import com.evdevel.ServerSessionHelper;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.FeatureFlags;
import com.evdevel.awebrank.registration.LicenseEndedDialog;
import com.evdevel.ui.SunkenSeparator;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.JarLocator;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LinkMouseListener;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/* Returns the about box dialog and a friendly action for it */

public class AboutBox
{
   /**
    * Shown as the homepage label text; clicking it passes the text to the application's browser
    * opener through LinkMouseListener.
    */
   public static final String HOMEPAGE_URL = "http://www.productsite.example";
   /**
    * Read once when the instance is created; every label, the dialog title and the action name are
    * looked up in it.
    */
   private final ResourceBundle resourceBundle = Application.GetResourceBundle();
   /**
    * Created on the first getAboutAction call and returned by every later call, so menus share one
    * action object.
    */
   private Action aboutAction;

   /**
    * Returns the action that shows the about box.
    * @return the action that shows the about box
    */
   public Action getAboutAction()
   {
      if (aboutAction == null)
         aboutAction = new AboutAction();

      return aboutAction;
   }

   public void showAboutDialog(String aRequestBoxTitle,
                               String aText)
   {
      // Delegates with optional info shown, so license and search engine details are included.
      showAboutDialog(aRequestBoxTitle, aText, false);
   }

   public void showAboutDialog(String aRequestBoxTitle,
                               String aText,
                               boolean aHideOptionalInfo)
   {
      final JDialog aboutDlg = buildDialog(UserInterface.getMainFrame(),
                                           aRequestBoxTitle,
                                           aText,
                                           aHideOptionalInfo);
      aboutDlg.pack();

      // Only the width is forced after pack; the height keeps the packed value. With aText on a
      // normal display the width becomes 450 + 85 = 535; without aText, or on a high resolution
      // display, it stays 450.
      int defaultDialogWidth = 450;

      // Extra width for the additional text, except on high resolution displays
      if (null != aText && !DisplayUtil.isHighResolution())
      {
         defaultDialogWidth += 85;
      }

      aboutDlg.setSize(defaultDialogWidth, (int)aboutDlg.getHeight());

      // Centering runs after setSize, so it uses the final width rather than the packed one.
      aboutDlg.setLocationRelativeTo(UserInterface.getMainFrame());
      aboutDlg.setVisible(true);
   }

   /**
    * Builds a dialog for the AboutBox menu shortcut.
    * @param aParent a parent JFrame
    */
   private JDialog createDialog(JFrame aParent)
   {
      // Null title and text with optional info shown give the standard about box that the menu
      // action opens.
      return buildDialog(aParent, null, null, false);
   }

   /**
    * Creates an about dialog box based on a set of options.
    * @param aParent a parent JFrame where to center the dialog
    * @param aRequestBoxTitle if provided, override the standard title
    *                         of the about dialog
    * @param aText if provided, this text is shown in bold above the
    *              version line
    * @param aHideOptionalInfo if true, the search engines update and the
    *                          license details are not displayed
    */
   private JDialog buildDialog(JFrame aParent,
                               String aRequestBoxTitle,
                               String aText,
                               boolean aHideOptionalInfo)
   {
      // Without an override the title comes from the "about.title" resource.
      final JDialog dialog = new EscapeDialog(aParent,
            aRequestBoxTitle != null
                                 ? aRequestBoxTitle
                                 : Messages.getString(resourceBundle,
                                        "about.title"),
            true);

      final JPanel left = new JPanel(new GridBagLayout());
      left.setBorder(BorderFactory.createEmptyBorder(25, 15, 15, 15));

      final GridBagConstraints gbc = new GridBagConstraints();

      final JPanel info = new JPanel();
      info.setLayout(new BoxLayout(info, BoxLayout.Y_AXIS));
      info.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));

      final StringBuffer text = new StringBuffer();
      text.append(resourceBundle.getString("mf.title"));
      text.append(" " + Application.GetVersionWithPatch());

      if (!aHideOptionalInfo)
      {
         // Looks up which of the two named jars is current; a null result leaves the version line
         // without the search engine update note.
         String currentSeJarName = JarLocator.getCurrentJarName(
               this.getClass().getClassLoader(),
               "awrse_new.jar",
               "awrse.jar");

         if (null != currentSeJarName)
         {
            text.append(
                  " " + Messages.getFormattedString(resourceBundle, "search.engines.update",
                        currentSeJarName));
         }
      }

      if (aText != null)
      {
         // The caller's text is wrapped in HTML bold tags, so any markup it contains is rendered;
         // a 30 pixel strut separates it from the version line.
         info.add(new JLabel("<html><b>" + aText + "</b></html>"));
         info.add(Box.createVerticalStrut(30));
      }

      info.add(new JLabel(text.toString()));

      // homepage link
      final JLabel homepage = new JLabel(HOMEPAGE_URL);
      homepage.setForeground(Color.blue.darker());
      homepage.addMouseListener(new LinkMouseListener(homepage,
            Application.GetBrowserOpener()));
      info.add(homepage);

      info.add(new JLabel(resourceBundle.getString("about.copyright")));
      // A label holding one space acts as a blank spacer row before the licensee line.
      info.add(new JLabel(" "));
      final String licensedTo = resourceBundle.getString("lic.to") +
            " " + FeatureFlags.getLicensee();
      info.add(new JLabel(licensedTo));

      if (!aHideOptionalInfo)
      {
         String licenseType = resourceBundle.getString("lic.type") + " " +
               FeatureFlags.getLicenseType();
         info.add(new JLabel(licenseType));

         // Trial licenses show only days left; other licenses show the license number and an
         // expiration line instead.
         if (FeatureFlags.isTrial())
         {
            String trialDays =
                  resourceBundle.getString("lic.daysleft") + " " +
                  FeatureFlags.getDaysLeft();
            info.add(new JLabel(trialDays));
         }
         else
         {
            info.add(new JLabel(
                  Messages.getString(resourceBundle, "lic.nr") + " " +
                  ServerSessionHelper.getLicenseNumber()));
            // The expiration is stored as a Julian day number, converted to a Gregorian Date and
            // then formatted with the application's date formatter.
            final JulianDay jd = new JulianDay(FeatureFlags.getExpirationDay());
            final Date exp = jd.GetGregorianDate();
            final String dateToShow = Application.GetDateFormatter().format(exp);
            String expiredDate;
            final JLabel expirationDate = new JLabel();
            // The expiration label is a link to the maintenance page whether or not the license
            // has expired.
            final LinkMouseListener l = new LinkMouseListener(
                  expirationDate,
                  Application.GetBrowserOpener(),
                  LicenseEndedDialog.GetMantenanceURL());
            expirationDate.addMouseListener(l);

            // A valid license uses the "lic.expirationdate" text in dark blue; an expired one uses
            // "lic.expirationdate1" in red and also sets the listener's link color to red.
            if (!FeatureFlags.isExpired())
            {
               expiredDate = resourceBundle.getString(
                     "lic.expirationdate") + " " +
                     dateToShow;
               expirationDate.setForeground(Color.blue.darker());
            }
            else
            {
               expiredDate = resourceBundle.getString(
                     "lic.expirationdate1") + " " +
                     dateToShow;
               expirationDate.setForeground(Color.RED);
               l.setLinkColor(Color.RED);
            }
            expirationDate.setText(expiredDate);

            info.add(expirationDate);
         }
      }

      // The info column is the only component in the grid, placed at column 1 and centered.
      gbc.gridx = 1;
      gbc.gridy = 0;
      gbc.anchor = GridBagConstraints.CENTER;
      left.add(info, gbc);

      // The button uses the shared OK caption, and its listener only hides the dialog.
      final JButton cancel = new JButton(UserInterface.okButtonText);
      cancel.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            dialog.setVisible(false);
         }
      });

      final JPanel panel = (JPanel)dialog.getContentPane();
      panel.setLayout(new BorderLayout(5, 5));

      // The logo is read through the system class loader.
      URL url = ClassLoader.getSystemResource(
            "com/evdevel/registration/" +
            "step4.png");
      ImageIcon logo = new ImageIcon(url);
      JLabel picLabel;
      picLabel = new JLabel();
      picLabel.setIcon(logo);
      picLabel.setBorder(BorderFactory.createLineBorder(Color.black));
      picLabel.setHorizontalAlignment(JLabel.LEFT);
      picLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
      picLabel.setVerticalAlignment(JLabel.TOP);
      JPanel picPanel = new JPanel(new BorderLayout());
      picPanel.add(picLabel, BorderLayout.NORTH);

      // Main panel for about box content that should leave logo alone
      JPanel aboutContentPanel = new JPanel(new BorderLayout(5, 5));
      // Pinning the content to NORTH keeps it at the top when the dialog is taller than the
      // content, leaving the logo column on its own.
      aboutContentPanel.add(left, BorderLayout.NORTH);

      panel.add(picPanel, BorderLayout.WEST);
      panel.add(aboutContentPanel, BorderLayout.CENTER);

      // Right-aligned with no gaps; the wrapper below puts a sunken separator above the button.
      final JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
      buttonsPanel.add(cancel);

      JPanel buttonWrapper = new JPanel(new BorderLayout(3, 3));
      buttonWrapper.add(buttonsPanel, BorderLayout.CENTER);
      buttonWrapper.add(new SunkenSeparator(), BorderLayout.NORTH);

      panel.add(buttonWrapper, BorderLayout.SOUTH);

      panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

      return dialog;
   }

   // menu action that shows the about box
   private class AboutAction extends AbstractAction
   {
      /**
       * The menu label comes from the "about.menu" resource.
       */
      public AboutAction()
      {
         putValue(Action.NAME, Messages.getString(resourceBundle,
               "about.menu"));
      }

      public void actionPerformed(ActionEvent e)
      {
         // A new dialog is built on each invocation and, unlike showAboutDialog, keeps its packed
         // size.
         JDialog dialog = createDialog(UserInterface.getMainFrame());
         dialog.pack();
         dialog.setLocationRelativeTo(UserInterface.getMainFrame());
         dialog.setVisible(true);
      }
   }
}
