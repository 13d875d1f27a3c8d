/*
 * Builds the shared window behind a step-by-step registration dialog whose pages each reuse one
 * static window, either a frame or a modal dialog. Each page's constructor clears that window's
 * content pane and adds an empty center panel. The page then calls SetGridAndTitle first, so the
 * grid layout is installed, then SetImage, SetMainPanel and SetButtonPanel, and finally
 * ShowDialog. Next, Back and Cancel all reach actionPerformed, which gates Next on isPageValid
 * before calling the abstract advance, or calls moveBack or onCancel. Static helpers read the
 * stored registration flag and build HTML and link labels.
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
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingConstants;

public abstract class AbstractDialogBase implements ActionListener 
{
    /**
     * Outer size of every page: 530 by 370 off Windows, 500 by 362 on Windows.
     */
    public static final int dialogWidth = !OsDetector.isWindows() ? 530 : 500;
    public static final int dialogHeight = !OsDetector.isWindows() ? 370 : 362;

    public static final int gap = 9;

    /**
     * Created by the first constructor only and reused by every later page, so all pages appear in
     * the same window.
     */
    protected static Window window = null;
    
    /**
     * Hidden owner used only when a dialog is wanted but no main frame exists; SetIconImage sets
     * its icon because a dialog with this owner shows the owner's icon.
     */
    private static JFrame fallbackFrame = null;

    private String              imagePrefix = "step";
    private String              imageSuffix = ".png";

    protected String            nextText = "";
    protected String            backText = "";

    /**
     * serverMode changes the title and the Cancel behaviour; useFrame only matters if SetFrame is
     * called before the first page is constructed, since the window is never recreated.
     */
    protected static boolean    serverMode = false;
    protected static boolean    useFrame = true;

    protected final ResourceBundle bundle = AbstractApplication.getResourceBundle();
    
    protected String validationMessage = "";
    
    /**
     * When the window is a dialog owned by the main frame, no icon is set here.
     */
    public void SetIconImage(ImageIcon icon) 
    {
    	if (window instanceof JFrame)
    		((JFrame)window).setIconImage(icon.getImage());
    	else if (fallbackFrame != null)
    		fallbackFrame.setIconImage(icon.getImage());
    }
    
    public static void SetServer(boolean mode)
    {
    	serverMode = mode;
    }
	
    public static void SetFrame(boolean mode){
            useFrame = mode;
    }
	
    public AbstractDialogBase() 
    {
        // Window kind is chosen once: a frame if useFrame, else a modal dialog owned by the main
        // frame, else a modal dialog owned by a new fallback frame.
        if (window == null)
        {
        	if (useFrame) 
        		window = new JFrame(); 
        	else 
        		if (AbstractUserInterface.getMainFrame() != null)
        			window = new JDialog(AbstractUserInterface.getMainFrame(), true);
        		else
        		{
        			fallbackFrame = new JFrame();
        			window = new JDialog(fallbackFrame, true);
        		}
        }	

    	// The cast relies on Swing's default content pane, which is a JPanel.
    	contentPanel = (window instanceof JFrame) ? (JPanel)((JFrame)window).getContentPane() : (JPanel)((JDialog)window).getContentPane();
        // Removing everything drops the previous page's image, main panel and button strip before
        // this page adds its own.
        contentPanel.removeAll();
        contentPanel.setLayout(new BorderLayout());
        contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 3, 5));
        
        centerPanel = new JPanel();
        contentPanel.add(centerPanel, BorderLayout.CENTER);
        contentPanel.revalidate();
    }
    
    /**
     * Each page has its own constraints object that the Set methods mutate in turn, so gridy,
     * insets and anchor left by SetImage carry over into SetMainPanel.
     */
    private GridBagLayout gridLayout = new GridBagLayout();
    private GridBagConstraints constraints = new GridBagConstraints();;

    private JPanel contentPanel;
    private JPanel centerPanel;

    public void SetGridAndTitle()
    {
    	centerPanel.setLayout(gridLayout);
        
    	// Server mode uses a separate title key; the title is set on whichever window type was
    	// created.
    	String title =
			(serverMode)?
				LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "reg.title.server"):
				LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "reg.title");
	   
	   if (window instanceof JFrame)
		   ((JFrame)window).setTitle(title);
	   else
		   ((JDialog)window).setTitle(title);
	
    }
    
    public void SetImage(int i)
    {
        // With the defaults, i = 3 resolves to "com/evdevel/ui/images/step3.png".
        SetImage( "com/evdevel/ui/images/" + imagePrefix + i + imageSuffix);
    }

    public void SetImage(String fn)
    {
        // Loaded through the system class loader, so the image must be on the application class
        // path.
        URL url = ClassLoader.getSystemResource(fn);
        ImageIcon icon = new ImageIcon(url);
        JLabel label = new JLabel();
        label.setIcon(icon);
        label.setBorder(BorderFactory.createLineBorder(Color.black));
        label.setHorizontalAlignment(SwingConstants.LEFT);
        label.setAlignmentX(0.0f);
        label.setVerticalAlignment(SwingConstants.TOP);
        // Image sits in column 0, row 0, pinned to the top with a black line border.
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridheight = 1;
        constraints.anchor = java.awt.GridBagConstraints.PAGE_START;
        constraints.insets = new Insets(0, 5, 5, 10);
        gridLayout.setConstraints(label, constraints);
        centerPanel.add(label);
    }

    public void SetMainPanel(JPanel panel)
    {
		// Main panel goes in column 1, spans two columns and takes all extra width, on the row
		// SetImage left in gridy.
		constraints.gridx = 1;
        constraints.gridwidth = 2;
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.insets = new Insets(0, 5, 5, 10);
        centerPanel.add(panel, constraints);
        // Glue one row below takes all extra height, keeping the main panel at the top of the
        // page.
        ++constraints.gridy;
        constraints.weighty = 1;
        constraints.fill = GridBagConstraints.BOTH;
        centerPanel.add(Box.createGlue(), constraints);
    }

    protected JPanel buttonPanel = new JPanel();

    public static final Font labelFont = new Font("Dialog", Font.PLAIN, 11);
    public static final Font textFont = new Font("Dialog", Font.PLAIN, 11);

	protected static final String registrationKey = "Registration";
    /**
     * A null licenseId means preferences have not yet been read; GotLicenseID sets it to an empty
     * string once they have.
     */
    private static String licenseId = null;

    private static boolean registered = false;
    
    /**
     * Reads the boolean "Registration" entry from the application's user preferences node on the
     * first call and caches it, so later calls return the cached value even if the preference
     * changes afterwards.
     */
    public static boolean GotLicenseID(){
        if (licenseId == null){
            Preferences prefs = Preferences.userNodeForPackage(AbstractApplication.getAppClass());
            licenseId = "";
            registered = prefs.getBoolean(registrationKey, false);
        }
        return registered;
    }
    
    // mode 0 disables Back, 1 disables Next, 2 disables both
    public void SetButtonPanel(int mode)
    {
        // Back and Cancel are new buttons each call, while Next keeps the existing field and is
        // only relabelled, so ShowDialog and closeIfFinished act on the button that is shown.
        FlowLayout mgr = new FlowLayout(FlowLayout.RIGHT);
        mgr.setHgap(3);
        mgr.setVgap(0);
        buttonPanel.setLayout(mgr);
        buttonPanel.setAlignmentX(1f);

        backButton = new JButton(backText);
        buttonPanel.add(backButton);
        backButton.setActionCommand("back");
        backButton.addActionListener(this);

        nextButton.setText(nextText);
        buttonPanel.add(nextButton);
        nextButton.setActionCommand("next");
        nextButton.addActionListener(this);

        cancelButton = new JButton(AbstractUserInterface.cancelLabel);
        buttonPanel.add(cancelButton);
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);

        // Any mode other than 0, 1 or 2 leaves both buttons enabled.
        if (mode == 0 || mode == 2) backButton.setEnabled(false);
        if (mode == 1 || mode == 2) nextButton.setEnabled(false);

        // The button strip sits at the right of the content pane's bottom edge, under a sunken
        // separator.
        SunkenSeparator p1 = new SunkenSeparator();
        JPanel panel = new JPanel(new BorderLayout(0, 3));
        panel.setBorder(BorderFactory.createEmptyBorder(0, 3, 3, 3));
        contentPanel.add(panel, BorderLayout.SOUTH);
        panel.add(p1, BorderLayout.NORTH);
        panel.add(buttonPanel, BorderLayout.EAST);
    }

    protected abstract JPanel createContentPanel();
    
    protected JButton nextButton = new JButton();
    protected JButton finishButton = new JButton();
    protected JButton backButton = new JButton();
    protected JButton cancelButton = new JButton();
    
    /**
     * Chosen by ShowDialog to decide whether Finish or Next is the default button.
     */
    protected boolean isFinalPage = false;
    protected abstract boolean isPageValid();

    /**
     * Commands are set in SetButtonPanel; an invalid page shows the validation message and stays
     * put without calling advance.
     */
    public void actionPerformed(ActionEvent e)
    {
        String command = e.getActionCommand();
        if (command.equals("next"))
        {
            if (!isPageValid())
            {
                JOptionPane.showMessageDialog(window, getValidationMessage());
                return;
            }
            advance(true);
        }
        if (command.equals("back"))
            moveBack();
        if (command.equals("cancel"))
            onCancel();
    }

    protected abstract void advance(boolean forwards);
    protected abstract void moveBack();
    
    /**
     * Outside server mode Cancel exits the application with status 0; in server mode the window is
     * closed only on the finishing page, then the connection failure is reported.
     */
    protected void onCancel()
    {
        if (!serverMode) {
            AbstractApplication.Exit(0);
        } else {
            closeIfFinished();
            AbstractApplication.HandleServerConnectionFailed(true, false, true, true);
        }
    }

    /**
     * A page counts as finished when Next carries the localized "finish" text.
     */
    protected void closeIfFinished()
    {
        if (nextButton != null)
            if (nextButton.getText().equals(LocalizedStrings.getString(bundle, "finish")))
                window.dispose();
    }
    
    /**
     * Centres the window, swaps in a fresh close listener, picks the default button and shows the
     * window if it is hidden.
     */
    public void ShowDialog()
    {
        // Get size of the screen (primary monitor)
        Dimension dim = window.getToolkit().getScreenSize();
        // Compute location for dialog
        int x = (dim.width/2) - (dialogWidth)/2;
        // On a 1920 by 1080 screen under Windows, x = 960 - 250 = 710 and y = 540 - 181 = 359.
        int y = (dim.height/2) - (dialogHeight)/2;
        // Set bounds for dialog.
        window.setBounds(x, y, dialogWidth, dialogHeight);
        // A new listener is added on each ShowDialog. Because the window is shared, the listener
        // of the previously shown page is removed first.
        for (WindowListener l : window.getWindowListeners())
            if (l instanceof ExitListener)
                window.removeWindowListener(l);
        window.addWindowListener (new ExitListener());
        {
            if(isFinalPage)
            {//Finish Page
                finishButton.setDefaultCapable(true);
                getRootPane2().setDefaultButton(finishButton);
            }
            else
            {
                nextButton.setDefaultCapable(true);
                getRootPane2().setDefaultButton(nextButton);
            }
        }


        applyResizable(true);
        
        // Later pages find the shared window already visible and only replace its contents.
        if (!window.isVisible())
            window.setVisible(true);
        nextButton.requestFocus();
    }

    /**
     * Closing the window through its title bar is handled exactly like pressing Cancel.
     */
    class ExitListener extends WindowAdapter 
    {
        public void windowClosing(WindowEvent e) 
        {
            if (cancelButton != null)
            onCancel();
        }
    }
    
    /**
     * For name "Pro" and bold true the result is "<html><b>Pro</b></html>"; name is inserted as
     * given.
     */
    public static String SetHTMLTags(String name, boolean bold)
    {
        String html = "<html>";

        if (bold)
            html += ("<b>" + name + "</b>");
        else 
            html += name;

        html += "</html>";
        return html;
    }

    /**
     * Dark blue text plus a mouse handler that uses the application's browser opener makes the
     * label act as a link.
     */
    public static JLabel CreateAndAlignURLLabel(String labelName)
    {
        JLabel lbl = new JLabel(labelName);
        lbl.setForeground(Color.blue.darker());
        lbl.addMouseListener(new HyperlinkMouseHandler(lbl, AbstractApplication.GetBrowserOpener()));
        return lbl;
    }

    protected JLabel createLabel(String labelName)
    {
        JLabel label = new JLabel(labelName);
        return label;
    }
    
    protected String getValidationMessage()
    {
    	return validationMessage;
    }

	/**
	 * window is only ever a JFrame or a JDialog, so these two branches cover every case.
	 */
	private JRootPane getRootPane2()
	{
		if (window instanceof JFrame)
			return ((JFrame)window).getRootPane();
		else
			return ((JDialog)window).getRootPane();
	}

	private void applyResizable(boolean isTrue)
	{
		if (window instanceof JFrame)
			((JFrame)window).setResizable(isTrue);
		else
			((JDialog)window).setResizable(isTrue);
	}
}
