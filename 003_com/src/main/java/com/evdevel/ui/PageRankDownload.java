/*
 * Shows a dialog that tells the user about a plugin, displays its download address as a clickable
 * label, and offers Download and Cancel. ShowDialog builds the content from GetMainPanel and
 * GetButtonsPanel, sizes it to 350 by 170 and centres it on the parent frame. Download hides the
 * dialog and hands the work to a GroupThread that calls PageRankChecker.downloadPlugin into the
 * application's jar directory with the default proxy settings, then reports back on the event
 * dispatch thread.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.HyperlinkMouseHandler;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.PageRankChecker;
import com.evdevel.util.UrlOpener;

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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Dialog for the Page Rank download
 * 
 */
public class PageRankDownload extends EscapeDialog
{
    /**
     * Kept so the dialog can be centred on it and so the completion message still has an owner
     * after this dialog is hidden.
     */
    private JFrame mFrame;
    /**
     * Loaded through the system class loader when the class initialises, and shared by all
     * instances.
     */
    public static final ImageIcon kInformationImage = new ImageIcon(ClassLoader
            .getSystemResource("com/evdevel/ui/images/information_big.png"));
    private static final String kPageRankURL = "http://www.plugin-download.example";

    public PageRankDownload(JFrame parent)
    {
        super(parent, AbstractApplication.getResourceBundle()
                .getString("pr.dl.title"), true);
        // No content is built here; the panels are added only when ShowDialog runs.
        mFrame = parent;
    }

    /**
     * Return the panel with the text and url
     * 
     * @return the panel with the text and url
     */
    private JPanel GetMainPanel()
    {
        JPanel result = new JPanel(new BorderLayout(10, 0));
        JLabel infoLabel = new JLabel(AbstractUserInterface.wrapHtmlParagraph(
                LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "pr.dl.text"),false));
        JLabel url = new JLabel(kPageRankURL);
        UrlOpener mUrlOpener = new UrlOpener(AbstractApplication.getResourceBundle());
        // Mouse handling for the address label is delegated to HyperlinkMouseHandler, which gets a
        // UrlOpener built with the application's resource bundle.
        url.addMouseListener(new HyperlinkMouseHandler(url, mUrlOpener));

        JLabel infoImage = new JLabel(kInformationImage);
        // The icon is placed NORTH inside its own BorderLayout panel, so it stays at its natural
        // height at the top of the west column instead of being stretched.
        infoImage.setBorder(BorderFactory.createEmptyBorder(20, 10, 0, 10));
        JPanel imagePanel = new JPanel(new BorderLayout());
        imagePanel.add(infoImage, BorderLayout.NORTH);
        result.add(imagePanel, BorderLayout.WEST);
        JPanel tp = new JPanel(new GridLayout(1, 1));
        tp.add(infoLabel);
        // The text goes above and the address below, with a 10 pixel vertical gap between them.
        JPanel ip = new JPanel(new BorderLayout(0, 10));
        ip.add(tp, BorderLayout.NORTH);

        JPanel ui = new JPanel(new BorderLayout());
        ui.add(url, BorderLayout.NORTH);
        ip.add(ui, BorderLayout.CENTER);
        url.setVerticalTextPosition(SwingConstants.TOP);
        result.add(ip, BorderLayout.CENTER);
        return result;
    }

    /**
     * Show the dialog
     */
    public void ShowDialog()
    {
    	JPanel pane=(JPanel)getContentPane();
    	pane.setLayout(new BorderLayout());
    	pane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    	pane.add(GetMainPanel(), BorderLayout.CENTER);
        pane.add(GetButtonsPanel(), BorderLayout.SOUTH);

        setSize(350, 170);
        setLocationRelativeTo(mFrame);
        setVisible(true);
    }

    /**
     * Return the download/cancel buttons
     * 
     * @return the download/cancel buttons
     */
    private JPanel GetButtonsPanel()
    {
        JPanel result = new JPanel(new FlowLayout());
        JButton okButton = new JButton(LocalizedStrings.getString(AbstractApplication
                .getResourceBundle(), "button.download"));
        JButton cancelButton = new JButton(AbstractUserInterface.cancelLabel);
        okButton.addActionListener(new DownloadListener());
        cancelButton.addActionListener(new CancelListener());
        result.add(okButton);
        result.add(cancelButton);
        return result;
    }

    /**
     * User wants download
     */
    private void StartDownload()
    {
        new GroupThread()
        {
            @Override
            public void run()
            {
                AbstractApplication.log(Level.CONFIG, AbstractApplication
                        .getResourceBundle().getString("pr.dl.status"));
                // The download call runs in the GroupThread's run method rather than in the button
                // handler; its result is final so the Runnable below can read it.
                final boolean downloaded = PageRankChecker.downloadPlugin(AbstractApplication.getJarDirectory(), AbstractApplication.GetDefaultProxySettings());
                // Swing components must be touched only on the event dispatch thread, so the
                // result is posted there with invokeLater.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        // A completion message appears only on success; on failure nothing is
                        // shown and only the log line follows.
                        if (downloaded)
                            JOptionPane.showMessageDialog(mFrame, AbstractApplication.getResourceBundle().getString("pr.finishdownload"));
                        
                        AbstractApplication.log(Level.CONFIG, AbstractApplication
                                .getResourceBundle().getString("ds"));
                    }
                });
            }
        }.start();
    }

    class DownloadListener implements ActionListener
    {
        public void actionPerformed(ActionEvent ev)
        {
            // The dialog is hidden before the download starts, so it is not left open during the
            // transfer.
            setVisible(false);
            StartDownload();
        }
    }

    class CancelListener implements ActionListener
    {
        public void actionPerformed(ActionEvent ev)
        {
            setVisible(false);
        }
    }
}
