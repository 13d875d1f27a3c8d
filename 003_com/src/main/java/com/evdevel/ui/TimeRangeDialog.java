/*
 * Provides a modal dialog for editing the start and stop days of an AbstractRangeFilterPanel
 * through a BackupDatePanel. ShowDialog copies the range panel's current days into the date panel
 * and shows the dialog. OK clears the cancel flag, hides the dialog and writes the chosen days
 * back through SaveSets. Cancel or closing the window only hides it and sets the flag, which
 * callers read through IsCanceled. Day values use 0 for the default start and -1 for "last
 * update".
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.charts.AbstractRangeFilterPanel;
import com.evdevel.project.AbstractProject;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TimeRangeDialog extends JDialog {
  
  public static String kAlphaChannel = "TimeRangeDialog.AlphaChannelPercent";
  public static int kDefaultAlphaChannel = 20;
    
	// root content pane
	private JPanel mRootJPanel;
	
  // buttons
  private JButton mOk, mCancel, mHelp;
  
  /**
   * The last loaded or saved days, where 0 means the default start and -1 means "last update".
   */
  private int mStart, mStop;
	
	// help broker for button options
  private final HelpDialog mHelpBroker;
  
  // string bundle
  private ResourceBundle mStrBundle;
  
	private BackupDatePanel mDatePanel;
  
  private AbstractRangeFilterPanel mRangePanel;
	
	// false for success 
	private boolean mCanceled;

  public TimeRangeDialog(AbstractProject project, Frame appFrame, ResourceBundle strBundle, HelpDialog helpBroker, AbstractRangeFilterPanel rangePanel) {
  	
    super(appFrame, LocalizedStrings.getString(strBundle, "pref.tab.timerange"), true);

		mStrBundle = strBundle;
		mHelpBroker = helpBroker;
				
		mDatePanel = new BackupDatePanel(project, this);
		
    mRootJPanel = (JPanel) this.getContentPane();
    mRootJPanel.setLayout(new BorderLayout());
    
    mRangePanel = rangePanel;
		// initialize the cancel boolean
		mCanceled = false;
    	
    // Any exception while building the UI is logged at INFO level and swallowed, so construction
    // still completes.
    try {
       BuildUIComponents();
    }
    catch (Exception e) {
      AbstractApplication.log(Level.INFO, "Error occured while building ui components " + e.getMessage(), e);
    }
     
  }
  
  //-------Public Methods-------
	
  public void ShowDialog( Frame parent ) {  	
  	// Loads the range before packing, so the date panel shows the current values when its size is
  	// measured.
  	LoadSets();
    pack();
    SetDialogSize();
    setLocationRelativeTo( parent );
    setVisible( true );
  }
  
  public void LoadSets () {
  	mStart = mRangePanel.getStartDate();
  	mStop = mRangePanel.getEndDate();
  	
  	int restoreStop = mStop;
  	  	  	
  	// A stop of 0, or one equal to a freshly built JulianDay's value, is shown as "last update"
  	// when the start is not negative; for example, start 10 and stop 0 give setRange(10, -1),
  	// while start -1 leaves the stop unchanged.
  	if ( (mStop == 0 || mStop == (new JulianDay ()).GetJulianDay ()) && mStart >= 0 )
  	{
  		restoreStop = -1;
  	}
  	
  	mDatePanel.setRange ( mStart, restoreStop );  	
  }
  
  public boolean SaveSets () {
    
  	// Maps the start choice to a code: the default gives 0, last update gives -1, and anything
  	// else gives the picked day.
  	if ( mDatePanel.isStartDefaultSelected () )
    {
    	mStart = 0;
    }
    else if ( mDatePanel.isStartLastUpdateSelected () )
    {
    	mStart = -1;
    }
    else
    {
    	mStart = mDatePanel.getStartDay ();
    }
   
  	// The stop has no default choice, so it is either -1 for last update or the picked day.
  	if ( mDatePanel.isStopLastUpdateSelected () )
    {
    	mStop = -1;
    }
    else
    {
    	mStop = mDatePanel.getStopDay ();
    }
  	
  	// Pushes the new days back into the range panel; the method always returns true.
  	mRangePanel.setDayRange ( mStart, mStop, true, true );
  	
    return true;
  }
	
	//-------Accessors---------
	
	public boolean IsCanceled() {
		return mCanceled;
	}
	
	//---------Other Methods
	
   protected void processWindowEvent(WindowEvent e) {
   	int id = e.getID();
	
   	// Closing the window from its frame is treated exactly like pressing Cancel.
   	if( id == WindowEvent.WINDOW_CLOSING ) {    
   		Cancel(); 
   	}
   }    
	
  private void SetDialogSize ()
  {
    Dimension d = null;
    
    d = getSize();
    
    int width = d.width;
    int height = d.height;
    setSize( new Dimension( width, height ) );
  }
  
  private void Cancel() {
    setVisible( false );
  	mCanceled = true;
  }
	
	private void Close() {
  	// The cancel flag is reset before saving, so a dialog cancelled earlier reports success after
  	// OK.
  	mCanceled = false;
		setVisible( false );
    SaveSets();
	}
	
	private void BuildUIComponents() throws Exception {
		
		/*
		 *  remove all components from the main panel
		 */
		mRootJPanel.removeAll();
	
  	/*
  	 * create the main panel and its constraints
  	 */
  	JPanel datesPanel = new JPanel ( new GridBagLayout() );
  	datesPanel.setBorder ( BorderFactory.createEmptyBorder ( 4, 4, 4, 4 ) );

 	  GridBagConstraints con = new GridBagConstraints ();
    
 	  JLabel infoText = new JLabel (
 	    	LocalizedStrings.getString ( 
 	    		mStrBundle, 
 	    		"pref.tab.timerange.text" 
 	    	) );
 	  
 	  con.gridx = 0;
 	  con.gridy = 0;
 	  
 	  con.anchor = GridBagConstraints.WEST;
 	  // The 20 pixel bottom inset separates the info label from the date panel placed in the row
 	  // below it.
 	  con.insets = new Insets(4, 4, 20, 4);
 	  datesPanel.add ( infoText, con );
 	  
 	  con.gridy = 1;
 	  datesPanel.add ( mDatePanel.buildPanel (), con );

 	  mRootJPanel.add( datesPanel, BorderLayout.CENTER );
    
    // Okay button
    mOk = new JButton(AbstractUserInterface.okLabel);
    mOk.setActionCommand("ok");
    mOk.addActionListener( new ButtonHandler() );
    
    // Cancel button
    mCancel = new JButton(AbstractUserInterface.cancelLabel);
    mCancel.setActionCommand("cancel");
    mCancel.addActionListener( new ButtonHandler() );
    
    // Help button
    mHelp = new JButton(AbstractUserInterface.helpLabel);
    mHelp.setActionCommand("help");
    // The help button gets no ButtonHandler; it is wired only through the help broker, and only
    // when a broker was given.
    if( mHelpBroker != null) {
      mHelpBroker.enableButtonHelp("rank-evolution-report", mHelp);
    }
    
    // put the buttons into a panel and add this panel to the dialog
    JPanel buttonsPanel = new JPanel(new BorderLayout());
    JPanel buttonsConstraintsPane = new JPanel(new GridBagLayout());
    JPanel buttonsAttachmentPane = new JPanel(new GridBagLayout());

    GridBagConstraints buttonConstraints = new GridBagConstraints();  
    buttonConstraints.gridx = 0;
    buttonConstraints.gridy = 0;
    buttonConstraints.insets = new Insets(4,4,4,4);
    buttonsAttachmentPane.add(mOk);

    buttonConstraints.gridx = 1;
    buttonConstraints.gridy = 0;
    buttonsAttachmentPane.add(mCancel);

    buttonConstraints.gridx = 0;
    buttonConstraints.gridy = 0;
    buttonsConstraintsPane.add(buttonsAttachmentPane, buttonConstraints);

    buttonsPanel.add(buttonsConstraintsPane, BorderLayout.EAST);

    /*
     * Help button
     */
    JPanel helpConstraintsPane = new JPanel(new GridBagLayout());
    JPanel helpAttachmentPane = new JPanel(new GridBagLayout());

    buttonConstraints.gridx = 0;
    buttonConstraints.gridy = 0;
    helpAttachmentPane.add(mHelp);
    helpConstraintsPane.add(helpAttachmentPane);

    buttonsPanel.add(helpConstraintsPane, BorderLayout.WEST);

    mRootJPanel.add(buttonsPanel, BorderLayout.SOUTH);

	}

  class ButtonHandler implements ActionListener {
    public void actionPerformed( ActionEvent evt ) {
      String command = evt.getActionCommand();
    
      // Commands are matched regardless of case, and any other command is ignored.
      if ( command.compareToIgnoreCase( "ok" ) == 0 )
      {
        Close();
      }
      else if ( command.compareToIgnoreCase( "cancel" ) == 0 )
      {
        Cancel();
      }
    }
  }
}
