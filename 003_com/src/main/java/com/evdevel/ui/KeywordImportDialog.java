/*
 * Modal dialog that downloads a web page, pulls keyword text from its title and/or meta keywords
 * tag, and lets the user edit the result before handing each line to a keyword listener. The
 * constructor reads the last URL from settings, builds the widgets and shows the dialog.
 * startImport checks the URL field, starts importFromUrl on a GroupThread and then shows a modal
 * wait dialog. The worker reads the whole response into a ByteBuffer and decodes it once as UTF-8
 * to detect the page's charset. It then decodes it again, extracts the text, appends it to the
 * result area through invokeLater and hides the wait dialog. OK saves the URL and passes the text
 * on line by line.
 */
package com.evdevel.ui;

import com.evdevel.ApplicationBase;
import com.evdevel.GroupThread;
import com.evdevel.settings.Settings;
import com.evdevel.util.Charsets;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.HttpUtil;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.TextEscaper;
import com.evdevel.util.KeywordImporter;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class KeywordImportDialog
{
    /**
     * Shared by the static label array below, so it must be set before that array is built.
     */
    private static final ResourceBundle bundle = ApplicationBase.getResourceBundle ();

    private JPanel    southPanel = new JPanel ();
    private JTextField urlField;
    private JButton   importButton = new JButton ();
    private JLabel    urlLabel     = new JLabel ();
    private Border    emptyBorder;
    private JPanel          centerPanel = new JPanel ();
    private CustomScrollPane scrollPane;
    private JTextArea       resultArea   = new JTextArea ();
    private JPanel          buttonPanel      = new JPanel ();
    private JButton         helpButton       = new JButton ();
    private JPanel          eastButtonPanel  = new JPanel ();
    private JButton         okButton         = new JButton ();
    private JButton         cancelButton     = new JButton ();
    private JLabel          sourceLabel      = new JLabel ();
    private JCombo       sourceCombo      = new JCombo ();

    public static final int SOURCE_ALL           = 0;
    public static final int SOURCE_PAGE_TITLE    = 1;
    public static final int SOURCE_META_KEYWORDS = 2;
    
    /**
     * The array order must match the SOURCE_ constants, because the combo's selected index is used
     * as the source code.
     */
    private static final String[] sourceLabels = {
        LocalizedStrings.getString (bundle, "keyimport.from.all"),
        LocalizedStrings.getString (bundle, "keyimport.from.pagetitle"),
        LocalizedStrings.getString (bundle, "keyimport.from.metakewords")
    };
    
    private EscapeDialog dialog;
    private static final int DIALOG_WIDTH  = 500;
    private static final int DIALOG_HEIGHT = 400;
    private KeywordImporter.KeywordListener targetList;
    private Settings settings;
    private ProxySettings    proxySettings;
    private JFrame parent;

    /**
     * The choices offered by chooseEncoding when the page declares no charset.
     */
    private final String[] encodings = Charsets.getCharsetNames ();

    private String lastUrl;
    public  static final String LAST_URL_KEY = "import.lasturl";
    /**
     * 5 * 6 * 1024 = 30720 bytes; used as the initial download buffer, as the step the buffer
     * grows by, and as the reader's buffer size.
     */
    private static final int BUFFER_SIZE = 5 * 6 * 1024;
    /**
     * 2070 * 2 = 4140 bytes are read per call. This is smaller than BUFFER_SIZE, so one growth
     * step always makes room for a chunk.
     */
    private static final int READ_CHUNK_SIZE = 2070*2;

    /**
     * Used by both the UI thread and the worker; startImport replaces it for each import.
     */
    WaitDialog waitDialog;

    public
    KeywordImportDialog (KeywordImporter.KeywordListener targetList, Settings settings, ProxySettings proxySettings, JFrame parent)
    {
        this.targetList   = targetList;
        this.settings     = settings;
        this.proxySettings = proxySettings;
        this.parent       = parent;
        lastUrl = "";

        // Falls back to an empty field when no URL was saved.
        lastUrl = this.settings.getString (LAST_URL_KEY, "");

        buildUi ();
        showDialog ();
    }

    private String
    chooseEncoding ()
    {
        // UTF-8 is preselected, and cancelling the chooser also gives UTF-8, so the result is
        // never null.
        String enc = (String) JOptionPane.showInputDialog (
            dialog, LocalizedStrings.getString (bundle, "choose.url.encoding"),
            LocalizedStrings.getString (bundle, "choose.url.encoding"), 
            JOptionPane.PLAIN_MESSAGE, null, encodings, "UTF-8");
        if (enc == null)
            return "UTF-8";
        return enc;
    }

    private void
    buildUi ()
    {
        String title = LocalizedStrings.getString (bundle, "keyimport.title");

        dialog      = new EscapeDialog (parent, title, true);

        // The saved URL is prefilled and fully selected, so typing replaces it.
        urlField    = new JTextField (lastUrl);

        urlField.setSelectionStart (0);
        urlField.setSelectionEnd (lastUrl.length ());

        urlField.addKeyListener (new KeyAdapter () {
            @Override
            public void keyPressed (KeyEvent evt) {
                // Enter in the URL field starts the same import as the Import button.
                if (evt.getKeyCode () == KeyEvent.VK_ENTER)
                    startImport ();
            }
        });

        JPanel   contentPane = (JPanel) dialog.getContentPane ();
	// One row, two columns and a 6 pixel gap, so OK and Cancel get equal widths.
	GridLayout glayout   = new GridLayout (1, 2, 6, 0);

        emptyBorder  = BorderFactory.createEmptyBorder (4, 4, 4, 4);

        contentPane.setLayout (new BorderLayout ());
        southPanel.setLayout (new BorderLayout (4, 4));
        centerPanel.setLayout (new BorderLayout ());
        buttonPanel.setLayout (new BorderLayout ());

        eastButtonPanel.setLayout (glayout);

        // Import fetches the page, OK accepts the edited text, and Cancel closes without saving
        // anything.
        importButton.addActionListener (new StartListener ());
        okButton.addActionListener (new ImportListener ());
        cancelButton.addActionListener (new CancelListener ());

        urlLabel.setText (LocalizedStrings.getString (bundle, "url.text"));
        importButton.setText (LocalizedStrings.getString (bundle, "button.import"));
        okButton.setText (AbstractUserInterface.okLabel);
	helpButton.setText (AbstractUserInterface.helpLabel);
        cancelButton.setText (AbstractUserInterface.cancelLabel);
        try {
            // A help setup failure is only logged, so the dialog still builds without help.
            AbstractUserInterface.getHelpDialog ().enableButtonHelp ("query", helpButton);
        } catch (Exception ex) {
            ApplicationBase.log (Level.INFO, "Help problem " + ex.getMessage ());
        }

        southPanel.setBorder (emptyBorder);
        centerPanel.setBorder (emptyBorder);
        buttonPanel.setBorder (emptyBorder);

        JPanel scrollPanel = new JPanel (new BorderLayout ());
        scrollPanel.setBorder (BorderFactory.createTitledBorder (LocalizedStrings.getString (bundle, "import.kw.found")));

        scrollPane = new CustomScrollPane (resultArea);
        scrollPanel.add (scrollPane, BorderLayout.CENTER);

	sourceLabel.setText (LocalizedStrings.getString (bundle, "keyimport.from"));
        // Added in SOURCE_ order so that getSelectedIndex returns the matching constant.
        sourceCombo.addItem (sourceLabels[SOURCE_ALL]);
        sourceCombo.addItem (sourceLabels[SOURCE_PAGE_TITLE]);
        sourceCombo.addItem (sourceLabels[SOURCE_META_KEYWORDS]);

        JPanel importPanel = new JPanel (new BorderLayout (4, 4));
        importPanel.add (urlField,   BorderLayout.CENTER);
        importPanel.add (importButton, BorderLayout.EAST);
        importPanel.add (urlLabel,   BorderLayout.WEST);

	JPanel sourcePanel = new JPanel (new BorderLayout (4, 4));
	sourcePanel.add (sourceLabel, BorderLayout.WEST);
        sourcePanel.add (sourceCombo, BorderLayout.CENTER);

        southPanel.add (importPanel, BorderLayout.NORTH);
        southPanel.add (sourcePanel, BorderLayout.WEST);

        contentPane.add (southPanel, BorderLayout.NORTH);
        contentPane.add (centerPanel, BorderLayout.CENTER);

	centerPanel.add (scrollPanel, BorderLayout.CENTER);
	centerPanel.add (buttonPanel, BorderLayout.SOUTH);
	
	buttonPanel.add (helpButton, BorderLayout.WEST);
        buttonPanel.add (eastButtonPanel, BorderLayout.EAST);

        eastButtonPanel.add (okButton, null);
        eastButtonPanel.add (cancelButton, null);
    }

    private void
    startImport ()
    {
        String urlStr = urlField.getText ().trim ();
        // A blank or whitespace-only field gives an error message and no fetch.
        if (urlStr.length () == 0) {
            String err = LocalizedStrings.getString (bundle, "keyimport.invalidurl");
            JOptionPane.showMessageDialog (dialog, err,
                                           LocalizedStrings.getString (bundle, "error"),
                                           JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The trimmed text is written back because importFromUrl reads the field again.
        urlField.setText (urlStr);

	waitDialog = new WaitDialog (dialog);

	// The worker must be running before the modal wait dialog is shown, because show blocks this
	// thread until the worker hides it.
	new GroupThread () {
	    public void run() 
	    {
		importFromUrl (waitDialog);
	    }
        }.start ();	

	// modal
	waitDialog.show ();
    }

    private void
    importFromUrl (final WaitDialog wd)
    {
        String urlStr = urlField.getText ();
        URL    url    = null;

        if (!urlStr.matches ("\\S+://\\S+")) {
            urlStr = "http://" + urlStr;
        }
        try {
            url = new URL (urlStr);
        } catch (MalformedURLException ex) {

            // A malformed URL is only logged; the wait dialog closes without a message.
            String err = LocalizedStrings.getString (bundle, "keyimport.invalidurl");
            err += " " + urlStr;

            ApplicationBase.log (Level.SEVERE, err, ex);

            wd.hide ();
            return;
        }

        InputStream urlReader;

        try {
            // Opens the stream with a 10 * 1000 timeout argument and the proxy settings.
            urlReader = HttpUtil.openStream (url, 10 * 1000, proxySettings);
        } catch (Exception ex) {

            String err = LocalizedStrings.getString (bundle, "keyimport.cannotconnect");
            err += " " + urlStr;

            ApplicationBase.log (Level.SEVERE, err, ex);

            waitDialog.hide ();

            return;
        }

        if (urlReader == null) {
            String err = LocalizedStrings.getString (bundle, "keyimport.cannotconnect");
            err += " " + urlStr;

            // The error is shown only while the wait dialog is still up, so nothing pops up after
            // the user has cancelled.
            if (waitDialog.dialog.isVisible ())
                JOptionPane.showMessageDialog (dialog, err,
                                               LocalizedStrings.getString (bundle, "error"),
                                               JOptionPane.ERROR_MESSAGE);

            waitDialog.hide ();

            return;
        }

        try
        {
            // first, read bytes from url and buffer stream
            ByteBuffer    bb      = ByteBuffer.allocate (BUFFER_SIZE);
            // err stays null unless the chosen encoding is unsupported.
            StringBuffer  sb      = null;
	    String        err     = null;

            // The result must be reassigned, because readStream returns a new buffer once it has
            // had to grow.
            bb = readStream (urlReader, bb, urlStr);

            // The first decode as UTF-8 only serves to find the charset the page declares.
            sb = decodeBuffer (bb, "UTF-8");

            String enc = null;

            try {

                // When no charset is detected, the user is asked to choose one.
                enc = TextEscaper.detectCharset (sb.toString ());

                if (enc == null)
                    enc = chooseEncoding ();

                // Decodes the same bytes again, now with the detected or chosen charset.
                sb  = decodeBuffer (bb, enc);

            } catch (UnsupportedEncodingException ex) {
                // If the charset is unsupported, sb keeps the UTF-8 text and enc is set, so
                // extraction goes on with that text.
                err = LocalizedStrings.format (bundle, "unenc", enc, urlStr);
                ApplicationBase.log (Level.FINE, err, ex);
            }

            // This return still passes through the finally block, which hides the wait dialog.
            if (sb == null || enc == null)
                return;

            // The source is read when the download ends, so a change made while waiting still
            // counts.
            final int source = sourceCombo.getSelectedIndex ();
	    final String title = extractTitle (sb.toString ());
            final String keywords = extractKeywords (sb.toString ());
	    switch (source) {
	    case SOURCE_ALL:
		// With All, the import fails only when both the title and the keywords are missing.
		if (title == null && keywords == null) {
		    showNotFound ();
		    return;
		}
                // The result area is changed on the event thread. The title comes before the
                // keywords, and each already ends in a newline.
                SwingUtilities.invokeLater (new Runnable () {
                    public void run () {
                        if (title != null)
                            resultArea.append (title);
                        if (keywords != null)
                            resultArea.append (keywords);
                    }
                });
		break;
	    case SOURCE_PAGE_TITLE:
		if (title == null) {
		    showNotFound ();
		    return;
		}
                SwingUtilities.invokeLater (new Runnable () {
                    public void run () {
                        resultArea.append (title);
                    }
                });
		break;
	    case SOURCE_META_KEYWORDS:
		if (keywords == null) {
		    showNotFound ();
		    return;
		}
                SwingUtilities.invokeLater (new Runnable () {
                    public void run () {
                        resultArea.append (keywords);
                    }
                });
		break;
	    }
        }
        catch (Exception ex) {
            // Any other failure is only logged, with no message to the user.
            ApplicationBase.log (Level.SEVERE, LocalizedStrings.getString (bundle, "keyimport.notfound"), ex);
        }
        finally
        {
	    // Hiding the wait dialog releases the show call in startImport.
	    waitDialog.hide();
        }

    }

    private void
    showNotFound ()
    {
	// The message is shown only if the user has not already closed the wait dialog.
	if (waitDialog.dialog.isVisible()) {
	    String err = LocalizedStrings.getString (bundle, "keyimport.notfound");
	    JOptionPane.showMessageDialog (dialog, err,
					   LocalizedStrings.getString (bundle,"error"),
					   JOptionPane.ERROR_MESSAGE);
	}

	waitDialog.hide();
    }

    private String
    extractKeywords (String page)
    {
        String keywords;
        // The first alternative matches name before content and fills group 1; the second matches
        // content before name and fills group 2. Only the first matching tag is used. For example,
        // <meta name="keywords" content="a, b;c"> gives group 1 "a, b;c".
        Pattern pattern = Pattern.compile("(?:<meta[^>]*?name\\s*=\\s*(?:\"|')*keywords(?:\"|')*"
                                          + "[^>]*?content\\s*=\\s*(?:\"|')([^>]*?)(?:\"|')[^>]*?>)"
                                          + "|(?:<meta[^>]*?content\\s*=\\s*(?:\"|')([^>]*?)(?:\"|')"
                                          + "[^>]*?name\\s*=\\s*(?:\"|')*keywords(?:\"|')*[^>]*?>)",
                                          Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher (page);

        keywords = null;
        if (matcher.find ()) {
            // An empty group 1 falls through to group 2, which holds the text when the attributes
            // are in the other order.
            keywords = matcher.group (1);
            if (keywords == null || keywords.length () <= 0)
                keywords = matcher.group (2);
        }
        if (keywords != null) {
            // Commas and semicolons, with the spaces around them, become line breaks: "a, b;c"
            // becomes "a\nb\nc\n" once the final newline is added.
            keywords = keywords.replaceAll ("\\s*(,|;)\\s*", "\n");
            keywords = keywords + "\n";
        }
        return keywords;
    }

    private String
    extractTitle (String page)
    {
        String             title = null;
        Pattern            pTitle;
        Matcher            matcher;

        // Only the first title is taken. It is non-greedy, so it ends at the nearest closing tag,
        // and DOTALL lets it span lines.
        pTitle = Pattern.compile ("<title>(.*?)</title>",
                                  Pattern.DOTALL |
                                  Pattern.CASE_INSENSITIVE);
        
        matcher = pTitle.matcher (page);
        if (matcher.find ())
            title = matcher.group (1);
        if (title != null) {
            // Each whitespace run collapses to one space: "<title> My\n  Page </title>" becomes "
            // My Page \n".
            title = title.replaceAll ("\\s+", " ");
            title = title + "\n";
        }
        return title;
    }

    private void
    acceptImport ()
    {
        // The URL is saved on OK even if no import was run.
        settings.setString (LAST_URL_KEY, urlField.getText ());

        // StringTokenizer skips empty tokens, so blank lines in the result area add no keywords.
        StringTokenizer st = new StringTokenizer (resultArea.getText (), "\n");
        while (st.hasMoreTokens ()) {
            String keyword = st.nextToken ();
            targetList.addKeywordText (keyword);
        }

        dialog.dispose ();
    }

    private void
    showDialog ()
    {
        // 500 by 400 pixels, centred on the parent frame.
        dialog.setSize (DIALOG_WIDTH, DIALOG_HEIGHT);
	dialog.setLocationRelativeTo (parent);
        dialog.setVisible (true);
    }

    private StringBuffer
    decodeBuffer (ByteBuffer bb, String enc)
       throws UnsupportedEncodingException
    {
        // Null in gives null out, with no exception.
        if (bb== null || enc == null)
            return null;

        InputStream    is;
        InputStreamReader   isr;
        BufferedReader reader;

        is     = new ByteArrayInputStream (bb.array ());
        // The whole backing array is decoded up to its capacity, not only up to the last byte
        // written. The constructor throws UnsupportedEncodingException for unknown charset names.
        isr    = new InputStreamReader (is, enc);
        reader = new BufferedReader (isr, BUFFER_SIZE);

        StringBuffer sb = new StringBuffer ();
        char[]       cbuff = new char  [4096];
        int          read;

        try
            {
                while ((read = reader.read (cbuff, 0, cbuff.length)) != -1)
                    sb.append (cbuff, 0, read);
            }
        catch (IOException ex)
            {
                // After a read error, the text decoded so far is returned.
                ApplicationBase.log (Level.FINE, "Error reading byte array.", ex);
                return sb;
            }
        finally
            {
                try {
                    // Closing errors are ignored, since the text is already complete.
                    reader.close ();
                }
                catch (IOException ex) { ;}
            }
        return sb;
    }

    /**
     * Copies the whole stream into bb, growing by BUFFER_SIZE as it goes. Stops at end of stream
     * or after three reads in a row that return nothing or time out. Other I/O errors propagate.
     * Returns the buffer that holds the bytes, which is a new one once bb has grown.
     */
    private ByteBuffer
    readStream (InputStream urlReader, ByteBuffer bb, String urlStr)
        throws Exception
    {
        byte[]   tempBytes;
        int      readBytes;
        int      totalReadBytes;
        int      timeoutsCount;
        int      maxTimeouts;

        tempBytes      = new byte [READ_CHUNK_SIZE];

        readBytes       = 0;
        timeoutsCount   = 0;
        totalReadBytes  = 0;
        maxTimeouts     = 3;

        while (true)
            {
                // The retry count starts at zero for each chunk, so only consecutive empty reads
                // count toward the limit.
                timeoutsCount = 0;
                readBytes     = 0;

                // Lets other threads run between chunks, such as the event thread that redraws the
                // wait dialog.
                Thread.yield ();

                // Keeps trying while nothing has arrived, up to three empty reads or timeouts.
                while (readBytes == 0 && timeoutsCount < maxTimeouts)
                    {
                        try
                            {
                                readBytes = urlReader.read (tempBytes, 0, tempBytes.length);
                                // End of stream (-1) also counts once here, but it ends the inner
                                // loop because readBytes is no longer 0.
                                if (readBytes <= 0)
                                    timeoutsCount++;
                            }
                        catch (SocketTimeoutException ex)
                            {
                                timeoutsCount ++;
                                ApplicationBase.log (Level.FINE, "socket read timeout (" + timeoutsCount + ") for " + urlStr);
                            }
                        catch (IOException ex)
                            {
                                throw ex;
                            }
                    }
                // Three zero-byte reads or timeouts in a row end the download with whatever was
                // read.
                if (timeoutsCount >= maxTimeouts)
                    {
                        ApplicationBase.log (Level.FINE, "Timeout/IOException: ");
                        return bb;
                    }
                // End of stream returns the bytes read so far.
                if (readBytes < 0)
                    return bb;
                try
                    {
                        //grow buffer if needed
                        if (bb.array ().length < totalReadBytes + readBytes)
                            {
                                // For example, with a capacity of 30720, 28000 bytes stored and
                                // 4140 new ones, 32140 > 30720. A 61440-byte buffer is allocated
                                // and the 28000 bytes are copied into it first.
                                ByteBuffer oldBb = bb;
                                // Reassigning the parameter does not reach the caller, so the
                                // grown buffer is handed back as the result.
                                bb = ByteBuffer.allocate (oldBb.array ().length + BUFFER_SIZE);
                                // After this copy the new buffer's position equals totalReadBytes,
                                // so the next put appends in the right place.
                                bb.put (oldBb.array (), 0, totalReadBytes);
                            }
                        //copy bytes to buffers ByteBuffer 
                        bb.put (tempBytes, 0, readBytes);
                        
                        // The count of valid bytes is kept apart from the buffer's capacity.
                        totalReadBytes += readBytes;
                    }
                catch (Exception ex)
                    {
                        throw ex;
                    }
            }
    }

    /**
     * Import button handler; it runs the same path as Enter in the URL field.
     */
    class StartListener implements ActionListener
    {
        public void actionPerformed (ActionEvent evt)
        {
            startImport ();
        }
    }

    /**
     * OK handler; it saves the URL, passes the keywords on and closes.
     */
    class ImportListener implements ActionListener
    {
        public void actionPerformed (ActionEvent evt)
        {
            acceptImport ();
        }
    }

    /**
     * Cancel handler; it closes without saving the URL or passing any keywords.
     */
    class CancelListener implements ActionListener
    {
        public void actionPerformed (ActionEvent evt)
        {
            dialog.dispose ();
        }
    }

    static
    class WaitDialog
    {
	JDialog dialog;
	/**
	 * The text shown while the page loads.
	 */
	final String message = LocalizedStrings.getString (bundle, "reg.send.wait");
		
	public
	WaitDialog (JDialog dialog) 
	{
	    // A modal child of the import dialog, so show blocks its caller until hide is called.
	    this.dialog = new JDialog (dialog, LocalizedStrings.getString (bundle, "button.import"), true);
			
	    JLabel lbl = new JLabel (message);
	    lbl.setHorizontalAlignment (SwingConstants.CENTER);
	    lbl.setVerticalAlignment (SwingConstants.CENTER);
					
	    JButton btnCancel = new JButton (AbstractUserInterface.cancelLabel);
	    btnCancel.addActionListener (new ActionListener () {
                    public
                    void actionPerformed (ActionEvent evt) {
                        // Cancel only hides the wait dialog; the worker keeps running, and later
                        // messages check whether the dialog is still visible.
                        hide ();
                    }
                });
			
	    JPanel panelButon = new JPanel (new FlowLayout ());
	    panelButon.add (btnCancel);
					
	    JPanel contentPanel = (JPanel) this.dialog.getContentPane ();
            contentPanel.setLayout (new BorderLayout ());
            contentPanel.setBorder (BorderFactory.createEmptyBorder (4, 4, 4, 4));
            contentPanel.add (lbl, BorderLayout.CENTER);
            contentPanel.add (panelButon, BorderLayout.SOUTH);

	    // 200 by 100 pixels, centred on the import dialog.
	    this.dialog.setSize (200, 100);
	    this.dialog.setLocationRelativeTo (dialog);
	}
		
	public
	void show () 
	{
	    dialog.setVisible (true);
	}
	
	public
	void hide () 
	{
	    dialog.setVisible (false);
	}
    }
}
