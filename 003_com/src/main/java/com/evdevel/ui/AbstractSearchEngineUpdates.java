/*
 * Shows a modal dialog that compares the version of the installed jar with the version a server
 * reports, and shows text fetched from a second URL. The constructor stores its arguments and
 * builds the widgets through SetPanel. ReadServerData then starts a ServerDataFetcher thread and
 * polls the application's connection-done flag while a connection dialog is up. If both the patch
 * info and the text came back, it fills the widgets through SetValues and shows the dialog. The
 * fetcher returns its results through two static fields, so every instance sees the values from
 * the most recent fetch. When maintenance has expired, the server-version label is hidden and a
 * red expiration notice, linked to the maintenance URL, takes its place.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.HyperlinkMouseHandler;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.PatchUpdater;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class AbstractSearchEngineUpdates extends EscapeDialog{
    /**
     * Read once when the dialog is created and used for every localized label and message in this
     * dialog.
     */
    private ResourceBundle mStrBundle = AbstractApplication.getResourceBundle();
    private String mNewJarName;
    private String mJarName;
    private boolean mIsMaintenanceExpired;
    private int mMaintenanceExpirateionDate;
    private String mMaintenanceURL;
    private String mApplicationVersionNumber;
    private AbstractApplication mApplicationInstance;
    private String mScriptURL;
    private String mTextURL; 
    private int mHTTPReadTimeout;
    private int mHTTPConnectTimeout;
    private String mID;
    
    private JTextArea mTextArea;
    private JLabel mServerVersion;
    
    /**
     * Written by the fetcher thread. SetValues puts element 1 into the first server message and
     * compares element 0 with the installed jar version.
     */
    private static String [] mVersionDateLicense;
    private static String mText;
    
    /**
     * Set in SetPanel from the jar on the class loader and used later by SetValues to decide the
     * label colour.
     */
    private String mJarVersion;

    protected  AbstractSearchEngineUpdates (String aNewJarName,
                                            String aJarName, 
                                         boolean aIsMaintenanceExpired, int aMaintenanceExpirateionDate,
                                         String aMaintenanceURL, 
                                         String aApplicationVersionNumber, AbstractApplication aApplicationInstance,
                                         String aScriptURL, String aTextURL, 
                                         int aHTTPReadTimeout, int aHTTPConnectTimeout, String aID
             ) {
        // The dialog is modal and owned by the main frame. All fields are assigned before SetPanel
        // because SetPanel reads the jar names, the expiration flag and date, and the maintenance
        // URL.
        super(AbstractUserInterface.getMainFrame(), true);
        mID = aID;
        mNewJarName = aNewJarName;
        mJarName = aJarName;
        mIsMaintenanceExpired = aIsMaintenanceExpired;
        mMaintenanceExpirateionDate = aMaintenanceExpirateionDate;
        mMaintenanceURL = aMaintenanceURL;
        mApplicationVersionNumber = aApplicationVersionNumber;
        mApplicationInstance = aApplicationInstance;
        mScriptURL = aScriptURL;
        mTextURL = aTextURL;
        mHTTPReadTimeout = aHTTPReadTimeout;
        mHTTPConnectTimeout = aHTTPConnectTimeout;
        SetPanel();
        setTitle(LocalizedStrings.getString(mStrBundle, "se.update.title"));
        setSize (400, 300);
        setLocationRelativeTo(AbstractUserInterface.getMainFrame());
     }
	
    /**
     * Blocks the calling thread, sleeping in 100 ms steps, until the fetcher thread sets the
     * application's done flag. It only then decides whether to fill and show the dialog.
     */
    public void ReadServerData () {
        AbstractUserInterface.getMainFrame().setCursor(Cursor.getPredefinedCursor ( Cursor.WAIT_CURSOR) );
        // The flag is cleared first so that a true value left over from an earlier fetch cannot
        // end the wait before this fetch has finished.
        mApplicationInstance.SetServerConnectionDone(false);
        mApplicationInstance.DisplayConnectionDialog(AbstractUserInterface.getMainFrame());
        ServerDataFetcher read = new ServerDataFetcher(mScriptURL, mTextURL,
        		mApplicationVersionNumber, mHTTPReadTimeout, mHTTPConnectTimeout,
        		mApplicationInstance, mID, true);

        // run() writes both static results before it sets the done flag, so the loop below exits
        // only after both fields hold this fetch's values.
        read.start();
        // wait until the fetcher thread reports that it is done
        while (mApplicationInstance.GetServerConnectionDone() == false) {
            try {
                Thread.sleep (100);
            }
            catch (InterruptedException e) {
                        }
        }
        // The connection dialog and cursor are restored whatever the outcome, before deciding
        // whether there is anything to show.
        mApplicationInstance.HideConnectionDialog(); 
        AbstractUserInterface.getMainFrame().setCursor(Cursor.getPredefinedCursor ( Cursor.DEFAULT_CURSOR) );
        // If either fetch produced null, the dialog is never shown. Because the dialog is modal,
        // setVisible(true) returns only when Close or Escape hides it.
        if ( mVersionDateLicense != null && mText != null) {
            SetValues();
            setVisible(true);
        }
   }
    
    /**
     * Builds the server line from the localized "server.se.updates" and "server.se.updates1"
     * messages and paints it red when the server's version differs from the installed one. For
     * example, jar "2.0" against server "2.1" gives red, and equal strings give black.
     */
    private void SetValues(){
        String textToSet = null;
        if (mVersionDateLicense != null) {
            textToSet = LocalizedStrings.format(mStrBundle,"server.se.updates",mVersionDateLicense[1] ) + ". "  +
                LocalizedStrings.format(mStrBundle, "server.se.updates1", mVersionDateLicense[0]);
        }
        else{
            // Fallback text built with the localized "unknown". ReadServerData calls this method
            // only after checking that the patch info is non-null.
            textToSet = LocalizedStrings.format(mStrBundle,"server.se.updates",
                    LocalizedStrings.getString(mStrBundle, "unknown") );
        }
        mServerVersion.setText(textToSet);
        if ( mVersionDateLicense != null && !mVersionDateLicense[0].equals(mJarVersion)) {
            mServerVersion.setForeground(Color.RED);
        }
        else
            mServerVersion.setForeground(Color.BLACK);
        // The fetched text replaces any earlier contents of the read-only area.
        mTextArea.setText(mText);
    }
    
    /**
     * Lays out one column of rows 0 to 4 with a single shared GridBagConstraints. Row 2 is filled
     * only when maintenance has expired, so later rows must reset any setting they do not want
     * carried over.
     */
    private void SetPanel() {
    	Container pane = this.getContentPane();
        pane.setLayout(new GridBagLayout() );
        GridBagConstraints gbc = new GridBagConstraints();

        // add common fields
        mJarVersion = PatchUpdater.readJarVersion( this.getClass().getClassLoader(), 
                                               mNewJarName, mJarName); 
        
		// mJarVersion, read from the jar through the class loader and both jar names, fills the
		// installed-version row.
		JLabel jarLabel = new JLabel(
				LocalizedStrings.format(mStrBundle, "app.se.updates", mJarVersion));
		gbc.gridy = 0;
		// These insets carry over to every later row because the same constraints object is
		// reused.
		gbc.insets = new Insets(5, 10, 5, 10);
		gbc.anchor = GridBagConstraints.WEST;
		pane.add(jarLabel, gbc);

		mServerVersion = new JLabel();
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.WEST;
		pane.add(mServerVersion, gbc);

		// On expiry the server line stays hidden, since SetValues still sets its text, and the
		// expiration notice is added instead.
		if (mIsMaintenanceExpired) {
			mServerVersion.setVisible(false);
			
			Date expirationServerDate = null; 
		    // The stored expiration value is a Julian day number, converted to a Date here and
		    // then formatted with the application's date formatter.
		    JulianDay jDate = new JulianDay(mMaintenanceExpirateionDate);
		    expirationServerDate = jDate.GetGregorianDate();

	        String expirationDate = AbstractApplication.GetDateFormatter().format(expirationServerDate);
		    
	        JLabel displayMessage = new JLabel();
	        // The handler gets the label, the application's browser opener and the maintenance
	        // URL.
	        HyperlinkMouseHandler displayMessageListener = new HyperlinkMouseHandler (displayMessage, 
	        		AbstractApplication.GetBrowserOpener(), mMaintenanceURL);
	        displayMessage.addMouseListener (displayMessageListener);
	        
	        String expirationString = mStrBundle.getString ("lic.expirationdate1") + " " + expirationDate;
	        
	        displayMessage.setForeground(Color.RED);
	        // Matches the handler's normal colour to the label's red foreground.
	        displayMessageListener.setNormalColor(Color.RED);
	        displayMessage.setText( expirationString); 
	        
	        gbc.gridy = 2;
	        gbc.anchor = GridBagConstraints.WEST;
	        pane.add(displayMessage, gbc);
		}

        mTextArea = new JTextArea();
        mTextArea.setEditable(false);

        JScrollPane scroller = new JScrollPane(mTextArea);

        // Only the text row gets weights of 1.0 and fills both ways, so it takes all extra space
        // when the dialog is resized.
        gbc.gridy = 3;
        gbc.weighty = 1.0;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.CENTER;
        pane.add(scroller, gbc);        

        JButton closeButton = new JButton(LocalizedStrings.getString(mStrBundle, "button.close"));

        closeButton.addActionListener(new ActionListener(){

            public void actionPerformed ( ActionEvent e ) {
                // Closing only hides the dialog, so the same instance can be shown again by
                // another ReadServerData call.
                setVisible(false);
            }
        });

        gbc.gridy = 4;
        // Resets the weight and fill left over from the text row, so the button keeps its
        // preferred size and stays centred.
        gbc.weighty = 0.0;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.NONE;
       	gbc.anchor = GridBagConstraints.CENTER;
        pane.add(closeButton, gbc);

    }
    
    // fetches the server version info and the update text in the background
    static class ServerDataFetcher extends GroupThread{

    	private String scriptURL;
    	private String textURL;
    	private String versionNumber;
        private int readTimeout;
        private int connectTimeout;
        private AbstractApplication applicationInstance;
        private String id;
        /**
         * Passed unchanged to fetchPatchInfo. ReadServerData always passes true.
         */
        private boolean loadFromServer;
        
        
        ServerDataFetcher ( String aScriptURL, String aTextURL, String aVersionNumber, 
                            int aReadTimeout, int aConnectTimeout, 
                            AbstractApplication aApplicationInstance, String aID, boolean aLoadFromServer) {
            id = aID;
            
            loadFromServer = aLoadFromServer;
            
            scriptURL = aScriptURL; 
        	textURL = aTextURL; 
        	versionNumber = aVersionNumber;
            readTimeout = aReadTimeout;
            connectTimeout = aConnectTimeout;
            applicationInstance = aApplicationInstance;
        }
        
        /**
         * Fetches in a fixed order: patch info from the script URL, then text from the text URL,
         * each with the application's current proxy settings and the given timeouts. The done flag
         * is set last, after both static fields are written.
         */
        @Override
        public void run() {
        	mVersionDateLicense = PatchUpdater.fetchPatchInfo
        	    		( id, versionNumber,
                          AbstractApplication.GetDefaultProxySettings(), readTimeout, connectTimeout,
                          scriptURL, loadFromServer);
        	mText = PatchUpdater.fetchVersion(AbstractApplication.GetDefaultProxySettings(), readTimeout, connectTimeout,
        			textURL);
            applicationInstance.SetServerConnectionDone (true);
        }
    }
}
