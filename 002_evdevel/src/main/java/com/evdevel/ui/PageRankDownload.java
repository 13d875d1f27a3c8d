/*
 * Offers to download a jar in a modal dialog showing an information icon, localized text and a
 * clickable label with a fixed URL. ShowDialog builds the content and shows it at a fixed size.
 * The Download button hides the dialog and starts a BackgroundTask that calls
 * SeJarDownloader.download with the application's jar path and default proxy settings. The result
 * then goes back to the Swing event thread, which shows a completion message only on success and
 * logs in both cases. Cancel just hides the dialog.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.util.BrowserLauncher;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LinkMouseListener;
import com.evdevel.util.Messages;
import com.evdevel.util.SeJarDownloader;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class PageRankDownload extends EscapeDialog {
  private JFrame mFrame;

  /**
   * Loaded through the system class loader when the class is initialized, from a path inside the
   * classpath.
   */
  public static final ImageIcon kInformationImage = new ImageIcon(ClassLoader
      .getSystemResource("com/evdevel/ui/information_big.png"));

  /**
   * The URL shown as a link in the PageRank dialog.
   */
  private static final String kPageRankURL = "http://www.pagetool.example";

  public PageRankDownload(JFrame frame) {
    super(frame, AbstractApplication.GetResourceBundle()
        .getString("pr.dl.title"), true);

    // The frame is kept both for centring the dialog and as the parent of the later completion
    // message.
    mFrame = frame;
  }

  private JPanel GetMainPanel() {
    final JPanel panel = new JPanel(new BorderLayout(10, 0));

    final JLabel label = new JLabel(AbstractUserInterface.toHtmlWithOptionalBold(Messages.getMessage(AbstractApplication
        .GetResourceBundle(), "pr.dl.text"), false));
    final JLabel label1 = new JLabel(kPageRankURL);
    BrowserLauncher linkLauncher = new BrowserLauncher(AbstractApplication
        .GetResourceBundle());
    // LinkMouseListener ties the URL label to the BrowserLauncher, which handles clicks on the
    // link.
    label1.addMouseListener(new LinkMouseListener(label1, linkLauncher));
    final JLabel imageLabel = new JLabel(kInformationImage);
    imageLabel.setBorder(BorderFactory.createEmptyBorder(20, 10, 0, 10));

    final JPanel imagePanel = new JPanel(new BorderLayout());
    imagePanel.add(imageLabel, BorderLayout.NORTH);
    panel.add(imagePanel, BorderLayout.WEST);

    final JPanel labelPanel = new JPanel(new GridLayout(1, 1));
    labelPanel.add(label);

    final JPanel sndPanel = new JPanel(new BorderLayout(0, 10));
    sndPanel.add(labelPanel, BorderLayout.NORTH);

    JPanel labelPanel2 = new JPanel(new BorderLayout());

    labelPanel2.add(label1, BorderLayout.NORTH);

    sndPanel.add(labelPanel2, BorderLayout.CENTER);
    label1.setVerticalTextPosition(JLabel.BOTTOM);

    panel.add(sndPanel, BorderLayout.CENTER);
    return panel;
  }

  /**
   * Content is built here rather than in the constructor, and the dialog is sized to 350x170
   * around the owner frame before it is shown.
   */
  public void ShowDialog() {
    final JPanel contentPane = (JPanel) this.getContentPane();
    contentPane.setLayout(new BorderLayout());

    contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    contentPane.add(GetMainPanel(), BorderLayout.CENTER);
    contentPane.add(GetButtonsPanel(), BorderLayout.SOUTH);

    setSize(350, 170);
    setLocationRelativeTo(mFrame);
    setVisible(true);
  }

  private JPanel GetButtonsPanel() {
    JPanel panel = new JPanel(new FlowLayout());

    final JButton okButton = new JButton(Messages.getMessage(AbstractApplication
        .GetResourceBundle(), "button.download"));
    final JButton cancelButton = new JButton(AbstractUserInterface.cancelButtonText);

    okButton.addActionListener(new DownloadListener());
    cancelButton.addActionListener(new CloseDialogListener());

    panel.add(okButton);
    panel.add(cancelButton);

    return panel;
  }

  /**
   * The download runs on the BackgroundTask's own thread so the UI stays responsive. The result is
   * final so the inner Runnable can capture it, and it is handed to invokeLater because Swing
   * components must be touched on the event thread. A false result shows no message.
   */
  private void StartDownload() {
    BackgroundTask task = new BackgroundTask() {
      public void run() {
        AbstractApplication.log(Level.CONFIG, AbstractApplication.GetResourceBundle()
            .getString("pr.dl.status"));
        final boolean answer = SeJarDownloader.download(AbstractApplication.GetSEJarPath(),
                                           AbstractApplication.GetDefaultProxySettings());

        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            if (answer) {
              JOptionPane.showMessageDialog(mFrame, AbstractApplication.GetResourceBundle()
                  .getString("pr.finishdownload"));
            }

            AbstractApplication.log(Level.CONFIG, AbstractApplication.GetResourceBundle()
                .getString("ds"));
          }
        });
      }
    };

    task.start();
  }

  class DownloadListener
      implements
        ActionListener {
    public void actionPerformed(ActionEvent e) {
      // The dialog is hidden first, so it closes at once while the download goes on in the
      // background.
      setVisible(false);
      StartDownload();
    }
  }

  class CloseDialogListener
      implements
        ActionListener {
    public void actionPerformed(ActionEvent e) {
      setVisible(false);
    }
  }
}
