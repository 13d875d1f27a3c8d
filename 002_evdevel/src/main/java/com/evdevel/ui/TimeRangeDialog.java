/*
 * A modal dialog for editing the date range shown by a RangeChartPanel. The constructor lays out a
 * DateRangePanel and OK, Cancel and Help buttons. ShowDialog copies the chart panel's current
 * start and stop into the date panel, then packs, centres and shows the dialog. OK hides the
 * dialog and writes the chosen range back to the chart panel through SaveSets. Cancel or closing
 * the window hides it and leaves the chart panel's range as it was. Callers read the outcome
 * afterwards with IsCanceled.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.charts.RangeChartPanel;
import com.evdevel.project.Project2;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Messages;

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

public class TimeRangeDialog extends JDialog
{
	 //keys entering configurator
	 public static String kAlphaChannel  = "TimeRangeDialog.AlphaChannelPercent";
	 public static int 	  kDefaultAlphaChannel = 20;

	 //contents
     private JPanel 		mRootJPanel;

     //buttons
     private JButton 			mOk;
     private JButton 			mCancel;
     private JButton 			mHelp;

     /**
      * Start and stop of the range, as last read from or written to the chart panel. Besides real
      * day numbers, SaveSets stores 0 for a start at the first day, -1 for a default start, and -1
      * for a stop at today.
      */
     private int 				mStart;
     private int 				mStop;
     private final HelpDialog	mHelpBroker; 
     private ResourceBundle		mStrBundle;
     private DateRangePanel		mDatePanel;
     private RangeChartPanel 	mRangePanel;
     
     /**
      * False after OK and true after Cancel or a window close. It starts false, so a dialog that
      * was never answered reports not canceled.
      */
     private boolean 			mCanceled;
	 
	 
     public TimeRangeDialog(Project2 pProject, Frame pFrame, ResourceBundle pCDL,  HelpDialog pHelpBrowser, RangeChartPanel pRangePanel)
     {
         // The final true makes the dialog modal, so the setVisible(true) in ShowDialog blocks
         // until Cancel or Close hides it.
         super(pFrame, Messages.getString(pCDL, "pref.tab.timerange"), true);
         
         mStrBundle   = pCDL;
         mHelpBroker = pHelpBrowser;
         // The date panel has to exist before BuildUIComponents runs, because that method places
         // the date panel's component in the layout.
         mDatePanel = new DateRangePanel(pProject, this);
         
         mRootJPanel = (JPanel)getContentPane();
         mRootJPanel.setLayout(new BorderLayout());               
         
         mRangePanel = pRangePanel;
     
         mCanceled = false;
         try
         {        	
             BuildUIComponents();     
         }
         catch(Exception ex)
         {
    		 // A failure while building is only logged. The dialog then keeps whatever components
    		 // were added before the exception.
    		 AbstractApplication.log(Level.INFO, "Error occured while building ui components " + ex.getMessage(),  ex);
         }
     }
     
     /**
      * LoadSets runs before pack on every call, so each showing starts from the chart's current
      * range and not from values entered earlier.
      */
     public void ShowDialog(Frame pFrame)
     {
         LoadSets();
         pack();
         SetDialogSize();
         setLocationRelativeTo(pFrame);
         setVisible(true);
     }
     
     public void LoadSets()
     {
    	 mStart = mRangePanel.getStartDay();
    	 mStop = mRangePanel.getStopDay();
    	 int  aStop = mStop; 
    	 // a stop at today (or unset) is shown as "until today"
    	 if(mStop == 0 || mStop == (new JulianDay()).GetJulianDay()){
    		 // Only a non-negative start turns the stop into -1. For example, start 2450000 with a
    		 // stop of 0 gives aStop -1, while start -1 passes the real stop through. mStop itself
    		 // keeps the real value.
    		 if(mStart >= 0)
    			 aStop = -1;
    	 }
    	 mDatePanel.setRange(mStart, aStop);
     }

     /**
      * Start-at-first is checked first, so it wins if the panel also reports the default start.
      * The method always returns true.
      */
     public boolean SaveSets()
     { 
    	 if(mDatePanel.isStartAtFirst())
    		 mStart = 0;
    	 else 
    		 if(mDatePanel.isStartDefault())
    			 mStart = -1;
    		 else mStart = mDatePanel.getStartDay();
    	
    	 if(mDatePanel.isStopToday())
    		 mStop = -1;
    	 else 
    		 mStop = mDatePanel.getStopDay(); 
    	 
    	 mRangePanel.setRange(mStart, mStop, true);
         return true;
     }
     
     public boolean IsCanceled()
     {
         return mCanceled;
     }

     /**
      * Only events with ID 201 are handled, and they run Cancel. Because super is never called, no
      * other window event gets default processing or reaches window listeners.
      */
     protected void processWindowEvent(WindowEvent e)
     {
         if(e.getID() == 201) Cancel();
     }
     
     /**
      * Reads the size that pack produced and sets it again unchanged, so the dialog keeps its
      * packed size.
      */
     private void SetDialogSize()
     {
         int l_Width  = 0;
         int l_Height = 0;

         Dimension   l_OriginalSize = getSize();
         l_Width    = l_OriginalSize.width;
         l_Height   = l_OriginalSize.height;

         setSize(new Dimension(l_Width, l_Height));
     }

     /**
      * Hides the dialog without calling SaveSets, so the chart panel keeps its previous range.
      */
     private void Cancel()
     {
         setVisible(false);
         mCanceled = true;
     }
     
     /**
      * Clears the cancel flag and hides the dialog first, then pushes the date panel's choice to
      * the chart panel.
      */
     private void Close()
     {
         mCanceled = false;
         setVisible(false);

         SaveSets();
     }

     
     private void BuildUIComponents() throws Exception
     {
    	 // removeAll makes a second build replace the contents instead of adding a second copy.
    	 mRootJPanel.removeAll();
    	 JPanel l_PropertiesPanel = new JPanel(new GridBagLayout());
    	 l_PropertiesPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
 		 GridBagConstraints  l_PropertiesConstraints = new GridBagConstraints();
 		 
    	 JLabel l_TitledBottomLabel = new JLabel(Messages.getString(mStrBundle, "pref.tab.timerange.text")); 
    	 l_PropertiesConstraints.gridx = 0;
 		 l_PropertiesConstraints.gridy = 0;
 		 l_PropertiesConstraints.anchor = GridBagConstraints.WEST;
 		 // The 20-pixel bottom inset separates the explanatory text from the date fields in row 1.
 		 l_PropertiesConstraints.insets = new Insets(4, 4, 20, 4);
 		 l_PropertiesPanel.add(l_TitledBottomLabel,l_PropertiesConstraints);
 		 
 		 l_PropertiesConstraints.gridy = 1;
 		 l_PropertiesPanel.add(mDatePanel.getPanel(),l_PropertiesConstraints);
 		 
         mRootJPanel.add(l_PropertiesPanel, BorderLayout.CENTER);

         // define buttons	    
	     mOk			= new JButton(AbstractUserInterface.okButtonText);
	     mCancel		= new JButton(AbstractUserInterface.cancelButtonText);
	     mHelp			= new JButton(AbstractUserInterface.helpButtonText);
	     
	     // set button actions
	     mOk.setActionCommand("ok");
	     mOk.addActionListener(new OkCancelListener());
	     
	     mCancel.setActionCommand("cancel");
	     mCancel.addActionListener(new OkCancelListener());
	     
	     mHelp.setActionCommand("help");
	     // With no help broker the Help button is still shown, but it gets no action here.
	     if (mHelpBroker != null){
	     	mHelpBroker.enableButtonHelp("rank-evolution-report", mHelp);
	     }
	     
	     // button bar at the bottom of the dialog
	     JPanel l_RightButtonsPanel = new JPanel(new BorderLayout()); 
	     
	     // place OK and Cancel to the center
	     JPanel l_LeftButtonsPanel = new JPanel(new GridBagLayout());
	     JPanel l_LeftButtonJPanel = new JPanel(new GridBagLayout());
	     
	     GridBagConstraints l_LeftCenterConstraints = new GridBagConstraints();
	     l_LeftCenterConstraints.gridx = 0;
	     l_LeftCenterConstraints.gridy = 0;
	     l_LeftCenterConstraints.insets = new Insets(4, 4, 4, 4);
	     
	     l_LeftButtonJPanel.add(mOk);
	     l_LeftCenterConstraints.gridx = 1;
	     l_LeftCenterConstraints.gridy = 0;
	     l_LeftButtonJPanel.add(mCancel);

	     l_LeftCenterConstraints.gridx = 0;
	     l_LeftCenterConstraints.gridy = 0;
	     l_LeftButtonsPanel.add(l_LeftButtonJPanel, l_LeftCenterConstraints );
	     
	     // OK and Cancel go to the east end of the bottom bar, and Help goes to the west end.
	     l_RightButtonsPanel.add( l_LeftButtonsPanel, BorderLayout.EAST );
	     
	     // down left add help
	     JPanel l_HelpRightPanel = new JPanel(new GridBagLayout());
	     JPanel l_HelpJPanel = new JPanel(new GridBagLayout());
	     
	     l_LeftCenterConstraints.gridx = 0;
	     l_LeftCenterConstraints.gridy = 0;
	     
	     l_HelpJPanel.add(mHelp );
	     
	     l_HelpRightPanel.add( l_HelpJPanel );
	     
	     l_RightButtonsPanel.add( l_HelpRightPanel, BorderLayout.WEST );
	     
	     mRootJPanel.add(l_RightButtonsPanel, BorderLayout.SOUTH);
     }
     
     /**
      * One shared handler for OK and Cancel, which tells them apart by action command.
      */
     class OkCancelListener implements ActionListener
     {
         public void actionPerformed(ActionEvent pEvent)
         {
           String l_StrCommand = pEvent.getActionCommand();
           
           // Commands are compared ignoring case. Any other command is ignored, and this listener
           // is not attached to Help.
           if(l_StrCommand.compareToIgnoreCase("ok")==0) 
           {
               Close();
           }
           else if(l_StrCommand.compareToIgnoreCase("cancel")==0) Cancel();
        }
     }
 }
