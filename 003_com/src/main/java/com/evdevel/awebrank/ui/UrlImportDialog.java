/*
 * Fetches a web page, collects the links in its href attributes into an editable text area, and
 * imports the listed addresses into the EditURLs website list. Constructing the dialog reads the
 * last address from storage, builds the layout and shows it. Enter or the import button starts a
 * fetch: a wait dialog opens, a background thread downloads and parses the page, appends the
 * absolute links it found and hides the wait dialog, or reports an error. OK imports each line and
 * saves the address; Cancel closes without saving.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.util.IdnUtil;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.HttpUtil;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class UrlImportDialog {
    private static ResourceBundle messages = Application.getResourceBundle();
	
    private JPanel topPanel = new JPanel();
    private JTextField urlField;
    private JButton importButton = new JButton();
    private JLabel urlLabel = new JLabel();
    private Border emptyBorder;
    private JPanel centerPanel = new JPanel();
    private CustomScrollPane scrollPane  = new CustomScrollPane();
    private JTextArea foundUrlsArea = new JTextArea();
    private JPanel bottomPanel = new JPanel();
    private JButton helpButton = new JButton();
    private JPanel buttonPanel = new JPanel();
    private JButton importAllButton = new JButton();
    private JButton cancelButton = new JButton();
    private EscapeDialog dialog;
    private static final int DIALOG_WIDTH = 500;
    private static final int DIALOG_HEIGHT = 400;
    /**
     * Group 1 takes the attribute value after any quotes, lazily up to the first quote, whitespace
     * or '>'. For example, ' href="/about">' gives /about. Whitespace is required before href.
     */
    public static final String HREF_PATTERN = "\\s+href\\s*=\\s*\"*'*(.*?)(?:'|\"|\\s+|>)";
    private String lastUrl;
    private EditURLs editUrls;
    
    public static final String LAST_URL_KEY = "import.url.lasturl";
        
    public UrlImportDialog(EditURLs editUrls) {
        this.editUrls = editUrls;
        // An empty default is used when no address has been saved yet.
        lastUrl = Application.GetStorage().getString(LAST_URL_KEY, "");
        buildLayout();
        // Because the dialog is shown from the constructor, creating an instance opens it.
        showDialog();
    }    
    
    private void buildLayout() {
    	String title = LocalizedStrings.getString(messages, "keyimport.fromurl");
		dialog = new EscapeDialog(
				UserInterface.getMainFrame(), title, 
				true);
    	
        urlField = new JTextField(lastUrl);
        // The whole saved address is preselected, so typing replaces it.
        urlField.setSelectionStart(0);
        urlField.setSelectionEnd(lastUrl.length());
        urlField.addKeyListener(new KeyAdapter() {
        	public void keyPressed(KeyEvent e) {
        		if (e.getKeyCode() == KeyEvent.VK_ENTER)
        			startImport();
        	}
        });
    	
        JPanel cp = (JPanel)dialog.getContentPane();
        // One row of two equal cells gives OK and Cancel the same width.
        GridLayout gridLayout = new GridLayout(1,2);
        gridLayout.setHgap(6);
        gridLayout.setVgap(0);
        
        emptyBorder = BorderFactory.createEmptyBorder(4,4,4,4);
        
        cp.setLayout(new BorderLayout());
        topPanel.setLayout(new BorderLayout(4, 0));
        centerPanel.setLayout(new BorderLayout());
        bottomPanel.setLayout(new BorderLayout());
        
        buttonPanel.setLayout(gridLayout);
        
        importButton.addActionListener(new FetchListener());
        importAllButton.addActionListener(new ImportAllListener());
        cancelButton.addActionListener(new CloseListener());
        
        urlLabel.setText(LocalizedStrings.getString(messages, "url.text"));
		importButton.setText(LocalizedStrings.getString(messages, "button.import"));
		importAllButton.setText(UserInterface.okLabel);
		helpButton.setText(UserInterface.helpLabel);
        cancelButton.setText(UserInterface.cancelLabel);
        // A failure to enable help is only logged, and the dialog still opens.
        try {
			UserInterface.getHelpDialog().enableButtonHelp("url", helpButton);
		} catch (Exception e1) {
			AbstractApplication.log(Level.INFO,
					"Help problem " + e1.getMessage());
		}
        
        topPanel.setBorder(emptyBorder);
        centerPanel.setBorder(emptyBorder);
        bottomPanel.setBorder(emptyBorder);
        
        JPanel scrollMain = new JPanel(new BorderLayout());
        scrollMain.setBorder(
        		BorderFactory.createTitledBorder(
        				LocalizedStrings.getString(messages, "import.url.found")));       
                
        scrollMain.add(scrollPane, BorderLayout.CENTER);
        
        cp.add(topPanel, BorderLayout.NORTH);
        topPanel.add(urlField, BorderLayout.CENTER);
        topPanel.add(importButton, BorderLayout.EAST);
        topPanel.add(urlLabel, BorderLayout.WEST);
        
        cp.add(centerPanel, BorderLayout.CENTER);
        centerPanel.add(scrollMain, BorderLayout.CENTER);
        centerPanel.add(bottomPanel, BorderLayout.SOUTH);
        bottomPanel.add(helpButton, BorderLayout.WEST);
        bottomPanel.add(buttonPanel, BorderLayout.EAST);
        buttonPanel.add(importAllButton, null);
        buttonPanel.add(cancelButton, null);
        
        scrollPane.getViewport().add(foundUrlsArea, null);
    }

    
    private void startImport() {
    	// Only the empty check runs here. Parsing the address happens in fetchLinks, on the worker
    	// thread.
    	String actualUrl = urlField.getText().trim();
    	if(actualUrl .length() == 0) {
    		JOptionPane.showMessageDialog(dialog,
					LocalizedStrings.getString(messages, "keyimport.invalidurl"),
					LocalizedStrings.getString(messages, "error"),
					JOptionPane.ERROR_MESSAGE);
    		return;
    	}
    	
    	// The trimmed text is written back because fetchLinks reads the field again instead of
    	// taking the address as a parameter.
    	urlField.setText(actualUrl);
    	
    	// A new wait dialog is made per fetch; the worker thread and its cancel checks use only
    	// the dialog made for that fetch.
    	final WaitDialog currentDialog = new WaitDialog(dialog);
    	
		// fetch in the background once the modal wait dialog is open, so the worker cannot
		// finish before the dialog shows and leave it open
		currentDialog.waitDialog.addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				new GroupThread() {
					public void run() {
						fetchLinks(currentDialog);
					}
				}.start();
			}
		});
		// The wait dialog is a modal JDialog, so show blocks until hide is called, either by the
		// worker when it ends or by the wait dialog's Cancel button.
		currentDialog.show();
    }
    
    // Resolves a "../"-prefixed link against the path of the base URL.
    private String resolveRelativeUrl(URL baseUrl, String url) {
    	// Returns null for anything that does not start with "../", including mailto: links passed
    	// in by fetchLinks, so those links are dropped.
    	if(!url.startsWith("../"))
    		return null;
    	
    	String updatedUrl = url;
    	// Starts at 1 because the last segment of the base path is removed in addition to one
    	// segment per "../".
    	int upCount = 1;
    	
    	boolean keep = true;
    	while(keep) {
    		if(updatedUrl.startsWith("../")) {
    			// A bare "../" with nothing after it is left in place rather than stripped to an
    			// empty link.
    			if(updatedUrl.length() > 3) {
	    			updatedUrl = updatedUrl.substring(3);
	    			upCount ++;
    			} else {
    				keep = false;
    			}
    		} else {
    			keep = false;
    		}
    	}
    	
    	
    	// The path is reversed so that segments can be cut from its end with indexOf. The first
    	// reversed character, which is the last character of the real path, is dropped. An empty
    	// path makes substring throw; the exception is ignored and path stays empty.
    	String path = new StringBuffer(baseUrl.getPath()).reverse().toString();
    	try {
    		path = path.substring(1);
    	} catch( Exception e) {
    	}
    	
    	for(int i = 0; i < upCount; i ++) {
    		if(path.length() == 0)
    			break;
    		int start = path.indexOf('/') + 1;
        	path = path.substring(start);
    	}
    	
    	// The scheme is always http, whatever scheme the base address used.
    	return "http://" + baseUrl.getAuthority() + 
    		new StringBuffer(path).reverse().toString() + "/" + updatedUrl;
    }
    
    private void fetchLinks(final WaitDialog progressDialog) {
    	URL url = null;
    	// Runs on the worker thread started in startImport. Every return taken while the wait
    	// dialog is still up hides progressDialog, which lets the modal wait in startImport end.
    	String actualUrl = urlField.getText();
    	// A trailing slash marks the address as a directory when plain relative links are resolved.
    	final boolean directoryUrl = actualUrl.trim().endsWith("/");
    	
    	// Trailing slashes are stripped before the address is parsed.
    	while(actualUrl.endsWith("/"))
    		actualUrl = actualUrl.substring(0, actualUrl.length() - 1);
    	        
        if(!actualUrl.matches("\\S+://\\S+"))
        	actualUrl = "http://" + actualUrl;
        	
        try {
        	url = new URL(actualUrl);
        } catch (MalformedURLException e) {
        }

        if (url == null) {
            JOptionPane.showMessageDialog(dialog,
					LocalizedStrings.getString(messages, "keyimport.invalidurl"),
					LocalizedStrings.getString(messages, "error"),
					JOptionPane.ERROR_MESSAGE);
            progressDialog.hide();
			return;
        }
        
        BufferedReader urlReader = null;
        try {
        	// A connection failure, whether thrown and logged or returned as null, ends in the
        	// same cannot-connect message below.
        	urlReader = HttpUtil.fetchReaderWithAgent(url, 10000, 1, null, Application.GetDefaultProxySettings(),
        			"Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.1) Gecko/20061204 Firefox/2.0.0.1");
        } catch (Exception e) {
        	AbstractApplication.log(Level.INFO, "could not connect to url:" + actualUrl, e);
		}
        if (urlReader == null) {
            // Error messages are skipped when the user has already cancelled and so hidden the
            // wait dialog.
            if(progressDialog.waitDialog.isVisible())
	        	JOptionPane.showMessageDialog(dialog,
					LocalizedStrings.getString(messages, "keyimport.cannotconnect"),
					LocalizedStrings.getString(messages, "error"),
					JOptionPane.ERROR_MESSAGE);
	        progressDialog.hide();
			return;
        }
        
        StringBuffer sbuf = new StringBuffer();
		try {
			String s;
			// Lines are joined with no separator, so the pattern runs over the page as one string.
			while ((s = urlReader.readLine()) != null) {
				sbuf.append(s);
			}
		} catch (IOException e) {
			if(progressDialog.waitDialog.isVisible())
	        	JOptionPane.showMessageDialog(dialog,
					LocalizedStrings.getString(messages, "keyimport.cannotconnect"),
					LocalizedStrings.getString(messages, "error"),
					JOptionPane.ERROR_MESSAGE);
	        progressDialog.hide();
			return;
		}
        
        Pattern pattern = Pattern.compile(HREF_PATTERN, Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
        Matcher matcher = pattern.matcher(sbuf.toString());
        
        String group = null;
        String fullUrl;
        HashSet urls = new HashSet();
        boolean firstTime = true;
        
        // Each match is turned into an absolute address and added to a HashSet, so duplicates
        // collapse and the output order need not follow the page.
        while ( matcher.find() ) {
        	group = matcher.group(1);
        	if(group == null)
        		continue;
        	
			// links may carry URL-encoded (or double-encoded) addresses
			try {
				// The first test is case-sensitive. The second lowercases the link first, so a
				// double-encoded link decoded once above can be decoded again there. If decoding
				// fails, the link is left as it was.
				if (group.indexOf("%253a%252f%252") != -1) {
					group = URLDecoder.decode(group, "UTF-8");					
				}
			} catch (UnsupportedEncodingException e1) {}
			try {
				if (group.toLowerCase().indexOf("%3a%2f%2f") != -1) {
					group = URLDecoder.decode(group, "UTF-8");					
				}
			} catch (Exception e1) {}

        	// Links that carry a scheme are kept exactly as written.
        	if(group.matches("\\w+://.*")) {
        		if(firstTime)
        			firstTime = false;
        		
        		if(!urls.contains(group))
        			urls.add(group);   			
        	}
        	else if(group.startsWith("/")) {
        		// Root-relative links are given the page's authority, under http.
        		fullUrl = "http://" + url.getAuthority() + group;

        		if(!urls.contains(fullUrl))
        			urls.add(fullUrl);
        		    			
        		firstTime = false;
        	}
        	else if(group.startsWith("..") || group.startsWith("mailto:")) {
        		// Links starting with .. or mailto: go to resolveRelativeUrl. Only those starting
        		// with ../ come back non-null, and only a new address clears firstTime.
        		fullUrl = resolveRelativeUrl(url, group);
        		if(fullUrl != null) {
	        		if(!urls.contains(fullUrl)) {
	        			urls.add(fullUrl);
	        			firstTime = false;
	        		}
        		}
        	}
        	else {
        		try {
        			URL baseUrl = directoryUrl
        					? new URL(url, url.getPath() + "/") : url;
        			fullUrl = new URL(baseUrl, group).toString();
        		} catch (MalformedURLException e2) {
        			continue;
        		}
        		
        		if(!urls.contains(fullUrl))
        			urls.add(fullUrl);
            			
        		firstTime = false;
        	}
        }
        
        // firstTime is still true only when no link was kept, for instance when every link was
        // dropped by resolveRelativeUrl or by URL parsing.
        if (firstTime) {
            if(progressDialog.waitDialog.isVisible())
	        	JOptionPane.showMessageDialog(dialog,
					LocalizedStrings.getString(messages, "urlimport.notfound"),
					LocalizedStrings.getString(messages, "error"),
					JOptionPane.ERROR_MESSAGE);
	        progressDialog.hide();
			return;
        }
        
        // the user cancelled the fetch
        if(!progressDialog.waitDialog.isVisible())
        	return;
        	
        StringBuffer ubuf = new StringBuffer();
		Iterator it = urls.iterator();
		while (it.hasNext()) {
			ubuf.append( (String)it.next() + "\n");
		}
		
		// Results are appended to whatever the area already holds, so repeated fetches add to the
		// list. The area is changed on the Swing event thread through invokeLater.
		final String joined = ubuf.toString();
		    
        SwingUtilities.invokeLater(
        		new Runnable() {
        			public void run() {
        				foundUrlsArea.append(joined);
        			}
        		});
        
        // Hiding the modal wait dialog lets the show call in startImport return.
        progressDialog.hide();
    }     
    
    private void showDialog() {
    	dialog.setSize(DIALOG_WIDTH, DIALOG_HEIGHT);
		dialog.setLocationRelativeTo(UserInterface.getMainFrame());
		dialog.setVisible(true);
	}
    
    /**
     * A modal progress window for one fetch. Its Cancel button only hides the window; the worker
     * thread keeps running and checks isVisible to discard its result and skip error messages.
     */
    static class WaitDialog
	{    	
    	JDialog waitDialog;
    	final String waitMessage = LocalizedStrings.getString(messages, "reg.send.wait");    	
    	
    	public WaitDialog(JDialog parentDialog)
		{    		
    		waitDialog = new JDialog(
    				parentDialog,
    				LocalizedStrings.getString(messages, "button.import"), true);
    		
    		JLabel label = new JLabel(waitMessage);
        	label.setHorizontalAlignment(SwingConstants.CENTER);
        	label.setVerticalAlignment(SwingConstants.CENTER);
    		
        	JButton cancelBtn = new JButton(UserInterface.cancelLabel);
        	
        	ActionListener cancelListener = new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					hide();
				}
			};
			
			cancelBtn.addActionListener(cancelListener);
        	
			JPanel btnPanel = new JPanel(new FlowLayout());
			btnPanel.add(cancelBtn);
        	
    		JPanel contentPane = (JPanel)waitDialog.getContentPane(); 
    		
    		contentPane.setLayout(
    				new BorderLayout());
    		contentPane.setBorder(
    				BorderFactory.createEmptyBorder(4,4,4,4));
    		contentPane.add(label, BorderLayout.CENTER);
    		contentPane.add(btnPanel, BorderLayout.SOUTH);
    		
    		waitDialog.setSize(200, 100);    		
    		waitDialog.setLocationRelativeTo(parentDialog);
    	}
		
		public void show()
		{
			waitDialog.setVisible(true);
		}
		
		public void hide()
		{			
			waitDialog.setVisible(false);
		}
	}
    
    /**
     * Closes without saving the address or importing anything.
     */
    class CloseListener implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			dialog.dispose();
		}
	}
    
    /**
     * Saves the address field, then imports each non-empty line of the text area as an ASCII
     * domain through EditURLs. Each entry returned gets an index from maxIndexOf over the existing
     * domains plus those added so far.
     */
    class ImportAllListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			Application.GetStorage().putString(
					LAST_URL_KEY, 
					urlField.getText());
			
			StringTokenizer tokens = new StringTokenizer(
					foundUrlsArea.getText(),
					"\n");
			String domain;
			DomainValue value = null;

			// A local copy of the map's values. New entries are added to it so that each
			// maxIndexOf call sees the ones imported earlier in this loop.
			ArrayList domains = new ArrayList(
					editUrls.getDomainMap().values());

			while (tokens.hasMoreTokens()) {
				domain = tokens.nextToken();
				try {
					// The value returned for the previous line is passed back in with the next
					// one.
					value = editUrls.importLine(value, IdnUtil
							.toAsciiDomain(domain));
				} catch (EditURLs.TooManyWebsitesForFreeException exc) {
					// Reaching the free-version limit stops the loop. Lines already imported stay,
					// and the table is still refreshed and the dialog closed.
					UserInterface.DisplayMaximumWebsitesInFree();
					break;
				}
				
				if(value != null) {
					value.SetIndex(editUrls.maxIndexOf(domains));
					domains.add(value);
				}
			}

			editUrls.refreshTable();
			dialog.dispose();
		}
    }
    
    class FetchListener implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			startImport();
		}
	}
		
}
